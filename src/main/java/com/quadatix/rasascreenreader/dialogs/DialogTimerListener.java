package com.quadatix.rasascreenreader.dialogs;

import com.quadatix.rasascreenreader.untils.TTimer;

/**
 * Timer callback that shows the stored text. Selector 0 goes through Dialog_Login, and any other
 * value through Dialog_Register.
 */
public final class DialogTimerListener implements TTimer.OnTimerListener {
    public final int selector;
    public final String text;

    public DialogTimerListener(String text, int selector) {
        this.selector = selector;
        this.text = text;
    }

    @Override
    public final void onTimer() {
        String message = this.text;
        switch (this.selector) {
            case 0 -> Dialog_Login.showMessage(message);
            default -> Dialog_Register.showMessage(message);
        }
    }
}
