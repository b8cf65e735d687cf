/*
 * Serves two unrelated dialog actions through one listener; the untyped target and extra are cast
 * according to kind.
 */
package com.quadatix.rasascreenreader.eye1.face;

import android.app.Activity;
import android.content.DialogInterface;

import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelper;

public final class MultiActionDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public MultiActionDialogClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Target must be a FaceEnrollActivity and extra a String, or the click throws
            // ClassCastException.
            case 0:
                ((FaceEnrollActivity) target).runDelete((String) extra, dialog, which);
                break;
            default:
                // Any other kind needs a Feature target and an Activity extra, forwarded with the
                // dialog and button index.
                PermissionHelper.onSettingsGuideClick((Feature) target, (Activity) extra, dialog, which);
                break;
        }
    }
}
