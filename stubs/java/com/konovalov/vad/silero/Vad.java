// Stand-in for com.konovalov.vad.silero.Vad (the builder of the android-vad Silero package), which
// isn't served. build() gives a VadSilero that runs the Silero model through ONNX Runtime.
package com.konovalov.vad.silero;

import android.content.Context;

import com.konovalov.vad.silero.config.FrameSize;
import com.konovalov.vad.silero.config.Mode;
import com.konovalov.vad.silero.config.SampleRate;

/**
 * Collects settings through chained setters and passes them unchecked to the VadSilero
 * constructor, which validates them; a context left null fails there, when the model asset is
 * opened.
 */
public class Vad {
    private Context context;
    private SampleRate sampleRate = SampleRate.SAMPLE_RATE_16K;
    private FrameSize frameSize = FrameSize.FRAME_SIZE_512;
    private Mode mode = Mode.NORMAL;
    private int silenceDurationMs = 300;
    private int speechDurationMs = 50;

    private Vad() {
    }

    public static Vad builder() {
        return new Vad();
    }

    public Vad setContext(Context context) {
        this.context = context;
        return this;
    }

    public Vad setSampleRate(SampleRate sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public Vad setFrameSize(FrameSize frameSize) {
        this.frameSize = frameSize;
        return this;
    }

    public Vad setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public Vad setSilenceDurationMs(int silenceDurationMs) {
        this.silenceDurationMs = silenceDurationMs;
        return this;
    }

    public Vad setSpeechDurationMs(int speechDurationMs) {
        this.speechDurationMs = speechDurationMs;
        return this;
    }

    public VadSilero build() {
        return new VadSilero(context, sampleRate, frameSize, mode, speechDurationMs, silenceDurationMs);
    }
}
