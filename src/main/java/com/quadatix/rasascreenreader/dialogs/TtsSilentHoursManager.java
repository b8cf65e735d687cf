/*
 * Reads, tests and saves the silent-hours mask kept in PublicVals settings, where bit h set marks
 * hour h silent; isCurrentHourSilent tests the device's local hour of day, 0–23, taken from
 * Calendar.
 */
package com.quadatix.rasascreenreader.dialogs;

import com.quadatix.rasascreenreader.PublicVals;

import java.util.Calendar;

public class TtsSilentHoursManager {
    public static int getSilentHours() {
        return PublicVals.getSettings().getSilentHours();
    }

    public static boolean isCurrentHourSilent() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return (getSilentHours() & (1 << hour)) != 0;
    }

    public static boolean isHourSilent(int hour) {
        return (getSilentHours() & (1 << hour)) != 0;
    }

    public static void saveSilentHours(int mask) {
        PublicVals.getSettings().setSilentHours(mask);
    }
}
