/*
 * Shows an image banner from the first inner-platform unit whose image is already in the local
 * cache. The constructor looks up the placement on a worker thread. show() then builds the
 * ImageView on the main thread, sets bannerView and notifies the listener. Nothing is downloaded
 * here, so if no unit has a cached image, no view is made and no callback fires.
 */
package com.up.ads.wrapper.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.resource.ResourcePaths;
import com.up.ads.tool.Helper;

import java.io.File;

/**
 * 横幅广告：平台 inner 的自家横幅，图片由 ResourceDownloader 缓存
 */
public class UPBannerAd {
    private Context context;
    private String placeId;
    private UPBannerAdListener listener;
    private View bannerView;
    private boolean hidden;
    private boolean destroyed;

    public UPBannerAd(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
        Helper.runInWorkThreadPool(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    /**
     * Units are tried in placement order. Only inner-platform units with a non-empty image URL
     * count, and the first one whose cache file exists wins.
     */
    private void load() {
        AdPlacementGroup placement = AdCheckManager.getInstance().getPlacement(AdType.BANNER + "_" + placeId);
        if (placement == null) {
            return;
        }
        for (final AdUnitInfo unit : placement.getUnits()) {
            if (!AdPlatform.INNER.getPlatformName().equals(unit.platformName) || TextUtils.isEmpty(unit.imageUrl)) {
                continue;
            }
            File image = ResourcePaths.getCacheFile(unit.imageUrl);
            if (image.exists()) {
                show(unit, BitmapFactory.decodeFile(image.getAbsolutePath()));
                return;
            }
        }
    }

    /**
     * A listener set after this runnable has run misses onDisplayed, and getBannerView() returns
     * null until it runs. A pending run does nothing once destroy() has set the flag.
     */
    private void show(final AdUnitInfo unit, final Bitmap bitmap) {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                ImageView view = new ImageView(context);
                view.setImageBitmap(bitmap);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(unit.url)) {
                            // FLAG_ACTIVITY_NEW_TASK lets the view start an Activity from a
                            // context that is not an Activity. A unit with an empty URL still
                            // reports the click.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(unit.url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        if (listener != null) {
                            listener.onClicked();
                        }
                    }
                });
                bannerView = view;
                if (listener != null) {
                    listener.onDisplayed();
                }
            }
        });
    }

    public void setUpBannerAdListener(UPBannerAdListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return bannerView;
    }

    public boolean isBannerHidden() {
        return hidden;
    }

    /**
     * The flag is only stored and read back; nothing in this class hides the view.
     */
    public void setBannerHide(boolean hidden) {
        this.hidden = hidden;
    }

    public void destroy() {
        destroyed = true;
        if (bannerView != null) {
            bannerView.setOnClickListener(null);
        }
        bannerView = null;
        listener = null;
    }
}
