package com.quadatix.rasascreenreader.untils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordTranslator {
    /**
     * Keys are always stored lowercased, and lookups lowercase the word too, so case never
     * matters. The map is shared by every caller in the process.
     */
    private static final Map<String, String> translations = new HashMap<>();

    // کلمات پیش‌فرض ضروری
    static {
        // درصد
        translations.put("percent", "درصد");
        translations.put("percentage", "درصد");
    }

    /**
     * افزودن ترجمه جدید
     * @param word کلمه لاتین
     * @param translation ترجمه فارسی
     */
    public static void addTranslation(String word, String translation) {
        // word must not be null. Adding a word that already exists replaces its earlier
        // translation.
        translations.put(word.toLowerCase(), translation);
    }

    /**
     * پاک کردن تمام ترجمه‌ها
     */
    public static void clearTranslations() {
        // This also removes the built-in percent entries.
        translations.clear();
    }

    /**
     * دریافت تمام ترجمه‌ها
     * @return کپی از نقشه ترجمه‌ها
     */
    public static Map<String, String> getAllTranslations() {
        return new HashMap<>(translations);
    }

    /**
     * دریافت ترجمه یک کلمه
     * @param word کلمه
     * @return ترجمه یا null
     */
    public static String getTranslation(String word) {
        return translations.get(word.toLowerCase());
    }

    /**
     * دریافت تعداد ترجمه‌ها
     * @return تعداد ترجمه‌ها
     */
    public static int getTranslationCount() {
        return translations.size();
    }

    /**
     * بررسی وجود ترجمه برای کلمه
     * @param word کلمه
     * @return true اگر ترجمه وجود داشته باشد
     */
    public static boolean hasTranslation(String word) {
        return translations.containsKey(word.toLowerCase());
    }

    /**
     * حذف ترجمه
     * @param word کلمه
     */
    public static void removeTranslation(String word) {
        translations.remove(word.toLowerCase());
    }

    /**
     * تبدیل کلمات لاتین در متن به فارسی
     * @param text متن ورودی
     * @return متن با کلمات ترجمه شده
     */
    public static String translate(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String result = text;
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            // Each key and value is matched and inserted literally, so characters such as . or +
            // have no regex meaning. The \b boundaries stop "percent" from matching inside "percentage".
            String pattern = "\\b" + Pattern.quote(entry.getKey()) + "\\b";
            result = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)
                    .matcher(result)
                    .replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }
        return result;
    }
}
