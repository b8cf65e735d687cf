// Stand-in for com.konovalov.vad.silero.VadSilero of the android-vad Silero package, which isn't
// served. Like the real one it runs the Silero VAD model (asset silero_vad.onnx) through ONNX Runtime,
// one frame at a time with the model's state carried over, and smooths the per-frame decision over
// the speech and silence durations.
package com.konovalov.vad.silero;

import android.content.Context;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.konovalov.vad.silero.config.FrameSize;
import com.konovalov.vad.silero.config.Mode;
import com.konovalov.vad.silero.config.SampleRate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Validates the sample-rate and frame-size pair, then turns the durations into whole frame counts,
 * loads the ONNX model from the app's assets and feeds it one frame per isSpeech call, carrying
 * the h and c state between frames. For example, 16 kHz with 512 samples gives 32 ms frames, so
 * 300 ms of silence becomes 9 frames and 50 ms of speech becomes 1. The speech flag turns on only
 * after more frames than that in a row beat the mode's threshold. After close, isSpeech throws.
 */
public class VadSilero implements AutoCloseable {
    private static final String MODEL_ASSET = "silero_vad.onnx";

    private final SampleRate sampleRate;
    private final FrameSize frameSize;
    private final Mode mode;
    private final int maxSpeechFrames;
    private final int maxSilenceFrames;

    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private OrtSession session;
    private float[][][] h = new float[2][1][64];
    private float[][][] c = new float[2][1][64];
    private int speechFrames = 0;
    private int silenceFrames = 0;
    private boolean speech = false;

    public VadSilero(Context context, SampleRate sampleRate, FrameSize frameSize, Mode mode,
                     int speechDurationMs, int silenceDurationMs) {
        boolean valid = sampleRate == SampleRate.SAMPLE_RATE_16K
                ? frameSize == FrameSize.FRAME_SIZE_512 || frameSize == FrameSize.FRAME_SIZE_1024 || frameSize == FrameSize.FRAME_SIZE_1536
                : frameSize == FrameSize.FRAME_SIZE_256 || frameSize == FrameSize.FRAME_SIZE_512 || frameSize == FrameSize.FRAME_SIZE_768;
        if (!valid) {
            throw new IllegalArgumentException("VAD doesn't support Sample Rate:" + sampleRate + " and Frame Size:" + frameSize + "!");
        }
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
        this.mode = mode;
        int frameMs = frameSize.getValue() / (sampleRate.getValue() / 1000);
        this.maxSpeechFrames = speechDurationMs / frameMs;
        this.maxSilenceFrames = silenceDurationMs / frameMs;
        try (InputStream in = context.getAssets().open(MODEL_ASSET)) {
            ByteArrayOutputStream model = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                model.write(buf, 0, n);
            }
            OrtSession.SessionOptions options = new OrtSession.SessionOptions();
            options.setIntraOpNumThreads(1);
            options.setInterOpNumThreads(1);
            session = env.createSession(model.toByteArray(), options);
        } catch (IOException | OrtException e) {
            throw new IllegalStateException("Silero VAD model can't be loaded: " + e.getMessage(), e);
        }
    }

    /** Speech probability of one frame, from the model. */
    private float probability(short[] audio) throws OrtException {
        float[][] frame = new float[1][audio.length];
        for (int i = 0; i < audio.length; i++) {
            frame[0][i] = audio[i] / 32767.0f;
        }
        Map<String, OnnxTensor> inputs = new HashMap<>();
        inputs.put("input", OnnxTensor.createTensor(env, frame));
        inputs.put("sr", OnnxTensor.createTensor(env, new long[]{sampleRate.getValue()}));
        inputs.put("h", OnnxTensor.createTensor(env, h));
        inputs.put("c", OnnxTensor.createTensor(env, c));
        try (OrtSession.Result result = session.run(inputs)) {
            h = (float[][][]) result.get("hn").get().getValue();
            c = (float[][][]) result.get("cn").get().getValue();
            return ((float[][]) result.get(0).getValue())[0][0];
        } finally {
            for (OnnxTensor t : inputs.values()) {
                t.close();
            }
        }
    }

    private float threshold() {
        switch (mode) {
            case OFF:
                return 0f;
            case AGGRESSIVE:
                return 0.8f;
            case VERY_AGGRESSIVE:
                return 0.95f;
            default:
                return 0.5f;
        }
    }

    /**
     * True once more than speechDurationMs of frames in a row were speech, and until more than
     * silenceDurationMs of frames in a row were not.
     */
    public boolean isSpeech(short[] audio) {
        if (session == null) {
            throw new IllegalArgumentException("VAD is closed");
        }
        if (audio == null || audio.length != frameSize.getValue()) {
            throw new IllegalArgumentException("Audio frame size must be " + frameSize.getValue());
        }
        boolean frameIsSpeech;
        try {
            frameIsSpeech = probability(audio) > threshold();
        } catch (OrtException e) {
            throw new IllegalStateException(e);
        }
        if (frameIsSpeech) {
            silenceFrames = 0;
            if (++speechFrames > maxSpeechFrames) {
                speech = true;
            }
        } else {
            speechFrames = 0;
            if (++silenceFrames > maxSilenceFrames) {
                speech = false;
            }
        }
        return speech;
    }

    @Override
    public void close() {
        if (session != null) {
            try {
                session.close();
            } catch (OrtException ignored) {
            }
            session = null;
        }
    }
}
