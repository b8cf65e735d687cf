// Stand-in for com.google.android.gms.location.LocationServices of Play services location, which
// needs Play services at run time (not there off a phone).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
