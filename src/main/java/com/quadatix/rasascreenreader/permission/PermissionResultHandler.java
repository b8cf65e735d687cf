/*
 * Processes the results of Android runtime permission requests. A caller registers the feature
 * behind a request code with setPendingFeature before requesting. handle1 later takes that entry
 * back out and checks whether every permission was granted. It then shows a follow-up Settings
 * dialog, shows the go-to-Settings dialog when a permission can no longer be prompted, or calls
 * onDenied. handle makes the same checks from the request code alone, without the feature map.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;

public class PermissionResultHandler {

    /**
     * Static and shared across activities. Each entry lives from setPendingFeature until handle1
     * removes it, and registering the same code twice keeps only the later feature.
     */
    private static final Map<Integer, Feature> requestCodeToFeature = new HashMap<>();
    public static void setPendingFeature(int requestCode, Feature feature) {
        requestCodeToFeature.put(requestCode, feature);
    }
    public static void handle1(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Uses remove rather than get, so one registration serves one result. An unregistered code
        // yields a null feature, which onRuntimeGranted ignores.
        Feature feature = requestCodeToFeature.remove(requestCode);

        // An empty grantResults array means the request was interrupted or cancelled, so nothing was granted.
        if (grantResults.length == 0) { onDenied(activity, feature); return; }
        boolean granted = true;
        for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }

        // Example: grantResults {GRANTED, DENIED} fails the loop above. If the denied permission
        // gets false from shouldShowRequestPermissionRationale and is still not granted, the
        // Settings dialog appears; otherwise onDenied runs.
        if (granted) onRuntimeGranted(activity, feature);
        else if (isNeverAskAgain(activity, permissions)) PermissionDialogs.showGoToSettingsDialog(activity);
        else onDenied(activity, feature);
    }
    private static void onGranted(Activity activity, int requestCode) {

    }

    private static void onRuntimeGranted(Activity activity, Feature feature) {
        if (feature == null) return;
        // The rule is used without a null check, so the feature must have an entry in
        // PermissionRegistry.
        PermissionRule rule = PermissionRegistry.get(feature);
        if (rule.type == PermissionType.RUNTIME_AND_SETTINGS || rule.type == PermissionType.SETTINGS_ONLY) {
            if (feature == Feature.ACCESSIBILITY_SERVICE) showAccessibilityEnableDialog(activity);
            else if (feature == Feature.NOTIFICATION_READER) showNotificationEnableDialog(activity);
        }
    }

    /**
     * True as soon as any permission has shouldShowRationale false and a checkSelfPermission result
     * other than PERMISSION_GRANTED.
     */
    private static boolean isNeverAskAgain(Activity activity, String[] permissions) {
        // An empty permissions array returns false.
        for (String perm : permissions)
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm) && ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED)
                return true;
        return false;
    }

    private static void onDenied(Activity activity, Feature feature) {

    }

    private static void showAccessibilityEnableDialog(Activity activity) {
        // The dialog is not cancelable, so back or an outside tap does not dismiss it. The
        // positive button reaches onAccessibilityEnableClicked through ActivityDialogClickListener
        // action 2, and the negative button's null listener just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(PublicVals.getString(R.string.PermissionResultHandler_accessibility_title))
                .setMessage(PublicVals.getString(R.string.PermissionResultHandler_accessibility_message))
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionResultHandler_open_settings), new ActivityDialogClickListener(activity, 2))
                .setNegativeButton(PublicVals.getString(R.string.PermissionResultHandler_later), null)
                .show();
    }

    /**
     * dialog and which are unused; the click only opens the accessibility settings screen.
     */
    public static void onAccessibilityEnableClicked(Activity activity, DialogInterface dialog, int which) {
        SettingsNavigator.openAccessibility(activity);
    }

    private static void showNotificationEnableDialog(Activity activity) {
        // Same shape as the accessibility dialog. Action 3 falls into
        // ActivityDialogClickListener's default branch, which calls onNotificationEnableClicked.
        new AlertDialog.Builder(activity)
                .setTitle(PublicVals.getString(R.string.PermissionResultHandler_notification_title))
                .setMessage(PublicVals.getString(R.string.PermissionResultHandler_notification_message))
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionResultHandler_open_settings), new ActivityDialogClickListener(activity, 3))
                .setNegativeButton(PublicVals.getString(R.string.PermissionResultHandler_later), null)
                .show();
    }

    public static void onNotificationEnableClicked(Activity activity, DialogInterface dialog, int which) {
        SettingsNavigator.openNotificationAccess(activity);
    }

    public static void handle(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Unlike in handle1, an empty grantResults leaves granted true here, so that case goes to
        // onGranted.
        for (int r:grantResults) if (r != PackageManager.PERMISSION_GRANTED) { granted=false; break; }
        if (granted) onGranted(activity, requestCode);
        else {
            boolean never = false;
            for (String p:permissions) if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,p) && ContextCompat.checkSelfPermission(activity,p)!=PackageManager.PERMISSION_GRANTED){ never=true; break; }
            // When the denial is not permanent, this method does nothing further.
            if (never) PermissionDialogs.showGoToSettingsDialog(activity);
        }
    }
}
