/*
 * Both getters read the current date from Calendar.getInstance and build Persian text from the
 * name tables. The solar hijri form goes through gregorianToJalali, which counts days from a fixed
 * epoch and splits them into years, months and days.
 */
package com.quadatix.rasascreenreader.untils;

import java.util.Calendar;

/**
 * Today's date as spoken text: in the Persian (solar hijri) calendar and in the Gregorian one,
 * with Persian weekday and month names.
 */
public final class PersianDateUtils {
    /**
     * Starts on Sunday because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
     */
    private static final String[] WEEKDAYS = {"یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    private static final String[] PERSIAN_MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final String[] GREGORIAN_MONTHS = {"ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن",
            "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر"};

    private PersianDateUtils() {}

    /** e.g. "سه شنبه 25 آذر 1405". */
    public static String getTodayPersianFull() {
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, while the converter takes 1..12.
        int[] j = gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + j[2] + " " + PERSIAN_MONTHS[j[1] - 1] + " " + j[0];
    }

    /** e.g. "16 دسامبر 2026". */
    public static String getTodayGregorianFull() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH) + " " + GREGORIAN_MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    /** {year, month 1..12, day} of the solar hijri calendar for a Gregorian date. */
    static int[] gregorianToJalali(int gy, int gm, int gd) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // For dates after February the leap-day counts use gy+1, so Feb 29 of gy counts only once
        // it has passed.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + daysBeforeMonth[gm - 1];
        // 12053 is 33 × 365 + 8, and each full block adds 33 years; then each 1461 (4 × 365 + 1)
        // adds 4.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days (186 in all) and the rest 30: offset 200 gives month 7
        // + 14/30 = 7 and day 1 + 14 = 15.
        int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        int jd = 1 + (int) (days < 186 ? days % 31 : (days - 186) % 30);
        return new int[]{(int) jy, jm, jd};
    }
}
