/*
 * Base class for the playable ad tests under Robolectric. Before each test it points the SDK at
 * the test application and turns on reporting and verbose logs. It then installs the local API,
 * resource and report servers and clears what they recorded, so indexes such as REQUESTS.get(0)
 * refer to the current test. Ads made through newAd share one listener that appends call names to
 * `calls`, and each is destroyed after the test.
 */
package com.beldedor.playablead;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.business.tracking.Logger;
import com.beldedor.playablead.scene.core.PlayableAdActivity;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.up.ads.UpBaseSdk;
import com.up.ads.stub.PlayableApiServer;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.RecommendApiServer;
import com.up.ads.stub.ReportServer;
import com.up.channel.Poll;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the playable SDK's tests: local servers, report server, a listener that records its calls. */
public abstract class PlayableRig {
    protected Application app;
    /**
     * A thread-safe list, because SDK callbacks may append from other threads while the test
     * thread reads it.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Every ad from newAd is kept here so destroyAds can release it after the test.
     */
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
        // Each test starts in overseas mode, which sends API requests to the primary host; a test
        // that turns it off does not affect the next one.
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

    /** idles the main looper until the condition holds, without moving the clock */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        Poll.until(condition, 0);
    }

    protected void waitForCall(final String call) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains(call);
            }
        });
    }

    /** shows the ad and opens the Activity it started */
    protected PlayableAdActivity show(PlayableAd ad) {
        ad.show();
        // Under Robolectric, ad.show() only records the start intent, so the Activity is built
        // from that intent and taken through setup to the resumed state.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PlayableAdActivity.class, intent).setup().get();
    }

    protected static PlayableAdModel model(Activity activity) {
        return activity.getIntent().getParcelableExtra("model");
    }

    /** the Activity's views: 0 WebView, 1 close button, 2 call-to-action button */
    protected static ViewGroup screen(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static void swipe(Activity activity) {
        long t = SystemClock.uptimeMillis();
        // The finger moves 200 pixels right and 20 down between down and up, which the rewarded
        // test counts as play.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 120, 0));
    }

    /** a server that answers once the latch is open */
    protected static HttpHandler held(CountDownLatch open, HttpHandler server) {
        return ex -> {
            try {
                // await gives up after 20 seconds and the request is answered anyway, so a latch
                // that is never opened delays the test rather than hanging it. An interrupt is
                // restored before answering.
                open.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server.handle(ex);
        };
    }

    /** the __act of every event the report server received */
    protected static List<String> reported() {
        // Keeps the order of ReportServer.EVENTS, so an index found here also indexes EVENTS.
        List<String> acts = new ArrayList<>();
        for (Map<String, String> event : ReportServer.EVENTS) {
            acts.add(event.get("__act"));
        }
        return acts;
    }

    protected static boolean logged(String text) {
        // Only lines logged under this tag are searched, and a partial match is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BELDEDOR_PLAYABLEAD")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected static long count(List<Map<String, String>> requests, String key, String value) {
        long n = 0;
        for (Map<String, String> r : requests) {
            // A request without the key gives null, which never equals value, so it counts as
            // zero.
            n += value.equals(r.get(key)) ? 1 : 0;
        }
        return n;
    }
}
