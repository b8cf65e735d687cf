/*
 * Runs an always-on voice assistant. start() builds the VAD, registers an audio-recording watcher
 * and loads the ASR model; loading then opens a 16 kHz mono AudioRecord that a dedicated listening
 * thread reads. Full 512-sample chunks go to SmartEnergyVAD. Finished utterances come back through
 * VoiceEngineVadListener and are recognized one at a time on a single daemon executor. The text is
 * then handled on the main thread, where wake words, sleep and silent modes and commands are
 * resolved. Reading pauses while the speaker or TTS is playing, and recording is torn down
 * whenever another recorder appears and rebuilt one second after it leaves.
 */
package com.quadatix.rasascreenreader.assistant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.accessibility.VoiceNavServiceHelper;
import com.quadatix.rasascreenreader.assistant.asr.AsrEngine;
import com.quadatix.rasascreenreader.assistant.asr.AsrEngineType;
import com.quadatix.rasascreenreader.assistant.asr.AsrFactory;
import com.quadatix.rasascreenreader.assistant.asr.RecognitionResult;
import com.quadatix.rasascreenreader.dialogs.KeywordDialogFragment;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.SystemUtils;
import com.quadatix.rasascreenreader.untils.TTimer;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.vosk.LibVosk;
import org.vosk.LogLevel;

public class VoiceEngine {

    private static final String TAG = "VoiceEngine";

    /**
     * Main-looper handler. Status posts, recognized-text handling, command dispatch, the delayed
     * resume and the recording callback all run through it, so processText and the recording-state
     * logic run on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // ==================== FIELDS ====================
    private final android.content.Context context;

    /**
     * Set by every constructor call, so getInstance returns the most recently built engine;
     * destroy clears it only if it still points at that instance.
     */
    private static VoiceEngine gInstance = null;

    public interface Callback {

        void onStatusChanged(String status);
    }

    private final Callback callback;

    /**
     * Null until initAsr runs; sendToAsr drops utterances while it is null.
     */
    private AsrEngine asrEngine;
    /**
     * Serializes recognize() with release() in destroy, so the model is not released in the middle
     * of a recognition.
     */
    private final Object recognizerLock = new Object();

    /**
     * Written by startListening, the pause path and destroy, and polled by the listening thread on
     * each iteration; clearing it is how the loop is told to exit.
     */
    private volatile boolean isListening = false;
    private Thread listeningThread;

    /**
     * Replaced by initVAD on each start and set to null by destroy; the loop copies it into a
     * local, so the null check and the call use the same reference.
     */
    public SmartEnergyVAD smartVAD;
    /**
     * Cleared when SmartEnergyVAD construction throws; with it false the loop keeps reading audio
     * but discards every chunk.
     */
    private volatile boolean vadEnabled = true;

    // Callback های دستگاه دیگر
    private android.media.AudioRecord audioRecord;
    private AudioManager audioManager;
    /**
     * Set only on Android Q and later; below Q both stay null, which also skips
     * updateMySnapshotAfterStart and the unregistration in destroy.
     */
    private AudioManager.AudioRecordingCallback recordingCallback;

    // اسنپ‌شات session های ضبط فعلی خودم
    private Set<Integer> myActiveSessionSnapshots = new HashSet<>();

    // State management
    public enum State {
        INITIALIZING,   // در حال شروع
        MODEL_LOADING,  // بارگذاری مدل
        READY,          // آماده (مدل لود + دستگاه دیگر نیست)
        ERROR,          // خطا
        STOPPED         // توقف شده
    }

    /**
     * Assigned READY by initAsr and STOPPED by destroy, always under stateLock; startListening and
     * resumeListeningAfterExternalRecorder proceed only when it is READY.
     */
    private volatile State currentState = State.INITIALIZING;
    private final Object stateLock = new Object();

    // مدل و سرویس
    private volatile boolean isModelReady = false;
    /**
     * True between start() and destroy() or a failed initAsr. start() returns early while it is
     * set, and the loop, the recording callback and the resume path stop acting once it clears.
     */
    private volatile boolean alive = false;

    // کلید فعال‌سازی (wake word)
    boolean isWake = false; // true بعد از کلمه بیداری کارآیی میسازه

    // -------------------- Speaker Awareness Fix --------------------
    final AtomicBoolean systemIsSpeaking = new AtomicBoolean(false);
    /**
     * Both flags are seeded in start() and refreshed by timerUpdateFlags; while either is true the
     * listening loop does not read the microphone, so playback is not fed to recognition.
     */
    final AtomicBoolean ttsIsSpeaking = new AtomicBoolean(false);

