/*
 * Drives CoreService, the hub, through its start paths and background duties under Robolectric,
 * with a Host that runs the main looper, fires due alarms and collects service starts and speech.
 * The tests cover the delayed start after boot, the starts on app launch and from the settings
 * screen, and the restarts after a task swipe, a kill or the periodic health check. They also
 * cover the licence check, which depends on connectivity, and the spoken storage warnings. Host
 * only collects service starts, so a test picks the intent with nextStart and runs it through
 * create itself.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.untils.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private Host host;
    /**
     * Set by create so that tearDown destroys whatever hub the test left running; a test that
     * destroys it itself sets it back to null.
     */
    private ServiceController<CoreService> core;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        if (core != null) core.destroy();
        host.stop();
    }

    private CoreService create(Intent start) {
        // startCommand with startId 1 runs onStartCommand with the given intent, as a real start
        // would.
        core = Robolectric.buildService(CoreService.class, start).create().startCommand(0, 1);
        return core.get();
    }

    @Test
    public void bootStartsHubInForegroundWithNotificationOpeningTheApp() throws Exception {
        // a normal permission: granted when the app is installed
        shadowOf(host.app).grantPermissions(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After 9 s of looper time the hub has not been started yet; its start comes within the
        // next second.
        host.run(9_000);
        assertNull(host.nextStart(CoreService.class));
        // the broadcast is kept open for the delayed start, so the process is not left idle
        assertTrue(shadowOf(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0)).wentAsync());
        host.run(1_000);
        Intent start = host.nextStart(CoreService.class);
        // The boot path marks its start with FROM_BOOT, which lets the service tell it apart from
        // other starts.
        assertTrue(start.getBooleanExtra("FROM_BOOT", false));
        // the periodic health check begins with it
        ShadowAlarmManager.ScheduledAlarm check = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(ServiceRestartReceiver.class.getName(),
                shadowOf(check.operation).getSavedIntent().getComponent().getClassName());

        create(start);
        assertTrue(CoreService.isRunning());
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CoreService.NOTIF_ID);
        assertEquals(host.app.getString(R.string.CoreService_notif_active), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FirstpageActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void appStartBringsUpTheHubWhenAReadingFeatureIsOn() {
        PublicVals.getSettings().setReadInternetState(true);
        // Turning a reading feature on is enough for a hub start to appear within 2 s of looper
        // time, with no screen opened.
        host.run(2_000);
        assertNotNull(host.nextStart(CoreService.class));
    }

    @Test
    public void restartPathsBringTheHubBack() {
        CoreService svc = create(new Intent(host.app, CoreService.class));
        // the user swipes the app away: an alarm 30 s later starts the service again
        svc.onTaskRemoved(null);
        host.run(30_000);
        // The start fired by the swipe's alarm carries the RESTART_CORE_SERVICE action.
        assertEquals("RESTART_CORE_SERVICE", host.nextStart(CoreService.class).getAction());

        // the system kills it: its last broadcast reaches the watchdog, which starts it again
        core.destroy();
        // Cleared so that tearDown does not destroy the same controller a second time.
        core = null;
        assertFalse(CoreService.isRunning());
        // No time is run here, so this start is already queued when destroy returns.
        assertNotNull(host.nextStart(CoreService.class));

        // the 30-minute health check starts a stopped hub and sets its next alarm
        host.app.sendBroadcast(new Intent(host.app, ServiceRestartReceiver.class));
        assertNotNull(host.nextStart(CoreService.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next alarm uses elapsed real time with wakeup, so it does not follow the wall clock.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        assertEquals(ServiceRestartReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void settingsScreenStartsHubAndAChangeInsideTheCooldownWaitsForTheNextApply() throws Exception {
        // The backend stub runs in a temporary directory and the app finds it through the
        // rasa.backend.origin property. Both are undone in finally, so later tests see no backend.
        BackendStub backend = BackendStub.start(Files.createTempDirectory("backend"));
        System.setProperty("rasa.backend.origin", backend.baseUrl());
        try {
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
            // A sticky broadcast reaches the hub's battery receiver as soon as it registers, which
            // is how the charging text later gets spoken.
            host.app.sendStickyBroadcast(battery);
            TtsSettingsActivity screen = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
            screen.findViewById(R.id.chRead_Charge_State).performClick();
            assertTrue(PublicVals.getSettings().getReadChargeState());
            // 600 ms of looper time lets the settings screen's delayed apply post its start.
            host.run(600);
            Intent first = host.nextStart(CoreService.class);
            assertEquals(CoreService.ACTION_APPLY_SETTINGS, first.getAction());
            create(first);
            // A second queued start is delivered with startId 2, so both starts reach the running
            // hub.
            core.withIntent(host.nextStart(CoreService.class)).startCommand(0, 2);
            assertTrue(shadowOf(host.app).hasReceiverForIntent(battery));
            // turned off within 5 s of the last apply: dropped, not deferred
            screen.findViewById(R.id.chRead_Charge_State).performClick();
            assertFalse(PublicVals.getSettings().getReadChargeState());
            assertTrue(shadowOf(host.app).hasReceiverForIntent(battery));
            String charging = host.app.getString(R.string.BatteryReceiver_charging_started)
                    + host.app.getString(R.string.BatteryReceiver_charger_usb)
                    + host.app.getString(R.string.BatteryReceiver_current_charge) + 50
                    + host.app.getString(R.string.BatteryReceiver_percent);
            // The sticky charging reading was spoken while the receiver was registered.
            assertTrue(host.heard().contains(charging));

            // wall sleeps in real time because the cooldown is measured on the wall clock, which
            // looper time does not move.
            host.wall(5_000);
            // Once the cooldown has passed, the health-check broadcast lets the turned-off setting
            // take effect, and the battery receiver is gone.
            host.app.sendBroadcast(new Intent(host.app, ServiceRestartReceiver.class));
            host.follow();
            assertFalse(shadowOf(host.app).hasReceiverForIntent(battery));
        } finally {
            System.clearProperty("rasa.backend.origin");
            backend.stop();
        }
    }

    @Test
    public void licenceWatchdogWipesAnUnknownUserOnlyWhenOnline() throws Exception {
        Setting s = PublicVals.getSettings();
        // A signed-in user with a session token and a licence file that the watchdog may remove.
        s.setUserID("u-17");
        s.setUserSessionToken("token");
        // The licence file sits under Data in the app's files directory; the test checks that it
        // exists while offline and is gone once online.
        File licence = new File(host.app.getFilesDir(), "Data/3FD7AB84.DDL");
        licence.getParentFile().mkdirs();
        Files.writeString(licence.toPath(), "licence");

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline first: 20 s of looper time must leave the user, the token and the licence
        // untouched.
        shadowOf(cm).setDefaultNetworkActive(false);
        create(new Intent(host.app, CoreService.class));
        host.run(20_000);
        assertEquals("u-17", s.getUserID());
        assertTrue(licence.exists());

        // Once online, within 15 s the user is wiped: ID and token become empty, the licence file
        // is deleted, CheckLockExist reports no lock and nothing is spoken.
        shadowOf(cm).setDefaultNetworkActive(true);
        host.run(15_000);
        assertEquals("", s.getUserID());
        assertEquals("", s.getUserSessionToken());
        assertFalse(licence.exists());
        assertFalse(PublicVals.CheckLockExist());
        assertTrue(host.heard().isEmpty());
    }

    @Test
    public void storageWarningsAreSpokenOnceEachUntilSpaceIsFreed() {
        String data = Environment.getDataDirectory().getPath();
        // The stats are total, free and available blocks: 8 free of 100 is 8 %, which gives the
        // low warning within 10 s of the hub starting. Host's default was 50 of 100.
        ShadowStatFs.registerStats(data, 100, 8, 8);
        create(new Intent(host.app, CoreService.class));
        host.run(10_000);
        assertEquals(host.app.getString(R.string.CoreService_storage_low), String.join("|", host.heard()));

        ShadowStatFs.registerStats(data, 100, 4, 4);
        // Each step runs 30 minutes of looper time so the check runs again: 4 % gives very low, 1
        // % gives critical, and a further period at 1 % stays silent.
        host.run(30 * 60_000);
        assertEquals(host.app.getString(R.string.CoreService_storage_very_low), String.join("|", host.heard()));
        ShadowStatFs.registerStats(data, 100, 1, 1);
        host.run(30 * 60_000);
        assertEquals(host.app.getString(R.string.CoreService_storage_critical), String.join("|", host.heard()));
        host.run(30 * 60_000);
        assertTrue(host.heard().isEmpty());

        // Going back up to 20 % re-arms the warnings, so a drop to 9 % speaks the low warning
        // again.
        ShadowStatFs.registerStats(data, 100, 20, 20);
        host.run(30 * 60_000);
        ShadowStatFs.registerStats(data, 100, 9, 9);
        host.run(30 * 60_000);
        assertEquals(host.app.getString(R.string.CoreService_storage_low), String.join("|", host.heard()));
    }
}
