// Stand-in for the recommended-ads API: ad lists (hutui_ads) and per-ad configs (video_ads) from stubs/data/playable/.
package com.up.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecommendApiServer implements HttpHandler {
    /** requests served, as PlayableApiServer records them */
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<>();

    public static void install() {
        RecommendApiServer server = new RecommendApiServer();
        LocalServers.register("api-global.example", server);
        LocalServers.register("api-cn.example", server);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> request = PlayableApiServer.record(ex, REQUESTS);
        if (request == null) {
            LocalServers.reply(ex, 400, "");
        } else if (request.get("path").equals("/hutui_ads")) {
            PlayableApiServer.answer(ex, "hutui_ads.json", request.get("__app_key"), "unknown app key");
        } else {
            PlayableApiServer.answer(ex, "recommend_ads.json", request.get("__ad_id"), "unknown ad");
        }
    }
}
