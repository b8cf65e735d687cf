/*
 * Tests Utils.ShowMessagePopup. With a resumed activity and a third argument of false, it shows a
 * Dialog whose tv_message holds the text and whose content description has the success prefix
 * added. The text is spoken once and the Dialog is gone after 4.5 s. With the activity paused and
 * a third argument of true, a window is added through the WindowManager only while overlay drawing
 * is allowed, the same text shown twice gives one window, and the window is removed after the
 * timeout. The last test checks that a popup shown while the previous one slides out is the one
 * left on screen. Time is moved forward with host.run.
 */
package com.quadatix.rasascreenreader.untils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadatix.rasascreenreader.HelpActivity;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.services.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopMessageTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The popups shown over other apps. */
    private List<View> overlays() {
        // Only views that contain R.id.tv_message are counted, so other windows that the shadow
        // window manager records are left out.
        List<View> popups = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.tv_message) != null) popups.add(v);
        }
        return popups;
    }

    @Test
    public void popupInsideTheAppIsShownSpokenAndGoesAway() {
        // setup() takes the activity through create, start and resume, so the popup has a live
        // activity to attach its Dialog to.
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Utils.ShowMessagePopup(screen, "تنظیمات ذخیره شد", false);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        TextView text = popup.findViewById(R.id.tv_message);
        assertEquals("تنظیمات ذخیره شد", text.getText().toString());
        // The description is the prefix string followed directly by the text, with no separator.
        assertEquals(host.app.getString(R.string.TopMessage_success_prefix) + "تنظیمات ذخیره شد",
                text.getContentDescription().toString());
        assertEquals(Collections.singletonList("تنظیمات ذخیره شد"), host.heard());
        // 4.5 s is past the 4 s display plus the 0.4 s slide-out given in the last test.
        host.run(4_500);
        assertFalse(popup.isShowing());
    }

    @Test
    public void popupOverOtherAppsNeedsTheOverlayPermissionAndIsNotRepeated() {
        // the app is in the background
        Robolectric.buildActivity(HelpActivity.class).setup().pause();
        ShadowSettings.setCanDrawOverlays(false);
        Utils.ShowMessagePopup(host.app, "اینترنت در دسترس نیست", true);
        // Without overlay permission nothing is added, yet the text is still spoken.
        assertTrue(overlays().isEmpty());
        assertEquals(Collections.singletonList("اینترنت در دسترس نیست"), host.heard());

        ShadowSettings.setCanDrawOverlays(true);
        Utils.ShowMessagePopup(host.app, "خطا در اتصال به سرور", true);
        // The same text again, while the first one is still on screen, must neither add a second
        // window nor be spoken again.
        Utils.ShowMessagePopup(host.app, "خطا در اتصال به سرور", true);
        assertEquals(1, overlays().size());
        TextView text = overlays().get(0).findViewById(R.id.tv_message);
        assertEquals("خطا در اتصال به سرور", text.getText().toString());
        // The expected list no longer holds the text spoken before, so the test relies on heard()
        // giving only what was spoken since its previous call.
        assertEquals(Collections.singletonList("خطا در اتصال به سرور"), host.heard());
        host.run(4_500);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void overlayShownWhileTheLastOneSlidesOutStays() {
        Robolectric.buildActivity(HelpActivity.class).setup().pause();
        ShadowSettings.setCanDrawOverlays(true);
        Utils.ShowMessagePopup(host.app, "خطا در اتصال به سرور", true);
        // the first popup slides out from 4 s to 4.4 s; the next comes at 4.1 s
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> Utils.ShowMessagePopup(host.app, "اینترنت در دسترس نیست", true), 4_100);
        // By 5 s the first popup has finished sliding out. The window left must be the second one,
        // so removing the first must not take the newer popup with it.
        host.run(5_000);
        assertEquals(1, overlays().size());
        TextView text = overlays().get(0).findViewById(R.id.tv_message);
        assertEquals("اینترنت در دسترس نیست", text.getText().toString());
    }
}
