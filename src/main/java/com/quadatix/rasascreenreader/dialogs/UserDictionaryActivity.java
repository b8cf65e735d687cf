/*
 * Keeps a user word list as semicolon-separated lines in UserDic.txt under
 * PublicVals.getPathDatas(), and shows it in a searchable RecyclerView with add, edit, delete,
 * clear, import, export and upload actions. A background thread reads and sorts the file into the
 * static allWords list. Each add, edit, delete, clear or import writes that list back through
 * saveWordsToFile, which then calls CGataTTS.FN_ReCreateUserDic. Rows are bound from
 * filteredWords, never from allWords: filterWordsAsync builds a matching copy on a worker thread,
 * and updateFilteredList swaps it in on the UI thread. The loader, the importer and the filter
 * lock on the allWords list object itself, so that object's identity must stay the same while they
 * run.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.rasascreenreader.CGataTTS;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.network.APIs;
import com.quadatix.rasascreenreader.network.ApiCallback;
import com.quadatix.rasascreenreader.untils.JsonUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.Logger;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UserDictionaryActivity extends AppCompatActivity {

    // ---------------------------------------------------------------------------------
    // Member Variables
    // ---------------------------------------------------------------------------------
    private RecyclerView recyclerView;
    /**
     * Shows the total word count and the shown word count; updateStats rewrites it after each load
     * and each filter pass.
     */
    private TextView txtStats;
    /**
     * Shown while the file loads or an import runs. It is hidden again by applyLoadedWords, by the
     * import summary paths or by displayImportError.
     */
    private ProgressBar progressBar;
    /**
     * Its current query is read again after each edit, delete, clear and import, so the refreshed
     * list keeps the filter the user typed.
     */
    private SearchView searchView;

    /**
     * Static, so every instance of this activity and the static saveWordsToFile share it. Sort
     * works in place and returns the same object, so assigning its result back keeps the object
     * that the synchronized blocks lock on.
     */
    private static List<Word> allWords = new ArrayList<>();
    /**
     * Holds the rows the adapter binds. Its contents change only on the UI thread, in
     * applyLoadedWords and updateFilteredList. Being final, the reference itself never changes.
     */
    private static final List<Word> filteredWords = new ArrayList<>();

    private WordAdapter adapter;
    /**
     * Registered in onCreate. Its result is passed to onExportResult.
     */
    private ActivityResultLauncher<Intent> exportLauncher;

    /**
     * Registered in onCreate. Its result is passed to onImportResult.
     */
    private ActivityResultLauncher<Intent> importLauncher;

    /**
     * The most recent filter worker. filterWordsAsync interrupts it before it starts a new one.
     */
    private Thread filterThread;

    // ============================================================
    // Word Model
    // ============================================================

    public static class Word {
        /**
         * Acts as the key of a word: duplicate checks, sort order and getOriginalPosition all
         * compare this field.
         */
        private String text;
        private String pronance;
        /**
         * Holds one of the types_code letters as read from the file. A value that matches no code
         * is kept as is and shown with the label at index 0.
         */
        private String type;

        /**
         * Index i of this array pairs with index i of types_name_fa, and a spinner position is
         * that index. For example, a type of "V" sits at index 2, so getTypePos returns 2 and the
         * row shows types_name_fa[2].
         */
        private static final String[] types_code = {"N", "A", "V", "D", "E", "C", "F", "B", "O", "L", "X", "Y", "M"};
        /**
         * Built from PublicVals string lookups when the class is first used. Each constructor
         * replaces this shared static array with fresh lookups, so the labels follow what
         * PublicVals returned at the most recent construction.
         */
        public static String[] types_name_fa = {
                PublicVals.getString(R.string.UserDictionaryActivity_type_noun), PublicVals.getString(R.string.UserDictionaryActivity_type_adj), PublicVals.getString(R.string.UserDictionaryActivity_type_verb), PublicVals.getString(R.string.UserDictionaryActivity_type_adv),
                PublicVals.getString(R.string.UserDictionaryActivity_type_pron), PublicVals.getString(R.string.UserDictionaryActivity_type_prep), PublicVals.getString(R.string.UserDictionaryActivity_type_conj), PublicVals.getString(R.string.UserDictionaryActivity_type_num),
                PublicVals.getString(R.string.UserDictionaryActivity_type_proper), PublicVals.getString(R.string.UserDictionaryActivity_type_surname), PublicVals.getString(R.string.UserDictionaryActivity_type_prefix), PublicVals.getString(R.string.UserDictionaryActivity_type_suffix),
                PublicVals.getString(R.string.UserDictionaryActivity_type_symbol)
        };

        /**
         * Leaves text, pronance and type null. The dialog sets all three before it stores the
         * word.
         */
        public Word() {
            types_name_fa = new String[]{
                    PublicVals.getString(R.string.UserDictionaryActivity_type_noun), PublicVals.getString(R.string.UserDictionaryActivity_type_adj), PublicVals.getString(R.string.UserDictionaryActivity_type_verb), PublicVals.getString(R.string.UserDictionaryActivity_type_adv),
                    PublicVals.getString(R.string.UserDictionaryActivity_type_pron), PublicVals.getString(R.string.UserDictionaryActivity_type_prep), PublicVals.getString(R.string.UserDictionaryActivity_type_conj), PublicVals.getString(R.string.UserDictionaryActivity_type_num),
                    PublicVals.getString(R.string.UserDictionaryActivity_type_proper), PublicVals.getString(R.string.UserDictionaryActivity_type_surname), PublicVals.getString(R.string.UserDictionaryActivity_type_prefix), PublicVals.getString(R.string.UserDictionaryActivity_type_suffix),
                    PublicVals.getString(R.string.UserDictionaryActivity_type_symbol)
            };
        }

        /**
         * Parses one stored line of the form text;pronance;type, the same shape that getCode
         * produces.
         */
        public Word(String line) {
            types_name_fa = new String[]{
                    PublicVals.getString(R.string.UserDictionaryActivity_type_noun), PublicVals.getString(R.string.UserDictionaryActivity_type_adj), PublicVals.getString(R.string.UserDictionaryActivity_type_verb), PublicVals.getString(R.string.UserDictionaryActivity_type_adv),
                    PublicVals.getString(R.string.UserDictionaryActivity_type_pron), PublicVals.getString(R.string.UserDictionaryActivity_type_prep), PublicVals.getString(R.string.UserDictionaryActivity_type_conj), PublicVals.getString(R.string.UserDictionaryActivity_type_num),
                    PublicVals.getString(R.string.UserDictionaryActivity_type_proper), PublicVals.getString(R.string.UserDictionaryActivity_type_surname), PublicVals.getString(R.string.UserDictionaryActivity_type_prefix), PublicVals.getString(R.string.UserDictionaryActivity_type_suffix),
                    PublicVals.getString(R.string.UserDictionaryActivity_type_symbol)
            };
            // String.split drops trailing empty fields. So "ab;;N" keeps three parts with an empty
            // pronance, but "ab;xy;" yields two parts and leaves every field null. Fields after
            // the third are ignored, so "ab;xy;N;z" gets type N.
            String[] parts = line.split(";");
            // With fewer than three parts the text stays null; both readers of the file treat a
            // null text as an invalid line.
            if (parts.length >= 3) {
                this.text = parts[0];
                this.pronance = parts[1];
                this.type = parts[2];
            }
        }

        /**
         * Builds the line that saveWordsToFile writes. Java string concatenation writes a null
         * field as the text "null".
         */
        public String getCode() {
            return text + ";" + pronance + ";" + type;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getPronance() {
            return pronance;
        }

        public void setPronance(String pronance) {
            this.pronance = pronance;
        }

        // ---------------------------------------------------------------------------------
        // Type Helpers
        // ---------------------------------------------------------------------------------
        public int getTypePos() {
            // A linear search over the codes. A null type or an unknown type matches nothing and
            // falls through to 0.
            for (int i = 0; i < types_code.length; i++) {
                if (types_code[i].equals(type)) return i;
            }
            return 0;
        }

        public String getType() {
            return type;
        }

        /**
         * pos must be between 0 and 12, because types_code has 13 entries. Spinner positions come
         * from types_name_fa, which has the same count, and an out-of-range value throws
         * ArrayIndexOutOfBoundsException.
         */
        public void setTypePos(int pos) {
            this.type = types_code[pos];
        }
    }

    // ============================================================
    // Activity Lifecycle
    // ============================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dictionary);

        // Makes the toolbar the action bar, so the items inflated in onCreateOptionsMenu show on
        // it.
        Toolbar toolbar = findViewById(R.id.UserDictoolbar);
        setSupportActionBar(toolbar);
        // اجبار کردن تبدیل رنگ فیلتر آیکون‌های توداخل منو
        if (toolbar != null) {
            // Tints only the ImageView views that are direct children of the toolbar at this
            // point; nested views are not visited.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(Color.BLACK);
                }
            }
        }

        // initViews must run before loadWordsAsync. The loader shows progressBar at once, and its
        // final UI step uses adapter, progressBar and txtStats.
        initViews();
        loadWordsAsync();

        // The Activity Result API requires launchers to be registered before the activity is
        // started, so they are created here. Each lambda only forwards the result to its handler.
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onExportResult(result));
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onImportResult(result));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids of these items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.user_dictionary_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognised id returns true to mark the click as consumed. Any other id is passed to
        // the superclass.
        int id = item.getItemId();

        if (id == R.id.menu_import) {
            showImportDialog();
            return true;
        } else if (id == R.id.menu_export) {
            exportDictionary();
            return true;
        } else if (id == R.id.menu_send_to_gata) {
            sendDictionaryToGata();
            return true;
        } else if (id == R.id.menu_ClearALL) {
            menu_ClearALL();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // ============================================================
    // UI Initialization
    // ============================================================
    private void initViews() {
        recyclerView = findViewById(R.id.UserDicrecyclerView);
        txtStats = findViewById(R.id.UserDictxtStats);
        progressBar = findViewById(R.id.UserDicprogressBar);
        searchView = findViewById(R.id.UserDicsearchView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter reads filteredWords, which stays empty until the first load reaches
        // applyLoadedWords.
        adapter = new WordAdapter();
        recyclerView.setAdapter(adapter);

        // Every change to the query text starts a new background filter pass. Returning false on
        // submit leaves submit handling to the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterWordsAsync(newText);
                return true;
            }
        });

        // Passing no word puts the shared dialog in add mode.
        findViewById(R.id.UserDicfabAdd).setOnClickListener(v -> showAddWordDialog());
    }

    // ============================================================
    // Load Words From File
    // ============================================================

    private static int compareWords(Collator collator, Word w1, Word w2) {
        // Uses the Collator's locale rules rather than raw character codes, so the order follows
        // that language's alphabet.
        return collator.compare(w1.getText(), w2.getText());
    }

    /**
     * Builds a "fa" Collator on each call and sorts the given list in place. It returns the same
     * list object, so callers that write allWords = Sort(allWords) keep the same lock object.
     */
    private List<Word> Sort(List<Word> words) {
        Collator fa = Collator.getInstance(new Locale("fa"));
        Collections.sort(words, (w1, w2) -> compareWords(fa, w1, w2));
        return words;
    }

    private void loadWordsAsync() {

        // The progress bar is shown on the calling thread before the worker starts. The null check
        // allows a call made before initViews has found the view.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // Reading the file runs off the main thread; the result comes back through runOnUiThread.
        new Thread(this::readWordsFile).start();
    }

    /**
     * Runs on the worker thread and fills a private list without touching allWords, so no lock is
     * needed until applyLoadedWords.
     */
    void readWordsFile() {
            List<Word> loadedWords = new ArrayList<>();

            // The file name is joined directly to getPathDatas(), so that value has to end with a
            // path separator for the file to land inside the directory.
            String filePath = PublicVals.getPathDatas() + "UserDic.txt";
            File file = new File(filePath);

            // When the file is missing, an empty list is applied, which clears whatever the screen
            // showed.
            if (file.exists()) {
                // Goes through createAutoReader with a file Uri, so the stored file gets the same
                // charset detection as an imported one.
                try (BufferedReader reader = createAutoReader(Uri.fromFile(file))) {

                    String line;

                    // For each line, U+FEFF characters are removed anywhere in it, the line is
                    // trimmed, and blank lines and lines starting with '#' are skipped.
                    while ((line = reader.readLine()) != null) {

                        // Remove BOM and trim
                        line = line.replace("\uFEFF", "").trim();

                        // Skip empty lines
                        if (line.isEmpty()) continue;

                        // Skip comments or header
                        if (line.startsWith("#")) continue;

                        try {
                            Word word = new Word(line);
                            // Only a null text is rejected here. A line such as ";xy;N" loads with
                            // an empty text, whereas importWords counts it as invalid.
                            if (word.getText() == null) throw new IllegalArgumentException(line);
                            loadedWords.add(word);

                        } catch (Exception e) {
                            Logger.e("UserDictionary", "Error parsing line: " + line);
                        }
                    }

                    // Sorting happens only after a full read. If an exception stops reading
                    // partway, the outer catch skips this step and the words parsed so far are
                    // applied unsorted.
                    loadedWords = Sort(loadedWords);

                } catch (Exception e) {
                    // Errors while opening or reading the file are logged, and control still goes
                    // on to the UI update below.
                    ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error loading words: "), "UserDictionary");
                }
            }

            // Update UI on main thread
            List<Word> finalWords = loadedWords;
            // The list is copied into an effectively final local so the lambda can capture it.
            runOnUiThread(() -> applyLoadedWords(finalWords));
    }

    /**
     * Runs on the UI thread. It refills both lists in place instead of reassigning them, and it
     * resets filteredWords to the whole list whatever the search box holds.
     */
    void applyLoadedWords(List<Word> finalWords) {
                synchronized (allWords) {
                    allWords.clear();
                    allWords.addAll(finalWords);

                    filteredWords.clear();
                    filteredWords.addAll(allWords);
                }

                // The whole data set changed, so every row is rebound.
                adapter.notifyDataSetChanged();
                updateStats();
                progressBar.setVisibility(View.GONE);
    }

    // ============================================================
    // Export
    // ============================================================
    private void exportDictionary() {
        // Opens the system create-document picker. "UserDic.txt" is only the suggested name, and
        // the user picks the destination.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "UserDic.txt");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        exportLauncher.launch(intent);
    }

    void onExportResult(ActivityResult result) {
        // A cancelled picker or a result without data does nothing.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri dest = result.getData().getData();
            exportToUri(dest);
        }
    }

    /**
     * Copies the saved file byte for byte, not the in-memory list, so an export reflects the last
     * saveWordsToFile. It runs on the UI thread from the result callback.
     */
    private void exportToUri(Uri dest) {
        try {
            Logger.d("EXPORT", "exportToUri called: " + dest);

            String src = PublicVals.getPathDatas() + "UserDic.txt";

            // try-with-resources closes both streams even when copying fails. A missing source
            // file throws FileNotFoundException, which leads to the failure message.
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = getContentResolver().openOutputStream(dest)) {

                // read returns -1 at end of stream, and the loop stops on any count that is not
                // positive.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) > 0)
                    out.write(buffer, 0, len);
            }

            // This message is reached only after both streams have closed without an exception.
            Utils.ShowMessage(PublicVals.getString(R.string.UserDictionaryActivity_export_success));

        } catch (Exception e) {
            Utils.ShowMessage(PublicVals.getString(R.string.UserDictionaryActivity_export_failed));
        }
    }

    // ============================================================
    // Import
    // ============================================================
    private void showImportDialog() {
        // Opens the system open-document picker, limited to the text/plain MIME type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "UserDic.txt");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        importLauncher.launch(intent);
    }

    /**
     * A cancelled picker or a result without data does nothing.
     */
    void onImportResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            importFromUri(result.getData().getData());
        }
    }

    private void importFromUri(Uri src) {
        // With no Uri, a popup is shown and no worker starts.
        if (src == null) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_no_file_selected), true);
            return;
        }

        // Shown here. Each exit path of importWords hides it again through runOnUiThread.
        progressBar.setVisibility(View.VISIBLE);

        // Parsing, duplicate checks and saving all run on this worker thread.
        new Thread(() -> importWords(src)).start();
    }

    // Copies the selected file over the dictionary file without merging
    private void importFromUri_OLD(Uri src) {
        // Replaces the dictionary file wholesale, then reloads the list and calls
        // CGataTTS.FN_ReCreateUserDic.
        try {
            String dest = PublicVals.getPathDatas() + "UserDic.txt";

            InputStream in = getContentResolver().openInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);

            in.close();
            out.close();

            loadWordsAsync();
            CGataTTS.FN_ReCreateUserDic("", "", 1);

            Utils.ShowMessage(PublicVals.getString(R.string.UserDictionaryActivity_import_success_old));

        } catch (Exception e) {
            Utils.ShowMessage(PublicVals.getString(R.string.UserDictionaryActivity_import_failed_old));
        }
    }

    /**
     * Merges a chosen file into allWords. For example, with allWords holding only "a", the lines
     * "a;x;N", "b;y;N", "b;z;V", "#c" and "c;d" give count 1 ("b"), duplicateCount 2 (the first
     * "a" line and the second "b" line) and invalidCount 1 ("c;d" has two fields); the comment
     * line is skipped and not counted.
     */
    void importWords(Uri src) {
        try {
            List<Word> newWords = new ArrayList<>();
            // Seeded from a snapshot of allWords taken under the lock. Each accepted line is added
            // too, so repeats inside the file count as duplicates. The comparison is exact and
            // case-sensitive, while the add/edit dialog compares ignoring case.
            Set<String> existingWordsSet = new HashSet<>();
            Set<String> importedWordsSet = new HashSet<>();
            int count = 0;
            int duplicateCount = 0;
            int invalidCount = 0;

            // Create a set of existing words for quick lookup
            synchronized (allWords) {
                for (Word w : allWords) {
                    existingWordsSet.add(w.getText());
                }
            }

            // The reader owns the second stream opened by createAutoReader. The try block below
            // closes it even if reading throws.
            BufferedReader reader = createAutoReader(src);

            String line;
            try (reader) {
                while ((line = reader.readLine()) != null) {
                    // Remove BOM and trim
                    line = line.replace("\uFEFF", "").trim();

                    // Skip empty or comment lines
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }

                    // Parse line
                    try {
                        // A text that is null (fewer than three fields) or blank after trimming
                        // counts as invalid.
                        Word w = new Word(line);
                        // Validate word data
                        if (w.getText() == null || w.getText().trim().isEmpty()) {
                            invalidCount++;
                            continue;
                        }

                        // Check for duplicates in existing words
                        if (existingWordsSet.contains(w.getText())) {
                            // The first occurrence wins, and later lines with the same text are
                            // only counted.
                            duplicateCount++;
                            continue;
                        }

                        newWords.add(w);
                        importedWordsSet.add(w.getText());
                        existingWordsSet.add(w.getText()); // Add to set to prevent duplicates within this import
                        count++;

                    } catch (Exception e) {
                        // Any exception while parsing a line is counted as invalid, and reading
                        // goes on with the next line.
                        Logger.e("Import", "Error parsing line: " + line);
                        invalidCount++;
                    }
                }
            }

            // With nothing new, only the counts are shown. Nothing is saved and allWords is
            // unchanged.
            if (newWords.isEmpty()) {
                String summary = PublicVals.getString(R.string.UserDictionaryActivity_no_new_words) + "\n" +
                        PublicVals.getString(R.string.UserDictionaryActivity_duplicates) + duplicateCount + "\n" +
                        PublicVals.getString(R.string.UserDictionaryActivity_invalid) + invalidCount;

                runOnUiThread(() -> {
                    displayMessage(summary);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                });
                return;
            }

            // Add new words to the main list
            synchronized (allWords) {
                // allWords changes on this worker thread under the lock. Sort returns the same
                // object, so the lock identity holds.
                allWords.addAll(newWords);
                allWords = Sort(allWords);
            }

            // Save to file
            saveWordsToFile();

            // Copies of the counters, because the lambda can only capture effectively final
            // values.
            int finalCount = count;
            int finalDuplicateCount = duplicateCount;
            int finalInvalidCount = invalidCount;
            // The current query is read here, on the worker thread, so the refreshed list keeps
            // the same filter.
            String query = searchView.getQuery() != null ?
                    searchView.getQuery().toString() : "";

            // Update UI
            runOnUiThread(() -> {
                // Refiltering makes new words that match the current query appear, and then the
                // counts are refreshed.
                filterWordsAsync(query);
                updateStats();

                String message = PublicVals.getString(R.string.UserDictionaryActivity_import_success) + "\n" +
                        PublicVals.getString(R.string.UserDictionaryActivity_new_words) + finalCount + "\n" +
                        PublicVals.getString(R.string.UserDictionaryActivity_duplicates) + finalDuplicateCount + "\n" +
                        PublicVals.getString(R.string.UserDictionaryActivity_invalid) + finalInvalidCount;

                Utils.ShowMessagePopup(message, false);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            });

            String w = "Imported " + count + " new words, " + duplicateCount + " duplicates, " + invalidCount + " invalid";
            Logger.d("Import", w);

            // After saving, the list is loaded again from the file on the UI thread. That replaces
            // the contents of allWords and resets filteredWords to the whole list.
            runOnUiThread(this::loadWordsAsync);
            // Calls CGataTTS.FN_ReCreateUserDic once more, after the call already made inside
            // saveWordsToFile.
            CGataTTS.FN_ReCreateUserDic("", "", 1);

        } catch (Exception e) {
            Logger.e("Import", "Error importing: " + e.getMessage());
            e.printStackTrace();

            // Covers failures while opening, decoding or reading the file. saveWordsToFile catches
            // its own errors, so they do not reach here.
            runOnUiThread(() -> displayImportError(e));
        }
    }

    /**
     * Returns a reader whose stream the caller must close. The Uri is opened twice because
     * detecting the charset uses up the first stream.
     */
    private BufferedReader createAutoReader(Uri uri) throws IOException {

        // 1. Detect encoding
        String encoding;

        // The detection stream is closed as soon as LanguageUtils.detectCharset returns.
        try (InputStream raw = getContentResolver().openInputStream(uri)) {
            encoding = LanguageUtils.detectCharset(raw);
        }

        // A null or blank detection result falls back to UTF-8.
        if (encoding == null || encoding.trim().isEmpty()) {
            encoding = "UTF-8";
        }

        // 2. Improve detection (common mistakes)
        if ("windows-1252".equalsIgnoreCase(encoding)) {
            // Only a windows-1252 result is swapped, compared ignoring case; any other detected
            // name is used unchanged.
            encoding = "windows-1256"; // Persian Arabic
        }

        Logger.d("Import", "Detected charset: " + encoding);

        // 3. Reopen stream (IMPORTANT)
        InputStream stream = getContentResolver().openInputStream(uri);

        // InputStreamReader throws UnsupportedEncodingException, an IOException subclass, for a
        // charset name it does not know; callers receive it through the throws clause.
        return new BufferedReader(new InputStreamReader(stream, encoding));
    }

    // ============================================================
    // Save Dictionary to File
    // ============================================================

    public static void saveWordsToFile() {

        // Static, and it reads allWords without taking the lock. Callers run it on the UI thread
        // or inside the import worker.
        Logger.d("saveWordsToFile", "Before save count = " + allWords.size());
        try {
            StringBuilder sb = new StringBuilder();
            // Writes one getCode line per word, each ending in "\n", in the list's current sorted
            // order.
            for (Word w : allWords) {
                sb.append(w.getCode()).append("\n");
            }

            String filePath = PublicVals.getPathDatas() + "UserDic.txt";
            Logger.d("saveWordsToFile", "path = " + filePath);

            Utils.writetext(filePath, sb.toString());

            Logger.d("saveWordsToFile", "Words saved successfully to: " + filePath);

            //reload in CGataTTS
            try {
                // A separate try, so a failure here is logged on its own after the file write has
                // already finished.
                com.quadatix.rasascreenreader.CGataTTS.FN_ReCreateUserDic("", "", 1);
            } catch (Exception e) {
                Logger.e("UserDictionary", "Error in FN_ReCreateUserDic: " + e.getMessage());
            }

            Logger.d("saveWordsToFile", "After save count = " + allWords.size());
        } catch (Exception e) {
            // Errors are only logged; callers are not told that the save failed.
            Logger.e("UserDictionary", "Error saving: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the activity instance, so only one thread at a time runs this method.
     */
    private synchronized void API_SendData() {
        // Encodes the saved file, not the in-memory list. If reading fails, null is passed on to
        // the API call as is.
        String base64File = getBase64Words();

        APIs.call_SendUserDic(UserDictionaryActivity.this, base64File, true, new ApiCallback() {
            @Override
            public void onSuccess(JsonObject root) {

                // A null root shows no message. "success" is read with a default of false, so a
                // missing field counts as a failure.
                if (root != null) {

                    if (JsonUtils.ReadBoolean(root, "success", false)) {
                        Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_send_success), false);
                    } else {
                        Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_send_error), true);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // A transport or server error reported by the callback shows the same popup as an
                // unsuccessful reply.
                Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_send_error), true);
            }
        });
    }

    // ============================================================
    // Send Dictionary
    // ============================================================
    private void sendDictionaryToGata() {
        try {
            // Saving first makes the file match the current list before it is encoded and sent.
            saveWordsToFile();
            // The surrounding catch sees only exceptions thrown during this call; errors reported
            // through the callback go to onError.
            API_SendData();

            Logger.d("UserDictionary", "Dictionary sent to Norvik successfully");
        } catch (Exception e) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_send_error2) + e.getMessage(), true);
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error sending to Norvik: "), "UserDictionary");
        }
    }

    private String getBase64Words() {
        try {
            String filePath = PublicVals.getPathDatas() + "UserDic.txt";

            File file = new File(filePath);

            // The buffer is sized from the file length cast to int. A missing file throws, and the
            // method then returns null.
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);

            fis.read(bytes);
            fis.close();

            // Flag 0 is Base64.DEFAULT.
            String encoded = Base64.encodeToString(bytes,  0);
            return encoded;
        } catch (Exception e) {
            ai.onnxruntime.SharedHelpers.logError(e, new StringBuilder("Error converting file to Base64: "), "UserDictionary");
            // Null tells API_SendData that the file could not be read.
            return null;
        }
    }

    // ============================================================
    // Add / Edit / Delete
    // ============================================================
    void showAddWordDialog() {
        // A null word together with position -1 selects add mode.
        showWordDialog(null, -1);
    }

    /**
     * position is the index in allWords, found by getOriginalPosition when the row is clicked.
     */
    private void showEditWordDialog(Word word, int position) {
        showWordDialog(word, position);
    }

    // ---------------------------------------------------------------------------------
    // === Add / Edit Dialog ===
    // ---------------------------------------------------------------------------------
    private void showWordDialog(Word word, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The title shows whether the dialog adds a word or edits one, depending on whether word
        // is null.
        builder.setTitle(PublicVals.getString(word == null ? R.string.UserDictionaryActivity_add_title : R.string.UserDictionaryActivity_edit_title));

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_word_editor, null);

        EditText edtWord = view.findViewById(R.id.edtWord);
        EditText edtPhonetic = view.findViewById(R.id.edtPhonetic);
        Spinner spType = view.findViewById(R.id.spType);

        // Spinner items are types_name_fa in index order, so the selected position maps straight
        // onto types_code through setTypePos.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Word.types_name_fa);
        spType.setAdapter(adapter);

        // In edit mode the fields are filled before the TextWatcher is attached, so the existing
        // phonetic is not overwritten by a lookup for the prefilled word.
        if (word != null) {
            edtWord.setText(word.getText());
            edtPhonetic.setText(word.getPronance());
            spType.setSelection(word.getTypePos());
        }

        // Each change to the word field asks CGataTTS.FN_GetPhonetic for a pronunciation and puts
        // it in the phonetic field.
        edtWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                // Clearing the word clears the phonetic field as well.
                if (text.isEmpty()) {
                    edtPhonetic.setText("");
                    return;
                }

                try {

                    String p = com.quadatix.rasascreenreader.CGataTTS.FN_GetPhonetic(text);
                    // A blank suggestion leaves whatever the user typed. Any exception, including
                    // one from a null result, is ignored and the field is left unchanged.
                    if (p.trim().isEmpty() == false)
                        edtPhonetic.setText(p);

                } catch (Exception e) {
                    // <-- ignore exception
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The inflated editor view becomes the dialog's content.
        builder.setView(view);

        builder.setPositiveButton(PublicVals.getString(R.string.UserDictionaryActivity_save), (d, w) -> {
            String text = edtWord.getText().toString().trim();
            String phonetic = edtPhonetic.getText().toString().trim();
            int type = spType.getSelectedItemPosition();

            // Both fields are required after trimming. Each failure shows a popup and stores
            // nothing.
            if (text.isEmpty()) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_enter_word), true);
                return;
            }
            if (phonetic.isEmpty()) {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_enter_phonetic), true);
                return;
            }

            // For new words or a changed text, check if already exists
            if (word == null || !word.getText().equalsIgnoreCase(text)) {
                // A case-insensitive scan over allWords. It is skipped when editing and the text
                // is unchanged ignoring case, so editing "Ab" to "ab" does not clash with itself.
                for (Word w2 : allWords)
                    if (w2.getText().equalsIgnoreCase(text)) {
                        Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_word_exists), true);
                        return;
                    }
            }

            // A new Word replaces the old object instead of changing it, so filteredWords keeps
            // the old object until the refilter below runs.
            Word newWord = new Word();
            newWord.setText(text);
            newWord.setPronance(phonetic);
            newWord.setTypePos(type);

            if (word == null) {
                allWords.add(newWord);
                Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_word_added), false);
            } else {
                // position comes from getOriginalPosition, worked out by text when the row was
                // clicked.
                allWords.set(position, newWord);
                Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_word_edited), false);
            }

            // Runs on the UI thread: sort, save, then refilter with the current query so the row
            // shows in its sorted place.
            allWords = Sort(allWords);
            saveWordsToFile();

            String query = searchView.getQuery() != null ? searchView.getQuery().toString() : "";
            filterWordsAsync(query);
        });

        builder.setNegativeButton(PublicVals.getString(R.string.UserDictionaryActivity_cancel), null);
        builder.show();
    }

    // ---------------------------------------------------------------------------------
    // === Delete ===
    // ---------------------------------------------------------------------------------
    private void deleteWord(Word word, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(PublicVals.getString(R.string.UserDictionaryActivity_delete_title));
        // The confirmation text includes the word being deleted.
        builder.setMessage(PublicVals.getString(R.string.UserDictionaryActivity_delete_confirm) + word.getText() + "'?");

        builder.setPositiveButton(PublicVals.getString(R.string.UserDictionaryActivity_delete), (d, w) -> {
            // Removes by the index worked out when the row was clicked, then refilters with the
            // current query and saves the shorter list.
            allWords.remove(position);
            String query = searchView.getQuery() != null ? searchView.getQuery().toString() : "";
            filterWordsAsync(query);
            saveWordsToFile();
            Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_word_deleted), false);
        });

        builder.setNegativeButton(PublicVals.getString(R.string.UserDictionaryActivity_cancel), null);

        builder.show();
    }

    // ============================================================
    // Clear All (Menu)
    // ============================================================
    private void menu_ClearALL() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(PublicVals.getString(R.string.UserDictionaryActivity_clear_all_title));
        builder.setMessage(PublicVals.getString(R.string.UserDictionaryActivity_clear_all_confirm));

        // Confirming the dialog runs clearWords; cancelling does nothing.
        builder.setPositiveButton(PublicVals.getString(R.string.UserDictionaryActivity_delete), (dialog, which) -> clearWords(dialog, which));

        builder.setNegativeButton(PublicVals.getString(R.string.UserDictionaryActivity_cancel), null);

        builder.show();
    }

    /**
     * dialog and which are unused and only match the click listener's shape. It empties the
     * in-memory list, refilters to an empty list and saves an empty file.
     */
    void clearWords(DialogInterface dialog, int which) {
        allWords.clear();
        String query = searchView.getQuery() != null ? searchView.getQuery().toString() : "";
        filterWordsAsync(query);
        saveWordsToFile();
        Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_words_cleared), false);
    }

    // ============================================================
    // Adapter
    // ============================================================
    public class WordAdapter extends RecyclerView.Adapter<WordAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_dictionary, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Use filtered words
            Word word = filteredWords.get(position);

            holder.txtWord.setText(word.getText());
            holder.txtPhonetic.setText(word.getPronance());
            // The label comes through getTypePos, so an unknown code shows the first label.
            holder.txtType.setText(Word.types_name_fa[word.getTypePos()]);

            // One content description carries the word, its pronunciation and its type, so a
            // screen reader speaks the whole row as a single item.
            String desc = word.getText() + PublicVals.getString(R.string.UserDictionaryActivity_pronounce) + word.getPronance() + PublicVals.getString(R.string.UserDictionaryActivity_type) + Word.types_name_fa[word.getTypePos()];
            holder.itemView.setContentDescription(desc);

            // The lambda captures the bound Word, and its index in allWords is looked up only when
            // the button is clicked.
            holder.btnEdit.setOnClickListener(v -> editWordItem(word, v));

            holder.btnDelete.setOnClickListener(v -> deleteWordItem(word, v));
        }

        void editWordItem(Word word, View v) {
            showEditWordDialog(word, getOriginalPosition(word));
        }

        void deleteWordItem(Word word, View v) {
            deleteWord(word, getOriginalPosition(word));
        }

        /**
         * Maps a shown word back to its index in allWords by exact text, because filtered
         * positions differ. For example, allWords [a, b, c] with query "c" gives filtered [c]; row
         * 0 maps to index 2. It returns -1 when no text matches.
         */
        private int getOriginalPosition(Word word) {
            for (int i = 0; i < allWords.size(); i++) {
                if (allWords.get(i).getText().equals(word.getText()))
                    return i;
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            // The row count follows filteredWords, not allWords.
            return filteredWords.size();
        }


        /**
         * Caches the row's views once per inflated item so binding does not call findViewById
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtWord;
            TextView txtPhonetic;
            TextView txtType;
            Button btnEdit;
            Button btnDelete;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                txtWord = itemView.findViewById(R.id.txtWord);
                txtPhonetic = itemView.findViewById(R.id.txtPhonetic);
                txtType = itemView.findViewById(R.id.txtType);
                btnEdit = itemView.findViewById(R.id.btnEdit);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }
    }

    // ============================================================
    // Stats
    // ============================================================
    private void updateStats() {
        // The total comes first, then the count currently shown.
        String stats = PublicVals.getString(R.string.UserDictionaryActivity_stats) + allWords.size() + PublicVals.getString(R.string.UserDictionaryActivity_show) + filteredWords.size();
        txtStats.setText(stats);
        // Announced on every update, so each filter pass reads the new counts aloud to
        // accessibility users.
        PublicVals.announceForAccessibility(txtStats, stats);
    }

    // ============================================================
    // Filter
    // ============================================================

    private void filterWordsAsync(String query) {
        // Cancel previous filtering thread if it exists
        if (filterThread != null && filterThread.isAlive()) {
            // interrupt only sets a flag: the old worker stops at its next check. A worker that
            // has already called runOnUiThread is not stopped, and its update still runs.
            filterThread.interrupt();
        }

        // Create new filtering thread
        filterThread = new Thread(() -> filterWordsInBackground(query));

        // Each query gets a new thread; the reference is kept so the next call can interrupt it.
        filterThread.start();
    }

    /**
     * Runs on a worker thread. It builds a new list and never changes allWords.
     */
    void filterWordsInBackground(String query) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        List<Word> filteredList = new ArrayList<>();

        // A null or blank query copies the whole list.
        if (query == null || query.trim().isEmpty()) {
            // If no query, show all words
            synchronized (allWords) {
                filteredList.addAll(allWords);
            }
        } else {
            // Filter words that contain the query (case-insensitive)
            String lowerQuery = query.trim().toLowerCase();
            // The lock is held for the whole scan, and the interrupt flag is checked before each
            // word.
            synchronized (allWords) {
                for (Word word : allWords) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // A case-insensitive substring match through toLowerCase with the default
                    // locale. For example, the query " Ab " becomes "ab" and matches "Cab".
                    if (word.getText().toLowerCase().contains(lowerQuery)) {
                        filteredList.add(word);
                    }
                }
            }
        }

        // Check if thread was interrupted
        if (Thread.currentThread().isInterrupted()) {
            // Last check before posting, so a pass cancelled during the scan posts nothing.
            return;
        }

        // Update UI on main thread
        runOnUiThread(() -> updateFilteredList(filteredList));
    }

    /**
     * Runs on the UI thread. It replaces the contents in place and then rebinds every row and
     * refreshes the counts.
     */
    void updateFilteredList(List<Word> filteredList) {
        // Update filtered words
        filteredWords.clear();
        // The worker's private list is copied in, so later filter passes cannot change what the
        // adapter is currently binding.
        filteredWords.addAll(filteredList);

        // Update adapter
        adapter.notifyDataSetChanged();

        // Update stats
        updateStats();
    }

    /**
     * Static, so the import worker's lambda can show its summary without holding a view.
     */
    static void displayMessage(String message) {
        Utils.ShowMessagePopup(message, false);
    }

    /**
     * Hides the progress bar and adds the exception message to the failure text.
     */
    void displayImportError(Exception e) {
        progressBar.setVisibility(View.GONE);
        Utils.ShowMessagePopup(PublicVals.getString(R.string.UserDictionaryActivity_import_failed) + e.getMessage(), true);
    }
}
