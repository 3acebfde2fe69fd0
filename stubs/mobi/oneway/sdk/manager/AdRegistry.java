// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.manager;

import java.util.HashMap;
import java.util.HashSet;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.campaign.AdCampaign;

public class AdRegistry {
    public static HashMap<String, AdMonitor> monitors = new HashMap<>();
    public static HashSet<String> readyPlacements = new HashSet<>();

    public static void reportSdkError(OnewaySdkError error, String message) {
        for (AdMonitor monitor : monitors.values()) {
            monitor.onSdkError(error, message);
        }
    }

    public static void clear() {
        monitors.clear();
        readyPlacements.clear();
    }

    public static String getPlacementId(AdCampaign campaign) {
        return campaign == null ? null : campaign.placementId;
    }

    public static boolean isReady(String tag) {
        return readyPlacements.contains(tag);
    }

    public static AdMonitor getMonitor(String tag) {
        return tag == null ? null : monitors.get(tag);
    }
}
