package com.quadatix.rasascreenreader.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;

import com.quadatix.rasascreenreader.untils.Logger;

/**
 * BootReceiver / Service Auto-Recovery System
 *
 * It performs the following tasks:
 * 1. Automatic start of CoreService after device reboot.
 * 2. Scheduling a periodic health check alarm using AlarmManager.
 * 3. Handling app updates (ACTION_MY_PACKAGE_REPLACED).
 * 4. Checking the boot permission before starting.
**/
public class  BootReceiver  extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	/*=========================================================
	 * Private Methods
	 *=========================================================*/

	/**
	 * Check the RECEIVE_BOOT_COMPLETED permission.
	 *
	 * @return true if the permission is granted.
	 */
	private boolean hasBootPermission(Context ctx) {
		// Returns false if the manifest lacks the permission, and onReceive then stops.
		return ctx.checkCallingOrSelfPermission(
				android.Manifest.permission.RECEIVE_BOOT_COMPLETED
		) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Run CoreService as a Foreground Service.
	 */
	private static void startForegroundCoreService(Context ctx) {
		Intent svc = new Intent(ctx, CoreService.class);
		svc.putExtra("FROM_BOOT", true);// Specify that it has an auto start.
		// A service started this way must call startForeground shortly after it starts, or the
		// system stops it.
		ctx.startForegroundService(svc);
	}

	/*=========================================================
	 * Public Methods
	 *=========================================================*/

	/**
	 * Schedules a health check alarm that fires ServiceRestartReceiver
	 * 30 minutes from now.
	 */
	private static final long RESTART_INTERVAL = 30 * 60 * 1000;// 30 دقیقه به میلی‌ثانیه
	/**
	 * The same request code and target give the same PendingIntent, so cancel removes any earlier
	 * alarm and only one stays pending. It fires once, 1,800,000 ms later in elapsed time since
	 * boot (sleep included), and may wake the device even when idle. It repeats only if this is
	 * called again.
	 */
	public static void scheduleServiceRestart(Context ctx) {
		Logger.d(TAG, "Scheduling health check alarm");

		AlarmManager alarm = (AlarmManager)
				ctx.getSystemService(Context.ALARM_SERVICE);
		if (alarm == null) return;

		// BroadcastReceiver to run the service
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
						new Intent(ctx, ServiceRestartReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT |
								PendingIntent.FLAG_IMMUTABLE);
		// Cancel the previous Alarm to avoid duplication
		alarm.cancel(pi);

		// Schedule the next run
		alarm.setExactAndAllowWhileIdle(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + RESTART_INTERVAL,
				pi
		);

		Logger.d(TAG, "Health check alarm scheduled ✓");
	}

	/**
	 * Requesting a NotificationListenerService rebind
	 * to keep NotificationReaderService available in the system.
	 */
	private void triggerNotificationService(Context ctx) {
		try {
			NotificationListenerService.requestRebind(
					new ComponentName(ctx, NotificationReaderService.class)
			);
			Logger.d(TAG, "NotificationReaderService rebind requested ✓");
		} catch (Exception e) {
			Logger.e(TAG, "triggerNotificationService failed", e);
		}
	}

	/*=========================================================
	 * Receiver
	 *=========================================================*/
	private static boolean isAlreadyProcessed = false;
	/**
	 * Entry point for boot and package-replaced broadcasts.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent == null || intent.getAction() == null) return;

		String action = intent.getAction();

		// Check if this is a system boot-up broadcast.
		if (   !Intent.ACTION_BOOT_COMPLETED.equals(action)
				&& !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
				&& !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;

		// Check for required boot permission
		if (!hasBootPermission(ctx)) {
			Logger.e(TAG, "RECEIVE_BOOT_COMPLETED permission not granted");
			return;
		}

		// Static, so it lasts for the life of the process. When several boot actions arrive, only
		// the first accepted one starts the service, and a new process resets the flag.
		if (isAlreadyProcessed) {
			Logger.d(TAG, "Already processed, skipping...");
			return;
		}
		isAlreadyProcessed = true;
		Logger.d(TAG, "Received: " + action);

		// Start CoreService and the health check alarm after a 10-second delay.
		final Handler h = new Handler(Looper.getMainLooper());
		// The broadcast stays open until then, so the system keeps the process alive for it.
		final PendingResult pending = goAsync();
		// Runs 10,000 ms later on the main thread, after onReceive has returned.
		h.postDelayed(() -> {
			startForegroundCoreService(ctx);
			scheduleServiceRestart(ctx);
			pending.finish();
		}, 10_000);
	}


}
