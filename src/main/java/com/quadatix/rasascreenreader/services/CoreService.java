/*
 * Runs as a sticky foreground service that owns the app's background features. On creation it
 * posts its own notification, then starts the shake detector, the battery and connectivity
 * listeners, the voice and speech services, the notification reader, the call, SMS and package
 * receivers and the timed announcements, according to the stored settings. Three main-thread loops
 * run after that: a 30-second health check that restarts the voice service, listeners and
 * receivers when it finds them stopped, a license check at random intervals, and a storage check
 * every 30 minutes. Other code calls notifySettingsChanged so that applySettings starts or stops
 * each part to match the settings, limited by a cooldown. The static instance, set in onCreate and
 * cleared in onDestroy, lets callers and delayed tasks tell whether this service is alive; on
 * destroy or task removal it asks to be restarted.
 */
package com.quadatix.rasascreenreader.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.assistant.VoiceEngine;
import com.quadatix.rasascreenreader.autoannouncement.AutoAnnouncementManager;
import com.quadatix.rasascreenreader.autoannouncement.TimeAnnouncementScheduler;
import com.quadatix.rasascreenreader.untils.InternetUtils;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PersianDateUtils;
import com.quadatix.rasascreenreader.untils.RandomUtils;
import com.quadatix.rasascreenreader.untils.Setting;
import com.quadatix.rasascreenreader.untils.StorageUtils;
import com.quadatix.rasascreenreader.untils.StrUtils;
import com.quadatix.rasascreenreader.untils.SystemUtils;

public class CoreService extends Service {

    private static final String TAG = "CoreService";
    /**
     * Channel shared by the persistent foreground notification and the license-expired
     * notification. onCreate creates it before startForeground, so it exists before either
     * notification is posted.
     */
    public static final String CHANNEL_ID = "core_service_channel";
    /**
     * Id of the foreground notification; the license-expired notification uses 999, so it never
     * replaces this one.
     */
    public static final int NOTIF_ID = 1001;
    /**
     * Intent action that onStartCommand treats as a request to run applySettings;
     * notifySettingsChanged sends it only when no instance exists yet.
     */
    public static final String ACTION_APPLY_SETTINGS = "ACTION_APPLY_SETTINGS";

    /**
     * Set at the start of onCreate and cleared in onDestroy; volatile so other threads calling the
     * static helpers see the current value without locking.
     */
    private static volatile CoreService instance;
    /**
     * Becomes true only after onCreate has started everything, and false first thing in onDestroy,
     * so the health and license loops stop rescheduling once teardown begins.
     */
    private volatile boolean isRunning = false;
    /**
     * Guards against applySettings re-entering itself on the same thread; synchronized alone would
     * not block that, because Java monitors are reentrant.
     */
    private boolean isApplyingSettings = false;
    /**
     * Start time of the last applySettings that actually ran; because it starts at 0, the first
     * call is never inside the cooldown.
     */
    private long lastApplySettingsTime = 0;
    /**
     * True while a deferred applySettings is posted, so a burst of calls inside the cooldown
     * queues only one retry.
     */
    private boolean applySettingsPending = false;
    private static final long APPLY_SETTINGS_COOLDOWN = 5000; // 5 ثانیه

    /**
     * Main-thread handler driving the 30-second health check; null when the check is stopped.
     */
    private Handler watchdogHandler;
    private Runnable healthCheckRunnable;
    /**
     * Null means the detector is not listening; startShakeDetector leaves it null when there is no
     * accelerometer, so the health check retries every 30 seconds.
     */
    private ShakeDetector shakeDetector;
    /**
     * Null means unregistered; startBatteryReceiver and stopBatteryReceiver keep this field and
     * the registration in step.
     */
    private BatteryReceiver batteryReceiver;

    /**
     * Cached by startInternetMonitor and read by checkNetworkState, which returns early while it
     * is null.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Non-null while the monitor counts as running; the health check restarts the internet monitor
     * when this is null and the setting is on.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Each receiver field is null until registered, and the health check re-registers whichever is
     * null.
     */
    private ReceiveCall receiveCallReceiver;
    private ReceiveSms receiveSmsReceiver;
    private PackageChangeReceiver receivePackageChangeReceiver;

