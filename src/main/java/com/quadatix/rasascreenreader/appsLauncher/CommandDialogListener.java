/*
 * Routes a dialog button click to one of two ManageCommandsActivity handlers, passing the dialog
 * and button on: kind 0 goes to a row's delete confirmation, any other kind to the import
 * confirmation.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.content.DialogInterface;
import android.widget.EditText;

public final class CommandDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object input;
    public CommandDialogListener(int kind, Object owner, Object input) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ManageCommandsActivity.CommandsAdapter.ViewHolder.onDeleteConfirmed((ManageCommandsActivity.CommandsAdapter.ViewHolder) owner, (AppCommand) input, dialog, which);
                return;
            // Any kind but 0 lands here, so owner and input must be the activity and an EditText,
            // or the casts throw.
            default:
                ManageCommandsActivity.onImportConfirmed((ManageCommandsActivity) owner, (EditText) input, dialog, which);
        }
    }
}
