// Stand-in for the cloud messaging SDK, which no registry serves: told when a connection that
// was asked for is open.
package amazon.communication;

import amazon.communication.connection.Connection;

public interface ConnectionListener {

    void onOpened(Connection connection);
}
