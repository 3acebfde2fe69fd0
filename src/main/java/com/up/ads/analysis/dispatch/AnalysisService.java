/*
 * Analytics service contract: runs database orders and reports user-id and permission state.
 */
package com.up.ads.analysis.dispatch;

import com.up.ads.analysis.order.DbOrderCallback;

public interface AnalysisService {
    void dispatchDbOrder(DbOrderCallback callback, Object obj);
    boolean hasUserId();
    boolean isAllowed();
}
