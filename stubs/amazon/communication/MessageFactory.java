// Stand-in for the cloud messaging SDK, which no registry serves: makes messages.
package amazon.communication;

import java.nio.ByteBuffer;

public final class MessageFactory {

    private MessageFactory() {
    }

    /**
     * A message of the buffer's remaining bytes.
     */
    public static Message createMessage(ByteBuffer buffer) {
        byte[] payload = new byte[buffer.remaining()];
        buffer.duplicate().get(payload);
        return new Message(payload);
    }
}
