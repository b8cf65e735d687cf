package com.quadatix.rasascreenreader.ttsUtils;

import android.speech.tts.TextToSpeech;

import com.quadatix.rasascreenreader.untils.TTSEngineManager;

/**
 * Init listener of TTSEngineManager's short-lived engines. Route 1 reports to onDefaultEngineInit,
 * any other value to onAllEnginesInit.
 */
public final class InitListenerRouter implements TextToSpeech.OnInitListener {
    public final int route;

    public InitListenerRouter(int route) {
        this.route = route;
    }

    @Override
    public final void onInit(int status) {
        switch (this.route) {
            case 1 -> TTSEngineManager.onDefaultEngineInit(status);
            default -> TTSEngineManager.onAllEnginesInit(status);
        }
    }
}
