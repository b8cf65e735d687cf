/*
 * Plays short haptic patterns on the device vibrator at a chosen strength and reports whether the
 * command was issued. The public vibrate method checks the VIBRATE permission and gets a Vibrator,
 * using VibratorManager's default on Android 12+ and otherwise the legacy service. It clamps the
 * strength to 1–255 and maps the pattern id either to a single pulse through vibrateSafe or to a
 * timing array through vibratePatternSafe. Both helpers build a VibrationEffect and pass it to
 * vibrateWithEffect, falling back to plainer calls when building or playing fails. No state is
 * kept between calls, so each call to vibrate looks up the service again.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Малые вибрации с настраиваемой интенсивностью.
 */
public class VibrationHelper {

    /**
     * Log tag shared by every Logger call in this class.
     */
    private static final String TAG = "VibrationHelper";

    // Типы паттернов
    public static final int PATTERN_SIMPLE         = 0;
    /**
     * Pattern ids accepted by vibrate; values outside 0–7 fall to the default branch, which plays
     * the same 300 ms pulse as PATTERN_SIMPLE.
     */
    public static final int PATTERN_DOUBLE         = 1;
    /**
     * Three 150 ms pulses separated by 80 ms gaps, 610 ms in all.
     */
    public static final int PATTERN_TRIPLE         = 2;
    public static final int PATTERN_LONG           = 3;
    /**
     * Two 120 ms beats 60 ms apart, followed by a silent 200 ms tail.
     */
    public static final int PATTERN_HEARTBEAT      = 4;
    public static final int PATTERN_NOTIFICATION   = 5;
    /**
     * Three 100 ms pulses 50 ms apart, 400 ms in all.
     */
    public static final int PATTERN_URGENT         = 6;
    public static final int PATTERN_CONFIRM        = 7;

    /**
     * Uses a default strength of 150 on the 1–255 amplitude scale.
     */
    public static boolean vibrate(Context context, int patternType) {
        return vibrate(context, patternType, 150);
    }

