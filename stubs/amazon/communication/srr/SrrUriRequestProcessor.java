// Stand-in for the cloud messaging SDK, which no registry serves: sends a request object to a
// cloud service's path and reads the answer back as an object.
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.UnexpectedHttpResponseException;

import java.io.IOException;

public interface SrrUriRequestProcessor<T> {

    <R> R execute(T request, Class<R> responseClass, int timeoutMillis) throws RequestFailedException,
            UnexpectedHttpResponseException, MissingCredentialsException, TimeoutException, IOException;
}
