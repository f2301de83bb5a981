/*
 * Serves token operations to callers on the local device only, and passes each call to a shared
 * AuthenticationData. getToken first works out which application is asking, using the transport of
 * the current server request, and then asks authData for a token for the given service and
 * authenticator. checkToken, revokeToken and getCurrentAuths pass their arguments straight
 * through. The service keeps no state apart from the authData reference, so AuthenticationData
 * alone keeps results consistent across calls.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

/**
 * Implementation of AuthDaemonInternal.Iface using the AuthenticationData class.
 */
public class AuthDaemonInternalService extends DefaultSystemService
        implements AuthDaemonInternal.Iface {

    public static final Description SERVICE_DESCRIPTION;

    static {
        SERVICE_DESCRIPTION = new Description();
        SERVICE_DESCRIPTION.sid = "amzn.auth.in";
        // LOCAL access restricts this sid to callers on the same device; only sid and access level
        // are set, and the rest of the description keeps its defaults.
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.LOCAL.getValue();
    }

    /**
     * Auth data.
     */
    AuthenticationData authData;

    /**
     * Use this constructor with the auth data to be used by this service.
     *
     * @param authData the auth data
     */
    public AuthDaemonInternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    @Override
    public Object getProcessorImpl()
    {
        return this;
    }
    
    @Override
    public TProcessor createProcessor() {
        return new AuthDaemonInternal.Processor<AuthDaemonInternal.Iface>(this);
    }

    @Override
    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    @Override
    public AuthToken getToken(Description sd, Device authenticator,
                              boolean manualApproval) throws TException, AuthorizationException {
        // Stays null when the transport is neither a WhisperLink transport nor an object-cache
        // transport, and in that case the token is requested with a null application identifier.
        String applicationIdentifier = null;
        TTransport trans = WPServer.getCurrentTransport();
        if (trans instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport twlt = (TWhisperLinkTransport) trans;
            // A remote or cross-process caller is identified by the application id the peer
            // reported on its connection.
            applicationIdentifier = twlt.getPeerAppId();
        } else if (trans instanceof TWpObjectCacheTransport) {
            // An object-cache transport means the caller runs in the same process, so the
            // platform's own application id is used.
            applicationIdentifier = PlatformCoreManager.getPlatform().getAppId();
        }

        return authData.getTokenForDevice(sd, authenticator, manualApproval, applicationIdentifier);
    }

    @Override
    public AuthResult checkToken(AuthToken authToken, String fullyQualifiedServiceName, String serviceName,
                                 int version) throws TException {
        return authData.checkToken(authToken, fullyQualifiedServiceName, serviceName, version);
    }

    @Override
    public boolean revokeToken(String serviceName)
            throws TException {
        return authData.revokeToken(serviceName);
    }

    @Override
    public Map<String, Integer> getCurrentAuths() throws TException {
        // Returns whatever map authData.getCurrentLevels builds; this service adds no filtering or
        // copying.
        return authData.getCurrentLevels();
    }

}
