/*
 * Foreground service that keeps shake detection running and speaks information on a shake.
 * onCreate creates the notification channel and enters the foreground before starting a
 * ShakeDetector. The detector's callback either stops the current speech or, when nothing is
 * playing, speaks the time, date, battery level, or date and time according to the shake setting.
 * onDestroy unregisters the detector.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PersianDateUtils;
import com.quadatix.rasascreenreader.untils.StrUtils;
import com.quadatix.rasascreenreader.untils.SystemUtils;

public class ShakeService extends Service {

    private static final String TAG = "ShakeService";
    private static final String CHANNEL_ID = "shake_service";
    private static final int NOTIFICATION_ID = 2001;
    private ShakeDetector shakeDetector;

    private Context gContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "ShakeService onCreate");

        createNotificationChannel();
        // The channel must exist before this notification is posted, so createNotificationChannel
        // runs first.
        startForeground(NOTIFICATION_ID, getNotification());

        gContext = this;
        shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShakeDetected() {
                // A shake during speech acts as a stop gesture, so the same movement both silences
                // output and requests information.
                if (CGataTextToSpeech.isSpeaking(gContext)) {
                    Logger.d(TAG, "Shake detected! Stopping TTS.");
                    CGataTextToSpeech.stop(gContext);
                } else {
                    String t = "";
                    // Setting values are 1 for time, 2 for date, 3 for battery, and 4 for date
                    // then time joined by a comma. Any other value leaves t empty, so nothing is
                    // spoken.
                    switch (PublicVals.getSettings().getReadShakeState()) {
                        case 1:
                            t = fnGetCurentTime();
                            break;
                        case 3:
                            t = fnGetCurentCharje(gContext);
                            break;

                        case 2:
                            t = fnGetCurentDate();
                            break;

                        case 4:
                            t = fnGetCurentDate() + " , " + fnGetCurentTime();
                            break;
                    }

                    if (!StrUtils.isEmptyString(t)) {
                        Logger.d(TAG, "Shake Str: " + t);
                        CGataTextToSpeech.Say(gContext, t);
                    }
                }
            }
        });

        shakeDetector.startListening();
        Logger.d(TAG, "ShakeDetector started in service.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "ShakeService onStartCommand");

        // START_STICKY asks the system to recreate the service if it is killed. Because this
        // method never reads the intent, a restart with a null intent reaches the same state
        // through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering ends sensor callbacks once the service is gone. Nulling the field keeps a
        // repeated onDestroy from calling stopListening again.
        if (shakeDetector != null) {
            shakeDetector.stopListening();
            shakeDetector = null;
            Logger.d(TAG, "ShakeDetector stopped.");
        }
    }

    private void createNotificationChannel() {
        // Low importance keeps the ongoing notification from making a sound.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "\u062a\u0634\u062e\u06cc\u0635 \u0634\u06cc\u06a9",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("\u0633\u0631\u0648\u06cc\u0633 \u062a\u0634\u062e\u06cc\u0635 \u0634\u06cc\u06a9 \u0628\u0631\u0627\u06cc \u0627\u0639\u0644\u0627\u0645 \u0633\u0627\u0639\u062a");

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private Notification getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(PublicVals.getNotifAppName());
        builder.setContentText("\u062a\u0634\u062e\u06cc\u0635 \u0644\u0631\u0632\u0627\u062f\u0646 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a");
        builder.setSmallIcon(R.drawable.ic_shakephone);

        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    /**
     * Places the battery percentage from SystemUtils between fixed label strings.
     */
    private static String fnGetCurentCharje(Context context) {
        return " \u0634\u0627\u0631\u0698 \u06af\u0648\u0634\u06cc: " + " \u060c " + SystemUtils.getBatteryPercentage(context) + " \u062f\u0631\u0635\u062f \u0627\u0633\u062a.";
    }

    /**
     * Joins the full Persian-calendar date and the full Gregorian date from PersianDateUtils into
     * one spoken sentence.
     */
    private static String fnGetCurentDate() {
        return " \u0627\u0645\u0631\u0648\u0632: :" + PersianDateUtils.getTodayPersianFull() + " \u0634\u0645\u0633\u06cc \u060c \u0628\u0631\u0627\u0628\u0631 \u0628\u0627 " + PersianDateUtils.getTodayGregorianFull() + " \u0645\u06cc\u0644\u0627\u062f\u06cc  ";
    }

    private static String fnGetCurentTime() {
        return Utils.getCurrentTimeString();
    }
}
