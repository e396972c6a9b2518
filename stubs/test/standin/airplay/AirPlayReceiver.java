// Stand-in for an AirPlay video receiver (an Apple TV) on the local network, for runs and tests
// only. An HTTP server on 127.0.0.1 advertised as _airplay._tcp.local. through jmdns. It keeps the
// state its requests set (POST /play's Content-Location, which it fetches and reads in full,
// /scrub's position, /rate's rate, /stop, PUT /photo), answers GET /playback-info and
// /server-info as XML plists, and sends playing / paused / loading / stopped events on the reverse
// channel (POST /reverse, Upgrade: PTTH/1.0) of the session that caused them. Started with a
// password it asks for HTTP digest (realm "AirPlay", user "Airplay"); started with a PIN it answers
// 403 until the client has paired (POST /pair-pin-start prints the PIN, /pair-setup-pin runs SRP
// over it) and verified (/pair-verify). It does not decode media, so whoever starts it sets
// duration. Run alone: java standin.airplay.AirPlayReceiver [name] [--password PW] [--pin]
package standin.airplay;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Runs one daemon thread that accepts connections and gives each connection its own daemon thread.
 * That thread loops over request line, headers and body, sends each request through admit and then
 * serve, or hands the connection to serveReverse for good. The playback fields loading, stopped,
 * rate, positionBase and positionSince are shared by those threads and the fetch thread, and are
 * read and written only under this object's monitor. Admitted sessions, paired client keys,
 * per-session pairing state and reverse channels sit in synchronized or concurrent collections
 * keyed by X-Apple-Session-ID. Events reach a client only once its session has opened /reverse.
 * close makes accept leave its loop and closes every reverse channel's stream.
 */
public class AirPlayReceiver implements Closeable {

    public static final String TYPE = "_airplay._tcp.local.";

    public final String name;
    public final int port;
    private final String password;
    private final boolean requirePin;
    private final String model;
    private final String deviceId;
    private final String nonce;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final ServerSocket server;
    private final JmDNS jmdns;

    /** Length in seconds of what it is given to play, reported by /playback-info. */
    public volatile double duration;
    /** The last PIN it printed. */
    public volatile String pin;
    /** Content-Location of the last /play, and how many bytes fetching it read (-1 until read). */
    public volatile String loadedUrl;
    public volatile long fetchedBytes = -1;
    /** Body of the last PUT /photo. */
    public volatile byte[] photo;
    private boolean loading;
    private boolean stopped;
    private double rate;
    private double positionBase;
    private long positionSince;

    private final Set<String> admitted = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> pairedKeys = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final Map<String, OutputStream> reverse = new ConcurrentHashMap<>();

    /** State of one session's pair-setup and pair-verify exchanges. */
    private static class Pairing {
        String user;
        byte[] salt;
        BigInteger B;
        SRP6Server srp;
        byte[] K;
        Cipher ctr;
        byte[] clientCurve;
        byte[] ownCurve;
        byte[] clientKey;
    }

