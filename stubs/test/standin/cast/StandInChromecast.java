// Stand-in for a Chromecast on the local network, as discovery sees it: advertised as
// _googlecast._tcp.local. through jmdns on 127.0.0.1, with its friendly name (fn) in the TXT
// record. What the device holds once a sender connects (receiver application, volume, media
// session) is kept by the Play services stand-in (com.google.android.gms.cast.CastClient).
package standin.cast;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class StandInChromecast implements Closeable {
    private final JmDNS jmdns;

    public StandInChromecast(String friendlyName) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> txt = new HashMap<>();
        txt.put("id", id);
        txt.put("fn", friendlyName);
        txt.put("md", "Chromecast");
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "chromecast-standin");
        jmdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", "Chromecast-" + id, 8009, 0, 0, txt));
    }

    public static void main(String[] args) throws Exception {
        new StandInChromecast(args.length > 0 ? args[0] : "Stand-in Chromecast");
        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
    }
}
