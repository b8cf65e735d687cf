/*
 * Posts a spoken accessibility announcement onto a view's UI message queue and hands it to
 * PublicVals, ignoring a null view or text.
 */
package com.quadatix.rasascreenreader.untils;

import android.view.View;

import com.quadatix.rasascreenreader.PublicVals;

public class AccessibilityUtils {

    public static void announce(final View view, final String text) {
        if (null == view || null == text) return;

        view.post(() -> performAnnounce(view, text));
    }

    static void performAnnounce(View view, String text) {
    PublicVals.announceForAccessibility(view,text);
    }


}
