// Stand-in for the app's feed backend, which can't be had here: an HTTPS server on port 443 that
// answers GET /get365.php (any host name, any query) with the article list read from a data file
// on each request, and serves the files beside that data file (the article images). The data
// file is the system property feed.data (default stubs/feed/get365.json); the key store with the
// server's self-signed certificate is feed.keystore (default target/feed.p12, made by
// android-build.sh). The JVM's hosts file maps the feed's host names to 127.0.0.1.
package de.cybefen.feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    /** The data file that the next request reads. */
    public static Path data() {
        return Paths.get(System.getProperty("feed.data", "stubs/feed/get365.json"));
    }

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("feed.keystore", "target/feed.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Made now, while the JDK's providers come first: later ones would take the server's TLS.
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/get365.php", exchange -> send(exchange, data(), "application/json; charset=utf-8"));
        server.createContext("/", exchange -> send(exchange,
                data().toAbsolutePath().getParent().resolve(exchange.getRequestURI().getPath().substring(1)), "image/png"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Answers with the file, or 404 when there is none. */
    private static void send(HttpExchange exchange, Path file, String type) throws IOException {
        try {
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
