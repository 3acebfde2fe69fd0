/*
 * Static entry point that configures an ad SDK and shows ads by placement. configure validates its
 * arguments, stores the app id and application context, runs a runtime check, then starts a
 * background InitTask. A repeat call is ignored unless SdkState.reconfigurable is set, in which
 * case destroy() tears everything down first. showAdVideo checks readiness, stores the activity
 * and posts a ShowAdThread through TaskRunner; every failure path ends in handleShowError, which
 * notifies the placement's monitor.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;
import android.os.Build;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.manager.AdRegistry;
import mobi.oneway.sdk.manager.SanityChecker;
import mobi.oneway.sdk.manager.SdkConfig;
import mobi.oneway.sdk.manager.SdkState;
import mobi.oneway.sdk.campaign.AdCampaign;
import mobi.oneway.sdk.util.Logger;
import mobi.oneway.sdk.util.TaskRunner;
import mobi.oneway.sdk.data.DataManager;
import mobi.oneway.sdk.data.DataStore;
import mobi.oneway.sdk.device.DeviceInfo;
import mobi.oneway.sdk.resource.ResourceCleaner;
import mobi.oneway.sdk.http.WebRequest;
import mobi.oneway.sdk.port.Intent;

import org.json.JSONObject;

public class AdSdk {

    /**
     * Latest init thread, kept so startInitTask can cancel a still-running one before starting
     * another.
     */
    private static InitTask initTask;
    /**
     * Cleared only by destroy; configure and destroy are synchronized on the class, so they never
     * interleave.
     */
    private static boolean configured;

    public synchronized static void configure(Activity activity, String appId) {
        if(appId == null || appId.length() == 0) {
            Logger.error("OnewaySdk config error: empty appId.");
            AdRegistry.reportSdkError(OnewaySdkError.INVALID_ARGUMENT, "Empty AppId");
            return;
        }

        if(activity == null) {
            Logger.error("OnewaySdk config error: context can't be null, but it is null.");
            AdRegistry.reportSdkError(OnewaySdkError.INVALID_ARGUMENT, "Null activity");
            return;
        }

        // On a repeat call, a reconfigurable SDK is fully destroyed and then configured again from
        // scratch.
        if(configured) {
            if(!SdkState.reconfigurable) {
                Logger.warning("OnewaySdk config error: config method has been called.");
                return;
            } else {
                destroy();
            }
        }
        // Set before the runtime check, so it stays true even when that check fails and no init
        // task is started.
        configured = true;

        Logger.info("Config Oneway Sdk 2.1.0"
                + " with app id " + appId + " in " + (Logger.isDebugMode() ? "debug" : "product") + "mode");
        SdkConfig.setAppId(appId);
        SdkConfig.setApplicationContext(activity.getApplicationContext());
        
        // If this fails, INIT_SANITY_CHECK_FAIL is reported and initialization does not start.
        if(!SanityChecker.check()) {
            Logger.error("Config Oneway Sdk : runtime check failed.");
            AdRegistry.reportSdkError(OnewaySdkError.INIT_SANITY_CHECK_FAIL, "Config Oneway Sdk : runtime check failed");
            return;
        }
        Logger.info("Oneway Sdk runtime check OK");

        startInitTask();
    }

    public static class ShowAdThread extends Thread {

        private Activity activity;
		private String closeTag;
        private String tag;
        private boolean newShow;
        
        public ShowAdThread(Activity activity, String tag, String closeTag, boolean newShow) {
            this.activity = activity;
            this.tag = tag;
            this.closeTag = closeTag;
            this.newShow = newShow;
        }
        
        @Override
        public void run() {
            try {
                // The host activity's requested orientation is passed to AdWebShower.show under
                // the key "requestedOrientation".
                JSONObject orientation = new JSONObject();
                orientation.put("requestedOrientation", activity.getRequestedOrientation());
				if(AdWebShower.show(tag, orientation, closeTag, newShow)){
					Logger.debug("open BaseAdShowActivity ok.");
				} else {
					Logger.error("error on show ad video: webview.show timeout.");
					handleShowError(tag, OnewaySdkError.INTERNAL_ERROR, "error while showing ad", closeTag);
					AdRegistry.clear();
					DataStore.clear();
					DeviceInfo.reset();
				}
            } catch (Exception e) {
				// Any exception, such as a JSONException from put, reports SHOW_ERROR but clears
				// no state.
				Logger.logException("error on showing ad: ", e);
                handleShowError(tag, OnewaySdkError.SHOW_ERROR, "no such method while showing ad", closeTag);
            }
        }
    }
    

	public static void showAdVideo(Activity activity, final String tag,final String closeTag, final boolean newShow) {
		// 判断activity是否为空
		if (activity == null) {
			handleShowError(tag, OnewaySdkError.INVALID_ARGUMENT, "Activity must not be null", closeTag);
			return;
		}

		// Readiness covers device support, initialization, a non-null tag and the registry state.
		if (isPlacementReady(tag)) {
			Logger.info("Oneway Sdk showing an campaign video by placementId:" + tag);
			// 判断webview视频是准备好，如果准备好了
			SdkConfig.setActivity(activity);

			TaskRunner.post(new ShowAdThread(activity, tag, closeTag,newShow));
		} else {

			// 反馈错误
			OnewaySdkError errorType;
			String errorMessage;
			// Checks run in this order. Unsupported and uninitialized both give NOT_INITIALIZED
			// and differ only in the message. For example, tag "x" on an initialized device gives
			// SHOW_ERROR with the message 'Placement "x" is not ready'.
			if (!isSupported()) {
				// 先判断当前手机系统支不支持该sdk，如果不支持
				errorType = OnewaySdkError.NOT_INITIALIZED;
				errorMessage = "device not supported";

			} else if (!isInited()) {
				// 如果sdk没有初始化
				errorType = OnewaySdkError.NOT_INITIALIZED;
				errorMessage = "Oneway Sdk is not inited";

			} else {
				// 其他错误
				errorType = OnewaySdkError.SHOW_ERROR;
				errorMessage = "Placement \"" + tag + "\" is not ready";

			}

			handleShowError(tag, errorType, errorMessage, closeTag);

		}
	}

    public static void showCampaign(Activity activity, AdCampaign campaign, String closeTag, boolean newShow) {
		// show the placement that belongs to the given campaign.
		closeTag = (closeTag == null ? "default" : closeTag);
		showAdVideo(activity, AdRegistry.getPlacementId(campaign), closeTag,newShow);
    }
    
    public static boolean isInited() {
        return SdkState.isInitialized();
    }
    
    public static boolean isPlacementReady(String placementId) {
        // The short-circuit order ensures AdRegistry.isReady is never reached with a null id.
        return isSupported() && isInited() && (placementId != null) && AdRegistry.isReady(placementId);
    }

	/**
	 * Prefixes the message and looks up the monitor for the tag. With no monitor the error is only
	 * logged. Otherwise onSdkError and then onAdClose with ERROR are posted together, so they keep
	 * that order.
	 */
	private static void handleShowError(final String tag, final OnewaySdkError error, String msg, final String closeTag) {

		msg = "Oneway Sdk failed: " + msg;
		Logger.error(msg);

		final AdMonitor monitor = AdRegistry.getMonitor(tag);
		if (monitor == null) {
			Logger.warning("warning: listener is null on handle show error: " + msg);
			return;
		}
		final String errorMessage = msg;
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				monitor.onSdkError(error, errorMessage);
				monitor.onAdClose(closeTag, OnewayAdCloseType.ERROR);
			}
		});
	}

    public static boolean isSupported() {
        // GINGERBREAD is API level 9; older devices are treated as unsupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isConfigured() {
        return configured;
    }
    
    /**
     * Starts a fresh init task without checking whether configure has run.
     */
    public static void reinit() {
        startInitTask();
    }
    
    public synchronized static void destroy() {
        Logger.debug("Oneway Sdk is destroying...");
        WebRequest.stopAll();
        DataStore.clear();
        Intent.unregisterReceiver();
        // Cleared after requests, stored data and the receiver are stopped, but before the task
        // runner and state are reset.
        configured = false;
        TaskRunner.reset();
        SdkState.reset();
        AdRegistry.clear();
        DataManager.reset();
        Logger.debug("Oneway Sdk destroyed");
        ResourceCleaner.release();
        System.gc();
    }
    
    private static void startInitTask() {
        // A previous task is interrupted and cancelled only while it is still alive and not done;
        // otherwise it is simply replaced.
        if(initTask != null && !initTask.isDone() && initTask.isAlive()) {
            Logger.debug("cancel previous init task.");
            initTask.interrupt();
            initTask.cancel();
        }
        initTask = new InitTask();
        initTask.start();
    }

}