    /**
     * Polls playback and TTS state through the PublicVals context, built with an interval argument
     * of 500; it starts only after a successful model load in initAsr and is destroyed in destroy.
     */
    private final TTimer timerUpdateFlags = new TTimer(500, () -> {
        Context c = PublicVals.getContext();
        systemIsSpeaking.set(SystemUtils.isSpeakerPlayingAnything(c));
        ttsIsSpeaking.set(CGataTextToSpeech.isSpeaking(c));
    });

    /**
     * One daemon thread, so utterances are recognized one at a time in submission order; it is
     * shut down in destroy and not recreated.
     */
    private final ScheduledExecutorService recognizerExecutor
            = Executors.newSingleThreadScheduledExecutor(VoiceEngine::newDaemonRecognizerThread);

    /**
     * Created on the first bare wake word and restarted on later ones; when it fires it clears
     * isWake, so a command must follow within the 15000 delay.
     */
    private TTimer wakeTimer; // after get hotword and no sentence followed by it
    private TTimer SleepTimer;
    /**
     * SleepTimer and SilentTimer switch the mode on 2000 after the acknowledgement is spoken; each
     * is created once and restarted on reuse.
     */
    private TTimer SilentTimer;

    /**
     * 16000 Hz mono 16-bit PCM; at this rate one 512-sample chunk covers 512 / 16000 = 32 ms of
     * audio.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_SIZE = 512;
    private static final AsrEngineType DefaultAsrEngineType = AsrEngineType.VOSK;

    /**
     * Set and cleared only inside the recording callback on the main thread; while set,
     * startListening and resumeListeningIfAlive do nothing and isListening() reports false.
     */
    private volatile boolean pausedByExternalRecorder = false;

    private final Object audioStateLock = new Object();
    /**
     * Session id of the engine's own AudioRecord, or -1 when there is none;
     * getCurrentMyRecordingSnapshots adds it so the engine's own capture is not counted as an
     * external recorder.
     */
    private volatile int myRecordingSessionId = -1;

    /**
     * Only stores references; nothing is loaded or recorded until start(). The application context
     * is kept rather than the one passed in.
     */
    public VoiceEngine(android.content.Context context, Callback cb) {
        this.gInstance = this;
        this.context = context.getApplicationContext();
        this.callback = cb;
    }

    public static VoiceEngine getInstance() {
        return gInstance;
    }

    private AsrEngine createEngine() {
        return AsrFactory.create(DefaultAsrEngineType);
    }

    /**
     * A failure here is not fatal: ASR still loads and the microphone is still read, but with
     * vadEnabled false no chunk reaches recognition.
     */
    private void initVAD() {
        try {
            smartVAD = new SmartEnergyVAD();
            smartVAD.setEventListener(new VoiceEngineVadListener(this));

            vadEnabled = true;

        } catch (Exception e) {

            Logger.e(TAG, "خطا در راه‌اندازی VAD", e);
            vadEnabled = false;
        }
    }

    /**
     * The state becomes READY and isModelReady becomes true before startListening(), because that
     * method returns early unless both hold. A failure (e.g. the model not yet copied) leaves the
     * engine dead, so the host's watchdog builds a new one.
     */
    private void initAsr() {

        // Runs on the thread that called start(), so this callback is invoked there rather than on
        // the main thread.
        notifyStatus(PublicVals.getString(R.string.VoiceEngine_loading_model));

        try {
            asrEngine = createEngine();
            asrEngine.initialize();

            // تغییر state به READY
            synchronized (stateLock) {
                currentState = State.READY;
            }

            isModelReady = true;

            // Posted because initAsr runs on the caller's thread, not necessarily the main one.
            runOnMain(() -> {
                showListeningStatus();
            });

            startListening();
            // Flag polling begins only after a successful load; on failure alive is cleared, so a
            // later start() is not blocked by its early return.
            timerUpdateFlags.start();
            Logger.d(TAG, "ASR Ready");
        } catch (Exception ex) {

            Logger.e(TAG, "ASR init failed", ex);
            alive = false;
        }
    }

    /**
     * Either flag set means something is playing; checked before every read in listeningLoop.
     */
    private boolean speakerIsBusy() {
        return systemIsSpeaking.get() || ttsIsSpeaking.get();
    }

