/*
 * Queues text for a running screen reader and speaks it one item at a time on the main thread.
 * announce trims and filters the text, appends it to sQueue, and posts a ScreenReaderRunnable only
 * when sProcessing is false. processNext takes one item, speaks it through a 1x1 overlay TextView
 * and posts a delayed ScreenReaderRunnable sized to the text's length. All queue and flag state is
 * static and guarded by LOCK, while view work stays on the main looper. stop, clearQueue and
 * releaseResources empty the queue to different depths, and only releaseResources removes the
 * overlay window.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.quadatix.rasascreenreader.PublicVals;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/**
 * Utility برای خواندن پیام‌ها توسط اسکرین‌ریدر (TalkBack و غیره)
 * و همچنین برای زمانبندی پیام‌ها پس از اتمام خواندن قبلی.
 */
public final class ScreenReaderHelper {

    private static final String TAG = "ScreenReaderHelper";

    // جلوگیری از خواندن پشت سر هم یک متن تکراری در بازه زمانی کوتاه
    private static final long DUPLICATE_WINDOW_MS = 3000L;

    // حداکثر تعداد پیام‌های صف
    private static final int MAX_QUEUE_SIZE = 20;

    /**
     * Guards the queue, its mirror set, sProcessing, the last-announced record, the cached view
     * and the window manager.
     */
    private static final Object LOCK = new Object();

    private static final Handler MAIN_HANDLER =
            new Handler(Looper.getMainLooper());

    /**
     * sQueuedTexts holds exactly the strings in sQueue, and each offer, poll and clear updates
     * both collections, so a text can never appear twice in the queue.
     */
    private static final Queue<String> sQueue = new ArrayDeque<>();
    private static final Set<String> sQueuedTexts = new HashSet<>();

    private static TextView sAnnouncementView;
    private static WindowManager sWindowManager;

    /**
     * True while processing steps are pending. announce posts a step only when the flag is false,
     * and processNext clears it when it finds the queue empty.
     */
    private static boolean sProcessing = false;

    private static String sLastAnnouncedText;
    private static long sLastAnnouncedTime = 0L;

    /**
     * Set by releaseResources and cleared by the next announce; nothing else in this class reads
     * it.
     */
    private static boolean sReleased = false;

    private ScreenReaderHelper() {
    }

    /**
     * پردازش آیتم بعدی صف
     */
    public static void processQueue(Context context) {
        // Like requestNext and processAnnouncement, this runs one processNext step directly
        // without checking or setting sProcessing.
        processNext(context);
    }

    /**
     * اعلان یک پیام به اسکرین ریدر
     */
    public static void announce(Context context, String message) {

        if (message == null) {
            return;
        }

        String text = message.trim();

        if (text.isEmpty()) {
            return;
        }

        // A null context falls back to PublicVals.getContext(). The application context is what
        // gets stored in posted runnables, so pending messages never hold an activity context.
        Context appContext = context != null
                ? context
                : PublicVals.getContext();

        if (appContext == null) {
            Logger.d(TAG, "Context is null");
            return;
        }

        appContext = appContext.getApplicationContext();

        synchronized (LOCK) {

            if (sReleased) {
                sReleased = false;
            }

            // جلوگیری از تکراری در صف
            if (sQueuedTexts.contains(text)) {
                Logger.d(
                        TAG,
                        "Duplicate queued announcement ignored: " + text
                );
                return;
            }

            long now = System.currentTimeMillis();

            // جلوگیری از تکرار نزدیک به زمان
            if (text.equals(sLastAnnouncedText)
                    && now - sLastAnnouncedTime < DUPLICATE_WINDOW_MS) {
                Logger.d(
                        TAG,
                        "Recent duplicate announcement ignored: " + text
                );
                return;
            }

            // حذف قدیمی‌ترین آیتم در صورت پر شدن صف
            if (sQueue.size() >= MAX_QUEUE_SIZE) {
                String removed = sQueue.poll();
                if (removed != null) {
                    sQueuedTexts.remove(removed);
                }
                Logger.d(TAG, "Announcement queue full; oldest removed");
            }

            sQueue.offer(text);
            sQueuedTexts.add(text);

            Logger.d(TAG, "Announcement queued: " + text);

            // Only the first announce of an idle period posts a step; later calls only append to
            // the queue.
            if (!sProcessing) {
                sProcessing = true;
                MAIN_HANDLER.post(
                        new ScreenReaderRunnable(
                                appContext,
                                1
                        )
                );
            }
        }
    }

