/*
 * Wraps one of four FaceEnrollActivity calls as a Runnable so it can be posted or run later. The
 * call is chosen by an integer fixed at construction.
 */
package com.quadatix.rasascreenreader.eye1.face;

/**
 * Kind 0 calls releaseAnalyzer, 1 updateReadyStatus, and 2 showPhotoOpenError. Any other value calls
 * initAnalyzer.
 */
public final class FaceEnrollActionRunnable implements Runnable {
    public final int kind;
    /**
     * The same activity instance receives the call whenever run fires, however late that is.
     */
    public final FaceEnrollActivity activity;

    public FaceEnrollActionRunnable(FaceEnrollActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.releaseAnalyzer();
                break;
            case 1:
                activity.updateReadyStatus();
                break;
            case 2:
                activity.showPhotoOpenError();
                break;
            default:
                activity.initAnalyzer();
                break;
        }
    }
}
