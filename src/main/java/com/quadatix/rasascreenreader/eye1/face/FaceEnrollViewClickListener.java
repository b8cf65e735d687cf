package com.quadatix.rasascreenreader.eye1.face;

import android.view.View;

/**
 * Kind 0 picks a photo and 1 takes a photo. Any other value calls finishOnClick.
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
        switch (kind) {
            case 0:
                FaceEnrollActivity.onPickPhotoClicked(activity, v);
                break;
            case 1:
                FaceEnrollActivity.onTakePhotoClicked(activity, v);
                break;
            default:
                FaceEnrollActivity.finishOnClick(activity, v);
                break;
        }
    }
}
