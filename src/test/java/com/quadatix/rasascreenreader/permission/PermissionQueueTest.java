/*
 * Drives PermissionOrchestrator on a Robolectric AboutusActivity by playing the user's part. Each
 * request registers a callback that turns progress, per-feature results and the session summary
 * into strings in events, and each test compares that list exactly. The positive button on the
 * latest explanation dialog leads either to a runtime permission request, which answerRuntime
 * answers with a result it hands to the activity, or to a settings screen, after which the
 * activity is paused and resumed as if the user came back. Retry counts are read from the
 * orchestrator's shared preferences.
 */
package com.quadatix.rasascreenreader.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.quadatix.rasascreenreader.AboutusActivity;
import com.quadatix.rasascreenreader.PublicVals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The permission flow's queue: one feature at a time, in order, and how often a refused one is asked again. */
@RunWith(RobolectricTestRunner.class)
public class PermissionQueueTest {
    /**
     * The application Robolectric builds for each test; its shadow grants permissions and records
     * the activities started from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback events in arrival order; each assertion compares the whole sequence, so an extra or
     * reordered event fails the test.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<AboutusActivity> screen;

    @Before
    public void setUp() {
        // A static field survives between tests in the same sandbox, so it is cleared before the
        // screen is built.
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
        screen = Robolectric.buildActivity(AboutusActivity.class).setup();
    }

    @Test
    public void sessionAsksEachFeatureInTurnAndReportsAll() {
        // One session with three features: the runtime one is granted, and the two settings-based
        // ones are left off on return, so both end as OPTIONAL_DENIED.
        request(Feature.VOICE_ASSISTANT, Feature.ACCESSIBILITY_SERVICE, Feature.DRAW_OVER_OTHER_APPS);
        answerRuntime(true);
        continueToSettingsAndReturn(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        continueToSettingsAndReturn(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        // The summary line is sorted by feature name, so ACCESSIBILITY_SERVICE comes first and
        // VOICE_ASSISTANT last, whatever the request order.
        assertEquals(Arrays.asList(
                "asking VOICE_ASSISTANT 1/3", "VOICE_ASSISTANT GRANTED",
                "asking ACCESSIBILITY_SERVICE 2/3", "ACCESSIBILITY_SERVICE OPTIONAL_DENIED",
                "asking DRAW_OVER_OTHER_APPS 3/3", "DRAW_OVER_OTHER_APPS OPTIONAL_DENIED",
                "done ACCESSIBILITY_SERVICE=OPTIONAL_DENIED DRAW_OVER_OTHER_APPS=OPTIONAL_DENIED VOICE_ASSISTANT=GRANTED"),
                events);
    }

    @Test
    public void refusedOptionalFeatureIsAskedUpToItsLimitRequiredOneAlways() {
        // accessibility: three refusals, then it is no longer asked; a granted feature is never asked
        shadowOf(app).grantPermissions(PermissionRegistry.get(Feature.VOICE_ASSISTANT).runtimePermissions);
        // With the voice permissions already granted, each round asks only accessibility, and its
        // stored retry count goes 1, 2, 3.
        for (int i = 1; i <= 3; i++) {
            request(Feature.VOICE_ASSISTANT, Feature.ACCESSIBILITY_SERVICE);
            continueToSettingsAndReturn(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            assertEquals(i, prefs().getInt("retry_ACCESSIBILITY_SERVICE", 0));
        }
        // A total of 1 shows that the granted feature is not counted among those asked.
        assertEquals("asking ACCESSIBILITY_SERVICE 1/1", events.get(0));
        events.clear();
        // Kept so the next check can prove that a fourth request opens no new dialog once the
        // limit is reached.
        AlertDialog lastAsked = ShadowAlertDialog.getLatestAlertDialog();
        request(Feature.ACCESSIBILITY_SERVICE);
        assertEquals(Arrays.asList("done ACCESSIBILITY_SERVICE=OPTIONAL_SKIPPED"), events);
        assertEquals(lastAsked, ShadowAlertDialog.getLatestAlertDialog());

        // SMS reading is required: a refusal counts nothing and the next request asks again
        events.clear();
        request(Feature.SMS_READER);
        answerRuntime(false);
        assertEquals(Arrays.asList("asking SMS_READER 1/1", "SMS_READER DENIED_TEMPORARY", "done SMS_READER=DENIED_TEMPORARY"), events);
        // A refusal of the required feature writes no retry key, so nothing limits how often it is
        // asked.
        assertFalse(prefs().contains("retry_SMS_READER"));
        events.clear();
        request(Feature.SMS_READER);
        assertEquals(Arrays.asList("asking SMS_READER 1/1"), events);
    }

    // ---- the user's side ----

    private void request(Feature... features) {
        PermissionOrchestrator.getInstance().requestPermissions(screen.get(), features, new PermissionOrchestrator.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionOrchestrator.PermissionResult result) {
                // Logged as "FEATURE TYPE", for example "VOICE_ASSISTANT GRANTED".
                events.add(result.feature + " " + result.type);
            }

            @Override
            public void onProgress(Feature feature, int index, int total) {
                // index is zero-based and is printed one-based, so the first of three features
                // reads "1/3".
                events.add("asking " + feature + " " + (index + 1) + "/" + total);
            }

            @Override
            public void onSessionCompleted(Map<Feature, PermissionOrchestrator.PermissionResult> all) {
                StringBuilder s = new StringBuilder("done");
                // Sorting by enum name makes the line independent of the map's iteration order.
                all.entrySet().stream().sorted(Map.Entry.comparingByKey((a, b) -> a.name().compareTo(b.name())))
                        .forEach(e -> s.append(' ').append(e.getKey()).append('=').append(e.getValue().type));
                events.add(s.toString());
            }

            @Override
            public void onError(String error) {
                events.add("error " + error);
            }
        });
        // Runs the due main-looper tasks so the first explanation dialog is showing before the
        // caller taps it.
        idle();
    }

    /** Continue on the explanation, then the runtime dialog's answer. */
    private void answerRuntime(boolean grant) {
        tapContinue();
        // The request the orchestrator just made; every permission in it gets the same answer.
        ShadowActivity.PermissionsRequest req = shadowOf(screen.get()).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow's permission state is granted too, so a later permission check agrees with
        // the delivered result.
        if (grant) shadowOf(app).grantPermissions(req.requestedPermissions);
        screen.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle();
    }

    /** Continue on the explanation opens the settings screen; the user comes back without switching it on. */
    private void continueToSettingsAndReturn(String settingsAction) {
        tapContinue();
        // Taking the next started intent checks that Continue opened this settings screen; nothing
        // is switched on there.
        assertEquals(settingsAction, shadowOf(app).getNextStartedActivity().getAction());
        // Pause then resume stands in for leaving for the settings screen and coming back.
        screen.pause().resume();
        idle();
    }

    private void tapContinue() {
        // The most recently created alert dialog is taken to be the explanation that is showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void idle() {
        // Runs only the tasks already due; the looper's clock is not moved on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.content.SharedPreferences prefs() {
        // The orchestrator's preferences, where retry_<FEATURE> holds the refusal count of an
        // optional feature.
        return app.getSharedPreferences("PermissionOrchestratorPrefs", Context.MODE_PRIVATE);
    }
}
