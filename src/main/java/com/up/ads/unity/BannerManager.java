/*
 * Places ad banners in two app-panel windows over a game activity, one at the top edge and one at
 * the bottom, and reports clicks, shows, hides and removals back to Unity as named messages.
 * showBanner(String,int) finds or creates one wrapper per place id in a shared map and creates the
 * frame for the requested slot. It then either inserts a view the wrapper already has, or waits
 * for the wrapper's onDisplayed event, which comes back in through innerCallback. Each frame's tag
 * holds the place id that owns the slot, and a view is inserted only when its id matches that tag.
 * Position fixes run after delays and are retried or replayed while focus or screen orientation is
 * not settled, and the hide flags let a focus change put a hidden state back.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.up.ads.debug.DebugLog;
import com.up.ads.debug.DebugMode;
import com.up.ads.tool.Helper;
import com.up.ads.wrapper.banner.UPBannerAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getInstance returns a lazily created shared instance. The constructor is also public, so an
 * instance built directly has its own frames, flags and wrapper map. Only isAppFocus is static, so
 * it is shared by every instance.
 */
public class BannerManager {
    /**
     * Slot codes passed as bannerType or topOrBottom. A value other than these two matches neither
     * branch in the methods below, so createFrameView builds no frame for it and no ad view is
     * ever inserted for it.
     */
    protected static final int Banner_Layout_Bottom = 1;
    protected static final int Banner_Layout_Top = 0;
    /**
     * Message names passed as the first argument of invokeUnitySendMessage. The place id, or an
     * empty string for hide messages, goes in the third argument.
     */
    protected static final String Function_Banner_DidClick = "banner_didclick";
    protected static final String Function_Banner_DidShow = "banner_didshow";
    private static final String Function_Banner_BOTTOMVIEW_HIDDEN = "banner_bottomview_hidden";
    private static final String Function_Banner_BOTTOMVIEW__WILL_HIDE = "banner_bottomview_will_hide";
    private static final String Function_Banner_DidRemove = "banner_didremove";
    private static final String Function_Banner_TOPVIEW_HIDDEN = "banner_topview_hidden";
    private static final String Function_Banner_TOPVIEW_WILL_HIDE = "banner_topview_will_hide";
    /**
     * Written only by onApplicationFocus. The delayed layout tasks check it and skip their work
     * while it is false, leaving the matching pending flag set so the pass can be replayed when
     * focus returns.
     */
    protected static boolean isAppFocus;
    private FrameLayout bottomFrameLayout;
    /**
     * Set by hideBanner and cleared by showBanner. While set, onBannerDisplayed refuses to put a
     * freshly loaded view into that slot, and onApplicationFocus hides the slot again after focus
     * comes back.
     */
    private boolean isHideBottomBanner;
    private boolean isHideTopBanner;
    /**
     * Pending-layout flags. Each is set when a delayed layout pass is scheduled and cleared when
     * the pass runs with focus. If focus is lost before the pass runs, the flag stays set and
     * onApplicationFocus schedules the pass again.
     */
    private boolean isUpdatingBottomBannerLayout;
    private boolean isUpdatingTopBannerLayout;
    /**
     * Holds the single queued retry of updateBottomViewLayout. Each new retry cancels this one
     * first, so at most one retry is waiting at any time.
     */
    private Runnable mDelayRunner;
    /**
     * Reset to 0 on focus loss and once the orientation check passes. Retries are posted while the
     * count is 0 through 30, so at most 31 retries run, 600 ms apart, which is about 18.6 seconds
     * before the manager stops trying.
     */
    private int mDelayRunnerCount;// 用以限制检测banner位置更新的次数
    /**
     * Held weakly so the manager does not keep the activity alive. Methods that need it return
     * early once it has been cleared.
     */
    private WeakReference<Activity> mGameActivity;
    /**
     * Stays 0 unless setTopBannerTopPadding accepts a value. A nonzero value makes
     * updateTopViewLayout set the top window's y offset to this many pixels.
     */
    private int mTopPadding;// TopBannerView的顶部padding
    /**
     * Maps place id to wrapper. It stays null until the first showBanner, so before that hasBanner
     * returns false and removeBanner reports failure.
     */
    private Map<String, BannerAdWrapper> mWrappers;
    private UnitySendMessageCallback polyProxyCallback;
    /**
     * Created on the UI thread by createFrameView. Its tag names the place id whose view the slot
     * may hold.
     */
    private FrameLayout topFrameLayout;
    /**
     * One callback instance shared by every wrapper this manager creates.
     */
    private BannerAdWrapper.BannerAdCallback innerCallback;
    private static BannerManager instance;

