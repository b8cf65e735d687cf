package com.quadatix.rasascreenreader.assistant;

/**
 * kind selects the action. 0, 1 and 2 all call notifyCommandReady, 3 calls notifyListeningStatus,
 * 4 calls runListeningLoop, and any other value calls resumeListeningIfIdle.
 */
public final class VoiceEngineTask implements Runnable {
    public final VoiceEngine engine;
    public final int kind;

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
                VoiceEngine.notifyCommandReady(voiceEngine);
                return;
            case 1:
                VoiceEngine.notifyCommandReady(voiceEngine);
                return;
            case 2:
                VoiceEngine.notifyCommandReady(voiceEngine);
                return;
            case 3:
                VoiceEngine.notifyListeningStatus(voiceEngine);
                return;
            case 4:
                VoiceEngine.runListeningLoop(voiceEngine);
                return;
            default:
                VoiceEngine.resumeListeningIfIdle(voiceEngine);
                return;
        }
    }
}
