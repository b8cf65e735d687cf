/*
 * Binds a NumberReadingDialogFragment to a DialogInterface click. The static single-choice and
 * confirm handlers then get the fragment along with the dialog and the chosen index.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.DialogInterface;

public final class NumberReadingClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final NumberReadingDialogFragment fragment;

    public NumberReadingClickListener(NumberReadingDialogFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NumberReadingDialogFragment fragment = this.fragment;
        // Only 0 reaches onSingleChoiceSelected, and any other value reaches onConfirmClicked.
        switch (this.selector) {
            case 0 -> NumberReadingDialogFragment.onSingleChoiceSelected(fragment, dialog, which);
            default -> NumberReadingDialogFragment.onConfirmClicked(fragment, dialog, which);
        }
    }
}
