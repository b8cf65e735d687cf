/*
 * Gets the device's latitude and longitude through the Play services fused location client, after
 * checking an in-app feature toggle, the runtime location permissions and whether any location
 * provider is on. Failures reach LocationResult.onLocationFailed as localized text. With
 * showDialog true, a disabled feature or provider also posts an AlertDialog leading to settings,
 * and its dismissal schedules one retry 500 ms later with showDialog false. Dialogs, requests and
 * retries run on the main thread through a shared Handler, and dialogs need a live Activity found
 * by getAvailableActivity.
 */
package com.quadatix.rasascreenreader.untils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelperNew;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

public class LocationUtils {
	
    private static final String ACTION_APPLICATION_DETAILS_SETTINGS = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
    /**
     * Package whose app-details settings page is opened; it is fixed here and not read from the
     * context.
     */
    private static final String PACKAGE_NAME = "com.quadatix.rasascreenreader";
    /**
     * Bound to the main looper at class load, so each post below runs on the UI thread whatever
     * thread the caller is on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * With dialogs enabled a caller may receive onLocationFailed first and then a second result
	 * from the delayed retry, so implementations should accept more than one call.
	 */
	public interface LocationResult {
        void onLocationReceived(double latitude, double longitude);
        void onLocationFailed(String error);
    }
	
	public static void getCurrentLocation(Context context, LocationResult callback) { getCurrentLocation(context, callback, true); }
    
