package com.quadatix.rasascreenreader.eye1.face;

import android.graphics.RectF;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

/**
 * اطلاعات یک چهرهٔ شناسایی‌شده در تصویر.
 * روی این اساس مدل‌های سن، جنسیت، لبخند، چشم‌های باز/بسته و جهت نگاه کار می‌کنند.
 */
public class FaceInfo {

    /**
     * The enrollment screen treats a null box as "no face found".
     */
    public RectF box;            // مختصات چهره در تصویر
    public float[] embedding;    // بردار ویژگی چهره (برای تطبیق با چهره‌های ثبت‌شده)
    public String knownName;     // اگر از حافظه شناخته شد = نام، وگرنه null

    // --- ویژگی‌های اضافی ---
    public Boolean smiling;       // null = نامشخص
    public Boolean eyesOpen;      // null = نامشخص
    public boolean lookingAtCamera;

    public String gender;
    public float genderConfidence;
    public int age = -1;          // -1 = نامشخص

    public float recognitionScore = 0f; // بهترین شباهت با چهره‌های ثبت‌شده

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    /**
     * A blank or whitespace-only name counts as unknown.
     */
    public boolean isKnown() {
        return knownName != null && !knownName.trim().isEmpty();
    }

    /**
     * متن این چهره برای گویندگی: واحد پایه یک «نفر» است و جنسیت و سن
     * به‌عنوان توصیف کنار آن می‌روند (نه به‌جای آن). اگر نام شناخته شود
     * همان؛ وگرنه «زن/مرد» (در حالت کامل همراه سن تقریبی).
     */
    public String toPersianSubject(boolean detailed) {
        if (isKnown()) return knownName;
        // Without detail or without a gender, the plain "one person" wording is used.
        if (detailed && gender != null) {
            String base;
            // Any gender value other than female, including male, takes the male wording.
            if (GENDER_FEMALE.equals(gender)) base = PublicVals.getString(R.string.Str_FaceInfo_Women);
            else base = PublicVals.getString(R.string.Str_FaceInfo_Man);
            // An age of -1 (unknown) or 0 leaves out the age phrase.
            if (age > 0) {
                // گرد کردن سن به نزدیک‌ترین مضرب ۵ (حداقل ۵)
                // (۲۳ سالگی "حدود ۲۵" می‌شود؛ ۱۳ و ۱۴ هر دو "حدود ۱۵").
                int approx = Math.round(age / 5.0f) * 5;
                // Ages 1 and 2 round to 0 and are raised to 5 here.
                if (approx < 5) approx = 5;
                return PublicVals.getString(R.string.Str_FaceInfo_OnePersonDetail, base, PersianNumber.toPersian(approx));
            }
            return PublicVals.getString(R.string.Str_FaceInfo_OnePerson1, base);
        }
        return PublicVals.getString(R.string.Str_FaceInfo_OnePerson);
    }
}
