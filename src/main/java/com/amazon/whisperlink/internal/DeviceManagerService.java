/*
 * Acts as the device manager system service. It answers queries about this device and its
 * registered services, and feeds services that remote devices report into the DiscoveryManager.
 * Local service lists are read from the platform registrar on every call, so nothing is cached
 * here. exchangeDeviceServices replies at once with the local device and its services, while the
 * peer's list is handled later on the helper TaskExecutor. That executor has threads only between
 * onServerStart and onServerStop. Found reports mark the device before its services, while lost
 * reports mark only services lost and leave the device in place.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.UserInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class DeviceManagerService extends DefaultSystemService implements
        DeviceManager.Iface {
    private static final String TAG = "DeviceManagerService";
    /**
     * Number of helper threads started in onServerStart; queued exchange tasks run on these.
     */
    private static final int NUM_HELPER_THREADS = 5;
    /**
     * Both timeouts go to executor.shutDown in onServerStop, which decides how to use them.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000; //2 seconds
    private static final long TOTAL_TIMEOUT = 5000; //5 seconds

    private final DiscoveryManager discoveryManager;
    private final TaskExecutor executor;


    public DeviceManagerService(DiscoveryManager discoveryManager) {
        Log.info(TAG, "DeviceManagerService instanciating");
        this.discoveryManager = discoveryManager;
        executor = new TaskExecutor(TAG);
    }

    public void onServerStart() {
        // Must run before any exchangeDeviceServices call queues work on the executor.
        executor.initialize(NUM_HELPER_THREADS);
    }

    public void onServerStop() {
        executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    @Override
    public TProcessor createProcessor() {
        return new DeviceManager.Processor<DeviceManager.Iface>(this);
    }

    @Override
    public Device getFullDeviceInfo() throws TException {
        return WhisperLinkUtil.getLocalDevice(true);
    }

    @Override
    public void registerUserListener(DeviceCallback userInterface, boolean receiveUserinfo)
            throws TException {
    }

    @Override
    public void deregisterUserListener(DeviceCallback userInterface) throws TException {
    }

    @Override
    public UserInfo getCurrentUserInfo(boolean sendFullInfo) throws TException {
        return null;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    private List<Description> getLocalServices() throws TException {
        // The registrar is fetched from the platform on each call, so results always reflect its
        // current registrations.
        RegistrarService registrarService = PlatformCoreManager.getPlatform().getRegistrar();
        return registrarService.getLocalRegisteredServices();
    }

    /**
     * Return the {@link Description} of the local service with the given sid.
     *
     * @param sid Service Identifier of the Service
     * @return the matching description, or null if the sid is empty or not found
     * @throws TException if the local services cannot be read
     */
    public Description getLocalService(String sid) throws TException {
        Description ret = null;
        // A null or empty sid returns null without asking the registrar.
        if (!StringUtil.isEmpty(sid)) {
            List<Description> services = getLocalServices();
            for (Description description : services) {
                // Calling equals on sid means a description with a null sid is simply skipped; the
                // first description that matches wins.
                if (sid.equals(description.getSid())) {
                    ret = description;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public DeviceServices exchangeDeviceServices(final DeviceServices deviceServices,
                                                final String explorerId) throws TException {
        // Bad input is rejected here, on the caller's thread, so the caller gets the error instead
        // of it being lost inside the background task.
        if (deviceServices == null || deviceServices.getDevice() == null || deviceServices.getServices() == null) {
            throw new TException("Illegal Arguments. Device/Services cannot be null :" + deviceServices);
        }
        // Remote services are recorded in the background, so the reply below is not held up by
        // discoveryManager; a failure there is only logged.
        executor.execute(new TaskExecutor.Task() {
            @Override
            public void doRun() {
                try {
                    remoteServicesFound(deviceServices.getDevice(), deviceServices.getServices(), explorerId);
                } catch (TException e) {
                    Log.error(TAG, "Exception when adding services from device :" + WhisperLinkUtil.printDeviceUuid(deviceServices.getDevice()), e);
                }
            }
        });
        // The reply is built without waiting for the queued task, so the peer receives the local
        // services even if its own list is later dropped.
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false), PlatformCoreManager.getPlatform().getRegistrar().getLocalRegisteredServices());
    }

    @Override
    public DeviceServices getDeviceServices() throws TException {
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false), getLocalServices());
    }

    @Override
    public DeviceServices getDeviceServicesBySid(String sid) throws TException {
        List<Description> services = new ArrayList<Description>();
        Description description = getLocalService(sid);
        if (description != null) {
            services.add(description);
        }

        // Uses the full device info from getLocalDevice(true), unlike getDeviceServices, which
        // uses getLocalDevice(false); if the sid is not found, the list is empty.
        return new DeviceServices(getFullDeviceInfo(), services);
    }

    @Override
    public void remoteServicesFound(Device device, List<Description> sds,
                                    String explorerId) throws TException {
        if (sds == null || explorerId == null || device == null) {
            throw new TException("None of the arguments can be null");
        }
        // An empty list is only logged, so the device is still reported as found below.
        if (sds.isEmpty()) {
            Log.debug(TAG, "Number of services advertised device :" + WhisperLinkUtil.printDeviceUuid(device) + " is empty");
        }

        // An unknown explorer id is logged and the call returns normally, with nothing recorded.
        Explorer e = discoveryManager.getExplorerById(explorerId);
        if (e == null) {
            Log.error(TAG, "Explorer with Id :" + explorerId + ", could not be found");
        } else {
            // The device is reported before its services, so even a report with no services
            // registers the device.
            discoveryManager.deviceFound(e, device);
            for (Description sd : sds) {
                discoveryManager.serviceFound(e, sd, device);
            }
        }
    }

    @Override
    public void remoteServicesLost(Device device, List<Description> sds,
                                   String explorerId) throws TException {
        if (sds == null || explorerId == null || device == null) {
            throw new TException("None of the arguments can be null");
        }
        if (sds.isEmpty()) {
            Log.debug(TAG, "Number of services advertised device :" + WhisperLinkUtil.printDeviceUuid(device) + " is 0");
        }

        Explorer e = discoveryManager.getExplorerById(explorerId);
        if (e == null) {
            Log.error(TAG, "Explorer with Id :" + explorerId + ", could not be found");
        } else {
            // Only the services are reported lost; the device itself is not passed to deviceLost
            // here.
            for (Description sd : sds) {
                discoveryManager.serviceLost(e, sd, device);
            }
        }
    }

    @Override
    public DeviceCallback getDataExporterFor(String capability) {
        // Pairs the local device with the data exporter that RegistrarStore holds for the given
        // capability.
        return new DeviceCallback(WhisperLinkUtil.getLocalDevice(false),
                RegistrarStore.getRegistrarStore().getDataExporterFor(capability));
    }

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getDeviceManagerServiceDescription();
    }
}
