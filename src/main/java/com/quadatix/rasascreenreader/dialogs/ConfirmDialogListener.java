/*
 * Acts as the DialogInterface button listener for several settings dialogs and the permission
 * manager. It passes the dialog and the pressed button index to a static handler picked by the
 * selector. It keeps no dialog or owner reference, so each handler works only from the arguments
 * the framework passes.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.DialogInterface;

import com.quadatix.rasascreenreader.eye1.settings.EyeSettingsDialog;
import com.quadatix.rasascreenreader.permission.PermissionManager;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int selector;

    public ConfirmDialogListener(int selector) {
        this.selector = selector;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Values 0 to 6 map to named handlers. A value of 7, or anything outside that range, falls
        // to PermissionManager.ignoreDialogClick.
        switch (this.selector) {
            case 0 -> NumberReadingDialogFragment.ignoreClick(dialog, which);
            case 1 -> PunctuationDialogFragment.ignoreClick(dialog, which);
            case 2 -> ShakeSettingsDialogFragment.ignoreDialogClick(dialog, which);
            case 3 -> SpeakersEnrollmentDialogFragment.confirmClearProfiles(dialog, which);
            case 4 -> TTSSelectionDialog.onCancelClicked(dialog, which);
            case 5 -> VoiceSyncDialog.cancelDialog(dialog, which);
            case 6 -> EyeSettingsDialog.onDismissClicked(dialog, which);
            default -> PermissionManager.ignoreDialogClick(dialog, which);
        }
    }
}
