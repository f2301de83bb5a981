/*
 * Extends the Android platform with account, authentication-data and hash services, and registers
 * itself in the features map as both the persistent discovery and the authentication feature.
 * initialize goes to the four-argument init, which puts in a default for each null provider,
 * starts the auth store and then runs the two-argument init for the security manager, the parent
 * platform and the global activity access level. Later, start and stop drive the providers and two
 * broadcast receivers, which are registered on the platform handler only when a context exists.
 * The core daemon hooks do no work, and the core is marked connected directly.
 */
package com.amazon.whisperlink.core.android;

import android.content.Context;

import com.amazon.whisperlink.android.util.AccountUtil;
import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;
import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.core.android.feature.AmazonAccessLevelImpl;
import com.amazon.whisperlink.core.android.feature.GuestAccountInfoProviderImpl;
import com.amazon.whisperlink.core.android.listener.CoreStateToggler;
import com.amazon.whisperlink.core.android.listener.TimeChangeListener;
import com.amazon.whisperlink.core.android.log.AmazonLogHandler;
import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PersistentDiscoveryFeature;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AndroidPlatformContext;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.port.android.AmazonAndroidPlatform;
import com.amazon.whisperlink.port.android.AndroidHashServicesProvider;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.util.Log;

/**
 * Core platform implementation for Amazon Android devices, providing authentication and persistent discovery
 * features on top of the Android platform.
 */
