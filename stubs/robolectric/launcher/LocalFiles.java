/*
 * Stand-in for the file servers https://assets.example/... and https://files.example/...: a local HTTP
 * server over a folder (path <folder>/<host>/<path>), and one URL handler, installed once in the JVM,
 * that maps those two hosts to it. Any other https host is refused: nothing calls a real host.
 * Redirects are left to the caller, as an https connection leaves a change of protocol.
 */
package launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Set;

public final class LocalFiles {
    /** The setting: the port of the local server that the mapped hosts go to. */
    public static final String PORT = "localfiles.port";
    private static final Set<String> HOSTS = Set.of("assets.example", "files.example");

    public final HttpServer server;

    private LocalFiles(HttpServer server) {
        this.server = server;
    }

    /** Serves folder on a free loopback port and points the mapped hosts at it. */
    public static LocalFiles serve(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            try {
                if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        installHandler();
        return new LocalFiles(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static synchronized void installHandler() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Mapped() : null);
        } catch (Error alreadySet) {
            // set once per JVM; the port is read at each connection
        }
    }

    private static final class Mapped extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            if (!HOSTS.contains(u.getHost())) {
                throw new IOException("no network here: " + u.getHost());
            }
            String port = System.getProperty(PORT);
            URL local = new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + u.getHost() + u.getFile());
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) local.openConnection(Proxy.NO_PROXY);
            conn.setInstanceFollowRedirects(false);
            return conn;
        }
    }
}
