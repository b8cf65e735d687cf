// Stand-in for com.konovalov.vad.silero.config.SampleRate of the android-vad Silero package, which isn't served.
package com.konovalov.vad.silero.config;

public enum SampleRate {
    SAMPLE_RATE_8K(8000),
    SAMPLE_RATE_16K(16000);

    private final int value;

    SampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
