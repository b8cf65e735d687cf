package com.quadatix.rasascreenreader.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.slider.Slider;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils.ReadNumber;
import com.quadatix.rasascreenreader.untils.PersianTranslator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The speech settings dialogs, each opened from its entry on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeechDialogsTest {

    @Test
    public void languageChoiceChangesAppLocale() {
        SettingsScreen screen = new SettingsScreen();
        assertEquals("مدت تماس ۵ دقیقه", PublicVals.getString(R.string.ReceiveCall_duration_min, 5));

        screen.tapEntry(R.string.strLanguage);
        Dialog dialog = screen.dialogWith("🇺🇸   English");
        screen.tap(SettingsScreen.find(dialog.getWindow().getDecorView(), "🇺🇸   English"));

        assertFalse(dialog.isShowing());
        assertEquals("en", PublicVals.getSettings().getLocale());
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("مدت تماس 5 دقیقه", PublicVals.getString(R.string.ReceiveCall_duration_min, 5));
    }

    @Test
    public void punctuationLevelChangesSpokenText() {
        SettingsScreen screen = new SettingsScreen();
        String exclamation = PublicVals.getString(R.string.PersianTranslator_punct_exclamation);
        assertFalse(PersianTranslator.RepStr("سلام!").contains(exclamation));

        screen.tapEntry(R.id.tvCurrentPunctuationState);
        android.app.AlertDialog dialog = (android.app.AlertDialog) screen.fragmentDialog("punctuation_dialog");
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        screen.tapRow(dialog.getListView(), 0);
        screen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(PublicVals.getString(R.string.rb_PunctuationALL), screen.text(R.id.tvCurrentPunctuationState));
        assertEquals(0, PublicVals.getSettings().getPunctuationState());
        assertTrue(PersianTranslator.RepStr("سلام!").contains(exclamation));
    }

    @Test
    public void numberModeRoutesDigitsAndIsLoadedAtStart() {
        SettingsScreen screen = new SettingsScreen();
        assertEquals(LanguageUtils.enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI, LanguageUtils.detectLanguage("123"));

        screen.tapEntry(R.id.tvCurrentNumberReadingState);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) screen.fragmentDialog("number_reading_dialog");
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        screen.tapRow(dialog.getListView(), 2);
        screen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(PublicVals.getString(R.string.rb_English), screen.text(R.id.tvCurrentNumberReadingState));
        // digits alone now go to the second (English) engine
        assertEquals(LanguageUtils.enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES, LanguageUtils.detectLanguage("123"));

        // the start loads the stored mode again
        LanguageUtils.setReadNumber(ReadNumber.rnContext);
        PublicVals.getSettings().loadSettings();
        assertEquals(ReadNumber.rnEnglish, LanguageUtils.getReadNumber());
    }

    @Test
    public void silentHoursBlockSpeech() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.string.silent_settings_hint);
        Dialog dialog = screen.dialogWith(PublicVals.getString(R.string.TtsSilentHoursDialog_title));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_all));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_save));
        assertEquals(0xFFFFFF, PublicVals.getSettings().getSilentHours());

        CGataTextToSpeech.Say(screen.activity, "سلام");
        assertTrue(screen.spoken().isEmpty());

        screen.tapEntry(R.string.silent_settings_hint);
        dialog = screen.dialogWith(PublicVals.getString(R.string.TtsSilentHoursDialog_title));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_clear));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_save));
        CGataTextToSpeech.Say(screen.activity, "سلام");
        assertEquals(List.of("سلام"), screen.spoken());
    }

    @Test
    public void silentHoursGridPresetsAndCancel() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.string.silent_settings_hint);
        Dialog dialog = screen.dialogWith(PublicVals.getString(R.string.TtsSilentHoursDialog_title));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_night));
        // the hour buttons show Persian digits, as the Persian locale formats them
        screen.tap(SettingsScreen.find(dialog.getWindow().getDecorView(), "۱۲"));
        screen.tap(SettingsScreen.find(dialog.getWindow().getDecorView(), "۲۳"));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_save));
        // 22:00-06:59, plus 12, minus 23
        assertEquals(0x0040107F, PublicVals.getSettings().getSilentHours());
        assertTrue(TtsSilentHoursManager.isHourSilent(12) && TtsSilentHoursManager.isHourSilent(22));
        assertFalse(TtsSilentHoursManager.isHourSilent(23) || TtsSilentHoursManager.isHourSilent(7));

        // the grid opens with the saved hours; cancel keeps them
        screen.tapEntry(R.string.silent_settings_hint);
        dialog = screen.dialogWith(PublicVals.getString(R.string.TtsSilentHoursDialog_title));
        assertTrue(SettingsScreen.find(dialog.getWindow().getDecorView(), "۱۲").getContentDescription().toString()
                .endsWith(PublicVals.getString(R.string.TtsSilentHoursDialog_silent)));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_all));
        screen.tap(SettingsScreen.in(dialog, R.string.TtsSilentHoursDialog_cancel));
        assertEquals(0x0040107F, PublicVals.getSettings().getSilentHours());
    }

    @Test
    public void voiceSyncChoicesShowInHintAndRate() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.id.ResampleHint);
        android.app.AlertDialog dialog = (android.app.AlertDialog) screen.dialogWith(PublicVals.getString(R.string.VoiceSyncDialog_sync));
        View root = dialog.getWindow().getDecorView();
        assertTrue(((RadioButton) SettingsScreen.find(root, PublicVals.getString(R.string.VoiceSyncDialog_english_to_persian))).isChecked());
        screen.tap(SettingsScreen.find(root, PublicVals.getString(R.string.VoiceSyncDialog_persian_to_english)));
        Slider quality = SettingsScreen.first(root, Slider.class, x -> true);
        assertEquals(5f, quality.getValue(), 0f);
        SettingsScreen.press(quality, KeyEvent.KEYCODE_PLUS, 3);
        screen.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));

        String hint = screen.text(R.id.ResampleHint);
        assertTrue(hint, hint.contains(PublicVals.getString(R.string.PublicVals_resample_fa_to_en)));
        assertTrue(hint, hint.endsWith("8 ."));
        assertEquals(PublicVals.getGlobalSmpelRateENG(), PublicVals.getGlobalSmpelRate());

        // resampling off: the options hide and the hint says so
        screen.tapEntry(R.id.ResampleHint);
        dialog = (android.app.AlertDialog) screen.dialogWith(PublicVals.getString(R.string.VoiceSyncDialog_sync));
        root = dialog.getWindow().getDecorView();
        screen.tap(SettingsScreen.find(root, PublicVals.getString(R.string.VoiceSyncDialog_sync)));
        assertFalse(SettingsScreen.first(root, Slider.class, x -> true).isShown());
        dialog.onBackPressed();
        screen.idle();
        assertEquals(PublicVals.getString(R.string.PublicVals_resample_off), screen.text(R.id.ResampleHint));
        assertEquals(22050, PublicVals.getGlobalSmpelRate());
    }

    @Test
    public void secondEngineChoiceSpeedAndTest() {
        SettingsScreen screen = new SettingsScreen();
        screen.tapEntry(R.string.strAnother_language_TTS_engine);
        android.app.AlertDialog dialog = (android.app.AlertDialog) screen.dialogWith(PublicVals.getString(R.string.TTSSelectionDialog_save));
        View root = dialog.getWindow().getDecorView();
        screen.tap(SettingsScreen.first(root, RadioButton.class, r -> r.getText().toString().startsWith("English (espeak-ng)")));
        assertTrue(screen.spokenWithin(10_000).contains("You have selected English (espeak-ng)"));

        Slider speed = SettingsScreen.first(root, Slider.class, x -> true);
        SettingsScreen.press(speed, KeyEvent.KEYCODE_PLUS, 5);
        screen.tap(SettingsScreen.find(root, PublicVals.getString(R.string.TTSSelectionDialog_test)));
        assertTrue(screen.spokenWithin(10_000).contains("Hello. This is a test. How is the voice quality?"));
        screen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("host.english.tts", PublicVals.getSettings().getSecondaryTTs());
        assertEquals(1.5f, TTSSelectionDialog.PreferencesHelper.getFloat(screen.app, "tts_speed_host.english.tts", 0f), 0.001f);
        // reopened, the saved engine is checked and its speed loaded
        screen.tapEntry(R.string.strAnother_language_TTS_engine);
        root = screen.dialogWith(PublicVals.getString(R.string.TTSSelectionDialog_save)).getWindow().getDecorView();
        assertTrue(SettingsScreen.first(root, RadioButton.class, r -> r.getText().toString().startsWith("English (espeak-ng)")).isChecked());
        assertEquals(1.5f, SettingsScreen.first(root, Slider.class, x -> true).getValue(), 0.001f);
    }
}