    // ==================== شروع لیسن‌کردن ====================
    private void startListening() {

        // شرط‌های اولیه
        synchronized (stateLock) {
            // All preconditions and the recorder setup run under stateLock, so destroy cannot
            // switch the state to STOPPED between the READY check and opening the microphone.
            if (currentState != State.READY) {
                Logger.w(TAG, "سرویس آماده نیست: " + currentState);
                return;
            }

            // Returns when a loop is already running, so repeated calls do not open a second
            // AudioRecord.
            if (isListening || !isModelReady) {
                return;
            }

            if (pausedByExternalRecorder) {
                Logger.d(TAG, "Paused by external recorder, cannot start");
                return;
            }

            // بررسی دسترسی به میکروفون (سطح برنامه)
            if (context.checkPermission(Manifest.permission.RECORD_AUDIO,
                    android.os.Process.myPid(),
                    android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                // Without RECORD_AUDIO the method returns without recording; alive is unaffected,
                // and a later call such as the delayed resume checks the permission again.
                Logger.w(TAG, "RECORD_AUDIO permission missing");
                return;
            }

            // ایجاد AudioRecord با سورس VOICE_COMMUNICATION
            int bufferSize = Math.max(
                    AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    CHUNK_SIZE
            ) * 4;

            // bufferSize above is in bytes: the larger of the platform minimum and 512, times
            // four. For example, a minimum of 1280 gives max(1280, 512) * 4 = 5120 bytes, room for
            // five 512-sample (1024-byte) chunks.
            android.media.AudioRecord tmp = null;

            tmp = new android.media.AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            audioRecord = tmp;

            // ذخیره sessionId خودمان
            myRecordingSessionId = audioRecord.getAudioSessionId();
            Logger.d(TAG, "AudioRecord created with sessionId: " + myRecordingSessionId);

            // On a failed initialization the id is reset to -1 and isListening stays false, so a
            // later startListening call tries again.
            if (audioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED) {

                Logger.e(TAG, "AudioRecord راه‌اندازی نشد!");
                myRecordingSessionId = -1;
                return;
            }

            // isListening is set after recording starts and before the thread starts, so the
            // loop's first condition check passes.
            audioRecord.startRecording();
            isListening = true;

            listeningThread = new Thread(() -> listeningLoop(), "Rasa-Listening-Thread");

            // Once the thread is running, the own-session snapshot is refreshed so the next
            // recording callback already knows this session.
            listeningThread.start();

            // بعد از شروع، اسنپ‌شات خودم رو آپدیت کن
            updateMySnapshotAfterStart();
        }
    }

    // ==================== حلقه لیسن‌کردن ====================
    void listeningLoop() {

        // Runs on Rasa-Listening-Thread until isListening or alive clears or audioRecord becomes
        // null, at urgent-audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        short[] buffer = new short[CHUNK_SIZE];

        while (isListening && audioRecord != null && alive) {

            // سکوت اگر دستگاه پخش مشغول است
            if (speakerIsBusy()) {
                // While playback is active the microphone is not read at all and the state is
                // polled every 50 ms; an interrupt from the pause path or destroy ends the loop.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    break;
                }
                continue;
            }

            // Copied to a local because the pause path can set the field to null between the loop
            // check and the read.
            android.media.AudioRecord record = audioRecord;
            if (record == null) {
                break;
            }

            int read = record.read(buffer, 0, CHUNK_SIZE);
            // Zero or a negative error code: wait 5 ms and retry; an interrupt here is swallowed
            // and the loop condition decides whether to exit.
            if (read <= 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                continue;
            }

            SmartEnergyVAD vad = smartVAD;
            // Short reads are dropped, so the VAD always gets exactly 512 samples. The clone gives
            // it its own array, because buffer is overwritten by the next read.
            if (read == CHUNK_SIZE && vadEnabled && vad != null) {
                vad.processAudioChunk(buffer.clone());
            }
        }
    }

    /**
     * Null or empty utterances are dropped before anything is queued for recognition.
     */
    final void processCompleteAudio(short[] audioData, int length) {
        if (audioData == null || audioData.length == 0) {
            return;
        }
        sendToAsr(audioData);
    }

    /**
     * Recognition is queued on recognizerExecutor rather than run inline, so the caller does not
     * wait for the model.
     */
    private void sendToAsr(short[] full) {
        if (asrEngine == null) {
            return;
        }

        recognizerExecutor.execute(() -> {
            try {
                RecognitionResult res;
                synchronized (recognizerLock) {
                    res = asrEngine.recognize(full);
                }

                // Only non-empty text is passed on, and it is handled on the main thread, where
                // the wake and mode state in processText is changed.
                if (!res.getText().isEmpty()) {
                    Logger.i(TAG, res.getEngine() + ": " + res.getText());
                    runOnMain(() -> {
                        handleRecognized(res);
                    });
                }
            } catch (Exception e) {
                // An exception in one recognition is logged, and the executor goes on with the
                // next utterance.
                Logger.e(TAG, "ASR Error", e);
            }
        });
    }

    private void handleRecognized(RecognitionResult result) {
        String text = result.getText();
        processText(text);
    }

