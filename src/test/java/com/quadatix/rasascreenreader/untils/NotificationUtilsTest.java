/*
 * Checks that asking the backend for notifications through ApiWrapper.CheckNotification ends with
 * a notification under id 1003 that has the expected title and big text, sits on the
 * high-importance channel "Rasa_vision_2", and opens FirstpageActivity when tapped. Each test
 * starts a BackendStub with a fresh temporary state folder and points the app at it with the
 * rasa.backend.origin system property. The reply is handled off the main thread, so the test polls
 * the shadow notification manager and idles the main looper between tries. tearDown clears the
 * property and then stops the stub and the host.
 */
package com.quadatix.rasascreenreader.untils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.network.ApiWrapper;
import com.quadatix.rasascreenreader.services.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private Host host;
    private BackendStub backend;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // This overload reads the stub's fixed data from stubs/backend/data relative to the
        // working directory, so the test depends on being run from the project root; the temporary
        // folder keeps stored users and feedback apart from other runs.
        backend = BackendStub.start(Files.createTempDirectory("backend"));
        System.setProperty("rasa.backend.origin", backend.baseUrl());
        // The shadow of the application's notification manager lets the test look up posted
        // notifications by id.
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a later test from being handed the port of this test's
        // stopped server.
        System.clearProperty("rasa.backend.origin");
        backend.stop();
        host.stop();
    }

    /** Waits for the backend's answer (it arrives on the HTTP client's thread). */
    private Notification serverNotification() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s in all. Each round idles the main looper so that
        // work posted to it from the client thread can run. If nothing arrives, the method returns
        // null, which the caller's assertNotNull reports.
        for (int i = 0; i < 100 && notifications.getNotification(1003) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return notifications.getNotification(1003);
    }

    @Test
    public void serverNotificationIsPostedAndOpensTheApp() throws Exception {
        // The runtime permission is granted first, because the test expects a posted notification
        // from this call.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ApiWrapper.CheckNotification(host.app);
        Notification n = serverNotification();
        assertNotNull(n);
        // each one of the server's list is posted under the same id: the last stays
        assertEquals("راهنما", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("برای شنیدن راهنمای برنامه، صفحهٔ راهنما را از منو باز کنید.",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // getNotificationChannel gives null for an unknown channel id, so this line also needs the
        // channel to have been created by the time the notification is posted.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Rasa_vision_2").getImportance());
        // The content intent is a PendingIntent; its shadow keeps the Intent it wraps, and the
        // test checks that Intent's target component.
        assertEquals(FirstpageActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
