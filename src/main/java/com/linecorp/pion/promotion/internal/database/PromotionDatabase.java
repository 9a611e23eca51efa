/*
 * SQLiteOpenHelper for promotion_data.db; on first open it creates the webview table that
 * WebViewDaoImpl reads and writes.
 */
package com.linecorp.pion.promotion.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the promotion_data.db file; the webview table is keyed by (promotionId, triggerId).
 */
public class PromotionDatabase extends SQLiteOpenHelper {
    public PromotionDatabase(Context context) {
        // onCreate runs only when the file does not yet exist, so a schema change needs a higher
        // version number to reach existing installs.
        super(context, "promotion_data.db", null, 1);
    }

    /**
     * hide defaults to 0, which insertWebView relies on because it never sets that column. The
     * composite primary key lets each (promotionId, triggerId) pair appear at most once.
     */
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE webview("
                + "promotionId text, "
                + "triggerId text, "
                + "lastAccessTimestamp text, "
                + "allowCache boolean, "
                + "hide integer default 0, "
                + "channel text, "
                + "frame text, "
                + "type text, "
                + " PRIMARY KEY ( promotionId, triggerId )"
                + " )");
    }

    /**
     * Called once, for a new database file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Runs only if the constructor's version rises above the file's, and it leaves the existing
     * tables untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
