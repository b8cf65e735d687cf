package com.quadatix.rasascreenreader.assistant;

/**
 * Carries one command string. kind 0 passes it to runCommandAndReport and any other kind to
 * runCommandInThread, on whichever thread runs this.
 */
public final class VoiceEngineStringTask implements Runnable {
    public final VoiceEngine engine;
    public final int kind;
    public final String text;

    public VoiceEngineStringTask(VoiceEngine voiceEngine, String str, int i) {
        this.kind = i;
        this.engine = voiceEngine;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        String str = this.text;
        VoiceEngine voiceEngine = this.engine;
        switch (i) {
            case 0:
                voiceEngine.runCommandAndReport(str);
                return;
            default:
                voiceEngine.runCommandInThread(str);
                return;
        }
    }
}
