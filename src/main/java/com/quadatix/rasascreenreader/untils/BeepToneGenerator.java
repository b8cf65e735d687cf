/*
 * Plays short beeps on the accessibility audio stream through one shared ToneGenerator that init
 * creates lazily and release frees; init, beep and release all lock the class.
 */
package com.quadatix.rasascreenreader.untils;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class BeepToneGenerator {
    private static ToneGenerator toneGenerator;

    public static synchronized void init() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ACCESSIBILITY, 80);
        }
    }

    /**
     * پخش beep کوتاه، تکراری و قابل‌شنیدن.
     *
     * @param times تعداد beep
     */
    public static synchronized void beep(int times) {
        init();

        // Beeps play on a new thread, so the caller never waits. Each tone lasts 120 ms and starts
        // 220 ms apart, leaving 100 ms of silence between tones.
        new Thread(() -> {
            for (int i = 0; i < times; i++) {
                synchronized (BeepToneGenerator.class) {
                    // If release ran between beeps, the generator is gone and the remaining beeps
                    // are dropped.
                    if (toneGenerator == null) {
                        return;
                    }
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                }
                try {
                    Thread.sleep(220);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
    }

    public static synchronized void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
