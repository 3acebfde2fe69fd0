/*
 * Receives the name of a table as its only result.
 */
package com.up.ads.analysis.storage.db;

public interface ResultCallback {
    void onResult(String table);
}
