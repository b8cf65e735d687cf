/*
 * Click listener that forwards to OCRActivity by selector: 0 switches between the front and back
 * cameras, and any other value toggles between text and object mode; initViews assigns 0 and 1.
 */
package com.quadatix.rasascreenreader.eye1;

import android.view.View;

public final class OCRClickListener implements View.OnClickListener {
    public final int selector;

    public final OCRActivity activity;

    public OCRClickListener(OCRActivity right, int selectorright) {
        this.selector = selectorright;
        this.activity = right;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        OCRActivity activity = this.activity;
        switch (selector) {
            case 0:
                OCRActivity.onCameraToggleClick(activity, view);
                return;
            default:
                OCRActivity.onSwitchModeClick(activity, view);
                return;
        }
    }
}
