/*
 * Binds one placement's AdTransaction to a playable scene behind the ConfigStore API. load reuses
 * a ready, unexpired scene or asks the transaction for an ad. LoaderHandler, on the main looper,
 * turns MSG_CONFIG_READY into a new DefaultPlayableScene and MSG_FAILED into a failure event. show
 * promotes the ready scene to activeScene, activates it and has the transaction preload the next
 * ad. Results go out through PlayableAdManager.dispatchEvent, once per load call made with notify
 * set.
 */
package com.beldedor.playablead.business.loader;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.business.ConfigStore;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.beldedor.playablead.business.tracking.Logger;
import com.beldedor.playablead.scene.core.DefaultPlayableScene;
import com.beldedor.playablead.scene.core.PlayableScene;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.DeviceStateUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * PlayableAdLoader实现类,负责广告的加载,展示,广告配置信息的返回,依赖于 AdTransaction 任务线程实现;
 */
public class PlayableAdLoader extends ConfigStore {

    private PlayableAdModel adModel;
    private AdTransaction transaction;
    private String placementId;
    private String logTag;
    private LoaderHandler handler;

    //SDK版本必须16以上
    private PlayableScene scene, activeScene;
    /**
     * Set by load; the first success or failure event consumes it.
     */
    private boolean notifyPending;
    private HashMap<String, Object> sceneParams;

    /**
     * The default toString serves as a per-instance tag; onAdPaused here is paired with
     * onAdResumed in destroy.
     */
    public PlayableAdLoader(String channelId, String placementId, int sceneType) {
        logTag = toString();
        this.placementId = placementId;
        handler = new LoaderHandler(this);
        transaction = new AdTransaction(handler, placementId, sceneType, channelId);
        PlayableAdManager.getInstance().onAdPaused(logTag);
    }

    /**
     * The handler is released first so that ready or failed messages still in flight are ignored
     * during teardown.
     */
    @Override
    public void destroy() {
        handler.release();
        transaction.release();
        if (null != scene) {
            scene.release();
        }
        if (null != activeScene) {
            activeScene.release();
        }
        PlayableAdManager.getInstance().onAdResumed(logTag);
    }

    /**
     * A mismatched placement or a non-playable scene type yields the failure event. A request made
     * while the transaction is still loading is refused inside loadAd, so the in-flight load
     * delivers the result.
     */
    @Override
    public void load(String unityOfferId, int sceneType, boolean notify) {
        notifyPending = notify;

        //request new config
        if (isSamePlacement(unityOfferId) && isPlayableType(sceneType)) {
            if (isSceneReady() && !isExpired(unityOfferId)) {
                notifyLoadSuccess();
            } else {
                if (transaction != null)
                    transaction.requestAd();
            }

        } else {
            notifyLoadFailed();
        }
    }

    /**
     * Calls are ignored unless a scene is ready and the ids match. Clearing scene makes isReady
     * false until the next model arrives.
     */
    @Override
    public void show(String unityOfferId, int sceneType) {
        if (isSceneReady() && TextUtils.equals(unityOfferId, placementId) && isPlayableType(sceneType)) {
            if (null != activeScene) {
                activeScene.release();
            }
            activeScene = scene;
            activeScene.activate();
            scene = null;
            transaction.preloadNext();
        }
    }

    @Override
    public boolean isReady(String placementId) {
        return isSamePlacement(placementId) && isSceneReady();
    }

    @Override
    public boolean isExpired(String unityOfferId) {
        return transaction.isExpired(unityOfferId);
    }

    @Override
    public void setExtraInfo(String unityOfferId, String info) {
        if (isSamePlacement(unityOfferId)) {
            transaction.setExtraInfo(info);
        }
    }

    @Override
    public Map<String, Object> getExtraParams(String unityOfferId) {
        if (isSamePlacement(unityOfferId)) {
            return fetchParams();
        }
        return null;
    }

    /**
     * Any unshown previous scene is released and replaced.
     */
    private void onModelLoaded(PlayableAdModel config) {
        adModel = config;
        if (null != scene) {
            scene.release();
        }
        scene = new DefaultPlayableScene();
        scene.setModel(config);
        notifyLoadSuccess();
    }

    /**
     * A model that arrives with no pending load call still builds the scene, but no event is sent.
     */
    private void notifyLoadSuccess() {
        if (!notifyPending)
            return;
        Logger.log("Call executeLoadSuccess()...", true);
        notifyPending = false;

        Bundle bundle = new Bundle();
        bundle.putString("eventAction", "com.beldedor.playablead.loaded");
        PlayableAdManager.getInstance().dispatchEvent(AppContextHolder.getAppContext(), placementId, bundle);
    }


    private void notifyLoadFailed() {
        if (!notifyPending)
            return;
        Logger.log("Call executeLoadFailed()...", true);
        notifyPending = false;

        Bundle bundle = new Bundle();
        bundle.putString("eventAction", "com.beldedor.playablead.loadFailed");
        PlayableAdManager.getInstance().dispatchEvent(AppContextHolder.getAppContext(), placementId, bundle);
    }

    private boolean isSamePlacement(String unityOfferId) {
        return TextUtils.equals(unityOfferId, placementId);
    }

    /**
     * Scenes are reported ready only on API 16 (JELLY_BEAN) or later.
     */
    private boolean isSceneReady() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && scene != null && scene.isReady();
    }

    /**
     * Re-parses the current model's extra string on each call and returns null while no scene is
     * ready.
     */
    private Map<String, Object> fetchParams() {
        if (isSceneReady()) {
            sceneParams = DeviceStateUtil.parseParams(adModel.extra);
        } else {
            return null;
        }
        return sceneParams;
    }

    private boolean isPlayableType(int sceneType) {
        return sceneType == PlayableBaseSdk.IL_AD || sceneType == PlayableBaseSdk.REWARD_AD;
    }

    /**
     * Bound to the main looper, so scene creation and event dispatch run on the UI thread. The
     * loader is held weakly.
     */
    private static final class LoaderHandler extends Handler {
        private WeakReference<PlayableAdLoader> ownerRef;

        LoaderHandler(PlayableAdLoader owner) {
            super(Looper.getMainLooper());
            if (ownerRef != null && ownerRef.get() != null) {
                ownerRef.clear();
            }
            ownerRef = new WeakReference<PlayableAdLoader>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef != null) {
                PlayableAdLoader loader = ownerRef.get();
                switch (msg.what) {
                    case AdTransaction.MSG_CONFIG_READY:
                        if (loader != null)
                            loader.onModelLoaded((PlayableAdModel) msg.obj);
                        break;
                    case AdTransaction.MSG_FAILED:
                        if (loader != null)
                            loader.notifyLoadFailed();
                        break;
                    default:
                        break;
                }
            }
        }

        public void release() {
            ownerRef.clear();
        }
    }
}
