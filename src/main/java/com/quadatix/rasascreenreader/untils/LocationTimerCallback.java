package com.quadatix.rasascreenreader.untils;

import android.location.Location;

import r3.b_2;

import u3.e_2;

/**
 * Serves two roles with untyped fields. For c, result must be a LocationResult and callback a b_2.
 * For onTimer, result must be a TTimer and callback an OnTimerListener.
 */
public final class LocationTimerCallback implements e_2, TTimer.OnTimerListener {
    public final Object result;
    public final Object callback;

    public LocationTimerCallback(Object result, Object callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void c(Object value) {
        LocationUtils.onLastLocationComplete((LocationUtils.LocationResult) this.result, (b_2) this.callback, (Location) value);
    }

    @Override
    public final void onTimer() {
        TTimer.runOnceAndStop((TTimer) this.result, (TTimer.OnTimerListener) this.callback);
    }
}
