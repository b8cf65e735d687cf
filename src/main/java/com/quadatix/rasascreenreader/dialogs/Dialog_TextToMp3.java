/*
 * Builds, entirely in code, a dark rounded dialog where the user types, pastes or imports text and
 * turns it into an MP3 file. Convert normalizes the text with cleanAndNormalizeTextAdvanced, then
 * either hands it to an OnTextToMp3Listener or runs TtsSynthesizer to a temporary WAV in the cache
 * directory and opens a create-document picker for the MP3. Once the picked Uri reaches
 * onMp3UriSelected, Wave2MP3 converts the WAV and the WAV is deleted. The isProcessing flag and
 * the pendingWav file are the state shared across these steps, and finishConversion clears both.
 * UI changes go through mainHandler posts, and every view field stays null until onCreate has
 * built the layout.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.ttsUtils.TtsSynthesizer;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.Wave2MP3;

import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Dialog_TextToMp3 extends Dialog {

    private static final String TAG = "Dialog_TextToMp3";
    // ── Activity results ──────────────────────────────────────────────
    private final ActivityResultLauncher<Intent> openFilePickerLauncher;
    /**
     * The dialog only launches these three; their results arrive wherever they were registered and
     * reach this dialog only through saveTextToUri and onMp3UriSelected.
     */
    private final ActivityResultLauncher<Intent> saveTxtFileLauncher;
    private final ActivityResultLauncher<Intent> mp3Launcher;
    // ── State ─────────────────────────────────────────────────────────
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * isProcessing above is true from a successful start in startConversion until
     * finishConversion. activity is null for any context that is not an AppCompatActivity.
     */
    private final AppCompatActivity activity;
    // ── UI refs ───────────────────────────────────────────────────────
    private EditText etContent;
    private Button convertButton;
    private Button closeButton;
    private LinearLayout toolsLayout;
    private LinearLayout progressLayout;
    private TextView tvProgress;
    private ProgressBar progressBar;
    /**
     * The synthesized WAV waiting for an MP3 destination; set on the main thread in onComplete,
     * read in onMp3UriSelected, and deleted and nulled by cleanupPendingWav.
     */
    File pendingWav;
    // ── Listeners ─────────────────────────────────────────────────────
    private OnTextToMp3Listener onTextToMp3Listener;
    /**
     * Both listeners are read at click time, so setting one after the dialog is shown still takes
     * effect on the next tap.
     */
    private OnImportFileListener onImportFileListener;

    /**
     * Bound to the main looper so callbacks update views on the UI thread whichever thread they
     * arrive on; posts run in the order they were made.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ─────────────────────────────────────────────────────────────────
    // Enums
    // ─────────────────────────────────────────────────────────────────

    public enum PdfExtractMode {
        TEXT_ONLY,
        OCR
    }

    // ─────────────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────────────

    public Dialog_TextToMp3(
            Context context,
            ActivityResultLauncher<Intent> openFilePickerLauncher,
            ActivityResultLauncher<Intent> saveTxtFileLauncher,
            ActivityResultLauncher<Intent> mp3Launcher) {
        super(context);
        this.openFilePickerLauncher = openFilePickerLauncher;
        this.saveTxtFileLauncher = saveTxtFileLauncher;
        this.mp3Launcher = mp3Launcher;
        // Any other Context, such as an application context, leaves activity null; the constructor
        // only logs that and goes on.
        this.activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;

        if (activity == null) {
            Logger.e(TAG, "Context is not AppCompatActivity");
        }
    }

    /**
     * Keeps the button in closeButton, whose label applyUiEnabled and finishConversion switch
     * between close and cancel; the click goes to onCloseClicked in both states. The 15 top margin
     * is raw pixels, not dp.
     */
    private Button buildCloseButton() {
        closeButton = new Button(getContext());
        closeButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_close));
        closeButton.setAllCaps(false);
        closeButton.setTextColor(Color.WHITE);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#303030"));
        bg.setCornerRadius(25f);
        closeButton.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 15;
        closeButton.setLayoutParams(lp);
        closeButton.setOnClickListener(v -> onCloseClicked());
        return closeButton;
    }

    /**
     * Keeps the button in convertButton so applyUiEnabled can disable and relabel it while a
     * conversion runs.
     */
    private Button buildConvertButton() {
        convertButton = new Button(getContext());
        convertButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_convert));
        convertButton.setAllCaps(false);
        convertButton.setTextColor(Color.WHITE);
        convertButton.setTextSize(16f);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#7C3AED"));
        bg.setCornerRadius(25f);
        convertButton.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 20;
        convertButton.setLayoutParams(lp);
        convertButton.setOnClickListener(v -> onConvertClicked());
        return convertButton;
    }

    // ─────────────────────────────────────────────────────────────────
    // UI Builder
    // ─────────────────────────────────────────────────────────────────

    private EditText buildEditText() {
        // Shows 10 to 15 lines with top gravity and wraps instead of scrolling sideways; this box
        // is the only text source for Convert, Save and getText.
        etContent = new EditText(getContext());
        etContent.setHint(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_hint));
        etContent.setTextColor(Color.WHITE);
        etContent.setHintTextColor(Color.parseColor("#999999"));
        etContent.setGravity(Gravity.TOP);
        etContent.setMinLines(10);
        etContent.setMaxLines(15);
        etContent.setVerticalScrollBarEnabled(true);
        etContent.setHorizontallyScrolling(false);
        etContent.setPadding(30, 30, 30, 30);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#2A2A2A"));
        bg.setCornerRadius(25f);
        bg.setStroke(2, Color.parseColor("#404040"));
        etContent.setBackground(bg);
        return etContent;
    }

    // ─────────────────────────────────────────────────────────────────
    // Progress layout
    // ─────────────────────────────────────────────────────────────────

    private LinearLayout buildProgressLayout() {
        // Starts as GONE, so it takes no space until applyProgressVisible shows it; the bar's max
        // of 100 matches the percent values given to applyProgress.
        progressLayout = new LinearLayout(getContext());
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER);
        progressLayout.setPadding(0, 20, 0, 20);
        progressLayout.setVisibility(View.GONE);

        progressBar = new ProgressBar(getContext(),
                null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        // At density 2.0 the bar is 440 by 16 px.
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                dpToPx(220), dpToPx(8));
        pbLp.topMargin = 10;
        progressBar.setLayoutParams(pbLp);

        tvProgress = new TextView(getContext());
        tvProgress.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_ready));
        tvProgress.setTextColor(Color.parseColor("#CCCCCC"));
        tvProgress.setTextSize(13f);
        tvProgress.setGravity(Gravity.CENTER);
        tvProgress.setPadding(0, 10, 0, 0);

        progressLayout.addView(progressBar);
        progressLayout.addView(tvProgress);
        return progressLayout;
    }

    // ── Root ──────────────────────────────────────────────────────────

    private LinearLayout buildRootLayout() {
        // The order of addView calls sets the vertical order on screen. Each builder also fills
        // its view field, so this must run before any apply helper touches those fields.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 24);

        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.parseColor("#1E1E1E"));
        rootBg.setCornerRadius(40f);
        root.setBackground(rootBg);

        root.addView(buildTitle());
        root.addView(buildEditText());
        root.addView(buildToolsRow());
        root.addView(buildProgressLayout());
        root.addView(buildConvertButton());
        root.addView(buildCloseButton());
        return root;
    }

    private TextView buildTitle() {
        TextView tv = new TextView(getContext());
        tv.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_title));
        tv.setTextSize(18f);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 12;
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * The four icons are the only children of toolsLayout, and applyUiEnabled walks all its
     * children to disable and dim them together; any child added here would be disabled with them.
     */
    private LinearLayout buildToolsRow() {
        toolsLayout = new LinearLayout(getContext());
        toolsLayout.setOrientation(LinearLayout.HORIZONTAL);
        toolsLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 25;
        toolsLayout.setLayoutParams(lp);

        ImageButton btnPaste = createIconButton(
                R.drawable.icon_content_paste,
                PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_paste_desc)
        );
        ImageButton btnDelete = createIconButton(
                R.drawable.icon_delete,
                PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_delete_desc)
        );
        ImageButton btnOpen = createIconButton(
                R.drawable.icon_note_add,
                PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_open_desc)
        );
        ImageButton btnSave = createIconButton(
                R.drawable.icon_save,
                PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_save_desc)
        );

        // Each handler is an on-click wrapper that ignores the tap while isProcessing is true.
        btnPaste.setOnClickListener(this::onPasteClick);
        btnDelete.setOnClickListener(this::onClearClick);
        btnOpen.setOnClickListener(this::onOpenClick);
        btnSave.setOnClickListener(this::onSaveClick);

        toolsLayout.addView(btnPaste);
        toolsLayout.addView(btnDelete);
        toolsLayout.addView(btnOpen);
        toolsLayout.addView(btnSave);
        return toolsLayout;
    }

    /**
     * Stops the running synthesis and deletes any WAV already produced; it touches neither the
     * flag nor the UI, so onCloseClicked follows it with finishConversion.
     */
    private void cancelConversion() {
        TtsSynthesizer.cancel();
        cleanupPendingWav();
    }

    /**
     * Prepares text for speech in ten passes; null or empty input comes back as is. Step 1 turns
     * each zero-width non-joiner into a space, step 2 deletes C0 control characters and DEL but
     * keeps tab, newline and carriage return, and step 3 empties lines made of one character
     * repeated three or more times, such as "-----", or lines starting with a two-character pair
     * repeated three times, such as "=-=-=-", whatever follows.
     */
    public static String cleanAndNormalizeTextAdvanced(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Step 1: معالجة الأحرف الخاصة أولاً
        text = text.replace('\u200C', ' ');

        // Step 2: إزالة الأحرف غير القابلة للطبع
        text = text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");

        // Step 3: إزالة الأسطر المكونة من أحرف أو أنماط مكررة
        text = text.replaceAll("(?m)^((.)\\2{2,}|(.)(.)\\3\\4\\3\\4.*)\\s*$", "");

        // Step 4: تقسيم إلى أسطر
        String[] lines = text.split("\\n");

        // Rebuilds the text from the lines isValidLine keeps. For "Title\n* * *\nBody" the middle
        // line has no letter or digit, so the result is "Title\nBody".
        StringBuilder cleaned = new StringBuilder();
        for (String line : lines) {
            // Step 5: فحص دقيق لكل سطر
            if (isValidLine(line)) {
                // The newline goes in only before the second and later kept lines, so the result
                // never starts with one.
                if (cleaned.length() > 0) {
                    cleaned.append("\n");
                }
                cleaned.append(line);
            }
        }

        text = cleaned.toString();

        // Step 6: تنظيف إضافي بعد إزالة الأسطر
        text = text.replaceAll("(?m)^\\s*$\\n?", ""); // أسطر فارغة
        // After the blank-line pass above, merges remaining newline runs into one, so paragraphs
        // lose their empty separator lines.
        text = text.replaceAll("\\n{2,}", "\n");       // أسطر متعددة
        // Collapses runs of spaces only; tabs are not touched here and are deleted later by the
        // step 8 character filter.
        text = text.replaceAll(" +", " ");             // أكثر من مسافة واحدة

        // Step 7: معالجة الأحرف المختلطة
        text = text.replaceAll("[\\u00A0\\u2000-\\u200A\\u202F\\u205F]", " "); // مسافات خاصة
        // Straight, curly and guillemet double quotes all become a plain ASCII double quote.
        text = text.replaceAll("[\"\\u201C\\u201D«»]", "\"");      // اقتباسات
        // Curly single quotes and the backtick become an ASCII apostrophe.
        text = text.replaceAll("['\\u2018\\u2019`]", "'");          // اقتباسات مفردة
        // Figure dash, en dash, em dash and horizontal bar all become a hyphen-minus.
        text = text.replaceAll("[\\u2012\\u2013\\u2014\\u2015]", "-"); // شرطات
        // The single ellipsis character becomes three periods, which step 9 leaves alone because
        // it only shortens runs of four or more.
        text = text.replaceAll("[\\u2026]", "...");    // نقاط الحذف

        // Step 8: إزالة الأحرف الغريبة جداً
        text = text.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\n]", "");

        // Step 9: تنظيف المسافات والنقاط
        text = text.replaceAll(" +", " ");
        // Step 8 above keeps only letters, numbers, punctuation, separators and newlines, so
        // symbols such as emoji and currency signs, combining marks including diacritics, and tabs
        // and carriage returns are deleted; spaces are then collapsed again. Here four or more
        // periods shrink to three, e.g. "Wait....." becomes "Wait...".
        text = text.replaceAll("\\.{4,}", "...");
        // Two or more exclamation marks become one.
        text = text.replaceAll("\\!{2,}", "!");
        // Two or more ASCII question marks become one Arabic question mark; a lone ? stays ASCII.
        text = text.replaceAll("\\?{2,}", "؟");

        // Step 10: تنظيف نهائي للأسطر
        text = text.replaceAll("([.!?…])[ \\t]+", "$1 "); // مسافة واحدة بعد علامات نهاية الجمل
        // After the pass above leaves exactly one space after ., ! or ?, this strips leading and
        // trailing whitespace on every line.
        text = text.replaceAll("(?m)^\\s+|\\s+$", ""); // مسافات بداية/نهاية الأسطر
        // Together with the next line, drops whitespace-only lines and merges newline runs again,
        // so the result has single newlines between non-empty lines.
        text = text.replaceAll("(?m)^\\s*$\\n?", "");  // أسطر فارغة مرة أخرى
        text = text.replaceAll("\\n{2,}", "\n");       // إزالة الأسطر المتعددة

        // The final trim removes any leading or trailing newline. Traced example: "  Hello!!!  "
        // collapses to " Hello!!! ", then to " Hello! ", loses its edge spaces and returns
        // "Hello!".
        return text.trim();
    }

    /**
     * A line is kept when it has something to say: at least one letter or digit. Blank lines and
     * lines of symbols or punctuation only (separators, bullets) are dropped.
     */
    private static boolean isValidLine(String line) {
        return line.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    /**
     * Deletes the temporary WAV if it is still on disk, ignoring the delete result, and nulls the
     * reference in every case, so a second call does nothing and a later onMp3UriSelected reports
     * the file as missing.
     */
    private void cleanupPendingWav() {
        if (pendingWav != null && pendingWav.exists()) {
            pendingWav.delete();
        }
        pendingWav = null;
    }

    /**
     * Empties the box without confirmation; it is reached only through onClearClick.
     */
    private void clearText() {
        etContent.setText("");
        showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_cleared), false);
    }

    /**
     * Makes a 56 dp square transparent icon button with 12 dp padding; the side margins of 8 are
     * raw pixels. The description is the content description that accessibility services read,
     * since the button shows no text.
     */
    private ImageButton createIconButton(int iconResId, String description) {
        ImageButton btn = new ImageButton(getContext());
        btn.setImageDrawable(ContextCompat.getDrawable(getContext(), iconResId));
        btn.setBackground(null);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btn.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        btn.setContentDescription(description);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dpToPx(56), dpToPx(56));
        lp.setMargins(8, 0, 8, 0);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * These four wrappers check isProcessing because setUIEnabled(false) only posts the disable,
     * so a tap can arrive before the icons are actually disabled.
     */
    void onPasteClick(View v) {
        if (!isProcessing.get()) {
            pasteText();
        }
    }

    void onClearClick(View v) {
        if (!isProcessing.get()) {
            clearText();
        }
    }

    void onOpenClick(View v) {
        if (!isProcessing.get()) {
            openFile();
        }
    }

    void onSaveClick(View v) {
        if (!isProcessing.get()) {
            saveToFile();
        }
    }

    // ── Utility ───────────────────────────────────────────────────────

    private int dpToPx(float dp) {
        // Scales by the display density and truncates toward zero, e.g. 56 dp at density 2.75
        // gives 154 px and 8 dp at 1.5 gives 12.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Ends a run whether it succeeded, failed or was cancelled: deletes the WAV, clears
     * isProcessing so Convert can start again, and posts the UI re-enable and progress reset. The
     * close label set below is immediate, and the posted applyUiEnabled sets the same label again
     * when it runs.
     */
    final void finishConversion(boolean cancelled) {
        cleanupPendingWav();
        isProcessing.set(false);
        setUIEnabled(true);
        setProgressVisible(false);
        if (closeButton != null) {
            closeButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_close));
        }
    }

    // ── UI helpers ────────────────────────────────────────────────────

    void applyProgressVisible(boolean visible) {
        // Must run on the main thread after onCreate. Hiding also resets the bar to 0 and the
        // label to the ready text, so the next run starts from zero.
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            progressBar.setProgress(0);
            tvProgress.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_ready));
        }
    }

    /**
     * Toggles the editing controls as a group: the text box, every tool icon (dimmed to 40%
     * opacity) and Convert (disabled, dimmed to 60% and labelled as processing). Close stays
     * enabled and turns into Cancel, so it remains the way to stop a run.
     */
    void applyUiEnabled(boolean enabled) {
        etContent.setEnabled(enabled);
        for (int i = 0; i < toolsLayout.getChildCount(); i++) {
            toolsLayout.getChildAt(i).setEnabled(enabled);
            toolsLayout.getChildAt(i).setAlpha(enabled ? 1.0f : 0.4f);
        }
        if (enabled) {
            convertButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_convert));
            convertButton.setEnabled(true);
            convertButton.setAlpha(1.0f);
            closeButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_close));
        } else {
            convertButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_processing));
            convertButton.setEnabled(false);
            convertButton.setAlpha(0.6f);
            closeButton.setText(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_cancel));
        }
    }

    /**
     * Shows the message with the percent appended, e.g. (37, "Sentence") gives "Sentence (37%)".
     */
    void applyProgress(int percent, String msg) {
        progressBar.setProgress(percent);
        tvProgress.setText(msg + " (" + percent + "%)");
    }

    // ─────────────────────────────────────────────────────────────────
    // TTS → pick MP3 destination → WAV→MP3
    // ─────────────────────────────────────────────────────────────────

    final void launchMp3Picker() {
        // Asks the system to create an MP3 document with a suggested name of audio_ plus the local
        // date and time as yyyyMMdd_HHmmss. If no app can handle the request, the run ends at once
        // and the WAV is deleted; otherwise onMp3UriSelected is the method that takes the picked
        // Uri and treats null as a cancelled save.
        String defaultName = "audio_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date()) + ".mp3";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/mpeg");
        intent.putExtra(Intent.EXTRA_TITLE, defaultName);
        try {
            mp3Launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Cannot launch MP3 picker: " + e.getMessage());
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_open_error), true);
            finishConversion(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Actions
    // ─────────────────────────────────────────────────────────────────

    void onCloseClicked() {
        // While a conversion runs, the tap first stops the synthesis and resets state; the dialog
        // is dismissed in every case.
        if (isProcessing.get()) {
            cancelConversion();
            finishConversion(true);
        }
        dismiss();
    }

    /**
     * Returns silently, with no message, when PublicVals.CheckLockExist() is false.
     */
    void onConvertClicked() {
        // حارس الصلاحية في الأعلى
        if (!PublicVals.CheckLockExist()) {
            return;
        }
        // Trims, then normalizes; text that is only symbols or separators normalizes to empty and
        // gets the enter-text message instead of starting synthesis.
        String text = cleanAndNormalizeTextAdvanced(etContent.getText().toString().trim());
        if (text.isEmpty()) {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_enter_text), false);
            return;
        }

        // A set OnTextToMp3Listener takes the normalized text instead of the built-in pipeline, so
        // startConversion, the progress UI and the MP3 picker are not used by this dialog in that
        // case.
        if (onTextToMp3Listener != null) {
            onTextToMp3Listener.onConvertToMp3(text);
        } else {
            startConversion(text);
        }
    }

    private void openFile() {
        if (onImportFileListener != null) {
            onImportFileListener.onImportFile();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "text/plain",
                        "application/pdf",
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/vnd.oasis.opendocument.text",
                        "application/epub+zip",
                        "application/rtf",
                        "text/rtf"
                });
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                openFilePickerLauncher.launch(Intent.createChooser(intent,
                        PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_select_file)));
            } catch (ActivityNotFoundException e) {
                showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_open_file_error), true);
            }
        }
    }

    private void pasteText() {
        // Uses only the first item of the primary clip and appends it at the end of the box rather
        // than replacing the text. A first item with no text, such as a Uri-only item, gets the
        // same clipboard-empty message as having no clip at all.
        ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount() > 0) {
            CharSequence clip = cb.getPrimaryClip().getItemAt(0).getText();
            if (clip != null && clip.length() > 0) {
                etContent.append(clip);
                showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_pasted), false);
            } else {
                showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_clipboard_empty), false);
            }
        } else {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_clipboard_empty), false);
        }
    }

    private void saveToFile() {
        // Saves the trimmed box text as typed, not the normalized text used for conversion. A null
        // launcher, which the constructor accepts, gets the unavailable message. This only opens
        // the create-document picker with a text_ plus date-time .txt name; saveTextToUri writes
        // the file once it receives the Uri.
        String text = etContent.getText().toString().trim();
        if (text.isEmpty()) {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_no_text_to_save), false);
            return;
        }
        if (saveTxtFileLauncher == null) {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_save_unavailable), true);
            return;
        }
        String defaultName = "text_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date()) + ".txt";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, defaultName);
        try {
            saveTxtFileLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Cannot launch save picker: " + e.getMessage());
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_open_error), true);
        }
    }

    private void setProgressVisible(boolean visible) {
        // Posting lets this be called from any thread and keeps it in order with the other posted
        // UI updates.
        mainHandler.post(() -> applyProgressVisible(visible));
    }

    private void setUIEnabled(boolean enabled) {
        mainHandler.post(() -> applyUiEnabled(enabled));
    }

    final void showToast(String msg, boolean isError) {
        Utils.ShowMessagePopup(msg, isError);
    }

    /**
     * بدء عملية تحويل النص إلى WAV
     */
    private void startConversion(String text) {
        // compareAndSet makes the start atomic, so a call made while a run is active returns at
        // once instead of starting a second synthesis. The three UI posts run in order: disable
        // controls, show progress, show 0%.
        if (!isProcessing.compareAndSet(false, true)) {
            return;
        }

        setUIEnabled(false);
        setProgressVisible(true);
        updateProgress(0, PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_starting));

        // مسار مؤقت للـ WAV
        File wavOutput = new File(getContext().getCacheDir(),
                "output_" + System.currentTimeMillis() + ".wav");

        // The WAV gets a millisecond-timestamp name in the app cache directory. Each callback
        // below posts its work to mainHandler so views change on the main thread.
        TtsSynthesizer.synthesizeToWav(text, wavOutput, new TtsSynthesizer.ProgressListener() {
            @Override
            public void onProgress(int current, int total, String description) {
                // Integer percent, e.g. current 3 of total 8 gives 300 / 8 = 37; a total of 0
                // shows 0 instead of dividing by zero.
                int percent = total > 0 ? (current * 100 / total) : 0;
                mainHandler.post(() -> updateProgress(percent, description));
            }

            @Override
            public void onComplete(File wavFile) {
                // The file handed to onComplete becomes pendingWav before the picker opens, so
                // onMp3UriSelected can find it.
                mainHandler.post(() -> {
                    // احفظ مرجع الـ WAV مؤقتاً داخل الـ dialog
                    pendingWav = wavFile;
                    updateProgress(100, PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_ready1));
                    launchMp3Picker();
                });
            }

            @Override
            public void onError(String error) {
                // The error text is appended to the message, and finishConversion re-enables the
                // UI.
                mainHandler.post(() -> {
                    showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_error) + error, true);
                    finishConversion(true);
                });
            }
        });
    }

    /**
     * Posting lets synthesizer callbacks call this directly; calls already posted from those
     * callbacks are queued a second time here, and the order of updates is kept.
     */
    final void updateProgress(int percent, String message) {
        mainHandler.post(() -> applyProgress(percent, message));
    }

    /**
     * جلب النص من الـ EditText
     */
    public String getText() {
        // Returns the raw box text, neither trimmed nor normalized, and an empty string before
        // onCreate has built the view.
        return etContent == null ? "" : etContent.getText().toString();
    }

    /**
     * تحديث النص داخل الـ EditText
     */
    public void setText(String text) {
        // Does nothing before onCreate has created the box, so text set earlier is not kept.
        if (etContent != null) {
            etContent.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            // A transparent window lets the rounded corners of the root background show instead of
            // the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout rootLayout = buildRootLayout();
        setContentView(rootLayout);
        // Back presses and outside taps cannot close the dialog, so the Close/Cancel button is its
        // own way out and the only path that stops a running conversion.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    // ─────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────

    public void onMp3UriSelected(Uri mp3Uri) {
        // A null Uri, as when the picker is cancelled, ends the run and deletes the WAV.
        if (mp3Uri == null) {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_save_cancelled), false);
            finishConversion(true);
            return;
        }

        // A missing WAV, e.g. because the run was already finished or cancelled, leaves nothing to
        // convert.
        if (pendingWav == null || !pendingWav.exists()) {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_temp_not_found), true);
            finishConversion(true);
            return;
        }

        // Progress shows 50% here, 70% for every status message from Wave2MP3 and 100% on success;
        // these are fixed steps, not measured progress.
        updateProgress(50, PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_converting));

        Wave2MP3.convert(getContext(), pendingWav, mp3Uri,
                new Wave2MP3.ConversionCallback() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // finishConversion deletes the temporary WAV after success as well as
                        // after failure.
                        mainHandler.post(() -> {
                            updateProgress(100, PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_complete));
                            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_saved), false);
                            finishConversion(false);
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        mainHandler.post(() -> {
                            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_convert_error) + error, true);
                            finishConversion(true);
                        });
                    }

                    @Override
                    public void onProgress(String status) {
                        mainHandler.post(() -> updateProgress(70, status));
                    }
                });
    }

    @Override
    public void onStart() {
        // Runs each time the dialog is shown and sets the width to 92% of the display, e.g. 1080
        // px gives 993 px; the height is not changed here.
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (dm.widthPixels * 0.92);
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * حفظ نص في URI مختار (SAF)
     */
    public void saveTextToUri(Uri uri, String text) {
        // A null uri or text gets the error message and nothing is written.
        if (uri == null || text == null) {
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_save_error), true);
            return;
        }

        // Writes UTF-8 and try-with-resources closes the stream. Any exception, including one from
        // a null stream returned by openOutputStream, ends in the error message with the exception
        // text appended.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                getContext().getContentResolver().openOutputStream(uri),
                StandardCharsets.UTF_8)) {
            writer.write(text);
            writer.flush();
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_saved), false);
        } catch (Exception e) {
            Logger.e(TAG, "saveTextToUri: " + e.getMessage());
            showToast(PublicVals.getContext().getResources().getString(R.string.Dialog_TextToMp3_save_error) + e.getMessage(), true);
        }
    }

    /**
     * تعيين مستمع الاستيراد
     */
    public void setOnImportFileListener(OnImportFileListener listener) {
        this.onImportFileListener = listener;
    }

    /**
     * تعيين مستمع التحويل إلى MP3
     */
    public void setOnTextToMp3Listener(OnTextToMp3Listener listener) {
        this.onTextToMp3Listener = listener;
    }

    /**
     * Receives the normalized, non-empty text; when this listener is used, the dialog shows no
     * progress and stays enabled, so the implementer drives any conversion.
     */
    public interface OnTextToMp3Listener {
        void onConvertToMp3(String text);
    }

    /**
     * Called instead of the built-in file picker and given no arguments, so the implementer loads
     * the text on its own, for example through setText.
     */
    public interface OnImportFileListener {
        void onImportFile();
    }
}