    /**
     * درخواست پردازش آیتم بعدی صف
     */
    public static void requestNext(Context context) {
        processNext(context);
    }

    /**
     * آزادسازی منابع و View موقت
     */
    public static void releaseResources() {

        synchronized (LOCK) {

            sReleased = true;

            sQueue.clear();
            sQueuedTexts.clear();

            sProcessing = false;

            // Passing null cancels every pending post on the shared main handler, including
            // scheduled next steps.
            MAIN_HANDLER.removeCallbacksAndMessages(
                    null
            );

            sLastAnnouncedText = null;
            sLastAnnouncedTime = 0L;

            // A failed removeView is only logged. The references are dropped either way, so the
            // next getAnnouncementView builds a fresh window.
            if (sAnnouncementView != null
                    && sWindowManager != null) {
                try {
                    sWindowManager.removeView(sAnnouncementView);
                } catch (Exception e) {
                    Logger.d(
                            TAG,
                            "removeView failed: " + e.getMessage()
                    );
                }
            }

            sAnnouncementView = null;
            sWindowManager = null;
        }
    }

    /**
     * Allows about 35 characters per second plus one second, clamped between 1.5 and 6 seconds.
     * For example, 20 characters give 571 + 1000 = 1571 ms, 10 characters give 1285 raised to
     * 1500, and 250 characters give 8142 capped at 6000.
     */
    private static long calculateAnnouncementDelay(String text) {

        if (text == null || text.isEmpty()) {
            return 1000L;
        }

        long charDelay = (text.length() * 1000L) / 35L;

        return Math.min(
                Math.max(charDelay + 1000L, 1500L),
                6000L
        );
    }

    /**
     * پاک کردن صف اعلان‌ها
     */
    public static void clearQueue() {

        // Unlike stop, this leaves sProcessing and pending handler posts alone, and processNext
        // resets the flag when it next finds the queue empty.
        synchronized (LOCK) {

            sQueue.clear();
            sQueuedTexts.clear();

            Logger.d(TAG, "Announcement queue cleared");
        }
    }

    public static void processAnnouncement(Context context) {
        processNext(context);
    }

    /**
     * دریافت یا ساخت View موقت
     */
    private static TextView getAnnouncementView(Context context) {

        // Android views and windows must be touched on the looper that owns them, so any other
        // thread gets null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.d(TAG, "getAnnouncementView called off main thread");
            return null;
        }

        synchronized (LOCK) {

            if (sAnnouncementView != null) {
                return sAnnouncementView;
            }

            // Without overlay permission no view is made, and processNext then schedules its next
            // step after 250 ms.
            if (!Settings.canDrawOverlays(context)) {
                Logger.d(
                        TAG,
                        "SYSTEM_ALERT_WINDOW permission not granted"
                );
                return null;
            }

            sWindowManager = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);

            if (sWindowManager == null) {
                Logger.d(TAG, "WindowManager is null");
                return null;
            }

            TextView view = new TextView(context);

