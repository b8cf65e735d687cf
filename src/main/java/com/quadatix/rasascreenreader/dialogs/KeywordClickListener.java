/*
 * Handles clicks for keyword and language lists. It casts the stored context-menu listener to the
 * dialog class the selector names and passes it the stored payload and the clicked view.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

import java.io.Serializable;

public final class KeywordClickListener implements View.OnClickListener {
    public final int selector;
    public final View.OnCreateContextMenuListener listener;
    public final Serializable payload;

    public KeywordClickListener(View.OnCreateContextMenuListener listener, Serializable payload, int selector) {
        this.selector = selector;
        this.listener = listener;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Serializable payload = this.payload;
        View.OnCreateContextMenuListener listener = this.listener;
        // Selector 0 needs an int[] payload and every other value needs a String. payload is held
        // as Serializable so both fit one field.
        switch (this.selector) {
            case 0 -> ((KeywordDialogFragment) listener).onTestVibrationClick((int[]) payload, view);
            default -> ((LanguageSelectDialog) listener).onLanguageClick((String) payload, view);
        }
    }
}