    /**
     * License loop state; stopLicenseCheck clears both fields so that startLicenseCheck can build
     * a fresh loop.
     */
    private Handler licenseCheckHandler;
    private Runnable licenseCheckRunnable;
    private final boolean isLicenseValid = false; // فعلاً همیشه false

    /**
     * Storage loop state; the runnable doubles as the started flag checked by startStorageMonitor.
     */
    private Handler storageHandler;
    private Runnable storageCheckRunnable;
    /**
     * One-shot flags, one per threshold, so each warning is spoken once per low-storage episode.
     * They are cleared only when free space climbs above 15%, so between 11% and 15% they stay set
     * and nothing repeats while space hovers near 10%.
     */
    private boolean storageWarning10Sent = false;
    private boolean storageWarning5Sent = false;
    private boolean storageWarning1Sent = false;

    /**
     * Returns the live service, or null before onCreate and after onDestroy; callers must
     * null-check.
     */
    public static CoreService getInstance() {
        return instance;
    }

    /**
     * Delegates to VoiceService, so the result does not depend on this service being alive;
     * reloadGrammar below works the same way.
     */
    public static VoiceEngine getVoiceEngine() {
        return VoiceService.getVoiceEngine();
    }

    public static void reloadGrammar() {
        VoiceService.reloadGrammar();
    }

    /**
     * True only between the end of onCreate and the start of onDestroy.
     */
    public static boolean isRunning() {
        return instance != null && instance.isRunning;
    }

    /**
     * startForegroundService obliges the service to call startForeground promptly, and onCreate
     * does so before starting anything else.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        context.startForegroundService(intent);
    }

    /**
     * With a live instance, applySettings runs at once on the caller's thread, subject to its
     * cooldown. Otherwise the service is started with ACTION_APPLY_SETTINGS: onCreate runs
     * startAllServices, then onStartCommand runs applySettings, which passes the cooldown check
     * because lastApplySettingsTime is still 0.
     */
    public static void notifySettingsChanged(Context context) {
        if (instance != null) {
            instance.applySettings();
        } else {
            Intent intent = new Intent(context, CoreService.class);
            intent.setAction(ACTION_APPLY_SETTINGS);
            context.startForegroundService(intent);
        }
    }

    /**
     * Order matters: the channel must exist before startForeground, and startForeground comes
     * before the slower start-up work to meet the foreground-service deadline. isRunning is set
     * last, so the loops, whose first runs are posted 2 to 30 seconds later, see a fully started
     * service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Logger.i(TAG, "onCreate");
        createNotificationChannel();
        startForeground(NOTIF_ID, buildNotification(PublicVals.getString(R.string.CoreService_notif_active)));
        startAllServices();
        startHealthCheck();
        startLicenseCheck();
        startStorageMonitor();
        isRunning = true;
    }

    /**
     * Posts a self-rescheduling check that speaks a storage warning when free space falls to a
     * threshold, first after 10 seconds and then every 30 minutes; returns at once if the check is
     * already started.
     */
    private void startStorageMonitor() {
        if (storageCheckRunnable != null) return;

        storageHandler = new Handler(Looper.getMainLooper());
        storageCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Thresholds are tested from the lowest upward in an else-if chain, so one run
                    // speaks at most one warning. When a level was already announced, the chain
                    // falls through to the next unsent higher one. At 4% free, the first run
                    // speaks the very-low warning and the next run, 30 minutes later, the low
                    // warning.
                    int freePercent = StorageUtils.getFreeStoragePercent();
                    Logger.d(TAG, "Storage free: " + freePercent + "%");

                    // هشدار در 1%
                    if (freePercent <= 1 && !storageWarning1Sent) {
                        CGataTextToSpeech.Say(CoreService.this, PublicVals.getString(R.string.CoreService_storage_critical));
                        storageWarning1Sent = true;
                    }
                    // هشدار در 5%
                    else if (freePercent <= 5 && !storageWarning5Sent) {
                        CGataTextToSpeech.Say(CoreService.this, PublicVals.getString(R.string.CoreService_storage_very_low));
                        storageWarning5Sent = true;
                    }
                    // هشدار در 10%
                    else if (freePercent <= 10 && !storageWarning10Sent) {
                        CGataTextToSpeech.Say(CoreService.this, PublicVals.getString(R.string.CoreService_storage_low));
                        storageWarning10Sent = true;
                    }

                    // اگه فضا آزاد شدشن ریست کن
                    if (freePercent > 15) {
                        storageWarning10Sent = false;
                        storageWarning5Sent = false;
                        storageWarning1Sent = false;
                    }

                } catch (Exception e) {
                    // Failures are logged and the run still reschedules below, so one bad read
                    // does not end monitoring.
                    Logger.e(TAG, "Storage monitor error", e);
                }

