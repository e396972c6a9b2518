// Stands in for a UPnP/DLNA MediaServer on the LAN (a NAS): ContentDirectory Browse over a folder of
// files on jUPnP support's service class, folders as containers and files as items whose res URL
// points at the stand-in's own HTTP file server on 127.0.0.1.
package standin.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StandInMediaServer {

    private final File root;
    private final UDN udn = new UDN(UUID.randomUUID());
    private final HttpServer fileServer;
    private final UpnpService upnpService;

    @SuppressWarnings("unchecked")
    public StandInMediaServer(String friendlyName, File root) throws Exception {
        this.root = root.getCanonicalFile();
        fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fileServer.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        fileServer.start();

        final ContentDirectory contentDirectory = new ContentDirectory();
        LocalService<ContentDirectory> service = new AnnotationLocalServiceBinder().read(AbstractContentDirectoryService.class);
        service.setManager(new DefaultServiceManager<ContentDirectory>(service, null) {
            @Override
            protected ContentDirectory createServiceInstance() {
                return contentDirectory;
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"), new ModelDetails("StandInMediaServer")),
                new LocalService[]{service});
        upnpService = StandInUpnpHost.start(device);
    }

    public UDN getUdn() {
        return udn;
    }

    public void shutdown() {
        upnpService.shutdown();
        fileServer.stop(0);
    }

    /** The file an object ID names (the root folder is "0", the rest are paths under it), or null outside the folder. */
    File fileOf(String objectId) throws IOException {
        File file = "0".equals(objectId) ? root : new File(root, objectId).getCanonicalFile();
        return file.getPath().startsWith(root.getPath()) && file.exists() ? file : null;
    }

    String objectIdOf(File file) {
        return file.equals(root) ? "0" : file.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = fileOf(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mimeTypeOf(file));
        exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : file.length());
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            InputStream in = new FileInputStream(file);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
        }
        exchange.close();
    }

    static String mimeTypeOf(File file) {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    DIDLObject didlObjectOf(File file) throws IOException {
        String id = objectIdOf(file);
        String parentId = file.equals(root) ? "-1" : objectIdOf(file.getParentFile());
        if (file.isDirectory()) {
            String[] children = file.list();
            return new StorageFolder(id, parentId, file.equals(root) ? "Root" : file.getName(), "", children.length, null);
        }
        StringBuilder path = new StringBuilder();
        for (String segment : id.split("/")) path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        String url = "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/files" + path;
        String mimeType = mimeTypeOf(file);
        byte[] head = new byte[44];
        FileInputStream in = new FileInputStream(file);
        int n = in.read(head);
        in.close();
        long seconds = n == head.length ? StandInUpnpHost.wavDurationSeconds(head, file.length()) : 0;
        Res res = new Res(new ProtocolInfo(MimeType.valueOf(mimeType)), file.length(), seconds > 0 ? ModelUtil.toTimeString(seconds) : null, null, url);
        if (mimeType.startsWith("audio/")) return new AudioItem(id, parentId, file.getName(), "", res);
        if (mimeType.startsWith("video/")) return new VideoItem(id, parentId, file.getName(), "", res);
        if (mimeType.startsWith("image/")) return new ImageItem(id, parentId, file.getName(), "", res);
        return new Item(id, parentId, file.getName(), "", new DIDLObject.Class("object.item"));
    }

    class ContentDirectory extends AbstractContentDirectoryService {

        ContentDirectory() {
            super(new ArrayList<String>(), Arrays.asList("dc:title"));
        }

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            try {
                File file = fileOf(objectID);
                if (file == null) throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
                DIDLContent didl = new DIDLContent();
                if (browseFlag == BrowseFlag.METADATA) {
                    add(didl, didlObjectOf(file));
                    return new BrowseResult(new DIDLParser().generate(didl), 1, 1);
                }
                if (!file.isDirectory()) throw new ContentDirectoryException(710, "No such container");
                List<File> children = new ArrayList<File>(Arrays.asList(file.listFiles()));
                Collections.sort(children);
                // Only a descending dc:title criterion has any effect, and it just reverses the
                // list that Collections.sort put in file-path order; any other criterion is
                // ignored rather than applied.
                for (SortCriterion criterion : orderby) {
                    if ("dc:title".equals(criterion.getPropertyName()) && !criterion.isAscending()) Collections.reverse(children);
                }
                int from = (int) Math.min(firstResult, children.size());
                int to = maxResults == 0 ? children.size() : (int) Math.min(firstResult + maxResults, children.size());
                for (File child : children.subList(from, to)) add(didl, didlObjectOf(child));
                return new BrowseResult(new DIDLParser().generate(didl), to - from, children.size());
            } catch (ContentDirectoryException e) {
                throw e;
            } catch (Exception e) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }

        private void add(DIDLContent didl, DIDLObject object) {
            if (object instanceof StorageFolder) didl.addContainer((StorageFolder) object);
            else didl.addItem((Item) object);
        }
    }
}
