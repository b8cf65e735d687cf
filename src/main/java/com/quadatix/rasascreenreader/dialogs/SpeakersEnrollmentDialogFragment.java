/*
 * Shows the speaker-verification settings dialog and holds the static actions its controls reach:
 * turning verification on, picking a sensitivity level, starting voice enrollment and clearing all
 * enrolled profiles. Every action goes through verifier(), which prefers the verifier owned by the
 * running voice engine and otherwise opens a new one on the Speakers folder under the app's files
 * directory. Setting changes are written through PublicVals as soon as a control changes, and the
 * dialog's Close button, having no listener, only closes it.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.assistant.SpeakerVerification;
import com.quadatix.rasascreenreader.assistant.VoiceEnrollmentActivity;
import com.quadatix.rasascreenreader.services.CoreService;

public class SpeakersEnrollmentDialogFragment {

    private static final int REQUEST_ENROLLMENT = 1001;

    /**
     * The running engine's verifier exists only when verification was on when its VAD was built;
     * otherwise one is opened on the same profile folder.
     */
    private static SpeakerVerification verifier() {
        // Each link of the chain is checked for null before the engine's verifier is returned. No
        // result is cached, so a call that falls through builds a new instance every time, and a
        // caller such as showSpeakerSettings may work on several separate objects.
        if (CoreService.getVoiceEngine() != null && CoreService.getVoiceEngine().smartVAD != null
                && CoreService.getVoiceEngine().smartVAD.getSpeakerVerification() != null)
            return CoreService.getVoiceEngine().smartVAD.getSpeakerVerification();
        SpeakerVerification verification = new SpeakerVerification();
        // The folder path is formed by plain string concatenation, with no separator added between
        // the files directory and Speakers/.
        verification.init(PublicVals.getFilesDir() + "Speakers/");
        return verification;
    }

    public static void showClearConfirmation(Activity context, View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_clear_title));
        alertDialog.setMessage(PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_clear_confirmation));

        alertDialog.setPositiveButton(
                PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_yes),
                new ConfirmDialogListener(3));

        alertDialog.setNegativeButton(
                PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_no), null);
        alertDialog.show();
    }

    public static void confirmClearProfiles(DialogInterface dialog, int which) {
        // Deletes the profiles and then confirms with a popup; the dialog and button arguments are
        // not read.
        verifier().deleteAllProfiles();
        Utils.ShowMessagePopup(PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_voice_cleared), false);
    }

    public static void startEnrollment(Activity context, View v) {
        Intent intent = new Intent(context, VoiceEnrollmentActivity.class);
        startActivityForResult(context, intent, REQUEST_ENROLLMENT);

    }

    // The request code is not used; the enrollment screen is started without waiting for a result.
    private static void startActivityForResult(Activity context, Intent intent, int requestEnrollment) {
        context.startActivity(intent);
    }

    public static void onSensitivityChanged(RadioGroup group, int checkedId) {
        // Ids other than the three radio buttons leave the sensitivity unchanged.
        if (checkedId == R.id.rb_strict) {
            verifier().setSpeakerSensitivity(SpeakerVerification.SensitivityLevel.STRICT);
        } else if (checkedId == R.id.rb_normal) {
            verifier().setSpeakerSensitivity(SpeakerVerification.SensitivityLevel.NORMAL);
        } else if (checkedId == R.id.rb_relaxed) {
            verifier().setSpeakerSensitivity(SpeakerVerification.SensitivityLevel.RELAXED);
        }
    }

    public static void showSpeakerSettings(Activity context) {
        View view = context.getLayoutInflater().inflate(R.layout.dialog_speaker_settings, null);

        SwitchCompat switchEnable = view.findViewById(R.id.switch_enable);

        switchEnable.setChecked(PublicVals.getSettings().getSpeakerVerificationEnabled());
        RadioGroup rgSensitivity = view.findViewById(R.id.rg_sensitivity);


        Button btnReenroll = view.findViewById(R.id.btn_reenroll);
        Button btnClear = view.findViewById(R.id.btn_clear);


        // The switch ends up on only when the setting is on and at least one profile is enrolled,
        // so this replaces the state set above. Both calls run before the listener is attached, so
        // neither writes the setting nor starts enrollment.
        if (PublicVals.getSettings().getSpeakerVerificationEnabled())
            switchEnable.setChecked(verifier().getProfileCount() > 0);
        else
            switchEnable.setChecked(false);
        switchEnable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PublicVals.getSettings().setSpeakerVerificationEnabled(isChecked);
            // Turning the switch on with no profiles saves the setting as on and opens the
            // enrollment screen at once. Because no result from that screen is read here, the
            // switch stays on whatever happens there.
            if (isChecked && verifier().getProfileCount() == 0) {
                startEnrollment(context, null);
            } else {
                PublicVals.getSettings().setSpeakerVerificationEnabled(isChecked);
            }
        });

        rgSensitivity.setOnCheckedChangeListener(new SpeakersEnrollmentCheckListener());
        btnReenroll.setOnClickListener(new ActivityClickListener(context, 0));
        btnClear.setOnClickListener(new ActivityClickListener(context, 1));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_title));
        alertDialog.setView(view);
        alertDialog.setPositiveButton(PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_close), null);
        alertDialog.show();
    }
}
