/*
 * Defers a TopMessage popup announcement of a fixed string, using announcePopupFocused for mode 0
 * and announcePopup for any other value. The text is captured at construction and read only when
 * run executes.
 */
package com.quadatix.rasascreenreader.untils;

public final class TopMessageStringRunnable implements Runnable {
    public final String text;
    public final int mode;

    public TopMessageStringRunnable(String text, int mode) {
        this.mode = mode;
        this.text = text;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String text = this.text;
        switch (mode) {
            case 0:
                TopMessage.announcePopupFocused(text);
                break;
            default:
                TopMessage.announcePopup(text);
                break;
        }
    }
}
