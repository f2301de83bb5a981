package com.amazon.whisperlink.util;

import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * The local device, the system services' descriptions, and the access and security rules that
 * a service's description sets.
 */
public class WhisperLinkUtil {
    private static final String TAG = "WhisperLinkUtil";
    private static final String CALLBACK_PREFIX = "wlink_cb_";

    public static final int AUTH_LEVEL_NONE = 0;
    public static final int AUTH_LEVEL_GUEST = 100;
    public static final int AUTH_LEVEL_HOUSEHOLD = 1000;
    public static final int AUTH_LEVEL_ACCOUNT = 1337;
    /** The level of the device itself, the only one that reaches its LOCAL services. */
    public static final int AUTH_LEVEL_LOCAL = Integer.MAX_VALUE;

    private static final Description REGISTRAR_DESCRIPTION =
            systemService("amzn.reg", "Registrar", AccessLevel.ALL, 1);
    private static final Description DEVICE_MANAGER_DESCRIPTION =
            systemService("amzn.dmgr", "DeviceManager", AccessLevel.ALL, 2);
    private static final Description STATE_PROVIDER_DESCRIPTION =
            systemService("amzn.state", "StateProvider", AccessLevel.LOCAL, 1);

    static Description systemService(String sid, String name, AccessLevel accessLevel, int version) {
        Description description = new Description(sid, name, accessLevel.getValue(),
                Security.NO_ENCRYPTION.getValue(), 0, (short) version);
        description.setMinSupportedVersion((short) version);
        return description;
    }

    public static Description getRegistrarServiceDescription() {
        return REGISTRAR_DESCRIPTION.deepCopy();
    }

    public static Description getDeviceManagerServiceDescription() {
        return DEVICE_MANAGER_DESCRIPTION.deepCopy();
    }

    public static Description getStateProviderServiceDescription() {
        return STATE_PROVIDER_DESCRIPTION.deepCopy();
    }

    public static boolean isDeviceManagerService(Description description) {
        return description != null && isDeviceManagerService(description.getSid());
    }

    public static boolean isDeviceManagerService(String sid) {
        return DEVICE_MANAGER_DESCRIPTION.getSid().equals(sid);
    }

    /**
     * The local device; with fullInfo, also its extended information and its routes.
     */
    public static Device getLocalDevice(boolean fullInfo) {
        PlatformManager platform = PlatformManager.getPlatform();
        return platform == null ? null : platform.getLocalDevice(fullInfo);
    }

    public static String getLocalDeviceUUID() {
        Device local = getLocalDevice(false);
        return local == null ? null : local.getUuid();
    }

    public static boolean isLocalDevice(Device device) {
        return device != null && isLocalDevice(device.getUuid());
    }

    public static boolean isLocalDevice(String uuid) {
        return uuid != null && uuid.equals(getLocalDeviceUUID());
    }

    /**
     * A known device by uuid, the local one included, or null.
     */
    public static Device getDevice(String uuid) {
        if (isLocalDevice(uuid)) {
            return getLocalDevice(true);
        }
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            conn = getRegistrarConnection();
            return conn.getClient().getDevice(uuid);
        } catch (TException e) {
            Log.debug(TAG, "Unknown device " + uuid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * The device that opened the connection: the known device of its uuid, or else (a device not
     * discovered yet) a device that carries only that uuid.
     */
    public static Device getRequestingDevice(TWhisperLinkTransport transport) {
        Device device = getDevice(transport.getUUID());
        return device != null ? device : new Device().setUuid(transport.getUUID());
    }

    /**
     * A connection to this device's registrar, connected.
     */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() throws TException {
        Connection<Registrar.Iface, Registrar.Client> conn = new Connection<Registrar.Iface, Registrar.Client>(
                getLocalDevice(false), getRegistrarServiceDescription(), new Registrar.Client.Factory());
        conn.connect();
        return conn;
    }

    public static WPServer createDefaultServer(WPProcessor... processors) {
        return new WPServer(new WPServer.Args(Arrays.asList(processors)));
    }

    /**
     * Points the callback at the latest information of its device.
     */
    public static void refreshDeviceInCallback(DeviceCallback callback) {
        if (callback != null && callback.getDevice() != null) {
            Device latest = getDevice(callback.getDevice().getUuid());
            if (latest != null) {
                callback.setDevice(latest);
            }
        }
    }

    /**
     * Whether the device answers on the channel within the time.
     */
    public static boolean checkConnectivity(Device device, String channel, int timeoutMillis) {
        Connection<DeviceManager.Iface, DeviceManager.Client> conn = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                device, getDeviceManagerServiceDescription(), new DeviceManager.Client.Factory());
        try {
            conn.connect(channel);
            conn.getClient().getDeviceServicesBySid(DEVICE_MANAGER_DESCRIPTION.getSid());
            return true;
        } catch (TException e) {
            Log.debug(TAG, "No connectivity to " + printDeviceUuid(device) + " on " + channel + ": " + e.getMessage());
            return false;
        } finally {
            conn.close();
        }
    }

    public static boolean isCallback(Description description) {
        return description != null && isCallback(description.getSid());
    }

    public static boolean isCallback(String sid) {
        return sid != null && sid.startsWith(CALLBACK_PREFIX);
    }

    public static boolean isService(Description description) {
        return description != null && !isCallback(description);
    }

    /**
     * A public service is one that is not hidden.
     */
    public static boolean isServicePublic(int accessLevel) {
        return !ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.HIDDEN);
    }

