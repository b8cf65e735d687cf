package com.quadatix.rasascreenreader;

import android.content.DialogInterface;

import com.quadatix.rasascreenreader.appsLauncher.ManageCommandsActivity;

/**
 * Dialog button listener chosen by kind. Kind 1 confirms clearing every app voice command, with
 * target as the ManageCommandsActivity.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public DialogClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
                ManageCommandsActivity.onClearAllConfirmed((ManageCommandsActivity) target, dialog, which);
                return;
        }
    }
}
