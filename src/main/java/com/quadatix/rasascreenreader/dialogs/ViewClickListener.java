/*
 * Stateless click router that passes only the clicked view. Selector 0 calls
 * Dialog_Register.writeLicense, and any other value calls TTSSelectionDialog.onTestClicked.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final int selector;

    public ViewClickListener(int selector) {
        this.selector = selector;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0 -> Dialog_Register.writeLicense(view);
            default -> TTSSelectionDialog.onTestClicked(view);
        }
    }
}
