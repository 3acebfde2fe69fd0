/*
 * Holds one parsed recommended-ad list as ConfigParser.parseConfig fills it; ads starts empty so
 * parsing can append to it directly.
 */
package com.beldedor.playablead.business.recommend.models;

import java.util.ArrayList;
import java.util.List;

public class PlayableRecommendedAdsConfig {
    public List<PlayableRecommendedAd> ads = new ArrayList<>();
    public long updateTime;
    public int ttl;
    public String productId;
    public String channelId;
}
