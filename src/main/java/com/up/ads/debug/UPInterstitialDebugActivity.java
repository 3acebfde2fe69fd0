/*
 * Builds the interstitial debug screen from the placements held by AdCheckManager. It adds one SDK
 * page that summarises which platforms the placements use, then one play page per placement that
 * lists its unit ids. If no placements are loaded yet, it shows a toast and closes at once. The
 * refreshTask runnable can reload every placement through its request strategy, and onDestroy
 * removes it from the work thread.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.widget.Toast;

import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacement;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.manager.strategy.RequestStrategy;
import com.up.ads.tool.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class UPInterstitialDebugActivity extends UPDebugBaseActivity {
    /**
     * Creates a request strategy for each placement and loads it with this activity. Placements
     * for which the factory returns null are skipped.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Map<String, AdPlacement> placements = AdCheckManager.getInstance().getPlacements();
            for (AdPlacement placement: placements.values()) {
                RequestStrategy strategy = RequestStrategyFactory.create(placement);
                if (strategy != null) {
                    strategy.load(UPInterstitialDebugActivity.this);
                }
            }

            loadStatus();
        }
    };

    private void loadStatus() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, AdPlacement> placements = AdCheckManager.getInstance().getPlacements();
        if ((placements == null) || placements.isEmpty()) {
            // The activity exits before any page is built.
            Toast.makeText(UPInterstitialDebugActivity.this, "配置还没有加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //placement order
        ArrayList<String> order = new ArrayList<>();
        order.addAll(placements.keySet());
        // Sorts the keys in ascending lexicographic order, so the pages appear in a stable order.
        Collections.sort(order, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return compareNames(o1, o2);
            }

            public int compareNames(String s1, String s2) {
                return (s1.compareTo(s2) > 0) ? 1 : -1;
            }
        });

        updateTitle("插屏调试(可左右滑动)  " + DebugConfig.sdkVersion());

        //sdk used by inter
        ArrayList<String> interList = new ArrayList<>();
        // The platform name of every unit is collected across all placements, so a platform used
        // by several placements appears more than once. SdkDebugFragment only tests membership, so
        // the repeats do not matter.
        for(String key: order) {
            ArrayList<AdUnitInfo> units = placements.get(key).getUnits();
            if ((units == null) || units.isEmpty()) {
                continue;
            }

            for(AdUnitInfo unit: units) {
                interList.add(unit.platformName);
            }
        }
        pagerAdapter.addPage("SDK使用情况", SdkDebugFragment.newInstance("inter", interList));

        //placements
        for(String key: order) {
            ArrayList<AdUnitInfo> units = placements.get(key).getUnits();
            ArrayList<String> unitIds = new ArrayList<>();
            if ((units != null) && !units.isEmpty()) {
                for(AdUnitInfo unit: units) {
                    unitIds.add(unit.getAdUnitId());
                }
            }

            // drop the fixed 13-character key prefix
            key = key.substring(13);
            // The shortened key serves both as the page title and as the placement label inside
            // the fragment.
            pagerAdapter.addPage(key, PlayDebugFragment.newInstance(key, unitIds));
        }

        // The pager is notified once, after all pages have been added.
        pagerAdapter.notifyDataSetChanged();

        loadStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.removeOnWorkThread(refreshTask);
    }
}