    /**
     * Returns false when context is null, the permission is missing, no Vibrator can be obtained,
     * or the pattern call throws. True means the command was handed to the vibrator, not that the
     * device actually buzzed. An out-of-range intensity is clamped rather than rejected.
     */
    public static boolean vibrate(Context context, int patternType, int intensity) {
        Logger.d(TAG, "========================================");
        Logger.d(TAG, "VIBRATION DEBUG - START");
        Logger.d(TAG, "========================================");
        Logger.d(TAG, "Pattern Type: " + patternType + " (" + patternType + ")");
        Logger.d(TAG, "Requested Intensity: " + intensity);
        Logger.d(TAG, "Android Version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
        Logger.d(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL);

        // Checked before any service lookup, because every later step calls into the context.
        if (context == null) {
            Logger.e(TAG, "❌ Context is null");
            return false;
        }
        Logger.d(TAG, "✓ Context is not null");

        // Проверка разрешения
        Logger.d(TAG, "--- Checking VIBRATE permission ---");
        // Stops early with false instead of reaching the vibrator calls without the permission.
        int permissionResult = context.checkSelfPermission(android.Manifest.permission.VIBRATE);
        Logger.d(TAG, "Permission check result: " + permissionResult);

        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            Logger.e(TAG, "❌ VIBRATE permission not granted! Result code: " + permissionResult);
            return false;
        }
        Logger.d(TAG, "✓ VIBRATE permission is GRANTED");

        Logger.d(TAG, "--- Getting Vibrator service ---");
        Vibrator vibrator = null;

        // VibratorManager exists only from API 31 (S). On older releases this branch is skipped
        // and vibrator stays null, so the legacy lookup below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Logger.d(TAG, "Android 12+ detected, trying VibratorManager...");
            try {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    Logger.d(TAG, "VibratorManager obtained successfully");
                    vibrator = vm.getDefaultVibrator();
                    Logger.d(TAG, "Default vibrator from manager: " + (vibrator != null ? "OK" : "NULL"));
                } else {
                    Logger.e(TAG, "VibratorManager is null");
                }
            } catch (Exception e) {
                Logger.e(TAG, "❌ Error getting VibratorManager: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger.d(TAG, "Android version < 12, using legacy Vibrator service");
        }

        // Also reached on Android 12+ when the manager lookup returned null or threw, so the
        // failure of one service source does not abort the call.
        if (vibrator == null) {
            Logger.d(TAG, "Falling back to legacy Vibrator service...");
            //noinspection deprecation
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            Logger.d(TAG, "Legacy vibrator: " + (vibrator != null ? "OK" : "NULL"));
        }

        if (vibrator == null) {
            Logger.e(TAG, "❌ Vibrator service is null! Both modern and legacy methods failed.");
            return false;
        }

        Logger.d(TAG, "✓ Vibrator service obtained successfully");

        // Проверяем наличие вибратора
        Logger.d(TAG, "--- Checking vibrator capabilities ---");
        // The result only feeds the log. A device that reports no vibrator still gets the vibrate
        // call, and an exception thrown here is swallowed.
        try {
            boolean hasVibrator = vibrator.hasVibrator();
            Logger.d(TAG, "hasVibrator(): " + hasVibrator);

            if (!hasVibrator) {
                Logger.e(TAG, "⚠️ Device reports it has no vibrator!");
                Logger.d(TAG, "Trying fallback vibration anyway (some devices report incorrectly)...");
                // Не возвращаем false - пробуем вибрировать
            } else {
                Logger.d(TAG, "✓ Device has vibrator hardware");
            }
        } catch (Exception e) {
            Logger.e(TAG, "❌ hasVibrator() failed: " + e.getMessage());
            e.printStackTrace();
        }

        // Logged only; createOneShotEffect queries amplitude control again on its own to choose
        // the amplitude.
        try {
            boolean hasAmplitude = vibrator.hasAmplitudeControl();
            Logger.d(TAG, "hasAmplitudeControl(): " + hasAmplitude);
        } catch (Exception e) {
            Logger.e(TAG, "hasAmplitudeControl() failed: " + e.getMessage());
        }

        // Убеждаемся что amplitude в допустимом диапазоне [1, 255]
        int amplitude = Math.max(1, Math.min(intensity, 255));

        // For example, an intensity of 300 becomes 255, 0 or -20 becomes 1, and 150 stays 150.
        Logger.d(TAG, "--- Amplitude settings ---");
        Logger.d(TAG, "Original intensity: " + intensity);
        Logger.d(TAG, "Clamped amplitude: " + amplitude);

        try {
            Logger.d(TAG, "--- Executing vibration pattern ---");
            // Timing arrays alternate off and on durations in milliseconds, starting with a delay,
            // so the leading 0 starts vibrating at once. For example, DOUBLE {0,200,100,200}
            // buzzes 200 ms, pauses 100 ms, then buzzes 200 ms.
            switch (patternType) {
                case PATTERN_SIMPLE:
                    Logger.d(TAG, "▶ Executing PATTERN_SIMPLE (300ms, amp=" + amplitude + ")");
                    vibrateSafe(vibrator, 300, amplitude);
                    break;

                case PATTERN_DOUBLE:
                    long[] doublePattern = {0, 200, 100, 200};
                    Logger.d(TAG, "▶ Executing PATTERN_DOUBLE ([0,200,100,200], amp=" + amplitude + ")");
                    vibratePatternSafe(vibrator, doublePattern, amplitude);
                    break;

                case PATTERN_TRIPLE:
                    long[] triplePattern = {0, 150, 80, 150, 80, 150};
                    Logger.d(TAG, "▶ Executing PATTERN_TRIPLE ([0,150,80,150,80,150], amp=" + amplitude + ")");
                    vibratePatternSafe(vibrator, triplePattern, amplitude);
                    break;

                case PATTERN_LONG:
                    Logger.d(TAG, "▶ Executing PATTERN_LONG (800ms, amp=" + amplitude + ")");
                    vibrateSafe(vibrator, 800, amplitude);
                    break;

                case PATTERN_HEARTBEAT:
                    // The odd length leaves the final 200 ms at an even index, so
                    // createWaveformEffect gives it amplitude 0 and it plays as trailing silence.
                    long[] heartbeatPattern = {0, 120, 60, 120, 200};
                    Logger.d(TAG, "▶ Executing PATTERN_HEARTBEAT ([0,120,60,120,200], amp=" + amplitude + ")");
                    vibratePatternSafe(vibrator, heartbeatPattern, amplitude);
                    break;

                case PATTERN_NOTIFICATION:
                    long[] notificationPattern = {0, 300, 200, 300};
                    Logger.d(TAG, "▶ Executing PATTERN_NOTIFICATION ([0,300,200,300], amp=" + amplitude + ")");
                    vibratePatternSafe(vibrator, notificationPattern, amplitude);
                    break;

                case PATTERN_URGENT:
                    long[] urgentPattern = {0, 100, 50, 100, 50, 100};
                    Logger.d(TAG, "▶ Executing PATTERN_URGENT ([0,100,50,100,50,100], amp=" + amplitude + ")");
                    vibratePatternSafe(vibrator, urgentPattern, amplitude);
                    break;

                case PATTERN_CONFIRM:
                    Logger.d(TAG, "▶ Executing PATTERN_CONFIRM (100ms, amp=" + amplitude + ")");
                    vibrateSafe(vibrator, 100, amplitude);
                    break;

                // Any unknown id, negative ones included, plays the 300 ms PATTERN_SIMPLE pulse
                // instead of failing.
                default:
                    Logger.d(TAG, "▶ Unknown pattern type: " + patternType + ", using SIMPLE as fallback");
                    vibrateSafe(vibrator, 300, amplitude);
                    break;
            }

            Logger.d(TAG, "✓ Vibration command executed successfully");
            Logger.d(TAG, "========================================");
            Logger.d(TAG, "VIBRATION DEBUG - SUCCESS");
            Logger.d(TAG, "========================================");
            return true;

        } catch (SecurityException e) {
            Logger.e(TAG, "❌ SecurityException: " + e.getMessage());
            e.printStackTrace();
            Logger.d(TAG, "========================================");
            Logger.d(TAG, "VIBRATION DEBUG - SECURITY ERROR");
            Logger.d(TAG, "========================================");
            return false;
        } catch (Exception e) {
            Logger.e(TAG, "❌ Vibration error: " + e.getMessage());
            e.printStackTrace();
            Logger.d(TAG, "========================================");
            Logger.d(TAG, "VIBRATION DEBUG - UNKNOWN ERROR");
            Logger.d(TAG, "========================================");
            return false;
        }
    }

