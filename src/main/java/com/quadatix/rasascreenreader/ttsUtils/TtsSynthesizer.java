/*
 * Runs one export at a time through static state. synthesizeToWav splits the text and creates an
 * engine, onEngineInit registers the progress callbacks and starts part 0, and each onDone starts
 * the next part until the last, when finishExport joins the files on a worker thread. tts, parts,
 * partFiles and runId are shared by all callbacks and guarded by the class lock, and runId lets
 * callbacks of a cancelled or replaced run return early. Every end, success or failure, goes
 * through cancel, which leaves export mode and deletes the parts.
 */
package com.quadatix.rasascreenreader.ttsUtils;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PersianTextSplitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Synthesizes text into one WAV file through the app's own engine (GataTTSService). Export mode is
 * on for the whole run, so the engine speaks only the parts sent here, each tagged with
 * [[Gata_Export_TTS]]. Each part is written to its own WAV; when the last one is done the parts
 * are joined into the output as one 16-bit PCM WAV.
 */
public class TtsSynthesizer {

    private static final String TAG = "TtsSynthesizer";
    private static final String EXPORT_TAG = "[[Gata_Export_TTS]]";
    private static final String OWN_TTS_PACKAGE = "com.quadatix.rasascreenreader";
    /**
     * Longest text per part handed to the splitter; each part becomes one synthesizeToFile call
     * and one part file.
     */
    private static final int MAX_PART_LENGTH = 1000;

    private static TextToSpeech tts;
    /**
     * parts and partFiles are replaced rather than cleared, so finishExport can tell by identity
     * whether its run is still current.
     */
    private static List<String> parts = new ArrayList<>();
    private static List<File> partFiles = new ArrayList<>();
    /**
     * Bumped by every run and by cancel, so callbacks of an older run are ignored.
     */
    private static int runId = 0;

    public interface ProgressListener {
        void onProgress(int current, int total, String description);

        void onComplete(File wavFile);

        void onError(String error);
    }

    /**
     * Cancelling first also bumps runId; myRun is read after that, so only callbacks carrying this
     * value are acted on.
     */
    public static synchronized void synthesizeToWav(String text, File output, ProgressListener listener) {
        cancel();
        final int myRun = runId;
        parts = PersianTextSplitter.splitPersianTextAdvanced(text,
                new PersianTextSplitter.SplitOptions().maxLength(MAX_PART_LENGTH).minLength(1).removeEmptyLines(true));
        partFiles = new ArrayList<>();
        // An empty split ends here with an error, before export mode is switched on or an engine
        // is made.
        if (parts.isEmpty()) {
            listener.onError(PublicVals.getString(R.string.Dialog_TextToMp3_enter_text));
            return;
        }
        PublicVals.setExportMode(true);
        // The engine is bound to this app's own package; the init callback captures myRun, output
        // and listener and may arrive after a newer run has started.
        tts = new TextToSpeech(PublicVals.getContext(), status -> onEngineInit(status, myRun, output, listener), OWN_TTS_PACKAGE);
    }

    /**
     * Stops the running synthesis, leaves export mode and deletes the part files. The listener of
     * the stopped run hears nothing more.
     */
    public static synchronized void cancel() {
        // Incrementing first makes every pending callback of the stopped run fail its runId check.
        runId++;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        PublicVals.setExportMode(false);
        deletePartFiles();
    }

