// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a
// message: its start line, headers and body.
package org.fourthline.cling.model.message;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class UpnpMessage<O extends UpnpOperation> {

    public enum BodyType {
        STRING, BYTES
    }

    private final O operation;
    private UpnpHeaders headers = new UpnpHeaders();
    private Object body;
    private BodyType bodyType = BodyType.STRING;

    protected UpnpMessage(O operation) {
        this.operation = operation;
    }

    public O getOperation() {
        return operation;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(UpnpHeaders headers) {
        this.headers = headers;
    }

    public boolean hasBody() {
        return body != null;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public void setBody(BodyType bodyType, Object body) {
        this.bodyType = bodyType;
        this.body = body;
    }

    /**
     * Takes the bytes as text in the charset that the Content-Type names (UTF-8 when it names none).
     */
    public void setBodyCharacters(byte[] characters) {
        setBody(BodyType.STRING, new String(characters, contentCharset()));
    }

    public String getBodyString() {
        return bodyType == BodyType.STRING ? (String) body
                : new String((byte[]) body, contentCharset());
    }

    public byte[] getBodyBytes() {
        return bodyType == BodyType.BYTES ? (byte[]) body
                : ((String) body).getBytes(contentCharset());
    }

    public boolean isContentTypeMissingOrText() {
        String contentType = headers.getFirstValue("Content-Type");
        return contentType == null || contentType.trim().toLowerCase(Locale.ROOT).startsWith("text/");
    }

    private Charset contentCharset() {
        String contentType = headers.getFirstValue("Content-Type");
        int at = contentType == null ? -1 : contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (at >= 0) {
            String name = contentType.substring(at + "charset=".length()).split(";")[0].trim()
                    .replace("\"", "");
            // A charset name the JVM does not support falls back to UTF-8 in this stub, unlike
            // Cling, whose setBodyCharacters passes the name to the String constructor and so
            // throws UnsupportedEncodingException.
            if (Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        }
        return StandardCharsets.UTF_8;
    }
}
