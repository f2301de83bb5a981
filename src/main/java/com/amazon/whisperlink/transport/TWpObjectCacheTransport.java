/*
 * Carries bytes between two ends of an in-process connection over a pair of bounded in-memory
 * pipes. The caller's end creates both pipes on open and builds the service's end with them
 * swapped, so each side's out is the other's in, then passes that end to the channel factory's
 * connect, which hands it to the listening service. Reads and writes block inside the pipes while
 * they are empty or full; closing either end closes both pipes, which wakes blocked threads on
 * both sides.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TEndpointTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * One end of an in-process connection on the "cache" channel. The caller's end connects on
 * open to the server transport that the service listens with; the service gets the other end.
 */
public class TWpObjectCacheTransport extends TEndpointTransport {
    /**
     * Each direction buffers at most 65536 bytes; a writer with more blocks until the reader
     * drains some.
     */
    private static final int PIPE_CAPACITY = 64 * 1024;

    private final String serviceId;
    private String targetUuid;
    private Pipe in;
    private Pipe out;

    /**
     * The caller's end, not yet connected.
     */
    TWpObjectCacheTransport(String serviceId) throws TTransportException {
        super(new TConfiguration());
        this.serviceId = serviceId;
    }

    private TWpObjectCacheTransport(String serviceId, Pipe in, Pipe out) throws TTransportException {
        super(new TConfiguration());
        this.serviceId = serviceId;
        this.in = in;
        this.out = out;
    }

    @Override
    public synchronized boolean isOpen() {
        // Open only once pipes exist and neither direction is closed; since both ends share the
        // pipes, a close on either end makes both report closed.
        return in != null && !in.isClosed() && !out.isClosed();
    }

    @Override
    public void open() throws TTransportException {
        synchronized (this) {
            // A second open returns without connecting again.
            if (in != null) {
                return;
            }
            in = new Pipe(PIPE_CAPACITY);
            out = new Pipe(PIPE_CAPACITY);
        }
        TWpObjectCacheTransport serverEnd = new TWpObjectCacheTransport(serviceId, out, in);
        // Copied before connect, so a target UUID set after open never reaches the service's end.
        serverEnd.targetUuid = targetUuid;
        TWpObjectCacheChannelFactory.connect(serviceId, serverEnd);
    }

    /**
     * The device that a call to a service served here for another device is for, or null; the
     * caller sets it before open, the service reads it on its end.
     */
    public String getTargetUUID() {
        return targetUuid;
    }

    public void setTargetUUID(String targetUuid) {
        this.targetUuid = targetUuid;
    }

    @Override
    public void close() {
        Pipe i;
        Pipe o;
        synchronized (this) {
            i = in;
            o = out;
        }
        // open sets in and out together, so a non-null in means out is set; an end that was never
        // opened has nothing to close.
        if (i != null) {
            i.close();
            o.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (in == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Not connected to " + serviceId);
        }
        int read = in.read(buf, off, len);
        // A closed, drained pipe returns -1, which becomes END_OF_FILE so the caller sees the
        // other end's close.
        if (read < 0) {
            throw new TTransportException(TTransportException.END_OF_FILE, "Connection to " + serviceId + " closed");
        }
        return read;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (out == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Not connected to " + serviceId);
        }
        out.write(buf, off, len);
    }

    @Override
    public String toString() {
        return "TWpObjectCacheTransport[" + serviceId + "]";
    }

    /**
     * A bounded byte queue between a writer and a reader.
     */
    private static final class Pipe {
        private final byte[] buffer;
        private int start;
        private int count;
        private boolean closed;

        Pipe(int capacity) {
            buffer = new byte[capacity];
        }

        synchronized boolean isClosed() {
            return closed;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        /**
         * Blocks until bytes are there; -1 once the pipe is closed and drained.
         */
        synchronized int read(byte[] buf, int off, int len) throws TTransportException {
            while (count == 0 && !closed) {
                waitQuietly();
            }
            if (count == 0) {
                return -1;
            }
            // Copies out of the ring from start, wrapping at the end: with capacity 65536, start
            // 65530 and count 10, a read of len 100 takes n = 10, bytes 65530..65535 then 0..3,
            // leaving start 4 and count 0.
            int n = Math.min(len, count);
            for (int i = 0; i < n; i++) {
                buf[off + i] = buffer[(start + i) % buffer.length];
            }
            start = (start + n) % buffer.length;
            count -= n;
            notifyAll();
            return n;
        }

        synchronized void write(byte[] buf, int off, int len) throws TTransportException {
            int written = 0;
            while (written < len) {
                // Writes in chunks: with capacity 65536 and 65000 bytes queued, a 1000-byte write
                // stores 536, wakes the reader, then waits for room for the other 464.
                while (count == buffer.length && !closed) {
                    waitQuietly();
                }
                // A close ends the write with an exception even part-way through; the reader can
                // still drain what was already buffered.
                if (closed) {
                    throw new TTransportException(TTransportException.NOT_OPEN, "Connection closed");
                }
                int n = Math.min(len - written, buffer.length - count);
                for (int i = 0; i < n; i++) {
                    buffer[(start + count + i) % buffer.length] = buf[off + written + i];
                }
                count += n;
                written += n;
                notifyAll();
            }
        }

        private void waitQuietly() throws TTransportException {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TTransportException(TTransportException.UNKNOWN, "Interrupted");
            }
        }
    }
}
