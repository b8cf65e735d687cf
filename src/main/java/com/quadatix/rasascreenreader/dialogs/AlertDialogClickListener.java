/*
 * Sends a view click to a static handler on the login, registration or payment-plan dialog
 * helpers. The handler gets the AlertDialog captured at construction, and the selector picks which
 * one runs.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.view.View;

public final class AlertDialogClickListener implements View.OnClickListener {
    public final int selector;
    public final AlertDialog dialog;

    public AlertDialogClickListener(AlertDialog dialog, int selector) {
        this.selector = selector;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog dialog = this.dialog;
        // Values 0 to 4 each map to one handler. A value of 5, or any value outside 0 to 4, goes
        // to PeymentPlanDialogHelperForOther.dismissDialog.
        switch (this.selector) {
            case 0 -> Dialog_Login.cancelLogin(dialog, view);
            case 1 -> Dialog_Login.openForgotPassword(dialog, view);
            case 2 -> Dialog_Login.openRegister(dialog, view);
            case 3 -> Dialog_Register.dismissDialog(dialog, view);
            case 4 -> PeymentPlanDialogHelper.dismissDialog(dialog, view);
            default -> PeymentPlanDialogHelperForOther.dismissDialog(dialog, view);
        }
    }
}
