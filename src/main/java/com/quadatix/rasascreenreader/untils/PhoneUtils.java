package com.quadatix.rasascreenreader.untils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelperNew;
import com.quadatix.rasascreenreader.permission.PermissionManager;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;

import java.util.Map;

public class PhoneUtils {
    
    private static final String TAG = "PhoneUtils";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // حجم رینگر اصلی برای بازگردانی
    private static int originalRingerVolume = -1;
    
    public static final int REQUEST_CALL_PHONE = 1234;
    private static void showToast(final Context context, final String message) {
        Utils.ShowMessage(message);
    }


    /**
     * Requests call permission from the user via PermissionOrchestrator.
     */
    private static void requestCallPermission(final Context context, final String phoneNumber) {
        // A non-Activity context falls back to the settings activity instance. The request is made
        // only if that activity is alive; otherwise the user gets just a toast.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = TtsSettingsActivity.getInstance();
        }
        
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Use PermissionOrchestrator for the new permission system
            PermissionOrchestrator orchestrator = PermissionOrchestrator.getInstance();
            orchestrator.requestSingle(activity, Feature.CALL_HELP,
                new PermissionOrchestrator.PermissionCallback() {
                    @Override
                    public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                        // The call is placed with the original context, not the activity used for
                        // the request.
                        if (result.canProceed) {
                            // Permission granted, start the call
                            startCall(context, phoneNumber);
                        } else {
                            // Permission denied
                            showToast(context, result.message);
                        }
                    }
                    
                    @Override
                    public void onProgress(Feature feature, int currentGroup, int totalGroups) {
                    }
                    
                    @Override
                    public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {
                        // Not needed for single permission requests
                    }
                    
                    @Override
                    public void onError(String error) {
                        showToast(context, PublicVals.getString(R.string.PhoneUtils_call_permission_error));
                    }
                });
        } else {
            showToast(context, PublicVals.getString(R.string.PhoneUtils_open_app_to_call));
        }
    }

    public static void requestCallPermission(Activity activity, int activityRequestCode) {
        String[] permissionT;
        permissionT = new String[]{Manifest.permission.CALL_PHONE};
        ActivityCompat.requestPermissions(activity, permissionT, activityRequestCode);
    }

    @SuppressLint("SuspiciousIndentation")
    /**
     * Dials the given phone number. Checks for permission and number validity.
     * If permission is not granted, it requests it.
     */
    public static void dialNumber(final Context context, String number) {
        // Check for null or empty number
        if (context == null || number == null || number.isEmpty()) {
            showToast(context, PublicVals.getString(R.string.PhoneUtils_invalid_number));
            return;
        }

        // Clean the number by removing spaces, dashes and parentheses
        String cleanedNumber = number.replaceAll("[\\s\\-()]", "").trim();
        
        // Validate the phone number format
        if (!cleanedNumber.matches("\\+?\\d{10,15}")) {
            showToast(context, PublicVals.getString(R.string.PhoneUtils_invalid_length));
            return;
        }
        
        // Use PermissionHelperNew to check CALL_HELP feature permission
        if (!PermissionHelperNew.isFeatureAvailable(context, Feature.CALL_HELP)) {
            requestCallPermission(context, cleanedNumber);
            return;
        }

        // Check if we have permission to call
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request or inform about permission
            if (TtsSettingsActivity.getInstance() != null) {
                // The call is not placed on this path. Completing it relies on
                // handlePermissionsResult being given the number after the grant.
                ActivityCompat.requestPermissions(TtsSettingsActivity.getInstance(),
                        new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
            }
            // The toast is shown whether or not a request could be made.
            showToast(context, PublicVals.getString(R.string.PhoneUtils_confirm_call_permission));
            return;
        }

        // If we have permission, start the call
        startCall(context, cleanedNumber);
    }

    /**
     * Starts a call to the given number
     */
    private static void startCall(Context context, String number) {
        try {
            // Use CALL intent instead of DIAL to make a direct call
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            // Required when context is not an Activity. Failures such as a missing handler or a
            // denied permission are caught and reported by toast.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
            showToast(context, PublicVals.getString(R.string.PhoneUtils_calling) + number + "...");
        } catch (Exception e) {
            e.printStackTrace();
            showToast(context, PublicVals.getString(R.string.PhoneUtils_call_error));
        }
    }

    //Start a call after permission is granted.
    public static void handlePermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, String phoneNumber) {
        // Only REQUEST_CALL_PHONE is handled; other request codes are ignored.
        if (requestCode == REQUEST_CALL_PHONE) {
            // A cancelled request returns empty grantResults and counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCall(activity, phoneNumber);
            } else {
                showToast(activity, PublicVals.getString(R.string.PhoneUtils_call_permission_denied));
            }
        }
    }

    public static boolean isCallPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * بررسی و شناسایی تماس دریافتی
     */
    
    /**
     * بررسی آیا گوشی در حال زنگ خوردن است یا خیر
     */
    public static boolean isRinging(Context context) {
        // False also covers a null context, a missing permission or no TelephonyManager. False
        // therefore means "not known to be ringing".
        if (context == null) return false;
        
        // Use PermissionManager to check if incoming call reader feature has required permissions
        PermissionManager permissionManager = new PermissionManager(context);
        // The permission gate runs before getCallState, which on Android 12+ needs
        // READ_PHONE_STATE for apps targeting that level.
        if (!permissionManager.isGranted(Feature.INCOMING_CALL_READER)) {
            Logger.d(TAG, "isRinging: پرمیشن لازم (READ_PHONE_STATE و ...) گرفته نشده");
            return false;
        }
        
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return false;
        
        int callState = telephonyManager.getCallState();
        boolean isRinging = callState == TelephonyManager.CALL_STATE_RINGING;
        Logger.d(TAG, "isRinging: " + isRinging);
        return isRinging;
    }

    /**
     * بررسی آیا تماس در حال باز/در حال مکالمه است یا خیر
     */
    public static boolean isPhoneCallActive(Context context) {
        if (context == null) return false;
        
        // Use PermissionManager to check if incoming call reader feature has required permissions
        PermissionManager permissionManager = new PermissionManager(context);
        if (!permissionManager.isGranted(Feature.INCOMING_CALL_READER)) {
            Logger.d(TAG, "isPhoneCallActive: پرمیشن لازم (READ_PHONE_STATE و ...) گرفته نشده");
            return false;
        }
        
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return false;
        
        int callState = telephonyManager.getCallState();
        // OFFHOOK covers calls that are dialing, active or on hold.
        boolean isActive = callState == TelephonyManager.CALL_STATE_OFFHOOK;
        Logger.d(TAG, "isPhoneCallActive: " + isActive + " (state=" + callState + ")");
        return isActive;
    }


    // ========== مدیریت حالت‌های صدای گوشی ==========
    
    /**
     * بررسی حالت نرمال گوشی
     */
    public static boolean isNormalMode(Context context) {
        // These mode checks are mutually exclusive, but all three return false when context or
        // AudioManager is missing.
        if (context == null) return false;
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;
        
        int ringerMode = audioManager.getRingerMode();
        boolean isNormal = ringerMode == AudioManager.RINGER_MODE_NORMAL;
        
        Logger.d(TAG, "isNormalMode: " + isNormal);
        return isNormal;
    }
    
    /**
     * بررسی حالت بی‌صدا گوشی
     */
    public static boolean isSilentMode(Context context) {
        if (context == null) return false;
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;
        
        int ringerMode = audioManager.getRingerMode();
        boolean isSilent = ringerMode == AudioManager.RINGER_MODE_SILENT;
        
        Logger.d(TAG, "isSilentMode: " + isSilent + " (ringerMode=" + ringerMode + ")");
        return isSilent;
    }
    
    /**
     * بررسی حالت وایبره گوشی
     */
    public static boolean isVibrateMode(Context context) {
        if (context == null) return false;
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;
        
        int ringerMode = audioManager.getRingerMode();
        boolean isVibrate = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
        
        Logger.d(TAG, "isVibrateMode: " + isVibrate);
        return isVibrate;
    }
    
    /**
     * کاهش صدای رینگر گوشی برای همپوشانی با TTS
     * @param context کانتکست
     */
    public static void lowerRingerVolumeForTTS(Context context) {
        if (context == null) return;
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        
        // ذخیره حجم اصلی رینگر
        if (originalRingerVolume == -1) {
            originalRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            Logger.d(TAG, "حجم رینگ اصلی ذخیره شد: " + originalRingerVolume);
        }
        
        // کاهش حجم رینگر به حداقل (20% از حداکثر)
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // One fifth of the maximum, never below 1. For example, max 15 gives 3, and max 4 gives 0,
        // which is raised to 1.
        int lowVolume = Math.max(1, maxVolume / 5); // حداقل 20% یا حداقل 1
        
        // Flags 0 change the volume without showing UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, lowVolume, 0);
        Logger.d(TAG, "حجم رینگ کم شد برای TTS: " + lowVolume);
    }
    
    /**
     * بازگرداندن صدای رینگر به حالت اصلی
     * @param context کانتکست
     */
    public static void restoreRingerVolume(Context context) {
        // Does nothing unless lowerRingerVolumeForTTS saved a volume first.
        if (context == null || originalRingerVolume == -1) return;
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        
        audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingerVolume, 0);
        Logger.d(TAG, "حجم رینگ به حالت اصلی برگشت: " + originalRingerVolume);
        
        // پاکسازی برای بار بعد
        originalRingerVolume = -1;
    }
}
