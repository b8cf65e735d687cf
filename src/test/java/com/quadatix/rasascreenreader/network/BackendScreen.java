package com.quadatix.rasascreenreader.network;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.quadatix.rasascreenreader.AppServices;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.Views;
import com.quadatix.rasascreenreader.dialogs.Dialog_Login;
import com.quadatix.rasascreenreader.dialogs.Dialog_Register;
import com.quadatix.rasascreenreader.untils.TopMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import host.HostTextToSpeech;

/**
 * Shared set-up of the backend tests: the backend stand-in on 127.0.0.1 with the app pointed at it,
 * the settings screen started as Android starts it, and what the user sees and hears.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendScreen {
    protected BackendStub backend;
    protected Path backendState;
    protected ActivityController<TtsSettingsActivity> controller;
    protected TtsSettingsActivity screen;
    private final List<String> heard = new ArrayList<>();
    private final AppServices services = new AppServices();

    @Before
    public void startBackend() throws Exception {
        backendState = Files.createTempDirectory("backend");
        backend = BackendStub.start(backendState);
        System.setProperty(ApiManager.BACKEND_ORIGIN_PROPERTY, backend.baseUrl());
        // a new process's state: these outlive the application of an earlier test in this sandbox
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
        ReflectionHelpers.setStaticField(PublicVals.class, "gPathDatas", "");
        ReflectionHelpers.setStaticField(Dialog_Login.class, "currentDialog", null);
        ReflectionHelpers.setStaticField(Dialog_Register.class, "currentDialog", null);
        TopMessage.hideImmediately();
        HostTextToSpeech.takeSpoken();
    }

    @After
    public void stopBackend() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        TopMessage.hideImmediately();
        System.clearProperty(ApiManager.BACKEND_ORIGIN_PROPERTY);
        backend.stop();
    }

    /** The settings screen, started and resumed; its account check runs 1 s later. */
    protected TtsSettingsActivity openSettings() {
        controller = Robolectric.buildActivity(TtsSettingsActivity.class).setup();
        screen = controller.get();
        return screen;
    }

    /** Runs the main looper's clock on by ms. */
    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** Runs what is due on the main looper and starts the app's services it asked for, as Android does. */
    protected void idle() {
        services.follow(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until cond holds (replies from 127.0.0.1 arrive in real time). */
    protected void await(String what, BooleanSupplier cond) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app has spoken text (a popup speaks its text too). */
    protected void awaitSpoken(String text) {
        await("speech: " + text, () -> spoken().contains(text));
    }

    /** Every text spoken so far in this test. */
    protected List<String> spoken() {
        for (String s : HostTextToSpeech.takeSpoken()) {
            heard.add(s.substring(0, s.lastIndexOf(" -> ")));
        }
        return heard;
    }

    protected static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** A view of the top dialog showing text, or else of the screen. */
    protected View find(String text) {
        Dialog d = topDialog();
        View v = d == null ? null : Views.withText(d.getWindow().getDecorView(), text);
        if (v == null) v = Views.withText(screen.getWindow().getDecorView(), text);
        assertNotNull("no view shows '" + text + "'", v);
        return v;
    }

    /** Taps the view showing text, or the clickable row holding it. */
    protected void tap(String text) {
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    protected static String str(int id) {
        return PublicVals.getString(id);
    }
}
