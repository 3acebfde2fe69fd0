package com.beldedor.playablead.business;

import java.util.Map;

public abstract class ConfigStore {

    public abstract void putInt(String key, int i);

    public abstract void putString(String configRequestParam, String hashName);

    public abstract void clear();

    public abstract boolean isEnabled(String placementId);

    public abstract void putIntWithFlag(String placementId, int count, boolean isEnabled);

    public abstract boolean hasKey(String placementId);

    public abstract Map<String, Object> getValues(String key);
}
