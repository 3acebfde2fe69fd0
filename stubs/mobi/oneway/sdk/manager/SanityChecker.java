// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.manager;

public class SanityChecker {
    public static boolean check() {
        return true;
    }
}
