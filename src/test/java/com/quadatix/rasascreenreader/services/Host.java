package com.quadatix.rasascreenreader.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.quadatix.rasascreenreader.PublicVals;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The phone's part in the tests: runs the main looper and clock, fires due alarms and follows the
 * services the app starts. Speech requests go to the app's own CGataTextToSpeech service, which
 * speaks through the host's text-to-speech (host.HostTextToSpeech); other service starts are kept
 * for the test to look at.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Service starts other than speech, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Texts the app handed to its speech service, before the service's silence rules. */
    private final List<String> said = new ArrayList<>();
    private ServiceController<CGataTextToSpeech> tts;
    private final long startUptime = SystemClock.uptimeMillis();

    public Host() {
        // settings are a static of the app; each test starts from this application's stored ones
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
        host.HostTextToSpeech.takeSpoken();
        // a phone with half its storage free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
    }

    /**
     * Lets ms of phone time pass on the main looper's clock: delayed posts, due alarms and the
     * services they start. The app's own classes read the wall clock (Robolectric instruments
     * only Android's), so an RTC alarm is due when the wall clock plus the looper time passed
     * here reaches it.
     */
    public void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        long slice = Math.max(500, ms / 200);
        follow();
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(slice, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
                boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
                long now = rtc ? System.currentTimeMillis() + SystemClock.uptimeMillis() - startUptime
                        : SystemClock.elapsedRealtime();
                if (a.getTriggerAtMs() <= now) alarms.fireAlarm(a);
            }
            follow();
        }
    }

    /** Lets ms pass on the wall clock, which the app's own time rules read. */
    public void wall(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        follow();
    }

    /** Runs what is due now and hands each started service its intent. */
    public void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CGataTextToSpeech.class.getName())) {
                if (i.getStringExtra("text") != null) said.add(i.getStringExtra("text"));
                if (tts == null) tts = Robolectric.buildService(CGataTextToSpeech.class, i).create();
                tts.withIntent(i).startCommand(0, 1);
            } else {
                started.add(i);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts handed to the speech service since the last call. */
    public List<String> said() {
        follow();
        List<String> s = new ArrayList<>(said);
        said.clear();
        return s;
    }

    /** The texts the engine spoke since the last call. */
    public List<String> heard() {
        follow();
        List<String> texts = new ArrayList<>();
        for (String s : host.HostTextToSpeech.takeSpoken()) texts.add(s.substring(0, s.lastIndexOf(" -> ")));
        said.clear();
        return texts;
    }

    /** The next started service of the given class (earlier other starts are dropped), or null. */
    public Intent nextStart(Class<?> cls) {
        follow();
        while (!started.isEmpty()) {
            Intent i = started.remove(0);
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** Stops the speech service, as the end of a test ends the process. */
    public void stop() {
        if (tts != null) tts.destroy();
        tts = null;
    }
}
