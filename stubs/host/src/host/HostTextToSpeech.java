/*
 * The host's text-to-speech under Robolectric. A stand-in for Android binding TTS engines, which
 * Robolectric doesn't do, and for a second (English) engine that can't be had here:
 * - A TextToSpeech bound to the app's own engine package is served by the app's GataTTSService, one
 *   instance created as binding would, through onSynthesizeText with a PCM-collecting callback.
 *   speak() writes one WAV per utterance into java.io.tmpdir/rasa-speech/ and records it for
 *   takeSpoken(); synthesizeToFile() writes the WAV to the given file.
 * - The second engine is the package host.english.tts, installed through the package manager as a
 *   TTS service; its speech is espeak-ng's (-v en-us) 22050 Hz 16-bit mono WAV.
 * The init listener and the own engine's progress listener are called on the main looper; the
 * English engine calls its progress listener from its own thread, as a binder thread would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.quadatix.rasascreenreader.GataTTSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {
    public static final String OWN_ENGINE = "com.quadatix.rasascreenreader";
    public static final String ENGLISH_ENGINE = "host.english.tts";

    private static final List<String> spoken = new ArrayList<>();
    private static final ExecutorService englishThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, ENGLISH_ENGINE);
        t.setDaemon(true);
        return t;
    });
    /** The application the English package is installed in and the own engine runs for. */
    private static Application hostApp;
    private static GataTTSService ownEngine;
    private static int utterances;

    @RealObject private TextToSpeech realTts;
    private String requestedEngine;

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        requestedEngine = engine;
        synchronized (HostTextToSpeech.class) {
            if (hostApp != RuntimeEnvironment.getApplication()) {
                hostApp = RuntimeEnvironment.getApplication();
                ownEngine = null;
                installEnglishEngine(hostApp);
            }
        }
        if (OWN_ENGINE.equals(engine)) ownEngine();
        // Android calls the listener once the engine is bound
        new Handler(Looper.getMainLooper()).post(() -> {
            // The listener is always told SUCCESS, whatever engine was asked for. Android reports
            // ERROR when it cannot bind to an engine.
            if (listener != null) listener.onInit(TextToSpeech.SUCCESS);
        });
    }

    /** The utterances spoken since the last call, each "text -> wav file". */
    public static List<String> takeSpoken() {
        synchronized (spoken) {
            List<String> taken = new ArrayList<>(spoken);
            spoken.clear();
            return taken;
        }
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        String engine = engine();
        // The queueMode argument is ignored for both engines. Android's QUEUE_FLUSH would drop
        // utterances still pending, but here each request is synthesized in full on its own.
        if (isShutdown() || !(OWN_ENGINE.equals(engine) || ENGLISH_ENGINE.equals(engine))) {
            return super.speak(text, queueMode, params, utteranceId);
        }
        File wav;
        synchronized (HostTextToSpeech.class) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "rasa-speech");
            dir.mkdirs();
            // Speech is written to a WAV file and never played. Android's speak plays the audio
            // through the engine's audio stream.
            wav = new File(dir, "utterance-" + ProcessHandle.current().pid() + "-" + (++utterances) + ".wav");
        }
        return synthesize(engine, text, params, wav, utteranceId, true);
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId)
            throws IOException {
        String engine = engine();
        if (isShutdown()) return TextToSpeech.ERROR;
        if (!(OWN_ENGINE.equals(engine) || ENGLISH_ENGINE.equals(engine))) {
            return super.synthesizeToFile(text, params, file, utteranceId);
        }
        return synthesize(engine, text, params, file, utteranceId, false);
    }

    /** The own engine answers as its service does (Android asks the bound service). */
    @Implementation
    @Override
    protected int isLanguageAvailable(Locale loc) {
        if (!OWN_ENGINE.equals(engine())) return super.isLanguageAvailable(loc);
        return ownEngine().onIsLanguageAvailable(loc.getISO3Language(), loc.getISO3Country(), loc.getVariant());
    }

    @Implementation
    @Override
    protected int setLanguage(Locale loc) {
        int result = super.setLanguage(loc);
        if (!OWN_ENGINE.equals(engine())) return result;
        return ownEngine().onLoadLanguage(loc.getISO3Language(), loc.getISO3Country(), loc.getVariant());
    }

    /** The own engine synthesizes at once and reports on the main looper; the English one on its thread. */
    private int synthesize(String engine, CharSequence text, Bundle params, File wav, String utteranceId,
                           boolean record) {
        Bundle all = new Bundle((Bundle) ReflectionHelpers.getField(realTts, "mParams"));
        if (params != null) all.putAll(params);
        if (OWN_ENGINE.equals(engine)) {
            boolean ok = synthesizeOwn(text, all, wav);
            if (ok && record) remember(text, wav);
            new Handler(Looper.getMainLooper()).post(() -> progress(utteranceId, ok));
            // The own engine has finished synthesizing and writing the file before speak returns.
            // Android only queues the request here, and the bound service synthesizes later.
            return TextToSpeech.SUCCESS;
        }
        englishThread.execute(() -> {
            boolean ok = espeak(text.toString(), all, wav);
            if (ok && record) remember(text, wav);
            progress(utteranceId, ok);
        });
        return TextToSpeech.SUCCESS;
    }

    private void progress(String utteranceId, boolean ok) {
        UtteranceProgressListener l = getUtteranceProgressListener();
        if (l == null || utteranceId == null) return;
        // onStart and onDone (or onError) come back-to-back after the whole utterance is done.
        // Android calls onStart when synthesis begins, and can call onAudioAvailable and
        // onRangeStart in between, which never happens here.
        l.onStart(utteranceId);
        if (ok) l.onDone(utteranceId); else l.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
    }

    private static void remember(CharSequence text, File wav) {
        synchronized (spoken) {
            spoken.add(text + " -> " + wav);
        }
    }

    private String engine() {
        return requestedEngine != null ? requestedEngine : realTts.getDefaultEngine();
    }

    // ---- the app's own engine ----

    private static synchronized GataTTSService ownEngine() {
        if (ownEngine == null) ownEngine = Robolectric.buildService(GataTTSService.class).create().get();
        return ownEngine;
    }

    /** What TextToSpeechService does for one request: the request with the client's settings, then onSynthesizeText. */
    private boolean synthesizeOwn(CharSequence text, Bundle params, File wav) {
        Locale lang = getCurrentLanguage() != null ? getCurrentLanguage() : Locale.getDefault();
        SynthesisRequest request = new SynthesisRequest(text, params);
        ReflectionHelpers.callInstanceMethod(request, "setLanguage",
                ClassParameter.from(String.class, lang.getISO3Language()),
                ClassParameter.from(String.class, lang.getISO3Country()),
                ClassParameter.from(String.class, lang.getVariant()));
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate",
                ClassParameter.from(int.class, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100)));
        ReflectionHelpers.callInstanceMethod(request, "setPitch",
                ClassParameter.from(int.class, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH, 100)));
        Pcm pcm = new Pcm();
        ownEngine().onSynthesizeText(request, pcm);
        if (!pcm.started || !pcm.finished || pcm.failed) return false;
        byte[] data = pcm.data.toByteArray();
        int bytesPerSample = pcm.format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) pcm.channels)
                .putInt(pcm.rate).putInt(pcm.rate * pcm.channels * bytesPerSample)
                .putShort((short) (pcm.channels * bytesPerSample)).putShort((short) (8 * bytesPerSample))
                .put("data".getBytes()).putInt(data.length);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(h.array());
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Collects what the engine streams, as Android's file and playback callbacks receive it. */
    private static class Pcm implements SynthesisCallback {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int rate, format, channels;
        boolean started, finished, failed;

        /**
         * The buffer limit is fixed here. A chunk longer than 8192 bytes makes audioAvailable
         * return ERROR.
         */
        @Override public int getMaxBufferSize() { return 8192; }

        @Override public int start(int sampleRateInHz, int audioFormat, int channelCount) {
            if (started || finished) return TextToSpeech.ERROR;
            rate = sampleRateInHz;
            format = audioFormat;
            channels = channelCount;
            started = true;
            return TextToSpeech.SUCCESS;
        }

        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            if (!started || finished || length > getMaxBufferSize()) return TextToSpeech.ERROR;
            data.write(buffer, offset, length);
            return TextToSpeech.SUCCESS;
        }

        @Override public int done() {
            if (finished) return TextToSpeech.ERROR;
            finished = true;
            return TextToSpeech.SUCCESS;
        }

        @Override public void error() { error(TextToSpeech.ERROR_SYNTHESIS); }

        /**
         * The engine's error code is dropped. progress always reports ERROR_SYNTHESIS, unlike
         * Android, which passes the engine's code to onError.
         */
        @Override public void error(int errorCode) {
            failed = true;
            finished = true;
        }

        @Override public boolean hasStarted() { return started; }

        @Override public boolean hasFinished() { return finished; }
    }

    // ---- the second (English) engine ----

    private static void installEnglishEngine(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = ENGLISH_ENGINE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = ENGLISH_ENGINE;
        pkg.applicationInfo.nonLocalizedLabel = "English (espeak-ng)";
        pm.installPackage(pkg);
        ComponentName service = new ComponentName(ENGLISH_ENGINE, ENGLISH_ENGINE + ".EngineService");
        ServiceInfo info = pm.addServiceIfNotPresent(service);
        info.nonLocalizedLabel = pkg.applicationInfo.nonLocalizedLabel;
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForService(service, filter);
    }

    private static boolean espeak(String text, Bundle params, File wav) {
        int rate = params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100);
        int pitch = params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH, 100);
        try {
            wav.delete();
            Process p = new ProcessBuilder("espeak-ng", "-v", "en-us",
                    "-s", String.valueOf(Math.max(80, 175 * rate / 100)),
                    "-p", String.valueOf(Math.min(99, 50 * pitch / 100)),
                    "-w", wav.getPath(), text)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0 && wav.length() > 44;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
