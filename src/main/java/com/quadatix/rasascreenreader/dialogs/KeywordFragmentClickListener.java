/*
 * Lets one listener class serve three buttons of a KeywordDialogFragment, with the selector
 * choosing which instance method receives the click.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class KeywordFragmentClickListener implements View.OnClickListener {
    public final int selector;
    public final KeywordDialogFragment fragment;

    public KeywordFragmentClickListener(KeywordDialogFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        KeywordDialogFragment fragment = this.fragment;
        // Only 0 and 1 are matched. A value of 2, or any other value, calls onCloseClick.
        switch (this.selector) {
            case 0 -> fragment.onAddClick(view);
            case 1 -> fragment.onDeleteClick(view);
            default -> fragment.onCloseClick(view);
        }
    }
}
