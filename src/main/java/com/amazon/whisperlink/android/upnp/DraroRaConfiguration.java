/*
 * Configures the Android cling UPnP service: a recovering device-descriptor parser, DIAL and
 * whisperplay as exclusive service types, extra SSDP headers for each local device, and a custom
 * HTTP stream server. createStreamServer builds MyStreamServerImpl, whose run loop accepts
 * sockets, binds each one to an Apache HttpCore connection and hands a
 * MyHttpServerConnectionUpnpStream to the router. Each stream serves requests on its connection
 * until the connection closes. MyUpnpHttpService.doService turns every HTTP request into a
 * StreamRequestMessage, runs it through the UPnP process step and writes the StreamResponseMessage
 * back as the HTTP response. stop sets a volatile flag and closes the listening socket, which
 * unblocks accept.
 */
package com.amazon.whisperlink.android.upnp;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpServerConnection;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.DefaultedHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.util.EntityUtils;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.binding.xml.RecoveringUDA10DeviceDescriptorBinderImpl;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpOperation;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.header.AmazonDeviceInfoHeader;
import org.fourthline.cling.model.message.header.LocationHeader;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.impl.apache.HeaderUtil;
import org.fourthline.cling.transport.impl.apache.StreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.apache.StreamServerImpl;
import org.fourthline.cling.transport.impl.apache.UpnpHttpRequestFactory;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamServer;
import org.fourthline.cling.transport.spi.UpnpStream;

public class DraroRaConfiguration extends AndroidUpnpServiceConfiguration {

    private static final String TAG = "DraroRaConfiguration";
    private static final int DISCOVERY_DEVICE_TYPE_VERSION = 1;

    private static final int DIAL_SERVICE_TYPE_VERSION = 1;
    private static final String DIAL_SERVICE_TYPE_NAME = "dial";
    private static final String DIAL_SERVICE_TYPE_NAMESPACE = "dial-multiscreen-org";

    private static final String DISCOVERY_DEVICE_TYPE_NAME = "whisperplay";

    /***
     * The device and service namespaces used for SSDP interactions.
     */
    private static final String SSDP_UDN_NAMESPACE = "amazon-com";
    /**
     * The device type and service type share the same namespace, name and version, giving for
     * example the device type amazon-com:whisperplay:1. Both are used to decide whether a device
     * gets the device-info header.
     */
    private static final DeviceType WHISPERPLAY_DEVICE_TYPE = new DeviceType(
            SSDP_UDN_NAMESPACE, DISCOVERY_DEVICE_TYPE_NAME,
            DISCOVERY_DEVICE_TYPE_VERSION);
    private static final ServiceType WHISPERPLAY_SERVICE_TYPE = new ServiceType(
            SSDP_UDN_NAMESPACE, DISCOVERY_DEVICE_TYPE_NAME,
            DISCOVERY_DEVICE_TYPE_VERSION);
    private static final ServiceType DIAL_SERVICE_TYPE = new ServiceType(
            DIAL_SERVICE_TYPE_NAMESPACE, DIAL_SERVICE_TYPE_NAME,
            DIAL_SERVICE_TYPE_VERSION);

