/*
 * Checks whether a Feature's permission needs are met and takes the user through getting them.
 * Each check looks the feature up in PermissionRegistry, tests every runtime permission with
 * ContextCompat.checkSelfPermission and, for settings-based types, asks PermissionStatusChecker.
 * request speaks the rule's ttsMessage and shows a non-cancelable explanation dialog. On Continue
 * it either opens the matching screen through SettingsNavigator, or registers the request with
 * PermissionHelper and asks the system for the runtime permissions. Dialogs and settings screens
 * need the Activity constructor; isGranted reads only gContext, so it also works from the Context
 * constructor.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.dialogs.ConfirmDialogListener;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

import androidx.core.app.ActivityCompat;

public class PermissionManager {

    /**
     * Set only by the Activity constructor and null otherwise. request and openSettings test for
     * null; the other methods that read it need an instance built from an Activity.
     */
    private final Activity gActivity;
    /**
     * Holds the Activity itself or the application context. isGranted reads only this field, so it
     * works with either constructor.
     */
    private final Context gContext;

    public PermissionManager(Activity context) {
        this.gActivity = context;
        this.gContext = context;
    }

    /**
     * Stores the application context instead of the Context passed in, so that Context is not kept
     * by this object.
     */
    public PermissionManager(Context context) {
        // No activity available: dialogs and settings screens cannot be shown
        this.gContext = context.getApplicationContext();
        this.gActivity = null;
    }

    /**
     * A SETTINGS_ONLY feature always reports false here, whatever the system setting is. Any other
     * feature reports true when checkSelfPermission returns 0 for every runtime permission, and an
     * empty permission list also gives true. This method reads gActivity.
     */
    public boolean isGranted1(Feature feature) {
        PermissionRule permissionRule = PermissionRegistry.get(feature);

        if (permissionRule.type == PermissionType.SETTINGS_ONLY) {
            return false;
        }
        for (String permission : permissionRule.runtimePermissions) {
            if (ContextCompat.checkSelfPermission(gActivity, permission) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks runtime permissions and, where needed, the matching system setting.
     */
    public boolean isGranted(Feature feature) {
        PermissionRule permissionRule = PermissionRegistry.get(feature);

        // Runtime permissions are checked first, and one ungranted permission returns false before
        // any settings state is read. The value 0 is PackageManager.PERMISSION_GRANTED.
        for (String permission : permissionRule.runtimePermissions) {
            if (ContextCompat.checkSelfPermission(gContext, permission) != 0) {
                return false;
            }
        }
        PermissionType permissionType = permissionRule.type;

        // Only three features have a settings check. Any other SETTINGS_ONLY or
        // RUNTIME_AND_SETTINGS feature falls through to true once its runtime permissions pass.
        // Example: a SETTINGS_ONLY ACCESSIBILITY_SERVICE rule with no runtime permissions skips
        // the loop and returns isAccessibilityEnabled.
        if (permissionType == PermissionType.SETTINGS_ONLY || permissionType == PermissionType.RUNTIME_AND_SETTINGS) {

            if (feature == Feature.ACCESSIBILITY_SERVICE) {
                return PermissionStatusChecker.isAccessibilityEnabled(gContext);
            }
            if (feature == Feature.NOTIFICATION_READER) {
                return PermissionStatusChecker.isNotificationListenerEnabled(gContext);
            }
            if (feature == Feature.DRAW_OVER_OTHER_APPS) {
                return PermissionStatusChecker.isOverlayGranted(gContext);
            }
        }
        return true;
    }

    /**
     * Follows the same steps as isGranted but reads gActivity and has no overlay case. As a
     * result, DRAW_OVER_OTHER_APPS passes here on its runtime permissions alone.
     */
    public boolean isGranted2(Feature feature) {
        PermissionRule permissionRule = PermissionRegistry.get(feature);
        gActivity.getPackageName();

        for (String permission : permissionRule.runtimePermissions) {
            if (ContextCompat.checkSelfPermission(gActivity, permission) != 0) {
                return false;
            }
        }
        PermissionType permissionType = permissionRule.type;

        if (permissionType == PermissionType.SETTINGS_ONLY || permissionType == PermissionType.RUNTIME_AND_SETTINGS) {

            if (feature == Feature.ACCESSIBILITY_SERVICE) {
                return PermissionStatusChecker.isAccessibilityEnabled(gActivity);
            }
            if (feature == Feature.NOTIFICATION_READER) {
                return PermissionStatusChecker.isNotificationListenerEnabled(gActivity);
            }
        }
        return true;
    }

    /**
     * Shows an explanation dialog, then opens settings or requests the runtime permissions.
     */
    public void request(Feature feature, int requestCode, final Runnable onComplete) {

        // Without an activity no dialog can be shown. The user gets a popup instead, and
        // onComplete is not run.
        if (gActivity==null){
            Utils.ShowMessagePopup(PublicVals.getString(R.string.PermissionManager_error_permission),true);
            return;
        }
        final PermissionRule permissionRule = PermissionRegistry.get(feature);

        // Speak first.
        CGataTextToSpeech.SayToQueue(gActivity,permissionRule.ttsMessage);

        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // only the two buttons end it. The Cancel path does not run onComplete.
        new AlertDialog.Builder(gActivity)
                .setTitle(permissionRule.title)
                .setMessage(permissionRule.description)
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionManager_continue), (dialog, which) -> {

                    // For settings screens, onComplete runs as soon as the screen is launched, not
                    // when the user comes back. The caller has to wait for its own return signal.
                    if (permissionRule.type == PermissionType.SETTINGS_ONLY) {
                        openSettings(feature);
                        if (onComplete != null) onComplete.run();
                    } else {
                        // Registered before requestPermissions so the result that later arrives
                        // under requestCode can be matched to this feature and its onComplete.
                        PermissionHelper.registerRequest(requestCode, feature, onComplete);
                        ActivityCompat.requestPermissions(gActivity,permissionRule.runtimePermissions, requestCode);
                    }
                })
                .setNegativeButton(PublicVals.getString(R.string.PermissionManager_cancel), new ConfirmDialogListener(7))
                .show();
    }
    /**
     * Shows the same dialog as request but has no null check and no onComplete. Continue goes to a
     * ManagerDialogClickListener given mode 0, and Cancel only closes the dialog.
     */
    public void request1(Feature feature, int requestCode) {
        final PermissionRule permissionRule = PermissionRegistry.get(feature);

        // Speak first
        speak(permissionRule.ttsMessage);

        new AlertDialog.Builder(gActivity)
                .setTitle(permissionRule.title)
                .setMessage(permissionRule.description)
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionManager_continue), new ManagerDialogClickListener( this, permissionRule, feature, requestCode,0))
                .setNegativeButton(PublicVals.getString(R.string.PermissionManager_cancel), null)
                .show();
    }

    /**
     * Request permission with user-friendly flow
     */
    public void request2(Feature feature, int requestCode) {
        final PermissionRule permissionRule = PermissionRegistry.get(feature);

        // Speak first
        speak(permissionRule.ttsMessage);

        // Differs from request1 only in the last listener argument, 1.
        new AlertDialog.Builder(gActivity)
                .setTitle(permissionRule.title)
                .setMessage(permissionRule.description)
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionManager_continue), new ManagerDialogClickListener( this, permissionRule, feature, requestCode,1))
                .setNegativeButton(PublicVals.getString(R.string.PermissionManager_cancel), null)
                .show();
    }

    /**
     * Same as openSettings but with no null guard and no overlay case, so DRAW_OVER_OTHER_APPS
     * goes to openAppSettings.
     */
    private void openSettings1(Feature feature) {
        if (feature == Feature.ACCESSIBILITY_SERVICE) {
            SettingsNavigator.openAccessibility(gActivity);
        } else if (feature == Feature.NOTIFICATION_READER) {
            SettingsNavigator.openNotificationAccess(gActivity);
        } else {
            SettingsNavigator.openAppSettings(gActivity);
        }
    }

    /**
     * Picks the settings screen for the feature. Any feature without its own screen falls back to
     * openAppSettings.
     */
    private void openSettings(Feature feature) {
        if (gActivity == null) return;

        if (feature == Feature.ACCESSIBILITY_SERVICE) {
            SettingsNavigator.openAccessibility(gActivity);
        } else if (feature == Feature.NOTIFICATION_READER) {
            SettingsNavigator.openNotificationAccess(gActivity);
        } else if (feature == Feature.DRAW_OVER_OTHER_APPS) {
            SettingsNavigator.openOverlaySettings(gActivity);
        } else {
            SettingsNavigator.openAppSettings(gActivity);
        }
    }

    private void speak(String message) {
        CGataTextToSpeech.SayToQueue(gActivity, message);
    }

    /**
     * Static form of the Continue action. It runs without onComplete and without PermissionHelper
     * registration, and it never reads dialog or which.
     */
    public static void continueRequest1Dialog(PermissionManager permissionManager, PermissionRule permissionRule, Feature feature, int requestCode, DialogInterface dialog, int which) {
        if (permissionRule.type == PermissionType.SETTINGS_ONLY) {
            permissionManager.openSettings(feature);
        } else {
            ActivityCompat.requestPermissions(permissionManager.gActivity, permissionRule.runtimePermissions, requestCode);
        }
    }

    public static void continueRequest2Dialog(PermissionManager permissionManager, PermissionRule permissionRule, Feature feature, int requestCode, DialogInterface dialog, int which) {
        if (permissionRule.type == PermissionType.SETTINGS_ONLY) {
            permissionManager.openSettings(feature);
        } else {
            // The feature is stored under requestCode before the request is made, so
            // PermissionResultHandler can link the result to it.
            PermissionResultHandler.setPendingFeature(requestCode, feature);
            ActivityCompat.requestPermissions(permissionManager.gActivity, permissionRule.runtimePermissions, requestCode);
        }
    }

    /**
     * Has an empty body. Its parameters match DialogInterface.OnClickListener.onClick.
     */
    public static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

}
