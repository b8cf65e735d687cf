/*
 * Splits the value into a hundreds digit and a two-digit remainder, then picks resource ids from
 * lookup tables indexed by digit. Each id is resolved through PublicVals.getString, and the words
 * are concatenated directly.
 */
package com.quadatix.rasascreenreader.eye1.face;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

/**
 * Turns an integer 0-999 into its Persian spoken-word form, built from
 * string resources and joined with the "and" conjunction resource.
 *
 * Out-of-range values (negative or >999) are returned as plain digits.
 */
public final class PersianNumber {
    private PersianNumber() {
    }

    private static final int[] ONES_RES = {
            0,                                   // unused: zero is handled by toPersian
            R.string.Str_PersianNumber_One,
            R.string.Str_PersianNumber_Two,
            R.string.Str_PersianNumber_Three,
            R.string.Str_PersianNumber_Four,
            R.string.Str_PersianNumber_Five,
            R.string.Str_PersianNumber_Six,
            R.string.Str_PersianNumber_Seven,
            R.string.Str_PersianNumber_Eight,
            R.string.Str_PersianNumber_Nine
    };

    private static final int[] TEENS_RES = {
            R.string.Str_PersianNumber_Ten,
            R.string.Str_PersianNumber_Eleven,
            R.string.Str_PersianNumber_Twelve,
            R.string.Str_PersianNumber_Thirteen,
            R.string.Str_PersianNumber_Fourteen,
            R.string.Str_PersianNumber_Fifteen,
            R.string.Str_PersianNumber_Sixteen,
            R.string.Str_PersianNumber_Seventeen,
            R.string.Str_PersianNumber_Eighteen,
            R.string.Str_PersianNumber_Nineteen
    };

    /**
     * Indexed by the tens digit; only slots 2-9 are read, since the tens branch runs only for
     * remainders 20-99.
     */
    private static final int[] TENS_RES = {
            0, 0,                                      // 0x and 1x use ONES_RES and TEENS_RES
            R.string.Str_PersianNumber_Twenty,
            R.string.Str_PersianNumber_Thirty,
            R.string.Str_PersianNumber_Forty,
            R.string.Str_PersianNumber_Fifty,
            R.string.Str_PersianNumber_Sixty,
            R.string.Str_PersianNumber_Seventy,
            R.string.Str_PersianNumber_Eighty,
            R.string.Str_PersianNumber_Ninety
    };

    /**
     * Indexed by the hundreds digit; slot 0 is skipped by the hundreds > 0 check, so 45 starts
     * straight with its tens word.
     */
    private static final int[] HUNDREDS_RES = {
            0,
            R.string.Str_PersianNumber_Hundred,
            R.string.Str_PersianNumber_TwoHundred,
            R.string.Str_PersianNumber_ThreeHundred,
            R.string.Str_PersianNumber_FourHundred,
            R.string.Str_PersianNumber_FiveHundred,
            R.string.Str_PersianNumber_SixHundred,
            R.string.Str_PersianNumber_SevenHundred,
            R.string.Str_PersianNumber_EightHundred,
            R.string.Str_PersianNumber_NineHundred
    };

    /**
     * Maps resource id 0 to an empty string instead of looking it up, so a zero table slot adds
     * nothing.
     */
    private static String get(int resId) {
        return resId == 0 ? "" : PublicVals.getString(resId);
    }

    /**
     * Values outside 0-999 fall back to String.valueOf, so -5 gives "-5" and 1000 gives "1000".
     */
    public static String toPersian(int value) {
        if (value < 0 || value > 999) {
            return String.valueOf(value);
        }
        if (value == 0) {
            return get(R.string.Str_PersianNumber_Zero);
        }

        StringBuilder sb = new StringBuilder();
        // Example: 315 gives hundreds 3 and remainder 15, yielding HUNDREDS_RES[3], the And word,
        // then TEENS_RES[5].
        int hundreds = value / 100;
        int remainder = value % 100;

        if (hundreds > 0) {
            sb.append(get(HUNDREDS_RES[hundreds]));
        }
        // A remainder of 0, as in 200, leaves only the hundreds word with no trailing conjunction.
        if (remainder > 0) {
            // The conjunction is added only after a hundreds word, so 7 yields just the ones word.
            if (sb.length() > 0) {
                sb.append(get(R.string.Str_PersianNumber_And));
            }
            if (remainder < 10) {
                sb.append(get(ONES_RES[remainder]));
            } else if (remainder < 20) {
                sb.append(get(TEENS_RES[remainder - 10]));
            } else {
                // Example: 42 gives tens 4 and ones 2, so TENS_RES[4], the And word, then
                // ONES_RES[2]; 40 stops after the tens word.
                int tens = remainder / 10;
                int ones = remainder % 10;
                sb.append(get(TENS_RES[tens]));
                if (ones > 0) {
                    sb.append(get(R.string.Str_PersianNumber_And))
                            .append(get(ONES_RES[ones]));
                }
            }
        }
        return sb.toString();
    }
}
