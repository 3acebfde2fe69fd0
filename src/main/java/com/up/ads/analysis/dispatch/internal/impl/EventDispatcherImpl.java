/*
 * Sends stored analytics events in batches. flush queues a database order; onExecuted then reads
 * up to 50 rows with sendState 1 from EventTable2, sets them to 2 and hands them to HttpSession.
 * onRequestDone queues a delete for sent rows or a reset for unsent ones. A successful batch
 * triggers the next flush, so the table drains 50 rows per round.
 */
package com.up.ads.analysis.dispatch.internal.impl;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.up.ads.analysis.db.CursorWrapper;
import com.up.ads.analysis.dispatch.AnalysisService;
import com.up.ads.analysis.dispatch.EventDispatcher;
import com.up.ads.analysis.http.session.DataRequest;
import com.up.ads.analysis.http.session.HttpSession;
import com.up.ads.analysis.http.session.RequestCallback;
import com.up.ads.analysis.order.DbOrder;
import com.up.ads.analysis.order.DbOrderCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有 userId 时从表中取出待发送的数据交给 HttpSession，发送完成后删除或退回
 */
public class EventDispatcherImpl implements EventDispatcher, DbOrderCallback, RequestCallback {
    /**
     * Identity marker in a DbOrder's data meaning select the next batch; String data is run as SQL
     * instead.
     */
    private static final Object SELECT_MARKER = new Object();
    private AnalysisService service;
    private HttpSession httpSession;

    @Override
    public void register(AnalysisService service) {
        this.service = service;
        // The session is created once; later registrations only replace the service.
        if (this.httpSession == null) {
            this.httpSession = new HttpSession();
            this.httpSession.setListener(this);
        }
    }

    @Override
    public void flush() {
        // Nothing is sent until a service with a user id is registered.
        if (this.service == null || !this.service.hasUserId()) {
            return;
        }
        this.service.dispatchDbOrder(this, SELECT_MARKER);
    }

    @Override
    public void clearPending() {
        flush();
    }

    @Override
    public void onExecuted(DbOrder order, SQLiteDatabase database) {
        // String data is one of the delete or update statements built in onRequestDone; data that
        // is neither a String nor the marker is ignored.
        if (order.data instanceof String) {
            database.execSQL((String) order.data);
            return;
        }
        if (order.data != SELECT_MARKER) {
            return;
        }
        // 取出并标记为发送中，同一条数据不会被发送两次
        List<Map<String, Object>> list = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        CursorWrapper wrapper = new CursorWrapper();
        wrapper.setCursor(database.rawQuery("SELECT ID, value FROM EventTable2 WHERE sendState=1 ORDER BY ID LIMIT 50", null));
        wrapper.moveToFirst();
        while (wrapper.hasRows()) {
            Map<String, Object> item = new HashMap<>();
            item.put("ID", wrapper.getInt("ID"));
            item.put("value", wrapper.getStringByName("value"));
            list.add(item);
            ids.append(ids.length() > 0 ? "," : "").append(item.get("ID"));
            wrapper.moveToNext();
        }
        wrapper.close();
        // An empty batch ends the chain of flushes started by successful sends.
        if (list.isEmpty()) {
            return;
        }
        database.execSQL("UPDATE EventTable2 SET sendState=2 WHERE ID IN (" + ids + ")");
        this.httpSession.enqueueList(list);
    }

    @Override
    public void onQueried(DbOrder order, CursorWrapper cursor) {
        cursor.close();
    }

    @Override
    public void onUpdated(DbOrder order, boolean result) {
    }

    @Override
    public boolean isNetworkConnected() {
        // Without a registered service this reports connected; otherwise the service's isAllowed
        // decides.
        return this.service == null || this.service.isAllowed();
    }

    @Override
    public void onRequestDone(DataRequest data, boolean isSucc) {
        String ids = isSucc ? data.getIdList() : data.buildRemainingIds();
        // The id lists can end with a comma; e.g. "3,4," becomes "3,4" before it goes into the IN
        // clause.
        if (ids != null && ids.endsWith(",")) {
            ids = ids.substring(0, ids.length() - 1);
        }
        if (TextUtils.isEmpty(ids) || this.service == null) {
            return;
        }
        // A failed request puts only its remaining ids back to state 1 and adds one to failtime
        // for each, so a later flush picks them up again.
        this.service.dispatchDbOrder(this, isSucc ? "DELETE FROM EventTable2 WHERE ID IN (" + ids + ")"
                : "UPDATE EventTable2 SET sendState=1, failtime=failtime+1 WHERE ID IN (" + ids + ")");
        if (isSucc) {
            flush();
        }
    }
}
