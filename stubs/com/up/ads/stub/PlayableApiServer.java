// Stand-in for the playable-ad API (video_ads): each app key's ad config from stubs/data/playable/video_ads.json.
package com.up.ads.stub;

import com.sm.up.decode.UpDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayableApiServer implements HttpHandler {
    /** requests served: "method", "host", "path", the query pairs and the decoded body pairs */
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<>();

    public static void install() {
        PlayableApiServer server = new PlayableApiServer();
        LocalServers.register("playable-api.primary.example", server);
        LocalServers.register("playable-api.secondary.example", server);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> request = record(ex, REQUESTS);
        if (request == null) {
            LocalServers.reply(ex, 400, "");
        } else {
            answer(ex, "video_ads.json", request.get("__app_key"), "unknown app key");
        }
    }

    /** records the request; null (recorded without body pairs) when a POST body does not decode */
    static Map<String, String> record(HttpExchange ex, List<Map<String, String>> requests) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", 3);
        Map<String, String> request = new LinkedHashMap<>();
        request.put("method", ex.getRequestMethod());
        request.put("host", parts[1]);
        request.put("path", "/" + parts[2]);
        request.putAll(LocalServers.parseQuery(ex.getRequestURI().getRawQuery()));
        String body = "POST".equals(ex.getRequestMethod()) ? UpDecode.decodeTextForString(LocalServers.readBody(ex), null) : "";
        request.putAll(LocalServers.parseQuery(body));
        requests.add(request);
        return body == null ? null : request;
    }

    /** the entry of a data file under key, or a 404 answer, encoded */
    static void answer(HttpExchange ex, String dataFile, String key, String unknown) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/playable/" + dataFile)), StandardCharsets.UTF_8);
        try {
            JSONObject entry = key == null ? null : new JSONObject(data).optJSONObject(key);
            String json = entry != null ? entry.toString() : "{\"code\":404,\"msg\":\"" + unknown + "\"}";
            LocalServers.reply(ex, 200, UpDecode.encodeTextForString(json, null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
