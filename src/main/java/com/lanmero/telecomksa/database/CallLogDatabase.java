/*
 * Wraps one SQLite table of call log entries behind a SQLiteOpenHelper. toValues maps a
 * CallLogEntry to columns, and readAll maps cursor rows back and closes the cursor. Query methods
 * need open() first, because the database field is null until then. close() then release() shut
 * the connection and the helper. The table is created on first open and dropped on a version
 * change.
 */
package com.lanmero.telecomksa.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmero.telecomksa.model.CallLogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's call log, one SQLite table. Callers open() it, do their work, then close() and
 * release() it.
 */
public class CallLogDatabase {
    private static final String DATABASE_NAME = "calllogs.db";
    /**
     * Raising this runs onUpgrade, which drops the table and every stored log.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CALL_LOGS = "call_logs";

    private static final String KEY_ID = "_id";
    private static final String KEY_NUMBER = "number";
    /**
     * The number form that getCallLogs matches on, stored beside the number as dialled.
     */
    private static final String KEY_NORMALIZED_NUMBER = "normalized_number";
    private static final String KEY_NAME = "name";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DATE = "date";
    private static final String KEY_CALL_TYPE = "call_type";
    private static final String KEY_INCOMING = "incoming";
    /**
     * In both toValues and readAll, call_status holds the entry's call duration.
     */
    private static final String KEY_CALL_STATUS = "call_status";
    private static final String KEY_TIMESTAMP = "timestamp";

    private final DatabaseHelper helper;
    /**
     * Null until open(); every insert, update and query goes through it.
     */
    private SQLiteDatabase database;

    public CallLogDatabase(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        // On first use the helper creates the file and, through onCreate, the table.
        database = helper.getWritableDatabase();
    }

    public void close() {
        database.close();
    }

    public void release() {
        helper.close();
    }

    /**
     * Returns the entry with its new id, or null when the row could not be written.
     */
    public CallLogEntry insertCallLog(CallLogEntry entry) {
        // insert returns -1 on failure instead of throwing, and that case becomes null here.
        long id = database.insert(TABLE_CALL_LOGS, null, toValues(entry));
        if (id == -1) {
            return null;
        }
        // The same object is returned with its new row id filled in, ready for updateCallLog.
        entry.setId(id);
        return entry;
    }

    public void updateCallLog(CallLogEntry entry) {
        // Every column is overwritten from the entry, and the row is matched by id; an entry that
        // was never inserted matches no row and nothing changes.
        database.update(TABLE_CALL_LOGS, toValues(entry), KEY_ID + " = ?",
                new String[]{String.valueOf(entry.getId())});
    }

    /**
     * Entries for one normalized number on one date, newest first. Both strings must match exactly
     * as they were stored.
     */
    public List<CallLogEntry> getCallLogs(String normalizedNumber, String date) {
        Cursor cursor = database.query(TABLE_CALL_LOGS, null,
                KEY_NORMALIZED_NUMBER + " = ? AND " + KEY_DATE + " = ?",
                new String[]{normalizedNumber, date}, null, null, KEY_TIMESTAMP + " DESC");
        return readAll(cursor);
    }

    /**
     * The newest entry of this user by timestamp, or null when there is none.
     */
    public CallLogEntry getLastCallLog(String username) {
        Cursor cursor = database.query(TABLE_CALL_LOGS, null, KEY_USERNAME + " = ?",
                new String[]{username}, null, null, KEY_TIMESTAMP + " DESC", "1");
        List<CallLogEntry> list = readAll(cursor);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every entry, newest first.
     */
    public List<CallLogEntry> getAllCallLogs() {
        Cursor cursor = database.query(TABLE_CALL_LOGS, null, null, null, null, null,
                KEY_TIMESTAMP + " DESC");
        return readAll(cursor);
    }

    /**
     * The id is left out, so an insert takes a new id and an update keeps the row's id.
     */
    private ContentValues toValues(CallLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put(KEY_NUMBER, entry.getNumber());
        values.put(KEY_NORMALIZED_NUMBER, entry.getNormalizedNumber());
        values.put(KEY_NAME, entry.getName());
        values.put(KEY_USERNAME, entry.getUsername());
        values.put(KEY_DATE, entry.getDate());
        values.put(KEY_CALL_TYPE, entry.getCallType());
        // Booleans are stored as 1 or 0, and readAll treats only 1 as true.
        values.put(KEY_INCOMING, entry.isIncoming() ? 1 : 0);
        values.put(KEY_CALL_STATUS, entry.getCallDuration());
        values.put(KEY_TIMESTAMP, entry.getTimestamp());
        return values;
    }

    /**
     * Reads from before the first row to the end, then closes the cursor, so callers must not use
     * or close it afterwards.
     */
    private List<CallLogEntry> readAll(Cursor cursor) {
        List<CallLogEntry> list = new ArrayList<CallLogEntry>();
        while (cursor.moveToNext()) {
            CallLogEntry entry = new CallLogEntry();
            entry.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
            entry.setNumber(cursor.getString(cursor.getColumnIndex(KEY_NUMBER)));
            entry.setNormalizedNumber(cursor.getString(cursor.getColumnIndex(KEY_NORMALIZED_NUMBER)));
            entry.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
            entry.setUsername(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
            entry.setDate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));
            entry.setCallType(cursor.getInt(cursor.getColumnIndex(KEY_CALL_TYPE)));
            entry.setIncoming(cursor.getInt(cursor.getColumnIndex(KEY_INCOMING)) == 1);
            entry.setCallDuration(cursor.getInt(cursor.getColumnIndex(KEY_CALL_STATUS)));
            entry.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP)));
            list.add(entry);
        }
        cursor.close();
        return list;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps an id from being reused after its row is deleted.
            db.execSQL("CREATE TABLE " + TABLE_CALL_LOGS + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_NUMBER + " TEXT, "
                    + KEY_NORMALIZED_NUMBER + " TEXT, "
                    + KEY_NAME + " TEXT, "
                    + KEY_USERNAME + " TEXT, "
                    + KEY_DATE + " TEXT, "
                    + KEY_CALL_TYPE + " INTEGER, "
                    + KEY_INCOMING + " INTEGER, "
                    + KEY_CALL_STATUS + " INTEGER, "
                    + KEY_TIMESTAMP + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table before it is recreated, so an upgrade loses all
            // stored logs.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_LOGS);
            onCreate(db);
        }
    }
}
