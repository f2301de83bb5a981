/*
 * Serves read-only lookups to other apps through two virtual tables, chosen by the first URI path
 * segment, with the query selection as the key. For the additionalDataUrl table it checks the DIAL
 * server feature and returns a one-row cursor that maps a package name to a local DIAL data URL
 * from the registrar's installed DIAL packages. For the upnpDeviceInfo table it binds to
 * DialUpnpManager on the first use, waits under the provider's monitor until the ServiceConnection
 * callback stores the service, and returns a one-row cursor of device details read from that
 * service's registry. attachInfo must build the intent before any UPnP query can bind, and
 * shutdown drops the binding and the cached service.
 */
package com.amazon.whisperlink.dial;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.amazon.whisperlink.core.android.dial.DialUpnpManager;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;

public class DialInfoProvider extends ContentProvider {
    private static final String TAG = "DialInfoProvider";
    /**
     * Matched without regard to case against the first path segment of the query URI.
     */
    private static final String DATA_URL_TABLE = "additionalDataUrl";
    private static final String UPNP_DATA_TABLE = "upnpDeviceInfo";
    /**
     * Returned by getType for every URI, including ones that query answers with null.
     */
    private static final String INFO_TYPE = "vnd.android.cursor.item/text";
    /**
     * Upper bound on how long one UPnP query waits for the service connection; the loop in query
     * recomputes the remainder after each wake-up.
     */
    private static final long BIND_TIMEOUT_MILLIS = 5000;
    /**
     * Set in attachInfo, which the framework runs before queries arrive, so the lazy bind in query
     * has an intent to use.
     */
    private Intent mDialIntent;
    /**
     * Shared between query threads and the connection callbacks, and read and written under this
     * provider's monitor, except in shutdown.
     */
    private AndroidUpnpService mUpnpServiceAccess;
    /**
     * Result of the last bindService call; false stops the wait loop at once, and shutdown unbinds
     * only while it is true.
     */
    private boolean mBound;

