/*
 * Key-value store over the metadata table: setValue writes a row and getValue reads the value back
 * by name. A database is obtained from the open helper on every call.
 */
package com.linecorp.pion.promotion.internal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.pion.promotion.internal.database.MetadataDatabase;

/**
 * Reads and writes the named values of the metadata table; values are bound as parameters.
 */
public class MetadataDaoImpl {
    private final MetadataDatabase dbOpenHelper;

    public MetadataDaoImpl(MetadataDatabase metadataDatabase) {
        dbOpenHelper = metadataDatabase;
    }

    public void setValue(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Because name is the primary key, CONFLICT_REPLACE turns a second write of the same name
        // into an overwrite, so each name keeps one value.
        dbOpenHelper.getWritableDatabase().insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no value is stored under the name.
     */
    public String getValue(String name) {
        Cursor cursor = dbOpenHelper.getReadableDatabase().query("metadata", new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            cursor.close();
        }
    }
}
