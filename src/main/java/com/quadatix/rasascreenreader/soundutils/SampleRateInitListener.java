/*
 * Adapts TextToSpeech init callbacks to SampleRateDetector. It carries the engine array, latch,
 * detected-rate holder and callback created for one detection. On onInit it passes them, with the
 * status, to the named-engine handler when selector is 0, or to the default-engine handler for any
 * other value.
 */
package com.quadatix.rasascreenreader.soundutils;

import android.speech.tts.TextToSpeech;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class SampleRateInitListener implements TextToSpeech.OnInitListener {
    /**
     * 0 means an engine chosen by package; any other value is treated as the default engine.
     */
    public final int selector;
    public final CountDownLatch latch;
    public final TextToSpeech[] speechs;
    public final SampleRateDetector.SampleRateCallback callback;
    public final AtomicInteger detectedRate;

    public SampleRateInitListener(TextToSpeech[] ttsArray, CountDownLatch latch, AtomicInteger detectedRate, SampleRateDetector.SampleRateCallback callback, int selector) {
        this.selector = selector;
        this.speechs = ttsArray;
        this.latch = latch;
        this.detectedRate = detectedRate;
        this.callback = callback;
    }

    @Override
    public final void onInit(int status) {
        int selector = this.selector;
        CountDownLatch latch = this.latch;
        // The array is read when init fires, so it holds the engine only once the TextToSpeech
        // constructor has returned.
        TextToSpeech[] array = this.speechs;
        SampleRateDetector.SampleRateCallback cb = this.callback;
        AtomicInteger ai = this.detectedRate;
        switch (selector) {
            case 0:
                SampleRateDetector.onNamedEngineInit(array, latch, ai, cb, status);
                break;
            default:
                SampleRateDetector.onDefaultEngineInit(array, latch, ai, cb, status);
                break;
        }
    }
}
