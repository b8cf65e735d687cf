/*
 * Tests the Setting store returned by PublicVals.getSettings. It checks the defaults of a fresh
 * install, which values ReasetToDefault resets and which it keeps, and that a newly built Setting
 * reloads what was stored. It also checks that the account fields go to a separate private
 * SharedPreferences file when no AndroidKeyStore is present. Before each test the static
 * PublicVals.gSettings is set to null through reflection, so that getSettings does not hand back
 * an object bound to an earlier test's application.
 */
package com.quadatix.rasascreenreader.untils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the app's settings store: defaults, reset and where the account fields go. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * The application context, used here to open the SharedPreferences files directly and to check
     * the secure-storage calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        // the settings object outlives the application of an earlier test in this sandbox
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
    }

    @Test
    public void defaultsAndResetKeepAccountLanguageAndSecondEngine() {
        Setting s = PublicVals.getSettings();
        assertTrue(s.getWelcomeMessage());
        assertEquals(1, s.getTTS_Speed());
        assertEquals(50f, s.getVolume(), 0f);
        assertEquals(0, s.getSpeakerID());
        assertEquals("fa", s.getLocale());
        assertEquals(3, s.getPunctuationState());
        assertEquals(2, s.getReadIncomingCallCount());
        assertEquals(5, s.getReadIncomingCallInterval());
        assertFalse(s.getVoiceAssistant());
        assertEquals("بله", s.getgPasokhDastyar());
        // keys never stored read as on
        assertTrue(s.isChSayLocation());
        assertTrue(s.isChSayPhoto());

        s.setTTS_Speed(7);
        s.setSpeakerID(2);
        s.setVolume(80f);
        // 0b111 is 7, the three lowest bits set; after the reset the test expects 0.
        s.setSilentHours(0b111);
        s.setReadNumberState(2);
        s.setReadIncomingSMS_First_Message("x");
        // The engine name is given with spaces around it and is expected back trimmed, as
        // "host.english.tts".
        s.setSecondaryTTs(" host.english.tts ");
        s.setUserID("u1");
        s.setLocale("en");
        // The reset is expected to restore speed 1, speaker 0, volume 50, no silent hours and the
        // SMS prefix from R.string.Setting_sms_from. The locale, the secondary engine and the user
        // id keep their values.
        s.ReasetToDefault();

        assertEquals(1, s.getTTS_Speed());
        assertEquals(0, s.getSpeakerID());
        assertEquals(50f, s.getVolume(), 0f);
        assertEquals(0, s.getSilentHours());
        // Before the reset, photo reading read as on only because its key was never stored. After
        // the reset it reads false, while location reading still reads true.
        assertFalse(s.isChSayPhoto());
        assertTrue(s.isChSayLocation());
        // After the reset the assistant's answer is expected as "بله؟", with a question mark,
        // which is not the same as the fresh default "بله" checked above.
        assertEquals("بله؟", s.getgPasokhDastyar());
        assertEquals(PublicVals.getString(R.string.Setting_sms_from), s.getReadIncomingSMS_First_Message());
        assertEquals("en", s.getLocale());
        assertEquals("host.english.tts", s.getSecondaryTTs());
        assertEquals("u1", s.getUserID());

        // the next start reads what was stored, the number mode included
        s.setReadNumberState(1);
        // The in-memory number mode is set to rnContext so that the next assertion can show that
        // constructing a Setting loads the stored mode: stored state 1 is expected to come back as
        // rnPersian.
        LanguageUtils.setReadNumber(LanguageUtils.ReadNumber.rnContext);
        Setting again = new Setting();
        assertEquals(1, again.getTTS_Speed());
        assertFalse(again.isChSayPhoto());
        assertEquals("en", again.getLocale());
        assertEquals("u1", again.getUserID());
        assertEquals(LanguageUtils.ReadNumber.rnPersian, LanguageUtils.getReadNumber());
    }

    @Test
    public void accountFieldsFallBackToPrivateStoreWithoutKeystore() {
        // this host has no AndroidKeyStore, as some devices
        assertFalse(Setting.isSecureStorageReady(app));
        // prepareSecureStorage is expected to return normally even though no keystore is present.
        Setting.prepareSecureStorage(app);

        Setting s = PublicVals.getSettings();
        // " 42 " is expected to be stored as "42"; the three account fields land in
        // gata_rasa_secure_fallback under the keys UserID, UserExist and UserDaysLeft, and never
        // in gata_rasa_setting.
        s.setUserID(" 42 ");
        s.setUserExist(true);
        s.setUserDaysLeft(5);

        SharedPreferences fallback = app.getSharedPreferences("gata_rasa_secure_fallback", Context.MODE_PRIVATE);
        assertEquals("42", fallback.getString("UserID", null));
        assertTrue(fallback.getBoolean("UserExist", false));
        assertEquals(5, fallback.getInt("UserDaysLeft", 0));
        assertFalse(app.getSharedPreferences("gata_rasa_setting", Context.MODE_PRIVATE).contains("UserID"));

        // A new Setting has to read the account fields back from the fallback file.
        Setting again = new Setting();
        assertEquals("42", again.getUserID());
        assertTrue(again.getUserExist());
        assertEquals(5, again.getUserDaysLeft());
    }
}