    /**
     * Renders a timing array for logging, for example {0,200} as "[0, 200]"; a null array prints
     * as "null".
     */
    private static String arrayToString(long[] array) {
        if (array == null) return "null";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Plays one pulse of the given length. Any exception from building or playing the effect drops
     * to a duration-only vibrate with no amplitude. An exception in that fallback call is not
     * caught here and reaches the catch blocks in vibrate.
     */
    private static void vibrateSafe(Vibrator vibrator, long milliseconds, int amplitude) {
        Logger.d(TAG, "  └─ vibrateSafe() called: ms=" + milliseconds + ", amp=" + amplitude);

        try {
            int safeAmplitude = amplitude < 1 ? 1 : Math.min(amplitude, 255);
            Logger.d(TAG, "  └─ Using VibrationEffect (API 26+), safeAmplitude=" + safeAmplitude);

            // createOneShot rejects non-positive durations and amplitudes outside 1–255 (other
            // than DEFAULT_AMPLITUDE) with IllegalArgumentException, which the first catch below
            // handles.
            vibrateWithEffect(vibrator, createOneShotEffect(vibrator, milliseconds, amplitude), null, milliseconds);
            Logger.d(TAG, "  └─ VibrationEffect executed");
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "  └─ ❌ IllegalArgumentException: " + e.getMessage());
            Logger.d(TAG, "  └─ Falling back to legacy vibrate without amplitude");
            vibrateWithEffect(vibrator, null, null, milliseconds);
        } catch (Exception e) {
            Logger.e(TAG, "  └─ ❌ vibrateSafe error: " + e.getMessage());
            e.printStackTrace();
            vibrateWithEffect(vibrator, null, null, milliseconds);
        }
    }

