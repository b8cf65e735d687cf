/*
 * Drives the voice enrollment screen with a Robolectric microphone whose audio source replays
 * synthetic vowels. A take that is too short is refused, and three full takes enable confirm.
 * Confirming writes a profile file and finishes the screen with RESULT_OK. A separate
 * SpeakerVerification then loads that folder and, at strict sensitivity, must match a close vowel
 * to speaker 1 and reject a different one.
 */
package com.quadatix.rasascreenreader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Speaker enrollment: three recordings make a profile that the speaker check then knows. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEnrollmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        // Drops the replayed audio source and puts the sensitivity back to NORMAL after the test
        // has set STRICT.
        new SpeakerVerification().setSpeakerSensitivity(SpeakerVerification.SensitivityLevel.NORMAL);
    }

    @Test
    public void threeRecordingsEnrollASpeakerWhomTheCheckThenTellsFromAnother() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceEnrollmentActivity screen = Robolectric.buildActivity(VoiceEnrollmentActivity.class).setup().get();

        // Drains what was spoken during setup so the check below sees only the reply to the short
        // take.
        host.HostTextToSpeech.takeSpoken();
        // Half a second is 8000 samples at 16 kHz, short of one second, so this take is refused
        // with the spoken prompt.
        record(screen, vowel(110, 700, 1200, 0.5));
        List<String> spoken = Host.spoken(3000, 1);
        assertTrue(spoken.toString(), spoken.get(0).startsWith(PublicVals.getString(R.string.VoiceEnrollmentActivity_speak_at_least_1_second)));
        for (int take = 0; take < 3; take++) {
            // Confirm stays disabled until the third accepted take, and the refused short take
            // does not count toward it.
            assertFalse(screen.findViewById(R.id.btn_confirm).isEnabled());
            record(screen, vowel(110, 700, 1200, 1.2));
        }
        assertTrue(screen.findViewById(R.id.btn_confirm).isEnabled());

        screen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(new File(app.getFilesDir(), "Speakers/1.profile").exists());
        // Lets two seconds of queued main-thread work run before the screen is checked as
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // as the speaker settings dialog sets it
        SpeakerVerification check = new SpeakerVerification();
        check.init(PublicVals.getFilesDir() + "Speakers/");
        check.setSpeakerSensitivity(SpeakerVerification.SensitivityLevel.STRICT);
        // Pitch 112 against the enrolled 110, with the same formants, matches speaker 1. Pitch 230
        // with formants 300 and 2300 matches no one, which gives -1.
        assertEquals(1, check.identifySpeakerAsInt(vowel(112, 700, 1200, 1.5), 16000));
        assertEquals(-1, check.identifySpeakerAsInt(vowel(230, 300, 2300, 1.5), 16000));
    }

    /** One take: record, the microphone hears the audio, stop. */
    private static void record(VoiceEnrollmentActivity screen, short[] audio) throws InterruptedException {
        AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Hands out whole 16-bit samples. A 3200-byte request gives 1600 samples, so a 1.2
                // s take of 19200 samples takes twelve full reads and then a read of 0.
                int n = Math.min(size / 2, audio.length - at);
                for (int i = 0; i < n; i++, at++) {
                    data[offset + 2 * i] = (byte) audio[at];
                    data[offset + 2 * i + 1] = (byte) (audio[at] >> 8);
                }
                // An empty read means the whole take has been delivered, and that releases the
                // wait in the test thread.
                if (n == 0) heard.set(true);
                return 2 * n;
            }
        });
        // Starts recording, waits until the source runs dry, and then the second click stops the
        // recording.
        screen.findViewById(R.id.btn_record).performClick();
        while (!heard.get()) Thread.sleep(5);
        screen.findViewById(R.id.btn_record).performClick();
    }

    /** A held vowel: the voice's pitch f0 and its two formants (Hz), 16 kHz mono. */
    private static short[] vowel(double f0, double f1, double f2, double seconds) {
        short[] pcm = new short[(int) (seconds * 16000)];
        for (int i = 0; i < pcm.length; i++) {
            double v = 0;
            // Sums the harmonics of f0 below 7 kHz. For f0 = 110 that is k = 1 to 63, because 64 ×
            // 110 = 7040.
            for (int k = 1; k * f0 < 7000; k++) {
                double f = k * f0;
                // Adds Gaussian bumps at the two formants plus a 0.02 floor. For example, the
                // sixth harmonic of 110 Hz is 660 Hz, 40 Hz from 700, and the first bump gives it
                // exp(-0.111), about 0.89.
                double gain = Math.exp(-Math.pow((f - f1) / 120, 2)) + 0.6 * Math.exp(-Math.pow((f - f2) / 180, 2)) + 0.02;
                v += gain * Math.sin(2 * Math.PI * f * i / 16000 + k);
            }
            pcm[i] = (short) (v * 6000);
        }
        return pcm;
    }
}
