/*
 * Restarts CoreService from a broadcast. Any broadcast received while CoreService is not running
 * starts it at once. When it is running, only RESTART_ACTION continues: the restart is posted to
 * the main looper after one second, and goAsync keeps the broadcast alive until restartCoreService
 * finishes it.
 */
package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quadatix.rasascreenreader.untils.Logger;

public class CoreServiceWatchdog extends BroadcastReceiver {

    private static final String TAG = "CoreServiceWatchdog";
    public static final String RESTART_ACTION =
            "com.quadatix.rasascreenreader.RESTART_CORE_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checked before the action filter, so any intent this receiver gets starts a stopped
        // CoreService immediately.
        if (!CoreService.isRunning()) {
            Logger.w(TAG, "Restarting CoreService");
            CoreService.start(context);
            return;
        }

        if (intent == null || !RESTART_ACTION.equals(intent.getAction()))
            return;

        Logger.w(TAG, "CoreService killed → restarting via Watchdog...");

        // goAsync lets onReceive return while the delayed restart waits; the PendingResult must
        // then be finished, which restartCoreService does in finally.
        final PendingResult pendingResult = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            restartCoreService(context, pendingResult);
        }, 1000);

    }

    /**
     * Executes restart logic inside delayed handler.
     * Finishes the PendingResult when done.
     */
    private static void restartCoreService(Context context,
                                    PendingResult pendingResult) {
        try {

            CoreService.start(context);

            Logger.i(TAG, "CoreService restarted by Watchdog ✓");

        } catch (Exception e) {
            Logger.e(TAG, "Watchdog restart failed", e);
        } finally {
            pendingResult.finish();
        }
    }

    public static void sendRestartBroadcast(Context context) {
        try {
            Intent restartIntent = new Intent(RESTART_ACTION);
            // Restricts delivery to receivers in this app's own package.
            restartIntent.setPackage(context.getPackageName());
            context.sendBroadcast(restartIntent);
            Logger.d(TAG, "Watchdog broadcast sent");
        }catch (Exception e){
            Logger.e(TAG, "sendRestartBroadcast failed", e);
        }

    }
}
