/*
 * Makes sure a Feature's permissions are granted, requesting them through PermissionManager. For
 * features that need a system settings change, it shows a guide dialog whose settings button opens
 * the matching screen via onSettingsGuideClick. Two static maps link a request to its outcome:
 * registerRequest stores the feature under its request code and the success callback under the
 * feature. handlePermissionsResult later takes both out, re-checks the feature and runs the
 * callback only if it is now granted.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.eye1.face.MultiActionDialogClickListener;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {

    /**
     * Maps each request code to its feature while the request awaits a result; the entry is
     * removed by the first matching result.
     */
    private static final Map<Integer, Feature> pendingRequests = new HashMap<>();
    /**
     * Holds one callback per feature: a later registration for the same feature replaces it, while
     * a null callback leaves any earlier one in place.
     */
    private static final Map<Feature, Runnable> successCallbacks = new HashMap<>();

    public static void ensure(Activity activity, Feature f) {
        ensure(activity, f, null);
    }

    public static void ensure(Activity activity, Feature f, Runnable onSuccess) {
        PermissionManager manager = new PermissionManager(activity);

        // If the feature is already granted, the callback runs at once on this thread and no
        // request or dialog follows.
        if (manager.isGranted(f)) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        // Example: CALL_HELP has ordinal 2, giving request code 1002; reordering the Feature
        // constants changes every code.
        int requestCode = f.ordinal() + 1000;
        PermissionType type = PermissionRegistry.get(f).type;
        // Features needing a settings change hand manager.request a runnable that shows the
        // settings guide; the others hand it null.
        if (type == PermissionType.RUNTIME_AND_SETTINGS ||
                type == PermissionType.SETTINGS_ONLY) {
            manager.request(f, requestCode,
                    () -> runGuideToSettings(activity, f, onSuccess));
        } else {
            manager.request(f, requestCode, null);
        }
    }

    public static void onSettingsGuideClick(Feature feature, Activity ctx, DialogInterface dialog, int which) {
        openFeatureSettings(feature,ctx, dialog, which);
    }

    public static void guideToSettings(Activity activity, Feature f, Runnable onSuccess) {
        runGuideToSettings(activity, f, onSuccess);
    }

    public static void handlePermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // Removing first means a repeated result for the same code is ignored, and codes that were
        // never registered return here.
        Feature feature = pendingRequests.remove(requestCode);

        if (feature == null) {
            return;
        }

        PermissionManager manager = new PermissionManager(activity);
        // Success is judged by a fresh isGranted check rather than by grantResults.
        if (manager.isGranted(feature)) {
            Runnable callback = successCallbacks.remove(feature);
            if (callback != null) {
                callback.run();
            }
        } else {
            // On denial the callback is discarded, so a later grant will not run it.
            successCallbacks.remove(feature);
        }
    }

    private static void runGuideToSettings(Activity activity, Feature f, Runnable onSuccess) {
        showSettingsGuide(activity, f, onSuccess);
    }

    private static void openFeatureSettings(Feature f,Activity ctx, DialogInterface dialog, int which) {
        // Only these three features have their own screen; every other feature falls back to
        // openAppSettings.
        switch (f) {
            case NOTIFICATION_READER:
                SettingsNavigator.openNotificationAccess(ctx);
                break;
            case DRAW_OVER_OTHER_APPS:
                SettingsNavigator.openOverlaySettings(ctx);
                break;
            case ACCESSIBILITY_SERVICE:
                SettingsNavigator.openAccessibility(ctx);
                break;
            default:
                SettingsNavigator.openAppSettings(ctx);
                break;
        }
    }

    public static void registerRequest(int requestCode, Feature feature, Runnable onSuccess) {
        pendingRequests.put(requestCode, feature);
        if (onSuccess != null) {
            successCallbacks.put(feature, onSuccess);
        }
    }

    private static void showSettingsGuide(Activity activity, Feature f, Runnable onSuccess) {
        String title = "";
        String message = "";

        switch (f) {
            case NOTIFICATION_READER:
                title = PublicVals.getString(R.string.PermissionHelper_notification_title);
                message = PublicVals.getString(R.string.PermissionHelper_notification_message);
                break;
            case DRAW_OVER_OTHER_APPS:
                title = PublicVals.getString(R.string.PermissionHelper_overlay_title);
                message = PublicVals.getString(R.string.PermissionHelper_overlay_message);
                break;
            case ACCESSIBILITY_SERVICE:
                title = PublicVals.getString(R.string.PermissionHelper_accessibility_title);
                message = PublicVals.getString(R.string.PermissionHelper_accessibility_message);
                break;
            // Features without a guide skip the dialog entirely and count as ready, so onSuccess
            // runs immediately.
            default:
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return;
        }

        // The displayed text adds the after-enabling note, while the spoken text below uses only
        // the title and the raw message.
        String fullMessage = ai.onnxruntime.SharedHelpers.builder(message,"\n\n")
                .append(PublicVals.getString(R.string.PermissionHelper_after_enabling)).toString();

        // The dialog is not cancelable, so the user has to choose a button.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(fullMessage)
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionHelper_open_settings),
                        new MultiActionDialogClickListener(1,f,activity))
                .setNegativeButton(PublicVals.getString(R.string.PermissionHelper_later), null)
                .show();
        // Queued for speech after show(), with line breaks turned into spaces so the text is read
        // as one utterance.
        CGataTextToSpeech.SayToQueue(activity,title + ". " +message.replace("\n"," "));
    }
}
