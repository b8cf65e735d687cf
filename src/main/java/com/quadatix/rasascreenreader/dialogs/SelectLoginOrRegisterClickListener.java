/*
 * Sends view clicks to one of three static SelectLoginOrRegister handlers chosen by kind, passing
 * the stored dialog and the clicked view.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class SelectLoginOrRegisterClickListener implements View.OnClickListener {

    public final SelectLoginOrRegister target;
    // Selects which handler onClick dispatches to.
    public final int kind;

    public SelectLoginOrRegisterClickListener(SelectLoginOrRegister target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                SelectLoginOrRegister.handleCloseClick(target, v);
                break;
            case 1:
                SelectLoginOrRegister.handleLoginClick(target, v);
                break;
            // Any kind other than 0 or 1, including negative values, falls through to the register
            // handler.
            default:
                SelectLoginOrRegister.handleRegisterClick(target, v);
                break;
        }
    }
}
