package com.quadatix.rasascreenreader.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quadatix.rasascreenreader.AppServices;
import com.quadatix.gataresample.CGataResample;
import com.quadatix.rasascreenreader.untils.HighQualityResampler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's part in the assistant's tests: a speaker's words as microphone audio (espeak-ng,
 * 22050 Hz resampled to 16 kHz mono), a microphone that plays them at real-time pace, and the
 * system starting the app's services that the app asks for (the speech service among them).
 */
public final class Host {
    private static AppServices services;
    private static Application servicesApp;

    private Host() {
    }

    /** espeak-ng's voice (e.g. "fa", "fa+f4") saying the words. */
    public static short[] speech(String voice, String words) throws Exception {
        Process p = new ProcessBuilder("espeak-ng", "-v", voice, "--stdout", words).start();
        byte[] wav = p.getInputStream().readAllBytes();
        p.waitFor();
        return HighQualityResampler.byteToShortArrayFast(
                CGataResample.resample(Arrays.copyOfRange(wav, 44, wav.length), 22050, 16000, 5));
    }

    /**
     * A microphone that plays half a second of silence, then the clip, then silence, as it is
     * read and no faster than real time.
     */
    public static ShadowAudioRecord.AudioRecordSource microphone(short[] clip) {
        return new ShadowAudioRecord.AudioRecordSource() {
            private long start;
            private long played;

            @Override
            public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (start == 0) start = System.nanoTime();
                for (int i = 0; i < size; i++, played++) {
                    long at = played - 8000;
                    data[offset + i] = at >= 0 && at < clip.length ? clip[(int) at] : 0;
                }
                long due = start + played * 1_000_000_000L / 16000;
                try {
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /**
     * Runs the main looper for up to ms of real time (the microphone, the recogniser and the
     * network keep their own threads) and starts the app's services it asks for; returns what the
     * app said, as soon as it has said count texts.
     */
    public static List<String> spoken(long ms, int count) throws InterruptedException {
        List<String> spoken = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        while (spoken.size() < count && System.currentTimeMillis() < end) {
            idle();
            spoken.addAll(host.HostTextToSpeech.takeSpoken());
            if (spoken.size() < count) Thread.sleep(20);
        }
        return spoken;
    }

    /** Runs what is due on the main looper, starting the app's services that were asked for. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) {
            services = new AppServices();
            servicesApp = app;
        }
        services.follow(app);
    }
}
