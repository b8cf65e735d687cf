/*
 * Passes a dialog button or list choice to one of two static handlers of
 * ShakeSettingsDialogFragment, along with the fragment fixed at construction.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.content.DialogInterface;

public final class ShakeSettingsClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final ShakeSettingsDialogFragment fragment;

    public ShakeSettingsClickListener(ShakeSettingsDialogFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShakeSettingsDialogFragment fragment = this.fragment;
        // Only 0 reaches onShakeChoiceClicked, and any other value reaches onShakeConfirmClicked.
        switch (this.selector) {
            case 0 -> ShakeSettingsDialogFragment.onShakeChoiceClicked(fragment, dialog, which);
            default -> ShakeSettingsDialogFragment.onShakeConfirmClicked(fragment, dialog, which);
        }
    }
}
