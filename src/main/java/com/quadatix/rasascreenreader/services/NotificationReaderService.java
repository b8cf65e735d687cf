/*
 * Reads posted notifications aloud by building a short summary of each and sending it to the
 * text-to-speech queue, and also keeps the service in the foreground and tries to stay bound as a
 * notification listener. onNotificationPosted applies the settings and package filters, skips keys
 * it has already spoken, and skips anything that arrives within 500 ms of the last spoken
 * notification. It then builds an "app, title, body" sentence and passes it to Say. A static key
 * set records spoken notifications; entries leave it when a notification is removed, and the whole
 * set is emptied once it grows past 1000 keys. Connection state comes from onListenerConnected and
 * onListenerDisconnected, and a main-looper Handler keeps requesting a rebind until a connection
 * is reported.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PersianTranslator;
import com.quadatix.rasascreenreader.untils.StrUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import androidx.core.app.NotificationCompat;

public class NotificationReaderService extends NotificationListenerService {

    private static final String TAG = "NotificationDebug";
    /**
     * Keys of notifications already spoken. The field is static, so every instance of the service
     * in the process shares it. Keys are removed one by one in onNotificationRemoved and all at
     * once when the set passes 1000 entries.
     */
    private static final HashSet<String> processedNotifications = new HashSet<>();
    /**
     * Time in milliseconds of the last spoken notification. It starts at 0, so the first
     * notification always clears the debounce check.
     */
    private long lastToastTime = 0;
    /**
     * Debounce window. With lastToastTime at 10000, a notification at 10300 differs by 300, which
     * is under 500, so it is dropped without being added to the key set. A later repost with the
     * same key can therefore still be read.
     */
    private static final long DEBOUNCE_TIME_MS = 500;

    /**
     * Notification id, used only on the startForeground path below UPSIDE_DOWN_CAKE.
     */
    private static final int NOTIFICATION_ID = 4001;
    private static final String CHANNEL_ID = "notif_service";

    /**
     * Notifications from these packages are skipped only while the incoming-SMS setting is on.
     * When that setting is off, they are read like any other app's notifications.
     */
    private static final Set<String> SMS_PACKAGE_NAMES = new HashSet<>(Arrays.asList(
        "com.android.mms",                 // پکیج عمومی اندروید
        "com.google.android.apps.messaging", // Google Messages
        "com.google.android.messaging",    // نسخه قدیمی Google Messages
        "com.samsung.android.messaging",   // Samsung Messages
        "com.samsung.android.message",     // Samsung Message (نسخه قدیمی‌تر)
        "com.miui.sms",                    // Xiaomi MIUI Messages
        "com.huawei.messaging",            // Huawei Messages
        "com.motorola.messaging",          // Motorola Messages
        "com.sonyericsson.conversations",  // Sony Xperia Messages
        "com.asus.message",                // ASUS Messages
        "com.oneplus.mms",                 // OnePlus Messages
        "com.android.messaging"            // پکیج سیستم در برخی ROM ها
    ));

    /**
     * Notifications from these packages are skipped only while the incoming-call setting is on.
     */
    private static final Set<String> DIALER_PACKAGE_NAMES = new HashSet<>(Arrays.asList(
        "com.google.android.dialer",       // Google Dialer
        "com.android.dialer",              // Android Dialer (عمومی)
        "com.samsung.android.dialer",      // Samsung Dialer
        "com.samsung.android.incallui",    // Samsung In-Call UI (رابط تماس)
        "com.miui.dialer",                 // Xiaomi MIUI Dialer
        "com.oneplus.dialer",              // OnePlus Dialer
        "com.huawei.dialer",               // Huawei Dialer
        "com.motorola.dialer",             // Motorola Dialer
        "com.sonyericsson.android.dialer", // Sony Xperia Dialer
        "com.asus.dialer",                 // ASUS Dialer
        "com.lge.dialer",                  // LG Dialer
        "com.android.incallui",            // پکیج سیستم برای رابط تماس
        "com.android.server.telecom"       // پکیج تلفن پایه سیستم (در برخی ROM‌ها)
    ));

    // متغیرهای مدیریت Listener
    private boolean isForegroundStarted = false;
    /**
     * Set true only in onListenerConnected and false only in onListenerDisconnected.
     * rebindRunnable polls it through isListenerConnected.
     */
    private boolean isListenerReallyConnected = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling check. While the listener is not connected, it requests a rebind and posts
     * itself again after 8 seconds. Once the listener is connected, it removes itself and stops.
     */
    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isListenerConnected()) {
                Logger.w(TAG, "Listener هنوز وصل نشده، تلاش برای rebind...");
                requestRebind(new android.content.ComponentName(NotificationReaderService.this, NotificationReaderService.class));
            } else {
                Logger.d(TAG, "Listener وصل شده! چک دوره‌ای متوقف شد.");
                handler.removeCallbacks(this);
                return;
            }
            // Reached only from the not-connected branch, because the connected branch returns
            // first.
            handler.postDelayed(this, 8000); // هر ۸ ثانیه یک بار چک کن
        }
    };

    /**
     * An empty message is not spoken. The language check runs on notifText, the combined raw
     * notification fields, while the Persian formatting is applied to msg, the sentence that is
     * actually spoken.
     */
    private void Say(String msg, String notifText) {
        if (StrUtils.isEmptyString(msg)) {
            return;
        }
        if (!LanguageUtils.isEnglishTextWithPunctAndEmoji(notifText)) {
            msg = PersianTranslator.formatNotification(msg);
        }

        // Adds the message to the speech queue rather than speaking it at once, so several
        // notifications are read one after another.
        CGataTextToSpeech.SayToQueue(NotificationReaderService.this, msg);
        Utils.ShowMessageDebug(msg);
        Logger.d(TAG, "تُست و TTS: " + msg);
    }

    /**
     * The channel must exist before a notification is built with CHANNEL_ID, so onCreate calls
     * this before scheduling the foreground start. Low importance keeps the persistent
     * notification quiet.
     */
    private void createNotificationChannel() {
        String channelName = PublicVals.getString(R.string.NotificationReaderService_channel_name);
        String channelDesc = PublicVals.getString(R.string.NotificationReaderService_channel_desc);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(channelDesc);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the package name itself when the package cannot be found, so the caller always gets
     * a non-null label.
     */
    private String getAppName(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "خطا در گرفتن نام اپ: " + packageName, e);
            return packageName;
        }
    }

    private boolean isFromDialer(String packageName) {
        return DIALER_PACKAGE_NAMES.contains(packageName);
    }

    private boolean isFromSmsApp(String packageName) {
        return SMS_PACKAGE_NAMES.contains(packageName);
    }

    private boolean isListenerConnected() {
        return isListenerReallyConnected;
    }

    /**
     * Returns "" for a null bundle or a missing key. Values are trimmed, so a whitespace-only
     * field counts as empty in the checks in onNotificationPosted.
     */
    private String safeGetStringFromExtra(Bundle bundle, String key) {
        if (bundle == null) {
            return "";
        }
        CharSequence charSequence = bundle.getCharSequence(key);
        return safeGetText(charSequence);
    }

    private String safeGetText(CharSequence text) {
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Can be reached from the delayed call in onCreate, from onListenerConnected and from
     * onStartCommand. The flag makes every call after the first success do nothing. If building or
     * starting fails, the flag stays false, so a later call tries again.
     */
    private void startForegroundImmediately() {
        if (isForegroundStarted) {
            return;
        }

        try {
            Intent notificationIntent = new Intent(this, FirstpageActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(PublicVals.getNotifAppName()); // عنوان
            builder.setContentText(PublicVals.getString(R.string.NotificationReaderService_notif_text)); // متن
            builder.setSmallIcon(R.drawable.ic_notification); // آیکون کوچک
            builder.setContentIntent(pendingIntent); // intent هنگام کلیک
            builder.setPriority(-1); // اولویت پایین
            builder.setOngoing(true); // ongoing
            Notification notification = builder.build();

            // On API 34 and above the foreground start goes through CompatHelper, which passes a
            // service type. Older versions use the plain startForeground with NOTIFICATION_ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                CompatHelper.startForegroundWithType(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }

            isForegroundStarted = true;
            Logger.e(TAG, "startForeground با موفقیت اجرا شد");
        } catch (Exception e) {
            Logger.e(TAG, "خطا در startForeground", e);
        }
    }

    /**
     * Removing the pending callback first keeps a single check chain alive, so repeated calls do
     * not stack several parallel 8-second loops.
     */
    private void startRebindChecker() {
        handler.removeCallbacks(rebindRunnable); // قبلی رو حذف کن
        handler.postDelayed(rebindRunnable, 5000); // اولین چک بعد از ۵ ثانیه
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before the foreground start, which runs one second later on the
        // main looper.
        createNotificationChannel();
        // Foreground رو با یه ثانیه تأخیر تنظیم کن
        new Handler(Looper.getMainLooper()).postDelayed(() -> startForegroundImmediately(), 1000);
        startRebindChecker(); // پایش لیسنر

        Logger.d(TAG, "onCreate - سرویس شروع شد - وضعیت اتصال اولیه: " + isListenerConnected());
    }

    @Override
    public void onDestroy() {
        // Stops the rebind loop so it does not keep firing after the service is gone.
        handler.removeCallbacks(rebindRunnable);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Once the listener is connected, the periodic check has no more work, so its pending
        // callback is removed below.
        isListenerReallyConnected = true;
        Logger.d(TAG, "onListenerConnected - سرویس واقعاً فعال شد!");
        if (!isForegroundStarted) {
            startForegroundImmediately();
        }
        handler.removeCallbacks(rebindRunnable); // دیگه نیازی نیست
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        isListenerReallyConnected = false;
        Logger.w(TAG, "onListenerDisconnected - تلاش برای باز اتصال...");
        // Asks for a rebind immediately, and restarts the periodic checker in case the request
        // does not produce a connection.
        requestRebind(new ComponentName(this, NotificationReaderService.class));
        startRebindChecker(); // چک دوباره رو فعال کن
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!PublicVals.getSettings().getReadNotifications()) {
            return;
        }
        // بررسی پکیج اصلی برنامه
        String mainPackage = getPackageName().trim();
        // Both package names are trimmed before they are compared with each other and with the
        // literal "android".
        String packageName = sbn.getPackageName().trim();

        // اگر اعلان از برنامه خودمان یا سیستم اندروید است، نادیده بگیر
        if ((packageName.equals(mainPackage)) || (packageName.equals("android"))) {
            return;
        }

        // اگر پیامک‌ها جداگانه خوانده می‌شوند، اعلان برنامه پیامک را رد کن
        if (PublicVals.getSettings().getReadIncomingSMS() && isFromSmsApp(packageName)) {
            return;
        }

        // اگر تماس‌های ورودی جداگانه خوانده می‌شوند، اعلان برنامه تلفن را رد کن
        if (PublicVals.getSettings().getReadIncomingCall() && isFromDialer(packageName)) {
            return;
        }

        Logger.d(TAG, "Start onNotificationPosted");

        // چک کن که این اعلان قبلاً پردازش شده یا نه
        String notificationKey = sbn.getKey();
        // A notification whose key was already spoken is skipped, so an update to the same
        // notification is not read again until it is removed.
        if (processedNotifications.contains(notificationKey)) {
            Logger.d(TAG, "تکراری: " + notificationKey);
            return;
        }

        // چک دبونسینگ بر اساس زمان (برای جلوگیری از  Toast های پشت سر هم)
        long currentTime = System.currentTimeMillis();
        // Uses the time recorded before speaking. lastToastTime is updated only after Say runs.
        if (currentTime - lastToastTime < DEBOUNCE_TIME_MS) {
            Logger.d(TAG, "دبونسینگ: خیلی سریع! " + notificationKey);
            return;
        }

        String appPackage = sbn.getPackageName();
        String appName = getAppName(appPackage);
        String titleText = safeGetStringFromExtra(sbn.getNotification().extras, Notification.EXTRA_TITLE);
        String bodyText = safeGetStringFromExtra(sbn.getNotification().extras, Notification.EXTRA_TEXT); // متن اصلی پیام
        String bigText = safeGetStringFromExtra(sbn.getNotification().extras, Notification.EXTRA_BIG_TEXT); // متن بزرگ
        String subText = safeGetStringFromExtra(sbn.getNotification().extras, Notification.EXTRA_SUB_TEXT); // متن فرعی
        String infoText = safeGetStringFromExtra(sbn.getNotification().extras, Notification.EXTRA_INFO_TEXT); // متن اطلاعات اضافی
        String tickerText = safeGetText(sbn.getNotification().tickerText); // متن ticker

        // Combines every field, including the package name, for the language check in Say. This
        // string is not spoken.
        String notifText = appPackage + " " + appName + " " +
                titleText + " " + bodyText + " " + bigText + " " +
                subText + " " + infoText + " " + tickerText;

        if (sbn.getNotification().extras != null) {
            Logger.d(TAG, "Package: " + appPackage + ", Extras: " + sbn.getNotification().extras.toString());
            if (tickerText != null) {
                Logger.d(TAG, "TickerText: " + tickerText);
            }
        }

        // Example: app label "Chat", title "Team", empty body, big text "Meeting at 5". The result
        // is the localized prefix followed by "Chat, Team, Meeting at 5".
        StringBuilder notifTxt = new StringBuilder(PublicVals.getString(R.string.NotificationReaderService_notification_from));
        notifTxt.append(appName);
        notifTxt.append(", ");

        if (!StrUtils.isEmptyString(titleText)) {
            notifTxt.append(titleText);
        } else if (!StrUtils.isEmptyString(tickerText)) {
            notifTxt.append(tickerText);
        } else {
            // When there is neither a title nor ticker text, the prefix and the app name are
            // discarded and replaced by the generic new-notification string. A body may still be
            // appended after it.
            notifTxt.setLength(0);
            notifTxt.append(PublicVals.getString(R.string.NotificationReaderService_new_notification));
        }

        // Only the first non-empty field is appended, checked in this order: body, big text, sub
        // text, info text.
        if (!StrUtils.isEmptyString(bodyText)) {
            notifTxt.append(", ").append(bodyText);
        } else if (!StrUtils.isEmptyString(bigText)) {
            notifTxt.append(", ").append(bigText);
        } else if (!StrUtils.isEmptyString(subText)) {
            notifTxt.append(", ").append(subText);
        } else if (!StrUtils.isEmptyString(infoText)) {
            notifTxt.append(", ").append(infoText);
        }

        String msg = notifTxt.toString();
        Say(msg, notifText);

        // بروزرسانی زمان آخرین Say و اضافه کردن به لیست پردازش‌شده
        lastToastTime = currentTime;
        // The key is recorded only after the notification is spoken. Notifications that are
        // filtered out or debounced never enter the set.
        processedNotifications.add(notificationKey);

        // مدیریت حافظه: بعد از 1000 عنصر، لیست رو پاک کن
        if (processedNotifications.size() > 1000) {
            // Clearing drops every key at once, so notifications still on screen can be read again
            // if they are reposted.
            processedNotifications.clear();
        }
    }

    /**
     * Forgetting the key means a new notification that reuses the same key will be spoken.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // وقتی اعلان حذف شد، از لیست حذف کن
        processedNotifications.remove(sbn.getKey());
        Logger.d(TAG, "حذف شد: " + sbn.getKey());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts the foreground here on TIRAMISU and older. Newer versions rely on the delayed
        // call in onCreate and on onListenerConnected.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            startForegroundImmediately();
        }

        startRebindChecker(); // ری‌باند رو فعال کن

        // The intent can be null when the system restarts a sticky service. For FORCE_REBIND, the
        // component is disabled and then enabled again with DONT_KILL_APP, and a rebind is then
        // requested.
        if (intent != null && intent.getBooleanExtra("FORCE_REBIND", false)) {
            Logger.e(TAG, "FORCE_REBIND → toggle + rebind فوری!");

            android.content.ComponentName component = new android.content.ComponentName(this, this.getClass());
            PackageManager pm = getPackageManager();

            pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

            pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

            Logger.e(TAG, "Toggle انجام شد! حالا سیستم مجبور به bind فوری می‌شه");

            // یه requestRebind هم دوباره بزن
            NotificationListenerService.requestRebind(component);
            Logger.e(TAG, "requestRebind دوباره ارسال شد!");
        }

        // START_STICKY asks the system to recreate the service after it is killed, typically with
        // a null intent, which the check above allows for.
        return START_STICKY;
    }
}
