/*
 * Drives the voice navigation accessibility service with spoken Persian commands against the app's
 * settings screen, checking focus, the border overlay, global actions, clicks, scrolling and media
 * keys. setUp turns on accessibility and touch exploration, switches voice commands on, lists the
 * service as enabled, opens the screen, creates the service and hands it that screen's window as
 * its active root. Each say() sends words through VoiceNavServiceHelper, delivers every intent
 * started for the service to its onStartCommand and runs the host 500 ms. tearDown resets the
 * shared static query flag and destroys the service before stopping stub and host.
 */
package com.quadatix.rasascreenreader.accessibility;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.services.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class VoiceNavigationTest {
    private Host host;
    private BackendStub backend;
    private AccessibilityManager accessibility;
    private TtsSettingsActivity screen;
    private ServiceController<VoiceNavigationAccessibilityService> nav;
    /**
     * The screen's root node, which the service sees as its active window; focused() searches it.
     */
    private AccessibilityNodeInfo root;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        backend = BackendStub.start(Files.createTempDirectory("backend"));
        // Points the backend origin at the stub.
        System.setProperty("rasa.backend.origin", backend.baseUrl());
        // a screen reader's touch exploration is on, so views take accessibility focus
        accessibility = (AccessibilityManager) host.app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        // Set before the screen is built, so its voice command box opens checked.
        PublicVals.getSettings().setChVoiceCommand(true);
        allowService(true);
        screen = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
        // Lets the screen's start-up work run for 600 ms before the service exists.
        host.run(600);
        // Only created, not started: starts arrive through deliver() as intents.
        nav = Robolectric.buildService(VoiceNavigationAccessibilityService.class).create();
        // Feeds the service any start intents already queued.
        deliver();
        showWindow(screen.getWindow().getDecorView());
    }

    @After
    public void tearDown() {
        // Resets Robolectric's static record of app-process queries, so it does not carry into the
        // next test.
        ReflectionHelpers.setStaticField(ShadowAccessibilityNodeInfo.class, "queryFromAppProcessWasEnabled", false);
        shadowOf(accessibility).setEnabled(false);
        nav.destroy();
        System.clearProperty("rasa.backend.origin");
        backend.stop();
        host.stop();
    }

    /** The user switches the service on or off in Android's accessibility settings. */
    private void allowService(boolean on) {
        // An empty list removes every enabled service, not only this one.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? new ComponentName(host.app, VoiceNavigationAccessibilityService.class).flattenToString() : "");
    }

    /**
     * The host's part: Android shows the activity's window (Robolectric's window session doesn't
     * report it visible) and gives the service that window's content, queried in this process.
     */
    private void showWindow(View decor) {
        // Calls the private visibility hook by reflection, as the window manager would when the
        // window is shown.
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        host.follow();
        // A throwaway node turns on app-process querying for the decor before its root node is
        // built.
        AccessibilityNodeInfo.obtain().setQueryFromAppProcessEnabled(decor, true);
        root = decor.createAccessibilityNodeInfo();
        root.setQueryFromAppProcessEnabled(decor, true);
        // getRootInActiveWindow() on the service now returns this node.
        shadowOf(nav.get()).setRootInActiveWindow(root);
    }

    /** The assistant hears a navigation command and hands it on, as VoiceEngine does. */
    private void say(String words) {
        // sendCommand returns true when it takes the words as a navigation command.
        assertTrue(VoiceNavServiceHelper.sendCommand(host.app, words));
        deliver();
        host.run(500);
    }

    /** Android hands the service the intents started for it. */
    private void deliver() {
        Intent i;
        while ((i = host.nextStart(VoiceNavigationAccessibilityService.class)) != null) nav.withIntent(i).startCommand(0, 1);
    }

    private AccessibilityNodeInfo focused() {
        return root.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
    }

    /** The media keys broadcast, in order (each is sent as a down and an up event). */
    private List<Integer> mediaKeys() {
        // A LinkedHashSet keeps first-seen order and merges the down and up events of a key into
        // one code; the same key sent twice also shows once.
        Set<Integer> keys = new LinkedHashSet<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
                keys.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }
        return new ArrayList<>(keys);
    }

    @Test
    public void focusMovesAlongTheScreenAndTheBorderFollowsIt() {
        say("اولین");
        AccessibilityNodeInfo first = focused();
        assertNotNull(first);
        say("برو بعدی");
        // The next command moves focus off the first element.
        assertNotEquals(first, focused());
        // the user hears where the focus went
        assertEquals(Arrays.asList(host.app.getString(R.string.first_element_colon) + "باز کردن منو",
                host.app.getString(R.string.first_element), "رسا"), host.heard());
        say("قبلی");
        assertEquals(first, focused());
        // back from the first wraps round to the last on screen
        say("قبلی");
        assertNotEquals(first, focused());
        say("اولین");
        assertEquals(first, focused());

        View border = null;
        // Finds the border among the service's windows as a FrameLayout added as an application
        // overlay; the last such view wins.
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) nav.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof FrameLayout && ((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) border = v;
        }
        Rect bounds = new Rect();
        first.getBoundsInScreen(bounds);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) border.getLayoutParams();
        assertEquals(View.VISIBLE, border.getVisibility());
        // The border sits 4 px outside the node on each side: bounds at left 10 with width 100
        // give x 6 and width 108.
        assertEquals(bounds.left - 4, at.x);
        assertEquals(bounds.top - 4, at.y);
        assertEquals(bounds.width() + 8, at.width);
    }

    @Test
    public void globalActions() {
        for (String words : new String[]{"بازگشت", "خانه", "برنامه‌های اخیر", "اعلان‌ها", "تنظیمات سریع", "منوی خاموشی"}) {
            say(words);
        }
        // Each phrase must trigger exactly one global action, in the order said.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS,
                GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_QUICK_SETTINGS, GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(nav.get()).getGlobalActionsPerformed());
    }

    @Test
    public void clickPressesTheFocusedControlAndScrollMovesItsList() {
        RadioButton borna = screen.findViewById(R.id.rbBorna);
        assertFalse(borna.isChecked());
        // the user touches it with the screen reader on
        borna.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        // The click goes to the accessibility-focused control and checks it.
        say("کلیک کن");
        assertTrue(borna.isChecked());

        // The ScrollView three levels up from the radio button holds the list.
        ScrollView list = (ScrollView) screen.findViewById(R.id.rbBorna).getParent().getParent().getParent();
        say("اسکرول پایین");
        // Robolectric draws no frames: the next frame runs the list's scroll
        list.computeScroll();
        // One computeScroll step is enough to leave the top.
        assertTrue(list.getScrollY() > 0);
    }

    @Test
    public void keywordsAreNormalisedAndTheRightEntryWins() {
        RadioButton borna = screen.findViewById(R.id.rbBorna);
        borna.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        // Arabic kaf and yeh as a keyboard may type them; "کلیک" holds the number "یک"
        say("كليك كن");
        // The normalised spelling still acts as a click rather than a number.
        assertTrue(borna.isChecked());
        // "شیفت تب" holds "تب" (next); "آهنگ بعدی" holds "بعدی"; "متوقف کن" holds "توقف" (play/pause)
        AccessibilityNodeInfo before = focused();
        say("آهنگ بعدی");
        // Taken as media next, so focus stays where it was.
        assertEquals(before, focused());
        say("شیفت تب");
        AccessibilityNodeInfo previous = focused();
        // The longer phrase wins over the next-element word it contains, moving focus back.
        assertNotEquals(before, previous);
        say("برو بعدی");
        assertEquals(before, focused());
        say("متوقف کن");
        say("بی‌صدا");
        // Only the three media commands broadcast keys, in the order said.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_VOLUME_MUTE),
                mediaKeys());
    }

    @Test
    public void commandsReachTheServiceOnlyWhenAllowedAndSwitchedOn() {
        // not a command: nothing is sent
        assertFalse(VoiceNavServiceHelper.sendCommand(host.app, "ساعت چند است"));
        assertNull(host.nextStart(VoiceNavigationAccessibilityService.class));

        // the service not allowed in Android's settings: they are opened instead
        allowService(false);
        while (shadowOf(host.app).getNextStartedActivity() != null) continue;
        // The words are still taken as a command, but with the service not enabled the
        // accessibility settings open and no intent goes to the service.
        assertTrue(VoiceNavServiceHelper.sendCommand(host.app, "بازگشت"));
        assertNull(host.nextStart(VoiceNavigationAccessibilityService.class));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // the settings screen's switch turns commands off: the service ignores them
        allowService(true);
        CheckBox voiceCommands = screen.findViewById(R.id.chVoiceCommand);
        assertTrue(voiceCommands.isChecked());
        // Unchecking the box stores the setting off at once.
        voiceCommands.performClick();
        assertFalse(PublicVals.getSettings().isChVoiceCommand());
        assertTrue(VoiceNavServiceHelper.sendCommand(host.app, "بازگشت"));
        // The command reaches the service but causes no global action.
        deliver();
        assertTrue(shadowOf(nav.get()).getGlobalActionsPerformed().isEmpty());
        voiceCommands.performClick();
        assertTrue(PublicVals.getSettings().isChVoiceCommand());
        // Checked again, the same command goes through as back.
        say("بازگشت");
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), shadowOf(nav.get()).getGlobalActionsPerformed());
    }
}
