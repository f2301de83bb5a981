package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * A peer's device manager on this machine, for the explorers' service exchanges.
 */
class ExplorerTestSupport {

    /**
     * Listens on the address as a peer's inet channel and answers one connection with the device
     * manager; a failure is added to the list.
     */
    static TWhisperLinkServerTransport answerExchange(InetSocketAddress address, DeviceManager.Iface peerManager,
            final List<String> exchanges) throws Exception {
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
