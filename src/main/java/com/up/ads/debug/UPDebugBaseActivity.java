/*
 * Base screen for the ad debug tools: it inflates a title, a status label and a ViewPager, starts
 * a background status request, and gives subclasses a pager adapter to fill with pages. Subclasses
 * call super.onCreate first, so that titleView and pagerAdapter exist, and then add pages and call
 * notifyDataSetChanged. The status request runs on the HTTP thread pool, and every view change it
 * causes is posted back through runOnUiThread.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.up.ads.UPAdsSdk;
import com.up.ads.tool.Helper;
import com.up.ads.tool.http.HttpUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UPDebugBaseActivity extends FragmentActivity {
    TextView titleView;
    TextView statusView;
    ViewPager viewPager;
    DebugPagerAdapter pagerAdapter;

    /**
     * Requests the app's status for this package name. The status label is hidden on an empty
     * response, a code other than 200, an unrecognised status value, or any exception, including a
     * JSON parse failure.
     */
    private void loadStatus() {
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                String url = "https://status.adsdk.example/app/status?package_name=" + getPackageName() + "&platform=android";
                String content = HttpUtils.get(url, null);
                try {
                    if (TextUtils.isEmpty(content)) {
                        setStatusVisibility(View.GONE);
                        return;
                    }

                    JSONObject info = new JSONObject(content);
                    // Each recognised status maps to a colour and a label: TEST to the not-ready
                    // colour, PENDING to the pending colour and APPROVED to the ready colour.
                    if (info.optInt("code") == 200) {
                        setStatusVisibility(View.VISIBLE);
                        JSONObject data = info.optJSONObject("data");
                        // If data is absent while code is 200, the null dereference here is caught
                        // by the catch block below, which hides the label.
                        String status = data.optString("status");
                        if (status.equals("TEST")) {
                            showStatus(DebugConfig.colorNotReady(), "测试");
                        } else if (status.equals("PENDING")) {
                            showStatus(DebugConfig.colorPending(), "审核");
                        } else if (status.equals("APPROVED")) {
                            showStatus(DebugConfig.colorReady(), "正式");
                        } else {
                            setStatusVisibility(View.GONE);
                        }
                    } else {
                        setStatusVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    setStatusVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Views may only be touched on the UI thread, so both helpers post their change instead of
     * applying it from the network thread.
     */
    private void setStatusVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setVisibility(visibility);
            }
        });
    }

    private void showStatus(final int color, final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status);
                statusView.setTextColor(color);
            }
        });
    }

    protected void updateTitle(String title) {
        // Appends a suffix telling whether the SDK was initialised with an Activity or with the
        // Application, as recorded in UPAdsSdk.sInitWithActivity.
        title += UPAdsSdk.sInitWithActivity ? "(Activity)" : "(Application)";
        titleView.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Helper.getResId(this, "layout", "ad_activity_debug"));
        titleView = findViewById(Helper.getResId(this, "id", "ad_debug_title"));
        statusView = findViewById(Helper.getResId(this, "id", "ad_debug_status"));
        viewPager = findViewById(Helper.getResId(this, "id", "ad_debug_viewpager"));

        // The status request is started before the pager is set up, but its result arrives later
        // through runOnUiThread, so this order does not affect the pager.
        loadStatus();

        // The adapter starts empty; subclasses add pages after super.onCreate returns.
        pagerAdapter = new DebugPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * pages and titles are parallel lists kept in step by addPage, so index i in one matches index
     * i in the other.
     */
    protected class DebugPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> pages = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        public DebugPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(String title, Fragment page) {
            pages.add(page);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
