/*
 * Enrolls speakers and matches new audio against them using short vectors of 13 MFCC coefficients.
 * Each clip of 16-bit samples at 16 kHz is cut into up to five 256-sample windows at random
 * positions, or into all of its frames when it is short. Each window is weighted, turned into a
 * power spectrum, passed through 40 mel filters, logged, and reduced by a DCT. Enrollment stores
 * these vectors in a FeatureProfile, serialized to a .profile file in the directory passed to
 * init, which also loads every existing file into an in-memory cache; identifySpeaker scans that
 * cache, while verifySpeker and compareProfiles take profiles directly. A score of 1 minus the
 * mean paired distance over 100 is compared with one static threshold shared by all callers, and
 * instance methods other than getProfileCount need init to have run first.
 */
package com.quadatix.rasascreenreader.assistant;

import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance state is only the profile directory and the cache loaded from it; the threshold and all
 * feature math are static, so verifySpeker, compareProfiles and the enrollment file helpers work
 * without an instance.
 */
public class SpeakerVerification {

    private static final String TAG = "SpeakerVerification";

    // ==================== MFCC settings ====================
    public static final int SAMPLE_RATE = 16000;
    /**
     * At SAMPLE_RATE a 256-sample frame spans 16 ms and the 160-sample stride 10 ms, so
     * consecutive frames in extractAllFrames overlap by 96 samples.
     */
    private static final int FRAME_SIZE = 256;
    private static final int FRAME_STRIDE = 160;
    private static final int NUM_MFCC = 13;
    private static final int NUM_FILTERS = 40;
    /**
     * NUM_FFT enters only the mel bin mapping and the normalization in
     * fncomputePowerSpectrumOptimized; the spectrum used for MFCCs is sized from the frame itself.
     */
    private static final int NUM_FFT = 512;
    /**
     * Number of windows drawn per clip in extractRandomWindows and frames sampled per profile in
     * compareProfiles, which also caps how many vectors a new enrollment holds.
     */
    private static final int RANDOM_WINDOWS = 5;

    // ================= Verification thresholds =================
    private static final float STRICT_THRESHOLD = 0.87f;
    /**
     * Scores are 1 - avgDistance / 100, so these thresholds accept mean MFCC distances up to 13
     * (strict), 25 (normal) and 40 (relaxed).
     */
    private static final float NORMAL_THRESHOLD = 0.75f;
    private static final float RELAXED_THRESHOLD = 0.60f;

    /**
     * Static, so one threshold is shared by every instance and by the static verifySpeker and
     * compareProfiles; setSpeakerSensitivity on any instance changes it for all of them.
     */
    private static double currentThreshold = NORMAL_THRESHOLD;

    private String profilesDirectory;
    /**
     * Cache of profiles keyed by speaker id; null until init runs, after which identifySpeaker
     * compares against exactly these entries.
     */
    private Map<String, FeatureProfile> loadedProfiles;
    /**
     * Set true only at the end of a successful init; identification, saving, deleting and
     * reloading check it before touching the cache.
     */
    private boolean isInitialized = false;

    // ==================== FeatureProfile ====================

    public static class FeatureProfile implements Serializable {
        public String speakerId;
        /**
         * Each entry is one 13-coefficient vector in extraction order, which matters because
         * computeSimilarity pairs vectors by index.
         */
        public List<double[]> mfccFrames;
        /**
         * Wall-clock milliseconds at construction, written to the file with the rest of the
         * profile.
         */
        public long timestamp;
        /**
         * Profiles are stored with Java serialization, so this id and the field layout must stay
         * compatible for existing .profile files to load.
         */
        private static final long serialVersionUID = 1L;

        public FeatureProfile(String speakerId) {
            this.speakerId = speakerId;
            this.mfccFrames = new ArrayList<>();
            this.timestamp = System.currentTimeMillis();
        }

        public void addMFCCFrame(double[] mfcc) {
            // Vectors whose length is not NUM_MFCC are dropped silently; accepted ones are cloned
            // so later changes to the caller's array do not alter the profile.
            if (mfcc.length == NUM_MFCC) {
                mfccFrames.add(mfcc.clone());
            }
        }

        public int getTotalFrames() {
            return mfccFrames.size();
        }
    }

    // ==================== INITIALIZATION ====================

    public boolean init(String profilesPath) {
        try {
            // Can be called again: it resets the directory and replaces the cache with a fresh map
            // before reading from disk; the directory and any parents are created when missing,
            // and failure to create them returns false.
            this.profilesDirectory = profilesPath;
            this.loadedProfiles = new HashMap<>();

            File directory = new File(profilesPath);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0627\u062e\u062a \u062f\u0627\u06cc\u0631\u06a9\u062a\u0648\u0631\u06cc: " + profilesPath);
                    return false;
                }
            }

            // loadAllProfiles catches errors per file, so one unreadable profile does not make
            // init fail.
            loadAllProfiles();
            this.isInitialized = true;

            Logger.i(TAG, String.format("\u2705 Init \u0645\u0648\u0641\u0642: %d \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0644\u0648\u062f \u0634\u062f", loadedProfiles.size()));
            return true;

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 init: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    // ==================== MAIN IDENTIFICATION METHODS ====================

