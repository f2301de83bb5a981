/*
 * Translates between WhisperLink device and service records and the records of a discovery
 * service, in both directions. buildRegisterInput turns a local Device and its service
 * Descriptions into a RegisterInput, packing the inet route into one colon-delimited URI and bit
 * masks into lists of names. buildDeviceServices reverses this for a received DeviceInfo,
 * rebuilding a Device with a "cloud" route plus Descriptions. Both directions share the capability
 * keys and the negative sentinels declared below, so a change on one side must be matched on the
 * other. addSsidToDeviceRoute must run before buildInetUri for that method to return a URI.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.dp.discovery.DeviceInfo;
import com.amazon.dp.discovery.Endpoint;
import com.amazon.dp.discovery.ExtendedInfo;
import com.amazon.dp.discovery.RegisterInput;
import com.amazon.dp.discovery.Service;
import com.amazon.whisperlink.port.android.transport.tcomm.TCommRoute;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DPDiscoveryServiceUtil {
    /**
     * Namespace under which every registration built here is filed.
     */
    public static final String NAMESPACE = "com.amazon.whisperlink";
    private static final String TAG = "DPDiscoveryServiceUtil";
    /**
     * Keys written into the capabilities map by buildExtendedInfo and read back, then removed, by
     * setExtendedInfo.
     */
    private static final String WP_DEVICE_TYPE = "WPDeviceType";
    private static final String WP_DEVICE_ACCOUNT_HINT = "WPDeviceAccountHint";
    private static final String WP_DEVICE_HOUSEHOLD_HINT = "WPDeviceHouseholdHint";
    private static final String WP_DEVICE_CDS_ID = "WPDeviceCdsId";
    private static final String WP_DEVICE_REQUIRE_TOKEN_EXCHANGE = "requireTokenExchange";
    private static final String ACCESS_LEVEL_APPLICATION = "APPLICATION";
    private static final String FRIENDLY_NAME_NOT_PRESENT = "FriendlyNameNotPresent";
    /**
     * Sentinels that mark absent data on the wire. -1 stands for no minimum version. -2 as
     * capabilities version means the device had no extended info, and -3 means extended info
     * without a capabilities dictionary.
     */
    private static final int MIN_VERSION_NOT_PRESENT = -1;
    private static final int EXTENDED_INFO_NOT_PRESENT = -2;
    private static final int ADDITIONAL_CAPABILITIES_NOT_PRESENT = -3;
    /**
     * The inet URI is this prefix followed by name/value pairs, all joined with URI_DELIMITER.
     */
    private static final String INET_ROUTE_URI_PREFIX = "uri:urn:inet-endpoint";
    private static final String URI_FIELD_SSID = "ssid";
    private static final String URI_FIELD_MAC = "mac";
    private static final String URI_FIELD_IPV4 = "ipv4";
    private static final String URI_FIELD_UNSEC_PORT = "unsec";
    private static final String URI_FIELD_SEC_PORT = "sec";
    private static final char URI_DELIMITER = ':';


    /**
     * Always sets an endpoints list, possibly empty, and adds one "inet" endpoint only when
     * buildInetUri yields a URI. Services that WhisperLinkUtil.isServicePublic rejects are left
     * out, so a device whose services are all private registers with an empty service list.
     */
    public static RegisterInput buildRegisterInput(Device device, List<Description> descriptions, String status) {
        RegisterInput registerInput = new RegisterInput();
        registerInput.setNamespace(NAMESPACE);
        registerInput.setName(device.getFriendlyName());
        registerInput.setProvidedId(device.getUuid());
        registerInput.setStatus(status);
        registerInput.setEndpoints(new ArrayList<Endpoint>());

        String inetUri = buildInetUri(device);

        if (inetUri != null) {
            Endpoint inetEndpoint = new Endpoint();
            inetEndpoint.setUrl(inetUri);
            inetEndpoint.setProtocol("inet");
            registerInput.getEndpoints().add(inetEndpoint);
        }
        registerInput.setExtendedInfo(buildExtendedInfo(device));
        List<Service> servicesToUpload = new ArrayList<>();
        // A null list (the registrar could not be asked) uploads no services.
        for (Description service : descriptions == null ? new ArrayList<Description>() : descriptions) {
            if (!WhisperLinkUtil.isServicePublic(service)) {
                Log.debug(TAG, "Skipping upload for " + service + " as its not public.");
                continue;
            }
            Service serviceToUpload = new Service();
            serviceToUpload.setName(buildFriendlyName(service));
            serviceToUpload.setSid(service.getSid());
            // The version travels as text, for example 3 becomes "3", and buildDeviceServices
            // parses it back.
            serviceToUpload.setVersion(String.valueOf(service.getVersion()));
            serviceToUpload.setMinSupportedVersion(buildMinSupportedVersion(service));
            serviceToUpload.setAccessLevels(buildAccessLevels(service.getAccessLevel()));
            serviceToUpload.setSecurityLevels(buildSecurityLevels(service.getSecurity()));
            serviceToUpload.setFlags(buildFlags(service.getFlags()));
            servicesToUpload.add(serviceToUpload);
        }
        registerInput.setServices(servicesToUpload);

        return registerInput;
    }

    /**
     * WP Device route for inet type will not have the the ssid set. Adding ssid
     * at the time generating the URI being uploaded for local device.
     */
    public static void addSsidToDeviceRoute(Device device, Context context) {
        Map<String, Route> routeTable = device.getRoutes();
        if (routeTable != null && routeTable.containsKey("inet")) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Route inetRoute = routeTable.get("inet");
            inetRoute.setUri(wifiInfo.getSSID());
            Log.debug(TAG, "Added ssid to inet route");
        } else {
            Log.info(TAG, "Inet route not available");
        }
    }

    public static String buildInetUri(Device device) {
        // Generate fields to send over cloud
        String inetUri = null;
        Map<String, Route> routeTable = device.getRoutes();
        if (routeTable != null && routeTable.containsKey("inet")) {
            Route inetRoute = routeTable.get("inet");
            //If neither port is set or port value is -1, then local route not available
            if (!((inetRoute.isSetUnsecurePort() && inetRoute.getUnsecurePort() != -1)
                    || (inetRoute.isSetSecurePort() && inetRoute.getSecurePort() != -1))) {
                Log.info(TAG, "Incomplete inet route info");
            } else if (!inetRoute.isSetUri() || !inetRoute.isSetIpv4()) {
                // If no ssid or ipv4, do not generate uri
                Log.info(TAG, "Incomplete inet route info");
            } else {
                // Colons inside the SSID are escaped because ':' also separates the fields of the
                // URI.
                String escapedSSID = escape(inetRoute.getUri());
                // An SSID that is empty after escaping yields no URI even though the route is
                // otherwise complete.
                if (escapedSSID == null || escapedSSID.length() == 0) {
                    Log.info(TAG, "Invalid SSID");
                } else {
                    StringBuilder uriBuilder = new StringBuilder();
                    uriBuilder.append(INET_ROUTE_URI_PREFIX).append(URI_DELIMITER);
                    uriBuilder.append(URI_FIELD_SSID).append(URI_DELIMITER).append(escapedSSID).append(URI_DELIMITER);

                    String escapedMac = escape(inetRoute.getHardwareAddr());
                    uriBuilder.append(URI_FIELD_MAC).append(URI_DELIMITER).append(escapedMac).append(URI_DELIMITER);
                    // The ipv4 value is appended unescaped, unlike the SSID and hardware address.
                    uriBuilder.append(URI_FIELD_IPV4).append(URI_DELIMITER).append(inetRoute.getIpv4()).append(URI_DELIMITER);

                    // Both ports are always written, even the one that failed the check above, so
                    // -1 can appear in the URI.
                    uriBuilder.append(URI_FIELD_UNSEC_PORT).append(URI_DELIMITER).append(inetRoute.getUnsecurePort()).append(URI_DELIMITER);

                    uriBuilder.append(URI_FIELD_SEC_PORT).append(URI_DELIMITER).append(inetRoute.getSecurePort());
                    Log.debug(TAG, "Created uri for local inet route");
                    inetUri = uriBuilder.toString();
                }
            }
        } else {
            Log.info(TAG, "Inet route not available");
        }
        return inetUri;
    }

    /**
     * Escapes "\" and ":" within the input text
     */
    private static String escape(String input) {
        if (input == null) {
            return null;
        }
        // Backslashes must be doubled before colons are escaped; in the other order the backslash
        // added before a colon would itself be doubled.
        input = input.replaceAll("\\\\", "\\\\\\\\");
        return input.replaceAll(":", "\\\\:");
    }

    /**
     * An unset minimum version is sent as "-1", which setMinSupportedVersion on the receiving side
     * treats as absent.
     */
    private static String buildMinSupportedVersion(Description service) {
        return service.isSetMinSupportedVersion() ? String.valueOf(service.getMinSupportedVersion()) : String.valueOf(MIN_VERSION_NOT_PRESENT);
    }

    /**
     * The capabilities map always carries the device type, both hints, JSONHeader "true" and
     * requireTokenExchange "false"; the CDS id is added only when set. The capabilities version
     * stays -2 when the device has no extended info, and buildCapabilities replaces it otherwise.
     */
    private static ExtendedInfo buildExtendedInfo(Device device) {
        ExtendedInfo convertedInfo = new ExtendedInfo();
        // Add device info to map
        convertedInfo.setCapabilities(new HashMap<String, String>());
        convertedInfo.setCapabilitiesVersion(EXTENDED_INFO_NOT_PRESENT);
        // Device type
        convertedInfo.getCapabilities().put(WP_DEVICE_TYPE, String.valueOf(device.getDeviceType()));
        // Account hint
        convertedInfo.getCapabilities().put(WP_DEVICE_ACCOUNT_HINT, device.getAccountHint());
        // Household hint
        convertedInfo.getCapabilities().put(WP_DEVICE_HOUSEHOLD_HINT, device.getFamilyHint());
        // JSONHeader
        convertedInfo.getCapabilities().put("JSONHeader", Boolean.TRUE.toString());
        // CDS ID
        if (device.isSetCdsId()) {
            convertedInfo.getCapabilities().put(WP_DEVICE_CDS_ID, device.getCdsId());
        }
        convertedInfo.getCapabilities().put(WP_DEVICE_REQUIRE_TOKEN_EXCHANGE, Boolean.FALSE.toString());
        if (device.isSetExInfo()) {
            com.amazon.whisperlink.service.ExtendedInfo extInfo = device.getExInfo();
            // Model
            convertedInfo.setModel(extInfo.getModel());
            // OS major
            convertedInfo.setOsMajor(extInfo.getOSMajor());
            // OS Minor
            convertedInfo.setOsMinor(extInfo.getOSMinor());
            // Manufacturer
            convertedInfo.setManufacturer(extInfo.getManufacturer());
            // Device class major
            convertedInfo.setDeviceClassMajor(extInfo.getDeviceClassMajor());
            // Device class minor
            convertedInfo.setDeviceClassMinor(extInfo.getDeviceClassMinor());

            buildCapabilities(extInfo, convertedInfo);
        }
        return convertedInfo;
    }

    /**
     * Copies the dictionary version and entries, or records -3 when extended info has no
     * capabilities. putAll runs after the fixed keys were written, so an entry with the same key,
     * such as "JSONHeader", replaces the fixed value.
     */
    private static void buildCapabilities(com.amazon.whisperlink.service.ExtendedInfo extInfo, ExtendedInfo convertedInfo) {
        if (extInfo.isSetCapabilities()) {
            Dictionary capabilities = extInfo.getCapabilities();
            convertedInfo.setCapabilitiesVersion(capabilities.getVersion());
            Map<String, String> entries = capabilities.getEntries();
            if (entries != null && !entries.isEmpty()) {
                convertedInfo.getCapabilities().putAll(entries);
            }
        } else {
            convertedInfo.setCapabilitiesVersion(ADDITIONAL_CAPABILITIES_NOT_PRESENT);
        }
    }

    /**
     * A null friendly name is sent as the sentinel text, which getFriendlyName turns back into
     * null.
     */
    private static String buildFriendlyName(Description service) {
        return service.getFriendlyName() == null ? FRIENDLY_NAME_NOT_PRESENT : service.getFriendlyName();
    }

    /**
     * Each AccessLevel bit present in the mask adds one name, in the fixed order of these checks;
     * ACCOUNT is sent as "CUSTOMER" and ALL as "PUBLIC". Bits not tested here are dropped, and a
     * mask of 0 gives an empty list.
     */
    private static List<String> buildAccessLevels(int accessLevel) {
        List<String> accessLevels = new ArrayList<>();
        if ((AccessLevel.ACCOUNT.getValue() & accessLevel) != 0) {
            accessLevels.add("CUSTOMER");
        }
        if ((AccessLevel.ALL.getValue() & accessLevel) != 0) {
            accessLevels.add("PUBLIC");
        }
        if ((AccessLevel.AMAZON.getValue() & accessLevel) != 0) {
            accessLevels.add("AMAZON");
        }
        if ((AccessLevel.APPLICATION.getValue() & accessLevel) != 0) {
            accessLevels.add(ACCESS_LEVEL_APPLICATION);
        }
        if ((AccessLevel.FAMILY.getValue() & accessLevel) != 0) {
            accessLevels.add("FAMILY");
        }
        if ((AccessLevel.GUEST.getValue() & accessLevel) != 0) {
            accessLevels.add("GUEST");
        }
        if ((AccessLevel.HIDDEN.getValue() & accessLevel) != 0) {
            accessLevels.add("HIDDEN");
        }
        if ((AccessLevel.LOCAL.getValue() & accessLevel) != 0) {
            accessLevels.add("LOCAL");
        }
        return accessLevels;
    }

    /**
     * Names each tested Security bit that is set. NO_ENCRYPTION has no name here; an empty list is
     * read back by getSecurity as NO_ENCRYPTION.
     */
    private static List<String> buildSecurityLevels(int security) {
        List<String> securityLevels = new ArrayList<>();
        if ((Security.EXTERNAL_ENCRYPTION.getValue() & security) != 0) {
            securityLevels.add("EXTERNAL_ENCRYPTION");
        }
        if ((Security.INTERNAL_ENCRYPTION.getValue() & security) != 0) {
            securityLevels.add("INTERNAL_ENCRYPTION");
        }
        if ((Security.SERVICE_ENCRYPTION.getValue() & security) != 0) {
            securityLevels.add("SERVICE_ENCRYPTION");
        }
        if ((Security.VERIFIED.getValue() & security) != 0) {
            securityLevels.add("VERIFIED");
        }
        return securityLevels;
    }

    /**
     * Names each tested flag bit that is set; an empty list is read back by getFlags as
     * EMPTY_FLAGS.
     */
    private static List<String> buildFlags(int flags) {
        List<String> flagsList = new ArrayList<>();
        if ((Flags.REQUIRE_DEVICE.getValue() & flags) != 0) {
            flagsList.add("REQUIRE_DEVICE");
        }
        if ((Flags.REQUIRE_DEVICE_CONN_INFO.getValue() & flags) != 0) {
            flagsList.add("REQUIRE_DEVICE_CONN_INFO");
        }
        return flagsList;
    }

    /**
     * The uuid comes from the client-provided id, which buildRegisterInput filled with the device
     * uuid. The only route built is "cloud", whose URI is the endpoint identity made from the
     * device type and DSN.
     */
    public static DeviceServices buildDeviceServices(DeviceInfo deviceInfo) {
        Device device = new Device();
        device.setUuid(deviceInfo.getClientProvidedId());
        Log.debug(TAG, "Found device with id :" + device.getUuid());
        device.setFriendlyName(deviceInfo.getName());
        Map<String, Route> routeMap = new HashMap<>();
        Route route = new Route();
        EndpointIdentity identity = EndpointIdentityFactory.createDeviceIdentity(deviceInfo.getDeviceType(), deviceInfo.getDsn());
        route.setUri(identity.toString());
        routeMap.put("cloud", route);
        device.setRoutes(routeMap);
        // Must follow setRoutes, because setExtendedInfo reads and rewrites the "cloud" route.
        setExtendedInfo(deviceInfo, device);
        List<Service> services = deviceInfo.getServices();
        List<Description> discoveredServices = new ArrayList<>();
        DeviceServices deviceServices;
        if (services == null || services.isEmpty()) {
            // With no services the DeviceServices gets a null list rather than an empty one.
            deviceServices = new DeviceServices(device, null);
        } else {
            for (Service service : services) {
                Description description = new Description();
                description.setSid(service.getSid());
                description.setFriendlyName(getFriendlyName(service.getName()));
                // The version text must parse as an integer or a NumberFormatException escapes;
                // shortValue keeps the low 16 bits, so "70000" becomes 4464.
                description.setVersion(Integer.valueOf(service.getVersion()).shortValue());
                description.setAccessLevel(getAccessLevel(service.getAccessLevels()));
                description.setSecurity(getSecurity(service.getSecurityLevels()));
                description.setFlags(getFlags(service.getFlags()));
                setMinSupportedVersion(description, service.getMinSupportedVersion());
                discoveredServices.add(description);
            }
            deviceServices = new DeviceServices(device, discoveredServices);
        }
        return deviceServices;
    }

    /**
     * Reverses buildExtendedInfo. The capabilities map must carry a numeric WPDeviceType, since
     * Integer.parseInt throws on a missing or non-numeric value. The reserved keys are removed
     * from the received map so that only additional capabilities remain when it is reused as the
     * dictionary entries below; requireTokenExchange is not among the removed keys and stays in
     * the entries.
     */
    private static void setExtendedInfo(DeviceInfo deviceInfo, Device device) {
        ExtendedInfo receivedInfo = deviceInfo.getExtendedInfo();
        if (receivedInfo != null) {
            if (receivedInfo.getCapabilities() != null) {
                String deviceType = receivedInfo.getCapabilities().get(WP_DEVICE_TYPE);
                device.setDeviceType(Integer.parseInt(deviceType));
                String accountHint = receivedInfo.getCapabilities().get(WP_DEVICE_ACCOUNT_HINT);
                device.setAccountHint(accountHint);
                String familyHint = receivedInfo.getCapabilities().get(WP_DEVICE_HOUSEHOLD_HINT);
                device.setFamilyHint(familyHint);
                String jsonHeaderSupportStr = receivedInfo.getCapabilities().get("JSONHeader");
                // When JSONHeader is present, the cloud route URI is rebuilt through TCommRoute
                // with that boolean.
                if (!StringUtil.isEmpty(jsonHeaderSupportStr)) {
                    TCommRoute tcommRoute = new TCommRoute(device.getRoutes().get("cloud").getUri(), Boolean.valueOf(jsonHeaderSupportStr));
                    device.getRoutes().get("cloud").setUri(tcommRoute.getUri());
                }
                receivedInfo.getCapabilities().remove(WP_DEVICE_TYPE);
                receivedInfo.getCapabilities().remove(WP_DEVICE_ACCOUNT_HINT);
                receivedInfo.getCapabilities().remove(WP_DEVICE_HOUSEHOLD_HINT);
                receivedInfo.getCapabilities().remove("JSONHeader");

                String cdsId = receivedInfo.getCapabilities().remove(WP_DEVICE_CDS_ID);
                if (cdsId != null) {
                    device.setCdsId(cdsId);
                }
            }

            // -2 means the sender had no extended info, so none is created; -3 means extended info
            // without a capabilities dictionary; any other value becomes the dictionary version,
            // narrowed to short.
            if (receivedInfo.getCapabilitiesVersion() != EXTENDED_INFO_NOT_PRESENT) {
                com.amazon.whisperlink.service.ExtendedInfo extInfo = new com.amazon.whisperlink.service.ExtendedInfo();
                device.setExInfo(extInfo);
                extInfo.setModel(receivedInfo.getModel());
                extInfo.setManufacturer(receivedInfo.getManufacturer());
                extInfo.setDeviceClassMajor(receivedInfo.getDeviceClassMajor());
                extInfo.setDeviceClassMinor(receivedInfo.getDeviceClassMinor());
                extInfo.setOSMajor(receivedInfo.getOsMajor());
                extInfo.setOSMinor(receivedInfo.getOsMinor());

                if (receivedInfo.getCapabilitiesVersion() != ADDITIONAL_CAPABILITIES_NOT_PRESENT) {
                    Dictionary capabilities = new Dictionary();
                    capabilities.setVersion((short) receivedInfo.getCapabilitiesVersion());
                    capabilities.setEntries(receivedInfo.getCapabilities());
                    extInfo.setCapabilities(capabilities);
                }
            }
        }
    }

    /**
     * Maps both null and the sentinel text back to null, so a name absent on the sender stays
     * absent here.
     */
    private static String getFriendlyName(String friendlyName) {
        return friendlyName == null || FRIENDLY_NAME_NOT_PRESENT.equals(friendlyName) ? null : friendlyName;
    }

    /**
     * An empty string or "-1" leaves the minimum version unset; any other text must parse as an
     * integer and is narrowed to short.
     */
    private static void setMinSupportedVersion(Description service, String minSupportedVersion) {
        String minVersionNotPresentStr = String.valueOf(MIN_VERSION_NOT_PRESENT);
        if (!StringUtil.isEmpty(minSupportedVersion) && !minVersionNotPresentStr.equals(minSupportedVersion)) {
            service.setMinSupportedVersion(Integer.valueOf(minSupportedVersion).shortValue());
        }
    }

    /**
     * ORs together the AccessLevel bits for each recognized name; unknown names are ignored and a
     * null or empty list gives 0. Example: ["CUSTOMER", "LOCAL"] gives ACCOUNT | LOCAL.
     */
    private static int getAccessLevel(List<String> accessLevels) {
        int accessLevel = 0;
        if (accessLevels != null && !accessLevels.isEmpty()) {
            for (String level : accessLevels) {
                if ("PUBLIC".equals(level)) {
                    accessLevel = accessLevel | (AccessLevel.ALL.getValue());
                }
                if ("CUSTOMER".equals(level)) {
                    accessLevel = accessLevel | AccessLevel.ACCOUNT.getValue();
                }
                if ("AMAZON".equals(level)) {
                    accessLevel = accessLevel | AccessLevel.AMAZON.getValue();
                }
                if ("FAMILY".equals(level)) {
                    accessLevel = accessLevel | AccessLevel.FAMILY.getValue();
                }
                if ("GUEST".equals(level)) {
                    accessLevel = accessLevel | AccessLevel.GUEST.getValue();
                }
                if ("HIDDEN".equals(level)) {
                    accessLevel = accessLevel | AccessLevel.HIDDEN.getValue();
                }
                if ("LOCAL".equals(level)) {
                    accessLevel = accessLevel | AccessLevel.LOCAL.getValue();
                }
                if (ACCESS_LEVEL_APPLICATION.equals(level)) {
                    accessLevel = accessLevel | AccessLevel.APPLICATION.getValue();
                }
            }
        }
        return accessLevel;
    }

    /**
     * A null or empty list yields NO_ENCRYPTION, while a non-empty list of only unknown names
     * yields 0.
     */
    private static int getSecurity(List<String> securityLevels) {
        int security = 0;
        if (securityLevels != null && !securityLevels.isEmpty()) {
            for (String level : securityLevels) {
                if ("EXTERNAL_ENCRYPTION".equals(level)) {
                    security = security | Security.EXTERNAL_ENCRYPTION.getValue();
                }

                if ("SERVICE_ENCRYPTION".equals(level)) {
                    security = security | Security.SERVICE_ENCRYPTION.getValue();
                }
                if ("INTERNAL_ENCRYPTION".equals(level)) {
                    security = security | Security.INTERNAL_ENCRYPTION.getValue();
                }
                if ("VERIFIED".equals(level)) {
                    security = security | Security.VERIFIED.getValue();
                }
            }
        } else {
            security = security | Security.NO_ENCRYPTION.getValue();
        }
        return security;
    }

    /**
     * A null or empty list yields EMPTY_FLAGS, while a non-empty list of only unknown names yields
     * 0.
     */
    private static int getFlags(List<String> flagsList) {
        int flags = 0;
        if (flagsList != null && !flagsList.isEmpty()) {
            for (String level : flagsList) {
                if ("REQUIRE_DEVICE".equals(level)) {
                    flags = flags | Flags.REQUIRE_DEVICE.getValue();
                }
                if ("REQUIRE_DEVICE_CONN_INFO".equals(level)) {
                    flags = flags | Flags.REQUIRE_DEVICE_CONN_INFO.getValue();
                }
            }
        } else {
            flags = flags | Flags.EMPTY_FLAGS.getValue();
        }
        return flags;
    }
}
