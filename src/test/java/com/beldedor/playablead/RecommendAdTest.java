/*
 * Robolectric tests of the recommend ad engine behind PlayableAd, which fetches an ad list from
 * the recommend API and then each ad's config and resource zip. The engine answers a load once
 * these files are in place, and it counts plays against a cap. Each test starts loads and reads
 * the answers from the listener calls in the inherited calls list. It waits on files under
 * PathUtil's paths and checks the requests that the local servers recorded. The cached list
 * ht_demo.json under the config path is state shared with the engine. cacheList and the cap test
 * write it before a load, so that the engine reads that list and does not fetch one.
 */
package com.beldedor.playablead;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.business.PathUtil;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.beldedor.playablead.loader.network.NetworkMonitor;
import com.beldedor.playablead.util.FileUtil;
import com.sm.up.decode.UpDecode;
import com.up.ads.stub.LocalServers;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.RecommendApiServer;
import com.up.ads.stub.ReportServer;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.utils.FileReadUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendAdTest extends PlayableRig {

    @Before
    public void seedAdvertisingId() {
        // Stores an advertising id under key_gaid in the preferences before each test, so one is
        // in place when an ad is created.
        SpHelper.putString(app, "key_gaid", "gaid-1");
    }

    /** loads until the ad answers */
    private void loadUntilAnswered(PlayableAd ad) throws Exception {
        // Only a call added after this count ends the wait.
        int before = calls.size();
        // Up to 20 loads, each followed by up to 25 rounds of idling the main looper and sleeping
        // 20 ms, which gives at most 20 × 25 × 20 ms = 10 s of sleep. Both loops stop as soon as
        // calls grows, and a load that gets no answer is simply issued again.
        for (int i = 0; i < 20 && calls.size() == before; i++) {
            ad.load();
            for (int j = 0; j < 25 && calls.size() == before; j++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        }
        // Fails the test if no call came within those rounds.
        assertTrue(calls.size() > before);
    }

    /** a cached list, its ads' zips at the given urls if any */
    private void cacheList(String... zips) throws Exception {
        // Takes the ht_demo list from the bundled hutui_ads.json and stamps it with the current
        // time, so that the engine uses it as it stands; the cap test's last check sees no list
        // request after such a list.
        JSONObject list = new JSONObject(FileUtil.readFile("stubs/data/playable/hutui_ads.json")).getJSONObject("ht_demo");
        list.put("updateTime", System.currentTimeMillis());
        // The i-th url replaces the i-th ad's resourceUrl. With no arguments, the bundled urls
        // stay.
        for (int i = 0; i < zips.length; i++) {
            list.getJSONArray("ads").getJSONObject(i).put("resourceUrl", zips[i]);
        }
        // Writes to the same config path that cachedAds reads and the engine uses.
        FileUtil.writeFile(list.toString(), PathUtil.getConfigPath(app, "ht_demo.json"));
    }

    private JSONArray cachedAds() throws Exception {
        // Reads the list back from disk, where the engine keeps each ad's playedTimes.
        return new JSONObject(FileUtil.readFile(PathUtil.getConfigPath(app, "ht_demo.json"))).getJSONArray("ads");
    }

    @Test
    public void recommendedAdLoadsShowsAndCountsThePlay() throws Exception {
        PlayableAd ad = newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL);
        // the engine fetches the list at once; a load racing its answer would fetch it twice
        waitFor(() -> new File(PathUtil.getConfigPath(app, "ht_demo.json")).exists());
        // The list file already exists, so the engine's own fetch has finished before the first
        // load.
        loadUntilAnswered(ad);
        // The first and only call so far is the load answer.
        assertEquals("loaded", calls.get(0));
        assertEquals(1, count(RecommendApiServer.REQUESTS, "path", "/hutui_ads"));
        // Exactly one list request was made, and it went to api-global.example.
        assertEquals("api-global.example", RecommendApiServer.REQUESTS.get(0).get("host"));
        // a config can be fetched twice when a load checks the ads between its answer and its file
        assertTrue(count(RecommendApiServer.REQUESTS, "__ad_id", "ht_1") >= 1);
        assertTrue(count(RecommendApiServer.REQUESTS, "__ad_id", "ht_2") >= 1);
        // Request 1 is the first after the list request: a config request tagged with the
        // recommend business.
        assertEquals("recommend", RecommendApiServer.REQUESTS.get(1).get("__ad_business"));
        waitFor(() -> new File(PathUtil.getResourcePath(app, "ht_2"), "index.html").exists());
        // One zip download per ad, so two in all.
        assertEquals(2, PlayableResServer.REQUESTS.size());
        // The stored config of ht_1 is encoded; decoding it with UpDecode gives text that holds
        // ht_1_il.
        assertTrue(UpDecode.decodeTextForString(FileUtil.readFile(PathUtil.getAdConfigPath(app, "ht_1.json")), null)
                .contains("ht_1_il"));

        Activity activity = show(ad);
        String adId = model(activity).adId;
        // Either ad may be the one shown, so the later checks follow whichever id the model holds.
        assertTrue(adId.equals("ht_1") || adId.equals("ht_2"));
        assertEquals(4, model(activity).adSource);
        assertEquals(2, model(activity).type);
        // Child 1 of the ad screen closes it, which adds closed after loaded and displayed.
        screen(activity).getChildAt(1).performClick();
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), calls);
        // The shown ad's playedTimes in the cached list rises to 1; ht_1 sits at index 0 and ht_2
        // at index 1.
        waitFor(() -> cachedAds().getJSONObject(adId.equals("ht_1") ? 0 : 1).optInt("playedTimes") == 1);
        waitFor(() -> reported().containsAll(Arrays.asList("_NEW_PAHT_AD_LIST", "_PAHT_SHOW", "_NEW_PAHT_IL_CLOSE")));
        // The __ad_list parameter of the list event is encoded; decoded, it names both ids in list
        // order.
        String adList = ReportServer.EVENTS.get(reported().indexOf("_NEW_PAHT_AD_LIST")).get("__ad_list");
        assertEquals("[\"ht_1\",\"ht_2\"]", UpDecode.decodeTextForString(adList, null));
    }

    @Test
    public void waitingLoadIsAnsweredWhenTheLastConfigOrZipEnds() throws Exception {
        // zips in place, configs still to come
        cacheList();
        // Writes an index.html for each ad, so only the configs are missing.
        for (String id : new String[] {"ht_1", "ht_2"}) {
            FileUtil.writeFile("<html></html>", PathUtil.getResourcePath(app, id) + "/index.html");
        }
        // The API server replies only after this latch is counted down, which keeps the config
        // requests open while the load waits.
        CountDownLatch open = new CountDownLatch(1);
        LocalServers.register("api-global.example", held(open, new RecommendApiServer()));
        PlayableAd ad = newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL);
        ad.load();
        // The log line shows the load was held rather than answered or failed.
        waitFor(() -> logged("insert loadholder"));
        // Releasing the configs lets the held load finish as loaded.
        open.countDown();
        waitForCall("loaded");
        // This ad is destroyed here and dropped from ads, so the second half starts with a new ad.
        ads.remove(ad);
        ad.destroy();

        // configs in place, zips the server does not have
        FileReadUtil.delFolder(PathUtil.getGameRootPath(app));
        cacheList("http://playable-res.example/none1.zip", "http://playable-res.example/none2.zip");
        newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL).load();
        // The second answer comes only after both zip downloads fail, and it is loadFailed.
        waitFor(() -> calls.size() == 2);
        assertEquals(Arrays.asList("loaded", "loadFailed"), calls);
    }

    @Test
    public void releasedEngineLeavesTheNetworkMonitor() throws Exception {
        // Nulling the singleton makes getInstance build a monitor with an empty listener list.
        Field monitor = NetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);                        // holds earlier tests' listeners
        Field listeners = NetworkMonitor.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // True while any listener's class has the simple name RecommendAdEngine.
        Callable<Boolean> registered = () -> ((List<?>) listeners.get(NetworkMonitor.getInstance())).stream()
                .anyMatch(l -> l.getClass().getSimpleName().equals("RecommendAdEngine"));
        // No active network, together with a 500 from the API, makes the list request fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocalServers.register("api-global.example", ex -> LocalServers.reply(ex, 500, ""));
        PlayableAd ad = newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL);
        waitFor(registered);                            // the list request failed with no network
        ads.remove(ad);
        // After destroy, the engine must drop out of the monitor's listeners.
        ad.destroy();
        waitFor(() -> !registered.call());
    }

    @Test
    public void adAtItsPlayCapIsSkipped() throws Exception {
        // a cached list in which ht_1 (rd and il) has been played its 2 times
        JSONObject list = new JSONObject(FileUtil.readFile("stubs/data/playable/hutui_ads.json")).getJSONObject("ht_demo");
        list.put("updateTime", System.currentTimeMillis());
        // Sets the first ad, ht_1, at 2 plays.
        list.getJSONArray("ads").getJSONObject(0).put("playedTimes", 2);
        FileUtil.writeFile(list.toString(), PathUtil.getConfigPath(app, "ht_demo.json"));

        PlayableAd rewarded = newAd("ht_demo", "REWARDVIDEO_ht", PlayableBaseSdk.RECOMMEND_RD);
        loadUntilAnswered(rewarded);
        // The rewarded load fails, and the log holds the given message for the capped ad.
        assertEquals("loadFailed", calls.get(0));
        assertTrue(logged("今日播放次数已达上限"));
        // ht_1 counts as ready though capped: a load before ht_2 is in place fails
        waitFor(() -> new File(PathUtil.getAdConfigPath(app, "ht_2.json")).exists()
                && new File(PathUtil.getResourcePath(app, "ht_2"), "index.html").exists());
        // The rewarded ad is destroyed before the interstitial, so calls gets only the new ad's
        // answer at index 1.
        ads.remove(rewarded);
        rewarded.destroy();

        PlayableAd interstitial = newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL);
        loadUntilAnswered(interstitial);
        assertEquals("loaded", calls.get(1));
        // With ht_1 capped, ht_2 is the only ad left to show.
        assertEquals("ht_2", model(show(interstitial)).adId);
        // The fresh cached list is used, so no list request is made.
        assertEquals(0, count(RecommendApiServer.REQUESTS, "path", "/hutui_ads"));
    }
}
