/*
 * Checks the battery announcements under Robolectric in two ways: by calling a BatteryReceiver's
 * onReceive directly with built ACTION_BATTERY_CHANGED intents, and by sending sticky broadcasts
 * that a running CoreService or BatteryMonitorService picks up. Each test gets a fresh Host, which
 * resets the app's settings and drains earlier speech, and reading of the charge state is switched
 * on before anything is fed. Results are read through Host: said() gives the texts handed to the
 * speech service, and heard() gives what the engine actually spoke. Both drain their list, so each
 * assertion sees only what happened since the previous call.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {
    /**
     * Plug value meaning no charger; battery() derives the discharging status from it.
     */
    private static final int UNPLUGGED = 0;
    private Host host;
    /**
     * A new receiver per test, so no baseline or warning state carries over between tests.
     */
    private BatteryReceiver receiver;

    @Before
    public void setUp() {
        // Host must be built first, because its constructor clears the app's static settings and a
        // setting changed before it would be lost.
        host = new Host();
        PublicVals.getSettings().setReadChargeState(true);
        receiver = new BatteryReceiver();
    }

    @After
    public void tearDown() {
        // Destroys the speech service that Host created while following speech requests.
        host.stop();
    }

    /**
     * The status follows the plug: 100 with a charger is FULL, any other plugged reading is
     * CHARGING, and unplugged is DISCHARGING. The scale is fixed at 100, so percent is the level
     * itself; for example, battery(75, UNPLUGGED) is 75 of 100, discharging.
     */
    static Intent battery(int percent, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, percent == 100 && plugged != UNPLUGGED ? BatteryManager.BATTERY_STATUS_FULL
                        : plugged != UNPLUGGED ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    private String s(int id) {
        return host.app.getString(id);
    }

    private String level(int n) {
        // Builds the expected step text; for example, level(65) is the level string, then 65, then
        // the percent string, with no spaces added.
        return s(R.string.BatteryReceiver_battery_level) + n + s(R.string.BatteryReceiver_percent);
    }

    private void feed(int... percents) {
        // Every reading is unplugged, so feed only exercises the discharging path.
        for (int p : percents) receiver.onReceive(host.app, battery(p, UNPLUGGED));
    }

    @Test
    public void hubSpeaksChargerUnpluggedAndLevelSteps() {
        // The charger is already in at 80 when the hub starts, so that reading is its baseline.
        host.app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_PLUGGED_AC));
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        // Drains whatever the hub spoke on start, so the assertion sees only the two later events.
        host.heard();
        host.app.sendStickyBroadcast(battery(80, UNPLUGGED));
        host.app.sendStickyBroadcast(battery(75, UNPLUGGED));
        // Unplugging at 80 speaks the stop with the level; the drop to 75 is one 5-point step
        // below 80, so that level is spoken once.
        assertEquals(Arrays.asList(
                s(R.string.BatteryReceiver_charging_stopped) + 80 + s(R.string.BatteryReceiver_percent),
                level(75)), host.heard());
        core.destroy();
    }

    @Test
    public void levelStepsAndLowBatteryWarnings() {
        // the first reading is the silent baseline; then every 5 points, rounded down to a step
        feed(73, 70, 68, 64, 60);
        assertEquals(Arrays.asList(level(65), level(60)), host.said());

        // 20, 15, 10 and 5 warn once each, only when hit exactly; a skipped level stays silent
        String low = s(R.string.BatteryReceiver_low_battery);
        // Traced: 20 is hit exactly and gives its level and a warning, while the repeated 20 adds
        // nothing. 15 is skipped (19, then 14), so it gives no warning. Around 10 come one level
        // and one warning, and the second 10 adds nothing.
        feed(21, 20, 20, 19, 14, 10, 10);
        assertEquals(Arrays.asList(level(20), low, level(10), low), host.said());
        // while charging there is no warning; plugging in re-arms them all
        receiver.onReceive(host.app, battery(10, BatteryManager.BATTERY_PLUGGED_USB));
        // This call also drains whatever the plug-in did say, so the next check sees only the
        // unplugged reading that follows.
        assertFalse(host.said().contains(low));
        // Unplugged at 10 again after charging, the warning for 10 returns, which shows the
        // plug-in re-armed it.
        feed(10);
        assertTrue(host.said().contains(low));
    }

    @Test
    public void chargerEventsAndFullCharge() {
        // The unplugged 96 is the silent baseline, so the plug-in at 96 is the first spoken event.
        feed(96);
        receiver.onReceive(host.app, battery(96, BatteryManager.BATTERY_PLUGGED_USB));
        receiver.onReceive(host.app, battery(97, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        receiver.onReceive(host.app, battery(100, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        receiver.onReceive(host.app, battery(100, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        receiver.onReceive(host.app, battery(100, UNPLUGGED));
        // Traced: USB at 96 leaves 4 points at 6 min a point, so 24 minutes. The switch to
        // wireless at 97 speaks only the charger change, with no new estimate. The first 100 on
        // the charger speaks full charge and the second is silent. Unplugging at 100 speaks the
        // stop with 100.
        assertEquals(Arrays.asList(
                s(R.string.BatteryReceiver_charging_started) + s(R.string.BatteryReceiver_charger_usb)
                        + s(R.string.BatteryReceiver_current_charge) + 96 + s(R.string.BatteryReceiver_percent),
                s(R.string.BatteryReceiver_time_to_full) + 24 + s(R.string.BatteryReceiver_minutes),
                s(R.string.BatteryReceiver_charger_changed) + s(R.string.BatteryReceiver_charger_wireless),
                s(R.string.BatteryReceiver_full_charge),
                s(R.string.BatteryReceiver_charging_stopped) + 100 + s(R.string.BatteryReceiver_percent)),
                host.said());
    }

    @Test
    public void timeToFullByChargerTypeOnlyOnceInFiveMinutes() {
        String minutes = s(R.string.BatteryReceiver_minutes);
        String hours = s(R.string.BatteryReceiver_hours);
        // Each case is remaining points times minutes a point: AC at 90 is 10 × 2 = 20 min; USB at
        // 50 is 50 × 6 = 300 min, or 5 h; wireless at 50 is 50 × 8 = 400 min, or 6 h 40 min; dock
        // at 95 is 5 × 5 = 25 min.
        String[] expected = {
                20 + minutes,                                               // fast: 2 min a point
                5 + hours,                                                  // USB: 6 min a point
                6 + s(R.string.BatteryReceiver_hours_and) + 40 + minutes,   // wireless: 8 min a point
                25 + minutes};                                              // other plug: 5 min a point
        int[][] cases = {{90, BatteryManager.BATTERY_PLUGGED_AC}, {50, BatteryManager.BATTERY_PLUGGED_USB},
                {50, BatteryManager.BATTERY_PLUGGED_WIRELESS}, {95, BatteryManager.BATTERY_PLUGGED_DOCK}};
        for (int i = 0; i < cases.length; i++) {
            // A new receiver per case, so an estimate spoken in an earlier case cannot hold this
            // one back.
            BatteryReceiver r = new BatteryReceiver();
            Intent charging = battery(cases[i][0], cases[i][1]);
            r.onReceive(host.app, charging);
            r.onReceive(host.app, charging);
            r.onReceive(host.app, charging);
            List<String> said = host.said();
            String timeToFull = s(R.string.BatteryReceiver_time_to_full) + expected[i];
            // The same charging intent arrives three times in a row, yet the estimate must appear
            // exactly once. said() also drains the list, so the next case starts empty.
            assertEquals(1, said.stream().filter(timeToFull::equals).count());
        }
    }

    @Test
    public void standaloneMonitorServiceSpeaksThroughItsOwnReceiver() {
        // Sent before the service starts, so this unplugged reading is the first it sees; the
        // later heard() shows it stayed silent.
        host.app.sendStickyBroadcast(battery(40, UNPLUGGED));
        ServiceController<BatteryMonitorService> svc = Robolectric.buildService(BatteryMonitorService.class)
                .create().startCommand(0, 1);
        // The service posts its notification under id 3001, and that notification's text must be
        // the service's own string.
        assertEquals(s(R.string.BatteryMonitorService_notif_text), shadowOf((NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3001).extras.getString(Notification.EXTRA_TEXT));
        host.app.sendStickyBroadcast(battery(40, BatteryManager.BATTERY_PLUGGED_AC));
        // AC counts as the fast charger: at 40 there are 60 points left at 2 min each, so 120 min,
        // spoken as 2 hours.
        assertEquals(Arrays.asList(
                s(R.string.BatteryReceiver_charging_started) + s(R.string.BatteryReceiver_charger_fast)
                        + s(R.string.BatteryReceiver_current_charge) + 40 + s(R.string.BatteryReceiver_percent),
                s(R.string.BatteryReceiver_time_to_full) + 2 + s(R.string.BatteryReceiver_hours)), host.heard());
        svc.destroy();
        // After destroy, nothing is registered for battery intents any more, so the service has
        // unregistered its receiver.
        assertFalse(shadowOf(host.app).hasReceiverForIntent(battery(40, UNPLUGGED)));
    }
}