    /**
     * {@inheritDoc}
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> uriPathParts = uri.getPathSegments();
        // A URI with no path yields a null table, which neither equalsIgnoreCase check accepts, so
        // the query ends at the final return null.
        String table = uriPathParts.isEmpty() ? null : uriPathParts.get(0);
        // The selection is the lookup key here, a package name; an empty selection skips both
        // tables.
        if (!StringUtil.isEmpty(selection) && DATA_URL_TABLE.equalsIgnoreCase(table)) {
            PlatformCoreManager pm = PlatformCoreManager.getPlatformManager();
            DialServer dialOptions = pm.getFeature(DialServer.class);
            // When the DIAL server feature reports no DIAL services, the caller gets a null cursor
            // instead of a row.
            boolean serverEnabled = dialOptions.supportsDialServices();
            if(serverEnabled == false) {
               return  null;
            } else {
               return new DialCursor(uri, selection);
            }
        } else if (!StringUtil.isEmpty(selection)
                && UPNP_DATA_TABLE.equalsIgnoreCase(table)) {
            AndroidUpnpService upnp;
            synchronized(this) {
                if (mUpnpServiceAccess == null) {
                    // The first UPnP query binds lazily. Later queries reuse the service until a
                    // disconnect or shutdown clears the field. The connection is handed over on
                    // another thread, so that a query on the main thread does not wait for itself.
                    mBound = getContext().bindService(mDialIntent, Context.BIND_AUTO_CREATE,
                            AsyncTask.THREAD_POOL_EXECUTOR, mServCnt);
                    try {
                        // wait() releases this provider's monitor, so onServiceConnected can enter
                        // its synchronized block, set mUpnpServiceAccess and call notifyAll to
                        // wake this thread. A refused binding, an interrupt or no connection
                        // within BIND_TIMEOUT_MILLIS ends the query with a null cursor.
                        long end = System.currentTimeMillis() + BIND_TIMEOUT_MILLIS;
                        // Example: after a wake-up 1200 ms in, left becomes about 3800, and the
                        // loop waits again unless the service arrived or the binding was refused.
                        for (long left = BIND_TIMEOUT_MILLIS; mBound && mUpnpServiceAccess == null && left > 0;
                                left = end - System.currentTimeMillis()) {
                            wait(left);
                        }
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                // Read while still holding the monitor, so this is the value the connection
                // callback published.
                upnp = mUpnpServiceAccess;
            }
            // This is built outside the lock, with the service read inside it. The cursor keeps
            // its own reference to the service, so a later disconnect does not clear it inside
            // the cursor.
            return upnp == null ? null : new UPnPCursor(upnp, uri, selection);
        }
        // Reached for unknown tables, an empty path or an empty selection.
        return null;
    }
    /**
     * {@inheritDoc}
     * @param uri
     * @return
     */
    @Override
    public String getType(Uri uri) {
        return INFO_TYPE;
    }
    /**
     * {@inheritDoc}
     * @param uri
     * @param values
     * @return
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The tables are computed on each query, so nothing can be inserted, deleted or updated;
        // these methods report no change.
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
    /**
     * {@inheritDoc}
     * @return
     */
    @Override
    public boolean onCreate() {
        // Nothing is set up here; the intent comes from attachInfo and the service binding from
        // the first UPnP query.
        return true;
    }
    /**
     * {@inheritDoc}
     * @param context
     * @param info
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Points at DialUpnpManager within this provider's own context, and is reused by every
        // later bind in query.
        mDialIntent = new Intent(context, DialUpnpManager.class);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // This drops the binding, if any, and the cached service so that later work does not
        // reuse it.
        if (mBound) {
            getContext().unbindService(mServCnt);
            mBound = false;
        }
        mUpnpServiceAccess = null;
        super.shutdown();
    }

    /**
     * The callbacks run on the executor given to bindService and lock this provider, which pairs
     * them with the wait in query.
     */
    private ServiceConnection mServCnt = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder bind) {
            synchronized(DialInfoProvider.this) {
                mUpnpServiceAccess = (AndroidUpnpService)bind;
                // Wakes every query thread that is blocked in the wait loop, not only the one that
                // started the bind.
                DialInfoProvider.this.notifyAll();
                Log.debug(TAG, "Bound to dial UPnP service");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName comp) {
            synchronized(DialInfoProvider.this) {
                Log.debug(TAG, "UNBound to dial UPnP service");
                // With the field nulled, the next UPnP query binds again and waits for the
                // service to reconnect.
                mUpnpServiceAccess = null;
            }
        }
    };

    /**
     * One row and one string column; the package lookup is deferred until a value is read, so each
     * read queries the registrar again.
     */
    private static class DialCursor extends AbstractCursor {

        private static final String[] COLUMN_NAMES = { "additionalDataUrl" };

        @SuppressWarnings("unused")
        private Uri mUri;
        private String mPackage;

        DialCursor(Uri uri, String selection) {
            mUri = uri;
            mPackage = selection;
        }
        /**
         * {@inheritDoc}
         * @return
         */
        @Override
        public String[] getColumnNames() {
            return COLUMN_NAMES;
        }
        /**
         * {@inheritDoc}
         * @return
         */
        @Override
        public int getCount() {
            // One row is reported even when no package matches; the miss shows up as a null string
            // in column 0.
            return 1;
        }
        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public double getDouble(int position) {
            // Numeric reads have no meaning for this single text column and return 0.
            return 0;
        }
        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public float getFloat(int position) {
            return 0;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public int getInt(int position) {
            return 0;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public long getLong(int position) {
            return 0;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public short getShort(int position) {
            return 0;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public String getString(int position) {
            // The argument is the column index, and only column 0 exists; other indices give null.
            if (position == 0) {
                RegistrarService reg =
                        PlatformCoreManager.getPlatformManager().getRegistrar();
                // Entries map a key to a package name; the first entry, by the map's iteration
                // order, whose value equals the selection supplies the key used in the URL path.
                // Example: an entry tv to com.example.tv with selection com.example.tv gives a URL
                // ending in apps/tv/dial_data.
                Map<String, String> dialPackages = reg.getInstalledDialPackages();
                Log.debug(TAG, "Querying for package:" + mPackage);
                for (Map.Entry<String, String> entry : dialPackages.entrySet()) {
                    if (mPackage.equals(entry.getValue())) {
                        return "http://localhost:8008/apps/" + entry.getKey() + "/dial_data";
                    }
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public boolean isNull(int position) {
            // This runs the package lookup, so a package without DIAL data reads as null.
            return getString(position) == null;
        }
    }
    /**
     * One row of nine text columns describing the remote UPnP device whose UDN string was the
     * query selection; the device is fetched from the service registry on every string read.
     */
    private static class UPnPCursor extends AbstractCursor {
        /**
         * These indices must stay in the same order as COLUMN_NAMES, since getString switches on
         * them.
         */
        private static final int COL_INDEX_DISPLAY_STR = 0;
        private static final int COL_INDEX_UDN = 1;
        private static final int COL_INDEX_TYPE = 2;
        private static final int COL_INDEX_SERIALNUM = 3;
        private static final int COL_INDEX_MFGR = 4;
        private static final int COL_INDEX_MODEL_NAME = 5;
        private static final int COL_INDEX_MODEL_NUMBER = 6;
        private static final int COL_INDEX_MODEL_DESC = 7;
        private static final int COL_INDEX_ADDR = 8;
        private static final String[] COLUMN_NAMES =
                { "displayString", "udn", "type", "serialNumber",
                "manufacturer", "modelName", "modelNumber", "modelDescription", "localAddress" };

        /**
         * The service reference given at construction, used for every registry lookup this cursor
         * makes.
         */
        private AndroidUpnpService mUpnpServiceAccess;
        private Uri mUri;
        /**
         * The query selection, wrapped in a UDN for each lookup.
         */
        private String mUuid;

        UPnPCursor(AndroidUpnpService upnp, Uri uri, String selection) {
            mUpnpServiceAccess = upnp;
            mUri = uri;
            mUuid = selection;
        }

        /**
         * {@inheritDoc}
         * @return
         */
        @Override
        public String[] getColumnNames() {
            return COLUMN_NAMES;
        }

        /**
         * {@inheritDoc}
         * @return
         */
        @Override
        public int getCount() {
            return 1;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public double getDouble(int position) {
            // Numeric reads have no meaning for these text columns and return 0.
            return 0;
        }
        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public float getFloat(int position) {
            return 0;
        }
        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public int getInt(int position) {
            return 0;
        }
        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public long getLong(int position) {
            return 0;
        }
        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public short getShort(int position) {
            return 0;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public String getString(int position) {
            String ret = null;
            // A device that is not in the registry at read time makes every column null, even when
            // an earlier read found it.
            RemoteDevice dev = getDevice();
            RemoteDeviceIdentity remDeviceIdent = null;
            DeviceDetails devDetails = null;
            if (dev == null) {
                Log.debug(TAG, "Cannot find device for uuid:" + mUuid);
                return null;
            }
            remDeviceIdent = dev.getIdentity();
            devDetails = dev.getDetails();
            switch(position) {
                case COL_INDEX_DISPLAY_STR:
                    ret = dev.getDisplayString();
                    break;
                case COL_INDEX_UDN:
                    // The UDN string comes from the identity, and is null when the device has no
                    // identity.
                    ret = remDeviceIdent == null ? null :
                        remDeviceIdent.getUdn().getIdentifierString();
                    break;
                case COL_INDEX_TYPE:
                    // Unlike the other columns, this one reads the device type without a null
                    // check.
                    ret = dev.getType().getType();
                    break;
                case COL_INDEX_SERIALNUM:
                    ret = devDetails == null ? null : devDetails.getSerialNumber();
                    break;
                case COL_INDEX_MFGR:
                    if (devDetails != null) {
                        // Manufacturer and model columns each need both the details object and its
                        // sub-object; a null at either level leaves the result null.
                        ManufacturerDetails mfgDetails = devDetails.getManufacturerDetails();
                        ret = mfgDetails == null ? null : mfgDetails.getManufacturer();
                    }
                     break;
                case COL_INDEX_MODEL_NAME:
                    if (devDetails != null) {
                        ModelDetails modDetails = devDetails.getModelDetails();
                        ret = modDetails == null ? null : modDetails.getModelName();
                    }
                    break;
                case COL_INDEX_MODEL_NUMBER:
                    if (devDetails != null) {
                        ModelDetails modDetails = devDetails.getModelDetails();
                        ret = modDetails == null ? null : modDetails.getModelNumber();
                    }
                    break;
                case COL_INDEX_MODEL_DESC:
                    if (devDetails != null) {
                        ModelDetails modDetails = devDetails.getModelDetails();
                        ret = modDetails == null ? null : modDetails.getModelDescription();
                    }
                    break;
                // The host of the descriptor URL is resolved with InetAddress.getByName; a numeric
                // host is parsed without a lookup, and a failed lookup is logged and leaves the
                // column null.
                case COL_INDEX_ADDR:
                     if (remDeviceIdent != null) {
                         URL descUrl = remDeviceIdent.getDescriptorURL();
                         try {
                            InetAddress inetAddr = InetAddress.getByName(descUrl.getHost());
                            ret = inetAddr == null ? null : inetAddr.getHostAddress();
                        } catch (UnknownHostException e) {
                            Log.warning(TAG, "Cannot find Host address for:" + descUrl.getHost());
                        }
                     }
                     break;
                // Column indices outside the nine defined ones give null.
                default:
                    break;
            }
            return ret;
        }

        /**
         * {@inheritDoc}
         * @param position
         * @return
         */
        @Override
        public boolean isNull(int position) {
            // Runs the full device lookup again, so a null check costs as much as reading the
            // value.
            return getString(position) == null;
        }

        private RemoteDevice getDevice() {
            // In Cling the boolean argument is rootOnly, so only root devices match; a UDN that is
            // not registered gives null, which getString handles.
            Registry reg = mUpnpServiceAccess.getRegistry();
            return reg.getRemoteDevice(new UDN(mUuid), true);
        }

    }

}
