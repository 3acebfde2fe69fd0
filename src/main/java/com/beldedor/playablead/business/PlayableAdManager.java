/*
 * Singleton that runs the life of playable ad resources: downloads go through one DownQueue, and
 * every callback waiting on the same url is notified when it ends. Downloaded archives are checked
 * against their expected size, decrypted when needed and unzipped, and the names of extracted
 * folders are remembered for the process. UI events arriving as Bundles are turned into tracker
 * calls and calls on the listener stored for the placement. It also keeps per-key reference counts
 * and deletes game folders and config files that the server list no longer names. init should run
 * first, because the "played" event tracks through the context it stores.
 */
package com.beldedor.playablead.business;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldedor.playablead.app.PlayableAdListener;
import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.loader.LoaderCallback;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.tracking.EventTracker;
import com.beldedor.playablead.business.tracking.Logger;
import com.beldedor.playablead.util.FileUtil;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.utils.FileReadUtil;
import com.up.ads.tool.utils.UnZipper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayableAdManager {

    private static volatile PlayableAdManager instance;

    /**
     * Url to (hashKey to callback). Created by the first download call; an entry lives until that
     * url's download succeeds or fails, when takeCallbacks removes it whole. The inner HashMap is
     * only touched inside download and takeCallbacks, both synchronized on this manager.
     */
    private Map<String, Map<String, LoaderCallback>> callbacksByUrl;

    private DownQueue downQueue;

    /**
     * Set by the first init with a non-null context; later calls are ignored even if they pass a
     * different context.
     */
    private boolean initialized;

    /**
     * One listener per placement id; adding again for the same id replaces the earlier one.
     */
    private final Map<String, PlayableAdListener> listeners = new ConcurrentHashMap<>();

    /**
     * Names of folders extracted by unzipResource in this process; it lives only in memory, so
     * after a restart a folder counts again only once unzipResource has succeeded on it.
     */
    private final HashSet<String> downloadedDirs = new HashSet<>();

    /**
     * Placement id to its enable flag, written through setEnabled by PlayableBaseSdk.setEnv.
     */
    private Map<String,Boolean> enabledStates = new ConcurrentHashMap<>();

    public static PlayableAdManager getInstance() {

        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check inside the lock stops two threads from both
        // creating one.
        if (instance == null) {
            synchronized (PlayableAdManager.class) {
                if (instance == null) {
                    instance = new PlayableAdManager();
                }
            }
        }
        return instance;
    }

    public void setEnabled(String placementId, boolean isEnable) {
        enabledStates.put(placementId,isEnable);
    }

    // Placements without a stored state count as enabled
    public boolean isEnabled(String placementId) {
        Boolean enable = enabledStates.get(placementId);
        if(enable == null){
            return true;
        }
        return enable;
    }

    public void init(Context context) {

        if (context == null) {
            return;
        }
        if (initialized) {
            return;
        }

        initialized = true;
        AppContextHolder.setAppContext(context);
    }

    /**
     * Shared by every request this manager queues. On success, callbacks whose model adType is
     * TYPE_PA also get the ResQuest, TYPE_BA callbacks get only their data, and callbacks with
     * other types or no model are dropped without a call. On failure every taken callback gets
     * onLoadFailed.
     */
    DownQueue.DownCallback downCallback = new DownQueue.DownCallback() {

        @Override
        public void onSucceed(ResQuest resQuest) {

            if (resQuest == null) {
                return;
            }
            // Removing the entry means a later download of the same url starts a fresh entry and a
            // fresh queue request.
            Map<String, LoaderCallback> loaderCallbacks = takeCallbacks(resQuest.url);

            if (loaderCallbacks == null) {
                return;
            }

            for (LoaderCallback loaderCallback : loaderCallbacks.values()) {
                if (loaderCallback == null) {
                    continue;
                }

                PlayableAdModel model = (PlayableAdModel) loaderCallback.getData();
                if (model == null) {
                    continue;
                }

                String type = model.adType;
                if (TextUtils.equals(type, SceneManager.TYPE_PA)) {
                    loaderCallback.onLoadFinished(loaderCallback.getData(), resQuest);
                } else if (TextUtils.equals(type, SceneManager.TYPE_BA)){
                    loaderCallback.onLoadFinished(loaderCallback.getData());
                }
            }
        }

        @Override
        public void onFailed(ResQuest resQuest) {
            Logger.logFiltered("downChargedResources() 广告资源下载失败", true);
            Map<String, LoaderCallback> loaderCallbacks = takeCallbacks(resQuest.url);
            if (loaderCallbacks != null) {
                for (LoaderCallback loaderCallback : loaderCallbacks.values()) {
                    loaderCallback.onLoadFailed();
                }
            }
        }
    };

    // the callbacks waiting on this url, taken so that each is called once
    private synchronized Map<String, LoaderCallback> takeCallbacks(String url) {
        return callbacksByUrl != null ? callbacksByUrl.remove(url) : null;
    }

    public void dispatchEvent(Context context, String placementId, Bundle bundle) {

        // Unknown actions fall through the switch and do nothing; a missing action or null context
        // returns before any tracking.
        String eventAction = bundle.getString("eventAction");
        if (TextUtils.isEmpty(eventAction) || context == null) {
            return;
        }

        PlayableAdModel model = bundle.getParcelable("model");
        PlayableAdListener dispatcherListener = listeners.get(placementId);

        switch (eventAction) {
            case "com.beldedor.playablead.close":
                // Each case tracks first and then notifies the listener, except "played", which
                // notifies first.
                EventTracker.trackClose(context, model, model.trackingKey);

                if (dispatcherListener != null) {
                    dispatcherListener.onAdClosed();
                }
                break;

            case "com.beldedor.playablead.reward":
                EventTracker.trackRewardOk(context, model, model.trackingKey);

                // Reward outcomes reach only listeners that implement PlayableRewardListener;
                // plain listeners are skipped.
                if (dispatcherListener != null && dispatcherListener instanceof PlayableRewardListener) {
                    ((PlayableRewardListener) dispatcherListener).onAdReward();
                }
                break;

            case "com.beldedor.playablead.noReward":
                EventTracker.trackRewardNok(context, model, model.trackingKey);

                if (dispatcherListener != null && dispatcherListener instanceof PlayableRewardListener) {
                    String reason = bundle.getString("reason");
                    ((PlayableRewardListener) dispatcherListener).onAdNoReward(reason);
                }
                break;

            case "com.beldedor.playablead.played":
                if (dispatcherListener != null) {
                    dispatcherListener.onAdDisplayed();
                }
                // Show tracking is split: trackPaShow uses the context stored by init, trackShow
                // the context passed in.
                EventTracker.trackPaShow(AppContextHolder.getAppContext(), model, model.trackingKey);
                EventTracker.trackShow(context, model, model.trackingKey);
                break;

            case "com.beldedor.playablead.clicked":
                EventTracker.trackPaClick(context, model, model.trackingKey);
                // The "status" extra is handed to click tracking as where the click happened.
                String place = bundle.getString("status");
                EventTracker.trackClick(context, model, place, model.trackingKey);

                if (dispatcherListener != null) {
                    dispatcherListener.onAdClicked();
                }
                break;

            case "com.beldedor.playablead.loaded":
                if (dispatcherListener != null) {
                    dispatcherListener.onAdLoaded();
                }
                break;

            case "com.beldedor.playablead.loadFailed":
                if (dispatcherListener != null) {
                    dispatcherListener.onAdLoadFailed();
                }
                break;
        }
    }

    /**
     * Each report method forwards to a single tracker call, keyed by the model's trackingKey.
     */
    public void reportDisplay(Context context, PlayableAdModel model) {
        EventTracker.trackShowOk(context, model, model.trackingKey);
    }

    public void reportClick(Context context, PlayableAdModel model) {
        EventTracker.trackBaClick(context, model, model.trackingKey);
    }

    public void reportClose(Context context, PlayableAdModel model) {
        EventTracker.trackLastClick(context, model, model.trackingKey);
    }

    public void reportReward(Context context, PlayableAdModel model) {
        EventTracker.trackReplay(context, model, model.trackingKey);
    }

    private DownQueue downQueue() {

        // A new queue is built only while callbacksByUrl is still null, which holds until the
        // first download call creates the map just after this.
        if (callbacksByUrl == null) {
            downQueue = new DownQueue();
        }
        return downQueue;
    }

    /**
     * Example: ads A and B share url U. A's call creates {A}, stores it under U and enqueues the
     * request. B's call finds the same inner map, adds B, sees waiting true, and enqueues again
     * only if the queue no longer holds U. When U succeeds, both callbacks are called once.
     */
    public synchronized void download(ResQuest resQuest, String hashKey, LoaderCallback callback) {

        Logger.logFiltered("downChargedResources() 广告 hashName: "
                + resQuest.name + " 资源开始下载...", true);
        DownQueue downQueue = downQueue();

        if (callbacksByUrl == null) {
            callbacksByUrl = new ConcurrentHashMap<>();
        }

        String url = resQuest.url;
        Map<String, LoaderCallback> loaderCallbacks = callbacksByUrl.get(url);
        if (loaderCallbacks == null) {
            loaderCallbacks = new HashMap<>();
        }

        // A second call with the same hashKey replaces the earlier callback, which will then never
        // be called.
        if (loaderCallbacks.containsKey(hashKey)) {
            loaderCallbacks.remove(hashKey);
        }

        loaderCallbacks.put(hashKey,callback);

        Logger.logFiltered("downChargedResources() call size: ".concat(String.valueOf(loaderCallbacks.size())), true);

        // Checked after the callback went into the inner map; when the entry already existed, that
        // map is the stored one, so the callback is already registered.
        boolean waiting = callbacksByUrl.containsKey(url);
        if (!waiting) {
            callbacksByUrl.put(url, loaderCallbacks);
        }

        // Only one download per url; further callers just register their callback
        // (a download whose callbacks were already taken is finishing: it will not call this one)
        if (!waiting || !downQueue.isExist(url)) {
            // The queue reports back through downCallback, which fans the result out to everything
            // registered for the url.
            resQuest.processCallback = downCallback;
            downQueue.addDownResQuest(resQuest);
        }

        Logger.logFiltered("downChargedResources() isHasNext: "
                .concat(String.valueOf(downQueue.isHasNext())), true);

        // Starts the queue only when idle; a running queue picks up the new request itself.
        if (!downQueue.isDowning()) {
            downQueue.start();
            Logger.logFiltered("downChargedResources() start ----> ", true);
        }
    }

    // Returns 0 when the resource is ready, -1 otherwise
    public synchronized int unzipResource(Context context, ResQuest resQuest, String rootDir) {

        if (context == null) {
            return -1;
        }

        // The savepath must contain a separator. Example: savepath "/d/abc/res.zip" gives downPath
        // "/d/abc", folder name "abc" and destPath rootDir + "/abc".
        String savePath = resQuest.savepath;
        String downPath = (savePath.substring(0, savePath.lastIndexOf(File.separator)));
        String unZipParentPath = downPath.substring(downPath.lastIndexOf(File.separator) + 1);
        String destPath = rootDir + File.separator + unZipParentPath;
        // The size is compared as text; a fileSize of 1024 must match a file length of exactly
        // 1024 bytes.
        String originLength = resQuest.fileSize + "";
        // Extraction is skipped only if this process already extracted the folder and it still
        // exists on disk.
        boolean isParseSuccess = downloadedDirs.contains(unZipParentPath) && new File(destPath).exists();

        Logger.logFiltered("parseFile savepath:" + savePath, true);
        Logger.logFiltered("parseFile downloadPath:" + downPath, true);
        Logger.logFiltered("parseFile dest:" + destPath, true);
        Logger.logFiltered("parseFile size:" + originLength, true);

        if (!isParseSuccess) {
            File zipFile = new File(savePath);
            long realLength = 0L;
            // realLength is assigned inside the condition so the size-mismatch log shows the real
            // length; it stays 0 when the file is missing.
            if (zipFile.exists() && TextUtils.equals(String.valueOf(realLength = zipFile.length()), originLength)) {
                int unZipResult;
                // Encrypted archives are first passed through FileUtil.decrypt into a "decrypt"
                // path under downPath, and that path is what gets unzipped.
                if (FileUtil.isEncrypted(savePath)) {
                    String decryptFolder = downPath.concat(File.separator).concat("decrypt");
                    FileUtil.decrypt(savePath, decryptFolder);
                    unZipResult = UnZipper.unzip(decryptFolder, destPath);
                } else {
                    unZipResult = UnZipper.unzip(savePath, destPath);
                }
                // The download folder is removed whatever the unzip result, taking the archive and
                // any decrypt output with it.
                FileReadUtil.delFolder(downPath);
                // UnZipper reports a successful extraction as 3
                if (unZipResult == 3) {
                    Logger.logFiltered("parseFile 互动广告资源 " + resQuest.name + "准备成功", true);
                    isParseSuccess = true;
                    downloadedDirs.add(unZipParentPath);
                } else {
                    Logger.logFiltered("parseFile 下载的文件解压失败，删除它", true);
                    // A failed extraction leaves no partial folder behind, so the next attempt
                    // starts clean.
                    FileReadUtil.delFolder(destPath);
                }
            } else {
                Logger.logFiltered("parseFile 下载的文件长度不对:" + realLength, true);
                // A missing or wrong-sized archive is discarded so that it is downloaded again.
                FileReadUtil.delFolder(downPath);
            }
        } else {
            // The resource is already in place, so only the leftover download folder is cleared.
            FileReadUtil.delFolder(downPath);
        }

        return isParseSuccess ? 0 : -1;
    }

    private PlayableAdManager() {
    }

    public void addListener(String placementId, PlayableAdListener listener) {
        // Calls with an empty id or a null listener are ignored.
        if(!TextUtils.isEmpty(placementId) && listener != null) {
            listeners.put(placementId, listener);
        }
    }

    public void removeListener(String placementId) {
        if(!TextUtils.isEmpty(placementId)){
            listeners.remove(placementId);
        }
    }

    /**
     * Pause and resume are accepted but change no state.
     */
    public void onAdPaused(String placementId) {
    }

    public void onAdResumed(String placementId) {
    }

    /**
     * True only for folders extracted by unzipResource in this process.
     */
    public boolean isDownloaded(String hashName) {
        return downloadedDirs.contains(hashName);
    }

    private int activeCount;

    /**
     * Reference counts shared by retainResource, releaseResource and releaseResources, keyed by
     * whatever string each caller passes.
     */
    private final Map<String, Integer> refCounts = new ConcurrentHashMap<>();

    /**
     * Lowers the count by one with no floor, so counts can go below zero; an unknown key is stored
     * as 0. Example: retain "x" twice gives 2, one release gives 1.
     */
    public void releaseResource(String placementId) {
        Integer integer = refCounts.get(placementId);
        if(integer != null){
            integer -= 1;
            refCounts.put(placementId,integer);
        }else {
            refCounts.put(placementId,0);
        }
    }

    /**
     * Subtracts each given amount from an existing count; keys without a count and null amounts
     * are skipped. Example: {"a":3} applied to a count of 2 leaves -1.
     */
    public void releaseResources(HashMap<String ,Integer> countMap) {
        if (countMap != null){
            for (String key : countMap.keySet()) {
                Integer subtractNum = countMap.get(key);
                if(subtractNum != null){
                    Integer totalNum = refCounts.get(key);
                    if(totalNum != null){
                        totalNum = totalNum - subtractNum;
                        refCounts.put(key,totalNum);
                    }
                }
            }
        }
    }

    public void onRequestStarted() {
        activeCount += 1;
    }

    public void onRequestFinished() {
        activeCount -= 1;
    }

    /**
     * A key with no count starts at 1; otherwise the count grows by one.
     */
    public void retainResource(String hashName) {
        int refCount;
        Integer integer = refCounts.get(hashName);
        if (integer != null){
            refCount = integer + 1;
        }else {
            refCount = 1;
        }
        refCounts.put(hashName,refCount);
    }

    /**
     * Entries in the game root are kept only if some server ad has that resource name; the "temp"
     * folder itself is never matched, but each of its children is checked the same way. Files in
     * the config root are kept only if named after some ad's adId plus ".json". A null or empty
     * server list deletes nothing.
     */
    public void clearUnusedResources(Context context, List<PlayableRecommendedAd> serverList) {
        if (context == null){
            return;
        }

        String rootPath = PathUtil.getGameRootPath(context);
        if (!TextUtils.isEmpty(rootPath)){

            File rootFile = new File(rootPath);
            String[] fileNames = rootFile.list();
            if(fileNames != null && fileNames.length > 0){
                for (String fileName : fileNames) {
                    Logger.logFiltered("clearUnusedGames fileName:" + fileName, true);
                    if (fileName.equals("temp")){
                        File tempFile = new File(rootFile,fileName);
                        String[] childList = tempFile.list();
                        if(childList != null && childList.length > 0){
                            for (String subFileName : childList) {
                                deleteUnusedResource(context,tempFile.getAbsolutePath(),subFileName,serverList);
                            }
                        }
                    }else {
                        deleteUnusedResource(context,rootPath,fileName,serverList);
                    }
                }
            }
        }

        String configRootPath = PathUtil.getConfigRootPath(context);
        if (!TextUtils.isEmpty(configRootPath)){
            File mfile = new File(configRootPath);
            String[] localList = mfile.list();
            if(localList != null && localList.length > 0){
                for (String subFileName : localList) {
                    deleteUnusedConfig(context,configRootPath,subFileName,serverList);
                }
            }
        }
    }

    private void deleteUnusedResource(Context context, String rootPath, String fileName, List<PlayableRecommendedAd> serverList) {
        // An empty list means no information, so nothing is deleted rather than everything.
        if(serverList == null || serverList.size() <= 0){
            return;
        }
        boolean isUsing = false;
        // Any match keeps the entry; the loop goes on after a hit, so where the match sits in the
        // list does not matter.
        for (int i = 0; i < serverList.size(); i++) {
            PlayableRecommendedAd ad = serverList.get(i);
            String hashName = ad.getResourceName();
            if (TextUtils.equals(hashName,fileName)){
                isUsing = true;
            }
        }

        if (!isUsing) {
            String targetResPath = rootPath.concat(File.separator).concat(fileName);
            Logger.log("clearUnusedGameResource at : " + targetResPath);
            FileReadUtil.delFolder(targetResPath);
        }
    }

    private void deleteUnusedConfig(Context context, String rootPath, String fileName, List<PlayableRecommendedAd> serverList) {
        if(serverList == null || serverList.size() <= 0){
            return;
        }
        boolean isUsing = false;
        for (int i = 0; i < serverList.size(); i++) {
            PlayableRecommendedAd ad = serverList.get(i);

            String pid = ad.adId;
            // Example: adId "123" keeps "123.json"; "123.txt" or "123" would be deleted.
            if (TextUtils.equals(pid + ".json",fileName)){
                isUsing = true;
            }
        }

        if (!isUsing) {
            String targetResPath = rootPath.concat(File.separator).concat(fileName);
            Logger.log("clearUnusedGameConfig at : " + targetResPath);
            FileReadUtil.delFolder(targetResPath);
        }
    }
}
