package com.quadatix.rasascreenreader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.services.VoiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.vosk.Recognizer;

import java.io.File;
import java.util.List;

/** The assistant's service: microphone, VAD, recogniser, then the licence check first. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<VoiceService> service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new File(app.getFilesDir(), "bin").mkdirs(); // the recogniser's model folder, copied at start
        PublicVals.setIsSleepAssistant(false);
        PublicVals.setIsSilentAssistant(false);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spokenWakeWordAndCommandIsRefusedAtTheLicenceCheck() throws Exception {
        short[] clip = Host.speech("fa", "رسا ساعت چنده");
        Recognizer.spoken(clip, "رسا ساعت چنده");
        ShadowAudioRecord.setSource(Host.microphone(clip));
        service = Robolectric.buildService(VoiceService.class).create(); // as startForegroundService does

        Host.idle();
        assertEquals(PublicVals.getString(R.string.VoiceEngine_rasa_listening), notificationText());
        List<String> spoken = Host.spokenWithin(clip.length / 16 + 3000);
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0), spoken.get(0).startsWith(PublicVals.getString(R.string.VoiceEngine_subscription_expired)));
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(5001);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
