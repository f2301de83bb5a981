// Stand-in for the cloud discovery service and its client, which no registry serves. The service
// keeps each registered device as a JSON file under the shared folder's "discovery/<account>",
// named by the device's identity, and answers getDevices from the files of the caller's account.
package com.amazon.dp.discovery.client;

import amazon.communication.LocalCloud;
import amazon.communication.identity.DeviceIdentity;

import com.amazon.dp.discovery.DeviceInfo;
import com.amazon.dp.discovery.GetDevicesInput;
import com.amazon.dp.discovery.GetDevicesOutput;
import com.amazon.dp.discovery.RegisterInput;
import com.amazon.dp.discovery.RegisterOutput;
import com.amazon.dp.discovery.UpdateStatusInput;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryClient {

    private static final Gson GSON = new Gson();

    private final DeviceIdentity self;
    private final String account;

    /**
     * The client of the device with the given identity, signed in to the account (null: none).
     */
    public DiscoveryClient(DeviceIdentity self, String account) {
        this.self = self.toNonAccountEndpoint();
        this.account = account;
    }

    /**
     * Registers this device, its endpoints and services under its account, replacing what it
     * registered before.
     */
    public RegisterOutput registerDeviceServices(RegisterInput input) throws RetryableException, NonRetryableException {
        DeviceInfo device = new DeviceInfo();
        device.setNamespace(input.getNamespace());
        device.setClientProvidedId(input.getProvidedId());
        device.setName(input.getName());
        device.setStatus(input.getStatus());
        device.setEndpoints(input.getEndpoints());
        device.setServices(input.getServices());
        device.setExtendedInfo(input.getExtendedInfo());
        device.setDeviceType(self.getDeviceType());
        device.setDsn(self.getDeviceSerialNumber());
        save(deviceFile(), device);
        RegisterOutput output = new RegisterOutput();
        output.setOk(Boolean.TRUE);
        return output;
    }

    /**
     * Sets the availability of this device, which must be registered in the namespace.
     */
    public void updateStatus(UpdateStatusInput input) throws RetryableException, NonRetryableException {
        File file = deviceFile();
        DeviceInfo device = load(file);
        if (device == null || !input.getNamespace().equals(device.getNamespace())) {
            throw new NonRetryableException("Device not registered in " + input.getNamespace());
        }
        device.setStatus(input.getAvailability());
        save(file, device);
    }

    /**
     * The devices registered in the namespace under this device's account, this device included.
     * The account's household is the account alone, so both access levels give the same devices.
     */
    public GetDevicesOutput getDevices(GetDevicesInput input) throws RetryableException, NonRetryableException {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        File[] files = accountFolder().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".json")) {
                DeviceInfo device = load(file);
                if (device != null && input.getNamespace().equals(device.getNamespace())) {
                    devices.add(device);
                }
            }
        }
        GetDevicesOutput output = new GetDevicesOutput();
        output.setClients(devices);
        return output;
    }

    private File accountFolder() throws RetryableException, NonRetryableException {
        if (account == null) {
            throw new NonRetryableException("No account signed in");
        }
        try {
            return LocalCloud.folder("discovery/" + LocalCloud.fileName(account));
        } catch (IOException e) {
            throw new RetryableException("Discovery service unavailable", e);
        }
    }

    private File deviceFile() throws RetryableException, NonRetryableException {
        return new File(accountFolder(), LocalCloud.fileName(self.toString()) + ".json");
    }

    private static void save(File file, DeviceInfo device) throws RetryableException {
        device.setLastUpdate(System.currentTimeMillis());
        try {
            LocalCloud.write(file, GSON.toJson(device));
        } catch (IOException e) {
            throw new RetryableException("Could not store the device", e);
        }
    }

    /**
     * Returns the stored device, or null when its file is no longer there or can't be read.
     */
    private static DeviceInfo load(File file) throws RetryableException {
        try {
            return GSON.fromJson(LocalCloud.read(file), DeviceInfo.class);
        } catch (JsonParseException e) {
            return null;
        } catch (IOException e) {
            if (!file.exists()) {
                return null;
            }
            throw new RetryableException("Could not read " + file, e);
        }
    }
}
