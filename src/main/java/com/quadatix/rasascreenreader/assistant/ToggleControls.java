/*
 * Switches phone features on spoken command (Bluetooth, torch, mobile data, ringer mode and Wi-Fi)
 * and announces each outcome through CGataTextToSpeech.SayToQueue with a localized string from
 * PublicVals. Every method is static and stands alone. Only the torch code keeps state: the chosen
 * camera id and the assumed torch state sit in static fields shared by every call. From Android 10
 * on, the mobile data and Wi-Fi methods open the matching settings screen instead of changing the
 * radio. Failures are spoken, logged or both, and a few cases return silently.
 */
package com.quadatix.rasascreenreader.assistant;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;

import java.lang.reflect.Method;

public class ToggleControls {
    /**
     * This is this class's own record of the torch state and is never read back from the device. A
     * torch switched on or off elsewhere leaves it out of step.
     */
    private static boolean isFlashOn = false;
    /**
     * Id of the first camera that reports FLASH_INFO_AVAILABLE. It is found on the first torch
     * call and cached; null means no search has succeeded yet or the last torch call failed.
     */
    private static String currentCameraId = null;
    /**
     * Flips the default adapter's state and speaks the new state; on a device with no adapter the
     * user only hears that Bluetooth is missing.
     */
    public static void toggleBluetooth(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            CGataTextToSpeech.SayToQueue(context, PublicVals.getString(R.string.ToggleControls_no_bluetooth));
            return;
        }
        if (bluetoothAdapter.isEnabled()) {
            // Without BLUETOOTH_CONNECT granted, the disable path returns without speaking or
            // logging.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.disable();
            CGataTextToSpeech.SayToQueue(context,PublicVals.getString(R.string.ToggleControls_bluetooth_off));
        } else {
            try {
                // When enable() returns false nothing is spoken; a SecurityException here is only
                // logged.
                if (bluetoothAdapter.enable()) {
                    CGataTextToSpeech.SayToQueue(context,PublicVals.getString(R.string.ToggleControls_bluetooth_on));
                }
            } catch (SecurityException e) {
                Logger.e("ToggleControls", "Bluetooth error", e);
            }
        }
    }
    /**
     *
     * Flash Light
     *
     * @param blaster -
     * @param g_event - 0 = off, 1 = on, 2 = toggle
     **/

    public static void toggleFlashlight(Context blaster, int g_event) {

            CameraManager cameraManager = (CameraManager) blaster.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_camera_not_available));
                return;
            }

            try {
                // The search runs once, and later calls reuse the id until an exception clears it.
                if (currentCameraId == null) {
                    String[] cameraIds = cameraManager.getCameraIdList();
                    for (String id : cameraIds) {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        // The boxed flag is null-checked, so only an explicit true counts, and the
                        // loop stops at the first match in getCameraIdList order.
                        if (flashAvailable != null && flashAvailable) {
                            currentCameraId = id;
                            break;
                        }
                    }
                }

                // Reached when no camera has a flash; nothing is cached, so the scan repeats on
                // every call.
                if (currentCameraId == null) {
                    CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_no_flash));
                    return;
                }

                // تنظیم وضعیت چراغ قوه بر اساس gEvent
                if (g_event == 0) { // خاموش کردن چراغ قوه
                    // Off and on requests are skipped silently when the stored state already
                    // matches; for example, g_event 0 with isFlashOn false calls nothing and
                    // speaks nothing. Values other than 0, 1 and 2 also do nothing.
                    if (isFlashOn) {
                        cameraManager.setTorchMode(currentCameraId, false);
                        isFlashOn = false;
                        CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_flashlight_off));
                    }
                } else if (g_event == 1) { // روشن کردن چراغ قوه
                    if (!isFlashOn) {
                        cameraManager.setTorchMode(currentCameraId, true);
                        isFlashOn = true;
                        CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_flashlight_on));
                    }
                } else if (g_event == 2) { // تغییر وضعیت (اگر نیاز به تغییر وضعیت فعلی باشد)
                    // The stored state flips only after setTorchMode succeeds.
                    cameraManager.setTorchMode(currentCameraId, !isFlashOn);
                    isFlashOn = !isFlashOn;
                    // Speaks the state just set; from off, a toggle turns the torch on and
                    // announces on.
                    CGataTextToSpeech.SayToQueue(blaster, isFlashOn ? PublicVals.getString(R.string.ToggleControls_flashlight_on) : PublicVals.getString(R.string.ToggleControls_flashlight_off));
                }
            } catch (Exception e) {
                // Resetting the camera id makes the next call scan for a camera again.
                currentCameraId = null;
                // Any failure in the scan or in setTorchMode is both spoken and logged, and
                // isFlashOn keeps its old value because it is only changed after setTorchMode
                // returns.
                CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_cannot_control_flashlight));
                Logger.e("ToggleControls", "Flashlight error", e);
            }
        }


    /**
     * Changes mobile data directly only below Android 10 (Q); from Q on it opens the data usage
     * settings screen and announces that instead.
     */
    public static void toggleMobileData(Context blaster) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // در Android 10+ به تنظیمات هدایت شود
            Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
            // NEW_TASK is required because the passed Context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            blaster.startActivity(intent);
            CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_data_settings_opened));
            return;
        }

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) blaster.getSystemService(Context.TELEPHONY_SERVICE);

            // setDataEnabled is looked up among the runtime class's declared methods and made
            // accessible, while getDataEnabled is looked up as a public method.
            Method setDataEnabledMethod =
                    telephonyManager.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            setDataEnabledMethod.setAccessible(true);

            boolean isEnabled = (boolean) telephonyManager.getClass().getMethod("getDataEnabled").invoke(telephonyManager);
            setDataEnabledMethod.invoke(telephonyManager, !isEnabled);
            // isEnabled holds the state read before the switch, so true announces that data is now
            // off.
            CGataTextToSpeech.SayToQueue(blaster,isEnabled ? PublicVals.getString(R.string.ToggleControls_mobile_data_off) : PublicVals.getString(R.string.ToggleControls_mobile_data_on));
        } catch (Exception e) {
            // A failed lookup or call, or a null manager, lands here with a spoken error and no
            // log entry.
            CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_cannot_control_mobile_data));
        }
    }
    /**
     * Silent goes to normal, while normal and vibrate both go to silent. A SecurityException from
     * the change is logged without speech.
     */
    public static void toggleRingerMode(Context blaster) {
        AudioManager am = (AudioManager) blaster.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_ring_mode_normal));
            } else {
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_ring_mode_silent));
            }
        } catch (SecurityException e) {
            Logger.e("ToggleControls", "Ringer mode error", e);
        }
    }


    /**
     * Returns silently when there is no Wi-Fi manager. Below API 29 it flips Wi-Fi and speaks the
     * new state; from API 29 it opens the Wi-Fi settings screen.
     */
    public static void toggleWifi(Context blaster) {
        WifiManager wifiManager = (WifiManager) blaster.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return;
        }

        boolean isEnabled = wifiManager.isWifiEnabled();

        // Check API level
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // For Android 10+ redirect to settings
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            blaster.startActivity(intent);
            CGataTextToSpeech.SayToQueue(blaster,PublicVals.getString(R.string.ToggleControls_wifi_settings_opened));
        } else {
            wifiManager.setWifiEnabled(!isEnabled);
            // isEnabled is the state before the toggle, so true announces that Wi-Fi is off.
            CGataTextToSpeech.SayToQueue(blaster,isEnabled ? PublicVals.getString(R.string.ToggleControls_wifi_off) : PublicVals.getString(R.string.ToggleControls_wifi_on));
        }
    }
}
