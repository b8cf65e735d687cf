package com.quadatix.rasascreenreader.dialogs;

import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.quadatix.rasascreenreader.untils.TTSEngineManager;
import com.quadatix.rasascreenreader.untils.Wave2MP3;

/**
 * What target must be depends on selector: Wave2MP3.ConversionCallback, TextView, TTSEngineInfo,
 * String, and UserDictionaryActivity for 4 or any other value. A wrong pairing fails when run.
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
            case 0 -> ((Wave2MP3.ConversionCallback) target).onSuccess(null);
            case 1 -> ((TextView) target).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            case 2 -> TTSSelectionDialog.testTTS("You have selected " + ((TTSEngineManager.TTSEngineInfo) target).label);
            case 3 -> UserDictionaryActivity.displayMessage((String) target);
            default -> ((UserDictionaryActivity) target).readWordsFile();
        }
    }
}
