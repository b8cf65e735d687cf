/*
 * Runs deferred work for three unrelated owners: TTS synthesis progress callbacks, removal of a
 * feedback message view, and dictionary import or filtering. Both owner and argument are stored as
 * Object and cast only inside run, so the selector given at construction must match their real
 * types.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadatix.rasascreenreader.ttsUtils.TtsSynthesizer;

import java.io.File;

public final class DispatchRunnable implements Runnable {
    public final int selector;
    public final Object owner;
    public final Object argument;

    public DispatchRunnable(int selector, Object owner, Object argument) {
        this.selector = selector;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object owner = this.owner;
        // A mismatched pairing throws ClassCastException when run, not when built. For example,
        // selector 1 with a String argument fails at the File cast. Selector 5, and any unmatched
        // value, expects a UserDictionaryActivity owner and an Exception argument.
        switch (this.selector) {
            case 0 -> ((TtsSynthesizer.ProgressListener) owner).onError((String) argument);
            case 1 -> ((TtsSynthesizer.ProgressListener) owner).onComplete((File) argument);
            case 2 -> FeedbackDialog.removeMessageView((TextView) owner, (LinearLayout) argument);
            case 3 -> ((UserDictionaryActivity) owner).importWords((Uri) argument);
            case 4 -> ((UserDictionaryActivity) owner).filterWordsInBackground((String) argument);
            default -> ((UserDictionaryActivity) owner).displayImportError((Exception) argument);
        }
    }
}
