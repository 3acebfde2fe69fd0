package com.beldedor.playablead;

import android.app.Application;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.business.tracking.Logger;
import com.up.ads.UpBaseSdk;
import com.up.ads.stub.PlayableApiServer;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.RecommendApiServer;
import com.up.ads.stub.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/** Set-up shared by the playable SDK's tests: local servers, report server, a listener that records its calls. */
public abstract class PlayableRig {
    protected Application app;
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    protected final List<PlayableAd> ads = new ArrayList<>();

    protected final PlayableRewardListener listener = new PlayableRewardListener() {
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdLoadFailed() { calls.add("loadFailed"); }
        public void onAdDisplayed() { calls.add("displayed"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClosed() { calls.add("closed"); }
        public void onAdReward() { calls.add("reward"); }
        public void onAdNoReward(String reason) { calls.add("noReward:" + reason); }
    };

    @Before
    public void setUpServers() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
        UpBaseSdk.setContext(app);
        UpBaseSdk.setOpenReporting(true);
        Logger.setVerbose(true);
        PlayableAd.setOverseas(true);
        PlayableApiServer.install();
        RecommendApiServer.install();
        PlayableResServer.install();
        ReportServer.install();
        PlayableApiServer.REQUESTS.clear();
        RecommendApiServer.REQUESTS.clear();
        PlayableResServer.REQUESTS.clear();
        ReportServer.EVENTS.clear();
    }

    @After
    public void destroyAds() {
        for (PlayableAd ad : ads) {
            ad.destroy();
        }
    }

    protected PlayableAd newAd(String appKey, String placementId, int sceneType) {
        PlayableAd ad = new PlayableAd(app, appKey, placementId, sceneType);
        ad.setListener(listener);
        ads.add(ad);
        return ad;
    }

    /** idles the main looper until the condition holds (at most 10 s) */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    protected void waitForCall(final String call) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains(call);
            }
        });
    }

    protected static long count(List<Map<String, String>> requests, String key, String value) {
        long n = 0;
        for (Map<String, String> r : requests) {
            n += value.equals(r.get(key)) ? 1 : 0;
        }
        return n;
    }
}
