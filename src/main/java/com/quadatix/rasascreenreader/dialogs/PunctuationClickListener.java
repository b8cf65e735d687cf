/*
 * Sends DialogInterface clicks to one of two static PunctuationDialogFragment handlers, passing
 * the fragment, the dialog and the clicked index or button.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.DialogInterface;

public final class PunctuationClickListener implements DialogInterface.OnClickListener {

    public final PunctuationDialogFragment target;
    // Selects which handler onClick dispatches to.
    public final int kind;

    public PunctuationClickListener(PunctuationDialogFragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kind 0 handles single-choice item taps, and every other value is treated as the confirm
        // button.
        switch (kind) {
            case 0:
                PunctuationDialogFragment.onSingleChoiceSelected(target, dialog, which);
                break;
            default:
                PunctuationDialogFragment.onConfirmClicked(target, dialog, which);
                break;
        }
    }
}
