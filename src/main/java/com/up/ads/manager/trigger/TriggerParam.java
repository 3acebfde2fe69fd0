/*
 * Decides whether a placement may show an ad, using three tests in order: the delay since SDK
 * init, a count of skipped attempts, and a daily display cap stored in shared preferences. The
 * daily count is persisted under a key made of the prefix and the current day number. recordShown
 * resets the skip counter and stores the incremented count. getPlatform and getExtraPlatform
 * choose an id by the number of the next display of the day.
 */
package com.up.ads.manager.trigger;

import com.up.ads.UPAdsSdk;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.SpHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
* 广告展示触发器执行时所需要的参数
*
*/
public class TriggerParam
{
    /**
     * Compared with milliseconds elapsed since UPAdsSdk's init timestamp.
     */
    private long showTime; // 延迟展示广告时间，毫秒
    private int intervalTime; // 展示广告间隔次数
    private int dailyShowTimes; // 每日广告最大展示次数
    private Map<String, String> platforms = new ConcurrentHashMap<String, String>();
    /**
     * Keyed by the 1-based display number of the day as a decimal string.
     */
    private Map<String, String> extraPlatforms = new ConcurrentHashMap<String, String>();

    private String shownKeyPrefix;
    private int tryCount;
    /**
     * Cached copy of the stored daily count. It is reloaded by canShow when a daily limit is set,
     * and by getPlatform and getExtraPlatform.
     */
    private int showCount;

    public TriggerParam(String shownKeyPrefix) {
        this.shownKeyPrefix = shownKeyPrefix;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setDailyShowTimes(int dailyShowTimes) {
        this.dailyShowTimes = dailyShowTimes;
    }

    public void putPlatform(String key, String id) {
        platforms.put(key, id);
    }

    public void putExtraPlatform(String key, String id) {
        extraPlatforms.put(key, id);
    }

    private String dailyShownKey() {
        // Whole days since the epoch in UTC, so the count starts again at 0 under a new key when
        // the UTC date changes.
        long day = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        return this.shownKeyPrefix + "_shown_" + day;
    }

    public boolean canShow() {
        // With showTime 10000, a call made 4000 ms after init returns false.
        if ((System.currentTimeMillis() - UPAdsSdk.getInitTimestamp()) < getShowTime()) {
            AdLogger.debug("TriggerParam showTime < " + showTime + "，没有达到延迟展示时间，return false");
            return false;
        }

        if (intervalTime > 0) {
            AdLogger.debug("TriggerParam mTryCount is " + (tryCount+1) + " mIntervalTime is " + intervalTime);
            // With intervalTime 2, the first two calls return false as tryCount goes 0 to 1 to 2,
            // and the third passes this test. tryCount stays there until recordShown resets it.
            if (tryCount < intervalTime) {
                AdLogger.debug("TriggerParam 没有达到间隔次数，return false");
                tryCount += 1;
                return false;
            }
        }

        // A value of 0 or less means no daily cap. With a cap of 3 and 3 stored displays today,
        // the call returns false.
        if (dailyShowTimes > 0) {
            showCount = SpHelper.getInt(UPAdsSdk.getContext(), dailyShownKey());
            AdLogger.debug("TriggerParam mShowCount is " + (showCount+1) + " mDailyShowTimes is " + dailyShowTimes);
            if (dailyShowTimes != 0 && showCount >= dailyShowTimes) {
                // shown times reached daily shown times, do not show ad
                AdLogger.debug("TriggerParam 超过每日最大显示次数，return false");
                return false;
            }
        }

        return true;
    }

    public void recordShown() {
        tryCount = 0;
        // Increments the cached count rather than rereading storage, so the stored value is right
        // only if canShow, getPlatform or getExtraPlatform loaded the count for the current day
        // first.
        showCount += 1;
        SpHelper.putInt(UPAdsSdk.getContext(), dailyShownKey(), showCount);
    }

    public String getPlatform() {
        showCount = SpHelper.getInt(UPAdsSdk.getContext(), dailyShownKey());
        AdLogger.debug("TriggerParam mShowCount is " + (showCount+1));

        // With 2 displays recorded today, the lookup key is "3". The result is null when no
        // platform is mapped for that number.
        String platform = platforms.get("" + (showCount+1));
        AdLogger.debug("TriggerParam platform is " + platform);
        return platform;
    }

    public String getExtraPlatform() {
        showCount = SpHelper.getInt(UPAdsSdk.getContext(), dailyShownKey());
        AdLogger.debug("TriggerParam mShowCount is " + (showCount+1));

        // Same lookup as getPlatform, applied to the extra platform map.
        String platform = extraPlatforms.get("" + (showCount+1));
        AdLogger.debug("TriggerParam platform is " + platform);
        return platform;
    }
}
