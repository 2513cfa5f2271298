// Stands in for the chat service's HTTP side (https on localhost): the CDN (a folder <appId>/<lan>/
// of FAQ, oper and AIML files, plus the uploaded pictures), GetFaqFileNames, the picture upload
// (answers the url it stores the picture under), the FAQ page, and any other POST such as the VIP
// and report endpoints, each request recorded for the tests.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHttpServer {
    /** One request as received: path, form/query/multipart fields, raw body. */
    public record Request(String path, Map<String, String> form, byte[] body) {}

    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** How long each answer takes, set by a test to play a slow network. */
    public volatile long delayMillis;
    private final Path cdn, uploads;
    private final HttpsServer server;

    private ChatHttpServer(Path cdn) throws Exception {
        this.cdn = cdn.toAbsolutePath().normalize();
        uploads = Files.createTempDirectory("chat-uploads");
        LocalTls.trust();
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.server()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private static ChatHttpServer shared;

    /** One server on the shipped data set for the whole test JVM, started on first use. */
    public static synchronized ChatHttpServer shared() throws Exception {
        return shared != null ? shared : (shared = start());
    }

    /** Serves the shipped data set stubs/server/cdn (app id "chatdemo", languages en and fr). */
    public static ChatHttpServer start() throws Exception {
        return start(Paths.get("stubs/server/cdn"));
    }

    public static ChatHttpServer start(Path cdn) throws Exception {
        return new ChatHttpServer(cdn);
    }

    /** "localhost:port", what MqttManager.setUserToken takes. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "https://" + host() + path;
    }

    /** The first request whose path contains pathPart (ignoring case), waiting up to ms for it. */
    public Request await(String pathPart, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20)) {
            for (Request r : received) if (r.path.toLowerCase().contains(pathPart.toLowerCase())) return r;
            if (System.currentTimeMillis() > end) return null;
        }
    }

    /** How many requests have a path containing pathPart (e.g. a CDN file fetched twice). */
    public long count(String pathPart) {
        return received.stream().filter(r -> r.path.contains(pathPart)).count();
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> form = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), form);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] file = null;
        if (type != null && type.startsWith("multipart/form-data")) file = multipart(type, body, form);
        else if (type == null || type.contains("x-www-form-urlencoded")) parseQuery(new String(body, StandardCharsets.UTF_8), form);
        else file = body;
        received.add(new Request(path, form, body));
        Thread.sleep(delayMillis);
        if (path.startsWith("/cdn/")) {
            Path f = (path.startsWith("/cdn/upload/") ? uploads.resolve(path.substring(12)) : cdn.resolve(path.substring(5))).normalize();
            boolean ok = (f.startsWith(cdn) || f.startsWith(uploads)) && Files.isRegularFile(f);
            reply(ex, ok ? 200 : 404, type(f.toString()), ok ? Files.readAllBytes(f) : new byte[0]);
        } else if (path.endsWith("/GetFaqFileNames")) {
            reply(ex, 200, "application/json", fileNames(form.get("appId"), form.get("lan")).getBytes(StandardCharsets.UTF_8));
        } else if (path.toLowerCase().contains("upload") && file != null) {
            String name = received.size() + "_" + form.getOrDefault("fileName", "picture.png").replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(uploads.resolve(name), file);
            json(ex, Map.of("url", url("/cdn/upload/" + name)));
        } else if (path.endsWith("show.aspx")) {
            reply(ex, 200, "text/html", faqPage(form).getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, Map.of("code", 0));
        }
    }

    /** The data folder for an app id and language (or its base language), null when there is none. */
    private Path dataDir(String appId, String lan) {
        if (appId == null || lan == null) return null;
        for (String l : new String[]{lan, lan.split("[_-]")[0]}) {
            Path d = cdn.resolve(appId).resolve(l).normalize();
            if (d.startsWith(cdn) && d.getNameCount() == cdn.getNameCount() + 2 && Files.isDirectory(d)) return d;
        }
        return null;
    }

    /** GetFaqFileNames: the CDN url and the file names for the app id and language, "" when unknown. */
    private String fileNames(String appId, String lan) throws IOException {
        Path dir = dataDir(appId, lan);
        if (dir == null) return "";
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("cdnUrl", url("/cdn/" + cdn.relativize(dir).toString().replace('\\', '/')));
        try (Stream<Path> files = Files.list(dir)) {
            files.map(f -> f.getFileName().toString()).sorted().forEach(n -> answer.put(
                    n.startsWith("oper") ? "OperFileName" : n.startsWith("story") ? "storyAimlFileName"
                            : n.endsWith(".aiml") ? "faqAimlFileName" : "faqFileName", n));
        }
        return new JSONObject(answer).toString();
    }

    /** The FAQ page MqttManager.getFaqUrl/getSectionUrl/getHelpUrl open (type 3 one FAQ, 2 a section, 1 all sections). */
    private String faqPage(Map<String, String> q) throws Exception {
        Path dir = dataDir(q.get("appid"), q.get("l"));
        StringBuilder html = new StringBuilder("<html><body>");
        if (dir != null) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                    boolean oper = f.getFileName().toString().startsWith("oper");
                    JSONArray items = new JSONArray(Files.readString(f));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.getJSONObject(i);
                        if (oper && "1".equals(q.get("type"))) html.append("<h2>").append(o.optString("title")).append("</h2>");
                        if (!oper && ("3".equals(q.get("type")) ? o.optString("faqId").equals(q.get("faqid"))
                                : "2".equals(q.get("type")) && o.optString("sectionId").equals(q.get("sectionid"))))
                            html.append("<h2>").append(o.optString("question")).append("</h2><p>").append(o.optString("answer")).append("</p>");
                    }
                }
            }
        }
        return html.append("</body></html>").toString();
    }

    private static byte[] multipart(String type, byte[] body, Map<String, String> form) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : s.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1")))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; *filename=\"([^\"]*)\")?").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (m.group(3) != null) {
                file = data.getBytes(StandardCharsets.ISO_8859_1);
                form.put("fileName", m.group(3));
            } else {
                form.put(m.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String type(String name) {
        return name.endsWith(".json") ? "application/json" : name.endsWith(".aiml") ? "text/xml"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    private static void json(HttpExchange ex, Map<String, ?> body) throws IOException {
        reply(ex, 200, "application/json", new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