    /**
     * Decides what an utterance means. The lock check, the wake-up phrase while asleep and the
     * sleep gate all come before navigation forwarding and wake-word handling, so a sleeping
     * assistant reacts only to the wake-up phrase.
     */
    private void processText(String Text) {

        if (Text == null || Text.trim().isEmpty()) {
            return;
        }

        Utils.ShowMessageDebug(Text);
        Logger.d("processText", "processText: " + Text);

        // Without the lock condition, a message is spoken and the text goes no further.
        if (PublicVals.CheckLockExist() == false) {

            PublicVals.CheckLockExist_SayMessage();
            return;
        }

        Text = Text.trim();
        String lowerText = Text.toLowerCase();

        //唤醒Assistant
        if (lowerText.equals("رسا بیدار شو") || lowerText.equals("رسا بیدارشو")) {
            // ما در حالت خواب هستیم و می‌خواهیم دستیار فعال شود
            if (PublicVals.getIsSleepAssistant()) {

                // The wake-up phrase acts only while asleep; when awake it falls through and is
                // handled like any other text.
                PublicVals.setIsSleepAssistant(false);
                CGataTextToSpeech.Say(context, PublicVals.getString(R.string.VoiceEngine_hello) + PublicVals.getAssistantAnswer());
                return;
            }
        }

        // Any other text while asleep is discarded, and a pending wake is cancelled.
        if (PublicVals.getIsSleepAssistant()) {
            isWake = false;
            return;
        }

        // The vibration keyword check and navigation forwarding get the full trimmed text and need
        // no wake word.
        if (PublicVals.getSettings().ischVibrator()) {

            KeywordDialogFragment.checkAndVibrateIfKeywordFound(
                    PublicVals.getContext(),
                    Text);
        }

        //Process commands
        if (PublicVals.isVoiceCommandEnabled()) {

            VoiceNavServiceHelper.sendCommand(context, Text);
        }

        String extractedCommand = Text; // ما یک کپی می‌سازیم
        String originalText = Text; // برای آنالیز کلمه بیداری

        // Splits the utterance into whether a wake word was present and the remaining command; the
        // command is empty when only a wake word was heard.
        WakeWordManager.WakeWordResult result = WakeWordManager.getInstance().extractCommand(originalText);
        extractedCommand = result.command;

        boolean hasWakeWord = result.hasWakeWord();

        // حالت سکوت
        if (hasWakeWord && PublicVals.getIsSilentAssistant()) {
            // In silent mode a wake word only leaves silent mode and answers; any command in the
            // same utterance is ignored.
            PublicVals.setIsSilentAssistant(false);
            CGataTextToSpeech.SayToQueue(context, PublicVals.getAssistantAnswer());
            isWake = true;
            return;
        }

        if (hasWakeWord) {
            // A wake word with a command in the same utterance sets isWake here, so the command
            // block below runs at once.
            isWake = true;
        }

        // حالت پاسخ
        if ((extractedCommand.isEmpty() && hasWakeWord) && !PublicVals.getIsSilentAssistant() && !PublicVals.getIsSleepAssistant()) {

            // Bare wake word: answer and open a 15000 window in which the next utterance counts as
            // a command without a wake word. Example: bare wake word, then a command 5000 later,
            // runs; the same command after the timer fired is not executed because isWake is false
            // by then.
            CGataTextToSpeech.SayToQueue(context, PublicVals.getAssistantAnswer());
            isWake = true;
            if (wakeTimer == null) {
                wakeTimer = TTimer.runAfter(15000, () -> {
                    isWake = false;
                });
            } else {
                TTimer.safeRestart(wakeTimer);
            }

            return;
        }

        // حالت پیدا کردن و اجرای فرمان
        if (isWake && !extractedCommand.isEmpty()) {
            // Consuming a command closes the window: isWake is cleared and the pending wakeTimer
            // stopped.
            isWake = false;
            TTimer.safeStop(wakeTimer);

            // The sleep command is matched exactly against the extracted text; the goodnight line
            // is spoken and sleep mode switches on 2000 later.
            if (!PublicVals.getIsSleepAssistant() && extractedCommand.equals("بخواب")) {

                CGataTextToSpeech.Say(context, PublicVals.getString(R.string.VoiceEngine_goodnight));

                if (SleepTimer == null) {
                    SleepTimer = TTimer.runAfter(2000, () -> {
                        enableSleepAssistant();
                    });
                } else {
                    TTimer.safeRestart(SleepTimer);
                }

                isWake = false;
                return;

            } else if (!PublicVals.getIsSleepAssistant() && !PublicVals.getIsSilentAssistant()) {

                // The silent command works the same way through enableSilentAssistant; any other
                // command is corrected by VOCABULARY and then executed.
                if (extractedCommand.equals("ساکت")) {
                    CGataTextToSpeech.Say(context, PublicVals.getString(R.string.VoiceEngine_ok));
                    if (SilentTimer == null) {
                        SilentTimer = TTimer.runAfter(2000, () -> {
                            enableSilentAssistant();
                        });
                    } else {
                        TTimer.safeRestart(SilentTimer);
                    }
                    isWake = false;
                    return;
                }

                final String correctedCommand = VOCABULARY.correctSentence(extractedCommand);
                processCommand(correctedCommand);

            } else {
                // Reached in silent mode: commands other than the sleep command are discarded.
                isWake = false;
                return;
            }
        }

    }

