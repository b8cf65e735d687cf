/*
 * Shows a single-choice dialog for the shake-reading mode and reports the chosen index to a
 * registered listener. The fragment holds the selected index, seeded from the constructor or from
 * saved settings, and updates it on each tap in the list. The listener hears every change right
 * away and again on confirm. Static helpers also show the chosen option's text on a TextView, set
 * its content description, and announce changes for accessibility.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

public class ShakeSettingsDialogFragment extends androidx.fragment.app.DialogFragment {
    public interface OnShakeStateChangeListener {
        void onShakeStateChanged(int state);
    }

    /**
     * Index of the checked row in R.array.cmb_ReadShakeState_Item, passed to setSingleChoiceItems
     * as the initial check.
     */
    private int currentState;
    /**
     * Null until setOnShakeStateChangeListener is called; a new instance from either constructor
     * starts with none.
     */
    private OnShakeStateChangeListener listener;

    public ShakeSettingsDialogFragment(int currentState) {
        this.currentState = currentState;
    }

    // The fragment manager recreates the dialog through this constructor.
    public ShakeSettingsDialogFragment() {
        this(PublicVals.getSettings().getReadShakeState());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

        String title = getString(R.string.lbl_ReadShakeState);
        // The array order defines the state numbers, so index 0 is state 0, index 1 is state 1,
        // and so on.
        String[] items = getResources().getStringArray(R.array.cmb_ReadShakeState_Item);

        builder.setTitle(title)
                .setSingleChoiceItems(items, currentState, new ShakeSettingsClickListener(this, 0))
                .setPositiveButton(PublicVals.getString(R.string.ShakeSettingsDialogFragment_confirm), new ShakeSettingsClickListener(this, 1))
                .setNeutralButton(PublicVals.getString(R.string.ShakeSettingsDialogFragment_close), new ConfirmDialogListener(2));

        return builder.create();
    }

    /**
     * Static entry point that takes the fragment explicitly; which is the tapped row index. The
     * listener fires on every tap, so picking rows 2 and then 1 sends 2 and then 1 before any
     * confirm.
     */
    static void onShakeChoiceClicked(ShakeSettingsDialogFragment self, DialogInterface dialog, int which) {
        self.currentState = which;
        if (self.listener != null) {
            self.listener.onShakeStateChanged(which);
        }
    }

    /**
     * Sends the last tapped index again, or the initial state if no row was tapped.
     */
    static void onShakeConfirmClicked(ShakeSettingsDialogFragment self, DialogInterface dialog, int which) {
        if (self.listener != null) {
            self.listener.onShakeStateChanged(self.currentState);
        }
    }

    static void ignoreDialogClick(DialogInterface dialog, int which) {
        // سکوت - بدون عمل خاص
    }

    public void setOnShakeStateChangeListener(OnShakeStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * بارگذاری حالت فعلی تکان از Settings
     */
    public static void loadShakeState(TextView tvShakeState, String[] shakeStateOptions) {
        int currentState = PublicVals.getSettings().getReadShakeState();
        updateShakeStateText(tvShakeState, shakeStateOptions, currentState);
    }

    /**
     * به‌روزرسانی متن و content description
     */
    public static void updateShakeStateText(TextView tvShakeState, String[] shakeStateOptions, int currentState) {
        // Null options or an out-of-range index leave the TextView unchanged; for example, state 3
        // with three options does nothing.
        if (shakeStateOptions != null && currentState >= 0 && currentState < shakeStateOptions.length) {
            String stateText = shakeStateOptions[currentState];

            tvShakeState.setText(stateText);
            // The content description uses a localized prefix before the option text so screen
            // readers give context.
            tvShakeState.setContentDescription(PublicVals.getString(R.string.ShakeSettingsDialogFragment_shake_state) + stateText);
        }
    }

    /**
     * اطلاع‌رسانی تغییر انتخاب برای صفحه‌خوان
     */
    public static void announceSelectionChange(TextView tvShakeState, String[] shakeStateOptions, int selectedState) {
        // Same bounds check as updateShakeStateText; if it fails, nothing is announced.
        if (shakeStateOptions != null && selectedState >= 0 && selectedState < shakeStateOptions.length) {
            String message = PublicVals.getString(R.string.ShakeSettingsDialogFragment_announcement)
                    + shakeStateOptions[selectedState];
            PublicVals.announceForAccessibility(tvShakeState, message);
        }
    }

}
