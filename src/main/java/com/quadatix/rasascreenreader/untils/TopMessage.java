/*
 * Shows short success or error banners at the top of the screen, speaks them through
 * CGataTextToSpeech and pushes them to accessibility services. success and error drop empty text
 * and an immediate repeat of the last message, then choose a path. When RasaApplication reports a
 * current activity, the banner is a translucent Dialog over that activity; otherwise it is a
 * system overlay window added through WindowManager, which needs the draw-over-apps permission.
 * Both paths inflate the same top_message_popup layout, slide it in, announce it and schedule a
 * slide-out four seconds later on one main-looper Handler. All state is static: a new overlay
 * clears both the old overlay and any dialog, while a new dialog replaces only the old dialog.
 */
package com.quadatix.rasascreenreader.untils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.RasaApplication;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;

public class TopMessage {

    private static ViewGroup decorView;
    /**
     * Overlay banner currently handed to WindowManager, or null. It can be assigned yet unattached
     * if addView failed, which is why removal code checks getParent first.
     */
    private static View popupView;
    /**
     * Bound to the main looper, so the hide timers, the dialog dismiss timer and the
     * repeat-clearing loop all run on the UI thread, where views and windows may be touched.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending overlay hide, kept so it can be cancelled; otherwise it would fire later and slide
     * out whatever newer banner popupView then holds.
     */
    private static Runnable hideRunnable;
    /**
     * Text of the last banner, compared in success and error to drop repeats. It is reset by
     * hideImmediately and by the two-second loop.
     */
    private static String gLastMessage="";

    // Dialog support for announcements
    private static Dialog currentDialog;
    /**
     * Timer that starts the dialog's slide-out. It is cancelled whenever the dialog is replaced or
     * hidden, so an old timer cannot close a newer dialog early.
     */
    private static Runnable currentDialogDismissRunnable;

