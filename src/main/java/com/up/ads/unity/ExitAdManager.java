/*
 * Lazily creates and shows the SDK's exit ad and relays its click, display, "more", exit and
 * cancel events to the engine through a UnitySendMessageCallback. BaseProxy supplies the Activity
 * and callback before calling initExitAd, and showExitAd runs on back press.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.UPExitAd;
import com.up.ads.tool.Helper;
import com.up.ads.wrapper.exit.UPExitAdListener;

public class ExitAdManager {

  private static ExitAdManager instance;

  /**
   * The class lock makes sure only one instance is ever created, even across threads; later calls
   * return that same instance.
   */
  public static ExitAdManager getInstance() {
    synchronized (ExitAdManager.class) {
      if (instance == null) {
        instance = new ExitAdManager();
      }
    }
    return instance;
  }

  private Activity activity;

  protected void setActivity(Activity activity) {
    this.activity = activity;
  }

  private UnitySendMessageCallback callback;

  protected void setCallback(UnitySendMessageCallback callback) {
    this.callback = callback;
  }

  private UPExitAd exitAd;

  /**
   * Does nothing without an Activity. exitAd is assigned only when the Runnable runs on the work
   * thread, so until then showExitAd finds it null.
   */
  protected void initExitAd() {
    if (exitAd == null && activity != null) {
      Helper.runOnWorkThread(new Runnable() {
        @Override public void run() {
          exitAd = UPExitAd.getInstance(activity);
          exitAd.setUpExitAdListener(new UPExitAdListener() {
            @Override public void onClicked() {
              // The callback field is read when each event fires, so a callback set after
              // initExitAd is still used; with none set, events are dropped.
              if (callback != null) {
                callback.invokeUnitySendMessage("exitad_didclick", "Interstitial Ad onClicked()", "");
              }
            }

            @Override public void onDisplayed() {
              if (callback != null) {
                callback.invokeUnitySendMessage("exitad_didshow", "Interstitial Ad onDisplayed()", "");
              }
            }

            @Override public void onClickedMore() {
              if (callback != null) {
                callback.invokeUnitySendMessage("exitad_didclickmore", "Interstitial Ad onClickedMore()", "");
              }
            }

            @Override public void onExit() {
              if (callback != null) {
                callback.invokeUnitySendMessage("exitad_onexit", "Interstitial Ad onExit()", "");
              }
            }

            @Override public void onCancel() {
              if (callback != null) {
                callback.invokeUnitySendMessage("exitad_oncancel", "Interstitial Ad onCancel()", "");
              }
            }
          });
        }
      }, 2 * 1000);
    }
  }

  protected void showExitAd() {
    if (activity == null) return;
    PolyProxy.unityLogi("exitad ===>", "onBackPressed()....");
    // Shows only when the ad exists and reports itself ready; otherwise it only logs.
    if (exitAd != null && exitAd.isReady()) {
      PolyProxy.unityLogi("exitad ===>", "onBackPressed is ready, will show().");
      exitAd.show();
    } else {
      PolyProxy.unityLogi("exitad ===>", "onBackPressed() not match");
    }
  }
}
