/*
 * Binds one UserDictionaryActivity.Word and its WordAdapter to a click. The adapter method then
 * receives that entry directly, with the clicked view, instead of looking it up.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class WordAdapterClickListener implements View.OnClickListener {
    public final int selector;
    public final UserDictionaryActivity.WordAdapter adapter;
    public final UserDictionaryActivity.Word word;

    public WordAdapterClickListener(UserDictionaryActivity.WordAdapter adapter, UserDictionaryActivity.Word word, int selector) {
        this.selector = selector;
        this.adapter = adapter;
        this.word = word;
    }

    @Override
    public final void onClick(View view) {
        UserDictionaryActivity.Word word = this.word;
        UserDictionaryActivity.WordAdapter adapter = this.adapter;
        // Only 0 reaches editWordItem, and any other value reaches deleteWordItem.
        switch (this.selector) {
            case 0 -> adapter.editWordItem(word, view);
            default -> adapter.deleteWordItem(word, view);
        }
    }
}
