/*
 * Callback through which Logger passes each message text.
 */
package com.beldedor.playablead.business.tracking;

public interface LogListener {
    void onLog(String log);
}