    /**
     * Alternative handler that matches a fixed set of wake prefixes itself instead of using
     * WakeWordManager, then follows the same sleep, silent and command branches as processText.
     */
    private void processText1(String Text) {

        if (Text == null || Text.trim().isEmpty()) {
            return;
        }

        Utils.ShowMessageDebug(Text);
        Logger.d("processText", "processText: " + Text);

        if (PublicVals.CheckLockExist() == false) {

            PublicVals.CheckLockExist_SayMessage();
            return;
        }

        Text = Text.trim();
        String lowerText = Text.toLowerCase();

        //唤醒Assistant
        if (Text.trim().startsWith("رسا بیدار شو") || Text.trim().equals("رسا بیدارشو")) {
            // ما در حالت خواب هستیم و می‌خواهیم دستیار فعال شود
            if (PublicVals.getIsSleepAssistant()) {

                PublicVals.setIsSleepAssistant(false);
                CGataTextToSpeech.Say(context, PublicVals.getString(R.string.VoiceEngine_hello) + PublicVals.getAssistantAnswer());
                return;
            }
        }

        if (PublicVals.getIsSleepAssistant()) {
            isWake = false;
            return;
        }

        if (PublicVals.getSettings().ischVibrator()) {

            KeywordDialogFragment.checkAndVibrateIfKeywordFound(
                    PublicVals.getContext(),
                    Text);
        }

        //Process commands
        if (PublicVals.isVoiceCommandEnabled()) {

            VoiceNavServiceHelper.sendCommand(context, Text);
        }

        // حالت صحبت کردن
        if (lowerText.trim().equals("رسا")
                || lowerText.trim().equals("هی رسا")
                || lowerText.trim().equals("هیرسا")
                || lowerText.trim().equals("رسا جان")
                || lowerText.trim().equals("رسا جونم")) {

            // = رسا
            if (PublicVals.getIsSilentAssistant()) {

                PublicVals.setIsSilentAssistant(false);
                CGataTextToSpeech.SayToQueue(context, PublicVals.getAssistantAnswer());

                isWake = true;
                return;
            }

            // Emptying Text sends a bare wake phrase into the answer branch below.
            isWake = true;
            Text = "";

        } else if (lowerText.startsWith("رسا ")) {// رسا دستور

            // The offset equals the prefix's length without its trailing space, so trim removes
            // the space: substring(3) on the three-letter prefix leaves " command", and trim
            // leaves "command".
            Text = Text.substring(3).trim();
            isWake = true;

        } else if (lowerText.startsWith("هی رسا ")) { // هی رسا رفتن به خانه

            // Same scheme: the two-word prefix is six characters before its space, and the joined
            // form is five.
            Text = Text.substring(6).trim();
            isWake = true;

        } else if (lowerText.startsWith("هیرسا ")) { // هیرسا رفتن به خانه

            Text = Text.substring(5).trim();

            isWake = true;

        } else if (lowerText.startsWith("رسا جان ")) {// رسا جان دستور

            // For the two longer prefixes the offset includes the space (8 and 9), so trim has
            // nothing left to strip at the front.
            Text = Text.substring(8).trim();
            isWake = true;

        } else if (lowerText.startsWith("رسا جونم ")) {// رسا جونم دستور

            Text = Text.substring(9).trim();
            isWake = true;
        }
       
        // Empty text here can only come from a bare wake phrase; outside silent and sleep modes it
        // answers and opens the 15000 window.
        if (Text.trim().isEmpty() && !PublicVals.getIsSilentAssistant() && !PublicVals.getIsSleepAssistant()) {

            CGataTextToSpeech.SayToQueue(context, PublicVals.getAssistantAnswer());

            isWake = true;

            if (wakeTimer == null) {

                wakeTimer = TTimer.runAfter(15000, () -> {
                    isWake = false;
                });
            } else {

                TTimer.safeRestart(wakeTimer);
            }

        } else if (isWake) {

            // While isWake is set, any non-empty text is taken as a command, whether or not it
            // carried a prefix.
            isWake = false;
            TTimer.safeStop(wakeTimer);

            if (!PublicVals.getIsSleepAssistant() && Text.equals("بخواب")) {

                CGataTextToSpeech.Say(context, PublicVals.getString(R.string.VoiceEngine_goodnight));

                if (SleepTimer == null) {
                    SleepTimer = TTimer.runAfter(2000, () -> {
                        enableSleepAssistant();
                    });
                } else {

                    TTimer.safeRestart(SleepTimer);
                }

                isWake = false;
                return;

            } else if (!PublicVals.getIsSleepAssistant() && !PublicVals.getIsSilentAssistant()) {

                if (Text.equals("ساکت")) {
                    CGataTextToSpeech.Say(context, PublicVals.getString(R.string.VoiceEngine_ok));

                    if (SilentTimer == null) {
                        SilentTimer = TTimer.runAfter(2000, () -> {
                            enableSilentAssistant();
                        });
                    } else {

                        TTimer.safeRestart(SilentTimer);
                    }

                    isWake = false;
                    return;
                }

                final String correctedCommand = VOCABULARY.correctSentence(Text);
                processCommand(correctedCommand);

            } else {
                isWake = false;
                return;
            }
        }

    }

