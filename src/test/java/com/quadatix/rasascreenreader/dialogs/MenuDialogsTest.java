/*
 * Exercises the settings screen's drawer dialogs and the speaker settings dialog through
 * SettingsScreen. Each test opens a dialog from a settings entry, taps its rows or buttons, and
 * then checks the activities started, the text spoken, the popups, the stored settings or the
 * files. Calls to startedActivities() and spoken() drain what has piled up, so each later call
 * sees only what the tapped control caused.
 */
package com.quadatix.rasascreenreader.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.slider.Slider;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.assistant.SpeakerVerification;
import com.quadatix.rasascreenreader.assistant.VoiceEnrollmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The drawer's dialogs (settings guide, reset, version and update) and the speaker settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {

    @Test
    public void settingsGuideRowOpensItsScreenAndSaysSo() {
        SettingsScreen screen = new SettingsScreen();
        // Drains the activities launched while the app started, so only the guide's launches are
        // counted.
        screen.startedActivities();
        ListView rows = openGuide(screen);
        screen.tapRow(rows, 2);

        assertEquals(List.of(Settings.ACTION_ACCESSIBILITY_SETTINGS), actions(screen.startedActivities()));
        // The spoken text is the opening phrase joined directly to the title of the screen that
        // was opened.
        assertEquals(List.of(PublicVals.getString(R.string.SettingsGuideDialog_opening)
                + PublicVals.getString(R.string.SettingsGuideDialog_accessibility_title)), screen.spoken());
    }

    @Test
    public void settingsGuideRowsAndFallback() {
        SettingsScreen screen = new SettingsScreen();
        screen.startedActivities();
        ListView rows = openGuide(screen);
        List<Intent> started = new ArrayList<>();
        for (int row = 0; row < rows.getAdapter().getCount(); row++) {
            screen.tapRow(rows, row);
            started.addAll(screen.startedActivities());
        }
        // Seven rows, in order. Rows 0 and 5 carry the app's own package URI, and row 4's action
        // is given as a string constant.
        assertEquals(List.of(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                "com.android.settings.TTS_SETTINGS"), actions(started));
        Uri own = Uri.parse("package:com.quadatix.rasascreenreader");
        assertEquals(own, started.get(0).getData());
        assertEquals(own, started.get(5).getData());

        // a phone without the notification access screen: the app's details open instead
        shadowOf(screen.app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(screen.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, own), details);
        screen.tapRow(rows, 4);
        started = screen.startedActivities();
        assertEquals(List.of(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), actions(started));
        assertEquals(own, started.get(0).getData());
    }

    @Test
    public void resetRestoresDefaultsAndScreen() {
        SettingsScreen screen = new SettingsScreen();
        // Non-default values are set first so that the reset shows up in both the settings and the
        // screen.
        PublicVals.getSettings().setPunctuationState(0);
        PublicVals.getSettings().setTTS_Speed(5);
        PublicVals.getSettings().setSilentHours(0xFFFFFF);

        screen.tapEntry(R.string.strResetSetting);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog)
                screen.dialogWith(PublicVals.getString(R.string.TtsSettingsActivity_reset_confirm));
        screen.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        // After reset, punctuation state is 3, which the label shows as the none choice. Speed is
        // 1 on both the setting and its slider, and silent hours are cleared to 0.
        assertEquals(3, PublicVals.getSettings().getPunctuationState());
        assertEquals(1, PublicVals.getSettings().getTTS_Speed());
        assertEquals(0, PublicVals.getSettings().getSilentHours());
        assertEquals(PublicVals.getString(R.string.rb_PunctuationNone), screen.text(R.id.tvCurrentPunctuationState));
        assertEquals(1f, ((Slider) screen.activity.findViewById(R.id.slider_tts_speed)).getValue(), 0f);
        assertEquals(List.of(PublicVals.getString(R.string.TtsSettingsActivity_reset_done)), screen.spoken());
    }

    @Test
    public void versionIsSpokenAndUpdateChecksAndRecopies() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.id.mnuReasaVersion);
        // Tapping the version entry speaks the entry's own text.
        assertEquals(List.of(screen.text(R.id.mnuReasaVersion)), screen.spoken());

        File copied = new File(screen.app.getFilesDir(), "bin/README");
        // Deleting the file proves the update copies it again. assertTrue also fails here if the
        // file was never copied at startup.
        assertTrue(copied.delete());
        screen.tapEntry(R.string.strUpdate);
        // Each step of the update runs off the main thread, so each is awaited for up to 10 s
        // while the looper keeps running.
        assertTrue(screen.until(copied::exists, 10_000));
        String newVersion = PublicVals.getString(R.string.ApiWrapper_new_version_available);
        assertTrue(screen.until(() -> screen.popups().contains(newVersion), 10_000));
        String vocabulary = PublicVals.getString(R.string.ApiWrapper_vocabulary_updated);
        assertTrue(screen.until(() -> screen.popups().contains(vocabulary), 10_000));
        // The checking popup is shown before the results, so it is still among the popups by the
        // time the results are in.
        assertTrue(screen.popups().contains(PublicVals.getString(R.string.TtsSettingsActivity_checking_info)));
    }

    @Test
    public void speakerSettingsEnrollSensitivityAndClear() {
        SettingsScreen screen = new SettingsScreen();
        // Drains the startup activities so the enrollment launch is the newest one started.
        screen.startedActivities();
        screen.tapEntry(R.string.SpeakersEnrollmentDialogFragment_title);
        Dialog dialog = screen.dialogWith(PublicVals.getString(R.string.speaker_recognition));
        View root = dialog.getWindow().getDecorView();
        SwitchCompat enable = root.findViewById(R.id.switch_enable);
        assertFalse(enable.isChecked());

        // on without a voice profile: the choice is stored and enrolment starts (the setting's
        // getter stays off while PublicVals._ForNextVersion() holds)
        screen.tap(enable);
        // The choice is read straight from the preferences file, because the setting's getter does
        // not reflect it.
        assertTrue(screen.app.getSharedPreferences("gata_rasa_setting", 0).getBoolean("SpeakerVerificationEnabled", false));
        List<Intent> started = screen.startedActivities();
        assertEquals(VoiceEnrollmentActivity.class.getName(), started.get(started.size() - 1).getComponent().getClassName());

        // the sensitivity decides whether two voices 30 apart count as one speaker
        SpeakerVerification.FeatureProfile a = profile(0), b = profile(30);
        screen.tap(root.findViewById(R.id.rb_relaxed));
        assertTrue(SpeakerVerification.compareProfiles(a, b));
        screen.tap(root.findViewById(R.id.rb_strict));
        assertFalse(SpeakerVerification.compareProfiles(a, b));
        screen.tap(root.findViewById(R.id.rb_normal));
        assertFalse(SpeakerVerification.compareProfiles(a, b));

        // clear asks first, then removes every profile
        File stored = new File(screen.app.getFilesDir(), "Speakers/user.profile");
        // The dialog leaves the Speakers folder in place, so a profile file can be planted in it
        // to be cleared.
        assertTrue(stored.getParentFile().isDirectory());
        assertTrue(writeEmpty(stored));
        screen.tap(root.findViewById(R.id.btn_clear));
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) screen.dialogWith(
                PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_clear_confirmation));
        screen.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The cleared file is gone only after the confirmation dialog's positive button.
        assertFalse(stored.exists());
        assertTrue(screen.popups().contains(PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_voice_cleared)));
    }

    private static ListView openGuide(SettingsScreen screen) {
        screen.tapEntry(R.string.strSystem_setting);
        Dialog dialog = screen.dialogWith(PublicVals.getString(R.string.SettingsGuideDialog_title));
        // The guide's list is the first ListView under the dialog that has an adapter.
        return SettingsScreen.first(dialog.getWindow().getDecorView(), ListView.class, l -> l.getAdapter() != null);
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent i : intents) actions.add(i.getAction());
        return actions;
    }

    /**
     * Builds a profile from a single 13-coefficient frame whose only nonzero value is the first.
     */
    private static SpeakerVerification.FeatureProfile profile(double first) {
        SpeakerVerification.FeatureProfile p = new SpeakerVerification.FeatureProfile("user");
        double[] mfcc = new double[13];
        mfcc[0] = first;
        p.addMFCCFrame(mfcc);
        return p;
    }

    private static boolean writeEmpty(File f) {
        try {
            // Returns false if the file already exists, and that makes the caller's assertion
            // fail. An IOException becomes an unchecked exception so the helper can sit inside
            // assertTrue.
            return f.createNewFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
