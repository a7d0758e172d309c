// Stand-in for the device's contacts provider (authority "com.android.contacts"), for tests: contacts and their phones in an in-memory SQLite database.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

/**
 * Serves Contacts.CONTENT_URI, Phone.CONTENT_URI and PhoneLookup.CONTENT_FILTER_URI/number, and
 * inserts on the first two. The tables use the ContactsContract column names: contacts (_id,
 * display_name) and phones (_id, contact_id, data1 = number, data2 = type, data3 = label).
 * Any other uri gives a null cursor.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Contacts.DISPLAY_NAME + " TEXT)");
                db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER, "
                        + Phone.LABEL + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                cursor = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PHONES:
                cursor = db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PHONE_LOOKUP:
                cursor = lookup(db, uri.getLastPathSegment());
                break;
            default:
                return null;
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** _id, display_name and number of every phone whose number matches number. */
    private Cursor lookup(SQLiteDatabase db, String number) {
        MatrixCursor result = new MatrixCursor(new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER});
        Cursor phones = db.rawQuery("SELECT c." + Contacts._ID + ", c." + Contacts.DISPLAY_NAME + ", p." + Phone.NUMBER
                + " FROM phones p JOIN contacts c ON c." + Contacts._ID + " = p." + Phone.CONTACT_ID, null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(2))) {
                result.addRow(new Object[]{phones.getLong(0), phones.getString(1), phones.getString(2)});
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case PHONES:
                table = "phones";
                break;
            default:
                return null;
        }
        long id = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
