package com.amazon.whisperlink.port.android.transport.tcomm;

/**
 * The "cloud" route to a device: the URN of the device's messaging endpoint, and whether the
 * device reads a JSON header. Its URI form is tcomm://&lt;urn&gt;?jsonHeader=&lt;true|false&gt;; a
 * bare URN is read as a route without the header.
 */
public class TCommRoute {
    private static final String SCHEME = "tcomm://";
    private static final String JSON_HEADER = "?jsonHeader=";

    private final String urn;
    private final boolean jsonHeader;

    /**
     * Reads a route from its URI, or from a bare URN.
     */
    public TCommRoute(String uri) {
        String rest = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
        int header = rest.lastIndexOf(JSON_HEADER);
        this.jsonHeader = header >= 0 && Boolean.parseBoolean(rest.substring(header + JSON_HEADER.length()));
        this.urn = header >= 0 ? rest.substring(0, header) : rest;
    }

    public TCommRoute(String urn, boolean jsonHeader) {
        this.urn = urn;
        this.jsonHeader = jsonHeader;
    }

    public String getUri() {
        return SCHEME + urn + JSON_HEADER + jsonHeader;
    }

    public String getTCommUrn() {
        return urn;
    }

    @Override
    public String toString() {
        return getUri();
    }
}
