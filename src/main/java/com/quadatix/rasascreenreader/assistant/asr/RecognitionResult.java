/*
 * Immutable value returned by AsrEngine.recognize, carrying the transcript, a score, the time
 * taken and the engine kind.
 */
package com.quadatix.rasascreenreader.assistant.asr;

public class RecognitionResult {

    private final String text;
    /**
     * VoskEngine always fills this with -1, meaning no score was computed.
     */
    private final float confidence;
    /**
     * Wall-clock milliseconds spent inside recognize for this buffer.
     */
    private final long latencyMs;
    private final AsrEngineType engine;

    public RecognitionResult(String text, float confidence, long latencyMs, AsrEngineType engine) {
        this.text = text;
        this.confidence = confidence;
        this.latencyMs = latencyMs;
        this.engine = engine;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }

    public long getLatencyMs() {
        return latencyMs;
    }

    public AsrEngineType getEngine() {
        return engine;
    }
}
