package com.quadatix.rasascreenreader.assistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * مدیریت کلمات بیدارباش رسا
 */
public class WakeWordManager {
    /**
     * Created lazily on first getInstance call. The check-and-create is not synchronized.
     */
    private static WakeWordManager instance;

    // کلمات بیدارباش پایه
    private final List<String> wakeWords = new ArrayList<>();
    /**
     * Holds the same entries as wakeWords with a trailing space. Only addWakeWord and
     * removeWakeWord change either list, and both keep it in the same length order.
     */
    private final List<String> wakeWordsWithSpace = new ArrayList<>();

    /**
     * Singleton
     */
    public static WakeWordManager getInstance() {
        if (instance == null) {
            instance = new WakeWordManager();
        }
        return instance;
    }

    private WakeWordManager() {
        loadDefaultWakeWords();
    }

    /**
     * لود کلمات بیدارباش پیش‌فرض
     */
    private void loadDefaultWakeWords() {
        // کلمات بیدارباش
        addWakeWord("رسا");
        addWakeWord("هی رسا");
        addWakeWord("هیرسا");
        addWakeWord("رسا جان");
        addWakeWord("رسا جانم");
        addWakeWord("رسا جونم");
        addWakeWord("رسا جون");
        addWakeWord("سلام رسا");
        addWakeWord("درود رسا");
        addWakeWord("رسا سلام");
        addWakeWord("رسا عزیز");
        addWakeWord("رسا عزیزم");

        // می‌توانید کلمات بیشتر اضافه کنید
    }

    /**
     * افزودن کلمه بیدارباش جدید
     */
    public void addWakeWord(String word) {
        // The word is trimmed and duplicates are ignored. A null word throws NullPointerException.
        // Both lists are re-sorted after each insertion.
        String trimmed = word.trim();
        if (!trimmed.isEmpty() && !wakeWords.contains(trimmed)) {
            wakeWords.add(trimmed);
            wakeWordsWithSpace.add(trimmed + " ");
            // مرتب‌سازی بر اساس طول (طولانی‌تر اول)
            sortByLength();
        }
    }


    // مقایسه بر اساس طول به‌صورت نزولی
    public static int compareByLengthDescending(String o1, String o2) {
        // Integer.compare برای مراقبت از باگ‌های احتمالی با سرریز در تفریق اعداد
        return Integer.compare(o2.length(), o1.length());
    }

    /**
     * مرتب‌سازی کلمات بر اساس طول (برای شناسایی دقیق‌تر)
     */
    private void sortByLength() {
        // Longest first, so "رسا جان بازکن" matches "رسا جان" with command "بازکن", rather than
        // "رسا" with command "جان بازکن". Collections.sort is stable, so words of equal length
        // keep their insertion order.
        Comparator<String> comparator = (o1, o2) -> Integer.compare(o2.length(), o1.length());

        Collections.sort(wakeWords, comparator);
        Collections.sort(wakeWordsWithSpace, comparator);
    }

    /**
     * بررسی وجود کلمه بیدارباش در متن
     */
    public String containsWakeWord(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        // Only the input is trimmed and lowercased. The stored words are compared as they were
        // added.
        String lowerText = text.toLowerCase().trim();

        // A match is the whole text equal to a wake word, or starting with it plus a space. The
        // first hit in length order wins.
        for (String wakeWord : wakeWords) {
            // بررسی تطابق کامل
            if (lowerText.equals(wakeWord)) {
                return wakeWord;
            }

            // بررسی شروع با کلمه بیدارباش + فاصله
            if (lowerText.startsWith(wakeWord + " ")) {
                return wakeWord;
            }

        }
        return null;
    }



    /**
     * بررسی و استخراج بخش فرمان از متن
     */
    public WakeWordResult extractCommand(String text) {
        // Null or empty input gives an empty command and a null wake word. Text with no wake word
        // is returned untrimmed as the command.
        if (text == null || text.isEmpty()) {
            return new WakeWordResult("", null);
        }

        String lowerText = text.toLowerCase().trim();
        // The command is cut from the trimmed original, not the lowercased copy, using the wake
        // word's length as the offset.
        String originalText = text.trim();

        // بررسی عبارات دقیق
        for (String wakeWord : wakeWords) {
            // مورد 1: فقط کلمه بیدارباش
            if (lowerText.equals(wakeWord)) {
                return new WakeWordResult("", wakeWord);
            }

            // مورد 2: کلمه بیدارباش با فرمان
            if (lowerText.startsWith(wakeWord + " ")) {
                // pattern: [wake word] [space] [command]
                String command = originalText.substring(wakeWord.length()).trim();
                return new WakeWordResult(command, wakeWord);
            }

        }

        // مورد 3: فقط فرمان
        return new WakeWordResult(text, null);
    }

    /**
     * دریافت لیست کلمات بیدارباش
     */
    public List<String> getWakeWords() {
        // Returns a copy, so changes by callers do not reach the internal list.
        return new ArrayList<>(wakeWords);
    }

    /**
     * بررسی آیا متن فقط شامل کلمه بیدارباش است
     */
    public boolean isOnlyWakeWord(String text) {
        if (text == null) return false;

        String lowerText = text.toLowerCase().trim();
        for (String wakeWord : wakeWords) {
            if (lowerText.equals(wakeWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * حذف کلمه بیدارباش
     */
    public void removeWakeWord(String word) {
        // Removes the word exactly as given, without trimming.
        wakeWords.remove(word);
        wakeWordsWithSpace.remove(word + " ");
        sortByLength();
    }

    /**
     * کلاس نتیجه استخراج فرمان
     */
    public static class WakeWordResult {
        public final String command;     // فرمان استخراج شده
        public final String wakeWord;    // کلمه بیدارباش پیدا شده (اگر وجود داشته)


        public WakeWordResult(String command, String wakeWord) {
            this.command = command;
            this.wakeWord = wakeWord;
        }

        public boolean hasCommand() {
            return command != null && !command.isEmpty();
        }

        public boolean hasWakeWord() {
            return wakeWord != null && !wakeWord.isEmpty();
        }

    }
}
