package com.quadatix.rasascreenreader.dialogs;

import android.content.Context;
import android.content.DialogInterface;

/**
 * What target must be depends on selector: int[] for 0, KeywordDialogFragment for 1, Context for
 * 2, and UserDictionaryActivity otherwise. An unexpected selector therefore reaches clearWords.
 */
public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final Object target;

    public MultiDialogClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (this.selector) {
            case 0 -> KeywordDialogFragment.previewVibration(dialog, which);
            case 1 -> ((KeywordDialogFragment) target).onVibrationDialogDismiss(dialog, which);
            case 2 -> TTSSelectionDialog.onSaveClicked((Context) target, dialog, which);
            default -> ((UserDictionaryActivity) target).clearWords(dialog, which);
        }
    }
}
