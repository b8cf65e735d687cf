/*
 * Sets up process-wide state when the app starts and tracks which activity is visible. onCreate
 * registers the class as its own activity-lifecycle listener and publishes the instance and
 * context in static fields. It then starts a background thread that prepares secure storage and
 * posts a settings load back to the main thread. It also queues two delayed main-thread jobs: a
 * conditional CoreService start after two seconds and a permission log after three. The lifecycle
 * callbacks maintain a started-activity count and a weak reference to the resumed activity, which
 * the static getters expose to the rest of the app.
 */
package com.quadatix.rasascreenreader;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.os.LocaleListCompat;

import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionHelperNew;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;
import com.quadatix.rasascreenreader.services.CoreService;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.Setting;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import assets.AssetStore;

public class RasaApplication extends Application implements Application.ActivityLifecycleCallbacks{


    private static final String TAG = "RasaApplication";
    /**
     * Static handle to the application context, assigned in onCreate; it stays null until then,
     * which is why hasFeaturePermission checks it first.
     */
    public static Context appContext;
    private static RasaApplication instance;
    /**
     * Created in onCreate, which runs on the main thread, so every runnable posted or delayed
     * through it runs on the main thread.
     */
    private Handler mainHandler;
    private long startTime;

    /**
     * Held weakly so that keeping a reference here does not stop a finished activity from being
     * garbage collected; it is replaced on every resume and cleared on the matching pause.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Count of activities between onActivityStarted and onActivityStopped; isForeground treats any
     * positive value as visible.
     */
    private static int activityReferences = 0;
    private static boolean isActivityChangingConfigurations = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "RasaApplication onCreate");
        // Registered first so that every later activity start, resume, pause and stop is counted
        // and tracked from the beginning.
        registerActivityLifecycleCallbacks(this);

        // instance and appContext are set before the storage thread and delayed jobs are created,
        // so code that runs inside them sees non-null values.
        instance = this;
        appContext = this;
        mainHandler = new Handler();

        // !!!: ابتدا SecureStorage در Thread جداگانه آماده شود
        prepareSecureStorage();

        // !!!: سپس تأخیر شروع سرویس‌ها
        scheduleDelayedTasks();

        // ایجاد کانال‌های نوتیفیکیشن
        createNotificationChannels();

        // !!!: لاگ کردن دسترسی‌های فعلی
        logInitialPermissionsState();

        // Check notification permission (Android 13+)
        checkNotificationPermission();

        // AssetStore reads assets through this static field, which is only set once the rest of
        // onCreate has run.
        AssetStore.assetManager = getApplicationContext().getApplicationContext().getAssets();



    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is only a runtime permission from Android 13, so older versions skip
        // the check completely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check POST_NOTIFICATIONS permission for Android 13+
            PermissionOrchestrator.getInstance().checkFeaturePermission(this,
                    Feature.POST_NOTIFICATIONS);
        }
    }
