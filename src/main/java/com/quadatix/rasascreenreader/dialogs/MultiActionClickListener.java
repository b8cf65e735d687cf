/*
 * Holds the arguments for two unrelated click handlers in one View.OnClickListener. Each click
 * passes them, along with the clicked view, to a static handler chosen by kind. The fields have
 * loose types (KeyEvent.Callback, EditText, Object) so that both argument sets fit, and onClick
 * casts them back to the handler's parameter types. The constructor must therefore receive objects
 * of the types its kind expects.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

public final class MultiActionClickListener implements View.OnClickListener {

    public final KeyEvent.Callback target;
    public final EditText editFirst;
    public final EditText editSecond;
    public final KeyEvent.Callback auxCallback;
    public final Object extra;
    // Selects which handler onClick dispatches to.
    public final int kind;

    public MultiActionClickListener(KeyEvent.Callback target, EditText editFirst, EditText editSecond,
                             KeyEvent.Callback auxCallback, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.editFirst = editFirst;
        this.editSecond = editSecond;
        this.auxCallback = auxCallback;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            // Kind 0 expects target to be an EditText, auxCallback an AlertDialog and extra a
            // Context, or the casts throw ClassCastException.
            case 0:
                PeymentPlanDialogHelperForOther.onPurchaseClicked(
                        (EditText) target, editFirst, editSecond,
                        (AlertDialog) auxCallback, (Context) extra, v
                );
                break;
            // Every kind other than 0 lands here, so these casts need the SMS settings dialog, two
            // TextInputEditTexts, a CheckBox and an OnSaveListener.
            default:
                SmsReadSettingsDialog.saveOnClick(
                        (SmsReadSettingsDialog) target,
                        (TextInputEditText) editFirst,
                        (TextInputEditText) editSecond,
                        (CheckBox) auxCallback,
                        (SmsReadSettingsDialog.OnSaveListener) extra,
                        v
                );
                break;
        }
    }
}
