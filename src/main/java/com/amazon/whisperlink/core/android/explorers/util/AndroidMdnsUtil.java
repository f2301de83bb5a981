/*
 * Converts WhisperLink device and service models to and from the quoted key=value TXT strings used
 * with the WhisperPlay mDNS service type. For advertising, compileAvahiTxtRecordPairs_v1 builds a
 * key/value map from a Device, its "inet" route and a Description, and compileTxtFields joins that
 * map into one string. For discovery, parseTxtFields splits such a string back into a map,
 * getDiscoveryVersion gates it, and populateService and populateDevice rebuild the models,
 * returning null whenever a field rules the peer out. Helpers also build query types and keep a
 * sequence counter that wraps within [0, 1000000); the Random is the only shared state and is used
 * under the class lock.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

public class AndroidMdnsUtil {

	private static final String TAG = "AndroidMdnsUtil";

	public static final String WHISPERPLAY_TAG = "_amzn-wplay._tcp";
	public static final String SUBTYPE_TAG = "._sub.";
	public static final char SUBTYPE_PREFIX = '_';

	private static final String FIELD_TAG = "\"";
	/**
	 * Quote, space, quote between two fields; splitting on it leaves a stray quote on the first
	 * and last pieces, which parseTxtFields strips afterwards.
	 */
	private static final String FIELD_DELIMITER = "\" \"";
	private static final String KEY_VALUE_DELIMITER = "=";

	private static final String FIELD_SEPARATOR = " ";
	/**
	 * A field counts only if splitting on '=' gives exactly two parts, so values containing '='
	 * are dropped.
	 */
	private static final int KEY_VALUE_SIZE = 2;

	/**
	 * Sentinel returned by getDiscoveryVersion when the dpv field is absent or not a number;
	 * callers reject the record on it.
	 */
	public static final int NO_DISCOVERY_VERSION = -1;
	public static final int DISCOVERY_PROTOCOL_VERSION = 1;
	public static final String DISCOVERY_VERSION_TAG = "dpv";

	public static final int MIN_SEQUENCE = 0;
	/**
	 * Exclusive upper bound of the sequence range, so sequences run from 0 to 999999.
	 */
	public static final int MAX_SEQUENCE_COUNT = 1000000;
	private static final Random RANDOM_GENERATOR = new Random();

	public static final String TRANSPORT_TAG = "tr";
	public static final String DEFAULT_TRANSPORT = "tcp";

	public static final String DEVICE_NAME_TAG = "n";
	public static final String DEVICE_UUID_TAG = "u";
	public static final String DEVICE_TYPE_TAG = "t";
	public static final String DEVICE_CDS_ID_TAG = "c";
	public static final String DEVICE_ACCOUNT_TAG = "at";
	public static final String DEVICE_FAMILY_TAG = "fy";

	public static final String SERVICE_FLAGS_TAG = "f";
	public static final String SERVICE_VERSION_TAG = "v";
	public static final String SERVICE_MINIMUM_VERSION_TAG = "mv";
	public static final String SERVICE_SECURITY_TAG = "s";
	public static final String SERVICE_ACCESS_LEVEL_TAG = "a";
	public static final String SERVICE_ID_TAG = "i";
	public static final String SERVICE_NAME_TAG = "sn";

	public static final String SECURE_PORT_TAG = "sp";

	/**
	 * Parse all quoted fields separated by spaces.
	 * 
	 * Example: value= "\"n=DeviceName\" \"u=09f17da0-970c-11e2\""
	 * 
	 * @param value
	 *            containing multiple quoted key=value attributes.
	 * @return Map created from all key=value pairs.
	 */
	public static Map<String, String> parseTxtFields(String value) {
		Map<String, String> map = new HashMap<String, String>();
		// Example: "\"n=TV\" \"u=abc\"" splits into "\"n=TV" and "u=abc\"".
		String[] fields = value.split(FIELD_DELIMITER);
		for (String field : fields) {
			if (StringUtil.isEmpty(field)) {
				continue;
			}
			// Removes every quote character, including any inside a value, not only the outer
			// ones.
			field = field.replaceAll(FIELD_TAG, "");
			// String.split drops trailing empty strings, so "k=" gives one part and is skipped
			// like "k=a=b"; a repeated key keeps its last value.
			String[] keyvalue = field.split(KEY_VALUE_DELIMITER);
			if (keyvalue != null && keyvalue.length == KEY_VALUE_SIZE) {
				map.put(keyvalue[0], keyvalue[1]);
			}
		}
		return map;
	}

	/**
	 * Compiles a txt record string from key value pairs
	 * 
	 * Example: compiled= "\"namespace=MyContentNamespace\" \"service=MyContent\""
	 * 
	 * @param map
	 *            key value pairs; pairs with empty values are skipped.
	 * @return compiled txt record, or null if the map is null or empty.
	 */
	public static String compileTxtFields(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();

		Set<Entry<String, String>> entrySet = map.entrySet();
		for (Entry<String, String> entry : entrySet) {
			// Empty values are not written, so missing optional fields such as an account hint
			// leave no key in the record.
			if (StringUtil.isEmpty(entry.getValue())) {
				continue;
			}
			compileOneField(sb, entry);
			sb.append(FIELD_SEPARATOR);
		}
		// Cuts the single space left after the last field; field order follows HashMap iteration
		// and is not fixed.
		return sb.substring(0, sb.length() - FIELD_SEPARATOR.length());
	}

	private static void compileOneField(StringBuffer sb, Entry<String, String> entry) {
		sb.append(FIELD_TAG);
		sb.append(entry.getKey());
		sb.append(KEY_VALUE_DELIMITER);
		sb.append(entry.getValue());
		sb.append(FIELD_TAG);
	}

	/**
	 * Returns defaultValue for an empty string or one Integer.valueOf rejects, logging the latter;
	 * for example "42" gives 42 and "x" gives the default.
	 */
	public static int parseInt(String value, int defaultValue) {
		int result = defaultValue;
		if (!StringUtil.isEmpty(value)) {
			try {
				result = Integer.valueOf(value);
			} catch (NumberFormatException e) {
				Log.error(TAG, "Can't parse int from txt=" + value);
			}
		}
		return result;
	}

	/**
	 * Example: account hint "abc" yields "_abc._sub._amzn-wplay._tcp"; an empty hint yields null.
	 */
	public static String compileSubtype(String accountHint) {
		if (StringUtil.isEmpty(accountHint)) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(SUBTYPE_PREFIX);
		sb.append(accountHint);
		sb.append(AndroidMdnsUtil.SUBTYPE_TAG);
		sb.append(AndroidMdnsUtil.WHISPERPLAY_TAG);

		return sb.toString();
	}

	/**
	 * With accountOnly set and no account hint this returns null, as compileSubtype does.
	 */
	public static final String compileQueryType(boolean accountOnly, String accountHint) {
		if (accountOnly) {
			return compileSubtype(accountHint);
		}
		return WHISPERPLAY_TAG;
	}

	public static String compileAvahiServiceName(String sid, String uuid, String hash, int sequence) {
		return AndroidMdnsRecord.compileAvahiServiceName(sid, uuid, hash, sequence);
	}

	/**
	 * This creates a txt record.
	 * 
	 * @param device
	 *            Device model.
	 * @param service
	 *            Service model.
	 * @return String representation of TXT record.
	 */
	public static String compileAvahiTxtRecord(String discoveryProtocol, Device device, Description service) {
		// Always builds the record with discovery protocol version 1.
		return compileAvahiTxtRecord_v1(discoveryProtocol, AndroidMdnsUtil.DISCOVERY_PROTOCOL_VERSION, device, service);
	}

	private static String compileAvahiTxtRecord_v1(String discoveryProtocol, int discoveryVersion, Device device,
			Description service) {
		// The sentinel version produces no record at all rather than an empty one.
		if (discoveryVersion == AndroidMdnsUtil.NO_DISCOVERY_VERSION) {
			return null;
		}
		Map<String, String> map = compileAvahiTxtRecordPairs_v1(discoveryProtocol, discoveryVersion, device, service);
		return AndroidMdnsUtil.compileTxtFields(map);
	}

	/**
	 * Delegates with protocol version 1; discoveryProtocol is what ends up under the tr key.
	 */
	public static Map<String, String> compileAvahiTxtRecordPairs(String discoveryProtocol, String transport,
			Device device, Description service) {
		return compileAvahiTxtRecordPairs_v1(discoveryProtocol, AndroidMdnsUtil.DISCOVERY_PROTOCOL_VERSION, device,
				service);
	}

	/**
	 * This creates the key value pairs of a txt record.
	 * 
	 * @param discoveryProtocol
	 *            transport written to the record
	 * @param device
	 *            generic model of the device
	 * @return Map of the TXT record pairs.
	 */
	public static Map<String, String> compileAvahiTxtRecordPairs_v1(String discoveryProtocol, int discoveryVersion,
			Device device, Description service) {
		if (discoveryVersion == AndroidMdnsUtil.NO_DISCOVERY_VERSION) {
			return null;
		}

		// Expects the device to have an "inet" route; its secure port is written under sp.
		Route avahiRoute = device.routes.get("inet");
		// Fifteen keys are written below; the service id key i is not among them, so a reader of
		// this map alone falls back to the sid from the record name.
		Map<String, String> map = new HashMap<String, String>(15);

		// Transport
		map.put(TRANSPORT_TAG, discoveryProtocol);

		// Version
		map.put(DISCOVERY_VERSION_TAG, String.valueOf(discoveryVersion));

		// DeviceName
		map.put(DEVICE_NAME_TAG, device.getFriendlyName());

		// UUID
		map.put(DEVICE_UUID_TAG, device.getUuid());

		// DeviceType
		map.put(DEVICE_TYPE_TAG, String.valueOf(device.getDeviceType()));

		// AccountHint
		map.put(DEVICE_ACCOUNT_TAG, device.getAccountHint());

		// CDSId
		map.put(DEVICE_CDS_ID_TAG, device.getCdsId());

		// FamilyHint
		map.put(DEVICE_FAMILY_TAG, device.getFamilyHint());

		// MinSupportedVersion
		map.put(SERVICE_MINIMUM_VERSION_TAG, String.valueOf(service.getMinSupportedVersion()));

		// Access Level
		map.put(SERVICE_ACCESS_LEVEL_TAG, String.valueOf(service.getAccessLevel()));

		// Version
		map.put(SERVICE_VERSION_TAG, String.valueOf(service.getVersion()));

		// Security
		map.put(SERVICE_SECURITY_TAG, String.valueOf(service.getSecurity()));

		// Flags
		map.put(SERVICE_FLAGS_TAG, String.valueOf(service.getFlags()));

		// Name
		map.put(SERVICE_NAME_TAG, service.getFriendlyName());

		// Secure port
		map.put(SECURE_PORT_TAG, String.valueOf(avahiRoute.getSecurePort()));

		// Entries may hold null or empty values; compileTxtFields leaves out empty ones when
		// serializing.
		return map;
	}

	public static Description populateService(Map<String, String> map, AndroidMdnsRecord avahiRecord) {
		int discoveryVersion = getDiscoveryVersion(map);
		if (discoveryVersion == AndroidMdnsUtil.NO_DISCOVERY_VERSION) {
			Log.error(TAG, "no discovery version found, return");
			return null;
		}
		// Any version other than the sentinel, not only 1, is decoded with the version 1 rules.
		return populateDescription_v1(map, avahiRecord);
	}

	private static Description populateDescription_v1(Map<String, String> map, AndroidMdnsRecord avahiRecord) {

		Description sd = new Description();

		// SID
		String sid = map.get(SERVICE_ID_TAG);
		// An i field in the TXT map takes precedence; the sid from the record is used only when it
		// is missing or empty.
		if (StringUtil.isEmpty(sid)) {
			// If SID is missing on the TXT record, extract from Avahi service name
			if (null == avahiRecord) {
				Log.error(TAG, "Unable to get sid for Description.");
				return null;
			}
			sid = avahiRecord.getSid();
			if (StringUtil.isEmpty(sid)) {
				Log.error(TAG, "Unable to get sid for Description");
				return null;
			}
			sd.setSid(sid);
		} else {
			sd.setSid(sid);
		}

		// Only the DeviceManager service is accepted from discovery; every other sid is rejected.
		if (!"amzn.dmgr".equals(sd.getSid())) {
			Log.info(TAG, "Rejecting Description, expected only DeviceManager service");
			return null;
		}

		// Access Level
		int accessLevel = parseInt(map.get(SERVICE_ACCESS_LEVEL_TAG), AccessLevel.ALL.getValue());
		sd.setAccessLevel(accessLevel);

		// DeviceManager is unusable if its access level requires authentication
		if (WhisperLinkUtil.serviceRequiresAuthentication(sd.accessLevel)) {
			Log.error(TAG, "Rejecting DeviceManager description, needs to be publicly accessible.");
			return null;
		}

		// Version
		int version = parseInt(map.get(SERVICE_VERSION_TAG), 0);
		sd.setVersion((short) version);
		if (sd.version < 2) {
			Log.error(TAG, "Other DeviceManager version is too low to use this version of DeviceManager");
			return null;
		}

		// Security
		int security = parseInt(map.get(SERVICE_SECURITY_TAG), Security.NO_ENCRYPTION.getValue());
		sd.setSecurity(security);

		// Flags
		int flags = parseInt(map.get(SERVICE_FLAGS_TAG), Flags.EMPTY_FLAGS.getValue());
		sd.setFlags(flags);

		// MinSupportedVersion
		int minSupportedVersion = parseInt(map.get(SERVICE_MINIMUM_VERSION_TAG), 0);
		sd.setMinSupportedVersion((short) minSupportedVersion);
		// A missing minimum defaults to 0 and passes; together with the check above, a peer is
		// accepted only with version at least 2 and minimum at most 2.
		if (sd.minSupportedVersion > 2) {
			Log.error(TAG, "Other DeviceManager requires higher version, ignoring service");
			return null;
		}

		// Friendly Name
		String name = map.get(SERVICE_NAME_TAG);
		// Left null when the record has no sn field.
		sd.setFriendlyName(name);

		return sd;
	}

	public static Device populateDevice(Map<String, String> attributeMap, String service, Route route,
			AndroidMdnsRecord avahiRecord) {
		int discoveryVersion = getDiscoveryVersion(attributeMap);
		if (discoveryVersion == AndroidMdnsUtil.NO_DISCOVERY_VERSION) {
			Log.error(TAG, "no discovery version found, return");
			return null;
		}
		return populateDevice_v1(attributeMap, service, route, avahiRecord);
	}

	private static Device populateDevice_v1(Map<String, String> attributeMap, String service, Route route,
			AndroidMdnsRecord avahiRecord) {
		Device device = new Device();

		// UUID
		String uuid = attributeMap.get(DEVICE_UUID_TAG);
		// As with sid, the TXT u field wins and the record's uuid is only a fallback.
		if (StringUtil.isEmpty(uuid)) {
			// If UUID is missing on the TXT record, extract from Avahi service name
			if (null == avahiRecord) {
				Log.error(TAG, "Unable to create UUID for Device from TXT record.");
				return null;
			}
			uuid = avahiRecord.getUuid();
			if (StringUtil.isEmpty(uuid)) {
				Log.error(TAG, "Unable to create UUID for Device from Avahi service name.");
				return null;
			}
			device.setUuid(uuid);
		} else {
			device.setUuid(uuid);
		}

		// Drops records advertised by this same device so it never discovers itself.
		if (WhisperLinkUtil.isLocalDevice(device.getUuid())) {
			Log.error(TAG, "Unable to populate device with the same UUID as local device");
			return null;
		}

		// DeviceName
		String friendlyName = attributeMap.get(DEVICE_NAME_TAG);
		if (StringUtil.isEmpty(friendlyName)) {
			// Without an n field the uuid doubles as the friendly name.
			device.setFriendlyName(device.getUuid());
		} else {
			device.setFriendlyName(friendlyName);
		}

		// DeviceType
		device.setDeviceType(parseInt(attributeMap.get(DEVICE_TYPE_TAG), DeviceType.UNKNOWN.getValue()));

		// AccountHint
		device.setAccountHint(attributeMap.get(DEVICE_ACCOUNT_TAG));

		// CDSId
		device.setCdsId(attributeMap.get(DEVICE_CDS_ID_TAG));

		// FamilyHint
		device.setFamilyHint(attributeMap.get(DEVICE_FAMILY_TAG));

		// add secure port
		if ((route != null) && (!StringUtil.isEmpty(service))) {
			// Default -1 fails the positive check, so a missing sp rejects the device. Example:
			// sp=4443 with unsecure port 4000 is stored; sp=4000 is rejected.
			int port = parseInt(attributeMap.get(SECURE_PORT_TAG), -1);
			if (port > 0 && port != route.unsecurePort) {
				// Mutates the caller's Route object before it is attached to the device.
				route.setSecurePort(port);
				device.putToRoutes(service, route);
			} else {
				Log.error(TAG, "Unable to find secure port for Device: " + device.getUuid());
				return null;
			}
		} else {
			Log.error(TAG, "Unable to create route for Device: " + device.getUuid());
			return null;
		}
		return device;
	}

	/**
	 * Returns -1 for a null or empty map, a missing dpv key, or a value that is not a number.
	 */
	public static int getDiscoveryVersion(Map<String, String> txtFields) {
		int discoveryVersion = AndroidMdnsUtil.NO_DISCOVERY_VERSION;
		if (txtFields != null && !txtFields.isEmpty()) {
			String versionStr = txtFields.get(DISCOVERY_VERSION_TAG);
			discoveryVersion = parseInt(versionStr, AndroidMdnsUtil.NO_DISCOVERY_VERSION);
		}
		return discoveryVersion;
	}

	/**
	 * Synchronized because the Random is shared; nextInt(999999) gives 0 to 999998, inside the
	 * valid range.
	 */
	public synchronized static int createRandomSequence() {
		return RANDOM_GENERATOR.nextInt(MAX_SEQUENCE_COUNT - 1);
	}

	/**
	 * Wraps to 0 after 999999, so 999999 becomes 0 and 41 becomes 42.
	 */
	public synchronized static int getNextSequence(int currentSequence) {
		int newSequence = currentSequence + 1;
		if (newSequence >= MAX_SEQUENCE_COUNT) {
			newSequence = MIN_SEQUENCE;
		}
		return newSequence;
	}

	public static boolean hasValidSequence(int currentSequence) {
		// True only for 0 through 999999, the range createRandomSequence and getNextSequence
		// produce.
		return (currentSequence < MAX_SEQUENCE_COUNT) && (currentSequence >= MIN_SEQUENCE);
	}

}
