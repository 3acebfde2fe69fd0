package com.beldedor.playablead.business.recommend.models;

public class PlayableRecommendedAd {

    public String adId;
    public String adName;
    // 1 rd, 2 il, 3 both
    public int adType;
    public int weight;
    public int playedTimes;
    public int maxPlayTimes;
    public String resourceUrl;
    public String fileSize;

    public String savePath;
    public String resourcePath;
    public int configRetryCount;

    // the folder the ad's zip is unpacked into
    public String getResourceName() {
        return adId;
    }
}
