/*
 * Runnable that calls back into OCRActivity by selector: 0 binds the camera use cases after the
 * provider future completes, and any other value shows and speaks the detector-not-ready message.
 */
package com.quadatix.rasascreenreader.eye1;

public final class OCRActivityTask implements Runnable {
    public final int selector;

    public final OCRActivity activity;

    public OCRActivityTask(OCRActivity right, int selectorright) {
        this.selector = selectorright;
        this.activity = right;
    }

    @Override
    public final void run() {
        int selector = this.selector;
        OCRActivity activity = this.activity;
        switch (selector) {
            case 0:
                OCRActivity.runStartCamera(activity);
                return;
            default:
                OCRActivity.showDetectorNotReady(activity);
                return;
        }
    }
}
