// Stand-in for org.vosk.LibVosk of the Vosk recogniser (com.alphacephei:vosk), which can't be had
// here: there is no native library to load, so it only keeps the log level.
package org.vosk;

public class LibVosk {
    private static LogLevel logLevel = LogLevel.INFO;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
