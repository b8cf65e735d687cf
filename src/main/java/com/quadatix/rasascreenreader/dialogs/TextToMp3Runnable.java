/*
 * Carries one boolean to a Dialog_TextToMp3 and applies it when run. Selector 0 passes it to
 * applyUiEnabled, and any other value passes it to applyProgressVisible.
 */
package com.quadatix.rasascreenreader.dialogs;

public final class TextToMp3Runnable implements Runnable {
    public final int selector;
    public final Dialog_TextToMp3 dialog;
    public final boolean enabled;

    public TextToMp3Runnable(Dialog_TextToMp3 dialog, boolean enabled, int selector) {
        this.selector = selector;
        this.dialog = dialog;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean enabled = this.enabled;
        Dialog_TextToMp3 dialog = this.dialog;
        switch (this.selector) {
            case 0 -> dialog.applyUiEnabled(enabled);
            default -> dialog.applyProgressVisible(enabled);
        }
    }
}
