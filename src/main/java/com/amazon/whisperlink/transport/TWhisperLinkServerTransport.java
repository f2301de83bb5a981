package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Accepts connections on a delegate server transport and reads each one's WhisperLink header.
 */
public class TWhisperLinkServerTransport extends TServerTransport {
    private final TServerTransport delegate;
    private final String channelId;
    private final boolean secure;
    private volatile boolean listening;

    /**
     * @param channelId the external channel the connections come in on, or null for an internal
     *                  channel whose callers forward their own channel
     */
    public TWhisperLinkServerTransport(TServerTransport delegate, String channelId, boolean secure) {
        this.delegate = delegate;
        this.channelId = channelId;
        this.secure = secure;
    }

    @Override
    public void listen() throws TTransportException {
        delegate.listen();
        listening = true;
    }

    @Override
    public TTransport accept() throws TTransportException {
        if (!listening) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Server transport is not listening");
        }
        TTransport client = delegate.accept();
        try {
            return TWhisperLinkTransport.accept(client, channelId, secure);
        } catch (TTransportException e) {
            client.close();
            throw e;
        }
    }

    @Override
    public void close() {
        listening = false;
        delegate.close();
    }

    @Override
    public void interrupt() {
        listening = false;
        delegate.close();
    }
}
