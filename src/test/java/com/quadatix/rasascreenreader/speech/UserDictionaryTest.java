/*
 * Checks the user pronunciation dictionary: the editor activity reached from the settings drawer,
 * its add, import, search and rename paths, and whether the engine then speaks a word with its
 * stored phonetic. Each test begins in engineIsBound, which binds the app's engine so its data
 * folder exists, empties UserDic.txt there and calls CGataTTS.FN_ReCreateUserDic. Each test then
 * writes its own entries before opening the activity. The activity loads and saves in the
 * background, so waitFor polls the main looper until the progress bar is hidden or the list shows
 * the expected count. File contents are compared as sets of lines with the byte order mark
 * removed.
 */
package com.quadatix.rasascreenreader.speech;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.rasascreenreader.CGataTTS;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Views;
import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.dialogs.UserDictionaryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The user pronunciation dictionary, opened from the settings screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest {
    private static final String PKG = "com.quadatix.rasascreenreader";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Client bound once per test; samples uses it to measure how long a text is spoken.
     */
    private TextToSpeech engine;
    /**
     * The dictionary file that the activity reads and writes.
     */
    private File dic;

    @Before
    public void engineIsBound() throws Exception {
        PublicVals.getSettings().ReasetToDefault();
        // by the time the drawer can be opened the say-service has bound the app's engine,
        // which sets up its data folder (the dictionary's home)
        engine = new TextToSpeech(app, status -> { }, PKG);
        shadowOf(getMainLooper()).idle();
        dic = new File(app.getFilesDir(), "Data/UserDic.txt");
        // Confirms the binding pointed the app's data path at this folder, ending in a slash.
        assertEquals(dic.getParent() + "/", PublicVals.getPathDatas());
        // Truncates any dictionary left by an earlier test.
        Files.write(dic.toPath(), new byte[0]);
        CGataTTS.FN_ReCreateUserDic("", "", 1);
    }

    @Test
    public void wordAddedInTheEditorIsSavedAndSpokenWithItsPhonetic() throws Exception {
        // Spoken lengths of the word and of the word whose phonetic it will get, both measured
        // while the dictionary is empty.
        int before = samples("سلام");
        int library = samples("کتابخانه");

        TtsSettingsActivity settings = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
        Views.withText(settings.getWindow().getDecorView(), app.getString(R.string.strDictionary)).performClick();
        // Clicking the drawer item must start the dictionary activity, which is then built from
        // that same intent.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserDictionaryActivity.class.getName(), started.getComponent().getClassName());
        UserDictionaryActivity activity = open(started);

        activity.findViewById(R.id.UserDicfabAdd).performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText word = editor.findViewById(R.id.edtWord);
        EditText phonetic = editor.findViewById(R.id.edtPhonetic);
        word.setText("سلام");
        // the engine fills in the word's phonetic; the user gives another
        assertEquals("sal'Am", phonetic.getText().toString());
        // The phonetic the engine gives for another word becomes the user's entry, so the result
        // can be compared with that word's spoken length.
        String given = CGataTTS.FN_GetPhonetic("کتابخانه");
        phonetic.setText(given);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs off the main thread; one row in the list marks it done.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);

        // The file is written with a byte order mark, and the entry as word;phonetic;N.
        assertEquals(List.of("\uFEFFسلام;" + given + ";N"), Files.readAllLines(dic.toPath()));
        int after = samples("سلام");
        // After saving, the word must be spoken within 2205 samples, a tenth of a second, of the
        // other word's length, and more than 4410 samples, a fifth of a second, longer than
        // before.
        assertTrue(before + " -> " + after + " vs " + library, Math.abs(after - library) < 22050 / 10);
        assertTrue(after > before + 22050 / 5);
    }

    @Test
    public void importMergesAndDropsDuplicatesAndBadLines() throws Exception {
        // The existing entry's phonetic differs from the one for the same word in the imported
        // file.
        Files.write(dic.toPath(), "سلام;sal'Am;N\n".getBytes(StandardCharsets.UTF_8));
        UserDictionaryActivity activity = open(new Intent(app, UserDictionaryActivity.class));

        File picked = folder.newFile("words.txt");
        // CRLF lines: a # comment, a repeat of the existing word, a word twice with different
        // phonetics, a line with no separators, one with an empty third field, a blank line and
        // one new word.
        Files.write(picked.toPath(), String.join("\r\n", "# my words", "سلام;salAm;N", "کتاب;ketAb;N",
                "کتاب;kotob;V", "bad", "دفتر;daftar;", "", "مداد;medAd;N", "").getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.menu_import);
        pick(activity, picked);
        // Three rows mean the import's background merge has finished.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);

        // merged: the word already there keeps its phonetic, the file's repeat and bad lines are dropped
        assertEquals(Set.of("سلام;sal'Am;N", "کتاب;ketAb;N", "مداد;medAd;N"), lines());

        // the same file again adds nothing and leaves the file as it is
        shadowOf(activity).clickMenuItem(R.id.menu_import);
        pick(activity, picked);
        // The count does not change on the second import, so the hidden progress bar is what marks
        // it finished.
        waitFor(() -> activity.findViewById(R.id.UserDicprogressBar).getVisibility() == View.GONE);
        assertEquals(3, lines().size());
    }

    @Test
    public void lineWithEmptyFieldsIsSkippedAndSearchFilters() throws Exception {
        // a;b; has an empty third field, so only three of the four entries load.
        Files.write(dic.toPath(), String.join("\n", "مداد;medAd;N", "a;b;", "کتاب;ketAb;N", "کتابخانه;ketAbxAne;N", "")
                .getBytes(StandardCharsets.UTF_8));
        UserDictionaryActivity activity = open(new Intent(app, UserDictionaryActivity.class));
        RecyclerView list = list(activity);
        TextView stats = activity.findViewById(R.id.UserDictxtStats);
        assertEquals(Set.of("کتاب", "کتابخانه", "مداد"), words(list));
        // The statistics text mentions the count of three.
        assertTrue(stats.getText().toString().contains("3"));

        SearchView search = activity.findViewById(R.id.UserDicsearchView);
        // The query matches inside words: کتاب finds itself and کتابخانه, خانه finds only
        // کتابخانه, and an empty query shows all three again.
        search.setQuery("کتاب", false);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Set.of("کتاب", "کتابخانه"), words(list));
        search.setQuery("خانه", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertFalse(stats.getText().toString().isEmpty());
    }

    @Test
    public void wordCannotBeRenamedToOneAlreadyThere() throws Exception {
        Files.write(dic.toPath(), String.join("\n", "کتاب;ketAb;N", "مداد;medAd;N", "").getBytes(StandardCharsets.UTF_8));
        UserDictionaryActivity activity = open(new Intent(app, UserDictionaryActivity.class));
        RecyclerView list = list(activity);
        // Called only to lay out the list, so that its rows exist as child views before they are
        // searched.
        words(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Opens the editor on the row of مداد.
            if (((TextView) row.findViewById(R.id.txtWord)).getText().toString().equals("مداد")) row.findViewById(R.id.btnEdit).performClick();
        }
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.edtWord)).setText("کتاب");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Both entries are unchanged: the rename to an existing word was refused and no duplicate
        // was written.
        assertEquals(Set.of("کتاب;ketAb;N", "مداد;medAd;N"), lines());
    }

    // ---- helpers ----

    private int samples(String text) throws Exception {
        // Synthesizes to a fresh temp file and returns the sample count: the bytes after the
        // 44-byte header, two per 16-bit sample.
        File wav = folder.newFile();
        assertEquals(TextToSpeech.SUCCESS, engine.synthesizeToFile(text, null, wav, "w"));
        shadowOf(getMainLooper()).idle();
        return (int) (wav.length() - 44) / 2;
    }

    private UserDictionaryActivity open(Intent intent) {
        // Builds the activity and waits for its first background load, shown by the progress bar
        // becoming GONE.
        UserDictionaryActivity activity = Robolectric.buildActivity(UserDictionaryActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.UserDicprogressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static void pick(Activity activity, File file) {
        // Takes the document picker the activity started, checks it is ACTION_OPEN_DOCUMENT and
        // answers it with the file's URI, as if the user had chosen it.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.UserDicrecyclerView);
    }

    /**
     * Reads the dictionary as a set of lines with any byte order mark removed, so neither order
     * nor the mark matters.
     */
    private Set<String> lines() throws Exception {
        Set<String> lines = new HashSet<>();
        for (String line : Files.readAllLines(dic.toPath())) lines.add(line.replace("\uFEFF", ""));
        return lines;
    }

    private static Set<String> words(RecyclerView list) {
        // Measuring with unspecified size and laying out in a 1000 by 4000 box makes the
        // RecyclerView create its row views; only rows laid out within that box are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        Set<String> words = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            words.add(((TextView) list.getChildAt(i).findViewById(R.id.txtWord)).getText().toString());
        }
        return words;
    }

    /** Runs the main looper until the app's background work has come back with its result. */
    private static void waitFor(BooleanSupplier done) {
        // Each round advances the looper clock 10 ms, checks the condition and yields to worker
        // threads; after ten seconds of wall time it fails with "timed out". The condition is
        // checked only after a step, so at least one step always runs.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.yield();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
