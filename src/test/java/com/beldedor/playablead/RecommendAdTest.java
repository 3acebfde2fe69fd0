package com.beldedor.playablead;

import android.app.Activity;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.business.PathUtil;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.beldedor.playablead.util.FileUtil;
import com.sm.up.decode.UpDecode;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.RecommendApiServer;
import com.up.ads.stub.ReportServer;
import com.up.ads.tool.SpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecommendAdTest extends PlayableRig {

    @Before
    public void seedAdvertisingId() {
        SpHelper.putString(app, "key_gaid", "gaid-1");
    }

    /** loads until the ad answers: an answer may wait for the next load when a config arrives last */
    private void loadUntilAnswered(PlayableAd ad) throws Exception {
        int before = calls.size();
        for (int i = 0; i < 20 && calls.size() == before; i++) {
            ad.load();
            for (int j = 0; j < 25 && calls.size() == before; j++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        }
        assertTrue(calls.size() > before);
    }

    private JSONArray cachedAds() throws Exception {
        return new JSONObject(FileUtil.readFile(PathUtil.getConfigPath(app, "ht_demo.json"))).getJSONArray("ads");
    }

    @Test
    public void recommendedAdLoadsShowsAndCountsThePlay() throws Exception {
        PlayableAd ad = newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL);
        // the engine fetches the list at once; a load racing its answer would fetch it twice
        waitFor(() -> new File(PathUtil.getConfigPath(app, "ht_demo.json")).exists());
        loadUntilAnswered(ad);
        assertEquals("loaded", calls.get(0));
        assertEquals(1, count(RecommendApiServer.REQUESTS, "path", "/hutui_ads"));
        assertEquals("api-global.example", RecommendApiServer.REQUESTS.get(0).get("host"));
        // a config can be fetched twice when a load checks the ads between its answer and its file
        assertTrue(count(RecommendApiServer.REQUESTS, "__ad_id", "ht_1") >= 1);
        assertTrue(count(RecommendApiServer.REQUESTS, "__ad_id", "ht_2") >= 1);
        assertEquals("recommend", RecommendApiServer.REQUESTS.get(1).get("__ad_business"));
        waitFor(() -> new File(PathUtil.getResourcePath(app, "ht_2"), "index.html").exists());
        assertEquals(2, PlayableResServer.REQUESTS.size());
        assertTrue(UpDecode.decodeTextForString(FileUtil.readFile(PathUtil.getAdConfigPath(app, "ht_1.json")), null)
                .contains("ht_1_il"));

        Activity activity = show(ad);
        String adId = model(activity).adId;
        assertTrue(adId.equals("ht_1") || adId.equals("ht_2"));
        assertEquals(4, model(activity).adSource);
        assertEquals(2, model(activity).type);
        screen(activity).getChildAt(1).performClick();
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), calls);
        waitFor(() -> cachedAds().getJSONObject(adId.equals("ht_1") ? 0 : 1).optInt("playedTimes") == 1);
        waitFor(() -> reported().containsAll(Arrays.asList("_NEW_PAHT_AD_LIST", "_PAHT_SHOW", "_NEW_PAHT_IL_CLOSE")));
        String adList = ReportServer.EVENTS.get(reported().indexOf("_NEW_PAHT_AD_LIST")).get("__ad_list");
        assertEquals("[\"ht_1\",\"ht_2\"]", UpDecode.decodeTextForString(adList, null));
    }

    @Test
    public void adAtItsPlayCapIsSkipped() throws Exception {
        // a cached list in which ht_1 (rd and il) has been played its 2 times
        JSONObject list = new JSONObject(FileUtil.readFile("stubs/data/playable/hutui_ads.json")).getJSONObject("ht_demo");
        list.put("updateTime", System.currentTimeMillis());
        list.getJSONArray("ads").getJSONObject(0).put("playedTimes", 2);
        FileUtil.writeFile(list.toString(), PathUtil.getConfigPath(app, "ht_demo.json"));

        PlayableAd rewarded = newAd("ht_demo", "REWARDVIDEO_ht", PlayableBaseSdk.RECOMMEND_RD);
        loadUntilAnswered(rewarded);
        assertEquals("loadFailed", calls.get(0));
        assertTrue(logged("今日播放次数已达上限"));
        // ht_1 counts as ready though capped: a load before ht_2 is in place fails
        waitFor(() -> new File(PathUtil.getAdConfigPath(app, "ht_2.json")).exists()
                && new File(PathUtil.getResourcePath(app, "ht_2"), "index.html").exists());
        ads.remove(rewarded);
        rewarded.destroy();

        PlayableAd interstitial = newAd("ht_demo", "INTERSTITIAL_ht", PlayableBaseSdk.RECOMMEND_IL);
        loadUntilAnswered(interstitial);
        assertEquals("loaded", calls.get(1));
        assertEquals("ht_2", model(show(interstitial)).adId);
        assertEquals(0, count(RecommendApiServer.REQUESTS, "path", "/hutui_ads"));
    }
}
