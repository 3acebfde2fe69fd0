// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.base;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;

public interface AdMonitor {
    void onSdkError(OnewaySdkError error, String message);

    void onAdClose(String closeTag, OnewayAdCloseType type);
}
