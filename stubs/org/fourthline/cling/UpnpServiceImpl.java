// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a UPnP
// stack; its router starts listening when it is created.
package org.fourthline.cling;

import java.util.logging.Logger;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.ProtocolFactoryImpl;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.RouterImpl;

public class UpnpServiceImpl implements UpnpService {

    private static final Logger log = Logger.getLogger(UpnpServiceImpl.class.getName());

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected final Registry registry;
    protected final Router router;
    protected final ControlPoint controlPoint;

    /**
     * Unlike Cling, which also takes registry listeners here and builds the registry and control
     * point through overridable createRegistry and createControlPoint methods, this stub takes
     * only the configuration and constructs both directly.
     */
    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
        protocolFactory = createProtocolFactory();
        registry = new Registry(this);
        router = createRouter(protocolFactory, registry);
        controlPoint = new ControlPoint(this);
    }

    protected ProtocolFactory createProtocolFactory() {
        return new ProtocolFactoryImpl(this);
    }

    protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
        return new RouterImpl(getConfiguration(), protocolFactory);
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public synchronized void shutdown() {
        shutdown(false);
    }

    /**
     * Says byebye for the local devices, then closes the network and the executor.
     */
    protected void shutdown(boolean separateThread) {
        Runnable shutdown = new Runnable() {
            @Override
            public void run() {
                log.fine("Shutting down UPnP service");
                registry.shutdown();
                router.shutdown();
                configuration.shutdown();
            }
        };
        if (separateThread) {
            new Thread(shutdown, "UpnpShutdown").start();
        } else {
            shutdown.run();
        }
    }
}
