// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.port;

public class Intent {
    public static void unregisterReceiver() {
    }
}
