/*
 * Drives the app's splash and settings screens under Robolectric as a user would, and checks what
 * reaches storage, the files directory, started intents and the host's recorded speech. Each test
 * starts a backend stub, points the API origin at it through a system property and clears the
 * static settings so they load again. Views are tapped by id or by shown text, and each tap ends
 * in idle(), which runs the main looper and lets AppServices start services the app asked for.
 * openSettings() waits three seconds of looper time and closes the account chooser before a test
 * touches the screen.
 */
package com.quadatix.rasascreenreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.slider.Slider;
import com.quadatix.rasascreenreader.assistant.VoiceEnrollmentActivity;
import com.quadatix.rasascreenreader.network.ApiManager;
import com.quadatix.rasascreenreader.untils.CopyAssets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;
import host.HostTextToSpeech;

/** The app's start and its settings screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Robolectric's application for the current test; its files dir, assets, system services and
     * shadow's record of started activities are what the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One AppServices for the whole test, so every idle() follows the app with the same instance.
     */
    private final AppServices services = new AppServices();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // The stub keeps its data in a new temporary directory, so nothing one test stores is seen
        // by the next.
        backend = BackendStub.start(Files.createTempDirectory("backend"));
        // Sends the app's backend calls to the stub; tearDown clears the property again.
        System.setProperty(ApiManager.BACKEND_ORIGIN_PROPERTY, backend.baseUrl());
        // the settings object outlives the application of an earlier test in this sandbox
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
        // Drains speech recorded before this test, so later reads hold only what this test caused.
        HostTextToSpeech.takeSpoken();
    }

    @After
    public void tearDown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        System.clearProperty(ApiManager.BACKEND_ORIGIN_PROPERTY);
        backend.stop();
    }

    @Test
    public void startCopiesEngineFilesAndReachesSettingsScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FirstpageActivity splash = Robolectric.buildActivity(FirstpageActivity.class, launch).setup().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All three notification channels must exist once setup() returns, whether or not the copy
        // has finished.
        assertNotNull(nm.getNotificationChannel("core_service_channel"));
        assertNotNull(nm.getNotificationChannel("voice_commands"));
        assertNotNull(nm.getNotificationChannel("general_notifications"));

        // the copy runs on its own thread; the splash waits for it, then opens the settings screen
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Polls the copy flag every 5 ms, idling the main looper each time so work the copy thread
        // posts back runs; the 20 second cap turns a stuck copy into a failed assertion below
        // instead of a hang.
        while (CopyAssets.isCopying() && System.nanoTime() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A top-level asset and one in a subfolder must both land non-empty under files/bin;
        // File.length() is 0 for a missing file.
        assertTrue(new File(app.getFilesDir(), "bin/README").length() > 0);
        assertTrue(new File(app.getFilesDir(), "bin/eye/124E9.GTA").length() > 0);

        // Advances the looper clock two seconds so a delayed start of the next screen has come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(TtsSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(BuildConfig.VERSION_NAME, PublicVals.getSettings().getApplicationVersion());
        assertFalse(PublicVals.getSettings().getFirstInstallRun());
    }

    @Test
    public void aStartAfterAnInterruptedCopyCopiesTheEngineFilesItLeftOut() throws Exception {
        // the earlier start's copy stopped after its first file
        File bin = new File(app.getFilesDir(), "bin");
        // mkdirs succeeds only when bin does not exist yet, so the test starts from an empty files
        // dir.
        assertTrue(bin.mkdirs());
        // Copies just README from the bundled assets, leaving the other engine files missing.
        try (InputStream in = app.getAssets().open("files/bin/README")) {
            Files.copy(in, new File(bin, "README").toPath());
        }
        // Marks the install as already run at the current version, so this start is neither a
        // first install nor an upgrade and must still find and fill the gap.
        PublicVals.getSettings().setFirstInstallRun(false);
        PublicVals.getSettings().setApplicationVersion(PublicVals.getCurrentVersionStr());

        Robolectric.buildActivity(FirstpageActivity.class).setup();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (CopyAssets.isCopying() && System.nanoTime() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(bin, "eye/124E9.GTA").length() > 0);
    }

    @Test
    public void voiceSampleSliderAndCheckBoxSurviveRestartAndReachEngine() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Identifies a descriptor-backed source by its offset alone, so two descriptors opened on
        // the same asset give equal sources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Records each source the player is given and reports a 3000 ms clip ready with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        ActivityController<TtsSettingsActivity> controller = openSettings();
        TtsSettingsActivity screen = controller.get();

        // Borna's sample plays samples/borna.mp3
        tap(viewWithText(screen, Button.class, screen.getString(R.string.strBorna)));
        // Builds the expected source from the same asset's descriptor, offset and length; the last
        // source played must equal it.
        AssetFileDescriptor borna = app.getAssets().openFd("samples/borna.mp3");
        assertEquals(DataSource.toDataSource(borna.getFileDescriptor(), borna.getStartOffset(), borna.getLength()),
                played.get(played.size() - 1));

        long normal = spokenVersionLength(screen);
        // a TalkBack user sets the speed slider to its top
        Slider speed = screen.findViewById(R.id.slider_tts_speed);
        Bundle args = new Bundle();
        // The slider's accessibility provider reads the new value from this argument, as a
        // set-progress action carries it.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 10f);
        // Acts on virtual view 0 of the slider's provider; the call must report the action
        // handled.
        assertTrue(speed.getAccessibilityNodeProvider().performAction(0, android.R.id.accessibilityActionSetProgress, args));
        idle();
        assertEquals(10, PublicVals.getSettings().getTTS_Speed());
        long fast = spokenVersionLength(screen);
        // The engine's output file must shrink by over a fifth: a 100000-byte baseline needs under
        // 80000 bytes.
        assertTrue("faster speech is shorter: " + normal + " -> " + fast, fast < normal * 0.8);

        tap(screen.findViewById(R.id.CheckBox01)); // speak only with headphones
        // Ends the activity as the system does, so whatever it saves on its way out is written
        // before the reload.
        controller.pause().stop().destroy();
        // the app starts again: settings are read back from storage
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
        screen = openSettings().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.CheckBox01)).isChecked());
        assertEquals(10f, ((Slider) screen.findViewById(R.id.slider_tts_speed)).getValue(), 0f);
        // no headphones are plugged in, so the engine stays silent
        assertEquals(-1, spokenVersionLength(screen));
    }

    @Test
    public void refusedPermissionSwitchesFeatureOffAndOffersAppSettings() {
        TtsSettingsActivity screen = openSettings().get();
        CheckBox sms = screen.findViewById(R.id.chRead_incoming_SMS);

        // Turning SMS reading on first shows an explanation dialog and speaks its spoken form,
        // before any system request.
        tap(sms);
        AlertDialog explain = (AlertDialog) topDialog();
        assertEquals(PublicVals.getString(R.string.PermissionRegistry_sms_reader_desc),
                ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
        assertTrue(spoken().contains(PublicVals.getString(R.string.PermissionRegistry_sms_reader_tts)));
        tap(explain.getButton(DialogInterface.BUTTON_POSITIVE));

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Robolectric does not answer permission requests, so the test denies each requested
        // permission and hands the result to the screen with the same request code.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();

        // A refusal undoes the tap: the box, the stored setting and the feature's settings button
        // all go off, and a toast says why.
        assertFalse(sms.isChecked());
        assertFalse(PublicVals.getSettings().getReadIncomingSMS());
        assertEquals(View.GONE, screen.findViewById(R.id.btnRead_incoming_SMS_Setting).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(PublicVals.getString(R.string.TtsSettingsActivity_sms_not_enabled)));

        // the system won't ask again: the app offers its settings page
        AlertDialog never = (AlertDialog) topDialog();
        assertEquals(PublicVals.getString(R.string.BaseActivity_permission_denied_title),
                shadowOf(never).getTitle().toString());
        shadowOf(app).clearNextStartedActivities();
        tap(never.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void helpAboutAndSpeakerSettingsOpenFromTheirEntries() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.ANSWER_PHONE_CALLS, android.Manifest.permission.READ_PHONE_STATE);
        PublicVals.getSettings().setVoiceAssistant(true);
        TtsSettingsActivity screen = openSettings().get();
        shadowOf(app).clearNextStartedActivities();

        // online the drawer's help opens the web page, offline the bundled one
        openDrawer(screen);
        tap(viewWithText(screen, TextView.class, screen.getString(R.string.strHelp)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        openDrawer(screen);
        tap(viewWithText(screen, TextView.class, screen.getString(R.string.strHelp)));
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Starts the help screen from the very intent the entry sent, so its extras decide the
        // page loaded.
        WebView page = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/site/help.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("site/help.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>راهنمای رسا</h1>"));
        }

        openDrawer(screen);
        tap(viewWithText(screen, TextView.class, screen.getString(R.string.strAbout)));
        Intent about = shadowOf(app).getNextStartedActivity();
        TextView version = Robolectric.buildActivity(AboutusActivity.class, about).setup().get()
                .findViewById(R.id.txtAboutusVersion);
        assertTrue(version.getText().toString().endsWith(": " + BuildConfig.VERSION_NAME));

        // the speaker check's settings sit among the voice assistant's options
        tap(viewWithText(screen, Button.class, PublicVals.getString(R.string.SpeakersEnrollmentDialogFragment_title)));
        Dialog speakers = topDialog();
        assertNotNull(speakers.findViewById(R.id.rg_sensitivity));
        tap(speakers.findViewById(R.id.btn_reenroll));
        assertEquals(VoiceEnrollmentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the user's side ----

    private ActivityController<TtsSettingsActivity> openSettings() {
        ActivityController<TtsSettingsActivity> c = Robolectric.buildActivity(TtsSettingsActivity.class).setup();
        // Three seconds of looper time in 250 ms steps, which here lets the account chooser
        // appear.
        waitFor(3000);
        // no one is signed in: the user closes the account chooser
        topDialog().dismiss();
        // Discards what opening the screen said, so a test's later speech checks start clean.
        spoken();
        return c;
    }

    /** Opens the drawer, as its toolbar button does (without the slide, which needs drawn frames). */
    private void openDrawer(TtsSettingsActivity screen) {
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
    }

    /** Taps the drawer's version entry and returns the length of the speech it gives, -1 for none. */
    private long spokenVersionLength(TtsSettingsActivity screen) {
        openDrawer(screen);
        // The version entry makes the engine speak; the wait gives its output time to be written.
        tap(screen.findViewById(R.id.mnuReasaVersion));
        waitFor(500);
        List<String> said = HostTextToSpeech.takeSpoken();
        if (said.isEmpty()) return -1;
        String last = said.get(said.size() - 1);
        // Each record reads text, " -> ", then the engine's output file; four characters past the
        // last separator is the path, so "hi -> /tmp/a" gives "/tmp/a", and its byte length
        // measures the speech.
        return new File(last.substring(last.lastIndexOf(" -> ") + 4)).length();
    }

    private void tap(View v) {
        v.performClick();
        idle();
    }

    private List<String> spoken() {
        idle();
        List<String> texts = new ArrayList<>();
        // Keeps the text before the last " -> ", dropping the output path; a record without that
        // separator makes substring throw.
        for (String s : HostTextToSpeech.takeSpoken()) texts.add(s.substring(0, s.lastIndexOf(" -> ")));
        return texts;
    }

    private void waitFor(long ms) {
        // Steps in 250 ms slices, rounding up: 500 gives two steps, 100 gives one full 250 ms
        // step.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            idle();
        }
    }

    /** Runs what is due on the main looper and starts the app's services it asked for, as Android does. */
    private void idle() {
        // Follows the current application, the same one the field app holds during a test.
        services.follow(RuntimeEnvironment.getApplication());
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog back and returns the first still showing; null when
        // all are closed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private static <T extends View> T viewWithText(TtsSettingsActivity screen, Class<T> type, String text) {
        T found = find(screen.getWindow().getDecorView(), type, text);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " '" + text + "'");
        return found;
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // A CompoundButton matches only when asked for one, since CheckBox and RadioButton are
        // Buttons too; the view must also be shown with equal text, and the cast assumes each type
        // passed is a TextView subtype.
        if (type.isInstance(v) && !(v instanceof CompoundButton && !CompoundButton.class.isAssignableFrom(type))
                && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
