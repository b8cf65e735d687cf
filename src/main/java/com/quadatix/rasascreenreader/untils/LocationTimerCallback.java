package com.quadatix.rasascreenreader.untils;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Serves two roles with untyped fields. For onSuccess, result must be a LocationResult and callback
 * a FusedLocationProviderClient.
 * For onTimer, result must be a TTimer and callback an OnTimerListener.
 */
public final class LocationTimerCallback implements OnSuccessListener<Object>, TTimer.OnTimerListener {
    public final Object result;
    public final Object callback;

    public LocationTimerCallback(Object result, Object callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object value) {
        LocationUtils.onLastLocationCompleteImpl((LocationUtils.LocationResult) this.result, (FusedLocationProviderClient) this.callback, (Location) value);
    }

    @Override
    public final void onTimer() {
        TTimer.runOnceAndStop((TTimer) this.result, (TTimer.OnTimerListener) this.callback);
    }
}
