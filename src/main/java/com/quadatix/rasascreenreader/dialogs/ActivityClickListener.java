/*
 * Sends a view click to one of two static handlers on SpeakersEnrollmentDialogFragment. The
 * handler gets the activity stored at construction and the clicked view, and the int fixed at
 * construction picks the handler.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Activity;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int selector;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        // Only 0 reaches startEnrollment. Any other value, negative ones included, falls to
        // showClearConfirmation.
        switch (this.selector) {
            case 0 -> SpeakersEnrollmentDialogFragment.startEnrollment(activity, view);
            default -> SpeakersEnrollmentDialogFragment.showClearConfirmation(activity, view);
        }
    }
}
