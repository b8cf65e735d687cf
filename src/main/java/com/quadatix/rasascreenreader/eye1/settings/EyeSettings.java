package com.quadatix.rasascreenreader.eye1.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The eye screen's options, kept in their own preferences file. init must run before the
 * analyzers read them; until then every getter gives its default.
 */
public final class EyeSettings {
    private static final String PREFS_NAME = "eye_settings";

    private static final String KEY_FACE_RECOGNITION = "face_recognition";
    private static final String KEY_SMILE_AND_GAZE = "smile_and_gaze";
    private static final String KEY_GENDER_AGE = "gender_age";
    private static final String KEY_PEOPLE_COUNT = "people_count";
    private static final String KEY_LIGHT_WARNING = "light_warning";
    private static final String KEY_CLOTHING_COLOR = "clothing_color";

    /** Lowest cosine similarity that names an enrolled face. */
    private static final float FACE_MIN_SIMILARITY = 0.6f;
    /** Compared with five times the gender confidence, so 3.0 asks for 0.6. */
    private static final float GENDER_MIN_CONFIDENCE = 3.0f;
    /** Mean luma (0..255) under which the scene counts as dark. */
    private static final float DARK_THRESHOLD = 60f;

    private static SharedPreferences prefs;

    private EyeSettings() {
    }

    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    private static boolean get(String key) {
        return prefs == null || prefs.getBoolean(key, true);
    }

    private static void set(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Faces are looked for whenever one of the features that reads them is on: recognition,
     * smile and gaze, gender and age, or the clothing colour paired with a face.
     */
    public static boolean isFaceDetectionEnabled() {
        return isFaceRecognitionEnabled() || isSmileAndGazeEnabled() || isGenderAgeEnabled()
                || isClothingColorEnabled();
    }

    public static boolean isFaceRecognitionEnabled() {
        return get(KEY_FACE_RECOGNITION);
    }

    public static boolean isSmileAndGazeEnabled() {
        return get(KEY_SMILE_AND_GAZE);
    }

    public static boolean isGenderAgeEnabled() {
        return get(KEY_GENDER_AGE);
    }

    public static boolean isPeopleCountEnabled() {
        return get(KEY_PEOPLE_COUNT);
    }

    public static boolean isLightWarningEnabled() {
        return get(KEY_LIGHT_WARNING);
    }

    public static boolean isClothingColorEnabled() {
        return get(KEY_CLOTHING_COLOR);
    }

    public static void setFaceRecognitionEnabled(boolean enabled) {
        set(KEY_FACE_RECOGNITION, enabled);
    }

    public static void setSmileAndGazeEnabled(boolean enabled) {
        set(KEY_SMILE_AND_GAZE, enabled);
    }

    public static void setGenderAgeEnabled(boolean enabled) {
        set(KEY_GENDER_AGE, enabled);
    }

    public static void setPeopleCountEnabled(boolean enabled) {
        set(KEY_PEOPLE_COUNT, enabled);
    }

    public static void setLightWarningEnabled(boolean enabled) {
        set(KEY_LIGHT_WARNING, enabled);
    }

    public static void setClothingColorEnabled(boolean enabled) {
        set(KEY_CLOTHING_COLOR, enabled);
    }

    public static float getFaceMinSimilarity() {
        return FACE_MIN_SIMILARITY;
    }

    public static float getGenderMinConfidence() {
        return GENDER_MIN_CONFIDENCE;
    }

    public static float getDarkThreshold() {
        return DARK_THRESHOLD;
    }
}