@Concurrency.NotThreadSafe
public class AmazonAndroidCorePlatform extends AmazonAndroidPlatform
        implements AuthenticationFeatures, PersistentDiscoveryFeature {

    private static final String TAG = "AmazonAndroidCorePlatform";
    private static final String LOG_HANDLER_NAME = "AmazonAndroidCorePlatform";

    /**
     * Assigned by the four-argument init; these provider fields stay null until then, which is why
     * stop and start check them.
     */
    protected AccountInfoProvider accountInfoProvider;
    protected AuthDataStorageProvider authDataStorageProvider;
    protected HashServicesProvider hashServicesProvider;

    /**
     * A null field means no receiver is registered; the setUp methods test for null before
     * registering, and stop resets both to null.
     */
    protected CoreStateToggler coreStateToggleListener;
    protected TimeChangeListener timeChangeListener;

    public AmazonAndroidCorePlatform() {
        super(new AmazonLogHandler(LOG_HANDLER_NAME));
        features.put(PersistentDiscoveryFeature.class, this);
        features.put(AuthenticationFeatures.class, this);
    }

    protected void init(Context ctx,
                        AccountInfoProvider acctProvider,
                        AuthDataStorageProvider authDataProvider,
                        HashServicesProvider hashProvider) throws IllegalStateException {
        // Registered here rather than in the constructor because both features need a Context.
        features.put(AmazonAccessLevel.class, new AmazonAccessLevelImpl(ctx));
        features.put(GuestAccountInfoProvider.class, new GuestAccountInfoProviderImpl(ctx));

        // The default provider asks AccountUtil for the Amazon account on every lookup, so it
        // follows account changes without needing a restart.
        if (acctProvider == null) {
            // Create a default account info provider
            this.accountInfoProvider = new AccountInfoProviderImpl(
                    ctx, new AccountInfoProviderImpl.AccountProvider() {
                @Override
                public String getAccountIdentifier() {
                    return AccountUtil.getAmazonAccount(ctx);
                }
            });
        } else {
            this.accountInfoProvider = acctProvider;
        }

        if (authDataProvider == null) {
            this.authDataStorageProvider = new AuthDataStorageProviderImpl(ctx);
        } else {
            this.authDataStorageProvider = authDataProvider;
        }
        // The store is opened here already, so start later reopens it only if isStarted reports
        // false.
        this.authDataStorageProvider.start();

        // Runs after the auth store is open but before the hash provider is assigned, and passes
        // no lifecycle listener.
        init(ctx, null);

        if (hashProvider == null) {
            this.hashServicesProvider = new AndroidHashServicesProvider(ctx);
        } else {
            this.hashServicesProvider = hashProvider;
        }
    }

    @Override
    protected void init(Context ctx, final AndroidPlatformContext.LifecycleListener lifecycleListener)
            throws IllegalStateException {
        // The security manager is initialized before the parent platform's init runs.
        SecurityManagerFactory.getInstance().init(ctx);
        super.init(ctx, lifecycleListener);

        WhisperLinkSettingsManager settingsManager = new WhisperLinkSettingsManager(ctx);
        // The value passed is the negation of isActivityPublic: a non-public setting requests the
        // restricted global access level.
        PlatformCoreManager.getPlatformManager().updateGlobalActivityAccessLevel(!settingsManager.isActivityPublic());
    }

    @Override
    public void start() {
        super.start();

        // The store's own start closes and reopens the shared connection, so this check avoids a
        // second reopen when init has already started it.
        if(!authDataStorageProvider.isStarted()) {
            authDataStorageProvider.start();
        }
        // Receivers need a Context to register with; when none is set, start skips them and still
        // starts the hash provider.
        if (ctx != null) {
            setUpStateTogglerListener();
            setUpTimeChangeListener();
        }
        if (hashServicesProvider != null) {
            hashServicesProvider.start();
        }
    }

    private void setUpTimeChangeListener() {
        // The null check makes repeated start calls register each receiver only once.
        if (timeChangeListener == null) {
            timeChangeListener = new TimeChangeListener();
            try {
                ctx.registerReceiver(timeChangeListener, timeChangeListener.getIntentFilter(), null, handler);
            } catch (Exception e) {
                // The field is cleared before throwing so that a later start tries registration
                // again instead of treating the failed receiver as registered.
                timeChangeListener = null;
                throw new RuntimeException("Starting timeChangeListener failed");
            }
        }
    }

    private void setUpStateTogglerListener() {
        if (coreStateToggleListener == null) {
            coreStateToggleListener = new CoreStateToggler(PlatformManager.getPlatformManager(), ctx);
            try {
                ctx.registerReceiver(coreStateToggleListener, coreStateToggleListener.getIntentFilter(), null, handler);
            } catch (Exception e) {
                coreStateToggleListener = null;
                throw new RuntimeException("Starting coreStateToggleListener failed");
            }
        }
    }

    @Override
    public void stop() {
        super.stop();

        // stop may run before init has assigned the store, so the null check avoids a
        // NullPointerException.
        if (authDataStorageProvider != null) {
            authDataStorageProvider.stop();
        }
        deregisterReceiverSafely(ctx, coreStateToggleListener);
        // Clearing the field after deregistration lets the next start create and register a new
        // receiver.
        coreStateToggleListener = null;
        deregisterReceiverSafely(ctx, timeChangeListener);
        timeChangeListener = null;
        if (hashServicesProvider != null) {
            hashServicesProvider.stop();
        }
    }

    /**
     * {@inheritDoc}
     *
     * Re-announces discovery records to other devices if the registrar is available.
     */
    @Override
    public void refreshLocalDeviceInfo() {
        super.refreshLocalDeviceInfo();

        // The registrar may be absent, for example before the core is running; in that case only
        // the local info is refreshed.
        final RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
        Log.debug(TAG, "Propagate new device info: " + (registrar != null));
        if (registrar != null) {
            registrar.reAnnounceDiscoveryRecords(false);
        }
    }

    @Override
    public HashServicesProvider getHashServicesProvider() {
        return hashServicesProvider;
    }

    protected boolean startCoreDaemon() {
        // Reports that no core daemon was started; this platform runs without one.
        return false;
    }

    protected void stopCoreDaemon() {
        //no op
    }

    protected void connectToCore(final AndroidPlatformContext.LifecycleListener lifecycleListener) {
        // Marks the core as connected at once without contacting anything, and does not call the
        // lifecycle listener.
        isCoreConnected.set(true);
    }

    @Override
    public void initialize(AndroidPlatformContext platformObject) {
        // All three providers are passed as null, so each one gets its default implementation.
        this.init(platformObject.androidContext, null, null, null);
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
