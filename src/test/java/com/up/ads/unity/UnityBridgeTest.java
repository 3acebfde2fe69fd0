/*
 * Drives the SDK's game-facing entry points in PolyProxy and BaseProxy end to end, using the
 * status, A/B test and report servers and reading each result from the JSON messages collected in
 * UnityPlayer.MESSAGES. Before each test the four ad manager singletons are cleared by reflection
 * and a new GameActivity is published as UnityPlayer.currentActivity, so no state carries over
 * between tests. Most tests call start, which initialises the SDK and waits for the config and its
 * downloads, then call a proxy method and wait for the named callback message. waitFor,
 * showAndPlay and app come from MediationRig. The fault tests cover an empty placement, an
 * unconfigured package, unknown placements and refused consent.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.up.ads.MediationRig;
import com.up.ads.debug.UPInterstitialDebugActivity;
import com.up.ads.debug.UPRewardVideoDebugActivity;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.resource.ResourcePaths;
import com.up.ads.stub.AbTestServer;
import com.up.ads.stub.ReportServer;
import com.up.ads.stub.StatusServer;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The game's jobs through PolyProxy/BaseProxy, with the local servers and the demo config; the game's view is the
// messages the UnityPlayer stand-in receives.
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest extends MediationRig {
    /**
     * Holds a UnityPlayer field the way a game's main activity does; one is built and published as
     * UnityPlayer.currentActivity before each test.
     */
    public static class GameActivity extends Activity {
        UnityPlayer mUnityPlayer = new UnityPlayer();
    }

    private GameActivity game;

    @Before
    public void setUpGame() throws Exception {
        // Each manager keeps a static "instance"; setting it to null makes the next call build a
        // fresh manager, so listeners and views from an earlier test are not reused.
        for (Class<?> c : new Class<?>[]{InterstitialManager.class, RewardVideoManager.class, BannerManager.class, ExitAdManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Cleared as well, so an activity from an earlier test is not kept.
        BaseProxy.sActivity = null;
        UnityPlayer.MESSAGES.clear();
        StatusServer.install();
        AbTestServer.install();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    /**
     * Each message has the form "<object>.<method> <json>"; the text after the first space is
     * parsed and its "function" field collected, keeping arrival order.
     */
    private static List<String> functions() throws Exception {
        List<String> functions = new ArrayList<>();
        for (String m : UnityPlayer.MESSAGES) {
            functions.add(new JSONObject(m.substring(m.indexOf(' ') + 1)).getString("function"));
        }
        return functions;
    }

    /**
     * Waits until the function appears, then returns the JSON of its first occurrence, after
     * checking that it was addressed to the object and method given to iniSDK.
     */
    private static JSONObject message(String function) throws Exception {
        waitFor(() -> functions().contains(function));
        String m = UnityPlayer.MESSAGES.get(functions().indexOf(function));
        assertTrue(m.startsWith("GameObject.OnAndroidMessage "));
        return new JSONObject(m.substring(m.indexOf(' ') + 1));
    }

    /**
     * Collects the "__msg" of every report whose "__act" matches, in the order received; an event
     * without "__msg" adds null.
     */
    private static List<String> reported(String act) {
        List<String> messages = new ArrayList<>();
        for (Map<String, String> e : ReportServer.EVENTS) {
            if (act.equals(e.get("__act"))) {
                messages.add(e.get("__msg"));
            }
        }
        return messages;
    }

    /** starts the SDK as the game does and waits for the demo config and its downloads (none runs into the next test) */
    private void start() throws Exception {
        // iniSDK's return text is compared exactly, and the object and method names passed here
        // are where every later message is addressed.
        assertEquals("---- unity iniAndroidSDK(2) Susscess-----", PolyProxy.iniSDK("GameObject", "OnAndroidMessage"));
        waitFor(() -> AdCheckManager.getInstance().getPlacement("INTERSTITIAL_level_end") != null
                && SpHelper.getString(game, "FINISH_RES_URL_KEY") != null
                && ResourcePaths.isCached("https://config-global.adsdk.example/files/banner_home.png"));
    }

    /**
     * Waits for a dialog, presses the given button, then runs the main looper so the button's
     * handlers and the messages they send complete before the caller checks.
     */
    private static void click(int button) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void initAnswersSuccessAndBindsTheCallback() throws Exception {
        start();
        // The engine type expected once iniSDK has been called through PolyProxy.
        assertEquals(11, BaseProxy.getGameEngineType());
        assertEquals("3006.8", TrackingHelper.CONFIG_MAP.get("__sdk_ver"));
        // An unknown placement must produce a load failure rather than be ignored, and that
        // message is also reported as a plugin send event.
        BaseProxy.setInterstitialCallbackAt("no_such_place");
        JSONObject m = message("interstitial_didloadfail");
        assertEquals("no_such_place", m.getString("cpadsid"));
        // The report text is "invokeUnitySendMessage :" followed by the message JSON as
        // JSONObject.toString renders it.
        waitFor(() -> reported("_NEW_PLUGIN_SEND").contains("invokeUnitySendMessage :" + m));
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        start();
        BaseProxy.setInterstitialCallbackAt("level_end");
        assertEquals("level_end", message("interstitial_didloadsuccess").getString("cpadsid"));
        assertTrue(BaseProxy.isInterstitialReady("level_end"));
        showAndPlay(() -> BaseProxy.showInterstitial("level_end"), false, true);
        message("interstitial_didclose");
        // The full list shows that no second load or other extra message was sent and that the
        // click came between show and close.
        assertEquals(Arrays.asList("interstitial_didloadsuccess", "interstitial_didshow", "interstitial_didclick",
                "interstitial_didclose"), functions());
    }

    @Test
    public void rewardLoadsShowsGivesAndCloses() throws Exception {
        start();
        BaseProxy.setRewardVideoLoadCallback();
        message("reward_didloadsuccess");
        assertTrue(BaseProxy.isRewardReady());
        showAndPlay(() -> BaseProxy.showRewardVideo("coins"), true, false);
        // The close message carries the placement passed to showRewardVideo.
        assertEquals("coins", message("reward_didclose").getString("cpadsid"));
        assertEquals(Arrays.asList("reward_didloadsuccess", "reward_didopen", "reward_didgiven", "reward_didclose"), functions());
    }

    @Test
    public void bannerShowsHidesAndIsRemoved() throws Exception {
        start();
        BaseProxy.showTopBanner("home");
        assertEquals("home", message("banner_didshow").getString("cpadsid"));
        BaseProxy.hideTopBanner();
        message("banner_topview_hidden");
        // Another placement takes the top slot while "home" is hidden; removing "home" afterwards
        // must not hide the slot now used by "shop", which the visibility check reads from the
        // private field.
        BaseProxy.showTopBanner("shop"); // another placement takes the top slot
        BaseProxy.removeBanner("home");
        assertEquals("removeBanner() success, at:home", message("banner_didremove").getString("message"));
        Field top = BannerManager.class.getDeclaredField("topFrameLayout");
        top.setAccessible(true);
        assertEquals(View.VISIBLE, ((View) top.get(BannerManager.getInstance())).getVisibility());
    }

    @Test
    public void backKeyShowsTheExitAd() throws Exception {
        start();
        // Runs two seconds of delayed main-looper work after start before the back key is tried.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Back is pressed again on each poll until a dialog appears, because one press may not yet
        // show the exit ad.
        waitFor(() -> {
            BaseProxy.onBackPressed();
            ShadowLooper.idleMainLooper();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        message("exitad_didshow");
        click(DialogInterface.BUTTON_POSITIVE);
        message("exitad_onexit");
    }

    @Test
    public void privacyStatusConsentAndEuropeanUnion() throws Exception {
        start();
        // Status is 0 before any choice; accepting in the dialog changes it to 1, while the fault
        // test below shows refusing gives 2.
        assertEquals(0, PolyProxy.getAccessPrivacyInfoStatus());
        PolyProxy.isEuropeanUnionUser("GameObject", "OnAndroidMessage");
        assertEquals("finished", message("user_is_european_union").getString("message"));
        PolyProxy.notifyAccessPrivacyInfoStatus("GameObject", "OnAndroidMessage");
        click(DialogInterface.BUTTON_POSITIVE);
        message("accepte_access_privacy_information");
        assertEquals(1, PolyProxy.getAccessPrivacyInfoStatus());
    }

    @Test
    public void abTestConfigIsReturnedPerPackage() throws Exception {
        // Runs without start: the A/B config is fetched for the packages in the JSON array, and
        // until it arrives getAbtConfig answers "{}".
        BaseProxy.initAbtConfigJson("https://abtest.adsdk.example/abt", false, 30, "gp", app.getPackageName(), 1,
                "{\"array\":[\"com.demo.a\",\"com.demo.unknown\"]}");
        waitFor(() -> !"{}".equals(BaseProxy.getAbtConfig("com.demo.a")));
        assertEquals("B", new JSONObject(BaseProxy.getAbtConfig("com.demo.a")).getString("group"));
        // A package the server has no entry for stays at "{}".
        assertEquals("{}", BaseProxy.getAbtConfig("com.demo.unknown"));
    }

    @Test
    public void debugScreensShowTheirPages() throws Exception {
        start();
        // Robolectric only records the started intent, so the test builds the debug activity from
        // the recorded intent itself.
        BaseProxy.showInterstitialDebugActivity();
        UPInterstitialDebugActivity inter = Robolectric.buildActivity(UPInterstitialDebugActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The expected title ends with the same version that init put into CONFIG_MAP as
        // "__sdk_ver".
        assertEquals("插屏调试(可左右滑动)  3006.8(Activity)", ((TextView) inter.findViewById(com.up.ads.R.id.ad_debug_title)).getText());
        ViewPager pager = inter.findViewById(com.up.ads.R.id.ad_debug_viewpager);
        // Page 1 is titled with the level_end placement from the demo config.
        assertEquals("level_end", pager.getAdapter().getPageTitle(1));
        TextView status = inter.findViewById(com.up.ads.R.id.ad_debug_status);
        waitFor(() -> "测试".equals(status.getText().toString()));

        BaseProxy.showVideoDebugActivity();
        UPRewardVideoDebugActivity video = Robolectric.buildActivity(UPRewardVideoDebugActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager videoPager = video.findViewById(com.up.ads.R.id.ad_debug_viewpager);
        // The video pages are filled in after the screen opens, so the test waits until there are
        // two.
        waitFor(() -> videoPager.getAdapter().getCount() == 2);
        assertEquals("reward_video", videoPager.getAdapter().getPageTitle(1));
    }

    @Test
    public void debugScreensCloseWithAToastWithoutConfig() throws Exception {
        // A package with no config leaves the debug screens with nothing to show.
        BaseProxy.setManifestPackageName("com.demo.not_configured");
        PolyProxy.iniSDK("GameObject", "OnAndroidMessage");
        BaseProxy.showInterstitialDebugActivity();
        Activity inter = Robolectric.buildActivity(UPInterstitialDebugActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(inter.isFinishing());
        // The interstitial screen finishes at once with a toast; the video screen may finish
        // later, hence the wait below.
        assertEquals("配置还没有加载完成，请稍后再试", ShadowToast.getTextOfLatestToast());
        BaseProxy.showVideoDebugActivity();
        Activity video = Robolectric.buildActivity(UPRewardVideoDebugActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(video::isFinishing);
    }

    // faults

    @Test
    public void emptyPlacementFailsAndShowingBeforeReadySendsNothing() throws Exception {
        // With this package no config is loaded, so no placement can become ready.
        BaseProxy.setManifestPackageName("com.demo.not_configured");
        PolyProxy.iniSDK("GameObject", "OnAndroidMessage");
        // An empty placement fails at once with its own message, without needing any config.
        BaseProxy.setInterstitialCallbackAt("");
        assertEquals("the cpPlaceId is empty", message("interstitial_didloadfail").getString("message"));
        BaseProxy.showInterstitial("level_end");
        BaseProxy.showRewardVideo("coins");
        ShadowLooper.idleMainLooper();
        // Showing before anything is ready starts no activity and sends no message: the only
        // message is the earlier load failure.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, UnityPlayer.MESSAGES.size());
    }

    @Test
    public void reportsForAnUnknownPlacementDoNothing() throws Exception {
        start();
        BaseProxy.setInterstitialCallbackAt("level_end");
        // Neither an unknown interstitial placement nor a reward placement that was never loaded
        // is reported; only the loaded level_end placement produces a receive event, with text
        // "reportILDidShow:<placement>:<custom>".
        BaseProxy.reportILShowDid("nope", "cust");
        BaseProxy.reportRDShowDid("coins");
        BaseProxy.reportILShowDid("level_end", "cust");
        waitFor(() -> !reported("_NEW_PLUGIN_RECEIVE").isEmpty());
        assertEquals(Arrays.asList("reportILDidShow:level_end:cust"), reported("_NEW_PLUGIN_RECEIVE"));
    }

    @Test
    public void refusedConsentClearsThePrivateData() throws Exception {
        start();
        // Seeds a GAID in the shared map and in the preferences so that refusing consent can be
        // seen clearing both.
        TrackingHelper.CONFIG_MAP.put("__gaid", "gaid-1");
        SpHelper.putString(app, "key_gaid", "gaid-1");
        PolyProxy.notifyAccessPrivacyInfoStatus("GameObject", "OnAndroidMessage");
        click(DialogInterface.BUTTON_NEGATIVE);
        message("define_access_privacy_information");
        assertEquals(2, PolyProxy.getAccessPrivacyInfoStatus());
        // each later event puts the gaid it may have back: none
        assertEquals("", TrackingHelper.CONFIG_MAP.getOrDefault("__gaid", ""));
        assertNull(SpHelper.getString(app, "key_gaid"));
        // The flag is read with a default of true, so false proves it was written as false.
        assertFalse(SpHelper.getBooleanWithDefault(app, AccessPrivacyInfoManager.KEY_GDPR_GAID, true));
    }
}
