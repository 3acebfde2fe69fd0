/*
 * Contract for a database order queue: open with init, submit with enqueue, and register per-table
 * change callbacks.
 */
package com.up.ads.analysis.db;

import android.content.Context;

import com.up.ads.analysis.storage.db.ResultCallback;
import com.up.ads.analysis.order.DbOrder;

public interface DbManager {
    void init(Context context, String name, int version);
    void enqueue(DbOrder order);
    void addResultListener(String tableName, ResultCallback callback);
}
