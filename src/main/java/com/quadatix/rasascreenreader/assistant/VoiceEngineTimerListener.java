package com.quadatix.rasascreenreader.assistant;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.SystemUtils;
import com.quadatix.rasascreenreader.untils.TTimer;

/**
 * One listener class serves three timer callbacks chosen by kind. 0 refreshes the speaker and TTS
 * flags; 1 and any other value clear the wake flag.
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
                voiceEngine.systemIsSpeaking.set(SystemUtils.isSpeakerPlayingAnything(PublicVals.getContext()));
                voiceEngine.ttsIsSpeaking.set(CGataTextToSpeech.isSpeaking(PublicVals.getContext()));
                return;
            case 1:
                voiceEngine.isWake = false;
                return;
            default:
                voiceEngine.isWake = false;
                return;
        }
    }
}