    /**
     * The method is synchronized so that two threads calling it for the first time cannot each
     * create an instance.
     */
    public static synchronized BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();
        }
        return instance;
    }

    public BannerManager() {
        // Wrappers reach the manager through this callback. It reads the manager's frames, flags
        // and map directly.
        innerCallback = new BannerAdWrapper.BannerAdCallback() {
            @Override
            public void onBannerClicked(BannerAdWrapper wrapper) {
                // If no Unity callback has been set, the click is dropped.
                if (polyProxyCallback != null) {
                    polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidClick,
                            "Banner Ad onBannerClick(), at:" + wrapper.placeId, wrapper.placeId);
                }

            }

            @Override
            public boolean hasBanner(String placeId) {
                // Returns true only while the place id is still in the map. onDisplayed checks
                // this first, so a wrapper that removeBanner has taken out never reaches
                // onBannerDisplayed.
                boolean exist = false;
                if ((mWrappers != null) && (placeId != null)) {
                    if (mWrappers.get(placeId) != null) {
                        exist = true;
                    }
                }

                PolyProxy.unityLogi("banner ====>", "exist cpPlaceId:" + placeId + ",exist: " + exist);
                return exist;
            }

            @Override
            public void onBannerDisplayed(final BannerAdWrapper wrapper) {


                // onDisplayed sets displayed just before calling here. The flag is cleared only
                // when one of the branches below hands the view to addAdView, and the DidShow
                // message at the end depends on that.
                if (wrapper.displayed) {
                    if ((wrapper.bannerType == BannerManager.Banner_Layout_Top) && (topFrameLayout != null)) {
                        // While the slot is hidden, displayed stays true, so a later showBanner
                        // call inserts this view without waiting for another load.
                        if (isHideTopBanner) {
                            PolyProxy.unityLogi("banner ====>", "top banner is hidden, don't to show it, cpid:" + wrapper.placeId);
                            return;
                        }

                        // A slot can be wanted by several place ids. A load result whose id
                        // differs from the slot's current owner is ignored, so it cannot replace
                        // the owner's view.
                        Object tagValue = topFrameLayout.getTag();
                        if ((tagValue != null) && (tagValue instanceof String)) {

                            if (!tagValue.equals(wrapper.placeId)) {
                                PolyProxy.unityLogi("banner ====>", "onBannerDisplayed don't addAdView tagid" + tagValue + " unequals  cpid:" + wrapper.placeId);

                                return;
                            }

                            // Cleared before the insert so that showBanner does not insert the
                            // same view a second time, and so that the DidShow message below is
                            // sent.
                            wrapper.displayed = false;

                            // 加入广告数据
                            addAdView(topFrameLayout, wrapper.getBannerView(), Banner_Layout_Top, wrapper.placeId);

                            // After the view is inserted, the window's width and offset are
                            // corrected once layout has run, following a 200 ms delay.
                            updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.LEFT);
                        } else {
                            PolyProxy.unityLogi("banner ====>", "onBannerDisplayed not exist tag value at cpid:" + wrapper.placeId);

                            return;
                        }

                    } else if ((wrapper.bannerType == BannerManager.Banner_Layout_Bottom) && (bottomFrameLayout != null)) {
                        if(isHideBottomBanner) {
                            PolyProxy.unityLogi("banner ====>", "bottom banner is hidden, don't to show it, cpid:" + wrapper.placeId);
                            return;
                        }

                            // This branch mirrors the top branch: the hide flag and the tag are
                            // checked before the view is inserted, and the window is then
                            // repositioned after 300 ms.
                            Object tagValue = bottomFrameLayout.getTag();

                            if ((tagValue != null) && (tagValue instanceof String)) {

                                if (tagValue.equals(wrapper.placeId)) {
                                    wrapper.displayed = false;

                                    // 加入广告数据
                                    addAdView(bottomFrameLayout, wrapper.getBannerView(), Banner_Layout_Bottom, wrapper.placeId);

                                    updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);


                                } else {
                                    PolyProxy.unityLogi("banner ====>", "onBannerDisplayed don't addAdView tagid" + tagValue + " unequals  cpid:" + wrapper.placeId);

                                    return;
                                }

                            } else {
                                PolyProxy.unityLogi("banner ====>", "onBannerDisplayed not exist tag value at cpid:" + wrapper.placeId);

                                return;
                            }


                    }

                    // 通知onBannerDisplayed()
                    if ((polyProxyCallback != null) && (!wrapper.displayed)) {
                        // Sent only when a branch above consumed the view. For example, a top
                        // wrapper that loads while no top frame exists keeps displayed set to true
                        // and sends nothing here, so showBanner inserts it later.
                        polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidShow,
                                "Banner Ad onBannerDisplayed(), at:" + wrapper.placeId, wrapper.placeId);
                    }
                }
            }
        };

    }

    /**
     * Replaces the frame's contents with adView, centred horizontally, and retags the frame with
     * placeId, all on the UI thread. It does nothing when the activity is gone or when the frame
     * or the view is null.
     */
    private void addAdView(final ViewGroup groupView, final View adView, final int type, final String placeId) {
        PolyProxy.unityLogi("banner ====>", "addAdView adView is null:" + (adView == null) + " at cpId:" + placeId);

        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }

        final Activity activity = mGameActivity.get();
        if ((groupView != null) && (adView != null) && (mGameActivity != null)) {

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    PolyProxy.unityLogi("banner ====>", "addAdView groupView removeAllViews, type:" + type);
                    try {
                        // The tag is set in the same step as the view change, so the slot's owner
                        // always matches what the slot shows.
                        groupView.setTag(placeId);

                        // Clearing first keeps at most one ad view per frame. It also detaches
                        // adView when it is already a child of this frame, because addView throws
                        // for a view that still has a parent.
                        groupView.removeAllViews();

                        PolyProxy.unityLogi("banner ====>", "addAdView groupView groupView");

                        // 加Banner Ad显示
                        if ((groupView.getVisibility() == View.INVISIBLE) || (groupView.getVisibility() == View.GONE)) {
                            groupView.setVisibility(View.VISIBLE);
                        }

                        groupView.addView(adView, params);

                        groupView.requestLayout();

                        groupView.postInvalidate();
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Adds the view as a separate window through the activity's WindowManager, which places the
     * panel on the activity window. WindowManager.addView can throw, and createFrameView catches
     * that.
     */
    private void addToWindow(View topView, int gravity) {
        if ((mGameActivity != null) && (mGameActivity.get() != null)) {
            WindowManager wmgr = (WindowManager) mGameActivity.get().getSystemService(Context.WINDOW_SERVICE);
            wmgr.addView(topView, createWindowParams(gravity));
        }
    }

    /**
     * Builds at most one frame per slot. The frame is attached as a window, tagged with placeId
     * and left GONE. If this is called on the UI thread, runOnUiThread runs the task immediately
     * and the frame exists on return. From another thread the task is queued, and showBanner may
     * still read null just afterwards.
     */
    private void createFrameView(final int type, final String placeId) {
        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }

        PolyProxy.unityLogi("banner ====>", "createFrameView  type:" + type);

        final Activity activity = mGameActivity.get();

        Runnable runner = null;

        // 创建广告显示的布局
        if (type == Banner_Layout_Top) {
            if (topFrameLayout != null) {
                return;
            }

            runner = new Runnable() {
                public void run() {
                    // Checked again on the UI thread because two calls can both pass the outer
                    // check before the first queued task has run.
                    if (topFrameLayout != null) {
                        return;
                    }
                    topFrameLayout = new FrameLayout(activity);
                    try {
                        addToWindow(topFrameLayout, Gravity.TOP | Gravity.LEFT);

                        topFrameLayout.setTag(placeId);

                    } catch (Throwable e) {
                        // The field is reset to null so that a later call tries to create the
                        // frame again.
                        topFrameLayout = null;

                        e.printStackTrace();
                    } finally {

                        // A new frame stays GONE until addAdView or showBannerView makes it
                        // visible.
                        if (topFrameLayout != null) {
                            topFrameLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };

        } else if (type == Banner_Layout_Bottom) {
            if (bottomFrameLayout != null) {
                return;
            }


            runner = new Runnable() {
                public void run() {
                    if (bottomFrameLayout != null) {
                        return;
                    }
                    bottomFrameLayout = new FrameLayout(activity);

                    try {
                        PolyProxy.unityLogi("banner ====>", "will addAdView bottomview ");

                        addToWindow(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);

                        bottomFrameLayout.setTag(placeId);

                        PolyProxy.unityLogi("banner ====>", "did addAdView bottomview ");


                    } catch (Throwable e) {
                        PolyProxy.unityLogi("banner ====>", "addAdView bottomview Throwable ：" + e);

                        // Same handling as the top frame: on failure the field is reset so a later
                        // call retries, and on success the frame is left GONE.
                        bottomFrameLayout = null;

                        e.printStackTrace();
                    } finally {

                        if(bottomFrameLayout != null) {
                            bottomFrameLayout.setVisibility(View.GONE);
                        }

                        PolyProxy.unityLogi("banner ====>", "did addAdView bottomFrameLayout: " + bottomFrameLayout);
                    }

                }
            };
        }

        if(runner != null) {
            activity.runOnUiThread(runner);
        }
    }

    /**
     * Builds a full-width, content-height, translucent panel. FLAG_NOT_TOUCH_MODAL passes touches
     * outside the panel to the game window, and FLAG_NOT_FOCUSABLE keeps focus and key input with
     * the game. The gravity decides which edge x and y are measured from, which is why
     * updateBottomViewLayout uses TOP|LEFT and gives y as a distance from the top.
     */
    private WindowManager.LayoutParams createWindowParams(int gravity) {
        WindowManager.LayoutParams wParams = new WindowManager.LayoutParams();
        wParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wParams.format = PixelFormat.TRANSLUCENT;
        wParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        wParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wParams.gravity = gravity;
        return wParams;
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a back key. Otherwise it reads a
     * framework dimension chosen by tablet check and orientation. On a phone in landscape it reads
     * the bar's width, because the bar sits at the side.
     */
    private int getNavBarHeight(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        int result = 0;
        if ((!hasMenuKey) && (!hasBackKey)) {
            Resources res = context.getResources();
            // This variable first holds the orientation and is then reused below for the resource
            // id.
            int resourceId = res.getConfiguration().orientation;
            String resName;
            if (isTablet(context)) {
                if (resourceId == Configuration.ORIENTATION_PORTRAIT) {
                    resName = "navigation_bar_height";
                } else {
                    resName = "navigation_bar_height_landscape";
                }
            } else if (resourceId == Configuration.ORIENTATION_PORTRAIT) {
                resName = "navigation_bar_height";
            } else {
                resName = "navigation_bar_width";
            }
            resourceId = res.getIdentifier(resName, "dimen", "android");
            // getIdentifier returns 0 when the name is not found, and in that case the result
            // stays 0.
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Returns the full display size including system bars. API 17 and above use getRealSize. APIs
     * 14 to 16 call the hidden raw getters by reflection, and any failure there leaves 0. Below
     * API 14 the size stays (0,0).
     */
    private Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = ((Integer) Display.class.getMethod("getRawWidth").invoke(display));
                size.y = ((Integer) Display.class.getMethod("getRawHeight").invoke(display));
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return size;
    }

    /**
     * Sets the hide flag first so that a view loading later is not shown. If the slot has a frame,
     * the work goes to hideBannerView when the frame is visible or the call is forced. If there is
     * no frame, Unity gets a WILL_HIDE message instead of a HIDDEN one.
     */
    private void hideBanner(int topOrBottom, final boolean force) {
        // 隐藏banner
        ViewGroup parentLayout = null;
        if (topOrBottom == Banner_Layout_Top) {
            isHideTopBanner = true;

            if(topFrameLayout != null) {
                parentLayout = topFrameLayout;
            }

        } else if (topOrBottom == Banner_Layout_Bottom) {
            isHideBottomBanner = true;
            if((bottomFrameLayout != null)) {
                parentLayout = bottomFrameLayout;
            }
        }

        if(parentLayout != null) {
            final ViewGroup tempParentView = parentLayout;
            PolyProxy.unityLogi("banner ====>", (topOrBottom == Banner_Layout_Top ? "hide top Banner" : "hide bottom Banner") + ", view is shown: " + (parentLayout.getVisibility() == View.VISIBLE) + ", force: " + force);
            // A non-forced hide of a frame that is already hidden sends nothing. The forced hide
            // from hideBanner(int) always reaches hideBannerView, so Unity still gets a HIDDEN
            // message in that case.
            if (parentLayout.getVisibility() == View.VISIBLE || force) {
                hideBannerView(tempParentView, force);
            }
        }else {
            if (topOrBottom == Banner_Layout_Bottom) {
                isHideBottomBanner = true;
                if (polyProxyCallback != null) {
                    polyProxyCallback.invokeUnitySendMessage(Function_Banner_BOTTOMVIEW__WILL_HIDE, "BottomBanner will be invisible", "");
                }
            } else if (topOrBottom == Banner_Layout_Top) {
                isHideTopBanner = true;
                if (polyProxyCallback != null) {
                    polyProxyCallback.invokeUnitySendMessage(Function_Banner_TOPVIEW_WILL_HIDE, "TopBanner will be invisible", "");
                }
            }

            PolyProxy.unityLogi("banner ====>", "hideBanner do nothing, maybe the parent view is null.");
        }

    }

    /**
     * Marks the owning wrapper hidden on the calling thread, then hides the frame on the UI thread
     * and tells Unity. Which message is sent depends on frame identity: any view that is not
     * topFrameLayout is reported as the bottom banner.
     */
    private void hideBannerView(final ViewGroup view, final boolean force) {

        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }

        // The tag is read now, so the debug log below names the owner as it was when the hide was
        // requested.
        final Object tagValue = view.getTag();
        if((tagValue != null) && (tagValue instanceof String)) {
            String cpid = (String)tagValue;
            BannerManager.BannerAdWrapper bannerAdWrapper = mWrappers.get(cpid);
            if(bannerAdWrapper != null) {
                if(!bannerAdWrapper.isBannerHidden()) {
                    bannerAdWrapper.setBannerHide(true);
                }
            }
        }

        final Activity activity = mGameActivity.get();
        if (view != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // 如果参数是true，表示强制执行（强制执行时，view可能已经隐藏，用此方法确保回调执行）
                    if ((view.getVisibility() == View.VISIBLE) || force) {
                        view.clearAnimation();
                        if (view.getChildCount() > 0) {
                            View child = view.getChildAt(0);
                            child.clearAnimation();
                        }

                        view.setVisibility(View.GONE);
                        PolyProxy.unityLogi("banner ====>", "hideBannerView() did set view GONE, force: " + force);


                        // 回调Unity
                        if (polyProxyCallback != null) {
                            if (view == topFrameLayout) {
                                polyProxyCallback.invokeUnitySendMessage(Function_Banner_TOPVIEW_HIDDEN, "TopBanner is invisible", "");
                                PolyProxy.unityLogi("banner ====>", "TopBanner is invisible:" + view.getVisibility());
                            } else {
                                polyProxyCallback.invokeUnitySendMessage(Function_Banner_BOTTOMVIEW_HIDDEN, "BottomBanner is invisible", "");
                                PolyProxy.unityLogi("banner ====>", "BottomBanner is invisible:" + view.getVisibility());
                            }

                        }

                        if(DebugMode.isEnabled()) {
                            int type = (view == topFrameLayout ? Banner_Layout_Top : Banner_Layout_Bottom);
                            String cpid = null;
                            if((tagValue != null) && (tagValue instanceof String)) {
                                cpid = (String)tagValue;
                            }

                            String topOrBottom = type == Banner_Layout_Top ? "hide top banner":"hide bottom banner";
                            DebugLog.logHide(cpid, null, topOrBottom);
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when FLAG_FULLSCREEN is set in the activity window's flags.
     */
    private boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * The masked size classes are ordered small, normal, large, xlarge, so both large and xlarge
     * count as tablet.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Clears the hide flag even when the slot has no frame, so a view loading later is accepted.
     * For example, showBanner(Top, false) on a visible frame only clears the flag. With force set
     * to true, it always calls showBannerView, which changes nothing if the frame is already
     * visible.
     */
    private void showBanner(int topOrBottom, final boolean force) {

        boolean isCall = false;
        ViewGroup parentLayout = null;
        if (topOrBottom == Banner_Layout_Top) {
            isHideTopBanner = false;

            if(topFrameLayout != null) {
                parentLayout = topFrameLayout;
            }

        } else if (topOrBottom == Banner_Layout_Bottom) {
            isHideBottomBanner = false;
            if((bottomFrameLayout != null)) {
                parentLayout = bottomFrameLayout;
            }
        }

        if(parentLayout != null) {
            PolyProxy.unityLogi("banner ====>", (topOrBottom == Banner_Layout_Top ? "show top Banner" : "show bottom Banner") + ", view is shown: " + (parentLayout.getVisibility() == View.VISIBLE) + ", force: " + force);
            if(parentLayout.getVisibility() == View.VISIBLE && !force) {
                isCall = false;
            } else {
                isCall = true;
            }
        }else {
            isCall = false;
        }

        if(isCall ) {
            showBannerView(parentLayout);
        } else if (parentLayout == null) {
            PolyProxy.unityLogi("banner ====>", "showBanner do nothing, maybe the parent view is null.");
        }
    }

    /**
     * Marks the owning wrapper as not hidden, then sets the frame VISIBLE on the UI thread. No
     * Unity message is sent here; DidShow comes only from onBannerDisplayed.
     */
    private void showBannerView(final ViewGroup view) {

        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }

        Object tagValue = view.getTag();
        if((tagValue != null) && (tagValue instanceof String)) {
            String cpid = (String)tagValue;
            BannerManager.BannerAdWrapper bannerAdWrapper = mWrappers.get(cpid);
            if(bannerAdWrapper != null) {
                if(bannerAdWrapper.isBannerHidden()) {
                    bannerAdWrapper.setBannerHide(false);
                }
            }
        }

        final Activity activity = mGameActivity.get();
        if (view != null && mGameActivity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if ((view.getVisibility() == View.INVISIBLE) || (view.getVisibility() == View.GONE)) {
                        view.setVisibility(View.VISIBLE);
                        PolyProxy.unityLogi("banner ====>", "showBannerView is call invisible:" + view.getVisibility());
                    }
                }
            });
        }

    }

    /**
     * Retries the bottom layout after 600 ms. Without focus it only records the pass as pending
     * and resets the counter, so that onApplicationFocus can restart the full retry cycle.
     */
    private void tryToDelayUpdateBottomViewLayout(final View view) {
        if (!isAppFocus) {
            isUpdatingBottomBannerLayout = true;
            mDelayRunnerCount = 0;
            return;
        }
        if (mDelayRunnerCount > 30) {
            return;
        }

        mDelayRunnerCount += 1;
        if (mDelayRunner != null) {
            Helper.removeOnMainThread(mDelayRunner);
            mDelayRunner = null;
        }

        mDelayRunner = new Runnable() {
            public void run() {
                try {
                    // Cleared first so that a retry scheduled from inside updateBottomViewLayout
                    // does not try to cancel this task, which is already running.
                    mDelayRunner = null;
                    updateBottomViewLayout(view);
                } catch (Throwable ignored) {
                }
            }
        };
        Helper.runOnMainThread(mDelayRunner, 600L);
    }

    /**
     * Places the bottom window by an explicit y measured from the top, and only once the real
     * screen shape matches BaseProxy.sActivityOrentation; a mismatch schedules a retry. For
     * example, a 1080x2340 portrait screen with a 150 px view gives y = 2190. A view that is 0 px
     * tall after both height checks returns without a retry.
     */
    private void updateBottomViewLayout(View view) {
        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }

        Activity gameActivity = mGameActivity.get();

        WindowManager windowManager = (WindowManager) gameActivity.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = getRealScreenSize(gameActivity);
        // Any orientation value other than portrait or landscape skips the shape check altogether.
        if (BaseProxy.sActivityOrentation == Configuration.ORIENTATION_PORTRAIT) {
            if ((screenSize.x > screenSize.y)) {
                tryToDelayUpdateBottomViewLayout(view);

                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, Screen is not portrait.");

                return;
            }
        } else if (BaseProxy.sActivityOrentation == Configuration.ORIENTATION_LANDSCAPE) {
            // 屏幕横屏方向

            if ((screenSize.x < screenSize.y)) {
                tryToDelayUpdateBottomViewLayout(view);

                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, Screen is not landscape.");

                return;
            }
        }

        // The counter is reset here so that a later mismatch gets the full number of retries
        // again.
        mDelayRunnerCount = 0;
        int navHt = getNavBarHeight(gameActivity);

        if (navHt >= 0) {
            WindowManager.LayoutParams params = createWindowParams(Gravity.TOP | Gravity.LEFT);
            // The height is 0 until the first layout pass, so the measured height is used as a
            // fallback.
            int ht = view.getHeight();
            ht = (ht == 0 ? view.getMeasuredHeight() : ht);
            if (ht != 0) {
                params.y = (screenSize.y - ht);

                // Clamped only when the view is wider than the screen. Otherwise the fresh params
                // keep the MATCH_PARENT width.
                if (view.getWidth() > screenSize.x) {
                    params.width = screenSize.x;
                }

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                try {
                    // Compares the target with the view's current top on screen, so an update is
                    // skipped when the window is already in place.
                    if (params.y != location[1]) {
                        // updateViewLayout throws when the view is not attached to this
                        // WindowManager, and the catch below handles that.
                        windowManager.updateViewLayout(view, params);
                        PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom ok");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom bottomFrameLayout: " + bottomFrameLayout);
                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, params.y:" + params.y);

                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, wd:" + screenSize.x + ",view wd: " + view.getWidth());
                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, measureht:" + view.getHeight());
                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, location[1]:" + location[1]);
            } else {
                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, params.y:" + params.y + ", view ht is 0");
                PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, wd:" + screenSize.x + ",view wd: " + view.getWidth());
                return;
            }
        }
        PolyProxy.unityLogi("banner ====>", "updateWindowViewToBottom, screenHt:" + screenSize.y + ", navht: " + navHt);


        // 用于调试
        if(DebugMode.isEnabled()) {
            String cpid = null;
            Object tagValue = view.getTag();
            if((tagValue != null) && (tagValue instanceof String)) {
                cpid = (String)tagValue;
            }

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            DebugLog.logLayout(cpid, null, "updateBottomViewLayout()," + "screenHeight: " + screenSize.y + ", top: " + location[1]);
        }

    }

    /**
     * Acts only when the view is wider than the screen or a top padding is set. It then sets the
     * width to the screen width and, when padding is set, the y offset to mTopPadding; for
     * example, 80 moves the window 80 px down. Otherwise the window keeps the params from
     * addToWindow.
     */
    private void updateTopViewLayout(View view) {
        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }
        Activity gameActivity = mGameActivity.get();

        WindowManager windowManager = (WindowManager) gameActivity.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = getRealScreenSize(gameActivity);
        // Despite its name, this flag means only that the padding is nonzero.
        boolean topPaddingChanged = mTopPadding != 0;
        PolyProxy.unityLogi("banner ====>", "updateTopViewLayout mTopPadding: " + mTopPadding + ", y: " + screenSize.y);

        if ((view.getWidth() > screenSize.x) || (topPaddingChanged)) {
            WindowManager.LayoutParams params = createWindowParams(Gravity.TOP | Gravity.LEFT);
            params.width = screenSize.x;

            if (topPaddingChanged) {
                params.y = mTopPadding;
            }

            try {
                windowManager.updateViewLayout(view, params);
                PolyProxy.unityLogi("banner ====>", "updateTopViewLayout ok, topPaddingChanged: " + topPaddingChanged);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if(DebugMode.isEnabled()) {
            String cpid = null;
            Object tagValue = view.getTag();
            if((tagValue != null) && (tagValue instanceof String)) {
                cpid = (String)tagValue;
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            DebugLog.logLayout(cpid, null, "updateTopViewLayout()," + "left: " + location[0] + ", top: " + location[1]);
        }

        PolyProxy.unityLogi("banner ====>", "updateTopViewLayout, screen:" + screenSize.x + ", view wd: " + view.getWidth());

    }

    /**
     * Schedules the bottom layout 300 ms later on the main thread. The pending flag is cleared
     * only when the task runs with focus, so a pass missed while unfocused is replayed by
     * onApplicationFocus.
     */
    private void updateWindowViewToBottom(final View view, int gravity) {

        isUpdatingBottomBannerLayout = true;
        Helper.runOnMainThread(new Runnable() {
            public void run() {
                try {
                    if (isAppFocus) {
                        isUpdatingBottomBannerLayout = false;
                        updateBottomViewLayout(view);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 300L);
    }

    /**
     * Posts through the view's own handler, 200 ms later, and uses the same pending-flag rule as
     * the bottom version.
     */
    private void updateWindowViewToTop(final View view, int gravity) {
        isUpdatingTopBannerLayout = true;
        view.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (isAppFocus) {
                        isUpdatingTopBannerLayout = false;
                        updateTopViewLayout(view);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 200L);
    }

    /**
     * This entry point always forces the hide, so Unity receives the HIDDEN message even when the
     * slot was already hidden.
     */
    protected void hideBanner(int topOrBottom) {
        PolyProxy.unityLogi("banner ====>", "call hideBanner(" + topOrBottom + ") ");
        hideBanner(topOrBottom, true);
    }

    /**
     * When focus returns, layout passes that were missed are replayed for slots that are not
     * hidden, and hidden slots are then hidden again. On Android 8 and above (API 26) a hidden
     * slot is shown and then hidden again 150 ms later, both without forcing.
     */
    protected void onApplicationFocus(boolean hasFocus) {
        // 当游戏重新回到前台时，Banner广告不应重新显示
        isAppFocus = hasFocus;
        PolyProxy.unityLogi("banner ====>",  "onApplicationFocus hasfocus: " + hasFocus + ",this is:" + this);

        if (isAppFocus) {
            if (isUpdatingBottomBannerLayout) {
                isUpdatingBottomBannerLayout = false;

                if ((bottomFrameLayout != null)&& (!isHideBottomBanner)) {
                    updateWindowViewToBottom(bottomFrameLayout, Gravity.LEFT | Gravity.BOTTOM);
                }
            }

            if (isUpdatingTopBannerLayout) {
                isUpdatingTopBannerLayout = false;

                if ((topFrameLayout != null) && (!isHideTopBanner)) {
                    updateWindowViewToTop(topFrameLayout, Gravity.LEFT | Gravity.BOTTOM);
                }
            }

            // The value -10000 is logged when the frame does not exist, so it cannot be mistaken
            // for a real visibility value.
            PolyProxy.unityLogi("banner ====>", "topFrameLayout    is hide:" + isHideTopBanner + ", visibility: " + (topFrameLayout == null?-10000 :topFrameLayout.getVisibility()) );
            PolyProxy.unityLogi("banner ====>", "bottomFrameLayout is hide:" + isHideBottomBanner + ", visibility: " + (bottomFrameLayout == null?-10000 :bottomFrameLayout.getVisibility()) );



            // showBanner clears isHideTopBanner and the delayed hideBanner sets it again, so the
            // slot ends up marked hidden.
            if(isHideTopBanner && topFrameLayout != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 安卓8及以上：先显示，稍后再隐藏
                    showBanner(Banner_Layout_Top, false);
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBanner(Banner_Layout_Top, false);
                        }
                    }, 150);
                } else {
                    hideBanner(Banner_Layout_Top, false);
                }
            }

            if(isHideBottomBanner && bottomFrameLayout != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 安卓8及以上：先显示，稍后再隐藏
                    showBanner(Banner_Layout_Bottom, false);
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBanner(Banner_Layout_Bottom, false);
                        }
                    }, 150);
                } else {
                    hideBanner(Banner_Layout_Bottom, false);
                }
            }

        }
    }

    /**
     * Empties and hides a frame on the UI thread. The frame stays attached as a window and keeps
     * its tag.
     */
    protected void removeAdViewFrom(final ViewGroup parentLayout) {
        if ((parentLayout == null) || (mGameActivity == null)) {
            return;
        }
        mGameActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    PolyProxy.unityLogi("banner ====>", "removeAdViewFrom getChildCount:" + parentLayout.getChildCount());
                    parentLayout.removeAllViews();

                    parentLayout.setVisibility(View.GONE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread: it takes the wrapper out of the map, destroys it, and clears the
     * frame only if that frame's tag still names this place id, so a slot that another id has
     * taken over keeps its ad. DidRemove is sent on both success and failure, and the text says
     * which.
     */
    protected void removeBanner(final String placeId) {
        PolyProxy.unityLogi("banner ====>", "will removeBanner cpPlaceId:" + placeId);
        if (mWrappers == null) {
            if (polyProxyCallback != null) {
                polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidRemove, "removeBanner() fail, at:" + placeId, placeId);
            }

            return;
        }

        Helper.runOnMainThread(new Runnable() {
            public void run() {
                BannerAdWrapper wrapper = null;
                // Synchronizing on the map makes the containsKey-then-remove pair atomic with the
                // lookup-and-put blocks in showBanner.
                synchronized (mWrappers) {
                    if (mWrappers.containsKey(placeId)) {
                        wrapper = mWrappers.remove(placeId);
                        if (wrapper != null) {
                            wrapper.destroy();
                        }
                        PolyProxy.unityLogi("banner ====>", "did removeBanner :" + (wrapper != null));
                    }

                }

                if (wrapper != null) {
                    // 只清空仍在显示该广告位的布局
                    if (wrapper.bannerType == Banner_Layout_Top && topFrameLayout != null && placeId.equals(topFrameLayout.getTag())) {
                        removeAdViewFrom(topFrameLayout);
                    } else if (wrapper.bannerType == Banner_Layout_Bottom && bottomFrameLayout != null && placeId.equals(bottomFrameLayout.getTag())) {
                        removeAdViewFrom(bottomFrameLayout);
                    }

                    if (polyProxyCallback != null) {
                        polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidRemove, "removeBanner() success, at:" + placeId, placeId);
                    }
                } else {
                    if (polyProxyCallback != null) {
                        polyProxyCallback.invokeUnitySendMessage(Function_Banner_DidRemove, "removeBanner() fail, at:" + placeId, placeId);
                    }

                    if(DebugMode.isEnabled()) {
                        DebugLog.logRemove(placeId, null, "removeBanner() fail, bannerWrapper is null.");
                    }

                    return;
                }


                if(DebugMode.isEnabled()) {
                    DebugLog.logRemove(placeId, null, "removeBanner() success");
                }

            }
        });
    }

    /**
     * Must be called before showBanner. Until then showBanner, addAdView, createFrameView,
     * hideBannerView, showBannerView and the layout methods return early.
     */
    protected void setGameActivity(Activity activity) {
        if (mGameActivity != null) {
            mGameActivity.clear();
        }
        mGameActivity = new WeakReference(activity);
    }

    /**
     * The callback may be null; every send in this class first checks for that.
     */
    protected void setPolyProxyCallback(UnitySendMessageCallback callback) {
        polyProxyCallback = callback;
    }

    /**
     * The padding is stored only when the build's device, brand and model all equal the three
     * strings checked here. The first branch is empty, so any mismatch leaves mTopPadding
     * unchanged. The log line runs whenever the requested value differs from the stored one.
     */
    protected void setTopBannerTopPadding(int padding) {
        if (mTopPadding != padding) {
            if ((!Build.DEVICE.equals("HWEML"))
                    || (!Build.BRAND.equals("HUAWEI"))
                    || (!Build.MODEL.equals("EML-AL00"))) {
            } else {
                mTopPadding = padding;
            }



            PolyProxy.unityLogi("banner ====>", "mTopPadding:" + mTopPadding);
        }
    }

    protected void showBanner(String cpPlaceId, int bannerType) {

        if ((mGameActivity == null) || (mGameActivity.get() == null)) {
            return;
        }

        if (mWrappers == null) {
            // The map is created on the first call with an initial capacity of 4.
            mWrappers = new ConcurrentHashMap(4);
        }


        // 查找wrapper
        BannerAdWrapper wrapper = null;
        synchronized (mWrappers) {
            if (mWrappers.containsKey(cpPlaceId)) {
                wrapper = mWrappers.get(cpPlaceId);
            }
        }

        // 创建wrapper
        if (wrapper == null) {
            PolyProxy.unityLogi("banner ====>", "create bannerWrapper cpPlaceId:" + cpPlaceId + ", type: " + bannerType);
            // The new wrapper registers itself as its own listener. Its onDisplayed later reaches
            // onBannerDisplayed through innerCallback, once the place id is in the map.
            wrapper = new BannerAdWrapper(mGameActivity.get(), cpPlaceId);
            wrapper.placeId = cpPlaceId;
            wrapper.bannerType = bannerType;
            wrapper.callback = this.innerCallback;
            synchronized (mWrappers) {
                mWrappers.put(cpPlaceId, wrapper);
            }
        } else {
            // 代表隐藏显示
            if(wrapper.isBannerHidden()) {
                wrapper.setBannerHide(false);
            }
            PolyProxy.unityLogi("banner ====>", "showBanner() at cpPlaceId:" + cpPlaceId + ", type: " + bannerType);
        }


        // When this call is made off the UI thread, the frame may not exist yet, and the tag read
        // below then stays null.
        createFrameView(bannerType, cpPlaceId);

        Object curCpId = null;
        if (bannerType == Banner_Layout_Top) {

            if (topFrameLayout != null) {
                curCpId = topFrameLayout.getTag();
            }

        } else {

            if (bottomFrameLayout != null) {
                curCpId = bottomFrameLayout.getTag();
            }

        }

        // If the slot belongs to another place id and this wrapper has no pending view, the slot
        // is retagged to this id so its next load passes the tag check. For example, with the
        // bottom slot tagged "A", showBanner("B", bottom) for a B that already loaded sets the tag
        // to "B", sets displayed to true and inserts B's view just below.
        if ((curCpId != null) && (curCpId instanceof String)) {
            String curCpid = (String) curCpId;
            if (!curCpid.equals(cpPlaceId) && !wrapper.displayed) {
                PolyProxy.unityLogi("banner ====>", "show bannerWrapper from cpid:" + curCpid + ", changed to : " + cpPlaceId);

                FrameLayout curFrameView = bannerType ==  BannerManager.Banner_Layout_Top ? topFrameLayout:bottomFrameLayout;
                curFrameView.setTag(cpPlaceId);
                wrapper.displayed = wrapper.getBannerView() != null;

            }
        }


        // The ready view is inserted now. Clearing displayed stops a later onBannerDisplayed from
        // inserting it again. The insert follows the wrapper's bannerType from when it was
        // created, not the bannerType argument.
        if (wrapper.displayed) {
            wrapper.displayed = false;
            if (wrapper.bannerType == Banner_Layout_Top) {
                isHideTopBanner = false;
                addAdView(topFrameLayout, wrapper.getBannerView(), Banner_Layout_Top, cpPlaceId);
                updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.LEFT);

            } else if (wrapper.bannerType == Banner_Layout_Bottom) {
                isHideBottomBanner = false;
                addAdView(bottomFrameLayout, wrapper.getBannerView(), Banner_Layout_Bottom, cpPlaceId);
                updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.LEFT);
            }
        } else {

            // A forced showBanner clears the hide flag, so onBannerDisplayed will accept the view,
            // and makes an existing frame visible. If there is no frame yet, it only logs.
            PolyProxy.unityLogi("banner ====>", "call showBanner at cpid:"+cpPlaceId + ", type : "+ bannerType);
            // 否则，加载回调返回后，再添加

            // 调用显示接口
            showBanner(bannerType, true);
        }


    }

    /**
     * A subclass of the ad SDK banner that listens to its own events and carries the place id,
     * slot code and displayed flag the manager relies on, passing clicks and shows to callback.
     */
    private static class BannerAdWrapper extends UPBannerAd implements UPBannerAdListener {
        BannerAdWrapper.BannerAdCallback callback;
        int bannerType;
        boolean displayed;
        String placeId;

        public BannerAdWrapper(Context context, String placeId) {
            super(context, placeId);
            setUpBannerAdListener(this);
        }

        @Override
        public void onClicked() {
            if (callback != null) {
                callback.onBannerClicked(this);
            }
        }

        @Override
        public void onDisplayed() {
            // Set before the callback runs so that onBannerDisplayed sees it. It stays true when
            // there is no callback or the place id has been removed, and a later showBanner for
            // the same id then inserts the view at once.
            displayed = true;


            if ((callback != null) && (callback.hasBanner(placeId))) {
                callback.onBannerDisplayed(this);
            }
        }

        /**
         * In the code here, innerCallback is the only implementation; hasBanner gates
         * onBannerDisplayed so that a removed place id is never inserted.
         */
        protected interface BannerAdCallback {
            boolean hasBanner(String placeId);

            void onBannerClicked(BannerAdWrapper wrapper);

            void onBannerDisplayed(BannerAdWrapper wrapper);
        }
    }
}
