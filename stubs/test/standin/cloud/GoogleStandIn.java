// Stand-in for Google's Drive v2 and Picasa Web Albums (Google Photos) servers, as GdriveProvider
// and GooglePhotosProvider call them: the Drive files listing (GET www.googleapis.com/drive/v2/files
// with q "'<id>' in parents and (mimeType ...)", maxResults, pageToken) and a file's download
// (downloadUrl with access_token); the album feed and an album's photo feed on picasaweb.google.com
// (alt=json, start-index, max-results) and the photos they name on lh3.googleusercontent.com. A
// Drive is a folder that the run makes; Photos is a folder whose folders are albums. Only tokens
// that the run has granted (the ones the device's account hands out) are taken.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Drive listings and downloads, and the Picasa album and photo feeds, from two local
 * folders. Ids are Base64 of a path, so each request turns back into a file. Every call except the
 * lh3 photo download is checked against the tokens that grant hands out. Unlike Drive, page tokens
 * are plain offsets into the sorted children, which the app only passes back.
 */
public final class GoogleStandIn implements HttpHandler {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final File drive;
    private final File photos;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Drive listings answered so far, refused or not. */
    public final AtomicInteger listings = new AtomicInteger();
    private volatile Runnable refusing;

    public GoogleStandIn(File drive, File photos) {
        this.drive = drive;
        this.photos = photos;
    }

    /** A new token for the run's account. */
    public String grant() {
        String token = "ya29." + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    /** From now on every Drive listing is refused (403), after running onRefused. */
    public void refuseDrive(Runnable onRefused) {
        refusing = onRefused;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = TlsHost.host(exchange);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (host.equals("lh3.googleusercontent.com")) {
            TlsHost.sendFile(exchange, new File(photos, name(path.substring(1, path.indexOf('/', 1))) + path.substring(path.lastIndexOf('/'))));
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = query.containsKey("access_token") ? query.get("access_token") : auth.substring(auth.indexOf(' ') + 1).replace("auth=", "");
        if (!tokens.contains(token)) {
            TlsHost.send(exchange, 401, "text/plain", "Token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject out = new JsonObject();
        if (host.equals("www.googleapis.com") && path.startsWith("/drive/v2/files/")) {
            TlsHost.sendFile(exchange, new File(drive, name(path.substring(16))));
            return;
        } else if (host.equals("www.googleapis.com") && path.equals("/drive/v2/files")) {
            listings.incrementAndGet();
            Runnable refuse = refusing;
            if (refuse != null) {
                refuse.run();
                // A refused listing gets a plain-text body here, where Google's APIs answer errors
                // with a JSON error object.
                TlsHost.send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String q = query.get("q");
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
            parent.find();
            String parentPath = parent.group(1).equals("root") ? "" : name(parent.group(1));
            List<File> children = new ArrayList<>();
            for (File child : list(new File(drive, parentPath))) {
                String type = child.isDirectory() ? FOLDER : TlsHost.type(child.getName());
                // Only the parent clause and the mimeType terms of q are read, with the terms
                // joined by OR. Any other clause, such as a trashed or title test, is ignored, so
                // files that Drive would filter out still come back.
                Matcher term = Pattern.compile("mimeType (contains|=) '([^']*)'").matcher(q);
                boolean matches = false;
                while (term.find()) matches |= term.group(1).equals("=") ? type.equals(term.group(2)) : type.contains(term.group(2));
                if (matches) children.add(child);
            }
            int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
            int end = Math.min(children.size(), start + Integer.parseInt(query.get("maxResults")));
            JsonArray items = new JsonArray();
            for (File child : children.subList(start, end)) {
                String id = id(parentPath + "/" + child.getName());
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("title", child.getName());
                item.addProperty("mimeType", child.isDirectory() ? FOLDER : TlsHost.type(child.getName()));
                if (child.isFile()) {
                    item.addProperty("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media");
                }
                items.add(item);
            }
            out.add("items", items);
            if (end < children.size()) out.addProperty("nextPageToken", String.valueOf(end));
        } else if (host.equals("picasaweb.google.com") && path.startsWith("/data/feed/api/user/default")) {
            boolean albums = !path.contains("/albumid/");
            String album = albums ? "" : name(path.substring(path.lastIndexOf('/') + 1));
            File[] entries = list(albums ? photos : new File(photos, album));
            int start = Integer.parseInt(query.get("start-index")) - 1;
            int end = Math.min(entries.length, start + Integer.parseInt(query.get("max-results")));
            JsonArray feed = new JsonArray();
            for (File entry : Arrays.asList(entries).subList(Math.min(start, end), end)) {
                File photo = albums ? list(entry)[0] : entry;
                String url = "https://lh3.googleusercontent.com/" + id(photo.getParentFile().getName()) + "/" + photo.getName();
                JsonObject content = new JsonObject();
                content.addProperty("url", url);
                content.addProperty("type", TlsHost.type(photo.getName()));
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("url", url);
                JsonObject group = new JsonObject();
                group.add("media$title", text(entry.getName()));
                group.add("media$content", array(content));
                group.add("media$thumbnail", array(thumbnail));
                JsonObject item = new JsonObject();
                item.add("gphoto$id", text(id(albums ? entry.getName() : album + "/" + entry.getName())));
                item.add("media$group", group);
                feed.add(item);
            }
            JsonObject body = new JsonObject();
            body.add("entry", feed);
            out.add("feed", body);
        } else {
            TlsHost.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        TlsHost.send(exchange, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static File[] list(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return new File[0];
        Arrays.sort(children);
        return children;
    }

    /** Ids are opaque to the app: here a file's path under its folder, encoded. */
    private static String id(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static String name(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    private static JsonObject text(String value) {
        JsonObject text = new JsonObject();
        text.add("$t", new JsonPrimitive(value));
        return text;
    }

    private static JsonArray array(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
