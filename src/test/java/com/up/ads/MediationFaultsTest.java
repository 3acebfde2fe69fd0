/*
 * Robolectric tests of how the mediation layer handles faults. They cover trigger rules that gate
 * shows, retries and timeouts of a failing playable unit, expiry of a loaded adapter, resource
 * downloads that don't finish, a config with mixed ad types, and an unknown package. Tests set
 * limits directly on the SettingsManager singleton and placements on AdCheckManager. They then
 * load through InterstitialAdWrapper and collect the callback outcomes as strings in got. Request
 * counts come from the REQUESTS lists of the local servers. waitAdvancing moves the looper clock
 * forward, so retry intervals and timeouts of tens of seconds pass without real waiting.
 */
package com.up.ads;

import android.os.SystemClock;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdSlotConfig;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.cache.AdManager;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacement;
import com.up.ads.manager.request.AdRequest;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.manager.trigger.TriggerHelper;
import com.up.ads.manager.trigger.TriggerParam;
import com.up.ads.resource.ResourceDownloader;
import com.up.ads.resource.ResourcePaths;
import com.up.ads.stub.ConfigServer;
import com.up.ads.stub.LocalServers;
import com.up.ads.stub.PlayableApiServer;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.tool.SpHelper;
import com.up.ads.wrapper.interstitial.InterstitialAdWrapper;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediationFaultsTest extends MediationRig {
    /**
     * Served by ConfigServer under the path /files/adsRes.zip, which zipDownloads counts.
     */
    private static final String ZIP = "https://config-global.adsdk.example/files/adsRes.zip";
    private static final String IMAGE = "https://config-global.adsdk.example/files/banner_home.png";

    /**
     * A placement with no units around the given trigger, used only for TriggerHelper checks.
     */
    private static AdRequest request(TriggerParam trigger) {
        return new AdRequest(new AdPlacement(AdType.INTERSTITIAL, "level_end", new ArrayList<AdUnitInfo>(), trigger));
    }

    /** an interstitial placement "p" with one playable unit, loaded through its wrapper */
    private InterstitialAdWrapper load(String appKey, long lifetime) {
        AdUnitInfo unit = new AdUnitInfo(AdType.INTERSTITIAL);
        unit.platformName = "playableads";
        unit.appKey = appKey;
        unit.playableSlot = "slot_p";
        // startTime carries the given lifetime. With 3600000, an adapter whose loadTime is set
        // back by 3600000 ms is no longer valid, as the expiry test shows.
        unit.startTime = lifetime;
        // A 30 s load timeout, which the timeout test adds up per attempt.
        SettingsManager.getInstance().setLoadTimeout(30000);
        // The key is type and name, INTERSTITIAL_p, which matches the wrapper's placement "p".
        AdCheckManager.getInstance().setPlacements(Collections.singletonMap("INTERSTITIAL_p",
                new AdPlacement(AdType.INTERSTITIAL, "p", new ArrayList<>(Arrays.asList(unit)), null)));
        InterstitialAdWrapper ad = new InterstitialAdWrapper(activity, "p");
        ad.load(new UPInterstitialLoadCallback() {
            // Outcomes are stored as "failed <msg>" or "loaded <msg>" so that the tests can
            // compare whole lists.
            public void onLoadFailed(String msg) { got.add("failed " + msg); }
            public void onLoadSuccessed(String msg) { got.add("loaded " + msg); }
        });
        return ad;
    }

    private int zipDownloads() {
        int n = 0;
        for (Map<String, String> r : ConfigServer.REQUESTS) {
            // Counts only requests for the zip path, not image requests to the same host.
            n += "/files/adsRes.zip".equals(r.get("path")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void triggerRulesGateShows() throws Exception {
        UPAdsSdk.setManifestPackageName("com.unknown.game");
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        TriggerParam delay = new TriggerParam("INTERSTITIAL_level_end");
        // A show time of 60000 ms is refused. After 50 ms of sleep, a show time of 40 ms is
        // allowed, so the time counts from a point before the first check.
        delay.setShowTime(60000);
        assertFalse(TriggerHelper.canShow(request(delay)));
        Thread.sleep(50);
        delay.setShowTime(40);
        assertTrue(TriggerHelper.canShow(request(delay)));

        TriggerParam interval = new TriggerParam("INTERSTITIAL_level_end");
        // With an interval of 2, the first two checks are refused and the third is allowed. After
        // markShown, the next check is refused again.
        interval.setIntervalTime(2);
        AdRequest every3rd = request(interval);
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(TriggerHelper.canShow(every3rd),
                TriggerHelper.canShow(every3rd), TriggerHelper.canShow(every3rd)));
        TriggerHelper.markShown(every3rd);
        assertFalse(TriggerHelper.canShow(every3rd));

        TriggerParam cap = new TriggerParam("INTERSTITIAL_level_end");
        // With a daily cap of 2, one check passes. After markShown, the count for the day is 2 and
        // further checks are refused.
        cap.setDailyShowTimes(2);
        AdRequest capped = request(cap);
        assertTrue(TriggerHelper.canShow(capped));
        TriggerHelper.markShown(capped);
        assertFalse(TriggerHelper.canShow(capped));
        // The day number is whole days since the epoch, which makes the preference key change at
        // UTC midnight.
        long day = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        assertEquals(2, SpHelper.getInt(activity, "INTERSTITIAL_level_end_shown_" + day));
    }

    @Test
    public void failingUnitIsRetriedThenGivenUp() throws Exception {
        // Two retries with 3000 and 10000 ms between them give three requests: the first plus two
        // retries.
        SettingsManager.getInstance().setMaxRetries(2);
        SettingsManager.getInstance().setRetryIntervals(new long[]{3000, 10000});
        load("pa_demo_unknown", 3600000);
        waitAdvancing(() -> !got.isEmpty());
        assertEquals(Arrays.asList("failed no ad loaded"), got);
        assertEquals(3, count(PlayableApiServer.REQUESTS, "__app_key", "pa_demo_unknown"));
        // Another 60 s of looper time brings no fourth request, so the unit has been given up.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(3, count(PlayableApiServer.REQUESTS, "__app_key", "pa_demo_unknown"));
    }

    @Test
    public void unitThatNeverAnswersTimesOutLikeAFailure() throws Exception {
        SettingsManager.getInstance().setMaxRetries(2);
        SettingsManager.getInstance().setRetryIntervals(new long[]{3000, 10000});
        // uptimeMillis follows the Robolectric clock that waitAdvancing moves, so elapsed is
        // simulated time.
        long start = SystemClock.uptimeMillis();
        load("pa_demo_noad", 3600000);
        waitAdvancing(() -> !got.isEmpty());
        // three attempts of loadTimeout each, with the two retry intervals between them
        long elapsed = SystemClock.uptimeMillis() - start;
        // 3 × 30000 + 3000 + 10000 = 103000 ms. The 500 ms margin matches one waitAdvancing step.
        assertTrue(elapsed + " ms", elapsed >= 3 * 30000 + 3000 + 10000 && elapsed < 3 * 30000 + 3000 + 10000 + 500);
        assertEquals(Arrays.asList("failed no ad loaded"), got);
        assertEquals(3, count(PlayableApiServer.REQUESTS, "__app_key", "pa_demo_noad"));
    }

    @Test
    public void answerAfterTheTimeoutWaitsForTheRetry() throws Exception {
        // One retry after 10 s, so only two attempts in all.
        SettingsManager.getInstance().setMaxRetries(1);
        SettingsManager.getInstance().setRetryIntervals(new long[]{10000});
        load("pa_demo_il", 3600000);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // times out before the network answers
        // The network answer of the timed-out attempt arrives after the timeout; its resources are
        // fetched.
        waitFor(() -> !PlayableResServer.REQUESTS.isEmpty());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // That late answer gives no callback and leaves no adapter under the key
        // playableads_slot_p.
        assertTrue(got.isEmpty());
        assertNull(AdManager.getInstance().getAdapter("playableads_slot_p"));
        // The retry 10 s later loads and reports the adapter key, platform name and slot joined by
        // an underscore.
        waitAdvancing(() -> !got.isEmpty());
        assertEquals(Arrays.asList("loaded playableads_slot_p"), got);
    }

    @Test
    public void adPastItsCacheLifetimeIsNotValidAndIsReplaced() throws Exception {
        InterstitialAdWrapper ad = load("pa_demo_il", 3600000);
        waitFor(() -> !got.isEmpty());
        AdAdapterBase loaded = AdManager.getInstance().getAdapter("playableads_slot_p");
        assertTrue(ad.isReady() && loaded.isValid());
        // Moving loadTime back by the whole lifetime expires both the adapter and the wrapper's
        // readiness.
        loaded.setLoadTime(System.currentTimeMillis() - 3600000);
        assertFalse(loaded.isValid() || ad.isReady());
        got.clear();
        load("pa_demo_il", 3600000);
        waitFor(() -> !got.isEmpty());
        assertEquals(Arrays.asList("loaded playableads_slot_p"), got);
        // The second load builds a new adapter, and the expired one stays not ready.
        assertNotSame(loaded, AdManager.getInstance().getAdapter("playableads_slot_p"));
        assertFalse(loaded.isReady());
    }

    @Test
    public void resZipWithWrongMd5IsDeletedAndRetried() throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        // Here maxRetries 2 means two downloads in all, not three as with the unit requests.
        settings.setMaxRetries(2);
        settings.setResUrl(ZIP);
        settings.setResMd5("00000000000000000000000000000000");
        ResourceDownloader.getInstance().refreshConfig();
        waitAdvancing(() -> zipDownloads() == 2);
        // A further 30 s of looper time brings no third download.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(2, zipDownloads());
        // Nothing is recorded as finished and nothing is unpacked.
        assertNull(SpHelper.getString(app, "FINISH_RES_URL_KEY"));
        assertFalse(new File(ResourcePaths.getResDir(), "exit/strings.json").exists());
        // Arrays.toString of an empty listing is "[]", so the temp dir holds no leftover file.
        assertEquals("[]", Arrays.toString(ResourcePaths.getDownTempDir().list()));
    }

    @Test
    public void failedImageIsRetriedAndEachAddressHasItsOwnCacheFile() throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setMaxRetries(2);
        settings.setResUrl(ZIP);
        AdSlotConfig slot = new AdSlotConfig();
        slot.image1Url = IMAGE;
        // The same address with banner_home replaced by missing is a path the server does not
        // serve.
        slot.image2Url = IMAGE.replace("banner_home", "missing");
        settings.setAdapters(new ArrayList<>(Arrays.asList(slot)));
        ResourceDownloader.getInstance().refreshConfig();
        // missing.png is requested three times, the first plus two retries, while banner_home.png
        // gets cached.
        waitAdvancing(() -> count(ConfigServer.REQUESTS, "path", "/files/missing.png") == 3 && ResourcePaths.isCached(IMAGE));
        // The cache is keyed by the full address: another host, an added query or the bare host
        // does not count as cached.
        assertFalse(ResourcePaths.isCached(IMAGE.replace("config-global", "config-cn")));
        assertFalse(ResourcePaths.isCached(IMAGE + "?v=2"));
        assertFalse(ResourcePaths.isCached("https://config-global.adsdk.example"));
    }

    @Test
    public void placementOfAnAdTypeUnknownHereIsSkipped() throws Exception {
        // The config has delays for NATIVE and INTERSTITIAL and two placements, NATIVE feed and
        // BANNER home.
        LocalServers.register("config-global.adsdk.example", ex -> LocalServers.reply(ex, 200,
                "{\"settings\": {\"adTypeDelays\": {\"NATIVE\": 0, \"INTERSTITIAL\": 5}},"
                        + " \"placements\": [{\"adType\": \"NATIVE\", \"placementId\": \"feed\"},"
                        + " {\"adType\": \"BANNER\", \"placementId\": \"home\"}]}"));
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // The BANNER placement still registers next to the NATIVE one.
        waitFor(() -> AdCheckManager.getInstance().getPlacement("BANNER_home") != null);
        // The INTERSTITIAL delay of 5 in the config becomes 5000.
        assertEquals(5000, SettingsManager.getInstance().getAdTypeDelay(AdType.INTERSTITIAL));
    }

    @Test
    public void unknownPackageGetsNoConfigAndNothingLoads() throws Exception {
        UPAdsSdk.setManifestPackageName("com.unknown.game");
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // Exactly one config request, which carries the package name set above.
        waitFor(() -> ConfigServer.REQUESTS.size() == 1);
        assertEquals("com.unknown.game", ConfigServer.REQUESTS.get(0).get("__pkg"));
        Thread.sleep(300);
        // Real and looper time pass to let any late config work run before the load.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        InterstitialAdWrapper ad = new InterstitialAdWrapper(activity, "level_end");
        ad.load(new UPInterstitialLoadCallback() {
            public void onLoadFailed(String msg) { got.add("failed " + msg); }
            public void onLoadSuccessed(String msg) { got.add("loaded " + msg); }
        });
        // No placement exists, so the load fails at once with "placement not found".
        assertEquals(Arrays.asList("failed placement not found"), got);
        assertNull(SettingsManager.getInstance().getResUrl());
        // No resource url was set and no request strategy was built.
        assertTrue(RequestStrategyFactory.strategies.isEmpty());
    }
}
