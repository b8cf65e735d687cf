package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Device and date helpers: battery level, audio activity and licence date conversion.
 */
public final class SystemUtils {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private SystemUtils() {}

    /** Epoch seconds of a server date ("yyyy-MM-dd HH:mm:ss", ISO or date only); 0 when unreadable. */
    public static long convertDateTimeToTimestamp(String dateTime) {
        if (StrUtils.isEmptyString(dateTime)) {
            return 0;
        }
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setLenient(false);
                return sdf.parse(dateTime.trim()).getTime() / 1000;
            } catch (ParseException ignored) {
                // next format
            }
        }
        Logger.e("SystemUtils", "Unreadable date: " + dateTime);
        return 0;
    }

    /** Battery charge in percent (0..100). */
    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** True while any app plays audio. */
    public static boolean isSpeakerPlayingAnything(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isMusicActive();
    }
}
