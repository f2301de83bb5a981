// Stand-in for the cloud messaging SDK, which no registry serves: a device, known by its device
// type and serial number, and, as a sender, by the account it is signed in to.
package amazon.communication.identity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DeviceIdentity extends EndpointIdentity {

    static final String DEVICE = "device:";
    static final String ACCOUNT = ":account:";

    private final String deviceType;
    private final String deviceSerialNumber;
    private final String account;

    DeviceIdentity(String deviceType, String deviceSerialNumber, String account) {
        this.deviceType = deviceType;
        this.deviceSerialNumber = deviceSerialNumber;
        this.account = account;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * The same device without the account part.
     */
    public DeviceIdentity toNonAccountEndpoint() {
        return new DeviceIdentity(deviceType, deviceSerialNumber, null);
    }

    @Override
    public String toString() {
        return URN_PREFIX + DEVICE + encode(deviceType) + ":" + encode(deviceSerialNumber)
                + (account == null ? "" : ACCOUNT + encode(account));
    }

    static String encode(String part) {
        return URLEncoder.encode(String.valueOf(part), StandardCharsets.UTF_8);
    }
}
