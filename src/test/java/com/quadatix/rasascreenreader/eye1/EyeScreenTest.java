/*
 * Checks the eye screen end to end: opened from the settings drawer, it describes a test picture
 * shown through CameraStandIn, reports picture quality with tones, controls the torch and opens
 * its settings dialog. setUp calls EyeHost.prepare before each test to copy the models, grant the
 * camera permissions, install CameraStandIn and drop earlier speech. Waits run the main looper for
 * real time through EyeHost.until or shownWithin, so the camera and detector threads can deliver
 * results. Each test destroys the activity it built.
 */
package com.quadatix.rasascreenreader.eye1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Views;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.eye1.face.FaceEnrollActivity;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;

import standin.camera.CameraStandIn;

/** The eye screen, opened from the settings drawer: what the camera sees, described and spoken. */
@RunWith(RobolectricTestRunner.class)
public class EyeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so each starts with the models copied, the permissions granted
        // and no leftover speech.
        EyeHost.prepare(app);
    }

    @Test
    public void describesTwoPeopleAndAChairWithDirections() throws Exception {
        // The picture is shown together with the TWO_PEOPLE_CHAIR description, which tells
        // CameraStandIn what the frame contains.
        CameraStandIn.show(EyeHost.picture("two-people-chair.png"), EyeHost.TWO_PEOPLE_CHAIR);
        TtsSettingsActivity settings = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
        Views.withText(settings.getWindow().getDecorView(), app.getString(R.string.strRasaEye)).performClick();
        // Clicking the drawer item is only checked to start OCRActivity; that intent is then used
        // to build the activity by hand.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(OCRActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<OCRActivity> eye = Robolectric.buildActivity(OCRActivity.class, opened).setup();
        // Detection runs off the main thread, so the result is awaited for up to 60 seconds of
        // real time.
        String shown = EyeHost.shownWithin(eye.get().findViewById(R.id.tvResult), 60_000);
        // The left man is described (count, where, his face), then the chair on the right.
        assertEquals("دو نفر کاملاً سمت چپ، نزدیک‌ترین آنها یک نفر آقا حدوداً سی ساله با لباس سیاه.\n"
                + "یک صندلی دور سمت راست.", shown);
        // The count label gives 2 for the two people found.
        assertEquals("تعداد: 2", ((TextView) eye.get().findViewById(R.id.tvConfidence)).getText().toString());
        // The exact text shown must also be spoken within 5 seconds.
        assertTrue(EyeHost.says(shown, 5_000));
        eye.pause().stop().destroy();
    }

    @Test
    public void beepsWhenThePictureQualityChanges() throws Exception {
        // A 64×48 frame filled with one dark grey value gives a picture that is too dark.
        int[] dark = new int[64 * 48];
        Arrays.fill(dark, 0xFF101010);
        CameraStandIn.show(dark, 64, 48, "");
        ActivityController<OCRActivity> eye = Robolectric.buildActivity(OCRActivity.class).setup();
        // The first tone marks the dark frame; the clear picture is shown only after it has
        // played, so the two tones come in a known order.
        EyeHost.until(() -> ShadowToneGenerator.getPlayedTones().size() == 1, 30_000);
        CameraStandIn.show(EyeHost.picture("two-people-chair.png"), "");
        EyeHost.until(() -> ShadowToneGenerator.getPlayedTones().size() == 2, 30_000);
        // too dark: a long low tone; then a clear picture: a short beep
        assertEquals("[55, " + ToneGenerator.TONE_PROP_BEEP + "]", Arrays.toString(
                ShadowToneGenerator.getPlayedTones().stream().mapToInt(ShadowToneGenerator.Tone::type).toArray()));
        eye.pause().stop().destroy();
    }

    @Test
    public void torchTurnsOnAfterSwitchingCameras() throws Exception {
        ActivityController<OCRActivity> eye = Robolectric.buildActivity(OCRActivity.class).setup();
        EyeHost.cameraBound();
        // The torch is switched on before the cameras are swapped.
        eye.get().OCRActivity_onClickbtnToggleFlash(null);
        // to the front camera and back: each rebind turns the torch off
        eye.get().findViewById(R.id.btnToggleCamera).performClick();
        EyeHost.idle();
        eye.get().findViewById(R.id.btnToggleCamera).performClick();
        EyeHost.idle();
        // After the two switches the torch is off again, so this toggle must light it rather than
        // act on the earlier on state.
        eye.get().OCRActivity_onClickbtnToggleFlash(null);
        assertTrue(CameraStandIn.isTorchOn());
        eye.pause().stop().destroy();
    }

    @Test
    public void torchAndSettingsDialog() throws Exception {
        ActivityController<OCRActivity> eye = Robolectric.buildActivity(OCRActivity.class).setup();
        EyeHost.cameraBound();
        eye.get().OCRActivity_onClickbtnToggleFlash(null);
        assertTrue(CameraStandIn.isTorchOn());
        eye.get().OCRActivity_onClickbtnToggleFlash(null);
        assertFalse(CameraStandIn.isTorchOn());

        // Opens the eye settings dialog, whose switch starts out matching EyeSettings.
        eye.get().OCRActivity_onClickbtnSettings(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CompoundButton genderAge = dialog.findViewById(R.id.swEyeGenderAge);
        boolean was = EyeSettings.isGenderAgeEnabled();
        assertEquals(was, genderAge.isChecked());
        genderAge.performClick();
        assertEquals(!was, EyeSettings.isGenderAgeEnabled());
        // The second click puts the gender-and-age setting back to its starting value.
        genderAge.performClick();

        dialog.findViewById(R.id.btnEyeFaceEnroll).performClick();
        assertEquals(FaceEnrollActivity.class.getName(),
                shadowOf(eye.get()).getNextStartedActivity().getComponent().getClassName());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes once the looper has run after the positive button.
        EyeHost.idle();
        assertFalse(dialog.isShowing());
        eye.pause().stop().destroy();
    }
}
