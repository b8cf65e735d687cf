/*
 * Turns recognizer result JSON into plain text and builds the phrase grammar for the recognizer.
 * extractText tries a partial value, then text, then the first alternative, then a top-level
 * result array. Malformed JSON falls to regex matching and then to plain index scanning.
 * loadGrammar flattens a bundled JSON asset, appends command, keyword and accessibility phrases as
 * comma-joined fragments, and wraps the whole in one pair of square brackets.
 */
package com.quadatix.rasascreenreader.assistant;

import android.content.Context;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.accessibility.VoiceNavigationAccessibilityService;
import com.quadatix.rasascreenreader.appsLauncher.CommandExpander;
import com.quadatix.rasascreenreader.dialogs.KeywordDialogFragment;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a log tag, with no instance state.
 */
public class VoskHelper {
    private static final String TAG = VoskHelper.class.getSimpleName();

    /**
     * کلمات آرایهٔ result را با فاصله به هم می‌چسباند.
     */
    private static String assembleTextFromResult(JSONArray result) throws JSONException {
        // A null or empty array gives "", which callers read as "nothing here" before moving on to
        // the next source.
        if (result == null || result.length() == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.length(); i++) {
            JSONObject wordObj = result.getJSONObject(i);
            if (wordObj.has("word")) {
                String word = wordObj.getString("word").trim();
                if (!word.isEmpty()) {
                    // A space is added only between kept words, so words "a", " " and "b" assemble
                    // to "a b".
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(word);
                }
            }
        }
        return sb.toString();
    }

    /**
     * استخراج متن از خروجی JSON موتور Vosk
     */
    public static String extractText(String jsonResult) {
        // Null or empty input returns "" without parsing or falling back.
        if (jsonResult == null || jsonResult.isEmpty()) {
            Logger.v(TAG, "extractText: empty JSON");
            return "";
        }

        // Only payloads with content are logged, and only their first 200 characters. "{}" and an
        // empty text result log nothing.
        if (!jsonResult.trim().equals("{}") && !jsonResult.trim().equals("{\"text\":\"\"}")) {
            Logger.d(TAG, "extractText raw: " + jsonResult.substring(0, Math.min(jsonResult.length(), 200)));
        }

        try {
            JSONObject json = new JSONObject(jsonResult);

            // حالت 0: "partial" (نتیجه میانی زنده، مثل onPartialResult)
            if (json.has("partial")) {
                // A non-blank partial wins over text when both keys exist. A blank partial falls
                // through to the next case.
                String partial = json.getString("partial").trim();
                if (!partial.isEmpty()) {
                    Logger.v("VoskDetect", "Extracted from partial: " + partial);
                    return partial;
                }
            }

            // حالت 1: "text" مستقیم (onResult ساده)
            if (json.has("text")) {
                String text = json.getString("text").trim();
                if (!text.isEmpty()) {
                    Logger.v("VoskDetect", "Extracted from text: " + text);
                    return text;
                }
            }

            // حالت 2: "alternatives" (آرایه از نتایج جایگزین، فقط اولین عضو بررسی می‌شود)
            if (json.has("alternatives")) {
                // If alternatives is not an array, getJSONArray throws JSONException, which sends
                // the whole payload to the regex fallback instead of the later result case.
                JSONArray alternatives = json.getJSONArray("alternatives");
                if (alternatives.length() > 0) {
                    JSONObject best = alternatives.getJSONObject(0);
                    if (best.has("text")) {
                        String altText = best.getString("text").trim();
                        if (!altText.isEmpty()) {
                            Logger.v("VoskDetect", "Extracted from alternatives.text: " + altText);
                            return altText;
                        }
                    }
                    // When the first alternative's text is blank, its word array is tried. Later
                    // alternatives are never examined.
                    if (best.has("result")) {
                        JSONArray result = best.getJSONArray("result");
                        String assembled = assembleTextFromResult(result);
                        if (!assembled.isEmpty()) {
                            Logger.v("VoskDetect", "Assembled from result: " + assembled);
                            return assembled;
                        }
                    }
                }
            }

            // حالت 3: "result" سطح بالا
            if (json.has("result")) {
                JSONArray result = json.getJSONArray("result");
                String assembled = assembleTextFromResult(result);
                if (!assembled.isEmpty()) {
                    Logger.v("VoskDetect", "Extracted from result: " + assembled);
                    return assembled;
                }
            }

            // Well-formed JSON with no usable text returns "" here and never reaches the fallback.
            Logger.v("VoskDetect", "No text found in JSON: " + json);
            return "";

        } catch (JSONException e) {
            // Only a parse error reaches the string-based fallback. Any other exception returns
            // "".
            Logger.e("VoskDetect", "JSON parsing error, trying fallback", e);
            return extractTextFallback(jsonResult);
        } catch (Exception e) {
            Logger.e("VoskDetect", "Unexpected error in extractText", e);
            return "";
        }
    }

