// Stand-in for the cloud messaging SDK, which no registry serves: an open connection to another
// endpoint, over which messages go to the handler that the endpoint registered for a channel.
package amazon.communication.connection;

import amazon.communication.Message;

import com.amazon.client.metrics.MetricEvent;

import java.io.IOException;

public interface Connection {

    void sendMessage(Message message, int channel, MetricEvent metricEvent) throws IOException;

    /**
     * Closes the connection; it can't be used after.
     */
    void release();
}
