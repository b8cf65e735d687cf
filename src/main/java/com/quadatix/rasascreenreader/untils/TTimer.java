/*
 * Repeating timer that calls a listener on the main thread every interval milliseconds while it is
 * enabled. One Runnable, posted to a main-looper Handler, calls the listener and then reposts
 * itself, so each gap runs from the end of one callback to the start of the next. Start, stop and
 * restart all go through setEnabled, which keeps the enabled and running flags in step with the
 * pending post. Static helpers add null-tolerant start and stop and one-shot use.
 */
package com.quadatix.rasascreenreader.untils;

import android.os.Handler;
import android.os.Looper;

public class TTimer {

    public static interface OnTimerListener {
        void onTimer();
    }

    /**
     * Delay in milliseconds, 1000 by default, used both for the first tick and for each repeat.
     */
    private long interval = 1000;
    private OnTimerListener listener;
    private boolean enabled = false;
    /**
     * Set when a tick is posted and cleared only by disabling the timer.
     */
    private boolean running = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops a tick that was already dequeued when stop ran.
            if (!enabled) return;

            if (listener != null) {
                listener.onTimer();
            }

            // Checked again because the listener may have stopped the timer, and removeCallbacks
            // keeps just one post pending. For example, with an interval of 1000 ms and a listener
            // that takes 50 ms, ticks land about 1050 ms apart.
            if (enabled) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, interval);
            }
        }
    };

    public TTimer() {
    }

    public TTimer(final long interval) {
        this();
        this.interval = interval;
    }

    public TTimer(final long interval, OnTimerListener listener) {
        this();
        this.interval = interval;
        this.listener = listener;
    }

    /**
     * Calls the given listener at once on the calling thread and then disables the timer; the
     * timer's own listener is not called.
     */
    public static void runOnceAndStop(TTimer timer, OnTimerListener listener) {
        timer.notifyThenStop(listener);
    }

    private void notifyThenStop(OnTimerListener listener) {
        listener.onTimer();
        stop();
    }

    /**
     * Returns the timer so the caller can cancel it before it fires.
     */
    public static TTimer runAfter(long delayMs, OnTimerListener l) {
        TTimer timer = new TTimer();
        timer.runOnce(delayMs, l);
        return timer;
    }

    public static void safeRestart(TTimer timer) {
        if (timer != null && !timer.isEnabled()) {
            timer.restart();
        }
    }

    public static void safeStop(TTimer timer) {
        if (timer != null && timer.isEnabled()) {
            timer.stop();
        }
    }

    public void destroy() {
        stop();
        listener = null;
    }

    public void fireNow() {
        if (listener != null) {
            listener.onTimer();
        }
    }

    public long getInterval() {
        return interval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stopping first drops the pending tick, so the next one fires a full interval after this
     * call.
     */
    public void restart() {
        stop();
        start();
    }

    /**
     * Replaces both the interval and the listener; the callback is wrapped in a
     * LocationTimerCallback together with this timer before starting.
     */
    public void runOnce(final long interval, OnTimerListener callback) {
        this.interval = interval;
        this.listener = new LocationTimerCallback(this, callback);
        start();
    }

    public void setEnabled(final boolean enabled) {
        // A call with the current value does nothing, so start on an already enabled timer does
        // not reset its schedule.
        if (this.enabled == enabled) return;

        this.enabled = enabled;

        if (enabled) {
            if (!running) {
                running = true;
                handler.postDelayed(timerRunnable, interval);
            }
        } else {
            running = false;
            handler.removeCallbacks(timerRunnable);
        }
    }




    /**
     * When enabled, the timer restarts so the new value takes effect at once: setting 200 ms at
     * 700 ms into a 1000 ms period fires 200 ms after the call, not at 1000 ms.
     */
    public void setInterval(final long interval) {
        this.interval = interval;
        if (enabled) {
            stop();
            start();
        }
    }

    public void setOnTimerListener(OnTimerListener listener) {
        this.listener = listener;
    }

    public void start() {
        setEnabled(true);
    }

    public void stop() {
        setEnabled(false);
    }
}
