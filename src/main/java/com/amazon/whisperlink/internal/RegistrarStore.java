/*
 * A single shared map from an exported service id to the description of the data exporter
 * registered for it. One exporter may stand for several service ids.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data exporters registered with the registrar, by the service they export for.
 */
public class RegistrarStore {
    private static final RegistrarStore REGISTRAR_STORE = new RegistrarStore();

    private final Map<String, Description> dataExporters = new ConcurrentHashMap<String, Description>();

    public static RegistrarStore getRegistrarStore() {
        return REGISTRAR_STORE;
    }

    public void associateDataExporter(Description exporter, List<String> exportedServices) {
        for (String sid : exportedServices) {
            // A later call for the same service id replaces the exporter stored earlier.
            dataExporters.put(sid, exporter);
        }
    }

    public void removeDataExporter(Description exporter) {
        for (Iterator<Description> it = dataExporters.values().iterator(); it.hasNext(); ) {
            // Matches by sid, so a different Description object with the same sid still clears
            // every id that maps to it.
            if (it.next().getSid().equals(exporter.getSid())) {
                it.remove();
            }
        }
    }

    public Description getDataExporterFor(String sid) {
        // A null sid returns null here because ConcurrentHashMap.get throws on a null key.
        return sid == null ? null : dataExporters.get(sid);
    }
}
