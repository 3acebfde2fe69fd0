// Stand-in for the report server (ReportUrl's two hosts): TrackingHelper events, analytics batches and check-ins.
package com.up.ads.stub;

import com.sm.up.decode.UpDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer implements HttpHandler {
    /** what was reported: "/" events (query and body pairs), "/events" records, "/checkin" requests */
    public static final List<Map<String, String>> EVENTS = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> RECORDS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> CHECKINS = new CopyOnWriteArrayList<>();
    private static volatile boolean available = true;

    public static void install() {
        ReportServer server = new ReportServer();
        LocalServers.register("report-ads-sdk.reporting.example", server);
        LocalServers.register("report-adsdk.reporting.example", server);
    }

    /** false: every path answers 503 with no body, as an overloaded server does */
    public static void setAvailable(boolean value) {
        available = value;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!available) {
            LocalServers.reply(ex, 503, "");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String text = UpDecode.decodeTextForString(LocalServers.readBody(ex), null);
        String answer = text == null ? null : path.endsWith("/events") ? events(text)
                : path.endsWith("/checkin") ? checkin(LocalServers.parseQuery(text)) : event(ex.getRequestURI().getRawQuery(), text);
        LocalServers.reply(ex, 200, answer == null ? "{\"status\":400}" : answer);
    }

    private static String event(String query, String text) {
        Map<String, String> event = LocalServers.parseQuery(query);
        event.putAll(LocalServers.parseQuery(text));
        EVENTS.add(event);
        return "{\"status\":200}";
    }

    private static String events(String text) {
        try {
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) {
                    RECORDS.add(new JSONObject(line));
                }
            }
            return "{\"status\":200}";
        } catch (Exception e) {
            return null;
        }
    }

    private static String checkin(Map<String, String> params) throws IOException {
        String appKey = params.get("appKey");
        if (appKey == null || appKey.isEmpty()) {
            return null;
        }
        CHECKINS.add(params);
        String userId = UUID.nameUUIDFromBytes((appKey + "|" + params.get("deviceId")).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        String config = new String(Files.readAllBytes(Paths.get("stubs/data/analytics_config.json")), StandardCharsets.UTF_8);
        return "{\"status\":200,\"user_id\":\"" + userId + "\",\"config\":" + config.trim() + "}";
    }
}
