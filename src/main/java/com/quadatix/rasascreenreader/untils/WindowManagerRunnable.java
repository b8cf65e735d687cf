/*
 * Defers a TopMessage window operation that needs the stored WindowManager, either animating the
 * message out or removing the popup view.
 */
package com.quadatix.rasascreenreader.untils;

import android.view.WindowManager;

/**
 * Mode 0 calls animateOut and mode 1 calls removePopupView. Any other value calls
 * animateOut, each with the stored WindowManager.
 */
public final class WindowManagerRunnable implements Runnable {
    public final WindowManager manager;
    public final int mode;

    public WindowManagerRunnable(WindowManager windowManager, int mode) {
        this.mode = mode;
        this.manager = windowManager;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        WindowManager windowManager = this.manager;
        // Case 0 and default make the same call, so mode 1 is the only value that calls
        // removePopupView instead of animateOut.
        switch (mode) {
            case 0:
                TopMessage.animateOut(windowManager);
                break;
            case 1:
                TopMessage.removePopupView(windowManager);
                break;
            default:
                TopMessage.animateOut(windowManager);
                break;
        }
    }
}