// ========================================================
// !!!: متدهای کمکی
// ========================================================

    private void InitLog() {
        startTime = System.currentTimeMillis();
        Logger.i(TAG, "App started at: " + startTime);
    }

    private void prepareSecureStorage() {
        try {
            // Only the thread launch is covered by the outer try; errors inside the thread are
            // caught and logged by the inner try and never reach onCreate.
            Logger.i(TAG, "Preparing secure storage...");

            // !!!: آماده‌سازی SecureStorage در Thread جداگانه
            new Thread(() -> {
                try {
                    // Initialize secure storage
                    Setting.prepareSecureStorage(this);

                    // !!!: بارگذاری تنظیمات بعد از آماده شدن SecureStorage
                    mainHandler.post(() -> {
                        loadSettingsAfterStorage();
                    });

                } catch (Exception e) {
                    Logger.e(TAG, "Error in prepareSecureStorage thread: " + e.getMessage(), e);
                }
            }).start();

        } catch (Exception e) {
            Logger.e(TAG, "Failed to prepare secure storage: " + e.getMessage(), e);
        }
    }

    /**
     * !!!: بارگذاری تنظیمات بعد از آماده شدن SecureStorage
     */
    private static void loadSettingsAfterStorage() {
        // When PublicVals has no settings object yet, nothing is loaded and nothing is logged.
        if (PublicVals.getSettings() != null) {
            PublicVals.getSettings().loadSettings();
            Logger.i(TAG, "Settings loaded after secure storage ready");

        }
    }

    private void scheduleDelayedTasks() {
        // !!!: زمان‌بندی تسک‌های تأخیری در Handler
        mainHandler.postDelayed(() -> {
            // !!!: شروع CoreService فقط اگر ضروری باشد
            startCoreServiceIfNeeded();
        }, TimeUnit.SECONDS.toMillis(2)); // 2 ثانیه تأخیر
    }

    /**
     *  شروع CoreService فقط اگر واقعاً لازم باشد
     */
    private void startCoreServiceIfNeeded() {
        try {
            // !!!: بررسی اینکه آیا نیاز به CoreService هست یا نه
            boolean shouldStartCoreService = false;

            if (PublicVals.getSettings() != null) {
                // CoreService is started if at least one of charge-state reading, internet-state
                // reading or voice assistant is enabled. With null settings, or all three off,
                // nothing starts.
                shouldStartCoreService = PublicVals.getSettings().getReadChargeState() ||
                        PublicVals.getSettings().getReadInternetState() ||
                        PublicVals.getSettings().getVoiceAssistant();
            }

            if (shouldStartCoreService) {
                CoreService.start(this);
                Logger.i(TAG, "CoreService started due to active features");
            }

        } catch (Exception e) {
            Logger.e(TAG, "Error starting CoreService: " + e.getMessage(), e);
        }
    }

    /**
     * ایجاد همه کانال‌های نوتیفیکیشن
     */
    private void createNotificationChannels() {
        try {
            // The three channels are created in sequence inside one try, so an exception in an
            // earlier channel stops the later ones from being created.
            createCoreServiceChannel();
            createVoiceCommandsChannel();
            createGeneralChannel();

        } catch (Exception e) {
            Logger.e(TAG, "Error creating notification channels: " + e.getMessage(), e);
        }
    }

    private void createCoreServiceChannel() {
        String channelId = "core_service_channel";
        String channelName = PublicVals.getString(R.string.RasaApplication_core_channel_name);
        String channelDescription = PublicVals.getString(R.string.RasaApplication_core_channel_desc);
        // Low importance keeps the core service channel quiet. With setShowBadge(false), its
        // notifications put no badge on the launcher icon.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            Logger.i(TAG, "Core service channel created");
        }
    }

    private void createVoiceCommandsChannel() {
        String channelId = "voice_commands";
        String channelName = PublicVals.getString(R.string.RasaApplication_voice_channel_name);
        String channelDescription = PublicVals.getString(R.string.RasaApplication_voice_channel_desc);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            Logger.i(TAG, "Voice commands channel created");
        }
    }

    private void createGeneralChannel() {
        String channelId = "general_notifications";
        String channelName = PublicVals.getString(R.string.RasaApplication_general_channel_name);
        String channelDescription = PublicVals.getString(R.string.RasaApplication_general_channel_desc);
        // Unlike the other two, this channel uses default importance and allows badges.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(true);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            Logger.i(TAG, "General channel created");
        }
    }

    /**
     * setup locale
     */
    private void setupLocale() {
        try {
            // "fa" is the fallback for three cases: missing settings, a null locale and a blank
            // locale. For example, a stored " en " is trimmed to "en", while "  " becomes "fa".
            String locale = "fa";

            if (PublicVals.getSettings() != null) {
                locale = PublicVals.getSettings().getLocale();
                Logger.i("RasaApplication", "SETTING LOCALE = [" + locale + "]");
            }

            if (locale == null) {
                locale = "fa";
            }

            locale = locale.trim();
            if (locale.isEmpty()) {
                locale = "fa";
            }

            Logger.i("RasaApplication", "FINAL LOCALE = [" + locale + "]");

            LocaleListCompat appLocales = LocaleListCompat.forLanguageTags(locale);

            Logger.i("RasaApplication", "BEFORE SET APPLICATION LOCALE = " +
                    AppCompatDelegate.getApplicationLocales().toLanguageTags());

            // Applying the list through AppCompatDelegate sets the locale for the whole app.
            // Reading it back afterwards is only for logging.
            AppCompatDelegate.setApplicationLocales(appLocales);

            LocaleListCompat current = AppCompatDelegate.getApplicationLocales();

            Logger.i("RasaApplication", "RESULT COUNT = " + current.size());
            Logger.i("RasaApplication", "RESULT TAGS = [" + current.toLanguageTags() + "]");

            if (!current.isEmpty()) {
                Logger.i("RasaApplication", "RESULT FIRST = [" + current.get(0).toLanguageTag() + "]");
            }

            Logger.i("RasaApplication", "AFTER SET APPLICATION LOCALE = " +
                    AppCompatDelegate.getApplicationLocales().toLanguageTags());

        } catch (Exception e) {
            Logger.e("RasaApplication", "Error setting locale", e);

            // !!!: Fallback به فارسی
            AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags("fa"));
        }
    }

    /**
     * !!!: لاگ کردن حالت دسترسی‌های اولیه
     */
    private void logInitialPermissionsState() {
        // !!!: اجرای تأخیری در Handler
        mainHandler.postDelayed(() -> {
            try {
                Feature[] features = {
                        Feature.SMS_READER,
                        Feature.INCOMING_CALL_READER,
                        Feature.VOICE_ASSISTANT,
                        Feature.ACCESSIBILITY_SERVICE
                };

                Logger.i(TAG, "=== Initial Permission States ===");

                for (Feature feature : features) {
                    boolean available = PermissionHelperNew.isFeatureAvailable(this, feature);
                    String status = available ? "✓ Available" : "✗ Not Available";
                    Logger.i(TAG, feature.name() + ": " + status);
                }

                // بررسی POST_NOTIFICATIONS
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    boolean enabled = notificationManager.areNotificationsEnabled();
                    Logger.i(TAG, "POST_NOTIFICATIONS: " + (enabled ? "✓" : "✗"));
                }

                Logger.i(TAG, "=================================");

            } catch (Exception e) {
                Logger.e(TAG, "Error logging permissions: " + e.getMessage(), e);
            }
        }, TimeUnit.SECONDS.toMillis(3)); // 3 ثانیه تأخیر برای لاگ
    }

