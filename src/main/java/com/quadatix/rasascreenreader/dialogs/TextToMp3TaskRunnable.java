package com.quadatix.rasascreenreader.dialogs;

import com.quadatix.rasascreenreader.ttsUtils.TtsSynthesizer;

/**
 * Carries a progress position and text. owner is cast by selector, to the dialog's
 * TtsSynthesizer.ProgressListener for 0 and to Dialog_TextToMp3 otherwise, and a mismatch fails
 * only when run.
 */
public final class TextToMp3TaskRunnable implements Runnable {
    public final int selector;
    public final Object owner;
    public final int position;
    public final String text;

    public TextToMp3TaskRunnable(Object owner, int position, String text, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.position = position;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        int position = this.position;
        Object owner = this.owner;
        switch (this.selector) {
            case 0 -> ((TtsSynthesizer.ProgressListener) owner).onProgress(position, 100, text);
            default -> ((Dialog_TextToMp3) owner).applyProgress(position, text);
        }
    }
}
