// Stand-in for the "All Screen" receiver app on a Fire TV (runs and tests only): its HTTP endpoints
// on 127.0.0.1:23985 (the port the app gives it): POST /play (mediaUrlpath, which it fetches and
// plays, mediaMime, mediaDurationMillis, ... in headers), /scrub (position), /rate (value),
// /subtitle, /stop, /exit, GET /playback-info (JSON duration, position, rate, subtitle), and the
// DIAL launch POST /apps/com.belbefen.apps, which answers 404 while launchFails is set. Advertised
// over mDNS as _airplay._tcp.local. with "All Screen" in its TXT (which comes only once the service
// is announced), and over UPnP as made by Amazon, with Application-URL http://127.0.0.1:23985/apps
// (no trailing slash).
package standin.upnp;

import com.sun.net.httpserver.Headers;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

public class StandInAllScreen extends StandInPlayer {
    public volatile boolean launchFails, launched, exited;
    public volatile String mediaTitle;
    private volatile long duration;
    private volatile int subtitle = -1;
    private final JmDNS jmdns;

    public StandInAllScreen(String name, boolean launchFails) throws Exception {
        super(23985);
        this.launchFails = launchFails;
        advertise(name, "Amazon", "http://127.0.0.1:23985/apps");
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "allscreen-standin");
        // Its TXT record comes only once the service is announced, after its other records, as a
        // device's can come late (jmdns drops a TXT record set before then).
        ServiceInfo info = ServiceInfo.create("_airplay._tcp.local.", name, 23985, 0, 0, Collections.<String, String>emptyMap());
        jmdns.registerService(info);
        new Thread(() -> {
            ((ServiceInfoImpl) info).waitForAnnounced(10000);
            info.setText(Collections.singletonMap("model", "All Screen"));
        }).start();
    }

    @Override
    String answer(String path, Map<String, String> query, Headers headers) {
        if (path.equals("/apps/com.belbefen.apps") && !launchFails) {
            launched = true;
        } else if (path.equals("/play")) {
            duration = Long.parseLong(headers.getFirst("mediaDurationMillis"));
            subtitle = -1;
            mediaTitle = headers.getFirst("mediaTitle");
            load(headers.getFirst("mediaUrlpath"), headers.getFirst("mediaMime"));
        } else if (path.equals("/scrub")) {
            set(rate(), Long.parseLong(headers.getFirst("position")));
        } else if (path.equals("/rate")) {
            set(Integer.parseInt(headers.getFirst("value")), position());
        } else if (path.equals("/subtitle")) {
            subtitle = 0;
        } else if (path.equals("/stop") || path.equals("/exit")) {
            exited |= path.equals("/exit");
            set(5, 0);
        } else if (path.equals("/playback-info")) {
            return "{\"duration\":" + duration + ",\"position\":" + position() + ",\"rate\":" + rate() + (subtitle < 0 ? "" : ",\"subtitle\":" + subtitle) + "}";
        } else {
            return null;
        }
        return "ok";
    }

    @Override
    public void close() {
        jmdns.unregisterAllServices();
        try {
            jmdns.close();
        } catch (Exception ignored) {
        }
        super.close();
    }
}
