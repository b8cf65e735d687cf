/*
 * Exercises the app's speech service the way Android would run it: the static Say calls request
 * starts of CGataTextToSpeech, and spoken() turns those requests into start commands on one
 * controller and runs the main looper until the engine has spoken. HostTextToSpeech records each
 * utterance as "text -> WAV path", and texts() cuts that down to the text. The settings and the
 * assistant's silent and sleep flags live in PublicVals, so they are reset before and after each
 * test, because the rules test changes many of them in sequence.
 */
package com.quadatix.rasascreenreader.speech;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.dialogs.TtsSilentHoursManager;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.HostTextToSpeech;

/** CGataTextToSpeech: the app's "say this" service, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class SayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Built from the first start intent and reused for every later one, so the service keeps its
     * state across calls.
     */
    private ServiceController<CGataTextToSpeech> service;

    @Before
    public void defaults() {
        PublicVals.getSettings().ReasetToDefault();
        PublicVals.setIsSilentAssistant(false);
        PublicVals.setIsSleepAssistant(false);
    }

    @After
    public void restore() {
        if (service != null) service.destroy();
        // Resets again so settings changed here don't reach the next test.
        defaults();
    }

    @Test
    public void sayIsSpokenByTheAppsEngine() throws Exception {
        CGataTextToSpeech.Say(app, "سلام، ساعت ده است");
        List<String> spoken = spoken();
        assertEquals(1, spoken.size());
        // Each entry splits on " -> " into the text and the path of the WAV written for it.
        String[] entry = spoken.get(0).split(" -> ");
        assertEquals("سلام، ساعت ده است", entry[0]);
        // one WAV of at least half a second of speech at 22050 Hz
        assertTrue(new File(entry[1]).length() > 44 + 22050);
        // The service must also have sent the GATA_TTS_INITIALIZED broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.quadatix.rasascreenreader.GATA_TTS_INITIALIZED".equals(i.getAction())));
    }

    @Test
    public void rulesThatSilenceSay() throws Exception {
        // the queue speaks in order; a flush drops what waits
        CGataTextToSpeech.SayToQueue(app, "یک");
        CGataTextToSpeech.SayToQueue(app, "دو");
        assertEquals(List.of("یک", "دو"), texts());

        // silent or vibrate ringer silences Say when the setting asks; SaySilentMode still speaks
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        CGataTextToSpeech.Say(app, "بی صدا");
        // The setting is off at first, so a silent ringer alone doesn't stop Say.
        assertEquals(List.of("بی صدا"), texts());
        PublicVals.getSettings().setNotSpeakInSilentMode(true);
        CGataTextToSpeech.Say(app, "بی صدا");
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        CGataTextToSpeech.Say(app, "لرزش");
        // Once the setting is on, the silent and the vibrate call both stay unspoken.
        assertEquals(List.of(), texts());
        CGataTextToSpeech.SaySilentMode(app, "هشدار");
        assertEquals(List.of("هشدار"), texts());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // an active call silences Say (the call reader's permissions let the app see it)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        CGataTextToSpeech.Say(app, "تماس");
        assertEquals(List.of(), texts());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);

        // a silent hour silences even SaySilentMode, and the queue goes on after it
        TtsSilentHoursManager.saveSilentHours(1 << Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        CGataTextToSpeech.SaySilentMode(app, "شب");
        CGataTextToSpeech.SayToQueue(app, "شب");
        assertEquals(List.of(), texts());
        TtsSilentHoursManager.saveSilentHours(0);
        CGataTextToSpeech.SayToQueue(app, "صبح");
        // Only the later text comes out, so the text queued during the silent hour was dropped
        // rather than held.
        assertEquals(List.of("صبح"), texts());

        // headphones only: nothing until a headset is plugged in
        PublicVals.getSettings().setSpeakOnlyWithHeadphone(true);
        CGataTextToSpeech.Say(app, "هدفون");
        assertEquals(List.of(), texts());
        audio.setWiredHeadsetOn(true);
        CGataTextToSpeech.Say(app, "هدفون");
        assertEquals(List.of("هدفون"), texts());

        // the assistant asleep or silent
        PublicVals.setIsSleepAssistant(true);
        CGataTextToSpeech.Say(app, "خواب");
        PublicVals.setIsSleepAssistant(false);
        PublicVals.setIsSilentAssistant(true);
        CGataTextToSpeech.SaySilentMode(app, "ساکت");
        // Neither the sleeping assistant's Say nor the silent assistant's SaySilentMode is spoken.
        assertEquals(List.of(), texts());
    }

    // ---- Android's part: start what the app starts, run the main looper ----

    private List<String> spoken() {
        Intent i;
        // Drains every service start the app requested, skipping starts of other services.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!CGataTextToSpeech.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(CGataTextToSpeech.class, i).create();
            service.withIntent(i).startCommand(0, 1);
            // Runs the work each start posted before handling the next start.
            shadowOf(getMainLooper()).idle();
        }
        // A final idle also covers the case with no pending starts.
        shadowOf(getMainLooper()).idle();
        // Returns only what was spoken since the last call, so each check sees new speech alone.
        return HostTextToSpeech.takeSpoken();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (String s : spoken()) texts.add(s.split(" -> ")[0]);
        return texts;
    }
}
