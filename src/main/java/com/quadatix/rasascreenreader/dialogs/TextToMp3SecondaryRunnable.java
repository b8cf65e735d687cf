package com.quadatix.rasascreenreader.dialogs;

import com.quadatix.rasascreenreader.untils.Wave2MP3;

/**
 * Delivers text to the dialog's Wave2MP3.ConversionCallback. Selector 0 reports it as progress, and any other value
 * reports it as a failure.
 */
public final class TextToMp3SecondaryRunnable implements Runnable {
    public final int selector;
    public final Wave2MP3.ConversionCallback owner;
    public final String text;

    public TextToMp3SecondaryRunnable(Wave2MP3.ConversionCallback owner, String text, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        Wave2MP3.ConversionCallback owner = this.owner;
        switch (this.selector) {
            case 0 -> owner.onProgress(text);
            default -> owner.onFailure(text);
        }
    }
}
