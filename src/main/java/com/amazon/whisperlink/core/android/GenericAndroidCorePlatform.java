/*
 * Runs the WhisperLink core on Android and provides the DIAL server feature. The init methods fill
 * in providers for account info, auth data storage, passwords and SSL, and hash services, and use
 * generic implementations for any argument that is null. start() and stop() run the base
 * platform's lifecycle first, then start or stop these providers, and register or unregister three
 * broadcast receivers on the inherited handler. initialize() or init must run before start(),
 * because start() dereferences the auth data storage provider without a null check.
 */
package com.amazon.whisperlink.core.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.whisperlink.android.internal.GenericAccountInfoProvider;
import com.amazon.whisperlink.android.internal.GenericAuthDataStorageProvider;
import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;
import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.core.android.listener.CoreStateToggler;
import com.amazon.whisperlink.core.android.listener.ExplorerControlIntentReceiver;
import com.amazon.whisperlink.core.android.listener.TimeChangeListener;
import com.amazon.whisperlink.core.android.log.AmazonLogHandler;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.WPCorePlatform;
import com.amazon.whisperlink.port.android.GenericAndroidHashServicesProvider;
import com.amazon.whisperlink.port.android.GenericAndroidPlatform;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.transport.WPSSLTransportParameters;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

/**
 * Contains the information specific to whisperlink core app running on any
 * device.
 */
