/*
 * Serves six buttons of a Dialog_TextToMp3 by calling the instance method the selector names.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class TextToMp3ClickListener implements View.OnClickListener {
    public final int selector;
    public final Dialog_TextToMp3 dialog;

    public TextToMp3ClickListener(Dialog_TextToMp3 dialog, int selector) {
        this.selector = selector;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog_TextToMp3 dialog = this.dialog;
        // Branch 4 and the default branch call methods that take no view, so the clicked view is
        // dropped there. A value of 5, or any other unmatched value, reaches onCloseClicked.
        switch (this.selector) {
            case 0 -> dialog.onPasteClick(view);
            case 1 -> dialog.onClearClick(view);
            case 2 -> dialog.onOpenClick(view);
            case 3 -> dialog.onSaveClick(view);
            case 4 -> dialog.onConvertClicked();
            default -> dialog.onCloseClicked();
        }
    }
}
