/*
 * The contract of a scene: it takes a model, reports readiness, shows the ad, then releases it.
 */
package com.beldedor.playablead.scene.core;

import com.beldedor.playablead.scene.models.PlayableAdModel;

public interface PlayableScene {
    void setModel(PlayableAdModel model);

    boolean isReady();

    void activate();

    void release();
}
