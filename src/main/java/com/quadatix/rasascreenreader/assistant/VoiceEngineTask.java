/*
 * Wraps one VoiceEngine action in a Runnable so it can be handed to a thread, handler or executor.
 * The engine and kind are fixed at construction and read once on each run, so one instance can be
 * posted again and repeats the same action.
 */
package com.quadatix.rasascreenreader.assistant;

/**
 * kind selects the action. 0, 1 and 2 all call showReadyStatus, 3 calls showListeningStatus,
 * 4 calls listeningLoop, and any other value calls resumeListeningIfAlive.
 */
public final class VoiceEngineTask implements Runnable {
    public final VoiceEngine engine;
    public final int kind;

    /**
     * Both arguments are stored as given, with no check. A null engine fails with
     * NullPointerException only when run is called.
     */
    public VoiceEngineTask(VoiceEngine voiceEngine, int i) {
        this.kind = i;
        this.engine = voiceEngine;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        VoiceEngine voiceEngine = this.engine;
        switch (i) {
            case 0:
                voiceEngine.showReadyStatus();
                return;
            case 1:
                voiceEngine.showReadyStatus();
                return;
            case 2:
                voiceEngine.showReadyStatus();
                return;
            case 3:
                voiceEngine.showListeningStatus();
                return;
            case 4:
                // The thread that runs this task stays inside listeningLoop for as long as that
                // call lasts.
                voiceEngine.listeningLoop();
                return;
            default:
                voiceEngine.resumeListeningIfAlive();
                return;
        }
    }
}
