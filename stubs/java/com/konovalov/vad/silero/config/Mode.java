// Stand-in for com.konovalov.vad.silero.config.Mode of the android-vad Silero package, which isn't served.
package com.konovalov.vad.silero.config;

public enum Mode {
    OFF(0),
    NORMAL(1),
    AGGRESSIVE(2),
    VERY_AGGRESSIVE(3);

    private final int value;

    Mode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
