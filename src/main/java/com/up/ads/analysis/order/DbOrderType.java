/*
 * Order kinds; only inserts are batched, the rest run one at a time.
 */
package com.up.ads.analysis.order;

public enum  DbOrderType {
    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeQueryData,
    ALYDBOrderTypeUpdateData,
    ALYDBOrderTypeDeleteData,
    ALYDBOrderTypeExeVoidCall,
    ALYDBOrderTypeResetSendState,
}