    /**
     * The Amazon binder is wrapped in the recovering binder, so descriptors that fail strict
     * parsing still get the recovering binder's handling.
     */
    @Override
    protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
        return new RecoveringUDA10DeviceDescriptorBinderImpl(
                new AmazonUDA10DeviceDescriptorBinderImpl());
    }

    /**
     * Returns a fresh two-element array on every call, so callers cannot change the configured
     * list.
     */
    @Override
    public ServiceType[] getExclusiveServiceTypes() {
        return new ServiceType[] { DIAL_SERVICE_TYPE, WHISPERPLAY_SERVICE_TYPE };
    }

    /**
     * Each header is added only when both its trigger and its value exist. A DIAL device with a
     * null application URL therefore gets no Application-URL header.
     */
    @Override
    public UpnpHeaders getExtraDeviceHeaders(LocalDevice device) {
        UpnpHeaders ret = new UpnpHeaders();
        Log.d(TAG, "getExtraHeaders called for local device "
                + device.getDetails().getFriendlyName() + " type:"
                + device.getType());
        if (device.findService(DIAL_SERVICE_TYPE) != null) {
            URL appurl = device.getDetails().getApplicationURL();
            Log.d(TAG, "Adding DIAL headers:" + appurl);
            // add a Application-URL ext
            if (appurl != null) {
                ret.add(UpnpHeader.Type.APPLICATION_URL, new LocationHeader(
                        appurl.toExternalForm()));
            }
        }

        // Either the whisperplay device type or a hosted whisperplay service is enough, so a
        // device of another type that embeds the service still advertises its info.
        if (WHISPERPLAY_DEVICE_TYPE.equals(device.getType())
                || device.findService(WHISPERPLAY_SERVICE_TYPE) != null) {
            String devInfo = device.getDetails().getDraroRaInfo();
            Log.d(TAG, "Adding WP Header:" + devInfo);
            if (devInfo != null) {
                ret.add(UpnpHeader.Type.EXT_AMAZON_DEVICE_INFO,
                        new AmazonDeviceInfoHeader(device.getDetails()
                                .getDraroRaInfo()));
            }
        }
        // Callers get null rather than an empty header set when neither header applies.
        if (ret.size() <= 0)
            ret = null;

        return ret;
    }

    /**
     * Listens on the port reported by the network address factory.
     */
    @Override
    public StreamServer createStreamServer(
            NetworkAddressFactory networkAddressFactory) {
        return new MyStreamServerImpl(new StreamServerConfigurationImpl(
                networkAddressFactory.getStreamListenPort()));

    }

    /**
     * Serves HTTP requests on one accepted client connection, one UpnpStream per socket. Each
     * stream owns its connection and shuts it down when run ends.
     */
    public static class MyHttpServerConnectionUpnpStream extends UpnpStream {

        protected final HttpServerConnection connection;
        protected final HttpService httpService;
        protected final HttpParams params;
        protected final BasicHttpProcessor httpProcessor = new BasicHttpProcessor();

        protected MyHttpServerConnectionUpnpStream(
                ProtocolFactory protocolFactory,
                HttpServerConnection connection, HttpParams params) {
            super(protocolFactory);
            this.connection = connection;
            this.params = params;

            // Set up the HTTP service
            httpProcessor.addInterceptor(new ResponseContent());
            // ResponseContent sets Content-Length or Transfer-Encoding from the entity set in
            // doService, and ResponseConnControl sets the Connection header that decides
            // keep-alive.
            httpProcessor.addInterceptor(new ResponseConnControl());

            // The default reuse strategy lets several requests share one connection, which is why
            // run loops.
            httpService = new MyUpnpHttpService(httpProcessor,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            httpService.setParams(params);
        }

        public HttpServerConnection getConnection() {
            return connection;
        }

        /**
         * Handles requests one after another on the same connection until the thread is
         * interrupted or the connection closes. The finally block shuts the connection down on
         * every exit path.
         */
        @Override
        public void run() {
            try {
                while (!Thread.interrupted() && connection.isOpen()) {
                    // A fresh context per request keeps attributes from one request out of the
                    // next.
                    HttpContext context = new BasicHttpContext(null);
                    httpService.handleRequest(connection, context);
                }

            } catch (ConnectionClosedException ex) {
                Log.d(TAG, "Client closed connection");
                // Both a client close and an I/O error are reported to the UpnpStream through
                // responseException. A socket timeout only ends the loop.
                responseException(ex);
            } catch (SocketTimeoutException ex) {
                Log.d(TAG,
                        "Server-side closed socket (this is 'normal' behavior of Apache HTTP Core!): "
                                + ex.getMessage());
            } catch (IOException ex) {
                Log.d(TAG, "I/O exception during HTTP request processing: "
                        + ex.getMessage());
                responseException(ex);
            } catch (HttpException ex) {
                // A malformed request escapes as an unchecked UnsupportedDataException, thrown
                // after the finally block has shut the connection.
                throw new UnsupportedDataException("Request malformed: "
                        + ex.getMessage(), ex);
            } finally {
                try {
                    connection.shutdown();
                } catch (IOException ex) {
                    Log.d(TAG, "Error closing connection: " + ex.getMessage());
                }
            }
        }

        /**
         * Replaces HttpService's handler lookup: every request is answered by the UPnP stack
         * through process.
         */
        protected class MyUpnpHttpService extends HttpService {

            public MyUpnpHttpService(HttpProcessor httpProcessor,
                    ConnectionReuseStrategy connStrategy,
                    HttpResponseFactory responseFactory) {
                super(httpProcessor, connStrategy, responseFactory);
            }

            @Override
            protected void doService(HttpRequest httpRequest,
                    HttpResponse httpResponse, HttpContext ctx)
                    throws HttpException, IOException {

                // Request METHOD and URI
                String requestMethod = httpRequest.getRequestLine().getMethod();
                String requestURI = httpRequest.getRequestLine().getUri();
                StreamRequestMessage requestMessage;

                // A URI that URI.create rejects becomes an HttpException, which run turns into an
                // UnsupportedDataException.
                try {
                    requestMessage = new StreamRequestMessage(
                            UpnpRequest.Method.getByHttpName(requestMethod),
                            URI.create(requestURI)
                    );
                } catch (IllegalArgumentException e) {
                    String msg = "Invalid request URI: " + requestURI + ": "
                            + e.getMessage();
                    Log.d(TAG, msg);
                    throw new HttpException(msg, e);
                }

                // getByHttpName gives UNKNOWN for methods UPnP does not use. The
                // MethodNotSupportedException is thrown out of doService, which skips both process
                // and responseSent.
                if (requestMessage.getOperation().getMethod().equals(
                        UpnpRequest.Method.UNKNOWN)) {
                    Log.d(TAG,
                            "Method not supported by UPnP stack: "
                                    + requestMethod);
                    throw new MethodNotSupportedException(
                            "Method not supported: " + requestMethod);
                }

                // The request's HTTP minor version (0 for HTTP/1.0, 1 for HTTP/1.1) is copied so
                // the UPnP side can answer in the same version.
                int requestHttpMinorVersion = httpRequest.getProtocolVersion()
                        .getMinor();
                requestMessage.getOperation().setHttpMinorVersion(
                        requestHttpMinorVersion);

                requestMessage.setHeaders(new UpnpHeaders(HeaderUtil
                        .get(httpRequest)));

                if (httpRequest instanceof HttpEntityEnclosingRequest) {
                    HttpEntityEnclosingRequest entityEnclosingHttpRequest = (HttpEntityEnclosingRequest) httpRequest;
                    HttpEntity entity = entityEnclosingHttpRequest.getEntity();

                    // Bodies whose content type is missing or textual are stored as characters,
                    // and all others as raw bytes, so binary payloads are not decoded.
                    byte data[] = EntityUtils.toByteArray(entity);
                    if (data != null) {
                        if (requestMessage.isContentTypeMissingOrText())
                            requestMessage.setBodyCharacters(data);
                        else
                            requestMessage.setBody(UpnpMessage.BodyType.BYTES, data);
                    }

                }

                // Call the UPnP stream
                StreamResponseMessage responseMsg;
                // Only unchecked exceptions are caught here. The reply becomes a bare 500, and the
                // early return skips responseSent, so only responseException reports the outcome.
                try {
                    responseMsg = process(requestMessage);
                } catch (RuntimeException ex) {
                    // Exception during processing, caused on this server!
                    Log.d(TAG, "Exception occured during UPnP stream processing: ", ex);
                    Log.d(TAG, "Sending HTTP response: 500");
                    httpResponse.setStatusCode(500);
                    MyHttpServerConnectionUpnpStream.this
                            .responseException(ex);
                    return;
                }

                // Detect 404 error
                if (responseMsg != null) {


                    // Status code and status message
                    httpResponse
                            .setStatusLine(new BasicStatusLine(
                                new ProtocolVersion("HTTP", 1, responseMsg.getOperation().getHttpMinorVersion()),
                                responseMsg.getOperation().getStatusCode(),
                                responseMsg.getOperation().getStatusMessage()));

                    // The status line reuses the response's own minor version, code and message
                    // rather than HttpCore's defaults.
                    Log.d(TAG, "Response status line: " + httpResponse.getStatusLine());

                    // Per-response params start empty and fall back to the stream's shared params,
                    // so any values set on a response stay off the shared object.
                    httpResponse.setParams(getResponseParams(requestMessage.getOperation()));

                    // Headers

                    for (Map.Entry<String, List<String>> entry : responseMsg.getHeaders().entrySet()) {
                        for (String value : entry.getValue()) {

                            /**
                             * Always send the application-url header as
                             * "Application-URL", whatever case it is stored in.
                             */
                            String key = entry.getKey();
                            // Header names otherwise go out in the case they are stored in; only
                            // this header is forced to one spelling. For example, application-url
                            // is sent as Application-URL.
                            if (key.equalsIgnoreCase("application-url"))
                                key = "Application-URL";
                            httpResponse.addHeader(key, value);
                        }
                    }

                    // A response that has a body of neither BYTES nor STRING type goes out with no
                    // entity.
                    if (responseMsg.hasBody()
                            && responseMsg.getBodyType().equals(
                            UpnpMessage.BodyType.BYTES)) {
                        httpResponse.setEntity(new ByteArrayEntity(
                                responseMsg.getBodyBytes()));
                    } else if (responseMsg.hasBody()
                            && responseMsg.getBodyType().equals(
                            UpnpMessage.BodyType.STRING)) {
                        // String bodies are encoded as UTF-8.
                        StringEntity responseEntity = new StringEntity(
                                responseMsg.getBodyString(), "UTF-8");
                        httpResponse.setEntity(responseEntity);
                    }

                } else {
                    // A null result from process means no handler matched the request.
                    Log.d(TAG, "Sending HTTP response: 404");
                    httpResponse
                            .setStatusCode(404);
                }

                // Reached for both normal responses and 404s, so in the 404 case responseSent
                // receives null.
                MyHttpServerConnectionUpnpStream.this
                        .responseSent(responseMsg);
            }

            /**
             * The operation argument does not affect the result: every call returns new empty
             * params backed by the connection params.
             */
            protected HttpParams getResponseParams(
                    UpnpOperation operation) {
                HttpParams localParams = new BasicHttpParams();
                return new DefaultedHttpParams(localParams, params);
            }

        }

    }

    /**
     * Replaces the stream server's accept loop so each client gets a
     * MyHttpServerConnectionUpnpStream. serverSocket, router and globalParams come from
     * StreamServerImpl.
     */
    static class MyStreamServerImpl extends StreamServerImpl {

        // Set to true to stop the receiving loop
        private volatile boolean stopped = false;

        public MyStreamServerImpl(
                StreamServerConfigurationImpl configuration) {
            super(configuration);
        }

        /**
         * The flag is set before the socket is closed, so the SocketException that accept then
         * throws is treated as a requested stop and not logged as an error.
         */
        @Override
        public synchronized void stop() {
            stopped = true;
            try {
                this.serverSocket.close();
            } catch (IOException ex) {
                Log.d(TAG, "Exception closing streaming server socket: " + ex);
            }
        }

        /**
         * Blocks in accept until stop, an interrupt or an I/O error ends the loop. Each accepted
         * socket is handed to the router and not served on this thread.
         */
        @Override
        public void run() {
            Log.d(TAG,
                    "Entering blocking receiving loop, listening for HTTP stream requests on: "
                            + this.serverSocket.getLocalSocketAddress());

            while (!stopped) {

                try {
                    Socket clientSocket = this.serverSocket.accept();

                    // The UPnP request factory replaces HttpCore's default so that request methods
                    // outside plain HTTP, such as the UPnP NOTIFY and M-SEARCH, can be parsed.
                    DefaultHttpServerConnection httpServerConnection = new DefaultHttpServerConnection() {
                        @Override
                        protected HttpRequestFactory createHttpRequestFactory() {
                            return new UpnpHttpRequestFactory();
                        }
                    };
                    // Binding with the server's global params gives the connection the configured
                    // socket and buffer settings before any request is read.
                    httpServerConnection.bind(clientSocket, this.globalParams);

                    UpnpStream connectionStream = new MyHttpServerConnectionUpnpStream(
                            this.router.getProtocolFactory(),
                            httpServerConnection, this.globalParams);
                    // Ownership of the socket passes to the stream, whose run shuts the connection
                    // down.
                    router.received(connectionStream);

                } catch (InterruptedIOException ex) {
                    Log.d(TAG,
                            "I/O has been interrupted, stopping receiving loop, bytes transfered: "
                                    + ex.bytesTransferred);
                    break;
                } catch (SocketException ex) {
                    // After stop, the closed-socket exception is expected and not logged, but the
                    // loop ends either way.
                    if (!stopped) {
                        Log.d(TAG,
                                "Exception using server socket: "
                                        + ex.getMessage());
                    }
                    break;
                } catch (IOException ex) {
                    Log.d(TAG, "Exception initializing receiving loop: "
                            + ex.getMessage());
                    break;
                }
            }
            try {
                Log.d(TAG, "Receiving loop stopped");
                // The socket is already closed after stop; this closes it when the loop ended
                // through an interrupt or an I/O error instead.
                if (!this.serverSocket.isClosed()) {
                    Log.d(TAG, "Closing streaming server socket");
                    this.serverSocket.close();
                }
            } catch (Exception ex) {
                Log.d(TAG, "Exception closing streaming server socket: "
                        + ex.getMessage());
            }
        }
    }
}
