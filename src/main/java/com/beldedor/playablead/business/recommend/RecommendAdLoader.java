/*
 * Loads recommended ads for a single placement. load asks RecommendAdEngine for an ad, and the
 * engine's replies arrive as messages on a main-looper Handler. On success the handler builds the
 * next scene; on either outcome it broadcasts a load event through PlayableAdManager. show
 * promotes that scene to the active one, so each loaded scene object becomes active at most once.
 */
package com.beldedor.playablead.business.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.business.ConfigStore;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.recommend.models.LoadResult;
import com.beldedor.playablead.scene.core.DefaultPlayableScene;
import com.beldedor.playablead.scene.core.PlayableScene;

import java.util.Map;

/**
 * Loads and shows recommended ads (scene types 3/4) through RecommendAdEngine, which answers on the main looper.
 */
public class RecommendAdLoader extends ConfigStore {

    private final String placementId;
    private final Handler handler;
    private final RecommendAdEngine engine;
    private PlayableScene scene, activeScene;
    private String adId;

    public RecommendAdLoader(String channelId, String placementId) {
        this.placementId = placementId;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LoadResult result = (LoadResult) msg.obj;
                // what 1 is a load success and 2 a failure; any other what is ignored. A success
                // replaces the pending scene and keeps result.name as the ad id later passed to
                // notifyPlayed.
                if (msg.what == 1) {
                    scene = new DefaultPlayableScene();
                    scene.setModel(result.model);
                    adId = result.name;
                    dispatch("loaded", result.placement);
                } else if (msg.what == 2) {
                    dispatch("loadFailed", result.placement);
                }
            }
        };
        engine = new RecommendAdEngine(channelId, handler);
    }

    /**
     * The action becomes a full event name, e.g. "loaded" gives "com.beldedor.playablead.loaded".
     */
    private void dispatch(String action, String placement) {
        Bundle bundle = new Bundle();
        bundle.putString("eventAction", "com.beldedor.playablead." + action);
        PlayableAdManager.getInstance().dispatchEvent(AppContextHolder.getAppContext(), placement, bundle);
    }

    @Override
    public void load(String id, int type, boolean notify) {
        // Any other placement, or a scene type other than 3 or 4, fails at once and synchronously,
        // without reaching the engine.
        if (TextUtils.equals(id, placementId) && (type == 3 || type == 4)) {
            engine.requestAd(placementId, type, true);
        } else {
            dispatch("loadFailed", placementId);
        }
    }

    @Override
    public boolean isReady(String id) {
        return TextUtils.equals(id, placementId) && scene != null && scene.isReady();
    }

    @Override
    public void show(String id, int type) {
        // When not ready, show does nothing. The previous active scene is released before the new
        // one takes over, and clearing scene keeps isReady false until the next successful load.
        if (isReady(id)) {
            if (activeScene != null) {
                activeScene.release();
            }
            activeScene = scene;
            scene = null;
            activeScene.activate();
            engine.notifyPlayed(adId);
        }
    }

    @Override
    public void destroy() {
        // Dropping queued messages keeps engine replies that were already posted from dispatching
        // events after destroy.
        handler.removeCallbacksAndMessages(null);
        engine.release();
    }

    // recommended ads carry no cp ad id and no extra params
    @Override
    public boolean isExpired(String id) {
        return false;
    }

    @Override
    public void setExtraInfo(String id, String info) {
    }

    @Override
    public Map<String, Object> getExtraParams(String id) {
        return null;
    }
}
