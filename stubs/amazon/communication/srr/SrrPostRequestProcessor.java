// Stand-in for the cloud messaging SDK, which no registry serves: posts a request object, as
// JSON, to a path of a cloud service through the device's SrrManager.
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.UnexpectedHttpResponseException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.serialize.ObjectMapperFactory;

import com.amazon.client.metrics.MetricEvent;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

public class SrrPostRequestProcessor<T> implements SrrUriRequestProcessor<T> {

    private static final Gson GSON = new Gson();

    private final SrrManager manager;
    private final EndpointIdentity service;
    private final String path;

    public SrrPostRequestProcessor(SrrManager manager, ObjectMapperFactory.ContentType contentType,
            EndpointIdentity service, String path, MetricEvent metricEvent) {
        this.manager = manager;
        this.service = service;
        this.path = path;
    }

    @Override
    public <R> R execute(T request, Class<R> responseClass, int timeoutMillis) throws RequestFailedException,
            UnexpectedHttpResponseException, MissingCredentialsException, TimeoutException, IOException {
        String response = manager.post(service, path, GSON.toJson(request));
        try {
            return GSON.fromJson(response, responseClass);
        } catch (JsonParseException e) {
            throw new IOException("Unreadable answer from " + service + path, e);
        }
    }
}
