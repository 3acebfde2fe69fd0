package com.beldedor.playablead.business.tracking;

class EventNames {

    static String loadEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_LOAD";
            case 2:
                return "_NEW_PA_IL_LOAD";
            case 3:
                return "_NEW_PAHT_LOAD";
            case 4:
                return "_NEW_PAHT_IL_LOAD";
        }
        return "";
    }

    static String cfgDownloadOk() {
        return "_NEW_PA_CFG_DLDOK";
    }

    static String cfgDownloadNok() {
        return "_NEW_PA_CFG_DLDNOK";
    }

    static String pahtDownloadNok() {
        return "_NEW_PAHT_DLDNOK";
    }

    static String loadOkEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_LOADOK";
            case 2:
                return "_NEW_PA_IL_LOADOK";
            case 3:
                return "_NEW_PAHT_LOADOK";
            case 4:
                return "_NEW_PAHT_IL_LOADOK";
        }
        return "";
    }

    static String adListEvent() {
        return "_NEW_PAHT_AD_LIST";
    }

    static String showEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_SHOW";
            case 2:
                return "_NEW_PA_IL_SHOW";
            case 3:
                return "_NEW_PAHT_SHOW";
            case 4:
                return "_NEW_PAHT_IL_SHOW";
        }
        return "";
    }

    static String exceptionEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_EXCEPTION";
            case 2:
                return "_NEW_PA_IL_EXCEPTION";
        }
        return "";
    }

    static String closeEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_CLOSE";
            case 2:
                return "_NEW_PA_IL_CLOSE";
            case 3:
                return "_NEW_PAHT_CLOSE";
            case 4:
                return "_NEW_PAHT_IL_CLOSE";
        }
        return "";
    }

    static String showOkEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_SHOWOK";
            case 2:
                return "_NEW_PA_IL_SHOWOK";
            case 3:
                return "_NEW_PAHT_SHOWOK";
            case 4:
                return "_NEW_PAHT_IL_SHOWOK";
        }
        return "";
    }

    static String rewardOkEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_REWARDOK";
            case 3:
                return "_NEW_PAHT_REWARDOK";
        }
        return "";
    }

    static String rewardNokEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_REWARDNOK";
            case 3:
                return "_NEW_PAHT_REWARDNOK";
        }
        return "";
    }

    static String clickEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_CLICK";
            case 2:
                return "_NEW_PA_IL_CLICK";
            case 3:
                return "_NEW_PAHT_CLICK";
            case 4:
                return "_NEW_PAHT_IL_CLICK";
        }
        return "";
    }

    static String baClickEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_BA_CLICK";
            case 2:
                return "_NEW_PA_IL_BA_CLICK";
            case 3:
                return "_NEW_PAHT_BA_CLICK";
            case 4:
                return "_NEW_PAHT_IL_BA_CLICK";
        }
        return "";
    }

    static String lastClickEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_LAST_CLICK";
            case 2:
                return "_NEW_PA_IL_LAST_CLICK";
            case 3:
                return "_NEW_PAHT_LAST_CLICK";
            case 4:
                return "_NEW_PAHT_IL_LAST_CLICK";
        }
        return "";
    }

    static String replayEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_REPLAY";
            case 2:
                return "_NEW_PA_IL_REPLAY";
            case 3:
                return "_NEW_PAHT_REPLAY";
            case 4:
                return "_NEW_PAHT_IL_REPLAY";
        }
        return "";
    }

    static String paClickEvent(int adSource) {
        switch (adSource) {
            case 1:
            case 2:
                return "_PA_CLICK";
            case 3:
            case 4:
                return "_PAHT_CLICK";
        }
        return "";
    }

    static String paShowEvent(int adSource) {
        switch (adSource) {
            case 1:
            case 2:
                return "_PA_SHOW";
            case 3:
            case 4:
                return "_PAHT_SHOW";
        }
        return "";
    }

    static String actionEvent(int adSource) {
        switch (adSource) {
            case 1:
                return "_NEW_PA_ACTION";
            case 2:
                return "_NEW_PA_IL_ACTION";
            case 3:
                return "_NEW_PAHT_ACTION";
            case 4:
                return "_NEW_PAHT_IL_ACTION";
        }
        return "";
    }
}
