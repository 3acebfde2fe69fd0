// Stand-in for the playable ads' resource host: the files of stubs/data/playable/res/.
package com.up.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayableResServer implements HttpHandler {
    /** requests served, as PlayableApiServer records them */
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<>();

    public static void install() {
        LocalServers.register("playable-res.example", new PlayableResServer());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        LocalServers.sendFile(ex, "playable/res" + PlayableApiServer.record(ex, REQUESTS).get("path"));
    }
}
