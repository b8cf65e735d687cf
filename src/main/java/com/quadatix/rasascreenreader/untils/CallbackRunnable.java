/*
 * Defers one of three unrelated callbacks behind one Runnable type: mode 0 notifies a download
 * task, mode 1 notifies a text import callback, and any other value animates a view out. target is
 * cast to match the mode, so a mismatched pair throws ClassCastException when run executes.
 */
package com.quadatix.rasascreenreader.untils;

import android.view.View;

public final class CallbackRunnable implements Runnable {
    public final Object target;
    public final int mode;

    public CallbackRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                GataDownloadManager.DownloadTask.notifyTask((GataDownloadManager.DownloadTask) target);
                break;
            case 1:
                TextImportHelper.notifyCallback((TextImportHelper.TextImportCallback) target);
                break;
            default:
                TopMessage.animateDialogOut((View) target);
                break;
        }
    }
}
