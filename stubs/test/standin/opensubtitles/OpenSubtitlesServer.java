// Stand-in for the OpenSubtitles web API that SubtitleDownloader calls: the XML-RPC methods LogIn,
// NoOperation, SearchSubtitles and LogOut at http://api.opensubtitles.org/xml-rpc, and the zip
// downloads its ZipDownloadLink values name. Listens on 127.0.0.1:80; runs and tests reach it
// through the hosts file (src/test/resources/hosts) that maps api.opensubtitles.org there. Its
// catalogue is the .srt files of a folder the run makes: a file's title is its name without
// ".srt", a search finds the titles holding the query (any case), and each download link gives
// a zip with that file in a folder.
package standin.opensubtitles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class OpenSubtitlesServer {
    private final HttpServer server;
    private final File folder;
    private final Set<String> sessions = new HashSet<>();
    /** Subtitle id to file name, and downloads per id. */
    private final List<String> ids = new ArrayList<>();
    private final Map<String, Integer> downloads = new HashMap<>();

    public OpenSubtitlesServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/xml-rpc", this::rpc);
        server.createContext("/download/", this::download);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void rpc(HttpExchange exchange) throws IOException {
        Map<String, Object> result = new HashMap<>();
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            List<Object> params = new ArrayList<>();
            for (Element param : children(child(call, "params"))) {
                params.add(value(child(param, "value")));
            }
            String method = child(call, "methodName").getTextContent().trim();
            result.put("status", answer(method, params, exchange.getRequestHeaders().getFirst("Host"), result));
        } catch (Exception e) {
            result.put("status", "400 Bad request");
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param>");
        write(out, result);
        send(exchange, 200, "text/xml", out.append("</param></params></methodResponse>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String method, List<Object> params, String host, Map<String, Object> result) {
        switch (method) {
            case "LogIn":
                String token = UUID.randomUUID().toString();
                sessions.add(token);
                result.put("token", token);
                return "200 OK";
            case "NoOperation":
                return sessions.contains(params.get(0)) ? "200 OK" : "406 No session";
            case "LogOut":
                return sessions.remove(params.get(0)) ? "200 OK" : "406 No session";
            case "SearchSubtitles":
                if (!sessions.contains(params.get(0))) return "406 No session";
                List<Object> data = new ArrayList<>();
                // Each criteria struct gives only its query here: fields the real SearchSubtitles
                // also filters on, such as sublanguageid and moviehash, are ignored, so every file
                // whose title holds the query is returned whatever language or hash was asked for.
                for (Object criteria : ((Map<?, ?>) params.get(1)).values()) {
                    String query = String.valueOf(((Map<?, ?>) criteria).get("query")).toLowerCase();
                    String[] names = folder.list();
                    Arrays.sort(names);
                    for (String name : names) {
                        String title = name.replaceFirst("\\.srt$", "");
                        if (name.endsWith(".srt") && title.toLowerCase().contains(query)) {
                            if (!ids.contains(name)) ids.add(name);
                            String id = String.valueOf(ids.indexOf(name) + 1);
                            Map<String, Object> hit = new HashMap<>();
                            hit.put("IDSubtitle", id);
                            hit.put("MovieReleaseName", title);
                            // LanguageName and SubRating are fixed values in this stub, while the
                            // real service reports each subtitle's own language and rating.
                            hit.put("LanguageName", "English");
                            hit.put("SubRating", "0.0");
                            hit.put("SubDownloadsCnt", String.valueOf(downloads.getOrDefault(id, 0)));
                            hit.put("ZipDownloadLink", "http://" + host + "/download/" + id + ".zip");
                            data.add(hit);
                        }
                    }
                }
                result.put("data", data.toArray());
                return "200 OK";
            default:
                return "405 Method not allowed";
        }
    }

    private synchronized void download(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("^/download/|\\.zip$", "");
        int index = id.matches("\\d+") ? Integer.parseInt(id) - 1 : -1;
        File file = index >= 0 && index < ids.size() ? new File(folder, ids.get(index)) : null;
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        downloads.merge(id, 1, Integer::sum);
        String dir = file.getName().replaceFirst("\\.srt$", "") + "/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(dir));
            zip.putNextEntry(new ZipEntry(dir + file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<>();
        for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    private static Element child(Node node, String name) {
        for (Element e : children(node)) {
            if (e.getTagName().equals(name)) return e;
        }
        return null;
    }

    /** An XML-RPC value: struct as Map, array as List, any other type as its text. */
    private static Object value(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) return value.getTextContent();
        Element type = typed.get(0);
        if (type.getTagName().equals("struct")) {
            Map<String, Object> map = new HashMap<>();
            for (Element member : children(type)) {
                map.put(child(member, "name").getTextContent(), value(child(member, "value")));
            }
            return map;
        }
        if (type.getTagName().equals("array")) {
            List<Object> list = new ArrayList<>();
            for (Element item : children(child(type, "data"))) list.add(value(item));
            return list;
        }
        return type.getTextContent();
    }

    private static void write(StringBuilder out, Object value) {
        out.append("<value>");
        if (value instanceof Map) {
            out.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                out.append("<member><name>").append(member.getKey()).append("</name>");
                write(out, member.getValue());
                out.append("</member>");
            }
            out.append("</struct>");
        } else if (value instanceof Object[]) {
            out.append("<array><data>");
            for (Object item : (Object[]) value) write(out, item);
            out.append("</data></array>");
        } else {
            out.append("<string>").append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        }
        out.append("</value>");
    }
}
