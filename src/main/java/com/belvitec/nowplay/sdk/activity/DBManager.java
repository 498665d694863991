/*
 * Keeps string values under string keys in one SQLite table, reached through SQLiteOpenHelper. The
 * helper creates the table on first use and rebuilds it empty when the version passed to the
 * constructor rises. select, insert, update and delete each open the readable or writable database
 * themselves, so callers only need the helper instance.
 */
package com.belvitec.nowplay.sdk.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One key/value table for LocalActivityManagerImpl. Values go in and out as parameters.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "np_activity";

    public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // prop_key is the primary key, so each key holds at most one row, and insert's replace
        // depends on that.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (prop_key TEXT PRIMARY KEY, prop_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every stored pair is lost when the version number rises.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * The stored value, or "" when the key has none.
     */
    public String select(String key) {
        // A missing row and a NULL value both come back as "", so callers cannot tell them from a
        // stored empty string.
        String result = "";
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT prop_value FROM " + TABLE_NAME + " WHERE prop_key = ?", new String[]{key});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                result = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public void insert(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("prop_key", key);
        values.put("prop_value", value);
        // CONFLICT_REPLACE swaps out the row of an existing key, so insert also serves to
        // overwrite.
        getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void update(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("prop_value", value);
        // If the key has no row, nothing changes and no row is created; insert is the call that
        // creates one.
        getWritableDatabase().update(TABLE_NAME, values, "prop_key = ?", new String[]{key});
    }

    public void delete(String key) {
        getWritableDatabase().delete(TABLE_NAME, "prop_key = ?", new String[]{key});
    }
}
