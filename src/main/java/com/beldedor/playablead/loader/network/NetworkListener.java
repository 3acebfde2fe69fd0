/*
 * Called by NetworkMonitor on each connectivity broadcast.
 */
package com.beldedor.playablead.loader.network;

public interface NetworkListener {
    void onNetworkChanged(boolean connected, boolean fast);
}
