/*
 * Sends clicks for the feedback, language, SMS settings and TTS selection dialogs and for the user
 * dictionary screen. The untyped target is cast to whatever the chosen branch needs.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
import android.view.View;

public final class MiscClickListener implements View.OnClickListener {
    public final int selector;
    public final Object target;

    public MiscClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        // Selector 4 and any unmatched value treat target as a UserDictionaryActivity, and that
        // branch ignores the clicked view.
        switch (this.selector) {
            case 0 -> FeedbackDialog.onCloseClick((FeedbackDialog) target, view);
            case 1 -> ((LanguageSelectDialog) target).onDismissClick(view);
            case 2 -> SmsReadSettingsDialog.dismissOnClick((SmsReadSettingsDialog) target, view);
            case 3 -> TTSSelectionDialog.onResetClicked((Context) target, view);
            default -> ((UserDictionaryActivity) target).showAddWordDialog();
        }
    }
}
