/*
 * Hosts a Cling UPnP stack inside an Android Service and hands it to bound clients.
 * createServiceProxy builds a UpnpServiceImpl whose router comes from the overridable createRouter
 * hook, whose configuration comes from createConfiguration, and whose protocol factory is always
 * an AmazonProtocolFactory. onBind returns one shared Binder, and every Binder method reads
 * mUpnpService at call time. Until createServiceProxy has assigned it, getters return null and
 * setters do nothing. onDestroy shuts the stack down.
 */
package com.amazon.whisperlink.android.upnp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.core.android.explorers.AmazonUpnpService;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

/**
 * Service responsible for starting/stopping the UPnP service, and supplying a client-side proxy.
 */
public class DialCompatibleUpnpServiceImpl extends Service {
    private static final String TAG = "DialCompatibleUpnpServiceImpl";

    /**
     * Created once per service instance, so every onBind call hands out this same object.
     */
    protected Binder mBinder = new Binder();

    /**
     * Null until createServiceProxy succeeds; the Binder and onDestroy read it without any lock.
     */
    protected UpnpService mUpnpService;

    protected DialCompatibleUpnpServiceImpl() {}

    /**
     * Creates the UPnP service using the configuration from createConfiguration(), the router
     * from createRouter() and an Amazon protocol factory.
     */
    protected void createServiceProxy() {
        // If the constructor throws, the exception is only logged and mUpnpService keeps its
        // previous value (null on a first call), so Binder getters keep returning null.
        try {
            mUpnpService = new UpnpServiceImpl(createConfiguration()) {

                @Override
                protected Router createRouter(ProtocolFactory pf,
                        Registry registry) {
                    // The registry argument is ignored; getConfiguration() is the object
                    // createConfiguration returned, which lets subclasses replace the router
                    // through the outer createRouter hook.
                    return DialCompatibleUpnpServiceImpl.this.createRouter(getConfiguration(), pf);
                }

                @Override
                protected ProtocolFactory createProtocolFactory() {
                    // The Binder methods below downcast getProtocolFactory() to
                    // AmazonProtocolFactory, and this override is what makes those instanceof
                    // checks pass.
                    return new AmazonProtocolFactory(this);
                }

                @Override
                public synchronized void shutdown() {
                    ((AndroidRouter) getRouter()).unregisterBroadcastReceiver();
                    // The router's broadcast receiver is unregistered before the base shutdown
                    // runs; the cast holds because createRouter's declared return type is
                    // AndroidRouter.
                    super.shutdown(true);
                }

            };
        } catch (Exception ex) {
            Log.e(TAG, "Exception creating service proxy", ex);
        }

        Log.i(TAG, "UPnP Service Created");
    }

    /**
     * Override to use custom configuration: this one is Android-specific.
     */
    protected AndroidUpnpServiceConfiguration createConfiguration() {
        // Called once per createServiceProxy; the result is passed straight to the UpnpServiceImpl
        // constructor.
        return new DraroRaConfiguration();
    }

    /**
     * Override to use a custom router.
     */
    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        // Passes this Service as the Context the router works with, which ties the router to the
        // service's lifetime.
        return new AndroidRouter(configuration, protocolFactory, this);
    }

    @Override
    public void onDestroy() {
        // Covers both createServiceProxy never running and its construction failing.
        if (mUpnpService != null) {
            mUpnpService.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding before createServiceProxy is allowed, because the binder reads the field on
        // every call rather than caching it.
        return mBinder;
    }

    protected class Binder extends android.os.Binder implements AmazonUpnpService {

        /**
         * @return Null if createServiceProxy() hasn't been called yet.
         */
        @Override
        public UpnpService get() {
            return mUpnpService;
        }

        /**
         * @return Null if createServiceProxy() hasn't been called yet.
         */
        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return (mUpnpService == null) ? null : mUpnpService.getConfiguration();
        }

        /**
         * @return Null if createServiceProxy() hasn't been called yet.
         */
        @Override
        public Registry getRegistry() {
            return (mUpnpService == null) ? null : mUpnpService.getRegistry();
        }

        /**
         * @return Null if createServiceProxy() hasn't been called yet.
         */
        @Override
        public ControlPoint getControlPoint() {
            return (mUpnpService == null) ? null : mUpnpService.getControlPoint();
        }

        /**
         * @return Null if createServiceProxy() hasn't been called yet.
         */
        @Override
        public ReactionMode getReactionMode() {
            if (mUpnpService != null) {
                ProtocolFactory pf = mUpnpService.getProtocolFactory();
                if (pf instanceof AmazonProtocolFactory) {
                    return ((AmazonProtocolFactory) pf).getReactionMode();
                }
            }
            return null;
        }

        /**
         * Modes set before createServiceProxy are dropped, not queued, so a caller has to set the
         * mode again once the service exists.
         */
        @Override
        public void setReactionMode(ReactionMode mode) {
            if (mUpnpService != null) {
                ProtocolFactory pf = mUpnpService.getProtocolFactory();
                if (pf instanceof AmazonProtocolFactory) {
                    ((AmazonProtocolFactory) pf).setReactionMode(mode);
                }
            }
        }

        /**
         * Targets are forwarded to the factory unchanged; as with the reaction mode, calls made
         * while mUpnpService is null are lost.
         */
        @Override
        public void addAllowedTarget(Object target) {
            if (mUpnpService != null) {
                ProtocolFactory pf = mUpnpService.getProtocolFactory();
                if (pf instanceof AmazonProtocolFactory) {
                    ((AmazonProtocolFactory) pf).addAllowedTarget(target);
                }
            }
        }

        @Override
        public void removeAllowedTarget(Object target) {
            if (mUpnpService != null) {
                ProtocolFactory pf = mUpnpService.getProtocolFactory();
                if (pf instanceof AmazonProtocolFactory) {
                    ((AmazonProtocolFactory) pf).removeAllowedTarget(target);
                }
            }
        }

        @Override
        public void clearAllowedTargets() {
            if (mUpnpService != null) {
                ProtocolFactory pf = mUpnpService.getProtocolFactory();
                if (pf instanceof AmazonProtocolFactory) {
                    ((AmazonProtocolFactory) pf).clearAllowedTargets();
                }
            }
        }
    }
}
