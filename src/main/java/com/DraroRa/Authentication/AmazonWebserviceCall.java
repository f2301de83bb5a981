package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.DynamicConfiguration;
import com.DraroRa.Identity.Common.GZIPCompressionHelper;
import com.DraroRa.Identity.Common.HttpVerb;
import com.DraroRa.Identity.Common.Log;
import com.DraroRa.Identity.Common.WebRequest;
import com.DraroRa.Identity.Common.WebResponseHeaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class AmazonWebserviceCall implements IAmazonWebserviceCall {

  final static String AMZN_REQUEST_ID_HEADER = "X-Amzn-RequestId";
  // Use streaming mode for data upload
  static final boolean DEBUG_STREAMING_MODE = true;

  static final AtomicInteger CALL_COUNTER = new AtomicInteger(0);

  final String mLogTag =
    String.format(
      "AmazonWebserviceCall [%d]: ",
      CALL_COUNTER.addAndGet(1)
    );

  // Allow the request to provide a callback (for request milestones)
  IAmazonWebServiceCallback mWebServiceCallback = null;
  // The hostname verifier to set on the url connection.
  HostnameVerifier mHostnameVerifier = null;
  // The SSL socket factory to use on the url connection
  SSLSocketFactory mSocketFactory = null;

  WebRequest mWebRequest = null;
  // Signs requests that require authentication
  RequestSigner mRequestSigner = null;
  // Stream we may have received e.g. a file to upload
  InputStream mExtraBodyStream = null;
  // Length of the extra body stream
  int mExtraBodyStreamLength = -1;

  /**
   * Constructor.
   *
   * @param webRequest            The web request.
   * @param webRequestCallback    The callback to receive progress notifications for the request on.
   * @param requestSigner         Signs the request when authentication is required.
   */
  public AmazonWebserviceCall(
    WebRequest webRequest,
    IAmazonWebServiceCallback webRequestCallback,
    RequestSigner requestSigner
  ) {

    mWebRequest = webRequest;
    mRequestSigner = requestSigner;
    mWebServiceCallback = webRequestCallback;
  }


  public static <T extends URLConnection> T setAmazonWebRequestSettings(T connection) {

    String requestId = UUID.randomUUID().toString();
    connection.setRequestProperty(AMZN_REQUEST_ID_HEADER, requestId);
    Log.debug("RequestId: " + requestId);

    int connectTimeoutInMillis = getTimeInMS("global.connection.timeout.sec", 30);
    connection.setConnectTimeout(connectTimeoutInMillis);

    int readTimeoutInMillis = getTimeInMS("global.read.timeout.sec", 30);
    connection.setReadTimeout(readTimeoutInMillis);
    return connection;

  }

  //Returns milliseconds for timeout
  private static int getTimeInMS(String key, final int defaultValueSec){
    int timeOut = DynamicConfiguration.getInt(key, defaultValueSec);
    return (int) TimeUnit.MILLISECONDS.convert(timeOut, TimeUnit.SECONDS);
  }

  /**
   * Set an extra stream of data that will form part of the request body sent to the service
   *
   * @param stream          The input stream to the contents.
   * @param streamLength    The length of the stream.
   */
  public void setExtraBodyStream(InputStream stream, int streamLength) {
    mExtraBodyStream = stream;
    mExtraBodyStreamLength = streamLength;
  }

  public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
    if (hostnameVerifier != null){
        Log.info(mLogTag + "Set hostname verifier");
    }
    mHostnameVerifier = hostnameVerifier;
  }

  public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
    if (socketFactory != null) {
        Log.info(mLogTag + "Set SSL Socket factory");
    }
    mSocketFactory = socketFactory;
  }

  @Override
  public void call() {

    /**
     * Handle any compression.
     */
    handleCompression();
    /**
     * Handle any authentication.
     */
    handleAuthentication();

    Log.info(mLogTag + "Starting web request");
    Log.info(mLogTag + "URL: %s", mWebRequest.getUrl());

    doRun();


  }

  /**
   * Sign the request if it requires authentication.
   */
  private void handleAuthentication() {
      if(mWebRequest.getAuthenticationRequired()) {
          if(mRequestSigner != null) {
              mRequestSigner.signRequest(mWebRequest);
          } else {
              Log.error(mLogTag + "The request requires authentication, but no authentication credentials were supplied.");
          }
      }
  }
  
  /**
  * Compress the request if it has been configured for it.
  */
  private void handleCompression() {
      if(mWebRequest.getCompressionRequired()) {
          byte[] orgBodyBytes = mWebRequest.getBodyBytes();
          try {
              byte[] compressed = GZIPCompressionHelper.compress(orgBodyBytes);
              mWebRequest.setBody(compressed, compressed.length);
              mWebRequest.setHeader("Content-Encoding", "gzip");

          } catch (IOException e) {
              Log.error(mLogTag, "The Request body could not be compressed. Sending content uncompressed.");
          }
      }
  }

  /**
   * Issues the web request. The request may be GET, POST or PUT depending
   * on the {@link HttpVerb}.
   */
  private void doRun() {
    HttpURLConnection conn = null;
    InputStream stream = null;

    try {
      URL url = getUrl();

      conn = (HttpURLConnection) url.openConnection();

      conn = setAmazonWebRequestSettings(conn); //add Request ID to header

      Log.debug(mLogTag+AMZN_REQUEST_ID_HEADER+":"+ conn.getRequestProperty(AMZN_REQUEST_ID_HEADER));
      Log.info(mLogTag + "Opened WebRequest Connection.");

      connectionRequest(conn);

      try {
        stream = conn.getInputStream();
      } catch (IOException e) {
        // this exception indicates that the response code is >= 400
        // so we need to reset the input stream using the getErrorStream method
        stream = conn.getErrorStream();
      }

      if(stream != null) {
        readInput(conn, stream);
      }

      Log.info(mLogTag + "Request complete");
      mWebServiceCallback.onRequestComplete();

        
    } catch (IOException e) {

      Log.error(mLogTag + "IOException making request to " + getLogSafeUrl());
      printStackTrace(e);
      postNetworkFailure();

    } catch (UnsupportedOperationException e) {

      Log.error(mLogTag + "UnsupportedOperationException making request to " + getLogSafeUrl());
      printStackTrace(e);
      postNetworkFailure();

    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          Log.error(mLogTag + "Error closing stream to " + getLogSafeUrl());
          printStackTrace(e);
        }
      }

      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  private URL getUrl() throws MalformedURLException {

    URL url = new URL(mWebRequest.getUrl());

    return url;
  }

  private String getLogSafeUrl() {
    return mWebRequest.getUrl().replace(mWebRequest.getQueryString(), "");
  }

  private void postNetworkFailure() {

    mWebServiceCallback.onNetworkError();
  }

  private void connectionRequest(HttpURLConnection conn) throws IOException {

    HttpVerb verb = mWebRequest.getVerb();

    if (verb == HttpVerb.HttpVerbGet) {
      conn.setRequestMethod("GET");
    } else if (verb == HttpVerb.HttpVerbPost) {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
    } else if (verb == HttpVerb.HttpVerbPut) {
      conn.setRequestMethod("PUT");
      conn.setDoOutput(true);
    } else {
      throw new UnsupportedOperationException();
    }

    if(conn instanceof HttpsURLConnection){
      HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
      if (mHostnameVerifier != null){
        httpsConn.setHostnameVerifier(mHostnameVerifier);
      }
      if (mSocketFactory != null){
        httpsConn.setSSLSocketFactory(mSocketFactory);
      }
    }

    int numHeaders = mWebRequest.getNumHeaders();

    for (int iHeader = 0; iHeader < numHeaders; ++iHeader) {
      conn.setRequestProperty(mWebRequest.getHeaderName(iHeader), mWebRequest.getHeaderValue(iHeader));
    }

    if (verb == HttpVerb.HttpVerbPost || verb == HttpVerb.HttpVerbPut) {
      writeBody(conn);

      Log.info(mLogTag + "Finished write body.");
    }

    Log.info(mLogTag + "Starting get response code");
    int status = conn.getResponseCode();
    Log.info(mLogTag + "Received response: " + status);

    if (status == -1) {

      throw new IOException("Invalid response code");

    } else {
      /**
       * Set the status code.
       */
      WebResponseHeaders webResponseHeaders = new WebResponseHeaders();
      webResponseHeaders.setStatusCode(status);

      String value;
      /**
       * Collect the response headers; header field 0 is the status line, so start from 1.
       */
      for (int i = 1;; i++) {

        String key = conn.getHeaderFieldKey(i);
        value = conn.getHeaderField(i);

        if (value != null) {

          webResponseHeaders.addHeader(key, value);

        } else {

          break;
        }
      }

      mWebServiceCallback.onHeadersReceived(webResponseHeaders);
    }
  }

  private void writeBody(HttpURLConnection conn) throws IOException {
    int bodyLength = calcBodyLength();

    if (bodyLength > 0) {

      conn.setFixedLengthStreamingMode(bodyLength);
      OutputStream outputStream = conn.getOutputStream();

      // log when the output stream isn't the expected fixed-length implementation
      String className = outputStream.getClass().getName();

      if(className.equals("org.apache.harmony.luni.internal.net.www.protocol.http.FixedLengthOutputStream") == false) {
        Log.info("DEBUG_STREAMING_MODE: Output stream isn't using fixed-length implementation (" + className + ")");
      }

      try {

        InputStream inputStream = buildBodyStream();

        int numBytesRead = 0;

        // read from the input stream in chunks and upload ...
        byte[] buffer = new byte[1024 * 8];  // 8kB buffers

        // read the first chunk ...
        int readSize = inputStream.read(buffer);

        // keep writing until we get an EOF
        while ((readSize != -1) && (numBytesRead < bodyLength)) {
          // write to the server ...
          outputStream.write(buffer, 0, readSize);

          numBytesRead += readSize;

          // read the next chunk ...
          readSize = inputStream.read(buffer);
        }
      } finally {
        if (outputStream != null) {
          try {
            outputStream.flush();
          } catch (IOException e) {
            Log.error("Couldn't flush write body stream");
          }
          try {
            outputStream.close();
          } catch (IOException e) {
            Log.error("Couldn't close write body stream");
          }
        }
      }

    }
  }

  private int calcBodyLength() {

    int bodyLength = (int) mWebRequest.getBodyLength();

    if (mExtraBodyStreamLength > 0) {

      bodyLength += mExtraBodyStreamLength;
    }

    return bodyLength;
  }

  private InputStream buildBodyStream() {

    InputStream bodyBytesStream = new ByteArrayInputStream(mWebRequest.getBodyBytes());

    InputStream extraBodyStream = mExtraBodyStream;

    if (extraBodyStream == null) {
      extraBodyStream = new ByteArrayInputStream(new byte[] {});
    }

    return new SequenceInputStream(bodyBytesStream, extraBodyStream);
  }

  private void readInput(HttpURLConnection conn, InputStream stream) throws IOException {

    int length = conn.getContentLength();
    int read = 0;
    int numRead = 0;

    byte[] buf = new byte[1024 * 16]; // 16kB buffer

    numRead = stream.read(buf);

    while (numRead > -1) {

      mWebServiceCallback.onBodyChunkReceived(buf, numRead);

      read += numRead;

      if (length > -1) {

        mWebServiceCallback.onProgress(read, length);
      }

      numRead = stream.read(buf);
    }

    stream.close();
  }

  private void printStackTrace(Exception e) {

    Log.error(mLogTag + e.getMessage());

    for (StackTraceElement stEle : e.getStackTrace()) {

      Log.error(mLogTag + "Log Exception: " + stEle.toString());
    }
  }
}
