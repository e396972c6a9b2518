// Stand-in for the HTTPS front of the web APIs that the app names by host (Dropbox, Google Drive,
// Google Photos): one TLS server on 127.0.0.1:443, where the test hosts file
// (src/test/resources/hosts, given to the JVM as -Djdk.net.hosts.file) sends those hosts. Each
// request goes to the stand-in served for its Host header. The certificate
// (src/test/resources/standin-tls.p12, made once with keytool, valid for those hosts) becomes the
// test trust store: javax.net.ssl.trustStore and the default SSLContext trust it alone.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class TlsHost implements Closeable {
    private static final char[] PASS = "standin".toCharArray();
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public TlsHost() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsHost.class.getResourceAsStream("/standin-tls.p12")) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASS);
        SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        File trustFile = File.createTempFile("standin-trust", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASS);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientTls);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            HttpHandler handler = hosts.get(host(exchange));
            try {
                if (handler == null) send(exchange, 404, "text/plain", "no such host".getBytes(StandardCharsets.UTF_8));
                else handler.handle(exchange);
            } catch (RuntimeException e) {
                // A handler's runtime exception becomes a 500 reply whose plain-text body is the
                // exception's text, which the real services would not send.
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Hands the requests for these host names to handler. */
    public TlsHost serve(HttpHandler handler, String... names) {
        for (String name : names) hosts.put(name, handler);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String type(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }
}
