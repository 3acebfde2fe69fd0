/*
 * Mutable holder for identifiers, the privacy flag, check-in time and remote configuration, read
 * and written directly through public fields.
 */
package com.up.ads.analysis.session;

import java.util.Map;

public class SessionState {
    public String appKey;
    public String channel;
    public boolean privacyInfoDisabled;
    public int deviceId;
    public String customerId;
    public String userId;
    public Map<String, Object> remoteConfig;
    public long lastCheckinTime;
    public Map<String, String> extras;

    public SessionState() {
        super();
    }
}
