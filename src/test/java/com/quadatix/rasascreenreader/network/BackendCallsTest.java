/*
 * Checks the backend-backed features reached from the settings drawer and the assistant. It sends
 * feedback, runs the update that installs the vocabulary file, posts server notifications, answers
 * location questions and uploads the user dictionary. Each test starts the screen through
 * BackendScreen, acts through taps, voice command text or a started activity, then waits for the
 * spoken phrase. Finally it checks what the backend stored under backendState or what the app
 * wrote locally.
 */
package com.quadatix.rasascreenreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Views;
import com.quadatix.rasascreenreader.assistant.ProcessCommands;
import com.quadatix.rasascreenreader.dialogs.UserDictionaryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Feedback, version and vocabulary update, server notifications, location, dictionary upload. */
public class BackendCallsTest extends BackendScreen {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void feedbackFromTheDrawerIsStored() throws Exception {
        openSettings();
        tap(str(R.string.strFeedback_and_comments));
        EditText text = Views.first(topDialog().getWindow().getDecorView(), EditText.class);
        // Text shorter than the minimum is refused before sending and only the length error is
        // spoken.
        text.setText("کوتاه");
        tap(str(R.string.FeedbackDialog_send));
        awaitSpoken(str(R.string.FeedbackDialog_error_min_length));

        text.setText("صدای آوا در خواندن اعداد کند است.");
        tap(str(R.string.FeedbackDialog_send));
        awaitSpoken(str(R.string.ApiWrapper_feedback_sent));
        // feedback.jsonl must hold the longer text and not the refused one, so only the second
        // send reached the backend.
        String stored = Files.readString(backendState.resolve("feedback.jsonl"), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("صدای آوا در خواندن اعداد کند است."));
        assertFalse(stored, stored.contains("کوتاه"));
    }

    @Test
    public void updateReportsNewVersionAndInstallsVocabulary() throws Exception {
        openSettings();
        File vocabulary = new File(app.getFilesDir(), "Data/Vocabulary.txt");
        assertFalse(vocabulary.exists());
        // One tap reports the newer app version and then installs the vocabulary, which did not
        // exist before.
        tap(str(R.string.strUpdate));
        awaitSpoken(str(R.string.ApiWrapper_new_version_available));
        awaitSpoken(str(R.string.ApiWrapper_vocabulary_updated));
        // The installed file must match the backend's dataset copy character for character.
        assertEquals(Files.readString(new File("stubs/backend/data/dataset/Vocabulary.txt").toPath()),
                Files.readString(vocabulary.toPath()));
    }

    @Test
    public void serverNotificationsArePostedAfterStart() {
        // Without this grant the app could not post notifications after start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openSettings();
        idleFor(2000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notifications", () -> nm.getNotificationChannel("Rasa_vision_2") != null);
        // one channel per server notification; each one posted replaces the one before (id 1003)
        assertTrue(nm.getNotificationChannel("Rasa_vision_1") != null);
        // The notification on id 1003 is the last one posted, titled with the word for guide.
        Notification shown = shadowOf(nm).getNotification(null, 1003);
        assertEquals("راهنما", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void whereAmIIsAnsweredFromTheBackend() {
        // the voice command is refused at the licence gate; what stands behind it is run directly
        assertFalse(PublicVals.CheckLockExist());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.66);
        fix.setLongitude(51.67);
        fix.setTime(System.currentTimeMillis());
        // Wall-clock time and elapsed realtime are both set to now, so the fix is current on
        // either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);

        // The short question is expected to name the city alone.
        assertTrue(ProcessCommands.ProcessStr(app, "من کجام"));
        awaitSpoken("اصفهان");
        // The "exactly" form expects country, province and city in order.
        assertTrue(ProcessCommands.ProcessStr(app, "دقیقا کجام"));
        awaitSpoken("ایران، استان اصفهان، شهر اصفهان");
    }

    @Test
    public void userDictionaryIsUploaded() throws Exception {
        openSettings();
        idleFor(1000);
        // the dictionary kept from an earlier session
        Files.writeString(new File(PublicVals.getPathDatas(), "UserDic.txt").toPath(), "سلام;salAm;1\n");
        // The dictionary file is in place before the tap, so the activity reads one entry.
        tap(str(R.string.strDictionary));
        // The tap only starts an intent; the activity is built from that same intent so it gets
        // the same extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        UserDictionaryActivity dictionary = Robolectric.buildActivity(UserDictionaryActivity.class, started).setup().get();
        // the words are read on a worker thread; the user sends once the list shows them
        androidx.recyclerview.widget.RecyclerView list = dictionary.findViewById(R.id.UserDicrecyclerView);
        // Waiting for one item keeps the send from running before the worker thread has loaded the
        // list.
        await("the word list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertTrue(shadowOf(dictionary).clickMenuItem(R.id.menu_send_to_gata));
        awaitSpoken(str(R.string.UserDictionaryActivity_send_success));
        File[] uploaded = backendState.resolve("dictionaries").toFile().listFiles();
        // One upload lands as one file in the backend's dictionaries folder, and it must hold the
        // entry as written.
        assertEquals(1, uploaded.length);
        assertTrue(Files.readString(uploaded[0].toPath()).contains("سلام;salAm;1"));
    }
}
