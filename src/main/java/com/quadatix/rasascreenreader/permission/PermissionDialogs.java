/*
 * Shows a non-cancelable dialog that sends the user to this app's settings; onOpenSettingsClick is
 * the click entry that opens them through SettingsNavigator.openAppSettings.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

public class PermissionDialogs {
    public static void onOpenSettingsClick(Activity ctx, DialogInterface dialog, int which) {
        openSettingsFromDialog(ctx,dialog, which);
    }

    private static void openSettingsFromDialog(Activity ctx, DialogInterface dialog, int which) {
        // dialog and which are not read; only the activity is needed.
        SettingsNavigator.openAppSettings(ctx);
    }

    public static void showGoToSettingsDialog(Activity ctx) {
        // Back presses and outside taps cannot dismiss it, so the user must pick one of the two
        // buttons.
        new AlertDialog.Builder(ctx)
                .setTitle(PublicVals.getString(R.string.PermissionDialogs_go_to_settings_title))
                .setMessage(PublicVals.getString(R.string.PermissionDialogs_go_to_settings_message))
                .setCancelable(false)
                .setPositiveButton(PublicVals.getString(R.string.PermissionDialogs_open_settings),
                        new ActivityDialogClickListener(ctx, 1))
                .setNegativeButton(PublicVals.getString(R.string.PermissionDialogs_cancel), null)
                .show();
    }
}
