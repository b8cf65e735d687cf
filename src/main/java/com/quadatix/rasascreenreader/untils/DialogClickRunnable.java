/*
 * Adapts a stored Runnable into a dialog button handler, passing the clicked dialog and button
 * index through to the chosen LocationUtils negative-button implementation.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.DialogInterface;

/**
 * A dialog click listener rather than a Runnable. Mode 0 calls onLocationDialogNegativeImpl and any
 * other mode calls onAppPermissionDialogNegativeImpl.
 */
public final class DialogClickRunnable implements DialogInterface.OnClickListener {
    /**
     * Not run here; it is only handed on to the LocationUtils method on each click.
     */
    public final Runnable action;
    public final int mode;

    public DialogClickRunnable(Runnable runnable, int mode) {
        this.mode = mode;
        this.action = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        Runnable runnable = this.action;
        switch (mode) {
            case 0:
                LocationUtils.onLocationDialogNegativeImpl(runnable, dialogInterface, which);
                break;
            default:
                LocationUtils.onAppPermissionDialogNegativeImpl(runnable, dialogInterface, which);
                break;
        }
    }
}
