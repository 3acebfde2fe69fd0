/*
 * Holds the single exit ad. Creating the instance looks up the placement keyed "EXIT_exit_ad",
 * builds an adapter for the first unit whose platform the factory supports, and starts its load.
 * isReady retries that setup while no adapter exists, and show runs the adapter on the main
 * thread. The bridge listener forwards the adapter's exit events to the app's UPExitAdListener.
 */
package com.up.ads;

import android.app.Activity;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.adapter.exit.ExitAdListener;
import com.up.ads.adapter.exit.impl.ExitAdapter;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;
import com.up.ads.wrapper.exit.UPExitAdListener;

/**
 * 退出广告，广告位为 EXIT_exit_ad
 */
public class UPExitAd {
    private static UPExitAd instance;
    private Activity activity;
    private ExitAdapter adapter;
    private UPExitAdListener listener;

    /**
     * Only the first call's activity is kept; later calls return the same instance whatever
     * activity they pass.
     */
    public static synchronized UPExitAd getInstance(Activity activity) {
        if (instance == null) {
            instance = new UPExitAd(activity);
        }
        return instance;
    }

    private UPExitAd(Activity activity) {
        this.activity = activity;
        // bridge is already assigned here, because field initializers run before the constructor
        // body, so setup can hand it to the adapter.
        setup();
    }

    // 取第一个能创建适配器的单元（单元已按优先级排序）并加载
    private void setup() {
        AdPlacementGroup placement = AdCheckManager.getInstance().getPlacement(AdType.EXIT + "_exit_ad");
        // With no placement yet, adapter stays null and the next isReady call tries again.
        if (placement == null) {
            return;
        }
        for (AdUnitInfo unit : placement.getUnits()) {
            AdAdapterBase created = AdAdapterFactory.getFactory(AdType.EXIT).createAdapter(activity, unit.platformName);
            if (created != null) {
                created.setConfig(unit);
                adapter = (ExitAdapter) created;
                adapter.setExitListener(bridge);
                // Load results are only logged; readiness is read later from adapter.isReady.
                adapter.load(new AdLoadCallback() {
                    @Override
                    public void onLoadSuccess(String adUnitId) {
                        AdLogger.info("UPExitAd loaded " + adUnitId);
                    }

                    @Override
                    public void onLoadFailed(String adUnitId, String message) {
                        AdLogger.info("UPExitAd load failed " + adUnitId + ": " + message);
                    }
                });
                return;
            }
        }
    }

    public void setUpExitAdListener(UPExitAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        // Until an adapter exists, each call repeats the lookup and may start a load, so this call
        // can still return false.
        if (adapter == null) {
            setup();
        }
        return adapter != null && adapter.isReady();
    }

    public void show() {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Without an adapter show does nothing; otherwise a fresh request id is generated
                // before each show.
                if (adapter == null) {
                    return;
                }
                adapter.generateRequestId();
                adapter.show();
            }
        });
    }

    private ExitAdListener bridge = new ExitAdListener() {
        @Override
        public void onAdShown() {
            // listener is read at event time, so one set after loading still receives events; with
            // none set, events are dropped.
            if (listener != null) {
                listener.onDisplayed();
            }
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onClicked();
            }
        }

        // Close is not forwarded to the listener.
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onExitConfirmed() {
            if (listener != null) {
                listener.onExit();
            }
        }

        @Override
        public void onExitCancelled() {
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public void onMoreClicked() {
            if (listener != null) {
                listener.onClickedMore();
            }
        }
    };
}
