/*
 * Runs database orders one after another on a single background thread created by init. enqueue
 * adds an order to a shared pending list under the write lock and, if no pass is running or
 * posted, posts writeTask 50 ms later. Each pass drains the list: runs of consecutive inserts
 * execute together in one transaction, and any other order runs alone with its result handed to
 * the order's callback. After an insert batch commits, listeners registered with addResultListener
 * are told which tables changed.
 */
package com.up.ads.analysis.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.config.log.LogConfig;
import com.up.ads.analysis.storage.db.EventDbHelper;
import com.up.ads.analysis.storage.db.ResultCallback;
import com.up.ads.analysis.order.DbOrder;
import com.up.ads.analysis.order.DbOrderType;
import com.up.ads.analysis.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DbManagerImpl implements DbManager {
    private EventDbHelper dbHelper;
    private ReadWriteLock rwLock;
    private Lock readLock;
    private Lock writeLock;
    /**
     * Orders not yet run, in arrival order, shared between enqueue callers and the worker thread.
     */
    private List<DbOrder> pendingOrders;
    private SQLiteDatabase database;
    private Handler handler;
    private Map<String, ResultCallback> resultListeners;
    private boolean running;
    private boolean scheduled;
    /**
     * Set once the writable database has opened; until then every pass retries opening it.
     */
    private boolean dbReady;
    private Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that an enqueue arriving while this pass runs can post the next
            // one.
            scheduled = false;
            if (!dbReady) {
                try {
                    database = dbHelper.getWritableDatabase();
                    dbReady = database != null && database.isOpen();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When the database cannot be opened the orders stay queued, and the next enqueue
            // posts a fresh attempt.
            if (!dbReady) {
                return;
            }
            List<DbOrder> batchOrders = new ArrayList<>();
            running = true;
            boolean shouldContinue = true;
            // Each round takes either one insert batch or one other order off the queue, and stops
            // when the queue is empty. Example: queue I1, I2, U1, I3 gives round one I1+I2 with U1
            // left queued, round two U1, round three I3, then round four finds it empty and ends.
            while (shouldContinue) {
                batchOrders.clear();
                DbOrder currentOrder = null;
                readLock.lock();
                if (pendingOrders.size() > 0) {
                    // Collect consecutive inserts into one batch; a following non-insert order stays queued
                    while (true) {
                        DbOrder order = pendingOrders.get(0);
                        if (order.type == DbOrderType.ALYDBOrderTypeInsertData) {
                            batchOrders.add(order);
                            pendingOrders.remove(order);
                            if (pendingOrders.size() > 0) {
                                continue;
                            }
                            currentOrder = null;
                            break;
                        }
                        // A non-insert order is removed only when nothing was batched; otherwise
                        // it stays at the head for the next round, which keeps queue order.
                        currentOrder = order;
                        if (batchOrders.size() == 0) {
                            pendingOrders.remove(order);
                        }
                        break;
                    }
                } else {
                    shouldContinue = false;
                    running = false;
                }
                readLock.unlock();
                if (shouldContinue) {
                    try {
                        if (batchOrders.size() > 0) {
                            List<String> changedTables = null;
                            // Changed tables are collected only once at least one listener has
                            // been registered.
                            if (resultListeners != null) {
                                changedTables = new ArrayList<>();
                            }
                            // One transaction covers the whole batch: an exception in any
                            // statement ends it without success, rolling back every insert, and
                            // those orders, already off the queue, are not retried.
                            database.beginTransaction();
                            boolean transactionEnded = false;
                            try {
                                if (LogConfig.enabled) {
                                    Logger.log("开始插入数据：" + batchOrders.size());
                                }
                                for (DbOrder order : batchOrders) {
                                    if (!TextUtils.isEmpty(order.sql)) {
                                        database.execSQL(order.sql);
                                    }
                                    // Each distinct table is recorded once, so its listener fires
                                    // once per batch however many inserts hit it.
                                    if (resultListeners != null && !TextUtils.isEmpty(order.table) && changedTables != null && !changedTables.contains(order.table)) {
                                        changedTables.add(order.table);
                                    }
                                }
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                transactionEnded = true;
                                if (LogConfig.enabled) {
                                    Logger.log("完成插入数据：" + batchOrders.size());
                                }
                                // Listeners run on this worker thread after commit, so they see
                                // the inserted rows.
                                if (resultListeners != null && changedTables.size() > 0) {
                                    for (String table : changedTables) {
                                        ResultCallback callback = resultListeners.get(table);
                                        if (callback != null) {
                                            callback.onResult(table);
                                        }
                                    }
                                }
                                if (LogConfig.enabled) {
                                    Logger.log("====数据插入运行完成===");
                                }
                            } catch (Throwable error) {
                                // Skipped when the failure came after commit, for example from a
                                // listener, since the transaction already ended.
                                if (!transactionEnded) {
                                    try {
                                        database.endTransaction();
                                    } catch (Throwable ignored) {
                                    }
                                }
                                error.printStackTrace();
                            } finally {
                                batchOrders.clear();
                            }
                        } else {
                            if (currentOrder != null) {
                                // Non-query orders and queries with empty SQL land here; a query
                                // with empty SQL matches neither inner branch and is dropped
                                // without a callback.
                                if (TextUtils.isEmpty(currentOrder.sql) || currentOrder.type != DbOrderType.ALYDBOrderTypeQueryData) {
                                    // A void call hands the open database to its callback, which
                                    // runs its own work on the worker thread.
                                    if (currentOrder.type == DbOrderType.ALYDBOrderTypeExeVoidCall) {
                                        if (currentOrder.callback != null) {
                                            currentOrder.callback.onExecuted(currentOrder, database);
                                        }
                                    } else if (!TextUtils.isEmpty(currentOrder.sql) && (currentOrder.type == DbOrderType.ALYDBOrderTypeUpdateData || currentOrder.type == DbOrderType.ALYDBOrderTypeResetSendState || currentOrder.type == DbOrderType.ALYDBOrderTypeDeleteData)) {
                                        // Update, reset-send-state and delete orders run their SQL
                                        // outside any transaction and report success or failure to
                                        // the callback instead of throwing.
                                        boolean success = false;
                                        try {
                                            database.execSQL(currentOrder.sql);
                                            success = true;
                                        } catch (Exception ignored) {
                                        }
                                        if (currentOrder.callback != null) {
                                            currentOrder.callback.onUpdated(currentOrder, success);
                                        }
                                    }
                                } else {
                                    Cursor cursor = null;
                                    try {
                                        cursor = database.rawQuery(currentOrder.sql, null);
                                        CursorWrapper wrapper = new CursorWrapper();
                                        wrapper.setCursor(cursor);
                                        // The callback takes ownership of the cursor
                                        if (currentOrder.callback != null) {
                                            currentOrder.callback.onQueried(currentOrder, wrapper);
                                        } else if (cursor != null) {
                                            cursor.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A failure in the query or in the callback closes the
                                        // cursor, even one the callback already received.
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Any other failure is logged and the loop moves on to the next round.
                        th.printStackTrace();
                    }
                }
            }
            running = false;
        }
    };

    @Override
    public void init(Context context, String databaseName, int version) {
        this.dbHelper = new EventDbHelper(context, databaseName, null, version);
        this.rwLock = new ReentrantReadWriteLock(true);
        this.readLock = this.rwLock.readLock();
        this.writeLock = this.rwLock.writeLock();
        this.pendingOrders = new ArrayList<>();
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    @Override
    public void enqueue(DbOrder order) {
        this.writeLock.lock();
        // The same order object is queued only once, since DbOrder keeps Object's identity
        // equality.
        if (!this.pendingOrders.contains(order)) {
            this.pendingOrders.add(order);
        }
        // Flags are read under the lock and the task posted outside it; the 50 ms delay lets
        // several quick enqueues share one pass and one insert transaction.
        boolean runningNow = this.running;
        boolean scheduledNow = this.scheduled;
        this.writeLock.unlock();
        if (!runningNow && !scheduledNow) {
            this.scheduled = true;
            this.handler.postDelayed(this.writeTask, 50L);
        }
    }

    @Override
    public void addResultListener(String tableName, ResultCallback callback) {
        if (tableName == null || callback == null) {
            return;
        }
        // The map is created on first registration; until then insert batches skip collecting
        // changed tables.
        if (this.resultListeners == null) {
            this.resultListeners = new ConcurrentHashMap<>();
        }
        // One listener per table: registering the same name again replaces the earlier one.
        this.resultListeners.put(tableName, callback);
    }
}
