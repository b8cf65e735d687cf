/*
 * Feeds Persian command phrases straight into ProcessCommands.ProcessStr and checks two things:
 * its boolean result, which is true when the phrase was taken as a command, and what the command
 * then did. That means the text it spoke, collected through Host.spoken, plus changed settings,
 * started activities, torch state and a call intent. Before each test the sleep and silent flags
 * in PublicVals are cleared and leftover speech is drained, so each test reads only its own
 * utterances. The weather test points the backend origin at a local BackendStub through a system
 * property, which tearDown removes again.
 */
package com.quadatix.rasascreenreader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.network.ApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import backend.BackendStub;

/**
 * The assistant's commands behind the licence check (which stays closed, so these begin at
 * ProcessCommands.ProcessStr, where processText hands a recognised command on).
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantCommandsTest {
    /**
     * The Robolectric application, used both as the context handed to ProcessStr and as the target
     * of the shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both flags must be off, because a sleeping or silent assistant mutes the app's speech,
        // and every Host.spoken call would then time out empty.
        PublicVals.setIsSleepAssistant(false);
        PublicVals.setIsSilentAssistant(false);
        // Discards speech queued by an earlier test, so that get(0) below is this test's first
        // utterance.
        host.HostTextToSpeech.takeSpoken();
    }

    @After
    public void tearDown() {
        // Keeps the weather test's stub address from leaking into later tests run in the same JVM.
        System.clearProperty(ApiManager.BACKEND_ORIGIN_PROPERTY);
    }

    @Test
    public void timeIsSpoken() throws Exception {
        assertTrue(ProcessCommands.ProcessStr(app, "ساعت چنده"));
        // Waits up to 3 s of real time for one utterance; a shorter list would make get(0) throw.
        List<String> spoken = Host.spoken(3000, 1);
        // The expected hour is the current hour of day, with midnight spoken as 24: at 00:15 the
        // text must start with the prefix plus "24", and at 14:05 with the prefix plus "14".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertTrue(spoken.toString(), spoken.get(0).startsWith(
                PublicVals.getString(R.string.Utils_time_prefix) + (hour == 0 ? 24 : hour)));
    }

    @Test
    public void batteryLevelIsSpoken() throws Exception {
        // Fixes the level the shadow BatteryManager reports, so the expected sentence can contain
        // 57 whatever the host's battery says.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertTrue(ProcessCommands.ProcessStr(app, "شارژ گوشی چقدره"));
        assertTrue(Host.spoken(3000, 1).get(0).startsWith(" شارژ گوشی  ، 57 درصد است."));
    }

    @Test
    public void speedAndVolumeChangeBySteps() throws Exception {
        // Reads the starting values first, so the assertions hold whatever defaults the settings
        // begin with.
        int speed = PublicVals.getSettings().getTTS_Speed();
        float volume = PublicVals.getSettings().getVolume();
        assertTrue(ProcessCommands.ProcessStr(app, "تندتر حرف بزن"));
        assertTrue(ProcessCommands.ProcessStr(app, "یواشتر حرف بزن"));
        // One faster step raises the speed by 1 and one quieter step lowers the volume by 5: speed
        // 5 and volume 100 become 6 and 95.
        assertEquals(speed + 1, PublicVals.getSettings().getTTS_Speed());
        assertEquals(volume - 5, PublicVals.getSettings().getVolume(), 0f);
        // Only the first confirmation is waited for and checked.
        assertTrue(Host.spoken(3000, 1).get(0).startsWith(PublicVals.getString(R.string.ProcessCommands_done)));
    }

    @Test
    public void weatherOfWhereTheUserIsComesFromTheBackend() throws Exception {
        // Started before the try, so the finally block always has a stub to stop.
        BackendStub backend = BackendStub.start(Files.createTempDirectory("backend"));
        try {
            // Points the app's backend origin at the stub's base URL.
            System.setProperty(ApiManager.BACKEND_ORIGIN_PROPERTY, backend.baseUrl());
            // Grants location permissions on the shadow application, so the weather command may
            // read a fix.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // The fix must be in place before the command runs.
            locate(35.70, 51.40); // Tehran

            assertTrue(ProcessCommands.ProcessStr(app, "هوا چطوره"));
            // first the popup saying it is asking, then the answer
            List<String> spoken = Host.spoken(5000, 2);
            // The second utterance is the answer, and its condition, temperature and wind must
            // match what the stub serves; the whole list is the failure message.
            assertTrue(spoken.toString(), spoken.get(1).startsWith(
                    PublicVals.getString(R.string.CommadTools_weather_prefix) + "آفتابی ، "
                            + PublicVals.getString(R.string.CommadTools_weather_temp) + "24 ، "
                            + PublicVals.getString(R.string.CommadTools_weather_wind) + "11 "));
        } finally {
            // Runs even when an assertion fails, so the stub's server does not outlive the test.
            backend.stop();
        }
    }

    @Test
    public void openCalculatorStartsIt() throws Exception {
        // Registering this component makes it resolvable by the shadow package manager, so the
        // command has a calculator to start.
        ComponentName calculator = new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(calculator);

        assertTrue(ProcessCommands.ProcessStr(app, "ماشین حساب رو باز کن"));
        // Runs the main looper before the started activity is read.
        Host.idle();
        assertEquals(calculator, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(Host.spoken(3000, 1).get(0).startsWith(PublicVals.getString(R.string.CommadTools_app_launched)
                + PublicVals.getString(R.string.CommadTools_calculator)));
    }

    @Test
    public void flashlightTurnsOnAndOff() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Adds camera "0" with default characteristics, so the torch has a camera to switch; its
        // mode is read back from the same shadow.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        assertTrue(ProcessCommands.ProcessStr(app, "چراغ قوه رو روشن کن"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(Host.spoken(3000, 1).get(0).startsWith(PublicVals.getString(R.string.CommadTools_flashlight_on)));
        // The off phrase must clear the torch that the on phrase set.
        assertTrue(ProcessCommands.ProcessStr(app, "چراغ قوه خاموش کن"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void helpCallsTheNumberWrittenInInternationalForm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        // Help is enabled and given a number with spaces in it.
        PublicVals.getSettings().setChSayHelp(true);
        PublicVals.getSettings().setEt_help_phone_number("+98 912 345 6789");
        assertTrue(ProcessCommands.ProcessStr(app, "کمک"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The spaces are stripped and the plus kept: "+98 912 345 6789" becomes
        // "tel:+989123456789".
        assertEquals("tel:+989123456789", call.getDataString());
    }

    @Test
    public void firstMatchingCommandWins() throws Exception {
        // a command whose setting is off is still used up, silently
        PublicVals.getSettings().setChSayTime(false);
        assertTrue(ProcessCommands.ProcessStr(app, "ساعت چنده"));
        // "کمک" without a help number, and weather without "چطور", are not commands
        assertFalse(ProcessCommands.ProcessStr(app, "کمک"));
        assertFalse(ProcessCommands.ProcessStr(app, "هوا سرده"));
        // every phrase that starts with the flashlight's name is used up
        assertTrue(ProcessCommands.ProcessStr(app, "چراغ قوه"));
        // the camera comes before the user's app commands; with no camera app it says so
        assertTrue(ProcessCommands.ProcessStr(app, "دوربین رو باز کن"));
        // Waits for up to two utterances but checks only the last one, which is the camera's
        // answer even when fewer arrived.
        List<String> spoken = Host.spoken(3000, 2);
        assertTrue(spoken.toString(), spoken.get(spoken.size() - 1).startsWith(
                PublicVals.getString(R.string.CommadTools_app_not_found) + PublicVals.getString(R.string.CommadTools_camera)));
    }

    /** What the phone's location provider reports now. */
    private void locate(double lat, double lon) {
        // Builds a GPS fix with an accuracy of 10 that is stamped with both the wall-clock time
        // and the elapsed-realtime time, then enables the provider and simulates the fix, in that
        // order.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }
}
