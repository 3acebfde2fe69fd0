// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.core;

import org.json.JSONObject;

import mobi.oneway.sdk.manager.AdRegistry;

class AdWebShower {
    static boolean show(String tag, JSONObject orientation, String closeTag, boolean newShow) {
        return AdRegistry.isReady(tag);
    }
}
