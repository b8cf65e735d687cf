/*
 * Prepares screen-reader text for speech: it cleans and normalizes mixed Arabic-script, Cyrillic
 * and Latin strings, rewrites digits and number layout, and decides whether text goes to the
 * internal or the external TTS engine. RepareString chains sanitizing, digit conversion,
 * digit-group joining, comma removal and percent rewording, while formatNumbersForTTS separately
 * spaces long digit runs into spoken groups. splitByLanguage cuts text into runs whose letters are
 * all native (Arabic-script, Cyrillic or the listed Turkic Latin letters) or all external, capping
 * each run and preferring sentence and clause breaks; detectLanguage classifies a whole string.
 * The static gReadNumber mode is shared by every caller and decides how digits are assigned and
 * whether percents are reworded, so setReadNumber must run before these calls for a mode to apply.
 */
package com.quadatix.rasascreenreader.untils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Every member is static; the only mutable state is gReadNumber, and NUMBER_MAP is filled once
 * when the class is initialized.
 */
public class LanguageUtils {

    // Limits for splitting
    private static final int MAX_NATIVE_LEN = 200;
    /**
     * Caps used by splitByLanguage: a native run is cut once it reaches 200 characters, and an
     * external or still undecided run at 300.
     */
    private static final int MAX_EXTERNAL_LEN = 300;
    /**
     * Any letter in this set counts as native wherever it appears, so in a word such as Müller the
     * run switches language at the ü.
     */
    private static final String TURKIC_SPECIFIC_LATIN_CHARS = "ıİşŞğĞçÇöÖüÜ";

    /**
     * rnPersian makes every digit native and turns on percent rewording, rnEnglish makes every
     * digit external, and rnContext lets digits follow the nearest letters.
     */
    public enum ReadNumber {rnContext,  rnPersian,rnEnglish};
    /**
     * The two results of detectLanguage; which one a string gets depends on its letters and on
     * gReadNumber.
     */
    public enum enum_TTS_LANGUAGE_STATE {INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI, EXTERNAL_TTS_OTHER_LANGUAGES} ;

    /**
     * Process-wide mode read by detectLanguage, splitByLanguage (through resolveDigitIsNative) and
     * convertPercentToPersian; it starts as rnContext.
     */
    private static ReadNumber gReadNumber =ReadNumber.rnContext;

    public static void setReadNumber(ReadNumber value){
        gReadNumber = value;
    }

    public  static ReadNumber getReadNumber(){
        return gReadNumber;
    }

    /**
     * Filled by the static block below with both Persian and Arabic-Indic digits, before any
     * method can run.
     */
    private static final Map<Character, Character> NUMBER_MAP = new HashMap<>();
    /**
     * Runs the steps in a fixed order on a null-safe input: sanitizing first, so control
     * characters and styled math letters are gone before the number regexes look at the text. A
     * blank input comes back as is.
     */
    public static  String RepareString(String text){
        if (text == null) {
            return null;
        }

        // Strip control characters and map mathematical alphanumerics to ASCII
        String converted = sanitizeTextForTTS(text);

        // Convert Persian digits to English digits
        converted = convertPersianToEnglishNumbers(converted);

        // Replace zero-width non-joiners between digit groups with spaces
        converted = concatenateNumbers(converted);
        // Joins grouped numbers, so 1,234,567 becomes 1234567 before the percent step sees it.
        converted = normalizeNumbers(converted);
        // Does nothing unless gReadNumber is rnPersian.
        converted = convertPercentToPersian(converted);

        // Arabic-Indic digits become ASCII only in this last pass, after the regex steps above,
        // which match ASCII digits only.
        StringBuilder sb = new StringBuilder();
        for (char c : converted.toCharArray()) {
            sb.append(NUMBER_MAP.getOrDefault(c, c));
        }
        return sb.toString();


    }

  /**
   * A whitespace-only string also counts as empty; the result is a boxed Boolean.
   */
  public static   Boolean StrIsEmpty(String s){
        return  s == null || s.trim().isEmpty();
    }