    /**
     * Tries the waveform at the requested amplitude, then with the default amplitude, and as a
     * last resort a plain 300 ms pulse; each stage runs only if the previous one threw. Only the
     * last fallback can let an exception escape to vibrate.
     */
    private static void vibratePatternSafe(Vibrator vibrator, long[] pattern, int amplitude) {
        Logger.d(TAG, "  └─ vibratePatternSafe() called: pattern=" + arrayToString(pattern) + ", amp=" + amplitude);

        // Попробуем сначала с амплитудой
        try {
            Logger.d(TAG, "  └─ Using VibrationEffect.createWaveform with amplitude");
            VibrationEffect effect = createWaveformEffect(pattern, amplitude);
            vibrateWithEffect(vibrator, effect, pattern, amplitude);
            Logger.d(TAG, "  └─ Waveform with amplitude executed");
        } catch (Exception e) {
            try {
                Logger.e(TAG, "  └─ Waveform with amplitude failed: " + e.getMessage());
                Logger.d(TAG, "  └─ Retrying without amplitude");
                // -1 equals VibrationEffect.DEFAULT_AMPLITUDE, which createWaveform accepts, so
                // this retry drops the explicit amplitude.
                VibrationEffect effect = createWaveformEffect(pattern, -1);
                vibrateWithEffect(vibrator, effect, pattern, amplitude);
                Logger.d(TAG, "  └─ Waveform without amplitude executed");
            } catch (Exception e1) {
                Logger.e(TAG, "  └─ ❌ vibratePatternSafe error: " + e1.getMessage());
                Logger.d(TAG, "  └─ Falling back to simple vibration");
                // Fallback: простая вибрация на 300ms
                vibrateWithEffect(vibrator, null, null, 300);
            }
        }
    }

    /**
     * Stops any ongoing vibration through the legacy VIBRATOR_SERVICE only. Errors, including
     * those from a null context, are logged rather than thrown.
     */
    public static void cancelVibration(Context context) {
        try {
            //noinspection deprecation
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Cancel error: " + e.getMessage());
        }
    }

//////////////////// Хелпер для создания VibrationEffect //////////////

    private static VibrationEffect createOneShotEffect(Vibrator vibrator, long milliseconds, int amplitude) {
        // Devices without amplitude control get DEFAULT_AMPLITUDE, so on them the requested
        // strength is ignored and only the duration applies.
        if (vibrator.hasAmplitudeControl()) {
            return VibrationEffect.createOneShot(milliseconds, amplitude);
        } else {
            return VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        }
    }

    /**
     * Builds a waveform in which entries at odd indices vibrate at baseAmplitude and entries at
     * even indices stay off.
     */
    private static VibrationEffect createWaveformEffect(long[] pattern, int baseAmplitude) {
        int[] amplitudes = new int[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            // Паузы (чётные индексы) без вибрации
            amplitudes[i] = (i % 2 == 0) ? 0 : baseAmplitude;
        }
        // For example, {0,200,100,200} with 150 yields amplitudes {0,150,0,150}; the repeat index
        // -1 plays the waveform once.
        return VibrationEffect.createWaveform(pattern, amplitudes, -1);
    }

    /**
     * Uses the effect if one is given, otherwise the raw timing array played once, otherwise a
     * plain duration. On API 33+ the effect is tagged with the touch usage category.
     */
    private static void vibrateWithEffect(
            Vibrator vibrator,
            VibrationEffect effect,
            long[] pattern,
            long milliseconds
    ) {
        // The attrs only go with the effect; the pattern and duration calls in this branch use the
        // same overloads as the older branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibrationAttributes attrs = new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_TOUCH)
                    .build();

            if (effect != null) {
                vibrator.vibrate(effect, attrs);
            } else if (pattern != null) {
                vibrator.vibrate(pattern, -1);
            } else {
                vibrator.vibrate(milliseconds);
            }
        } else {
            if (effect != null) {
                vibrator.vibrate(effect);
            } else if (pattern != null) {
                //noinspection deprecation
                vibrator.vibrate(pattern, -1);
            } else {
                //noinspection deprecation
                vibrator.vibrate(milliseconds);
            }
        }
    }

    /**
     * Тестовая вибрация для проверки работы
     */
    public static boolean testVibration(Context context) {
        Logger.d(TAG, "Testing vibration...");
        // Plays PATTERN_SIMPLE at strength 100, lighter than the default 150, and returns the
        // result of vibrate.
        return vibrate(context, PATTERN_SIMPLE, 100);
    }
}
