/*
 * Base for SDK entry classes: constants for the ad kinds, a per-placement enable switch stored in
 * PlayableAdManager, an OS check that needs Jelly Bean (API 16) or later, and the SDK version
 * taken from PathUtil.
 */
package com.beldedor.playablead.business;

import android.os.Build;

import com.beldedor.playablead.business.tracking.Logger;

public abstract class PlayableBaseSdk {

    public static final int REWARD_AD = 1;

    public static final int IL_AD = 2;

    public static final int RECOMMEND_RD = 3;

    public static final int RECOMMEND_IL = 4;

    protected void setEnv(String placementId, boolean isEnable) {
        PlayableAdManager.getInstance().setEnabled(placementId, isEnable);
    }

    protected boolean isSupport(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    protected void printUnSupportLog() {
        Logger.logFiltered("当前试玩SDK支持最低的OS版本为4.1!", true);
    }

    protected String getVersion() {
        return PathUtil.SDK_VERSION;
    }
}
