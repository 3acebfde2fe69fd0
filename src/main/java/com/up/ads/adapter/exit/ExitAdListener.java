/*
 * Callbacks for an exit ad's display lifecycle and for the user's choices in the exit dialog.
 */
package com.up.ads.adapter.exit;

/*
 * 退出广告事件
 */
public interface ExitAdListener {
    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onExitConfirmed();

    void onExitCancelled();

    void onMoreClicked();
}
