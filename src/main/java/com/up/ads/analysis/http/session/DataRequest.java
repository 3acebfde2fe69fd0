/*
 * Holds one list of event maps and cuts it into successive text payloads for upload. buildPayload
 * walks the items from offset, joins each map's "value" string and collects its "ID" into a
 * comma-separated list until a size limit is hit, then moves offset past the items it visited.
 * resetAndBuild clears the previous batch before building, so each new batch starts empty, while
 * getData returns the last batch for resending. tryTimes and sendAttempts count retries and posts
 * for the sending code.
 */
package com.up.ads.analysis.http.session;

import java.util.List;
import java.util.Map;

public class DataRequest {
    private int tryTimes;
    private int sendAttempts;
    public int requestId;
    private int batchCount;
    private int offset;
    private int itemCount;
    private int payloadLength;
    private int mapCount;
    private boolean hasMore;
    private String idList;
    private String dataText;
    public List items;


    public DataRequest(List items) {
        this.items = items;
    }


    /**
     * Returns -1 when the map is null, has no "ID", or holds a type other than Integer or Long; a
     * Long outside int range wraps through intValue.
     */
    private int extractId(Map<String, Object> item) {
        if (item == null || !item.containsKey("ID")) {
            return -1;
        }
        Object value = item.get("ID");
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        return -1;
    }

    private String extractValue(Map<String, Object> item) {
        if (item == null || !item.containsKey("value")) {
            return null;
        }
        Object value = item.get("value");
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }


    public int getTryTimes() {
        return this.tryTimes;
    }

    public void resetTryTimes() {
        this.tryTimes = 0;
    }

    /**
     * Allows a resend while fewer than three retries are counted, so tryTimes 0, 1 and 2 each
     * permit one more.
     */
    public boolean canRetry() {
        return this.tryTimes < 3;
    }

    public void incrementTryTimes() {
        this.tryTimes++;
    }

    public void recordSendAttempt() {
        this.sendAttempts++;
    }

    /**
     * Counts every post, success or failure, and stays false until the 129th.
     */
    public boolean isExhausted() {
        return this.sendAttempts > 128;
    }


    public String getData() {
        return this.dataText;
    }


    public String getIdList() {
        return this.idList;
    }

    public int getOffset() {
        return this.offset;
    }

    public boolean hasPendingItems() {
        return this.items != null && this.offset < this.items.size();
    }

    public int getBatchIndex() {
        return this.batchCount;
    }

    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * mapCount, payloadLength, idList and dataText carry over between buildPayload calls, so
     * clearing them here starts an empty batch instead of appending to the last one.
     */
    public String resetAndBuild() {
        this.mapCount = 0;
        this.payloadLength = 0;
        this.itemCount = 0;
        this.idList = null;
        this.dataText = null;
        return buildPayload();
    }

    public String buildPayload() {
        if (hasPendingItems()) {
            int batchOffset = this.offset;
            int totalLength = this.payloadLength;
            this.hasMore = false;
            StringBuilder dataBuilder = new StringBuilder();
            StringBuilder idBuilder = new StringBuilder();
            if (this.idList != null) {
                idBuilder.append(this.idList);
                this.idList = null;
            }
            if (this.dataText != null) {
                dataBuilder.append(this.dataText);
                this.dataText = null;
            }
            int i;
            for (i = batchOffset; i < this.items.size(); i++) {
                Object obj = this.items.get(i);
                if (obj instanceof Map) {
                    Map<String, Object> item = (Map) obj;
                    String itemValue = extractValue(item);
                    if (itemValue != null) {
                        // While fewer than 100 values were counted, cut at 48 KB once two are in; after that, cut at 16 KB.
                        if ((this.mapCount++ < 100 ? itemValue.length() + totalLength >= 49152 && this.mapCount >= 2 : itemValue.length() + totalLength >= 16384)) {
                            // mapCount was incremented for this value before the cut, so the
                            // skipped value still counts. For example, a first value of 60000
                            // chars is taken alone because mapCount is then 1, while a later value
                            // that lifts the total to 50000 ends the batch here with hasMore set.
                            this.hasMore = true;
                            break;
                        }
                        totalLength += itemValue.length();
                        dataBuilder.append(itemValue);
                        idBuilder.append(extractId(item));
                        idBuilder.append(",");
                    }
                }
            }
            // itemCount counts every index visited, including non-map entries and maps without a
            // string value, so offset lands on the first unvisited item; offset 0 and a cut at
            // index 4 give itemCount 4 and offset 4.
            this.batchCount++;
            this.itemCount = i - batchOffset;
            this.offset += this.itemCount;
            this.payloadLength = totalLength;
            this.idList = idBuilder.toString();
            this.dataText = dataBuilder.toString();
        }
        // With no pending items this returns the current dataText, which is null right after
        // resetAndBuild.
        return this.dataText;
    }

    /**
     * Joins the current idList with the ids of every map from offset on; the comma is skipped only
     * after the list's final index, so when that element is not a map the result ends with a
     * comma.
     */
    public String buildRemainingIds() {
        StringBuilder idBuilder = new StringBuilder();
        if (this.idList != null) {
            idBuilder.append(this.idList);
            if (!this.idList.endsWith(",")) {
                idBuilder.append(",");
            }
            this.idList = null;
        }
        for (int i = this.offset; i < this.items.size(); i++) {
            Object obj = this.items.get(i);
            if (obj instanceof Map) {
                Map<String, Object> item = (Map) obj;
                idBuilder.append(extractId(item));
                if (i < this.items.size() - 1) {
                    idBuilder.append(",");
                }
            }
        }
        return idBuilder.toString();
    }
}
