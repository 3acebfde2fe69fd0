/*
 * Builds reporting-server URLs and posts encoded event batches to the events path.
 */
package com.up.ads.analysis.network.http;

import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.tool.http.HttpHelper;
import com.up.channel.ReportUrl;

import org.json.JSONObject;

public class HttpPoster {

    /**
     * 上报服务器上 path 的地址，带与 TrackingHelper 相同的参数
     */
    public static String getUrl(String path) {
        // For example, path checkin gives the base URL, then checkin?__pkg= and the package, then
        // &__sdk_ver= and the version; a missing map entry appears as the text null.
        return ReportUrl.getReportUrl() + path + "?__pkg=" + TrackingHelper.CONFIG_MAP.get("__pkg")
                + "&__sdk_ver=" + TrackingHelper.CONFIG_MAP.get("__sdk_ver");
    }

    /**
     * 发送一批记录；任何异常都视为失败，不会抛出
     */
    public static boolean post(String data) {
        try {
            String res = HttpHelper.post(getUrl("events"), UpDecode.encodeTextForString(data, null), null);
            // Success needs a non-empty reply whose JSON status is 200; malformed JSON is caught
            // and counts as a failure.
            return !TextUtils.isEmpty(res) && new JSONObject(res).optInt("status") == 200;
        } catch (Throwable e) {
            return false;
        }
    }
}
