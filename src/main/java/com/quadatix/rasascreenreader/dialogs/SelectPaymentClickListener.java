/*
 * Sends view clicks to one of three static SelectPeymentDialog handlers chosen by kind: buy, buy
 * for others or close. Each receives the stored dialog and the clicked view.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class SelectPaymentClickListener implements View.OnClickListener {

    public final SelectPeymentDialog target;
    // Selects which handler onClick dispatches to.
    public final int kind;

    public SelectPaymentClickListener(SelectPeymentDialog target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                SelectPeymentDialog.handleBuyClick(target, v);
                break;
            case 1:
                SelectPeymentDialog.handleBuyForOthersClick(target, v);
                break;
            // Any kind other than 0 or 1 closes the dialog.
            default:
                SelectPeymentDialog.handleCloseClick(target, v);
                break;
        }
    }
}
