/*
 * Announces an incoming caller by voice while the phone rings, and can speak the length of the
 * call after it ends. Phone-state broadcasts drive onReceive. It reads the settings, makes sure a
 * PhoneStateListener is registered, and on RINGING starts the reading loop. The loop uses the
 * broadcast's number, or the unknown-number string after a short wait, and repeats the
 * announcement on the main-thread handler until the attempt limit is reached or the state leaves
 * RINGING. OFFHOOK and IDLE, from either the broadcast or the listener, go through stopReading,
 * which resets the shared static flags for the next call.
 */
package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.permission.Feature;
import com.quadatix.rasascreenreader.permission.PermissionManager;
import com.quadatix.rasascreenreader.untils.ContactUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.TTimer;

public class ReceiveCall extends BroadcastReceiver {

    private static final String TAG = "ReceiveCall";
    /**
     * Every delayed task (unknown-number fallback, first attempt, repeat loop) is posted on this
     * one main-looper handler. This lets stopReading cancel them all with a single
     * removeCallbacksAndMessages(null).
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable readingRunnable;
    private static Runnable unknownCallerRunnable;
    private static PhoneStateListener phoneStateListener;
    private static TelephonyManager telephonyManager;
    private static Context appContext;
    private static boolean isListenerRegistered = false;
    /**
     * All call state here is static, so the broadcast path and the listener read and reset the
     * same values whichever receiver instance handles an event. isReading gates both the start of
     * the loop and each repetition.
     */
    private static volatile boolean isReading = false;
    private static volatile boolean isProcessing = false;
    private static boolean waitingForCallerNumber = false;
    /**
     * Latest state string from either source. The repeat loop keeps going only while it equals
     * EXTRA_STATE_RINGING, and stopReading forces it to IDLE.
     */
    private static volatile String lastPhoneState = "";
    /**
     * onReceive recomputes both limits from the settings before it can start any reading. These
     * initial values are therefore only seen before the first qualifying broadcast.
     */
    private static int MAX_ATTEMPTS = 5;
    private static int DELAY_MS = 3;

    /**
     * Counts the announcements spoken for the current ring. sayFirstAttempt sets it to 1, and the
     * loop stops once it reaches MAX_ATTEMPTS.
     */
    private static int attemptCount = 0;
    /**
     * Time the call went OFFHOOK, or 0 when no answered call is being timed. The listener's IDLE
     * branch computes the duration from it and then resets it.
     */
    private static long callStartTime = 0L;
    private static String callerNumber = null;
    private static boolean isCallActive = false;
    private static boolean hasAnnouncedDuration = false;
    /**
     * Set once an announcement has begun for this ring, so a later RINGING broadcast or the
     * fallback cannot start a second one. stopReading clears it.
     */
    private static boolean hasStartedReading = false;

    // Estimated speech duration (approximate)
    private static final int ESTIMATED_SPEAK_DURATION_MS = 3500;

    /**
     * The context argument is not used. The text always goes to CGataTextToSpeech.SayToQueue with
     * the application-wide context from PublicVals.
     */
    private static void say(Context content, String text) {
        Logger.d(TAG, "Say: " + text);
        CGataTextToSpeech.SayToQueue(PublicVals.getContext(), text);
    }

    public static void speakText(String text) {
        sayDuration(text);
    }

    public static void startSpeaking(Context context, String textToSpeak) {
        sayFirstAttempt(context, textToSpeak);
    }

    public static void onUnknownCallerTimeout(ReceiveCall instance, Context context) {
        instance.useUnknownNumber(context);
    }

    private static void sayDuration(String text) {
        say(PublicVals.getContext(), text);
    }

    /**
     * Fallback that runs 1500 ms after a RINGING broadcast with no number. It acts only if
     * onReceive is still waiting and no reading has begun, so a real number that arrived in the
     * meantime wins. It then marks the call active and starts the loop with the localized
     * unknown-number string.
     */
    private void useUnknownNumber(Context context) {
        if (waitingForCallerNumber && !hasStartedReading) {
            Logger.d(TAG, "No caller number received. Using unknown");
            callerNumber = PublicVals.getString(R.string.ReceiveCall_unknown_number);
            hasStartedReading = true;
            isReading = true;
            isCallActive = true;
            hasAnnouncedDuration = false;
            startReadingCallerInfo(context.getApplicationContext(), callerNumber);
        }
    }

