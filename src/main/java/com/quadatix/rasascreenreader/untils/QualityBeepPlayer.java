/*
 * Turns an image quality verdict into an audible cue through one ToneGenerator on the music stream
 * at volume 80 of 100. OK, TOO_DARK and LOW_CONTRAST start a single tone on the caller's thread,
 * and TOO_BRIGHT and BLURRY start a new thread running BeepPlayerRunnable. The static
 * playTripleBeep and playDoubleBeep reach the private multi-beep patterns, which sleep between
 * tones. beep and release share the object lock, so beep never starts a tone on a generator that
 * release has freed.
 */
package com.quadatix.rasascreenreader.untils;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class QualityBeepPlayer {
    private ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);

    public void play(ImageQualityEstimator.Quality quality) {
        // After release the generator is null, so every verdict is ignored silently.
        if (tone == null) return;
        switch (quality) {
            case OK:
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                break;
            case TOO_DARK:
                tone.startTone(55, 400);
                break;
            case TOO_BRIGHT:
                new Thread(new BeepPlayerRunnable(this, 1)).start();
                break;
            case BLURRY:
                new Thread(new BeepPlayerRunnable(this, 0)).start();
                break;
            case LOW_CONTRAST:
                tone.startTone(93, 250);
                break;
        }
    }

    public static void playTripleBeep(QualityBeepPlayer self) {
        self.tripleBeep();
    }

    public static void playDoubleBeep(QualityBeepPlayer self) {
        self.doubleBeep();
    }

    private void doubleBeep() {
        beep(ToneGenerator.TONE_PROP_BEEP2, 100);
        // The two 100 ms beeps start 150 ms apart, which leaves a 50 ms gap, and the calling
        // thread is blocked for about 150 ms.
        sleep(150);
        beep(ToneGenerator.TONE_PROP_BEEP2, 100);
    }

    private synchronized void beep(int toneType, int durationMs) {
        if (tone != null) tone.startTone(toneType, durationMs);
    }

    private void tripleBeep() {
        for (int i = 0; i < 3; i++) {
            beep(ToneGenerator.TONE_PROP_ACK, 80);
            // Beeps of 80 ms every 120 ms leave 40 ms gaps, and a trailing sleep follows the third
            // beep.
            sleep(120);
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    public void release() {
        synchronized (this) {
            if (tone != null) {
                tone.release();
                tone = null;
            }
        }
    }
}
