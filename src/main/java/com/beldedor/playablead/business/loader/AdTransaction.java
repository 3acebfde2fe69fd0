/*
 * Runs the ad loading cycle for one placement on its own HandlerThread. Public calls post messages
 * to a TransactionHandler, which dispatches each step on that looper: loadAd, requestAdConfig,
 * onConfigReceived, downloadResource and checkExpiry. setExtraInfo, preloadNext and isExpired
 * instead touch fields from the caller's thread. A config cached under the channel id is reused
 * while it is fresh; otherwise an encoded request is sent, and the decoded reply is parsed, cached
 * and followed by a resource download. The result reaches the parent handler as MSG_CONFIG_READY
 * carrying the first ad model, or as MSG_FAILED. The loading flag blocks overlapping loads, and
 * refCounts records per-uid retains so they can be handed back on destroy.
 */
package com.beldedor.playablead.business.loader;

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
import com.beldedor.playablead.business.tracking.EventTracker;
import com.beldedor.playablead.business.tracking.Logger;
import com.beldedor.playablead.request.Callbacks;
import com.beldedor.playablead.request.PlayableRequest;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.DeviceStateUtil;
import com.beldedor.playablead.util.FileUtil;
import com.sm.up.decode.UpDecode;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.http.UrlQuery;
import com.up.channel.UpAnalysis;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdTransaction {

    /**
     * Public message ids. MSG_GET_ADCONFIG starts a load on the worker looper, while
     * MSG_CONFIG_READY and MSG_FAILED are posted to parentHandler for the owner to read.
     */
    public static final int MSG_GET_ADCONFIG = 0x0030;
    public static final int MSG_CONFIG_READY = 0x0001;
    public static final int MSG_FAILED = 0x0002;


    /**
     * Private ids, handled only by TransactionHandler on the worker looper.
     */
    private static final int MSG_DOWNLOAD_GIP = 0x0031;
    private static final int MSG_RESPONSE_GET_ADCONFIG = 0x0032;
    private static final int MSG_REPORT_FAILURE = 0x0033;
    private static final int MSG_DESTROY = 0x0035;
    private static final int MSG_CHECK_EXPIRED = 0x0037;
    private static final int MSG_RETRY = 0x0038;
    private static final int MSG_RELOAD = 0x0039;
    private Handler parentHandler;
    private HandlerThread workerThread;
    private TransactionHandler workHandler;
    private PlayableRequest request;
    private DataCallback dataCallback;
    private CompleteCallback completeCallback;
    /**
     * Set when loadAd or requestAdConfig begins and cleared by clearLoading; while it is true,
     * loadAd refuses to start another cycle.
     */
    private boolean loading;
    /**
     * Maps uid to the number of downloadResource retains minus later releases; the whole map is
     * passed to releaseResources on destroy.
     */
    private HashMap<String, Integer> refCounts;
    private int sceneType;
    private MetaDataModel adConfig;
    /**
     * Set only by requestAdConfig and cleared by reportImpression, so the load-ok event is tracked
     * at most once per network request and never for a load served purely from cache.
     */
    private boolean showOnReady;
    private String channelId;
    /**
     * Set by onLoadFailed and cleared by onConfigReceived; while true, loadAd bypasses the cached
     * file and goes to the network.
     */
    private boolean retryPending;
    private String placementId;
    /**
     * Taken from an installed ad's extra params and sent once as __installed_aid in the next
     * request body, then blanked.
     */
    private String offerId;
    private String extraInfo;
    /**
     * Handed to the download manager; getData yields the first ad model or null when there is
     * none.
     */
    LoaderCallback callback = new LoaderCallback() {
        @Override
        public Object getData() {
            return (adConfig != null && adConfig.ads != null && adConfig.ads.size() > 0) ? adConfig.ads.get(0) : null;
        }

        @Override
        public void onLoadFinished(Object data, ResQuest resQuest) {
            // The archive is unpacked into the parent of the resource directory, so a resourcePath
            // of /x/res/abc gives the root /x/res. A zero return from unzipResource counts as
            // success and any other value as failure.
            String root = new File(((PlayableAdModel) data).resourcePath).getParent();
            if (PlayableAdManager.getInstance().unzipResource(AppContextHolder.getAppContext(), resQuest, root) == 0) {
                onLoadFinished(data);
            } else {
                onLoadFailed();
            }
        }

        @Override
        public void onLoadFinished(Object data) {
            onResourceReady();
            if (showOnReady)
                reportImpression();
        }

        @Override
        public void onLoadFailed() {
            AdTransaction.this.onLoadFailed();
        }
    };

    /**
     * The worker thread starts here and keeps running until release posts MSG_DESTROY.
     */
    AdTransaction(Handler parent, String placementId, int sceneType, String channelId) {
        this.placementId = placementId;
        this.channelId = channelId;
        this.sceneType = sceneType;
        parentHandler = parent;
        workerThread = new HandlerThread("PlayableAdTransactionsThread");
        workerThread.start();
        workHandler = new TransactionHandler(workerThread.getLooper(), this);
        dataCallback = new DataCallback(this);
        completeCallback = new CompleteCallback(this);
        refCounts = new HashMap<String, Integer>();
    }

    /**
     * Also patches an already parsed config, so later tracking carries the new info; configs
     * parsed afterwards get it through parseConfig.
     */
    void setExtraInfo(String info) {
        extraInfo = info;
        if (adConfig != null) {
            adConfig.setPlacementInfo(channelId, placementId, sceneType, extraInfo);
        }
    }

    /**
     * With an empty channel id nothing is posted, so the parent never receives a ready or failed
     * message.
     */
    void requestAd() {
        if (!TextUtils.isEmpty(channelId)) {
            workHandler.obtainMessage(MSG_GET_ADCONFIG).sendToTarget();
        }
    }

    /**
     * Called after the current ad is shown. It drops this transaction's ref on that ad, cancels
     * queued expiry checks and clears loading. MSG_RELOAD then runs requestAdConfig directly,
     * skipping the cache check in loadAd.
     */
    void preloadNext() {
        if (adConfig != null && adConfig.ads != null && adConfig.ads.size() > 0) {
            decrementRef(adConfig.ads.get(0).uid);
        }
        workHandler.removeMessages(MSG_CHECK_EXPIRED);
        Logger.log("广告位" + channelId + "：开始预加载下一个广告...");
        clearLoading();
        workHandler.obtainMessage(MSG_RELOAD).sendToTarget();
    }

    void release() {
        workHandler.obtainMessage(MSG_DESTROY).sendToTarget();
    }

    /**
     * loading is cleared first, otherwise the loadAd reached through requestAd would reject the
     * retry.
     */
    private void retry() {
        loading = false;
        requestAd();
    }

    private void loadAd() {
        if (loading) {
            Logger.log("广告位" + channelId + "：正在加载广告,无法再次发起请求", true);
            return;
        }
        loading = true;
        // After a failure the cached file is not trusted, so the config is fetched again.
        if (retryPending) {
            requestAdConfig();
            return;
        }
        Context appContext = AppContextHolder.getAppContext();
        if (appContext != null) {
            String path = PathUtil.getFilePath(appContext, channelId + ".json");
            String content = FileUtil.readFile(path);
            if (TextUtils.isEmpty(content)) {
                Logger.log("广告位" + channelId + "：无缓存配置...", true);
                requestAdConfig();
            } else {
                parseConfig(content);
                if (adConfig == null) {
                    Logger.log("广告位" + channelId + "：缓存配置损坏，重新下载...", true);
                    DeviceStateUtil.deleteFile(path);
                    requestAdConfig();
                    return;
                }
                UpAnalysis.init(appContext, String.valueOf(adConfig.analysisId), String.valueOf(adConfig.analysisKey));
                // createTime is read as milliseconds. For example, with a config cached 600 s ago
                // and expireSeconds of 300, the elapsed 600 exceeds 300 and the config is
                // refetched.
                int elapse = elapsedSeconds(adConfig.createTime);
                PlayableAdModel model = adConfig.ads.get(0);
                // An installed target app also invalidates the config. Only in that case is the
                // cache file deleted and offer_id remembered for the next request.
                if (elapse > model.expireSeconds || DeviceStateUtil.isAppInstalled(model.packageName, appContext)) {
                    Logger.log("广告位" + channelId + "：配置已经失效...", true);
                    if (DeviceStateUtil.isAppInstalled(model.packageName, appContext)) {
                        DeviceStateUtil.deleteFile(path);
                        if (!TextUtils.isEmpty(model.extra) && DeviceStateUtil.parseParams(model.extra) != null && DeviceStateUtil.parseParams(model.extra).containsKey("offer_id")) {
                            offerId = DeviceStateUtil.parseParams(model.extra).get("offer_id").toString();
                        }
                    }
                    requestAdConfig();
                } else {
                    Logger.log("广告位" + channelId + "：使用缓存配置...", true);
                    // A fresh cache goes straight to the download step without setting
                    // showOnReady.
                    workHandler.obtainMessage(MSG_DOWNLOAD_GIP, adConfig).sendToTarget();
                }

            }
        }
    }

    /**
     * Sets showOnReady and loading, then builds the endpoint URL, whose host depends on
     * isEnabled(placementId), with the package name and SDK version as query parameters.
     */
    private void requestAdConfig() {
        Context appContext = AppContextHolder.getAppContext();
        if (appContext != null) {
            showOnReady = true;
            EventTracker.trackLoad(appContext, channelId, sceneType, this.extraInfo);
            Logger.log("广告位" + channelId + "：开始请求广告配置", true);
            loading = true;
            Uri.Builder builder = Uri.parse((PlayableAdManager.getInstance().isEnabled(placementId) ? "https://playable-api.primary.example" : "https://playable-api.secondary.example")).buildUpon();
            builder.appendEncodedPath("video_ads");
            String reqUrl = builder.toString() + "?__pkg=" + appContext.getPackageName() + "&__sdk_ver=" + PathUtil.SDK_VERSION;
            // One request object is reused until a reply or failure nulls it. If it is still
            // running, nothing new starts and its own callbacks finish the cycle.
            if (request == null) {
                request = new PlayableRequest(reqUrl);
            }
            if (!request.isRunning()) {
                // The params are serialised by UrlQuery and passed through
                // UpDecode.encodeTextForString to form the request body.
                Map params = RequestParams.buildRequestParams(appContext, channelId);

                if (!TextUtils.isEmpty(offerId)) {
                    params.put("__installed_aid", offerId);
                    offerId = "";
                }
                UrlQuery query = (new UrlQuery()).addParams(params);
                String queryString = query.toString();
                String encodedData = UpDecode.encodeTextForString(queryString, null);
                request.setBody(encodedData);
                request.setValueCallback(dataCallback);
                request.setCompleteCallback(completeCallback);
                request.start();
                // Paired with onRequestFinished, which both DataCallback and CompleteCallback
                // call.
                PlayableAdManager.getInstance().onRequestStarted();
            }
        }
    }

    /**
     * Runs on the worker looper. Nulling request lets the next requestAdConfig build a new one. A
     * reply that fails to decode or parse ends in onLoadFailed.
     */
    private synchronized void onConfigReceived(Object value) {
        retryPending = false;
        request = null;
        String strValue = UpDecode.decodeTextForString(value.toString(), null);
        if (strValue == null) {
            Logger.log("广告位" + channelId + "：广告配置解密失败：" + value, true);
            onLoadFailed();
            return;
        }
        parseConfig(strValue);
        if (adConfig == null) {
            onLoadFailed();
            return;
        }
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            if (adConfig.ads.size() > 0) {
                Logger.log("广告位" + channelId + "：广告配置请求成功....", true);
                PlayableAdModel config = adConfig.ads.get(0);
                // An entry without a resourceName means there is no ad; loading is cleared and the
                // parent gets no message.
                if (TextUtils.isEmpty(config.resourceName)) {
                    Logger.log("广告位" + channelId + "：暂无广告!", true);
                    clearLoading();
                } else {
                    // Only when the target app is absent is the decoded reply re-encoded by
                    // ConfigParser.encodeForCache and written to the cache that loadAd reads.
                    if (!DeviceStateUtil.isAppInstalled(config.packageName, ctx)) {
                        String assetPath = PathUtil.getFilePath(ctx, channelId) + ".json";
                        FileUtil.writeFile(ConfigParser.encodeForCache(strValue), assetPath);
                        Logger.log("广告位" + channelId + "：开始下载" + config.resourceName + "的资源...", true);
                        UpAnalysis.init(ctx, String.valueOf(adConfig.analysisId), String.valueOf(adConfig.analysisKey));
                        workHandler.obtainMessage(MSG_DOWNLOAD_GIP, adConfig).sendToTarget();
                    } else {
                        // With the target app already installed, load-ok is still tracked if
                        // pending and offer_id is kept for the next request. The cache is then
                        // deleted and the cycle ends without any parent message.
                        if (showOnReady) {
                            reportImpression();
                        }
                        if (!TextUtils.isEmpty(config.extra) && DeviceStateUtil.parseParams(config.extra) != null && DeviceStateUtil.parseParams(config.extra).containsKey("offer_id")) {
                            offerId = DeviceStateUtil.parseParams(config.extra).get("offer_id").toString();
                        }
                        Logger.log("广告位" + channelId + "：已安装该应用，不弹出相应广告!", true);
                        DeviceStateUtil.deleteFile(PathUtil.getFilePath(ctx, channelId) + ".json");
                        clearLoading();
                    }
                }
            } else {
                Logger.log("广告位" + channelId + "：暂无广告!", true);
                clearLoading();
            }
        }
    }

    /**
     * adConfig is overwritten even with null, which is how callers detect a parse failure. Logger
     * output is enabled only when debugMode is 2.
     */
    private void parseConfig(String strValue) {
        adConfig = ConfigParser.parse(strValue);
        if (adConfig != null) {
            adConfig.setPlacementInfo(channelId, placementId, sceneType, extraInfo);
            Logger.setEnabled(adConfig.debugMode == 2);
            resolveResources();
        }
    }

    /**
     * Each ad gets a storage directory keyed by its uid and a temp path of temp/uid under the
     * storage root.
     */
    private void resolveResources() {
        List<PlayableAdModel> list = adConfig.ads;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                PlayableAdModel model = list.get(i);
                Context appContext = AppContextHolder.getAppContext();
                if (appContext != null) {
                    model.resourcePath = PathUtil.getStorageDir(appContext, model.uid);
                    model.tempPath = PathUtil.getStorageDir(appContext, "temp") + File.separator + model.uid;
                }
            }
        }
    }

    /**
     * Clearing the flag first keeps the event to once per request even if several paths reach
     * here.
     */
    private void reportImpression() {
        showOnReady = false;
        Context appContext = AppContextHolder.getAppContext();
        if (appContext != null && adConfig != null && adConfig.ads != null && adConfig.ads.size() > 0) {
            PlayableAdModel model = adConfig.ads.get(0);
            if (model != null) {
                UpAnalysis.init(appContext, String.valueOf(adConfig.analysisId), String.valueOf(adConfig.analysisKey));
                EventTracker.trackLoadOk(appContext, model, extraInfo);
            }
        }
    }

    private void clearLoading() {
        loading = false;
    }

    /**
     * Every call retains the resource and increments its ref, including when the files are already
     * on disk. They are reused when the target directory exists and either the manager marks the
     * uid downloaded or no temp directory is left.
     */
    private void downloadResource() {
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            PlayableAdModel adModel = adConfig.ads.get(0);
            PlayableAdManager.getInstance().retainResource(adModel.uid);
            incrementRef(adModel.uid);
            File tmp = new File(adModel.tempPath);
            File target = new File(adModel.resourcePath);
            if ((PlayableAdManager.getInstance().isDownloaded(adModel.uid) || !tmp.exists()) && target.exists()) {
                Logger.log("广告位" + channelId + "：" + adModel.resourceName + "的资源已经下载", true);
                onResourceReady();
                if (showOnReady)
                    reportImpression();
            } else {
                if (!tmp.exists()) {
                    tmp.mkdirs();
                }
                String fileName = adModel.resourceName;
                // A name without a dot gets .gip appended, so scene becomes scene.gip while
                // scene.zip stays as it is.
                if (!fileName.contains("."))
                    fileName += ".gip";

                ResQuest download = new ResQuest();
                download.name = adModel.uid;
                download.savepath = tmp + File.separator + fileName;

                // A non-numeric resourceSize throws here; handleMessage catches it and turns it
                // into onLoadFailed.
                download.fileSize = Integer.parseInt(adModel.resourceSize);
                download.url = adModel.resourceUrl;
                PlayableAdManager.getInstance().download(download, placementId, callback);
            }
        }
    }

    /**
     * Stamps readyTime, which checkExpiry and isExpired measure from, and then hands the model to
     * the parent as MSG_CONFIG_READY.
     */
    private void onResourceReady() {
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            // Any queued check is replaced by one posted without delay, which runs once and does
            // not reschedule itself.
            workHandler.removeMessages(MSG_CHECK_EXPIRED);
            workHandler.obtainMessage(MSG_CHECK_EXPIRED).sendToTarget();
            if (adConfig != null && adConfig.ads != null && adConfig.ads.size() > 0) {
                Logger.log("createSceneStuff() 广告位" + channelId + "：广告准备成功!", true);
                PlayableAdModel model = adConfig.ads.get(0);
                model.readyTime = System.currentTimeMillis();
                parentHandler.obtainMessage(MSG_CONFIG_READY, model).sendToTarget();
                clearLoading();
            } else {
                onLoadFailed();
            }
        }
    }

    /**
     * The tracked exception carries a blank model with only adSource set, because no ad is known
     * at this point.
     */
    private void reportFailure(String errorCode) {
        PlayableAdModel model = new PlayableAdModel();
        model.adSource = sceneType;
        Context appContext = AppContextHolder.getAppContext();
        if (appContext != null) {
            EventTracker.trackException(appContext, model, errorCode, extraInfo);
        }
        onLoadFailed();
        request = null;
    }

    /**
     * Releases every uid in refCounts and detaches the handler and callbacks, so any messages or
     * replies that arrive later are dropped.
     */
    private void destroy() {
        PlayableAdManager.getInstance().releaseResources(refCounts);
        workHandler.release();
        if (dataCallback != null) {
            dataCallback.release();
            dataCallback = null;
        }

        if (completeCallback != null) {
            completeCallback.release();
            completeCallback = null;
        }
        refCounts.clear();
        // Quitting the looper discards any messages still queued.
        workerThread.quit();
        request = null;
    }

    /**
     * Once the ready ad outlives expireSeconds, its resource and ref are released and MSG_RETRY
     * starts a fresh load through loadAd.
     */
    private synchronized void checkExpiry() {
        if (adConfig == null || adConfig.ads == null || adConfig.ads.size() == 0) {
            return;
        }
        final PlayableAdModel adModel = adConfig.ads.get(0);
        Context ctx = AppContextHolder.getAppContext();
        if (ctx != null) {
            int elapse = elapsedSeconds(adModel.readyTime);
            if (elapse > adModel.expireSeconds) {
                Logger.log("广告位" + channelId + "：" + adModel.resourceName + "资源已失效 ");
                PlayableAdManager.getInstance().releaseResource(adModel.uid);
                decrementRef(adModel.uid);
                workHandler.obtainMessage(MSG_RETRY).sendToTarget();
            }
        }
    }

    /**
     * Takes an epoch time in milliseconds and truncates to whole seconds; 90,500 ms ago gives 90.
     */
    private int elapsedSeconds(long time) {
        return (int) ((System.currentTimeMillis() - time) / 1000);
    }

    private void removeCurrentAd() {
        if (adConfig != null && adConfig.ads != null && adConfig.ads.size() > 0) {
            String uid = adConfig.ads.get(0).uid;
            PlayableAdManager.getInstance().releaseResource(uid);
            decrementRef(uid);
        }
    }

    /**
     * An absent uid starts at 1, and an existing count of 1 becomes 2.
     */
    private void incrementRef(String uid) {
        Integer before = this.refCounts.get(uid);
        Integer after = null == before ? 1 : (before + 1);
        refCounts.put(uid, after);
    }

    /**
     * Empty uids and uids never incremented are ignored, so release paths can call this whether or
     * not a download took place.
     */
    private void decrementRef(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            Integer before = this.refCounts.get(uid);
            if (before != null) {
                Integer after = before - 1;
                refCounts.put(uid, after);
            }
        }
    }

    /**
     * Marks the next load as network-only, releases the current ad's resource and notifies the
     * parent with MSG_FAILED.
     */
    private void onLoadFailed() {
        retryPending = true;
        removeCurrentAd();
        clearLoading();
        Logger.log("广告位" + channelId + "：广告准备失败!", true);
        parentHandler.obtainMessage(MSG_FAILED).sendToTarget();
    }

    /**
     * Returns false for any other placement id or when no ad is loaded; otherwise it measures the
     * time since readyTime against expireSeconds.
     */
    public boolean isExpired(String unityOfferId) {
        boolean expired = false;
        if (TextUtils.equals(unityOfferId, placementId)) {
            if (adConfig != null && adConfig.ads != null && adConfig.ads.size() != 0) {
                final PlayableAdModel adModel = adConfig.ads.get(0);
                Context ctx = AppContextHolder.getAppContext();
                if (ctx != null) {
                    int elapse = elapsedSeconds(adModel.readyTime);
                    expired = elapse > adModel.expireSeconds;
                }
            }
        }
        return expired;
    }

    /**
     * Holds the transaction weakly, so queued messages do not keep it alive.
     */
    private static final class TransactionHandler extends Handler {
        private WeakReference<AdTransaction> ownerRef;

        TransactionHandler(Looper looper, AdTransaction owner) {
            super(looper);
            ownerRef = new WeakReference<AdTransaction>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef == null) {
                return;
            }
            AdTransaction mgr = ownerRef.get();
            if (mgr == null) {
                return;
            }
            // A Throwable from any step is converted into onLoadFailed, so the parent still
            // receives MSG_FAILED.
            try {
                switch (msg.what) {
                    case MSG_DESTROY:
                        mgr.destroy();
                        break;
                    case MSG_GET_ADCONFIG:
                        mgr.loadAd();
                        break;
                    case MSG_RESPONSE_GET_ADCONFIG:
                        mgr.onConfigReceived(msg.obj);
                        break;
                    case MSG_REPORT_FAILURE:
                        mgr.reportFailure(msg.obj.toString());
                        break;
                    case MSG_DOWNLOAD_GIP:
                        mgr.downloadResource();
                        break;
                    case MSG_CHECK_EXPIRED:
                        mgr.checkExpiry();
                        break;
                    case MSG_RETRY:
                        mgr.retry();
                        break;
                    // Falls through into default, which only breaks.
                    case MSG_RELOAD:
                        mgr.requestAdConfig();
                    default:

                        break;
                }
            } catch (Throwable th) {
                mgr.onLoadFailed();
            }
        }

        public void release() {
            ownerRef.clear();
        }
    }

    /**
     * Forwards the raw reply to the worker looper as MSG_RESPONSE_GET_ADCONFIG; onValue expects a
     * String.
     */
    private static final class DataCallback implements Callbacks.ValueCallback {
        private WeakReference<AdTransaction> ownerRef;

        DataCallback(AdTransaction owner) {
            ownerRef = new WeakReference<AdTransaction>(owner);
        }

        @Override
        public void onValue(Object obj) {
            onResult((String) obj);
        }

        public void onResult(String result) {
            PlayableAdManager.getInstance().onRequestFinished();
            if (ownerRef != null && ownerRef.get() != null)
                if (ownerRef.get().workHandler != null) {
                    ownerRef.get().workHandler.obtainMessage(MSG_RESPONSE_GET_ADCONFIG, result).sendToTarget();
                }
        }

        public void release() {
        }
    }

    /**
     * Completion posts MSG_REPORT_FAILURE with an empty error code, so this path always ends in
     * reportFailure on the worker looper.
     */
    private static final class CompleteCallback implements Callbacks.CompleteCallback {

        private WeakReference<AdTransaction> ownerRef;

        CompleteCallback(AdTransaction owner) {
            ownerRef = new WeakReference<AdTransaction>(owner);
        }

        @Override
        public void onComplete() {
            PlayableAdManager.getInstance().onRequestFinished();
            if (ownerRef != null && ownerRef.get() != null)
                if (ownerRef.get().workHandler != null) {
                    ownerRef.get().workHandler.obtainMessage(MSG_REPORT_FAILURE, "").sendToTarget();
                }
        }

        public void release() {
            ownerRef.clear();
        }
    }

}
