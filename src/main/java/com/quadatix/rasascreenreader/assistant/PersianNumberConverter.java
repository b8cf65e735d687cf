/*
 * Rewrites runs of Persian number words in a sentence as digits and leaves all other words as they
 * are. replaceSpokenNumbers normalizes the text and collects consecutive number words, with "و"
 * joining them, into a buffer. It hands each run to convertWordsToNumber, which sums unit words
 * and multiplies them by scale words. The two static maps, filled once in the static block, are
 * the whole vocabulary.
 */
package com.quadatix.rasascreenreader.assistant;

import java.util.HashMap;
import java.util.Map;

public class PersianNumberConverter {

    /**
     * Values from 0 to 900 that add into the current group; hundreds have their own keys, so
     * "سیصد" is 300 directly.
     */
    private static final Map<String, Long> numberMap = new HashMap<>();
    /**
     * Multipliers; each one closes the group built so far.
     */
    private static final Map<String, Long> scaleMap = new HashMap<>();

    static {
        numberMap.put("صفر", 0L);
        numberMap.put("یک", 1L);
        numberMap.put("دو", 2L);
        numberMap.put("سه", 3L);
        numberMap.put("چهار", 4L);
        numberMap.put("پنج", 5L);
        numberMap.put("شش", 6L);
        numberMap.put("هفت", 7L);
        numberMap.put("هشت", 8L);
        numberMap.put("نه", 9L);
        numberMap.put("ده", 10L);
        numberMap.put("یازده", 11L);
        numberMap.put("دوازده", 12L);
        numberMap.put("سیزده", 13L);
        numberMap.put("چهارده", 14L);
        numberMap.put("پانزده", 15L);
        numberMap.put("شانزده", 16L);
        numberMap.put("هفده", 17L);
        numberMap.put("هجده", 18L);
        numberMap.put("نوزده", 19L);
        numberMap.put("بیست", 20L);
        numberMap.put("سی", 30L);
        numberMap.put("چهل", 40L);
        numberMap.put("پنجاه", 50L);
        numberMap.put("شصت", 60L);
        numberMap.put("هفتاد", 70L);
        numberMap.put("هشتاد", 80L);
        numberMap.put("نود", 90L);
        numberMap.put("صد", 100L);
        numberMap.put("دویست", 200L);
        numberMap.put("سیصد", 300L);
        numberMap.put("چهارصد", 400L);
        numberMap.put("پانصد", 500L);
        numberMap.put("ششصد", 600L);
        numberMap.put("هفتصد", 700L);
        numberMap.put("هشتصد", 800L);
        numberMap.put("نهصد", 900L);

        scaleMap.put("هزار", 1000L);
        scaleMap.put("میلیون", 1000000L);
        scaleMap.put("میلیارد", 1000000000L);
    }

    /**
     * Returns null on any word found in neither map; "و" and empty words are skipped. Example:
     * "سیصد و بیست و پنج" adds 300, 20 and 5 into current and returns 325.
     */
    private static Long convertWordsToNumber(String text) {
        String[] words = text.split(" ");
        long result = 0;
        long current = 0;
        long lastScale = 1;

        for (String word : words) {
            if (word.equals("و") || word.isEmpty()) continue;

            if (numberMap.containsKey(word)) {
                current += numberMap.get(word);
            } else if (scaleMap.containsKey(word)) {
                long scale = scaleMap.get(word);
                // A scale word with no value before it counts as one, so "میلیون" alone gives
                // 1,000,000.
                if (current == 0) current = 1;
                current *= scale;

                // Each scaled amount moves to result. "دو میلیون سیصد هزار" puts 2,000,000 in
                // result, then adds 300 × 1000, giving 2,300,000 on return.
                result += current;
                current = 0;
                lastScale = scale;
            } else {
                return null;
            }
        }

        // Units after the last scale word are still in current, e.g. "هزار و پنج" returns 1000 + 5
        // = 1005.
        return result + current;
    }

    /**
     * Maps Arabic letter forms to their Persian forms and turns joiners and hyphens into spaces,
     * so that words match the map keys and compound forms split into separate words.
     */
    private static String normalize(String text) {
        return text.replace("  ", " ")
                // Arabic yeh to Persian yeh
                .replace("\u064a", "\u06cc")
                // Arabic kaf to Persian keheh
                .replace("\u0643", "\u06a9")
                // heh with yeh above to plain heh
                .replace("\u06c0", "\u0647")

                // zero-width non-joiner
                .replace("\u200c", " ")

                .replace("-", " ")

                .trim();
    }

    /**
     * A word goes into the buffer if it is a number word, a scale word, or "و" once a run is open.
     * Any other word first flushes the buffer as a number and is then copied. Example: "من دو هزار
     * و سی کتاب" becomes "من 2030 کتاب". A "و" that ends a run is consumed with it, so "دو و کتاب"
     * gives "2 کتاب".
     */
    public static String replaceSpokenNumbers(String text) {
        text = normalize(text);
        String[] words = text.split(" ");
        StringBuilder output = new StringBuilder();
        StringBuilder numberBuffer = new StringBuilder();

        for (String word : words) {
            if (numberMap.containsKey(word) || scaleMap.containsKey(word)
                    || (word.equals("و") && !numberBuffer.isEmpty())) {
                numberBuffer.append(word).append(" ");
            } else {
                if (!numberBuffer.isEmpty()) {
                    Long value = convertWordsToNumber(numberBuffer.toString().trim());
                    if (value != null) {
                        output.append(value).append(" ");
                    } else {
                        output.append(numberBuffer);
                        output.append(" ");
                    }
                    numberBuffer.setLength(0);
                }
                output.append(word).append(" ");
            }
        }

        // Flushes a run that reaches the end of the text, since the loop flushes only when a
        // non-number word follows.
        if (!numberBuffer.isEmpty()) {
            Long value = convertWordsToNumber(numberBuffer.toString().trim());
            if (value != null) {
                output.append(value).append(" ");
            } else {
                output.append(numberBuffer);
                output.append(" ");
            }
        }

        // Each piece was appended with a trailing space, and trim drops the final one.
        return output.toString().trim();
    }

}
