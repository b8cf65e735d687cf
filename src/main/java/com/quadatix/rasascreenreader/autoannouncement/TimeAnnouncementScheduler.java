/*
 * Keeps a single exact AlarmManager alarm that broadcasts ACTION_TIME_ANNOUNCEMENT to
 * TimeAnnouncementReceiver at the next interval boundary. schedule either cancels when
 * announcements are disabled or replaces the pending alarm with one at getNextTriggerTime. The
 * alarm is one-shot, so a further announcement needs schedule to be called again. schedule and
 * cancel build the same intent and request code, which is what lets cancel find the alarm schedule
 * set.
 */
package com.quadatix.rasascreenreader.autoannouncement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quadatix.rasascreenreader.services.TimeAnnouncementReceiver;
import com.quadatix.rasascreenreader.untils.Logger;

import java.util.Calendar;

public class TimeAnnouncementScheduler {

    public static final String  ACTION_TIME_ANNOUNCEMENT = "com.quadatix.rasascreenreader.ACTION_TIME_ANNOUNCEMENT";
    /**
     * Together with the receiver class and action, this code identifies the PendingIntent;
     * changing it in only one method would stop cancel from matching.
     */
    private static final int REQUEST_CODE = 7012;

    public static void schedule(Context context) {

        // Turning announcements off clears any alarm still pending rather than leaving it to fire.
        if (!AutoAnnouncementManager.isEnabled()) {
            cancel(context);
            return;
        }

        AlarmManager  alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, TimeAnnouncementReceiver.class);
        intent.setAction(ACTION_TIME_ANNOUNCEMENT);

        // An equal PendingIntent is reused and updated, so each new alarm replaces the previous
        // one instead of adding another; FLAG_IMMUTABLE is required for apps targeting Android 12
        // and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE ,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        long triggerTime = getNextTriggerTime(context);

        // RTC_WAKEUP with the allow-while-idle variant fires at wall-clock time even when the
        // device is in Doze.
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
        );

        Logger.d("TimeScheduler", "Next announcement at: " + triggerTime);
    }

    public static void cancel(Context context) {

        AlarmManager   alarmManager =
                (AlarmManager)
                        context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) return;

        Intent  intent = new Intent(context, TimeAnnouncementReceiver.class);
        intent.setAction(ACTION_TIME_ANNOUNCEMENT);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE ,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.cancel(pendingIntent);
    }

    /**
     * With interval 15 at 10:37:42, seconds are dropped, 37/15=2, and (2+1)*15=45, giving
     * 10:45:00. At exactly 10:45 the result is 11:00, so the trigger is always later than now. An
     * interval never chosen (0, the default) counts as one hour.
     */
    public static long getNextTriggerTime(Context context) {

        int intervalMinutes =
                AutoAnnouncementManager.getIntervalMinutes();
        if (intervalMinutes <= 0) intervalMinutes = AutoAnnouncementManager.INTERVAL_60;

        Calendar now = Calendar.getInstance();

        // ⭐ حذف ثانیه و میلی‌ثانیه
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        int currentMinute = now.get(Calendar.MINUTE);

        // For intervals of 60 or more the result is always at least 60; with 120 at 10:10,
        // nextMinute is 120.
        int nextMinute =
                ((currentMinute / intervalMinutes) + 1)
                        * intervalMinutes;

        Calendar next = (Calendar) now.clone();

        // Continuing 120 at 10:10: one hour is added to reach 11:10, then minute 60 is set, which
        // the lenient Calendar rolls to 12:00.
        if (nextMinute >= 60) {

            // Adding the hour on the Calendar carries over the day, so 23:50 with interval 15
            // becomes 00:00 the next day.
            next.add(Calendar.HOUR_OF_DAY, 1);
            next.set(Calendar.MINUTE, nextMinute - 60);

        } else {

            next.set(Calendar.MINUTE, nextMinute);

        }

        return next.getTimeInMillis();
    }
     /**
      * Uses the same rounding as getNextTriggerTime, but clears seconds and milliseconds on the
      * result instead of on the current time, and uses the stored interval as read.
      */
     private static long getNextTriggerTime1(Context context) {

        int intervalMinutes = AutoAnnouncementManager
                .getIntervalMinutes();

        Calendar now = Calendar.getInstance();

        int currentMinute = now.get(Calendar.MINUTE);

        int nextMinute =
                ((currentMinute / intervalMinutes) + 1)
                        * intervalMinutes;

        Calendar next = (Calendar) now.clone();

        if (nextMinute >= 60) {
            next.add(Calendar.HOUR_OF_DAY, 1);
            next.set(Calendar.MINUTE, nextMinute - 60);
        } else {
            next.set(Calendar.MINUTE, nextMinute);
        }

        // Clearing these after the minute is set gives the same instant as clearing them first,
        // since only minutes and hours were changed.
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        return next.getTimeInMillis();
    }
}
