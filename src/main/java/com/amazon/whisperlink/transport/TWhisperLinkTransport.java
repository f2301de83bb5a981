package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A connection that names its target service and its caller. The opening side sends a header
 * before any payload:
 *
 * <pre>
 * WPHDR/1
 * key=value          (URL-encoded; keys sid, uuid, app, conn, chan, lpk, rpk, enc, tgt)
 * (empty line)
 * </pre>
 *
 * and the accepting side answers with one line, {@code WPRSP/1 <code>}, where 200 means the
 * connection goes through; any other code is sent when the connection is refused and the
 * transport closes.
 */
public class TWhisperLinkTransport extends TTransport {
    private static final String TAG = "TWhisperLinkTransport";
    private static final String HEADER_START = "WPHDR/1";
    private static final String RESPONSE_START = "WPRSP/1 ";
    private static final int MAX_HEADER_LINE = 8192;
    public static final int RESPONSE_OK = 200;

    private final TTransport delegate;
    private final String service;
    private final String friendlyName;
    private final short version;
    private String uuid;
    private String appId;
    private String connectionId;
    private String channel;
    private final boolean client;
    private String localPublicKey;
    private String remotePublicKey;
    private final TTransport associatedTransport;
    private final String remoteAddress;
    private final boolean awaitResponse;
    private boolean encrypted;
    private String targetUuid;

    private int responseCode = RESPONSE_OK;
    private boolean responseWritten;

    /**
     * @param delegate            the byte stream underneath
     * @param service             the target service id
     * @param friendlyName        the target service's name
     * @param version             the target service's version
     * @param uuid                the calling device (null: filled from the caller on forwarding)
     * @param appId               the calling application
     * @param connectionId        the connection's id (null: a new one)
     * @param channel             the channel the caller came in on
     * @param client              this end opens the connection and sends the header
     * @param localPublicKey      this end's public key on a secure channel
     * @param remotePublicKey     the other end's public key on a secure channel
     * @param associatedTransport a second transport that belongs to this connection
     * @param remoteAddress       the other end's address, for logs
     * @param awaitResponse       open waits for the other end's response code
     * @param encrypted           the connection is encrypted
     */
    public TWhisperLinkTransport(TTransport delegate, String service, String friendlyName, short version,
            String uuid, String appId, String connectionId, String channel, boolean client,
            String localPublicKey, String remotePublicKey, TTransport associatedTransport,
            String remoteAddress, boolean awaitResponse, boolean encrypted) {
        this.delegate = delegate;
        this.service = service;
        this.friendlyName = friendlyName;
        this.version = version;
        this.uuid = uuid;
        this.appId = appId;
        this.connectionId = connectionId != null ? connectionId : UUID.randomUUID().toString();
        this.channel = channel;
        this.client = client;
        this.localPublicKey = localPublicKey;
        this.remotePublicKey = remotePublicKey;
        this.associatedTransport = associatedTransport;
        this.remoteAddress = remoteAddress;
        this.awaitResponse = awaitResponse;
        this.encrypted = encrypted;
    }