            view.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
            );

            view.setFocusable(false);
            view.setClickable(false);

            view.setEnabled(true);
            view.setVisibility(View.VISIBLE);

            view.setText("");
            view.setContentDescription("");

            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams();

            // A 1x1 window that takes neither focus nor touches keeps the view attached for
            // accessibility events without covering or blocking the screen.
            params.width = 1;
            params.height = 1;

            params.gravity = Gravity.TOP | Gravity.START;

            params.type =
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            params.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            params.format = PixelFormat.TRANSLUCENT;

            try {

                sWindowManager.addView(view, params);

                // The view is cached only after addView succeeds, so a failed attempt is retried
                // from scratch on the next call.
                sAnnouncementView = view;

                Logger.d(
                        TAG,
                        "Hidden announcement View created"
                );

                return view;

            } catch (WindowManager.BadTokenException e) {

                Logger.d(
                        TAG,
                        "BadTokenException: " + e.getMessage()
                );

            } catch (SecurityException e) {

                Logger.d(
                        TAG,
                        "SecurityException: " + e.getMessage()
                );

            } catch (Exception e) {

                Logger.d(
                        TAG,
                        "addView exception: " + e.getMessage()
                );
            }

            return null;
        }
    }


    /**
     * ارسال یک پیام از صف برای اسکرین ریدر
     * همیشه روی Main Thread اجرا می‌شود
     */
    private static void processNext(Context context) {

        // Off the main thread it only posts a ScreenReaderRunnable to the main handler and
        // returns, so the view work below runs only on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {

            MAIN_HANDLER.post(
                    new ScreenReaderRunnable(
                            context,
                            2
                    )
            );

            return;
        }

        String text;

        synchronized (LOCK) {

            // An empty queue clears sProcessing, which lets the next announce post a new step.
            if (sQueue.isEmpty()) {

                sProcessing = false;

                Logger.d(
                        TAG,
                        "Announcement queue is empty"
                );

                return;
            }

            text = sQueue.poll();

            if (text != null) {
                sQueuedTexts.remove(text);
            }
        }

        if (text == null) {

            synchronized (LOCK) {
                sProcessing = false;
            }

            return;
        }

        AccessibilityManager accessibilityManager =
                (AccessibilityManager)
                        context.getSystemService(
                                Context.ACCESSIBILITY_SERVICE
                        );

        if (accessibilityManager != null
                && accessibilityManager.isEnabled()) {

            TextView view =
                    getAnnouncementView(context);

            if (view == null) {

                Logger.d(
                        TAG,
                        "Could not create hidden announcement View"
                );

                // The polled text is not put back into the queue, and the next step is posted 250
                // ms later.
                scheduleNext(
                        context,
                        250L
                );

                return;
            }

            Logger.d(
                    TAG,
                    "Announcing: " + text
            );

            // Recording the text and time before speaking starts the 3000 ms duplicate window that
            // announce checks.
            synchronized (LOCK) {
                sLastAnnouncedText = text;
                sLastAnnouncedTime = System.currentTimeMillis();
            }

            // The text is offered several ways: as content description before and after setText,
            // through a TYPE_VIEW_TEXT_CHANGED event, and twice through announceForAccessibility.
            view.setContentDescription(text);

            view.announceForAccessibility(text);

            view.setText(text);

            view.setContentDescription(text);

            Logger.d(
                    TAG,
                    "View contentDescription = "
                            + view.getContentDescription()
            );

            Logger.d(
                    TAG,
                    "View accessibility important = "
                            + view.isImportantForAccessibility()
            );

            view.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
            );

            view.announceForAccessibility(text);

            scheduleNext(
                    context,
                    calculateAnnouncementDelay(text)
            );

            return;
        }

        Logger.d(
                TAG,
                "Accessibility disabled; announcement skipped"
        );

        // With accessibility off, the polled text is dropped and the next step is posted 100 ms
        // later.
        scheduleNext(
                context,
                100L
        );
    }

    /**
     * آزادسازی منابع و پاکسازی اعلان‌ها
     */
    public static void release() {

        // releaseResources is posted rather than called directly, so the overlay is removed on the
        // main thread.
        MAIN_HANDLER.post(
                ScreenReaderHelper::releaseResources
        );
    }

    /**
     * زمانبندی اعلان بعدی
     */
    private static void scheduleNext(Context context,
                                     long delayMs) {

        MAIN_HANDLER.postDelayed(
                new ScreenReaderRunnable(
                        context,
                        0
                ),
                delayMs
        );
    }

    /**
     * توقف پردازش و پاک کردن صف اعلان‌ها
     */
    public static void stop() {

        // Clears the queue and cancels all pending main-handler posts. Unlike releaseResources, it
        // keeps the overlay view and the last-announced record.
        synchronized (LOCK) {

            sQueue.clear();
            sQueuedTexts.clear();

            sProcessing = false;
        }

        MAIN_HANDLER.removeCallbacksAndMessages(
                null
        );
    }
}