// ========================================================
// !!!: متدهای عمومی
// ========================================================

    /**
     * Check if Rasa is in foreground
     */
    public static boolean isForeground() {
        // Switching from activity A to activity B starts B (count 2) before A is stopped (count
        // 1). The count therefore stays above zero during in-app navigation and drops to 0 only
        // when the last visible activity stops.
        return activityReferences > 0;
    }

    /**
     * Get application instance
     */
    public static RasaApplication getInstance() {
        return instance;

    }

    /**
     * Get current activity
     */
    public static Activity getCurrentActivity() {
        // Returns null both before any activity has resumed and after the referenced activity was
        // paused or collected.
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * بررسی مجوز دسترسی Notification
     */
    public static boolean hasNotificationPermission() {
        // Before Android 13 this always returns true, with no check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        }
        return true; // برای نسخه‌های قدیمی
    }

    /**
     * بررسی در دسترس بودن یک قابلیت
     */
    public static boolean hasFeaturePermission(Feature feature) {
        // Before onCreate has run there is no context, so every feature is reported as
        // unavailable.
        if (appContext == null) {
            return false;
        }
        return PermissionHelperNew.isFeatureAvailable(appContext, feature);
    }

// ========================================================
// !!!: پیاده‌سازی Lifecycle callbacks
// ========================================================

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.i(TAG, "onTrimMemory: " + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.w(TAG, "onLowMemory called");
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        activityReferences++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The identity check keeps a late pause from an activity that is no longer current from
        // clearing the reference to the one that is.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Records whether the stop is part of a configuration change such as a rotation; the value
        // is overwritten on each stop.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        activityReferences--;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
}
