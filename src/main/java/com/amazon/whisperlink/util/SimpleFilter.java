package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;

/**
 * Ready-made description filters.
 */
public class SimpleFilter {

    /**
     * Matches the services with the given sid on any device.
     */
    public static class ServiceIdFilter extends DescriptionFilter {
        public ServiceIdFilter(String sid) {
            setSid(sid);
        }
    }

    /**
     * Matches the services with the given sid on the given device.
     */
    public static class ServiceIdDeviceFilter extends DescriptionFilter {
        public ServiceIdDeviceFilter(String sid, Device device) {
            setSid(sid);
            setDevice(device);
        }
    }
}
