package com.quadatix.rasascreenreader.untils;

import java.util.ArrayList;
import java.util.List;

/**
 * کلاس تقسیم متن فارسی به قطعات کوچکتر برای پردازش TTS
 * اولویت تقسیم: علائم نگارشی > کاما > فاصله
 */
public class PersianTextSplitter {
    private static final String TAG = "PersianTextSplitter";
    private static final int MAX_SEGMENT_LENGTH = 500; // حداکثر طول هر قطعه

    // کلاس تنظیمات
    public static class SplitOptions {
        /**
         * Defaults: at most 500 characters per segment. A minLength of 0 disables the
         * short-segment filter.
         */
        public int maxLength = MAX_SEGMENT_LENGTH;
        public int minLength = 0;
        public boolean removeEmptyLines = true;  // تنظیم پیش‌فرض
        public boolean normalizeSpaces = true;   // تنظیم پیش‌فرض

        public SplitOptions() {}

        public SplitOptions(int maxLength) {
            this.maxLength = maxLength;
        }

        public SplitOptions maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public SplitOptions minLength(int minLength) {
            this.minLength = minLength;
            return this;
        }

        public SplitOptions normalizeSpaces(boolean normalizeSpaces) {
            this.normalizeSpaces = normalizeSpaces;
            return this;
        }

        public SplitOptions removeEmptyLines(boolean removeEmptyLines) {
            this.removeEmptyLines = removeEmptyLines;
            return this;
        }
    }

    public static List<String> splitPersianText(String text) {
        return splitPersianText(text, MAX_SEGMENT_LENGTH);
    }

    /**
     * تقسیم متن فارسی به قطعات کوچکتر
     *
     * @param text متن ورودی
     * @return لیست قطعات متن
     */
    public static List<String> splitPersianText(String text, int max_length) {
        List<String> segments = new ArrayList<>();

        // Null or empty input yields an empty list. Whitespace-only input trims to "" and comes
        // back as one empty segment.
        if (text == null || text.isEmpty()) {
            return segments;
        }

        // حذف فاصله‌های اضافی
        text = text.trim();

        // اگر متن کوتاه است، آن را به صورت یک قطعه برگردان
        if (text.length() <= max_length) {
            // Text that already fits is returned whole, without punctuation or newline splitting.
            segments.add(text);
            return segments;
        }

        // مرحله 1: تقسیم بر اساس علائم نگارشی
        List<String> punctuationSplit = splitByPunctuation(text);

        // مرحله 2: قطعات بلند را تقسیم کن
        for (String subSegment : punctuationSplit) {
            if (subSegment.length() <= max_length) {
                segments.add(subSegment);
            } else {
                // قطعه هنوز بلند است، بر اساس کاما یا فاصله تقسیم کن
                List<String> furtherSplit = splitLongSegment(subSegment, max_length);
                segments.addAll(furtherSplit);
            }
        }

        Logger.d(TAG, "متن به " + segments.size() + " قطعه تقسیم شد");
        return segments;
    }


    /**
     * تقسیم متن بر اساس علائم نگارشی
     */
    private static List<String> splitByPunctuation(String text) {
        List<String> segments = new ArrayList<>();

        if (text == null || text.trim().isEmpty()) {
            return segments;
        }

        // عبارت منظم برای تقسیم - تمام مشکلات عددی در یک regex
        // توضیحات:
        // (?<![\d\/\.]\.)(?<=[.؟!;؛:])(?![\d\/\.]) - تقسیم پس از علائم نگارشی، به جز در اعداد
        // | (pipe) - یای منطقی
        // (?<=\n) - تقسیم بر اساس خطوط جدید
        // پشتیبانی کامل از: 1. 1 1. 2 2. 3/2 0.1 و ...

        String regex = "(?<![\\d\\/\\.]\\.)(?<=[.؟!;؛:])(?![\\d\\/\\.])|(?<=\\n)";

        String[] parts = text.split(regex);

        for (String part : parts) {
            String trimmed = part.trim();
            // Trimming and skipping blanks drops the empty pieces left by consecutive separators
            // or blank lines.
            if (!trimmed.isEmpty()) {
                segments.add(trimmed);
            }
        }

        // اگر هیچ قطعه‌ای پیدا نشد، کل متن را به عنوان یک قطعه برگردان
        if (segments.isEmpty()) {
            segments.add(text.trim());
        }

        return segments;
    }

    /**
     * تقسیم قطعات طولانی بر اساس کاما یا فاصله
     */
    private static List<String> splitLongSegment(String segment, int max_length) {
        List<String> segments = new ArrayList<>();

        // ابتدا با کاما امتحان کن
        if (segment.contains("،") || segment.contains(",")) {
            // The comma split is accepted only if every piece fits. A single over-long clause
            // sends the whole segment to space splitting.
            List<String> commaSplit = splitByComma(segment, max_length);
            if (allSegmentsValid(commaSplit,max_length)) {
                return commaSplit;
            }
        }

        // اگر با کاما موفق نشد، با فاصله تقسیم کن
        List<String> spaceSplit = splitBySpace(segment, max_length);
        segments.addAll(spaceSplit);

        return segments;
    }

