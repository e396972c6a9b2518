// Stand-in for Dropbox's sign-in page and API servers, as the Dropbox SDK (3.0.11) and the app use
// them: the OAuth 2 page that AuthActivity opens in the browser (signIn answers it with the
// db-<app key>://1/connect redirect that the browser would open), files/list_folder and
// files/get_temporary_link on api.dropboxapi.com, and the temporary link's download on
// dl.dropboxusercontent.com, over one account whose files are a folder that the run makes.
package standin.cloud;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the sign-in redirect, list_folder and get_temporary_link over a local folder, and the
 * download of each link it hands out, checking API calls against the tokens signIn adds and
 * revokeAll clears. The path argument is resolved case-insensitively under the root. Unlike
 * Dropbox, a listing is always one page whose cursor leads nowhere, and temporary links never
 * expire.
 */
public final class DropboxStandIn implements HttpHandler {
    private final File root;
    private final String uid = "4711";
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, File> links = new ConcurrentHashMap<>();

    public DropboxStandIn(File root) {
        this.root = root;
    }

    /** The account's owner signs in on the page that AuthActivity opened; returns the redirect. */
    public Intent signIn(Intent page) {
        Uri url = page.getData();
        if (!"www.dropbox.com".equals(url.getHost()) || !"/1/connect".equals(url.getPath())) {
            throw new IllegalArgumentException("not the sign-in page: " + url);
        }
        String token = "sl." + UUID.randomUUID();
        tokens.add(token);
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("db-" + url.getQueryParameter("k"))
                .authority("1").path("/connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("state", url.getQueryParameter("state")).build());
    }

    /** The owner revokes the app's access: every token given so far is refused from now on. */
    public void revokeAll() {
        tokens.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (TlsHost.host(exchange).equals("dl.dropboxusercontent.com")) {
            TlsHost.sendFile(exchange, links.get(path));
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            error(exchange, 401, "invalid_access_token", null);
            return;
        }
        JsonObject arg = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        File file = resolve(arg.get("path").getAsString());
        JsonObject out = new JsonObject();
        if (path.equals("/2/files/list_folder") && file != null && file.isDirectory()) {
            JsonArray entries = new JsonArray();
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) entries.add(metadata(child));
            out.add("entries", entries);
            out.addProperty("cursor", UUID.randomUUID().toString());
            out.addProperty("has_more", false);
        } else if (path.equals("/2/files/get_temporary_link") && file != null && file.isFile()) {
            String link = "/apitl/1/" + UUID.randomUUID();
            links.put(link, file);
            out.add("metadata", metadata(file));
            out.addProperty("link", "https://dl.dropboxusercontent.com" + link);
        } else {
            // Every failed call gets 409 path/not_found here, whatever its cause, including a file
            // given to list_folder, a folder given to get_temporary_link or an unknown endpoint.
            // Dropbox instead tells a wrong kind of item (path/not_folder, path/not_file) apart
            // from a missing one.
            error(exchange, 409, "path", "not_found");
            return;
        }
        TlsHost.send(exchange, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Dropbox paths: "" is the root, names match whatever their case. */
    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = null;
            for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
                if (child.getName().equalsIgnoreCase(name)) next = child;
            }
            if (next == null) return null;
            file = next;
        }
        return file;
    }

    private JsonObject metadata(File file) {
        String display = file.getPath().substring(root.getPath().length());
        JsonObject entry = new JsonObject();
        entry.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        entry.addProperty("name", file.getName());
        entry.addProperty("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()));
        entry.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        entry.addProperty("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.addProperty("client_modified", modified);
            entry.addProperty("server_modified", modified);
            entry.addProperty("rev", String.format("%015x", file.lastModified()));
            entry.addProperty("size", file.length());
        }
        return entry;
    }

    private static void error(HttpExchange exchange, int status, String tag, String inner) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        if (inner != null) {
            JsonObject detail = new JsonObject();
            detail.addProperty(".tag", inner);
            error.add(tag, detail);
        }
        JsonObject out = new JsonObject();
        out.addProperty("error_summary", tag + "/" + (inner == null ? "" : inner + "/"));
        out.add("error", error);
        TlsHost.send(exchange, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
