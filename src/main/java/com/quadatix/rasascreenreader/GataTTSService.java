/*
 * Acts as an Android text-to-speech engine that reads mixed Persian and English text, producing
 * Persian audio through a native synthesizer and English audio through another installed
 * TextToSpeech engine. onSynthesizeText splits the request into language chunks, generates audio
 * for up to three chunks ahead on a two-thread executor, and streams 16-bit mono PCM to the
 * callback in order, inserting silence at language switches. English chunks are written to a WAV
 * file by the other engine; its progress listener reads the file back and hands the PCM to the
 * waiting thread through latchMap and audioMap, keyed by utterance id. A shared generation
 * counter, bumped by every new request and by onStop, makes stale work and callbacks discard
 * themselves.
 */
package com.quadatix.rasascreenreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.BaseBundle;
import android.os.Debug;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.quadatix.gataresample.CGataResample;
import com.quadatix.rasascreenreader.soundutils.SoundUtils;
import com.quadatix.rasascreenreader.soundutils.TtsSampleRateManager;
import com.quadatix.rasascreenreader.untils.FileUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PersianTextSplitter;
import com.quadatix.rasascreenreader.untils.PersianTranslator;
import com.quadatix.rasascreenreader.untils.StrUtils;
import com.quadatix.rasascreenreader.untils.TTSEngineManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a single native Persian synthesizer and a single English engine wrapper for the whole
 * service; both are created in initializeTtsEngine, which runs at onCreate or, in Direct Boot,
 * after the user unlocks the device.
 */
public class GataTTSService extends TextToSpeechService {

    public static final String tag = "GataTTSService";
    public static final String GATA_TTS_INITIALIZED = "com.quadatix.rasascreenreader.GATA_TTS_INITIALIZED";
    /**
     * Package of the English engine currently bound; isNewTTS compares the saved setting against
     * it, and it is set to null when that engine is shut down so the next check rebuilds it.
     */
    private String gLast_ENG_TTS_Engine = "lhpuyu86876879klhiygb puh kjhg656987349";
    private List<TTSEngineManager.TTSEngineInfo> gEngineEnglishInfoList = new ArrayList<>();
    /**
     * Volatile because synthesis threads, the listener and onDestroy read it; callers copy it into
     * a local before use so one null check covers the whole use.
     */
    private volatile CEnglishTTS gEnglishTTS = null;
    private CGataTTS gGataTTS;
    private ExecutorService preloadExecutor;
    /**
     * Bumped once per onSynthesizeText and once per onStop; every chunk task, utterance id and
     * playback loop carries the value it started with and gives up as soon as it no longer
     * matches.
     */
    private final AtomicLong synthesisGeneration = new AtomicLong(0);

    /**
     * Guards creation, replacement, stopping and shutdown of the English TextToSpeech instance,
     * and the onInit callback that finishes its setup.
     */
    private final Object ttsLock = new Object();

    /**
     * Maps an English utterance id to the latch its requesting thread waits on; Speak registers it
     * before synthesis starts, and the listener or onStop removes it and counts it down.
     */
    private final ConcurrentHashMap<String, CountDownLatch> latchMap = new ConcurrentHashMap<>();
    /**
     * Maps an English utterance id to the finished PCM that onDone produced; generateChunkAudio
     * removes the entry once the latch opens, so each result is taken once.
     */
    private final ConcurrentHashMap<String, byte[]> audioMap = new ConcurrentHashMap<>();

    /**
     * Amplitude level passed to SoundUtils.trimSilence for both the Persian and the English audio.
     */
    private static final int gTrimSilenceThreshold = 150;

    /**
     * Seconds to wait both for an English utterance's latch and for each chunk future in the
     * playback loop.
     */
    private static final int ENG_TIMEOUT = 15;

    /**
     * Serializes calls into the native Persian synthesizer, since both preload threads can reach
     * getAudioBytes at the same time.
     */
    private final Object nativeSynthLock = new Object();

    private BroadcastReceiver userUnlockReceiver;

    /**
     * Removes the WAV file that the English engine wrote for this utterance, logging its size; a
     * missing file is logged and ignored, so calling it twice for the same id is harmless.
     */
    private void DeleteTempFile(String utteranceID) {
        try {
            String fullPath = PublicVals.getPathDatas() + "rasa" + utteranceID + ".wav";
            java.io.File file = new java.io.File(fullPath);
            if (!file.exists()) {
                Logger.d("DELETE_WAV", utteranceID + " file_not_found");
                return;
            }
            long size = file.length();
            boolean ok = file.delete();
            Logger.d("DELETE_WAV", utteranceID + " size=" + size + " deleted=" + ok);
        } catch (Exception e) {
            Logger.e("DELETE_WAV", "Error deleting " + utteranceID, e);
        }
    }
    private void DeleteTempFile1(String utteranceID) {
        try {
            String fileName = getWavFileName(utteranceID);
            File file = new File(fileName);
            file.delete();
        } catch (Exception ignored) {}
    }

