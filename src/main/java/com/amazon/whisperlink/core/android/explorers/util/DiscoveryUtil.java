package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryUtil {

    private static final String TAG = "DiscoveryUtil";

    /**
     * Exchange device services between two endpoints.
     *
     * @param routeId      Destination id
     * @param remoteRoute Route used to connect to remote device
     * @param explorer    Explorer that is used to access the local device services.
     * @return True if exchange was successful otherwise false.
     */
    public static boolean exchangeServices(String routeId, Route remoteRoute, Explorer explorer) {
        Device remoteDevice = new Device();
        remoteDevice.setFriendlyName("remoteDevice");
        remoteDevice.putToRoutes(routeId, remoteRoute);
        return exchangeServices(routeId, remoteDevice, explorer);
    }

    /**
     * Exchange device services between two endpoints. Call this function instead of {@link
     * DiscoveryUtil#exchangeServices(String, Device, Explorer)} if the device uuid is not known.
     *
     * @return {@link DeviceServices} object
     */
    public static DeviceServices exchangeServicesAndGetUuid(String routeId,
            Route remoteRoute,
            Explorer explorer) {
        Device remoteDevice = new Device();
        remoteDevice.setFriendlyName("remoteDevice");
        remoteDevice.putToRoutes(routeId, remoteRoute);
        return exchangeServicesAndGetDeviceServices(routeId, remoteDevice, explorer);
    }

    /**
     * Exchange device services between two endpoints and retrieves remote device info and services
     *
     * @param routeId      Destination ID
     * @param remoteDevice To exchange services with
     * @param explorer     Explorer that is used to access the local device services.
     * @return {@link DeviceServices} object which contains the device info and services.
     */
    public static DeviceServices exchangeServicesAndGetDeviceServices(String routeId,
            Device remoteDevice,
            Explorer explorer) {
        Log.perf(TAG, "ExchangeServices", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        DeviceServices response = null;
        Connection<DeviceManager.Iface, DeviceManager.Client> connection = null;
        Description devMgrDescription = WhisperLinkUtil.getDeviceManagerServiceDescription();
        try {
            connection = new Connection<DeviceManager.Iface, DeviceManager.Client>(remoteDevice,
                devMgrDescription, new DeviceManager.Client.Factory());
            DeviceManager.Iface deviceManager = connection.connect();

            Device localDevice = WhisperLinkUtil.getLocalDevice(false);
            DeviceServices localDeviceServices = new DeviceServices(localDevice,
                PlatformCoreManager.getPlatform().getRegistrar().getLocalRegisteredServices());
            response = deviceManager.exchangeDeviceServices(localDeviceServices, explorer.getExplorerIdentifier());
            if (response != null) {
            /*
             * Replace the routes reported by the remote device with the
             * previously known route of the remoteDevice for this routeId.
             */
                response.getDevice().setRoutes(null);
                response.getDevice().putToRoutes(routeId, remoteDevice.routes.get(routeId));
            }
        } catch (Exception e) {
            response = null;
            Log.error(TAG, "Failed to obtain device information for :" + remoteDevice + ". Adding to failed devices list", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
            Log.perf(TAG, "ExchangeServices", "Perf Logging", Log.LogHandler.PerfIndicator.END);
        }
        return response;
    }

    /**
     * Exchange device services between two endpoints.
     *
     * @param routeId      Destination ID
     * @param remoteDevice To exchange services with
     * @param explorer     Explorer that is used to access the local device services.
     * @return True if exchange was successful otherwise false.
     */
    public static boolean exchangeServices(String routeId, Device remoteDevice, Explorer explorer) {
        return exchangeServicesAndGetDeviceServices(routeId, remoteDevice, explorer) != null;
    }

    /**
     * Find the delta between to service lists and notify the provider of the found and lost action
     * items
     *
     * @param provider    to be notified in case of device/service status
     * @param explorer    that triggered the notification
     * @param remoteDevice whose previous services are passed as the oldServices
     * @param oldServices previously known services
     * @param newServices currently discovered services
     */
    public static void diffServices(DescriptionProvider provider,
                                    Explorer explorer,
                                    Device remoteDevice,
                                    List<Description> oldServices,
                                    List<Description> newServices) {
        if (oldServices != null && !oldServices.isEmpty()) {
            Set<Description> toRemove = new HashSet<Description>();
            toRemove.addAll(oldServices);

            if (newServices != null && !newServices.isEmpty()) {
                toRemove.removeAll(newServices);
            }
            Log.debug(TAG, "toRemove size=" + toRemove.size());
            for (Description description : toRemove) {
                provider.serviceLost(explorer, description, remoteDevice);
            }
        }

        if (newServices != null && !newServices.isEmpty()) {
            for (Description description : newServices) {
                provider.serviceFound(explorer, description, remoteDevice);
            }
        }
    }
}
