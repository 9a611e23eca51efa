/*
 * SQLiteOpenHelper for promotion_metadata.db at schema version 1. onCreate builds the single
 * metadata table the first time the file is opened.
 */
package com.linecorp.pion.promotion.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the promotion_metadata.db file: one metadata table of named values (tracking ids).
 */
public class MetadataDatabase extends SQLiteOpenHelper {
    public MetadataDatabase(Context context) {
        super(context, "promotion_metadata.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making name the PRIMARY KEY is what lets MetadataDaoImpl.setValue replace a value
        // instead of adding a second row.
        db.execSQL("CREATE TABLE metadata(name text PRIMARY KEY, value text)");
    }

    /**
     * Empty: at version 1 there is no older schema to move from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
