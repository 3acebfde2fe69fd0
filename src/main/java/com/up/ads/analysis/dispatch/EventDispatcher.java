/*
 * Dispatcher contract: register services, flush queued events, or drop pending ones.
 */
package com.up.ads.analysis.dispatch;

public interface EventDispatcher {
    void register(AnalysisService service);
    void flush();
    void clearPending();
}
