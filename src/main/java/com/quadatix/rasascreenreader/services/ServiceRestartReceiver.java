/*
 * Periodic health check for CoreService. A running service is told to reload its settings, a
 * stopped one is started again, and the next check is always scheduled through BootReceiver so the
 * cycle continues.
 */
package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadatix.rasascreenreader.untils.Logger;

public class ServiceRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "ServiceRestartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d(TAG, "Health check triggered");

        if (CoreService.isRunning()) {
            Logger.d(TAG, "CoreService is running \u2192 refreshing settings");
            CoreService.notifySettingsChanged(context);
        } else {
            Logger.w(TAG, "CoreService is NOT running \u2192 restarting");
            CoreService.start(context);
        }

        // Reschedule always
        BootReceiver.scheduleServiceRestart(context);
    }
}
