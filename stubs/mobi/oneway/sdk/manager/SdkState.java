// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.manager;

public class SdkState {
    public static boolean reconfigurable;
    public static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void reset() {
        initialized = false;
    }
}
