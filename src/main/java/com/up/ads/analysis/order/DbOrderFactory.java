/*
 * Builds orders either from SQL text with a type or from a callback to run.
 */
package com.up.ads.analysis.order;

public class DbOrderFactory {

    public static DbOrder ofSql(String sql, DbOrderType type) {
        DbOrder dbOrder = new DbOrder();
        dbOrder.sql = sql;
        dbOrder.type = type;
        return dbOrder;
    }

    /**
     * Call orders carry no SQL; the worker passes the open database to onExecuted.
     */
    public static DbOrder ofCall(DbOrderCallback callback, Object data) {
        DbOrder dbOrder = new DbOrder();
        dbOrder.type = DbOrderType.ALYDBOrderTypeExeVoidCall;
        dbOrder.callback = callback;
        dbOrder.data = data;
        return dbOrder;
    }
}
