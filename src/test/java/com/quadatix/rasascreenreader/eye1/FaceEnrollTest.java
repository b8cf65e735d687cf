/*
 * Covers face enrolment from a chosen photo and its effect on the eye screen. pickFace types the
 * name, answers the photo picker with a crop of the test picture and returns the confirmation
 * dialog the app raises; each test then accepts or cancels it. Registration runs on the activity's
 * worker executor and its result shows in tvFaceStatus, is spoken and is saved to
 * bin/eye/known_faces.json under the app's files directory. The eye screen reads the same file, so
 * a registered face is named in the next description. The tests also cover an enrolment that
 * finishes after its screen closes, a store with an unreadable entry, and two screens editing the
 * store at once.
 */
package com.quadatix.rasascreenreader.eye1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.eye1.face.FaceEnrollActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import standin.camera.CameraStandIn;

/** Face enrolment from a picked photo, and the eye screen naming that person afterwards. */
@RunWith(RobolectricTestRunner.class)
public class FaceEnrollTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // EyeHost.prepare runs before each test to copy the models, grant the permissions and
        // clear earlier speech.
        EyeHost.prepare(app);
    }

    @Test
    public void enrolledFaceIsNamedOnTheEyeScreen() throws Exception {
        ActivityController<FaceEnrollActivity> enroll = Robolectric.buildActivity(FaceEnrollActivity.class).setup();
        TextView status = enroll.get().findViewById(R.id.tvFaceStatus);
        pickFace(enroll.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected status is the registered message with the name and the Persian word for
        // "one", read as one face saved.
        String registered = PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceRegistered, "علی", "یک");
        // Registration runs on a worker thread, so the status is polled for up to 30 seconds.
        EyeHost.until(() -> status.getText().toString().startsWith(registered), 30_000);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(registered));
        // The status text is also spoken.
        assertTrue(EyeHost.says(status.getText().toString(), 5_000));
        assertEquals(1, ((ListView) enroll.get().findViewById(R.id.lvKnownPeople)).getAdapter().getCount());
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "bin/eye/known_faces.json").toPath()),
                StandardCharsets.UTF_8);
        // The store is a JSON array of objects with a name and a list of embedding arrays.
        assertTrue(saved.startsWith("[{\"name\":\"علی\",\"embeddings\":[["));
        enroll.pause().stop().destroy();

        CameraStandIn.show(EyeHost.picture("two-people-chair.png"), EyeHost.TWO_PEOPLE_CHAIR);
        ActivityController<OCRActivity> eye = Robolectric.buildActivity(OCRActivity.class).setup();
        String shown = EyeHost.shownWithin(eye.get().findViewById(R.id.tvResult), 60_000);
        // After enrolment, the closest person in the description is named "علی" instead of being
        // described by gender and age.
        assertTrue(shown, shown.startsWith("دو نفر کاملاً سمت چپ، نزدیک‌ترین آنها علی"));
        eye.pause().stop().destroy();
    }

    @Test
    public void cancelledEnrolmentLeavesTheScreenDrawable() throws Exception {
        ActivityController<FaceEnrollActivity> enroll = Robolectric.buildActivity(FaceEnrollActivity.class).setup();
        // The negative button cancels the registration, and the status shows the cancelled
        // message.
        pickFace(enroll.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EyeHost.idle();
        assertEquals(PublicVals.getString(R.string.Str_FaceEnrollActivity_RegistrationCancelled),
                ((TextView) enroll.get().findViewById(R.id.tvFaceStatus)).getText().toString());
        // the screen's next frame draws without the cancelled (recycled) photo
        View screen = enroll.get().getWindow().getDecorView();
        // Drawing the whole window into a bitmap the size of the window fails if a view still
        // holds the photo after it was recycled.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        enroll.pause().stop().destroy();
    }

    @Test
    public void closingTheScreenWhileRegisteringKeepsTheFace() throws Exception {
        ActivityController<FaceEnrollActivity> enroll = Robolectric.buildActivity(FaceEnrollActivity.class).setup();
        AlertDialog question = pickFace(enroll.get());
        // the screen's worker is held, so the registration ends only after the screen has closed
        Field field = FaceEnrollActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(enroll.get());
        CountDownLatch held = new CountDownLatch(1);
        // This blocking task occupies the worker, so the registration queued by the positive
        // button cannot start until the latch is released.
        worker.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EyeHost.idle();
        // The screen is destroyed while the registration is still queued behind the blocking task.
        enroll.pause().stop().destroy();
        held.countDown();
        // awaitTermination returns true only after shutdown has been requested and every task has
        // finished, so destroying the screen must have shut the worker down without dropping the
        // queued registration.
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        EyeHost.idle();
        File saved = new File(app.getFilesDir(), "bin/eye/known_faces.json");
        // The face registered after the screen closed is still written to the store.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("[{\"name\":\"علی\""));
    }

    @Test
    public void facesOutlastAMalformedEntryAndADeleteOnAnotherScreen() throws Exception {
        File store = new File(app.getFilesDir(), "bin/eye/known_faces.json");
        store.getParentFile().mkdirs();
        // Three entries are written; the middle one has a string where the embeddings array
        // belongs.
        Files.write(store.toPath(), ("[{\"name\":\"سارا\",\"embeddings\":[[1,0]]},{\"name\":\"بد\",\"embeddings\":\"x\"},"
                + "{\"name\":\"رضا\",\"embeddings\":[[0,1]]}]").getBytes(StandardCharsets.UTF_8));
        ActivityController<FaceEnrollActivity> first = Robolectric.buildActivity(FaceEnrollActivity.class).setup();
        ListView people = first.get().findViewById(R.id.lvKnownPeople);
        // The list adapter appears once the store has been loaded in the background.
        EyeHost.until(() -> people.getAdapter() != null, 30_000);
        // only the unreadable entry is missing
        assertEquals(2, people.getAdapter().getCount());

        // a face registered on a second screen stays when the first one deletes somebody
        ActivityController<FaceEnrollActivity> second = Robolectric.buildActivity(FaceEnrollActivity.class).setup();
        TextView registered = second.get().findViewById(R.id.tvFaceStatus);
        pickFace(second.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String once = PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceRegistered, "علی", "یک");
        EyeHost.until(() -> registered.getText().toString().startsWith(once), 30_000);
        // Row 0 is the first readable entry, "سارا"; clicking it asks to delete her, and the
        // positive button confirms.
        people.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView deleted = first.get().findViewById(R.id.tvFaceStatus);
        String gone = PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceDeleted, "سارا");
        EyeHost.until(() -> deleted.getText().toString().equals(gone), 30_000);
        String saved = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        // The first screen loaded its list before "علی" was added, yet after its delete the file
        // keeps "علی" and "رضا" and drops only "سارا".
        assertTrue(saved, saved.contains("\"رضا\"") && saved.contains("\"علی\"") && !saved.contains("سارا"));
        second.pause().stop().destroy();
        first.pause().stop().destroy();
    }

    /** The user names the face and picks a photo of it; returns the app's question to register it. */
    private AlertDialog pickFace(FaceEnrollActivity enroll) throws Exception {
        ((EditText) enroll.findViewById(R.id.etFaceName)).setText("علی");
        enroll.findViewById(R.id.btnPickPhoto).performClick();
        ShadowActivity screen = shadowOf(enroll);
        // Clicking the pick button starts an activity for a result; that request is captured so a
        // result can be sent back to it.
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        // The picked photo: the left man's face, close up.
        File photo = new File(app.getCacheDir(), "ali.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap picture = BitmapFactory.decodeFile(EyeHost.picture("two-people-chair.png").getPath());
            // The left man's face is a 120×120 crop starting at x 30, y 55, saved as a PNG in the
            // cache directory.
            Bitmap.createBitmap(picture, 30, 55, 120, 120).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo is returned as a file URI with RESULT_OK, as a picker would return it.
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The face found, the app asks to register it under the name.
        EyeHost.until(() -> ShadowDialog.getLatestDialog() != null, 30_000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
