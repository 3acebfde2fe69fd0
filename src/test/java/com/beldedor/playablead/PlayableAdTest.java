/*
 * Robolectric tests that drive the playable ad SDK end to end against the local servers set up by
 * PlayableRig. Each test loads a PlayableAd and waits on the main looper for listener calls. Where
 * needed, it opens the ad Activity and taps its views by child index. The checks cover the order
 * of listener calls, API and resource requests, reported events and their fields, cache files and
 * log lines. Network and reporting finish away from the test thread, so those checks go through
 * waitFor.
 */
package com.beldedor.playablead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.business.PathUtil;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.beldedor.playablead.business.tracking.EventTracker;
import com.beldedor.playablead.business.tracking.TouchActionLog;
import com.beldedor.playablead.loader.cache.PlayableCache;
import com.beldedor.playablead.loader.network.NetworkMonitor;
import com.beldedor.playablead.util.FileUtil;
import com.sm.up.decode.UpDecode;
import com.up.ads.stub.LocalServers;
import com.up.ads.stub.PlayableApiServer;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.ReportServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdTest extends PlayableRig {

    @Test
    public void interstitialLoadsShowsAndReports() throws Exception {
        final PlayableAd ad = newAd("pa_demo_il", "INTERSTITIAL_demo", PlayableBaseSdk.IL_AD);
        ad.load();
        waitForCall("loaded");
        assertTrue(ad.isReady());
        // The rig turns overseas mode on, so the first API request goes to the primary host, and
        // it carries the app key.
        assertEquals("playable-api.primary.example", PlayableApiServer.REQUESTS.get(0).get("host"));
        assertEquals("pa_demo_il", PlayableApiServer.REQUESTS.get(0).get("__app_key"));
        assertEquals("/pa_il_1.zip", PlayableResServer.REQUESTS.get(0).get("path"));
        // Loading also writes the app key's config cache, stamped with createTime.
        assertTrue(FileUtil.readFile(PathUtil.getFilePath(app, "pa_demo_il.json")).contains("\"createTime\""));

        Activity activity = show(ad);
        assertEquals("INTERSTITIAL_demo", model(activity).placementId);
        assertEquals(2, model(activity).adSource);
        String page = "file://" + PathUtil.getStorageDir(app, "pa_il_1") + "/index.html";
        assertEquals(page, shadowOf((WebView) screen(activity).getChildAt(0)).getLastLoadedUrl());
        assertTrue(new File(page.substring(7)).exists());
        // Child 2 is the call-to-action button and starts a market intent for the game's package;
        // child 1 closes the ad and finishes the Activity.
        screen(activity).getChildAt(2).performClick();
        assertEquals("market://details?id=com.example.game.one", shadowOf(app).getNextStartedActivity().getDataString());
        screen(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "closed"), calls);
        waitFor(() -> reported().containsAll(Arrays.asList("_PA_SHOW", "_NEW_PA_IL_SHOW", "_NEW_PA_IL_SHOWOK", "_PA_CLICK",
                "_NEW_PA_IL_CLICK", "_NEW_PA_IL_BA_CLICK", "_NEW_PA_IL_LAST_CLICK", "_NEW_PA_IL_ACTION", "_NEW_PA_IL_CLOSE")));
        // Many events arrive, but only two of them carry the il ad type.
        assertEquals(2, count(ReportServer.EVENTS, "__ad_type", "il"));
        // reported() keeps the event order, so its index picks the matching event out of EVENTS.
        assertEquals("cta", ReportServer.EVENTS.get(reported().indexOf("_NEW_PA_IL_CLICK")).get("__place"));
        assertEquals("pa_demo_il", ReportServer.EVENTS.get(reported().indexOf("_NEW_PA_IL_CLOSE")).get("__aff_key"));

        // the next ad is preloaded: its config is fetched again, its resource is there already
        waitFor(() -> PlayableApiServer.REQUESTS.size() == 2 && ad.isReady());
        // A single resource request overall shows that the preload reused the folder already
        // extracted.
        assertEquals(1, PlayableResServer.REQUESTS.size());
    }

    @Test
    public void rewardedAdRewardsOnlyAfterATouch() throws Exception {
        final PlayableAd ad = newAd("pa_demo_rd", "REWARDVIDEO_rewarded_video", PlayableBaseSdk.REWARD_AD);
        ad.load();
        waitForCall("loaded");
        // The rewarded resource is served under a .gip path, yet it is still extracted with an
        // index.html.
        assertEquals("/pa_rd_1.gip", PlayableResServer.REQUESTS.get(0).get("path"));
        assertTrue(new File(PathUtil.getStorageDir(app, "pa_rd_1"), "index.html").exists());

        Activity activity = show(ad);
        // Rewarded ads carry adSource 1, where the interstitial carried 2.
        assertEquals(1, model(activity).adSource);
        // The swipe counts as play, so closing with back afterwards gives reward before closed.
        swipe(activity);
        activity.onBackPressed();
        assertEquals(Arrays.asList("loaded", "displayed", "reward", "closed"), calls);
        waitFor(() -> reported().containsAll(Arrays.asList("_NEW_PA_SHOW", "_NEW_PA_REWARDOK", "_NEW_PA_CLOSE")));
        assertEquals("rd", ReportServer.EVENTS.get(reported().indexOf("_PA_SHOW")).get("__ad_type"));

        // closed with no touch: no reward
        waitFor(ad::isReady);
        calls.clear();
        // Closing through child 1 with no touch gives onAdNoReward with this reason and a
        // _NEW_PA_REWARDNOK report.
        screen(show(ad)).getChildAt(1).performClick();
        assertEquals(Arrays.asList("displayed", "noReward:closed before play", "closed"), calls);
        waitFor(() -> reported().contains("_NEW_PA_REWARDNOK"));

        // a tap on the close button is no play
        waitFor(ad::isReady);
        calls.clear();
        View close = screen(show(ad)).getChildAt(1);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sending the events through the root view puts the down and the up 5 pixels inside
            // the close button's corner. They pass through the window's touch path, as the swipe
            // does, unlike performClick. They still must not count as play.
            close.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 5, at[1] + 5, 0));
        }
        waitFor(() -> calls.size() == 3);
        assertEquals(Arrays.asList("displayed", "noReward:closed before play", "closed"), calls);
    }

    @Test
    public void twoPlacementsWaitingForOneZipBothLoad() throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        // The resource server answers only after the latch opens, so both loads are waiting on the
        // same download.
        LocalServers.register("playable-res.example", held(open, new PlayableResServer()));
        newAd("pa_demo_il", "INTERSTITIAL_demo", PlayableBaseSdk.IL_AD).load();
        newAd("pa_demo_il", "INTERSTITIAL_demo2", PlayableBaseSdk.IL_AD).load();
        // Both placements use the app key pa_demo_il and so the same zip. This log line appears
        // while both are waiting, before the download is allowed to answer.
        waitFor(() -> logged("call size: 2"));
        // Opening the latch lets the single download finish, and both waiting loads must then
        // report loaded.
        open.countDown();
        waitFor(() -> calls.size() == 2);
        assertEquals(Arrays.asList("loaded", "loaded"), calls);
    }

    @Test
    public void touchLogIsGroupedAndSentWithTrackAction() throws Exception {
        TouchActionLog log = new TouchActionLog("ad1");
        // Four identical touches, one more with the same first argument but different values, and
        // one with first argument 2.
        for (int i = 0; i < 4; i++) {
            log.recordTouch(1, 10.456f, 20f, 10.456f, 20f, 0, 0, 0);
        }
        log.recordTouch(1, 5f, 5f, 60f, 5f, 1, 2, 1);
        log.recordTouch(2, 7f, 7f, 7f, 7f, 0, 0, 1);
        // toString() gives encoded text, and UpDecode.decodeTextForString turns it back into JSON
        // for the checks.
        JSONObject json = new JSONObject(UpDecode.decodeTextForString(log.toString(), null));
        assertEquals("ad1", json.getString("ad_id"));
        assertEquals(2, json.getJSONArray("action_info").length());
        assertEquals(4, json.getJSONArray("action_info").getJSONObject(0).getJSONArray("actions").length());
        // Coordinates are written with two decimals, so 10.456 appears as 10.46 and 20f as 20.
        assertEquals("{\"down_x\":10.46,\"down_y\":20,\"up_x\":10.46,\"up_y\":20,\"dir\":0,\"type\":0,\"valid\":0}",
                json.getJSONArray("action_info").getJSONObject(0).getJSONArray("actions").getJSONObject(0).toString());
        assertEquals(2, json.getJSONArray("action_info").getJSONObject(1).getInt("id"));

        // Scene type 2 is the adSource the interstitial had, and the report uses the interstitial
        // action event.
        EventTracker.trackAction(app, 2, log.toString(), "");
        waitFor(() -> reported().contains("_NEW_PA_IL_ACTION"));
        // The report carries the log string as given, still encoded.
        assertEquals(log.toString(), ReportServer.EVENTS.get(0).get("__pa_action"));
    }

    @Test
    public void noAdAndInstalledAppEndWithoutAnswer() throws Exception {
        // An app key with no ad and an app key whose app is already installed each end with a log
        // line and no listener call.
        PlayableAd none = newAd("pa_demo_noad", "INTERSTITIAL_none", PlayableBaseSdk.IL_AD);
        none.load();
        waitFor(() -> logged("暂无广告!"));
        PlayableAd installed = newAd("pa_demo_installed", "INTERSTITIAL_installed", PlayableBaseSdk.IL_AD);
        installed.load();
        waitFor(() -> logged("已安装该应用，不弹出相应广告!"));
        // A second load of the installed key is the third API request, and it carries
        // __installed_aid.
        installed.load();
        waitFor(() -> PlayableApiServer.REQUESTS.size() == 3);
        assertEquals("9003", PlayableApiServer.REQUESTS.get(2).get("__installed_aid"));
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());
        assertFalse(none.isReady() || installed.isReady());
        assertTrue(PlayableResServer.REQUESTS.isEmpty());
        // Neither answer leaves a config cache file behind.
        assertFalse(new File(PathUtil.getFilePath(app, "pa_demo_noad.json")).exists());
        assertFalse(new File(PathUtil.getFilePath(app, "pa_demo_installed.json")).exists());
    }

    @Test
    public void readyAdAnswersAtOnceAndExpiredConfigIsFetchedAgain() throws Exception {
        PlayableAd first = newAd("pa_demo_il", "INTERSTITIAL_demo", PlayableBaseSdk.IL_AD);
        first.load();
        waitForCall("loaded");
        first.load();                                   // a fresh ready ad answers at once
        waitFor(() -> calls.size() == 2);
        // A second placement on the same app key uses the cached config, so the API is asked only
        // once.
        newAd("pa_demo_il", "INTERSTITIAL_demo2", PlayableBaseSdk.IL_AD).load();
        waitFor(() -> calls.size() == 3);
        assertTrue(logged("使用缓存配置"));
        assertEquals(1, PlayableApiServer.REQUESTS.size());

        String cache = PathUtil.getFilePath(app, "pa_demo_il.json");
        // A createTime of 0 makes the cached config count as expired, so the next load fetches it
        // again but does not fetch the zip again.
        FileUtil.writeFile(new JSONObject(FileUtil.readFile(cache)).put("createTime", 0).toString(), cache);
        newAd("pa_demo_il", "INTERSTITIAL_demo3", PlayableBaseSdk.IL_AD).load();
        waitFor(() -> calls.size() == 4);
        assertTrue(logged("配置已经失效"));
        assertEquals(2, PlayableApiServer.REQUESTS.size());

        assertEquals(Arrays.asList("loaded", "loaded", "loaded", "loaded"), calls);
        assertEquals(1, PlayableResServer.REQUESTS.size());
    }

    @Test
    public void zipOfWrongSizeIsDeletedAndFails() throws Exception {
        // a cached config naming a size the file does not have
        String cache = PathUtil.getFilePath(app, "pa_demo_il.json");
        JSONObject json = new JSONObject(FileUtil.readFile("stubs/data/playable/video_ads.json")).getJSONObject("pa_demo_il");
        // A current createTime keeps the cache valid, so the load skips the API and goes straight
        // to the download.
        json.put("createTime", System.currentTimeMillis());
        json.getJSONArray("ads").getJSONObject(0).put("resourceSize", "999");
        FileUtil.writeFile(json.toString(), cache);
        newAd("pa_demo_il", "INTERSTITIAL_demo", PlayableBaseSdk.IL_AD).load();
        waitForCall("loadFailed");
        assertTrue(logged("下载的文件长度不对"));
        assertEquals(1, PlayableResServer.REQUESTS.size());
        // After the size check fails, neither the temporary download nor the extracted folder
        // remains.
        assertFalse(new File(PathUtil.getStorageDir(app, "temp"), "pa_il_1").exists());
        assertFalse(new File(PathUtil.getStorageDir(app, "pa_il_1")).exists());

        // a zip the server does not have fails the load too
        json.getJSONArray("ads").getJSONObject(0).put("resourceUrl", "http://playable-res.example/none.zip");
        FileUtil.writeFile(json.toString(), cache);
        newAd("pa_demo_il", "INTERSTITIAL_none", PlayableBaseSdk.IL_AD).load();
        waitFor(() -> calls.size() == 2);
        assertEquals(Arrays.asList("loadFailed", "loadFailed"), calls);
    }

    @Test
    public void badAnswersFailTheLoad() throws Exception {
        // An unknown app key fails after one API request. A scene type of 0 fails at once, before
        // any request, because its call is counted without waiting.
        newAd("pa_unknown", "INTERSTITIAL_unknown", PlayableBaseSdk.IL_AD).load();
        waitForCall("loadFailed");
        newAd("pa_demo_il", "INTERSTITIAL_zero", 0).load();
        assertEquals(2, calls.size());
        assertEquals(1, PlayableApiServer.REQUESTS.size());

        // With overseas mode off, the secondary API host is used; an HTML reply cannot be
        // decrypted, so the load fails with that log.
        PlayableAd.setOverseas(false);
        LocalServers.register("playable-api.secondary.example", ex -> LocalServers.reply(ex, 200, "<html>busy</html>"));
        newAd("pa_demo_il", "INTERSTITIAL_demo", PlayableBaseSdk.IL_AD).load();
        waitFor(() -> calls.size() == 3);
        assertTrue(logged("广告配置解密失败"));
        assertEquals(Arrays.asList("loadFailed", "loadFailed", "loadFailed"), calls);
    }

    @Test
    public void preloadWaitsForTheNetwork() throws Exception {
        Field monitor = NetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);                        // registered with an earlier test's application
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network, the preloads are held, so idling the looper sends nothing.
        network.setActiveNetworkInfo(null);
        PlayableCache.getInstance().preload("http://playable-res.example/pa_il_1.zip");
        PlayableCache.getInstance().preload("http://playable-res.example/pa_il_1.zip");
        ShadowLooper.idleMainLooper();
        assertTrue(PlayableResServer.REQUESTS.isEmpty());

        network.setActiveNetworkInfo(connected);
        // The connectivity broadcast tells the monitor the network is back, which lets the held
        // preload reach the resource server.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> PlayableResServer.REQUESTS.size() == 1);
    }
}
