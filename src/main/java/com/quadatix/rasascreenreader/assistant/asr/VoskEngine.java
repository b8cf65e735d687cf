/*
 * Wraps a Vosk model and recognizer for grammar-restricted recognition of whole PCM buffers.
 * initialize must run before recognize; until then, and after release, recognize returns null.
 * reloadGrammar hands the grammar refresh to the caller's executor, where reloadGrammarNow swaps
 * it in under recognizerLock.
 */
package com.quadatix.rasascreenreader.assistant.asr;

import android.content.Context;

import com.quadatix.rasascreenreader.assistant.VoskHelper;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import org.vosk.Model;
import org.vosk.Recognizer;

public class VoskEngine  implements AsrEngine{
    /**
     * Held by reloadGrammarNow while it replaces the grammar.
     */
    private final Object recognizerLock = new Object();

    private final Context context;
    private final int sampleRate;

    private volatile Model model;
    private volatile Recognizer recognizer;

     private static final String TAG = VoskEngine.class.getName();

    public static void  runGrammarReload(VoskEngine voskEngine)  {
        voskEngine.reloadGrammarNow();
    };
    public VoskEngine(Context context, int sampleRate) {
        this.context = context.getApplicationContext();
        this.sampleRate = sampleRate;
    }

    @Override
    public AsrEngineType getAsrEngineType() {
        return AsrEngineType.VOSK;
    }

    @Override public String getName(){
        return getAsrEngineType().name();
    }

    @Override
    public void initialize()
            throws IOException {

        // The model files must already be unpacked under the app's files directory in "bin";
        // otherwise the Model constructor fails.
        String modelPath = context.getFilesDir() + "/bin";
        model = new Model(modelPath);

        String grammar = VoskHelper.loadGrammar(context);

        // The sample rate given here must match the PCM later passed to recognize.
        recognizer = new Recognizer(model, sampleRate);
        recognizer.setWords(true);
        // Word details and up to five alternatives shape the JSON that VoskHelper.extractText
        // parses.
        recognizer.setMaxAlternatives(5);
        recognizer.setGrammar(grammar);
    }

    @Override
    public RecognitionResult recognize(short[] pcm16) {

        if (recognizer == null) return null;

        long start = System.currentTimeMillis();

        // Reset discards state from the previous call, so each buffer is decoded as one separate
        // utterance.
        recognizer.reset();
        recognizer.acceptWaveForm(pcm16, pcm16.length);

        // The final result is read at once because the whole utterance arrives in a single
        // acceptWaveForm call.
        String raw = recognizer.getFinalResult();
        String text = VoskHelper.extractText(raw).trim();

        long latency = System.currentTimeMillis() - start;


        return new RecognitionResult(text, -1f, latency, AsrEngineType.VOSK);
    }

    @Override
    public void release() {

        // The recognizer is closed before the model it was built from; fields are nulled so a
        // second release does nothing.
        if (recognizer != null) {
            recognizer.close();
            recognizer = null;
        }

        if (model != null) {
            model.close();
            model = null;
        }

    }

    private void reloadGrammarNow() {

        synchronized (recognizerLock) {

            try {

                // Skipped when not yet initialized or after release; any failure is logged and
                // swallowed so the executor thread carries on.
                if (recognizer != null) {

                    String grammar = VoskHelper.loadGrammar(context);
                    recognizer.setGrammar(grammar);
                    Logger.d(TAG, "Grammar reloaded");

                }

            } catch (Exception e) {

                Logger.e(TAG, "Error reloading grammar", e);

            }

        }

    }
    @Override
    public void reloadGrammar(ScheduledExecutorService executorService) {

        // Calling execute on a shut-down executor would throw RejectedExecutionException, so the
        // reload is dropped instead.
        if (executorService.isShutdown()) {

            return;

        }

        executorService.execute(() ->
            runGrammarReload(this));

    }
}
