// Stand-in for the cloud messaging SDK, which no registry serves: carries a signed-in device's
// requests to the cloud's services. The one cloud service on this machine that answers requests
// is the discovery service's device authentication (DeviceAuthentication).
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.UnexpectedHttpResponseException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;

import com.amazon.dp.discovery.client.DeviceAuthentication;

import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

public class SrrManager {

    private static final EndpointIdentity DISCOVERY_SERVICE = EndpointIdentityFactory.createServiceIdentity("DPDiscoveryService");

    private final String account;

    /**
     * The manager of a device signed in to the account (null: none).
     */
    public SrrManager(String account) {
        this.account = account;
    }

    /**
     * Posts the body to the service's path and returns the answer's body.
     */
    String post(EndpointIdentity service, String path, String body)
            throws MissingCredentialsException, RequestFailedException, UnexpectedHttpResponseException {
        if (account == null) {
            throw new MissingCredentialsException("No account signed in");
        }
        if (!DISCOVERY_SERVICE.equals(service)) {
            throw new RequestFailedException("No route to " + service);
        }
        if (!DeviceAuthentication.PATH.equals(path)) {
            throw new UnexpectedHttpResponseException(
                    new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_NOT_FOUND, "Not Found"));
        }
        return DeviceAuthentication.authenticate(body);
    }
}
