/*
 * Shows a single-choice dialog for how numbers are read, with three options whose fixed order
 * doubles as the int index used throughout: 0 for rnContext, 1 for rnPersian, 2 for rnEnglish. Two
 * static converters translate between that index and ReadNumber, and both fall back to index 0 or
 * rnContext on anything they do not recognise. Tapping an option stores its index in currentState
 * and reports it to the registered listener straight away; the confirm button then reports
 * currentState again. The static loadNumberReadingState and updateNumberReadingStateText refresh a
 * label from the stored setting without opening the dialog.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.LanguageUtils.ReadNumber;

public class NumberReadingDialogFragment extends DialogFragment {

    public interface OnNumberReadingStateChangeListener {
        void onNumberReadingStateChanged(ReadNumber readNumberState);
    }

    /**
     * Optional. While it is null, taps and confirm only change currentState and nothing is
     * reported outside the fragment.
     */
    private NumberReadingDialogFragment.OnNumberReadingStateChangeListener listener;
    /**
     * Also used as the checked item passed to setSingleChoiceItems, so it must stay within 0 to 2.
     */
    private int currentState; // 0 = Context, 1 = Persian, 2 = English

    public NumberReadingDialogFragment(ReadNumber currentReadNumberState) {
        // A null or unrecognised state falls through to index 0, the same mapping that
        // getIndexFromReadNumber applies.
        if (currentReadNumberState == ReadNumber.rnContext)
            currentState = 0;
        else if (currentReadNumberState == ReadNumber.rnPersian)
            currentState = 1;
        else if (currentReadNumberState == ReadNumber.rnEnglish)
            currentState = 2;
        else
            currentState = 0; // fallback
    }

    // The fragment manager recreates the dialog through this constructor.
    public NumberReadingDialogFragment() {
        // Seeds the state from the stored settings int. An out-of-range stored value such as 5
        // becomes rnContext and therefore index 0.
        this(getReadNumberFromIndex(PublicVals.getSettings().getReadNumberStateInt()));
    }

    public static int getIndexFromReadNumber(ReadNumber readNumberState){
        if (readNumberState == ReadNumber.rnContext)
            return 0;
        else if (readNumberState == ReadNumber.rnPersian)
            return 1;
        else if (readNumberState == ReadNumber.rnEnglish)
            return 2;
        else
            return 0; // fallback
    }

    /**
     * Inverse of getIndexFromReadNumber for 0 to 2. Any other int, negatives included, maps to
     * rnContext, so getIndexFromReadNumber(getReadNumberFromIndex(9)) is 0.
     */
    public static ReadNumber getReadNumberFromIndex(int index){
        switch (index){
            case 0: return ReadNumber.rnContext;
            case 1: return ReadNumber.rnPersian;
            case 2: return ReadNumber.rnEnglish;
            default: return ReadNumber.rnContext;
        }
    }

    public static void ignoreClick(DialogInterface dialog, int which) {
        doNothing(dialog, which);
    }

    /**
     * Static entry point that forwards a choice tap to the given fragment's instance handler. self
     * must not be null.
     */
    public static void onSingleChoiceSelected(NumberReadingDialogFragment self, DialogInterface dialog, int which) {
        self.applySingleChoice(dialog, which);
    }

    public static void onConfirmClicked(NumberReadingDialogFragment self, DialogInterface dialog, int which) {
        self.applyConfirm(dialog, which);
    }

    /**
     * which is the tapped row's position, and rows follow the index order. Tapping the third row
     * sets currentState to 2 and sends rnEnglish.
     */
    private void applySingleChoice(DialogInterface dialog, int which) {
        currentState = which;
        if (listener != null) {
            ReadNumber typeToSend = getReadNumberFromIndex(which);
            listener.onNumberReadingStateChanged(typeToSend);
        }
    }

    /**
     * Ignores which and re-sends the last tapped or initial state. Confirming without any tap
     * therefore reports the state the dialog opened with.
     */
    private void applyConfirm(DialogInterface dialog, int which) {
        if (listener != null) {
            ReadNumber typeToSend = getReadNumberFromIndex(currentState);
            listener.onNumberReadingStateChanged(typeToSend);
        }
    }

    private static void doNothing(DialogInterface dialog, int which) {}

    /**
     * Pushes the stored state into PublicVals through setReadNumber first. That still happens when
     * tvCurrentState is null, because only the label update is skipped.
     */
    public static void loadNumberReadingState(TextView tvCurrentState) {
        int rawState = PublicVals.getSettings().getReadNumberStateInt();
        ReadNumber currentReadNumberState = getReadNumberFromIndex(rawState);
        PublicVals.setReadNumber(currentReadNumberState);
        updateNumberReadingStateText(tvCurrentState, currentReadNumberState);
    }

    public static void updateNumberReadingStateText(TextView tvCurrentState, ReadNumber currentState) {
        if (tvCurrentState == null)
            return;

        // Labels must stay in the same order as the dialog's items so that the index picks the
        // matching text.
        String[] numberRBs = {PublicVals.getString(R.string.rb_Context), PublicVals.getString(R.string.rb_Persian), PublicVals.getString(R.string.rb_English)};

        int index = getIndexFromReadNumber(currentState);
        if (index >= 0 && index < numberRBs.length)
            tvCurrentState.setText(numberRBs[index]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Item labels are built in index order so that currentState marks the matching pre-checked
        // row.
        String dialogTitle = getString(R.string.txtReadNumberState);
        String[] numberRBs = {
                getString(R.string.rb_Context),
                getString(R.string.rb_Persian),
                getString(R.string.rb_English)
        };

        builder.setTitle(dialogTitle)
                .setSingleChoiceItems(numberRBs, currentState, new NumberReadingClickListener(this, 0))
                .setPositiveButton(PublicVals.getString(R.string.NumberReadingDialogFragment_confirm), new NumberReadingClickListener(this, 1))
                .setNeutralButton(PublicVals.getString(R.string.NumberReadingDialogFragment_close), new ConfirmDialogListener(0));

        return builder.create();
    }

    /**
     * Must be set before the user taps for that tap to be reported. Setting it again replaces the
     * previous listener.
     */
    public void setOnNumberReadingStateChangeListener(NumberReadingDialogFragment.OnNumberReadingStateChangeListener listener) {
        this.listener = listener;
    }
}
