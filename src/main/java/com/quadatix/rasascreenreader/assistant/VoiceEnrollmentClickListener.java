/*
 * Routes a view click to one of three VoiceEnrollmentActivity handlers, chosen by a kind fixed at
 * construction, so one listener class can serve several buttons. The clicked view is passed
 * through unchanged.
 */
package com.quadatix.rasascreenreader.assistant;

import android.view.View;

public final class VoiceEnrollmentClickListener implements View.OnClickListener {
    public final VoiceEnrollmentActivity activity;
    public final int kind;

    public VoiceEnrollmentClickListener(VoiceEnrollmentActivity voiceEnrollmentActivity, int i) {
        this.kind = i;
        this.activity = voiceEnrollmentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        VoiceEnrollmentActivity voiceEnrollmentActivity = this.activity;
        switch (i) {
            case 0:
                voiceEnrollmentActivity.onRecordClick(view);
                return;
            case 1:
                voiceEnrollmentActivity.onConfirmClick(view);
                return;
            // Every kind other than 0 and 1, negative values included, reaches onResetClick, so a
            // wrong kind resets rather than failing.
            default:
                voiceEnrollmentActivity.onResetClick(view);
                return;
        }
    }
}
