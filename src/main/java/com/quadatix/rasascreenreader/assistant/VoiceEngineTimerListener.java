package com.quadatix.rasascreenreader.assistant;

import com.quadatix.rasascreenreader.untils.TTimer;

/**
 * One listener class serves three timer callbacks chosen by kind. 0 calls updateSpeakingFlags, 1
 * calls clearWakeFlag, and any other value calls resetWakeFlagFromText.
 */
public final class VoiceEngineTimerListener implements TTimer.OnTimerListener {
    public final VoiceEngine engine;
    public final int kind;

    public VoiceEngineTimerListener(VoiceEngine voiceEngine, int i) {
        this.kind = i;
        this.engine = voiceEngine;
    }

    @Override // com.quadatix.rasascreenreader.untils.TTimer.OnTimerListener
    public final void onTimer() {
        int i = this.kind;
        VoiceEngine voiceEngine = this.engine;
        switch (i) {
            case 0:
                VoiceEngine.updateSpeakingFlags(voiceEngine);
                return;
            case 1:
                VoiceEngine.clearWakeFlag(voiceEngine);
                return;
            default:
                VoiceEngine.resetWakeFlagFromText(voiceEngine);
                return;
        }
    }
}
