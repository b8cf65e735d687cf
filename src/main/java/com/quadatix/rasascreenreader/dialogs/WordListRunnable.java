/*
 * Holds a raw List and a UserDictionaryActivity. When run, it passes the list to applyLoadedWords
 * for selector 0, or to updateFilteredList for any other value.
 */
package com.quadatix.rasascreenreader.dialogs;

import java.util.List;

public final class WordListRunnable implements Runnable {
    public final int selector;
    public final UserDictionaryActivity activity;
    public final List list;

    public WordListRunnable(UserDictionaryActivity activity, List list, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        // The list is held by reference, so the activity receives its contents as they stand when
        // run executes, not when the runnable was built.
        List list = this.list;
        UserDictionaryActivity activity = this.activity;
        switch (this.selector) {
            case 0 -> activity.applyLoadedWords(list);
            default -> activity.updateFilteredList(list);
        }
    }
}
