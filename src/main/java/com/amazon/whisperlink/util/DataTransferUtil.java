package com.amazon.whisperlink.util;

import com.amazon.whisperlink.internal.RegistrarStore;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;

public class DataTransferUtil {

    /**
     * The local data exporter registered for the publisher's service, or null when there is
     * none.
     */
    public static DeviceCallback getDataExporterFor(Description publisher) {
        Description exporter = RegistrarStore.getRegistrarStore().getDataExporterFor(publisher.getSid());
        if (exporter == null) {
            return null;
        }
        return new DeviceCallback(WhisperLinkUtil.getLocalDevice(false), exporter);
    }
}
