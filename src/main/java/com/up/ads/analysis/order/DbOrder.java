package com.up.ads.analysis.order;

/**
 * One unit of queued database work; which fields matter depends on type.
 */
public class DbOrder {
    public String table;
    public Object data;
    public DbOrderType type;
    public String sql;
    public DbOrderCallback callback;
}
