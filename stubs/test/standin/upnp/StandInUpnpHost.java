// Stands in for the network side of a UPnP device on the LAN: one jUPnP service per stand-in device,
// bound to 127.0.0.1 only (lo, where SSDP multicast stays in the tests' namespace), configured like
// the app's AndroidUpnpServiceConfiguration plus a stream server on the JDK's HTTP server (JVM only,
// which is where the stand-ins run) serving the device's descriptors and SOAP control through jUPnP's
// HttpExchangeUpnpStream.
package standin.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.fourthline.cling.android.AndroidNetworkAddressFactory;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

class StandInUpnpHost {

    /** Starts a jUPnP service on 127.0.0.1 that hosts and announces the device. */
    static UpnpService start(LocalDevice device) {
        return start(device, null);
    }

    /** As start(device), its description served with a DIAL Application-URL header unless null. */
    static UpnpService start(LocalDevice device, final String applicationUrl) {
        UpnpService upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new AndroidNetworkAddressFactory("127.0.0.1", streamListenPort, multicastResponsePort);
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new JdkStreamServer(applicationUrl);
            }
        });
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
        return upnpService;
    }

    /** Seconds of sound in a PCM WAV file of the given length whose first bytes are given; 0 for other files. */
    static long wavDurationSeconds(byte[] head, long length) {
        if (head.length < 44 || !new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE")) return 0;
        long byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (long) (head[31] & 0xff) << 24;
        return byteRate == 0 ? 0 : (length - 44) / byteRate;
    }

    static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {

        private HttpServer server;
        private final String applicationUrl;

        JdkStreamServer(String applicationUrl) {
            this.applicationUrl = applicationUrl;
        }

        public void init(InetAddress bindAddress, final Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
            } catch (IOException e) {
                throw new InitializationException("Can't start the stream server on " + bindAddress, e);
            }
            server.setExecutor(router.getConfiguration().getStreamServerExecutorService());
            server.createContext("/", new HttpHandler() {
                public void handle(final HttpExchange exchange) {
                    if (applicationUrl != null && exchange.getRequestURI().getPath().endsWith("/desc")) {
                        exchange.getResponseHeaders().add("Application-URL", applicationUrl);
                    }
                    new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                        @Override
                        protected Connection createConnection() {
                            return new Connection() {
                                public boolean isOpen() {
                                    return true;
                                }

                                public InetAddress getRemoteAddress() {
                                    return exchange.getRemoteAddress().getAddress();
                                }

                                public InetAddress getLocalAddress() {
                                    return exchange.getLocalAddress().getAddress();
                                }
                            };
                        }
                    }.run();
                }
            });
        }

        public int getPort() {
            return server.getAddress().getPort();
        }

        public void stop() {
            server.stop(0);
        }

        public StreamServerConfiguration getConfiguration() {
            return new StreamServerConfiguration() {
                public int getListenPort() {
                    return 0;
                }
            };
        }

        public void run() {
            server.start();
        }
    }
}