    /**
     * Runs on its own thread. Any Throwable from ProcessStr is logged, and the ready status is
     * posted in finally, so it appears even after a failure.
     */
    void runCommandAndReport(String command) {

        try {
            ProcessCommands.ProcessStr(context, command);
        } catch (Throwable t) {
            Logger.e(TAG, "ProcessCommands error", t);
        } finally {
            mainHandler.post(() -> showReadyStatus());
        }
    }

    /**
     * These two only set the shared PublicVals flags; processText clears them again.
     */
    public static void enableSilentAssistant() {
        PublicVals.setIsSilentAssistant(true);
    }

    public static void enableSleepAssistant() {
        PublicVals.setIsSleepAssistant(true);
    }

    void showReadyStatus() {
        notifyStatus(PublicVals.getString(R.string.VoiceEngine_rasa_ready));
    }

    void showListeningStatus() {
        notifyStatus(PublicVals.getString(R.string.VoiceEngine_rasa_listening));
    }

    /**
     * Used by the delayed resume; it checks alive and the pause flag again because either can
     * change during the one-second delay.
     */
    void resumeListeningIfAlive() {

        if (alive && !pausedByExternalRecorder) startListening();
    }

    /**
     * Posting to the main handler and then starting a new thread means processText returns at once
     * and each command runs on a thread of its own.
     */
    private void processCommand(String command) {

        Logger.d(TAG, "processCommand: " + command);

        mainHandler.post(() -> {
            runCommandInThread(command);
        });
    }

    void runCommandInThread(String command) {

        Thread thread = new Thread(() -> runCommandAndReport(command), "Safe-Command-Executor");

        thread.start();
    }

    /**
     * Invokes the callback on whatever thread calls it; with a null callback, status reporting
     * does nothing.
     */
    final void notifyStatus(String message) {

        if (callback != null) {
            callback.onStatusChanged(message);
        }
    }

    // ==================== ضبط دستگاه دیگر ====================
    private void registerRecordingCallback() {

        // AudioRecordingCallback needs API 29; below it no external-recorder pausing happens and
        // audioManager stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            Logger.w(TAG, "Recording callback requires Android Q+");
            return;
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        recordingCallback = new AudioManager.AudioRecordingCallback() {

            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                // Ignored until the model is loaded, and after the engine stops.
                if (!alive || !isModelReady) {
                    return;
                }

                // دریافت اسنپ‌شات از ضبط‌های خودی
                Set<Integer> myActive = getCurrentMyRecordingSnapshots(configs);

                // شناسایی ضبط‌های دستگاه دیگر
                boolean otherRecorderFound = detectExternalRecorder(configs, myActive);

                // Acts only when pausedByExternalRecorder changes: the first callback showing a
                // foreign session tears recording down, the first one showing none schedules the
                // resume, and repeated callbacks in the same situation do nothing.
                if (otherRecorderFound) {
                    if (!pausedByExternalRecorder) {
                        pausedByExternalRecorder = true;
                        Logger.d(TAG, "External recorder detected -> pause assistant");
                        stopListeningForExternalRecorder();
                    }
                } else if (pausedByExternalRecorder) {
                    pausedByExternalRecorder = false;
                    Logger.d(TAG, "External recorder released -> resume assistant");
                    resumeListeningAfterExternalRecorder();
                }

                // آپدیت اسنپ‌شات خودمان
                myActiveSessionSnapshots = myActive;
            }
        };