    private static synchronized void onEngineInit(int status, int myRun, File output, ProgressListener listener) {
        // Init of a run that has since been replaced or cancelled; ignored.
        if (myRun != runId) return;
        // A failed init goes through fail, so export mode is left and the listener hears one
        // error.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            fail(listener, PublicVals.getString(R.string.TtsSynthesizer_engine_failed));
            return;
        }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                onPartDone(myRun, utteranceId, output, listener);
            }

            @Override
            public void onError(String utteranceId) {
                onPartError(myRun, listener);
            }
        });
        // Parts run one after another: only part 0 is started here, and each later one is started
        // from onPartDone.
        synthesizePart(0, output, listener);
    }

    private static synchronized void onPartDone(int myRun, String utteranceId, File output, ProgressListener listener) {
        if (myRun != runId) return;
        // synthesizePart adds to partFiles before each part starts, so the size is the index of
        // the next part. After part 0 finishes it holds one file and next is 1; with 3 parts, the
        // third done sees next 3 and goes to joining.
        int next = partFiles.size();
        listener.onProgress(next, parts.size(), PublicVals.getString(R.string.Dialog_TextToMp3_processing));
        if (next < parts.size()) {
            synthesizePart(next, output, listener);
        } else {
            // Joining reads and writes whole files, so it runs on its own thread instead of in the
            // engine callback under the class lock.
            new Thread(() -> finishExport(listener, utteranceId, output), TAG).start();
        }
    }

    private static synchronized void onPartError(int myRun, ProgressListener listener) {
        if (myRun != runId) return;
        fail(listener, PublicVals.getString(R.string.TtsSynthesizer_part_failed));
    }

    private static void synthesizePart(int index, File output, ProgressListener listener) {
        // Part files sit beside output, named after it with .part and the index, e.g.
        // book.wav.part2.
        File part = new File(output.getParentFile(), output.getName() + ".part" + index);
        partFiles.add(part);
        String utteranceId = "export_" + runId + "_" + index;
        // Every part is prefixed with EXPORT_TAG; a rejected request fails the run at once, and
        // fail bumps runId so no later callback continues it.
        if (tts.synthesizeToFile(EXPORT_TAG + parts.get(index), new Bundle(), part, utteranceId) != TextToSpeech.SUCCESS) {
            fail(listener, PublicVals.getString(R.string.TtsSynthesizer_part_failed));
        }
    }

    /**
     * The done step: joins the parts into output, leaves export mode and reports the file. A run
     * cancelled meanwhile (its part list replaced) reports nothing.
     */
    public static void finishExport(ProgressListener listener, String utteranceId, File output) {
        List<File> files;
        synchronized (TtsSynthesizer.class) {
            // Keeps this run's list; cancel replaces partFiles, so a later identity check shows
            // whether the run was cancelled during joining.
            files = partFiles;
        }
        try {
            // Used only if no part has a fmt chunk.
            int sampleRate = 22050;
            boolean rateFound = false;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (File part : files) {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(part.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                // Walks the RIFF chunks: the rate comes from "fmt ", the samples from "data".
                int pos = 12;
                // Needs a full 8-byte chunk header; a truncated tail ends the walk.
                while (pos + 8 <= wav.limit()) {
                    int size = wav.getInt(pos + 4);
                    String id = new String(wav.array(), pos, 4, "US-ASCII");
                    // Only the first fmt chunk found sets the rate; fmt chunks of later parts are
                    // not read.
                    if (id.equals("fmt ") && !rateFound) {
                        // The fmt body starts at pos+8, and the rate follows the 2-byte format and
                        // 2-byte channel count, hence pos+12.
                        sampleRate = wav.getInt(pos + 12);
                        rateFound = true;
                    } else if (id.equals("data")) {
                        // Copies at most the bytes present, so a declared size larger than the
                        // file is cut to what remains; chunks after data are not read.
                        pcm.write(wav.array(), pos + 8, Math.min(size, wav.limit() - pos - 8));
                        break;
                    }
                    // Odd chunk sizes are padded to even, so a 7-byte chunk moves pos by 8 + 7 + 1
                    // = 16.
                    pos += 8 + size + (size & 1);
                }
            }
            byte[] data = pcm.toByteArray();
            // A 44-byte header declaring PCM (format 1), one channel, 16 bits, byte rate
            // sampleRate*2 and block align 2; at 22050 Hz the byte rate is 44100.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data.
            header.put("RIFF".getBytes("US-ASCII")).putInt(36 + data.length).put("WAVE".getBytes("US-ASCII"));
            header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
            header.put("data".getBytes("US-ASCII")).putInt(data.length);
            try (FileOutputStream out = new FileOutputStream(output)) {
                out.write(header.array());
                out.write(data);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Joining " + utteranceId + " failed", e);
            synchronized (TtsSynthesizer.class) {
                // Reports only while the run is still current; a cancelled run stays silent.
                if (files == partFiles) fail(listener, e.getMessage());
            }
            return;
        }
        synchronized (TtsSynthesizer.class) {
            if (files != partFiles) return;
            // Success also goes through cancel, which deletes the parts, leaves export mode and
            // bumps runId; onComplete is called after leaving the lock.
            cancel();
        }
        listener.onComplete(output);
    }

    private static void fail(ProgressListener listener, String error) {
        // cancel comes first, so the listener is told only after the engine is shut down and the
        // parts removed.
        cancel();
        listener.onError(error);
    }

    private static void deletePartFiles() {
        for (File part : partFiles) {
            part.delete();
        }
        // The fresh list is what finishExport's identity check compares against.
        partFiles = new ArrayList<>();
    }
}
