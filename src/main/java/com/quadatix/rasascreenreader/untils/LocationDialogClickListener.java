package com.quadatix.rasascreenreader.untils;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Mode 0 calls onLocationDialogPositiveImpl and any other mode calls
 * onAppPermissionDialogPositiveImpl.
 * The activity, the runnable, the dialog and the button index are all passed through.
 */
public final class LocationDialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Runnable action;
    public final int mode;

    public LocationDialogClickListener(Activity activity, Runnable runnable, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        Runnable runnable = this.action;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                LocationUtils.onLocationDialogPositiveImpl(activity, runnable, dialogInterface, which);
                break;
            default:
                LocationUtils.onAppPermissionDialogPositiveImpl(activity, runnable, dialogInterface, which);
                break;
        }
    }
}
