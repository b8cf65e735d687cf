/*
 * show loads the stored flags into the switches of an inflated layout and gives each switch its
 * own EyeSettingsCheckedListener, tagged with a number from 1 to 6. The handlers below each write
 * one flag through EyeSettings, with no separate save step, so closing the dialog needs nothing
 * beyond dismissing it. All members are static and the class keeps no state of its own.
 */
package com.quadatix.rasascreenreader.eye1.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.quadatix.rasascreenreader.ClickActionListener;
import com.quadatix.rasascreenreader.EyeSettingsCheckedListener;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.dialogs.ConfirmDialogListener;

/**
 * The eye screen's settings: six toggles saved in EyeSettings as they change, and a button that
 * opens face enrolment. The analyzers read the toggles on their next frame.
 */
public final class EyeSettingsDialog {

    /**
     * Only static members, so no instance is made.
     */
    private EyeSettingsDialog() {
    }

    public static void show(Activity activity) {
        // Must come before the getters, which return true for every flag until the preferences are
        // loaded.
        EyeSettings.init(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_eye_settings, null);

        // Each switch gets its current stored state and its own case number for the shared
        // listener class.
        bind(view, R.id.swEyeFaceRecognition, EyeSettings.isFaceRecognitionEnabled(), 1);
        bind(view, R.id.swEyeSmileAndGaze, EyeSettings.isSmileAndGazeEnabled(), 2);
        bind(view, R.id.swEyeGenderAge, EyeSettings.isGenderAgeEnabled(), 3);
        bind(view, R.id.swEyePeopleCount, EyeSettings.isPeopleCountEnabled(), 4);
        bind(view, R.id.swEyeLightWarning, EyeSettings.isLightWarningEnabled(), 5);
        bind(view, R.id.swEyeClothingColor, EyeSettings.isClothingColorEnabled(), 6);
        view.findViewById(R.id.btnEyeFaceEnroll).setOnClickListener(new ClickActionListener(5, activity));

        new AlertDialog.Builder(activity)
                .setTitle(PublicVals.getString(R.string.EyeSettingsDialog_title))
                .setView(view)
                .setPositiveButton(PublicVals.getString(R.string.EyeSettingsDialog_close), new ConfirmDialogListener(6))
                .show();
    }

    /**
     * The switch is set before its listener is attached, so loading the stored state does not
     * write it back.
     */
    private static void bind(View root, int id, boolean checked, int caseIndex) {
        CompoundButton toggle = root.findViewById(id);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(new EyeSettingsCheckedListener(caseIndex));
    }

    /**
     * Each change is saved at once with an asynchronous apply; if init never ran, the write is
     * dropped.
     */
    public static void onFaceRecognitionToggled(CompoundButton buttonView, boolean isChecked) {
        EyeSettings.setFaceRecognitionEnabled(isChecked);
    }

    public static void onSmileAndGazeToggled(CompoundButton buttonView, boolean isChecked) {
        EyeSettings.setSmileAndGazeEnabled(isChecked);
    }

    public static void onGenderAgeToggled(CompoundButton buttonView, boolean isChecked) {
        EyeSettings.setGenderAgeEnabled(isChecked);
    }

    public static void onPeopleCountToggled(CompoundButton buttonView, boolean isChecked) {
        EyeSettings.setPeopleCountEnabled(isChecked);
    }

    public static void onLightWarningToggled(CompoundButton buttonView, boolean isChecked) {
        EyeSettings.setLightWarningEnabled(isChecked);
    }

    public static void onClothingColorToggled(CompoundButton buttonView, boolean isChecked) {
        EyeSettings.setClothingColorEnabled(isChecked);
    }

    /**
     * Only closes the dialog; the settings were already saved as each switch changed.
     */
    public static void onDismissClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
