/*
 * Data access for the webview table, which records per trigger and promotion when it was last
 * accessed, whether it is hidden and its cached template fields. insertWebView adds a row from a
 * Template, updateWebView refreshes it from a Trigger, updateWebViewHide sets the hide flag, and
 * the select methods read rows back. Writes run in a transaction whose endTransaction in finally
 * rolls back unless setTransactionSuccessful was reached. A failure inside a write surfaces as
 * DBException.
 */
package com.linecorp.pion.promotion.internal.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.internal.database.PromotionDatabase;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.model.Trigger;

import java.util.Date;

/**
 * Process-wide holder of the promotion database; every method opens the database through the
 * shared open helper.
 */
public class WebViewDaoImpl {
    private static volatile WebViewDaoImpl sharedInstance = null;

    /**
     * Each method asks this helper for a database on every call rather than keeping one open.
     */
    PromotionDatabase dbOpenHelper;

    /**
     * Public, so an instance separate from the shared one can be built around any
     * PromotionDatabase.
     */
    public WebViewDaoImpl(PromotionDatabase promotionDatabase) {
        dbOpenHelper = promotionDatabase;
    }

    /**
     * Double-checked locking on the volatile field builds one instance; only the first call's
     * context is used and later arguments are ignored.
     */
    public static WebViewDaoImpl createInstance(Context context) {
        if (sharedInstance == null) {
            synchronized (WebViewDaoImpl.class) {
                if (sharedInstance == null) {
                    sharedInstance = new WebViewDaoImpl(new PromotionDatabase(context));
                }
            }
        }

        return sharedInstance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static WebViewDaoImpl getInstance() {
        return sharedInstance;
    }

    /**
     * Inserts a new row; hide is not set, so it takes the column default of 0.
     */
    public void insertWebView(String triggerId, Template template) throws DBException {
        String promotionId = template.getPromotionId();
        // Stored as a decimal string of epoch milliseconds.
        String ts = Long.toString(new Date().getTime());
        boolean allowCache = template.isAllowCache();
        String channel = template.getChannel();
        String frameJson = template.getFrameJson();
        String type = template.getType();

        ContentValues values = new ContentValues();
        // database column ←→ Java param mapping
        values.put("triggerId", triggerId);
        values.put("promotionId", promotionId);

        values.put("lastAccessTimestamp", ts);
        // SQLite stores the boolean as 1 or 0.
        values.put("allowCache", allowCache);
        values.put("channel", channel);
        values.put("frame", frameJson);
        values.put("type", type);

        // The database is opened before the try, so a failure to open propagates unchanged rather
        // than as DBException.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // A duplicate (promotionId, triggerId) makes insert return -1 instead of throwing, so
            // no DBException follows.
            db.insert("webview", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The cause is dropped; only this fixed message reaches the caller.
            throw new DBException("an error occured while inserting");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when the composite key matches a row; the key allows at most one.
     */
    public boolean isWebViewExist(String triggerId, String promotionId) {
        // The order must match the selection below: triggerId first, then promotionId.
        String[] parameterValues = {triggerId, promotionId};

        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("webview",
                                 null,
                                 "triggerId=? AND promotionId=?",
                                 parameterValues,
                                 null,
                                 null,
                                 null);

        // moveToFirst is true only when at least one row matched.
        boolean result = cursor.moveToFirst();
        cursor.close();

        Log.d("PION_DBManager", "isWebViewExist: " + result);
        return result;
    }

    /**
     * If no row matches, the returned Trigger keeps its default field values.
     */
    public Trigger selectWebViewTimestampHide(String triggerId, String promotionId) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        String[] projection = {"lastAccessTimestamp", "hide"};
        String selection = "triggerId = ? AND promotionId = ?";
        String[] selectionArgs = {triggerId, promotionId};

        Cursor cursor = db.query("webview",
                                 projection,
                                 selection,
                                 selectionArgs,
                                 null,
                                 null,
                                 null);

        Trigger trigger = new Trigger();
        // The primary key limits this to at most one row; with more, the last would win.
        while (cursor.moveToNext()) {
            // lastAccessTimestamp comes back as the decimal millisecond string written by
            // insertWebView or updateWebView.
            trigger.setLastAccessTimestamp(cursor.getString(cursor.getColumnIndex("lastAccessTimestamp")));
            trigger.setHide(cursor.getInt(cursor.getColumnIndex("hide")));
        }

        cursor.close();

        return trigger;
    }

    /**
     * Removes every row of webview within one transaction; the table itself stays.
     */
    public void truncateWebViewTables() throws DBException {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            db.delete("webview", null, null);
            db.execSQL("DELETE FROM webview");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new DBException("truncateWebViewTables error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the row's cached fields and refreshes lastAccessTimestamp; hide is not in the
     * values, so it is kept.
     */
    public void updateWebView(String triggerId, Trigger trigger) throws DBException {
        // Uses the same epoch-millisecond string form as insertWebView.
        String ts = Long.toString(new Date().getTime());
        // getTemplate() must not be null; otherwise these calls throw before the transaction
        // starts, as NullPointerException rather than DBException.
        boolean allowCache = trigger.getTemplate().isAllowCache();
        String channel = trigger.getTemplate().getChannel();
        String frameJson = trigger.getTemplate().getFrameJson();
        String type = trigger.getTemplate().getType();

        ContentValues values = new ContentValues();
        // database column ←→ Java param mapping
        values.put("triggerId", triggerId);
        values.put("lastAccessTimestamp", ts);
        values.put("allowCache", allowCache);
        values.put("channel", channel);
        values.put("frame", frameJson);
        values.put("type", type);

        // No matching row means nothing changes and no exception is raised.
        String selection = "triggerId= ? AND promotionId = ?";
        // The row is found by trigger.getPromotionId(), while insertWebView keyed it by the
        // template's promotionId, so the two must agree for the update to match.
        String[] selectionArgs = {triggerId, trigger.getPromotionId()};

        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.update("webview", values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new DBException("updateWebView error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Does nothing when the row is absent, so hide can only change on a row already inserted.
     */
    public void updateWebViewHide(String triggerId, String promotionId, Integer hide) throws
            DBException {

        // The existence check and the update below are separate queries, not one transaction.
        if (isWebViewExist(triggerId, promotionId)) {

            Log.d("PION_DBManager", "Update :: " + triggerId + " : " + promotionId +" >>" + hide);

            String selection = "triggerId= ? AND promotionId = ?";
            String[] selectionArgs = {triggerId, promotionId};

            ContentValues values = new ContentValues();
            // Only hide is written; the timestamp and template fields stay as they were.
            values.put("hide", hide);

            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.update("webview", values, selection, selectionArgs);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new DBException("updateWebViewHide error: " + e.getMessage());
            } finally {
                Log.d("PION_DBManager", "Success :: " + triggerId + " : " + promotionId + " >>" + hide);
                db.endTransaction();
            }
        }
    }
}
