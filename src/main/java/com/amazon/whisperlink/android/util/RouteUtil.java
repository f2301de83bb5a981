package com.amazon.whisperlink.android.util;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInetChannelFactory;

/**
 * Routes to other devices.
 */
public class RouteUtil {

    /**
     * An inet route to the address, on the ports this device's inet channel uses.
     */
    public static Route createRoute(String ipv4) {
        Route route = new Route();
        route.setIpv4(ipv4);
        TExternalCommunicationChannelFactory inet =
                PlatformManager.getPlatform().getExternalChannel(TInetChannelFactory.CHANNEL_ID);
        Route local = inet == null ? null : inet.getRoute();
        if (local != null) {
            route.setUnsecurePort(local.getUnsecurePort());
            route.setSecurePort(local.getSecurePort());
        }
        return route;
    }

    /**
     * A route to a device known by its hardware address, such as a Bluetooth device.
     */
    public static Route createRouteWithMacAddr(String hardwareAddress) {
        Route route = new Route();
        route.setHardwareAddr(hardwareAddress);
        return route;
    }

    public static boolean containsIp(Route route, String ip) {
        return route != null && ip != null && ip.equals(route.getIpv4());
    }
}
