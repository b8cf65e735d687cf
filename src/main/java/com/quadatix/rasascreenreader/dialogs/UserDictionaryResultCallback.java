package com.quadatix.rasascreenreader.dialogs;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Both branches take the result as an ActivityResult. Selector 0 treats it as an export result,
 * and any other value treats it as an import result.
 */
public final class UserDictionaryResultCallback implements ActivityResultCallback<ActivityResult> {
    public final int selector;
    public final UserDictionaryActivity activity;

    public UserDictionaryResultCallback(UserDictionaryActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        UserDictionaryActivity activity = this.activity;
        switch (this.selector) {
            case 0 -> activity.onExportResult(result);
            default -> activity.onImportResult(result);
        }
    }
}