    public static boolean isServicePublic(Description description) {
        return isServicePublic(description.getAccessLevel());
    }

    public static boolean containsService(List<Description> services, String sid) {
        if (services != null) {
            for (Description service : services) {
                if (service.getSid() != null && service.getSid().equals(sid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The lowest authorization level that opens the service: 0 for open access, else the lowest
     * of guest (100), household (1000) and account (1337) among its access levels.
     */
    public static int getLowestAuthenticationLevel(Description description) {
        return lowestAuthenticationLevel(description.getAccessLevel());
    }

    private static int lowestAuthenticationLevel(int accessLevel) {
        if (ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.GUEST)) {
            return AUTH_LEVEL_GUEST;
        }
        if (ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.FAMILY)) {
            return AUTH_LEVEL_HOUSEHOLD;
        }
        if (ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.ACCOUNT)) {
            return AUTH_LEVEL_ACCOUNT;
        }
        return AUTH_LEVEL_NONE;
    }

    public static boolean serviceRequiresAuthentication(int accessLevel) {
        return lowestAuthenticationLevel(accessLevel) > AUTH_LEVEL_NONE;
    }

    /**
     * Whether a device at the authorization level may see the service.
     */
    public static boolean isServiceWithinAccessLevel(Description description, int authLevel) {
        return isServicePublic(description) && getLowestAuthenticationLevel(description) <= authLevel
                && (authLevel == AUTH_LEVEL_LOCAL || !isServiceLocalOnly(description));
    }

    /**
     * A LOCAL service is called on its own device only; a bridge service stays in reach.
     */
    private static boolean isServiceLocalOnly(Description description) {
        return ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL)
                && !isBridgeService(description);
    }

    /**
     * A LOCAL service that requires a device: it is served on this device for that device.
     */
    public static boolean isBridgeService(Description description) {
        return ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL)
                && ThriftEnumBitFieldUtil.contains(description.getFlags(), Flags.REQUIRE_DEVICE);
    }

    /**
     * The authorization level that the device's account and household hints suggest.
     */
    public static int getHintedAuthLevel(Device device) {
        if (device == null) {
            return AUTH_LEVEL_NONE;
        }
        if (isLocalDevice(device)) {
            return AUTH_LEVEL_LOCAL;
        }
        Device local = getLocalDevice(false);
        if (local == null) {
            return AUTH_LEVEL_NONE;
        }
        if (!StringUtil.isEmpty(device.getAccountHint()) && device.getAccountHint().equals(local.getAccountHint())) {
            return AUTH_LEVEL_ACCOUNT;
        }
        if (!StringUtil.isEmpty(device.getFamilyHint()) && device.getFamilyHint().equals(local.getFamilyHint())) {
            return AUTH_LEVEL_HOUSEHOLD;
        }
        return AUTH_LEVEL_NONE;
    }

