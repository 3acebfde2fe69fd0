/*
 * Loads the recommended-ads list for one placement, either from a cached JSON file or from the
 * network, then fetches each ad's detail config and zipped resource, and answers ad requests by
 * picking a ready ad by weight and posting a LoadResult to the listener Handler. Most work runs on
 * a private HandlerThread through EngineHandler messages. requestAd, notifyPlayed and release only
 * post messages there, and download and request callbacks post their results back to it. Requests
 * that cannot be answered yet wait in loadHolders until notifyWaitingLoader resolves them, which
 * happens after configs or resources arrive or when retries give up. When the network is lost, the
 * engine registers as a NetworkListener and schedules a 10-second check.
 */
package com.beldedor.playablead.business.recommend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.business.ConfigParser;
import com.beldedor.playablead.business.PathUtil;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.RequestParams;
import com.beldedor.playablead.business.recommend.models.AdRequest;
import com.beldedor.playablead.business.recommend.models.LoadResult;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAdsConfig;
import com.beldedor.playablead.business.tracking.EventTracker;
import com.beldedor.playablead.business.tracking.Logger;
import com.beldedor.playablead.util.FileUtil;
import com.beldedor.playablead.util.StringEncoder;
import com.beldedor.playablead.loader.network.NetworkListener;
import com.beldedor.playablead.loader.network.NetworkMonitor;
import com.beldedor.playablead.request.Callbacks;
import com.beldedor.playablead.request.PlayableRequest;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.sm.up.decode.UpDecode;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.http.UrlQuery;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互动广告的核心逻辑类
 */
final class RecommendAdEngine implements NetworkListener {
    /**
     * Passed to PlayableAdManager.isEnabled. When that returns true, both config downloads use
     * SERVICE_URL_OVERSEAS, otherwise SERVICE_URL_DOMESTIC.
     */
    private static final String BUSINESS_NAME = "BeldedorPlayableRecommendedAd";
    private static final String SERVICE_URL_OVERSEAS = "https://api-global.example";
    private static final String SERVICE_URL_DOMESTIC = "https://api-cn.example";
    /**
     * Path segment appended to the chosen base URL for a single ad's detail config.
     * RECOMMENDED_CONFIG_PATH below is the segment for the placement's ad list.
     */
    private static final String GAME_CONFIG_PATH = "video_ads";
    private static final String RECOMMENDED_CONFIG_PATH = "hutui_ads";

    // 内部线程消息
    private static final int MSG_REQUEST_GAMECONFIG = 1;
    /**
     * These codes are `what` values handled only by EngineHandler on the engine thread. Each one
     * maps to exactly one execute or handle method in handleMessage.
     */
    private static final int MSG_ENGINE_RELEASE = 2;
    private static final int MSG_RECOMMENDED_CONFIG_PARSED = 3;
    private static final int MSG_RECOMMENDED_CONFIG_LOAD_FAILED = 4;
    private static final int MSG_RECOMMENDED_CONFIG_DOWNLOADED = 5;
    private static final int MSG_FILL_HOLDER = 6;
    private static final int MSG_GAME_CONFIG_DOWNLOADED = 7;
    private static final int MSG_GAME_RESOURCE_DOWNLOADED = 8;
    private static final int MSG_GAME_DOWNLOAD_FAILED = 9;
    private static final int MSG_CONFIG_NEED_RELOAD = 10;
    private static final int MSG_AD_PLAYED = 11;
    private static final int MSG_RETRY_GAMECONFIG = 12;
    private static final int MSG_CHECK_NETWORK = 13;

    // 发给消息接收者的消息
    private static final int MSG_NOTIFY_GAMEREADY = 1;
    /**
     * Sent to the external listener Handler, not to EngineHandler, so sharing the values 1 and 2
     * with the internal codes causes no clash.
     */
    private static final int MSG_NOTIFY_GAMEFAILED = 2;

    // 互动广告的配置对象
    private PlayableRecommendedAdsConfig adsConfig;

    // 底层线程任务处理对象
    private HandlerThread engineThread;

    // 底层线程消息处理者
    private EngineHandler handler;

    // 当前互动广告的消息接收者
    private Handler listener;

    // 当前广告位
    private String placement;

    // 互动广告配置正在下载
    private boolean loadingConfig;

    // 记录重新加载配置已重试的次数
    private int retryCount;

    // 按 Id 保存的广告请求
    private ConcurrentHashMap<String, AdRequest> holdersById;
    // 正在下载配置的广告Id
    private Vector<String> configDownloadingIds;
    // 正在下载广告资源解压的广告Id
    private Vector<String> resourceDownloadingIds;
    //下载配置失败的广告
    private Vector<PlayableRecommendedAd> pendingRetryAds;
    //等待结果的广告请求
    private Vector<AdRequest> loadHolders;
    // 广告资源下载队列
    private DownQueue downQueue;
    // 下载失败待重试的资源请求
    private Vector<ResQuest> failedResQuests;
    // 互动广告配置加载失败是否已经上报
    private boolean configLoadFailed;
    // 用于网络重连接机制
    private boolean waitingNetwork;

    // gaid 获取是否成功
    private boolean gaidReady;

    // 尝试获取 gaid 的次数
    private int gaidRetryCount;

    // 互动广告配置请求
    private PlayableRequest recommendRequest;
    // 是否已经监听了网络变化
    private boolean listeningNetwork;

    // 是否 Scheduled 网络检查
    private boolean networkCheckScheduled;

