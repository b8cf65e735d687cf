/*
 * Engine kinds that AsrFactory selects among when creating a recognizer.
 */
package com.quadatix.rasascreenreader.assistant.asr;

public enum AsrEngineType {
    VOSK,
    SHERPA,
    WHISPER
}
