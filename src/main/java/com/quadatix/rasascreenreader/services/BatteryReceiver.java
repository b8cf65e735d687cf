/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into spoken messages queued through CGataTextToSpeech.
 * onReceive reads level, scale, status and plug type, and converts them to a percentage. It then
 * passes them in a fixed order to three handlers: plug and unplug transitions first, then level
 * steps with full-charge and time-to-full messages, then low-battery warnings. The handlers share
 * instance fields that remember what was last spoken, so each event is announced once per change
 * rather than on every broadcast.
 */
package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * BatteryReceiver - گیرنده هوشمند اطلاعات باتری دستگاه
 *
 * این کلاس تغییرات باتری را مانیتور می‌کند و اطلاعات مفید را اعلام می‌کند:
 * - تغییرات درصد شارژ (هر 5 درصد)
 * - شروع و پایان شارژ
 * - تغییر نوع شارژر
 * - زمان تقریبی شارژ کامل
 * - هشدار باتری کم
 * - تکمیل شارژ
 */
public class BatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryReceiver";

    /**
     * -1 means nothing recorded yet; otherwise the last spoken percentage, kept as a multiple of
     * ANNOUNCE_INTERVAL after the first announcement.
     */
    private int lastAnnouncedLevel = -1;
    /**
     * Set from isPluggedIn, not from the charging status, so it records whether a charger was
     * connected at the last broadcast.
     */
    private boolean wasCharging = false;
    private int lastChargerType = -1;
    /**
     * Starts at 0, so the first charging broadcast below 100% speaks an estimate at once.
     * Unplugging does not reset it, so reconnecting within five minutes of the last estimate waits
     * out the interval.
     */
    private long lastChargingTimeUpdate = 0;

    // تنظیمات
    private static final int ANNOUNCE_INTERVAL = 5; // تغییر هر چند درصد؟
    private static final long CHARGING_TIME_UPDATE_INTERVAL = 5 * 60 * 1000; // پنج دقیقه

    // سطوح باتری که هشدار می‌دهند
    private static final int[] LOW_BATTERY_LEVELS = {20, 15, 10, 5}; // هشدار در این سطح‌ها

    /**
     * One flag per LOW_BATTERY_LEVELS entry at the same index, set once that level's warning has
     * been spoken.
     */
    private final boolean[] lowBatteryAnnounced = new boolean[LOW_BATTERY_LEVELS.length];

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns before any state is touched, so while the setting is off no transitions are
        // tracked. The first broadcast after re-enabling is compared with the older state.
        if(!PublicVals.getSettings().getReadChargeState())return;

        Logger.d(TAG, "Battery onReceive");

        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Missing extras come back as the -1 default, and without both level and scale no
        // percentage can be computed.
        if (level == -1 || scale == -1) {
            return;
        }

        // محاسبه درصد شارژ
        int batteryPercent = Math.round((level * 100.0f) / scale);

        // بررسی وضعیت شارژ
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        // تشخیص آیا در حال شارژ از طریق USB/شارژر است
        boolean isPluggedIn = (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        // The percentage is level scaled to 0..100 and rounded, e.g. level 150 of scale 200 gives
        // 75. isCharging counts a full battery as charging, while isPluggedIn looks only at the
        // plug type.
        Logger.d(TAG, "Battery: " + batteryPercent + "% | Charging: " + isCharging +
                " | Plugged: " + plugged);

        // مدیریت رویدادهای مختلف باتری
        handleChargingStateChange(context, batteryPercent, isCharging, isPluggedIn, plugged);
        // Runs after the charging-state handler, so a start-of-charge message from the same
        // broadcast is queued before any level or estimate message.
        handleBatteryLevelChange(context, batteryPercent, isCharging, plugged);
        handleLowBatteryWarning(context, batteryPercent, isCharging);
    }

    /**
     * مدیریت تغییر وضعیت شارژ (شروع/پایان/تغییر نوع شارژر)
     */
    private void handleChargingStateChange(Context context, int batteryPercent,
                                           boolean isCharging, boolean isPluggedIn,
                                           int pluggedType) {

        // شروع شارژ (وصل شدن شارژر)
        if (isPluggedIn && !wasCharging) {
            // Plug-in transition: speaks the charger name and current level, then records the
            // state. Clearing the low-battery flags lets warnings fire again on a later discharge.
            String chargerType = getChargerTypeName(pluggedType);
            announceChargingStarted(context, batteryPercent, chargerType);
            wasCharging = true;
            lastChargerType = pluggedType;

            // ریست هشدارهای باتری کم
            resetLowBatteryWarnings();
            return;
        }

        // پایان شارژ (جدا شدن شارژر)
        if (!isPluggedIn && wasCharging) {
            // Clearing the charger type makes the next plug-in take the start branch, not the
            // type-change branch.
            announceChargingStopped(context, batteryPercent);
            wasCharging = false;
            lastChargerType = -1;
            return;
        }

        // تغییر نوع شارژر (مثلاً از USB به شارژر سریع)
        if (isPluggedIn && wasCharging && pluggedType != lastChargerType) {
            // Reached only while staying plugged in with a different plug type, e.g. USB to AC, so
            // only the new charger name is spoken.
            String newChargerType = getChargerTypeName(pluggedType);
            announceChargerTypeChanged(context, newChargerType);
            lastChargerType = pluggedType;
            return;
        }

        // بروزرسانی وضعیت
        if (isPluggedIn) {
            // Still plugged in with the same type, so nothing is spoken and the fields keep their
            // current values.
            wasCharging = true;
            lastChargerType = pluggedType;
        }
    }

    /**
     * مدیریت تغییر سطح باتری (هر ANNOUNCE_INTERVAL درصد)
     */
    private void handleBatteryLevelChange(Context context, int batteryPercent,
                                          boolean isCharging, int pluggedType) {

        // اولین بار، سطح باتری را ذخیره کن
        if (lastAnnouncedLevel == -1) {
            // The first reading is stored unrounded and not spoken, e.g. 53. A later 58 gives diff
            // 5 and rounded 55, which is spoken and stored, while 57 stays silent.
            lastAnnouncedLevel = batteryPercent;
            return;
        }

        // اگر تغییر به اندازه کافی زیاد است، اعلام کن
        int diff = Math.abs(batteryPercent - lastAnnouncedLevel);
        if (diff >= ANNOUNCE_INTERVAL) {
            // Integer division rounds down to the interval: falling from 60 to 55 speaks 55, and
            // rising from 55 to 61 speaks 60. The inner check skips a rounded value equal to the
            // last one spoken.
            int roundedLevel = (batteryPercent / ANNOUNCE_INTERVAL) * ANNOUNCE_INTERVAL;

            if (roundedLevel != lastAnnouncedLevel) {
                lastAnnouncedLevel = roundedLevel;
                announceBatteryLevel(context, roundedLevel);
            }
        }

        // اعلام شارژ کامل (100%)
        if (isCharging && batteryPercent >= 100 && !hasAnnouncedFullCharge) {
            // Spoken once per full charge. The flag clears only after discharging below 95, so
            // small dips near 100 do not repeat it.
            announceFullCharge(context);
            hasAnnouncedFullCharge = true;
        }

        // محاسبه زمان تا شارژ کامل (هر 5 دقیقه - فقط در حال شارژ)
        if (isCharging && batteryPercent < 100) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastChargingTimeUpdate >= CHARGING_TIME_UPDATE_INTERVAL) {
                // The timer advances only when an estimate is actually produced.
                String timeToFull = estimateTimeToFull(batteryPercent, pluggedType);
                if (timeToFull != null) {
                    announceTimeToFull(context, timeToFull);
                    lastChargingTimeUpdate = currentTime;
                }
            }
        }

        // ریست پرچم شارژ کامل وقتی باتری شروع به تخلیه می‌کند
        if (!isCharging && hasAnnouncedFullCharge && batteryPercent < 95) {
            // Not charging and below 95, so the next full charge can be announced again.
            hasAnnouncedFullCharge = false;
        }
    }

    private boolean hasAnnouncedFullCharge = false;

    /**
     * هشدار باتری کم
     */
    private void handleLowBatteryWarning(Context context, int batteryPercent, boolean isCharging) {
        // No warnings while charging, and flags are neither set nor cleared on this path.
        if (isCharging) {
            return; // در حال شارژ، هشدار اضافی نیاز نیست
        }

        for (int i = 0; i < LOW_BATTERY_LEVELS.length; i++) {
            int warningLevel = LOW_BATTERY_LEVELS[i];

            // Exact match only: a broadcast must report that very percentage while discharging. A
            // drop from 16 straight to 14 speaks nothing for 15.
            if (batteryPercent == warningLevel && !lowBatteryAnnounced[i]) {
                announceLowBattery(context);
                lowBatteryAnnounced[i] = true;
                Logger.d(TAG, "Low battery warning announced at " + warningLevel + "%");
            }

            // ریست وقتی باتری بالاتر برود
            if (batteryPercent > warningLevel) {
                // Rising back above a level re-arms only that level. At 12% the flags for 10 and 5
                // are cleared, while those for 20 and 15 are kept.
                lowBatteryAnnounced[i] = false;
            }
        }
    }

    /**
     * Re-arms every low-battery warning; called when a charger is connected.
     */
    private void resetLowBatteryWarnings() {
        for (int i = 0; i < lowBatteryAnnounced.length; i++) {
            lowBatteryAnnounced[i] = false;
        }
    }

    // ==================== TTS Anouncements ====================

    private void announceBatteryLevel(Context context, int level) {
        // Messages are built by concatenating localized string resources around the numbers, so
        // spacing and units come from those resources.
        String msg = PublicVals.getString(R.string.BatteryReceiver_battery_level) +
                level +
                PublicVals.getString(R.string.BatteryReceiver_percent);
        say(context, msg);
    }

    private void announceChargingStarted(Context context, int level, String chargerType) {
        String msg = PublicVals.getString(R.string.BatteryReceiver_charging_started) +
                chargerType +
                PublicVals.getString(R.string.BatteryReceiver_current_charge) +
                level +
                PublicVals.getString(R.string.BatteryReceiver_percent);
        say(context, msg);
    }

    private void announceChargingStopped(Context context, int level) {
        String msg = PublicVals.getString(R.string.BatteryReceiver_charging_stopped) +
                level +
                PublicVals.getString(R.string.BatteryReceiver_percent);
        say(context, msg);
    }

    private void announceChargerTypeChanged(Context context, String chargerType) {
        String msg = PublicVals.getString(R.string.BatteryReceiver_charger_changed) + chargerType;
        say(context, msg);
    }

    private void announceFullCharge(Context context) {
        say(context, PublicVals.getString(R.string.BatteryReceiver_full_charge));
    }

    private void announceLowBattery(Context context) {
        say(context, PublicVals.getString(R.string.BatteryReceiver_low_battery));
    }

    private void announceTimeToFull(Context context, String timeRemaining) {
        String msg = PublicVals.getString(R.string.BatteryReceiver_time_to_full) + timeRemaining;
        say(context, msg);
    }

    private void say(Context context, String text) {
        CGataTextToSpeech.SayToQueue(context, text);
    }

    // ==================== Helper Methods ====================

    /**
     * نام نوع شارژر
     */
    private String getChargerTypeName(int chargerType) {
        switch (chargerType) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return PublicVals.getString(R.string.BatteryReceiver_charger_fast);
            case BatteryManager.BATTERY_PLUGGED_USB:
                return PublicVals.getString(R.string.BatteryReceiver_charger_usb);
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return PublicVals.getString(R.string.BatteryReceiver_charger_wireless);
            default:
                return PublicVals.getString(R.string.BatteryReceiver_charger_unknown);
        }
    }

    /**
     * تخمین زمان تا شارژ کامل (بر اساس نوع شارژر)
     */
    private String estimateTimeToFull(int currentLevel, int chargerType) {
        // handleBatteryLevelChange calls this only below 100, so this null return is never reached
        // from there.
        if (currentLevel >= 100) return null;

        // تخمین سرعت شارژ بر اساس نوع شارژر (دقیقه برای هر درصد)
        int minutesPerPercent;
        // Fixed minutes-per-percent rate by charger type, with 5 for any other plug value.
        switch (chargerType) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                minutesPerPercent = 2; // شارژر سریع
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                minutesPerPercent = 6; // USB معمولی
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                minutesPerPercent = 8; // بی‌سیم
                break;
            default:
                minutesPerPercent = 5;
                break;
        }

        int remainingPercent = 100 - currentLevel;
        int totalMinutes = remainingPercent * minutesPerPercent;

        // For example, 85% on AC gives 15 × 2 = 30, spoken in minutes. 70% on USB gives 180,
        // spoken as 3 hours. 50% wireless gives 400, spoken as 6 hours and 40 minutes.
        if (totalMinutes < 60) {
            return totalMinutes +  PublicVals.getString(R.string.BatteryReceiver_minutes);
        } else {
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;

            if (minutes > 0) {
                return hours + PublicVals.getString(R.string.BatteryReceiver_hours_and) +
                        minutes +  PublicVals.getString(R.string.BatteryReceiver_minutes);
            } else {
                return hours +  PublicVals.getString(R.string.BatteryReceiver_hours);
            }
        }
    }
}
