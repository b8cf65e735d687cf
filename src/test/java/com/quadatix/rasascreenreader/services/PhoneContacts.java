/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * doesn't have: answers a phone-number lookup and the list of phone numbers from the contacts a
 * test adds.
 */
package com.quadatix.rasascreenreader.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhoneContacts extends ContentProvider {
    /** number -> display name */
    private final Map<String, String> contacts = new LinkedHashMap<>();

    /** Installs the provider for this test's application. */
    public static PhoneContacts install() {
        // Registers under ContactsContract.AUTHORITY, so contact and phone-lookup queries through
        // the app's content resolver reach this provider.
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    public PhoneContacts add(String name, String number) {
        // Keyed by number: adding a number twice keeps the last name, and rows come back in
        // insertion order.
        contacts.put(number, name);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A phone_lookup URI carries the number as its last segment and filters the rows; any
        // other URI lists every contact.
        String lookup = uri.getPathSegments().get(0).equals("phone_lookup") ? uri.getLastPathSegment() : null;
        MatrixCursor c = new MatrixCursor(projection);
        for (Map.Entry<String, String> e : contacts.entrySet()) {
            // PhoneNumberUtils.compare matches loosely, so a lookup written in another format can
            // still match a stored number.
            if (lookup != null && !PhoneNumberUtils.compare(lookup, e.getKey())) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // DISPLAY_NAME gets the name; every other requested column gets the number.
                row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? e.getValue() : e.getKey();
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only query is used; the type and the write operations return nothing and change nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
