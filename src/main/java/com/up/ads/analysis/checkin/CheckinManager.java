/*
 * Checks in with the reporting server on a background HTTP pool to obtain a user id and an event
 * config. init starts a check-in when there is no user id, no earlier check-in time, or the
 * controller asks for one, and it skips while a request is already in flight. The request sends
 * app key, channel, device, customer and user ids as an encoded form body. A status 200 reply
 * stores the returned user id, the config and the check-in time.
 */
package com.up.ads.analysis.checkin;

import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.analysis.network.http.HttpPoster;
import com.up.ads.analysis.session.AnalysisController;
import com.up.ads.analysis.session.SessionState;
import com.up.ads.tool.Helper;
import com.up.ads.tool.http.HttpHelper;
import com.up.ads.tool.http.UrlQuery;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 向上报服务器签到：取得 userId 与事件开关配置。没有 userId 时不发送任何数据
 */
public class CheckinManager {
    /**
     * Set before the task is queued and cleared in finally, so a failed check-in never leaves it
     * stuck at true.
     */
    private volatile boolean inFlight;

    public void refresh() {
        this.inFlight = true;
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    checkin();
                } catch (Throwable ignored) {
                } finally {
                    CheckinManager.this.inFlight = false;
                }
            }
        });
    }

    public void init() {
        if (this.inFlight) {
            return;
        }
        AnalysisController controller = AnalysisController.getInstance();
        SessionState state = controller.getState();
        if (TextUtils.isEmpty(state.userId) || state.lastCheckinTime == 0 || controller.needsCheckin()) {
            refresh();
        }
    }

    private void checkin() throws Exception {
        AnalysisController controller = AnalysisController.getInstance();
        SessionState state = controller.getState();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appKey", state.appKey);
        params.put("channel", state.channel);
        params.put("deviceId", String.valueOf(state.deviceId));
        params.put("customerId", state.customerId);
        params.put("userId", state.userId);
        // The LinkedHashMap keeps parameter order in the query string; deviceId is converted to
        // text first.
        String body = UpDecode.encodeTextForString(new UrlQuery().addParams(params).toString(), null);
        String res = HttpHelper.post(HttpPoster.getUrl("checkin"), body, null);
        // An empty reply, a non-200 status or bad JSON leaves state unchanged; JSON exceptions
        // reach refresh, which swallows them.
        if (TextUtils.isEmpty(res)) {
            return;
        }
        JSONObject json = new JSONObject(res);
        if (json.optInt("status") != 200) {
            return;
        }
        // optString returns an empty string when user_id is missing, and that value is what gets
        // stored.
        controller.setUserId(json.optString("user_id"));
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            controller.saveConfig(config.toString());
        }
        // The check-in time updates only on a 200 reply, even when config is absent.
        controller.updateCheckinTime();
    }
}
