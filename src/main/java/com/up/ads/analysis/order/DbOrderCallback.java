package com.up.ads.analysis.order;

import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.db.CursorWrapper;

/**
 * Result hooks called on the worker thread: queries get the cursor, SQL writes a success flag,
 * void calls the database.
 */
public interface DbOrderCallback {
    void onQueried(DbOrder order, CursorWrapper cursor);
    void onUpdated(DbOrder order, boolean result);
    void onExecuted(DbOrder order, SQLiteDatabase database);
}
