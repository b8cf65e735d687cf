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
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionOrchestrator;

/**
 * Registers a notification channel and posts a single notification with the fixed ID 1003
 * (1001 is CoreService's foreground notification).
 */
public class NotificationUtils  {
    /**
     * A link counts as present only if it is non-null and not blank after trimming.
     * Whitespace-only links are treated as absent in both checks.
     */
    private static NotificationCompat.Builder CreateBuilder(final Context context, String CHANNEL_ID, String CHANNEL_NAME, String title, String text, String link) {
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
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(1);
        builder.setAutoCancel(true);
        builder.setDefaults(-1); // defaults = all (also sets FLAG_SHOW_LIGHTS)
        builder.setVisibility(1);
        builder.setContentIntent(getPendingIntent(context));
        builder.setOnlyAlertOnce(false);

        // Add link to notification if provided
        if (link != null && !link.trim().isEmpty()) {
            // Create BigTextStyle with link
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            // The expanded text is the body, a blank line, then the link. For example, "Hello"
            // with a link becomes "Hello\n\n" followed by the link.
            bigTextStyle.bigText(text + "\n\n" + link);
            builder.setStyle(bigTextStyle);

            // Add link action button
            NotificationCompat.Action linkAction = new NotificationCompat.Action(R.drawable.ic_link,
                    PublicVals.getString(R.string.NotificationUtils_open_link), linkPendingIntent);
            builder.addAction(linkAction);
            builder.setOnlyAlertOnce(false);
        }else {
            // Create BigTextStyle without link
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            builder.setStyle(bigTextStyle);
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

        NotificationCompat.Builder builder = CreateBuilder(context, CHANNEL_ID, CHANNEL_NAME, title, text, link);
        // نمایش نوتیفیکیشن با ایمنی
        NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(context);
        // This check runs on every API level. If it fails, the channel stays registered but
        // nothing is posted.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Notification notification = builder.build();
        // Posted under ID 1003 with a null tag, so each call replaces the previous notification
        // whatever the channel.
        notificationManager2.notify(null, 1003, notification);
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
