// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.util;

public class TaskRunner {
    public static void post(Runnable r) {
        r.run();
    }

    public static void reset() {
    }
}
