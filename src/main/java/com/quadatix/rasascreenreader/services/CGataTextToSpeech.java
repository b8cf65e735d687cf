/*
 * Speaks text aloud through a foreground service that owns a single TextToSpeech engine. Static
 * entry points such as Say and SayToQueue run the pre-checks and send start intents.
 * onStartCommand then either flushes and speaks at once or appends the text to textQueue. The
 * queue head stays in place while it is spoken and is removed in onTextFinished, which the
 * utterance listener calls on done or error and which either starts the next item or, when the
 * queue is empty, restores the ringer volume. Text requested before the engine finishes
 * initializing is parked in pendingItem and spoken from onInit.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.dialogs.TtsSilentHoursManager;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PhoneUtils;
import com.quadatix.rasascreenreader.untils.ScreenReaderHelper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class CGataTextToSpeech extends Service implements TextToSpeech.OnInitListener {

    private static final String CHANNEL_ID = "RasaVison_CHANNEL_CGataTextToSpeech";
    private static final int NOTIFICATION_ID = 3002;
    private static final String TAG = "CGataTTSForeground";
    /**
     * Passed as the engine package to the TextToSpeech constructor, so synthesis uses the engine
     * in this app's own package instead of the system default.
     */
    private static final String OWN_TTS_PACKAGE = "com.quadatix.rasascreenreader";

    /**
     * Set in onCreate and cleared first in onDestroy, so static callers see null whenever no
     * running instance exists.
     */
    private static CGataTextToSpeech gInstance;

    public static final Semaphore synthesisSemaphore = new Semaphore(1, true);
    private static final boolean CGataTextToSpeechIsReady = false;

    private TextToSpeech textToSpeech;
    private AudioManager audioManager;

    /**
     * Holds the queued texts; the head is the item being spoken and is removed only when its
     * utterance ends. Every access is synchronized on this queue.
     */
    private final Queue<TextItem> textQueue = new ArrayDeque<>();
    /**
     * True while a queued item is playing, so enqueueText knows whether to start speaking or only
     * append.
     */
    private boolean isProcessingQueue = false;
    /**
     * A text whose speak() came before the engine was bound (right after onCreate); onInit speaks it.
     */
    private TextItem pendingItem;
    /**
     * Set on the first onInit call, whatever its status; speakText uses it to tell an engine that
     * is not bound yet from a speak call that failed.
     */
    private boolean ttsInitDone = false;

    // --- ورودی‌های استاتیک ---

    public static void Say(Context context, String text) {
        Say(context, text, false); // حالت پیش‌فرض: flush
    }
    /**
     * False when the engine was never created or has been cleared in onDestroy.
     */
    private boolean isSpeaking() {
        return textToSpeech != null && textToSpeech.isSpeaking();
    }

    /**
     * The text is announced through ScreenReaderHelper before any check, so that happens even when
     * speech is then blocked. During a phone call or ringer silence, a stop is sent so nothing
     * keeps talking. In flush mode a stop intent is sent before the text intent; both reach
     * onStartCommand in that order, so the queue is cleared and then the new text is spoken.
     */
    private static void Say(Context context, String text, boolean addToQueue) {
        ScreenReaderHelper.announce(PublicVals.getContext(), text);
        if (PublicVals.getIsSilentAssistant() || PublicVals.getIsSleepAssistant())
            return;
        if (context == null || text == null)
            return;

        // چک تماس فعال یا حالت سکوت فقط روی استارت سرویس، نه توی سرویس خودش
        if (PhoneUtils.isPhoneCallActive(context) || isSilent(context)) {
            Logger.d(TAG, "TTS blocked: phone call active or silent");
            stop(context);
            return;
        }

        if (!addToQueue) {
            stop(context); // flush → توقف فعلی
        }

        Intent intent = new Intent(context, CGataTextToSpeech.class);
        intent.putExtra("text", text);
        intent.putExtra("utteranceId", generateUtteranceId());
        intent.putExtra("addToQueue", addToQueue);
        context.startService(intent);
    }

    /**
     * The context is not read; the answer comes from the running instance, so it is false before
     * onCreate and after onDestroy.
     */
    public static boolean isSpeaking(Context context) {
        return gInstance != null && gInstance.isSpeaking();
    }

    public static void SaySilentMode(Context context, String text) {
        SayinSilentMode(context, text, false);
    }

    public static void SayToQueue(Context context, String text) {
        Say(context, text, true);
    }

    public static void SayToQueueSilentMode(Context context, String text) {
        SayinSilentMode(context, text, true);
    }

    /**
     * Skips Say's assistant-mode, phone-call and ringer-silence checks and its ScreenReaderHelper
     * announcement; speakText still applies silent hours, silent assistant mode and the headphone
     * setting.
     */
    private static void SayinSilentMode(Context context, String text, boolean addToQueue) {
        if (context == null || text == null) return;

        Intent intent = new Intent(context, CGataTextToSpeech.class);
        intent.putExtra("text", text);
        intent.putExtra("utteranceId", generateUtteranceId());
        intent.putExtra("addToQueue", addToQueue);
        context.startService(intent);
    }

    public static CGataTextToSpeech getInstance() {
        return gInstance;
    }


    /**
     * Only usable while the service runs, since gInstance is null before onCreate and after
     * onDestroy.
     */
    public static TextToSpeech getTextToSpeech() {
        return gInstance.textToSpeech;
    }

    /**
     * Stopping goes through onStartCommand like speaking, so it stays ordered with earlier and
     * later Say intents; it also starts the service if it is not running.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, CGataTextToSpeech.class);
        intent.putExtra("action", "stop");
        context.startService(intent);
    }

    /**
     * A queued request: the text plus the id that the progress callbacks report back.
     */
    public static class TextItem {
        String text;
        String utteranceId;

        public TextItem(String text, String utteranceId) {
            this.text = text;
            this.utteranceId = utteranceId;
        }
    }

    // --- شروع سرویس ---

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gInstance = this;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createNotificationChannel();

        // The service goes foreground at once with a preparing text; updateNotification later
        // switches this between playing and ready.
        startForeground(NOTIFICATION_ID, buildNotification(PublicVals.getString(R.string.CGataTextToSpeech_preparing)));

        // Initialization is asynchronous: the engine reports to onInit later, and speak calls made
        // before then return ERROR, which speakText turns into pendingItem.
        textToSpeech = new TextToSpeech(this, this, OWN_TTS_PACKAGE); // استفاده از OWN_TTS_PACKAGE

        setupUtteranceListener();
    }

    @Override
    public void onInit(int status) {
        ttsInitDone = true;
        if (status != TextToSpeech.SUCCESS) {
            Logger.e(TAG, "TTS initialization failed");
            // The parked text can never be spoken now, so onTextFinished is called to drop the
            // queue head and either try the next item or reset the queue state.
            if (pendingItem != null) {
                pendingItem = null;
                onTextFinished();
            }
            return;
        }

        // Persian is tried first; only missing data or no support switches to US English, and any
        // other result keeps Persian.
        int result = textToSpeech.setLanguage(new Locale("fa"));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            textToSpeech.setLanguage(Locale.US);
        }
        if (pendingItem != null) {
            TextItem item = pendingItem;
            pendingItem = null;
            // QUEUE_ADD keeps whatever the engine already holds; the parked item keeps its id, so
            // its done callback still advances the queue.
            speakText(item.text, item.utteranceId, TextToSpeech.QUEUE_ADD);
        }
    }

    private void setupUtteranceListener() {
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utteranceId) {
                Logger.d(TAG, "Started: " + utteranceId);
                updateNotification(PublicVals.getString(R.string.CGataTextToSpeech_playing));
            }
            // Done and error both advance the queue, so a failed utterance does not stall it.
            @Override public void onDone(String utteranceId) { onTextFinished(); }
            @Override public void onError(String utteranceId) { onTextFinished(); }
        });
    }

    /**
     * Example: with queue [A, B] and A playing, A's done callback polls A and speakNextInQueue
     * speaks B; when B finishes, the queue is empty, so the flag is cleared and the ringer volume
     * is restored.
     */
    private void onTextFinished() {
        updateNotification(PublicVals.getString(R.string.CGataTextToSpeech_ready));

        synchronized (textQueue) {
            if (!textQueue.isEmpty()) {
                // speakNextInQueue only peeked, so this removes the item that just finished.
                textQueue.poll();
            }
            if (!textQueue.isEmpty()) {
                speakNextInQueue();
            } else {
                isProcessingQueue = false;
                PhoneUtils.restoreRingerVolume(this);
            }
        }
    }

    // --- فرمان صوتی ---

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if ("stop".equals(action)) {
                stopSpeakingAndClearQueue();
                // START_STICKY lets the system recreate the service after it is killed; such a
                // restart delivers a null intent, which speaks nothing.
                return START_STICKY;
            }

            String text = intent.getStringExtra("text");
            String utteranceId = intent.getStringExtra("utteranceId");
            boolean addToQueue = intent.getBooleanExtra("addToQueue", false);

            if (text != null) {
                if (addToQueue) {
                    enqueueText(text, utteranceId);
                } else {
                    clearQueueAndSpeakNow(text, utteranceId);
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Drops everything queued and interrupts current speech, so the new text replaces whatever was
     * playing or waiting.
     */
    private void clearQueueAndSpeakNow(String text, String utteranceId) {
        synchronized (textQueue) {
            textQueue.clear();
            isProcessingQueue = false;
            if (textToSpeech != null) {
                textToSpeech.stop();
            }
            speakText(text, utteranceId != null ? utteranceId : generateUtteranceId(), TextToSpeech.QUEUE_FLUSH);
        }
    }

    // --- صف‌بندی ---

    private void enqueueText(String text, String utteranceId) {
        synchronized (textQueue) {
            textQueue.add(new TextItem(text, utteranceId != null ? utteranceId : generateUtteranceId()));
            // If an item is already playing, the new one waits here until onTextFinished reaches
            // it.
            if (!isProcessingQueue) {
                speakNextInQueue();
            }
        }
    }

    /**
     * Speaks the head without removing it. With no engine, the flag is reset so the next enqueue
     * tries again.
     */
    private void speakNextInQueue() {
        synchronized (textQueue) {
            if (textQueue.isEmpty() || textToSpeech == null) {
                isProcessingQueue = false;
                return;
            }

            isProcessingQueue = true;
            TextItem item = textQueue.peek();
            speakText(item.text, item.utteranceId, TextToSpeech.QUEUE_ADD);
        }
    }

    /**
     * Returns without speaking during silent hours, in silent assistant mode, or when headphones
     * are required but none are connected; the text then counts as finished, so the queue moves on.
     */
    private void speakText(String text, String utteranceId, int queueMode) {
        // onTextFinished re-enters speakNextInQueue while the queue lock may already be held,
        // which Java's reentrant locks allow; during silent hours a whole queue drains this way in
        // one chain of calls.
        if (TtsSilentHoursManager.isCurrentHourSilent()) {
            onTextFinished();
            return;
        }
        if (PublicVals.getIsSilentAssistant()) {
            onTextFinished();
            return;
        }
        // Unlike the returns above, this one does not advance the queue.
        if (textToSpeech == null) return;

        String headsetType = getHeadsetType(PublicVals.getContext());
        if ("NONE".equals(headsetType) && PublicVals.getSettings().getSpeakOnlyWithHeadphone()) {
            onTextFinished();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

        Bundle ttsParams = PublicVals.TTSParamsToBundle(params);
        // ERROR before onInit means the engine is not bound yet, so the text is parked; only one
        // text is kept, and a later early call replaces it. ERROR after init counts as finished so
        // the queue moves on.
        if (textToSpeech.speak(text, queueMode, ttsParams, utteranceId) == TextToSpeech.ERROR) {
            if (!ttsInitDone) {
                pendingItem = new TextItem(text, utteranceId);
            } else {
                onTextFinished();
            }
        }
        Logger.d(TAG, "Speaking (" + (queueMode == TextToSpeech.QUEUE_ADD ? "ADD" : "FLUSH") + "): " + text);
    }

    /**
     * Serves both the stop action and onDestroy; it also drops any parked text, so a stop before
     * init keeps it from being spoken later.
     */
    private void stopSpeakingAndClearQueue() {
        if (textToSpeech != null) textToSpeech.stop();
        synchronized (textQueue) {
            textQueue.clear();
            isProcessingQueue = false;
        }
        pendingItem = null;
        PhoneUtils.restoreRingerVolume(this);
        updateNotification(PublicVals.getString(R.string.CGataTextToSpeech_ready));
        Logger.d(TAG, "TTS stopped and queue cleared");
    }

    // --- UI و نوتیفیکیشن ---

    private Notification buildNotification(String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(PublicVals.getNotifAppName())
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_loudness)
                .setOngoing(true);

        return builder.build();
    }

    /**
     * Posting again under NOTIFICATION_ID replaces the foreground notification in place.
     */
    private void updateNotification(String content) {
        Notification notification = buildNotification(content);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Must run before startForeground, since the notification is built on this channel; low
     * importance keeps it silent.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                PublicVals.getString(R.string.CGataTextToSpeech_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(PublicVals.getString(R.string.CGataTextToSpeech_channel_desc));
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    // --- بررسی سکوت ---

    private static boolean isSilent(Context context) {
        // Speech is blocked only when the user setting is on and the ringer is in silent or
        // vibrate mode; with the setting off, a silenced phone still speaks.
        return PublicVals.getSettings().getNotSpeakInSilentMode() && (PhoneUtils.isSilentMode(context) || PhoneUtils.isVibrateMode(context));
    }

    // --- شناسه یکتا ---

    private static String generateUtteranceId() {
        // Example: "GATA_TTS_" followed by the first 8 hex characters of a random UUID, which
        // gives 32 random bits per id.
        return "GATA_TTS_" + java.util.UUID.randomUUID().toString().substring(0, 8);
    }

    // --- پایان ---

    @Override
    public void onDestroy() {
        // Cleared first so the static isSpeaking and getInstance stop reporting this instance
        // during teardown.
        gInstance = null;

        stopSpeakingAndClearQueue();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Nulled after shutdown so later speakText and isSpeaking calls see no engine.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        PhoneUtils.restoreRingerVolume(this);
        super.onDestroy();
    }

    /**
     * Checks wired first, then Bluetooth SCO, then A2DP, and returns the first match; speakText
     * only compares the result with NONE.
     */
    public static String getHeadsetType(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (am.isWiredHeadsetOn()) {
            return "WIRED";
        }

        if (am.isBluetoothScoOn()) {
            return "BLUETOOTH_SCO"; // هدست بلوتوثی مونو (مثل AirPods در حالت call)
        }

        if (am.isBluetoothA2dpOn()) {
            return "BLUETOOTH_A2DP"; // هدست بلوتوثی استریو (مثل موزیک)
        }

        return "NONE";
    }
}
