package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * A peer's device manager on this machine, for the explorers' service exchanges.
 */
class ExplorerTestSupport {

    /**
     * Listens on the address as a peer's inet channel and answers one connection with a device
     * manager that exchanges the peer's services: each exchange ("<uuid> via <explorer>") and any
     * failure is added to the list.
     */
    static TWhisperLinkServerTransport answerExchange(InetSocketAddress address, final DeviceServices peer,
            final List<String> exchanges) throws Exception {
        final DeviceManager.Iface peerManager = (DeviceManager.Iface) Proxy.newProxyInstance(
                ExplorerTestSupport.class.getClassLoader(), new Class<?>[] { DeviceManager.Iface.class },
                (proxy, method, args) -> {
                    exchanges.add(((DeviceServices) args[0]).getDevice().getUuid() + " via " + args[1]);
                    return peer;
                });
        final TWhisperLinkServerTransport server = new TWhisperLinkServerTransport(new TServerSocket(address), "inet", false);
        server.listen();
        Thread serve = new Thread(() -> {
            try {
                TWhisperLinkTransport connection = (TWhisperLinkTransport) server.accept();
                connection.checkAndWrite();
                TBinaryProtocol protocol = new TBinaryProtocol(connection);
                new DeviceManager.Processor<DeviceManager.Iface>(peerManager).process(protocol, protocol);
                connection.close();
            } catch (Exception e) {
                exchanges.add(e.toString());
            }
        });
        serve.setDaemon(true);
        serve.start();
        return server;
    }
}
