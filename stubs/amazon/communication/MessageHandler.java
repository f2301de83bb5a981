// Stand-in for the cloud messaging SDK, which no registry serves: receives the messages sent to
// this device on the channel it is registered for.
package amazon.communication;

import amazon.communication.identity.EndpointIdentity;

public interface MessageHandler {

    void onMessage(EndpointIdentity source, Message message);

    void onMessageFragment(EndpointIdentity source, int id, Message fragment, boolean firstFragment);
}
