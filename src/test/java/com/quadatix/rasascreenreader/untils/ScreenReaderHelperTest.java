/*
 * Checks that text passed to CGataTextToSpeech is also sent to TalkBack as TYPE_ANNOUNCEMENT
 * accessibility events, in the order given, with repeats dropped. setUp turns on the shadow
 * AccessibilityManager and allows drawing over other apps. The test then moves time forward with
 * host.run and reads the recorded events back from the shadow.
 */
package com.quadatix.rasascreenreader.untils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.services.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenReaderHelperTest {
    private Host host;
    private AccessibilityManager talkBack;

    @Before
    public void setUp() {
        host = new Host();
        // TalkBack is on and the app may draw over other apps
        talkBack = (AccessibilityManager) host.app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(talkBack).setEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        shadowOf(talkBack).setEnabled(false);
        host.stop();
    }

    /** The texts announced, in order (each is sent twice, before and after the view's text is set). */
    private List<String> announced() {
        // Only adjacent equal texts are merged, and only the first text of each event is read. For
        // example, events A, A, B, B give [A, B], while A, B, A give [A, B, A].
        List<String> texts = new ArrayList<>();
        for (AccessibilityEvent e : shadowOf(talkBack).getSentAccessibilityEvents()) {
            if (e.getEventType() != AccessibilityEvent.TYPE_ANNOUNCEMENT) continue;
            String text = e.getText().get(0).toString();
            if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) texts.add(text);
        }
        return texts;
    }

    @Test
    public void everySpokenTextIsAnnouncedToTalkBackInTurnWithoutRepeats() {
        CGataTextToSpeech.Say(host.app, "پیام اول");
        CGataTextToSpeech.SayToQueue(host.app, "پیام دوم");
        // This text differs from the one before only by a trailing space. The expected list still
        // holds "پیام دوم" once, so it must not turn into a separate announcement.
        CGataTextToSpeech.SayToQueue(host.app, "پیام دوم ");
        // After 1 s only the first text is expected, so the queued ones have to wait for it. By
        // the 3 s mark the second text has followed.
        host.run(1_000);
        assertEquals(Arrays.asList("پیام اول"), announced());
        host.run(2_000);
        assertEquals(Arrays.asList("پیام اول", "پیام دوم"), announced());
        // the same text again within 3 s is not announced again
        int events = shadowOf(talkBack).getSentAccessibilityEvents().size();
        CGataTextToSpeech.Say(host.app, "پیام دوم");
        host.run(2_000);
        assertEquals(events, shadowOf(talkBack).getSentAccessibilityEvents().size());
    }
}
