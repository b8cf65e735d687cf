/*
 * Feeds accelerometer readings to the shake listeners through the shadow SensorManager and checks
 * what a shake makes the app say, both through the hub service and through the standalone
 * ShakeService. setUp registers one accelerometer and fixes the battery capacity at 64 so the
 * battery announcement is predictable. move() sends a single reading straight along z and lets
 * host process it. The read-shake-state setting picks what is said, and the tests cover the
 * threshold, a 1 s cooldown and the text for states 0 to 4.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.PersianDateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    private Host host;
    private Sensor accelerometer;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        host = new Host();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        shadowOf((BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The phone moves with this acceleration (m/s²) on top of gravity. */
    private void move(float beyondGravity) {
        // Gravity is added so the argument is the excess over rest: 25 gives a z reading of about
        // 34.8 m/s².
        float total = beyondGravity + SensorManager.GRAVITY_EARTH;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, total}).build());
        host.follow();
    }

    @Test
    public void hubSpeaksTheBatteryOnAShake() {
        PublicVals.getSettings().setReadShakeState(3);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        // Discards what the hub said while starting.
        host.heard();
        move(25);
        assertEquals(Collections.singletonList(PublicVals.getString(R.string.read_shake_battery, 64)), host.heard());
        core.destroy();
    }

    @Test
    public void thresholdCooldownAndWhatEachStateSays() {
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        host.heard();
        PublicVals.getSettings().setReadShakeState(3);
        // 18.5 stays silent and 20 speaks, so the threshold lies between them; 30 comes within a
        // second of the spoken shake and is dropped, leaving one line.
        move(18.5f);                // not above the threshold
        move(20);
        move(30);                   // within the 1 s cooldown
        assertEquals(1, host.said().size());

        // Indexed by state / 2: state 2 uses the second entry and state 4 the third, while the
        // first is never compared because state 0 must say nothing. The time is passed as empty,
        // so only the part that depends on the date is compared.
        String[] expected = {
                "",
                PublicVals.getString(R.string.read_shake_today_persian_gregorian,
                        PersianDateUtils.getTodayPersianFull(), PersianDateUtils.getTodayGregorianFull()),
                PublicVals.getString(R.string.read_shake_persian_time, PersianDateUtils.getTodayPersianFull(), "")};
        for (int state : new int[]{0, 2, 4}) {
            // Just past the 1 s cooldown, so each shake in the loop can speak.
            host.wall(1_010);
            PublicVals.getSettings().setReadShakeState(state);
            move(25);
            List<String> said = host.said();
            if (state == 0) assertTrue(said.isEmpty());
            else assertTrue(said.get(0).startsWith(expected[state / 2]));
        }
        host.wall(1_010);
        PublicVals.getSettings().setReadShakeState(1);
        move(25);
        // State 1's text is only required to contain a digit.
        assertTrue(host.said().get(0).matches(".*\\d.*"));
        core.destroy();
    }

    @Test
    public void standaloneShakeServiceSpeaksAsItsSettingSays() {
        PublicVals.getSettings().setReadShakeState(3);
        // Started on its own with a start command, outside the hub.
        ServiceController<ShakeService> svc = Robolectric.buildService(ShakeService.class).create().startCommand(0, 1);
        assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2001) != null);
        move(25);
        List<String> heard = host.heard();
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).contains("64"));
        svc.destroy();
        // Destroying the service must unregister its sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
