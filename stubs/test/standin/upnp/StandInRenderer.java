// Stands in for a UPnP/DLNA MediaRenderer on the LAN (a TV or speaker): AVTransport (SetAVTransportURI,
// Play, Pause, Stop, Seek by REL_TIME, GetTransportInfo, GetPositionInfo) and RenderingControl
// (GetVolume, SetVolume) on jUPnP support's service classes, keeping the state the actions set. It
// fetches each URI it is given over HTTP, reads it fully and records the byte count.
package standin.upnp;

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
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.UUID;

/**
 * Keeps one AVTransport and one RenderingControl object in fields, and the service managers built
 * in the constructor hand back those same objects, so the SOAP actions jUPnP dispatches and the
 * getters here read and change the same state. While PLAYING, the position is the stored
 * milliseconds plus the time since playingSince, and it is capped at the duration once that is
 * known. The duration comes from the res duration of the first DIDL item in the metadata. Failing
 * that, it comes from the WAV header after the background fetch, which records its results only if
 * the URI it fetched is still the current one.
 */
public class StandInRenderer {

    private final AVTransport transport = new AVTransport();
    private final RenderingControl renderingControl = new RenderingControl();
    private final UDN udn = new UDN(UUID.randomUUID());
    private final UpnpService upnpService;

    public StandInRenderer(String friendlyName) throws Exception {
        this(friendlyName, "Stand-in");
    }

    /** manufacturer: what the description names, or null for none. */
    @SuppressWarnings("unchecked")
    public StandInRenderer(String friendlyName, String manufacturer) throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<AVTransport> avTransportService = binder.read(AbstractAVTransportService.class);
        avTransportService.setManager(new DefaultServiceManager<AVTransport>(avTransportService, null) {
            @Override
            protected AVTransport createServiceInstance() {
                return transport;
            }
        });
        LocalService<RenderingControl> renderingControlService = binder.read(AbstractAudioRenderingControl.class);
        renderingControlService.setManager(new DefaultServiceManager<RenderingControl>(renderingControlService, null) {
            @Override
            protected RenderingControl createServiceInstance() {
                return renderingControl;
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails(manufacturer), new ModelDetails("StandInRenderer")),
                new LocalService[]{avTransportService, renderingControlService});
        upnpService = StandInUpnpHost.start(device);
    }

    public UDN getUdn() {
        return udn;
    }

    public TransportState getTransportState() {
        return transport.state;
    }

    public String getUri() {
        return transport.uri;
    }

    public String getMetaData() {
        return transport.metaData;
    }

    public long getPositionSeconds() {
        return transport.positionMillis() / 1000;
    }

    public int getVolume() {
        return renderingControl.volume;
    }

    /** Bytes read from the current URI; -1 until it has been read to its end, or when reading failed. */
    public long getFetchedBytes() {
        return transport.fetchedBytes;
    }

    public void shutdown() {
        upnpService.shutdown();
    }

    static class AVTransport extends AbstractAVTransportService {

        volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
        volatile String uri = "";
        volatile String metaData = "";
        volatile long durationSeconds;
        volatile long fetchedBytes = -1;
        private long positionMillis;
        private long playingSince;

        synchronized long positionMillis() {
            long position = positionMillis + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
            return durationSeconds > 0 ? Math.min(position, durationSeconds * 1000) : position;
        }

        @Override
        public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
            uri = currentURI;
            metaData = currentURIMetaData == null ? "" : currentURIMetaData;
            state = TransportState.STOPPED;
            positionMillis = 0;
            durationSeconds = 0;
            try {
                DIDLContent didl = new DIDLParser().parse(metaData);
                String duration = didl.getItems().get(0).getResources().get(0).getDuration();
                if (duration != null) durationSeconds = ModelUtil.fromTimeString(duration);
            } catch (Exception e) {
                // No DIDL item with a duration: the duration comes from the media if it tells.
            }
            fetch(currentURI);
        }

        private void fetch(final String url) {
            fetchedBytes = -1;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
                        InputStream in = connection.getInputStream();
                        byte[] buffer = new byte[8192];
                        byte[] head = new byte[44];
                        long count = 0;
                        for (int n; (n = in.read(buffer)) != -1; count += n) {
                            if (count < head.length) System.arraycopy(buffer, 0, head, (int) count, (int) Math.min(n, head.length - count));
                        }
                        in.close();
                        synchronized (AVTransport.this) {
                            if (!url.equals(uri)) return;
                            if (durationSeconds == 0) durationSeconds = StandInUpnpHost.wavDurationSeconds(head, count);
                            fetchedBytes = count;
                        }
                    } catch (Exception e) {
                        System.err.println("StandInRenderer: fetching " + url + " failed: " + e);
                    }
                }
            }, "StandInRenderer fetch").start();
        }

        @Override
        public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            if (state == TransportState.NO_MEDIA_PRESENT) throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            if (state != TransportState.PLAYING) playingSince = System.currentTimeMillis();
            state = TransportState.PLAYING;
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            if (state != TransportState.PLAYING) throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            positionMillis = positionMillis();
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            if (state != TransportState.NO_MEDIA_PRESENT) state = TransportState.STOPPED;
            positionMillis = 0;
        }

        @Override
        public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
            if (!"REL_TIME".equals(unit)) throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED);
            if (state == TransportState.NO_MEDIA_PRESENT) throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            try {
                positionMillis = ModelUtil.fromTimeString(target) * 1000;
            } catch (RuntimeException e) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET);
            }
            playingSince = System.currentTimeMillis();
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(state, TransportStatus.OK, "1");
        }

        @Override
        public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            String relTime = ModelUtil.toTimeString(positionMillis() / 1000);
            return new PositionInfo(1, ModelUtil.toTimeString(durationSeconds), metaData, uri, relTime, relTime, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(uri, metaData);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            switch (state) {
                case PLAYING:
                    return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                case PAUSED_PLAYBACK:
                    return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
                case STOPPED:
                    return new TransportAction[]{TransportAction.Play, TransportAction.Seek};
                default:
                    return new TransportAction[0];
            }
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        // Not offered by this renderer.

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) throws AVTransportException {
            throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) throws AVTransportException {
            throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
        }
    }

    static class RenderingControl extends AbstractAudioRenderingControl {

        volatile int volume = 50;
        volatile boolean mute;

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            mute = desiredMute;
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }
}
