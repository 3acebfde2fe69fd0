/*
 * Base set-up for the mediation tests, built on PlayableRig. Before each test it reinstalls the
 * config server, resets the mediation singletons and placements, and creates a fresh activity.
 * init starts the SDK and blocks until both the config and its resources are done. showAndPlay
 * then takes the ad screen that a show starts and plays it as a player would.
 */
package com.up.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.beldedor.playablead.PlayableRig;
import com.beldedor.playablead.scene.core.PlayableAdActivity;
import com.up.ads.adapter.exit.impl.InnerSingleExitAdapter;
import com.up.ads.manager.cache.AdManager;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacement;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.resource.ResourceDownloader;
import com.up.ads.resource.ResourcePaths;
import com.up.ads.stub.ConfigServer;
import com.up.ads.tool.SpHelper;

import com.up.channel.Poll;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the mediation tests: all servers, fresh singletons, a game activity, a player for the ad screen. */
public abstract class MediationRig extends PlayableRig {
    protected Activity activity;
    /**
     * A CopyOnWriteArrayList lets callbacks add from other threads while the test thread reads and
     * compares.
     */
    protected final List<String> got = new CopyOnWriteArrayList<>();

    @Before
    public void resetMediation() throws Exception {
        ConfigServer.install();
        // Clearing after install makes the request counts start from zero for each test.
        ConfigServer.REQUESTS.clear();
        // Nulling each class's static instance field makes the next getInstance build a new one.
        // Each listed class must have a field named instance, or getDeclaredField throws.
        for (Class<?> c : new Class<?>[]{AdManager.class, ResourceDownloader.class, SettingsManager.class, UPExitAd.class,
                InnerSingleExitAdapter.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        RequestStrategyFactory.strategies.clear();
        // AdCheckManager is reset through its setter with an empty map instead of through
        // reflection.
        AdCheckManager.getInstance().setPlacements(new LinkedHashMap<String, AdPlacement>());
        // Drops a package name an earlier test set with setManifestPackageName.
        UPAdsSdk.setManifestPackageName(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected void init() throws Exception {
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // The exit placement shows that the config has been applied.
        waitFor(() -> AdCheckManager.getInstance().getPlacement("EXIT_exit_ad") != null);
        // the resources too, so that no download runs on into the next test
        final SettingsManager settings = SettingsManager.getInstance();
        // The finished url must equal the configured one, and the first adapter's image must be
        // cached.
        waitFor(() -> settings.getResUrl().equals(SpHelper.getString(activity, "FINISH_RES_URL_KEY"))
                && ResourcePaths.isCached(settings.getAdapters().get(0).image1Url));
    }

    /** like waitFor, advancing the clock 500 ms a step */
    protected static void waitAdvancing(Callable<Boolean> condition) throws Exception {
        Poll.until(condition, 500);
    }

    /** shows through the given call and plays the ad screen as a player: touch, click its call-to-action, close */
    protected void showAndPlay(Runnable show, boolean touch, boolean click) {
        // Clearing first makes getNextStartedActivity return the screen started by this show.
        shadowOf(app).clearNextStartedActivities();
        show.run();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric records a started activity without launching it, so the ad screen is built
        // from the captured intent.
        Activity screen = Robolectric.buildActivity(PlayableAdActivity.class, intent).setup().get();
        // The first child of the content view holds the screen's controls: child 1 closes it and
        // child 2 is the call-to-action.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        if (touch) {
            long now = SystemClock.uptimeMillis();
            // A down and an up at (5, 5) with the current uptime form a touch on the screen.
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        if (click) {
            root.getChildAt(2).performClick();
        }
        // Closing comes last in every case, after the optional touch and click.
        root.getChildAt(1).performClick();
    }
}
