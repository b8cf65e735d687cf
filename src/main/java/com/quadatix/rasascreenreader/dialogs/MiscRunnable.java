package com.quadatix.rasascreenreader.dialogs;

import android.widget.TextView;

import com.quadatix.rasascreenreader.untils.TTSEngineManager;

/**
 * What target must be depends on selector: Dialog_TextToMp3$2, TextView, TTSEngineInfo, String,
 * and UserDictionaryActivity for 4 or any other value. A wrong pairing fails when run.
 */
public final class MiscRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public MiscRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.selector) {
            case 0 -> Dialog_TextToMp3$2.invokeOnSuccess((Dialog_TextToMp3$2) target);
            case 1 -> SmsReadSettingsDialog.requestAccessibilityFocus((TextView) target);
            case 2 -> TTSSelectionDialog.announceEngineSelected((TTSEngineManager.TTSEngineInfo) target);
            case 3 -> UserDictionaryActivity.showImportMessage((String) target);
            default -> UserDictionaryActivity.readWordsFile((UserDictionaryActivity) target);
        }
    }
}
