/*
 * Tests the app's speech engine the way Android clients reach it, through TextToSpeech bound by
 * package name and through the voice-data intents. It also tests the static helpers that prepare
 * text for the engine. The engine tests synthesize to WAV files and inspect the raw 16-bit samples
 * with the pcm, zero-run and peak helpers, treating a stretch of exact zeros as the silence
 * between languages. Language splitting, number reading and punctuation depend on modes held in
 * PublicVals, so defaults() restores them before and after every test.
 */
package com.quadatix.rasascreenreader.speech;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.quadatix.rasascreenreader.GataTTSService;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.untils.LanguageUtils;
import com.quadatix.rasascreenreader.untils.LanguageUtils.ReadNumber;
import com.quadatix.rasascreenreader.untils.PersianTextSplitter;
import com.quadatix.rasascreenreader.untils.PersianTranslator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** The app's TTS engine (GataTTSService) as a TextToSpeech client and Android reach it. */
@RunWith(RobolectricTestRunner.class)
public class TtsEngineTest {
    /**
     * Package under which the engine's service and activities are looked up.
     */
    private static final String PKG = "com.quadatix.rasascreenreader";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void defaults() {
        PublicVals.getSettings().ReasetToDefault();
        // Number reading is set back to context mode on top of the general settings reset.
        PublicVals.setReadNumber(ReadNumber.rnContext);
    }

    @Test
    public void persianEnglishSentenceIsSpokenByBothEngines() throws Exception {
        // a client binds the engine published under the app's package, as Android would
        Intent bind = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(PKG);
        // The service is resolved from the standard TTS service action restricted to the package,
        // the way the system finds an engine.
        ResolveInfo engine = app.getPackageManager().resolveService(bind, 0);
        assertEquals(GataTTSService.class.getName(), engine.serviceInfo.name);
        TextToSpeech tts = new TextToSpeech(app, status -> { }, PKG);
        shadowOf(getMainLooper()).idle();
        // Binding the engine must have broadcast GATA_TTS_INITIALIZED once the looper has run.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> GataTTSService.GATA_TTS_INITIALIZED.equals(i.getAction())));
        // Persian for Iran is reported available down to country and variant.
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, tts.isLanguageAvailable(new Locale("fa", "IR")));

        PublicVals.getSettings().setSilentTTS(5); // 500 ms between the languages
        // The Persian-only synthesis gives the length that the Persian part of the mixed text is
        // compared with.
        short[] persian = pcm(tts, "سلام دوست من");
        short[] mixed = pcm(tts, "سلام دوست من Hello my friend");

        // the Persian part, the app's silence, then the English engine's speech
        int rate = 22050;
        // The longest run of exact zero samples in the mixed audio is taken as the gap between the
        // two languages.
        int silenceStart = longestZeroRun(mixed);
        int silenceLength = zeroRunLength(mixed, silenceStart);
        // At 22050 Hz the gap must last at least 11025 samples, half a second, and must start
        // within 2205 samples, a tenth of a second, of where the Persian-only audio ends.
        assertTrue(silenceLength >= rate / 2);
        assertTrue(Math.abs(silenceStart - persian.length) < rate / 10);
        // Everything after the gap is the English part, which must exceed 22050 samples, one
        // second, and peak above 3000.
        int english = mixed.length - silenceStart - silenceLength;
        assertTrue("English speech of " + english + " samples", english > rate);
        assertTrue(peak(mixed, silenceStart + silenceLength, mixed.length) > 3000);

