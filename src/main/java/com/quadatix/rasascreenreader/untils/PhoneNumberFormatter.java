package com.quadatix.rasascreenreader.untils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * کلاس مدیریت فرمت شماره تلفن
 */
public class PhoneNumberFormatter {

    /**
     * getInstance returns the library's shared instance, so it is fetched once and reused.
     */
    private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * یک شماره تلفن ورودی را به فرم بین‌المللی تبدیل کرده و برای خواندن توسط TTS آماده می‌کند.
     *
     * @param phoneNumberStr شماره تلفن خام ورودی (می‌تواند فاقد کد کشور باشد).
     * @param regionCode کد کشور پیش‌فرض (مانند "JP" برای ژاپن، "US" برای آمریکا).
     *                   اگر شماره ورودی از قبل کد کشور داشته باشد، این پارامتر نادیده گرفته می‌شود.
     * @return شماره تلفن در فرم استاندارد بین‌المللی یا شماره اصلی در صورت بروز خطا.
     */
    public static String formatForSpeech(String phoneNumberStr , String regionCode )  {
        // formatInternational never returns null, so the replacements are safe. For example, "+1
        // 650-253-0000" becomes "+ 1 650 253 0000".
        String u = formatInternational(phoneNumberStr,regionCode);
        // جایگزینی علائم با فاصله برای خواندن آسان‌تر توسط TTS
        return  u.replace("+", "+ ").replace("-", " ").replace("(", " ").replace(")", " ").replace(".", " ").replace("/", " ").replace("\\", " ").trim();
    }

    /**
     * Returns "" for null or blank input. It returns the input unchanged when parsing fails or the
     * number is not valid. A null regionCode parses only numbers that start with '+'.
     */
    public static String formatInternational(String phoneNumberStr , String regionCode ) {
        if (phoneNumberStr == null || phoneNumberStr.trim().isEmpty()) {
            return "";
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberFormatter.phoneUtil;
            PhoneNumber numberProto = phoneUtil.parse(phoneNumberStr, regionCode);

            // اطمینان از اینکه شماره تلفن معتبر است
            // این کار از فرمت کردن اشتباه اعداد تصادفی جلوگیری می‌کند.
            if (phoneUtil.isValidNumber(numberProto)) {
                // فرمت کردن شماره تلفن معتبر به فرمت بین‌المللی
                return phoneUtil.format(numberProto, PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException e) {
            // اگر در هر مرحله‌ای از پردازش خطایی رخ دهد (مثل فرمت نامعتبر ورودی)،
            // شماره اصلی را به عنوان راه‌حل جایگزین برگردان.
            return phoneNumberStr;
        }

        return phoneNumberStr;
    }
    public static String formatNational(String phoneNumberStr , String regionCode ) {
        // Unlike formatInternational, this does not trim before the emptiness check. It also
        // catches every Exception, so whitespace-only input comes back unchanged.
        if (phoneNumberStr == null || phoneNumberStr.isEmpty()) {
            return "";
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberFormatter.phoneUtil;
            PhoneNumber numberProto = phoneUtil.parse(phoneNumberStr, regionCode);

            // اطمینان از اینکه شماره تلفن معتبر است
            // این کار از فرمت کردن اشتباه اعداد تصادفی جلوگیری می‌کند.
            if (phoneUtil.isValidNumber(numberProto)) {
                // فرمت کردن شماره تلفن معتبر به فرمت ملی
                return phoneUtil.format(numberProto, PhoneNumberFormat.NATIONAL);
            }
        } catch (Exception e) {
            // اگر در هر مرحله‌ای از پردازش خطایی رخ دهد (مثل فرمت نامعتبر ورودی)،
            // شماره اصلی را به عنوان راه‌حل جایگزین برگردان.
            return phoneNumberStr;
        }

        return phoneNumberStr;
    }
}
