/*
 * Defers a FaceEnrollActivity call that reports a result as a boolean and a text, both captured at
 * construction so run passes the same values whenever it fires.
 */
package com.quadatix.rasascreenreader.eye1.face;

public final class FaceEnrollFlaggedRunnable implements Runnable {
    public final int kind;
    public final FaceEnrollActivity activity;
    public final boolean flag;
    public final String text;

    public FaceEnrollFlaggedRunnable(FaceEnrollActivity activity, boolean flag, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 shows the enroll result; any other kind shows the delete result.
        switch (kind) {
            case 0:
                activity.showEnrollResult(flag, text);
                break;
            default:
                activity.showDeleteResult(flag, text);
                break;
        }
    }
}
