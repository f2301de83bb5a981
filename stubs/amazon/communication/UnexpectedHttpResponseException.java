// Stand-in for the cloud messaging SDK, which no registry serves: a cloud service answered a
// request with an HTTP status other than success.
package amazon.communication;

import org.apache.http.HttpResponse;

public class UnexpectedHttpResponseException extends Exception {

    private final HttpResponse response;

    public UnexpectedHttpResponseException(HttpResponse response) {
        super(String.valueOf(response.getStatusLine()));
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
