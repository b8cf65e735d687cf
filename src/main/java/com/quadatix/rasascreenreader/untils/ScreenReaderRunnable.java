/*
 * Queues one of three ScreenReaderHelper steps for a context: mode 0 requests the next item, mode
 * 1 processes an announcement, and any other value processes the queue. Only the context is
 * captured, so any other state is read when run executes.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;

public final class ScreenReaderRunnable implements Runnable {
    public final Context context;
    public final int mode;

    public ScreenReaderRunnable(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Context context = this.context;
        switch (mode) {
            case 0:
                ScreenReaderHelper.requestNext(context);
                break;
            case 1:
                ScreenReaderHelper.processAnnouncement(context);
                break;
            default:
                ScreenReaderHelper.processQueue(context);
                break;
        }
    }
}