    /**
     * Reads the header that the opening side sent and returns the accepting side's transport.
     */
    static TWhisperLinkTransport accept(TTransport delegate, String channel, boolean secure)
            throws TTransportException {
        Map<String, String> header = new LinkedHashMap<String, String>();
        String line = readLine(delegate);
        if (!HEADER_START.equals(line)) {
            throw new TTransportException(TTransportException.CORRUPTED_DATA, "Bad connection header: " + line);
        }
        while (!(line = readLine(delegate)).isEmpty()) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                header.put(line.substring(0, eq), decode(line.substring(eq + 1)));
            }
        }
        Socket socket = delegate instanceof TSocket ? ((TSocket) delegate).getSocket() : null;
        // A connection accepted from another device is known by the channel it came in on; one
        // forwarded on this device (channel null) carries the caller's channel and keys.
        boolean forwarded = channel == null;
        TWhisperLinkTransport accepted = new TWhisperLinkTransport(delegate, header.get("sid"), null,
                (short) 0, header.get("uuid"), header.get("app"), header.get("conn"),
                forwarded ? header.get("chan") : channel, false,
                forwarded ? header.get("lpk") : null, forwarded ? header.get("rpk") : null,
                null, socket == null ? null : String.valueOf(socket.getRemoteSocketAddress()), false,
                forwarded ? Boolean.parseBoolean(header.get("enc")) : secure);
        accepted.targetUuid = header.get("tgt");
        return accepted;
    }

    public String getService() {
        return service;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * The device that a call to a service served here for another device is for, or null.
     */
    public String getTargetUUID() {
        return targetUuid;
    }

    public void setTargetUUID(String targetUuid) {
        this.targetUuid = targetUuid;
    }

    public String getPeerAppId() {
        return appId;
    }

    public String getConnectionIdentifier() {
        return connectionId;
    }

    public String getChannel() {
        return channel;
    }

    public String getLocalPublicKey() {
        return localPublicKey;
    }

    public String getRemotePublicKey() {
        return remotePublicKey;
    }

    public boolean hasAssociatedTransport() {
        return associatedTransport != null;
    }

    public TTransport getAssociatedTransport() {
        return associatedTransport;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Takes the caller's identity from the connection being forwarded, so that the service sees
     * the original caller.
     */
    public void writeConnectionHeaders(TWhisperLinkTransport caller) {
        this.uuid = caller.getUUID();
        this.appId = caller.getPeerAppId();
        this.connectionId = caller.getConnectionIdentifier();
        this.channel = caller.getChannel();
        this.localPublicKey = caller.getLocalPublicKey();
        this.remotePublicKey = caller.getRemotePublicKey();
        this.encrypted = this.encrypted || caller.isEncrypted();
    }

    /**
     * Reads both ends' public keys off the secure socket underneath. A link that is encrypted
     * without TLS (Bluetooth's secure record) has no certificates, and its keys stay unset.
     */
    public void setPublicKeys() throws TTransportException {
        if (!isSecureSocket()) {
            if (encrypted) {
                return;
            }
            throw new TTransportException("Not a secure connection");
        }
        SSLSession session = ((SSLSocket) ((TSocket) delegate).getSocket()).getSession();
        try {
            localPublicKey = keyOf(session.getLocalCertificates());
            remotePublicKey = keyOf(session.getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            throw new TTransportException(e);
        }
    }

    private boolean isSecureSocket() {
        return delegate instanceof TSocket && ((TSocket) delegate).getSocket() instanceof SSLSocket;
    }

    private static String keyOf(Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return null;
        }
        return Base64.getEncoder().encodeToString(chain[0].getPublicKey().getEncoded());
    }

    /**
     * Sends the response code once, on the accepting side.
     */
    public synchronized void checkAndWrite() throws TTransportException {
        if (!client && !responseWritten) {
            responseWritten = true;
            writeLine(RESPONSE_START + responseCode);
            delegate.flush();
        }
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        if (!delegate.isOpen()) {
            delegate.open();
        }
        if (!client) {
            return;
        }
        if (localPublicKey == null && isSecureSocket()) {
            setPublicKeys();
        }
        StringBuilder header = new StringBuilder(HEADER_START).append('\n');
        appendHeader(header, "sid", service);
        appendHeader(header, "uuid", uuid);
        appendHeader(header, "app", appId);
        appendHeader(header, "conn", connectionId);
        appendHeader(header, "chan", channel);
        appendHeader(header, "lpk", localPublicKey);
        appendHeader(header, "rpk", remotePublicKey);
        appendHeader(header, "enc", Boolean.toString(encrypted));
        appendHeader(header, "tgt", targetUuid);
        header.append('\n');
        delegate.write(header.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        delegate.flush();
        if (awaitResponse) {
            String response = readLine(delegate);
            int code;
            try {
                code = response.startsWith(RESPONSE_START)
                        ? Integer.parseInt(response.substring(RESPONSE_START.length()).trim()) : -1;
            } catch (NumberFormatException e) {
                code = -1;
            }
            if (code != RESPONSE_OK) {
                delegate.close();
                throw new WPTException(code, "Connection to " + service + " refused: " + response);
            }
        }
    }

    private static void appendHeader(StringBuilder header, String key, String value) {
        if (value != null) {
            try {
                header.append(key).append('=').append(URLEncoder.encode(value, "UTF-8")).append('\n');
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(TTransport transport) throws TTransportException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] one = new byte[1];
        while (true) {
            int read;
            try {
                read = transport.read(one, 0, 1);
            } catch (TTransportException e) {
                if (e.getType() == TTransportException.END_OF_FILE) {
                    throw new WPTException(699, "Remote side closed before the header was complete");
                }
                throw e;
            }
            if (read <= 0) {
                throw new WPTException(699, "Remote side closed before the header was complete");
            }
            if (one[0] == '\n') {
                return new String(line.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            }
            if (line.size() >= MAX_HEADER_LINE) {
                throw new TTransportException(TTransportException.CORRUPTED_DATA, "Header line too long");
            }
            line.write(one[0]);
        }
    }

    private void writeLine(String line) throws TTransportException {
        delegate.write((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * On the accepting side a refusal that was not yet answered is sent before closing.
     */
    @Override
    public void close() {
        if (!client && responseCode != RESPONSE_OK && delegate.isOpen()) {
            try {
                checkAndWrite();
            } catch (TTransportException e) {
                Log.debug(TAG, "Could not send response code " + responseCode + ": " + e.getMessage());
            }
        }
        delegate.close();
        if (associatedTransport != null) {
            associatedTransport.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return delegate.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        delegate.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        delegate.flush();
    }

    @Override
    public TConfiguration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public void updateKnownMessageSize(long size) throws TTransportException {
        delegate.updateKnownMessageSize(size);
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) throws TTransportException {
        delegate.checkReadBytesAvailable(numBytes);
    }

    @Override
    public String toString() {
        return "TWhisperLinkTransport[sid=" + service + " (" + friendlyName + " v" + version + "), uuid=" + uuid + ", app=" + appId + ", conn="
                + connectionId + ", channel=" + channel + ", from=" + remoteAddress + "]";
    }
}
