package com.quadatix.rasascreenreader.untils;

/**
 * String helpers used across the app.
 */
public final class StrUtils {
    private StrUtils() {}

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Wraps the text in double quotes; null becomes "". */
    public static String addDoubleQuotes(String s) {
        return "\"" + (s == null ? "" : s) + "\"";
    }
}
