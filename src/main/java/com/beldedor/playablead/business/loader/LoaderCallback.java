/*
 * Callbacks through which a resource download gets its ad model and reports the outcome.
 */
package com.beldedor.playablead.business.loader;

import com.up.ads.tool.down.ResQuest;

public interface LoaderCallback {
    Object getData();

    void onLoadFinished(Object data, ResQuest quest);

    void onLoadFinished(Object data);

    void onLoadFailed();
}
