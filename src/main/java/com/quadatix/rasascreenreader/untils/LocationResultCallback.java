/*
 * Forwards a Play services location task's outcome for one LocationResult to LocationUtils, and is
 * registered as both the success and the failure listener.
 */
package com.quadatix.rasascreenreader.untils;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * onSuccess always forwards the value cast to Location. mode only affects failures: 0 calls
 * onLocationErrorImpl and any other value calls onLocationFailureImpl.
 */
public final class LocationResultCallback implements OnFailureListener, OnSuccessListener<Object> {
    /**
     * The single target shared by both callbacks, so success and failure reach the same receiver.
     */
    public final LocationUtils.LocationResult result;
    public final int mode;

    public LocationResultCallback(LocationUtils.LocationResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onSuccess(Object value) {
        // The unchecked cast throws ClassCastException for a non-Location value, while null passes
        // through the cast unchanged.
        LocationUtils.onLocationResultImpl(this.result, (Location) value);
    }

    @Override
    public final void onFailure(Exception e) {
        int mode = this.mode;
        LocationUtils.LocationResult locationResult = this.result;
        switch (mode) {
            case 0:
                LocationUtils.onLocationErrorImpl(locationResult, e);
                break;
            default:
                LocationUtils.onLocationFailureImpl(locationResult, e);
                break;
        }
    }
}
