/*
 * Drives the text-to-MP3 feature through Robolectric. The first test works the settings screen's
 * dialog end to end, answering its file pickers by hand. The other tests call the synthesis, MP3
 * conversion, export-mode engine and text cleaning directly. Background work is waited for by
 * running the main looper in short slices against a wall-clock limit, in await and in the first
 * test's own loop. Settings are reset before and after each test, and the export-mode flag is
 * switched back in a finally block, because both live in PublicVals and would otherwise carry into
 * the next test.
 */
package com.quadatix.rasascreenreader.speech;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Views;
import com.quadatix.rasascreenreader.dialogs.Dialog_TextToMp3;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.ttsUtils.TtsSynthesizer;
import com.quadatix.rasascreenreader.untils.Wave2MP3;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import de.sciss.jump3r.Main;

/** Text to MP3: Convert on the settings screen's dialog, and the work behind its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class TextToMp3Test {
    /**
     * Two lines joined by a newline, so reading, saving and cleaning can each be checked to keep
     * the line break.
     */
    private static final String TEXT = "این یک متن آزمایشی است.\nو این خط دوم آن است.";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void defaults() {
        PublicVals.getSettings().ReasetToDefault();
    }

    @Test
    public void textFromAPickedFileIsRefusedAtTheLicenceGate() throws Exception {
        TtsSettingsActivity settings = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
        Views.withText(settings.getWindow().getDecorView(), app.getString(R.string.strTextToMP3)).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog is found as the latest one shown, so the click above must already have opened
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        EditText text = Views.first(root, EditText.class);

        // the text comes from a file the user picks
        File file = folder.newFile("text.txt");
        // A UTF-8 byte order mark is written ahead of the text; the equality check below shows the
        // dialog drops it when loading.
        Files.write(file.toPath(), ("\uFEFF" + TEXT).getBytes(StandardCharsets.UTF_8));
        byDescription(root, app.getString(R.string.Dialog_TextToMp3_open_desc)).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is answered as if the user chose the file, which starts the dialog's loading.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Loading finishes off the main thread, so the looper is advanced in 10 ms steps until the
        // editor has text or ten seconds of wall time pass.
        long end = System.currentTimeMillis() + 10_000;
        while (text.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(TEXT, text.getText().toString());

        // the save tool writes the text where the user picks
        File saved = folder.newFile("saved.txt");
        byDescription(root, app.getString(R.string.Dialog_TextToMp3_save_desc)).performClick();
        picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("text/plain", picker.intent.getType());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // Decoding the raw saved bytes and comparing them with TEXT shows the save wrote no byte
        // order mark and kept the newline.
        assertEquals(TEXT, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        Views.withText(root, app.getString(R.string.Dialog_TextToMp3_convert)).performClick();
        shadowOf(getMainLooper()).idle();

        // unlicensed: nothing synthesized, no place asked for, the dialog as it was
        assertFalse(PublicVals.CheckLockExist());
        assertFalse(PublicVals.getExportMode());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        // listFiles may return null when the folder cannot be listed, which counts as zero files.
        File[] wavs = app.getCacheDir().listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(0, wavs == null ? 0 : wavs.length);
        assertTrue(dialog.isShowing() && text.isEnabled());
        assertEquals(TEXT, text.getText().toString());
    }

    @Test
    public void textBehindTheGateBecomesPlayableMp3AtThePickedPlace() throws Exception {
        File wav = new File(app.getCacheDir(), "output_1.wav");
        CompletableFuture<File> synthesized = new CompletableFuture<>();
        // Synthesis is called directly, without the dialog; onError becomes an AssertionError that
        // await rethrows wrapped in an ExecutionException.
        TtsSynthesizer.synthesizeToWav(TEXT, wav, new TtsSynthesizer.ProgressListener() {
            @Override public void onProgress(int current, int total, String description) { }
            @Override public void onComplete(File wavFile) { synthesized.complete(wavFile); }
            @Override public void onError(String error) { synthesized.completeExceptionally(new AssertionError(error)); }
        });
        assertEquals(wav, await(synthesized));
        assertFalse(PublicVals.getExportMode());
        // The WAV header takes 44 bytes and each 16-bit sample two, so at 22050 Hz more than 44100
        // samples means over two seconds of audio.
        int samples = (int) (wav.length() - 44) / 2;
        assertTrue(samples > 22050 * 2);

        File picked = new File(folder.newFolder("picked"), "audio.mp3");
        CompletableFuture<Uri> converted = new CompletableFuture<>();
        Wave2MP3.convert(app, wav, Uri.fromFile(picked), new Wave2MP3.ConversionCallback() {
            @Override public void onProgress(String message) { }
            @Override public void onSuccess(Uri mp3Uri) { converted.complete(mp3Uri); }
            @Override public void onFailure(String error) { converted.completeExceptionally(new AssertionError(error)); }
        });
        // The callback must report the very URI it was given.
        assertEquals(Uri.fromFile(picked), await(converted));

        // a player decodes it back to speech of the same length
        File decoded = new File(picked.getParentFile(), "decoded.wav");
        // The MP3 is decoded with the jump3r library, separately from the app's conversion code,
        // to show it reads as a standard file.
        new Main().run(new String[]{"--quiet", "--decode", picked.getPath(), decoded.getPath()});
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(decoded.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 24 in a WAV header holds the sample rate, so the MP3 kept 22050 Hz.
        assertEquals(22050, pcm.getInt(24));
        int decodedSamples = (pcm.limit() - 44) / 2;
        // The decoded length must be within 4410 samples, a fifth of a second, of the synthesized
        // WAV's.
        assertTrue(decodedSamples + " of " + samples, Math.abs(decodedSamples - samples) < 22050 / 5);
        int peak = 0;
        // Reads every little-endian 16-bit sample after the header; a peak over 3000 out of 32767
        // shows the audio is not near-silent.
        for (int i = 44; i + 1 < pcm.limit(); i += 2) peak = Math.max(peak, Math.abs(pcm.getShort(i)));
        assertTrue(peak > 3000);
    }

    @Test
    public void whileExportingTheEngineSpeaksOnlyTheExportsText() throws Exception {
        // A client bound to the app's own engine by its package name.
        TextToSpeech engine = new TextToSpeech(app, status -> { }, "com.quadatix.rasascreenreader");
        List<String> failed = new ArrayList<>();
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { }
            @Override public void onError(String id) { failed.add(id); }
        });
        shadowOf(getMainLooper()).idle();
        File other = folder.newFile("other.wav");
        File export = folder.newFile("export.wav");
        // Both requests are made while export mode is on; the finally block turns it off even if a
        // call throws.
        PublicVals.setExportMode(true);
        try {
            engine.synthesizeToFile("سلام", null, other, "other");
            // Only this request's text starts with the [[Gata_Export_TTS]] marker, and it is the
            // one expected to be spoken.
            engine.synthesizeToFile("[[Gata_Export_TTS]]سلام", null, export, "export");
            shadowOf(getMainLooper()).idle();
        } finally {
            PublicVals.setExportMode(false);
        }
        // The unmarked request is the only one reported as an error, and its file stays empty.
        assertEquals(List.of("other"), failed);
        assertEquals(0, other.length());
        // More than the 44-byte header plus 11025 bytes, about a quarter second of 16-bit audio at
        // 22050 Hz.
        assertTrue(export.length() > 44 + 22050 / 2);
    }

    @Test
    public void cleaningKeepsDecimalsLinesAndMakesCurlyQuotesPlain() {
        // The decimal point in 3.5 and the newline survive, while the curly quotes become straight
        // ones.
        assertEquals("قیمت 3.5 \"تومان\" است.\nو این خط دوم آن است.",
                Dialog_TextToMp3.cleanAndNormalizeTextAdvanced("قیمت 3.5 “تومان” است.\nو این خط دوم آن است."));
    }

    /**
     * Steps the main looper 50 ms at a time and sleeps 10 ms of real time so worker threads can
     * post results, giving up after 60 seconds; get with a zero timeout then throws
     * TimeoutException if the future is still open, or ExecutionException if it failed.
     */
    private static <T> T await(CompletableFuture<T> f) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!f.isDone() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return f.get(0, TimeUnit.SECONDS);
    }

    /**
     * Depth-first search returning the first view in pre-order whose content description equals
     * the text, or null; a view without one compares as the string "null" from String.valueOf.
     */
    private static View byDescription(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) v).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
