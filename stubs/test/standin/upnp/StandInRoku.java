// Stand-in for a Roku player on the LAN (runs and tests only): External Control Protocol over HTTP
// on 127.0.0.1 (POST launch/<channel>, which succeeds only while the channel is installed,
// install/<channel>, keypress/Play, which toggles play and pause, and input?..., which with
// mediaPath fetches and plays the media, with seek moves it, with action=stop stops it), described
// over UPnP as made by Roku, with Application-URL http://127.0.0.1:<ECP port>/dial/. It posts its
// state to the host that input?host= named: /status (cast, mediaMime) when it loads media, and
// /statusPlayback (position, rate, mediaMime) every 300 ms.
package standin.upnp;

import com.sun.net.httpserver.Headers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StandInRoku extends StandInPlayer {
    public volatile boolean channelInstalled;
    /** Channel last launched, and channel whose install was asked for. */
    public volatile String launched, installAsked;
    private volatile String host;
    private final Timer timer = new Timer(true);

    public StandInRoku(String name, boolean channelInstalled) throws Exception {
        super(0);
        this.channelInstalled = channelInstalled;
        advertise(name, "Roku", "http://127.0.0.1:" + server.getAddress().getPort() + "/dial/");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                post("/statusPlayback?position=" + position() + "&rate=" + rate() + "&mediaMime=" + mediaMime);
            }
        }, 300, 300);
    }

    @Override
    String answer(String path, Map<String, String> query, Headers headers) {
        if (path.startsWith("/launch/") && channelInstalled) {
            launched = path.substring(8);
        } else if (path.startsWith("/install/")) {
            installAsked = path.substring(9);
        } else if (path.equals("/keypress/Play") && launched != null) {
            set(rate() == 1 ? 0 : 1, position());
        } else if (path.equals("/input") && launched != null) {
            if (query.containsKey("mediaPath")) {
                host = query.get("host");
                load(query.get("mediaPath"), query.get("mediaMime"));
                post("/status?cast=true&mediaMime=" + mediaMime);
            }
            if (query.containsKey("seek")) set(rate(), Long.parseLong(query.get("seek")));
            if ("stop".equals(query.get("action"))) set(5, 0);
        } else {
            return null;
        }
        return "";
    }

    private void post(String pathAndQuery) {
        if (host == null || mediaMime == null) return;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host + pathAndQuery).openConnection();
            connection.setRequestMethod("POST");
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            System.out.println("Stand-in Roku could not post to " + host + ": " + e);
        }
    }

    @Override
    public void close() {
        timer.cancel();
        super.close();
    }
}
