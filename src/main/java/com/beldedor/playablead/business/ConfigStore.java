/*
 * Per placement id, a concrete store must supply loading for a scene type, readiness and expiry
 * checks, showing, extra info and parameters, and teardown.
 */
package com.beldedor.playablead.business;

import java.util.Map;

public abstract class ConfigStore {

    public abstract void show(String placementId, int sceneType);

    public abstract void setExtraInfo(String placementId, String info);

    public abstract void destroy();

    public abstract boolean isReady(String placementId);

    public abstract void load(String placementId, int sceneType, boolean notify);

    public abstract boolean isExpired(String placementId);

    public abstract Map<String, Object> getExtraParams(String placementId);
}