    /** password: digest password to require, or null; requirePin: pairing with a PIN required. */
    public AirPlayReceiver(String name, String password, boolean requirePin) throws IOException {
        this.name = name;
        this.password = password;
        this.requirePin = requirePin;
        // Clients run device verification only for models naming TV4 or TV5.
        this.model = requirePin ? "AppleTV5,3" : "AppleTV3,2";
        // A real Apple TV keeps one device id and one long-term signing key. Here both are drawn
        // at random in each constructor, and pairedKeys lives only in memory, so every new
        // instance shows up as a new device and clients must pair again.
        byte[] id = new byte[6];
        random.nextBytes(id);
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
        }
        deviceId = sb.toString();
        nonce = hex(md5(deviceId + System.nanoTime()));
        Ed25519.generatePrivateKey(random, signingKey);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 takes any free port, and the socket listens only on the loopback address. A real
        // receiver listens on its network address, so only programs on this machine can reach this
        // one.
        server = new ServerSocket(0, 50, loopback);
        port = server.getLocalPort();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "AirPlay receiver " + port);
        acceptor.setDaemon(true);
        acceptor.start();

        Map<String, String> txt = new HashMap<>();
        txt.put("deviceid", deviceId);
        txt.put("features", "0x5A7FFFF7,0x1E");
        txt.put("model", model);
        txt.put("srcvers", "220.68");
        if (password != null) {
            txt.put("pw", "1");
        }
        // The mDNS responder is bound to loopback as well, so the advertisement is seen on this
        // host and not on the LAN.
        jmdns = JmDNS.create(loopback, "airplay-standin");
        jmdns.registerService(ServiceInfo.create(TYPE, name, port, 0, 0, txt));
        System.out.println("AirPlay receiver \"" + name + "\" (" + model + ") on 127.0.0.1:" + port);
    }

    public static void main(String[] args) throws Exception {
        String name = "Stand-in Apple TV";
        String password = null;
        boolean pin = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--password")) {
                password = args[++i];
            } else if (args[i].equals("--pin")) {
                pin = true;
            } else {
                name = args[i];
            }
        }
        new AirPlayReceiver(name, password, pin);
        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
        server.close();
        for (OutputStream out : reverse.values()) {
            out.close();
        }
    }

    public synchronized double position() {
        // Position comes from the clock, not from decoded media: base plus rate times the seconds
        // elapsed, capped at duration when duration is set. For example, base 10, rate 1 and 2.5 s
        // elapsed give 12.5, and with duration 12 the result is 12. With rate 0 the position stays
        // at base.
        double position = positionBase + rate * (System.nanoTime() - positionSince) / 1e9;
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public synchronized double rate() {
        return rate;
    }

    public synchronized boolean stopped() {
        return stopped;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, "AirPlay connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] request = line.split(" ");
                Map<String, String> headers = readHeaders(in);
                byte[] body = readBody(in, headers);
                String target = request[1];
                String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
                String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
                String session = headers.get("X-Apple-Session-ID");
                if (!admit(request[0], target, path, headers, session, out)) {
                    continue;
                }
                if (path.equals("/reverse")) {
                    serveReverse(in, out, session);
                    return;
                }
                serve(request[0], path, query, body, session, out);
            }
        } catch (Exception e) {
            if (!server.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Lets the request through, or answers 401 (password) / 403 (PIN) and returns false. */
    private boolean admit(String method, String target, String path, Map<String, String> headers,
                          String session, OutputStream out) throws IOException {
        if ((password == null && !requirePin) || path.equals("/server-info")
                || (requirePin && path.startsWith("/pair-"))
                || (session != null && admitted.contains(session))) {
            return true;
        }
        if (password != null) {
            if (digestMatches(method, target, headers.get("Authorization"))) {
                if (session != null) {
                    admitted.add(session);
                }
                return true;
            }
            send(out, 401, null, new byte[0],
                    "WWW-Authenticate: Digest realm=\"AirPlay\", nonce=\"" + nonce + "\"\r\n");
            return false;
        }
        send(out, 403, null, new byte[0], "");
        return false;
    }

    private boolean digestMatches(String method, String target, String authorization) {
        if (authorization == null || !authorization.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String ha1 = hex(md5("Airplay:AirPlay:" + password));
        String ha2 = hex(md5(method + ":" + target));
        return "Airplay".equals(fields.get("username")) && nonce.equals(fields.get("nonce"))
                && target.equals(fields.get("uri"))
                && hex(md5(ha1 + ":" + nonce + ":" + ha2)).equals(fields.get("response"));
    }

    private void serve(String method, String path, String query, byte[] body, String session,
                       OutputStream out) throws Exception {
        if (method.equals("GET") && path.equals("/server-info")) {
            NSDictionary info = new NSDictionary();
            info.put("deviceid", deviceId);
            info.put("features", 0x5A7FFFF7L);
            info.put("model", model);
            info.put("name", name);
            info.put("protovers", "1.0");
            info.put("srcvers", "220.68");
            sendPlist(out, info);
        } else if (method.equals("GET") && path.equals("/playback-info")) {
            NSDictionary info = new NSDictionary();
            synchronized (this) {
                info.put("readyToPlay", loadedUrl != null && !stopped && !loading);
                if (loadedUrl != null && !stopped) {
                    info.put("duration", duration);
                    info.put("position", position());
                    info.put("rate", rate);
                }
            }
            sendPlist(out, info);
        } else if (method.equals("POST") && path.equals("/play")) {
            String url = null;
            double start = 0;
            for (String line : new String(body, "UTF-8").split("\n")) {
                if (line.startsWith("Content-Location:")) {
                    url = line.substring(17).trim();
                } else if (line.startsWith("Start-Position:")) {
                    start = Double.parseDouble(line.substring(15).trim());
                }
            }
            if (url == null) {
                send(out, 400, null, new byte[0], "");
                return;
            }
            synchronized (this) {
                loadedUrl = url;
                fetchedBytes = -1;
                loading = true;
                stopped = false;
                rate = 0;
                // Start-Position is taken as a fraction of duration. For example, 0.25 with
                // duration 120 starts at 30 s. Because duration is whatever the caller set,
                // leaving it at 0 makes every /play start at 0, unlike a real receiver, which
                // learns the length from the media.
                positionBase = start * duration;
                positionSince = System.nanoTime();
            }
            send(out, 200, null, new byte[0], "");
            event(session, "loading");
            fetch(url, session);
        } else if (method.equals("POST") && path.equals("/scrub")) {
            synchronized (this) {
                positionBase = Double.parseDouble(parameter(query, "position"));
                positionSince = System.nanoTime();
            }
            send(out, 200, null, new byte[0], "");
        } else if (method.equals("POST") && path.equals("/rate")) {
            double value = Double.parseDouble(parameter(query, "value"));
            synchronized (this) {
                positionBase = position();
                positionSince = System.nanoTime();
                rate = value;
            }
            send(out, 200, null, new byte[0], "");
            event(session, value == 0 ? "paused" : "playing");
        } else if (method.equals("POST") && path.equals("/stop")) {
            synchronized (this) {
                stopped = true;
                rate = 0;
                positionBase = 0;
            }
            send(out, 200, null, new byte[0], "");
            event(session, "stopped");
        } else if (method.equals("PUT") && path.equals("/photo")) {
            photo = body;
            send(out, 200, null, new byte[0], "");
        } else if (requirePin && path.equals("/pair-pin-start")) {
            pin = String.format("%04d", random.nextInt(10000));
            System.out.println("AirPlay receiver \"" + name + "\" shows PIN " + pin);
            send(out, 200, null, new byte[0], "");
        } else if (requirePin && path.equals("/pair-setup-pin")) {
            pairSetup((NSDictionary) PropertyListParser.parse(body), session, out);
        } else if (requirePin && path.equals("/pair-verify")) {
            pairVerify(body, session, out);
        } else {
            send(out, 404, null, new byte[0], "");
        }
    }

    /** Reads /play's URL in full (its host must resolve to this machine), then reports playing. */
    private void fetch(final String url, final String session) {
        Thread fetcher = new Thread(new Runnable() {
            @Override
            public void run() {
                String state = "playing";
                try {
                    URL u = new URL(url);
                    // Unlike a real receiver, it refuses any URL whose host does not resolve to a
                    // loopback address. It only counts the bytes it reads and never plays them. A
                    // refusal or any read error ends in the stopped state and event instead of
                    // playing.
                    if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
                        throw new IOException("not on this machine: " + url);
                    }
                    InputStream in = u.openStream();
                    byte[] buffer = new byte[32 * 1024];
                    long count = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        count += n;
                    }
                    in.close();
                    fetchedBytes = count;
                } catch (IOException e) {
                    System.out.println("AirPlay receiver could not fetch " + url + ": " + e);
                    state = "stopped";
                }
                synchronized (AirPlayReceiver.this) {
                    loading = false;
                    stopped = state.equals("stopped");
                    rate = stopped ? 0 : 1;
                    positionSince = System.nanoTime();
                }
                event(session, state);
            }
        }, "AirPlay fetch");
        fetcher.setDaemon(true);
        fetcher.start();
    }

    /** Turns the connection round: from now on this side sends the requests (events). */
    private void serveReverse(InputStream in, OutputStream out, String session) throws IOException {
        synchronized (out) {
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\n\r\n"
                    .getBytes("UTF-8"));
            out.flush();
        }
        reverse.put(session, out);
        String state;
        synchronized (this) {
            state = loadedUrl == null || stopped ? null : loading ? "loading" : rate == 0 ? "paused" : "playing";
        }
        if (state != null) {
            event(session, state);
        }
        // The client answers each event; read its answers until it closes the channel.
        while (readLine(in) != null) {
            // answers carry no information this stand-in uses
        }
        reverse.remove(session, out);
    }

    private void event(String session, String state) {
        OutputStream out = session == null ? null : reverse.get(session);
        if (out == null) {
            return;
        }
        NSDictionary event = new NSDictionary();
        event.put("category", "video");
        event.put("state", state);
        try {
            byte[] body = event.toXMLPropertyList().getBytes("UTF-8");
            synchronized (out) {
                out.write(("POST /event HTTP/1.1\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: "
                        + body.length + "\r\nX-Apple-Session-ID: " + session + "\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            reverse.remove(session, out);
        }
    }

    /** /pair-setup-pin: SRP-6a (RFC 5054 2048-bit group, SHA-1) over the PIN, then the client's key. */
    private void pairSetup(NSDictionary step, String session, OutputStream out) throws Exception {
        NSDictionary reply = new NSDictionary();
        if (step.containsKey("method")) {
            if (pin == null) {
                send(out, 403, null, new byte[0], "");
                return;
            }
            Pairing p = new Pairing();
            p.user = step.objectForKey("user").toString();
            p.salt = new byte[16];
            random.nextBytes(p.salt);
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
            generator.init(SRP6StandardGroups.rfc5054_2048, new SHA1Digest());
            BigInteger verifier = generator.generateVerifier(p.salt, p.user.getBytes("UTF-8"), pin.getBytes("UTF-8"));
            p.srp = new SRP6Server();
            p.srp.init(SRP6StandardGroups.rfc5054_2048, verifier, new SHA1Digest(), random);
            p.B = p.srp.generateServerCredentials();
            pairings.put(session, p);
            reply.put("pk", new NSData(bytes(p.B)));
            reply.put("salt", new NSData(p.salt));
        } else if (step.containsKey("proof")) {
            Pairing p = pairings.get(session);
            BigInteger A = new BigInteger(1, data(step, "pk"));
            byte[] S = bytes(p.srp.calculateSecret(A));
            p.K = concat(hash("SHA-1", S, new byte[]{0, 0, 0, 0}), hash("SHA-1", S, new byte[]{0, 0, 0, 1}));
            byte[] hN = hash("SHA-1", bytes(SRP6StandardGroups.rfc5054_2048.getN()));
            byte[] hG = hash("SHA-1", bytes(SRP6StandardGroups.rfc5054_2048.getG()));
            for (int i = 0; i < hN.length; i++) {
                hN[i] ^= hG[i];
            }
            byte[] proof = hash("SHA-1", hN, hash("SHA-1", p.user.getBytes("UTF-8")), p.salt, bytes(A), bytes(p.B), p.K);
            if (!Arrays.equals(proof, data(step, "proof"))) {
                System.out.println("AirPlay receiver: wrong PIN");
                send(out, 403, null, new byte[0], "");
                return;
            }
            reply.put("proof", new NSData(hash("SHA-1", bytes(A), proof, p.K)));
        } else {
            Pairing p = pairings.get(session);
            byte[] iv = Arrays.copyOf(hash("SHA-512", "Pair-Setup-AES-IV".getBytes("UTF-8"), p.K), 16);
            iv[15]++;
            GCMModeCipher gcm = GCMBlockCipher.newInstance(AESEngine.newInstance());
            gcm.init(false, new AEADParameters(new KeyParameter(
                    Arrays.copyOf(hash("SHA-512", "Pair-Setup-AES-Key".getBytes("UTF-8"), p.K), 16)), 128, iv));
            byte[] sealed = concat(data(step, "epk"), data(step, "authTag"));
            byte[] key = new byte[gcm.getOutputSize(sealed.length)];
            gcm.doFinal(key, gcm.processBytes(sealed, 0, sealed.length, key, 0));
            pairedKeys.add(hex(key));
            pin = null;
        }
        send(out, 200, "application/x-apple-binary-plist", BinaryPropertyListWriter.writeToArray(reply), "");
    }

    /** /pair-verify: X25519 exchange, then the client's Ed25519 signature under AES-CTR. */
    private void pairVerify(byte[] body, String session, OutputStream out) throws Exception {
        if (body[0] == 1) {
            Pairing p = pairings.containsKey(session) ? pairings.get(session) : new Pairing();
            p.clientCurve = Arrays.copyOfRange(body, 4, 36);
            p.clientKey = Arrays.copyOfRange(body, 36, 68);
            if (!pairedKeys.contains(hex(p.clientKey))) {
                send(out, 403, null, new byte[0], "");
                return;
            }
            byte[] secret = new byte[32];
            X25519.generatePrivateKey(random, secret);
            p.ownCurve = new byte[32];
            X25519.generatePublicKey(secret, 0, p.ownCurve, 0);
            byte[] shared = new byte[32];
            X25519.calculateAgreement(secret, 0, p.clientCurve, 0, shared, 0);
            p.ctr = Cipher.getInstance("AES/CTR/NoPadding");
            p.ctr.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(hash("SHA-512", "Pair-Verify-AES-Key".getBytes("UTF-8"), shared), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(hash("SHA-512", "Pair-Verify-AES-IV".getBytes("UTF-8"), shared), 16)));
            byte[] message = concat(p.ownCurve, p.clientCurve);
            byte[] signature = new byte[64];
            Ed25519.sign(signingKey, 0, message, 0, message.length, signature, 0);
            pairings.put(session, p);
            send(out, 200, "application/octet-stream", concat(p.ownCurve, p.ctr.update(signature)), "");
        } else {
            Pairing p = pairings.get(session);
            byte[] signature = p.ctr.update(body, 4, 64);
            byte[] message = concat(p.clientCurve, p.ownCurve);
            if (!Ed25519.verify(signature, 0, p.clientKey, 0, message, 0, message.length)) {
                send(out, 403, null, new byte[0], "");
                return;
            }
            admitted.add(session);
            send(out, 200, null, new byte[0], "");
        }
    }

    private static void send(OutputStream out, int code, String type, byte[] body, String headers)
            throws IOException {
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 403 ? "Forbidden"
                : code == 404 ? "Not Found" : "Bad Request";
        synchronized (out) {
            out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: " + body.length + "\r\n"
                    + (type == null ? "" : "Content-Type: " + type + "\r\n") + headers + "\r\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
        }
    }

    private static void sendPlist(OutputStream out, NSDictionary plist) throws IOException {
        send(out, 200, "text/x-apple-plist+xml", plist.toXMLPropertyList().getBytes("UTF-8"), "");
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "0";
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        byte[] body = new byte[headers.containsKey("Content-Length")
                ? Integer.parseInt(headers.get("Content-Length")) : 0];
        int read = 0;
        while (read < body.length) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static byte[] data(NSDictionary dict, String key) {
        return ((NSData) dict.objectForKey(key)).bytes();
    }

    private static byte[] hash(String algorithm, byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static byte[] md5(String text) {
        try {
            return hash("MD5", text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