    public String identifySpeaker(short[] audioSamples, int childId) {
        // Every failure path returns the string "-1": not initialized, no cached profiles, audio
        // too short for a window, no score at or above the threshold, or an exception.
        if (!isInitialized) {
            Logger.e(TAG, "\u062e\u0637\u0627: \u06a9\u0644\u0627\u0633 init \u0646\u0634\u062f\u0647 \u0627\u0633\u062a");
            return "-1";
        }

        if (loadedProfiles.isEmpty()) {
            Logger.w(TAG, "\u0647\u06cc\u0686 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644\u06cc \u0628\u0631\u0627\u06cc \u0645\u0642\u0627\u06cc\u0633\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f");
            return "-1";
        }

        try {
            long startTime = System.currentTimeMillis();

            // Input windows are placed at random, so repeated calls on the same audio can score
            // differently.
            List<double[]> inputMfcc = extractRandomWindows(audioSamples, RANDOM_WINDOWS);

            if (inputMfcc.isEmpty()) {
                Logger.e(TAG, "\u062e\u0637\u0627: \u0646\u062a\u0648\u0627\u0646\u0633\u062a\u06cc\u0645 \u0648\u06cc\u0646\u062f\u0648\u0647\u0627\u06cc \u062a\u0635\u0627\u062f\u0641\u06cc \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u06a9\u0646\u06cc\u0645");
                return "-1";
            }

            Logger.d(TAG, String.format("\u2705 %d \u0648\u06cc\u0646\u062f\u0648 \u062a\u0635\u0627\u062f\u0641\u06cc \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u0634\u062f", inputMfcc.size()));

            String bestMatchId = "-1";
            // Because the start is 0 and the test below is >=, the first non-empty profile is
            // always taken as best even at score 0, and on equal scores the later one in HashMap
            // iteration order wins.
            double bestScore = 0.0;

            // Compare against every loaded profile
            for (Map.Entry<String, FeatureProfile> entry : loadedProfiles.entrySet()) {
                String currentId = entry.getKey();
                FeatureProfile storedProfile = entry.getValue();

                // A profile with no frames would score 0 anyway, so it is skipped rather than
                // compared.
                if (storedProfile.mfccFrames.isEmpty()) {
                    continue;
                }

                double similarity = computeSimilarity(storedProfile.mfccFrames, inputMfcc);

                Logger.d(TAG, String.format("\u0645\u0642\u0627\u06cc\u0633\u0647 \u0628\u0627 %s: %.4f", currentId, similarity));

                if (similarity >= bestScore) {
                    bestScore = similarity;
                    bestMatchId = currentId;
                }
            }

            long duration = System.currentTimeMillis() - startTime;

            // Only the single best profile is tested; for example, scores of 0.70 and 0.74 under
            // the normal 0.75 threshold still yield "-1".
            if (bestScore >= currentThreshold) {
                Logger.i(TAG, String.format("\u2705 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0634\u062f: %s (\u0634\u0628\u0627\u0647\u062a: %.4f\u060c \u0632\u0645\u0627\u0646: %dms)",
                        bestMatchId, bestScore, duration));
                return bestMatchId;
            } else {
                Logger.i(TAG, String.format("\u274c \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0646\u0634\u062f (\u0628\u0647\u062a\u0631\u06cc\u0646: %s \u0628\u0627 %.4f\u060c \u0632\u0645\u0627\u0646: %dms)",
                        bestMatchId, bestScore, duration));
                return "-1";
            }

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u06af\u0648\u06cc\u0646\u062f\u0647: " + e.getMessage());
            e.printStackTrace();
            return "-1";
        }
    }

    public int identifySpeakerAsInt(short[] audioSamples, int childId) {
        // "-1" maps to -1 and numeric ids parse directly; ids that are not numeric or lie outside
        // int range, such as "99999999999", fall back to String.hashCode, so distinct ids can map
        // to the same int.
        String speakerIdStr = identifySpeaker(audioSamples, childId);
        if ("-1".equals(speakerIdStr)) {
            return -1;
        }
        try {
            return Integer.parseInt(speakerIdStr);
        } catch (NumberFormatException e) {
            // Non-numeric id: fall back to its hash
            return speakerIdStr.hashCode();
        }
    }

