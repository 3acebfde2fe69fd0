/*
 * Shared base for ad adapters: it keeps a priority, a load timestamp, the ad unit config, one
 * AdapterListener and a list of AdapterCheckListeners, and builds the check event and validity
 * test on the subclass's getAdType, getType and isReady. checkLaunchEvent runs on the work thread
 * pool and makes sure a request id exists. For ids already in the static checkedRequests map it
 * answers at once. Otherwise it sends parameters through AdCheckManager and passes the id taken
 * from the reply to each non-null check listener.
 */
package com.up.ads.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.AdAdapter;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.listener.SpiderListener;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.settings.AdCheckConfig;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;
import com.up.ads.tool.utils.StringUtils;
import com.up.channel.UpAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AdAdapterBase implements AdAdapter {
	protected int priority;
	protected long loadTime;
	protected AdUnitInfo config;
	protected AdapterListener listener;
	/**
	 * Check listeners notified by checkLaunchEvent; addListener keeps out duplicates.
	 */
	protected ArrayList<AdapterCheckListener> listeners=new ArrayList<AdapterCheckListener>();
	/**
	 * Request ids that have already passed a check, shared by all adapter instances. Only the keys
	 * matter, because every value stored is an empty string. A hit lets checkLaunchEvent report
	 * success without sending a new event.
	 */
	private static Map<String,String> checkedRequests=new ConcurrentHashMap<String, String>();
	/**
	 * Null until generateRequestId runs; checkLaunchEvent creates one on first use, and later
	 * calls reuse it.
	 */
	private String requestId;
	
	public AdUnitInfo  getConfig(){
		return config;
	}
	
	public void setPriority(int priority) {
		this.priority=priority;
	}

	public void setLoadTime(long time) {
		this.loadTime=time;
	}

	public void setListener(AdapterListener listener) {
		this.listener = listener;
	}
	public void setConfig(AdUnitInfo config){
		this.config=config;
	}

	/**
	 * The duplicate test uses equals, so a listener added twice is still notified only once per
	 * result.
	 */
	public void addListener(AdapterCheckListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Queues the work and returns at once; data is sent unchanged under the "aoo" key. Any
	 * Throwable inside the task is caught with no action, so the caller learns the outcome only
	 * through listener callbacks, if any.
	 */
	public void checkLaunchEvent(final Object data){
		Helper.runInWorkThreadPool(new Runnable() {
			@Override
			public void run() {
				try {
					final AdCheckManager manager = AdCheckManager.getInstance();
					final Context context = UPAdsSdk.getContext();
					// Only interstitial and reward video adapters go on, each gated by its own
					// manager flag and by AdCheckConfig.
					boolean isNeedCheck = (getAdType().equals(AdType.INTERSTITIAL) && manager.interstitialCheckEnabled) ||
							(getAdType().equals(AdType.REWARDVIDEO) && manager.rewardVideoCheckEnabled);
					if (context == null || manager == null ||
							!isNeedCheck || !AdCheckConfig.isEnabled()) {
						return;
					}
					AdLogger.info(getAdType()+" "+getType()+" launchAdCheckEvent is called ");
					if (TextUtils.isEmpty(getRequestId())) {
						generateRequestId();
					}

					// An id confirmed earlier by any adapter skips the send, and each non-null
					// listener is told it passed, with this adapter as the source.
					if (checkedRequests.containsKey(getRequestId())) {
						for (AdapterCheckListener listener : listeners) {
							if (listener != null) {
								listener.onCheckPassed(getRequestId(), AdAdapterBase.this);
							}
						}
						return;
					}

					// 校验用户id是否已获取
					if (TextUtils.isEmpty(UpAnalysis.getUserId(context))) {
						// Waits once for half a second. The event is sent afterwards even if the
						// user id is still empty, which leaves fn starting with an empty or
						// missing part.
						Thread.sleep(500);
					}
					String nm = manager.getCheckName(getType());
					// 当nm为空时，S3不需要上报数据
					if (!TextUtils.isEmpty(nm)) {
						AdLogger.debug(getAdType()+" "+getType()+" launchAdCheckEvent nm is " + nm + " request_id is " + getRequestId());
						Map<String, Object> params = new HashMap<String, Object>(4);
						// Maps the ad type to the numeric "at" value: banner and rectangle 1,
						// interstitial 2, reward video 4; any other type sends no "at".
						switch (getAdType()) {
						case BANNER:
						case RECTANGLE:
							params.put("at", 1);
							break;
						case INTERSTITIAL:
							params.put("at", 2);
							break;
						case REWARDVIDEO:
							params.put("at", 4);
							break;
						default:
							break;
						}

						params.put("aoo", data);
						// Joins user id, request id and product id with underscores, e.g.
						// "u1_abc_p9"; the callbacks below cut out the text between the first and
						// last underscore, which gives back "abc".
						params.put("fn", UpAnalysis.getUserId(context) + "_"
								+ getRequestId() + "_"
								+ UpAnalysis.getProductId(context));
						params.put("nm", nm);
						// Only the Vungle platform adds "vp", taken from config.ironsourceSlot.
						if (getType().equals(AdPlatform.VUNGLE.getPlatformName())) {
							params.put("vp",  config.ironsourceSlot);
						}
						manager.sendCheckEvent(params, new SpiderListener() {
							@Override
							public void onSuccess(String info) {
								if (!TextUtils.isEmpty(info)) {
									for (AdapterCheckListener listener : listeners) {
										if (listener != null) {
											// 校验成功后，存储该recordId
											String requestId = info.substring(
													info.indexOf("_") + 1,
													info.lastIndexOf("_"));
											// Recorded before notifying, so later checkLaunchEvent
											// calls with the same id skip the send.
											checkedRequests.put(requestId, "");
											listener.onCheckPassed(requestId,
													AdAdapterBase.this);
										}
									}
								}
							}

							@Override
							public void onFailed(String info) {
								if (!TextUtils.isEmpty(info)) {
									for (AdapterCheckListener listener : listeners) {
										if (listener != null) {
											// Failures are not recorded, so the same request id is
											// checked again on the next call.
											listener.onCheckFailed(info
													.substring(info
															.indexOf("_") + 1,
															info.lastIndexOf("_")),
													AdAdapterBase.this);
										}
									}
								}
							}

						});
					} else {
						AdLogger.info(getAdType()+" "+getType()+" launchAdCheckEvent nm is null, S3 don't need upload");
					}
				} catch (Throwable e) {

				}
			}
		});
	}

	public Object getExtraData() {
		return null;
	}

	public void onVisibilityChanged(boolean isVisible) {

	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Each call gives a fresh id, the MD5 of a random UUID; checkLaunchEvent calls this only while
	 * the id is empty.
	 */
	public void generateRequestId(){
		requestId = StringUtils.getMd5Value(UUID.randomUUID().toString());
	}

	public int getPriority() {
		return priority;
	}

	public boolean isValid() {
		// True only if a load time was set, the ad is younger than config.startTime milliseconds
		// and the subclass reports ready. For example, loaded at 1000 with startTime 3600000, it
		// stays valid until 3601000. config must be non-null here.
		boolean ret = loadTime!=0 && (System.currentTimeMillis()-loadTime)<config.startTime && isReady();
		AdLogger.info("Adapter: "+ getAdType() + " " + config.getAdUnitId() + " isValid: " + ret);
		return ret;
	}
	public boolean needsPreload() {
		return false;
	}
}
