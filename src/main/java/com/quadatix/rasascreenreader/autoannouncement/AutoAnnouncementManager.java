/*
 * Reads and writes the automatic announcement settings held in PublicVals and builds the text to
 * be spoken. Modes choose time only, date only, or time followed by date; interval constants are
 * in minutes. TimeAnnouncementScheduler reads the enabled flag and the interval from here to place
 * its alarm.
 */
package com.quadatix.rasascreenreader.autoannouncement;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.PersianDateUtils;

public class AutoAnnouncementManager {

    public static final int MODE_TIME = 0;
    public static final int MODE_DATE = 1;
    public static final int MODE_TIME_DATE = 2;

    public static final int INTERVAL_15 = 15;
    public static final int INTERVAL_30 = 30;
    public static final int INTERVAL_60 = 60;
    public static final int INTERVAL_120 = 120; // 2 ساعت

    public static boolean isEnabled() {
        return PublicVals.getSettings().getAuto_Announcement_Enabled();
    }

    public static int getMode() {
        return PublicVals.getSettings().getAuto_Announcement_MODE();
    }

    public static int getInterval() {
        return PublicVals.getSettings().getAuto_Announcement_INTERVAL();
    }

    /**
     * Only writes the settings; an alarm already set keeps its trigger time until
     * TimeAnnouncementScheduler.schedule runs again.
     */
    public static void save(boolean enabled, int mode, int intervalMinutes) {
        PublicVals.getSettings().setAuto_Announcement_Enabled(enabled);
        PublicVals.getSettings().setAuto_Announcement_MODE(mode);
        PublicVals.getSettings().setAuto_Announcement_INTERVAL(intervalMinutes);
    }

    /**
     * Reads the same setting as getInterval.
     */
    public static int getIntervalMinutes() {
        return PublicVals.getSettings().getAuto_Announcement_INTERVAL();
    }

    public static String buildAnnouncementText() {
       return buildPreview(getMode());
    }
    /**
     * Any mode other than MODE_DATE or MODE_TIME_DATE, including out-of-range values, produces the
     * time alone.
     */
    public static String buildPreview(int mode) {
        switch (mode) {

            case MODE_DATE:
                // Gives today's solar Persian date followed by the matching Gregorian date.
                return  " امروز :"+PersianDateUtils.getTodayPersianFull()+" شمسی ، برابر با "+PersianDateUtils.getTodayGregorianFull()+"  میلادی  ";

            case MODE_TIME_DATE:
                return Utils.getCurrentTimeString()+
                        ".  "+
                        "امروز :"+PersianDateUtils.getTodayPersianFull()+" شمسی ، برابر با "+PersianDateUtils.getTodayGregorianFull()+"  میلادی  "
                        ;

            case MODE_TIME:
            default:
                return Utils.getCurrentTimeString();
        }
    }
}
