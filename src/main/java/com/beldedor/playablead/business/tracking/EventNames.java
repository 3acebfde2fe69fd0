/*
 * Maps an ad-source int from PlayableBaseSdk to the event key string that EventTracker uses both
 * as the tracking key and as the __act value. Each per-source method is a switch over the four
 * source constants and falls back to the empty string for any source it does not list. The config,
 * download and ad-list names take no source and never vary. No state is kept, so the methods can
 * be called in any order from any thread.
 */
package com.beldedor.playablead.business.tracking;

import com.beldedor.playablead.business.PlayableBaseSdk;

class EventNames {

    /**
     * REWARD_AD and IL_AD map to the _NEW_PA names and RECOMMEND_RD and RECOMMEND_IL to the
     * _NEW_PAHT names, with _IL added for the IL variants. The same four-way pattern repeats in
     * the show, close, click and action methods. Because case labels must be compile-time
     * constants, the PlayableBaseSdk fields must stay constant ints with distinct values, or this
     * switch stops compiling.
     */
    static String loadEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_LOAD";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_LOAD";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_LOAD";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_LOAD";
        }
        // An unlisted source reaches this default, and EventTracker then sends the empty string as
        // its key.
        return "";
    }

    /**
     * Fixed name with no source parameter: config outcomes are reported the same way whichever ad
     * source triggered the load.
     */
    static String cfgDownloadOk() {
        return "_NEW_PA_CFG_DLDOK";
    }

    static String cfgDownloadNok() {
        return "_NEW_PA_CFG_DLDNOK";
    }

    /**
     * Only a PAHT variant exists for a download failure, so no source is needed.
     */
    static String pahtDownloadNok() {
        return "_NEW_PAHT_DLDNOK";
    }

    static String loadOkEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_LOADOK";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_LOADOK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_LOADOK";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_LOADOK";
        }
        return "";
    }

    static String adListEvent() {
        return "_NEW_PAHT_AD_LIST";
    }

    static String showEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_SHOW";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_SHOW";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_SHOW";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_SHOW";
        }
        return "";
    }

    /**
     * Only the two non-recommend sources are listed, so RECOMMEND_RD and RECOMMEND_IL get the
     * empty string here.
     */
    static String exceptionEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_EXCEPTION";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_EXCEPTION";
        }
        return "";
    }

    static String closeEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_CLOSE";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_CLOSE";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_CLOSE";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_CLOSE";
        }
        return "";
    }

    static String showOkEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_SHOWOK";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_SHOWOK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_SHOWOK";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_SHOWOK";
        }
        return "";
    }

    /**
     * Only REWARD_AD and RECOMMEND_RD have reward names, so IL_AD and RECOMMEND_IL return the
     * empty string. rewardNokEvent below follows the same split.
     */
    static String rewardOkEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_REWARDOK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_REWARDOK";
        }
        return "";
    }

    static String rewardNokEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_REWARDNOK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_REWARDNOK";
        }
        return "";
    }

    static String clickEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_CLICK";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_CLICK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_CLICK";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_CLICK";
        }
        return "";
    }

    static String baClickEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_BA_CLICK";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_BA_CLICK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_BA_CLICK";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_BA_CLICK";
        }
        return "";
    }

    static String lastClickEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_LAST_CLICK";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_LAST_CLICK";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_LAST_CLICK";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_LAST_CLICK";
        }
        return "";
    }

    static String replayEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_REPLAY";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_REPLAY";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_REPLAY";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_REPLAY";
        }
        return "";
    }

    /**
     * Cases fall through in pairs: REWARD_AD and IL_AD share _PA_CLICK, and the two recommend
     * sources share _PAHT_CLICK. The key alone therefore cannot tell the pair members apart;
     * EventTracker adds __ad_type for that. These names have no _NEW_ prefix.
     */
    static String paClickEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
            case PlayableBaseSdk.IL_AD:
                return "_PA_CLICK";
            case PlayableBaseSdk.RECOMMEND_RD:
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_PAHT_CLICK";
        }
        return "";
    }

    /**
     * Uses the same pairing as paClickEvent: two keys for four sources.
     */
    static String paShowEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
            case PlayableBaseSdk.IL_AD:
                return "_PA_SHOW";
            case PlayableBaseSdk.RECOMMEND_RD:
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_PAHT_SHOW";
        }
        return "";
    }

    /**
     * Covers all four sources, like loadEvent, for the action events sent by trackAction.
     */
    static String actionEvent(int adSource) {
        switch (adSource) {
            case PlayableBaseSdk.REWARD_AD:
                return "_NEW_PA_ACTION";
            case PlayableBaseSdk.IL_AD:
                return "_NEW_PA_IL_ACTION";
            case PlayableBaseSdk.RECOMMEND_RD:
                return "_NEW_PAHT_ACTION";
            case PlayableBaseSdk.RECOMMEND_IL:
                return "_NEW_PAHT_IL_ACTION";
        }
        return "";
    }
}
