// Test-scope routing of fixed https hosts (e.g. the deep-link verify host) to stand-in servers
// serving plain HTTP on localhost; the project's URLs stay as they are. Other https hosts go
// through the JDK's own https handler.
package stubserver;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpsRoutes {
    private static final Map<String, Integer> ports = new ConcurrentHashMap<>();
    private static boolean installed;

    /** From now on https://host/... is served by http://localhost:port/... */
    public static synchronized void route(String host, int port) {
        if (!installed) {
            URL direct = newUrl("https://localhost/"); // keeps the JDK's https handler
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    Integer to = ports.get(u.getHost());
                    if (to == null) {
                        return new URL(direct, u.toExternalForm()).openConnection();
                    }
                    // Routed hosts get plain HTTP with no TLS handshake, unlike the real https
                    // host.
                    return new URL("http", "localhost", to, u.getFile()).openConnection();
                }
            } : null);
            installed = true;
        }
        ports.put(host, port);
    }

    private static URL newUrl(String spec) {
        try {
            return new URL(spec);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
