/*
 * Defers a TopMessage overlay announcement of text for a context, choosing announceOverlayMessage
 * for mode 0 and announceOverlayDelayed for any other value.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;

public final class TopMessageTextRunnable implements Runnable {
    public final Context context;
    public final String text;
    public final int mode;

    /**
     * Arguments come in the order context, mode, text, which differs from
     * TopMessageStringRunnable's order of text, mode.
     */
    public TopMessageTextRunnable(Context context, int mode, String text) {
        this.mode = mode;
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String text = this.text;
        Context context = this.context;
        switch (mode) {
            case 0:
                TopMessage.announceOverlayMessage(context, text);
                break;
            default:
                TopMessage.announceOverlayDelayed(context, text);
                break;
        }
    }
}
