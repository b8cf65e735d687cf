/*
 * Forwards a view click to one of three FaceEnrollActivity handlers, passing the clicked view
 * along; the handler is fixed by kind when the listener is built.
 */
package com.quadatix.rasascreenreader.eye1.face;

import android.view.View;

/**
 * Kind 0 picks a photo and 1 takes a photo. Any other value calls closeScreen.
 */
public final class FaceEnrollViewClickListener implements View.OnClickListener {
    public final int kind;
    public final FaceEnrollActivity activity;

    public FaceEnrollViewClickListener(FaceEnrollActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kind is final, so a given listener always routes to the same handler.
        switch (kind) {
            case 0:
                activity.pickPhoto(v);
                break;
            case 1:
                activity.takePhoto(v);
                break;
            default:
                activity.closeScreen(v);
                break;
        }
    }
}
