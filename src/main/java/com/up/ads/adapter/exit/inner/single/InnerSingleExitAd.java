/*
 * Shows an in-house exit prompt as an AlertDialog with Exit, Cancel and More buttons, and forwards
 * each choice to an InnerExitAdListener. load marks the ad ready only when a name is set, and show
 * uses up that ready state and builds the dialog on the main thread. More opens the URL configured
 * for this platform in the exit placement. setListener and setName must be called before load,
 * because load and every dialog callback call the listener without a null check.
 */
package com.up.ads.adapter.exit.inner.single;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.adapter.exit.inner.InnerExitAdListener;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.tool.Helper;

/*
 * 内部单个退出广告：游戏界面上的退出对话框
 */
public class InnerSingleExitAd {
    private Context context;
    private InnerExitAdListener listener;
    /**
     * When true, show reloads right after the dialog appears, so the next show works without
     * another load call.
     */
    private boolean autoLoad;
    private boolean loaded;
    private String name;
    private String description;

    public InnerSingleExitAd(Context context) {
        this.context = context;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setListener(InnerExitAdListener listener) {
        this.listener = listener;
    }

    protected String getPlatformName() {
        return AdPlatform.EXIT_INNER_SINGLE.getPlatformName();
    }

    /**
     * Readiness depends only on name: null or empty gives onLoadFailed(1) and anything else gives
     * onLoaded; description may be null.
     */
    public void load() {
        loaded = !TextUtils.isEmpty(name);
        if (loaded) {
            listener.onLoaded();
        } else {
            listener.onLoadFailed(1);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    // 退出广告位里本平台单元的“更多”链接
    private String moreUrl() {
        // The key is the enum name plus a suffix, here EXIT_exit_ad, because the enum value is
        // joined to the string by its default name.
        AdPlacementGroup placement = AdCheckManager.getInstance().getPlacement(AdType.EXIT + "_exit_ad");
        if (placement != null) {
            for (AdUnitInfo unit : placement.getUnits()) {
                // The first unit whose platformName equals this instance's platform name wins; the
                // result is null when the placement is missing or no unit matches.
                if (getPlatformName().equals(unit.platformName)) {
                    return unit.url;
                }
            }
        }
        return null;
    }

    public void show(String requestId) {
        if (!loaded) {
            return;
        }
        // Cleared before posting to the main thread, so a second show call in the meantime returns
        // early instead of opening a second dialog.
        loaded = false;
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(name).setMessage(description)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                listener.onExitConfirmed();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                listener.onExitCancelled();
                            }
                        })
                        .setNeutralButton("More", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                listener.onMoreClicked();
                                String url = moreUrl();
                                // A null or empty link only reports the click; any other link is
                                // opened with ACTION_VIEW through the stored context.
                                if (!TextUtils.isEmpty(url)) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                // Runs on any dismissal, including the one that follows a button
                                // press, so onAdClosed comes after onExitConfirmed,
                                // onExitCancelled or onMoreClicked.
                                listener.onAdClosed();
                            }
                        })
                        .create();
                dialog.show();
                // Sent on the main thread, after the dialog's show call has returned.
                listener.onAdShown();
                if (autoLoad) {
                    // The reload runs synchronously on the main thread, so onLoaded or
                    // onLoadFailed arrives right after onAdShown.
                    load();
                }
            }
        });
    }
}
