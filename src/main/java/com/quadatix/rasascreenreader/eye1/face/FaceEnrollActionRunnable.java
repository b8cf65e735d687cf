package com.quadatix.rasascreenreader.eye1.face;

/**
 * Kind 0 calls closeAnalyzer, 1 onAnalyzerReady, and 2 showPhotoOpenFailed. Any other value calls
 * createAnalyzer.
 */
public final class FaceEnrollActionRunnable implements Runnable {
    public final int kind;
    public final FaceEnrollActivity activity;

    public FaceEnrollActionRunnable(FaceEnrollActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FaceEnrollActivity.closeAnalyzer(activity);
                break;
            case 1:
                FaceEnrollActivity.onAnalyzerReady(activity);
                break;
            case 2:
                FaceEnrollActivity.showPhotoOpenFailed(activity);
                break;
            default:
                FaceEnrollActivity.createAnalyzer(activity);
                break;
        }
    }
}
