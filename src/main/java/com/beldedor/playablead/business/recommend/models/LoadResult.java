/*
 * Pairs a loaded ad model with its name, its placement and its needCallback flag.
 */
package com.beldedor.playablead.business.recommend.models;

import com.beldedor.playablead.scene.models.PlayableAdModel;

public class LoadResult {
    public String name;
    public String placement;
    public PlayableAdModel model;
    public boolean needCallback;
}
