// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.http;

public class WebRequest {
    public static void stopAll() {
    }
}
