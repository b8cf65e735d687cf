/*
 * Maps a recognized Persian voice phrase to an action. ProcessStr trims the text and tests it
 * against a fixed sequence of exact, prefix, suffix and substring keyword checks, and the first
 * branch that matches acts on it: it speaks a reply through the text-to-speech queue, changes
 * speech speed or volume, dials the help number, takes a photo, or hands off to CommadTools to
 * open an app or toggle the flashlight. Many branches first check a per-feature flag in the
 * PublicVals settings, and they still report the phrase as handled when that flag is off.
 * TakePhoto announces the camera result from a callback, and the contact helpers turn a name or
 * number into a local dialable number.
 */
package com.quadatix.rasascreenreader.assistant;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.dateutils.DateConverter;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.CameraHelper;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.PersianDateUtils;
import com.quadatix.rasascreenreader.untils.PhoneUtils;
import com.quadatix.rasascreenreader.untils.SystemUtils;

public class ProcessCommands {
    private static final String TAG = "processText";
    private static final DateConverter gDateConverter = new DateConverter();

    /**
     * پردازش فرمان صوتی کاربر و اجرای عمل متناظر؛ در صورت شناسایی فرمان true برمی‌گرداند
     */
    public static boolean ProcessStr(Context context, String Text) {

        // Text must not be null because trim is called on it first; blank input is rejected before
        // any matching, and every later check sees the trimmed copy, so surrounding spaces never
        // break an exact or prefix match.
        if (Text.trim().isEmpty()) {
            return false;
        }
        Text = Text.trim();

        // Branch order decides the outcome: the first branch that returns wins, so a phrase
        // holding keywords of several commands runs only the earliest one; this exact-match launch
        // uses the PublicVals context, not the context argument.
        if (Text.equals("اجرا شو") || Text.equals("باز شو") || Text.equals("اجراشو") || Text.equals("بازشو")) {
            LauncherActivity.launchRasaVisionApp(PublicVals.getContext());
            return true;
        }

        if (Text.contains("ساعت چند")) {
            // With the setting off nothing is spoken, but true is still returned, so the phrase
            // counts as handled and never reaches the app-opening fallback.
            if (PublicVals.getSettings().isChSayTime())
                CGataTextToSpeech.SayToQueue(context, Utils.getCurrentTimeString() + " است " );
            return true;
        }

        if (Text.contains("امروز چند")) {
            if (PublicVals.getSettings().isChSayDate()) {
                CGataTextToSpeech.SayToQueue(context, " امروز :" + PersianDateUtils.getTodayPersianFull() + " شمسی ، " +
                    "برابر با " + PersianDateUtils.getTodayGregorianFull() + "  میلادی  ");
            }
            return true;
        }

        // Speed and volume phrases must end with this shared suffix; the slower words step speed
        // by -1, the faster words by +1, and the quieter and louder words move volume by 5 either
        // way; if the suffix matches but no inner keyword does, nothing returns here and matching
        // goes on to the later branches.
        if (Text.endsWith("حرف بزن")) {
            if (Text.contains("کندتر") || Text.contains("آهسته") || Text.contains("آهسته تر")) {
                PublicVals.TTS_ChangeSpeed(-1);
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ProcessCommands_done), false);
                return true;
            }

