package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;

import java.util.HashMap;
import java.util.List;

public class WPDeviceUtil {

    public static Device findDeviceByCdsId(List<Device> devices, String cdsId) {
        if (devices == null || StringUtil.isEmpty(cdsId)) {
            return null;
        }
        for (Device device : devices) {
            if (cdsId.equals(device.getCdsId())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Copies the new device's descriptive fields (not its routes) into the old device. Returns
     * whether anything changed.
     */
    public static boolean updateDeviceInfo(Device oldDevice, Device newDevice) {
        boolean changed = false;
        if (!StringUtil.sameString(oldDevice.getFriendlyName(), newDevice.getFriendlyName())) {
            oldDevice.setFriendlyName(newDevice.getFriendlyName());
            changed = true;
        }
        if (oldDevice.getDeviceType() != newDevice.getDeviceType()) {
            oldDevice.setDeviceType(newDevice.getDeviceType());
            changed = true;
        }
        if (!StringUtil.sameString(oldDevice.getAccountHint(), newDevice.getAccountHint())) {
            oldDevice.setAccountHint(newDevice.getAccountHint());
            changed = true;
        }
        if (!StringUtil.sameString(oldDevice.getFamilyHint(), newDevice.getFamilyHint())) {
            oldDevice.setFamilyHint(newDevice.getFamilyHint());
            changed = true;
        }
        if (newDevice.isSetCdsId() && !StringUtil.sameString(oldDevice.getCdsId(), newDevice.getCdsId())) {
            oldDevice.setCdsId(newDevice.getCdsId());
            changed = true;
        }
        if (newDevice.isSetExInfo() && !newDevice.getExInfo().equals(oldDevice.getExInfo())) {
            oldDevice.setExInfo(newDevice.getExInfo().deepCopy());
            changed = true;
        }
        return changed;
    }

    /**
     * Brings the old device's route for the transport in line with the new device's. When the
     * new device has no such route, the old one is removed only if removeMissing is set. Returns
     * whether the old device changed.
     */
    public static boolean updateDeviceRoutes(Device oldDevice, Device newDevice, String transportId,
            boolean removeMissing) {
        Route newRoute = newDevice.getRoutes() == null ? null : newDevice.getRoutes().get(transportId);
        Route oldRoute = oldDevice.getRoutes() == null ? null : oldDevice.getRoutes().get(transportId);
        if (newRoute == null) {
            if (oldRoute != null && removeMissing) {
                oldDevice.getRoutes().remove(transportId);
                return true;
            }
            return false;
        }
        if (newRoute.equals(oldRoute)) {
            return false;
        }
        if (oldDevice.getRoutes() == null) {
            oldDevice.setRoutes(new HashMap<String, Route>());
        }
        oldDevice.putToRoutes(transportId, newRoute.deepCopy());
        return true;
    }
}
