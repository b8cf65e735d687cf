package com.quadatix.rasascreenreader.untils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

import androidx.camera.core.e_2;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;

import y0.g0_2;
import y0.j0_2;
import y0.k0_2;

/**
 * Registers a notification channel and posts a single notification with the fixed ID 1001.
 */
public class NotificationUtils  {
    /**
     * A link counts as present only if it is non-null and not blank after trimming.
     * Whitespace-only links are treated as absent in both checks.
     */
    private static y0.v_2 CreateBuilder(final Context context, String CHANNEL_ID, String CHANNEL_NAME, String title, String text, String link) {
        // Create PendingIntent for opening the link if provided
        PendingIntent linkPendingIntent = null;
        if (link != null && !link.trim().isEmpty()) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Apps targeting Android 12+ must give PendingIntents an explicit mutability flag.
            // FLAG_UPDATE_CURRENT refreshes an existing matching intent instead of creating a new
            // one.
            linkPendingIntent = PendingIntent.getActivity(context, 1002, linkIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Build the notification
        y0.v_2 builder = new y0.v_2(context, CHANNEL_ID);
        builder.q.icon = R.drawable.ic_launcher;
        builder.d(title);
        builder.c(text);
        builder.h = 1;
        builder.e(16, true);
        builder.q.defaults = -1; // defaults = all
        builder.q.flags |= Notification.FLAG_SHOW_LIGHTS;
        builder.n = 1;
        builder.g = getPendingIntent(context);
        builder.e(8, false);

        // Add link to notification if provided
        if (link != null && !link.trim().isEmpty()) {
            // Create BigTextStyle with link
            y0.t_2 bigTextStyle = new y0.t_2();
            // The expanded text is the body, a blank line, then the link. For example, "Hello"
            // with a link becomes "Hello\n\n" followed by the link.
            bigTextStyle.e = y0.v_2.b(text + "\n\n" + link);
            builder.f(bigTextStyle);

            // Add link action button
            y0.s_2 linkAction = new y0.s_2(R.drawable.ic_link,
                    PublicVals.getString(R.string.NotificationUtils_open_link), linkPendingIntent);
            builder.b.add(linkAction);
            builder.e(8, false);
        }else {
            // Create BigTextStyle without link
            y0.t_2 bigTextStyle = new y0.t_2();
            bigTextStyle.e = y0.v_2.b(text);
            builder.f(bigTextStyle);
        }

        return builder;
    }

    /**
     * ایجاد یک کانال اعلان جدید
     * @param context Context برنامه
     * @param CHANNEL_ID شناسه کانال (باید منحصر به فرد باشد)
     * @param CHANNEL_NAME نام کانال (قابل مشاهده برای کاربر)
     * @param title عنوان نوتیفیکیشن
     * @param text متن نوتیفیکیشن
     */
    public static void CreateNotificationChannelFromWeb(Context context, String CHANNEL_ID, String CHANNEL_NAME, String title, String text, String link) {

        // بررسی مجوز اعلانات قبل از ایجاد کانال و نمایش
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionOrchestrator orchestrator = PermissionOrchestrator.getInstance();
            PermissionOrchestrator.PermissionResult result = orchestrator.checkFeaturePermission(
                   context, Feature.POST_NOTIFICATIONS);
            // On Android 13+ without the notification permission, this returns before any channel
            // is created or anything is posted.
            if (!result.canProceed) {
                Logger.w("NotificationUtils", "Notification permission not granted, skipping notification");
                savePendingNotification(CHANNEL_ID, CHANNEL_NAME, title, text, link);
                return;
            }
        }

        // Create the notification channel
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH  // High importance for heads-up display
        );
        // The description is the resource text followed directly by the channel name.
        channel.setDescription(PublicVals.getString(R.string.NotificationUtils_channel_desc)+CHANNEL_NAME);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // Timings are in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500, for 1200 ms in
        // total.
        channel.setVibrationPattern(new long[]{0, 500, 200, 500});  // Custom vibration pattern
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Register the channel with the system
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Re-creating a channel with an existing ID only updates its name and description.
            // Importance, lights and vibration stay as first registered, so changes here only
            // reach devices where the channel does not exist yet.
            notificationManager.createNotificationChannel(channel);
        }

        y0.v_2 builder = CreateBuilder(context, CHANNEL_ID, CHANNEL_NAME, title, text, link);
        // نمایش نوتیفیکیشن با ایمنی
        k0_2 notificationManager2 = new k0_2(context);
        // This check runs on every API level. If it fails, the channel stays registered but
        // nothing is posted.
        if (e_2.b(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Notification notification = builder.a();
        BaseBundle extras = notification.extras;
        // Notifications carrying this extra take the side-channel route, and any posted
        // notification with ID 1001 is cancelled. All others are posted directly under ID 1001
        // with a null tag, so each call replaces the previous notification whatever the channel.
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            // ارسال از طریق side channel در صورت درخواست
            g0_2 sideChannelTask = new g0_2(context.getPackageName(), notification);
            // The lazy creation and the message send share one lock, so concurrent callers end up
            // with a single shared instance.
            synchronized (k0_2.e) {
                if (k0_2.f == null) {
                    k0_2.f = new j0_2(context.getApplicationContext());
                }
                k0_2.f.b.obtainMessage(0, sideChannelTask).sendToTarget();
            }
            notificationManager2.a.cancel(null, 1001);
        } else {
            notificationManager2.a.notify(null, 1001, notification);
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent mainActivityIntent = new Intent(context, FirstpageActivity.class);
        // Tapping opens FirstpageActivity in a fresh task. CLEAR_TASK discards any activities
        // already in that task.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 plus FLAG_UPDATE_CURRENT means every notification shares this one
        // PendingIntent.
        return PendingIntent.getActivity(context, 0, mainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void savePendingNotification(String CHANNEL_ID, String CHANNEL_NAME, String title, String text, String link) {
        PublicVals.getContext().getSharedPreferences("pending_notifications", Context.MODE_PRIVATE);
    }

}
