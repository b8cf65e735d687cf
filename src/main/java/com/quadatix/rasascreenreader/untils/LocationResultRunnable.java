/*
 * Lets one of five LocationUtils location requests for a context and LocationResult be posted as a
 * Runnable and run later. mode picks the variant, and every value outside 0 to 3 falls through to
 * requestCurrentLocationImpl.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;

public final class LocationResultRunnable implements Runnable {
    public final Context context;
    public final LocationUtils.LocationResult result;
    public final int mode;

    public LocationResultRunnable(Context context, LocationUtils.LocationResult result, int mode) {
        this.mode = mode;
        this.context = context;
        this.result = result;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        LocationUtils.LocationResult locationResult = this.result;
        Context context = this.context;
        // Every branch receives the same context and result, so whichever variant runs reports to
        // the LocationResult instance this runnable was built with.
        switch (mode) {
            case 0:
                LocationUtils.getCurrentLocationSilentlyImpl(context, locationResult);
                break;
            case 1:
                LocationUtils.getCurrentLocationQuietlyImpl(context, locationResult);
                break;
            case 2:
                LocationUtils.retryCurrentLocationDelayedImpl(context, locationResult);
                break;
            case 3:
                LocationUtils.retryCurrentLocationLaterImpl(context, locationResult);
                break;
            default:
                LocationUtils.requestCurrentLocationImpl(context, locationResult);
                break;
        }
    }
}
