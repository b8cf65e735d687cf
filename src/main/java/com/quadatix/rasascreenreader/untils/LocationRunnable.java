/*
 * Lets either a location-services prompt or an app location-permission alert for a context be
 * queued as a Runnable.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;

/**
 * Mode 0 calls showLocationDialogImpl and any other mode calls showAppLocationPermissionAlert. The
 * stored runnable is passed to either call unchanged.
 */
public final class LocationRunnable implements Runnable {
    public final Context context;
    /**
     * Not run here; it is only passed on to whichever prompt method is chosen.
     */
    public final Runnable action;
    public final int mode;

    public LocationRunnable(Context context, Runnable runnable, int mode) {
        this.mode = mode;
        this.context = context;
        this.action = runnable;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Runnable runnable = this.action;
        Context context = this.context;
        switch (mode) {
            case 0:
                LocationUtils.showLocationDialogImpl(context, runnable);
                break;
            default:
                LocationUtils.showAppLocationPermissionAlert(context, runnable);
                break;
        }
    }
}
