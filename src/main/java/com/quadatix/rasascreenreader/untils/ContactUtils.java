/*
 * Turns a phone number into something speakable. It returns a contact's display name when the
 * number matches a saved contact; otherwise it returns the number formatted by
 * PhoneNumberFormatter with region "IR". getContactName takes its context from PublicVals. The
 * provider's phone-lookup index is tried first, then every phone row is scanned with
 * PhoneNumberUtils.compare. Query errors are logged and treated as no match.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quadatix.rasascreenreader.PublicVals;

public class ContactUtils {


    private static String resolveContactName(Context context, String phoneNumber) {
        // Without a context or a number, the input comes back as given, with no formatting.
        if (context == null || TextUtils.isEmpty(phoneNumber)) return phoneNumber;

        Logger.d(PublicVals.getTAG(), "Searching contact for: " + phoneNumber);

        // The indexed lookup runs first; the full scan below runs only when it finds no name.
        String name = findByPhoneLookup(context, phoneNumber);
        if (!TextUtils.isEmpty(name)) return name;

        name = findByCompare(context, phoneNumber);
        if (!TextUtils.isEmpty(name)) return name;

        Logger.d(PublicVals.getTAG(), "Contact not found: " + phoneNumber);

        return PhoneNumberFormatter.formatForSpeech(phoneNumber, "IR");

    }

    private static String findByPhoneLookup(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return null;

        // Uri.encode escapes characters such as + or # so the number survives as one path segment
        // of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
        );

        String[] projection = {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER
        };

        try (Cursor cursor = context.getContentResolver().query(
                lookupUri,
                projection,
                null,
                null,
                null
        )) {
            // Only the first matching row's name is used.
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                ContactsContract.PhoneLookup.DISPLAY_NAME
                        )
                );

                Logger.d(PublicVals.getTAG(), "PhoneLookup found: " + name);

                return name;
            }

        } catch (Exception e) {
            Logger.e(PublicVals.getTAG(), "PhoneLookup error", e);
        }

        return null;
    }

    /**
     * Fallback that reads every phone row, unfiltered, and returns the first name whose number
     * compares equal, so its cost grows with the size of the address book.
     */
    private static String findByCompare(Context context, String incomingNumber) {
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null
        )) {
            if (cursor == null) return null;

            int nameIndex = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            );

            int numberIndex = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            );

            while (cursor.moveToNext()) {
                String contactName = cursor.getString(nameIndex);
                String contactNumber = cursor.getString(numberIndex);

                if (isSamePhoneNumber(incomingNumber, contactNumber)) {
                    Logger.d(PublicVals.getTAG(), "Fallback contact found: " + contactName);
                    return contactName;
                }
            }

        } catch (Exception e) {
            Logger.e(PublicVals.getTAG(), "Fallback contact search error", e);
        }

        return null;
    }

    /**
     * An empty number on either side never matches; compare tolerates formatting differences such
     * as spaces or dashes, and any exception counts as a mismatch.
     */
    private static boolean isSamePhoneNumber(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) return false;

        try {
            return PhoneNumberUtils.compare(a, b);
        } catch (Exception e) {
            Logger.e(PublicVals.getTAG(), "Phone compare error", e);
            return false;
        }
    }
    /**
     * If PublicVals holds no context, the number is returned unchanged.
     */
    public static String getContactName(String phoneNumber) {
        return resolveContactName(PublicVals.getContext(), phoneNumber);
    }


}
