/*
 * Delivers a string to either a download task or a text import callback when posted. Each
 * constructor fixes mode to match the type it stores in target, so the cast in run always agrees
 * with the constructor that was used.
 */
package com.quadatix.rasascreenreader.untils;

public final class DownloadImportRunnable implements Runnable {
    public final Object target;
    public final String text;
    public final int mode;

    public DownloadImportRunnable(GataDownloadManager.DownloadTask task, String text) {
        this.mode = 0;
        this.target = task;
        this.text = text;
    }

    public DownloadImportRunnable(String text, TextImportHelper.TextImportCallback callback) {
        this.mode = 1;
        this.text = text;
        this.target = callback;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String text = this.text;
        Object target = this.target;
        switch (mode) {
            case 0:
                // The two delivery calls take their arguments in opposite order: task first here,
                // text first in the default branch.
                GataDownloadManager.DownloadTask.deliverText((GataDownloadManager.DownloadTask) target, text);
                break;
            default:
                TextImportHelper.deliverImportedText(text, (TextImportHelper.TextImportCallback) target);
                break;
        }
    }
}
