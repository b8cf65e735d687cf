package com.quadatix.rasascreenreader.dialogs;

import d.c_2;

/**
 * Both branches cast the result to d.b_2. Selector 0 treats it as an export result, and any other
 * value treats it as an import result.
 */
public final class UserDictionaryResultCallback implements c_2 {
    public final int selector;
    public final UserDictionaryActivity activity;

    public UserDictionaryResultCallback(UserDictionaryActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void a(Object result) {
        UserDictionaryActivity activity = this.activity;
        switch (this.selector) {
            case 0 -> UserDictionaryActivity.handleExportResult(activity, (d.b_2) result);
            default -> UserDictionaryActivity.handleImportResult(activity, (d.b_2) result);
        }
    }
}
