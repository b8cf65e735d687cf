/*
 * Runs when an AlertDialog is shown and passes two things to a show handler: the dialog captured
 * at construction and the framework's DialogInterface. The handler is either the TTS selection
 * dialog's or the voice sync dialog's.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int selector;
    public final AlertDialog dialog;

    public DialogShowListener(AlertDialog dialog, int selector) {
        this.selector = selector;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // Only 0 reaches TTSSelectionDialog, and any other value reaches VoiceSyncDialog.
        switch (this.selector) {
            case 0 -> TTSSelectionDialog.onDialogShow(dialog, dialogInterface);
            default -> VoiceSyncDialog.onDialogShown(dialog, dialogInterface);
        }
    }
}
