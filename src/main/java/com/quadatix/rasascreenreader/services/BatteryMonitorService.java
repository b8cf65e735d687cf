/*
 * Keeps a foreground service running whose job is to hold a dynamically registered BatteryReceiver
 * for battery-change broadcasts. onCreate builds the low-importance channel, posts the ongoing
 * notification through startForeground, and then registers the receiver. onDestroy unregisters it.
 * Each new service instance creates a new receiver, so announcement state starts fresh.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Logger;

import androidx.core.app.NotificationCompat;

public class BatteryMonitorService extends Service {

    private static final String TAG = "BatteryMonitorService";

    /**
     * Shared by createNotificationChannel and getNotification; on Android 8 and later the
     * notification needs a channel with this same id.
     */
    private static final String CHANNEL_ID = "RasaVison_CHANNEL_Battery";
    private static final int NOTIFICATION_ID = 3001;
    private BatteryReceiver batteryReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "BatteryMonitorService onCreate");

        // The channel must exist before startForeground posts the notification, so these calls
        // stay in this order.
        createNotificationChannel();
        Notification notification = getNotification();
        startForeground(NOTIFICATION_ID, notification);

        batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to the receiver right away.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
        Logger.d(TAG, "BatteryReceiver registered dynamically.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand called");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers a fresh receiver.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
            Logger.d(TAG, "BatteryReceiver unregistered.");
        }
    }
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                PublicVals.getString(R.string.BatteryMonitorService_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(PublicVals.getString(R.string.BatteryMonitorService_channel_desc));

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(PublicVals.getNotifAppName()); // متن اصلی نوتیفیکیشن
        builder.setContentText(PublicVals.getString(R.string.BatteryMonitorService_notif_text)); // متن فرعی
        builder.setSmallIcon(R.drawable.ic_read_charge);
        builder.setOngoing(true);
        // Priority -1 mirrors the channel's low importance on devices that take priority from the
        // notification rather than the channel.
        builder.setPriority(-1); // اولویت پایین
        return builder.build();
    }
}
