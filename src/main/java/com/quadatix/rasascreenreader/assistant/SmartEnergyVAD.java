/*
 * Cuts a stream of fixed-size 16 kHz PCM frames into single utterances. processAudioChunk
 * classifies each frame with a Silero VAD and keeps it in a short lookback queue. The first speech
 * frame switches the state from IDLE to RECORDING and seeds the utterance with that queue. Later
 * frames are added until 400 ms pass without speech or 4 s pass since the start. finishRecording
 * then drops utterances whose speech span is under 700 ms, optionally checks the speaker, and
 * hands the merged samples to the listener. The VAD handle is shared under vadLock with release,
 * after which incoming frames are ignored.
 */
package com.quadatix.rasascreenreader.assistant;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.untils.Logger;
import com.konovalov.vad.silero.Vad;
import com.konovalov.vad.silero.VadSilero;
import com.konovalov.vad.silero.config.FrameSize;
import com.konovalov.vad.silero.config.Mode;
import com.konovalov.vad.silero.config.SampleRate;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class SmartEnergyVAD {
    private static final String TAG = "SmartEnergyVAD";

    /**
     * 512 samples at 16000 Hz is 32 ms per frame, which the lookback arithmetic assumes; the VAD
     * is built for the same rate and frame size.
     */
    private static final int CHUNK_SIZE = 512;
    private static final int SAMPLE_RATE = 16000;

    /**
     * These limits are compared against wall-clock time once per frame, so they take effect only
     * at 32 ms frame boundaries.
     */
    private static final int LOOKBACK_MS = 300;
    private static final int SILENCE_MS = 400;
    private static final int MIN_SPEECH_MS = 700;
    private static final int MAX_SPEECH_MS = 4000;

    /**
     * Guards vad so that classification never runs on a handle that release or initVad is closing.
     */
    private final Object vadLock = new Object();

    public enum State {
        IDLE,
        RECORDING
    }

    public interface VADEventListener {
        void onSpeechStarted();

        void onSpeechEnded(short[] audioData, int sampleRate);

        void onVadStateChanged(boolean isSpeech, float probability);

        void onChunkAdded(boolean isSpeech);
    }

    private VadSilero vad;

    private volatile State state = State.IDLE;

    private volatile long speechStartTime = 0;
    private volatile long lastSpeechTime = 0;

    private final ArrayDeque<short[]> lookbackBuffer = new ArrayDeque<>();
    private final ArrayList<short[]> audioBuffer = new ArrayList<>();

    private VADEventListener listener;
    private SpeakerVerification speakerVerification;

    public SmartEnergyVAD() {
        initVad(Mode.NORMAL);
        // Verification is created only if the setting is on at construction; turning it on later
        // has no effect on this instance, while turning it off is honored in finishRecording.
        if (PublicVals.getSettings().getSpeakerVerificationEnabled()) {
            speakerVerification = new SpeakerVerification();
            speakerVerification.init(PublicVals.getFilesDir() + "Speakers/");
        }
    }

    public SpeakerVerification getSpeakerVerification() {
        return speakerVerification;
    }

    public boolean isRecording() {
        return state == State.RECORDING;
    }

    public void processAudioChunk(short[] chunk) {


        // Null frames and frames of any other length are dropped without changing state or calling
        // the listener.
        if (chunk == null || chunk.length != CHUNK_SIZE) return;

        long now = System.currentTimeMillis();

        boolean isSpeech;

        try {
            synchronized (vadLock) {
                // After release, vad is null and frames are ignored.
                if (vad == null) return;
                isSpeech = vad.isSpeech(chunk);
            }
        } catch (Exception e) {
            Logger.e(TAG, "VAD error", e);
            return;
        }

        updateLookback(chunk);

        switch (state) {
            case IDLE:
                if (isSpeech) {
                    // The lookback copied by startRecording already ends with this chunk.
                    startRecording(now);
                }
                break;

            case RECORDING:
                // Every frame is kept while recording, silent ones included, so pauses shorter
                // than the silence limit stay in the audio.
                audioBuffer.add(chunk.clone());

                if (isSpeech) {
                    lastSpeechTime = now;
                }

                long duration = now - speechStartTime;

                // The length cap is checked before the silence test, so continuous speech still
                // ends at about 4 s; with frames 32 ms apart, that is after 125 frames.
                if (duration >= MAX_SPEECH_MS) {
                    finishRecording();
                    break;
                }

                if ((now - lastSpeechTime) >= SILENCE_MS) {
                    finishRecording();
                }
                break;
        }

        if (listener != null) {
            // The first argument reports whether an utterance is being recorded, not this frame's
            // classification, and the probability is always 0; onChunkAdded carries the per-frame
            // result.
            listener.onVadStateChanged(state == State.RECORDING, 0f);
            listener.onChunkAdded(isSpeech);
        }
    }

    private void updateLookback(short[] chunk) {

        lookbackBuffer.addLast(chunk.clone());

        // each 512-sample chunk at 16 kHz is 32 ms
        int maxChunks = LOOKBACK_MS / 32;

        while (lookbackBuffer.size() > maxChunks) {
            lookbackBuffer.removeFirst();
        }
    }

    private void startRecording(long now) {

        state = State.RECORDING;

        speechStartTime = now;
        lastSpeechTime = now;

        audioBuffer.clear();

        // The lookback is copied rather than moved, so the queue keeps filling during the
        // utterance.
        for (short[] c : lookbackBuffer) {
            audioBuffer.add(c.clone());
        }

        Logger.i(TAG, "Speech START");

        if (listener != null) {
            listener.onSpeechStarted();
        }
    }

    private void finishRecording() {

        if (audioBuffer.isEmpty()) {
            resetRecording();
            return;
        }

        short[] merged = mergeAudio();

        // Measured to the last speech frame, so trailing silence and lookback do not count; for
        // example, speech ending 640 ms after the start is rejected even though the buffer spans
        // more than 1 s.
        long duration = lastSpeechTime - speechStartTime;

        if (duration < MIN_SPEECH_MS) {
            Logger.d(TAG, "!!Rejected short speech duration=" + duration + "ms");
            resetRecording();
            return;
        }

        boolean audioOk = true;
        if (speakerVerification != null && PublicVals.getSettings().getSpeakerVerificationEnabled()) {
            // A result of -1 suppresses delivery without notice; any other value lets the audio
            // through.
            int sp= speakerVerification.identifySpeakerAsInt(merged, SAMPLE_RATE);
            audioOk = (sp != -1);
        }

        Logger.i(TAG, "Speech END duration=" + duration + "ms");

        // State is reset before the listener runs, so the listener sees IDLE, and merged stays
        // valid because it is a new array, not the cleared buffer.
        resetRecording();

        if (audioOk) {
            try {
                if (listener != null) {
                    listener.onSpeechEnded(merged, SAMPLE_RATE);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Listener error", e);
            }
        }

    }

    private short[] mergeAudio() {

        int total = 0;

        for (short[] c : audioBuffer) {
            total += c.length;
        }

        short[] merged = new short[total];

        int pos = 0;

        for (short[] c : audioBuffer) {
            System.arraycopy(c, 0, merged, pos, c.length);
            pos += c.length;
        }

        return merged;
    }

    private void resetRecording() {

        state = State.IDLE;

        speechStartTime = 0;
        lastSpeechTime = 0;

        audioBuffer.clear();
    }

    /**
     * Unlike resetRecording, this also empties the lookback, so the next utterance cannot start
     * with audio captured before the reset.
     */
    public void reset() {
        resetRecording();
        lookbackBuffer.clear();
    }

    public void setEventListener(VADEventListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the VAD once; later calls find vad null and do nothing.
     */
    public void release() {

        synchronized (vadLock) {

            if (vad != null) {
                try {
                    vad.close();
                } catch (Exception ignored) {
                }
                vad = null;
            }
        }
    }

    /**
     * Closes any previous instance before building the new one; the constructor is the only caller
     * and always passes NORMAL mode.
     */
    private void initVad(Mode newMode) {

        synchronized (vadLock) {

            if (vad != null) {
                try {
                    vad.close();
                } catch (Exception ignored) {
                }
            }

            vad = Vad.builder()
                .setContext(PublicVals.getContext())
                .setSampleRate(SampleRate.SAMPLE_RATE_16K)
                .setFrameSize(FrameSize.FRAME_SIZE_512)
                .setMode(newMode)
                .setSilenceDurationMs(SILENCE_MS)
                .setSpeechDurationMs(100)
                .build();
        }
    }
}
