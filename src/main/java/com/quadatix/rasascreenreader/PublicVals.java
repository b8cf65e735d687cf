/*
 * Holds app-wide static state and helpers for the speech engine. It lazily creates shared objects
 * (settings, wave and sound players), caches device and version values, and maps engine rate,
 * pitch and volume values onto the synthesizer's own scales. Nearly every method reads or writes
 * through the one Setting instance from getSettings, so a change made here is seen by all callers.
 * Localized strings are resolved against the locale stored in settings, not the device locale, and
 * default to "fa". The context comes from RasaApplication.appContext; some helpers guard against
 * it being null, while others dereference it directly.
 */
package com.quadatix.rasascreenreader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatDelegate;

import ai.onnxruntime.SharedHelpers;

import com.quadatix.gatatts.CPersianTTS;
import com.quadatix.rasascreenreader.dialogs.UserDictionaryActivity;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.Setting;
import com.quadatix.rasascreenreader.untils.SoundPlayer;
import com.quadatix.rasascreenreader.untils.TTSEngineManager;
import com.quadatix.rasascreenreader.untils.WavePlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PublicVals {
    /**
     * Returned by getAssistantAnswer as the same literal when no context exists yet, so both paths
     * give the same text.
     */
    public static final String AssistantDefaultAnswer = "\u0628\u0644\u0647\u061f";
    private static final String gTAG = "GataTTS";
    private static String gPathDatas = "";
    /**
     * Fixed output rate for the Persian path; unlike the English rate it has no setter.
     */
    private static final int gGlobalSmpelRateFAR = 22050;
    private static WavePlayer gWavePlayer = new WavePlayer();
    private static SoundPlayer gSoundPlayer = null;
    private static Setting gSettings = null;
    private static int gCurrentVersionCode = 0;
    private static String gCurrentVersionStr = "";
    /**
     * Mutable English output rate; setGlobalSmpelRateENG only accepts positive values, so it never
     * becomes zero or negative.
     */
    private static int gGlobalSmpelRateENG = 22050;
    /**
     * Only set and read through its accessors here; nothing in this class computes it.
     */
    private static boolean gLockIsValid_WithService = false;
    private static final boolean ShowPopupForRequest = false;
    private static String gDeviceID = "";
    private static String gDeviceProperty = "";

    /**
     * The assistant flags and the export flag are in-memory only and reset to false whenever the
     * process restarts.
     */
    private static boolean gIsSilentAssistant = false;
    private static boolean gIsSleepAssistant = false;
    private static boolean gExportMode = false;

    public static final boolean _ForNextVersion() {
        return true;
    }

    public static final boolean _isDebugMode() {
        return false;
    }

    /**
     * Builds a context with a copy of the app configuration whose locale and layout direction come
     * from the stored setting, so text follows the app's language choice. formatArgs is null when
     * called from getString(int), which selects the plain getString overload. Any exception falls
     * back to the app context's default resources.
     */
    public static String getString(int resId, Object... formatArgs) {
        Context context = PublicVals.getContext();
        if (context == null) {
            return "";
        }
        try {
            AppCompatDelegate.getApplicationLocales();
            String currentLocale = PublicVals.getSettings().getLocale();
            // A blank stored locale counts as "fa", the same default LanguageIsFarsi assumes for
            // any locale other than "en".
            if (currentLocale.trim().isEmpty()) {
                currentLocale = "fa";
            }
            if (!currentLocale.isEmpty()) {
                Locale locale = Locale.forLanguageTag(currentLocale);
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
                Context localizedContext = context.createConfigurationContext(configuration);
                if (formatArgs != null) {
                    return localizedContext.getResources().getString(resId, formatArgs);
                }
                return localizedContext.getResources().getString(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (formatArgs != null) {
            return context.getResources().getString(resId, formatArgs);
        }
        return context.getResources().getString(resId);
    }

    /**
     * Skips the locale override and uses the app's current configuration; it throws if no context
     * is set yet.
     */
    public static String getString1(int resId) {
        return PublicVals.getContext().getResources().getString(resId);
    }

    public static String getString(int resId) {
        // Passes a null varargs array, which getString(int, Object...) tests for to choose the
        // overload without format arguments.
        return PublicVals.getString(resId, null);
    }

    public static boolean CheckLockExist() {
        // True only when CPersianTTS.checkLock() returns exactly 1; any other result counts as no
        // lock.
        return CPersianTTS.checkLock() == 1;
    }

    public static int BooleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Adds 3 only for speaker 1 at volumes of 40 or more: 50 gives 53, while 39 stays 39 and any
     * volume for other speakers is unchanged.
     */
    public static float CalculateVolume(float volume) {
        return PublicVals.getSettings().getSpeakerID() == 1 && volume >= 40.0F ? volume + 3.0F : volume;
    }

    /**
     * Returns one sentence when resampling is off; otherwise joins the base hint, the direction
     * text chosen by resample state (0 gives the fa-to-en text, any other value the en-to-fa
     * text), the quality label with its number, and a closing " .".
     */
    public static String getResampleHint() {
        if (!PublicVals.getSettings().getResample()) {
            return PublicVals.getString(R.string.PublicVals_resample_off);
        }
        String resampleHint = PublicVals.getString(R.string.PublicVals_resample);
        return SharedHelpers.builder(
                        PublicVals.getSettings().getResampleState() == 0
                                ? SharedHelpers.builder(resampleHint)
                                .append(PublicVals.getString(R.string.PublicVals_resample_fa_to_en))
                                .toString()
                                : SharedHelpers.builder(resampleHint)
                                .append(PublicVals.getString(R.string.PublicVals_resample_en_to_fa))
                                .toString())
                .append(PublicVals.getString(R.string.PublicVals_resample_quality))
                .append(PublicVals.getSettings().getResampleQuality())
                .append(" .")
                .toString();
    }

    /**
     * Copies every entry as a string extra; an empty map gives an empty Bundle.
     */
    public static Bundle TTSParamsToBundle(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Returns an input array itself, not a copy, when the other is null, so callers may share that
     * array. Two nulls give an empty array, never null.
     */
    public static byte[] CombineByteArrays(byte[] array1, byte[] array2) {
        if (array1 == null && array2 == null) {
            return new byte[0];
        }
        if (array1 == null) {
            return array2;
        }
        if (array2 == null) {
            return array1;
        }
        byte[] combined = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, combined, 0, array1.length);
        System.arraycopy(array2, 0, combined, array1.length, array2.length);
        return combined;
    }

    /**
     * Reads the whole file into one buffer sized from file.length(), then zeroes bytes from 0 up
     * to startIndexToClear. A 100-byte file with startIndexToClear 44 returns bytes 44 to 99
     * intact and 0 to 43 zeroed. A missing file gives an empty array.
     */
    public static byte[] ReadBytesFromFile(String filePath, int startIndexToClear, Boolean deleteAfterRead) {
        File file = new File(filePath);
        if (!file.exists()) return new byte[0];

        int fileSize = (int) file.length();
        byte[] buffer = new byte[fileSize];

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            bis.read(buffer, 0, fileSize);

            // Nothing is cleared when the index is zero or negative, or when it would cover the
            // whole file. A 40-byte file with index 44 comes back unchanged.
            if (startIndexToClear <= 0 || fileSize <= startIndexToClear) {
                return buffer;
            }

            Arrays.fill(buffer, 0, startIndexToClear, (byte) 0);

        } catch (Exception e) {
            // On a read error the partly filled buffer is still returned, and deletion still runs
            // in finally.
            Logger.e(PublicVals.getTAG(), "Error in onDone", e);
            return buffer;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
                // The file is deleted on success and on failure alike whenever deleteAfterRead is
                // set.
                if (deleteAfterRead && file.exists() && !file.delete()) {
                    Logger.w(PublicVals.getTAG(), "Failed to delete temp file on error: " + filePath);
                }
            } catch (IOException e) {
                Logger.e(PublicVals.getTAG(), "Error closing streams", e);
            }
        }

        return buffer;
    }

    /**
     * Maps the engine speed onto the synthesizer's range of -9 to 10. Below 100 the bands are 10
     * wide (80 to 99 share -1), and from 100 they are 50 wide. For example 100 gives 0, 175 gives
     * 1 and 600 or more gives 10; negative input falls through and returns 1.
     */
    public static int SpeechRateToPersionRate(int engineSpeed) {
        if (engineSpeed >= 0 && engineSpeed <= 9) {
            return -9;
        } else if (engineSpeed >= 10 && engineSpeed <= 19) {
            return -8;
        } else if (engineSpeed >= 20 && engineSpeed <= 29) {
            return -7;
        } else if (engineSpeed >= 30 && engineSpeed <= 39) {
            return -6;
        } else if (engineSpeed >= 40 && engineSpeed <= 49) {
            return -5;
        } else if (engineSpeed >= 50 && engineSpeed <= 59) {
            return -4;
        } else if (engineSpeed >= 60 && engineSpeed <= 69) {
            return -3;
        } else if (engineSpeed >= 70 && engineSpeed <= 79) {
            return -2;
        } else if (engineSpeed >= 80 && engineSpeed <= 99) {
            return -1;
        } else if (engineSpeed >= 100 && engineSpeed <= 149) {
            return 0;
        } else if (engineSpeed >= 150 && engineSpeed <= 199) {
            return 1;
        } else if (engineSpeed >= 200 && engineSpeed <= 249) {
            return 2;
        } else if (engineSpeed >= 250 && engineSpeed <= 299) {
            return 3;
        } else if (engineSpeed >= 300 && engineSpeed <= 349) {
            return 4;
        } else if (engineSpeed >= 350 && engineSpeed <= 399) {
            return 5;
        } else if (engineSpeed >= 400 && engineSpeed <= 449) {
            return 6;
        } else if (engineSpeed >= 450 && engineSpeed <= 499) {
            return 7;
        } else if (engineSpeed >= 500 && engineSpeed <= 549) {
            return 8;
        } else if (engineSpeed >= 550 && engineSpeed <= 599) {
            return 9;
        } else if (engineSpeed >= 600) {
            return 10;
        }
        return 1;
    }

    /**
     * Maps pitch inversely, so higher engine pitch gives lower values, from 9 down to -10. For
     * example 5 gives 9, 100 gives 0, 140 gives -3 and 350 or more gives -10. Negative input
     * returns 0.
     */
    public static int SpeechPitchToPersionRate(int pitch) {
        if (pitch >= 0 && pitch <= 9) {
            return 9;
        } else if (pitch >= 10 && pitch <= 19) {
            return 8;
        } else if (pitch >= 20 && pitch <= 29) {
            return 7;
        } else if (pitch >= 30 && pitch <= 39) {
            return 6;
        } else if (pitch >= 40 && pitch <= 49) {
            return 5;
        } else if (pitch >= 50 && pitch <= 59) {
            return 4;
        } else if (pitch >= 60 && pitch <= 69) {
            return 3;
        } else if (pitch >= 70 && pitch <= 79) {
            return 2;
        } else if (pitch >= 80 && pitch <= 99) {
            return 1;
        } else if (pitch >= 100 && pitch <= 109) {
            return 0;
        } else if (pitch >= 110 && pitch <= 119) {
            return -1;
        } else if (pitch >= 120 && pitch <= 129) {
            return -2;
        } else if (pitch >= 130 && pitch <= 159) {
            return -3;
        } else if (pitch >= 160 && pitch <= 189) {
            return -4;
        } else if (pitch >= 190 && pitch <= 219) {
            return -5;
        } else if (pitch >= 220 && pitch <= 249) {
            return -6;
        } else if (pitch >= 250 && pitch <= 279) {
            return -7;
        } else if (pitch >= 280 && pitch <= 319) {
            return -8;
        } else if (pitch >= 320 && pitch <= 349) {
            return -9;
        } else if (pitch >= 350) {
            return -10;
        }
        return 0;
    }

    /**
     * Applies a relative step only when the result stays within -10 to 10; otherwise nothing
     * changes. There is no clamping, so speed 9 with value 2 stays 9. The new value is saved
     * before it is pushed to CGataTTS.
     */
    public static void TTS_ChangeSpeed(int value) {
        if ((PublicVals.getSettings().getTTS_Speed() + value <= 10)
                && (PublicVals.getSettings().getTTS_Speed() + value >= -10)) {
            int i = PublicVals.getSettings().getTTS_Speed() + value;
            PublicVals.getSettings().setTTS_Speed(i);
            CGataTTS.FN_SetSpeed(i);
        }
    }

    /**
     * Same rule as speed, with range 0 to 100: volume 95 with value 10 is rejected and stays 95.
     * The sum is computed as a float from the stored value.
     */
    public static void TTS_ChangeVolume(int value) {
        float value2;
        if ((PublicVals.getSettings().getVolume() + value <= 100)
                && (PublicVals.getSettings().getVolume() + value >= 0)) {
            value2 = PublicVals.getSettings().getVolume() + value;
            PublicVals.getSettings().setVolume(value2);
            CGataTTS.FN_SetVolume(value2);
        }
    }

    public static int getSilentTTS() {
        // Scales the stored silence setting by 100, so a setting of 3 returns 300.
        return PublicVals.getSettings().getSilentTTS() * 100;
    }

    public static void setLockIsValid_WithService(boolean gLockIsValid_WithService) {
        PublicVals.gLockIsValid_WithService = gLockIsValid_WithService;
    }

    public static boolean getLockIsValid_WithService() {
        return PublicVals.gLockIsValid_WithService;
    }

    public static final boolean getShowPopupForRequest() {
        return ShowPopupForRequest;
    }

    /**
     * Re-creates the player if the field was cleared, so callers always receive a non-null
     * instance.
     */
    public static WavePlayer getWavePlayer() {
        if (PublicVals.gWavePlayer == null) {
            PublicVals.gWavePlayer = new WavePlayer();
        }
        return PublicVals.gWavePlayer;
    }

    public static void setPathDatas(String pathDatas) {
        gPathDatas = pathDatas;
    }

    public static String getPathDatas() {
        return gPathDatas;
    }

    public static String getFilesDir() {
        return PublicVals.getContext().getFilesDir() + "/";
    }

    public static int getGlobalSmpelRateFAR() {
        return gGlobalSmpelRateFAR;
    }

    public static int getGlobalSmpelRateENG() {
        return gGlobalSmpelRateENG;
    }

    /**
     * Zero or negative rates are ignored, keeping the previous value.
     */
    public static void setGlobalSmpelRateENG(int value) {
        if (value > 0) {
            gGlobalSmpelRateENG = value;
        }
    }

    /**
     * Resampling off, or on with any state other than 0, gives the fixed Persian rate. Only state
     * 0 with resampling on gives the English rate, which can differ after setGlobalSmpelRateENG.
     */
    public static int getGlobalSmpelRate() {
        return !PublicVals.getSettings().getResample()
                ? gGlobalSmpelRateFAR
                : PublicVals.getSettings().getResampleState() == 0
                ? PublicVals.getGlobalSmpelRateENG()
                : PublicVals.getGlobalSmpelRateFAR();
    }

    /**
     * Created on first use with the app context, so the first call must come after the context is
     * set.
     */
    public static SoundPlayer getSoundPlayer() {
        if (PublicVals.gSoundPlayer == null) {
            PublicVals.gSoundPlayer = new SoundPlayer(PublicVals.getContext());
        }
        return PublicVals.gSoundPlayer;
    }

    /**
     * Creates a Setting on first use. This method never returns null, so the null checks on its
     * result in other methods always pass.
     */
    public static Setting getSettings() {
        if (PublicVals.gSettings == null) {
            PublicVals.gSettings = new Setting();
        }
        return PublicVals.gSettings;
    }

    public static Context getContext() {
        return RasaApplication.appContext;
    }

    /**
     * Falls back to a fixed package name when the application context is not available yet.
     */
    public static String getPackageName() {
        if (PublicVals.getContext() != null) {
            return PublicVals.getContext().getPackageName();
        }
        return "com.quadatix.rasascreenreader";
    }

    public static final String getTAG() {
        return "GataTTS";
    }

    /**
     * Caches the first nonzero code. From Android P it reads the long version code cast to int,
     * and earlier versions use the older int field. If no code can be read (no context or an
     * exception), it stores 100, so later calls return 100 and never retry.
     */
    public static final int getCurrentVersionCode() {
        if (gCurrentVersionCode != 0) {
            return gCurrentVersionCode;
        }
        try {
            Context context = PublicVals.getContext();
            if (context == null) {
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    gCurrentVersionCode = (int) pInfo.getLongVersionCode();
                } else {
                    PackageInfo pInfo =
                            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    gCurrentVersionCode = pInfo.versionCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (gCurrentVersionCode != 0) {
            return gCurrentVersionCode;
        }
        return gCurrentVersionCode = 100;
    }

    /**
     * Reads versionName from the package manager and stores it in the field. If the package lookup
     * throws NameNotFoundException, "1.0.0" is stored instead.
     */
    public static String getCurrentVersionStr() {
        if (gCurrentVersionStr != "") {
            return gCurrentVersionStr;
        }
        try {
            Context context = PublicVals.getContext();
            PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            PublicVals.gCurrentVersionStr = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            PublicVals.gCurrentVersionStr = "1.0.0";
        }
        return gCurrentVersionStr;
    }

    /**
     * Updates the runtime value in LanguageUtils and also persists it, so the choice survives a
     * restart while the getter reads only the runtime copy.
     */
    public static void setReadNumber(LanguageUtils.ReadNumber value) {
        LanguageUtils.setReadNumber(value);
        PublicVals.getSettings().setReadNumberState(value);
    }

    public static LanguageUtils.ReadNumber getReadNumber() {
        return LanguageUtils.getReadNumber();
    }

    public static void setIsSilentAssistant(boolean value) {
        PublicVals.gIsSilentAssistant = value;
    }

    public static boolean getIsSilentAssistant() {
        return PublicVals.gIsSilentAssistant;
    }

    public static void setIsSleepAssistant(boolean value) {
        PublicVals.gIsSleepAssistant = value;
    }

    public static boolean getIsSleepAssistant() {
        return PublicVals.gIsSleepAssistant;
    }

    public static void setExportMode(boolean value) {
        PublicVals.gExportMode = value;
    }

    public static boolean getExportMode() {
        return PublicVals.gExportMode;
    }

    /**
     * Logs each change under a fixed tag before saving, and the getter logs each read, which shows
     * the order of state changes when debugging.
     */
    public static void setPunctuationState(int status) {
        Logger.d("PunctuationState", " PublicVals setPunctuationState:" + status);

        PublicVals.getSettings().setPunctuationState(status);
    }

    public static int getPunctuationState() {
        int status = PublicVals.getSettings().getPunctuationState();
        Logger.d("PunctuationState: ", " PublicVals getPunctuationState:" + status);

        return status;
    }

    public static void ShowUserDic(Context context) {
        Intent intent = new Intent(context, UserDictionaryActivity.class);
        context.startActivity(intent);
    }

    /**
     * When the settings screen instance exists, the link opens from that activity; otherwise it
     * opens from the app context.
     */
    public static void OpenURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        if (TtsSettingsActivity.getInstance() == null) {
            // No settings screen to start it from: start it as a new task from the app context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PublicVals.getContext().startActivity(i);
            return;
        }
        TtsSettingsActivity.getInstance().startActivity(i);
    }

    /**
     * Returns true whenever no exception occurs, even if accessibility is disabled and nothing is
     * announced. It returns false for a null view or when the announce throws.
     */
    public static boolean announceForAccessibility(View view, String message) {
        if (view == null) return false;
        try {
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager)
                            view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                view.announceForAccessibility(message);
            }
            return true;
        } catch (IllegalStateException e) {
            Logger.e("Accessibility", "announceForAccessibility failed: " + e.getMessage());
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("Unexpected error: "), "Accessibility");
        }
        return false;
    }

    /**
     * Resets every stored user field and then removes the license. Afterward UserDataIsValid
     * returns false because the user-exists flag is cleared.
     */
    public static void ClearUserRegisterData() {
        PublicVals.getSettings().setUserExist(false);
        PublicVals.getSettings().setUserSessionToken("");
        PublicVals.getSettings().setUserDaysLeft(0);
        PublicVals.getSettings().setUserEshterakState(false);
        PublicVals.getSettings().setUserID("");
        LicenseManager.RemoveLicense();
    }

    public static String getUserPhoneNumber() {
        return PublicVals.getSettings().getUserPhoneNumber();
    }

    public static String getUserEmail() {
        return PublicVals.getSettings().getUserEmail();
    }

    /**
     * Returns an empty string until the application context exists, even if settings already hold
     * an ID.
     */
    public static String getUserID() {
        if (PublicVals.getContext() != null) {
            if (PublicVals.getSettings() != null) return PublicVals.getSettings().getUserID();
            return "";
        }
        return "";
    }

    public static int getUserDateLeft() {
        return PublicVals.getSettings().getUserDaysLeft();
    }

    public static boolean getUserEshterakState() {
        return PublicVals.getSettings().getUserEshterakState();
    }

    public static boolean getUserExist() {
        return PublicVals.getSettings().getUserExist();
    }

    /**
     * Valid only when the user flag is set and both token and ID contain something other than
     * whitespace; a token of spaces alone counts as missing.
     */
    public static boolean UserDataIsValid() {
        return (PublicVals.getSettings().getUserExist()
                && !PublicVals.getSettings().getUserSessionToken().trim().isEmpty()
                && !PublicVals.getSettings().getUserID().trim().isEmpty());
    }

    public static void GoToDashboard() {}

    public static String getAppKey() {
        return "YOUR_APP_KEY";
    }

    /**
     * Before a context exists, returns the built-in default answer; afterward it returns whatever
     * text is stored in settings.
     */
    public static String getAssistantAnswer() {
        if (PublicVals.getContext() == null) {
            return "\u0628\u0644\u0647\u061f";
        }
        return PublicVals.getSettings().getgPasokhDastyar();
    }

    /**
     * Caches a non-blank ID. A null or blank result is stored as "" so the next call asks
     * CPersianTTS again.
     */
    public static String getDeviceID() {
        if (gDeviceID == null || gDeviceID.trim().isEmpty())
            PublicVals.gDeviceID = CPersianTTS.getDeviceId();
        if (gDeviceID == null || gDeviceID.trim().isEmpty()) PublicVals.gDeviceID = "";
        return PublicVals.gDeviceID;
    }

    /**
     * Same caching as getDeviceID: a blank or null property is stored as "" and fetched again on
     * the next call.
     */
    public static String getDeviceProperty() {
        if (gDeviceProperty == null || gDeviceProperty.trim().isEmpty())
            PublicVals.gDeviceProperty = CGataTTS.FN_GetDeviceProperty();
        if (gDeviceProperty == null || gDeviceProperty.trim().isEmpty())
            PublicVals.gDeviceProperty = "";
        return PublicVals.gDeviceProperty;
    }

    public static int getSimCount() {
        return 1;
    }

    /**
     * Every locale other than exactly "en" counts as Farsi, including an empty value and region
     * forms such as "en-US".
     */
    public static boolean LanguageIsFarsi() {
        return !PublicVals.getSettings().getLocale().equals("en");
    }

    public static boolean isVoiceCommandEnabled() {
        return PublicVals.getSettings().isChVoiceCommand();
    }

    public static List<TTSEngineManager.TTSEngineInfo> getEnglishEngines(Context context) {
        return TTSEngineManager.getInstance().getAllTTSEngines();
    }

    /**
     * Speaks the subscription-expired message when no registered user exists, based on
     * getUserExist rather than on the lock check.
     */
    public static void CheckLockExist_SayMessage() {
        if (!PublicVals.getUserExist())
            CGataTextToSpeech.Say(PublicVals.getContext(), PublicVals.getString(R.string.VoiceEngine_subscription_expired));
    }

    /**
     * Uses getString1, so the app name follows the app's current configuration instead of the
     * stored locale setting.
     */
    public static String getNotifAppName() {
        return PublicVals.getString1(R.string.strAPP_Name);
    }

    public static String getNotificationTitle() {
        return PublicVals.getNotifAppName();
    }

    /**
     * Each channel has its own notification ID; posting a second notification with the same ID
     * would replace the first, so the two IDs must stay distinct.
     */
    public static final String CHANNEL_ID_Battery = "RasaVison_CHANNEL_Battery";
    public static final String CHANNEL_ID_CGataTextToSpeech = "RasaVison_CHANNEL_CGataTextToSpeech";
    public static final int NOTIFICATION_ID_Battery = 3001;
    public static final int NOTIFICATION_ID_CGataTextToSpeech = 3002;
}