    private static String extractTextFallback(String jsonText) {
        // Inputs under 10 characters are rejected. The shortest input any pattern matches,
        // {"text":"a"}, is 12.
        if (jsonText == null || jsonText.length() < 10) return "";

        // The order here is text, partial, word, which differs from extractText. Each capture
        // stops at the first following quote, whether or not it is escaped.
        String[] patterns = {
                "\"text\"\\s*:\\s*\"([^\"]+)\"",
                "\"partial\"\\s*:\\s*\"([^\"]+)\"",
                "\"word\"\\s*:\\s*\"([^\"]+)\""
        };

        for (String pattern : patterns) {
            try {
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(jsonText);
                // Only the first match of each pattern is used. A whitespace-only capture trims to
                // empty and moves on to the next pattern.
                if (m.find()) {
                    String result = m.group(1).trim();
                    if (!result.isEmpty()) {
                        Logger.v(TAG, "Fallback extracted: " + result);
                        return result;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // آخرین تلاش: parsing دستی (برای پایداری)
        return extractTextLegacy(jsonText);
    }

    private static String extractTextLegacy(String jsonText) {
        try {
            // Takes the text between the first two quotes after the colon that follows "text".
            // Unlike the regexes, it returns an empty value, so {"text":"","partial":"x"} yields
            // "" without looking at partial.
            int textIndex = jsonText.indexOf("\"text\"");
            if (textIndex != -1) {
                int colonIndex = jsonText.indexOf(':', textIndex);
                if (colonIndex != -1) {
                    int firstQuote = jsonText.indexOf('"', colonIndex);
                    if (firstQuote != -1) {
                        int secondQuote = jsonText.indexOf('"', firstQuote + 1);
                        if (secondQuote != -1) {
                            return jsonText.substring(firstQuote + 1, secondQuote).trim();
                        }
                    }
                }
            }
            // تلاش برای partial:
            int pIndex = jsonText.indexOf("\"partial\"");
            // partial is scanned only when the text key is absent or its quote pair is incomplete.
            if (pIndex != -1) {
                int colonIndex = jsonText.indexOf(':', pIndex);
                if (colonIndex != -1) {
                    int firstQuote = jsonText.indexOf('"', colonIndex);
                    if (firstQuote != -1) {
                        int secondQuote = jsonText.indexOf('"', firstQuote + 1);
                        if (secondQuote != -1) {
                            return jsonText.substring(firstQuote + 1, secondQuote).trim();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Legacy extraction failed", e);
        }
        return "";
    }


    // ------------------------- Grammar Loader ----------------------
    public static String loadGrammar(Context context) {
        try {
            // Any failure from here on returns the fixed fallback list below. A null from any of
            // the three extra sources fails the same way at its isEmpty check.
            InputStream is = context.getAssets().open("files/grammar_rasa.json");
            // The whole asset is taken by a single read into a buffer sized from available().
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String grammar = new String(buffer, StandardCharsets.UTF_8).trim();
            // trim does not remove U+FEFF, so a leading byte-order mark is dropped here. An empty
            // asset makes charAt(0) throw, which yields the fallback.
            if (grammar.charAt(0) == '\uFEFF') grammar = grammar.substring(1);

            // Removing every brace, bracket and line break flattens the asset to comma-joined
            // quoted phrases, so ["a","b"] becomes "a","b", ready for appending.
            grammar = grammar.replace("{", "").replace("}", "")
                    .replace("[", "").replace("]", "")
                    .replace("\r", "").replace("\n", "");

            //  افزودن دستورات CommandExpander:
            String additionalGrammar = CommandExpander.getExpandedCommands(PublicVals.getContext());
            // Each source is appended after a comma only when it is non-empty, so an empty source
            // adds no separator.
            if (!additionalGrammar.isEmpty()) {
                grammar = grammar + "," + additionalGrammar;
            }

            // ⭐⭐ بارگذاری کلمات سفارشی:
            String customKeywords = KeywordDialogFragment.getKeywords(PublicVals.getContext());
            if (!customKeywords.isEmpty()) {
                grammar = grammar + "," + customKeywords;
            }

            //  دستورات صوتی سرویس دسترسی‌پذیری
            String accessibilityGrammar = VoiceNavigationAccessibilityService.getAllVoiceCommandsSTR();
            if (!accessibilityGrammar.isEmpty()) {
                grammar += "," + accessibilityGrammar;
            }

            // Each replace makes one left-to-right pass and is not repeated, so three commas in a
            // row become two.
            grammar = grammar.replace("  ", " ")
                    .replace(",,", ",")
                    .replace(", ,", ",");

            // One outer pair of brackets restores the array shape around all the joined phrases.
            grammar = "[" + grammar + "]";

            return grammar;
        } catch (Exception e) {
            // A fixed list of six phrases, used whenever reading or assembling the grammar fails.
            return "[\"رسا\",\"هی رسا\",\"هیرسا\",\"چراغ قوه روشن کن\",\"ساعت چنده\",\"موزیک پخش کن\"]";
        }
    }

}
