package com.amazon.whisperlink.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An embedded HTTP server: the served NanoHTTPD, in the form the DIAL REST service uses it (port
 * and socket timeout given when it is made, text responses made directly, and a status for a
 * request that is too large).
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    private final int timeout;

    /**
     * @param timeout how long a connection may stay idle, in milliseconds
     */
    public NanoHTTPD(int port, int timeout) {
        super(port);
        this.timeout = timeout;
    }

    @Override
    public void start() throws IOException {
        start(timeout);
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public enum Status implements IStatus {
            OK(200, "OK"), CREATED(201, "Created"), NO_CONTENT(204, "No Content"),
            BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
            REQUEST_TOO_LARGE(413, "Request Entity Too Large"),
            INTERNAL_ERROR(500, "Internal Server Error"), SERVICE_UNAVAILABLE(503, "Service Unavailable");

            private final int requestStatus;
            private final String description;

            Status(int requestStatus, String description) {
                this.requestStatus = requestStatus;
                this.description = description;
            }

            @Override
            public String getDescription() {
                return requestStatus + " " + description;
            }

            @Override
            public int getRequestStatus() {
                return requestStatus;
            }
        }

        /**
         * A response with the text as its UTF-8 body.
         */
        public Response(IStatus status, String mimeType, String text) {
            this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
        }

        private Response(IStatus status, String mimeType, byte[] body) {
            super(status, mimeType, new ByteArrayInputStream(body), body.length);
        }
    }
}
