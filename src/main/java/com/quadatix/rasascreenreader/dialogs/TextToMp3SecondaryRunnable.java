package com.quadatix.rasascreenreader.dialogs;

/**
 * Delivers text to Dialog_TextToMp3$2. Selector 0 reports it as progress, and any other value
 * reports it as a failure.
 */
public final class TextToMp3SecondaryRunnable implements Runnable {
    public final int selector;
    public final Dialog_TextToMp3$2 owner;
    public final String text;

    public TextToMp3SecondaryRunnable(Dialog_TextToMp3$2 owner, String text, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        Dialog_TextToMp3$2 owner = this.owner;
        switch (this.selector) {
            case 0 -> Dialog_TextToMp3$2.invokeOnProgressText(owner, text);
            default -> Dialog_TextToMp3$2.invokeOnFailure(owner, text);
        }
    }
}
