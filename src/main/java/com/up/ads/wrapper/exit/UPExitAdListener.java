/*
 * Callbacks through which an exit ad reports display, clicks, exit and cancel.
 */
package com.up.ads.wrapper.exit;

public interface UPExitAdListener {
    void onClicked();

    void onDisplayed();

    void onClickedMore();

    void onExit();

    void onCancel();
}
