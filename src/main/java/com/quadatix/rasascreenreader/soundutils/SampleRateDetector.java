/*
 * Finds a TTS engine's output sample rate by synthesizing a short test utterance to a WAV file and
 * reading the rate from its header. detectSampleRateWithTts creates the engine with a
 * SampleRateInitListener, then blocks for up to 15 seconds on a one-count latch. The init callback
 * leads through handleTtsInit to processSampleRateDetection, which queues the synthesis; the
 * utterance listener then reads the file, reports the rate and releases the latch. Most failure
 * paths report 22050 with isDefault true. A rate that is read successfully is also stored as the
 * global rate in PublicVals.
 */
package com.quadatix.rasascreenreader.soundutils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.camera.camera2.internal.DeferredAction;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.untils.FileUtils;
import com.quadatix.rasascreenreader.untils.Logger;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SampleRateDetector {

    private static final String TAG = "SampleRateDetector";
    /**
     * Reported with isDefault true whenever no rate could be read from the test file.
     */
    private static final int defaultSampleRate = 22050;

    /**
     * onSampleRateDetected receives either a rate read from a WAV header (isDefault false) or
     * 22050 (isDefault true). onError is called only from the outer catch in
     * detectSampleRateWithTts, which then also reports the default.
     */
    public interface SampleRateCallback {
        void onSampleRateDetected(int sampleRate, boolean isDefault);

        void onError(Exception e);
    }

    // -------------------------------------------------
    // PUBLIC API
    // -------------------------------------------------
    public static synchronized void detectSampleRateForEngine(
            Context context,
            String enginePackage,
            SampleRateCallback callback) {

        // Returns at once and runs the work on a new thread named SampleRateDetector. synchronized
        // therefore only serialises starting threads, not the detections themselves.
        new Thread(
                new DeferredAction(
                        enginePackage,
                        context,
                        callback,
                        17
                ),
                "SampleRateDetector"
        ).start();
    }

    /**
     * Both init entry points end in handleTtsInit, with speechs[0] as the engine.
     */
    public static void onDefaultEngineInit(
            TextToSpeech[] speechs,
            CountDownLatch latch,
            AtomicInteger detectedRate,
            SampleRateCallback callback,
            int status) {

        handleDefaultEngineInit(speechs, latch, detectedRate, callback, status);
    }

    public static void onNamedEngineInit(
            TextToSpeech[] speechs,
            CountDownLatch latch,
            AtomicInteger detectedRate,
            SampleRateCallback callback,
            int status) {

        handleNamedEngineInit(speechs, latch, detectedRate, callback, status);
    }

    // -------------------------------------------------
    // INTERNAL EXECUTION
    // -------------------------------------------------
    public static void runDetectionForEngine(
            String enginePackage,
            Context context,
            SampleRateCallback callback) {

        // Blocks the calling thread until the latch is released or 15 seconds pass.
        detectSampleRateWithTts(enginePackage, context, callback);
    }

    private static String getTestFilePath() {
        // Every detection writes and reads this one fixed path in the app's files directory.
        return PublicVals.getContext().getFilesDir() + "/sample_rate_test.wav";
    }

    private static void handleNamedEngineInit(
            TextToSpeech[] speechs,
            CountDownLatch latch,
            AtomicInteger detectedRate,
            SampleRateCallback callback,
            int status) {

        // speechs[0] is read when init fires. If the callback arrives before the constructor's
        // result has been stored, it sees null and handleTtsInit takes the failure branch.
        handleTtsInit(
                status,
                speechs[0],
                latch,
                detectedRate,
                callback
        );
    }

    private static void handleDefaultEngineInit(
            TextToSpeech[] speechs,
            CountDownLatch latch,
            AtomicInteger detectedRate,
            SampleRateCallback callback,
            int status) {

        handleTtsInit(
                status,
                speechs[0],
                latch,
                detectedRate,
                callback
        );
    }

    private static void handleTtsInit(
            int status,
            TextToSpeech engine,
            CountDownLatch latch,
            AtomicInteger detectedRate,
            SampleRateCallback callback) {

        // On init failure the default rate is reported and the latch is released.
        if (status == TextToSpeech.SUCCESS && engine != null) {
            Logger.d(TAG, "TTS initialized successfully");
            // On success the latch is released later, by the utterance listener or by a failure
            // branch in processSampleRateDetection.
            processSampleRateDetection(engine, latch, detectedRate, callback);
        } else {
            Logger.e(TAG, "TTS initialization failed");
            if (callback != null)
                callback.onSampleRateDetected(defaultSampleRate, true);
            latch.countDown();
        }
    }

    private static void detectSampleRateWithTts(
            String enginePackage,
            Context context,
            SampleRateCallback callback) {

        try {
            Logger.d(TAG, "Starting sample rate detection for engine: " +
                    (enginePackage != null ? enginePackage : "default"));

            // One count: whichever path finishes the detection counts it down, which ends the wait
            // below.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicInteger detectedRate = new AtomicInteger(0);
            // A one-slot array lets the init listener, which is created before the constructor
            // returns, reach the engine afterwards.
            final TextToSpeech[] ttsRef = new TextToSpeech[1];

            // A non-empty package selects that engine with listener selector 0. Null or empty uses
            // the system default engine with selector 1.
            if (enginePackage != null && !enginePackage.isEmpty()) {
                ttsRef[0] = new TextToSpeech(
                        context,
                        new SampleRateInitListener(ttsRef, latch, detectedRate, callback, 0),
                        enginePackage
                );
            } else {
                ttsRef[0] = new TextToSpeech(
                        context,
                        new SampleRateInitListener(ttsRef, latch, detectedRate, callback, 1)
                );
            }

            // Wait up to 15 seconds
            if (!latch.await(15, TimeUnit.SECONDS)) {
                // await returns false only when 15 seconds pass with the latch still held. The
                // engine is then shut down and 22050 reported as the default.
                Logger.e(TAG, "Sample rate detection timed out");
                if (ttsRef[0] != null)
                    ttsRef[0].shutdown();
                if (callback != null)
                    callback.onSampleRateDetected(defaultSampleRate, true);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Error detecting sample rate", e);
            // Reports both onError and the default rate, so the callback gets two calls for one
            // failure.
            callback.onError(e);
            callback.onSampleRateDetected(defaultSampleRate, true);
        }
    }

    private static void processSampleRateDetection(
            TextToSpeech tts,
            CountDownLatch latch,
            AtomicInteger detectedRate,
            SampleRateCallback callback) {

        if (tts == null)
            return;

        try {
            String testFile = getTestFilePath();

            HashMap<String, String> params = new HashMap<>();
            // The utterance id lets the engine report progress for this request; the listener does
            // not check which id arrives.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "sample_rate_test");

            // The listener is set before synthesizeToFile so that no progress callback for this
            // request is missed.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Logger.d(TAG, "Test synthesis started");
                }

                @Override
                public void onDone(String utteranceId) {
                    Logger.d(TAG, "Test synthesis done");

                    try {
                        Thread.sleep(300);
                        // getSampleRate reads header bytes 24 to 27, so the data must include the
                        // WAV header.
                        byte[] fileData = FileUtils.ReadDataFromFile(testFile, true);

                        // A null read reports the default rate, and the engine is still shut down
                        // and the latch released.
                        if (fileData != null) {
                            int sampleRate = SoundUtils.getSampleRate(fileData);
                            // getSampleRate returns -1 for data that is shorter than 44 bytes or
                            // not RIFF/WAVE, which falls through to the default report.
                            if (sampleRate > 0) {
                                detectedRate.set(sampleRate);
                                // The global rate is set here for any detected engine, separately
                                // from whatever the callback does.
                                PublicVals.setGlobalSmpelRateENG(sampleRate);

                                if (callback != null)
                                    callback.onSampleRateDetected(sampleRate, false);

                                Logger.d(TAG, "Detected sample rate: " + sampleRate + " Hz");
                            } else if (callback != null)
                                callback.onSampleRateDetected(defaultSampleRate, true);
                        } else if (callback != null)
                            callback.onSampleRateDetected(defaultSampleRate, true);

                    } catch (Exception e) {
                        Logger.e(TAG, "Error reading test file", e);
                        if (callback != null)
                            callback.onSampleRateDetected(defaultSampleRate, true);

                    } finally {
                        // Runs on every exit from onDone, so on this path the engine is shut down
                        // and the waiting thread released once.
                        tts.shutdown();
                        latch.countDown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    Logger.e(TAG, "Test synthesis error");
                    if (callback != null)
                        callback.onSampleRateDetected(defaultSampleRate, true);

                    tts.shutdown();
                    latch.countDown();
                }
            });

            // The result only tells whether the request was queued; the audio is written later,
            // and the listener reports when it is done.
            int result = tts.synthesizeToFile("test", params, testFile);
            Logger.d(TAG, "Test synthesize result: " + result);

            // A request that was never queued produces no listener callbacks, so the default rate
            // is reported and the engine is released here.
            if (result != TextToSpeech.SUCCESS) {
                if (callback != null)
                    callback.onSampleRateDetected(defaultSampleRate, true);
                tts.shutdown();
                latch.countDown();
            }

        } catch (Exception e) {
            // This catch shuts down the engine and releases the latch but reports nothing to the
            // callback.
            Logger.e(TAG, "Error in sample rate detection", e);
            tts.shutdown();
            latch.countDown();
        }
    }
}
