/*
 * Reacts to a radio group selection change by calling either the TTS engine handler or the voice
 * sync resample handler. The handler gets a stored view and an extra object, cast per selector,
 * together with the group and the checked id.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.card.MaterialCardView;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int selector;
    public final View view;
    public final Object extra;

    public RadioCheckListener(View view, Object extra, int selector) {
        this.selector = selector;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        View view = this.view;
        Object extra = this.extra;
        // For 0, view must be a MaterialCardView and extra a Context. For any other value, both
        // must be RadioButtons or the cast fails when the check changes.
        switch (this.selector) {
            case 0 -> TTSSelectionDialog.onEngineSelected((MaterialCardView) view, (Context) extra, radioGroup, checkedId);
            default -> VoiceSyncDialog.onResampleStateChanged((RadioButton) view, (RadioButton) extra, radioGroup, checkedId);
        }
    }
}
