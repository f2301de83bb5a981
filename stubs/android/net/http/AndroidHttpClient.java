// Stand-in for Android's android.net.http.AndroidHttpClient, which Android no longer ships (gone
// since API 23): an HTTP client with the given User-Agent over the served Apache HttpClient 4.5.
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class AndroidHttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
                .setSocketTimeout(SOCKET_OPERATION_TIMEOUT).build();
        // Plain HTTP only: the host's Android runtime holds an older copy of HttpClient's TLS
        // classes, which HttpClient 4.5's TLS socket factory cannot load with.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).setDefaultRequestConfig(timeouts)
                .setConnectionManager(connections).build());
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
        return delegate.execute(request, responseHandler);
    }

    public void close() {
        try {
            delegate.close();
        } catch (IOException e) {
            // Closing releases the pooled connections; nothing is left to do when it fails.
        }
    }
}
