/*
 * Drives the ad SDK once under Robolectric and prints each step. It registers one monitor for two
 * placements and marks only video_1 ready. It then configures, waits for init, and shows both
 * placements. The monitor only prints the SDK errors and ad closes it is told of.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.manager.AdRegistry;

// The Oneway library's short session: configure, wait for init, show a ready placement and an unknown one,
// then the harmless mistake it checks for (an empty app id). Run: mvn -q test -Dtest=AdSdkExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMonitor monitor = new AdMonitor() {
            @Override
            public void onSdkError(OnewaySdkError error, String message) {
                System.out.println("monitor onSdkError " + error + " " + message);
            }

            @Override
            public void onAdClose(String closeTag, OnewayAdCloseType type) {
                System.out.println("monitor onAdClose " + closeTag + " " + type);
            }
        };
        // The same monitor object is registered under both ids, but only video_1 is added to
        // readyPlacements, so the two show calls meet different states.
        AdRegistry.monitors.put("video_1", monitor);
        AdRegistry.monitors.put("nope", monitor);
        AdRegistry.readyPlacements.add("video_1");

        AdSdk.configure(activity, "demo-app");
        // Polls isInited every 10 ms, at most 200 times, so about 2 s. The loop ends silently
        // either way, and the next line prints both flags.
        for (int i = 0; i < 200 && !AdSdk.isInited(); i++) {
            Thread.sleep(10);
        }
        System.out.println("configured=" + AdSdk.isConfigured() + " inited=" + AdSdk.isInited());
        System.out.println("show video_1 (ready=" + AdSdk.isPlacementReady("video_1") + ")");
        AdSdk.showAdVideo(activity, "video_1", "close_1", true);
        System.out.println("show nope (ready=" + AdSdk.isPlacementReady("nope") + ")");
        AdSdk.showAdVideo(activity, "nope", "close_2", true);

        System.out.println("configure again with an empty app id");
        AdSdk.configure(activity, "");
    }
}
