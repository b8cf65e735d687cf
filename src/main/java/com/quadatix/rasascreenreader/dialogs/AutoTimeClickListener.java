package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

/**
 * Routes a click to one dialog handler chosen by selector. Each number is tied to one action, so
 * reordering the cases silently rewires every button built with this class.
 */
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
        switch (this.selector) {
            case 0 -> AutoTimeAnnouncementDialog.selectTimeMode(dialog, view);
            case 1 -> AutoTimeAnnouncementDialog.selectDateMode(dialog, view);
            case 2 -> AutoTimeAnnouncementDialog.selectTimeDateMode(dialog, view);
            case 3 -> AutoTimeAnnouncementDialog.select15Minutes(dialog, view);
            case 4 -> AutoTimeAnnouncementDialog.select30Minutes(dialog, view);
            case 5 -> AutoTimeAnnouncementDialog.select1Hour(dialog, view);
            case 6 -> AutoTimeAnnouncementDialog.select2Hours(dialog, view);
            // Every selector outside 0–6, negative values included, closes the dialog.
            default -> AutoTimeAnnouncementDialog.closeDialog(dialog, view);
        }
    }
}
