/*
 * Runs the app inside Robolectric as a scripted session. run starts the backend, sets the backend
 * origin property, sets up storage figures, the camera and a silent microphone, ties each advance
 * of the paused clock to wall time, builds the launcher activity and then passes each script line
 * to step, printing a report after every line. Steps act on the top window through findOrNull, tap
 * and type, or on the phone through shadow APIs and the phone field, and each ends in idle, which
 * runs the main looper and then followStarts. followStarts builds the activities and services the
 * app started: the covered screens sit on back, the top one in controller and current, and
 * services in services by class name. report pops finished screens, returns results and prints
 * what the user would perceive, using the seen* fields and lastScreen to print mostly what
 * changed.
 */
package com.quadatix.rasascreenreader.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;

/**
 * The app's host off a phone: Robolectric creates RasaApplication from the manifest, this starts
 * the launcher activity and then carries out a script of what a user and the phone do, one step a
 * line, printing after each step what a user would perceive. Run it as the README says
 * (mvn test -Dtest=AppRunner -Dscript=FILE).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Only activities and services whose class names start with this prefix are built by
     * followStarts; it also forms the component strings written to secure settings.
     */
    private static final String PKG = "com.quadatix.rasascreenreader";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A key is present from a service's creation until stopped destroys it, so a second start
     * reuses the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Notification objects already printed; the set keeps each one from being printed twice.
     */
    private final Set<Object> seenNotifications = new HashSet<>();
    /**
     * Keys of the form name@triggerTime for alarms printed as set and still scheduled at the last
     * report.
     */
    private final Set<String> seenAlarms = new HashSet<>();
    /**
     * Last-modified time of each file seen under the files and cache directories, used to spot
     * writes.
     */
    private final Map<File, Long> seenFiles = new HashMap<>();
    /**
     * The previous report's screen text, or "home", so an unchanged screen prints a single line.
     */
    private String lastScreen;
    /**
     * The permission request last answered, so a later grant or deny step does not deliver it a
     * second time.
     */
    private Object answered;
    private Activity current;
    private ActivityController<? extends Activity> controller;
    /**
     * Controllers of covered screens, most recent first; report pops from it when the top screen
     * finishes.
     */
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> back = new java.util.ArrayDeque<>();
    /**
     * How many toasts had been shown at the last report.
     */
    private int toasts;
    /**
     * The spinner tapped last, whose drop-down counts as open until the next tap.
     */
    private android.widget.Spinner spinner;
    private final Phone phone = new Phone(app);

    @Test
    public void run() throws Exception {
        BackendStub backend = BackendStub.start(Files.createTempDirectory("backend"));
        System.setProperty("rasa.backend.origin", backend.baseUrl());
        // the phone's storage: 64 GB, a third of it free
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 16_000_000, 5_000_000, 5_000_000);
        standin.camera.CameraStandIn.install();
        // With an empty clip and end 0, a recorder's first read finds the time already past end,
        // so every read returns zeros.
        microphone(new short[0], 0); // before the user speaks, the microphone hears silence
        // the phone's clock runs no faster than the wall clock, which the app reads too and on which
        // the backend's replies come: each advance (an animation frame's, a wait's) first lets as
        // much real time pass since the one before
        long[] advanced = {System.nanoTime()};
        // The listener interface is nested and not public, so it is reached by name, implemented
        // with a dynamic proxy and registered through the reflective addListener call; args[0] is
        // the advance's duration.
        Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
        java.lang.reflect.Method listen = org.robolectric.shadows.ShadowPausedSystemClock.class.getDeclaredMethod("addListener", clock);
        listen.setAccessible(true);
        listen.invoke(null, java.lang.reflect.Proxy.newProxyInstance(clock.getClassLoader(), new Class<?>[]{clock}, (proxy, m, args) -> {
            // Sleeps the advance minus the wall time already passed: a 16 ms advance 5 ms after
            // the previous one sleeps 11 ms, and one after a longer real gap sleeps 0.
            Thread.sleep(Math.max(0, ((java.time.Duration) args[0]).toMillis() - (System.nanoTime() - advanced[0]) / 1_000_000));
            advanced[0] = System.nanoTime();
            return null;
        }));
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(PKG);
            // The launch intent comes from the package manager; setup takes the activity through
            // creation to resumed and visible.
            show(Robolectric.buildActivity(launchedClass(launch), launch).setup());
            report();
            // The script path comes from the "script" system property, defaulting to
            // example.script, and the whole file is read before the first step.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example.script")))) {
                // Blank lines and lines starting with # are skipped without being echoed.
                if (line.isBlank() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    // A failing step is printed and the script goes on; the report after it still
                    // runs.
                    step(line.trim().split("\\s+"), line.trim());
                } catch (Exception e) {
                    System.out.println("  ! " + e);
                }
                report();
            }
        } finally {
            // The backend is stopped even when launch or a step throws out of the loop.
            backend.stop();
        }
    }

    private void step(String[] w, String line) throws Exception {
        // Everything after the first word, so text arguments keep their inner spaces.
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap": tap(rest); break;
            case "type": type(rest); break;
            case "slide": slide((Slider) find(w[1]), Float.parseFloat(w[2])); break;
            case "back": back(); break;
            // The argument is in seconds and may be fractional: "wait 1.5" waits 1500 ms.
            case "wait": waitFor((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "start": start(intent(w, null)); break;
            // intent parses key=value words from w[2] on; here w[1] is the action.
            case "broadcast": broadcast(intent(w, w[1])); break;
            // The text starts after the package, the title and the two spaces that follow them:
            // "notify pkg Hi there friend" gives title "Hi" and text "there friend".
            case "notify": notifyPosted(w[1], w[2], rest.substring(w[1].length() + w[2].length() + 2).trim()); break;
            case "grant": case "deny":
                // Each named permission or switch is set first, then any open permission request
                // is answered from the resulting states.
                for (int k = 1; k < w.length; k++) answer(w[k], w[0].equals("grant"));
                answerRequest();
                break;
            case "pick": pick(new File(w[1]).getAbsoluteFile()); break;
            case "shot": shot(new File(w[1])); break;
            case "camera": camera(new File(w[1]).getAbsoluteFile(), rest.substring(w[1].length()).trim()); break;
            case "say": say(rest); break;
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "sms": phone.sms(w[1], rest.substring(w[1].length()).trim()); break;
            case "call": phone.call(w[1], w.length > 2 ? w[2] : null); break;
            case "network": phone.network(w[1]); break;
            case "shake": phone.shake(); break;
            case "storage": phone.storage(Double.parseDouble(w[1])); break;
            case "install": phone.install(w[1], rest.substring(w[1].length()).trim()); break;
            case "remove": phone.remove(w[1]); break;
            case "ringer": phone.ringer(w[1]); break;
            case "headset": phone.headset(w[1]); break;
            default: System.out.println("  ! unknown step " + w[0]);
        }
        // Each step ends by running the looper and building what the app started, so the report
        // sees the new state.
        idle();
    }

    /** Types into the field named first on the line: by its id, its hint or what it holds. */
    private void type(String line) {
        // Each space is tried as the end of the field name, shortest first; the first prefix
        // naming an EditText wins: "type Your name Ali" tries "Your", then "Your name".
        for (int k = line.indexOf(' '); k > 0; k = line.indexOf(' ', k + 1)) {
            View v = findOrNull(line.substring(0, k));
            if (v instanceof EditText) {
                ((EditText) v).setText(line.substring(k + 1).trim());
                return;
            }
        }
        throw new IllegalArgumentException("no field named at the start of '" + line + "'");
    }

    /**
     * A row of the open popup menu, else of the options (overflow) menu the screen's action bar
     * holds from onCreateOptionsMenu, touched: the menu performs it as the row's click does.
     */
    private boolean tapMenuItem(String title) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // A showing popup menu takes precedence; otherwise the menu of the first Toolbar in the
        // screen's window is used.
        android.view.Menu menu = popup != null && shadowOf(popup).isShowing() ? popup.getMenu() : optionsMenu(current.getWindow().getDecorView());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // Titles are compared as strings; performIdentifierAction runs the item as its click
            // would.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        return false;
    }

    private android.view.Menu optionsMenu(View v) {
        // Depth-first search: the first Toolbar found wins, and null means the window holds none.
        if (v instanceof androidx.appcompat.widget.Toolbar) return ((androidx.appcompat.widget.Toolbar) v).getMenu();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.view.Menu m = optionsMenu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    /** A row of the drop-down of the spinner tapped last: the spinner selects it, as the row's touch does. */
    private boolean tapSpinnerEntry(android.widget.Spinner spinner, String entry) {
        // Rows count only while the spinner is still shown; each row is matched by its
        // String.valueOf text.
        for (int i = 0; spinner != null && spinner.isShown() && i < spinner.getCount(); i++) {
            if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                // Both the selection and an item click are delivered, so listeners of either kind
                // see the choice.
                spinner.performItemClick(null, i, spinner.getItemIdAtPosition(i));
                return true;
            }
        }
        return false;
    }

    /** A window that lets touches outside it reach the windows under it (the app's 4 s popup) hides nothing. */
    private static boolean modal(Dialog d) {
        // A dialog is modal when FLAG_NOT_TOUCH_MODAL is clear; such a dialog covers the screen
        // for finding and tapping.
        return (d.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
    }

    /** Android hands the result of a screen started for one (request code >= 0) to the screen that asked. */
    private void returnResult(Activity done) {
        try {
            // ShadowInstrumentation's private lookup gives the target and request code recorded
            // for the intent that started the finished screen.
            java.lang.reflect.Method asked = org.robolectric.shadows.ShadowInstrumentation.class
                    .getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            asked.setAccessible(true);
            Object target = asked.invoke(org.robolectric.shadow.api.Shadow.extract(
                    ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), done.getIntent());
            java.lang.reflect.Field code = target.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            // A negative request code means a plain start, which returns no result.
            if (code.getInt(target) < 0) return;
        } catch (ReflectiveOperationException e) {
            return; // started by the runner, not by a screen
        }
        // Goes to current, which report has already set to the screen uncovered by the finished
        // one.
        shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    // ---- steps ----

    private void tap(String what) {
        // A tap first tries a row of the open drop-down; if it names none, it falls through to the
        // views below.
        android.widget.Spinner open = spinner;
        spinner = null; // a touch closes the drop-down
        if (tapSpinnerEntry(open, what)) return;
        View v = findOrNull(what);
        // Menu items are tried only when no view matches; if neither matches, find throws.
        if (v == null && tapMenuItem(what)) return;
        if (v == null) v = find(what);
        // Tapping a spinner opens its drop-down for the next tap, and report lists its rows.
        if (v instanceof android.widget.Spinner) spinner = (android.widget.Spinner) v;
        ViewGroup parent = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        // Climbs to the nearest clickable ancestor but stops at an AdapterView, so list rows go
        // through their list.
        while (parent != null && !(parent instanceof AdapterView) && !v.isClickable()) {
            v = parent;
            parent = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        }
        // A non-clickable row inside a list is clicked through the list at that row's position, as
        // a touch on the row does.
        if (parent instanceof AdapterView && !v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    private void slide(Slider slider, float value) throws Exception {
        // a user's drag: touch down and up at the value's place on the track
        java.lang.reflect.Field pad = Slider.class.getSuperclass().getDeclaredField("trackSidePadding");
        // trackSidePadding and trackWidth are private fields of Slider's superclass, so both are
        // read reflectively to place the touch.
        java.lang.reflect.Field width = Slider.class.getSuperclass().getDeclaredField("trackWidth");
        pad.setAccessible(true);
        width.setAccessible(true);
        // Fraction of the range: from 0 to 2 with value 1.5 gives 0.75; with padding 20 and width
        // 400, x is 20 + 300 = 320.
        float at = (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom());
        if (slider.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) at = 1 - at; // the track runs right to left
        float x = pad.getInt(slider) + at * width.getInt(slider);
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 10 ms apart, form the tap that sets the value.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void back() {
        // The top modal dialog takes the back press first; otherwise the screen gets a back-key
        // down and up.
        Dialog d = topDialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private void waitFor(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // The time of the next task scheduled on the main looper.
            long now = SystemClock.uptimeMillis(), next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // Slices are at most 500 ms and end at the next task or at end: now 1000, next 1200,
            // end 3000 gives 200; with no future task it is min(500, end - now).
            long slice = Math.min(next > now ? next - now : 500, Math.min(500, end - now));
            // the wall clock runs on first, up to the next task: a reply that comes meanwhile runs before it
            Thread.sleep(slice);
            // Moves the looper's clock on by the slice, running each task that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS);
            // After each slice a frame is drawn, due alarms fire and the app's starts are
            // followed, as on a phone left alone.
            frame();
            fireDueAlarms();
            followStarts();
        }
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A copy, since firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (a.getTriggerAtMs() <= clockOf(a)) {
                // Removing the key keeps report from printing a fired alarm as cancelled.
                seenAlarms.remove(alarmName(a) + "@" + a.getTriggerAtMs()); // fired, not cancelled
                alarms.fireAlarm(a);
            }
        }
    }

    private static String alarmName(ShadowAlarmManager.ScheduledAlarm a) {
        Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
        // An alarm is named by its target's short class name, else its action, or "listener" when
        // it was set without a PendingIntent.
        return i == null ? "listener" : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
    }

    /** The clock an alarm is set on: the wall clock for RTC alarms, else the time since boot. */
    private static long clockOf(ShadowAlarmManager.ScheduledAlarm a) {
        return a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }

    private void start(Intent intent) throws Exception {
        // The intent must name a component; activities are shown on top and any other class is
        // started as a service.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(cls)) {
            show(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
        } else {
            startService(cls.asSubclass(Service.class), intent);
        }
    }

    private void broadcast(Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // Sticky, so a receiver registered later still gets the last battery state.
            app.sendStickyBroadcast(intent); // as the phone sends the battery state
            phone.battery(intent);
        } else {
            app.sendBroadcast(intent);
        }
    }

    private void startService(Class<? extends Service> cls, Intent intent) {
        // An existing controller is reused, so a second start only delivers another start command.
        ServiceController<? extends Service> c = services.get(cls.getName());
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls.getName(), c);
            if (c.get() instanceof android.accessibilityservice.AccessibilityService) {
                // onServiceConnected is called reflectively on creation, since the system calls it
                // once the accessibility service is connected.
                invoke(c.get(), "onServiceConnected");
            }
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    private void notifyPosted(String pkg, String title, String text) throws Exception {
        Notification n = new Notification.Builder(app, "runner")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        // Title and text are also put into the extras as plain strings for code that reads the
        // extras.
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        // Posted under the given package with id 1 and no tag, by this process's user, at the
        // current time.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, android.os.Process.myUid(), 0, 0,
                n, android.os.Process.myUserHandle(), System.currentTimeMillis());
        // The listener service is created if needed and its onNotificationPosted is called
        // directly with the built notification.
        Class<? extends Service> cls = Class.forName(PKG + ".services.NotificationReaderService").asSubclass(Service.class);
        startService(cls, new Intent(app, cls));
        services.get(cls.getName()).get().getClass()
                .getMethod("onNotificationPosted", StatusBarNotification.class).invoke(services.get(cls.getName()).get(), sbn);
    }

    /** A runtime permission (CAMERA, android.permission.X) or a settings screen's switch. */
    private void answer(String what, boolean granted) throws Exception {
        ContentResolver r = app.getContentResolver();
        switch (what) {
            case "accessibility":
                // Enabling sets the secure settings and the accessibility manager's state, then
                // starts the service; denying clears them and starts nothing.
                Settings.Secure.putString(r, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        granted ? PKG + "/" + PKG + ".accessibility.VoiceNavigationAccessibilityService" : "");
                Settings.Secure.putInt(r, Settings.Secure.ACCESSIBILITY_ENABLED, granted ? 1 : 0);
                android.accessibilityservice.AccessibilityServiceInfo info = new android.accessibilityservice.AccessibilityServiceInfo();
                info.setComponentName(new ComponentName(PKG, PKG + ".accessibility.VoiceNavigationAccessibilityService"));
                android.view.accessibility.AccessibilityManager am =
                        (android.view.accessibility.AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
                shadowOf(am).setEnabledAccessibilityServiceList(granted ? java.util.Collections.singletonList(info) : new ArrayList<>());
                shadowOf(am).setEnabled(granted);
                if (granted) start(new Intent().setClassName(PKG, PKG + ".accessibility.VoiceNavigationAccessibilityService"));
                break;
            case "overlay":
                ShadowSettings.setCanDrawOverlays(granted);
                break;
            case "touch_exploration": // a screen reader's touch exploration
                shadowOf((android.view.accessibility.AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(granted);
                break;
            case "notification_listener":
                // This setting is also what stopped checks to keep the listener alive.
                Settings.Secure.putString(r, "enabled_notification_listeners",
                        granted ? PKG + "/" + PKG + ".services.NotificationReaderService" : "");
                break;
            default:
                // A bare name is prefixed, so CAMERA becomes android.permission.CAMERA; a dotted
                // name is used as written.
                String perm = what.contains(".") ? what : "android.permission." + what;
                if (granted) shadowOf(app).grantPermissions(perm); else shadowOf(app).denyPermissions(perm);
                // Returns without pause and resume: runtime permissions reach the screen through
                // answerRequest instead.
                return;
        }
        // A switch changed in a settings screen is seen as the app's screen comes back to the
        // front.
        if (controller != null) controller.pause().resume(); // back from the settings screen
    }

    /** The permission dialog that is open, if any, closes with the permissions' states. */
    private void answerRequest() {
        if (current == null) return; // no app screen: no request is open
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(current).getLastRequestedPermission();
        // Only a request not yet answered is delivered; each result is the permission's current
        // state, so permissions the step did not name keep theirs.
        if (req != null && req != answered) {
            answered = req;
            int[] results = new int[req.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(req.requestedPermissions[i]);
            }
            // the permission controller's answer, delivered to the screen that asked as Android does
            shadowOf(current).receiveResult(current.getPackageManager().buildRequestPermissionsIntent(req.requestedPermissions),
                    Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    private void pick(File file) throws Exception {
        // Peeks first so a missing picker throws without consuming anything, then takes the
        // request.
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(current).peekNextStartedActivityForResult();
        if (req == null) throw new IllegalStateException("no picker is open");
        shadowOf(current).getNextStartedActivityForResult();
        // For a create-document picker the file is made, so the returned Uri points at an existing
        // file.
        if (Intent.ACTION_CREATE_DOCUMENT.equals(req.intent.getAction()) && !file.exists()) file.createNewFile();
        shadowOf(current).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void camera(File image, String shows) {
        // what the phone's cameras see from now on: the picture, and what it shows beyond its pixels
        standin.camera.CameraStandIn.show(image, shows);
    }

    private void shot(File png) throws Exception {
        // Captures the top modal dialog if there is one, else the screen; the size is at least 1x1
        // so an unmeasured view still gives a bitmap.
        View root = topDialog() != null ? topDialog().getWindow().getDecorView() : current.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + png);
    }

    private void say(String words) throws Exception {
        // the user speaks (espeak-ng's Persian voice, 16 kHz): the microphone plays it no faster than
        // real time, and the recogniser stand-in is told its words; then the clip and the answer pass
        Process p = new ProcessBuilder("espeak-ng", "-v", "fa", "--stdout", words).start();
        // Standard output is read to its end before waitFor, so the process cannot block on a full
        // pipe.
        byte[] wav = p.getInputStream().readAllBytes();
        p.waitFor();
        // The first 44 bytes, the WAV header, are dropped and the samples are resampled from 22050
        // Hz to 16000 Hz.
        short[] clip = com.quadatix.rasascreenreader.untils.HighQualityResampler.byteToShortArrayFast(
                com.quadatix.gataresample.CGataResample.resample(java.util.Arrays.copyOfRange(wav, 44, wav.length), 22050, 16000, 5));
        org.vosk.Recognizer.spoken(clip, words);
        // each recorder on the microphone hears the whole clip from its first read on, if it reads while the user speaks
        long end = System.currentTimeMillis() + clip.length / 16 + 2000;
        // End is the clip's length in ms (16 samples a ms) plus 2 s: 32000 samples gives 2000 +
        // 2000 ms from now.
        microphone(clip, end);
        // Keeps the app's looper and starts running while the clip plays in real time.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        for (String text : org.vosk.Recognizer.heard()) System.out.println("  recognised: " + text);
    }

    /** Each recorder hears the clip from its first read on (if before end), then silence, no faster than real time at 16 kHz. */
    private static void microphone(short[] clip, long end) {
        // Each AudioRecord gets one source, created on first request and kept in this map.
        Map<android.media.AudioRecord, org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource> heard = new java.util.concurrent.ConcurrentHashMap<>();
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> heard.computeIfAbsent(record, r -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            private long start;
            private long played;

            @Override
            public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The first read fixes the recorder's start time.
                if (start == 0) {
                    start = System.nanoTime();
                    if (System.currentTimeMillis() > end) { // the words were over before this recorder listened
                        played = clip.length;
                        // Moves start back by the clip's duration so pacing counts the skipped
                        // samples: a 16000-sample clip moves it back 1 s.
                        start -= clip.length * 1_000_000_000L / 16000;
                    }
                }
                // Reads past the clip's end return zeros.
                for (int i = 0; i < size; i++, played++) data[offset + i] = played < clip.length ? clip[(int) played] : 0;
                try {
                    // Sleeps until the wall time when the samples read so far would have been
                    // heard: 1600 samples are due 100 ms after start.
                    Thread.sleep(Math.max(0, (start + played * 1_000_000_000L / 16000 - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 16-bit PCM, little-endian, as AudioRecord's byte reads give it
                short[] s = new short[size / 2];
                readInShortArray(s, 0, s.length, blocking);
                // Two bytes per sample; an odd trailing byte is left unwritten and the count
                // returned is the bytes filled.
                java.nio.ByteBuffer.wrap(data, offset, s.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
                return s.length * 2;
            }
        }));
    }

    private void location(double lat, double lon) {
        // where the phone's location provider puts the user now (the app's location stand-in asks it)
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix with 10 m accuracy at the current wall and boot times; the provider is enabled
        // first so the simulated fix reaches listeners.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    // ---- host: following what the app starts ----

    private void idle() {
        // Runs the due tasks, then builds what those tasks started.
        shadowOf(Looper.getMainLooper()).idle();
        followStarts();
    }

    /** Draws a frame, as the screen does: scrolling views (the drawer) move on when drawn. */
    private void frame() {
        if (current == null) return;
        View root = current.getWindow().getDecorView();
        android.graphics.Picture p = new android.graphics.Picture();
        // Drawing into a discarded Picture only runs draw, which moves scrolling views on.
        root.draw(p.beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
        p.endRecording();
    }

    private void followStarts() {
        Intent i;
        // Drains every started activity; each one is printed, and only the app's own are built and
        // shown.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            String c = i.getComponent() == null ? null : i.getComponent().getClassName();
            System.out.println("  started activity: " + (c != null ? c : i) + (i.getData() != null ? " data=" + i.getData() : ""));
            if (c != null && c.startsWith(PKG)) {
                try {
                    show(Robolectric.buildActivity(launchedClass(i), i).setup());
                } catch (Exception e) {
                    System.out.println("  ! " + e);
                }
            }
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = i.getComponent();
            // Services from other packages are skipped without output.
            if (cn == null || !cn.getClassName().startsWith(PKG)) continue;
            System.out.println("  started service: " + cn.getShortClassName());
            try {
                startService(Class.forName(cn.getClassName()).asSubclass(Service.class), i);
            } catch (Exception e) {
                System.out.println("  ! service " + cn.getShortClassName() + ": " + e);
            }
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            // Services stopped with stopService.
            if (i.getComponent() != null) stopped(i.getComponent().getClassName());
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            // Services that stopped themselves.
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) stopped(cls);
        }
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            if (c.get() instanceof android.accessibilityservice.AccessibilityService) {
                // Global actions the accessibility service performed are drained and carried out
                // in order.
                List<Integer> done = shadowOf((android.accessibilityservice.AccessibilityService) c.get()).getGlobalActionsPerformed();
                while (!done.isEmpty()) globalAction((android.accessibilityservice.AccessibilityService) c.get(), done.remove(0));
            }
        }
        // Runs the tasks the new screens and services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A started service that is stopped is destroyed, and a later start creates it anew; one the
     * system holds bound (an enabled accessibility service or notification listener) stays.
     */
    private void stopped(String cls) {
        ServiceController<? extends Service> c = services.get(cls);
        ContentResolver r = app.getContentResolver();
        // Both settings joined with ":"; a service named in either is kept, as the system holds it
        // bound.
        String bound = Settings.Secure.getString(r, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) + ":"
                + Settings.Secure.getString(r, "enabled_notification_listeners");
        if (c == null || bound.contains(PKG + "/" + cls)) return;
        services.remove(cls);
        System.out.println("  stopped service: " + new ComponentName(PKG, cls).getShortClassName());
        // Removed before destroy, so a later start builds a new instance.
        c.destroy();
    }

    /** The phone carries out a global action: BACK as the back key, HOME leaves the app (its screens stop). */
    private void globalAction(android.accessibilityservice.AccessibilityService service, int action) {
        String name = String.valueOf(action);
        for (java.lang.reflect.Field f : android.accessibilityservice.AccessibilityService.class.getFields()) {
            try {
                // Looks the constant's name up by value for printing: GLOBAL_ACTION_BACK prints
                // "BACK", since "GLOBAL_ACTION_" is 14 characters.
                if (f.getName().startsWith("GLOBAL_ACTION_") && f.getType() == int.class && f.getInt(null) == action) name = f.getName().substring(14);
            } catch (IllegalAccessException e) {
                // public constants only
            }
        }
        System.out.println("  global action: " + name);
        if (current == null) return;
        if (action == android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK) {
            back();
        } else if (action == android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME) {
            // HOME stops the screen and keeps it on back; with current null, report prints the
            // home screen.
            back.push(controller.pause().stop());
            controller = null;
            current = null;
            shadowOf(service).setRootInActiveWindow(null); // the launcher's window is no app's
        }
    }

    private Class<? extends Activity> launchedClass(Intent i) throws ClassNotFoundException {
        return Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private void show(ActivityController<? extends Activity> c) {
        // The covered screen is paused, stopped and pushed onto back.
        if (controller != null) back.push(controller.pause().stop()); // the screen it covers leaves the top
        controller = c;
        current = c.get();
    }

    // ---- what the user perceives ----

    private void report() {
        // controller.get() gives the new instance when the screen was recreated.
        if (controller != null) current = controller.get(); // the same screen, recreated on a language change
        boolean resumed = true;
        // Pops each finishing screen in turn; only the first was resumed, so only it is paused and
        // stopped, and each is destroyed.
        while (current != null && current.isFinishing()) {
            Activity done = current;
            ActivityController<? extends Activity> finished = controller;
            if (resumed) finished.pause();
            Intent data = shadowOf(current).getResultIntent();
            System.out.println("  finished: " + current.getClass().getSimpleName() + " result "
                    + shadowOf(current).getResultCode() + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
            controller = back.isEmpty() ? null : back.pop();
            current = controller == null ? null : controller.get();
            if (current != null && !current.isFinishing()) {
                // Restart, then the result, then resume, so onActivityResult runs before the
                // uncovered screen resumes.
                controller.restart();
                returnResult(done);
                controller.resume();
            }
            if (resumed) finished.stop();
            finished.destroy();
            resumed = false;
        }
        Dialog d = current == null ? null : topDialog();
        View top = d != null ? d.getWindow().getDecorView() : current == null ? null : current.getWindow().getDecorView();
        if (current != null) {
            StringBuilder screen = new StringBuilder();
            for (Dialog p : ShadowDialog.getShownDialogs()) {
                // Non-modal dialogs of the current screen are listed as popups before the dialog
                // or screen itself.
                if (p.isShowing() && ownerOf(p) == current && !modal(p)) {
                    screen.append("  popup:\n");
                    describe(p.getWindow().getDecorView(), "    ", screen);
                }
            }
            if (d != null) screen.append("  dialog:\n");
            describe(top, "    ", screen);
            String name = current.getClass().getSimpleName();
            // The screen's text is compared with the last report's, and an unchanged screen prints
            // one line.
            System.out.print(screen.toString().equals(lastScreen) ? "  screen: " + name + " (unchanged)\n"
                    : "  screen: " + name + "\n" + screen);
            lastScreen = screen.toString();
        } else if (!"home".equals(lastScreen)) {
            System.out.println("  screen: the phone's home screen (no app screen)");
            lastScreen = "home";
        }
        if (spinner != null) {
            StringBuilder rows = new StringBuilder("  drop-down:");
            for (int i = 0; i < spinner.getCount(); i++) rows.append(i == 0 ? " " : " | ").append(spinner.getItemAtPosition(i));
            System.out.println(rows);
        }
        phone.report(top);
        // Only the latest toast's text is printed, so several toasts in one step show only the
        // last.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (seenNotifications.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (File dir : new File[]{app.getFilesDir(), app.getCacheDir()}) {
            listWritten(dir);
        }
        // takeSpoken empties the list, so each utterance is printed once.
        for (String s : host.HostTextToSpeech.takeSpoken()) {
            System.out.println("  spoken: " + s.replace('\n', ' '));
        }
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) {
            System.out.println("  beep: tone " + t.type() + ", " + t.duration().toMillis() + " ms");
        }
        // Reset so each tone is printed only in the report after it played.
        ShadowToneGenerator.reset();
        Set<String> alarms = new HashSet<>(), names = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String what = alarmName(a), key = what + "@" + a.getTriggerAtMs();
            names.add(what);
            alarms.add(key);
            // A key not seen before means an alarm newly set, or set again at another time.
            if (seenAlarms.add(key)) {
                System.out.println("  alarm set: " + what + " in " + (a.getTriggerAtMs() - clockOf(a)) / 1000 + " s");
            }
        }
        for (String gone : seenAlarms) {
            // A vanished key is printed as cancelled only if no alarm of that name is still
            // scheduled; names.add also keeps a name from printing twice.
            String what = gone.substring(0, gone.lastIndexOf('@'));
            // an alarm set again in its place was replaced, not cancelled
            if (!alarms.contains(gone) && names.add(what)) System.out.println("  alarm cancelled: " + what);
        }
        // Keeps only the keys still scheduled, so a fired or cancelled alarm is forgotten.
        seenAlarms.retainAll(alarms);
    }

    private void listWritten(File f) {
        // listFiles gives null for a plain file, which is printed when new or when its modified
        // time changed; an empty directory prints nothing.
        File[] children = f.listFiles();
        if (children == null) {
            Long before = seenFiles.put(f, f.lastModified());
            if (before == null || before != f.lastModified()) System.out.println("  file written: " + f);
            return;
        }
        for (File c : children) listWritten(c);
    }

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity owner = ownerOf(shown.get(i));
            // The topmost showing modal dialog owned by the current screen or by no activity.
            if (shown.get(i).isShowing() && (owner == current || owner == null) && modal(shown.get(i))) return shown.get(i);
        }
        return null;
    }

    /** The activity a dialog was built on: another screen's dialog is not on this one. */
    private static Activity ownerOf(Dialog d) {
        Context c = d.getContext();
        // Unwraps ContextWrapper layers, such as a themed context, down to the activity.
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private void describe(View v, String indent, StringBuilder out) {
        // A hidden view and its whole subtree are left out.
        if (!v.isShown()) return;
        if (v instanceof TextView || v instanceof Slider) {
            String id = idName(v);
            String text = v instanceof Slider ? "= " + ((Slider) v).getValue() : ((TextView) v).getText().toString();
            if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            if (v instanceof EditText && ((EditText) v).getError() != null) text += " (error: " + ((EditText) v).getError() + ")";
            // A view with empty text and no resource id is skipped.
            if (!text.isEmpty() || id != null) {
                out.append(indent).append(id != null ? id + ": " : "").append(text.replace('\n', ' ')).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // A DrawerLayout child with nonzero gravity is a drawer; while closed it is
                // neither listed nor searched.
                if (g instanceof DrawerLayout && ((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity != 0
                        && !((DrawerLayout) g).isDrawerOpen(c)) continue;
                describe(c, indent, out);
            }
        }
    }

    private View find(String what) {
        View v = findOrNull(what);
        if (v == null) throw new IllegalArgumentException("no view '" + what + "' on screen");
        return v;
    }

    /** The view named by id, text (line breaks as spaces), hint or content description; "name #2": the second such. */
    private View findOrNull(String what) {
        // "Save #2" means the second view named "Save"; without a suffix the first is used.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+) #(\\d+)").matcher(what);
        String name = nth.matches() ? nth.group(1) : what;
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        List<View> roots = new ArrayList<>();
        Dialog d = topDialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        // The dialog's views are searched before the screen's, so a match in the dialog comes
        // first.
        roots.add(current.getWindow().getDecorView());
        List<View> found = new ArrayList<>();
        for (View root : roots) find(root, name, found);
        return found.size() >= n ? found.get(n - 1) : null;
    }

    private void find(View v, String what, List<View> found) {
        if (!v.isShown()) return;
        // Matches on resource id, text with line breaks as spaces, hint or content description; a
        // matching view's children are not searched.
        if (what.equals(idName(v)) || (v instanceof TextView && (what.equals(((TextView) v).getText().toString().replace('\n', ' ').trim())
                || what.equals(String.valueOf(((TextView) v).getHint()))))
                || (v.getContentDescription() != null && what.equals(v.getContentDescription().toString()))) {
            found.add(v);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (g instanceof DrawerLayout && ((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity != 0
                        && !((DrawerLayout) g).isDrawerOpen(c)) continue;
                find(c, what, found);
            }
        }
    }

    private String idName(View v) {
        // Only ids in the app's own package (0x7f) are named; others give null.
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) != 0x7f) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private Intent intent(String[] w, String action) {
        Intent i = action != null ? new Intent(action) : new Intent();
        // Extras start at w[2]; w[1] is the class for start and the action for broadcast.
        int first = 2;
        if (action == null) {
            // A leading dot makes the name relative to the app's package.
            String cls = w[1].startsWith(".") ? PKG + w[1] : w[1];
            i.setClassName(PKG, cls);
        }
        for (int k = first; k < w.length; k++) {
            String[] kv = w[k].split("=", 2);
            String key = kv[0].replaceFirst("^extra\\.", ""); // extra.action: an extra named action
            // Values are typed by form: count=3 is an int, on=true a boolean, code="0912" the
            // string 0912, and city=New_York the string "New York".
            if (kv[0].equals("action")) i.setAction(kv[1]);
            else if (kv[0].equals("data")) i.setData(Uri.parse(kv[1]));
            else if (kv[1].matches("-?\\d+")) i.putExtra(key, Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false")) i.putExtra(key, Boolean.parseBoolean(kv[1]));
            else if (kv[1].matches("\".*\"")) i.putExtra(key, kv[1].substring(1, kv[1].length() - 1)); // "0912", "where_am_i": as written
            else i.putExtra(key, kv[1].replace('_', ' ')); // a_b: a space
        }
        return i;
    }

    private static void invoke(Object o, String method) {
        try {
            Class<?> c = o.getClass();
            // Climbs to the first class declaring the method, so an inherited protected method is
            // found.
            while (c.getSuperclass() != null && java.util.Arrays.stream(c.getDeclaredMethods()).noneMatch(m -> m.getName().equals(method))) {
                c = c.getSuperclass();
            }
            java.lang.reflect.Method m = c.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(o);
        } catch (ReflectiveOperationException e) {
            System.out.println("  ! " + method + ": " + e);
        }
    }
}
