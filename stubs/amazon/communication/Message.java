// Stand-in for the cloud messaging SDK, which no registry serves: a message's bytes.
package amazon.communication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Message {

    private final byte[] payload;

    Message(byte[] payload) {
        this.payload = payload;
    }

    public InputStream getPayload() {
        return new ByteArrayInputStream(payload);
    }
}
