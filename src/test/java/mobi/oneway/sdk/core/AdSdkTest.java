/*
 * Tests configuring the ad SDK and showing a video, with one monitor, registered under two
 * placements, recording each error and close as text. setUp destroys any earlier SDK and clears
 * the stored activity, and configureAndWait polls isInited for up to about two seconds because
 * init finishes in the background. One test expects a ready placement to show silently and an
 * unready one to report an error and then an ERROR close; the other expects bad arguments and
 * calls before init to be reported.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.manager.AdRegistry;
import mobi.oneway.sdk.manager.SdkConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        AdSdk.destroy();
        SdkConfig.activity = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMonitor monitor = new AdMonitor() {
            @Override
            public void onSdkError(OnewaySdkError error, String message) {
                events.add(error + " " + message);
            }

            @Override
            public void onAdClose(String closeTag, OnewayAdCloseType type) {
                events.add("close " + closeTag + " " + type);
            }
        };
        // The same monitor under both placements puts every event in one list.
        AdRegistry.monitors.put("video_1", monitor);
        AdRegistry.monitors.put("nope", monitor);
    }

    private void configureAndWait(String appId) throws InterruptedException {
        AdSdk.configure(activity, appId);
        for (int i = 0; i < 200 && !AdSdk.isInited(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void configuredSdkShowsReadyPlacementAndReportsUnreadyOne() throws Exception {
        // Only video_1 is marked ready; "nope" stays unready.
        AdRegistry.readyPlacements.add("video_1");
        configureAndWait("demo-app");
        assertTrue(AdSdk.isInited());

        AdSdk.showAdVideo(activity, "video_1", "close_1", true);
        // Showing stores the given activity in SdkConfig.
        assertSame(activity, SdkConfig.activity);
        assertTrue(events.isEmpty());

        AdSdk.showAdVideo(activity, "nope", "close_2", true);
        assertEquals("[SHOW_ERROR Oneway Sdk failed: Placement \"nope\" is not ready, close close_2 ERROR]", events.toString());
    }

    @Test
    public void misuseIsReportedToTheMonitors() throws Exception {
        AdSdk.configure(activity, "");
        AdSdk.configure(null, "a");
        AdSdk.showAdVideo(activity, "nope", "c", true);
        AdSdk.showAdVideo(null, "nope", "c", true);
        // Each configure error appears twice, once for each registered monitor, while each show
        // error reaches only that placement's monitor, followed by an ERROR close carrying the
        // close tag.
        assertEquals("[INVALID_ARGUMENT Empty AppId, INVALID_ARGUMENT Empty AppId, INVALID_ARGUMENT Null activity, INVALID_ARGUMENT Null activity, "
                + "NOT_INITIALIZED Oneway Sdk failed: Oneway Sdk is not inited, close c ERROR, "
                + "INVALID_ARGUMENT Oneway Sdk failed: Activity must not be null, close c ERROR]", events.toString());

        configureAndWait("first");
        // A second configure after init keeps the first app id.
        AdSdk.configure(activity, "second");
        assertEquals("first", SdkConfig.appId);

        // destroy resets both the configured and inited flags, which setUp relies on for a clean
        // start.
        AdSdk.destroy();
        assertFalse(AdSdk.isConfigured());
        assertFalse(AdSdk.isInited());
    }
}
