/*
 * Checks and asks for notification-listener access, which the user grants on a system settings
 * screen rather than through a runtime prompt. isGranted reads the list of enabled listener
 * packages. showEnableDialog explains the need and offers a settings button, and
 * onEnableDialogClick is the click entry that opens the listener settings screen.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.util.Set;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPermissionUtils {
    public static void onEnableDialogClick(Activity ctx, DialogInterface dialog, int which) {
        openNotificationListenerSettings(ctx,dialog, which);
    }

    public static boolean isGranted(Context ctx) {
        // Access counts as granted only when this app's own package name appears among the enabled
        // notification listeners.
        Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(ctx);
        return listeners.contains(ctx.getPackageName());
    }

    private static void openNotificationListenerSettings(Activity ctx, DialogInterface dialog, int which) {
        // dialog and which are not read, and the intent carries no package data.
        ctx.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    public static void showEnableDialog(Activity ctx) {
        // The cancel button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(ctx)
                .setTitle(PublicVals.getString(R.string.NotificationPermissionUtils_title))
                .setMessage(PublicVals.getString(R.string.NotificationPermissionUtils_message))
                .setPositiveButton(PublicVals.getString(R.string.NotificationPermissionUtils_go_to_settings),
                        new ActivityDialogClickListener(ctx, 0))
                .setNegativeButton(PublicVals.
                        getString(R.string.NotificationPermissionUtils_cancel), null)
                .show();
    }
}
