/*
 * Looks up device contacts by phone number through the PhoneLookup provider, attaches the
 * contact's photo when there is one, and scales bitmaps.
 */
package com.lanmero.telecomksa.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.lanmero.telecomksa.model.Contact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks numbers up in the device contacts.
 */
public class ContactLookup {

    /**
     * The device contact whose phone number matches number (name, contact id, number and photo;
     * the photo is null when the contact has none), or null when none matches or number is empty.
     */
    public static Contact findContact(Context context, String number) {
        // Returns early for null or empty input, so no provider query is made.
        if (number == null || number.length() == 0) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // The filter URI takes the number as its last path segment, so it is encoded to keep
        // characters such as '+' or '#' from breaking the URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver.query(uri,
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER}, null, null, null);
        // A null cursor from the provider gives the same null result as no match.
        if (cursor == null) {
            return null;
        }
        Contact contact = null;
        // Only the first matching row is used when several contacts share the number.
        if (cursor.moveToFirst()) {
            contact = new Contact();
            long id = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
            contact.setId(String.valueOf(id));
            contact.setName(cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
            contact.setNumber(cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER)));
            // The photo stream is opened by contact id, and its bytes are decoded into the
            // Contact's photo.
            InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            if (photo != null) {
                // decodeStream can return null for data it cannot read, and the photo then stays
                // null.
                contact.setPhoto(BitmapFactory.decodeStream(photo));
                try {
                    photo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cursor is closed on both the match and the no-match path before returning.
        cursor.close();
        return contact;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtered scaling to exactly width by height, which ignores the source's aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
