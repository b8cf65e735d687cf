/*
 * Carries the PermissionManager, rule, feature and request code of a request in progress. A dialog
 * button can then resume that request through one of two static continuation methods, passing
 * along the dialog and the button index.
 */
package com.quadatix.rasascreenreader.permission;

import android.content.DialogInterface;

public final class ManagerDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Feature feature;
    public final PermissionManager manager;
    public final int requestCode;
    public final PermissionRule rule;

    public ManagerDialogClickListener(PermissionManager manager, PermissionRule rule, Feature feature, int requestCode, int action) {
        this.action = action;
        this.manager = manager;
        this.rule = rule;
        this.feature = feature;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only action 0 selects continueRequest1Dialog; every other value selects
        // continueRequest2Dialog.
        switch (this.action) {
            case 0:
                PermissionManager.continueRequest1Dialog(this.manager, this.rule, this.feature, this.requestCode, dialog, which);
                break;
            default:
                PermissionManager.continueRequest2Dialog(this.manager, this.rule, this.feature, this.requestCode, dialog, which);
                break;
        }
    }
}
