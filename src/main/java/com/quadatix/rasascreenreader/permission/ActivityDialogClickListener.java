/*
 * Adapts one dialog-button click to one of four static handlers, picked by an integer action fixed
 * at construction, and passes them the captured activity along with the dialog and button index.
 */
package com.quadatix.rasascreenreader.permission;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public ActivityDialogClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Codes 0 to 2 are matched exactly. Any other value falls to the default branch, including
        // the 3 that PermissionResultHandler's notification dialog passes.
        switch (this.action) {
            case 0:
                NotificationPermissionUtils.onEnableDialogClick(this.activity, dialog, which);
                break;
            case 1:
                PermissionDialogs.onOpenSettingsClick(this.activity, dialog, which);
                break;
            case 2:
                PermissionResultHandler.onAccessibilityEnableClicked(this.activity, dialog, which);
                break;
            default:
                PermissionResultHandler.onNotificationEnableClicked(this.activity, dialog, which);
                break;
        }
    }
}
