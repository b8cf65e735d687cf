/*
 * Shows a single-choice dialog for the punctuation reading level with four options whose array
 * position is the state value: 0 to 3, for the ALL, MOST, SOME and None labels in that order. The
 * state is a plain int with no enum conversion. Tapping an option stores it in currentState and
 * reports it to the listener straight away, and the confirm button reports currentState again.
 * loadPunctuationState and updatePunctuationStateText refresh a label from the stored setting
 * without opening the dialog.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

public class PunctuationDialogFragment extends DialogFragment {

    public interface OnPunctuationStateChangeListener {
        void onPunctuationStateChanged(int punctuationState);
    }

    private PunctuationDialogFragment.OnPunctuationStateChangeListener listener;
    private int currentState;
    private TextView tvCurrentState;

    /**
     * Stored as given, with no range mapping. It becomes the pre-checked row in onCreateDialog.
     */
    public PunctuationDialogFragment(int currentStateValue) {
        this.currentState = currentStateValue;
    }

    // The fragment manager recreates the dialog through this constructor.
    public PunctuationDialogFragment() {
        // Seeds the state from the stored settings value each time the fragment is created this
        // way.
        this(PublicVals.getSettings().getPunctuationState());
    }

    /**
     * Static entry point that forwards a confirm press to the given fragment. self must not be
     * null.
     */
    public static void onConfirmClicked(PunctuationDialogFragment self, DialogInterface dialog, int which) {
        self.applyConfirm(dialog, which);
    }

    public static void ignoreClick(DialogInterface dialog, int which) {
        doNothing(dialog, which);
    }

    public static void onSingleChoiceSelected(PunctuationDialogFragment self, DialogInterface dialog, int which) {
        self.applySingleChoice(dialog, which);
    }

    /**
     * which is the tapped row's position and is sent unchanged as the new state. Tapping the last
     * row sends 3.
     */
    private void applySingleChoice(DialogInterface dialog, int which) {
        currentState = which;
        if (listener != null) {
            listener.onPunctuationStateChanged(which);
        }
    }
    /**
     * Ignores which and re-sends the last tapped or initial state.
     */
    private void applyConfirm(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPunctuationStateChanged(currentState);
        }
    }

    private static void doNothing(DialogInterface dialog, int which) {}

    /**
     * Copies the stored value into PublicVals before touching the label, so PublicVals is updated
     * even when the TextView is null.
     */
    public static void loadPunctuationState(TextView tvCurrentState) {
        int savedState = PublicVals.getSettings().getPunctuationState();
        PublicVals.setPunctuationState(savedState);
        updatePunctuationStateText(tvCurrentState, savedState);
    }

    public static void updatePunctuationStateText(TextView tvCurrentState, int PunctuationStateSelection) {
        if (tvCurrentState == null)
            return;
        String[] PunctuationRBs = {PublicVals.getString(R.string.rb_PunctuationALL), PublicVals.getString(R.string.rb_rbPunctuationMOST), PublicVals.getString(R.string.rb_rbPunctuationSOME), PublicVals.getString(R.string.rb_PunctuationNone)};
        // An out-of-range state such as 4 or -1 leaves the label's previous text in place.
        if (PunctuationStateSelection >= 0 && PunctuationStateSelection < PunctuationRBs.length) {
            tvCurrentState.setText(PunctuationRBs[PunctuationStateSelection]);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        String dialogTitle = getString(R.string.txtReadPunctuationState);

        // Must keep the same order as the array in updatePunctuationStateText, because both are
        // indexed by the same state value.
        String[] PunctuationRBs = {
                getString(R.string.rb_PunctuationALL),
                getString(R.string.rb_rbPunctuationMOST),
                getString(R.string.rb_rbPunctuationSOME),
                getString(R.string.rb_PunctuationNone)
        };

        builder.setTitle(dialogTitle)
                .setSingleChoiceItems(PunctuationRBs, currentState, new PunctuationClickListener(this, 0))
                .setPositiveButton(PublicVals.getString(R.string.PunctuationDialogFragment_confirm), new PunctuationClickListener(this, 1))
                .setNeutralButton(PublicVals.getString(R.string.PunctuationDialogFragment_close), new ConfirmDialogListener(1));

        return builder.create();
    }

    /**
     * Must be set before the user taps for that tap to be reported. Setting it again replaces the
     * previous listener.
     */
    public void setOnPunctuationStateChangeListener(PunctuationDialogFragment.OnPunctuationStateChangeListener listener) {
        this.listener = listener;
    }
}
