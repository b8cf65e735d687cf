/*
 * Captures a registration form at construction: the dialog, seven text inputs, three spinners and
 * a flag. On click it passes all of them, with the clicked view, to
 * Dialog_Register.submitRegistration. The fields hold references to the input widgets, so
 * submitRegistration sees whatever the inputs contain at click time, not what they held when the
 * listener was built.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputEditText;

public final class RegisterClickListener implements View.OnClickListener {
    public final boolean flag;
    public final AlertDialog dialog;
    public final TextInputEditText firstField;
    public final TextInputEditText secondField;
    public final TextInputEditText thirdField;
    public final TextInputEditText fourthField;
    public final TextInputEditText fifthField;
    public final TextInputEditText sixthField;
    public final TextInputEditText seventhField;
    public final Spinner firstSpinner;
    public final Spinner secondSpinner;
    public final Spinner thirdSpinner;

    public RegisterClickListener(boolean flag, AlertDialog dialog, TextInputEditText firstField, TextInputEditText secondField, TextInputEditText thirdField, TextInputEditText fourthField, TextInputEditText fifthField, TextInputEditText sixthField, TextInputEditText seventhField, Spinner firstSpinner, Spinner secondSpinner, Spinner thirdSpinner) {
        this.flag = flag;
        this.dialog = dialog;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
        this.fifthField = fifthField;
        this.sixthField = sixthField;
        this.seventhField = seventhField;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.thirdSpinner = thirdSpinner;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match submitRegistration's parameter order exactly. The seven text
        // fields share one type, so swapping two would still compile while handing each value to
        // the other's parameter.
        Dialog_Register.submitRegistration(this.flag, this.dialog, this.firstField, this.secondField, this.thirdField, this.fourthField, this.fifthField, this.sixthField, this.seventhField, this.firstSpinner, this.secondSpinner, this.thirdSpinner, view);
    }
}
