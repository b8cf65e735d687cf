/*
 * Builds, entirely in code, a dialog for resampling. A checkbox switches resampling on or off and
 * shows or hides a panel with two direction radios and a 1–10 quality slider. The checkbox and
 * slider save to PublicVals settings as soon as they change and confirm with a popup, and
 * onResampleStateChanged does the same for a direction choice. When the dialog is dismissed, the
 * settings screen, if it has a live instance, refreshes its resample hint.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Utils;
import com.google.android.material.slider.Slider;

public class VoiceSyncDialog {

    /**
     * Maps the checked radio to the stored state: 0 for the first direction button and 1 for the
     * second. Any other id changes nothing and shows no popup.
     */
    public static void onResampleStateChanged(RadioButton radioPersianToEnglish, RadioButton radioEnglishToPersian, RadioGroup group, int checkedId) {
        if (checkedId == radioPersianToEnglish.getId()) {
            PublicVals.getSettings().setResampleState(0);
            Utils.ShowMessagePopup(PublicVals.getContext(), PublicVals.getString(R.string.VoiceSyncDialog_persian_to_english_selected), false);
        } else if (checkedId == radioEnglishToPersian.getId()) {
            PublicVals.getSettings().setResampleState(1);
            Utils.ShowMessagePopup(PublicVals.getContext(), PublicVals.getString(R.string.VoiceSyncDialog_english_to_persian_selected), false);
        }
    }

    public static void onDialogShown(AlertDialog dialog, DialogInterface dialogInterface) {
        // The window may be null, in which case no description is set; otherwise the decor view's
        // description lets accessibility services announce the dialog as a whole.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_content_desc));
        }
    }

    public static void cancelDialog(DialogInterface dialog, int which) {

        // cancel() also dismisses the dialog, so the dismiss listener set in show() still
        // refreshes the settings hint; the button index is not read.
        dialog.cancel();
    }

    public static void show(Context context) {


        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Paddings and the spacer height in this method are raw pixel values, not dp.
        mainLayout.setPadding(50, 50, 50, 50);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

// Checkbox
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(PublicVals.getString(R.string.VoiceSyncDialog_sync));
        // Generated ids make each control's id unique; onResampleStateChanged matches the two
        // direction buttons by these ids.
        checkBox.setId(View.generateViewId());
        checkBox.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_sync_desc));
        checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mainLayout.addView(checkBox);

// Additional Layout
        LinearLayout additionalLayout = new LinearLayout(context);
        additionalLayout.setOrientation(LinearLayout.VERTICAL);
        // The extra left padding indents the dependent options under the checkbox.
        additionalLayout.setPadding(60, 20, 20, 20);
        additionalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(additionalLayout);

// RadioGroup
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        radioGroup.setId(View.generateViewId());
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RadioButton radioPersianToEnglish = new RadioButton(context);
        radioPersianToEnglish.setText(PublicVals.getString(R.string.VoiceSyncDialog_persian_to_english));
        radioPersianToEnglish.setId(View.generateViewId());
        radioPersianToEnglish.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_persian_to_english_desc));
        radioPersianToEnglish.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        radioGroup.addView(radioPersianToEnglish);
        RadioButton radioEnglishToPersian = new RadioButton(context);
        radioEnglishToPersian.setText(PublicVals.getString(R.string.VoiceSyncDialog_english_to_persian));
        radioEnglishToPersian.setId(View.generateViewId());
        radioEnglishToPersian.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_english_to_persian_desc));
        radioEnglishToPersian.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        radioGroup.addView(radioEnglishToPersian);
        additionalLayout.addView(radioGroup);

// Divider
        View divider1 = new View(context);
        divider1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
        additionalLayout.addView(divider1);

