/*
 * Holds one parsed video_ads answer: its ads, its analysis and debug values, and the time it was
 * fetched.
 */
package com.beldedor.playablead.scene.models;

import java.util.ArrayList;
import java.util.List;

public class MetaDataModel {

    public List<PlayableAdModel> ads = new ArrayList<>();
    public String analysisId;
    public String analysisKey;
    public long createTime;
    public int debugMode;

    /**
     * Stamps the same four placement values onto each ad, overwriting earlier ones; with no ads it
     * does nothing.
     */
    public void setPlacementInfo(String affKey, String placementId, int adSource, String trackingKey) {
        for (PlayableAdModel model : ads) {
            model.affKey = affKey;
            model.placementId = placementId;
            model.adSource = adSource;
            model.trackingKey = trackingKey;
        }
    }
}