        // Callbacks are delivered on mainHandler, so they never overlap processText or the delayed
        // resume.
        audioManager.registerAudioRecordingCallback(recordingCallback, mainHandler);
        Logger.d(TAG, "Recording callback registered with snapshot method");
    }

    /**
     * Builds the set of session ids treated as the engine's own: the stored AudioRecord session
     * plus every active config whose client uid, read by reflection, equals the app uid. When
     * reflection yields -1, that config counts as ours only through the stored session id.
     */
    private Set<Integer> getCurrentMyRecordingSnapshots(List<AudioRecordingConfiguration> configs) {
        Set<Integer> snapshot = new HashSet<>();

        // 1. sessionId خودمان را اضافه کن (اگر وجود دارد)
        if (audioRecord != null && myRecordingSessionId != -1) {
            snapshot.add(myRecordingSessionId);
        }

        // 2. UID برنامه خودمان را بگیر
        int myUid = context.getApplicationInfo().uid;

        // 3. در لیست پیکربندی‌های فعلی، آن‌هایی که از ما هستند را پیدا کن
        for (AudioRecordingConfiguration config : configs) {
            try {
                // استفاده از reflection برای getClientUid
                int clientUid = getClientUidViaReflection(config);

                if (clientUid == myUid) {
                    snapshot.add(config.getClientAudioSessionId());

                    // لاگ برای debugging
                    Logger.d(TAG, "Found my config with session: " + config.getClientAudioSessionId()
                            + ", source: " + config.getClientAudioSource());
                }
            } catch (Exception e) {
                Logger.w(TAG, "Could not get ClientUid via reflection, using session only");
            }
        }

        return snapshot;
    }

    /**
     * Looks getClientUid up by name; any failure, a missing method included, yields -1.
     */
    private int getClientUidViaReflection(AudioRecordingConfiguration config) {
        try {
            Method method = config.getClass().getMethod("getClientUid");
            return (int) method.invoke(config);
        } catch (Exception e) {
            // در نسخه‌های قدیمی، این متد وجود ندارد
            return -1;
        }
    }

    /**
     * Returns true on the first active config whose session id is not in myActive. Example:
     * myActive {57} with configs for sessions 57 and 81 returns true because of 81; with only 57
     * it returns false.
     */
    private boolean detectExternalRecorder(List<AudioRecordingConfiguration> configs, Set<Integer> myActive) {

        for (AudioRecordingConfiguration config : configs) {
            int sessionId = config.getClientAudioSessionId();

            // اگر sessionId در اسنپ‌شات خودمان نیست -> ضبط دستگاه دیگر
            if (!myActive.contains(sessionId)) {
                Logger.d(TAG, "External recorder found! Session: " + sessionId
                        + ", Source: " + config.getClientAudioSource()
                        + ", ClientPackage: " + getClientPackageNameViaReflection(config));
                return true;
            }
        }

        return false;
    }

    /**
     * Used only in the log line; gives "unknown" below Q or on any reflection failure.
     */
    private String getClientPackageNameViaReflection(AudioRecordingConfiguration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Method method = config.getClass().getMethod("getClientPackageName");
                return (String) method.invoke(config);
            } catch (Exception e) {
                return "unknown";
            }
        }
        return "unknown";
    }

    /**
     * Needs audioManager, which registerRecordingCallback sets; start() registers the callback
     * before initAsr, so it is already set when listening first starts.
     */
    private void updateMySnapshotAfterStart() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && audioManager != null) {

            List<AudioRecordingConfiguration> configs = audioManager.getActiveRecordingConfigurations();

            if (configs != null) {
                myActiveSessionSnapshots = getCurrentMyRecordingSnapshots(configs);
                Logger.d(TAG, "Updated my snapshots after start: " + myActiveSessionSnapshots);
            }
        }
    }

    /**
     * isListening is cleared first so the loop exits at its next check; the interrupt ends a 50 ms
     * sleep, and the join waits up to 300 ms before the recorder is stopped and released.
     * Resetting myRecordingSessionId keeps the released session out of the next snapshot.
     */
    private void stopListeningForExternalRecorder() {

        synchronized (audioStateLock) {
            // فقط لیسن‌ینگ را متوقف کن، سرویس را کامل نکن
            isListening = false;

            if (listeningThread != null) {
                listeningThread.interrupt();
                try {
                    listeningThread.join(300);
                } catch (Exception ignored) {
                }
                listeningThread = null;
            }

            if (audioRecord != null) {
                try {
                    if (audioRecord.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (Exception ignored) {
                }
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }

                audioRecord = null;
                myRecordingSessionId = -1;
            }
        }

        // به کاربر اطلاع بده که سرویس موقتاً متوقف شده
        notifyStatus(PublicVals.getString(R.string.VoiceEngine_paused_by_other_app));
    }

    /**
     * Checks alive, the model and READY now, then waits 1000 ms on the main handler before
     * reopening the microphone; resumeListeningIfAlive checks again after the delay.
     */
    private void resumeListeningAfterExternalRecorder() {

        if (!alive || !isModelReady) {
            return;
        }

        synchronized (stateLock) {
            if (currentState != State.READY) {
                return;
            }
        }

        // تأخیر کوتاه برای اطمینان از آزاد شدن کامل میکروفون
        mainHandler.postDelayed(() -> {

            resumeListeningIfAlive();

        }, 1000); // 1 ثانیه تأخیر
    }

    // ==================== Public API ====================
    // خروجی و توقف کامل
    public void destroy() {
        // alive and STOPPED are set first so the loop, the recording callback and startListening
        // stop acting. Then the timers, the listening thread (joined for up to 500 ms) and the
        // AudioRecord go, the callback is unregistered, and the executor is shut down and awaited
        // for up to 2 s before the ASR engine is released.
        Logger.d(TAG, "Destroying VoiceEngine...");

        alive = false;

        synchronized (stateLock) {
            currentState = State.STOPPED;
        }

        // پاک کردن تایمرها
        if (wakeTimer != null) {
            wakeTimer.destroy();
            wakeTimer = null;
        }
        if (SleepTimer != null) {
            SleepTimer.destroy();
            SleepTimer = null;
        }
        if (SilentTimer != null) {
            SilentTimer.destroy();
            SilentTimer = null;
        }

        timerUpdateFlags.destroy();

        isListening = false;

        // متوقف کردن thread
        if (listeningThread != null && listeningThread.isAlive()) {
            listeningThread.interrupt();
            try {
                listeningThread.join(500);
            } catch (InterruptedException ignored) {
            }
            listeningThread = null;
        }

        // آزادسازی AudioRecord
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                audioRecord.release();
            } catch (Exception ignored) {
            }
            audioRecord = null;
        }
        myRecordingSessionId = -1;

        // پاک کردن اسنپ‌شات
        myActiveSessionSnapshots.clear();

        // حذف Callback ضبط
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && audioManager != null && recordingCallback != null) {
            try {
                audioManager.unregisterAudioRecordingCallback(recordingCallback);
            } catch (Exception ignored) {
            }
        }

        // ============ بستن Executor ============
        if (!recognizerExecutor.isShutdown()) {
            // shutdownNow drops queued utterances and interrupts the running task; if the wait
            // itself is interrupted, shutdownNow is repeated and the thread's interrupt flag
            // restored.
            recognizerExecutor.shutdownNow();
            try {
                if (!recognizerExecutor.awaitTermination(2, TimeUnit.SECONDS)) {

                    Logger.w("VoiceEngine", "recognizerExecutor timeout");
                }
            } catch (InterruptedException ex) {

                recognizerExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // ============ آزادسازی ASR و VAD ============
        if (asrEngine != null) {
            // Released after the executor shutdown attempt, under the recognizer lock.
            synchronized (recognizerLock) {
                // If a recognition outlasts the 2 s wait, this blocks until that recognition
                // leaves recognizerLock.
                asrEngine.release();
            }
        }

        if (smartVAD != null) {
            try {
                smartVAD.release();
            } catch (Exception ignored) {
            }
            smartVAD = null;
        }

        // حذف instance
        if (gInstance == this) {
            gInstance = null;
        }

        Logger.d(TAG, "VoiceEngine destroyed ✓");
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isListening() {

        // Also false while paused for another recorder.
        return isListening && !pausedByExternalRecorder;
    }

    public boolean isModelReady() {

        return isModelReady;
    }

    public void reloadGrammar() {
        // Must not be called before start() has created asrEngine; the engine receives the
        // recognizer executor itself.
        asrEngine.reloadGrammar(recognizerExecutor);
    }

    /**
     * Does nothing while alive. The model load in initAsr runs on the calling thread. The VAD is
     * created first so the loop started by initAsr finds it, the recording callback is registered
     * first so the snapshot after start has audioManager, and the speaker flags are seeded before
     * the polling timer starts.
     */
    public void start() {

        if (alive) {
            return;
        }
        alive = true;

        LibVosk.setLogLevel(LogLevel.WARNINGS);

        initVAD();
        registerRecordingCallback();
        systemIsSpeaking.set(SystemUtils.isSpeakerPlayingAnything(context));
        ttsIsSpeaking.set(CGataTextToSpeech.isSpeaking(context));

        initAsr();
    }

    /**
     * Thread factory for recognizerExecutor: one daemon thread named Rasa-Recognizer-Executor.
     */
    static Thread newDaemonRecognizerThread(Runnable target) {
        Thread t = new Thread(target, "Rasa-Recognizer-Executor");
        t.setDaemon(true);
        return t;
    }

    /**
     * Handler.post queues the runnable even on the main thread, so it runs after the current
     * message finishes.
     */
    final void runOnMain(Runnable runnableMethod) {

        mainHandler.post(runnableMethod);
    }
}