// Quality slider
        TextView tvQualityLabel = new TextView(context);
        tvQualityLabel.setText(PublicVals.getString(R.string.VoiceSyncDialog_quality_label));
        tvQualityLabel.setTextSize(14);
        tvQualityLabel.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_quality_label_desc));
        tvQualityLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        additionalLayout.addView(tvQualityLabel);

        Slider slider = new Slider(context);

        // A range of 1 to 10 with a step of 1 limits the slider to whole values.
        slider.setValueFrom(1);
        slider.setValueTo(10);
        slider.setStepSize(1);
        slider.setId(View.generateViewId());
        slider.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_quality_slider_desc));
        slider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        additionalLayout.addView(slider);


        TextView tvQualityValue = new TextView(context);
        tvQualityValue.setPadding(10, 5, 10, 5);
        tvQualityValue.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_quality_value_desc));
        tvQualityValue.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        additionalLayout.addView(tvQualityValue);

        // Restoring values here means setChecked and setValue run before any listener below
        // exists, so nothing is written back and no popup appears.
        boolean resample = PublicVals.getSettings().getResample();
        int resampleState = PublicVals.getSettings().getResampleState();
        float resamplerQualityValue = PublicVals.getSettings().getResampleQuality();
        checkBox.setChecked(resample);
        // Material's Slider rejects a value outside 1–10 or between steps, so the stored quality
        // must be a whole number in that range.
        slider.setValue(resamplerQualityValue);
        // The cast truncates; with the whole values the slider allows, a stored 7.0 shows as 7.
        tvQualityValue.setText(PublicVals.getString(R.string.VoiceSyncDialog_selected_value) + (int) resamplerQualityValue);
        // State 0 checks the first direction button; any other stored value, not only 1, checks
        // the second.
        if (resampleState == 0)
            radioPersianToEnglish.setChecked(true);
        else
            radioEnglishToPersian.setChecked(true);
        // Hiding the panel and marking its controls NO_HIDE_DESCENDANTS keep accessibility
        // services off options that do not apply while resampling is off. The checkbox listener
        // repeats these same four calls, so both places must change together.
        additionalLayout.setVisibility(resample ? View.VISIBLE : View.GONE);

        radioGroup.setImportantForAccessibility(resample ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        slider.setImportantForAccessibility(resample ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        tvQualityLabel.setImportantForAccessibility(resample ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        tvQualityValue.setImportantForAccessibility(resample ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        slider.addOnChangeListener((slider1, value, fromUser) ->
        {
            // Only changes made by the user are handled, so the setValue above and any other
            // programmatic change neither save nor announce.
            if (fromUser) {
                // Rounds to the nearest step, e.g. 6.9999 becomes 7, before saving the integer and
                // updating both the visible text and the spoken description.
                int progressValue = Math.round(value);
                tvQualityValue.setText(PublicVals.getString(R.string.VoiceSyncDialog_selected_value) + progressValue);
                tvQualityValue.setContentDescription(PublicVals.getString(R.string.VoiceSyncDialog_quality_value_changed) + progressValue + PublicVals.getString(R.string.VoiceSyncDialog_of_ten));
                PublicVals.getSettings().setResampleQuality(progressValue);
                Utils.ShowMessagePopup(PublicVals.getContext(), PublicVals.getString(R.string.VoiceSyncDialog_quality_changed) + progressValue, false);
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioCheckListener(radioPersianToEnglish, radioEnglishToPersian, 1));

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // Settings are saved after the visibility and accessibility flags change, and a popup
            // confirms the new state each time the box is toggled.
            additionalLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            radioGroup.setImportantForAccessibility(isChecked ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            slider.setImportantForAccessibility(isChecked ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            tvQualityLabel.setImportantForAccessibility(isChecked ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            tvQualityValue.setImportantForAccessibility(isChecked ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            PublicVals.getSettings().setResample(isChecked);
            if (isChecked)
                Utils.ShowMessagePopup(PublicVals.getContext(), PublicVals.getString(R.string.VoiceSyncDialog_enabled), false);
            else
                Utils.ShowMessagePopup(PublicVals.getContext(), PublicVals.getString(R.string.VoiceSyncDialog_disabled), false);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(PublicVals.getString(R.string.VoiceSyncDialog_title));
        builder.setView(mainLayout);
        builder.setNegativeButton(PublicVals.getString(R.string.VoiceSyncDialog_close), new ConfirmDialogListener(5));

        // The dialog is created rather than shown from the builder, so the show and dismiss
        // listeners can be attached before it appears.
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 1));
        // The settings screen's hint shows these choices once the dialog closes (close button or back).
        dialog.setOnDismissListener(d -> { if (TtsSettingsActivity.getInstance() != null) TtsSettingsActivity.getInstance().UpdateResampleHint(); });
        dialog.show();
    }
}