    /**
     * The authorization level that this device holds a record of for the device.
     */
    public static int getCurrentAuthorizationLevelForDevice(Device device) {
        if (isLocalDevice(device)) {
            return AUTH_LEVEL_ACCOUNT;
        }
        Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> conn =
                new Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client>(getLocalDevice(false),
                        AuthDaemonInternalService.SERVICE_DESCRIPTION, new AuthDaemonInternal.Client.Factory());
        try {
            Map<String, Integer> levels = conn.connect().getCurrentAuths();
            Integer level = levels.get(device.getUuid());
            return level == null ? AUTH_LEVEL_NONE : level;
        } catch (TException e) {
            Log.warning(TAG, "Cannot read the current authorizations: " + e.getMessage());
            return AUTH_LEVEL_NONE;
        } finally {
            conn.close();
        }
    }

    public static boolean serviceRequiresInternalEncryption(int security) {
        return ThriftEnumBitFieldUtil.contains(security, Security.INTERNAL_ENCRYPTION);
    }

    public static boolean serviceRequiresEncryption(Description description) {
        return ThriftEnumBitFieldUtil.contains(description.getSecurity(), Security.SERVICE_ENCRYPTION);
    }

    public static boolean serviceRequiresVerification(Description description) {
        return ThriftEnumBitFieldUtil.contains(description.getSecurity(), Security.VERIFIED);
    }

    public static boolean serviceRequiresAmazonSigning(Description description) {
        return ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.AMAZON);
    }

    /**
     * The data that a token for the service vouches for, as {@code key:value,...}: the service id
     * and {@code aa} when the service takes callers from signed applications only; null when the
     * service needs nothing vouched for.
     */
    public static String buildVerificationData(Description description) {
        if (!serviceRequiresAmazonSigning(description)) {
            return null;
        }
        return "sid:" + description.getSid() + ",aa:1";
    }

    public static String printDeviceUuid(Device device) {
        return device == null ? "null" : device.getUuid();
    }

    public static String getFormattedDeviceUuid(Device device) {
        return device == null ? "[null]" : "[" + device.getFriendlyName() + " (" + device.getUuid() + ")]";
    }

    public static String printDeviceUuidAndRoutes(Device device) {
        if (device == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder(device.getUuid()).append(" routes:");
        if (device.getRoutes() != null) {
            for (Map.Entry<String, Route> route : device.getRoutes().entrySet()) {
                text.append(' ').append(route.getKey()).append('=').append(route.getValue());
            }
        }
        return text.toString();
    }

    public static String printDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return printDeviceUuid(callback.getDevice()) + "/"
                + (callback.getCallbackService() == null ? "null" : callback.getCallbackService().getSid());
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "[null]";
        }
        return "[" + getFormattedDeviceUuid(callback.getDevice()) + " "
                + (callback.getCallbackService() == null ? "null" : callback.getCallbackService().getSid())
                + " on " + callback.getCommChannelId() + "]";
    }

    /**
     * Separates the service id from the activity id in the WPEN id of an activity.
     */
    private static final String WPEN_ACTIVITY_SEPARATOR = "#";

    /**
     * The id under which the WPEN properties of an activity are published: the service id for a
     * plain service (null activity id), else the service id and the activity id joined by
     * {@code #}. {@link #getActivityKeyFromWPENId} is its inverse.
     */
    public static String getWPENId(String serviceId, String activityId) {
        if (serviceId == null || activityId == null) {
            return serviceId;
        }
        return serviceId + WPEN_ACTIVITY_SEPARATOR + activityId;
    }

    /**
     * The activity key that a WPEN id names; a plain service id gives a key without activity id.
     */
    public static com.amazon.whisperlink.service.activity.BasicActivityKey getActivityKeyFromWPENId(String wpenId) {
        if (wpenId == null) {
            return null;
        }
        int separator = wpenId.indexOf(WPEN_ACTIVITY_SEPARATOR);
        com.amazon.whisperlink.service.activity.BasicActivityKey key =
                new com.amazon.whisperlink.service.activity.BasicActivityKey(
                        separator < 0 ? wpenId : wpenId.substring(0, separator));
        if (separator >= 0) {
            key.setActivityId(wpenId.substring(separator + WPEN_ACTIVITY_SEPARATOR.length()));
        }
        return key;
    }
}
