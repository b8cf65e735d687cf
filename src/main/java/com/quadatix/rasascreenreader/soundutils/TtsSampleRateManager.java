/*
 * Keeps one process-wide map from TTS engine package to sample rate. Null or empty packages map to
 * the key default, which is preset to 22050. detectAndSaveSampleRate starts a detection only for
 * keys not yet in the map and stores whatever rate the detector reports, including the fallback. A
 * real rate for the secondary TTS engine from settings is also pushed to the global rate. Lookups
 * fall back to 22050.
 */
package com.quadatix.rasascreenreader.soundutils;

import android.content.Context;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.untils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches detected sample rates per TTS engine.
 */
public class TtsSampleRateManager {

    private static final String TAG = "TtsSampleRateManager";
    private static TtsSampleRateManager instance;
    /**
     * Keyed by engine package, or by default for a null or empty package.
     */
    private final Map<String, Integer> engineSampleRates = new HashMap<>();
    private final int defaultSampleRate = 22050;

    private TtsSampleRateManager() {
        engineSampleRates.put("default", defaultSampleRate);
    }

    public static synchronized TtsSampleRateManager getInstance() {
        if (instance == null) {
            instance = new TtsSampleRateManager();
        }
        return instance;
    }

    public void clearCache() {
        engineSampleRates.clear();
        // Re-adds default, so a null or empty package is still answered without running a
        // detection.
        engineSampleRates.put("default", defaultSampleRate);
    }

    public void detectAndSaveSampleRate(Context context, String enginePackage) {
        String engineKey = (enginePackage == null || enginePackage.isEmpty()) ? "default" : enginePackage;

        // A key is added only when a result arrives, so a second call made while a detection is
        // still running starts another detection. Because default is preset, a null or empty
        // package never starts one.
        if (engineSampleRates.containsKey(engineKey)) {
            Logger.d(TAG, "Sample rate already detected for: " + engineKey + " = " + engineSampleRates.get(engineKey) + " Hz");
            return;
        }

        Logger.d(TAG, "Starting sample rate detection for: " + engineKey);

        SampleRateDetector.detectSampleRateForEngine(context, enginePackage, new SampleRateDetector.SampleRateCallback() {
            @Override
            public void onSampleRateDetected(int sampleRate, boolean isDefault) {
                // Fallback results are cached too, so an engine that failed is not detected again
                // until clearCache.
                engineSampleRates.put(engineKey, sampleRate);
                Logger.d(TAG, "Sample rate saved for " + engineKey + ": " + sampleRate + " Hz");

                if (!isDefault) {
                    // Only a real rate for the engine set as secondary TTS updates the global rate
                    // here.
                    if (enginePackage != null && enginePackage.equals(PublicVals.getSettings().getSecondaryTTs())) {
                        PublicVals.setGlobalSmpelRateENG(sampleRate);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // The detector follows onError with onSampleRateDetected(22050, true), which
                // stores the same default. Only this path resets the global rate to the default.
                Logger.e(TAG, "Error detecting sample rate for " + engineKey, e);
                // Save default value on error
                engineSampleRates.put(engineKey, defaultSampleRate);
                if (enginePackage != null && enginePackage.equals(PublicVals.getSettings().getSecondaryTTs())) {
                    PublicVals.setGlobalSmpelRateENG(defaultSampleRate);
                }
            }

        });
    }

    public int getCurrentEngineSampleRate() {
        // Reads the secondary TTS engine from settings.
        String currentEngine = PublicVals.getSettings().getSecondaryTTs();
        return getSampleRateForEngine(currentEngine);
    }

    public int getSampleRateForEngine(String enginePackage) {
        String engineKey = (enginePackage == null || enginePackage.isEmpty()) ? "default" : enginePackage;
        Integer sampleRate = engineSampleRates.get(engineKey);
        // A missing, zero or negative entry falls back to 22050.
        if (sampleRate != null && sampleRate > 0) {
            return sampleRate;
        }
        // Return default sample rate if not found
        return defaultSampleRate;
    }
}
