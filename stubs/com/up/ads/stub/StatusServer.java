// Stand-in for the app status service (status.adsdk.example) that the debug screens ask for the app's review state.
package com.up.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StatusServer implements HttpHandler {

    public static void install() {
        LocalServers.register("status.adsdk.example", new StatusServer());
    }

    /** GET /app/status?package_name=P&platform=android: entry P of status.json, 404 when unknown */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String pkg = LocalServers.parseQuery(ex.getRequestURI().getRawQuery()).get("package_name");
        String status = readEntries("status.json").optString(pkg == null ? "" : pkg, null);
        if (!ex.getRequestURI().getPath().endsWith("/app/status") || status == null) {
            LocalServers.reply(ex, 404, "unknown app: " + pkg);
            return;
        }
        LocalServers.reply(ex, 200, "{\"code\":200,\"data\":{\"status\":" + JSONObject.quote(status) + "}}");
    }

    static JSONObject readEntries(String file) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/" + file)), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
