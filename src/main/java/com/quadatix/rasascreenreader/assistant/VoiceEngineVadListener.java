/*
 * Bridges SmartEnergyVAD events to the engine: speech start posts a listening status, and speech
 * end hands the captured audio to recognition and then posts a processing status. The other two
 * events are ignored.
 */
package com.quadatix.rasascreenreader.assistant;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

/**
 * The type Vad event listener.
 */
class VoiceEngineVadListener implements SmartEnergyVAD.VADEventListener {
    /**
     * The Engine.
     */
    final VoiceEngine engine;

    /**
     * Instantiates a new Vad event listener.
     *
     * @param voiceEngine the voice engine
     */
    public VoiceEngineVadListener(VoiceEngine voiceEngine) {
        this.engine = voiceEngine;
    }

    @Override
    public void onSpeechStarted() {
        engine.runOnMain(() -> {
            reportSpeechStarted();
        });
    }

    @Override
    public void onSpeechEnded(short[] audioData, int length) {
        // Audio is queued for recognition before the status is posted, on the thread that delivers
        // the event.
        engine.processCompleteAudio(audioData, length);
        engine.runOnMain(() -> {
            reportSpeechEnded();
        });
    }

    void reportSpeechEnded() {
        engine.notifyStatus(PublicVals.getString(R.string.VoiceEngine_processing));
    }

    void reportSpeechStarted() {
        engine.notifyStatus(PublicVals.getString(R.string.VoiceEngine_listening));
    }

    @Override
    public void onVadStateChanged(boolean active, float energy) {
    }

    @Override
    public void onChunkAdded(boolean isSpeech) {
    }
}
