/*
 * Drives the notification reader the way the system would, by calling its listener callbacks
 * directly with hand-built StatusBarNotifications, and checks which ones get spoken and with what
 * wording. setUp turns notification reading on and installs a package labelled "Chat" so the
 * spoken text can name it. post() builds one notification and delivers it to the reader
 * controller, which each test must create first. Expected lines take the shape prefix + app label
 * + ", " + title + ", " + text, and the second test walks through each rule that drops a
 * notification or changes that wording.
 */
package com.quadatix.rasascreenreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationReaderServiceTest {
    private Host host;
    private Setting s;
    /**
     * Set by each test; tearDown destroys it only when a test has built one.
     */
    private ServiceController<NotificationReaderService> reader;
    private String from;
    /**
     * Counter behind the short post(): ids run 1, 2, 3 and so on, so each such post is a new
     * notification and none reaches the fixed ids 70 and 20 used in the second test.
     */
    private int ids;

    @Before
    public void setUp() {
        host = new Host();
        s = PublicVals.getSettings();
        s.setReadNotifications(true);
        install("com.example.chat", "Chat");
        // Spoken prefix that starts every announced line except the untitled case.
        from = host.app.getString(R.string.NotificationReaderService_notification_from);
    }

    @After
    public void tearDown() {
        if (reader != null) reader.destroy();
        host.stop();
    }

    private void install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        // Registers the package with the shadow package manager so the reader can resolve its
        // label.
        shadowOf(host.app.getPackageManager()).installPackage(p);
    }

    private StatusBarNotification post(String pkg, int id, String title, String text, String ticker) {
        Notification.Builder b = new Notification.Builder(host.app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon);
        if (title != null) b.setContentTitle(title);
        if (text != null) b.setContentText(text);
        if (ticker != null) b.setTicker(ticker);
        // Same package for both package fields, the test process's uid and user, a null tag, and
        // the current time as post time.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, b.build(),
                Process.myUserHandle(), System.currentTimeMillis());
        // Calls the listener callback directly, so the reader controller must already exist.
        reader.get().onNotificationPosted(sbn);
        return sbn;
    }

    private StatusBarNotification post(String pkg, String title, String text) {
        return post(pkg, ++ids, title, text, null);
    }

    /** The next one comes after the 500 ms window. */
    private void later() {
        host.wall(510);
    }

    @Test
    public void hubStartsTheReaderAndANotificationIsSpoken() {
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        // The reader starts from the intent host reports for NotificationReaderService after
        // CoreService is created, so the start path under test is the hub starting the reader.
        reader = Robolectric.buildService(NotificationReaderService.class,
                host.nextStart(NotificationReaderService.class)).create().startCommand(0, 1);
        // Android binds the enabled listener
        reader.get().onListenerConnected();
        assertNotNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4001));

        post("com.example.chat", "Order", "Paid");
        assertEquals(Collections.singletonList(from + "Chat, Order, Paid"), host.heard());
        core.destroy();
    }

    @Test
    public void skipsDuplicatesAndWhatOtherReadersSay() {
        reader = Robolectric.buildService(NotificationReaderService.class).create();
        install("com.google.android.apps.messaging", "Messages");
        install("com.google.android.dialer", "Phone");
        s.setReadIncomingSMS(true);
        s.setReadIncomingCall(true);

        // The app's own package and the "android" package are both skipped.
        post(host.app.getPackageName(), "Own", "skipped");
        post("android", "System", "skipped");
        // These two are skipped while the SMS and call readers are on; the messaging package is
        // read again once the SMS setting is turned off below.
        post("com.google.android.apps.messaging", "SMS", "read by the SMS reader");
        post("com.google.android.dialer", "Call", "read by the call reader");
        StatusBarNotification first = post("com.example.chat", 70, "Order", "Paid", null);
        // A second notification within 500 ms of the first is dropped.
        post("com.example.chat", "Too soon", "within 500 ms");
        later();
        // Same id 70 while the first is still posted counts as an update and is not spoken; after
        // onNotificationRemoved the same id is spoken again, even with no pause since the dropped
        // update.
        post("com.example.chat", 70, "Order", "updated", null);
        reader.get().onNotificationRemoved(first);
        post("com.example.chat", 70, "Order", "again", null);
        later();
        s.setReadIncomingSMS(false);
        post("com.google.android.apps.messaging", "Ali", "hi");
        later();
        // An empty title falls back to the ticker, giving "Chat, Ticker, no title".
        post("com.example.chat", 20, "", "no title", "Ticker");
        later();
        // With no title and no ticker the line becomes the new-notification string + ", body
        // only", without the prefix or app label.
        post("com.example.chat", null, "body only");
        later();
        // With the master setting off nothing more is read.
        s.setReadNotifications(false);
        post("com.example.chat", "Off", "not read");

        assertEquals(Arrays.asList(
                from + "Chat, Order, Paid",
                from + "Chat, Order, again",
                from + "Messages, Ali, hi",
                from + "Chat, Ticker, no title",
                host.app.getString(R.string.NotificationReaderService_new_notification) + ", body only"), host.said());
    }
}
