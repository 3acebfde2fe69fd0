package com.up.ads.adapter;

/**
 * Receives the launch-check result. requestId is the one parsed from the server reply.
 */
public interface AdapterCheckListener {

    /**
     * 校验通过
     * @param requestId
     * @param adapterBase
     */
    public void onCheckPassed(String requestId, AdAdapterBase adapterBase);

    /**
     * 校验失败
     * @param requestId
     * @param adapterBase
     */
    public void onCheckFailed(String requestId, AdAdapterBase adapterBase);
}
