// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: reads the
// description of a device found on the network and adds the device to the registry.
package org.fourthline.cling.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;

/**
 * In this stub, only the device description is read, over HttpURLConnection, and the device is
 * added without its service descriptions; Cling's RetrieveRemoteDescriptors takes a RemoteDevice,
 * uses the configured stream client and also retrieves each service's descriptor before it
 * registers the device.
 */
public class RetrieveRemoteDescriptors implements Runnable {

    private static final int TIMEOUT_MILLIS = 5000;

    private final UpnpService upnpService;
    private final RemoteDeviceIdentity identity;

    public RetrieveRemoteDescriptors(UpnpService upnpService, RemoteDeviceIdentity identity) {
        this.upnpService = upnpService;
        this.identity = identity;
    }

    /**
     * Handles an alive notification or an answer to a search: a known device is kept longer, an
     * unknown one has its description read. This stack's own devices are left out.
     */
    public static void discover(UpnpService upnpService, UpnpMessage<?> advertisement) {
        UpnpHeaders headers = advertisement.getHeaders();
        UDN udn = UDN.valueOf(headers.getFirstValue(UpnpHeader.Type.USN.getHttpName()));
        UpnpHeader location = headers.getFirstHeader(UpnpHeader.Type.LOCATION);
        Registry registry = upnpService.getRegistry();
        if (udn == null || location == null || registry.getLocalDevice(udn, false) != null) {
            return;
        }
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, maxAge(headers), (URL) location.getValue());
        if (!registry.update(identity) && registry.startRetrieval(udn)) {
            upnpService.getConfiguration().getAsyncProtocolExecutor().execute(
                    new RetrieveRemoteDescriptors(upnpService, identity));
        }
    }

    private static int maxAge(UpnpHeaders headers) {
        String cacheControl = headers.getFirstValue(UpnpHeader.Type.MAX_AGE.getHttpName());
        if (cacheControl != null) {
            for (String directive : cacheControl.split(",")) {
                String[] pair = directive.trim().split("=");
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("max-age")) {
                    try {
                        return Integer.parseInt(pair[1].trim());
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return RemoteDeviceIdentity.DEFAULT_MAX_AGE_SECONDS;
    }

    @Override
    public void run() {
        Registry registry = upnpService.getRegistry();
        RemoteDevice device = new RemoteDevice(identity, null);
        try {
            StreamResponseMessage answer = get(identity.getDescriptorURL());
            UpnpHeader applicationUrl = answer.getHeaders().getFirstHeader(UpnpHeader.Type.APPLICATION_URL);
            UpnpHeader deviceInfo = answer.getHeaders().getFirstHeader(UpnpHeader.Type.EXT_AMAZON_DEVICE_INFO);
            device = new RemoteDevice(identity, new DeviceDetails(null, null, null, null, null, null, null,
                    applicationUrl == null ? null : (URL) applicationUrl.getValue(),
                    deviceInfo == null ? null : (String) deviceInfo.getValue(), null, null, null));
            RemoteDevice described = upnpService.getConfiguration().getDeviceDescriptorBinderUDA10()
                    .describe(device, answer.getBodyString());
            registry.notifyDiscoveryStarted(described);
            registry.addDevice(described);
        } catch (Exception e) {
            registry.notifyDiscoveryFailure(device, e);
        } finally {
            registry.endRetrieval(identity.getUdn());
        }
    }

    private static StreamResponseMessage get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != 200) {
                throw new IOException("Description at " + url + " answered " + connection.getResponseCode());
            }
            StreamResponseMessage answer = new StreamResponseMessage(
                    new UpnpResponse(200, connection.getResponseMessage()));
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    answer.getHeaders().put(header.getKey(), header.getValue());
                }
            }
            try (InputStream in = connection.getInputStream()) {
                answer.setBodyCharacters(in.readAllBytes());
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
