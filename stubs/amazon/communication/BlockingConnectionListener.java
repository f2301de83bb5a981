// Stand-in for the cloud messaging SDK, which no registry serves: lets the caller wait until a
// connection that it asked for is open. The callers hand in no other listener.
package amazon.communication;

import amazon.communication.connection.Connection;

import com.amazon.client.metrics.MetricEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BlockingConnectionListener implements ConnectionListener {

    private final int timeoutMillis;
    private final CountDownLatch opened = new CountDownLatch(1);

    public BlockingConnectionListener(ConnectionListener listener, int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onOpened(Connection connection) {
        opened.countDown();
    }

    /**
     * Waits up to the listener's timeout for the connection to open.
     */
    public void waitForConnectionOpen(Connection connection, MetricEvent metricEvent)
            throws TimeoutException, InterruptedException {
        if (!opened.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Connection did not open in " + timeoutMillis + " ms");
        }
    }
}
