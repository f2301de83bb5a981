package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.dcp.sso.ISSOComponentInformationProvider;
import com.amazon.identity.auth.device.framework.SyncBoundServiceCaller;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Utility class used to obtain information about the version of SSO being used.
 */
public final class SSOComponentInformationProvider {

    private static final String TAG = SSOComponentInformationProvider.class.getName();
    private static final long SECONDS_TO_WAIT = 60;

    private SSOComponentInformationProvider() {
    }

    @Deprecated
    public static Future<SSOComponentInformation> getComponentInformationFor(
            final Context applicationContext,
            final SSOComponentType ssoComponentType) {
        return getInternalComponentInformationFor(applicationContext, ssoComponentType);
    }

    /**
     * Obtain information about the version of SSO installed.
     * @param applicationContext The application context.
     * @param ssoComponentType The SSOComponentType you wish to check version information on.
     * @return A future representation of an SSOComponentInformation.
     */
    public static Future<SSOComponentInformation> getInternalComponentInformationFor(
            final Context applicationContext,
            final SSOComponentType ssoComponentType) {

        if (ThreadUtils.isRunningOnMainThread()) {
            throw new UnsupportedOperationException("Can't call this method on the main thread");
        }

        return buildFuture(applicationContext, ssoComponentType);
    }

    /**
     * Helper method to create the future used to retrieve the component version from the bound service.
     *
     * @param applicationContext The Application Context.
     * @param ssoComponentType The SSOComponentType whose version is retrieved.
     * @return A future representation of an SSOComponentInformation
     */
    private static Future<SSOComponentInformation> buildFuture(
        final Context applicationContext,
        final SSOComponentType ssoComponentType) {

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<SSOComponentInformation> future = executor.submit(new Callable<SSOComponentInformation>() {
            private SSOComponentInformation mResult;

            @Override
            public SSOComponentInformation call() {
                final Intent intent = new Intent(ssoComponentType.getAction());
                final SyncBoundServiceCaller caller = new SyncBoundServiceCaller(applicationContext, intent, 1) {
                    @Override
                    protected void useService(final IBinder service) {
                        final ISSOComponentInformationProvider ssoComponentInfoBinderService = ISSOComponentInformationProvider.Stub.asInterface(service);
                        try {
                            mResult = new SSOComponentInformation(ssoComponentType, ssoComponentInfoBinderService.getComponentVersion());
                        } catch (final RemoteException e) {
                            MAPLog.e(TAG, String.format("Error getting SSO Component type %s verison", ssoComponentType.name()), e);
                        } finally {
                            doneUsingService();
                        }
                    }
                };
                caller.run(SECONDS_TO_WAIT, TimeUnit.SECONDS);

                return mResult;
            }
        });
        executor.shutdown();

        return future;
    }

    /**
     * Object which holds the version in an integer format.
     */
    public static class SSOComponentInformation {
        private int mVersion;
        private SSOComponentType mType;

        public SSOComponentInformation(final SSOComponentType ssoType, final int version) {
            mVersion = version;
            mType = ssoType;
        }

        public int getVersion() {
            return mVersion;
        }
        public SSOComponentType getType() { return mType; }
    }

    /**
     * Enum used to Id various SSO component whose version you wish to check.
     */
    public enum SSOComponentType {
        ComponentTypeSSO("com.amazon.dcp.sso.action.SSO_POST_SPLIT_INFORMATION");

        private String mAction;

        SSOComponentType(final String action) {
            mAction = action;
        }

        public String getAction() {
            return mAction;
        }
    }

}
