package com.quadatix.rasascreenreader.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.Slider;
import com.quadatix.rasascreenreader.AppServices;
import com.quadatix.rasascreenreader.FirstpageActivity;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.services.CoreService;
import com.quadatix.rasascreenreader.untils.TopMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendStub;

/**
 * The settings screen as its users reach it, for the dialogs' tests: the backend stand-in on
 * 127.0.0.1, the screen started and settled, services that the app starts run as Android runs
 * them, and what a user perceives (dialogs, popups, spoken text) read back.
 */
final class SettingsScreen {
    private static BackendStub backend;

    final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<TtsSettingsActivity> controller;
    TtsSettingsActivity activity; // the screen, as recreated on a language change
    private final AppServices services = new AppServices();

    SettingsScreen() {
        synchronized (SettingsScreen.class) {
            if (backend == null) {
                try {
                    backend = BackendStub.start(Files.createTempDirectory("backend"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        System.setProperty("rasa.backend.origin", backend.baseUrl());
        // Each test is a fresh start of the app, as a new process is on a phone: the app's statics
        // that an earlier test in this JVM left behind go.
        ReflectionHelpers.setStaticField(PublicVals.class, "gSettings", null);
        ReflectionHelpers.setStaticField(CoreService.class, "instance", null);
        ReflectionHelpers.setStaticField(CGataTextToSpeech.class, "gInstance", null);
        ReflectionHelpers.setStaticField(TopMessage.class, "gLastMessage", "");
        // the launcher's splash copies the engine files and opens the settings screen
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(FirstpageActivity.class, launch).setup();
        waitFor(2500);
        Intent settings = null;
        for (Intent i : startedActivities()) {
            if (TtsSettingsActivity.class.getName().equals(i.getComponent().getClassName())) settings = i;
        }
        controller = Robolectric.buildActivity(TtsSettingsActivity.class, settings).setup();
        activity = controller.get();
        waitFor(3000);
        spoken();
    }

    /** The looper and clock run on for ms, and what the app started meanwhile runs. */
    void waitFor(long ms) {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(250, ms - t), TimeUnit.MILLISECONDS);
            followStarts();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        followStarts();
    }

    /** Services the app started, created and started as Android does. */
    private void followStarts() {
        services.follow(app);
    }

    /** The texts spoken since the last call. */
    List<String> spoken() {
        idle();
        List<String> texts = new ArrayList<>();
        for (String s : host.HostTextToSpeech.takeSpoken()) texts.add(s.substring(0, s.lastIndexOf(" -> ")));
        return texts;
    }

    /** The texts spoken within ms (the second engine speaks from its own thread), at least one. */
    List<String> spokenWithin(long ms) {
        List<String> texts = new ArrayList<>();
        until(() -> texts.addAll(spoken()) || !texts.isEmpty(), ms);
        return texts;
    }

    /** Runs the looper and waits (work on other threads, up to ms) until the condition holds. */
    boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
            waitFor(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** The activities the app started since the last call. */
    List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i);
        return started;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the settings screen's entry with this id or with this text. */
    void tapEntry(int idOrText) {
        View v = activity.findViewById(idOrText);
        if (v == null) v = find(activity.getWindow().getDecorView(), activity.getString(idOrText));
        tap(v);
    }

    void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Taps row `position` of a dialog's list. */
    void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The newest showing dialog holding a view with this text. */
    Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /** The dialog of the screen's dialog fragment with this tag. */
    Dialog fragmentDialog(String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The messages of the popups shown, oldest first. */
    List<String> popups() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.getWindow().getDecorView().findViewById(R.id.tv_message);
            if (message != null) texts.add(message.getText().toString());
        }
        return texts;
    }

    /** The view of the dialog showing this text (a string resource). */
    static View in(Dialog dialog, int text) {
        return find(dialog.getWindow().getDecorView(), PublicVals.getString(text));
    }

    /** The first view of this class under v that passes the test. */
    static <T extends View> T first(View v, Class<T> cls, Predicate<T> test) {
        if (cls.isInstance(v) && test.test(cls.cast(v))) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), cls, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A user's key presses on a focused slider (as with a keyboard or switch access). */
    static void press(Slider slider, int keyCode, int times) {
        slider.requestFocus();
        for (int i = 0; i < times; i++) {
            slider.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            slider.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /** The view under v showing this text. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
