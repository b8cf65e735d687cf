/*
 * Runs the spoken photo command end to end. Camera permission is granted, HostCamera is installed
 * on the application and CameraStandIn is handed a test picture. The setting that announces a
 * saved photo is switched on before ProcessCommands.ProcessStr gets the command text. The test
 * then waits for the saved-photo phrase and inspects the JPEG written under the external Pictures
 * folder.
 */
package com.quadatix.rasascreenreader.eye1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.assistant.ProcessCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.HostCamera;
import standin.camera.CameraStandIn;

/**
 * The voice command "take a photo" behind the assistant's licence check (which refuses every
 * command here; the assistant's tests show that): the still camera's picture lands in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void photoCommandSavesThePictureInTheGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostCamera.install(app);
        CameraStandIn.show(EyeHost.picture("two-people-chair.png"), "");
        // Without this setting no confirmation phrase would be spoken, and the wait below would
        // run out.
        PublicVals.getSettings().setChSayPhoto(true);

        assertTrue(ProcessCommands.ProcessStr(app, "عکس بگیر"));
        // The spoken confirmation marks the end of saving, so the folder is listed only after it;
        // 10_000 bounds how long EyeHost.says keeps waiting.
        assertTrue(EyeHost.says(PublicVals.getString(R.string.ProcessCommands_photo_saved), 10_000));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/RasaAssistant").listFiles();
        // Exactly one file is allowed, so a second save or a leftover picture in the folder fails
        // the test.
        assertEquals(1, saved.length);
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved photo has to decode to 640 by 480 pixels.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }
}