    /**
     * Speaks the first announcement and sets the counter to 1. With MAX_ATTEMPTS = 1, the loop's
     * first check therefore stops reading without a second announcement.
     */
    private static void sayFirstAttempt(Context context, String textToSpeak) {
        say(context, textToSpeak); // First immediate attempt
        attemptCount = 1;
        Logger.d(TAG, "Spoke attempt 1");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Drops a broadcast that arrives while another is still being handled. The flag is set
        // only after the settings and permission checks pass, and both later exits clear it again.
        if (isProcessing) return;
        PermissionManager permissionManager = new PermissionManager(context);
        if (!PublicVals.getSettings().getReadIncomingCall() || !permissionManager.isGranted(Feature.INCOMING_CALL_READER)) {
            return;
        }

        isProcessing = true;

        // The settings are re-read on every broadcast, and both values are clamped. A count of 0
        // gives 1 attempt, an interval of 0 gives 1000 ms, and an interval of 4 gives 4000 ms.
        MAX_ATTEMPTS = Math.max(PublicVals.getSettings().getReadIncomingCallCount(), 1);
        DELAY_MS = Math.max(PublicVals.getSettings().getReadIncomingCallInterval() * 1000, 1000);

        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            isProcessing = false;
            return;
        }
        Logger.d(TAG, "Phone state (Broadcast): " + intent.getStringExtra("state"));

        // Registers the listener even if register() was never called, so OFFHOOK, IDLE and call
        // timing are seen from the first ring.
        if (!isListenerRegistered || telephonyManager == null) {
            registerPhoneStateListener(context);
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        Logger.d(TAG, "Phone state (Broadcast): " + state);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            Logger.d(TAG, "Broadcast RINGING received. number=" + incomingNumber);
            // A non-blank number starts reading at once, resets the per-call counters and cancels
            // any pending unknown-number fallback. If reading already began, for example because
            // the fallback fired first, the number is only stored.
            if (incomingNumber != null && !incomingNumber.trim().isEmpty()) {
                callerNumber = incomingNumber;
                Logger.d(TAG, "Real caller number received: " + callerNumber);
                if (!hasStartedReading) {
                    hasStartedReading = true;
                    isReading = true;
                    isCallActive = true;
                    hasAnnouncedDuration = false;
                    attemptCount = 0;
                    waitingForCallerNumber = false;
                    if (unknownCallerRunnable != null) {
                        handler.removeCallbacks(unknownCallerRunnable);
                    }
                    startReadingCallerInfo(context.getApplicationContext(), callerNumber);
                }
            } else {
                // Delay handling: wait for possible real number to arrive
                Logger.d(TAG, "Caller number unavailable. Waiting...");
                waitingForCallerNumber = true;
                // Cancel previous just in case
                if (unknownCallerRunnable != null) {
                    handler.removeCallbacks(unknownCallerRunnable);
                }

                // The lambda captures this broadcast's context. Removing the old callback first
                // means only the latest RINGING-without-number runs the 1500 ms timer.
                unknownCallerRunnable = () -> useUnknownNumber(context); // falls back to the unknown number
                handler.postDelayed(unknownCallerRunnable, 1500);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Both IDLE and OFFHOOK end the announcement here. Call timing is handled only by the
            // listener.
            stopReading();
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            stopReading();
        }


        // Recording the state after handling lets the repeat loop see RINGING from broadcasts as
        // well as from the listener.
        if (state != null) lastPhoneState = state;
        isProcessing = false;
    }

