/*
 * Tests three building blocks of the assistant on their own. First, WakeWordManager splits an
 * utterance into wake word and command. Second, the sleep and silent flags mute what
 * CGataTextToSpeech is asked to say. Third, SmartEnergyVAD cuts one synthesized sentence into a
 * single utterance while ignoring a short sound. Speech is read through Host.spoken after setUp
 * drains leftovers. The VAD is fed by play in 512-sample chunks at real-time pace, because it
 * measures durations by the clock.
 */
package com.quadatix.rasascreenreader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the assistant rests on: wake words, sleep and silence, cutting utterances. */
@RunWith(RobolectricTestRunner.class)
public class AssistantRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears both flags, since the muting test depends on them starting off.
        PublicVals.setIsSleepAssistant(false);
        PublicVals.setIsSilentAssistant(false);
        host.HostTextToSpeech.takeSpoken();
    }

    @Test
    public void wakeWordIsTheLongestWholePrefix() {
        // A single shared instance, so the wake words it knows are the app's own.
        WakeWordManager words = WakeWordManager.getInstance();
        // The longer wake word "رسا جانم" is taken whole, and only the rest becomes the command.
        WakeWordManager.WakeWordResult r = words.extractCommand("رسا جانم ساعت چنده");
        assertEquals("رسا جانم", r.wakeWord);
        assertEquals("ساعت چنده", r.command);
        // Surrounding spaces are trimmed, and a wake word with nothing after it leaves no command.
        r = words.extractCommand(" هی رسا ");
        assertEquals("هی رسا", r.wakeWord);
        assertFalse(r.hasCommand());
        // "رسانه" begins with the letters of "رسا" but not as a whole word, so there is no wake
        // word and the whole text stays the command.
        r = words.extractCommand("رسانه ها");
        assertFalse(r.hasWakeWord());
        assertEquals("رسانه ها", r.command);
    }

    @Test
    public void sleepingOrSilentAssistantMutesTheAppsSpeech() throws Exception {
        // Sleep mode is switched on through VoiceEngine and then cleared by hand, so that the next
        // sentence is tested under silent mode alone.
        VoiceEngine.enableSleepAssistant();
        CGataTextToSpeech.Say(app, "یک");
        PublicVals.setIsSleepAssistant(false);
        VoiceEngine.enableSilentAssistant();
        CGataTextToSpeech.SayToQueue(app, "دو");
        PublicVals.setIsSilentAssistant(false);
        CGataTextToSpeech.SayToQueue(app, "سه");
        // Only the third sentence may come out first, which shows the two said under sleep and
        // silent were dropped.
        List<String> spoken = Host.spoken(3000, 1);
        assertTrue(spoken.toString(), spoken.get(0).startsWith("سه "));
    }

    @Test
    public void vadCutsSpeechAtTheSilenceAfterItAndDropsShortSounds() throws Exception {
        // The synthesized sentence arrives at 16 kHz, the rate play paces by.
        short[] sentence = Host.speech("fa", "رسا ساعت چنده");
        // Takes 3200 samples from the middle of the sentence, which at 16 kHz is 0.2 s of real
        // speech sound.
        short[] click = Arrays.copyOfRange(sentence, sentence.length / 2, sentence.length / 2 + 3200); // 0.2 s
        List<short[]> cut = new ArrayList<>();
        SmartEnergyVAD vad = new SmartEnergyVAD();
        // Only onSpeechEnded records anything: each cut utterance is added to the list.
        vad.setEventListener(new SmartEnergyVAD.VADEventListener() {
            @Override public void onSpeechStarted() { }
            @Override public void onSpeechEnded(short[] audio, int rate) { cut.add(audio); }
            @Override public void onVadStateChanged(boolean speech, float p) { }
            @Override public void onChunkAdded(boolean speech) { }
        });
        try {
            play(vad, sentence);
            assertEquals(1, cut.size());
            // The cut is longer than the input sentence, so it reaches into the silence that play
            // appends after it.
            assertTrue(cut.get(0).length > sentence.length);
            play(vad, click);
            // The 0.2 s click produces no second utterance.
            assertEquals(1, cut.size());
        } finally {
            // Releases the VAD even when an assertion fails.
            vad.release();
        }
    }

    /** The audio, then a second of silence, in 512-sample chunks at real-time pace (the VAD keeps time by the clock). */
    private static void play(SmartEnergyVAD vad, short[] audio) throws InterruptedException {
        // Pads the audio with 16000 zero samples, which at 16 kHz is one second of silence.
        short[] all = Arrays.copyOf(audio, audio.length + 16000);
        long start = System.nanoTime();
        // Only whole 512-sample chunks are sent, so a remainder shorter than 512 samples is
        // dropped.
        for (int at = 0; at + 512 <= all.length; at += 512) {
            vad.processAudioChunk(Arrays.copyOfRange(all, at, at + 512));
            // The time at which the chunk's last sample is due: after the first chunk, 512 × 10^9
            // / 16000 ns is 32 ms after start.
            long due = start + (at + 512) * 1_000_000_000L / 16000;
            // Sleeps until that time, or not at all when already late; fractions of a millisecond
            // are truncated.
            Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
        }
    }
}
