/*
 * Serves the preset, clear, cancel and save buttons of a TtsSilentHoursDialog by calling the
 * instance method that matches the selector.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class SilentHoursClickListener implements View.OnClickListener {
    public final int selector;
    public final TtsSilentHoursDialog dialog;

    public SilentHoursClickListener(TtsSilentHoursDialog dialog, int selector) {
        this.selector = selector;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        TtsSilentHoursDialog dialog = this.dialog;
        // Values 0 to 3 map one to one. A value of 4, or any unmatched value, calls onSaveClick.
        switch (this.selector) {
            case 0 -> dialog.onNightPresetClick(view);
            case 1 -> dialog.onAllHoursClick(view);
            case 2 -> dialog.onClearHoursClick(view);
            case 3 -> dialog.onCancelClick(view);
            default -> dialog.onSaveClick(view);
        }
    }
}