            if (Text.contains("تندتر") || Text.contains("سریعتر")) {
                PublicVals.TTS_ChangeSpeed(+1);
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ProcessCommands_done), false);
                return true;
            }
            if (Text.contains("یواشتر") || Text.contains("آرامتر") || Text.contains("آرومتر")) {
                PublicVals.TTS_ChangeVolume(-5);
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ProcessCommands_done), false);
                return true;
            }
            if (Text.contains("بلندتر")) {
                PublicVals.TTS_ChangeVolume(+5);
                Utils.ShowMessagePopup(PublicVals.getString(R.string.ProcessCommands_done), false);
                return true;
            }
        }
        if (Text.contains("شارژ گوشی")) {
            if (PublicVals.getSettings().isChSaySharj())
                CGataTextToSpeech.SayToQueue(context, " شارژ گوشی  ، " + SystemUtils.getBatteryPercentage(context) + " درصد است.");
            return true;
        }

        // The condition is negated, so the else branch handles location questions: those starting
        // with one of the two location prefixes, or starting with a detail word and containing the
        // location word. The detail flag for askWhereAmI is true when either detail word appears
        // anywhere. Otherwise only the weather check runs, which needs its prefix plus the manner
        // word, and other text falls through.
        if (!Text.startsWith("کجا") && !Text.startsWith("من کجا")
            && !((Text.startsWith("دقیق") || Text.startsWith("کامل")) && Text.contains("کجا"))
        ) {
            if (Text.startsWith("هوا ") || Text.startsWith("آب و هوا")) {
                if (Text.contains("چطور")) {
                    CommadTools.askAboHava(PublicVals.getContext());
                    return true;
                }
            }
        } else {
            if (PublicVals.getSettings().isChSayLocation())
                CommadTools.askWhereAmI(PublicVals.getContext(),
                    Text.contains("دقیق") || Text.contains("کامل")
                );
            return true;
        }

        // Only the exact phrase triggers this branch; with no stored help number the method
        // returns false at once and skips every later branch, while a stored number with the
        // setting off returns true without dialing.
        if (Text.equals("کمک")) {
            String phoneNumber = PublicVals.getSettings().getEt_help_phone_number();
            if (phoneNumber == null || phoneNumber.trim().isEmpty())
                return false;
            if (PublicVals.getSettings().isChSayHelp())
                PhoneUtils.dialNumber(context, phoneNumber);
            return true;
        }

        if ((Text.startsWith("عکس") || Text.startsWith("سلفی")) && Text.contains("بگیر")) {
            // The selfie flag is true whenever the selfie word appears, even in a phrase that
            // starts with the photo word.
            if (PublicVals.getSettings().isChSayPhoto())
                TakePhoto(context.getApplicationContext(), Text.contains("سلفی"));
            return true;
        }

        // The calculator, camera, gallery and settings branches each need their own leading word
        // plus an open or run word plus the verb word; they come before the generic fallback, so
        // these apps go to dedicated CommadTools methods instead of openApps.
        if (Text.startsWith("ماشین حساب")
            && (Text.contains("باز") || Text.contains("اجرا"))
            && Text.contains("کن")) {
            CommadTools.openCalculator(context);
            return true;
        }

        if (Text.startsWith("دوربین")
            && (Text.contains("باز") || Text.contains("اجرا"))
            && Text.contains("کن")) {
            CommadTools.openCamera(context);
            return true;
        }

        if ((Text.startsWith("آلبوم") || Text.startsWith("گالری"))
            && (Text.contains("باز") || Text.contains("اجرا"))
            && Text.contains("کن")) {
            CommadTools.openGallery(context);
            return true;
        }
        if (Text.startsWith("تنظیمات") && (Text.contains("باز") ||
            Text.contains("اجرا")) && Text.contains("کن")) {
            CommadTools.openSettings(context);
            return true;
        }

        if (Text.contains("فال بگیر") ||
            Text.contains("فال حافظ بگیر")) {
            CommadTools.openFalHafez(context);
            return true;
        }

        // The flashlight prefix alone consumes the phrase: the on, off and third keyword pass
        // modes 1, 0 and 2, and when none of them appears nothing is toggled but true is still
        // returned.
        if (Text.startsWith("چراغ قوه")) {
            if (Text.contains("روشن"))
                CommadTools.toggleFlashlight(context, 1);
            else if (Text.contains("خاموش"))
                CommadTools.toggleFlashlight(context, 0);
            else if (Text.contains("بزن"))
                CommadTools.toggleFlashlight(context, 2);
            return true;
        }


        // Generic fallback: any remaining text with an open or run word and the verb word is
        // passed whole to openApps, with no app name extracted; everything else is reported as
        // unrecognized.
        if (!((Text.contains("باز") || Text.contains("اجرا"))
            && Text.contains("کن"))) {
            return false;
        }

        CommadTools.openApps(context, Text);
        return true;
    }

    /**
     * The outcome is announced only from the callback: a saved-photo message on success, or an
     * error message after logging on failure.
     */
    private static void TakePhoto(Context context, boolean isSelfie) {

        CameraHelper.takePhoto(context, isSelfie, new CameraHelper.PhotoCallback() {
            @Override
            public void onSuccess(Uri photoUri) {
                CGataTextToSpeech.SayToQueue(context, PublicVals.getString(R.string.ProcessCommands_photo_saved));
                Logger.d("CAMERA", "Saved to: " + photoUri);
            }

            @Override
            public void onError(String error) {
                Logger.e("CAMERA", "Error: " + error);
                CGataTextToSpeech.SayToQueue(context, PublicVals.getString(R.string.ProcessCommands_photo_error));
            }
        });
    }

    /**
     * Tries the prefixes in array order and returns only the first space-separated word after the
     * matched prefix, so a two-word name yields its first word; a prefix followed by nothing
     * yields an empty string, and no matching prefix yields null.
     */
    private static String extractContactName(String cmd) {
        String[] prefixes = {"با ", "به ", "زنگ بزن به ", "تماس بگیر با "};

        for (String prefix : prefixes) {
            if (cmd.startsWith(prefix)) {
                return cmd.substring(prefix.length()).trim().split(" ")[0]; // فقط اولین کلمه
            }
        }
        return null;
    }

    private static String findContactNumber(Context context, String input) {
        // An 11-digit number starting with 09 is returned unchanged without a contacts query; any
        // other input is matched as a substring of either the display name or the number.
        if (input.matches("^09\\d{9}$")) {
            return input;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                },
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR " +
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                new String[]{"%" + input + "%", "%" + input + "%"},
                null
            );

            // Only the first row is used, in the provider's default order, so several matching
            // contacts yield a single number.
            if (cursor != null && cursor.moveToFirst()) {
                String number = normalizePhoneNumber(cursor.getString(0));
                return number;
            }
        } catch (Exception e) {
            // Query failures, including a SecurityException when contacts permission is missing,
            // are logged and end in null, the same result as no match.
            Logger.e(TAG, "خطا در جستجوی مخاطب", e);
        } finally {
            // The finally block closes the cursor on every path, including the early return of a
            // found number.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Strips everything except digits and '+', then replaces a leading +98 with 0; for example,
     * +98 followed by ten digits with spaces or dashes becomes 0 followed by the same ten digits,
     * which passes the 09 pattern when the first of them is 9.
     */
    private static String normalizePhoneNumber(String number) {
        // حذف فاصله و کاراکترهای اضافی
        number = number.replaceAll("[^\\d+]", "");

        // مدیریت شماره‌های بین‌المللی
        if (number.startsWith("+98")) {
            number = "0" + number.substring(3);
        }

        return number;
    }


}