    // Clears the last message every 2 seconds so a repeated message can be shown again
    private static final Runnable clearLastMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // The ticks run on a fixed rhythm, not per message. A message shown at 3.9 s is
            // cleared by the 4.0 s tick, so a repeat at 4.1 s shows again. A message shown at 4.1
            // s blocks repeats until the 6.0 s tick.
            gLastMessage = "";
            // Schedule the next run
            handler.postDelayed(this, 2000);
        }
    };
    static {
        // Start the repeating task
        handler.postDelayed(clearLastMessageRunnable, 2000);
    }

    /**
     * Removes everything at once without animation: cancels the overlay hide timer, detaches the
     * overlay through the WindowManager of the view's own context, cancels the dialog timer and
     * dismisses the dialog. Errors are swallowed so the fields are still nulled. Clearing
     * gLastMessage lets the same text be shown again right after.
     */
    public static void hideImmediately() {
        if (hideRunnable != null && handler != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        if (popupView != null) {
            try {
                android.view.WindowManager wm = (android.view.WindowManager) popupView.getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
                if (wm != null && popupView.getParent() != null) {
                    wm.removeViewImmediate(popupView);
                }
            } catch (Exception ignored) { }
            popupView = null;
        }
        // Also dismiss any dialog immediately (no animation)
        if (currentDialogDismissRunnable != null) {
            handler.removeCallbacks(currentDialogDismissRunnable);
            currentDialogDismissRunnable = null;
        }
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            } catch (Exception ignored) { }
            currentDialog = null;
        }
        gLastMessage = "";
    }

    // Public success and error messages
    public static void success(final Context context, final String message) {
        // Null or empty text is ignored entirely: nothing is shown, spoken or recorded.
        if (message == null || message.isEmpty()) return;
        // Repeats are dropped before anything is shown or spoken. The message is recorded after
        // showing (the overlay path clears the last one), even if showing returns early.
        if(message.equals(gLastMessage)) return;

        // If app is in foreground, show a Dialog; otherwise show overlay
        if (RasaApplication.getCurrentActivity()==null) {
            // No tracked activity means the app is not in front, so the banner needs a system
            // overlay; it is silently skipped when the overlay permission is missing.
            showOverlay(context, message, true);
        } else {
            showInsideApp(context, message, true);
        }
        gLastMessage=message;
        // Speech runs even when neither path showed anything, for example with no overlay
        // permission or a finishing activity.
        CGataTextToSpeech.Say(context, message);
    }

    /**
     * Same flow as success, with the error icon, colour, description and prefix.
     */
    public static void error(final Context context, final String message) {
        if (message == null || message.isEmpty()) return;
        if(message.equals(gLastMessage)) return;

        // If app is in foreground, show a Dialog; otherwise show overlay
        if (RasaApplication.getCurrentActivity()==null) {
            showOverlay(context, message, false);
        } else {
            showInsideApp(context, message, false);
        }
        gLastMessage=message;
        CGataTextToSpeech.Say(context, message);
    }

    // Show announcement as Dialog when app is in foreground
    private static void showInsideApp(Context context, String message, boolean isSuccess) {
        // The activity is read again here; a finishing or destroyed activity cannot host a Dialog
        // window, so nothing is shown.
        Activity activity = RasaApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            // Dismiss existing dialog
            if (currentDialog != null) {
                try {
                    // The old dialog is dismissed without its slide-out and its timer cancelled,
                    // so only the newest dialog is tracked. An old slide-out still running sees a
                    // different currentDialog and leaves it alone.
                    currentDialog.dismiss();
                } catch (Exception ignored) {}
                currentDialog = null;
            }
            if (currentDialogDismissRunnable != null) {
                handler.removeCallbacks(currentDialogDismissRunnable);
                currentDialogDismissRunnable = null;
            }

            // Inflate top message popup layout
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent because the Dialog becomes its parent in setContentView.
            View messageView = inflater.inflate(R.layout.top_message_popup, null);
            ImageView ivIcon = messageView.findViewById(R.id.iv_icon);
            TextView tvMessage = messageView.findViewById(R.id.tv_message);
            View popupRoot = messageView.findViewById(R.id.popup_root);

            // Set message
            tvMessage.setText(message);

            // Set icon and colors based on message type
            if (isSuccess) {
                ivIcon.setImageResource(R.drawable.ic_success);
                popupRoot.setBackgroundColor(Color.parseColor("#2E7D32"));
                ivIcon.setContentDescription(PublicVals.getString(R.string.TopMessage_success_desc));
            } else {
                ivIcon.setImageResource(R.drawable.ic_error);
                popupRoot.setBackgroundColor(Color.parseColor("#C62828"));
                ivIcon.setContentDescription(PublicVals.getString(R.string.TopMessage_error_desc));
            }

            // Prefix message with success/error prefixes
            String alertMsg = isSuccess ?
                    (PublicVals.getString(R.string.TopMessage_success_prefix) + message) :
                    (PublicVals.getString(R.string.TopMessage_error_prefix) + message);
            // The spoken form carries the success or error prefix, so screen reader users hear the
            // kind of message while the visible text stays plain.
            messageView.setContentDescription(alertMsg);
            tvMessage.setContentDescription(alertMsg);

            // Make announcement assertive
            ViewCompat.setAccessibilityPaneTitle(messageView, alertMsg);
            // The pane title and assertive live region make accessibility services report the
            // banner as it appears, interrupting current speech.
            messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);

            // Create dialog
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            // requestWindowFeature must come before setContentView, or the framework throws.
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(messageView);
            // The back key and outside taps cannot close it; only the four-second timer or
            // hideImmediately do.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.TOP);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Let touches outside the dialog reach the windows behind it
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

                // Remove dim
                window.setDimAmount(0f);

                // Offset from the top
                WindowManager.LayoutParams lp = window.getAttributes();
                // With TOP gravity, lp.y pushes the window 100 pixels down from the top edge.
                lp.y = 100;
                window.setAttributes(lp);
            }

            // Show dialog
            dialog.show();
            // Stored only after show returns, so a show that throws leaves no dialog tracked.
            currentDialog = dialog;

            // Animate in
            messageView.setTranslationY(-200);
            // Starts 200 pixels above its place and transparent, then over 300 ms slides to 50
            // pixels below it while fading in.
            messageView.setAlpha(0f);
            messageView.animate()
                    .translationY(50)
                    .alpha(1f)
                    .setDuration(300)
                    .start();

            // Announce
            messageView.postDelayed(() -> {
                try {
                    // The 300 ms delay matches the slide-in, so the announcement follows the
                    // settled banner. Errors are ignored because the dialog may already be gone.
                    PublicVals.announceForAccessibility(messageView, alertMsg);
                    messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                } catch (Exception ignored) {}
            }, 300);

            // Auto-dismiss after 4 seconds
            currentDialogDismissRunnable = () -> animateDialogOut(messageView);
            // 4000 ms visible plus a 300 ms slide-out, about 4.3 seconds in all.
            handler.postDelayed(currentDialogDismissRunnable, 4000);

        } catch (Exception e) {
        }
    }

    /**
     * Slides the dialog's content up and out over 300 ms, then dismisses it. The dialog is
     * captured first, and the end action dismisses only if it is still current, so a newer dialog
     * shown during the fade survives. If the animation cannot start, it dismisses at once.
     */
    static void animateDialogOut(View messageView) {
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                final Dialog dialog = currentDialog;
                messageView.animate()
                        .translationY(-200)
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction(() -> { if (currentDialog == dialog) dismissDialogQuietly(); })
                        .start();
            }
        } catch (Exception e) {
            dismissDialogQuietly();
        }
    }

    /**
     * Dismisses and forgets the tracked dialog, ignoring errors such as a window that is already
     * detached.
     */
    private static void dismissDialogQuietly() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception ignored) {}
            currentDialog = null;
        }
    }

    /**
     * Overlay path used while no activity is in front. Settings.canDrawOverlays guards the
     * TYPE_APPLICATION_OVERLAY window, which cannot be added without that permission.
     */
    private static void showOverlay(Context context, String message, boolean isSuccess) {
        // Check overlay permission
        if (!android.provider.Settings.canDrawOverlays(context)) {
            return;
        }

        // Clears any previous overlay, dialog and timer first, and resets gLastMessage, which the
        // caller sets again afterwards.
        hideImmediately();

        // The overlay is built and added with the application context from PublicVals rather than
        // the caller's. The same WindowManager is later passed to animateOut for removal.
        final Context appContext = PublicVals.getContext();
        final WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        // Remove existing overlay
        if (popupView != null && popupView.getParent() != null) {
            windowManager.removeViewImmediate(popupView);
        }

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(appContext);
        popupView = inflater.inflate(R.layout.top_message_popup, null);

        // Get views
        ImageView ivIcon = popupView.findViewById(R.id.iv_icon);
        TextView tvMessage = popupView.findViewById(R.id.tv_message);
        View popupRoot = popupView.findViewById(R.id.popup_root);

        // Set message
        tvMessage.setText(message);

        // Content descriptions for TalkBack
        tvMessage.setContentDescription(message);
        // Plain descriptions first; the popup's own description is replaced below by the prefixed
        // form.
        popupView.setContentDescription(message);

        // Set icon and colors based on message type
        if (isSuccess) {
            ivIcon.setImageResource(R.drawable.ic_success);
            popupRoot.setBackgroundColor(Color.parseColor("#2E7D32")); // Green
            ivIcon.setContentDescription(PublicVals.getString(R.string.TopMessage_success_desc));
        } else {
            ivIcon.setImageResource(R.drawable.ic_error);
            popupRoot.setBackgroundColor(Color.parseColor("#C62828")); // Red
            ivIcon.setContentDescription(PublicVals.getString(R.string.TopMessage_error_desc));
        }
        String alertMsg= isSuccess ? PublicVals.getString(R.string.TopMessage_success_prefix) +message : PublicVals.getString(R.string.TopMessage_error_prefix) +message;
        // CRITICAL: Set accessibility properties for TalkBack
        popupView.setContentDescription(alertMsg);
        ViewCompat.setAccessibilityPaneTitle(popupView, alertMsg);
        // Mark as live region
        popupView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);

        // Set layout params (non-focusable to allow touch events to pass through)
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                     WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                     WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                 PixelFormat.TRANSLUCENT
        );

        // FLAG_SHOW_WHEN_LOCKED lets the banner appear over the lock screen, and
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath.
        params.gravity = Gravity.TOP;
        params.y = 100; // Offset from the top

        // Add view to window manager
        try {
            // If addView throws, the method returns before the animation and timers. popupView
            // stays assigned but has no parent, so later removal only nulls it.
            windowManager.addView(popupView, params);

            // Make it focusable after adding
            popupView.setFocusable(true);
            popupView.setFocusableInTouchMode(true);

            // CRITICAL: Delay TalkBack announcement until view is drawn
            popupView.post(() -> announceOverlayMessage(appContext, alertMsg));

        } catch (Exception e) {
            return;
        }

        // Animate in
        popupView.setTranslationY(-200);
        // Same slide as the dialog but over 400 ms: from 200 pixels above its place to 50 pixels
        // below it, fading in.
        popupView.setAlpha(0f);
        popupView.animate()
                .translationY(50)
                .alpha(1f)
                .setDuration(400)
                .start();

        // Announce again once the animation has run
        popupView.postDelayed(() -> announceOverlayDelayed(appContext, alertMsg), 500);

        // Schedule hide
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Uses the WindowManager that added the view, so the same one removes it.
                animateOut(windowManager);
            }
        };
        // The overlay stays 4000 ms, then animateOut slides it away over 400 ms. hideImmediately
        // cancels this if a new overlay arrives first.
        handler.postDelayed(hideRunnable, 4000); // hide after 4 seconds
    }

    /**
     * A variant of showOverlay that marks the banner as a polite live region without a pane title.
     * It announces through announcePopupFocused and announcePopup, which send events without first
     * checking whether accessibility is enabled and have no Toast fallback.
     */
    private static void showOverlay1(Context context, String message, boolean isSuccess) {
        // Check overlay permission
        if (!android.provider.Settings.canDrawOverlays(context)) {
            return;
        }

        hideImmediately();

        final Context appContext = PublicVals.getContext();
        final WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        // Remove existing overlay
        if (popupView != null && popupView.getParent() != null) {
            windowManager.removeViewImmediate(popupView);
        }

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(appContext);
        popupView = inflater.inflate(R.layout.top_message_popup, null);

        // Get views
        ImageView ivIcon = popupView.findViewById(R.id.iv_icon);
        TextView tvMessage = popupView.findViewById(R.id.tv_message);
        View popupRoot = popupView.findViewById(R.id.popup_root);

        // Set message
        tvMessage.setText(message);

        // Content descriptions for TalkBack
        tvMessage.setContentDescription(message);
        popupView.setContentDescription(message);

        // Set icon and colors based on message type
        if (isSuccess) {
            ivIcon.setImageResource(R.drawable.ic_success);
            popupRoot.setBackgroundColor(Color.parseColor("#2E7D32")); // Green
            ivIcon.setContentDescription(PublicVals.getString(R.string.TopMessage_success_desc));
        } else {
            ivIcon.setImageResource(R.drawable.ic_error);
            popupRoot.setBackgroundColor(Color.parseColor("#C62828")); // Red
            ivIcon.setContentDescription(PublicVals.getString(R.string.TopMessage_error_desc));
        }
        String alertMsg= isSuccess ? PublicVals.getString(R.string.TopMessage_success_prefix) +message : PublicVals.getString(R.string.TopMessage_error_prefix) +message;
        // A polite live region waits for current speech to finish instead of interrupting it.
        popupView.setContentDescription(alertMsg);
        // Mark as polite live region
        popupView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // Set layout params (non-focusable to allow touch events to pass through)
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                     WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                     WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                 PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.TOP;
        params.y = 100; // Offset from the top

        // Add view to window manager
        try {
            windowManager.addView(popupView, params);

            // Make it focusable after adding
            popupView.setFocusable(true);
            popupView.setFocusableInTouchMode(true);

            // Delay TalkBack announcement until view is drawn
            popupView.post(() -> announcePopupFocused(alertMsg));

        } catch (Exception e) {
            return;
        }

        // Animate in
        popupView.setTranslationY(-200);
        popupView.setAlpha(0f);
        popupView.animate()
                .translationY(50)
                .alpha(1f)
                .setDuration(400)
                .start();

        // Announce again once the animation has run
        popupView.postDelayed(() -> announcePopup(alertMsg), 500);

        // Schedule hide
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                animateOut(windowManager);
            }
        };
        handler.postDelayed(hideRunnable, 4000); // hide after 4 seconds
    }

    /**
     * Runs after the overlay is laid out. It moves focus to the overlay and, when an accessibility
     * service is on, sends a window-state-changed event carrying the prefixed text so the screen
     * reader reads it. When accessibility is off, the text is also shown as a Toast. It reads
     * popupView, so it must run while the overlay is still tracked.
     */
    static void announceOverlayMessage(Context appContext, String alertMsg) {
        popupView.requestFocus();
        AccessibilityManager accessibilityManager = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            try {
                AccessibilityEvent announceEvent = AccessibilityEvent.obtain(
                        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                );
                announceEvent.getText().add(alertMsg);
                announceEvent.setContentDescription(alertMsg);
                // The unchecked send skips the enabled test, which the surrounding branch has
                // already made.
                popupView.sendAccessibilityEventUnchecked(announceEvent);
            } catch (Exception e) {
                ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error sending accessibility event: "), "TopMessage");
            }
        } else {
            Logger.w("TopMessage", "Accessibility not enabled, skipping event");
            Toast.makeText(appContext, alertMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Second announcement 500 ms after showing, once the 400 ms slide-in is done: a window-state
     * change, an explicit announcement through PublicVals and a focus event. It does nothing if
     * the overlay was already removed or accessibility is off.
     */
    static void announceOverlayDelayed(Context appContext, String alertMsg) {
        if (popupView != null) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                try {
                    popupView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                    PublicVals.announceForAccessibility(popupView, alertMsg);
                    popupView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                } catch (Exception e) {
                    ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error in delayed accessibility: "), "TopMessage");
                }
            }
        }
    }

    /**
     * Sends the same event as announceOverlayMessage, without the enabled check or Toast; it is
     * used only by showOverlay1.
     */
    static void announcePopupFocused(String alertMsg) {
        popupView.requestFocus();
        AccessibilityEvent announceEvent = AccessibilityEvent.obtain(
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        );
        announceEvent.getText().add(alertMsg);
        announceEvent.setContentDescription(alertMsg);
        popupView.sendAccessibilityEventUnchecked(announceEvent);
    }

    /**
     * Delayed counterpart of announceOverlayDelayed for showOverlay1, again without the enabled
     * check.
     */
    static void announcePopup(String alertMsg) {
        if (popupView != null) {
            popupView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            PublicVals.announceForAccessibility(popupView, alertMsg);
            popupView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Slides the overlay up and out over 400 ms, then removes it. The view is captured so that, if
     * another banner replaced popupView during the fade, the end action leaves the new one in
     * place. If the animation throws, the overlay is removed at once.
     */
    static void animateOut(WindowManager wm) {
        if (wm == null || popupView == null) return;
        final View view = popupView;
        try {
            popupView.animate()
                    .translationY(-200)
                    .alpha(0f)
                    .setDuration(400)
                    .withEndAction(() -> { if (popupView == view) removePopupView(wm); })
                    .start();
        } catch (Exception e) {
            removePopupView(wm);
        }
    }

    /**
     * Detaches the overlay if it is attached, and nulls popupView even when removal fails.
     */
    static void removePopupView(WindowManager wm) {
        try {
            if (popupView != null && popupView.getParent() != null) {
                wm.removeViewImmediate(popupView);
            }
        } catch (Exception ignored) {}
        popupView = null;
    }

}
