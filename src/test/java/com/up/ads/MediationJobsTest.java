/*
 * Robolectric tests of the mediation layer's normal jobs after init. They cover the config request
 * with the settings, placements and resources it yields; an interstitial and a reward video loaded
 * through the playable adapter and played on the ad screen; a house banner; and the exit dialog.
 * Each test runs the rig's init, which waits for the exit placement and the downloaded resources.
 * The test then records listener calls in got and compares their order. Started activities are
 * read from the application's shadow after it is cleared, so each check sees only the activity
 * started by the step under test.
 */
package com.up.ads;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.resource.ResourcePaths;
import com.up.ads.stub.ConfigServer;
import com.up.ads.stub.ReportServer;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.wrapper.banner.UPBannerAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;
import com.up.ads.wrapper.exit.UPExitAdListener;
import com.up.ads.wrapper.interstitial.InterstitialAdWrapper;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.video.RewardVideoAdWrapper;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediationJobsTest extends MediationRig {

    @Test
    public void initFetchesConfigThenDownloadsResources() throws Exception {
        init();
        Map<String, String> request = ConfigServer.REQUESTS.get(0);
        // Host, path, package and SDK version of the config request, joined with spaces into one
        // string to compare.
        assertEquals("config-global.adsdk.example /config com.up.ads 3006.8",
                request.get("host") + " " + request.get("path") + " " + request.get("__pkg") + " " + request.get("__sdk_ver"));
        // The SDK version is also kept in TrackingHelper's map.
        assertEquals("3006.8", TrackingHelper.CONFIG_MAP.get("__sdk_ver"));
        SettingsManager settings = SettingsManager.getInstance();
        // App id, max retries 2, retry interval at index 1 of 10000 ms, and reward video delay of
        // 1000 ms.
        assertEquals("demo-app 2 10000 1000", settings.getAppId() + " " + settings.getMaxRetryTimes() + " "
                + settings.getRetryInterval(1) + " " + settings.getAdTypeDelay(AdType.REWARDVIDEO));
        // Only the exit placement comes from this config.
        assertEquals(1, AdCheckManager.getInstance().getPlacements().size());
        AdUnitInfo exit = AdCheckManager.getInstance().getPlacement("EXIT_exit_ad").getUnits().get(0);
        assertEquals("Leaving already? true", exit.name + " " + exit.autoLoad);
        // The finished resource url is stored, the zip is unpacked, and the first adapter's image
        // is cached as a file.
        assertEquals(settings.getResUrl(), SpHelper.getString(activity, "FINISH_RES_URL_KEY"));
        assertTrue(new File(ResourcePaths.getResDir(), "exit/strings.json").exists());
        assertTrue(ResourcePaths.getCacheFile(settings.getAdapters().get(0).image1Url).isFile());
        // The download event and the download-ok event are each reported exactly once.
        waitFor(() -> count(ReportServer.EVENTS, "__act", "_NEW_SSD_DLD") == 1
                && count(ReportServer.EVENTS, "__act", "_NEW_SSD_DLDOK") == 1);
    }

    @Test
    public void interstitialLoadsThroughPlayableAdapterAndShows() throws Exception {
        init();
        final InterstitialAdWrapper ad = new InterstitialAdWrapper(activity, "level_end");
        ad.setUpInterstitialAdListener(new UPInterstitialAdListener() {
            public void onClicked() { got.add("clicked"); }
            public void onClosed() { got.add("closed"); }
            public void onDisplayed() { got.add("displayed"); }
        });
        ad.load(new UPInterstitialLoadCallback() {
            public void onLoadFailed(String msg) { got.add("failed " + msg); }
            public void onLoadSuccessed(String msg) { got.add("loaded " + msg); }
        });
        waitFor(() -> !got.isEmpty());
        assertTrue(ad.isReady());
        // No touch, and a click on the call-to-action, so clicked comes before closed.
        showAndPlay(ad::show, false, true);
        waitFor(() -> got.contains("closed"));
        // The load message names the adapter key, playableads_demo_il.
        assertEquals(Arrays.asList("loaded playableads_demo_il", "displayed", "clicked", "closed"), got);
        // After a close the wrapper becomes ready again.
        waitFor(ad::isReady);
    }

    @Test
    public void rewardVideoRewardsOnlyAfterPlay() throws Exception {
        init();
        final RewardVideoAdWrapper ad = new RewardVideoAdWrapper(activity);
        ad.setUpVideoAdListener(new UPRewardVideoAdListener() {
            public void onVideoAdClicked() { got.add("clicked"); }
            public void onVideoAdClosed() { got.add("closed"); }
            public void onVideoAdDisplayed() { got.add("displayed"); }
            public void onVideoAdDontReward(String cpPlaceId) { got.add("no reward " + cpPlaceId); }
            public void onVideoAdReward() { got.add("reward"); }
        });
        ad.load(new UPRewardVideoLoadCallback() {
            public void onLoadFailed() { got.add("failed"); }
            public void onLoadSuccessed() { got.add("loaded"); }
        });
        waitFor(() -> !got.isEmpty());
        assertTrue(ad.isReady());
        // With a touch on the screen the play counts, so reward comes before closed.
        showAndPlay(() -> ad.show("coins"), true, false);
        waitFor(() -> got.contains("closed"));
        assertEquals(Arrays.asList("loaded", "displayed", "reward", "closed"), got);
        got.clear();
        waitFor(ad::isReady);
        // Without a touch the play does not count: the listener gets "no reward" with the place id
        // given to show.
        showAndPlay(() -> ad.show("coins"), false, false);
        waitFor(() -> got.contains("closed"));
        assertEquals(Arrays.asList("displayed", "no reward coins", "closed"), got);
    }

    @Test
    public void houseBannerShowsCachedImageAndReportsClick() throws Exception {
        init();
        UPBannerAd banner = new UPBannerAd(activity, "home");
        banner.setUpBannerAdListener(new UPBannerAdListener() {
            public void onClicked() { got.add("clicked"); }
            public void onDisplayed() { got.add("displayed"); }
        });
        waitFor(() -> got.contains("displayed"));
        // The house banner is an ImageView, built from the image that init cached.
        assertTrue(banner.getBannerView() instanceof ImageView);
        shadowOf(app).clearNextStartedActivities();
        banner.getBannerView().performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        // A click opens the configured link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://play.demo-game.example/more", view.getAction() + " " + view.getDataString());
        assertEquals(Arrays.asList("displayed", "clicked"), got);

        UPBannerAd withoutListener = new UPBannerAd(activity, "home");
        waitFor(() -> withoutListener.getBannerView() != null);
        // The click runs with no listener set; the test fails if it throws.
        withoutListener.getBannerView().performClick();
    }

    @Test
    public void exitDialogButtonsReachTheirListenerCalls() throws Exception {
        UPExitAd exit = UPExitAd.getInstance(activity);
        exit.show(); // before the config: no exit ad, nothing to show
        ShadowLooper.idleMainLooper();
        init();
        exit.setUpExitAdListener(new UPExitAdListener() {
            public void onClicked() { got.add("clicked"); }
            public void onDisplayed() { got.add("displayed"); }
            public void onClickedMore() { got.add("more"); }
            public void onExit() { got.add("exit"); }
            public void onCancel() { got.add("cancel"); }
        });
        shadowOf(app).clearNextStartedActivities();
        // Each pass shows the dialog again. Positive leads to exit, negative to cancel and neutral
        // to more, each after displayed.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            // The exit ad stays ready after each dialog.
            assertTrue(exit.isReady());
            exit.show();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Leaving already?", shadowOf(dialog).getTitle().toString());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("displayed", "exit", "displayed", "cancel", "displayed", "more"), got);
        // Only the neutral button starts an activity, which opens its link.
        assertEquals("https://play.demo-game.example/puzzle", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
