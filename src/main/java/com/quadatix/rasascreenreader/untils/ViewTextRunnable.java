/*
 * Lets an accessibility announcement of text against a view be posted and run later, on whatever
 * thread handles the post.
 */
package com.quadatix.rasascreenreader.untils;

import android.view.View;

import com.quadatix.rasascreenreader.PublicVals;

/**
 * Mode 0 announces through AccessibilityUtils.performAnnounce. Every other mode uses
 * PublicVals.announceForAccessibility with the same view and text.
 */
public final class ViewTextRunnable implements Runnable {
    public final View view;
    public final String text;
    public final int mode;

    /**
     * The view is held strongly until this runnable is discarded, so a long-delayed post keeps the
     * view and its context reachable.
     */
    public ViewTextRunnable(View view, String text, int mode) {
        this.mode = mode;
        this.view = view;
        this.text = text;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String text = this.text;
        View view = this.view;
        switch (mode) {
            case 0:
                AccessibilityUtils.performAnnounce(view, text);
                break;
            default:
                PublicVals.announceForAccessibility(view, text);
                break;
        }
    }
}
