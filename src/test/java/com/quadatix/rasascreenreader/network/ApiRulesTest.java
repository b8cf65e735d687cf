/*
 * Checks the rules in ApiManager and LicenseManager that the backend calls depend on. call sends
 * one request through ApiManager and turns its callback into a string, "ok " plus the reply or
 * "error " plus the message. The queued and blocking paths are compared on a missing route and on
 * a small HttpServer that sends odd replies. The offline test switches the default network off and
 * expects login to fail politely with nothing sent. The licence test fills Setting fields and
 * reads back the decrypted licence file that writeLicenseForLib produces.
 */
package com.quadatix.rasascreenreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.LicenseManager;
import com.quadatix.rasascreenreader.untils.Setting;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;

/** The rules the backend jobs rest on: replies and their errors, going offline, the licence file. */
public class ApiRulesTest extends BackendScreen {

    /** What ApiManager hands its callback for one call: "ok " + reply or "error " + message. */
    private String call(String endpoint, boolean queued) {
        // Stays null until a callback fires, so await can tell when the call is done.
        String[] got = {null};
        ApiManager.call(0, endpoint, new JsonObject(), new HashMap<>(), new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                got[0] = "ok " + result;
            }

            @Override
            public void onError(String message) {
                got[0] = "error " + message;
            }
        }, queued);
        // await waits for either callback; the endpoint name labels the wait if it times out.
        await(endpoint, () -> got[0] != null);
        return got[0];
    }

    @Test
    public void repliesAreDecodedAndErrorsReported() throws Exception {
        // an error reply's whole body is decoded into the message
        String queued = call("Subscription/nosuch", true);
        // On the queued path the message is the server-error text, the status, " - " and the
        // decoded body, which still carries the backend's Persian not-found message.
        assertTrue(queued, queued.startsWith("error " + str(R.string.ApiManager_server_error) + "404 - {\"success\":false"));
        assertTrue(queued, queued.contains("مسیر پیدا نشد"));
        String blocking = call("Subscription/nosuch", false);
        // The blocking path joins status and body with no separator.
        assertTrue(blocking, blocking.startsWith("error " + str(R.string.ApiManager_server_error) + "404{\"success\":false"));

        // a server answering 200 without the encoded "data", or with it empty, or 204 with no body
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, which is read back below for the backend
        // origin.
        odd.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("none")) {
                // For paths ending in none: status 204 with length -1, which HttpServer sends with
                // no body.
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
            // For paths ending in blank the reply has an empty data field; for any other path it
            // has no data field at all.
            byte[] body = (ex.getRequestURI().getPath().endsWith("blank") ? "{\"data\":\"\"}" : "{\"success\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        odd.start();
        try {
            // Setting this property sends ApiManager's calls to the local server instead of the
            // backend.
            System.setProperty(ApiManager.BACKEND_ORIGIN_PROPERTY, "http://127.0.0.1:" + odd.getAddress().getPort());
            // A 200 reply with no data field gives a parse error on the queued path but a
            // connection error on the blocking path.
            assertTrue(call("bare", true).startsWith("error " + str(R.string.ApiManager_parse_error)));
            assertTrue(call("bare", false).startsWith("error " + str(R.string.ApiManager_connection_error)));
            // An empty data field gives the same empty-response error on both paths.
            assertEquals("error " + str(R.string.ApiManager_empty_response), call("blank", true));
            assertEquals("error " + str(R.string.ApiManager_empty_response), call("blank", false));
            // 204 counts as a server error; only the queued path appends " - " with its empty
            // body.
            assertEquals("error " + str(R.string.ApiManager_server_error) + "204 - ", call("none", true));
            assertEquals("error " + str(R.string.ApiManager_server_error) + "204", call("none", false));
        } finally {
            // Stopped with no delay so the port is released even when an assertion fails.
            odd.stop(0);
        }
    }

    @Test
    public void offlineNothingIsSentAndLoginStaysUsable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric now reports no active network, and every check below runs offline.
        shadowOf(cm).setDefaultNetworkActive(false);
        openSettings();
        idleFor(1000);
        // The subscription label ends with the offline word instead of a state.
        assertTrue(screen.lblStateEshterak.getText().toString().endsWith(str(R.string.TtsSettingsActivity_offline)));

        tap(str(R.string.SelectLoginOrRegister_login));
        Dialog login = topDialog();
        ((EditText) login.findViewById(R.id.edtUsername)).setText("ali_test");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        awaitSpoken(str(R.string.ApiManager_internet_error));
        // The login button stays enabled after the internet error, so the user can try again once
        // online.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

        String[] got = {null};
        ApiManager.call(0, "Subscription/appversion", new JsonObject(), new HashMap<>(), new ApiCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                got[0] = "ok";
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }, false);
        // While offline a blocking call neither sends anything nor fires either callback, so got
        // stays null after a second of idling.
        idleFor(1000);
        assertNull(got[0]);
    }

    @Test
    public void licenceFieldsBecomeTimestamps() throws Exception {
        Setting s = PublicVals.getSettings();
        s.setUserExist(true);
        s.setUserSessionToken("token");
        s.setUserID("sara_test");
        // The start uses a space between date and time and the end uses T; both are expected to
        // parse.
        s.setUserStartLicenseDate("2024-03-20 08:30:00");
        s.setUserEndLicenseDate("2024-04-19T08:30:00");
        s.setUserDaysLeft(30);
        LicenseManager.writeLicenseForLib(RuntimeEnvironment.getApplication());
        // Expected values are epoch seconds in the system's default time zone, matching how the
        // fields are converted.
        long start = LocalDateTime.of(2024, 3, 20, 8, 30).atZone(ZoneId.systemDefault()).toEpochSecond();
        long end = LocalDateTime.of(2024, 4, 19, 8, 30).atZone(ZoneId.systemDefault()).toEpochSecond();
        // The fields are device ID, app key, user ID, start, end and days left.
        assertEquals(PublicVals.getDeviceID() + ";YOUR_APP_KEY;sara_test;" + start + ";" + end + ";30", licence());
        // a licence file the app writes itself opens nothing
        assertFalse(PublicVals.CheckLockExist());

        // a date only, and an unreadable one (0)
        s.setUserStartLicenseDate("2024-03-20");
        // A day-first slash date cannot be read and becomes 0; a date alone becomes that day's
        // midnight.
        s.setUserEndLicenseDate("19/04/2024");
        LicenseManager.writeLicenseForLib(RuntimeEnvironment.getApplication());
        long day = LocalDateTime.of(2024, 3, 20, 0, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertTrue(licence(), licence().endsWith(";sara_test;" + day + ";0;30"));

        // without a session the file is emptied
        s.setUserSessionToken("");
        LicenseManager.writeLicenseForLib(RuntimeEnvironment.getApplication());
        // With an empty session token the decrypted content is an empty string and the lock stays
        // closed.
        assertEquals("", licence());
        assertFalse(PublicVals.CheckLockExist());
    }

    private static String licence() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Data/3FD7AB84.DDL");
        return SecurityUtils.decryptData(Files.readString(f.toPath()));
    }
}
