// Stand-in for the SDK's servers (every *.example host): one local HTTP server on 127.0.0.1 with a handler per host.
package com.up.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServers {
    // JVM-wide (Robolectric loads this class again per sandbox): the port and the host -> handler map
    private static final String PORT_KEY = "up.ads.stub.port";
    private static final String HANDLERS_KEY = "up.ads.stub.handlers";
    private static final String DATA_DIR = "stubs/data/";

    public static synchronized int install() {
        Properties props = System.getProperties();
        synchronized (props) {
            Object port = props.get(PORT_KEY);
            if (port != null) {
                return (Integer) port;
            }
            try {
                final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        try {
                            String host = ex.getRequestURI().getPath().split("/")[1];
                            HttpHandler handler = handlers.get(host);
                            if (handler != null) {
                                handler.handle(ex);
                            } else {
                                sendFile(ex, ex.getRequestURI().getPath().substring(1));
                            }
                        } catch (RuntimeException e) {
                            reply(ex, 500, String.valueOf(e));
                        } finally {
                            ex.close();
                        }
                    }
                });
                server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                server.start();
                final int localPort = server.getAddress().getPort();
                // contexts made before the factory is set keep the JDK's own handlers
                final URL httpBase = new URL("http://127.0.0.1:" + localPort + "/");
                final URL httpsBase = new URL("https://127.0.0.1/");
                URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null
                        : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return openConnection(u, null);
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                        URL target = u.getHost().endsWith(".example")
                                ? new URL(httpBase, "http://127.0.0.1:" + localPort + "/" + u.getHost() + u.getFile())
                                : new URL("https".equals(u.getProtocol()) ? httpsBase : httpBase, u.toExternalForm());
                        return proxy == null ? target.openConnection() : target.openConnection(proxy);
                    }
                });
                props.put(HANDLERS_KEY, handlers);
                props.put(PORT_KEY, localPort);
                return localPort;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void register(String host, HttpHandler handler) {
        install();
        ((Map<String, HttpHandler>) System.getProperties().get(HANDLERS_KEY)).put(host, handler);
    }

    public static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        try {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendFile(HttpExchange ex, String dataPath) throws IOException {
        File file = new File(DATA_DIR + dataPath);
        if (!file.isFile()) {
            reply(ex, 404, "not found: " + dataPath);
            return;
        }
        send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
