/*
 * Runs one of two InternetUtils connectivity-manager loaders when posted, giving each the captured
 * context.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Mode 0 calls loadConnectivityManagerOld and any other mode calls loadConnectivityManager. Both
 * receive the same array reference that was passed in.
 */
public final class ConnectivityRunnable implements Runnable {
    public final Context context;
    /**
     * Held by reference, so anything the loader stores in this array is visible to every holder of
     * the same array once run returns.
     */
    public final ConnectivityManager[] managers;
    public final int mode;

    public ConnectivityRunnable(ConnectivityManager[] managers, Context context, int mode) {
        this.mode = mode;
        this.managers = managers;
        this.context = context;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Context context = this.context;
        ConnectivityManager[] managers = this.managers;
        switch (mode) {
            case 0:
                InternetUtils.loadConnectivityManagerOld(managers, context);
                break;
            default:
                InternetUtils.loadConnectivityManager(managers, context);
                break;
        }
    }
}