        // The service is created directly to query its voice list, which is compared as a sorted
        // set so order does not matter.
        GataTTSService service = Robolectric.buildService(GataTTSService.class).create().get();
        Set<String> voices = service.onGetVoices().stream().map(Voice::getName).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(new TreeSet<>(Arrays.asList("Avaa", "Borna", "EnglishVoice")), voices);
        assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName("Borna"));
    }

    @Test
    public void voiceDataIntentsAnswer() {
        // Each action goes to the package's activity, which must answer and finish at once. The
        // check passes with three voice codes, install is cancelled, and the sample text starts
        // with a Persian greeting.
        Activity check = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(check).getResultCode());
        assertEquals(Arrays.asList("eng-USA", "fa-IR", "fas-IRN"), shadowOf(check).getResultIntent()
                .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
        assertTrue(check.isFinishing());

        Activity install = start(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
        assertTrue(install.isFinishing());

        Activity sample = start(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(sample).getResultCode());
        assertTrue(shadowOf(sample).getResultIntent().getStringExtra("sampleText").startsWith("سلام"));
        assertTrue(sample.isFinishing());
    }

    @Test
    public void mixedTextSplitsByLanguageWithDigitsAsTheModeSays() {
        PublicVals.setReadNumber(ReadNumber.rnContext);
        // In context mode digits join the segment of the language around them, so 10 stays with
        // the Persian words and 11 with the English.
        assertEquals(Arrays.asList("ساعت 10", "meeting at 11", "در دفتر"), split("ساعت 10 meeting at 11 در دفتر"));
        assertEquals(Arrays.asList("سلام،", "Hello World."), split("سلام، Hello World."));
        // In this mode both bare digits and Cyrillic text go to the internal engine.
        assertEquals(LanguageUtils.enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI,
                LanguageUtils.detectLanguage("123"));
        assertEquals(LanguageUtils.enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI,
                LanguageUtils.detectLanguage("Привет")); // Cyrillic (Tajik) is the native engine's

        // When digits are read in one fixed language they become a segment of their own. Persian
        // mode cuts 12 out of English text; English mode cuts it out of Persian text and sends
        // bare digits to the external engine.
        PublicVals.setReadNumber(ReadNumber.rnPersian);
        assertEquals(Arrays.asList("room", "12", "is free"), split("room 12 is free"));
        PublicVals.setReadNumber(ReadNumber.rnEnglish);
        assertEquals(Arrays.asList("اتاق", "12", "خالی است"), split("اتاق 12 خالی است"));
        assertEquals(LanguageUtils.enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES,
                LanguageUtils.detectLanguage("123"));
        // The value passed to setReadNumber is also visible through the settings object.
        assertEquals(ReadNumber.rnEnglish, PublicVals.getSettings().getReadNumberState());

        // Persian digits are read as numbers
        assertEquals("12 و 3", LanguageUtils.RepareString("۱۲ و ۳"));
    }

    @Test
    public void longTextIsSplitAtTheEndsOfItsSentences() {
        String sentence = "این یک جمله آزمایشی برای تقسیم متن بلند است.";
        // Fifteen copies of one full-stop sentence joined by single spaces must come back as
        // exactly those fifteen sentences, with no part merging two or cutting one.
        List<String> parts = PersianTextSplitter.splitPersianText(String.join(" ", Collections.nCopies(15, sentence)));
        assertEquals(Collections.nCopies(15, sentence), parts);
    }

    @Test
    public void punctuationLevelsDecideWhatIsSpoken() {
        // The spoken names of the marks come from the app's strings and are trimmed, so the checks
        // below test only what is kept and the spacing around each name.
        String dot = app.getString(R.string.PersianTranslator_punct_dot).trim();
        String open = app.getString(R.string.PersianTranslator_punct_parenthesis_open).trim();
        String close = app.getString(R.string.PersianTranslator_punct_parenthesis_close).trim();
        String text = "(الف) ب.";

        // ALL names every mark and keeps it; SOME names brackets without keeping them
        PublicVals.setPunctuationState(PersianTranslator.PUNCTUATION_ALL);
        String all = PersianTranslator.RepStr(text);
        // each name a word of its own, not fused to the word before the mark
        assertTrue(all, all.startsWith(open + " ( الف " + close + " )") && all.endsWith(" ب " + dot + " ."));
        PublicVals.setPunctuationState(PersianTranslator.PUNCTUATION_SOME);
        String some = PersianTranslator.RepStr(text);
        // In SOME mode no literal opening bracket may remain, though the full stop is still named
        // and kept.
        assertTrue(some, some.startsWith(open + " الف " + close) && some.endsWith(" ب " + dot + " .") && !some.contains("("));
        // NONE names nothing and keeps only sentence marks
        PublicVals.setPunctuationState(PersianTranslator.PUNCTUATION_NONE);
        // NONE removes both brackets, leaving two spaces between the words, and keeps the full
        // stop.
        assertEquals("الف  ب.", PersianTranslator.RepStr(text));
        // The punctuation level is also read back through the settings object.
        assertEquals(PersianTranslator.PUNCTUATION_NONE, PublicVals.getSettings().getPunctuationState());
    }

    // ---- helpers ----

    private static List<String> split(String text) {
        // Each segment is trimmed so the expected lists ignore the spaces at language boundaries.
        return LanguageUtils.splitByLanguage(text).stream().map(String::trim).collect(Collectors.toList());
    }

    /**
     * Resolves which activity in the package answers the action, names it explicitly in the intent
     * and builds it through its lifecycle with Robolectric; a class that cannot be loaded fails
     * the test as an AssertionError.
     */
    private Activity start(String action) {
        Intent intent = new Intent(action).setPackage(PKG);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(PKG, info.activityInfo.name);
        try {
            return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Synthesizes the text to a temporary WAV in the cache folder, checks the 22050 Hz rate at
     * header offset 24, skips the 44-byte header and returns the little-endian 16-bit samples.
     */
    private short[] pcm(TextToSpeech tts, String text) throws Exception {
        File wav = File.createTempFile("engine", ".wav", app.getCacheDir());
        assertEquals(TextToSpeech.SUCCESS, tts.synthesizeToFile(text, null, wav, "u"));
        shadowOf(getMainLooper()).idle();
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(22050, b.getInt(24));
        b.position(44);
        short[] s = new short[b.remaining() / 2];
        b.asShortBuffer().get(s);
        return s;
    }

    /**
     * Returns the start of the first longest run of zero samples, or -1 if there is none; a
     * nonzero sample advances the scan by one and a run is skipped whole. For {5,0,0,7,0,0,0} the
     * runs are 2 long at index 1 and 3 long at index 4, so it returns 4.
     */
    private static int longestZeroRun(short[] s) {
        int best = 0, bestStart = -1;
        for (int i = 0; i < s.length; ) {
            int n = zeroRunLength(s, i);
            if (n > best) { best = n; bestStart = i; }
            i += Math.max(n, 1);
        }
        return bestStart;
    }

    /**
     * Counts consecutive zeros from the given index up to the first nonzero sample or the end.
     */
    private static int zeroRunLength(short[] s, int from) {
        int i = from;
        while (i < s.length && s[i] == 0) i++;
        return i - from;
    }

    /**
     * Largest absolute sample value in the range from inclusive to exclusive.
     */
    private static int peak(short[] s, int from, int to) {
        int p = 0;
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }
}
