/*
 * Sends a confirm-button click to one of two handlers, casting the stored activity, item and
 * dialog to the types that handler expects. Action 0 calls AddCommandActivity.onConfirmAddCommand
 * with an AppInfo and a platform AlertDialog. Any other action calls
 * ManageCommandsActivity.onSaveEditClick with an AppCommand and an AppCompat AlertDialog.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public final class EditDialogClickListener
        implements View.OnClickListener {
    public final int mAction;
    public final AppCompatActivity mActivity;
    public final EditText mEtCommands;
    public final Object mItem;
    public final Dialog mDialog;

    public EditDialogClickListener(
            AppCompatActivity activity, EditText etCommands, Object item, Dialog dialog, int action) {
        mAction = action;
        mActivity = activity;
        mEtCommands = etCommands;
        mItem = item;
        mDialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // If the stored objects don't match the chosen action, the casts throw ClassCastException
        // when the button is clicked.
        if (mAction == 0)
            ((AddCommandActivity) mActivity).onConfirmAddCommand(mEtCommands,
                    (AddCommandActivity.AppInfo) mItem, (AlertDialog) mDialog, v);
        else
            ManageCommandsActivity.onSaveEditClick((ManageCommandsActivity) mActivity, mEtCommands,
                    (AppCommand) mItem, (androidx.appcompat.app.AlertDialog) mDialog, v);
    }
}
