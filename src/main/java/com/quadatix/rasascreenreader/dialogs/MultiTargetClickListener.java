/*
 * Bundles three objects for a save, send or purchase button and passes them, with the clicked
 * view, to the handler the selector picks. Each slot changes role by branch. For example, callback
 * is a SwitchCompat for 0, an EditText for 1 and an AlertDialog otherwise.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

public final class MultiTargetClickListener implements View.OnClickListener {
    public final int selector;
    public final Object target;
    public final KeyEvent.Callback callback;
    public final Object extra;

    public MultiTargetClickListener(Object target, KeyEvent.Callback callback, Object extra, int selector) {
        this.selector = selector;
        this.target = target;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        Object target = this.target;
        KeyEvent.Callback callback = this.callback;
        Object extra = this.extra;
        // Casts happen on each click, so the constructor accepts any combination of objects. A
        // wrong combination only shows up as ClassCastException once the button is pressed.
        switch (this.selector) {
            case 0 -> ((AutoTimeAnnouncementDialog) target).saveSettings((SwitchCompat) callback, (Context) extra, v);
            case 1 -> FeedbackDialog.onSendClick((FeedbackDialog) target, (EditText) callback, (LinearLayout) extra, v);
            default -> PeymentPlanDialogHelper.onPurchaseClicked((EditText) target, (AlertDialog) callback, (Context) extra, v);
        }
    }
}