    static
    {

        NUMBER_MAP.put('۰', '0');
        NUMBER_MAP.put('۱', '1');
        NUMBER_MAP.put('۲', '2');
        NUMBER_MAP.put('۳', '3');
        NUMBER_MAP.put('۴', '4');
        NUMBER_MAP.put('۵', '5');
        NUMBER_MAP.put('۶', '6');
        NUMBER_MAP.put('۷', '7');
        NUMBER_MAP.put('۸', '8');
        NUMBER_MAP.put('۹', '9');

        NUMBER_MAP.put('٠', '0');
        NUMBER_MAP.put('١', '1');
        NUMBER_MAP.put('٢', '2');
        NUMBER_MAP.put('٣', '3');
        NUMBER_MAP.put('٤', '4');
        NUMBER_MAP.put('٥', '5');
        NUMBER_MAP.put('٦', '6');
        NUMBER_MAP.put('٧', '7');
        NUMBER_MAP.put('٨', '8');
        NUMBER_MAP.put('٩', '9');
    }

    /**
     * Delegates to isEnglishTextCodePoint, so Latin-1 text, symbols of two fixed general
     * categories and two single joiner code points are allowed.
     */
    public static boolean isAllowedTextCodePoint(int codePoint) {
        return isEnglishTextCodePoint(codePoint);
    }

    /**
     * Scans right of startPos and returns the native flag of the first letter found; digits,
     * spaces and punctuation are skipped because resolveLetterIsNative gives null for them.
     */
    private static boolean checkNextRealLanguage(String text, int startPos) {
        for (int i = startPos + 1; i < text.length(); i++) {
            Boolean isNative = resolveLetterIsNative(text.charAt(i));
            if (isNative != null) {
                return isNative;
            }
        }
        // With no letter to the right the digit is taken as native.
        return true;
    }

    /**
     * Same scan as checkNextRealLanguage, but leftward; it also defaults to native when the start
     * of the text is reached.
     */
    private static boolean checkPreviousRealLanguage(String text, int startPos) {
        for (int i = startPos - 1; i >= 0; i--) {
            Boolean isNative = resolveLetterIsNative(text.charAt(i));
            if (isNative != null) {
                return isNative;
            }
        }
        return true;
    }

    /**
     * Normalizes before sanitizing, so letters and digits remapped by normalizeText are judged by
     * isValidChar in their new form.
     */
    public static String cleanAndNormalizeText(String text) {
        return sanitizeText(normalizeText(text));
    }

