// Shared part of the Roku and All Screen receiver stand-ins (runs and tests only): an HTTP server on
// 127.0.0.1, a UPnP DIAL device made by the given manufacturer, described with its Application-URL,
// and the state of what it plays: rate (0 paused, 1 playing, 5 stopped) and a position in ms that
// runs while playing. It fetches what it is told to play, in full.
package standin.upnp;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

abstract class StandInPlayer {
    final HttpServer server;
    private UpnpService upnp;
    public volatile String mediaUrl, mediaMime;
    /** Bytes read from mediaUrl; -1 until read to its end. */
    public volatile long fetchedBytes = -1;
    private int rate = 5;
    private long base, since;

    StandInPlayer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange exchange) -> {
            String body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** The answer's body ("" for none), or null for 404 Not Found. */
    abstract String answer(String path, Map<String, String> query, Headers headers);

    void advertise(String name, String manufacturer, String applicationUrl) throws Exception {
        upnp = StandInUpnpHost.start(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new DeviceType("dial-multiscreen-org", "dial", 1),
                new DeviceDetails(name, new ManufacturerDetails(manufacturer), new ModelDetails(manufacturer + " stand-in")), new LocalService[0]), applicationUrl);
    }

    public synchronized int rate() {
        return rate;
    }

    public synchronized long position() {
        return base + (rate == 1 ? System.currentTimeMillis() - since : 0);
    }

    synchronized void set(int rate, long position) {
        this.rate = rate;
        base = position;
        since = System.currentTimeMillis();
    }

    /** Fetches url in full and plays it from the start. */
    void load(String url, String mime) {
        mediaUrl = url;
        mediaMime = mime;
        fetchedBytes = -1;
        try (InputStream in = new URL(url).openStream()) {
            long n = 0;
            for (int r; (r = in.read(new byte[8192])) > 0; ) n += r;
            fetchedBytes = n;
        } catch (Exception e) {
            System.out.println("Stand-in could not fetch " + url + ": " + e);
        }
        set(1, 0);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    public void close() {
        server.stop(0);
        if (upnp != null) upnp.shutdown();
    }
}
