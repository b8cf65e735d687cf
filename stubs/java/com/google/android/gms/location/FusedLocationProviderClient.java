// Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Play services
// location, which needs Play services at run time (not there off a phone). It fuses nothing: it asks
// Android's LocationManager for the same answers, through the served Play services Tasks API.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            source.setResult(newestFix(Long.MAX_VALUE));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * A last-known fix no older than the request's maximum age, else one fresh fix from the
     * provider that suits the priority; null when no provider is enabled.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location recent = newestFix(request.getMaxUpdateAgeMillis());
            String provider = providerFor(request.getPriority());
            if (recent != null || provider == null) {
                source.setResult(recent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal signal = new CancellationSignal();
                if (token != null) {
                    token.onCanceledRequested(signal::cancel);
                }
                locationManager.getCurrentLocation(provider, signal, context.getMainExecutor(), source::trySetResult);
            } else {
                locationManager.requestSingleUpdate(provider, source::trySetResult, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    private String providerFor(int priority) {
        String[] order = priority == Priority.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String provider : order) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    private Location newestFix(long maxAgeMillis) {
        Location newest = null;
        long now = SystemClock.elapsedRealtimeNanos();
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (now - fix.getElapsedRealtimeNanos()) / 1_000_000L <= maxAgeMillis
                    && (newest == null || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = fix;
            }
        }
        return newest;
    }
}
