/*
 * Fetches the Play install referrer once and stores it in preferences under "receive_reffer"; once
 * a non-empty value is stored, later start calls return at once. Every error is swallowed, so
 * start never throws to its caller.
 */
package com.up.ads.analysis.tracking.core;

import android.content.Context;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.up.ads.analysis.session.AnalysisController;
import com.up.ads.analysis.util.prefs.PrefsHelper;

/**
 * 从 Google Play 读取一次安装来源
 */
public class ReferrerTask {

    public static void start() {
        try {
            Context context = AnalysisController.getInstance().getContext();
            // Also returns early when AnalysisController has no context yet.
            if (context == null || !TextUtils.isEmpty(PrefsHelper.getString("receive_reffer"))) {
                return;
            }
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int code) {
                    try {
                        // A non-OK response or an empty referrer stores nothing, so the next start
                        // connects again.
                        if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                            String referrer = client.getInstallReferrer().getInstallReferrer();
                            if (!TextUtils.isEmpty(referrer)) {
                                PrefsHelper.storeString("receive_reffer", referrer);
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        // The connection is ended after every setup result, including after an
                        // exception.
                        client.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
