/*
 * Runs the voice engine inside a foreground service and keeps it alive. onCreate shows an ongoing
 * notification, creates the engine and starts a main-thread watchdog that recreates the engine
 * every 2000 ms if it is missing or not alive. Static fields hold the single live instance and a
 * user-stop flag; stop sets the flag, and start refuses to launch again until resetUserStopFlag
 * clears it. Engine status strings come back through dispatchEngineStatus and replace the
 * notification text. onDestroy stops the watchdog before destroying the engine.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.assistant.VoiceEngine;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * Foreground service that hosts the VoiceEngine and restarts it through a watchdog when it dies.
 */
public class VoiceService extends Service {

    private static final String TAG = "VoiceService";
    private static final String CHANNEL_ID = "voice_service_channel";
    private static final int NOTIFICATION_ID = 5001;

    /**
     * Set in onCreate and cleared in onDestroy. The static accessors read it, so they return null
     * or do nothing while no service exists.
     */
    private static VoiceService instance;

    private VoiceEngine voiceEngine;

    /**
     * Static, so it outlives a single service instance. Set by stop and by a USER_STOP start
     * command; cleared only by resetUserStopFlag.
     */
    private static boolean isUserStopped;
    private Handler watchdogHandler;
    private Runnable watchdogRunnable;
    /**
     * Prevents a second watchdog loop, and lets a runnable that is already posted exit once
     * stopWatchdog clears it.
     */
    private boolean isWatchdogRunning = false;

    // ---------------- public API ----------------

    public static void start(Context context) {
        if (isUserStopped) {
            Logger.d(TAG, "User stopped voice service, not restarting");
            return;
        }
        Intent i = new Intent(context, VoiceService.class);
        // startForegroundService requires the service to call startForeground soon after, which
        // onCreate does before starting the engine.
        context.startForegroundService(i);
    }

    public static void stop(Context context) {
        isUserStopped = true; // mark user intent

        Intent intent = new Intent(context, VoiceService.class);
        // Marks the intent as a user stop; onStartCommand checks the same extra.
        intent.putExtra("USER_STOP", true);
        context.stopService(intent);
    }
    
    public static void resetUserStopFlag() {
        isUserStopped = false; // allow start again
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static VoiceService getInstance() {
        return instance;
    }

    public static VoiceEngine getVoiceEngine() {
        // Returns null when no service exists, or briefly during a restart after the old engine
        // has been cleared.
        return instance != null ? instance.voiceEngine : null;
    }

    public static void reloadGrammar() {
        if (instance != null && instance.voiceEngine != null) {
            instance.voiceEngine.reloadGrammar();
        }
    }

    // ---------------- lifecycle ----------------

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before startForeground and the engine start, so the static accessors already see the
        // instance while the engine is being created.
        instance = this;

        Logger.i(TAG, "VoiceService onCreate");

        createNotificationChannel();
        // The channel is created first because the notification names CHANNEL_ID.
        startForeground(
                NOTIFICATION_ID,
                buildNotification(PublicVals.getString(R.string.VoiceService_starting))
        );

        startVoiceEngine();
        startWatchdog();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command carrying USER_STOP sets the flag and ends the service. START_NOT_STICKY
        // keeps the system from recreating it.
        if (intent != null && intent.getBooleanExtra("USER_STOP", false)) {
            
            isUserStopped = true;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any other start revives a dead or missing engine. START_STICKY asks the system to
        // recreate the service after its process is killed; in that case the intent arrives as
        // null and skips the USER_STOP check.
        if (voiceEngine == null || !voiceEngine.isAlive()) {
            restartVoiceEngine();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "VoiceService onDestroy");

        // The watchdog stops first so its runnable cannot recreate the engine while it is being
        // destroyed.
        stopWatchdog();

        if (voiceEngine != null) {
            voiceEngine.destroy();
            voiceEngine = null;
        }
        instance = null;
        super.onDestroy();
    }

    // ---------------- watchdog ----------------

    private void startWatchdog() {
        if (isWatchdogRunning) return;
        
        // Uses the main looper, so checks and restarts run on the same thread as the lifecycle
        // callbacks.
        watchdogHandler = new Handler(Looper.getMainLooper());

        watchdogRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isWatchdogRunning) return;

                if (voiceEngine == null || !voiceEngine.isAlive()) {
                    Logger.w(TAG, PublicVals.getString(R.string.VoiceService_watchdog_dead));
                    restartVoiceEngine();
                } else {
                    Logger.v(TAG, PublicVals.getString(R.string.VoiceService_watchdog_alive));
                }

                // Reposts itself, giving one check every 2000 ms until stopWatchdog clears the
                // flag and removes the pending callback.
                watchdogHandler.postDelayed(this, 2000);
            }
        };
        isWatchdogRunning = true;
        watchdogHandler.postDelayed(watchdogRunnable, 2000);

        Logger.i(TAG, "Watchdog started");
    }

    private void stopWatchdog() {
        isWatchdogRunning = false;
        if (watchdogHandler != null && watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
        }
        watchdogHandler = null;
        watchdogRunnable = null;
        Logger.i(TAG, "Watchdog stopped");
    }

    /**
     * Entry point for engine status, used by the lambda passed to VoiceEngine in startVoiceEngine.
     * service must be non-null.
     */
    public static void dispatchEngineStatus(VoiceService service, String status) {
        service.handleEngineStatus(status);
        
    }

    private void handleEngineStatus(String status) {
        updateNotification(status);
        Logger.d(TAG, "VoiceEngine status: " + status);
    }

    private void startVoiceEngine() {
        // Returns early when an alive engine already exists.
        if (voiceEngine != null && voiceEngine.isAlive()) {
            Logger.d(TAG, "VoiceEngine already running");
            return;
        }

        Logger.d(TAG, "Starting VoiceEngine...");
        // The status handler routes through dispatchEngineStatus, so each status string becomes
        // the notification text.
        voiceEngine = new VoiceEngine(
                this,
                status -> dispatchEngineStatus(this, status)   // status handler
        );
        voiceEngine.start();
    }

    private void restartVoiceEngine() {
        Logger.w(TAG, "Restarting VoiceEngine...");
        // The old engine is destroyed and nulled first, so startVoiceEngine always builds a new
        // one.
        if (voiceEngine != null) {
            voiceEngine.destroy();
            voiceEngine = null;
        }
        startVoiceEngine();
    }

    // ---------------- notification ----------------

    private void createNotificationChannel() {
        // Low importance keeps the ongoing notification quiet. Calling this again with the same
        // CHANNEL_ID updates the existing channel instead of adding one.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                PublicVals.getString(R.string.VoiceService_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(PublicVals.getString(R.string.VoiceService_channel_desc));
        channel.setShowBadge(false);

        NotificationManager nm =
                getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String content) {
        // Tapping the notification opens FirstpageActivity in a fresh task, clearing any existing
        // task.
        Intent openIntent = new Intent(this, FirstpageActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // FLAG_IMMUTABLE stops receivers from changing the wrapped intent.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(this, CHANNEL_ID);

        b.setContentTitle(PublicVals.getNotifAppName());
        b.setContentText(content);                // VoiceEngine status
        b.setSmallIcon(R.drawable.ic_assistant);
        b.setContentIntent(pi);
        b.setPriority(NotificationCompat.PRIORITY_LOW);
        b.setOngoing(true);

        return b.build();
    }

    private void updateNotification(String content) {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting again with NOTIFICATION_ID replaces the foreground notification in place.
            nm.notify(NOTIFICATION_ID, buildNotification(content));
        }
    }
}