    /**
     * Static entry point that delegates to generateFirstChunkAudio; the second and third variants
     * below do the same for their slots, and all three end in generateChunkAudio.
     */
    public static byte[] preloadFirstChunkAudio(GataTTSService service, SpeechChunk chunk, SynthesisRequest request, long generation) {
        return service.generateFirstChunkAudio(chunk, request, generation);
    }

    public static byte[] preloadSecondChunkAudio(GataTTSService service, SpeechChunk chunk, SynthesisRequest request, long generation) {
        return service.generateSecondChunkAudio(chunk, request, generation);
    }

    public static byte[] preloadThirdChunkAudio(GataTTSService service, SpeechChunk chunk, SynthesisRequest request, long generation) {
        return service.generateThirdChunkAudio(chunk, request, generation);
    }

    /**
     * Runs at startup and deletes "rasa*.wav" files in the data folder whose last change is more
     * than 60 seconds old, clearing files left behind by an earlier run; younger files are kept.
     */
    private void cleanupOrphanWavs() {
        File dir = new File(PublicVals.getPathDatas());
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith("rasa") && name.endsWith(".wav")) {
                long age = now - f.lastModified();
                if (age > 60_000) {
                    Logger.d("ORPHAN_WAV", "delete " + name + " size=" + f.length());
                    f.delete();
                }
            }
        }
    }

    /**
     * Produces the raw PCM for one chunk or null; null means the chunk is skipped, either because
     * a newer generation started, the engine is missing, it timed out, or no audio came out.
     */
    private byte[] generateChunkAudio(SpeechChunk chunk, SynthesisRequest request, long generation) {
        if (!isGenerationValid(generation)) return null;

        try {
            if (chunk.isEnglish) {
                // English path: Speak starts file synthesis and returns at once, then this thread
                // blocks on the latch until onDone or onError fills audioMap, onStop releases it,
                // or ENG_TIMEOUT passes.
                CountDownLatch latch = new CountDownLatch(1);
                CEnglishTTS tts = gEnglishTTS;
                if (tts == null) return null;

                String utteranceId = tts.Speak(chunk.text, request, latch, generation);
                boolean completed = latch.await(ENG_TIMEOUT, TimeUnit.SECONDS);

                // Checked before the timeout result, so a stopped request drops any audio that
                // arrived instead of returning it.
                if (!isGenerationValid(generation)) {
                    audioMap.remove(utteranceId);
                    return null;
                }
                // On timeout both map entries are removed, so a late onDone cannot find this latch
                // and any audio it stores is not taken by this thread.
                if (!completed) {
                    Logger.w(tag, "Timeout for: " + chunk.text);
                    audioMap.remove(utteranceId);
                    latchMap.remove(utteranceId);
                    return null;
                }

                byte[] audio = audioMap.remove(utteranceId);
                if (audio == null || audio.length == 0) return null;
                return audio;
            } else {
                // Persian path: the native synthesizer returns a full WAV, so the header is
                // stripped and leading and trailing silence is trimmed to leave bare PCM.
                if (!isGenerationValid(generation)) return null;
                byte[] audio = getAudioBytes(chunk.text, chunk.SpeechRate, request.getPitch());
                if (audio == null) return null;

                audio = SoundUtils.RemoveWaveHeader(audio);
                audio = SoundUtils.trimSilence(audio, gTrimSilenceThreshold);
                if (audio == null) return null;
                if (audio.length == 0) return null;
                return audio;
            }
        } catch (Exception e) {
            Logger.e(tag, "generateChunkAudio error: " + chunk.text, e);
            return null;
        }
    }

    /**
     * Calls the native Persian synthesizer with the chunk text, rate and pitch, the current
     * settings and the global sample rate, holding nativeSynthLock so only one native synthesis
     * runs at a time.
     */
    private byte[] getAudioBytes(String text, int speechRate, int pitch) {
        synchronized (nativeSynthLock) {
            return gGataTTS.GetPersionVoice(text, speechRate, pitch,
                    PublicVals.getSettings(), PublicVals.getGlobalSmpelRate());
        }
    }

    // Utterance ids are prefixed with "<generation>_"
    private long getGenerationFromUtterance(String utteranceId) {
        try {
            int underscore = utteranceId.indexOf('_');
            if (underscore > 0) {
                return Long.parseLong(utteranceId.substring(0, underscore));
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Takes the request text, trims it and passes it through LanguageUtils.RepareString, trimming
     * again on the way out.
     */
    private String getRequestString(SynthesisRequest request) {
        String text = request.getCharSequenceText().toString().trim();
        Logger.d("getRequestString", text);
        return LanguageUtils.RepareString(text).trim();
    }

    /**
     * Measures and stores the sample rate of the configured secondary engine before creating the
     * two-thread preload pool and the engines; any exception is logged, which leaves gGataTTS null
     * so later requests fail fast.
     */
    private void initializeNormally() {
        try {
            String currentTts = PublicVals.getSettings().getSecondaryTTs();
            TtsSampleRateManager manager = TtsSampleRateManager.getInstance();
            manager.detectAndSaveSampleRate(this, currentTts);
            preloadExecutor = Executors.newFixedThreadPool(2);
            initializeTtsEngine();
        } catch (Exception e) {
            Logger.e(tag, "Error initializing TTS", e);
        }
    }

    /**
     * The broadcast goes out right after the English wrapper is constructed, even though that
     * engine's own onInit may not have arrived yet.
     */
    private void initializeTtsEngine() {
        gGataTTS = new CGataTTS(this);
        gEngineEnglishInfoList = PublicVals.getEnglishEngines(this);
        gEnglishTTS = new CEnglishTTS();
        Intent ttsReadyIntent = new Intent(GATA_TTS_INITIALIZED);
        sendBroadcast(ttsReadyIntent);
    }

    /**
     * True only when no newer request or stop has bumped the counter since this work started.
     */
    private boolean isGenerationValid(long myGeneration) {
        return myGeneration == synthesisGeneration.get();
    }

    private byte[] generateFirstChunkAudio(SpeechChunk chunk, SynthesisRequest request, long generation) {
        return generateChunkAudio(chunk, request, generation);
    }

    private byte[] generateSecondChunkAudio(SpeechChunk chunk, SynthesisRequest request, long generation) {
        return generateChunkAudio(chunk, request, generation);
    }

    private byte[] generateThirdChunkAudio(SpeechChunk chunk, SynthesisRequest request, long generation) {
        return generateChunkAudio(chunk, request, generation);
    }

    /**
     * Logs native heap allocated and total, and Java heap in use, each in whole megabytes because
     * the integer divisions drop fractions.
     */
    private void logNativeMemory(String tag) {
        long nativeAlloc = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
        long nativeSize = Debug.getNativeHeapSize() / 1024 / 1024;
        Runtime rt = Runtime.getRuntime();
        long javaUsed = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
        Logger.d("GataTTSService", "[MEM] " + tag +
                " nativeAlloc=" + nativeAlloc + "MB" +
                " nativeSize=" + nativeSize + "MB" +
                " javaUsed=" + javaUsed + "MB");
    }

    /**
     * Splits text by language, then makes one chunk per non-empty segment; segments detected as
     * EXTERNAL_TTS_OTHER_LANGUAGES become a single English chunk, while the rest are split again
     * by PersianTextSplitter into parts of at most 400 characters, keeping only non-blank parts.
     * Every chunk gets the same speech rate.
     */
    private List<SpeechChunk> splitIntoChunks(String text, int speechRate) {
        List<SpeechChunk> chunks = new ArrayList<>();
        for (String sentence6 : LanguageUtils.splitByLanguage(text)) {
            String sentence2 = sentence6.trim();
            Logger.d("splitIntoChunks", sentence2);
            if (!sentence2.isEmpty()) {
                boolean isEnglish = LanguageUtils.detectLanguage(sentence2) == LanguageUtils.enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES;
                if (isEnglish) {
                    chunks.add(new SpeechChunk(sentence2, true, speechRate));
                } else {
                    for (String part : PersianTextSplitter.splitPersianTextAdvanced(sentence2, new PersianTextSplitter.SplitOptions().maxLength(400).minLength(1).removeEmptyLines(true))) {
                        if (!part.trim().isEmpty()) {
                            chunks.add(new SpeechChunk(part.trim(), false, speechRate));
                        }
                    }
                }
            }
        }
        return chunks;
    }

    /**
     * Builds a base id for an English utterance from the request's "utteranceId" parameter, else
     * from an "[uid:...]" tag in the text, else "chunk"; a timestamp and a random number are
     * appended so repeated requests differ, e.g. "abc_1700000000000_42".
     */
    public String getUtteranceID(SynthesisRequest request) {
        if (request == null) {
            return "eng_" + System.currentTimeMillis() + "_" + Utils.fnRandom(1000);
        }
        try {
            BaseBundle params = request.getParams();
            if (params != null) {
                String id = params.getString("utteranceId");
                if (id != null && !id.isEmpty()) {
                    return id + "_" + System.currentTimeMillis() + "_" + Utils.fnRandom(1000);
                }
            }
            String text = request.getCharSequenceText().toString();
            // Flag 2 is Pattern.CASE_INSENSITIVE, so "[UID:...]" matches too; the reluctant group
            // stops at the first closing bracket.
            Pattern pattern = Pattern.compile("\\[uid:(.*?)\\]", 2);
            Matcher matcher = pattern.matcher(text);
            return matcher.find() ? matcher.group(1).trim() + "_" + System.currentTimeMillis() + "_" + Utils.fnRandom(1000) :
                    "chunk_" + System.currentTimeMillis() + "_" + Utils.fnRandom(1000);
        } catch (Exception e) {
            Logger.e(tag, "Error getting utterance ID", e);
            return "err_" + System.currentTimeMillis();
        }
    }

    /**
     * Path where the English engine writes, and onDone reads, the WAV for one utterance id.
     */
    public String getWavFileName(String UID) {
        return PublicVals.getPathDatas() + "rasa" + UID + ".wav";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PublicVals.setPathDatas(getFilesDir().getAbsolutePath() + "/Data/");
        cleanupOrphanWavs();
        // PublicVals.getSettings throwing IllegalStateException is treated as the device still
        // being locked; setup then waits for ACTION_USER_UNLOCKED, and the receiver unregisters
        // itself before initializing so the setup happens once.
        try {
            PublicVals.getSettings();
            initializeNormally();
        } catch (IllegalStateException e) {
            Logger.w(tag, "Direct Boot mode detected, delaying TTS initialization");
            userUnlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                        context.unregisterReceiver(this);
                        userUnlockReceiver = null;
                        initializeNormally();
                    }
                }
            };
            registerReceiver(userUnlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(tag, "onDestroy called");

        // The unlock receiver is still registered only if the device was never unlocked during
        // this service's life; the IllegalArgumentException catch covers it already being gone.
        if (userUnlockReceiver != null) {
            try {
                unregisterReceiver(userUnlockReceiver);
            } catch (IllegalArgumentException ignored) {}
            userUnlockReceiver = null;
        }

        if (preloadExecutor != null && !preloadExecutor.isShutdown()) {
            preloadExecutor.shutdown();
            try {
                if (!preloadExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    preloadExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                preloadExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        synchronized (ttsLock) {
            CEnglishTTS tts = gEnglishTTS;
            if (tts != null && tts.gEngTextToSpeech != null) {
                try {
                    tts.gEngTextToSpeech.shutdown();
                } catch (Exception ignored) {}
            }
        }

        super.onDestroy();
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        if ("fa".equalsIgnoreCase(lang) || "fas".equalsIgnoreCase(lang) || "eng".equalsIgnoreCase(lang)) {
            return "Avaa";
        }
        return null;
    }

    @Override
    public Set<String> onGetFeaturesForLanguage(String lang, String country, String variant) {
        Set<String> features = new HashSet<String>();
        if ("fa".equalsIgnoreCase(lang) || "fas".equalsIgnoreCase(lang) || "eng".equalsIgnoreCase(lang)) {
            features.add(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS);
        }
        return features;
    }

    @Override
    public String[] onGetLanguage() {
        return new String[]{
                "fa", "IR",
                "fas", "IRN",
                "eng", "US"
        };
    }

    @Override
    public List<Voice> onGetVoices() {
        List<Voice> voices = new ArrayList<>();

        voices.add(new Voice("Avaa",
                new java.util.Locale("fa", "IR"),
                Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL,
                false,
                new HashSet<>()));

        voices.add(new Voice("Borna",
                new java.util.Locale("fa", "IR"),
                Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL,
                false,
                new HashSet<>()));

        voices.add(new Voice("Avaa",
                new java.util.Locale("fas", "IRN"),
                Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL,
                false,
                new HashSet<>()));

        voices.add(new Voice("Borna",
                new java.util.Locale("fas", "IRN"),
                Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL,
                false,
                new HashSet<>()));

        voices.add(new Voice("EnglishVoice",
                new java.util.Locale("en", "US"),
                Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL,
                false,
                new HashSet<>()));

        return voices;
    }

    @Override
    public int onIsLanguageAvailable(String lang, String country, String variant) {
        return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
    }

    @Override
    public int onIsValidVoiceName(String voiceName) {
        if ("Avaa".equals(voiceName) || "Borna".equals(voiceName) || "EnglishVoice".equals(voiceName)) {
            return TextToSpeech.SUCCESS;
        }
        return TextToSpeech.ERROR;
    }

    @Override
    public int onLoadLanguage(String lang, String country, String variant) {
        // Loading needs no work, so it returns the same answer as the availability check.
        return onIsLanguageAvailable(lang, country, variant);
    }

    @Override
    public int onLoadVoice(String voiceName) {
        if ("Avaa".equals(voiceName) || "Borna".equals(voiceName) || "EnglishVoice".equals(voiceName)) {
            return TextToSpeech.SUCCESS;
        }
        return TextToSpeech.ERROR;
    }

    @Override
    public void onStop() {
        synthesisGeneration.incrementAndGet();

        for (CountDownLatch latch : latchMap.values()) {
            latch.countDown();
        }
        latchMap.clear();

        // Stops whatever the English engine is speaking; its listener will then report stale ids,
        // which are discarded.
        CEnglishTTS tts = gEnglishTTS;
        if (tts != null) {
            synchronized (ttsLock) {
                if (tts.gEngTextToSpeech != null) {
                    tts.gEngTextToSpeech.stop();
                }
            }
        }
    }

    @Override
    public void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        logNativeMemory("onSynthesizeText-start");
        // gGataTTS is null until initialization finishes, for example before the first unlock in
        // Direct Boot.
        if (gGataTTS == null) {
            Logger.w(tag, "TTS not yet initialized (Direct Boot?), aborting synthesis");
            if (callback != null) callback.error();
            return;
        }

        String originalText = getRequestString(request);

        // In export mode only text starting with the export tag is spoken, with the tag removed;
        // any other request fails with an error.
        if (PublicVals.getExportMode()) {
            final String TTS_TAG = "[[Gata_Export_TTS]]";
            if (originalText != null && originalText.startsWith(TTS_TAG)) {
                originalText = originalText.substring(TTS_TAG.length());
            } else {
                Logger.w(tag, "Blocked external TTS during export");
                callback.error();
                return;
            }
        }

        // Taken after the export check, so a blocked request does not cancel one already playing.
        long myGeneration = synthesisGeneration.incrementAndGet();

        String text = PersianTranslator.RepStr(originalText);
        if (text == null || text.trim().isEmpty()) {
            if (callback != null) callback.done();
            return;
        }

        // With a null request the rate falls back to 1; note that getRequestString above already
        // reads from the request.
        int speechRate = request != null ? request.getSpeechRate() : 1;
        List<SpeechChunk> chunks = splitIntoChunks(text, speechRate);

        if (chunks.isEmpty()) {
            callback.done();
            return;
        }

        Logger.d(tag, "Split into " + chunks.size() + " chunks");

        // Audio for upcoming chunks is generated ahead on the preload executor
        CompletableFuture<byte[]> p0 = null;
        // Sliding window of futures: p0 holds the chunk being played, p1 the next, and p2 the one
        // two ahead.
        CompletableFuture<byte[]> p1 = null;
        CompletableFuture<byte[]> p2 = null;

        try {
            if (!chunks.isEmpty()) {
                SpeechChunk firstChunk = chunks.get(0);
                Logger.d("generateChunkAudio", "1==> Str:" + text);
                // The chunk index 0, 1 or 2 passed to TtsChunkSupplier is the window slot the
                // chunk fills.
                p0 = CompletableFuture.supplyAsync(new TtsChunkSupplier(this, firstChunk, request, myGeneration, 0), preloadExecutor);
            }

            if (chunks.size() > 1) {
                SpeechChunk secondChunk = chunks.get(1);
                Logger.d("generateChunkAudio", "2==> Str:" + text);
                p1 = CompletableFuture.supplyAsync(new TtsChunkSupplier(this, secondChunk, request, myGeneration, 1), preloadExecutor);
            }

            boolean headerSent = false;
            boolean anyChunkPlayed = false;
            boolean lastWasEnglish = false;

            // With four chunks: c0 and c1 start here; at i=0 the loop waits for c0, starts c2 and
            // plays c0; at i=1 it waits for c1, starts c3 and plays; at i=2 and i=3 nothing new
            // starts. The pool has two threads, so at most two chunks synthesize at once.
            for (int i = 0; i < chunks.size() && isGenerationValid(myGeneration); i++) {
                SpeechChunk chunk = chunks.get(i);
                byte[] audio = null;

                if (p0 != null) {
                    try {
                        // A failure or a timeout here is only logged; the chunk is then skipped
                        // and the loop moves on to the next.
                        audio = p0.get(ENG_TIMEOUT, TimeUnit.SECONDS);
                        logNativeMemory("after-chunk-" + i);
                    } catch (Exception e) {
                        Logger.e(tag, "Failed to get audio for chunk " + i, e);
                    }
                }

                // The next chunk is started before the current one is played, so its synthesis
                // overlaps playback.
                if (i + 2 < chunks.size() && isGenerationValid(myGeneration)) {
                    SpeechChunk thirdChunk = chunks.get(i + 2);
                    Logger.d("generateChunkAudio", "3==> Str:" + text);
                    p2 = CompletableFuture.supplyAsync(new TtsChunkSupplier(this, thirdChunk, request, myGeneration, 2), preloadExecutor);
                }

                if (audio != null && audio.length > 0) {
                    // The header is sent lazily on the first non-empty chunk, so a request that
                    // yields no audio can still take the silent path after the loop.
                    if (!headerSent) {
                        int sampleRate = PublicVals.getGlobalSmpelRate();
                        // A missing or invalid global sample rate falls back to 22050 Hz.
                        if (sampleRate <= 0) sampleRate = 22050;

                        int result = callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1);

                        if (result == TextToSpeech.ERROR) {
                            Logger.e(tag, "callback.start() failed");
                            callback.error();
                            return;
                        }
                        headerSent = true;
                    }

                    Logger.d("getGlobalSmpelRate", String.valueOf(PublicVals.getGlobalSmpelRate()));
                    // Insert a pause when switching between English and Persian
                    if (anyChunkPlayed && lastWasEnglish != chunk.isEnglish) {
                        // Silence length comes from PublicVals.getSilentTTS at the global sample
                        // rate and 16 bits, and is streamed in the same bounded pieces as the
                        // speech.
                        byte[] silence = SoundUtils.generateSilence(PublicVals.getSilentTTS() , PublicVals.getGlobalSmpelRate() , 16);
                        if (silence != null) {
                            for (int offset = 0; offset < silence.length && isGenerationValid(myGeneration); ) {
                                int size = Math.min(callback.getMaxBufferSize(), silence.length - offset);
                                if (callback.audioAvailable(silence, offset, size) == TextToSpeech.ERROR) {
                                    callback.error();
                                    return;
                                }
                                offset += size;
                            }
                        }
                    }
                    // Updated only when a chunk actually plays, so a skipped chunk does not count
                    // as a language switch.
                    lastWasEnglish = chunk.isEnglish;

                    // Each write is capped by the callback's maximum buffer size; with 10000 bytes
                    // and a 4096 limit it sends 4096, 4096, then 1808. A stop during the loop ends
                    // it between writes.
                    for (int offset = 0; offset < audio.length && isGenerationValid(myGeneration); ) {
                        int size = Math.min(callback.getMaxBufferSize(), audio.length - offset);
                        if (callback.audioAvailable(audio, offset, size) == TextToSpeech.ERROR) {
                            callback.error();
                            return;
                        }
                        offset += size;
                    }
                    Logger.d(tag, "Played chunk " + i + " (" + audio.length + " bytes)");
                    anyChunkPlayed = true;
                } else {
                    Logger.w(tag, "No audio for chunk " + i);
                }

                // Shifts the window forward one chunk, so the next iteration waits for what was
                // p1.
                p0 = p1;
                p1 = p2;
                p2 = null;
            }

            // A stopped request ends without done or error; it simply returns.
            if (isGenerationValid(myGeneration)) {
                if (headerSent) {
                    callback.done();
                } else {
                    // When no chunk produced audio, a valid stream is still produced: a header
                    // plus 20 ms of silence, e.g. 22050 / 50 = 441 samples times 2 bytes = 882
                    // zero bytes, then done.
                    int sampleRate = PublicVals.getGlobalSmpelRate();
                    if (sampleRate <= 0) sampleRate = 22050;
                    if (callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1) != TextToSpeech.ERROR) {
                        int bytesPerSample = 2;
                        int bufferSize = (sampleRate / 50) * bytesPerSample;
                        byte[] silence = new byte[bufferSize];
                        callback.audioAvailable(silence, 0, silence.length);
                        callback.done();
                    } else {
                        callback.error();
                    }
                }
            }

        } catch (Exception e) {
            Logger.e(tag, "Exception in synthesis", e);
            callback.error();
        } finally {
            // Cancels any futures still in the window, whether the loop finished, stopped or
            // threw.
            if (p0 != null) p0.cancel(true);
            if (p1 != null) p1.cancel(true);
            if (p2 != null) p2.cancel(true);
        }
    }

    /**
     * Wraps one instance of another installed TextToSpeech engine and turns each English chunk
     * into a file-synthesis request whose result comes back through the progress listener.
     */
    public class CEnglishTTS implements TextToSpeech.OnInitListener {

        /**
         * Replaced whenever the chosen engine package changes; volatile because synthesis threads,
         * the listener and onStop read it outside ttsLock.
         */
        volatile TextToSpeech gEngTextToSpeech;
        /**
         * Set true only in a successful onInit and reset at every rebuild; Speak polls it.
         */
        private volatile boolean englishTtsReady = false;
        private String gEnginePackage = "";
        private float gEngSpeed = 1.0f;
        private float gEngPitch = 1.0f;

        /**
         * Speed and pitch are read from the private "tts_settings" preferences, keyed by engine
         * package, defaulting to 1.0.
         */
        private float getSavedSpeed(String packageName) {
            SharedPreferences prefs = PublicVals.getContext().getSharedPreferences("tts_settings", 0);
            return prefs.getFloat("tts_speed_" + packageName, 1.0f);
        }

        private float getSavedPitch(String packageName) {
            SharedPreferences prefs = PublicVals.getContext().getSharedPreferences("tts_settings", 0);
            return prefs.getFloat("tts_pitch_" + packageName, 1.0f);
        }

        /**
         * Installs the listener that completes the handoff for each English utterance; it is set
         * up only after a successful onInit, because before that the engine is not ready.
         */
        private void setupUtteranceListener() {
            TextToSpeech tts = gEngTextToSpeech;
            if (tts == null) return;

            try {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        Logger.d(tag, "ENG TTS started: " + utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // An id from an older generation is not processed: its latch, if any, is
                        // released and its WAV deleted.
                        long gen = getGenerationFromUtterance(utteranceId);
                        if (gen != synthesisGeneration.get()) {
                            Logger.d(tag, "Ignoring stale utterance: " + utteranceId);
                            CountDownLatch staleLatch = latchMap.remove(utteranceId);
                            if (staleLatch != null) staleLatch.countDown();
                            DeleteTempFile(utteranceId);
                            return;
                        }
                        try {
                            String fileName = getWavFileName(utteranceId);
                            // Current utterance: the WAV is read and deleted, stripped to PCM and
                            // trimmed; results of 100 bytes or less are dropped as empty.
                            byte[] rawWav = FileUtils.ReadDataFromFile(fileName, true);
                            DeleteTempFile(utteranceId);
                            if (rawWav != null && rawWav.length > 0) {
                                byte[] pcm = SoundUtils.RemoveWaveHeader(rawWav);
                                pcm = SoundUtils.trimSilence(pcm, gTrimSilenceThreshold);
                                if (pcm != null && pcm.length > 100) {
                                    // Resampling from the English engine's rate to the Persian
                                    // rate runs only when resample is enabled and its state is
                                    // non-zero, so both languages reach the callback at the single
                                    // rate sent in the header; the output is trimmed again.
                                    boolean isResample = PublicVals.getSettings().getResample() && PublicVals.getSettings().getResampleState() != 0;
                                    if (isResample) {
                                        pcm = CGataResample.resample(pcm, PublicVals.getGlobalSmpelRateENG(), PublicVals.getGlobalSmpelRateFAR(), PublicVals.getSettings().getResampleQuality());
                                        pcm = SoundUtils.trimSilence(pcm, gTrimSilenceThreshold);
                                        if (pcm != null && pcm.length > 100) {
                                            audioMap.put(utteranceId, pcm);
                                        }
                                    } else {
                                        audioMap.put(utteranceId, pcm);
                                    }
                                }
                            } else {
                                Logger.w(tag, "No audio data in file for: " + utteranceId);
                            }
                        } catch (Exception e) {
                            Logger.e(tag, "Error in onDone", e);
                        } finally {
                            // Runs even after an exception, so the file is always removed and the
                            // waiting thread always wakes; if nothing was put in audioMap it then
                            // gets null.
                            DeleteTempFile(utteranceId);
                            CountDownLatch latch = latchMap.remove(utteranceId);
                            if (latch != null) {
                                latch.countDown();
                            }
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // Same stale test as onDone; for a current id any partial result is
                        // removed before the waiter is released, so it sees null.
                        long gen = getGenerationFromUtterance(utteranceId);
                        if (gen != synthesisGeneration.get()) {
                            DeleteTempFile(utteranceId);
                            CountDownLatch staleLatch = latchMap.remove(utteranceId);
                            if (staleLatch != null) staleLatch.countDown();
                            return;
                        }

                        Logger.e(tag, "ENG TTS error: " + utteranceId);
                        audioMap.remove(utteranceId);

                        DeleteTempFile(utteranceId);
                        CountDownLatch latch = latchMap.remove(utteranceId);
                        if (latch != null) {
                            latch.countDown();
                        }
                    }
                });
            } catch (Exception e) {
                Logger.e(tag, "Error setting up listener", e);
            }
        }

        /**
         * Creates the engine under ttsLock; the engine calls onInit later, so the wrapper is not
         * ready when the constructor returns.
         */
        public CEnglishTTS() {
            try {
                synchronized (ttsLock) {
                    initializeEnglishEngine();
                }
            } catch (Exception e) {
                Logger.e(tag, "CEnglishTTS constructor error", e);
            }
        }

        /**
         * Starts file synthesis for one English chunk and returns its utterance id at once; the
         * caller's latch is counted down on every path where no listener callback will come, so
         * the caller never waits the full timeout for those cases.
         */
        public String Speak(String text, SynthesisRequest request, CountDownLatch latch, long generation) {
            if (StrUtils.isEmptyString(text)) return "";

            String packageName = gEnginePackage;

            // Speed and pitch are reapplied from preferences before each utterance, so changed
            // settings take effect without rebuilding the engine.
            float mySpeed = getSavedSpeed(packageName);
            float myPitch = getSavedPitch(packageName);

            TextToSpeech tts = gEngTextToSpeech;
            if (tts != null) {
                tts.setSpeechRate(mySpeed);
                tts.setPitch(myPitch);
            }

            // Prefixing the generation lets the listener recognise stale callbacks, e.g.
            // generation 7 with base id "abc_1700_42" gives "7_abc_1700_42".
            String utteranceId = generation + "_" + getUtteranceID(request);

            try {
                synchronized (ttsLock) {
                    // Rebuilds the engine when none exists or when the saved engine package
                    // differs from the one bound.
                    if (isNewTTS()) {
                        initializeEnglishEngine();
                    }
                }

                // Waits up to 20 × 100 ms = 2 seconds for onInit after a rebuild; if still not
                // ready the latch is released so the caller gets null for this chunk.
                if (!englishTtsReady) {
                    int waitTime = 0;
                    while (waitTime < 20 && !englishTtsReady) {
                        Thread.sleep(100);
                        waitTime++;
                    }
                    if (!englishTtsReady || gEngTextToSpeech == null) {
                        latch.countDown();
                        return utteranceId;
                    }
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("utteranceId", utteranceId);

                // The latch is registered before synthesizeToFile so the listener can find it even
                // if it fires quickly.
                latchMap.put(utteranceId, latch);
                // When PublicVals.CheckLockExist returns false, a spoken notice about the missing
                // license is appended to the English text.
                if(!PublicVals.CheckLockExist())
                      text = text + ". Application license not found";

                tts = gEngTextToSpeech;

                if (tts == null) {
                    latchMap.remove(utteranceId);
                    latch.countDown();
                    return utteranceId;
                }

                tts.setLanguage(Locale.US);

                String fileName = getWavFileName(utteranceId);
                int result = tts.synthesizeToFile(text, params, fileName);

                // A rejected request produces no listener callback, so the latch is removed and
                // released here.
                if (result != TextToSpeech.SUCCESS) {
                    latchMap.remove(utteranceId);
                    latch.countDown();
                }

            } catch (Exception e) {
                Logger.e(tag, "Speak error", e);
                CountDownLatch l = latchMap.remove(utteranceId);
                if (l != null) l.countDown();
            }

            return utteranceId;
        }

        /**
         * Shuts down any existing engine, then binds the saved package if it is among the
         * installed English engines, else the first one found; the chosen package is written back
         * to settings. With no engines installed the field stays null and Speak releases its latch
         * without audio.
         */
        public void initializeEnglishEngine() {
            if (gEngTextToSpeech != null) {
                gEngTextToSpeech.stop();
                gEngTextToSpeech.shutdown();
                gEngTextToSpeech = null;
            }
            englishTtsReady = false;

            gEngineEnglishInfoList = PublicVals.getEnglishEngines(PublicVals.getContext());
            String savedPackage = PublicVals.getSettings().getSecondaryTTs();

            for (TTSEngineManager.TTSEngineInfo info : gEngineEnglishInfoList) {
                if (info.packageName.equals(savedPackage)) {
                    gEngTextToSpeech = new TextToSpeech(PublicVals.getContext(), CEnglishTTS.this, info.packageName);
                    gLast_ENG_TTS_Engine = info.packageName;
                    PublicVals.getSettings().setSecondaryTTs(gLast_ENG_TTS_Engine);
                    return;
                }
            }

            if (!gEngineEnglishInfoList.isEmpty()) {
                gEngTextToSpeech = new TextToSpeech(PublicVals.getContext(), CEnglishTTS.this, gEngineEnglishInfoList.get(0).packageName);
                gLast_ENG_TTS_Engine = gEngineEnglishInfoList.get(0).packageName;
                PublicVals.getSettings().setSecondaryTTs(gLast_ENG_TTS_Engine);
            }
        }

        /**
         * Returns true when there is no engine or the saved package no longer matches; in the
         * mismatch case it also shuts down the old engine, so the caller must rebuild afterwards.
         */
        public boolean isNewTTS() {
            if (gEngTextToSpeech == null) return true;

            String currentTts = PublicVals.getSettings().getSecondaryTTs();
            boolean isDifferent = !currentTts.equals(gLast_ENG_TTS_Engine);

            if (isDifferent) {
                try {
                    gEngTextToSpeech.shutdown();
                    gEngTextToSpeech = null;
                    gLast_ENG_TTS_Engine = null;
                } catch (Exception e) {
                    Logger.e(tag, "Error shutting down TTS", e);
                }
                return true;
            }
            return false;
        }

        public void onInit1(int status) {
            if (status == TextToSpeech.SUCCESS) {
                Logger.d(tag, "English TTS ready");

                String packageName = PublicVals.getSettings().getSecondaryTTs();
                gEnginePackage = packageName;
                float speed = getSavedSpeed(packageName);
                float pitch = getSavedPitch(packageName);

                gEngSpeed = speed;
                gEngPitch = pitch;

                if (gEngTextToSpeech != null) {
                    gEngTextToSpeech.setSpeechRate(speed);
                    gEngTextToSpeech.setPitch(pitch);
                }

                Logger.d(tag, "Applied TTS settings: speed=" + speed + " pitch=" + pitch);

                TtsSampleRateManager manager = TtsSampleRateManager.getInstance();
                manager.detectAndSaveSampleRate(GataTTSService.this, packageName);

                setupUtteranceListener();
                englishTtsReady = true;
            } else {
                Logger.e(tag, "English TTS init failed: " + status);
            }
        }

        /**
         * Runs when the engine finishes binding; the null check drops callbacks from an engine
         * that was shut down after creation. On success it applies stored speed and pitch, records
         * the engine's sample rate, installs the listener and only then marks the wrapper ready.
         */
        @Override
        public void onInit(int status) {
            synchronized (ttsLock) {
                if (gEngTextToSpeech == null) {
                    Logger.w(tag, "onInit called but gEngTextToSpeech is null, ignoring");
                    return;
                }

                if (status == TextToSpeech.SUCCESS) {
                    Logger.d(tag, "English TTS ready");

                    String packageName = PublicVals.getSettings().getSecondaryTTs();
                    gEnginePackage = packageName;
                    float speed = getSavedSpeed(packageName);
                    float pitch = getSavedPitch(packageName);

                    gEngSpeed = speed;
                    gEngPitch = pitch;

                    gEngTextToSpeech.setSpeechRate(speed);
                    gEngTextToSpeech.setPitch(pitch);

                    Logger.d(tag, "Applied TTS settings: speed=" + speed + " pitch=" + pitch);

                    TtsSampleRateManager manager = TtsSampleRateManager.getInstance();
                    manager.detectAndSaveSampleRate(GataTTSService.this, packageName);

                    setupUtteranceListener();
                    englishTtsReady = true;
                } else {
                    Logger.e(tag, "English TTS init failed: " + status);
                }
            }
        }
    }

    /**
     * One unit of text to synthesize: its trimmed text, whether it goes to the English engine, and
     * the speech rate from the request.
     */
    public static class SpeechChunk {
        final String text;
        final boolean isEnglish;
        final int SpeechRate;

        public SpeechChunk(String text, boolean isEnglish, int speechRate) {
            this.text = text;
            this.isEnglish = isEnglish;
            this.SpeechRate = speechRate;
        }
    }
}
