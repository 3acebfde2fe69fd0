/*
 * Plays one scripted game session against the ad SDK under Robolectric, as a single test. run
 * first installs six servers, then creates the game's activity and makes it
 * UnityPlayer.currentActivity. It then calls the proxies' static methods in turn: interstitial,
 * reward video, top banner, privacy consent and the back key. After each call the helpers advance
 * the main looper and the real clock together and read UnityPlayer.MESSAGES, which is never
 * cleared, so later waits also see earlier messages. playAd and answer act as the player on the ad
 * screen and on dialogs.
 */
package com.up.ads.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.playablead.scene.core.PlayableAdActivity;
import com.unity3d.player.UnityPlayer;
import com.up.ads.stub.AbTestServer;
import com.up.ads.stub.ConfigServer;
import com.up.ads.stub.PlayableApiServer;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.ReportServer;
import com.up.ads.stub.StatusServer;
import com.up.ads.unity.BaseProxy;
import com.up.ads.unity.PolyProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

// The program's start: a Unity game's session. The game's activity holds Unity's player; the game calls the SDK's
// static methods as Unity does and receives its answers through UnityPlayer.UnitySendMessage (printed as they come).
// Where a screen needs a player, this class acts as one. The SDK's servers are the local stand-ins.
// Run: mvn -q test -Dtest=UnityGameExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /** the game's activity, holding Unity's player as every Unity game's activity does */
    public static class GameActivity extends Activity {
        UnityPlayer mUnityPlayer = new UnityPlayer();
    }

    /**
     * Each line the game prints starts with game:, and the player's lines start with player:, so
     * the two can be told apart in the output.
     */
    private static void say(String text) {
        System.out.println("game: " + text);
    }

    /** lets the game run (main looper and clock together) until a message with this function came, at most 20 s */
    private static boolean waitFor(String function) throws InterruptedException {
        // At most 200 rounds of 100 ms, so 20 s. Each round scans every message so far for the
        // exact key and value text. For example, banner_didshow matches
        // "function":"banner_didshow" but not a longer name that only starts with it, since the
        // closing quote is part of the pattern.
        for (int i = 0; i < 200; i++) {
            for (String message : UnityPlayer.MESSAGES) {
                if (message.contains("\"function\":\"" + function + "\"")) {
                    return true;
                }
            }
            // idleMainLooper runs the main-thread tasks due within 100 ms of Robolectric's clock,
            // and the sleep gives background threads the same 100 ms of real time, so both sides
            // make progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // A timeout is only printed, not thrown; run ignores the boolean and goes on to its next
        // step.
        say("no " + function);
        return false;
    }

    /** the player on the playable ad's screen: taps the ad (touch) or its Install button (click), then closes it */
    private static void playAd(boolean clickInstall) throws InterruptedException {
        Intent intent = null;
        // Waits up to 100 rounds of 100 ms (10 s) for an activity to be started.
        // getNextStartedActivity removes the intent it returns from the queue, so each call sees
        // the next one.
        for (int i = 0; i < 100 && intent == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            say("no ad screen");
            return;
        }
        // Builds the ad screen from the very intent that was started, so it gets the same extras;
        // setup takes it through create, start and resume.
        Activity screen = Robolectric.buildActivity(PlayableAdActivity.class, intent).setup().get();
        // The child order this method relies on: in the screen's root layout, index 1 is the close
        // control and index 2 is the Install control.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        if (clickInstall) {
            System.out.println("player: taps Install");
            root.getChildAt(2).performClick();
            // Clicking Install starts another activity; this takes that intent off the queue and
            // prints its data URI.
            System.out.println("player: the store opens " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        } else {
            System.out.println("player: plays the ad");
            long now = SystemClock.uptimeMillis();
            // A tap at (100, 100): the down event at time now, and the up event 50 ms later with
            // the same down time, as a real touch carries it.
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        System.out.println("player: closes the ad");
        // Runs in both branches, so each ad shown is closed before run waits for its close
        // message.
        root.getChildAt(1).performClick();
    }

    /** the player answers the dialog on screen */
    private static void answer(int button) throws InterruptedException {
        AlertDialog dialog = null;
        // Polls up to 50 times (5 s) until the latest alert dialog is showing. A dialog seen
        // earlier but no longer showing does not end the loop, so a second prompt is waited for.
        for (int i = 0; i < 50 && (dialog == null || !dialog.isShowing()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        // Only a missing dialog stops here; a dialog still not showing after 5 s is answered
        // anyway.
        if (dialog == null) {
            say("no dialog");
            return;
        }
        System.out.println("player: dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        System.out.println("player: presses " + dialog.getButton(button).getText());
        // button is one of DialogInterface's BUTTON_ constants, which getButton takes directly.
        dialog.getButton(button).performClick();
    }

    @Test
    public void run() throws Exception {
        // Every install runs before any SDK call is made.
        for (Runnable install : new Runnable[]{ConfigServer::install, ReportServer::install, PlayableApiServer::install,
                PlayableResServer::install, StatusServer::install, AbTestServer::install}) {
            install.run();
        }
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Set before any SDK call, in the static field that Unity's player shares with the game
        // code.
        UnityPlayer.currentActivity = game;
        say(PolyProxy.iniSDK("GameObject", "OnAndroidMessage"));

        // the configuration arrives asynchronously: ask once a second until the interstitial is loaded
        for (int i = 0; i < 20 && !UnityPlayer.MESSAGES.toString().contains("interstitial_didloadsuccess"); i++) {
            say("setInterstitialCallbackAt(level_end)");
            BaseProxy.setInterstitialCallbackAt("level_end");
            // Each try takes one second of looper time plus one second of real time, for at most
            // 20 tries. MESSAGES.toString joins all the messages, so the search covers every one
            // of them.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(1000);
        }
        say("isInterstitialReady(level_end): " + BaseProxy.isInterstitialReady("level_end"));
        say("showInterstitial(level_end)");
        BaseProxy.showInterstitial("level_end");
        // true: the player taps Install rather than the ad itself.
        playAd(true);
        waitFor("interstitial_didclose");

        say("setRewardVideoLoadCallback()");
        BaseProxy.setRewardVideoLoadCallback();
        waitFor("reward_didloadsuccess");
        say("isRewardReady: " + BaseProxy.isRewardReady());
        say("showRewardVideo(coins)");
        BaseProxy.showRewardVideo("coins");
        // false: the player touches the ad instead of Install.
        playAd(false);
        waitFor("reward_didclose");

        say("showTopBanner(home)");
        BaseProxy.showTopBanner("home");
        waitFor("banner_didshow");
        say("hideTopBanner()");
        BaseProxy.hideTopBanner();
        waitFor("banner_topview_hidden");

        say("getAccessPrivacyInfoStatus: " + PolyProxy.getAccessPrivacyInfoStatus());
        say("isEuropeanUnionUser()");
        PolyProxy.isEuropeanUnionUser("GameObject", "OnAndroidMessage");
        say("notifyAccessPrivacyInfoStatus()");
        PolyProxy.notifyAccessPrivacyInfoStatus("GameObject", "OnAndroidMessage");
        // Presses the dialog's positive button; the status is read again below so the change shows
        // in the output.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("accepte_access_privacy_information");
        say("getAccessPrivacyInfoStatus: " + PolyProxy.getAccessPrivacyInfoStatus());

        say("back key: onBackPressed()");
        BaseProxy.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("exitad_onexit");
        say("received " + UnityPlayer.MESSAGES.size() + " messages; quits");
    }
}