    /**
     * Checks run in order: feature toggle, then permissions, then provider state. A null context
     * or callback returns with no callback at all. When the toggle is off and showDialog is true,
     * the caller is told at once and then gets a retry result after the dialog closes.
     */
    public static void getCurrentLocation(Context context, LocationResult callback, boolean showDialog) {
        if (context == null || callback == null) { return; }
        if (!PermissionHelperNew.isFeatureAvailable(context, Feature.LOCATION_ASSISTANT)) {
            if (showDialog) {
               // The failure is reported immediately, before the user answers; the retry after
               // dismissal uses showDialog false, so it cannot open a second dialog.
               showEnableAppLocationPermissionDialog(context, () -> retryCurrentLocationLaterImpl(context, callback));
               callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_permission_required));
            } else { callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_permission_not_enabled)); }
            return;
        }
        // Either fine or coarse permission is enough; the call fails only when both are denied,
        // and no dialog is offered for that case.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_permission_not_granted));
            return;
        }
        // The fused-location request is posted to the main thread even when this method is already
        // running there.
        if (isLocationEnabled(context)) { mainHandler.post(() -> requestCurrentLocationImpl(context, callback)); } else {
            if (showDialog) {
                showEnableLocationDialog(context, () -> retryCurrentLocationDelayedImpl(context, callback));
                callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_gps_enable));
            } else { callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_gps_not_enabled)); }
        }
    }

    public static void showEnableAppLocationPermissionDialog(Context context, Runnable onDismiss) {
        if (context == null) {
        	return;
        }
        mainHandler.post(() -> showAppLocationPermissionAlert(context, onDismiss));
    }
	
    public static void showEnableLocationDialog(Context context, Runnable onDismiss) {
        if (context == null) {
            return;
        }
        mainHandler.post(() -> showLocationDialogImpl(context, onDismiss));
    }
    
    /**
     * Either the GPS or the network provider counts as enabled; any exception from the query,
     * including one from a null LocationManager, gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gpsEnabled || networkEnabled;
        } catch (Exception e) { return false; }
    }
    
    /**
     * Without a live activity the dialog is skipped and onDismiss runs at once, so the retry still
     * happens. The message joins the dialog text, the guide chosen for Android 11 (API R) and
     * later or for earlier releases, a blank line and the settings path text.
     */
    static void showAppLocationPermissionAlert(Context context, Runnable onDismiss) {
        Activity activity = getAvailableActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.w("LocationUtils", "No valid activity to show dialog");
            if (onDismiss != null) { onDismiss.run(); }
            return;
        }
        String instructions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 
            PublicVals.getString(R.string.LocationUtils_guide_r) : 
            PublicVals.getString(R.string.LocationUtils_guide);
        new AlertDialog.Builder(activity).setTitle(PublicVals.getString(R.string.LocationUtils_dialog_title))
            .setMessage(PublicVals.getString(R.string.LocationUtils_dialog_message) +
            instructions + "\n\n" + 
            PublicVals.getString(R.string.LocationUtils_dialog_path))
            .setCancelable(false)
            .setPositiveButton(PublicVals.getString(R.string.LocationUtils_dialog_positive), 
                (dialog, which) -> onAppPermissionDialogPositiveImpl(activity, onDismiss, dialog, which))
            .setNegativeButton(PublicVals.getString(R.string.LocationUtils_dialog_negative), 
                (dialog, which) -> onAppPermissionDialogNegativeImpl(onDismiss, dialog, which)).show();
    }
    
    /**
     * Same fallback as the permission dialog: with no live activity, onDismiss runs at once and
     * the retry is scheduled.
     */
    static void showLocationDialogImpl(Context context, Runnable onDismiss) {
        Activity activity = getAvailableActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.w("LocationUtils", "No valid activity to show dialog");
            if (onDismiss != null) { onDismiss.run(); }
            return;
        }
        new AlertDialog.Builder(activity).setTitle(PublicVals.getString(R.string.LocationUtils_gps_title))
            .setMessage(PublicVals.getString(R.string.LocationUtils_gps_message))
            .setCancelable(false)
            .setPositiveButton(PublicVals.getString(R.string.LocationUtils_gps_positive), 
                (dialog, which) -> onLocationDialogPositiveImpl(activity, onDismiss, dialog, which))
            .setNegativeButton(PublicVals.getString(R.string.LocationUtils_gps_negative), 
                (dialog, which) -> onLocationDialogNegativeImpl(onDismiss, dialog, which)).show();
    }
    
    @SuppressLint("MissingPermission")
    static void requestCurrentLocationImpl(Context context, LocationResult callback) {
    	FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
    	CurrentLocationRequest locationRequest = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(10000)
                .build();
        mFusedLocationClient.getCurrentLocation(locationRequest, cancellationTokenSource.getToken())
            .addOnSuccessListener(location -> onLastLocationCompleteImpl(callback, mFusedLocationClient, location))
            .addOnFailureListener(e -> onLocationErrorImpl(callback, e));
    }    	
    
    // Falls back to the last known location when no current fix is returned
    @SuppressLint("MissingPermission")
    static void onLastLocationCompleteImpl(LocationResult callback, FusedLocationProviderClient mFusedLocationClient, Location location) {
        if (location != null) { callback.onLocationReceived(location.getLatitude(), location.getLongitude()); }
        else {
            // getLastLocation can also succeed with null, which onLocationResultImpl reports as
            // location unavailable.
            mFusedLocationClient.getLastLocation()
            .addOnSuccessListener(lastLocation -> onLocationResultImpl(callback, lastLocation))
            .addOnFailureListener(e -> onLocationFailureImpl(callback, e));
        }
    }    
    static void onLocationResultImpl(LocationResult callback, Location location) {
    	if (location != null) { callback.onLocationReceived(location.getLatitude(), location.getLongitude()); }
        else { callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_location_unavailable)); }
    }
    
    static void onLocationFailureImpl(LocationResult callback, Exception e) {
        // The exception message is appended straight after the localized prefix; the failure paths
        // of both location requests produce the same text.
        callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_location_error) + e.getMessage());
    }

    static void onLocationErrorImpl(LocationResult callback, Exception e) {
        callback.onLocationFailed(PublicVals.getString(R.string.LocationUtils_location_error) + e.getMessage());
    }

    /**
     * When settings open, onDismiss is not run, so no retry follows and the caller keeps only the
     * earlier failure. Only if starting the activity throws does onDismiss run and schedule the
     * retry.
     */
    static void onLocationDialogPositiveImpl(Activity activity, Runnable onDismiss, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            CGataTextToSpeech.SayToQueue(activity, PublicVals.getString(R.string.LocationUtils_gps_voice));
        } catch (Exception e) {
            Logger.e("LocationUtils", "Error opening location settings", e);
            if (onDismiss != null) { onDismiss.run(); }
        }
    }
    
    static void onLocationDialogNegativeImpl(Runnable onDismiss, DialogInterface dialog, int which) {
        if (onDismiss != null) { onDismiss.run(); }
    }
    
	/**
	 * Waits 500 ms on the main thread, then calls getCurrentLocation with showDialog false;
	 * retryCurrentLocationDelayedImpl below does the same through its own helper.
	 */
	static void retryCurrentLocationLaterImpl(Context context, LocationResult callback) {
	    mainHandler.postDelayed(() -> getCurrentLocationSilentlyImpl(context, callback), 500);
	}

	static void retryCurrentLocationDelayedImpl(Context context, LocationResult callback) {
	    mainHandler.postDelayed(() -> getCurrentLocationQuietlyImpl(context, callback), 500);
	}

	static void getCurrentLocationSilentlyImpl(Context context, LocationResult callback) {
    	getCurrentLocation(context, callback, false);
    }
    
	static void getCurrentLocationQuietlyImpl(Context context, LocationResult callback) {
    	getCurrentLocation(context, callback, false);
    }

    /**
     * Unlike the location dialog, onDismiss runs right after settings are requested, so the retry
     * is scheduled whether or not the settings screen opened.
     */
    static void onAppPermissionDialogPositiveImpl(Activity activity, Runnable onPermissionDismiss, DialogInterface dialog, int which) {
        openAppPermissionsSettings(activity);
        if (onPermissionDismiss != null) { onPermissionDismiss.run(); }
    }

    static void onAppPermissionDialogNegativeImpl(Runnable onPermissionDismiss, DialogInterface dialog, int which) {
        if (onPermissionDismiss != null) { onPermissionDismiss.run(); }
    }

    /**
     * Prefers the given context when it is a live Activity; otherwise it calls the static
     * TtsSettingsActivity.getInstance through reflection. A reflection error or a non-Activity
     * result is caught and logged, and null is returned.
     */
    private static Activity getAvailableActivity(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        try {
            Activity instance = (Activity) TtsSettingsActivity.class.getMethod("getInstance").invoke(null);
            if (instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
                return instance;
            }
        } catch (Exception e) { Logger.e("LocationUtils", "Error getting activity", e); }
        return null;
    }
    
    /**
     * Both SDK branches open the same app-details screen and differ only in the spoken hint, which
     * is chosen for Android 11 and later or for earlier releases. A failure to start falls back to
     * openAppSettingsFallback.
     */
    public static void openAppPermissionsSettings(Activity activity) {
        if (activity == null) { return; }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                CGataTextToSpeech.SayToQueue(activity, PublicVals.getString(R.string.LocationUtils_enable_location_permission_voice_r));
            } else {
                Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);                
                CGataTextToSpeech.SayToQueue(activity, PublicVals.getString(R.string.LocationUtils_enable_location_permission_voice));
            }
        } catch (Exception e) { Logger.e("LocationUtils", "Error opening app permissions: " + e.getMessage()); openAppSettingsFallback(activity); }
    }

    /**
     * Tries the app-details screen once more, then the general settings screen; if both throw, the
     * error is dropped and nothing opens.
     */
    private static void openAppSettingsFallback(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + PACKAGE_NAME));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ignored) {}
        }
    }
}
