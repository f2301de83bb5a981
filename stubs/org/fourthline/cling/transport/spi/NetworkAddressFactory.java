// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the address a
// UPnP stack binds to, the network interface that holds it, and its HTTP port.
package org.fourthline.cling.transport.spi;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkAddressFactory {

    private final InetAddress bindAddress;
    private final int streamListenPort;

    /**
     * @param streamListenPort the HTTP server's port; 0: one the system picks
     */
    public NetworkAddressFactory(InetAddress bindAddress, int streamListenPort) {
        this.bindAddress = bindAddress;
        this.streamListenPort = streamListenPort;
    }

    public InetAddress getBindAddress() {
        return bindAddress;
    }

    public int getStreamListenPort() {
        return streamListenPort;
    }

    /**
     * The interface whose network holds the bind address (lo for any 127.x address); null when
     * none does.
     */
    public NetworkInterface getNetworkInterface() throws SocketException {
        byte[] address = bindAddress.getAddress();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                byte[] network = interfaceAddress.getAddress().getAddress();
                if (network.length == address.length && sameNetwork(network, address,
                        interfaceAddress.getNetworkPrefixLength())) {
                    return networkInterface;
                }
            }
        }
        return null;
    }

    private static boolean sameNetwork(byte[] a, byte[] b, int prefixLength) {
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
