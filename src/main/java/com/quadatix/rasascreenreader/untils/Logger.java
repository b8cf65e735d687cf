/*
 * Wraps android.util.Log so callers get a fallback tag and never pass a null message. Every method
 * except dRelease checks PublicVals._isDebugMode() on each call and writes nothing when it returns
 * false. Each call resolves its tag through safeTag and, except exception, its message through
 * safeMsg.
 */
package com.quadatix.rasascreenreader.untils;

import android.util.Log;

import com.quadatix.rasascreenreader.PublicVals;

public final class Logger {
    private static final String DEFAULT_TAG = "RASA";

    private Logger() {}

    private static boolean isDebug() {
        return PublicVals._isDebugMode();
    }

    /**
     * A tag that is null or only whitespace becomes "RASA". Any other tag is passed through
     * untrimmed, so " UI " stays " UI ".
     */
    private static String safeTag(String tag) {
        return (tag == null || tag.trim().isEmpty()) ? DEFAULT_TAG : tag;
    }

    private static String safeMsg(String msg) {
        return (msg == null) ? "null" : msg;
    }

    // ---------- Public API ----------
    public static void d(String tag, String msg) {
        if (isDebug()) {
            Log.d(safeTag(tag), safeMsg(msg));
        }
    }

    /**
     * Skips the debug check, so this line is written in release builds as well.
     */
    public static void dRelease(String tag, String msg) {
        Log.d(safeTag(tag), safeMsg(msg));
    }

    public static void e(String tag, String msg) {
        if (isDebug()) {
            Log.e(safeTag(tag), safeMsg(msg));
        }
    }
    public static void w(String tag, String msg) {
        if (isDebug()) {
            Log.w(safeTag(tag), safeMsg(msg));
        }
    }

    public static void e(String tag, String message, Throwable e) {
        if (isDebug()) {
            Log.e(safeTag(tag), safeMsg(message), e);
        }
    }

    public static void w(String tag, String message, Throwable e) {
        if (isDebug()) {
            Log.w(safeTag(tag), safeMsg(message), e);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug()) {
            Log.i(safeTag(tag), safeMsg(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug()) {
            Log.v(safeTag(tag), safeMsg(msg));
        }
    }

    /**
     * The throwable must not be null, because its message is read directly rather than through
     * safeMsg.
     */
    public static void exception(String tag, Throwable e) {
        if (isDebug()) {
            Log.e(safeTag(tag), e.getMessage(), e);
        }
    }

    public static void json(String tag, String json) {
        if (isDebug()) {
            Log.d(safeTag(tag), safeMsg(json));
        }
    }
}
