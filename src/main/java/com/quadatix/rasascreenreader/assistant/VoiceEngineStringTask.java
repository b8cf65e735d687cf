package com.quadatix.rasascreenreader.assistant;

/**
 * Carries one command string. kind 0 passes it to executeCommand and any other kind to
 * executeCommandAsync, on whichever thread runs this.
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
                VoiceEngine.executeCommand(voiceEngine, str);
                return;
            default:
                VoiceEngine.executeCommandAsync(voiceEngine, str);
                return;
        }
    }
}
