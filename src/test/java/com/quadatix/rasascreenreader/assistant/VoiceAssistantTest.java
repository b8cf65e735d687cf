/*
 * Runs VoiceService under Robolectric, with the shadow AudioRecord fed by Host.microphone. It
 * checks the text of notification 5001 and the speech at each stage: listening, refusal at the
 * licence check after a recognised command, pausing while another app records, and waiting for the
 * recogniser's model folder. Each clip is handed to Recognizer.spoken together with its transcript
 * before it is played or recognised. setUp grants RECORD_AUDIO and creates the model folder.
 * tearDown destroys any started service and clears the audio source, so the next test starts with
 * neither.
 */
package com.quadatix.rasascreenreader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.assistant.asr.VoskEngine;
import com.quadatix.rasascreenreader.services.VoiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.vosk.Recognizer;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The assistant's service: microphone, VAD, recogniser, then the licence check first. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy the service; it stays null in a test that never builds one.
     */
    private ServiceController<VoiceService> service;

    @Before
    public void setUp() {
        // Microphone permission must be granted before the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new File(app.getFilesDir(), "bin").mkdirs(); // the recogniser's model folder, copied at start
        PublicVals.setIsSleepAssistant(false);
        PublicVals.setIsSilentAssistant(false);
        host.HostTextToSpeech.takeSpoken();
    }

    @After
    public void tearDown() {
        // Destroys the service only if this test built one.
        if (service != null) service.destroy();
        // Clears the audio source so the next test's microphone is fresh.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spokenWakeWordAndCommandIsRefusedAtTheLicenceCheck() throws Exception {
        short[] clip = Host.speech("fa", "رسا ساعت چنده");
        Recognizer.spoken(clip, "رسا ساعت چنده");
        ShadowAudioRecord.setSource(Host.microphone(clip));
        // The service is created only, not started with an intent.
        service = Robolectric.buildService(VoiceService.class).create(); // as startForegroundService does

        // Runs the main looper and starts any services the app asked for.
        Host.idle();
        assertEquals(PublicVals.getString(R.string.VoiceEngine_rasa_listening), notificationText());
        // Waits for the clip's length in milliseconds (16 samples per ms at 16 kHz) plus 3 s: a
        // clip of 32000 samples gives 2000 + 3000 = 5000 ms.
        List<String> spoken = Host.spoken(clip.length / 16 + 3000, 1);
        // Exactly one utterance is expected, the refusal at the licence check.
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0), spoken.get(0).startsWith(PublicVals.getString(R.string.VoiceEngine_subscription_expired)));
    }

    @Test
    public void recogniserHearsTheShippedGrammarsCommandsOnly() throws Exception {
        // The engine is built for 16 kHz audio, matching Host.speech.
        VoskEngine engine = new VoskEngine(app, 16000);
        engine.initialize();
        short[] clip = Host.speech("fa", "سلام رسا کامل کجام");
        Recognizer.spoken(clip, "سلام رسا کامل کجام");
        assertEquals("سلام رسا کامل کجام", engine.recognize(clip).getText());
        clip = Host.speech("fa", "موزیک پخش کن"); // only in the grammar the app falls back to
        Recognizer.spoken(clip, "موزیک پخش کن");
        // The word outside the grammar comes back as "[unk]", while the words inside it are kept.
        assertEquals("[unk] پخش کن", engine.recognize(clip).getText());
    }

    @Test
    public void anotherAppRecordingPausesTheAssistantUntilItStops() {
        // An empty clip makes the microphone play only silence.
        ShadowAudioRecord.setSource(Host.microphone(new short[0]));
        service = Robolectric.buildService(VoiceService.class).create();
        Host.idle();
        VoiceEngine engine = VoiceService.getVoiceEngine();
        assertTrue(engine.isListening());

        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Reports an active MIC recording by another package; the true flag makes the shadow
        // notify the registered callbacks.
        audio.setActiveRecordingConfigurations(List.of(audio.createActiveRecordingConfiguration(
                4242, MediaRecorder.AudioSource.MIC, "org.example.recorder")), true);
        // Lets the service handle the callback before the pause is checked.
        Host.idle();
        assertFalse(engine.isListening());
        assertEquals(PublicVals.getString(R.string.VoiceEngine_paused_by_other_app), notificationText());

        // An empty list means no other app is recording any more.
        audio.setActiveRecordingConfigurations(List.of(), true);
        // One second on the main looper is enough for listening to resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(engine.isListening());
    }

    @Test
    public void watchdogRestartsTheAssistantOnceTheModelIsCopied() {
        // Removes the empty model folder that setUp made, so the model counts as not copied yet.
        new File(app.getFilesDir(), "bin").delete();
        ShadowAudioRecord.setSource(Host.microphone(new short[0]));
        service = Robolectric.buildService(VoiceService.class).create();
        Host.idle();
        // Without the folder the engine is not alive, and the notification says the model is
        // loading.
        assertFalse(VoiceService.getVoiceEngine().isAlive());
        assertEquals(PublicVals.getString(R.string.VoiceEngine_loading_model), notificationText());

        new File(app.getFilesDir(), "bin").mkdirs();
        // Advances the main looper by 2 s once the folder exists again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Then runs the looper and starts any services asked for, after which the engine must be
        // listening.
        Host.idle();
        assertTrue(VoiceService.getVoiceEngine().isListening());
        assertEquals(PublicVals.getString(R.string.VoiceEngine_rasa_listening), notificationText());
    }

    /**
     * Reads the text of notification 5001; String.valueOf gives "null" when the notification has
     * no text.
     */
    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(5001);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
