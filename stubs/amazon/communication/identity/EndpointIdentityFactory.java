// Stand-in for the cloud messaging SDK, which no registry serves: makes endpoint identities and
// reads them back from their URNs.
package amazon.communication.identity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class EndpointIdentityFactory {

    private EndpointIdentityFactory() {
    }

    public static DeviceIdentity createDeviceIdentity(String deviceType, String deviceSerialNumber) {
        return new DeviceIdentity(deviceType, deviceSerialNumber, null);
    }

    /**
     * The identity of a device as it sends under the given account.
     */
    public static DeviceIdentity createDeviceIdentity(String deviceType, String deviceSerialNumber, String account) {
        return new DeviceIdentity(deviceType, deviceSerialNumber, account);
    }

    public static EndpointIdentity createServiceIdentity(String name) {
        return new ServiceIdentity(name);
    }

    /**
     * Returns the identity that the URN names, or null when the URN is not one.
     */
    public static EndpointIdentity createFromUrn(String urn) {
        String devicePrefix = EndpointIdentity.URN_PREFIX + DeviceIdentity.DEVICE;
        if (urn == null || !urn.startsWith(devicePrefix)) {
            return null;
        }
        String[] parts = urn.substring(devicePrefix.length()).split(":", -1);
        if (parts.length == 2) {
            return new DeviceIdentity(decode(parts[0]), decode(parts[1]), null);
        }
        if (parts.length == 4 && (":" + parts[2] + ":").equals(DeviceIdentity.ACCOUNT)) {
            return new DeviceIdentity(decode(parts[0]), decode(parts[1]), decode(parts[3]));
        }
        return null;
    }

    private static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }
}
