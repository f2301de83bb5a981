/*
 * Lets remote callers authorize a device as a system service, and hands the work to a shared
 * AuthenticationData instance. The static description registers the service under its sid with
 * access open to all callers. It also requires external encryption and device connection info, and
 * sets both the current and the minimum supported version to 5. createProcessor wraps this object
 * in the generated processor, so each authDevice call runs on the server thread whose transport
 * WPServer reports. Calls that arrive over the in-process object-cache transport are refused
 * before authData is touched.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

/**
 * Implementation of AuthDaemonExternal.Iface using the AuthenticationData class.
 */
public class AuthDaemonExternalService extends DefaultSystemService
        implements AuthDaemonExternal.Iface {
    /**
     * Passed as the wait time to AuthenticationData.authorize on every authDevice call; authorize
     * decides what a value of zero means.
     */
    public static final long WAIT_TIME = 0;
    public static final Description SERVICE_DESCRIPTION;

    static {
        SERVICE_DESCRIPTION = new Description();
        SERVICE_DESCRIPTION.sid = "amzn.auth.ex";
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.ALL.getValue();
        SERVICE_DESCRIPTION.security = Security.EXTERNAL_ENCRYPTION.getValue();
        SERVICE_DESCRIPTION.flags = Flags.REQUIRE_DEVICE_CONN_INFO
                .getValue();
        // The current and minimum supported versions are both 5, so version 5 is the only version
        // this description advertises.
        SERVICE_DESCRIPTION.setVersion((short) 5);
        SERVICE_DESCRIPTION.setMinSupportedVersion((short) 5);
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
    public AuthDaemonExternalService(AuthenticationData authData)
    {
        super();
        this.authData = authData;
    }
    
    @Override
    public Object getProcessorImpl(){
        return this;
    }
    
    @Override
    public TProcessor createProcessor()
    {
        return new AuthDaemonExternal.Processor<AuthDaemonExternal.Iface>(this);
    }

    @Override
    public Description getSystemServiceDescription()
    {
        return SERVICE_DESCRIPTION;
    }

    @Override
    public ReturnAuthParameters authDevice(AuthParameters params, Device device)
            throws TException, AuthorizationException, EncryptionException
    {
        // Returns the transport bound to the request being served, so this call only makes sense
        // on the server's request thread.
        TTransport trans = WPServer.getCurrentTransport();
        if (trans instanceof TWpObjectCacheTransport)
        {
            // Only external callers may authorize a device.
            throw new TException("Should not be calling authorizeDevice internally!");
        }

        // Any transport that is not the object-cache kind is cast to TWhisperLinkTransport, so
        // authorize receives the caller's own connection.
        return authData.authorize(params, device, WAIT_TIME, (TWhisperLinkTransport) trans);
    }

}
