// Stand-in for the config server (config-global/config-cn.adsdk.example): each app's config and the files it lists, from stubs/data/config/.
package com.up.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer implements HttpHandler {
    /** requests served: "host", "path" and the query pairs */
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<>();

    public static void install() {
        ConfigServer server = new ConfigServer();
        LocalServers.register("config-global.adsdk.example", server);
        LocalServers.register("config-cn.adsdk.example", server);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", 3);
        Map<String, String> request = LocalServers.parseQuery(ex.getRequestURI().getRawQuery());
        request.put("host", parts[1]);
        request.put("path", "/" + parts[2]);
        REQUESTS.add(request);
        if (parts[2].startsWith("files/")) {
            LocalServers.sendFile(ex, "config/" + parts[2]);
        } else {
            LocalServers.sendFile(ex, "config/" + request.get("__pkg") + ".json");
        }
    }
}
