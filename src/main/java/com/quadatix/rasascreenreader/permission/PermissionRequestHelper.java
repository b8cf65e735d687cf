/*
 * Offers one-call permission requests for four features: each public method fixes a Feature and
 * hands it, with a Context and a four-outcome callback, to requestPermission. That method first
 * looks for a live Activity. With none, it opens the app's details page in Settings and reports an
 * error. Otherwise it runs a single-feature request through the shared PermissionOrchestrator and
 * turns the result into granted, limited or denied.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

import java.util.Map;

/**
 * مساعد طلب صلاحية واحدة (مختصر)
 */
public class PermissionRequestHelper {

    /**
     * Fetched once when the class loads, so every request through this helper goes to this one
     * stored orchestrator.
     */
    private static final PermissionOrchestrator orchestrator = PermissionOrchestrator.getInstance();

    /**
     * Outcome callback for a single request. Passing null is allowed and means nothing is reported
     * back.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied(String message);
        void onLimited(String message);
        void onError(String message);
    }

    // =========================================================================
    // طلب الصلاحيات
    // =========================================================================

    public static void requestCallPermission(Context context, PermissionCallback callback) {
        requestPermission(context, Feature.CALL_HELP, callback);
    }

    public static void requestLocationPermission(Context context, PermissionCallback callback) {
        requestPermission(context, Feature.LOCATION_ASSISTANT, callback);
    }

    public static void requestCameraPermission(Context context, PermissionCallback callback) {
        requestPermission(context, Feature.CAMERA_ASSISTANT, callback);
    }

    public static void requestAccessibilityPermission(Context context, PermissionCallback callback) {
        requestPermission(context, Feature.ACCESSIBILITY_SERVICE, callback);
    }

    // =========================================================================
    // الطلب العام
    // =========================================================================

    private static void requestPermission(Context context, Feature feature, PermissionCallback callback) {
        // A null result means neither the given context nor TtsSettingsActivity is a live
        // Activity. In that case no prompt is shown and the user is sent to app settings instead.
        Activity activity = getActivity(context);

        if (activity == null) {
            openAppSettings(context);
            if (callback != null) {
                callback.onError(PublicVals.getString(R.string.PermissionRequestHelper_enable_in_settings));
            }
            return;
        }

        // The anonymous callback leaves the progress and session-completion events empty; only the
        // per-feature result and orchestrator errors reach the caller.
        orchestrator.requestSingle(activity, feature, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                if (callback == null) return;

                // canProceed is tested before isLimited, so a result with both flags set counts as
                // granted. A result with neither flag set is reported as denied, with the
                // orchestrator's message.
                if (result.canProceed) {
                    callback.onGranted();           // ✅ مكتملة
                } else if (result.isLimited) {
                    callback.onLimited(result.message);  // ⚠️ محدودة
                } else {
                    callback.onDenied(result.message);   // ❌ مرفوضة
                }
            }

            @Override
            public void onProgress(Feature f, int current, int total) {}

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> results) {}

            @Override
            public void onError(String message) {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    // =========================================================================
    // مساعدات
    // =========================================================================

    private static Activity getActivity(Context context) {
        // Prefers the passed context when it is an Activity that is neither finishing nor
        // destroyed. Next it tries whatever TtsSettingsActivity.getInstance returns, under the
        // same test, and otherwise returns null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }

        Activity instance = TtsSettingsActivity.getInstance();
        if (instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
            return instance;
        }

        return null;
    }

    private static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the context may be an application or service context
            // rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            // If the settings screen cannot be started, the voice variant of the settings message
            // is passed to SayToQueue instead.
            CGataTextToSpeech.SayToQueue(context, PublicVals.getString(R.string.PermissionRequestHelper_enable_in_settings_voice));
        }
    }
}