@Concurrency.NotThreadSafe()
public class GenericAndroidCorePlatform extends GenericAndroidPlatform implements
        WPCorePlatform, DialServer {
    private static final String TAG = "GenericAndroidCorePlatform";

    private static final String LOG_HANDLER_NAME = "WhisperlinkCoreLogHandler";
    /**
     * Each receiver field below is non-null only while its receiver is registered; stop() and
     * failed registrations reset it to null so the next start() registers a fresh one.
     */
    protected AccountInfoProvider accountInfoProvider;
    protected AuthDataStorageProvider authDataStorageProvider;
    protected CoreStateToggler coreStateToggleListener;
    protected ExplorerControlIntentReceiver explorerControlListener;
    protected TimeChangeListener timeChangeListener;
    protected HashServicesProvider hashServicesProvider;

    public GenericAndroidCorePlatform() {
        // The base platform receives this log handler, so logging from the core goes through the
        // named AmazonLogHandler.
        super(new AmazonLogHandler(LOG_HANDLER_NAME));
    }

    /**
     * Any null provider argument is replaced by a generic implementation built from ctx, and the
     * password provider is delegated to the two-argument init. Passing all nulls, as initialize()
     * does, gives a fully generic platform.
     */
    protected void init(Context ctx, PasswordProvider passProvider,
            AccountInfoProvider acctProvider,
            AuthDataStorageProvider authDataStorageProvider,
            HashServicesProvider hashProvider) throws IllegalStateException {
        // Initialize AccountInfoProvider
        if (acctProvider == null) {
            this.accountInfoProvider = new GenericAccountInfoProvider(ctx);
        } else {
            this.accountInfoProvider = acctProvider;
        }

        // Initialize AuthDataStorageProvider
        if (authDataStorageProvider == null) {
            this.authDataStorageProvider = new GenericAuthDataStorageProvider(
                    ctx);
        } else {
            this.authDataStorageProvider = authDataStorageProvider;
        }
        // Storage is started here already, which is why start() checks isStarted() before starting
        // it again; stop() can later stop it and start() restarts it.
        this.authDataStorageProvider.start();

        // Initialize PasswordProvider
        init(ctx, passProvider);

        // Initialize HashProvider
        if (hashProvider == null) {
            this.hashServicesProvider = new GenericAndroidHashServicesProvider(
                    ctx);
        } else {
            hashServicesProvider = hashProvider;
        }
    }

    /**
     * When passProvider is null, an anonymous provider is built whose key and trust managers come
     * from SecurityManagerFactory. Then the base init runs, and the global activity access level
     * is set to the inverse of the settings flag: a public activity gives false, a non-public one
     * gives true.
     */
    @Override
    protected void init(Context ctx, PasswordProvider passProvider)
            throws IllegalStateException {
        // Must come before any use of the default provider, since its getKeyManagers and
        // getTrustManagers delegate to this factory instance.
        SecurityManagerFactory.getInstance().init(ctx);

        PasswordProvider outProv = passProvider;
        if (passProvider == null) {
            outProv = new PasswordProvider() {

                public WPSSLTransportParameters getSSLParams() {
                    WPSSLTransportParameters params = new WPSSLTransportParameters();
                    params.setKeyStore("password");
                    // The trust store uses the default KeyManagerFactory algorithm and the BKS
                    // store type.
                    params.setTrustStore("password",
                            KeyManagerFactory.getDefaultAlgorithm(), "BKS");

                    // Limits SSL connections made with these parameters to this single cipher
                    // suite.
                    String[] ciphers = { "TLS_RSA_WITH_AES_256_CBC_SHA" };
                    params.setCipherSuites(ciphers);
                    return params;
                }

                public KeyManager[] getKeyManagers() {
                    return SecurityManagerFactory.getInstance()
                            .getKeyManagers();
                }

                public TrustManager[] getTrustManagers() {
                    return SecurityManagerFactory.getInstance()
                            .getTrustManagers();
                }
            };
        }
        super.init(ctx, outProv);
        // Runs after super.init, which has to have set up the platform that
        // PlatformCoreManager.getPlatform() returns here.
        PlatformCoreManager
                .getPlatform()
                .updateGlobalActivityAccessLevel(
                        !new WhisperLinkSettingsManager(ctx).isActivityPublic());
    }

    /**
     * Order is base platform, storage, receivers, then hash services. Receivers are registered
     * only when the inherited ctx is non-null. If one registration throws, the listeners set up
     * after it and the hash provider are left unstarted.
     */
    @Override
    public void start() {
        super.start();

        // Start persistent storage manager
        if (!(this.authDataStorageProvider.isStarted())) {
            this.authDataStorageProvider.start();
        }

        if (ctx != null) {
            setUpStateTogglerListener();
            setUpExplorerControlListener();
            setUpTimeChangeListener();
        }

        if (this.hashServicesProvider != null) {
            this.hashServicesProvider.start();
        }
    }

    /**
     * Registers only when no listener exists, so repeated start() calls do not register twice. On
     * failure the field is cleared so a later start() retries. A null permission lets any sender
     * reach the receiver, and callbacks run on the inherited handler.
     */
    private void setUpTimeChangeListener() {
        if (timeChangeListener == null) {
            timeChangeListener = new TimeChangeListener();
            try {
                ctx.registerReceiver(timeChangeListener, timeChangeListener
                        .getIntentFilter(), null, handler);
            } catch (Exception e) {
                timeChangeListener = null;
                throw new RuntimeException("Starting timeChangeListener failed");
            }
        }
    }

    private void setUpStateTogglerListener() {
        if (coreStateToggleListener == null) {
            // The toggler is given the platform current at registration time, taken from
            // PlatformManager.
            coreStateToggleListener = new CoreStateToggler(
                    PlatformManager.getPlatform());
            try {
                ctx.registerReceiver(coreStateToggleListener,
                        coreStateToggleListener.getIntentFilter(), null,
                        handler);
            } catch (Exception e) {
                coreStateToggleListener = null;
                throw new RuntimeException(
                        "Starting coreStateToggleListener failed");
            }
        }
    }

    /**
     * Unlike the other two listeners, this registration passes the receiver's required permission,
     * so only broadcasters holding it are delivered to the receiver.
     */
    private void setUpExplorerControlListener() {
        if (explorerControlListener == null) {
            explorerControlListener = new ExplorerControlIntentReceiver();
            try {
                ctx.registerReceiver(explorerControlListener,
                        explorerControlListener.getIntentFilter(),
                        explorerControlListener.getRequiredPermissions(),
                        handler);
            } catch (Exception e) {
                explorerControlListener = null;
                throw new RuntimeException(
                        "Starting coreControlListener failed");
            }
        }
    }

    /**
     * Reverses start(): base platform, storage, the three receivers, then hash services. Each
     * listener field is nulled after deregistration so the setUp methods will register anew on the
     * next start().
     */
    @Override
    public void stop() {
        super.stop();

        // Stop the storage manager
        if (authDataStorageProvider != null) {
            this.authDataStorageProvider.stop();
        }

        deregisterReceiverSafely(ctx, coreStateToggleListener);
        coreStateToggleListener = null;

        deregisterReceiverSafely(ctx, explorerControlListener);
        explorerControlListener = null;

        deregisterReceiverSafely(ctx, timeChangeListener);
        timeChangeListener = null;

        if (this.hashServicesProvider != null) {
            this.hashServicesProvider.stop();
        }
    }

    /**
     * After the base refresh, the registrar re-announces its discovery records so that peers learn
     * the updated local device info. This step is skipped when no registrar exists.
     */
    @Override
    public void refreshLocalDeviceInfo() {
        super.refreshLocalDeviceInfo();
        Log.debug(TAG,
                "After refresh local device info, trigger registrar to propagate new device info");
        // re-register all WP devices
        RegistrarService registrar = PlatformCoreManager.getPlatform()
                .getRegistrar();
        if (registrar != null) {
            registrar.reAnnounceDiscoveryRecords(false);
        }
    }

    @Override
    public HashServicesProvider getHashServicesProvider() {
        return hashServicesProvider;
    }

    /**
     * platformObject must be a Context, otherwise the cast throws ClassCastException. All
     * providers get their generic defaults, and this object is then added as the DialServer
     * feature of the current platform.
     */
    public void initialize(Object platformObject) {
        Context ctx = (Context) platformObject;
        init(ctx, null, null, null, null);
        PlatformManager.getPlatform().addFeature(DialServer.class, this);
    }

    /**
     * The core serves DIAL wherever it runs.
     */
    @Override
    public boolean supportsDialServices() {
        return true;
    }

    @Override
    public String getDialServerDetailsAction() {
        // Reads the value from the platform properties; the result is null when the key is absent
        // and throws ClassCastException when the value is not a String.
        return (String) PlatformManager.getPlatform().getProperties().get("history.intent.action");
    }

    @Override
    public String getDialServerDetailsCategory() {
        // Same lookup pattern as the action getter, using the category key.
        return (String) PlatformManager.getPlatform().getProperties().get("history.intent.category");
    }

    /**
     * Checks that the given app is signed with the same single signature as
     * the core service.
     */
    @Override
    public boolean verifyAmazonApp(String otherPackageName) {
        // Stays false unless every check passes: the name is non-empty, both packages are found,
        // each has exactly one signature, and the two signature strings are equal. For example, a
        // core package with two signatures gives false even when the other app's single signature
        // matches one of them.
        boolean result = false;
        if (StringUtil.isEmpty(otherPackageName)) {
            Log.error(TAG,
                    "Attempting to check Amazon app against a null package name.",
                    new Exception("Null package name"));
        } else {
            String corePackageName = ctx.getPackageName();
            try {
                PackageInfo otherInfo = ctx.getPackageManager()
                        .getPackageInfo(otherPackageName,
                                PackageManager.GET_SIGNATURES);
                PackageInfo thisInfo = ctx.getPackageManager().getPackageInfo(
                        corePackageName, PackageManager.GET_SIGNATURES);

                // compare signatures. They need to be same to ensure that both
                // apps are Amazon signed

                if (thisInfo.signatures.length != 1) {
                    Log.error(
                            TAG,
                            "Expected only one signature for the WhipserLink Core service: "
                                    + corePackageName);
                } else if (otherInfo.signatures.length != 1) {
                    Log.error(
                            TAG,
                            "Expected only one signature for the Amazon signed app: "
                                    + otherPackageName);
                } else if (otherInfo.signatures[0]
                        .toCharsString()
                        .equals(thisInfo.signatures[0].toCharsString())) {
                    result = true;
                } else {
                    Log.error(TAG,
                            "Signature mismatch beteween core and App. App must not be Amazon signed.");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package name, for the other app or the core, is logged and yields
                // false instead of propagating the exception.
                Log.error(TAG,
                        "During Amazon App validation, unable to find package: "
                                + otherPackageName);
            }
        }
        return result;
    }

    @Override
    public AuthDataStorageProvider getAuthDataStorageProvider() {
        return this.authDataStorageProvider;
    }

    @Override
    public AccountInfoProvider getAccountInfoProvider() {
        return this.accountInfoProvider;
    }
}