    public static String cleanRepeatedPunctuation(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        // Matches two or more punctuation marks, with optional whitespace between them, that run
        // together; e.g. "Hi!! ?" matches "!! ?" and becomes "Hi!".
        String punctuationRegex = "([.,:;!?،؛؟(){}\\[\\]\"'«»*+\\-/\\\\=_~`@#$%^&|]+\\s*)+[.,:;!?،؛؟(){}\\[\\]\"'«»*+\\-/\\\\=_~`@#$%^&|]+";
        Pattern p = Pattern.compile(punctuationRegex);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String match = m.group();
            // Each run keeps only its first mark, and the spaces inside the run are dropped with
            // it.
            char firstChar = getFirstPunctuation(match);
            if (firstChar != 0) {
                m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(firstChar)));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(""));
            }
        }
        m.appendTail(sb);
        // Blank or null input gives "", and the result is trimmed at both ends.
        return sb.toString().trim();
    }

    /**
     * Finds whole runs of digit groups separated by spaces or zero-width non-joiners; the pattern
     * is compiled on every call.
     */
    public static String concatenateNumbers(String text) {
        if (text == null || text.isEmpty()) return text;

        // Digit groups separated by spaces or zero-width non-joiners (U+200C)
        Pattern ZWNJ_NUMBER_PATTERN = Pattern.compile(
                "\\b(" +
                        "\\d+" +                   // Start with one or more digits
                        "(?:" +
                        "[ \\u200C]+" +             // one or more spaces or ZWNJs
                        "\\d+" +                   // additional digits
                        ")+" +
                        ")\\b"                      // End with a word boundary
        );


        Matcher matcher = ZWNJ_NUMBER_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String match = matcher.group(1);
            // Replace each run of ZWNJs with a single space
            match = match.replaceAll("[\\u200C]+", " ");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(match));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Code points outside the mathematical alphanumeric block are returned unchanged, which is how
     * the caller knows to keep the original surrogate pair. Each listed range maps by offset to
     * A–Z, a–z or 0–9, e.g. 0x1d403 gives 'A' + 3 = 'D' and 0x1d7d0 gives '0' + 2 = '2'.
     */
    private static int convertMathAlphanumericCodePoint(int codePoint) {
        if (codePoint < 0x1d400 || codePoint > 0x1d7ff) {
            return codePoint;
        }

        if (codePoint >= 0x1d400 && codePoint <= 0x1d419) {
            return 'A' + (codePoint - 0x1d400);
        }
        if (codePoint >= 0x1d41a && codePoint <= 0x1d433) {
            return 'a' + (codePoint - 0x1d41a);
        }
        if (codePoint >= 0x1d434 && codePoint <= 0x1d44d) {
            return 'A' + (codePoint - 0x1d434);
        }
        if (codePoint >= 0x1d44e && codePoint <= 0x1d467) {
            return 'a' + (codePoint - 0x1d44e);
        }
        if (codePoint >= 0x1d468 && codePoint <= 0x1d481) {
            return 'A' + (codePoint - 0x1d468);
        }
        if (codePoint >= 0x1d482 && codePoint <= 0x1d49b) {
            return 'a' + (codePoint - 0x1d482);
        }

        if (codePoint >= 0x1d56c && codePoint <= 0x1d585) {
            return 'A' + (codePoint - 0x1d56c);
        }
        if (codePoint >= 0x1d586 && codePoint <= 0x1d59f) {
            return 'a' + (codePoint - 0x1d586);
        }
        if (codePoint >= 0x1d538 && codePoint <= 0x1d551) {
            return 'A' + (codePoint - 0x1d538);
        }
        if (codePoint >= 0x1d552 && codePoint <= 0x1d56b) {
            return 'a' + (codePoint - 0x1d552);
        }

        if (codePoint >= 0x1d5d4 && codePoint <= 0x1d5ed) {
            return 'A' + (codePoint - 0x1d5d4);
        }
        if (codePoint >= 0x1d5ee && codePoint <= 0x1d607) {
            return 'a' + (codePoint - 0x1d5ee);
        }
        if (codePoint >= 0x1d670 && codePoint <= 0x1d689) {
            return 'A' + (codePoint - 0x1d670);
        }
        if (codePoint >= 0x1d68a && codePoint <= 0x1d6a3) {
            return 'a' + (codePoint - 0x1d68a);
        }
        if (codePoint >= 0x1d7ce && codePoint <= 0x1d7d7) {
            return '0' + (codePoint - 0x1d7ce);
        }

        // Any other code point in the block, such as Greek or unlisted styles, becomes a space.
        return ' ';
    }

    /**
     * Works on UTF-16 chars, combining a high surrogate with the next char into one code point; a
     * high surrogate at the very end is copied on its own.
     */
    private static String convertMathematicalAlphanumericToAscii(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder converted = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isHighSurrogate(ch) && i + 1 < text.length()) {
                char low = text.charAt(i + 1);
                int codePoint = Character.toCodePoint(ch, low);
                int asciiValue = convertMathAlphanumericCodePoint(codePoint);
                if (asciiValue != codePoint) {
                    converted.append(Character.toChars(asciiValue));
                } else {
                    converted.append(ch).append(low);
                }
                // Skips the low surrogate already consumed above.
                i++;
            } else {
                converted.append(ch);
            }
        }

        return converted.toString();
    }

    /**
     * Only active when gReadNumber is rnPersian; in any other mode the text is returned untouched.
     */
    public static String convertPercentToPersian(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (gReadNumber != ReadNumber.rnPersian) {
            return text;
        }

        // Matches a number followed by % or the word percent, in any case and with optional
        // spaces, only when a space, one of . , ! ? or the end follows; "50 %" becomes "50 درصد".
        Pattern p = Pattern.compile("(\\d+)\\s*(%|percent)(?=[\\s.,!?]|$)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String number = m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement(number + " درصد"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Maps only Persian (Extended Arabic-Indic) digits to ASCII; Arabic-Indic digits and all other
     * characters pass through, and the map is rebuilt on every call.
     */
    public static String convertPersianNumbersToEnglishForUserName(String name){
        if (name == null || name.isEmpty()) {
            return name;
        }

        Map<Character, Character> numbers = new HashMap<>();
        numbers.put('۰', '0');
        numbers.put('۱', '1');
        numbers.put('۲', '2');
        numbers.put('۳', '3');
        numbers.put('۴', '4');
        numbers.put('۵', '5');
        numbers.put('۶', '6');
        numbers.put('۷', '7');
        numbers.put('۸', '8');
        numbers.put('۹', '9');

        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            sb.append(numbers.getOrDefault(c, c));
        }

        return sb.toString();
    }

    /**
     * Handles only Persian digits; Arabic-Indic ones are left for the NUMBER_MAP pass in
     * RepareString.
     */
    private static String convertPersianToEnglishNumbers(String text) {
        if (text == null) {
            return null;
        }

        char[] persianDigits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
        char[] englishDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            for (int j = 0; j < persianDigits.length; j++) {
                if (c == persianDigits[j]) {
                    sb.setCharAt(i, englishDigits[j]);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads the stream in 4096-byte chunks until it ends or the detector has decided. The stream
     * is consumed but not closed here, so the caller owns it and must reopen it to read the text.
     */
    public static String detectCharset(InputStream is) {
        try {
            byte[] buf = new byte[4096];
            UniversalDetector detector = new UniversalDetector();

            int nread;
            // The read happens before the isDone check, so one more chunk may be read after the
            // detector has finished.
            while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            String detectedCharset = detector.getDetectedCharset();
            detector.reset();

            // No detection result and any exception both fall back to "UTF-8", so callers always
            // get a charset name.
            if (detectedCharset == null || detectedCharset.trim().isEmpty()) {
                detectedCharset = "UTF-8";
            }
            Logger.d("Import", "Detected charset: " + detectedCharset);
            return detectedCharset;
        } catch (Exception e) {
            Logger.e("Import", "Charset detection failed: " + e.getMessage());
            return "UTF-8"; // fallback
        }
    }

    /**
     * Null or blank text is external. Only letters are counted; digits and punctuation are
     * ignored, so "123" is internal under rnPersian and rnContext but external under rnEnglish.
     */
    public static enum_TTS_LANGUAGE_STATE detectLanguage(String text)
    {
         if (text == null || text.trim().isEmpty()) return enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES;
        boolean hasNative = false;
        boolean hasExternal = false;
        boolean hasAnyLetter = false;
        for (int i = 0; i < text.length(); i++) {
            Boolean isNative = resolveLetterIsNative(text.charAt(i));
            if (isNative == null) {
                continue;
            }
            hasAnyLetter = true;
            if (isNative) {
                // In rnContext mode one native letter decides at once, so "hello سلام" is internal
                // without scanning further.
                if (gReadNumber == ReadNumber.rnContext) {
                    return  enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI;
                }
                hasNative = true;
            } else {
                hasExternal = true;
            }
        }
        // rnPersian sends any text containing an external letter to the external engine ("سلام
        // hello" is external), while rnEnglish sends any text containing a native letter to the
        // internal one.
        switch (gReadNumber) {
            case rnPersian:
                return (hasAnyLetter && hasExternal)
                        ? enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES
                        : enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI;
            case rnEnglish:
                return hasNative ? enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI : enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES;
            case rnContext:
            default:
                return (hasAnyLetter && !hasNative)
                        ? enum_TTS_LANGUAGE_STATE.EXTERNAL_TTS_OTHER_LANGUAGES
                        : enum_TTS_LANGUAGE_STATE.INTERNAL_TTS_PERSIAN_ARABIC_TAJIK_TURKI;
        }
    }

    /**
     * The first digit or letter decides; a digit is resolved through its surrounding letters and
     * the read mode, and text with neither is treated as native.
     */
    private static boolean determineSegmentStartIsNative(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                return resolveDigitIsNative(lookAroundIsNative(text, i));
            }
            Boolean isNative = resolveLetterIsNative(c);
            if (isNative != null) {
                return isNative;
            }
        }
        return true;
    }

    /**
     * Returns the index just after the best break, searching backwards so the break nearest the
     * cap wins within each kind. For a 200-character text with cap 200 the window is 120..199;
     * with a '.' at 150 and a ',' at 190 it returns 151, because sentence ends are tried before
     * commas.
     */
    private static int findBestSplitPosition(String text, int maxLength) {
        if (text == null || text.isEmpty() || maxLength <= 0) {
            return -1;
        }
        // The window reaches 80 characters before and 60 after the cap, clipped to the text.
        int minPos = Math.max(0, maxLength - 80);
        int maxPos = Math.min(text.length() - 1, maxLength + 60);

        for (int p = maxPos; p >= minPos; --p) {
            char c = text.charAt(p);
            if (c == '.' || c == '!' || c == '؟' || c == '?' || c == ';' || c == '؛' || c == '\n') {
                return p + 1;
            }
        }
        for (int p = maxPos; p >= minPos; --p) {
            char c = text.charAt(p);
            if (c == ',' || c == '،' || c == ')' || c == ']' || c == '}') {
                return p + 1;
            }
        }
        for (int p = maxPos; p >= minPos; --p) {
            if (text.charAt(p) == ' ') {
                return p + 1;
            }
        }
        // Last resort among breaks: any non-letter except quotes, e.g. a digit or a dash.
        for (int p = maxPos; p >= minPos; --p) {
            char c = text.charAt(p);
            if (!Character.isLetter(c) && c != '\'' && c != '"') {
                return p + 1;
            }
        }
        // Only a text longer than the cap gets a hard cut at the cap; otherwise -1 tells the
        // caller no break was found.
        if (maxLength < text.length()) {
            return maxLength;
        }
        return -1;
    }

    /**
     * Moves a non-empty buffer into the output without trimming and clears it for reuse.
     */
    private static void flushSegment(StringBuilder buffer, List<String> output) {
        if (buffer.length() > 0) {
            output.add(buffer.toString());
            buffer.setLength(0);
        }
    }

    /**
     * With reverse the groups are taken from the left, otherwise from the right, so "12345" in
     * threes gives "123 45" or "12 345".
     */
    private static String formatByGroups(String digits, int groupSize, boolean reverse) {
        if (reverse) {
            StringBuilder inputParts = new StringBuilder();
            int i = 0;
            while (i < digits.length()) {
                if (i > 0) inputParts.append(" ");
                inputParts.append(digits, i, Math.min(i + groupSize, digits.length()));
                i += groupSize;
            }
            return inputParts.toString();
        } else {
            List<String> parts = new ArrayList<>();
            int i = digits.length();
            while (i > 0) {
                int start = Math.max(0, i - groupSize);
                parts.add(digits.substring(start, i));
                i -= groupSize;
            }
            Collections.reverse(parts);
            return String.join(" ", parts);
        }
    }

    /**
     * Each digit run, with a leading '+' if present, is replaced by its spaced form from
     * formatSingleNumber; text between numbers is kept.
     */
    public static String formatNumbersForTTS(String text) {


        if (text == null || text.isEmpty()) {
            return text;
        }

        // Regex to find numbers with optional leading '+'
        String regex = "(\\+?\\d+)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String match = m.group(1);
            String formatted = formatSingleNumber(match);
            m.appendReplacement(sb, Matcher.quoteReplacement(formatted));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Picks a layout by length and prefix; runs of seven digits or fewer without '+' are returned
     * as given.
     */
    private static String formatSingleNumber(String numberStr) {
        String digits = numberStr.replace("+", "");
        boolean hasPlus = numberStr.startsWith("+");

        // Sixteen bare digits are read in pairs from the left, e.g. "1234567812345678" gives "12
        // 34 56 78 12 34 56 78".
        if (!hasPlus && digits.length() == 16) {
            return formatByGroups(digits, 2, true);
        }

        // Eleven digits starting with 09 are split 4-3-2-2: "09121234567" gives "0912 123 45 67".
        if (!hasPlus && digits.length() == 11 && digits.startsWith("09")) {
            String part1 = digits.substring(0, 4);
            String part2 = digits.substring(4, 7);
            String part3 = digits.substring(7, 9);
            String part4 = digits.substring(9, 11);
            return part1 + " " + part2 + " " + part3 + " " + part4;
        }

        if (hasPlus) {
            // Only the 12-digit form leaves the ten digits the next check needs: "+989121234567"
            // gives "+98 912 123 45 67", and "+982112345678" gives "+98 21 12 34 56 78".
            if (digits.startsWith("98") && (digits.length() == 12 || digits.length() == 11)) {
                String mobileDigits = digits.substring(2);
                if (mobileDigits.length() == 10) {
                    if (mobileDigits.startsWith("9")) {
                        StringBuilder formatted = new StringBuilder("+98 ");
                        formatted.append(mobileDigits.substring(0, 3)).append(" ");
                        formatted.append(mobileDigits.substring(3, 6)).append(" ");
                        formatted.append(mobileDigits.substring(6, 8)).append(" ");
                        formatted.append(mobileDigits.substring(8, 10));
                        return formatted.toString();
                    } else {
                        String formatted = formatByGroups(mobileDigits, 2, true);
                        return "+98 " + formatted;
                    }
                }
            }

            // The leading group is the digit count minus 8, kept between 1 and 3: "+4915112345678"
            // (13 digits) gives "+491 51 12 34 56 78", and "+5" stays "+5".
            int keyCountryLen = Math.max(1, Math.min(3, digits.length() - 8));
            keyCountryLen = Math.min(keyCountryLen, digits.length());
            String firstPart = digits.substring(0, keyCountryLen);
            String remaining = digits.substring(keyCountryLen);

            if (remaining.isEmpty()) {
                return "+" + digits;
            } else {
                String rems = formatTwoByTwoWithOddFirst(remaining);
                return "+" + firstPart + " " + rems;
            }
        } else if (digits.length() > 7) {
            // "12345678" gives "12 34 56 78"; "123456789" gives "123 45 67 89".
            return formatTwoByTwoWithOddFirst(digits);
        }

        return numberStr;
    }

    /**
     * An odd count starts with a group of three, or with the whole string when it is a single
     * digit, and continues in pairs; an even count is all pairs.
     */
    private static String formatTwoByTwoWithOddFirst(String digits) {
        int len = digits.length();
        StringBuilder sb = new StringBuilder();
        if (len % 2 == 1) {
            int firstLen = (len >= 3) ? 3 : len;
            sb.append(digits.substring(0, firstLen));
            int start = firstLen;
            while (start < len) {
                sb.append(" ");
                int end = Math.min(start + 2, len);
                sb.append(digits.substring(start, end));
                start = end;
            }
        } else {
            int start = 0;
            while (start < len) {
                if (start > 0) sb.append(" ");
                int end = Math.min(start + 2, len);
                sb.append(digits.substring(start, end));
                start = end;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first character of s that appears in the list, or 0 when none does.
     */
    private static char getFirstPunctuation(String s) {
        String punctuation = ".,:;!?،؛؟(){}[]\"'«»*+-/\\=_~`@#$%^&|";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (punctuation.indexOf(c) != -1) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Covers U+0660–U+0669 only; Persian digits are tested by isPersianDigit.
     */
    private static boolean isArabicDigit(char c) {
        return c >= '\u0660' && c <= '\u0669';
    }

    private static boolean isAsciiLatinLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Null or empty strings pass; otherwise every code point must satisfy LanguagePredicate.
     */
    public static boolean isEnglishTextWithPunctAndEmoji(String s) {
        return s == null || s.isEmpty() || s.codePoints().allMatch(new LanguagePredicate());
    }

    /**
     * Everything up to 0xFF, Latin-1 included, passes without further checks.
     */
    private static boolean isEnglishTextCodePoint(int codePoint) {
        if (codePoint <= 0xFF) {
            return true;
        }

        int type = Character.getType(codePoint);
        return type == 28
                || type == 19
                || codePoint == 0x200D
                || codePoint == 0xFE0F;
    }

    private static boolean isCyrillicLetter(char c) {
        // Base Cyrillic block
        return (c >= '\u0400' && c <= '\u04FF');
    }

    /**
     * Letters of the Arabic block, the Arabic Supplement and both presentation-form ranges count
     * as native.
     */
    private static boolean isPersianArabicLetter(char c) {
        // Base Arabic/Persian block
        return (c >= '\u0600' && c <= '\u06FF')
                // Presentation Forms A (common Persian ligatures)
                || (c >= '\uFB50' && c <= '\uFDFF')
                // Arabic Supplement (extra Persian/Urdu/Kashmiri letters)
                || (c >= '\u0750' && c <= '\u077F');

    }

    private static boolean isPersianDigit(char c) {
        return (c >= '\u06F0' && c <= '\u06F9');
    }

    private static boolean isTurkicSpecialLatin(char c) {
        return TURKIC_SPECIFIC_LATIN_CHARS.indexOf(c) >= 0;
    }

    /**
     * Allows common whitespace, ASCII letters and digits, the Arabic and Cyrillic blocks, Arabic
     * presentation forms and the listed punctuation; anything else, such as '<', '>' or an emoji
     * half, is rejected.
     */
    private static boolean isValidChar(char c) {
        if (c == ' ' || c == '\n' || c == '\t' || c == '\r') return true;
        if (c >= '0' && c <= '9') return true;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return true;
        if ((c >= '\u0600' && c <= '\u06FF') ||      // Arabic
                (c >= '\uFB50' && c <= '\uFDFF') ||      // Arabic Presentation Forms
                (c >= '\u0400' && c <= '\u04FF')) {      // Cyrillic (Russian)
            return true;
        }
        if ((c >= '\u0660' && c <= '\u0669') ||      // Arabic-Indic digits
                (c >= '\u06F0' && c <= '\u06F9')) {      // Persian digits
            return true;
        }
        if ((c >= '\u064B' && c <= '\u065F') ||
                c == '\u0670' ||
                (c >= '\u06D6' && c <= '\u06ED')) {
            return true;
        }
        switch (c) {
            case ':':
            case ';':
            case '=':
            case '(':
            case ')':
            case '$':
            case '@':
            case '#':
            case '%':
            case '&':
            case '/':
            case '+':
            case '-':
            case '*':
            case '.':
            case ',':
            case '،':
            case '؟':
            case '؛':
            case '?':
            case '!':
            case '"':
            case '\'':
            case '«':
            case '»':
            case '_':
            case '~':
            case '\\':
            case '|':
            case '{':
            case '}':
            case '[':
            case ']':
            case '^':
            case '٪':
            case '٫':
            case '٬':
            case '٭':
                return true;
        }
        return false;
    }

    /**
     * A digit is external only when the nearest letter before it and the nearest letter after it
     * are both external: "abc 12 def" gives false, while "12 abc" gives true because nothing
     * precedes it.
     */
    private static boolean lookAroundIsNative(String text, int index) {
        return checkPreviousRealLanguage(text, index) || checkNextRealLanguage(text, index);
    }

    /**
     * Null and empty pass through; the comma step does the work.
     */
    public static String normalizeNumbers(String text) {
        if (text == null || text.isEmpty()) return text;

        return replaceSpacesBetweenNumbersWithComma(removeCommasFromNumbers(text));
    }

    /**
     * Null or empty gives "", not null. Arabic letter variants become their Persian forms and
     * Arabic-Indic digits become ASCII, but Persian digits are left as they are.
     */
    public static String normalizeText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String normalized = text.replace('\u0649', '\u06CC') // Alef Maksura to Persian Ya
                .replace('\u064A', '\u06CC') // Arabic Ya to Persian Ya
                .replace('\u0670', '\u06CC') // Superscript Alef to Persian Ya
                .replace('\u0643', '\u06A9') // Arabic Kaf to Persian Kaf
                .replace('\u0671', '\u0627') // Alef Wasla to standard Alef
                .replace('\u0672', '\u0627') // Alef with wavy Hamza above to standard Alef
                .replace('\u0673', '\u0627') // Alef with wavy Hamza below to standard Alef
                .replace('\u0660', '0')
                .replace('\u0661', '1')
                .replace('\u0662', '2')
                .replace('\u0663', '3')
                .replace('\u0664', '4')
                .replace('\u0665', '5')
                .replace('\u0666', '6')
                .replace('\u0667', '7')
                .replace('\u0668', '8')
                .replace('\u0669', '9');

        return normalized;
    }

    /**
     * One pass cannot join overlapping groups: "1,234,567" first gives "1234,567", because the
     * match consumed "234", so the method calls itself until no digit-comma-digit remains.
     */
    public static String removeCommasFromNumbers(String text) {
        if (text == null || text.isEmpty()) return text;

        Pattern p = Pattern.compile("(\\d+)[,،](\\d+)");
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2)));
        }
        m.appendTail(sb);

        // The recursion depth grows with the number of separators left after each pass.
        if (sb.toString().matches("(?s).*\\d[,،]\\d.*")) {
            return removeCommasFromNumbers(sb.toString());
        }
        return sb.toString();
    }

    public static String replaceSpacesBetweenNumbersWithComma(String text) {
        return text;
    }

    /**
     * The default is used only in rnContext mode; a null default counts as native.
     */
    private static boolean resolveDigitIsNative(Boolean defaultNative) {
        switch (gReadNumber) {
            case rnPersian:
                return true;
            case rnEnglish:
                return false;
            case rnContext:
            default:
                return defaultNative != null ? defaultNative : true;
        }
    }

    /**
     * Returns null for non-letters, so callers can skip them, true for native letters and false
     * for any other letter, including ASCII Latin, Greek or CJK.
     */
    private static Boolean resolveLetterIsNative(char c) {
        if (!Character.isLetter(c)) {
            return null;
        }
        return isPersianArabicLetter(c) || isCyrillicLetter(c) || isTurkicSpecialLatin(c);
    }

    /**
     * Invalid characters become spaces, so neighbouring words stay apart: "a😀b" gives "a b", while
     * sanitizeTextStrict gives "ab".
     */
    public static String sanitizeText(String text) {
        if (text == null || text.isEmpty()) return "";

        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isValidChar(c)) {
                sb.append(c);
            } else {
                sb.append(' ');
            }
        }

        // Whitespace runs collapse to one space and the ends are trimmed.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Styled math letters are mapped before the regex, since their surrogate halves would
     * otherwise be removed.
     */
    private static String sanitizeTextForTTS(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String converted = convertMathematicalAlphanumericToAscii(text);
        // Control and other category-C characters, newlines and tabs among them, become spaces.
        converted = converted.replaceAll("[\\p{Cntrl}\\p{C}]+", " ");
        return converted.replaceAll("\\s+", " ").trim();
    }

    /**
     * Same allowed set as sanitizeText, but invalid characters are dropped instead of spaced, so
     * words around them can merge.
     */
    public static String sanitizeTextStrict(String text) {
        if (text == null || text.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isValidChar(c)) {
                sb.append(c);
            }
        }

        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Walks the text char by char, holding the current run's language in currentIsNative, which
     * stays null until the first letter or digit. Neutral characters join whatever run is open.
     */
    public static List<String> splitByLanguage(String text) {
        Logger.d("splitByLanguage", text);

        List<String> segments = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return segments;
        }

        StringBuilder current = new StringBuilder();
        Boolean currentIsNative = null;

        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);

            Boolean isNative;
            // Inside an open run a digit takes that run's language in rnContext; only before the
            // first decisive character does it look at neighbouring letters. Under rnPersian "call
            // 123" splits into "call " and "123".
            if (Character.isDigit(ch)) {
                isNative = resolveDigitIsNative(currentIsNative != null ? currentIsNative : lookAroundIsNative(text, index));
            } else {
                isNative = resolveLetterIsNative(ch);
            }

            boolean shouldSplit = false;
            // A decisive character that matches the current language, or a neutral one, never
            // causes a split.
            if (isNative != null) {
                if (currentIsNative == null) {
                    currentIsNative = isNative;
                } else if (!currentIsNative.equals(isNative)) {
                    // language changed — flush the current segment
                    shouldSplit = true;
                }
            }

            if (shouldSplit) {
                flushSegment(current, segments);
                currentIsNative = isNative;
            }

            current.append(ch);

            // An undecided run uses the larger external cap. The check is ">=", so a buffer that
            // already exceeds its cap after a reset is still cut.
            int maxLen = (currentIsNative != null && currentIsNative) ? MAX_NATIVE_LEN : MAX_EXTERNAL_LEN;
            if (current.length() >= maxLen) {
                String segmentText = current.toString();
                int splitPos = findBestSplitPosition(segmentText, maxLen);

                String segmentPart;
                String remaining;

                // A break at the very end, or none at all, falls back to a cut at the cap; for a
                // buffer that has just reached the cap this takes the whole buffer and leaves
                // nothing remaining.
                if (splitPos > 0 && splitPos < current.length()) {
                    segmentPart = current.substring(0, splitPos).trim();
                    remaining = current.substring(splitPos).trim();
                } else {
                    int splitPoint = Math.min(maxLen, current.length());
                    segmentPart = current.substring(0, splitPoint).trim();
                    remaining = current.substring(splitPoint).trim();
                }

                if (!segmentPart.isEmpty()) {
                    segments.add(segmentPart);
                }

                // Both parts are trimmed, so whitespace at the cut is lost, unlike runs flushed on
                // a language change.
                current.setLength(0);

                if (!remaining.isEmpty()) {
                    current.append(remaining);
                    // The leftover text decides its own language again, since its first decisive
                    // character may differ from the run it came from.
                    currentIsNative = determineSegmentStartIsNative(remaining);
                } else {
                    currentIsNative = null;
                }
            }
        }

        // The final run is trimmed and dropped if blank, so an input of only spaces never reaches
        // here and gives an empty list.
        if (current.length() > 0) {
            String last = current.toString().trim();
            if (!last.isEmpty()) {
                segments.add(last);
            }
        }

        return segments;
    }
}
