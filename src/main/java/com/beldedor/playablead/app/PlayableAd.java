/*
 * Wraps one placement of the playable SDK. The constructor initializes PlayableAdManager, sets the
 * environment and picks a recommend or playable loader from the scene type. After that, load,
 * isReady, show and destroy forward to that loader using the placement id and scene type fixed at
 * construction. Listeners are registered with the manager under the placement id, so they are
 * keyed by placement rather than by instance.
 */
package com.beldedor.playablead.app;

import android.content.Context;

import com.beldedor.playablead.business.ConfigStore;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.beldedor.playablead.business.loader.PlayableAdLoader;
import com.beldedor.playablead.business.recommend.RecommendAdLoader;

/**
 * The playable SDK's entry: playable ads (scene types 1/2) and recommended ads (3/4)
 */
public class PlayableAd extends PlayableBaseSdk {

    /**
     * Read only in the constructor, so setOverseas affects instances created after the call; it
     * defaults to true.
     */
    private static boolean overseas = true;

    private final String placementId;
    private final int sceneType;
    private final ConfigStore loader;

    public PlayableAd(Context context, String channelId, String placementId, int sceneType) {
        this.placementId = placementId;
        this.sceneType = sceneType;
        // An unsupported device only gets a log line; construction continues as usual.
        if (!isSupport()) {
            printUnSupportLog();
        }
        PlayableAdManager.getInstance().init(context);
        boolean recommend = sceneType == RECOMMEND_RD || sceneType == RECOMMEND_IL;
        // the zone must be set before the loader: the recommend engine requests its list at once
        setEnv(recommend ? "BeldedorPlayableRecommendedAd" : placementId, overseas);
        loader = recommend ? new RecommendAdLoader(channelId, placementId)
                : new PlayableAdLoader(channelId, placementId, sceneType);
    }

    public static void setOverseas(boolean isOverseas) {
        overseas = isOverseas;
    }

    public void setListener(PlayableAdListener listener) {
        PlayableAdManager.getInstance().addListener(placementId, listener);
    }

    public void load() {
        loader.load(placementId, sceneType, true);
    }

    public boolean isReady() {
        return loader.isReady(placementId);
    }

    public void show() {
        loader.show(placementId, sceneType);
    }

    public void destroy() {
        loader.destroy();
        PlayableAdManager.getInstance().removeListener(placementId);
    }
}