    /**
     * 下载回调
     */
    DownQueue.DownCallback downCallback = new DownQueue.DownCallback() {
        // Moves the finished ResQuest onto the engine thread, where executeCacheResource unzips it
        // and wakes waiting requests. The null check skips posting once releaseEngine has cleared
        // the handler.
        @Override
        public void onSucceed(ResQuest resQuest) {
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_GAME_RESOURCE_DOWNLOADED);
                msg.obj = resQuest;
                msg.sendToTarget();
            }
        }

        // The request is stored in failedResQuests before posting so that onNetworkChanged can
        // requeue it later. Only the name (the ad id) is posted, because
        // executeResourceDownloadFailed needs nothing more to clear resourceDownloadingIds.
        @Override
        public void onFailed(ResQuest resQuest) {
            failedResQuests.add(resQuest);
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_GAME_DOWNLOAD_FAILED);
                msg.obj = resQuest.name;
                msg.sendToTarget();
            }
        }

        // A cancel is reported through the same failure path, but the request is not added to
        // failedResQuests, so onNetworkChanged never requeues a cancelled download.
        @Override
        public void onCancel(ResQuest resQuest) {
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_GAME_DOWNLOAD_FAILED);
                msg.obj = resQuest.name;
                msg.sendToTarget();
            }
        }
    };

    /**
     * The engine thread and its handler are created before the collections, and the first
     * MSG_REQUEST_GAMECONFIG is posted last. By the time executeLoad runs on the engine thread,
     * every collection already exists.
     */
    RecommendAdEngine(String placement, Handler handler) {
        listener = handler;
        this.placement = placement;

        engineThread = new HandlerThread("PlayableRecommendedAdEngineInternal");
        engineThread.start();
        this.handler = new EngineHandler(engineThread.getLooper(), this);

        configDownloadingIds = new Vector<>();
        resourceDownloadingIds = new Vector<>();
        holdersById = new ConcurrentHashMap<>();

        pendingRetryAds = new Vector<>();
        loadHolders = new Vector<>();
        downQueue = new DownQueue();
        failedResQuests = new Vector<>();
        this.handler.obtainMessage(MSG_REQUEST_GAMECONFIG).sendToTarget();
    }

    /**
     * Drops every queued or delayed message, including parked requests, retries and the network
     * check, so that MSG_ENGINE_RELEASE is the next thing the engine thread runs. releaseEngine
     * then runs after any message already in progress.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_ENGINE_RELEASE).sendToTarget();
    }

    /**
     * The id is only queued here. recordPlay increments and persists the play count on the engine
     * thread, so counts change in the same order as dispatchRequest reads them.
     */
    void notifyPlayed(String adId) {
        handler.obtainMessage(MSG_AD_PLAYED, adId).sendToTarget();
    }

    /**
     * isPreLoader is stored as needCallback. When nothing is ready, executeTakeAd parks only
     * requests with needCallback set, and LoadResult carries the flag back to the listener.
     */
    void requestAd(String placement, int adType, boolean isPreLoader) {
        AdRequest adRequest = new AdRequest();
        adRequest.placement = placement;
        adRequest.adType = adType;
        adRequest.needCallback = isPreLoader;
        handler.obtainMessage(MSG_FILL_HOLDER, adRequest).sendToTarget();
    }

    /**
     * Called only after hasReadyAd succeeded, so adsConfig and its list are present. Each ad under
     * maxPlayTimes whose type matches is checked: a missing resource starts downloadGameResource,
     * a present resource without a cached config starts downloadGameConfig, and an ad with both
     * becomes a candidate whose weight is added to the total. Requests are answered through
     * takeGameRandomly or notifyLoadFailed.
     */
    private void dispatchRequest(AdRequest adRequest) {
        List<PlayableRecommendedAd> playableRecommendedAdList =  adsConfig.ads;
        ArrayList<PlayableRecommendedAd> allUsableAds = new ArrayList<>();
        int allUsableWeight = 0;
        for (int i = 0; i < playableRecommendedAdList.size(); i++) {
            PlayableRecommendedAd ad = playableRecommendedAdList.get(i);
            if (ad.playedTimes < ad.maxPlayTimes) {
                boolean isAdTypeRight = isTypeMatched(ad.adType, adRequest.adType);
                if (isAdTypeRight) {
                    // The resource is checked before the config, so an ad lacking both starts only
                    // its resource download in this pass. Its config is fetched on a later pass or
                    // by handleConfig.
                    if (!isResourceReady(ad)) {
                        downloadGameResource(ad);
                    } else {
                        boolean isConfigCached = isConfigCached(ad);
                        if (!isConfigCached) {
                            downloadGameConfig(ad);
                        } else {
                            allUsableWeight += ad.weight;
                            allUsableAds.add(ad);
                        }
                    }
                }

            } else {
                Logger.logFiltered("互动广告"+ad.adName + "今日播放次数已达上限",true);
            }
        }
        // A positive total is required because Random.nextInt rejects a bound of 0. For example,
        // two candidates with weight 0 give a total of 0 and the request fails.
        if (allUsableAds.size() > 0 && allUsableWeight > 0) {
            takeGameRandomly(adRequest,allUsableAds,allUsableWeight);
        } else {
            notifyLoadFailed(adRequest);
        }
    }

    /**
     * Refreshes savePath and resourcePath and then starts any missing downloads. Unlike
     * handleConfig, it never answers requests itself.
     */
    private void checkAllAds() {
        Logger.logFiltered("call toCheckAllAdsDone() " , true);
        fillAdPaths(adsConfig);
        List<PlayableRecommendedAd> playableRecommendedAdList =  adsConfig.ads;
        if (playableRecommendedAdList == null || playableRecommendedAdList.size() <= 0) {
            return;
        }
        for (int i = 0; i < playableRecommendedAdList.size(); i++) {
            PlayableRecommendedAd ad = playableRecommendedAdList.get(i);
            boolean isConfigCached = isConfigCached(ad);
            boolean isAdResourcePrepared = isResourceReady(ad);
            if (!isConfigCached) {
                // 广告配置文件未下载或下载失败
                if (!configDownloadingIds.contains(ad.adId) && !pendingRetryAds.contains(ad)) {
                    Logger.logFiltered("toCheckAllAdsDone() now run downloadGameConfig()  ",true);
                    downloadGameConfig(ad);
                }
            }
            if (!isAdResourcePrepared) {
                // 广告资源压缩包未下载或下载失败
                if (failedResQuests.size() == 0 && !downQueue.isHasNext()) {
                    Logger.logFiltered("toCheckAllAdsDone() now run downloadGameResource()  ",true);
                    downloadGameResource(ad);
                }
            }
        }
    }

    /**
     * Reads the field into a local variable so that the null check and the loop use the same
     * config object even if executeLoad replaces it meanwhile. It returns true at the first ad
     * whose type matches loosely and that has both a cached config file and a non-empty resource
     * directory. Play limits are not checked, so dispatchRequest can still fail when every such ad
     * has reached maxPlayTimes.
     */
    boolean hasReadyAd(int adType) {
        PlayableRecommendedAdsConfig adsConfig = this.adsConfig;
        if (adsConfig == null) {
            return false;
        }
        List<PlayableRecommendedAd> playableRecommendedAdList =  adsConfig.ads;
        if (playableRecommendedAdList == null || playableRecommendedAdList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < playableRecommendedAdList.size(); i++) {
            PlayableRecommendedAd ad = playableRecommendedAdList.get(i);
            boolean isAdTypeRight = isTypeMatched(ad.adType, adType);
            if (isAdTypeRight && isConfigCached(ad) && isResourceReady(ad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查互动广告配置文件是否存在
     *
     * @param ad
     * @return
     */
    private boolean isConfigCached(PlayableRecommendedAd ad) {
        // Only the existence of <adId>.json is checked, not its content. takeGame deletes the file
        // and downloads it again if it cannot be parsed. Returns false when no application context
        // is available.
        boolean result = false;
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            String configPath = PathUtil.getAdConfigPath(ctx, ad.adId +".json");
            File configFile = new File(configPath);
            result = configFile.exists();
        }
        return result;
    }

    /**
     * 检查互动广告 zip 解压后的资源目录是否存在
     *
     * @param ad
     * @return
     */
    private boolean isResourceReady(PlayableRecommendedAd ad) {
        // File.list returns null when the path is not a readable directory. Both that case and an
        // empty directory count as not ready, so a partial unzip that left the folder empty is
        // treated as missing.
        boolean result = false;
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            File resoureDir = new File(PathUtil.getResourcePath(ctx, ad.getResourceName()));
            if (resoureDir.exists()) {
                String[] files = resoureDir.list();
                if (files != null && files.length > 0) {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * True only when nothing is in flight: no network wait, no ad awaiting config retry, no config
     * or resource download, and no list load. notifyWaitingLoader fails parked requests only in
     * this state, since a pending task might still make an ad ready. failedResQuests and downQueue
     * are not part of the check.
     */
    private boolean isIdle() {
        if (!waitingNetwork && pendingRetryAds.size() == 0 && configDownloadingIds.size() == 0 && resourceDownloadingIds.size() == 0 && !loadingConfig) {
            return true;
        }
        return false;
    }

    /**
     * 从失败请求中查找指定url的请求
     *
     * @param url
     * @return
     */
    private ResQuest findFailedQuest(final String url) {
        // Returns the first failed request whose url equals the given one, or null. Requests with
        // a null url never match.
        for (ResQuest quest : failedResQuests) {
            if (quest.url != null && quest.url.equals(url)) {
                return quest;
            }
        }
        return null;
    }

    /**
     * 下载互动广告详细配置
     *
     * @param ad 广告配置对象
     */
    private void downloadGameConfig(PlayableRecommendedAd ad) {
        // configDownloadingIds keeps one request per ad id. On success the response must decode to
        // JSON with code 200, and the raw body is posted to the engine thread for storage. On
        // failure while the network is available, the ad is given up at once. While offline, it
        // waits in pendingRetryAds for the network, up to three failures.
        if (configDownloadingIds.contains(ad.adId)) {
            return;
        }
        configDownloadingIds.add(ad.adId);

        final Context ctx = AppContextHolder.getAppContext();

        if (ctx != null) {
            String packageName = ctx.getPackageName();
            boolean isOverseas = PlayableAdManager.getInstance().isEnabled(BUSINESS_NAME);
            // Query values are concatenated without escaping. The encoded request parameters
            // travel in the body, not in the URL.
            Uri.Builder builder = Uri.parse(isOverseas ? SERVICE_URL_OVERSEAS : SERVICE_URL_DOMESTIC).buildUpon();
            builder.appendEncodedPath(GAME_CONFIG_PATH);
            String url = builder.toString()
                    +"?__pkg=" + packageName
                    +"&__sdk_ver=" + PathUtil.SDK_VERSION
                    +"&__ad_business=recommend"
                    +"&ht_ad_type=" + ad.adType
                    +"&__ad_id=" + ad.adId;

            final String ad_name = ad.adName;
            Callbacks.ValueCallback valueCallback = new Callbacks.ValueCallback<String>() {
                @Override
                public void onValue(String value) {
                    // The id is removed before validation, so even an invalid response lets a
                    // later checkAllAds or dispatchRequest request this ad again.
                    configDownloadingIds.remove(ad.adId);
                    // The body is validated in decoded form, but ReadyAd carries the raw body, so
                    // the file written by notifyConfigDownloaded stays encoded and takeGame
                    // decodes it when reading.
                    if (!isConfigValid(value, true)) {
                        Logger.logFiltered("互动广告" + ad_name + "配置下载内容不正确...", true);
                        giveUpDownConfig(ad);
                        return;
                    }

                    ReadyAd ready = new ReadyAd();
                    ready.ad = ad;
                    ready.configJson = value;
                    handler.obtainMessage(MSG_GAME_CONFIG_DOWNLOADED, ready).sendToTarget();
                }
            };
            Callbacks.CompleteCallback completeCallback = new Callbacks.CompleteCallback() {
                @Override
                public void onComplete() {
                    Logger.logFiltered("互动广告"+ad_name+"配置下载失败，准备重新下载...", true);
                    configDownloadingIds.remove(ad.adId);

                    Context ctx = AppContextHolder.getAppContext();
                    // A failure while the network is available is not treated as an outage, so no
                    // retry is queued and the ad is given up immediately.
                    if (ctx == null || pendingRetryAds == null || Util.isNetworkAvailable(ctx)) {
                        if (pendingRetryAds.contains(ad)) {
                            pendingRetryAds.remove(ad);
                        }
                        giveUpDownConfig(ad);
                        return;
                    }

                    Logger.logFiltered("downloadGameConfig() net is no ready, wait it resume ", true);
                    registerNetworkListener();
                    // configRetryCount lives on the ad object. Failures 1, 2 and 3 queue the ad
                    // for retry, and the fourth falls through to giveUpDownConfig.
                    ad.configRetryCount++;
                    if (ad.configRetryCount <= 3) {
                        if (!pendingRetryAds.contains(ad)) {
                            pendingRetryAds.add(ad);
                        }
                        // checkNetworkLater arms a 10-second MSG_CHECK_NETWORK. If a connection
                        // returns first, onNetworkChanged cancels it and posts
                        // MSG_RETRY_GAMECONFIG to re-download the queued ads.
                        checkNetworkLater();
                    } else {

                        if (pendingRetryAds.contains(ad)) {
                            pendingRetryAds.remove(ad);
                        }
                        giveUpDownConfig(ad);
                    }
                }
            };

            // The body carries the parameters from RequestParams for this engine's placement,
            // joined by UrlQuery and passed through UpDecode.encodeTextForString.
            HashMap<String, String> params = RequestParams.buildRequestParams(ctx, placement);
            String requestBody = UpDecode.encodeTextForString(new UrlQuery().addParams(params).toString(), null);

            Logger.logFiltered("downloadGameConfig() down ad config  url: " + url, true);
            Logger.logFiltered("downloadGameConfig() down ad config body: " + requestBody, true);
            Logger.logFiltered("downloadGameConfig() down ad config isOverseas: " + isOverseas, true);

            PlayableRequest request = new PlayableRequest(url);
            request.setBody(requestBody);
            request.setValueCallback(valueCallback);
            request.setCompleteCallback(completeCallback);
            request.start();
        }
    }

    /**
     * resourceDownloadingIds keeps one download per ad id until executeCacheResource or
     * executeResourceDownloadFailed removes it. The archive is saved under ad.savePath, which
     * fillAdPaths sets, so paths must be filled before this runs.
     */
    private void downloadGameResource(PlayableRecommendedAd ad) {
        if (resourceDownloadingIds.contains(ad.adId)) {
            return;
        }
        resourceDownloadingIds.add(ad.adId);
        // 移除下载失败列表中同一地址的旧请求
        if (failedResQuests.size() > 0) {
            ResQuest failedQuest = findFailedQuest(ad.resourceUrl);
            if (failedQuest != null) {
                failedResQuests.remove(failedQuest);
            }
        }
        String adname = ad.adName;
        // Names without a dot get ".zgp" appended. For example, adName "race" is saved as
        // "race.zgp", while "race.zip" is kept as is.
        if(!adname.contains(".")){
            adname = adname+".zgp";
        }
        ResQuest resQuest = new ResQuest();
        resQuest.url = ad.resourceUrl;
        // Integer.parseInt throws NumberFormatException for a non-numeric fileSize. When running
        // on the engine thread, that ends the current message inside EngineHandler's catch.
        resQuest.fileSize = Integer.parseInt(ad.fileSize);
        resQuest.savepath = ad.savePath + File.separator + adname;
        resQuest.name = ad.adId;
        resQuest.processCallback = downCallback;
        downQueue.addDownResQuest(resQuest);
        // start is called only when the queue is not already downloading, so a running queue is
        // not restarted for each added request.
        if (!downQueue.isDowning()) {
            downQueue.start();
        }
    }

    /**
     * Fetches the placement's ad list. The first successful call must first obtain a non-empty
     * value from DeviceInfoHelper.getGaid, and gaidReady stays true afterward. The response is
     * handed to the engine thread as MSG_RECOMMENDED_CONFIG_DOWNLOADED. On failure the engine
     * either waits for the network or counts a reload attempt.
     */
    private void downloadRecommendedConfig() {
        final Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            //如果还没有gaid
            if(!gaidReady){
                String gaid = DeviceInfoHelper.getGaid(ctx);
                //如果gaid获取不到，再然后等一下，调用看看
                if (TextUtils.isEmpty(gaid) ) {
                    try {
                        //gaid为空时，在此处阻塞200毫秒
                        Logger.logFiltered("gaid is empty, wait it got ...",true);
                        // Blocks the calling thread for 200 ms before the single second lookup.
                        // That thread is the engine thread unless this was called from
                        // onNetworkChanged.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }finally {
                        //再次获取gaid看看
                        gaid = DeviceInfoHelper.getGaid(ctx);
                    }
                }
                //gaid还是获取不到，跳过本次配置下载，等待下次
                if(TextUtils.isEmpty(gaid)){
                    Logger.logFiltered("gaid is still empty, so wait next time",true);
                    // Clearing loadingConfig lets the scheduled executeLoad get past its guard.
                    loadingConfig = false;
                    gaidRetryCount = gaidRetryCount + 1;
                    // gaidRetryCount is reset only by executeTakeAd. With seven empty lookups in a
                    // row, the first six schedule a reload and the seventh gives up through
                    // notifyWaitingLoader(2).
                    if(gaidRetryCount > 6){
                        Logger.logFiltered("gaid is still empty, but did try many times, so give up.",true);
                        notifyWaitingLoader(2);
                        return;
                    }
                    // Resetting retryCount keeps these waits from using up the five attempts that
                    // executeReload allows, so gaidRetryCount is the only limit here.
                    resetReloadCount();
                    scheduleReload();
                    return;
                }
                Logger.logFiltered("gaid has got ...",true);
                gaidReady = true;
            }
            boolean isOverseas = PlayableAdManager.getInstance().isEnabled(BUSINESS_NAME);
            Uri.Builder builder = Uri.parse(isOverseas ? SERVICE_URL_OVERSEAS : SERVICE_URL_DOMESTIC).buildUpon();
            builder.appendEncodedPath(RECOMMENDED_CONFIG_PATH);
            String url = builder.toString()
                    +"?__pkg=" + ctx.getPackageName()
                    +"&__sdk_ver=" + PathUtil.SDK_VERSION;
            // The pending request is reused while it runs, so repeated calls during a load start
            // no second request. Both callbacks null it so the next call builds a new one.
            if (recommendRequest == null) {
                recommendRequest = new PlayableRequest(url);
            }
            boolean isRunning = recommendRequest.isRunning();
            if (!isRunning) {
                Callbacks.ValueCallback valueCallback = new Callbacks.ValueCallback<String>() {
                    @Override
                    public void onValue(final String value) {
                        // loadingConfig is cleared before the raw value is posted. Decoding,
                        // parsing and any reload decision happen on the engine thread in
                        // executeRecommendConfigParse.
                        loadingConfig = false;
                        recommendRequest = null;

                        handler.obtainMessage(MSG_RECOMMENDED_CONFIG_DOWNLOADED,value).sendToTarget();
                    }
                };
                Callbacks.CompleteCallback completeCallback = new Callbacks.CompleteCallback() {
                    @Override
                    public void onComplete() {
                        Logger.logFiltered("downloadRecommendedConfig() request fail: ", true);
                        loadingConfig = false;
                        recommendRequest = null;

                        Context ctx = AppContextHolder.getAppContext();
                        // When offline, the retry waits for the network instead of counting toward
                        // executeReload's limit. waitingNetwork keeps isIdle false and tells
                        // onNetworkChanged to call this method again.
                        if (ctx != null && !Util.isNetworkAvailable(ctx)) {
                            Logger.logFiltered("downloadRecommendedConfig() net is no ready, wait to resume: ", true);
                            registerNetworkListener();
                            waitingNetwork = true;
                            checkNetworkLater();
                            return;
                        }

                        // An online failure goes through executeRecommendedConfigLoadFailed, which
                        // calls executeReload, so it uses up one of the five attempts.
                        handler.obtainMessage(MSG_RECOMMENDED_CONFIG_LOAD_FAILED).sendToTarget();
                    }
                };

                HashMap<String, String> params = RequestParams.buildRequestParams(ctx, placement);
                String requestBody = UpDecode.encodeTextForString(new UrlQuery().addParams(params).toString(), null);

                // Body and callbacks are set before start, so a response can never arrive without
                // its callbacks in place.
                recommendRequest.setBody(requestBody);
                recommendRequest.setValueCallback(valueCallback);
                recommendRequest.setCompleteCallback(completeCallback);
                recommendRequest.start();

                Logger.logFiltered("downloadRecommendedConfig()  url: " + url, true);
                Logger.logFiltered("downloadRecommendedConfig() body: " + requestBody, true);
                Logger.logFiltered("downloadRecommendedConfig() zone: " + isOverseas, true);
            }
        }
    }

    /**
     * Truncates to whole seconds. For example, a timestamp 10 500 ms in the past gives 10. Callers
     * pass adsConfig.updateTime, so it must be in epoch milliseconds.
     */
    private int elapsedSeconds(long previous) {
        long now = System.currentTimeMillis();
        return (int) ((now - previous) / 1000);
    }

    /**
     * Draws a value from 1 to the total weight and picks the first ad whose running weight sum
     * reaches it. For example, weights 2, 5 and 3 give a total of 10: values 1–2 pick the first
     * ad, 3–7 the second and 8–10 the third. Ads with weight 0 never widen the range and so are
     * never picked.
     */
    private void takeGameRandomly(AdRequest adRequest, ArrayList<PlayableRecommendedAd> allUsableAds, int allUsableWeight) {
        Logger.logFiltered("call takeGameRandomly()", true);
        int value = new Random().nextInt(allUsableWeight) + 1; //生成随机数 从1到总的权重值
        int flag = 0;
        for (int i = 0; i < allUsableAds.size(); i++) {
            PlayableRecommendedAd readyAd = allUsableAds.get(i);
            flag = flag + readyAd.weight; //每个的权重累加
            if (value <= flag) { //随机数小于该段权重值
                takeGame(adRequest,readyAd);  //执行该条数据
                break;
            }
        }
    }

    /**
     * Reads the cached detail config for the chosen ad, decodes it and parses it into a
     * MetaDataModel. It then selects one PlayableAdModel and passes it to prepareGame. An
     * unparsable file is deleted and downloaded again, and the current request fails.
     */
    private void takeGame(AdRequest adRequest,PlayableRecommendedAd ad) {
        String adConfigPath = PathUtil.getAdConfigPath(
                AppContextHolder.getAppContext(),
                ad.adId+".json");
        Logger.logFiltered("call takeGame()， adConfigPath："+adConfigPath, true);

        String configContent = FileUtil.readFile(adConfigPath);

        // The cached file holds the encoded response body written by notifyConfigDownloaded, so it
        // must be decoded before parsing.
        MetaDataModel config = ConfigParser.parse(UpDecode.decodeTextForString(configContent, null));
        PlayableAdModel selectedModel = null;
        if(config == null){
            File adConfigFile = new File(adConfigPath);
            if(adConfigFile.exists()){
                adConfigFile.delete();
            }
            downloadGameConfig(ad);
            notifyLoadFailed(adRequest);
            return;
        }

        // Stamps the engine placement, the request placement and the requested type onto the model
        // before paths are filled and a model is handed out.
        config.setPlacementInfo(placement, adRequest.placement, adRequest.adType, "");
        prepareAdPaths(config);
        List<PlayableAdModel> playableAdList = config.ads;

        // Type-3 ads match any request, so their model is chosen by strict type. For example, with
        // model types [1, 2], request 4 picks the type-2 model and request 3 picks the type-1
        // model. Request 5 matches neither, so the loop ends holding the last model.
        if(ad.adType==3){
            if (playableAdList != null) {
                // 没有匹配的类型时保留最后一个
                for (int i = 0; i < playableAdList.size(); i++) {
                    selectedModel = playableAdList.get(i);
                    if (isTypeMatchedStrict(selectedModel.type, adRequest.adType)) {
                        break;
                    }
                }
            }
        }else {
            selectedModel = playableAdList != null && playableAdList.size() > 0 ? playableAdList.get(0) : null;
        }


        if (selectedModel != null) {
            // The ad id is copied onto the model. notifyLoaded also sends it as LoadResult.name,
            // and the caller later reports it back through notifyPlayed.
            selectedModel.adId = ad.adId;
            prepareGame(ad.adId,adRequest, selectedModel);
        } else {
            notifyLoadFailed(adRequest);
        }
    }

    /**
     * Each model gets its final resource directory and a matching path under the "temp" directory,
     * both keyed by the model's name. When no context is available, the paths are left unchanged.
     */
    private void prepareAdPaths(MetaDataModel config) {
        List<PlayableAdModel> list = config.ads;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                PlayableAdModel item = list.get(i);
                Context ctx = AppContextHolder.getAppContext();
                if (ctx != null) {
                    item.resourcePath = PathUtil.getResourcePath(ctx, item.name);
                    item.tempPath = PathUtil.getResourcePath(ctx, "temp") + File.separator + item.name;
                }
            }
        }
    }

    /**
     * savePath is the download folder under "temp", used by downloadGameResource. resourcePath is
     * the unzipped directory that isResourceReady inspects. Both are keyed by getResourceName, and
     * nothing changes when there is no context or no ads.
     */
    private void fillAdPaths(PlayableRecommendedAdsConfig config) {
        Context ctx = AppContextHolder.getAppContext();
        if (ctx == null) {
            return;
        }
        if (config != null && config.ads != null && config.ads.size() > 0) {
            for (int i = 0; i < config.ads.size(); i++) {
                PlayableRecommendedAd item = config.ads.get(i);
                item.savePath = PathUtil.getResourcePath(ctx, "temp") + File.separator + item.getResourceName();
                item.resourcePath = PathUtil.getResourcePath(ctx, item.getResourceName());
            }
        }
    }

    /**
     * Restarts the 10-second timer, so at most one MSG_CHECK_NETWORK is pending. onNetworkChanged
     * cancels it on reconnect. Otherwise executeCheckNetwork fails the parked requests that still
     * cannot be served.
     */
    private void checkNetworkLater() {
        Logger.logFiltered("toCheckNetworkAfterSometime() send: " + networkCheckScheduled, true);
        if (networkCheckScheduled) {
            handler.removeMessages(MSG_CHECK_NETWORK);
        }
        handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 10 * 1000);
        networkCheckScheduled = true;
    }

    private void resetReloadCount() {
        retryCount = 0;
    }

    /**
     * The 200 ms delay routes the retry back through the message queue, so executeReload runs
     * after messages already waiting.
     */
    private void scheduleReload() {
        handler.sendEmptyMessageDelayed(MSG_CONFIG_NEED_RELOAD, 200);
    }

    /**
     * A null model ends the request with a failure result.
     */
    private void prepareGame( String adId, AdRequest adRequest, PlayableAdModel playableAdModel) {
        Logger.logFiltered("call prepareGame()， playableAdModel："+playableAdModel, true);
        if (playableAdModel != null) {
            notifyLoaded(adId,adRequest, playableAdModel);
        } else {
            notifyLoadFailed(adRequest);
        }
    }



    /**
     * Needs an application context. Without one, nothing is posted and the request stays parked.
     * removeLoadHolder clears every parked request with the same type and placement, so one
     * success also answers duplicates that are waiting.
     */
    private void notifyLoaded(String adId, AdRequest adRequest, PlayableAdModel adModel) {
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            removeLoadHolder(adRequest);
            LoadResult loadResult = new LoadResult();
            loadResult.name = adId;
            loadResult.placement = adRequest.placement;
            loadResult.model = adModel;
            loadResult.needCallback = adRequest.needCallback;
            listener.obtainMessage(MSG_NOTIFY_GAMEREADY, loadResult).sendToTarget();
        }
    }

    /**
     * The failure result carries only the placement and needCallback, without a name or model.
     * Nothing is sent once releaseEngine has cleared the listener.
     */
    private void notifyLoadFailed(AdRequest adRequest) {
        if (listener != null) {
            Logger.logFiltered("call notifyLoadFailed() at: " + adRequest.placement, true);
            removeLoadHolder(adRequest);
            LoadResult loadResult = new LoadResult();
            loadResult.placement = adRequest.placement;
            loadResult.needCallback = adRequest.needCallback;
            listener.obtainMessage(MSG_NOTIFY_GAMEFAILED, loadResult).sendToTarget();
        }
    }

    /**
     * Collects the ad ids in list order into a JSON array, for example ["a1","a2"], encodes it
     * with StringEncoder and reports it through EventTracker.trackAdList.
     */
    private void saveAdIds(Context ctx, PlayableRecommendedAdsConfig config) {
        List<PlayableRecommendedAd> adList = config.ads;

        JSONArray jsonArray = new JSONArray();
        for (int i = 0;i < adList.size(); ++i ) {
            jsonArray.put(adList.get(i).adId);
        }

        EventTracker.trackAdList(ctx, StringEncoder.encode(jsonArray.toString()), "");
    }

    /**
     * Detects a web page returned instead of data. All five markers must be present, so a page
     * that opens with <html lang="en"> lacks the exact "<html>" and is not flagged. Empty input
     * returns false.
     */
    private boolean isHtmlError(String responseContent) {
        boolean htmlErrorResult = false;
        if (!TextUtils.isEmpty(responseContent)) {
            if (responseContent.contains("<!DOCTYPE html>")
                    && responseContent.contains("<html>")
                    && responseContent.contains("</html>")
                    && responseContent.contains("<body>")
                    && responseContent.contains("</body>")) {
                htmlErrorResult = true;
            }
        }
        return htmlErrorResult;
    }

    /**
     * Both the raw and the decoded text are screened for empty or HTML content. The decoded text
     * must then be a JSON object whose "code" is 200. A missing code reads as 0 and fails, and any
     * parse or decode exception also returns false.
     */
    private boolean isConfigValid(String configContent, boolean needDecrypt) {
        if (TextUtils.isEmpty(configContent) || isHtmlError(configContent)) {
            return false;
        }
        try {
            String decodedContent;
            if (needDecrypt) {
                decodedContent = UpDecode.decodeTextForString(configContent, null);
            } else {
                decodedContent = configContent;
            }

            if (TextUtils.isEmpty(decodedContent)||isHtmlError(decodedContent)) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(decodedContent);
            int code = jsonObject.optInt("code");
            if (code == 200) {
                return true;
            } else {
                String msg = jsonObject.optString("msg");
                Logger.logFiltered("call isGameConfigRight() Ad Config 内容不正确，code: " + code, true);
                Logger.logFiltered("call isGameConfigRight() Ad Config 内容不正确，msg: " + msg, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches on adType and placement rather than on identity. executeTakeAd uses this so that at
     * most one request per type and placement is parked.
     */
    private boolean containsLoadHolder(AdRequest adRequest) {
        if (loadHolders != null) {
            for (AdRequest request : loadHolders) {
                if (request.adType == adRequest.adType
                        && request.placement.equals(adRequest.placement)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The duplicate check relies on AdRequest's own equality.
     */
    private void addLoadHolder(AdRequest adRequest) {
        if (loadHolders != null) {
            if (!loadHolders.contains(adRequest)) {
                loadHolders.add(adRequest);
            }
        }
    }

    /**
     * Matches are collected first and removed afterward, because removing from the Vector while
     * iterating it would throw ConcurrentModificationException. Every request with the same type
     * and placement is removed.
     */
    private void removeLoadHolder(AdRequest adRequest) {
        if(loadHolders.size() > 0){
            List<AdRequest> tmp = new ArrayList<>();
            for(AdRequest request : loadHolders){
                if (request.adType == adRequest.adType
                        && request.placement.equals(adRequest.placement)) {
                    tmp.add(request);
                }
            }
            if(tmp.size() > 0){
                loadHolders.removeAll(tmp);
            }
        }

    }

    /**
     * 放弃请求互动广告
     */
    private void giveUpReload() {
        Logger.logFiltered("call giveUpReload()", true);
        notifyWaitingLoader(2);
    }

    /**
     * 放弃解析互动广告
     *
     * @param ad
     */
    private void giveUpDownConfig(PlayableRecommendedAd ad) {
        // Parked requests are failed only when this ad's config is still missing, no other config
        // download or network retry is pending, and no ad of this ad's type is ready. Even then,
        // each request fails only if its own type has no ready ad, so requests that can still be
        // served stay parked.
        Logger.logFiltered("call giveUpDownConfig()", true);
        if (ad != null) {
            Logger.logFiltered("giveUpDownConfig adId " + ad.adId, true);
            Logger.logFiltered("giveUpDownConfig ad_name " + ad.adName, true);
            Logger.logFiltered("giveUpDownConfig resource_url " + ad.resourceUrl, true);
            if (loadHolders.size() > 0 && configDownloadingIds.size() <= 0 && pendingRetryAds.size() <= 0 && !isConfigCached(ad) && !hasReadyAd(ad.adType)) {
                List<AdRequest> tmp = new ArrayList<>();
                for (AdRequest request : loadHolders) {
                    if (!hasReadyAd(request.adType)) {
                        tmp.add(request);
                    }
                }
                if (tmp.size() > 0) {
                    for (AdRequest request : tmp) {
                        notifyLoadFailed(request);
                    }
                }
            }
        }
    }

    /**
     * 通知等待广告的owner返回广告结果
     *
     * @param notify
     * @return
     */
    private void notifyWaitingLoader(int notify) {
        // Mode 1 dispatches only requests whose type is ready. Mode 0 fails every request, but
        // only while idle. Mode 2 dispatches ready types and fails the rest while idle, and any
        // other value does nothing. The loop runs over a copy because dispatchRequest and
        // notifyLoadFailed remove entries from loadHolders.
        Logger.logFiltered("call notifyWaitingLoaderAfterReady(), notify: " + notify + ", size: " + loadHolders.size(), true);
        if (loadHolders.size() > 0) {
            List<AdRequest> tmp = new ArrayList<>(loadHolders);
            for (AdRequest loadHolder : tmp) {
                if (notify == 1) { //请求成功
                    if (hasReadyAd(loadHolder.adType)) {
                        dispatchRequest(loadHolder);
                    }
                } else if (notify == 0) {  //请求失败
                    if (isIdle()) {
                        notifyLoadFailed(loadHolder);
                    }
                }else if (notify == 2) {  //处理完成 不好确定广告状态
                    if (hasReadyAd(loadHolder.adType)) {
                        dispatchRequest(loadHolder);
                    }else if (isIdle()) {
                        notifyLoadFailed(loadHolder);
                    }
                }
            }
        }
    }

    /**
     * 监听网络变化
     */
    private void registerNetworkListener() {
        // Registers at most once per engine, and registers the shared NetworkMonitor with the
        // application context only when it is not registered yet. releaseEngine removes this
        // listener again.
        if (!listeningNetwork) {
            listeningNetwork = true;
            if (!NetworkMonitor.getInstance().isRegistered()) {
                Context ctx = AppContextHolder.getAppContext();
                NetworkMonitor.getInstance().register(ctx);
            }
            NetworkMonitor.getInstance().addListener(this);
        }
    }

    @Override
    public void onNetworkChanged(boolean con, boolean wifi) {
        Logger.logFiltered("onNetWorkChanged, connted " + con + ", wifi " + wifi,true);
        if (con) {
            if (networkCheckScheduled) {
                networkCheckScheduled = false;
                handler.removeMessages(MSG_CHECK_NETWORK);
            }

            //接口请求前网络未连接上拉取接口
            if (waitingNetwork) {
                waitingNetwork = false;
                if (!loadingConfig) {
                    Logger.logFiltered("网络恢复后，再次调用 downloadRecommendedConfig()", true);
                    downloadRecommendedConfig();
                }
            }

            //拉取config文件前网络未连接
            if (pendingRetryAds != null && pendingRetryAds.size()>0) {
                Logger.logFiltered("网络恢复后，再次发送 MSG_RETRY_GAMECONFIG", true);
                handler.sendEmptyMessage(MSG_RETRY_GAMECONFIG);
            }

            //互推资源下载
            Logger.logFiltered("网络恢复后，互推资源下载失败的数量："+failedResQuests.size(),true);
            if (failedResQuests.size() > 0) {
                // The list is copied and cleared before requeueing, so a request that fails again
                // is added by onFailed to the emptied list instead of being lost in this loop.
                List<ResQuest> tmp = new ArrayList<>(failedResQuests);
                failedResQuests.clear();
                for (ResQuest quest : tmp) {
                    downQueue.addDownResQuest(quest);
                }
                if (!downQueue.isDowning()) {
                    Logger.logFiltered("网络恢复后，互推资源恢复下载",true);
                    downQueue.start();
                }else{
                    Logger.logFiltered("网络恢复后，互推资源正在下载，失败资源置后进行",true);
                }
            }else if (!downQueue.isDowning() || downQueue.isHasNext()) {
                downQueue.start();
            }

        }
    }

    /**
     * Ad type 3 matches any request, ad type 2 matches request 4, and ad type 1 matches request 3.
     * For example, ad 1 with request 4 gives false, and ad 3 with request 5 gives true.
     */
    private boolean isTypeMatched(int adType, int requestType) {
        boolean result = false;
        if (adType == 3) {
            result = true;
        } else if (requestType == 4 && adType == 2) {
            result = true;
        } else if (requestType == 3 && adType == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Same as isTypeMatched without the type-3 wildcard. takeGame uses it to choose among the
     * models inside a type-3 ad.
     */
    private boolean isTypeMatchedStrict(int adType, int requestType) {
        boolean result = false;
        if (requestType == 4 && adType == 2) {
            result = true;
        } else if (requestType == 3 && adType == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Static, with only a WeakReference to the engine, so queued messages do not keep a dropped
     * engine alive. handleMessage returns early once the reference is cleared or collected.
     */
    private static final class EngineHandler extends Handler {
        private WeakReference<RecommendAdEngine> ownerRef;

        EngineHandler(Looper looper, RecommendAdEngine owner) {
            super(looper);
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (ownerRef == null) {
                return;
            }

            RecommendAdEngine owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            // A Throwable from any handler ends only that message, and state changed before the
            // throw stays as it is.
            try {
                switch (msg.what) {
                    case MSG_REQUEST_GAMECONFIG: {

                        owner.executeLoad();

                        break;
                    }
                    case MSG_RECOMMENDED_CONFIG_DOWNLOADED: {

                        owner.executeRecommendConfigParse(msg.obj.toString());

                        break;
                    }
                    case MSG_RECOMMENDED_CONFIG_LOAD_FAILED: {

                        owner.executeRecommendedConfigLoadFailed();

                        break;
                    }
                    case MSG_FILL_HOLDER: {

                        owner.executeTakeAd((AdRequest) msg.obj);

                        break;
                    }
                    case MSG_GAME_CONFIG_DOWNLOADED: {

                        owner.notifyConfigDownloaded((ReadyAd) msg.obj);

                        break;
                    }
                    case MSG_GAME_RESOURCE_DOWNLOADED: {

                        owner.executeCacheResource(msg.obj);

                        break;
                    }
                    case MSG_GAME_DOWNLOAD_FAILED: {

                        owner.executeResourceDownloadFailed(msg.obj.toString());
                        break;
                    }
                    case MSG_CONFIG_NEED_RELOAD: {
                        Logger.logFiltered("call handleMessage() in handler: ",true);

                        owner.executeReload();

                        break;
                    }
                    case MSG_AD_PLAYED: {

                        owner.recordPlay(msg.obj.toString());

                        break;
                    }
                    case MSG_ENGINE_RELEASE: {
                        owner.releaseEngine();

                        break;
                    }
                    case MSG_RETRY_GAMECONFIG: {
                        owner.executeRetryGameConfig();

                        break;
                    }
                    case MSG_CHECK_NETWORK: {
                        owner.executeCheckNetwork();

                        break;
                    }
                    case MSG_RECOMMENDED_CONFIG_PARSED: {
                        owner.handleConfig((PlayableRecommendedAdsConfig) msg.obj);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Throwable throwable) {
                // silently ignore all exceptions
            }
        }

        /**
         * Drops queued messages and clears the reference, so any message still delivered afterward
         * finds no owner and returns.
         */
        public void clearOwner() {
            removeCallbacksAndMessages(null);
            ownerRef.clear();
        }
    }

    /**
     * loadingConfig guards against overlapping loads and stays set while a download is in flight.
     * A cached config is used when no more than ttl seconds have passed since its updateTime. For
     * example, with updateTime 3600 s ago and ttl 1800, the cache is deleted and downloaded again.
     * adsConfig keeps the parsed but expired list, so requests can still be served while the new
     * one downloads.
     */
    private void executeLoad() {
        if (loadingConfig) {
            return;
        }
        loadingConfig = true;
        waitingNetwork = false;
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            String configPath = PathUtil.getConfigPath(ctx, placement+".json");
            String configContent = FileUtil.readFile(configPath);
            if (!TextUtils.isEmpty(configContent)) {
                adsConfig = ConfigParser.parseConfig(configContent);
                if (adsConfig != null) {
                    int diftime = elapsedSeconds(adsConfig.updateTime);
                    if (diftime > adsConfig.ttl) {
                        Logger.logFiltered("executeLoad() 配置已失效,重新下载配置, diftime: " + diftime + ", ttl: " + adsConfig.ttl,true);
                        File cached = new File(configPath);
                        if (cached.exists()) {
                            cached.delete();
                        }
                        downloadRecommendedConfig();
                    } else {
                        Logger.logFiltered("executeLoad() 读取缓存配置...",true);
                        loadingConfig = false;
                        // The cached config is handled through a message rather than a direct
                        // call, so handleConfig runs after messages already queued.
                        handler.obtainMessage(MSG_RECOMMENDED_CONFIG_PARSED, adsConfig).sendToTarget();
                    }
                } else {
                    Logger.logFiltered("executeLoad() 缓存配置文件损坏，重新下载...",true);
                    downloadRecommendedConfig();
                }
            } else {
                Logger.logFiltered("executeLoad() 无缓存配置，开始下载配置...",true);
                downloadRecommendedConfig();
            }
        }
    }

    /**
     * retryCount rises on every call. Calls 1 to 5 run executeLoad and the sixth gives up.
     * executeTakeAd, the wait for a non-empty gaid value, a successful parse and a finished
     * resource all reset the count first.
     */
    private void executeReload() {
        Logger.logFiltered("call executeReload() " + retryCount, true);
        retryCount++;
        if (retryCount <= 5) {
            executeLoad();
        } else {
            giveUpReload();
        }
    }

    private void executeRecommendConfigParse(String value) {
        // 将参数值解码后再解析为 json 数据，解析失败则稍后重试
        Logger.logFiltered("executeRecommendConfigParse() config got, start to check it...", true);
        // An empty or HTML response counts as one reload attempt, the same as a failed request.
        if(TextUtils.isEmpty(value) || isHtmlError(value)){
            Logger.logFiltered("executeRecommendConfigParse() response error context, so try to run executeReload()",true);
            executeReload();
            return;
        }
        String decValue = UpDecode.decodeTextForString(value, null);
        adsConfig = ConfigParser.parseConfig(decValue);
        if (adsConfig == null) {
            Logger.logFiltered("executeRecommendConfigParse() fail to parse config, so try to run executeReload()",true);
            executeReload();
            return;
        }
        // A parsed list resets the attempt count, so the next failure starts again from five
        // attempts.
        resetReloadCount();
        String adsContent = ConfigParser.extractAdsJson(decValue);

        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            UpAnalysis.init(ctx, String.valueOf(adsConfig.productId), String.valueOf(adsConfig.channelId));
            EventTracker.trackConfigLoaded(ctx, "");

            saveAdIds(ctx, adsConfig);
            String configPath = PathUtil.getConfigPath(ctx,placement+".json");

            Logger.log("executeRecommendConfigParse() saved path: "+configPath);

            if (configPath != null) {
                // The stored placement file holds the ads JSON extracted from the decoded text.
                // That is why executeLoad parses it without UpDecode, unlike the per-ad config
                // files.
                FileUtil.writeFile(adsContent, configPath);
            }

            Logger.logFiltered("executeRecommendConfigParse(),send MSG_REQUEST_GAMES 下载互动广告(配置与资源)...", true);
            handler.obtainMessage(MSG_RECOMMENDED_CONFIG_PARSED, adsConfig).sendToTarget();
        }
    }

    /**
     * The reload runs on every failure, but the failure event is tracked only once per engine,
     * through configLoadFailed.
     */
    private void executeRecommendedConfigLoadFailed() {
        Logger.logFiltered("call executeRecommendedConfigLoadFailed() tracefail: " + configLoadFailed, true);
        executeReload();
        if (configLoadFailed) {
            return;
        }
        configLoadFailed = true;
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            EventTracker.trackConfigFailed(ctx, "");
        }
    }

    /**
     * The queue is copied and cleared before re-downloading, so an ad that fails offline again can
     * be re-added by its callback. Ads whose config arrived meanwhile are skipped.
     */
    private void executeRetryGameConfig() {
        if (pendingRetryAds == null || pendingRetryAds.size() <= 0) {
            return;
        }
        ArrayList<PlayableRecommendedAd> tmp = new ArrayList<>(pendingRetryAds);
        pendingRetryAds.clear();
        for (PlayableRecommendedAd ad : tmp) {
            if (!isConfigCached(ad)) {
                downloadGameConfig(ad);
            }
        }
    }

    /**
     * Does something only if the network is still unavailable after the 10-second wait. Parked
     * requests whose type is ready are dispatched first, and the remaining ones are failed and the
     * list cleared. When the network is back, onNetworkChanged has already handled recovery.
     */
    private void executeCheckNetwork() {
        Logger.logFiltered("call executeCheckNetwork()  ", true);
        Context ctx = AppContextHolder.getAppContext();
        if (ctx == null) {
            return;
        }

        if (!Util.isNetworkAvailable(ctx)) {
            notifyWaitingLoader(1);
            Logger.logFiltered("call executeCheckNetwork()  left failed call size: " + loadHolders.size(), true);
            if (loadHolders.size() > 0) {

                ArrayList<AdRequest> tmp = new ArrayList<>(loadHolders);
                for (AdRequest request : tmp) {
                    notifyLoadFailed(request);
                }
                if (loadHolders.size() > 0) {
                    loadHolders.clear();
                }
            }
        }
    }

    private void handleConfig(PlayableRecommendedAdsConfig config) {
        //将内容添加上地址
        fillAdPaths(config);

        //清除无用游戏资源
        PlayableAdManager.getInstance().clearUnusedResources(AppContextHolder.getAppContext(), config.ads);

        //处理互动广告
        List<PlayableRecommendedAd> tobeDownloadAds =  config.ads;
        // Queued retries are dropped because the loop below starts a fresh config download for
        // every ad still lacking one.
        clearPendingRetry();
        if(tobeDownloadAds != null && tobeDownloadAds.size() >0){
            boolean isconfigCached;
            boolean isAdResourcePrepared;
            boolean readyForContentLoaded = false;
            for(int i=0;i<tobeDownloadAds.size();i++){
                PlayableRecommendedAd ad = tobeDownloadAds.get(i);
                isconfigCached = isConfigCached(ad);
                isAdResourcePrepared = isResourceReady(ad);
                if(!isconfigCached){
                    downloadGameConfig(ad);
                }
                if(!isAdResourcePrepared){
                    downloadGameResource(ad);
                }

                // 已有配置和资源不用下载了，视为已发现一个可用广告，通知广告缓存就绪
                if (!readyForContentLoaded && isconfigCached && isAdResourcePrepared) {
                    readyForContentLoaded = true;
                }
            }

            if (readyForContentLoaded) {
                notifyWaitingLoader(2);
            }
        }
    }

    private void executeCacheResource( Object value) {
        // A finished resource resets the reload count, so requests arriving later get a full five
        // reload attempts.
        resetReloadCount();
        ResQuest resQuest = (ResQuest)value;
        resourceDownloadingIds.remove(resQuest.name);
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            String unzipTempPath = PathUtil.getUnzipTempPath(ctx);
            // The result is compared with 0 to tell success from failure. Mode 0 fails parked
            // requests only if nothing else is still in flight.
            int parseFileResult = PlayableAdManager.getInstance().unzipResource(ctx, resQuest, unzipTempPath);
            Logger.logFiltered("call executeCacheResource() parseFileResult: " + parseFileResult, true);
            if (parseFileResult == 0) {
                notifyWaitingLoader(2);  //广告压缩包解压成功
            } else {
                notifyWaitingLoader(0);  //广告压缩包解压失败
            }
        }
    }

    private void executeResourceDownloadFailed( String name) {
        Logger.logFiltered("call executeResourceDownloadFailed() name: " + name, true);
        // Removing the id lets a later dispatchRequest or checkAllAds start this download again.
        // The failure is tracked under the ad id.
        resourceDownloadingIds.remove(name);
        //下载失败统计
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            EventTracker.trackPahtDownloadFailed(ctx,name,"");
        }
        notifyWaitingLoader(0);
    }

    /**
     * Runs on the engine thread. With the listener cleared, notifyLoadFailed stops posting. quit
     * ends the looper once this message returns. Nulling the handler makes the download callbacks
     * skip posting.
     */
    private void releaseEngine() {
        listener = null;
        if (listeningNetwork) {
            NetworkMonitor.getInstance().removeListener(this);
        }
        if (engineThread != null) {
            engineThread.quit();
            engineThread = null;
        }
        if (handler != null) {
            handler.clearOwner();
            handler = null;
        }
        clearPendingRetry();
    }

    private void clearPendingRetry(){
        if(pendingRetryAds != null && pendingRetryAds.size() > 0){
            pendingRetryAds.clear();

        }
    }

    //没有就绪广告或配置已过期时，登记请求并重新加载配置；否则直接分发请求
    private void executeTakeAd(AdRequest adRequest) {
        // With no ready ad of this type, only needCallback requests are parked, and both retry
        // counters are reset so this request starts a full load cycle. A fresh cached config then
        // reaches handleConfig, which starts downloads. Requests without needCallback get no
        // result from this branch.
        if (!hasReadyAd(adRequest.adType)) {
            if (adRequest.needCallback) {
                Logger.logFiltered("call executeTakeAd(), need callback", true);
                if (!containsLoadHolder(adRequest)) {
                    addLoadHolder(adRequest);
                    Logger.logFiltered("call executeTakeAd(), insert loadholder , size: " + loadHolders.size(), true);
                }
            }
            gaidRetryCount=0;
            resetReloadCount();
            executeReload();
        } else {
            // A ready ad still waits for a reload when the list has expired and no load is
            // running. In that case the request is parked even without needCallback. Otherwise it
            // is dispatched, and checkAllAds starts any downloads that are still missing.
            int diftime = elapsedSeconds(adsConfig.updateTime);
            if (!loadingConfig && diftime > adsConfig.ttl) { //配置未在下载且已过期，重新加载配置
                if (!containsLoadHolder(adRequest)) {
                    addLoadHolder(adRequest);
                    Logger.logFiltered("call executeTakeAd(), insert loadholder , size: " + loadHolders.size(), true);
                }
                resetReloadCount();
                executeReload();
            } else {
                //check游戏是否就绪
                Logger.logFiltered("call executeTakeAd(), is game ready", true);
                dispatchRequest(adRequest);
                if (!loadingConfig) {
                    checkAllAds();
                }
            }
        }
    }

    private void notifyConfigDownloaded(ReadyAd ready) {
        // The raw, still encoded body is stored under <adId>.json, which isConfigCached looks for
        // and takeGame reads and decodes.
        FileUtil.writeFile(ready.configJson, PathUtil.getAdConfigPath(AppContextHolder.getAppContext(), ready.ad.adId+".json"));
        Logger.logFiltered("互动广告配置" + ready.ad.adName + "下载成功",true);
        notifyWaitingLoader(2);
    }

    /**
     * Increments playedTimes on the matching in-memory ad, which dispatchRequest compares with
     * maxPlayTimes. It then writes playedTimes back into the "ads" array of the cached placement
     * file, so that executeLoad reads the counts back. A JSONException while rewriting is printed
     * and the file is left unchanged.
     */
    private void recordPlay(String adId) {
        List<PlayableRecommendedAd> adConfig =  adsConfig.ads;
        if(adConfig != null && adConfig.size() > 0){
            for(int i=0;i<adConfig.size();i++){
                PlayableRecommendedAd item = adConfig.get(i);
                if(TextUtils.equals(adId,item.adId)){
                    item.playedTimes++;
                    Logger.logFiltered("互动广告"+ item.adName + "播放次数：" + item.playedTimes,true);
                    Context ctx = AppContextHolder.getAppContext();
                    if (ctx != null) {
                        final String content = FileUtil.readFile(PathUtil.getConfigPath(ctx,placement+".json"));
                        try {
                            JSONObject data = new JSONObject(content);
                            JSONArray ads = data.optJSONArray("ads");
                            for(int j =0;j<ads.length();j++){
                                ads.getJSONObject(i).put("playedTimes",item.playedTimes);
                            }
                            FileUtil.writeFile(data.toString(),PathUtil.getConfigPath(ctx,placement+".json"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

    }

    /**
     * 配置是否已过期、需要重新加载
     * @return
     */
    public boolean canReload(){
        // Returns false when there is no list or no context, and true once more than ttl seconds
        // have passed since updateTime. For example, 1801 s elapsed with ttl 1800 gives true.
        if(adsConfig == null || adsConfig.ads == null || adsConfig.ads.size() == 0)
            return false;
        Context ctx = AppContextHolder.getAppContext();
        if (ctx!= null) {
            //如果配置文件过期，自动重新请求获取
            int elapsedSecond = elapsedSeconds(adsConfig.updateTime);
            return elapsedSecond > adsConfig.ttl;
        }
        return false;
    }

    /**
     * 配置信息缓存对象实体类
     */
    private static final class ReadyAd {
        /**
         * Carries an ad and its raw config body from the network callback to the engine thread,
         * where notifyConfigDownloaded writes the file.
         */
        public String configJson;
        public PlayableRecommendedAd ad;
    }
}
