/*
 * Serves one row of device information to other apps through an Android ContentProvider. Static
 * columns come from base fields and capabilities parsed from a raw resource for the build's
 * product, and dynamic columns come from a shared static map. onCreate reads a persisted UUID,
 * initializes the MAP identity library, registers an account-event receiver, loads capabilities
 * and seeds the map, in that order. The populateDeviceInfoInBackground overloads fill identifiers
 * at once, then look up account data on a worker thread and notify the device URI when the map's
 * values changed. Every map access holds DEVICE_INFO_LOCK, and DeviceCursor reads the map again on
 * each getString call.
 */
package com.amazon.whisperlink.core.android;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataKeys;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.MAPInit;
import com.amazon.whisperlink.android.util.DeviceInfoParser;
import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.log.AmazonLogHandler;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.port.android.WhisperLinkDeviceInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class WhisperLinkDeviceInfoProvider extends ContentProvider {

    /**
     * Default name cached by buildDeviceName; it is built once per provider instance and reused
     * after that.
     */
    private String generatedDeviceName = null;
    /**
     * Filled by loadCapabilities from the "base" and "capabilities" sections; both stay null when
     * parsing returns null, which buildDeviceName and the cursor check before use.
     */
    private Map<String, String> baseDevInfo, capabilities;
    /**
     * Read from shared preferences in onCreate; while it is empty, getDeviceID computes it and
     * persists it.
     */
    private String deviceUUID;
    /**
     * Set to an empty string before the lookup in getCdsId, so a missing interface or failed
     * lookup is not retried for this instance.
     */
    private String cdsId;
    /**
     * Set to true only after MAP initialization and receiver registration both succeed; the
     * populate methods skip their worker step while it is false.
     */
    private Boolean isMapR5Initialized = new Boolean(false);
    /**
     * Number of trailing serial characters appended to the default name.
     */
    private static final int DISPLAY_NUM_CHARS_SERIAL = 4;
    private static final String TAG = "WhisperLinkDeviceInfoProvider";
    /**
     * Case-insensitive regex that matches any interface name containing "wlan", for example
     * "wlan0".
     */
    private static final String WIFI_INTERFACE_PATTERN = ".*(?i)(wlan).*";
    /**
     * Interface whose hardware address becomes the cdsId value.
     */
    private static final String WIFI_P2P_INTERFACE = "p2p0";
    private static final String WHISPERLINK_DEVICE_INFO_FILE = "WhisperLinkDeviceInfo";
    /**
     * Holds the dynamic columns friendlyName, uuid, cdsId, account and sso_type. onCreate
     * recreates it and shutdown sets it to null, and every read and write takes DEVICE_INFO_LOCK.
     */
    private static Map<String, Object> deviceInfo;
    private static final Object DEVICE_INFO_LOCK = new Object();
    /**
     * Columns used when a query passes a null projection, in this order; cdsId is not included, so
     * a caller has to request it explicitly.
     */
    private static String[] DEFAULT_PROJECTIONS = {
        "classMajor", "classMinor",
        "manufacturer", "model",
        "type", "uuid", "friendlyName",
        "account", "sso_type", "capabilities" };

    /**
     * Receives account broadcasts; registered in initializeMapR5 and unregistered in shutdown when
     * it was set.
     */
    private RegistrationEventHandler mRegistrationReceiver;

    public WhisperLinkDeviceInfoProvider() {
        // The log handler is installed first so that every later log call goes through it.
        Log.setLogHandler(new AmazonLogHandler(TAG));
        Log.debug(TAG, "Constructor content provider", null);
    }

    @Override
    public boolean onCreate() {

        Context ctx = getContext();
        Log.debug(TAG, "onCreating wp content provider");

        // Private preference file that keeps the UUID across process restarts, so getDeviceID
        // returns the stored value instead of recomputing it.
        SharedPreferences deviceInfoStore = ctx.getSharedPreferences(
            WHISPERLINK_DEVICE_INFO_FILE,
            Context.MODE_PRIVATE);
        deviceUUID = deviceInfoStore.getString("uuid", null);

        Log.debug(TAG, "UUID read from disk is :" + deviceUUID);

        // MAP has to be tried before validateDeviceInfo runs, because the populate methods stop
        // before the background lookup while initialization has not succeeded.
        initializeMapR5();

        // Capabilities are loaded before the map is seeded because buildDeviceName appends
        // classMinor from baseDevInfo and caches the result on its first call.
        deviceInfo = new TreeMap<String, Object>();

        // initialize
        loadCapabilities(Build.PRODUCT);
        // Load at least the device UUID
        validateDeviceInfo(null,null);

        // Returning true lets the provider come up even when MAP failed; query retries the
        // initialization.
        return true;
    }

    private IntentFilter getIntentFilter() {
        // Account property changes and account add and remove actions are delivered to
        // RegistrationEventHandler, which holds this provider.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed");
        filter.addAction("com.amazon.dcp.sso.action.account.removed");
        filter.addAction("com.amazon.dcp.sso.action.account.added");
        return filter;
    }

    public void refreshDeviceInfo() {
        // Clearing drops account, sso_type and cdsId until the next populate call, and
        // friendlyName goes back to the cached default.
        synchronized (DEVICE_INFO_LOCK) {
            deviceInfo.clear();
            deviceInfo.put("friendlyName",buildDeviceName());
            deviceInfo.put("uuid",getDeviceID(getContext()));
        }

        // Revoke existing authorizations with other devices.
        int numRevoked = PlatformCoreManager.getPlatform().getAuthData().revokeAll(WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD);
        // The revocation runs outside the lock, after the new identifiers are in place.
        Log.info(TAG, "Removed " + numRevoked + " authorizations with other devices.");

        // Observers are notified unconditionally here, unlike the populate paths, which compare
        // old and new values first.
        getContext().getContentResolver().notifyChange(WhisperLinkDeviceInfo.Device.DEVICE_URI, null);
    }

    public void validateDeviceInfo(final String friendlyName, final String directedID) {
        // When both the name and the ID are non-empty, the caller's values are used. Otherwise,
        // even if only one is empty, the no-argument overload looks the account up through MAP.
        // Exceptions from the synchronous part are logged and not rethrown.
        try {
            if (!StringUtil.isEmpty(friendlyName) && !StringUtil.isEmpty(directedID)) {
                populateDeviceInfoInBackground(getContext(), friendlyName, directedID);
            } else {
                populateDeviceInfoInBackground(getContext());
            }
        }
        catch (Exception e) {
            Log.error(TAG, "Failed to populated device info", e);
        }
    }

    private void initializeMapR5() {
        // Safe to call repeatedly: once the flag is true nothing runs again. After a failure it
        // stays false, so the next query tries again.
        synchronized (isMapR5Initialized) {
            if (!isMapR5Initialized) {
                try {
                    MAPInit.getInstance(getContext()).initialize();
                    mRegistrationReceiver = new RegistrationEventHandler(this);
                    // The receiver is registered only after initialize returns without throwing,
                    // so account events are not handled before MAP is ready.
                    getContext().registerReceiver(mRegistrationReceiver, getIntentFilter());
                    isMapR5Initialized = new Boolean(true);
                } catch (Exception e) {
                    Log.error(TAG, "Failed to initalize MapR5. Will retry later", e);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI, selection and sort arguments are ignored; every query retries MAP
        // initialization and returns a fresh one-row cursor over the requested projection.
        initializeMapR5();
        return new DeviceCursor(projection);
    }

    @Override
    public String getType(Uri uri) {
        // Fixed MIME type, whatever the URI.
        return "vnd.android.cursor.item/vnd.amazon.deviceinfo";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert returns null, and delete and update below report zero
        // affected rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private String buildDeviceName() {
        // Example: MODEL "M1", SERIAL "XY123456", MANUFACTURER "Maker" and classMinor "tablet"
        // give "M1_3456 (Maker tablet)". A serial of four or fewer characters is appended whole,
        // and a null serial skips the underscore part entirely.
        if (generatedDeviceName == null) {
            StringBuffer buf = new StringBuffer();
            buf.append(Build.MODEL);

            String serial = Build.SERIAL;
            if (serial != null) {
                buf.append("_");
                if (serial.length() <= DISPLAY_NUM_CHARS_SERIAL) {
                    buf.append(serial);
                } else {
                    buf.append(serial.substring(serial.length() - DISPLAY_NUM_CHARS_SERIAL));
                }
            }

            // Append the manufacturer and minor class to generate a better default.
            buf.append(" (");
            buf.append(Build.MANUFACTURER);
            if (baseDevInfo != null && baseDevInfo.containsKey("classMinor")) {
                buf.append(" ");
                buf.append(baseDevInfo.get("classMinor"));
            }
            buf.append(")");
            generatedDeviceName = buf.toString();
        }
        return generatedDeviceName;
    }

    private void populateDeviceInfoInBackground(final Context context) {

        // Holds the string form of the map's values before any change; the worker's finally block
        // compares against it to decide whether to notify.
        String oldValueKey;

        synchronized (DEVICE_INFO_LOCK) {
            oldValueKey = deviceInfo.values().toString();
            String devName = (String) deviceInfo.get("friendlyName");
            // friendlyName is filled only when empty, so a name already set from MAP or a caller
            // is not replaced by the default.
            if(StringUtil.isEmpty(devName)){
                deviceInfo.put("friendlyName", buildDeviceName());
            }
            deviceInfo.put("uuid", getDeviceID(getContext()));
            deviceInfo.put("cdsId", getCdsId());
        }

        // Without MAP, the method returns after the synchronous fields are set and sends no change
        // notification.
        synchronized (isMapR5Initialized) {
            if (!isMapR5Initialized) {
                return;
            }
        }

        Log.debug(TAG, "populating device info");

        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get MAP details
                    MAPAccountManager mam = new MAPAccountManager(context);
                    String directedId = mam.getAccount();
                    // When no account is registered, nothing account-related is added to the map.
                    if (!StringUtil.isEmpty(directedId)) {
                        CustomerAttributeStore store = CustomerAttributeStore.getInstance(context);

                        String deviceName = getDeviceName(store, directedId);
                        String deviceType = getDeviceType(store, directedId);

                        synchronized (DEVICE_INFO_LOCK) {
                            deviceInfo.put("account", directedId);

                            if (!StringUtil.isEmpty(deviceType)) {
                                deviceInfo.put("sso_type", deviceType);
                            }

                            // A non-empty server-side name replaces the default friendlyName and
                            // is also pushed as the Wi-Fi P2P device name.
                            if (!StringUtil.isEmpty(deviceName)) {
                                deviceInfo.put("friendlyName", deviceName);
                            }
                        }

                        if (!StringUtil.isEmpty(deviceName)) {
                            DeviceUtil.setP2pDeviceName(context, deviceName);
                        }
                    }
                }
                catch (Exception e) {
                    Log.error(TAG, "Failed to get device name", e);
                    // Fall back to the current friendly name for the Wi-Fi P2P device name.
                    DeviceUtil.setP2pDeviceName(context,
                            (String)deviceInfo.get("friendlyName"));
                    return;
                }
                finally {
                    // The finally block runs even after the return in the catch block, so
                    // observers still hear about any field that changed before the failure.
                    String newValueKey;
                    synchronized (DEVICE_INFO_LOCK) {
                        newValueKey = deviceInfo.values().toString();
                    }
                    // TreeMap lists its values in key order, so comparing the two strings detects
                    // any changed, added or removed value between snapshots.
                    if (!oldValueKey.equals(newValueKey)) {
                        getContext().getContentResolver().notifyChange(WhisperLinkDeviceInfo.Device.DEVICE_URI, null);
                    }
                }
            }
        });
    }

    /**
     *
     * @param friendlyName If not empty, treat this as the Device name.
     * @param directedId If not empty, treat this as the MAP account ID for the device owner.
     */
    private void populateDeviceInfoInBackground(final Context context, String friendlyName, final String directedId) {

        // Unlike the no-argument overload, non-empty caller values overwrite friendlyName and
        // account directly. The worker then only looks up the device type, and the name is not
        // pushed to the P2P device name.
        String oldValueKey;

        synchronized (DEVICE_INFO_LOCK) {
            oldValueKey = deviceInfo.values().toString();
            deviceInfo.put("uuid", getDeviceID(getContext()));
            deviceInfo.put("cdsId", getCdsId());

            if (!StringUtil.isEmpty(friendlyName)) {
                deviceInfo.put("friendlyName", friendlyName);
            }

            if (!StringUtil.isEmpty(directedId)) {
                deviceInfo.put("account", directedId);
            }
        }

        synchronized (isMapR5Initialized) {
            if (!isMapR5Initialized) {
                return;
            }
        }

        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    // With an empty directedId the worker does no lookup; the finally block still
                    // compares snapshots and notifies if the synchronous step changed anything.
                    if (!StringUtil.isEmpty(directedId)) {
                        CustomerAttributeStore store = CustomerAttributeStore.getInstance(context);

                        String deviceType = getDeviceType(store, directedId);

                        synchronized (DEVICE_INFO_LOCK) {
                            if (!StringUtil.isEmpty(deviceType)) {
                                deviceInfo.put("sso_type", deviceType);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.error(TAG, "Failed to get device name", e);
                    return;
                }
                finally {
                    String newValueKey;
                    synchronized (DEVICE_INFO_LOCK) {
                        newValueKey = deviceInfo.values().toString();
                    }
                    if (!oldValueKey.equals(newValueKey)) {
                        getContext().getContentResolver().notifyChange(WhisperLinkDeviceInfo.Device.DEVICE_URI, null);
                    }
                }
            }
        });
    }

    /**
     * Returns the device type registered for this package, or null if it cannot be read.
     */
    private String getDeviceType(CustomerAttributeStore store, String directedID) {
        Context ctx = getContext();
        String packageName = ctx.getPackageName();
        // The lookup key is derived from this application's package name.
        String keyForPackage = DeviceDataKeys.getDeviceTypeKeyForPackage(packageName);
        DeviceDataStore deviceDataStore = DeviceDataStore.getInstance(ctx);
        String deviceTypeForPackage;
        try {
            deviceTypeForPackage = deviceDataStore.getValue(keyForPackage);
        } catch (DeviceDataStoreException e) {
            Log.error(TAG, "Cannot get device type", e);
            deviceTypeForPackage = null;
        }
        return deviceTypeForPackage;
    }

    /**
     *
     * @param directedID The MAP ID for the directed ID of the account holder
     * @return the user-configurable device name for the device on Amazon servers
     */
    private String getDeviceName(CustomerAttributeStore store, String directedID) {
        String deviceName = null;
        // fut.get() blocks the calling thread, so this is called only from the worker runnables.
        MAPFuture<Bundle> fut = store.getAttribute(directedID,
                "com.amazon.dcp.sso.property.devicename", null,
                EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class));
        try {
            Bundle bundle = fut.get();
            deviceName = CustomerAttributeStore.getValueOrAttributeDefault(bundle);
        } catch (MAPCallbackErrorException e) {
            final Bundle errorBundle = e.getErrorBundle();
            final int errorCode = errorBundle
                    .getInt("error_code_key");
            final String errorMessage = errorBundle
                    .getString("error_message_key");

            // Error codes 1 and 2 only select which message is logged; every failure path returns
            // null, so the caller keeps the existing friendlyName.
            if (errorCode == 1) {
                Log.error(TAG,
                        "It should never happen, file a bug. Message="
                                + errorMessage, e);
            } else if (errorCode == 2) {
                Log.error(TAG,
                        "Doesn't support key=com.amazon.dcp.sso.property.devicename", e);
            } else {
                Log.error(TAG, "Failed to retrieve device name from server", e);
            }
        } catch (InterruptedException e) {
            Log.error(TAG, "Failed to retrieve device name", e);
        } catch (ExecutionException e) {
            Log.error(TAG, "Failed in execution when retrieving device name", e);
        }
        return deviceName;
    }

    /**
     * Compute the DeviceID. The following values are used to identify a device. If any of the value
     * changes, it is considered as a new device. 1. IMEI 2. Build properties 3. Android ID
     * 4. WLAN mac address 5. BT mac address
     *
     * @param ctx the context
     * @return device ID
     */
    public String getDeviceID(Context ctx) {
        // The hardware inputs are hashed only while no UUID is stored; after that the persisted
        // value is returned unchanged.
        if (StringUtil.isEmpty(deviceUUID)) {
            String m_szImei; // IMEI
            String m_szDevIDShort; // Number derived from build properties
            String m_szAndroidID; // Android ID
            String m_szWLANMAC; // WLAN MAC Address
            String m_szBTMAC; // BT MAC Address
            String m_szLongID; // The full Id

            TelephonyManager TelephonyMgr =
                (TelephonyManager) ctx.getApplicationContext().getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null IMEI is concatenated as the text "null" further down.
            m_szImei = TelephonyMgr.getDeviceId();

            // "35" followed by thirteen single digits, each the length of a build property mod 10,
            // gives 15 characters; a BOARD value of length 12, for example, contributes the digit
            // 2.
            m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
            (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
            (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
            (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
            (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
            (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
            (Build.USER.length() % 10); // 15 digits

            m_szAndroidID = Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);

            m_szWLANMAC = null;
            try {
                // Takes the first interface whose name matches the wlan pattern and has a hardware
                // address; if none matches, the value stays null and adds "null" to the long ID.
                Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
                while (netInterfaces.hasMoreElements()) {
                    NetworkInterface wlan = netInterfaces.nextElement();
                    if (wlan.getName() != null &&
                            wlan.getName().matches(WIFI_INTERFACE_PATTERN) &&
                            wlan.getHardwareAddress() != null) {
                        m_szWLANMAC = DeviceUtil.getMacAddress(wlan.getHardwareAddress());
                        break;
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "Exception when getting WiFi MAC address", e);
            }

            BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter
            m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // An empty string stands in when there is no adapter or no address, so nothing is
            // added for Bluetooth.
            m_szBTMAC = "";
            if (m_BluetoothAdapter != null) {
                m_szBTMAC = m_BluetoothAdapter.getAddress();
                if (m_szBTMAC == null) {
                    m_szBTMAC = "";
                }
                Log.debug(TAG, "m_szBTMAC " + m_szBTMAC);
            }


            // The concatenation order determines the hash, so changing it changes every newly
            // computed UUID; UUIDs already persisted are not affected.
            m_szLongID =
                m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;
            Log.debug(TAG, "m_szLongID " + m_szLongID);

            // compute md5
            MessageDigest m = null;
            try {
                // MD5 yields 16 bytes, which become 32 hex characters below.
                m = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Log.error(TAG, "MessageDigst not found", e);
            }
            m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
            // get m_szUniqueID
            byte p_md5Data[] = m.digest();

            String m_szUniqueID = new String();
            for (int i = 0; i < p_md5Data.length; i++) {
                // Masking with 0xFF turns a negative byte into 0–255, and values up to 0xF get a
                // leading zero so that every byte takes two characters; 0x0A becomes "0a", which
                // the uppercasing then turns into "0A".
                int b = p_md5Data[i] & 0xFF;
                if (b <= 0xF)
                    m_szUniqueID += "0";
                m_szUniqueID += Integer.toHexString(b);
            } // Hex

            deviceUUID = m_szUniqueID.toUpperCase(Locale.US);
            Log.debug(TAG, "-------------DeviceID Generated------------:" + deviceUUID);

            SharedPreferences deviceInfoStore = getContext().getSharedPreferences(
                WHISPERLINK_DEVICE_INFO_FILE,
                Context.MODE_PRIVATE);
            // commit writes synchronously, so the next onCreate reads the same UUID.
            SharedPreferences.Editor editor = deviceInfoStore.edit();
            editor.putString("uuid", deviceUUID);
            editor.commit();
            Log.debug(TAG, "Successfully persisted DeviceUUID");
        }
        Log.debug(TAG, "DeviceUUID to return :" + deviceUUID);
        return deviceUUID;
    }

    protected String getCdsId() {
        // Computed at most once per instance; protected so a subclass can supply another value.
        if (null == cdsId) {
            cdsId = "";
            try {
                NetworkInterface p2pif = NetworkInterface.getByName(WIFI_P2P_INTERFACE);
                if (null != p2pif) {
                    // The cdsId is the hardware address of the P2P interface, formatted by
                    // DeviceUtil; it stays empty when the interface does not exist.
                    cdsId = DeviceUtil.getMacAddress(p2pif.getHardwareAddress());
                }
            } catch (SocketException e) {
                Log.error(TAG, "Exception:", e);
            }
        }
        return cdsId;
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // clear the deviceInfo map
        synchronized (DEVICE_INFO_LOCK) {
            // Once the map is null it has to be recreated by onCreate before any populate call or
            // any cursor read of a dynamic column.
            deviceInfo = null;
        }

        // Unregistered only when initializeMapR5 got far enough to create the receiver.
        if (null != mRegistrationReceiver) {
            getContext().unregisterReceiver(mRegistrationReceiver);
        }
    }

    private void loadCapabilities(String model) {
        // onCreate passes Build.PRODUCT as the model key, and the casts assume both sections hold
        // string-to-string maps.
        Map<String, Object> info =
            DeviceInfoParser.loadDeviceInfo(getContext(), R.raw.device_info, model);
        if (info != null) {
            baseDevInfo = (Map<String, String>) info.get("base");
            capabilities = (Map<String, String>) info.get("capabilities");
        }
    }

    /**
     * Exposes exactly one row whose columns are the projection. Values are computed on each getter
     * call rather than captured, so an open cursor sees later map updates. Cursor-level observers
     * are ignored, so clients need to watch the device URI on the ContentResolver for change
     * notifications.
     */
    private class DeviceCursor extends AbstractCursor {

        ArrayList<String> projections;

        public DeviceCursor(String[] projections) {
            // A null projection falls back to the defaults. The names are copied into a list so
            // that column lookups can use indexOf, which returns the first position when a name is
            // repeated.
            if (projections == null) {
                projections = DEFAULT_PROJECTIONS;
            }
            this.projections = new ArrayList<String>();
            for (String val : projections) {
                this.projections.add(val);
            }
        }

        @Override
        public int getCount() {
            // A single row; AbstractCursor handles moving the position.
            return 1;
        }

        @Override
        public int getColumnIndex(String columnName) {
            // Unknown columns give -1, which the throwing variant below turns into an exception.
            return projections.indexOf(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            int index = getColumnIndex(columnName);
            if (index == -1)
                throw new IllegalArgumentException("Column: '" + columnName + "' not found");
            return index;
        }

        @Override
        public String getColumnName(int columnIndex) {
            // An index outside the projection makes ArrayList throw IndexOutOfBoundsException.
            return projections.get(columnIndex);
        }

        @Override
        public String[] getColumnNames() {
            String[] out = new String[projections.size()];
            projections.toArray(out);
            return out;
        }

        @Override
        public int getColumnCount() {
            return projections.size();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return null;
        }

        @Override
        public String getString(int columnIndex) {
            String out = null;
            // Base columns come from baseDevInfo, dynamic ones from the map under the lock, and
            // capabilities as JSON text; any other column name gives null.
            String column = projections.get(columnIndex);

            if (column.equals("type")) {
                if (baseDevInfo != null) {
                    out = baseDevInfo.get(column);
                }
            } else if (column.equals("classMajor")) {
                if (baseDevInfo != null) {
                    out = baseDevInfo.get(column);
                }
            } else if (column.equals("classMinor")) {
                if (baseDevInfo != null) {
                    out = baseDevInfo.get(column);
                }
            } else if (column.equals("manufacturer")) {
                if (baseDevInfo != null) {
                    out = baseDevInfo.get(column);
                }
            } else if (column.equals("model")) {
                if (baseDevInfo != null) {
                    out = baseDevInfo.get(column);
                }
            } else if (column.equals("uuid")) {
                synchronized (DEVICE_INFO_LOCK) {
                    out = (String)deviceInfo.get(column);
                }
            } else if (column.equals("cdsId")) {
                synchronized (DEVICE_INFO_LOCK) {
                    out = (String)deviceInfo.get(column);
                }
            } else if (column.equals("friendlyName")) {
                synchronized (DEVICE_INFO_LOCK) {
                    out = (String)deviceInfo.get(column);
                }
            } else if (column.equals("account")) {
                synchronized (DEVICE_INFO_LOCK) {
                    out = (String)deviceInfo.get(column);
                }
            } else if (column.equals("sso_type")) {
                synchronized (DEVICE_INFO_LOCK) {
                    out = (String)deviceInfo.get(column);
                }
            } else if (column.equals("capabilities")) {
                if (capabilities != null) {
                    // Capabilities are returned JSON-encoded.
                    JSONObject jo = new JSONObject(capabilities);
                    out = jo.toString();
                }
            }
            return out;
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            String val = getString(columnIndex);
            if (val != null) {
                char[] charArrayVal = val.toCharArray();

                // The caller's array is reused when it is large enough; sizeCopied tells the
                // reader how many characters are valid, since stale data can remain after them.
                if (buffer.data == null || buffer.data.length < charArrayVal.length) {
                    buffer.data = new char[charArrayVal.length];
                }

                System.arraycopy(charArrayVal, 0, buffer.data, 0, charArrayVal.length);

                buffer.sizeCopied = charArrayVal.length;
            } else {
                buffer.sizeCopied = 0;
            }
        }

        @Override
        public short getShort(int columnIndex) {
            String column = projections.get(columnIndex);
            // Only the "type" column is numeric, parsed from its base string; every other column
            // gives -1, and a non-numeric type value throws NumberFormatException.
            short out = -1;
            if (column.equals("type") && baseDevInfo != null) {
                out = Short.parseShort(baseDevInfo.get(column));
            }
            return out;
        }

        @Override
        public int getInt(int columnIndex) {
            String column = projections.get(columnIndex);
            int out = -1;
            if (column.equals("type") && baseDevInfo != null) {
                out = Integer.parseInt(baseDevInfo.get(column));
            }
            return out;
        }

        @Override
        public long getLong(int columnIndex) {
            String column = projections.get(columnIndex);
            long out = -1;
            if (column.equals("type") && baseDevInfo != null) {
                out = Long.parseLong(baseDevInfo.get(column));
            }
            return out;
        }

        @Override
        public float getFloat(int columnIndex) {
            // No column holds floating-point data, so both floating getters return -1.
            return -1;
        }

        @Override
        public double getDouble(int columnIndex) {
            return -1;
        }

        @Override
        public int getType(int columnIndex) {
            // Type is reported by column name alone; a type column with no base data is still
            // INTEGER, though isNull then reports true.
            String column = projections.get(columnIndex);
            if (column.equals("type")) {
                return Cursor.FIELD_TYPE_INTEGER;
            } else if (column.equals("classMajor")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("classMinor")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("manufacturer")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("model")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("uuid")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("friendlyName")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("cdsId")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("account")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("sso_type")) {
                return Cursor.FIELD_TYPE_STRING;
            } else if (column.equals("capabilities")) {
                return Cursor.FIELD_TYPE_STRING;
            }
            return Cursor.FIELD_TYPE_NULL;
        }

        @Override
        public boolean isNull(int columnIndex) {
            // Every column, numeric ones included, counts as null when getString has nothing for
            // it.
            return getString(columnIndex) == null;
        }

        @Override
        public void deactivate() {
        }

        @Override
        public boolean requery() {
            return true;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            // Moves need no per-move callback because values are computed on demand.
            return false;
        }

        @Override
        public Bundle getExtras() {
            // No extras are offered, and respond ignores any request.
            return null;
        }

        @Override
        public Bundle respond(Bundle extras) {
            return null;
        }

    }
}
