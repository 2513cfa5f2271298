// Stand-in for the deep-link verify server (https://dl.verify-service.example/verifydeeplink.php),
// plain HTTP on localhost. GET ?appname=&packagename=&device=&version= answers {"state":1,"channel":..}
// when a deep-link click for that app and package was recorded, else {"state":0}; 503 while unavailable.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class DeepLinkVerifyServer {
    public static final String HOST = "dl.verify-service.example";
    /** Query strings of the requests received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile boolean available = true;
    private final Map<String, String> clicks = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DeepLinkVerifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/verifydeeplink.php", this::verify);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A user followed a deep link of this channel before installing the app. */
    public void click(String appName, String packageName, String channel) {
        clicks.put(appName + "/" + packageName, channel);
    }

    private void verify(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> q = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String channel = clicks.get(q.get("appname") + "/" + q.get("packagename"));
        byte[] body = new byte[0];
        int code = 503;
        if (available) {
            code = 200;
            try {
                JSONObject answer = new JSONObject().put("state", channel == null ? 0 : 1);
                body = (channel == null ? answer : answer.put("channel", channel)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                code = 500;
            }
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
