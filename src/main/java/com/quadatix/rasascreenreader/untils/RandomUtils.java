/*
 * Static helpers over one shared SecureRandom that is built once when the class loads. It prefers
 * the platform's strong algorithm and falls back to the default generator with a warning. Every
 * method draws from that single instance, and the range methods return a fixed value instead of
 * throwing on an empty or inverted range.
 */
package com.quadatix.rasascreenreader.untils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class RandomUtils {
    private static final String TAG = "RandomUtils";

    private static final SecureRandom SECURE_RANDOM;

    static {
        SecureRandom sr;
        try {
            // تلاش برای ساخت قوی‌ترین instance ممکن
            sr = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
            Logger.w(TAG, "الگوریتم قوی یافت نشد، استفاده از پیش‌فرض", e);
        }

        // یک بار تولید بایت پیش از استفاده
        byte[] seed = new byte[64];
        // Drawing 64 bytes once makes the generator seed itself before any caller uses it, and the
        // bytes are then discarded.
        sr.nextBytes(seed);

        SECURE_RANDOM = sr;
    }

    private RandomUtils() {
        throw new UnsupportedOperationException("این کلاس قابل نمونه‌سازی نیست");
    }

    public static int nextInt(int bound) {
        // A zero or negative bound returns 0 where SecureRandom would throw.
        if (bound <= 0) {
            return 0; // به‌جای پرتاب
        }
        return SECURE_RANDOM.nextInt(bound);
    }

    /**
     * Returns a value in [origin, bound). For origin 5 and bound 10 it adds nextInt(5) to 5,
     * giving 5 to 9, while origin 7 with bound 7 returns 7.
     */
    public static int nextInt(int origin, int bound) {
        if (origin >= bound) {
            return origin; // به‌جای پرتاب
        }
        return origin + SECURE_RANDOM.nextInt(bound - origin);
    }

    @Deprecated
    public static int fnRandom(int bound) {
        return nextInt(bound);
    }

    public static boolean nextBoolean() {
        return SECURE_RANDOM.nextBoolean();
    }

    public static byte[] nextBytes(int length) {
        byte[] bytes = new byte[length];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static double nextDouble() {
        return SECURE_RANDOM.nextDouble();
    }

    public static float nextFloat() {
        return SECURE_RANDOM.nextFloat();
    }

    public static long nextLong() {
        return SECURE_RANDOM.nextLong();
    }

    /**
     * Each of the length characters is picked uniformly from 62 letters and digits, and a zero or
     * negative length gives an empty string.
     */
    public static String nextString(int length) {
        if (length <= 0) return "";
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(SECURE_RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static void reseed() {
        // setSeed on a SecureRandom adds the 32 fresh bytes to its existing seed rather than
        // replacing it.
        byte[] seed = SECURE_RANDOM.generateSeed(32);
        SECURE_RANDOM.setSeed(seed);
    }
}