    /**
     * تقسیم بر اساس کاما با حفظ طول حداکثری
     */
    private static List<String> splitByComma(String text, int max_length) {
        List<String> segments = new ArrayList<>();

        // تقسیم بر اساس کاما (هم ، و ,)
        String[] commaParts = text.split("[،,]\\s*");

        StringBuilder current = new StringBuilder();

        for (int i = 0; i < commaParts.length; i++) {
            String part = commaParts[i].trim();

            // اگر قطعه فعلی خالی است
            if (current.length() == 0) {
                current.append(part);
            } else {
                // بررسی طول کل در صورت اضافه کردن این قطعه
                int newLength = current.length() + part.length() + 2; // +2 برای "، "

                if (newLength <= max_length) {
                    // این قطعه را اضافه می‌کنیم
                    current.append("، ").append(part);
                } else {
                    // ذخیره قطعه فعلی و شروع یک قطعه جدید
                    segments.add(current.toString());
                    current = new StringBuilder(part);
                }
            }
        }

        // اضافه کردن آخرین قطعه
        if (current.length() > 0) {
            segments.add(current.toString());
        }

        return segments;
    }

    /**
     * تقسیم بر اساس فاصله با حفظ طول حداکثری
     */
    private static List<String> splitBySpace(String text, int max_length) {
        List<String> segments = new ArrayList<>();

        String[] words = text.split("\\s+");
        StringBuilder current = new StringBuilder();

        for (String word : words) {
            // اگر این کلمه خودش بلند است, آن را در یک قطعه قرار بده
            if (word.length() > max_length) {
                // The words collected so far are flushed first so output order matches input
                // order.
                if (current.length() > 0) {
                    segments.add(current.toString().trim());
                    current = new StringBuilder();
                }
                // تقسیم کلمه بلند
                List<String> wordSplit = splitByCharacter(word, max_length);
                segments.addAll(wordSplit);
            } else if (current.length() == 0) {
                // اولین کلمه
                current.append(word);
            } else {
                // بررسی طول کل در صورت اضافه کردن این کلمه
                int newLength = current.length() + word.length() + 1; // +1 برای فاصله

                if (newLength <= max_length) {
                    current.append(" ").append(word);
                } else {
                    segments.add(current.toString().trim());
                    current = new StringBuilder(word);
                }
            }
        }

        // اضافه کردن آخرین قطعه
        if (current.length() > 0) {
            segments.add(current.toString().trim());
        }

        return segments;
    }

    /**
     * تقسیم بر اساس کاراکتر (برای کلمات خیلی بلند)
     */
    private static List<String> splitByCharacter(String text, int max_length) {
        List<String> segments = new ArrayList<>();

        // Hard cut into fixed-size slices. For example, 1200 characters with max_length 500 gives
        // slices of 500, 500 and 200.
        for (int i = 0; i < text.length(); i += max_length) {
            int end = Math.min(i + max_length, text.length());
            segments.add(text.substring(i, end));
        }

        return segments;
    }

    /**
     * بررسی اینکه آیا تمام قطعات در محدوده طول مجاز هستند
     */
    private static boolean allSegmentsValid(List<String> segments, int max_length) {
        for (String segment : segments) {
            if (segment.length() > max_length) {
                return false;
            }
        }
        return true;
    }

    /**
     * نسخه جایگزین: تقسیم پیشرفته با کنترل دقیق‌تر
     */
    public static List<String> splitPersianTextAdvanced(String text, SplitOptions options) {
        List<String> segments = new ArrayList<>();

        if (text == null || text.isEmpty()) {
            return segments;
        }

        text = text.trim();
        int max_length = options.maxLength;

        // پیشرفت‌تر: حذف خطوط خالی اگر فعال باشد
        if (options.removeEmptyLines) {
            // Runs of blank or whitespace-only lines collapse to a single newline.
            text = text.replaceAll("\\n\\s*\\n", "\n");
        }

        // نرمال‌سازی فاصله‌ها اگر فعال باشد
        if (options.normalizeSpaces) {
            // This also turns every newline into a space, so newline splitting no longer applies
            // afterwards.
            text = text.replaceAll("\\s+", " ");
        }

        // Unlike splitPersianText, short text is not returned whole; it still goes through
        // punctuation splitting.
        List<String> baseSegments = splitByPunctuation(text);

        for (String segment : baseSegments) {
            if (segment.length() <= max_length) {
                segments.add(segment);
            } else {
                List<String> splitSegments = splitLongSegment(segment, max_length);
                segments.addAll(splitSegments);
            }
        }

        // فیلتر کردن قطعات خیلی کوتاه اگر فعال باشد
        if (options.minLength > 0) {
            // Short segments are removed after splitting, not merged into neighbours, so their
            // text is dropped from the result.
            segments.removeIf(s -> s.length() < options.minLength);
        }

        Logger.d(TAG, "متن به " + segments.size() + " قطعه تقسیم شد");
        return segments;
    }


}
