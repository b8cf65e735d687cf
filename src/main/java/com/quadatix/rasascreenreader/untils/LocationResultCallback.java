package com.quadatix.rasascreenreader.untils;

import android.location.Location;

import u3.e_2;

/**
 * c always forwards the value cast to Location. mode only affects failures: 0 calls
 * onLocationError and any other value calls onLocationFailure.
 */
public final class LocationResultCallback implements u3.d_2, e_2 {
    public final LocationUtils.LocationResult result;
    public final int mode;

    public LocationResultCallback(LocationUtils.LocationResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void c(Object value) {
        LocationUtils.onLocationResult(this.result, (Location) value);
    }

    @Override
    public final void z(Exception e) {
        int mode = this.mode;
        LocationUtils.LocationResult locationResult = this.result;
        switch (mode) {
            case 0:
                LocationUtils.onLocationError(locationResult, e);
                break;
            default:
                LocationUtils.onLocationFailure(locationResult, e);
                break;
        }
    }
}
