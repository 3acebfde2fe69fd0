/*
 * Singleton that downloads a zipped resource package and the images named in the ad slot configs
 * through a DownQueue, which calls back into it. refreshConfig must run first. It creates the maps
 * and the queue, keeps requests for URLs still configured, and cancels the others. It starts the
 * package download unless that URL is saved as already unzipped, then queues images not yet
 * cached. onQuestFinished checks the MD5, then unzips the package into the res dir or copies an
 * image into the cache dir. Failed or mismatched downloads wait in retryQuests and are resent 5
 * seconds later.
 */
package com.up.ads.resource;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdSlotConfig;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.utils.FileReadUtil;
import com.up.ads.tool.utils.Md5Utils;
import com.up.ads.tool.utils.UnZipper;
import com.up.ads.manager.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ResourceDownloader implements DownQueue.Listener {
	private static ResourceDownloader instance;
	public static ResourceDownloader getInstance(){
		if(instance==null){
			instance = new ResourceDownloader();
		}
		return instance;
	}
	
	/**
	 * Requests waiting to be resent after a failure or MD5 mismatch, keyed by URL. refreshConfig
	 * creates it, and callbacks lock on it.
	 */
	private Map<String, ResQuest> retryQuests;
	/**
	 * Requests handed to the queue and not yet finished, keyed by URL; null until refreshConfig
	 * runs.
	 */
	private Map<String, ResQuest> activeQuests;
	private DownQueue downQueue;
	/**
	 * The package request; onQuestFinished tells the package from images by identity with this
	 * field.
	 */
	private ResQuest currentQuest;
	/**
	 * Pending retry task; while it is non-null, scheduleStart adds no second one.
	 */
	private Runnable delayedStart;
	/**
	 * Set, together with lastFinishTime, once the package passes its MD5 check.
	 */
	private boolean finished;
	private long lastFinishTime;
	private int maxConcurrent= 1;
	private int queueIndex;

	private ResQuest findActive(String url){
		if(activeQuests!=null && activeQuests.containsKey(url)){
			return activeQuests.get(url);
		}
		return null;
	}
	
	/**
	 * Registers the request in activeQuests under its URL, replacing any earlier entry; the caller
	 * still has to add it to the queue.
	 */
	private ResQuest createQuest(String url,long fileSize,String sourceMd5,String savepath){
		ResQuest req = new ResQuest();
		req.fileSize = fileSize;
		req.md5 = sourceMd5;
		req.processCallback = this;
		req.savepath = savepath;
		req.url = url;
		activeQuests.put(url,req);
		return req;
	}
	
	/**
	 * Skips URLs whose cache file exists. Otherwise it downloads into downTemp under the local
	 * name plus "tmp", and onQuestFinished later copies the file into the cache dir.
	 */
	private void enqueueDownload(String url,long size,String md5){
		if(!ResourcePaths.isCached(url)){
			String zipFileName = ResourcePaths.toLocalPath(url);
			File downTempDir = ResourcePaths.getDownTempDir();
			File zipTemp = new File(downTempDir, zipFileName + "tmp");
			ResQuest req = createQuest(url, size, md5, zipTemp.getAbsolutePath());
			downQueue.addDownResQuest(req);
		}
	}
	
	/**
	 * Moves the active request for url, if there is one, into dic, so refreshConfig can keep it
	 * through the clear of activeQuests.
	 */
	private void transferActive(Map<String, ResQuest> dic, String url){
		ResQuest req = findActive(url);
		if(req!=null){
			dic.put(url, req);
			if(activeQuests!=null)
				activeQuests.remove(url);
		}
	}
	
	/**
	 * Counts the attempt first. For example, from a count of 0 with a limit of 3, counts 1 and 2
	 * queue a retry, and count 3 gives up, leaving the request in neither map.
	 */
	private void retryQuest(ResQuest quest){
		quest.retryTimes++;
		if(quest.retryTimes < SettingsManager.getInstance().getMaxRetryTimes()){
			synchronized(retryQuests){
				if(!retryQuests.containsKey(quest.url)){
					retryQuests.put(quest.url, quest);
				}
			}
			scheduleStart();
		}
	}
	
	/**
	 * After 5000 ms on the work thread, the task re-adds every waiting retry to the queue and
	 * starts it. Entries stay in retryQuests until onQuestFinished or the failure limit removes
	 * them.
	 */
	private void scheduleStart(){
		if(delayedStart==null){
			delayedStart=new Runnable(){
				@Override
				public void run() {
					// Cleared first, so a failure during this round can schedule the next one.
					delayedStart = null;
					synchronized(retryQuests){
						Set<String> keys = retryQuests.keySet();
						for(String url : keys){
							downQueue.addDownResQuest(retryQuests.get(url));
						}
					}
					downQueue.start();
				}
			};
			Helper.runOnWorkThread(delayedStart, 5000);
		}
	}
	
	@Override
	public void onProgress(long partSize, long downSize,long total) {
	}

	@Override
	public void onQuestFinished(ResQuest quest) {
		synchronized (activeQuests) {
			activeQuests.remove(quest.url);
		}
		synchronized(retryQuests){
			if(retryQuests.containsKey(quest.url)){
				retryQuests.remove(quest.url);
			}
		}
		// The package is unzipped; anything else is treated as an image and copied into the cache
		// dir.
		if(currentQuest==quest){
			TrackingHelper.build()
			      .setKey("_NEW_SSD_DLDOK").log();		    
			
			try {
				String checkCode = Md5Utils.fileMd5(quest.savepath);
			    AdLogger.debug("res资源，下载资源md5："+checkCode);
			    AdLogger.debug("res资源，原来资源md5："+quest.md5);
				// 如果md5检验失败，删除文件并重新下载(忽略制定md5文件)
				if (quest.md5!=null&&!quest.md5.equals(checkCode)) {
					File temp=new File(quest.savepath);
					AdLogger.debug("res资源，下载完成后，md5检验失败："+temp.getAbsolutePath());
					temp.delete();
					retryQuest(quest);
				}else{
					// Cleared before unzipping. If the unzip then fails, the saved URL still
					// differs, and the next refreshConfig downloads the package again.
					currentQuest = null;
					lastFinishTime = System.currentTimeMillis();
					finished = true;
					String resDir = ResourcePaths.getResDir().getAbsolutePath();
					
					AdLogger.debug("res资源，下载路径："+quest.savepath);
					AdLogger.debug("res资源，解压路径："+resDir);
					// Only a return value of 3 counts as success. Only then is the URL saved under
					// FINISH_RES_URL_KEY, which makes refreshConfig skip downloading it again.
					boolean unzipSuccess = UnZipper.unzip(quest.savepath, resDir)==3;
					AdLogger.debug("res资源，解压结果："+unzipSuccess);
					if(unzipSuccess){
						SpHelper.putString(UPAdsSdk.getContext(), "FINISH_RES_URL_KEY", quest.url);
					}
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}else{
			try {
				File sourceTemp=new File(quest.savepath);
				if (quest.md5!=null&&!quest.md5.equals(Md5Utils.fileMd5(quest.savepath))) {
					AdLogger.debug("image资源，下载完成后，md5检验失败："+sourceTemp.getAbsolutePath());
					sourceTemp.delete();
					retryQuest(quest);
				} else {
					File cacheDir = ResourcePaths.getCacheDir();
					File destTemp=new File(cacheDir, ResourcePaths.toLocalPath(quest.url));
					// The copy goes to the cache path built by toLocalPath, which is the path
					// isCached checks; the temp file is deleted whatever the copy result.
					AdLogger.debug("image资源，下载完成后，复制结果："+FileReadUtil.copyFile(sourceTemp.getAbsolutePath(), destTemp.getAbsolutePath()));
					AdLogger.debug("image资源，下载完成后，保存路径："+destTemp.getAbsolutePath());
					sourceTemp.delete();
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
			
			// With no request in flight but retries waiting, a restart is scheduled; scheduleStart
			// does nothing if one is already pending.
			if(activeQuests.size()==0 && retryQuests.size()>0){
				scheduleStart();
			}
		}
	}

	@Override
	public void onQuestFailed(Exception e, int errorCode, ResQuest quest) {
		synchronized (activeQuests) {
			activeQuests.remove(quest.url);
		}
		TrackingHelper.build()
	      .setKey("_NEW_SSD_DLDNOK").log();
		synchronized(retryQuests){
			// A URL's first failure only records it and schedules a retry, without counting it.
			if(!retryQuests.containsKey(quest.url)){
				retryQuests.put(quest.url, quest);
				scheduleStart();
			}else{
				// Repeat failures count up. At the limit the request leaves retryQuests and is put
				// back in activeQuests, so findActive still finds it and refreshConfig keeps it
				// while its URL stays configured.
				quest.retryTimes++;
				if(quest.retryTimes>=SettingsManager.getInstance().getMaxRetryTimes()){
					retryQuests.remove(quest.url);
					synchronized (activeQuests) {
						activeQuests.put(quest.url, quest);
					}
				}else{
					scheduleStart();
				}
			}
		}
	}
	
	public void refreshConfig(){
		SettingsManager configInfo = SettingsManager.getInstance();
        if (configInfo == null) {
        	return;
        }

        // Cancels any pending retry round before the maps are rebuilt.
        if (delayedStart != null) {
        	Helper.removeOnWorkThread(delayedStart);
            delayedStart = null;
        }

        if (retryQuests == null) {
        	retryQuests = new HashMap<String, ResQuest>();
        }
        
        // Requests for URLs still in the config, meaning the package and up to three images per
        // slot, are set aside here so the cleanup below does not cancel them.
        Map<String, ResQuest> active = new HashMap<String, ResQuest>();
        String url = configInfo.getResUrl();
        transferActive(active, url);

        ArrayList<AdSlotConfig> slotConfigs = configInfo.getAdapters();
        if (slotConfigs != null && activeQuests != null) {
        	for (AdSlotConfig one : slotConfigs) {
        		transferActive(active, one.image1Url);
        		transferActive(active, one.image2Url);
        		transferActive(active, one.image3Url);
        	}
        }

        // Every other active request is removed from retryQuests and from the download queue, and
        // then activeQuests is emptied.
        if (activeQuests != null && activeQuests.size() > 0) {
        	ArrayList<String> keys;
        	synchronized (activeQuests) {
        		keys = new ArrayList<String>(activeQuests.keySet());
        	}
        	for (String key : keys) {
        		synchronized (retryQuests) {
        			retryQuests.remove(key);
        		}
        		if (downQueue != null) {
        			downQueue.deleteDownResQuest(key);
        		}
        	}
        	synchronized (activeQuests) {
        		activeQuests.clear();
        	}
        }
        if (activeQuests == null) {
        	activeQuests = new HashMap<String, ResQuest>();
        }
        // Puts the kept requests back so findActive and onQuestFinished still see them.
        if (active.size() > 0) {
        	synchronized (activeQuests) {
        		activeQuests.putAll(active);
        	}
        	active.clear();
        }

        if (downQueue == null) {
        	downQueue = new DownQueue();
        }

        // With no surviving package request, a new one is created only if the saved finished URL
        // differs from the current one; its temp file gets a time-stamped name.
        ResQuest sourceReq = findActive(url);
        if (sourceReq == null) {
        	queueIndex = 0;
            String finishUrl = SpHelper.getString(UPAdsSdk.getContext(),
            		"FINISH_RES_URL_KEY");
            if (finishUrl == null || !finishUrl.equals(url)) {
            	File downTempDir = ResourcePaths.getDownTempDir();
            	File downTempFile = new File(downTempDir, "adsRes_"
            			+ System.currentTimeMillis() + ".ziptmp");
                sourceReq = createQuest(url,
                		configInfo.getResFileSize(), configInfo.getResMd5(),
                		downTempFile.getAbsolutePath());
                downQueue.addDownResQuest(sourceReq);
            }

        }
        currentQuest = sourceReq;

        // currentQuest stays null when the package is already unzipped, and then only images are
        // queued.
        if (currentQuest != null) {
        	TrackingHelper.build()
		    .setKey("_NEW_SSD_DLD").log();
        	downQueue.start(currentQuest);
        }
        if (slotConfigs != null) {
        	for (AdSlotConfig one : slotConfigs) {
        		enqueueDownload(one.image1Url,one.image1Size,one.image1Md5);
        		enqueueDownload(one.image2Url,one.image2Size,one.image2Md5);
        		enqueueDownload(one.image3Url,one.image3Size,one.image3Md5);
        	}
        }
        downQueue.start();
	}
}
