// Stand-in for the A/B test configuration service (abtest.adsdk.example): one JSON configuration per package.
package com.up.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;

public class AbTestServer implements HttpHandler {
    public static void install() {
        LocalServers.register("abtest.adsdk.example", new AbTestServer());
    }

    /** GET /abt?package=P&..: entry P of abtest.json, 404 when unknown */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String pkg = LocalServers.parseQuery(ex.getRequestURI().getRawQuery()).get("package");
        JSONObject config = StatusServer.readEntries("abtest.json").optJSONObject(pkg == null ? "" : pkg);
        if (config == null) {
            LocalServers.reply(ex, 404, "unknown package: " + pkg);
            return;
        }
        LocalServers.reply(ex, 200, config.toString());
    }
}
