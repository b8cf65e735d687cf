/*
 * Routes a dialog button click to FaceEnrollActivity, passing the dialog and button index through
 * unchanged; kind picks the handler.
 */
package com.quadatix.rasascreenreader.eye1.face;

import android.content.DialogInterface;

public final class FaceEnrollDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final FaceEnrollActivity activity;

    public FaceEnrollDialogClickListener(FaceEnrollActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 calls onEnrollYes; every other value, not just 1, calls onEnrollNo.
        switch (kind) {
            case 0:
                activity.onEnrollYes(dialog, which);
                break;
            default:
                activity.onEnrollNo(dialog, which);
                break;
        }
    }
}