    /**
     * Creates the TelephonyManager and stores the application context only once. It detaches any
     * previous listener with LISTEN_NONE before registering a new one, so callbacks are not
     * delivered twice.
     */
    private void registerPhoneStateListener(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            appContext = context.getApplicationContext();
        }

        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Converting to the broadcast's string constants keeps lastPhoneState comparable
                // with the values onReceive writes.
                String stateStr = stateToString(state);
                Logger.d(TAG, "Phone state (Listener): " + stateStr);
                lastPhoneState = stateStr;

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // Timing starts only for a call whose announcement started, and only at the
                    // first OFFHOOK. Later OFFHOOK callbacks in the same call do not move the
                    // start time.
                    if (callStartTime == 0 && isCallActive) {
                        callStartTime = System.currentTimeMillis();
                        Logger.d(TAG, "Call started");
                    }
                    Logger.d(TAG, "Call answered. Stopping reading.");
                    stopReading();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Registering the listener reports the current state right away. With no call
                    // in progress that IDLE is ignored, so it does not run stopReading.
                    if (!isCallActive && !isReading && !hasStartedReading) {
                        Logger.d(TAG, "Ignoring initial IDLE callback");
                        return;
                    }

                    // Example: OFFHOOK at t and IDLE at t + 65000 gives a duration of 65000 ms.
                    // Calls under 1000 ms are not announced, and callStartTime is reset in both
                    // cases so the next call is timed afresh.
                    if (callStartTime > 0 && !hasAnnouncedDuration && isCallActive) {
                        long duration = System.currentTimeMillis() - callStartTime;
                        Logger.d(TAG, "Call ended. Duration: " + duration + " ms");

                        if (duration >= 1000) { // only if longer than 1 sec
                            boolean shouldAnnounce = PublicVals.getSettings().getReadIncomingCall() &&
                                    PublicVals.getSettings().getReadIncomingCallAnnounceCallDuration();
                            Logger.d("shouldAnnounce", String.valueOf(shouldAnnounce));
                            if (shouldAnnounce) {
                                announceCallDuration(appContext != null ? appContext : context, duration);
                            }
                            // The flag is set after the call because announceCallDuration returns
                            // early once it is true.
                            hasAnnouncedDuration = true;
                        }
                        callStartTime = 0;
                    }
                    isCallActive = false;
                    stopReading();
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        isListenerRegistered = true;
        Logger.d(TAG, "PhoneStateListener registered.");
    }

    /**
     * Splits the duration into whole minutes and seconds, dropping milliseconds, then picks a
     * format. 125400 ms gives 2 min 5 s (minutes-and-seconds string), 120000 ms gives 2 min
     * (minutes-only) and 45000 ms gives 45 s (seconds-only). The speech is then delayed 3000 ms
     * through TTimer.
     */
    private void announceCallDuration(Context context, long durationMs) {
        Logger.d("shouldAnnounce", String.valueOf(durationMs));

        if (hasAnnouncedDuration) return;

        long totalSeconds = durationMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        final String text;

        if (minutes > 0) {
            if (seconds > 0)
                text = String.format(PublicVals.getString(R.string.ReceiveCall_duration_min_sec), minutes, seconds);
            else
                text = String.format(PublicVals.getString(R.string.ReceiveCall_duration_min), minutes);
        } else {
            text = String.format(PublicVals.getString(R.string.ReceiveCall_duration_sec), seconds);
        }
        Logger.d("shouldAnnounce", text);
        Logger.d(TAG, "Announcing: " + text);
        TTimer.runAfter(3000, () -> sayDuration(text));
    }

    /**
     * Allows at most one loop: it returns if reading is off, a loop already exists, or
     * incoming-call reading is disabled. The spoken name comes from ContactUtils.getContactName.
     * Current speech is stopped through the CGataTextToSpeech service, the first announcement
     * follows 100 ms later, and repeats run every DELAY_MS + ESTIMATED_SPEAK_DURATION_MS.
     */
    private void startReadingCallerInfo(Context context, String number) {
        Logger.d(TAG, "Flags: isReading=" + isReading + " isCallActive=" + isCallActive + " hasStartedReading=" + hasStartedReading);

        if (!isReading || readingRunnable != null) return;

        if (!PublicVals.getSettings().getReadIncomingCall()) return;

        final String  callerName = ContactUtils.getContactName(number);
        final String textToSpeak = PublicVals.getString(R.string.ReceiveCall_incoming_call_from) + " " + callerName;

        Logger.d(TAG, "Starting to speak: " + textToSpeak);

        // Stop any ongoing TTS
        Intent stopIntent = new Intent(context, CGataTextToSpeech.class);
        stopIntent.putExtra("action", "stop");
        context.startService(stopIntent);

        // Start speaking shortly after stop
        handler.postDelayed(() -> sayFirstAttempt(context, textToSpeak), 100);

        // Schedule next attempt
        readingRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns without rescheduling once stopReading has cleared isReading. This ends
                // the chain even if the callback was already running.
                if (isReading == false) return;

                if (!TelephonyManager.EXTRA_STATE_RINGING.equals(lastPhoneState)) {
                    Logger.d(TAG, "Call no longer ringing. Aborting.");
                    stopReading();
                    return;
                }

                // Example with interval 2 and count 3: the first announcement plays at 100 ms and
                // repeats play at 5500 and 11000 ms. At 16500 ms attemptCount is 3, so reading
                // stops.
                if (attemptCount >= MAX_ATTEMPTS) {
                    Logger.d(TAG, "Max attempts reached. Stopping.");
                    stopReading();
                    return;
                }
                say(context, textToSpeak);
                attemptCount++;

                Logger.d(TAG, "Spoke attempt " + attemptCount);

                // Adding the estimated speech length means the next repetition starts after the
                // previous one has likely finished. An interval of 2 s gives 5500 ms.
                int delay = DELAY_MS + ESTIMATED_SPEAK_DURATION_MS;
                handler.postDelayed(this, delay);
            }
        };
        handler.postDelayed(readingRunnable, DELAY_MS + ESTIMATED_SPEAK_DURATION_MS);
    }

    private String stateToString(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                return TelephonyManager.EXTRA_STATE_RINGING;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return TelephonyManager.EXTRA_STATE_OFFHOOK;
            case TelephonyManager.CALL_STATE_IDLE:
                return TelephonyManager.EXTRA_STATE_IDLE;
            default:
                return "UNKNOWN";
        }
    }

    private void stopReading1() {
        if (!isReading && !isCallActive) return;

        Logger.d(TAG, "Stopping reading process...");

        if (appContext != null) {
            Intent stopIntent = new Intent(appContext, CGataTextToSpeech.class);
            stopIntent.putExtra("action", "stop");
            appContext.startService(stopIntent);
        }

        handler.removeCallbacksAndMessages(null);

        readingRunnable = null;
        isReading = false;
        attemptCount = 0;
        isProcessing = false;

        Logger.d(TAG, "Reading stopped.");
    }


    /**
     * Central reset for IDLE, OFFHOOK, the not-ringing abort and the attempt limit. It stops
     * speech through the TTS service once appContext is known and cancels every task pending on
     * the shared handler. It then clears the per-ring flags, and clearing the fallback reference
     * needs no removeCallbacks because the handler is already empty. isCallActive and
     * callStartTime are not touched, and the IDLE branch needs both for the duration announcement.
     */
    private void stopReading() {
        Logger.d(TAG, "Stopping reading process...");

        if (appContext != null) {
            Intent stopIntent = new Intent(appContext, CGataTextToSpeech.class);
            stopIntent.putExtra("action", "stop");
            appContext.startService(stopIntent);
        }

        handler.removeCallbacksAndMessages(null);

        waitingForCallerNumber = false;
        if (unknownCallerRunnable != null) {
            unknownCallerRunnable = null;
        }
        readingRunnable = null;
        isReading = false;
        attemptCount = 0;
        isProcessing = false;
        hasStartedReading = false;
        lastPhoneState = TelephonyManager.EXTRA_STATE_IDLE;

        Logger.d(TAG, "Reading stopped.");
    }

    /**
     * Lets callers set up the listener before any broadcast arrives. Once a listener is
     * registered, further calls do nothing.
     */
    public void register(Context context) {
        if (isListenerRegistered) return;

        registerPhoneStateListener(context);
    }
}
