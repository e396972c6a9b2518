// Stands in for Cling's Android part (org.fourthline.cling.android, not served): jUPnP's default
// configuration bound to the phone's Wi-Fi address (set by AndroidRouter before each start), with a
// stream client on HttpURLConnection in place of jUPnP's Jetty client. The phone hosts no devices
// and takes no events, so it runs no stream server.
package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    volatile String address;

    public AndroidUpnpServiceConfiguration() {
        // Any free ports; false: skip jUPnP's refusal to run its default configuration on Android.
        super(0, 0, false);
    }

    // jUPnP 2.5.2's own pool keeps one thread and queues the rest behind the first long-running
    // task (the registry maintainer), so no datagram is ever sent or received: use a growing pool
    // that, like jUPnP's, drops what is handed in while it shuts down.
    @Override
    protected ExecutorService createDefaultExecutorService() {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        // Cling's own factory takes only the two ports and finds the Wi-Fi interface itself. Here
        // the address field is read at the moment jUPnP calls this, so it has to be set before
        // startup, and a null address gives a factory with no interface.
        return new AndroidNetworkAddressFactory(address, streamListenPort, multicastResponsePort);
    }

    @Override
    public StreamClient createStreamClient() {
        return new UrlConnectionStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
        });
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return null;
    }

    static class UrlConnectionStreamClient extends AbstractStreamClient<StreamClientConfiguration, HttpURLConnection> {

        private final StreamClientConfiguration configuration;

        UrlConnectionStreamClient(StreamClientConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        protected HttpURLConnection createRequest(StreamRequestMessage requestMessage) {
            try {
                HttpURLConnection connection = (HttpURLConnection) requestMessage.getUri().toURL().openConnection(Proxy.NO_PROXY);
                connection.setRequestMethod(requestMessage.getOperation().getHttpMethodName());
                connection.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setInstanceFollowRedirects(false);
                if (!requestMessage.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
                    connection.setRequestProperty("User-Agent", configuration.getUserAgentValue(
                            requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
                }
                for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                return connection;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage requestMessage, final HttpURLConnection connection) {
            return new Callable<StreamResponseMessage>() {
                public StreamResponseMessage call() throws Exception {
                    try {
                        if (requestMessage.hasBody()) {
                            byte[] body = requestMessage.getBodyBytes();
                            connection.setDoOutput(true);
                            connection.setFixedLengthStreamingMode(body.length);
                            OutputStream out = connection.getOutputStream();
                            out.write(body);
                            out.close();
                        }
                        int status = connection.getResponseCode();
                        StreamResponseMessage responseMessage = new StreamResponseMessage(new UpnpResponse(status, connection.getResponseMessage()));
                        UpnpHeaders headers = new UpnpHeaders();
                        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                            // The status line comes under a null name.
                            if (header.getKey() != null) headers.put(header.getKey(), header.getValue());
                        }
                        responseMessage.setHeaders(headers);
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        byte[] body = in == null ? new byte[0] : IO.readBytes(in);
                        if (body.length > 0) {
                            if (responseMessage.isContentTypeMissingOrText()) {
                                responseMessage.setBodyCharacters(body);
                            } else {
                                responseMessage.setBody(UpnpMessage.BodyType.BYTES, body);
                            }
                        }
                        return responseMessage;
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        }

        @Override
        protected void abort(HttpURLConnection connection) {
            connection.disconnect();
        }

        @Override
        protected boolean logExecutionException(Throwable t) {
            return false;
        }

        /**
         * This is empty, unlike jUPnP's Jetty client, which has an HTTP client to stop. Here each
         * connection is disconnected when its call ends or is aborted, and the executor belongs to
         * the configuration.
         */
        @Override
        public void stop() {
        }
    }
}
