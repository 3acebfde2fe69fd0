/*
 * Mutable analytics record; level defaults to 3, the other fields to zero or null.
 */
package com.up.ads.analysis.event;

public class AnalysisEvent {
    public String key;
    public String value;
    public String msgKey;
    public int sendState;
    public int level = 3;
    public long date;
}
