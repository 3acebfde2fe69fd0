/*
 * Builds the rewarded-video debug screen from a single placement group, looked up in
 * AdCheckManager by a key made from AdType.REWARDVIDEO. The lookup and the list building run on
 * the work thread pool. populate then posts back to the main thread to add an SDK page and one
 * play page. If the group is absent, a toast is shown and the activity finishes instead. The
 * refreshTask runnable can reload that group through its request strategy, and onDestroy removes
 * it from the work thread.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.widget.Toast;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.manager.strategy.RequestStrategy;
import com.up.ads.tool.Helper;

import java.util.ArrayList;

public class UPRewardVideoDebugActivity extends UPDebugBaseActivity {
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Uses the same lookup key as onCreate, so both reach the same placement group.
            AdPlacementGroup placement = AdCheckManager.getInstance().getPlacement(AdType.REWARDVIDEO + "_rewarded_video");
            RequestStrategy strategy = RequestStrategyFactory.create(placement);
            if (strategy != null) {
                strategy.load(UPRewardVideoDebugActivity.this);
            }

            loadStatus();
        }
    };

    private void loadStatus() {

    }

    /**
     * Changes to the pager and the title are posted to the main thread. populate is called only
     * after super.onCreate has created pagerAdapter.
     */
    private void populate(final ArrayList<String> nameList, final ArrayList<String> tokenList) {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                //title
                updateTitle("视频调试(可左右滑动)  " + DebugConfig.sdkVersion());

                //sdk used by video
                pagerAdapter.addPage("SDK使用情况", SdkDebugFragment.newInstance("video", nameList));

                //reward video placement
                pagerAdapter.addPage("reward_video", PlayDebugFragment.newInstance("reward_video", tokenList));

                //notify
                pagerAdapter.notifyDataSetChanged();

                loadStatus();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.runInWorkThreadPool(new Runnable() {
            @Override
            public void run() {
                AdPlacementGroup placement = AdCheckManager.getInstance().getPlacement(AdType.REWARDVIDEO + "_rewarded_video");
                // No group means the configuration has not been loaded yet. The toast and finish
                // are posted to the main thread because this code runs on a worker thread.
                if (placement == null) {
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UPRewardVideoDebugActivity.this, "配置还没有加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }

                ArrayList<AdUnitInfo> units = placement.getUnits();
                // nameList and tokenList are filled in step, one platform name and one unit id per
                // unit. With no units, both stay empty and both pages show no rows.
                ArrayList<String> nameList = new ArrayList<>();
                ArrayList<String> tokenList = new ArrayList<>();
                if ((units != null) && !units.isEmpty()) {
                    for (AdUnitInfo unit: units) {
                        nameList.add(unit.platformName);
                        tokenList.add(unit.getAdUnitId());
                    }
                }

                populate(nameList, tokenList);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.removeOnWorkThread(refreshTask);
    }
}