    public static boolean verifySpeker(short[] audioSamples, int childId, FeatureProfile enrolledProfile) {
        // Works on one given profile, independent of init and the cache; returns false on empty
        // audio, a null or frameless profile, too-short audio, a score below currentThreshold, or
        // any exception.
        try {
            if (audioSamples == null || audioSamples.length == 0) {
                Logger.e(TAG, "\u062e\u0637\u0627: \u0635\u062f\u0627\u06cc \u0648\u0631\u0648\u062f\u06cc \u062e\u0627\u0644\u06cc \u0627\u0633\u062a");
                return false;
            }

            if (enrolledProfile == null || enrolledProfile.getTotalFrames() == 0) {
                Logger.e(TAG, "\u062e\u0637\u0627: \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u062b\u0628\u062a \u0634\u062f\u0647 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a");
                return false;
            }

            Logger.i(TAG, "\u0634\u0631\u0648\u0639 \u062a\u0627\u06cc\u06cc\u062f \u06af\u0648\u06cc\u0646\u062f\u0647...");

            List<double[]> currentVoiceMFCC = extractRandomWindows(audioSamples, RANDOM_WINDOWS);

            if (currentVoiceMFCC.isEmpty()) {
                Logger.e(TAG, "\u062e\u0637\u0627: \u0646\u062a\u0648\u0627\u0646\u0633\u062a\u06cc\u0645 \u0648\u06cc\u0646\u062f\u0648\u0647\u0627\u06cc \u062a\u0635\u0627\u062f\u0641\u06cc \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u06a9\u0646\u06cc\u0645");
                return false;
            }

            Logger.i(TAG, String.format("\u062a\u0639\u062f\u0627\u062f \u0641\u0631\u06cc\u0645\u200c\u0647\u0627\u06cc \u0635\u062f\u0627\u06cc \u0641\u0639\u0644\u06cc: %d", currentVoiceMFCC.size()));

            // Profiles built by saveEnrollmentFeatures hold at most five vectors, so for them this
            // keeps every frame in order; larger loaded profiles get one frame per segment.
            List<double[]> storedSample = sampleRandomFrames(enrolledProfile.mfccFrames, 5);

            Logger.i(TAG, String.format("\u0645\u0642\u0627\u06cc\u0633\u0647 %d \u0641\u0631\u06cc\u0645 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647",
                    Math.min(storedSample.size(), currentVoiceMFCC.size())));

            // Stored and live vectors are paired by position, so with 5 stored and 3 live vectors
            // only the first 3 pairs are averaged.
            double similarityScore = computeSimilarity(storedSample, currentVoiceMFCC);

            Logger.i(TAG, String.format("\u062f\u0631\u062c\u0647 \u0634\u0628\u0627\u0647\u062a: %.4f (\u0622\u0633\u062a\u0627\u0646\u0647: %.4f)",
                    similarityScore, currentThreshold));

            boolean isVerified = similarityScore >= currentThreshold;

            if (isVerified) {
                Logger.i(TAG, "\u2705 \u06af\u0648\u06cc\u0646\u062f\u0647 \u062a\u0623\u06cc\u06cc\u062f \u0634\u062f!");
            } else {
                Logger.i(TAG, "\u274c \u06af\u0648\u06cc\u0646\u062f\u0647 \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f!");
            }

            return isVerified;

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u062a\u0627\u06cc\u06cc\u062f \u06af\u0648\u06cc\u0646\u062f\u0647: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // ==================== PROFILE MANAGEMENT ====================

    public FeatureProfile saveProfile(String speakerId, short[] audioSamples) {
        // The file path comes from the speaker id, so an existing file and cache entry for the
        // same id are overwritten.
        if (!isInitialized) {
            Logger.e(TAG, "\u062e\u0637\u0627: \u06a9\u0644\u0627\u0633 init \u0646\u0634\u062f\u0647 \u0627\u0633\u062a");
            return null;
        }

        String filepath = getProfileFilePath(speakerId);
        // The file is written before the profile is returned, so null means empty audio or a
        // failed write and the cache stays unchanged; audio shorter than one frame still gives a
        // saved profile with zero frames, which identifySpeaker later skips.
        FeatureProfile profile = saveEnrollmentFeatures(speakerId, audioSamples, filepath);

        if (profile != null) {
            loadedProfiles.put(speakerId, profile);
            Logger.i(TAG, "\u2705 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0630\u062e\u06cc\u0631\u0647 \u0648 \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f: " + speakerId);
        }

        return profile;
    }

    public FeatureProfile getProfile(String speakerId) {
        // Reads the cache without the init check, so calling it before init throws a
        // NullPointerException.
        return loadedProfiles.get(speakerId);
    }

    public boolean deleteProfile(String speakerId) {
        if (!isInitialized) {
            Logger.e(TAG, "\u062e\u0637\u0627: \u06a9\u0644\u0627\u0633 init \u0646\u0634\u062f\u0647 \u0627\u0633\u062a");
            return false;
        }

        try {
            // The cache entry is removed first, so if the file delete below fails the method
            // returns false with the entry already gone from memory.
            FeatureProfile removed = loadedProfiles.remove(speakerId);
            if (removed == null) {
                Logger.w(TAG, "\u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f: " + speakerId);
                return false;
            }

            String profilePath = getProfileFilePath(speakerId);
            File profileFile = new File(profilePath);
            if (profileFile.exists()) {
                if (profileFile.delete()) {
                    Logger.i(TAG, "\u2705 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u062d\u0630\u0641 \u0634\u062f: " + speakerId);
                    return true;
                } else {
                    Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u062d\u0630\u0641 \u0641\u0627\u06cc\u0644: " + profilePath);
                    return false;
                }
            }
            // A cached profile with no file on disk still counts as deleted.
            return true;

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u062d\u0630\u0641 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public int deleteAllProfiles() {
        if (!isInitialized) {
            Logger.e(TAG, "\u062e\u0637\u0627: \u06a9\u0644\u0627\u0633 init \u0646\u0634\u062f\u0647 \u0627\u0633\u062a");
            return 0;
        }

        try {
            File directory = new File(profilesDirectory);
            // Only names ending in .profile are removed; listFiles returns null when the directory
            // is missing or unreadable, which leaves the count at 0.
            File[] profileFiles = directory.listFiles((dir, name) -> name.endsWith(".profile"));

            int deletedCount = 0;
            if (profileFiles != null) {
                for (File file : profileFiles) {
                    if (file.delete()) {
                        deletedCount++;
                    }
                }
            }

            // The cache is cleared even when some files could not be deleted, and the return value
            // counts deleted files, not cached profiles.
            loadedProfiles.clear();
            Logger.i(TAG, String.format("\u2705 \u0647\u0645\u0647 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644\u200c\u0647\u0627 \u062d\u0630\u0641 \u0634\u062f\u0646\u062f: %d \u0641\u0627\u06cc\u0644", deletedCount));
            return deletedCount;

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u062d\u0630\u0641 \u0647\u0645\u0647 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644\u200c\u0647\u0627: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    public int reloadProfiles() {
        if (!isInitialized) {
            Logger.e(TAG, "\u062e\u0637\u0627: \u06a9\u0644\u0627\u0633 init \u0646\u0634\u062f\u0647 \u0627\u0633\u062a");
            return 0;
        }

        try {
            // Clearing first makes profiles whose files vanished from disk disappear from the
            // cache as well.
            loadedProfiles.clear();
            loadAllProfiles();
            Logger.i(TAG, String.format("\u2705 Reload \u0645\u0648\u0641\u0642: %d \u067e\u0631\u0648\u0641\u0627\u06cc\u0644", loadedProfiles.size()));
            return loadedProfiles.size();
        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 reload: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    public int getProfileCount() {
        // The only accessor that tolerates a null cache, returning 0 before init.
        return loadedProfiles != null ? loadedProfiles.size() : 0;
    }

    public List<String> getProfileIds() {
        // Returns a copy, so callers can change the list without affecting the cache; like
        // hasProfile it needs init to have run.
        return new ArrayList<>(loadedProfiles.keySet());
    }

    public boolean hasProfile(String speakerId) {
        return loadedProfiles.containsKey(speakerId);
    }

    // ==================== SETTINGS ====================

    public void setSpeakerSensitivity(SensitivityLevel level) {
        // A null level makes the switch throw NullPointerException; the new value applies to every
        // instance because currentThreshold is static.
        switch (level) {
            case STRICT: currentThreshold = STRICT_THRESHOLD; break;
            case NORMAL: currentThreshold = NORMAL_THRESHOLD; break;
            case RELAXED: currentThreshold = RELAXED_THRESHOLD; break;
        }
        Logger.i(TAG, "\u0622\u0633\u062a\u0627\u0646\u0647: " + currentThreshold);
    }

    public enum SensitivityLevel {STRICT, NORMAL, RELAXED}

    public static boolean compareProfiles(FeatureProfile profile1, FeatureProfile profile2) {
        if (profile1 == null || profile2 == null) return false;

        // Each profile is cut to at most RANDOM_WINDOWS frames by random segment sampling, so the
        // verdict for the same two profiles can change between calls.
        List<double[]> sample1 = sampleRandomFrames(profile1.mfccFrames, RANDOM_WINDOWS);
        List<double[]> sample2 = sampleRandomFrames(profile2.mfccFrames, RANDOM_WINDOWS);

        double similarity = computeSimilarity(sample1, sample2);
        return similarity >= currentThreshold;
    }

    // ==================== CORE ALGORITHMS ====================

    /**
     * Extracts MFCCs from randomly placed windows of the audio; short audio uses all frames.
     */
    private static List<double[]> extractRandomWindows(short[] audioSamples, int numWindows) {
        List<double[]> mfccFeatures = new ArrayList<>();

        // Fewer than FRAME_SIZE samples cannot fill one window, so an empty list comes back and
        // every caller treats that as failure.
        if (audioSamples.length < FRAME_SIZE) {
            Logger.w(TAG, "\u0635\u062f\u0627 \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u0648\u06cc\u0646\u062f\u0648 \u062e\u06cc\u0644\u06cc \u06a9\u0648\u062a\u0627\u0647 \u0627\u0633\u062a");
            return mfccFeatures;
        }

        // Count of stride-spaced frames that fit: for one second at 16 kHz, 1 + (16000 - 256) /
        // 160 = 99.
        int totalFrames = 1 + (audioSamples.length - FRAME_SIZE) / FRAME_STRIDE;
        numWindows = Math.min(numWindows, totalFrames);

        // After the min above this holds only when the clip fits at most RANDOM_WINDOWS frames;
        // for example 800 samples give 1 + 544 / 160 = 4 frames, all used in order.
        if (totalFrames <= numWindows) {
            return extractAllFrames(audioSamples, totalFrames);
        }

        // Largest start at which a full window fits, 15744 for 16000 samples; starts are drawn
        // independently, so windows may overlap or repeat.
        int maxStart = audioSamples.length - FRAME_SIZE;

        for (int i = 0; i < numWindows; i++) {
            int randomStart = Utils.fnRandom(maxStart + 1);

            double[] frame = new double[FRAME_SIZE];
            for (int j = 0; j < FRAME_SIZE; j++) {
                // Dividing by 32768 maps 16-bit samples into [-1, 1).
                frame[j] = audioSamples[randomStart + j] / 32768.0;
            }

            // The weighting must precede the spectrum; applyHammingWindow loops over FRAME_SIZE,
            // so the frame must have that many entries.
            applyHammingWindow(frame);

            double[] mfcc = computeMFCCForWindow(frame);
            // A null result means the MFCC computation threw; that window is dropped, so the list
            // can be shorter than requested.
            if (mfcc != null) {
                mfccFeatures.add(mfcc);
            }
        }

        return mfccFeatures;
    }

    private static List<double[]> extractAllFrames(short[] audioSamples, int totalFrames) {
        List<double[]> mfccFeatures = new ArrayList<>();

        for (int i = 0; i < totalFrames; i++) {
            // Frames start every FRAME_STRIDE samples from 0, and the check below stops at the
            // first frame that would run past the end.
            int start = i * FRAME_STRIDE;

            if (start + FRAME_SIZE > audioSamples.length) break;

            double[] frame = new double[FRAME_SIZE];
            for (int j = 0; j < FRAME_SIZE; j++) {
                frame[j] = audioSamples[start + j] / 32768.0;
            }

            applyHammingWindow(frame);

            double[] mfcc = computeMFCCForWindow(frame);
            if (mfcc != null) {
                mfccFeatures.add(mfcc);
            }
        }

        return mfccFeatures;
    }

    private static double[] computeMFCCForWindow(double[] frame) {
        try {
            // Per window: power spectrum, 40 mel energies, natural log, then a DCT down to 13
            // coefficients.
            double[] powerSpectrum = computePowerSpectrumOptimized(frame);

            double[] melEnergies = applyMelFilterBankSingle(powerSpectrum);

            for (int i = 0; i < melEnergies.length; i++) {
                // Mel energies are already floored at 1e-10, so the log input is at least 2e-10
                // and each value is at least about -22.3.
                melEnergies[i] = Math.log(melEnergies[i] + 1e-10);
            }
            return computeDCT(melEnergies);

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0645\u062d\u0627\u0633\u0628\u0647 MFCC: " + e.getMessage());
            return null;
        }
    }

    // ==================== OPTIMIZATION METHODS ====================

    public static FeatureProfile saveEnrollmentFeatures(String speakerId, short[] enrollmentAudio, String profileFilepath) {
        // Static, so a profile can be written without an instance; it holds at most RANDOM_WINDOWS
        // vectors from random positions, and any file at profileFilepath is overwritten.
        try {
            if (enrollmentAudio == null || enrollmentAudio.length == 0) {
                Logger.e(TAG, "\u062e\u0637\u0627: \u0635\u062f\u0627 \u062e\u0627\u0644\u06cc \u0627\u0633\u062a");
                return null;
            }

            Logger.i(TAG, String.format("\u0634\u0631\u0648\u0639 \u0630\u062e\u06cc\u0631\u0647 \u0641\u06cc\u0686\u0631\u0647\u0627 \u0628\u0631\u0627\u06cc: %s (\u0646\u0645\u0648\u0646\u0647: %d)", speakerId, enrollmentAudio.length));

            FeatureProfile profile = new FeatureProfile(speakerId);
            // Each vector goes through addMFCCFrame, which copies 13-value vectors and drops any
            // other length.
            for (double[] frame : extractRandomWindows(enrollmentAudio, RANDOM_WINDOWS)) {
                profile.addMFCCFrame(frame);
            }

            Logger.i(TAG, String.format("\u062a\u0639\u062f\u0627\u062f \u0641\u0631\u06cc\u0645\u200c\u0647\u0627\u06cc MFCC: %d", profile.getTotalFrames()));

            // If writing throws, the catch below returns null and the profile built here is
            // discarded.
            saveProfileToFile(profile, profileFilepath);
            Logger.i(TAG, "\u2705 \u0641\u06cc\u0686\u0631\u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0646\u062f: " + profileFilepath);
            return profile;

        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0641\u06cc\u0686\u0631\u0647\u0627: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static FeatureProfile loadEnrollmentFeatures(String profileFilepath) {
        // Reads one profile without touching any cache; null when the file is missing, unreadable,
        // or holds some other type.
        try {
            File profileFile = new File(profileFilepath);
            if (!profileFile.exists()) {
                Logger.e(TAG, "\u0641\u0627\u06cc\u0644 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a: " + profileFilepath);
                return null;
            }

            FeatureProfile profile = loadProfileFromFile(profileFilepath);
            if (profile != null) {
                Logger.i(TAG, String.format("\u2705 \u0641\u06cc\u0686\u0631\u0647\u0627 \u0644\u0648\u062f \u0634\u062f\u0646\u062f: %s (%d \u0641\u0631\u06cc\u0645)",
                        profile.speakerId, profile.getTotalFrames()));
            }
            return profile;
        } catch (Exception e) {
            Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0644\u0648\u062f \u0641\u06cc\u0686\u0631\u0647\u0627: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ==================== HELPER METHODS ====================

    private String getProfileFilePath(String speakerId) {
        // The speaker id is used verbatim as the file name, so directory profiles and id 7 give
        // profiles/7.profile with a slash separator.
        return profilesDirectory + File.separator + speakerId + ".profile";
    }

    private void loadAllProfiles() {
        File dir = new File(profilesDirectory);
        // Cache keys come from the speakerId stored inside each file, not the file name, so a
        // renamed file loads under its stored id and two files with the same id leave whichever
        // was read last.
        File[] profileFiles = dir.listFiles((parent, name) -> name.endsWith(".profile"));

        // Both a missing directory, where listFiles returns null, and an empty one leave the cache
        // unchanged.
        if (profileFiles == null || profileFiles.length == 0) {
            Logger.i(TAG, "\u0647\u06cc\u0686 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f");
            return;
        }

        int loadedCount = 0;
        for (File profileFile : profileFiles) {
            try {
                // Each file is read in its own try, so a corrupt or incompatible file is logged
                // and skipped.
                FeatureProfile profile = loadProfileFromFile(profileFile.getAbsolutePath());
                if (profile != null) {
                    loadedProfiles.put(profile.speakerId, profile);
                    loadedCount++;
                }
            } catch (Exception e) {
                Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0644\u0648\u062f \u067e\u0631\u0648\u0641\u0627\u06cc\u0644: " + profileFile.getName() + " - " + e.getMessage());
            }
        }

        Logger.i(TAG, String.format("\u0644\u0648\u062f \u0634\u062f: %d/%d \u067e\u0631\u0648\u0641\u0627\u06cc\u0644", loadedCount, profileFiles.length));
    }

    /**
     * Creates or truncates the file; try-with-resources closes both streams even when writing
     * fails, and the IOException reaches the caller.
     */
    private static void saveProfileToFile(FeatureProfile profile, String filepath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(filepath);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(profile);
        }
    }

    private static FeatureProfile loadProfileFromFile(String filepath)
            throws IOException, ClassNotFoundException {
        // The cast throws ClassCastException when the file holds another type, which callers catch
        // as a generic Exception.
        try (FileInputStream fis = new FileInputStream(filepath);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (FeatureProfile) ois.readObject();
        }
    }

    private static List<double[]> computeMFCC(short[] audioData) {
        // Same as extractRandomWindows with the default window count.
        return extractRandomWindows(audioData, RANDOM_WINDOWS);
    }

    private static List<double[]> computePowerSpectrum(List<double[]> frames) {
        // Ignores its input, logs a warning and returns an empty list.
        Logger.w(TAG, "\u0645\u062a\u062f computePowerSpectrum \u0642\u062f\u06cc\u0645\u06cc \u0641\u0631\u0627\u062e\u0648\u0627\u0646\u06cc \u0634\u062f");
        return new ArrayList<>();
    }

    private static double[] computePowerFromFFT(double[] fft) {
        // Takes interleaved real and imaginary values, 2m of them, and keeps the first m / 2 bins
        // with scale 1 / m²; a 1024-value array from 512 points gives 256 bins scaled by 1/262144.
        int numBins = fft.length / 4;
        double[] power = new double[numBins];

        double scale = 1.0 / (numBins * 2 * numBins * 2);

        for (int i = 0; i < numBins; i++) {
            double real = fft[2 * i];
            double imag = fft[2 * i + 1];
            power[i] = (real * real + imag * imag) * scale;
        }

        return power;
    }

    private static double[] applyMelFilterBankSingle(double[] powerSpectrum) {
        // The filter table is rebuilt on every call, one 40 x 256 array per window; only as many
        // filter entries as the spectrum has bins enter each sum, 128 for a 256-sample frame.
        double[][] melFilters = createMelFiltersOptimized();
        double[] melEnergies = new double[NUM_FILTERS];

        int numBins = powerSpectrum.length;

        for (int i = 0; i < NUM_FILTERS; i++) {
            double energy = 0.0;
            double[] filter = melFilters[i];

            for (int j = 0; j < numBins; j++) {
                energy += powerSpectrum[j] * filter[j];
            }

            // Floor avoids log(0) later
            melEnergies[i] = Math.max(energy, 1e-10);
        }

        return melEnergies;
    }

    private static double[][] createMelFiltersOptimized() {
        // Rows are FRAME_SIZE long, and bin positions come from (NUM_FFT + 1) * hz / SAMPLE_RATE,
        // so 8000 Hz maps to floor(513 * 0.5) = 256, one past the last row index.
        double[][] filters = new double[NUM_FILTERS][FRAME_SIZE];
        double lowMel = 0.0;
        // Mel value of the Nyquist frequency: 2595 * log10(1 + 8000 / 700), about 2840.
        double highMel = 2595.0 * Math.log10(1.0 + (SAMPLE_RATE / 2.0) / 700.0);

        // Evenly spaced points on the mel scale
        double[] melPoints = new double[NUM_FILTERS + 2];
        for (int i = 0; i < melPoints.length; i++) {
            // NUM_FILTERS + 2 points give each triangle a start, center and end shared with its
            // neighbours, spaced about 2840 / 41, roughly 69.3 mel apart.
            melPoints[i] = lowMel + (highMel - lowMel) * i / (NUM_FILTERS + 1);
        }

        // Mel back to Hz
        double[] hzPoints = new double[melPoints.length];
        for (int i = 0; i < melPoints.length; i++) {
            hzPoints[i] = 700.0 * (Math.pow(10.0, melPoints[i] / 2595.0) - 1.0);
        }

        // Hz to FFT bins
        int[] binPoints = new int[hzPoints.length];
        for (int i = 0; i < hzPoints.length; i++) {
            // For example the second point, about 69.3 mel, is about 44.4 Hz, and floor(513 * 44.4
            // / 16000) = 1.
            binPoints[i] = (int) Math.floor((NUM_FFT + 1) * hzPoints[i] / SAMPLE_RATE);
        }

        // Triangular filters
        for (int i = 0; i < NUM_FILTERS; i++) {
            int start = binPoints[i];
            int center = binPoints[i + 1];
            int end = binPoints[i + 2];

            // The 1e-10 avoids dividing by zero when neighbouring points share a bin; the rising
            // edge goes from 0 at start to about 1 at center.
            for (int j = start; j <= center; j++) {
                if (j >= 0 && j < FRAME_SIZE) {
                    filters[i][j] = (j - start) / (center - start + 1e-10);
                }
            }

            // This loop rewrites the center bin, so its final weight is (end - center) / (end -
            // center + 1e-10): about 1 when end lies past center and 0 when they coincide.
            for (int j = center; j <= end; j++) {
                if (j >= 0 && j < FRAME_SIZE) {
                    filters[i][j] = (end - j) / (end - center + 1e-10);
                }
            }
        }

        return filters;
    }

    private static double[] computePowerSpectrumOptimized(double[] frame) {
        // The transform the MFCC path actually calls; it delegates to
        // computePowerSpectrumUltraFast.
        return computePowerSpectrumUltraFast(frame);
    }

    /**
     * Power spectrum of the first (at most 128) bins, summing over a subsampled frame
     * and rescaling by the step.
     */
    private static double[] computePowerSpectrumUltraFast(double[] frame) {
        int n = frame.length;
        int half = n / 2;
        double[] power = new double[half];
        // For a 256-sample frame, half is 128 so all 128 bins are computed, step is max(1, 256 /
        // 256) = 1 so every sample is summed, and power is |X|² / 65536; a 1024-sample frame sums
        // every fourth sample and still fills only 128 of its 512 bins.
        int numBins = Math.min(half, 128);
        double norm = 1.0 / (n * n);

        for (int k = 0; k < numBins; k++) {
            double angleStep = -2.0 * Math.PI * k / n;
            int step = Math.max(1, n / 256);
            double real = 0.0;
            double imag = 0.0;

            for (int t = 0; t < n; t += step) {
                double angle = t * angleStep;
                real += Math.cos(angle) * frame[t];
                imag += Math.sin(angle) * frame[t];
            }

            // Multiplying by step makes up for the skipped samples, keeping the magnitude
            // comparable to a full sum.
            real *= step;
            imag *= step;
            power[k] = (real * real + imag * imag) * norm;
        }

        return power;
    }

    private static double[] computeDCT(double[] input) {
        // Orthonormal DCT-II keeping only the first NUM_MFCC outputs of the 40 log energies;
        // coefficient 0 is scaled by sqrt(1/40), about 0.158, the rest by sqrt(2/40), about 0.224.
        int numCoeffs = NUM_MFCC;
        int numInput = input.length;
        double[] output = new double[numCoeffs];

        double normFactor = Math.sqrt(1.0 / numInput);

        for (int i = 0; i < numCoeffs; i++) {
            double sum = 0.0;
            double factor = (i == 0) ? normFactor : Math.sqrt(2.0 / numInput);

            for (int j = 0; j < numInput; j++) {
                sum += input[j] * Math.cos(Math.PI * i * (j + 0.5) / numInput);
            }
            output[i] = factor * sum;
        }
        return output;
    }

    private static void applyHammingWindow(double[] frame) {
        int N = FRAME_SIZE;
        // Weights fall to 0.54 - 0.46 = 0.08 at both ends and rise to nearly 1 in the middle; the
        // loop runs over FRAME_SIZE, not frame.length.
        double a0 = 0.54, a1 = 0.46;

        for (int i = 0; i < N; i++) {
            double coeff = a0 - a1 * Math.cos(2 * Math.PI * i / (N - 1));
            frame[i] *= coeff;
        }
    }

    /**
     * Picks one random frame from each of sampleSize equal segments.
     */
    private static List<double[]> sampleRandomFrames(List<double[]> frames, int sampleSize) {
        // Worked case: 12 frames with sampleSize 5 give step 2, so picks start at 0, 2, 4, 6 and 8
        // plus a random offset bounded by 2; frames past 5 * step are never a segment start.
        List<double[]> sampled = new ArrayList<>();

        if (frames.size() <= sampleSize) {
            // With no more frames than requested, a copy of the whole list comes back in order;
            // the vectors themselves are shared, not copied.
            return new ArrayList<>(frames);
        }

        int step = frames.size() / sampleSize;
        for (int i = 0; i < sampleSize; i++) {
            int index = i * step + Utils.fnRandom(Math.min(step, frames.size() - i * step));
            // The guard keeps a random offset from reading past the end of the list.
            if (index < frames.size()) {
                sampled.add(frames.get(index));
            }
        }

        return sampled;
    }

    /**
     * Similarity in [0, 1] from the mean Euclidean distance of paired frames.
     */
    private static double computeSimilarity(List<double[]> storedSample, List<double[]> currentSample) {
        if (storedSample.isEmpty() || currentSample.isEmpty()) {
            return 0.0;
        }

        // Vectors are paired by position, not matched to their closest partner, so the order of
        // each list affects the score.
        int numCompare = Math.min(storedSample.size(), currentSample.size());
        double totalDistance = 0.0;

        for (int i = 0; i < numCompare; i++) {
            totalDistance += euclideanDistance(storedSample.get(i), currentSample.get(i));
        }

        double avgDistance = totalDistance / Math.max(numCompare, 1);

        double normalizerFactor = 100.0;
        // For example a mean distance of 20 gives 0.80, which passes the normal 0.75 threshold but
        // not the strict 0.87; a mean of 100 or more gives 0.
        double score = Math.max(0.0, 1.0 - (avgDistance / normalizerFactor));

        return score;
    }

    private static double euclideanDistance(double[] vec1, double[] vec2) {
        double sum = 0.0;
        // Only the overlapping coefficients are compared when lengths differ; vectors added
        // through addMFCCFrame are 13 long.
        int length = Math.min(vec1.length, vec2.length);

        for (int i = 0; i < length; i++) {
            double diff = vec1[i] - vec2[i];
            sum += diff * diff;
        }

        return Math.sqrt(sum);
    }

    // ==================== OPTIMIZED FFT METHODS ====================

    public static class FFTTable {
        /**
         * Per-length caches of cos and sin rows; each length n costs two n x n tables, so n = 256
         * needs 2 * 65536 doubles, about 1 MiB.
         */
        private static final Map<Integer, double[][]> cosTableCache = new HashMap<>();
        private static final Map<Integer, double[][]> sinTableCache = new HashMap<>();

        public static double[] computeFFTWithTables(double[] input) {
            int n = input.length;
            if (n == 0) return new double[n * 2];

            // Tables for a length are built once and reused by later calls with that length.
            if (!cosTableCache.containsKey(n)) {
                computeTables(n);
            }

            double[][] cosTable = cosTableCache.get(n);
            double[][] sinTable = sinTableCache.get(n);
            double[] output = new double[n * 2];

            // Plain O(n²) DFT over the cached rows; output interleaves real and imaginary parts,
            // 2n values.
            for (int k = 0; k < n; k++) {
                double real = 0.0;
                double imag = 0.0;

                double[] cosRow = cosTable[k];
                double[] sinRow = sinTable[k];

                for (int t = 0; t < n; t++) {
                    real += input[t] * cosRow[t];
                    imag += input[t] * sinRow[t];
                }

                output[2 * k] = real;
                output[2 * k + 1] = imag;
            }

            return output;
        }

        private static synchronized void computeTables(int n) {
            // The recheck inside the synchronized method keeps a second caller from rebuilding
            // tables that an earlier call already stored.
            if (cosTableCache.containsKey(n)) return;

            double[][] cosTable = new double[n][n];
            double[][] sinTable = new double[n][n];

            for (int k = 0; k < n; k++) {
                double theta = -2.0 * Math.PI * k / n;
                for (int t = 0; t < n; t++) {
                    double angle = theta * t;
                    cosTable[k][t] = Math.cos(angle);
                    sinTable[k][t] = Math.sin(angle);
                }
            }

            cosTableCache.put(n, cosTable);
            sinTableCache.put(n, sinTable);
        }

        /**
         * Holds only static members; the private constructor prevents instances.
         */
        private FFTTable() {
        }
    }

    private static double[] computeFFTOptimized(double[] input) {
        int n = input.length;
        if (n == 0) {
            return new double[0];
        }

        double[] cosRow = new double[n];
        double[] sinRow = new double[n];
        // The rows are refilled for every k; only the last row is used below
        for (int k = 0; k < n; k++) {
            double theta = -2.0 * Math.PI * k / n;
            for (int t = 0; t < n; t++) {
                double angle = t * theta;
                cosRow[t] = Math.cos(angle);
                sinRow[t] = Math.sin(angle);
            }
        }

        // Output interleaves real then imaginary per bin, 2n values, the same layout the other
        // transform helpers use.
        double[] output = new double[n * 2];
        for (int k = 0; k < n; k++) {
            double real = 0.0;
            double imag = 0.0;
            for (int t = 0; t < n; t++) {
                real += cosRow[t] * input[t];
                imag += input[t] * sinRow[t];
            }
            output[2 * k] = real;
            output[2 * k + 1] = imag;
        }

        return output;
    }

    private static void fftRadix2(double[] x) {
        // In-place radix-2 FFT on interleaved data: x holds n = x.length / 2 complex values, and n
        // must be a power of two for the bit reversal and butterflies to cover every index.
        int n = x.length / 2;

        // Bit reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            // Builds j as i with its bits reversed by carrying from the top bit down; for n = 8, i
            // = 1 gives j = 4 and i = 3 gives j = 6, and the i < j test swaps each pair once.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;

            if (i < j) {
                double temp = x[2 * i];
                x[2 * i] = x[2 * j];
                x[2 * j] = temp;

                temp = x[2 * i + 1];
                x[2 * i + 1] = x[2 * j + 1];
                x[2 * j + 1] = temp;
            }
        }

        // FFT computation
        for (int len = 2; len <= n; len <<= 1) {
            // Twiddle step for this stage; within each group the factor starts at angle 0 and
            // rotates by this much per butterfly.
            double angle = -2.0 * Math.PI / len;
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);

            for (int i = 0; i < n; i += len) {
                double prevCos = 1.0;
                double prevSin = 0.0;

                for (int j = 0; j < len / 2; j++) {
                    int even = i + j;
                    int odd = even + len / 2;

                    double oddReal = x[2 * odd];
                    double oddImag = x[2 * odd + 1];

                    double tempReal = prevCos * oddReal - prevSin * oddImag;
                    double tempImag = prevCos * oddImag + prevSin * oddReal;

                    // Butterfly: odd becomes even minus w times odd and even becomes even plus w
                    // times odd; odd is written first because it must read the old even value.
                    x[2 * odd] = x[2 * even] - tempReal;
                    x[2 * odd + 1] = x[2 * even + 1] - tempImag;
                    x[2 * even] += tempReal;
                    x[2 * even + 1] += tempImag;

                    // Advances the twiddle by complex multiplication instead of calling cos and
                    // sin each time; rounding error builds up over the len / 2 steps.
                    double newCos = prevCos * cosA - prevSin * sinA;
                    prevSin = prevCos * sinA + prevSin * cosA;
                    prevCos = newCos;
                }
            }
        }
    }

    private static double[] computePowerSpectrumFastest(double[] frame) {
        try {
            // Returns the interleaved transform from computeSimpleFFT, or from
            // computeSimpleFFTBackup if that throws.
            return computeSimpleFFT(frame);
        } catch (Exception e) {
            return computeSimpleFFTBackup(frame);
        }
    }

    private static double[] computeSimpleFFT(double[] input) {
        int n = input.length;
        // Direct DFT that computes bins 0 to n / 2 and fills the rest by conjugate symmetry, which
        // holds because the input is real.
        double[] output = new double[n * 2];  // [Re0, Im0, Re1, Im1, ...]

        // DC component
        double dcReal = 0.0;
        for (int t = 0; t < n; t++) {
            dcReal += input[t];
        }
        output[0] = dcReal;
        output[1] = 0.0;

        // Positive frequencies
        for (int k = 1; k <= n / 2; k++) {
            double real = 0.0, imag = 0.0;
            double angle = -2.0 * Math.PI * k / n;

            for (int t = 0; t < n; t++) {
                double cosVal = Math.cos(angle * t);
                double sinVal = Math.sin(angle * t);
                real += input[t] * cosVal;
                imag += input[t] * sinVal;
            }

            output[2 * k] = real;
            output[2 * k + 1] = imag;

            // Negative frequencies mirror the positive ones for real input
            if (k < n / 2) {
                // For n = 256, bins 1 to 127 are mirrored into 255 down to 129; bin 128 is its own
                // mirror and is skipped.
                int negIndex = n - k;
                output[2 * negIndex] = real;      // Re(-k) = Re(k)
                output[2 * negIndex + 1] = -imag; // Im(-k) = -Im(k)
            }
        }

        return output;
    }

    private static double[] fncomputePowerSpectrumOptimized(double[] frame) {
        double[] fft = computeRealFFT(frame);
        double[] power = new double[FRAME_SIZE];

        for (int i = 0; i < FRAME_SIZE; i++) {
            double real = fft[2 * i];
            double imag = fft[2 * i + 1];
            // Every bin is scaled by 1 / NUM_FFT², that is 1/262144, whatever the frame length.
            power[i] = (real * real + imag * imag) * (1.0 / (NUM_FFT * NUM_FFT));
        }

        return power;
    }

    private static double[] performFFT(double[] input) {
        return computeFFTOptimized(input);
    }

    private static double[] computeRealFFT(double[] input) {
        int n = input.length;
        // Pads to the next power of two, so 256 stays 256 and 300 becomes 512; the extra entries
        // stay zero.
        int m = nextPowerOfTwo(n);

        // Zero-padding
        double[] padded = new double[m];
        System.arraycopy(input, 0, padded, 0, n);

        fftRadix2(padded);

        double[] result = new double[m * 2];
        for (int i = 0; i < m; i++) {
            result[2 * i] = padded[2 * i];
            result[2 * i + 1] = padded[2 * i + 1];
        }

        return result;
    }

    private static int nextPowerOfTwo(int n) {
        // Doubling from 1, so inputs of 0 or 1 give 1 and 257 gives 512.
        int pow = 1;
        while (pow < n) pow <<= 1;
        return pow;
    }

    /**
     * Fallback DFT limited to at most 257 bins and the first 512 samples.
     */
    private static double[] computeSimpleFFTBackup(double[] input) {
        int n = input.length;
        double[] output = new double[n * 2];

        // For a 256-sample frame maxBins is 128, so bins 0 to 128 are filled and the rest of the
        // 512-value output stays zero.
        int maxBins = Math.min(n / 2, 256);
        for (int k = 0; k <= maxBins; k++) {
            double real = 0.0, imag = 0.0;
            int maxSamples = Math.min(n, 512);
            double angleStep = -2.0 * Math.PI * k / n;

            for (int t = 0; t < maxSamples; t++) {
                double angle = t * angleStep;
                real += input[t] * Math.cos(angle);
                imag += input[t] * Math.sin(angle);
            }

            output[2 * k] = real;
            output[2 * k + 1] = imag;
        }

        return output;
    }

    /**
     * Power of the first (at most 40) bins from the first 128 samples, rescaled to the frame length.
     */
    private static double[] computeSimplePowerSpectrum(double[] frame) {
        int n = frame.length;
        double[] power = new double[n / 2];

        int numBins = Math.min(n / 2, 40);

        for (int k = 0; k < numBins; k++) {
            double real = 0.0, imag = 0.0;

            int numSamples = Math.min(n, 128);

            for (int i = 0; i < numSamples; i++) {
                double angle = -2.0 * Math.PI * k * i / n;
                real += frame[i] * Math.cos(angle);
                imag += frame[i] * Math.sin(angle);
            }

            // Makes up for the truncated sum: for 256 samples only 128 are summed, so the squared
            // magnitude is multiplied by 4 before dividing by 65536, and bins 40 to 127 stay zero.
            double scale = (double) n / numSamples;
            power[k] = (real * real + imag * imag) * scale * scale / (n * n);
        }

        return power;
    }

    public static void setSimilarityThreshold(double threshold) {
        // No range check: 0 accepts every comparison since scores are never negative, and any
        // value above 1 rejects all since scores never exceed 1.
        currentThreshold = threshold;
        Logger.i(TAG, "\u0622\u0633\u062a\u0627\u0646\u0647 \u062a\u0634\u0627\u0628\u0647 \u062a\u0646\u0638\u06cc\u0645 \u0634\u062f: " + threshold);
    }
}