                // This loop does not check isRunning; only stopStorageMonitor ends it.
                storageHandler.postDelayed(this, 30 * 60 * 1000); // هر 30 دقیقه چک کن
            }
        };
        storageHandler.postDelayed(storageCheckRunnable, 10 * 1000); // بار اول بعد از 10 ثانیه
        Logger.i(TAG, "Storage monitor started");
    }

    private void stopStorageMonitor() {
        if (storageHandler != null && storageCheckRunnable != null) {
            // Removing callbacks by the runnable instance cancels the pending run; nulling both
            // fields lets a later startStorageMonitor start over.
            storageHandler.removeCallbacks(storageCheckRunnable);
        }
        storageHandler = null;
        storageCheckRunnable = null;
        Logger.i(TAG, "Storage monitor stopped");
    }

    /**
     * Runs checkLicense first after 2 seconds, then reschedules with a delay from
     * RandomUtils.nextInt(5000, 15000) ms. The loop ends when isRunning is false or when
     * stopLicenseCheck removes it.
     */
    private void startLicenseCheck() {
        if (licenseCheckRunnable != null) return;

        licenseCheckHandler = new Handler(Looper.getMainLooper());

        licenseCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Once onDestroy has cleared isRunning, returning here without reposting ends the
                // loop.
                if (!isRunning) return;

                checkLicense();

                // چک بعدی بین 5 تا 15 ثانیه (رندوم)
                long delay = RandomUtils.nextInt(5000, 15000);

                licenseCheckHandler.postDelayed(this, delay);
            }
        };

        licenseCheckHandler.postDelayed(licenseCheckRunnable, 2000); // بار اول بعد از 2 ثانیه
        Logger.i(TAG, "License check started (every 10 seconds)");
    }

    private void stopLicenseCheck() {
        if (licenseCheckHandler != null && licenseCheckRunnable != null) {
            licenseCheckHandler.removeCallbacks(licenseCheckRunnable);
        }
        licenseCheckHandler = null;
        licenseCheckRunnable = null;
        Logger.i(TAG, "License check stopped");
    }

    /**
     * Treats the license as revoked only when the device is online and PublicVals reports no user;
     * while offline, the stored registration is kept. The check repeats every cycle, so
     * onLicenseInvalid runs again on each check while both conditions hold.
     */
    private void checkLicense() {
        try {
            // اگه اینترنت داری و کاربر حذف شده
            if (InternetUtils.isConnected(PublicVals.getContext()) && !PublicVals.getUserExist()) {
                // لایسنس نامعتبر → بدون خداحافظی حذف کن
                onLicenseInvalid();
            } else {
                // لایسنس معتبر (یا اینترنت نداری)
                onLicenseValidated();
            }

        } catch (Exception e) {
            // Exceptions are swallowed so that the loop in startLicenseCheck keeps rescheduling.
            Logger.e(TAG, "Error checking license", e);
        }
    }

    /**
     * Clears the stored user data, removes and refreshes the license through LicenseManager, then
     * refreshes the subscription label of the settings screen if that screen has a live instance;
     * nothing is spoken.
     */
    private void onLicenseInvalid() {
        // پاک کردن اطلاعات کاربر (بدون حرف!)
        PublicVals.ClearUserRegisterData();
        LicenseManager.RemoveLicense();
        LicenseManager.UpdateLicense();

        if (TtsSettingsActivity.getInstance() != null){
            TtsSettingsActivity.getInstance().Update_lblStateEshterak();
        }
    }

    private void onLicenseValidated() {
        // لایسنس معتبر
    }

    /**
     * Started-only service; returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles three kinds of start request. ACTION_APPLY_SETTINGS runs applySettings. An intent
     * with FROM_BOOT true waits 3 seconds on the main thread, then starts VoiceService if the
     * voice assistant setting is on and registers the receivers. Anything else, including a null
     * intent from a sticky restart, adds nothing beyond the onCreate start-up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, so both the intent and its action are
        // null-checked; an empty action matches neither case.
        String action = intent != null && intent.getAction() != null ?
                intent.getAction() : "";
        if (ACTION_APPLY_SETTINGS.equals(action)) {
            applySettings();
        }else if (intent != null && intent.getBooleanExtra("FROM_BOOT", false)) {

            // Registering the receivers again after onCreate only adds those whose fields are
            // null.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (PublicVals.getSettings().getVoiceAssistant()){
                    VoiceService.start(CoreService.this);
                }
                registerAllBoradcastReceivers_Call_SMS_PackageChangeReceiver();
            }, 3000);
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    /**
     * When the user swipes the app's task away, schedules an exact wake-up alarm, allowed while
     * idle, that starts this service again 30 seconds later. Request code 1 with
     * FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so repeated removals replace
     * one alarm instead of stacking alarms.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.e(TAG, "TASK REMOVED");
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, CoreService.class);
        // This action matches neither branch in onStartCommand; the alarm's effect is to start the
        // service, which runs onCreate if the service is not alive.
        i.setAction("RESTART_CORE_SERVICE");

        PendingIntent pi = PendingIntent.getService(
                this, 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        alarm.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 30000,
                pi
        );

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sends the restart broadcast before teardown. It then clears isRunning and instance so that
     * looping runnables and any deferred applySettings stop acting on this object, and finally
     * stops each loop and component.
     */
    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy");
        CoreServiceWatchdog.sendRestartBroadcast(this);
        isRunning = false;
        instance = null;
        stopHealthCheck();
        stopLicenseCheck();
        stopAllServices();
        stopStorageMonitor();
        super.onDestroy();
    }

    /**
     * Start-up counterpart of applySettings. It only starts the parts whose setting is on, except
     * the notification reader, which it also stops when its setting is off. It skips the cooldown
     * and the microphone permission check, and it starts the shake detector, the text-to-speech
     * service and the receivers regardless of settings.
     */
    private void startAllServices() {
        Setting settings = PublicVals.getSettings();
        // With no settings loaded nothing starts here; the health check then retries only the
        // shake detector, because its other checks need settings.
        if (settings == null) return;

        Logger.d(TAG, "Starting all services based on settings...");

        startShakeDetector();

        if (settings.getReadChargeState()) startBatteryReceiver();
        if (settings.getReadInternetState()) startInternetMonitor();
        if (settings.getVoiceAssistant()) VoiceService.start(this);

        startTextToSpeech();

        if (settings.getReadNotifications()) startNotificationService();
        else stopNotificationService();

        registerAllBoradcastReceivers_Call_SMS_PackageChangeReceiver();

        if (AutoAnnouncementManager.isEnabled()) {
            TimeAnnouncementScheduler.schedule(CoreService.this);
        }

    }

    /**
     * Synchronized, with a reentry flag and a 5000 ms cooldown. Calls inside the cooldown are
     * deferred to its end, with at most one pending. Example: accepted at t=0, deferred at
     * t=3000, run at t=5000.
     */
    public synchronized void applySettings() {

        // Because the method is synchronized, only a nested call on the same thread can see this
        // flag set to true.
        if (isApplyingSettings) {
            Logger.w(TAG, "applySettings already in progress, skipping...");
            return;
        }
        // محدود کردن فراخوانی‌ها
        long currentTime = System.currentTimeMillis();
        // Example: last run at 1000 and a call at 4000 gives 4000 - 1000 = 3000 < 5000, so the
        // retry is posted with 5000 - 3000 = 2000 ms and lands at 6000, when the check passes
        // again.
        if (currentTime - lastApplySettingsTime < APPLY_SETTINGS_COOLDOWN) {
            Logger.w(TAG, "applySettings called too frequently, deferring...");
            if (!applySettingsPending) {
                applySettingsPending = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The pending flag is cleared under the service lock before the retry, and the
                    // retry runs only if this object is still the live instance, so a destroyed
                    // service never reapplies settings.
                    synchronized (CoreService.this) { applySettingsPending = false; }
                    if (instance == CoreService.this) applySettings();
                }, APPLY_SETTINGS_COOLDOWN - (currentTime - lastApplySettingsTime));
            }
            return;
        }
        // The timestamp is recorded before the work, so the cooldown is measured from the start of
        // the last run.
        isApplyingSettings = true;
        lastApplySettingsTime = currentTime;

        try {
            Setting settings = PublicVals.getSettings();
            // Returning here still passes through finally, so the reentry flag is cleared even
            // when there are no settings or a later step throws.
            if (settings == null) return;

            Logger.d(TAG, "applySettings - applying all settings");

            // No branch here stops the shake detector; a shake state outside 1 to 4 makes onShake
            // silent instead.
            startShakeDetector();

            if (settings.getReadChargeState()) startBatteryReceiver();
            else stopBatteryReceiver();

            if (settings.getReadInternetState()) startInternetMonitor();
            else stopInternetMonitor();

            // The voice service needs both the setting and the RECORD_AUDIO grant; losing either
            // one stops it on this pass.
            boolean needVoiceService = settings.getVoiceAssistant() && hasMicrophonePermission();

            if (needVoiceService) {
                if (!VoiceService.isRunning()) {
                    VoiceService.resetUserStopFlag();
                    VoiceService.start(this);
                }
            } else {
                if (VoiceService.isRunning()) {
                    VoiceService.stop(this);
                }
            }

            if (settings.getReadNotifications()) startNotificationService();
            else stopNotificationService();

            // Unlike startAllServices, this path also cancels the time announcements when they are
            // disabled.
            if (AutoAnnouncementManager.isEnabled()) {
                TimeAnnouncementScheduler.schedule(this);
            } else {
                TimeAnnouncementScheduler.cancel(this);
            }

        } finally {
            isApplyingSettings = false;
        }
    }
    /**
     * Tears down each part started by startAllServices except the text-to-speech service and the
     * announcement schedule, which are left as they are.
     */
    private void stopAllServices() {
        Logger.d(TAG, "Stopping all services...");
        stopShakeDetector();
        stopBatteryReceiver();
        stopInternetMonitor();
        VoiceService.stop(this);
        stopNotificationService();
        unregisterAllBoradcastReceivers_Call_SMS_PackageChangeReceiver();
    }

    /**
     * Every 30 seconds while isRunning is true, restarts each part that should run but looks
     * stopped. The voice service is judged by VoiceService.isRunning, the internet monitor and
     * battery receiver by a null field with their setting on, the shake detector by a null field
     * alone, and the three receivers by their null fields whenever settings exist.
     */
    private void startHealthCheck() {
        if (healthCheckRunnable != null) return;
        watchdogHandler = new Handler(Looper.getMainLooper());
        healthCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRunning) return;
                Setting settings = PublicVals.getSettings();

                // بررسی VoiceService
                if (settings != null && settings.getVoiceAssistant() && !VoiceService.isRunning()) {
                    Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_voice_dead));
                    VoiceService.start(CoreService.this);
                }

                // بررسی اینترنت
                if (settings != null && settings.getReadInternetState() && networkCallback == null) {
                    Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_internet_dead));
                    startInternetMonitor();
                }
                // بررسی باتری
                if (settings != null && settings.getReadChargeState() && batteryReceiver == null) {
                    Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_battery_dead));
                    startBatteryReceiver();
                }
                // بررسی شیک دیتکتور
                if (shakeDetector == null) {
                    Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_shake_dead));
                    startShakeDetector();
                }
                // بررسی رسیور ها

                if (settings != null) { // ✅ settings هم چک کن!
                    // The register method adds every receiver whose field is null, so the first of
                    // these calls that runs restores all missing receivers, and the later checks
                    // then find their fields set.
                    if (receiveCallReceiver == null) {
                        Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_call_dead));
                        registerAllBoradcastReceivers_Call_SMS_PackageChangeReceiver();
                    }
                    if (receiveSmsReceiver == null) {
                        Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_sms_dead));
                        registerAllBoradcastReceivers_Call_SMS_PackageChangeReceiver();
                    }
                    if (receivePackageChangeReceiver == null) {
                        Logger.w(TAG, PublicVals.getString(R.string.CoreService_health_package_dead));
                        registerAllBoradcastReceivers_Call_SMS_PackageChangeReceiver();
                    }
                }

                // Rescheduling at the end leaves 30 seconds between the end of one pass and the
                // start of the next.
                watchdogHandler.postDelayed(this, 30 * 1000);
            }
        };
        watchdogHandler.postDelayed(healthCheckRunnable, 30 * 1000);
        Logger.i(TAG, "HealthCheck started");
    }
    /**
     * Nulling both fields lets startHealthCheck begin a new loop, since it returns early while the
     * runnable exists.
     */
    private void stopHealthCheck() {
        if (watchdogHandler != null && healthCheckRunnable != null) {
            watchdogHandler.removeCallbacks(healthCheckRunnable);
        }
        watchdogHandler = null;
        healthCheckRunnable = null;
    }

    /**
     * Checked on each applySettings, so granting or revoking the microphone permission takes
     * effect at the next settings change.
     */
    private boolean hasMicrophonePermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the speech service behind CGataTextToSpeech, through which every spoken warning and
     * announcement in this class goes.
     */
    private void startTextToSpeech(){
        Intent voiceServiceIntent = new Intent(this, CGataTextToSpeech.class);
        startForegroundService(voiceServiceIntent);
    }

    // ==================== Notification Service ====================
    private void startNotificationService() {
        // Start and stop failures are logged and swallowed, so a settings change goes on with the
        // remaining parts.
        try {
            Intent notifIntent = new Intent(this, NotificationReaderService.class);
            startForegroundService(notifIntent);
        } catch (Exception e) {
            Logger.e(TAG, "Error starting notification service", e);
        }
    }

    private void stopNotificationService() {
        try {
            Intent notifIntent = new Intent(this, NotificationReaderService.class);
            stopService(notifIntent);
        } catch (Exception e) {
            Logger.e(TAG, "Error stopping notification service", e);
        }
    }

    // ==================== Notification ====================
    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the persistent notification silent; creating a channel with an
        // existing id does not change its importance, so recreating it on every onCreate keeps the
        // importance it was first given.
        NotificationChannel c = new NotificationChannel(
                CHANNEL_ID,
                PublicVals.getString(R.string.CoreService_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        c.setDescription(PublicVals.getString(R.string.CoreService_channel_desc));
        c.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(c);
    }

    /**
     * Tapping the notification opens FirstpageActivity in a fresh task, since CLEAR_TASK together
     * with NEW_TASK discards what the task held; setOngoing keeps the user from swiping it away.
     */
    private Notification buildNotification(String text) {
        Intent open = new Intent(this, FirstpageActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(PublicVals.getNotifAppName())
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    // ==================== Shake Detector ====================
    private void startShakeDetector() {
        // A non-null field means the detector is already listening, so repeated calls from
        // applySettings and the health check create no second detector.
        if (shakeDetector != null) return;

        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without an accelerometer the field stays null, and the health check logs this and
        // retries every 30 seconds.
        if (sm == null || sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            Logger.e(TAG, "Accelerometer not available");
            return;
        }

        shakeDetector = new ShakeDetector(this);
        // onShake is the detector's listener; the detector decides what counts as a shake.
        shakeDetector.setListener(this::onShake);
        shakeDetector.startListening();
        Logger.i(TAG, "ShakeDetector started ✓");
    }
    private void stopShakeDetector() {
        if (shakeDetector != null) {
            shakeDetector.stopListening();
            shakeDetector = null;
            Logger.i(TAG, "ShakeDetector stopped ✓");
        }
    }
    /**
     * A shake while speech is playing only stops the speech. Otherwise the stored shake state
     * picks the text: 1 the current time, 2 the Persian and Gregorian dates, 3 the battery
     * percentage, 4 the Persian date and the time. Any other value, such as 0, leaves the text
     * empty and nothing is spoken.
     */
    private void onShake() {


        if (CGataTextToSpeech.isSpeaking(CoreService.this)) {
            CGataTextToSpeech.stop(this); // استفاده از STOP به جای CANCEL
            return; // اگه در حال خوندن باشه، چیزی نگو
        }
        Setting settings = PublicVals.getSettings();
        if (settings == null) return;

        int state = settings.getReadShakeState();
        String textToSpeak = "";

        switch (state) {
            case 1:
                textToSpeak = Utils.getCurrentTimeString();
                break;
            case 2:
                String persianDate = PersianDateUtils.getTodayPersianFull();
                String gregorianDate = PersianDateUtils.getTodayGregorianFull();
                textToSpeak = PublicVals.getString(R.string.read_shake_today_persian_gregorian, persianDate, gregorianDate);
                break;
            case 3:
                int batteryPercent = SystemUtils.getBatteryPercentage(this);
                textToSpeak = PublicVals.getString(R.string.read_shake_battery, batteryPercent);
                break;
            case 4:
                String modaPersianDate = PersianDateUtils.getTodayPersianFull();
                String currentTime = Utils.getCurrentTimeString();
                textToSpeak = PublicVals.getString(R.string.read_shake_persian_time, modaPersianDate, currentTime);
                break;
        }

        if (!StrUtils.isEmptyString(textToSpeak))
            CGataTextToSpeech.Say(this, textToSpeak);
    }
    // ==================== Battery Receiver ====================
    private void startBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered, not only at the next change.
        if (batteryReceiver != null) return;
        batteryReceiver = new BatteryReceiver();
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, f);
        Logger.i(TAG, "BatteryReceiver registered ✓");
    }
    private void stopBatteryReceiver() {
        if (batteryReceiver != null) {
            // Unregister errors are ignored and the field is cleared anyway, so a later start
            // registers afresh.
            try { unregisterReceiver(batteryReceiver); } catch (Exception ignored) {}
            batteryReceiver = null;
            Logger.i(TAG, "BatteryReceiver unregistered ✓");
        }
    }

    // ==================== Internet Monitor ====================
    private void startInternetMonitor() {
        // Returns when a callback is already registered or no ConnectivityManager is available; in
        // that second case networkCallback stays null and the health check retries.
        if (networkCallback != null) return;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // These callbacks run on a ConnectivityManager thread, not the main thread; because
        // checkNetworkState is synchronized, they and the initial call below do not interleave.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                checkNetworkState();
            }

            @Override
            public void onLost(@NonNull Network network) {
                checkNetworkState();
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                                              @NonNull NetworkCapabilities networkCapabilities) {
                checkNetworkState();
            }
        };

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);

        // The initial check speaks the current state once: with every flag false, being online on
        // Wi-Fi says both connected and Wi-Fi on. The callback's own first onAvailable then finds
        // the flags set and stays silent.
        checkNetworkState();
        Logger.i(TAG, "InternetMonitor started ✓");
    }
    private void stopInternetMonitor() {
        if (networkCallback != null && connectivityManager != null) {
            // networkCallback is cleared even after a failed unregister, so a later start
            // registers a new callback. The edge flags are not reset, so restarting while still
            // online speaks nothing.
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
            networkCallback = null;
            Logger.i(TAG, "InternetMonitor stopped ✓");
        }
    }
    /**
     * Edge flags: speech happens only when a value changes. A disconnect resets them, so
     * reconnecting to the same Wi-Fi speaks "connected" and "Wi-Fi on".
     */
    private boolean lastConnected = false, lastWifi = false, lastMobile = false, lastVPN = false;
    /**
     * Reads the system's active network rather than the one a callback reported. Example: moving
     * from Wi-Fi to mobile data with no gap gives lastConnected true, isMobile true and lastMobile
     * false, so only the mobile-data message is spoken and leaving Wi-Fi is not announced.
     */
    private synchronized void checkNetworkState() {
        if (connectivityManager == null) return;

        android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            if (lastConnected) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_internet_disconnected));
            if (lastVPN) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_vpn_off));
            lastConnected = lastWifi = lastMobile = lastVPN = false;
            return;
        }

        android.net.NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Capabilities can be null when the network vanished between the two calls; that case is
        // handled exactly like having no active network.
        if (caps == null) {
            if (lastConnected) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_internet_disconnected));
            if (lastVPN) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_vpn_off));
            lastConnected = lastWifi = lastMobile = lastVPN = false;
            return;
        }

        // Connected is spoken before the transport messages, so a single transition is heard in
        // that order.
        if (!lastConnected) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_internet_connected));
        lastConnected = true;

        boolean isWifi = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        boolean isMobile = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean isVPN = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN);

        if (isWifi && !lastWifi) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_wifi_on));
        if (isMobile && !lastMobile) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_mobile_data_on));
        if (isVPN && !lastVPN) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_vpn_on));
        // Only VPN gets an off message while the device stays connected; Wi-Fi and mobile data
        // turning off are recorded only in the flags.
        if (!isVPN && lastVPN) CGataTextToSpeech.Say(this, PublicVals.getString(R.string.CoreService_vpn_off));

        lastWifi = isWifi;
        lastMobile = isMobile;
        lastVPN = isVPN;
    }

    // ==================== All BoradcastReceivers Receivers ====================

    private void registerAllBoradcastReceivers_Call_SMS_PackageChangeReceiver() {
        // Registers only the receivers whose fields are null, so repeated calls from onCreate, the
        // boot path and the health check register nothing twice.
        if(receiveCallReceiver == null){
            receiveCallReceiver = new ReceiveCall();
            IntentFilter filter1 = new IntentFilter();
            // PHONE_STATE and SMS_RECEIVED broadcasts are delivered only to apps that hold the
            // matching phone-state and SMS-receive permissions.
            filter1.addAction("android.intent.action.PHONE_STATE");
            registerReceiver(receiveCallReceiver, filter1);
            Logger.i(TAG, "ReceiveCall registered ✓");
        }

        if (receiveSmsReceiver == null) {
            receiveSmsReceiver = new ReceiveSms();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("android.provider.Telephony.SMS_RECEIVED");
            // Priority 1000 places this receiver early among receivers of an ordered broadcast
            // that match it.
            filter2.setPriority(1000);
            registerReceiver(receiveSmsReceiver, filter2);
            Logger.i(TAG, "ReceiveSms registered ✓");
        }

        if (receivePackageChangeReceiver == null){
            receivePackageChangeReceiver = new PackageChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            filter.setPriority(1000);
            // Package broadcasts carry a package: URI, so without this data scheme the filter
            // would match none of them.
            filter.addDataScheme("package");
            registerReceiver(receivePackageChangeReceiver, filter);
            Logger.i(TAG, "PackageChangeReceiver registered ✓");
        }
    }
    /**
     * Each field is cleared only when its unregister succeeds; on failure it keeps its reference,
     * so the register method will not register that receiver again while the field is set.
     */
    private void unregisterAllBoradcastReceivers_Call_SMS_PackageChangeReceiver() {
        if (receiveCallReceiver != null) {
            try {
                unregisterReceiver(receiveCallReceiver);
                receiveCallReceiver = null;
                Logger.i(TAG, "ReceiveCall unregistered ✓");
            } catch (Exception e) {
                Logger.e(TAG, "Error unregistering ReceiveCall", e);
            }
        }

        if (receiveSmsReceiver != null) {
            try {
                unregisterReceiver(receiveSmsReceiver);
                receiveSmsReceiver = null;
                Logger.i(TAG, "ReceiveSms unregistered ✓");
            } catch (Exception e) {
                Logger.e(TAG, "Error unregistering ReceiveSms", e);
            }
        }

        if (receivePackageChangeReceiver != null) {
            try {
                unregisterReceiver(receivePackageChangeReceiver);
                receivePackageChangeReceiver = null;
                Logger.i(TAG, "PackageChangeReceiver unregistered ✓");
            } catch (Exception e) {
                Logger.e(TAG, "Error unregistering PackageChangeReceiver", e);
            }
        }
    }

    // ==================== Notification ====================
    private void showLicenseExpiredNotification() {
        // Posts on the shared channel with high priority, and auto-cancel makes a tap dismiss it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(PublicVals.getString(R.string.CoreService_license_expired_title))
                .setContentText(PublicVals.getString(R.string.CoreService_license_expired_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Id 999 differs from NOTIF_ID, so this notice appears beside the foreground
            // notification instead of replacing it, and posting it again replaces the previous
            // notice.
            nm.notify(999, builder.build());
        }
    }
}
