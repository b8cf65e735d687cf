/*
 * Corrects words in recognized text against a word set by nearest edit distance, and exposes that
 * set as JSON. correctSentence splits on spaces and hands each word to correctWord. correctWord
 * checks it against gVOCABULARY(), a set rebuilt from gVOCABULARYOther on each call, using
 * levenshteinDistance for a case-insensitive distance. The apps set is kept apart: getApps returns
 * it and correction never uses it.
 */
package com.quadatix.rasascreenreader.assistant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class VOCABULARY
{

    // This set contains all words recognized by the Rasa assistant
    private static final Set<String> gVOCABULARYOther = new HashSet<>(
            Collections.emptyList()
    );

    /**
     * Returned by reference from getApps; nothing in this class adds to it.
     */
    private static final Set<String> gVOCABULARYAPPS = new HashSet<>();
    /**
     * Scratch set that gVOCABULARY() clears and refills on every call.
     */
    private static final Set<String> gVOCABULARY_ALL = new HashSet<>();

    /**
     *
     * Correct Sentence
     *
     */
    public static String correctSentence(String g_sentence) {
        // A null or empty sentence yields "".
        if (g_sentence == null || g_sentence.isEmpty()) return "";

        // Splits on single spaces after trimming, so a run of spaces gives empty tokens that
        // correctWord returns unchanged; "a  b" is rebuilt as "a  b".
        String[] words = g_sentence.trim().split(" ");
        StringBuilder correctedSentence = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String correctedWord = correctWord(words[i]);
            correctedSentence.append(correctedWord);
            if (i < words.length - 1) {
                correctedSentence.append(" ");
            }
        }

        return correctedSentence.toString();

    }

    private static String correctWord(String g_word) {
        // An exact, case-sensitive member is kept as is. Otherwise the closest entry by
        // case-insensitive distance wins, and a tie goes to the first entry in HashSet iteration
        // order.
        if (g_word.isEmpty() || gVOCABULARY().contains(g_word)) return g_word;

        int minDistance = Integer.MAX_VALUE;
        String bestMatch = g_word;

        // An empty vocabulary leaves minDistance at Integer.MAX_VALUE, so the word comes back
        // unchanged. At most 2 edits are accepted; for example, "helo" becomes "hello" at distance
        // 1.
        for (String entry : gVOCABULARY()) {
            int distance = levenshteinDistance(g_word, entry);
            if (distance < minDistance) {
                minDistance = distance;
                bestMatch = entry;
            }
        }

        // Return the best match only if the distance is small
        return (minDistance <= 2) ? bestMatch : g_word;
    }

    private static Set<String> gVOCABULARY()
    {
        gVOCABULARY_ALL.clear();

        gVOCABULARY_ALL.addAll( gVOCABULARYOther );

        return gVOCABULARY_ALL;
    }

    public static Set<String> getApps()
    {
        return gVOCABULARYAPPS;
    }

    /**
     * Serialises the current vocabulary as a JSON array string in HashSet order, giving "[]" when
     * it is empty.
     */
    public static String getVOCABULARY()
    {
        JSONArray arr = new JSONArray();

        Set<String> lVOCABULARY = gVOCABULARY();

        // Put all vocabularies into the array
        for ( String word : lVOCABULARY)
        {
            arr.put(word);
        }

        return arr.toString();
    }

    /**
     * Single-row dynamic programme: after row i, costs[j] holds the distance between the first i
     * letters of word 1 and the first j letters of word 2. For example, "cat" against "cut" gives
     * 1.
     */
    private static int levenshteinDistance(String g_word_1, String g_word_2)
    {
            g_word_1 = g_word_1.toLowerCase();
            g_word_2 = g_word_2.toLowerCase();


            //costs = Levenshtein distances
            int [] costs = new int[g_word_2.length() + 1];

            for (int j = 0; j < costs.length; j++) {
                costs[j] = j;
            }

            for (int i = 1; i <= g_word_1.length(); i++)
            {
                // j == 0; nw = lev(i - 1, j)
                costs[0]    = i;
                int nw      = (i - 1);

                for (int j = 1; j <= g_word_2.length(); j++)
                {
                    // Takes the minimum of an insertion or deletion (1 plus the cell above or to
                    // the left) and a substitution (the diagonal nw, plus 1 on a mismatch). nw is
                    // saved before costs[j] is overwritten because it is the next column's
                    // diagonal.
                    int cj  = Math.min(1 + Math.min(costs[j], costs[j - 1]), g_word_1.charAt(i - 1) == g_word_2.charAt(j - 1) ? nw : nw + 1);
                    nw      = costs[j];
                    costs[j]= cj;
                }
            }

            return costs[g_word_2.length()];

    }
}
