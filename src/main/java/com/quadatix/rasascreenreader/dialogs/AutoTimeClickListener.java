/*
 * Sends a click to one of eight instance methods of the AutoTimeAnnouncementDialog it holds. This
 * lets one listener class serve the mode buttons, the interval buttons and the close control.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class AutoTimeClickListener implements View.OnClickListener {
    public final int selector;
    public final AutoTimeAnnouncementDialog dialog;

    public AutoTimeClickListener(AutoTimeAnnouncementDialog dialog, int selector) {
        this.selector = selector;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AutoTimeAnnouncementDialog dialog = this.dialog;
        // Values 0 to 2 reach the mode selectors and 3 to 6 reach the interval selectors. A value
        // of 7, or any unmatched value including negatives, reaches closeDialog.
        switch (this.selector) {
            case 0 -> dialog.selectTimeMode(view);
            case 1 -> dialog.selectDateMode(view);
            case 2 -> dialog.selectTimeDateMode(view);
            case 3 -> dialog.select15Minutes(view);
            case 4 -> dialog.select30Minutes(view);
            case 5 -> dialog.select1Hour(view);
            case 6 -> dialog.select2Hours(view);
            default -> dialog.closeDialog(view);
        }
    }
}
