// Stand-in for org.vosk.LogLevel of the Vosk recogniser (com.alphacephei:vosk), which can't be had here.
package org.vosk;

public enum LogLevel {
    WARNINGS(-1),
    INFO(0),
    DEBUG(1);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
