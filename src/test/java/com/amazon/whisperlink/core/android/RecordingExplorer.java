/*
 * A single shared Explorer that writes each start, stop and makeDiscoverable call into calls, so
 * tests can check what the core did with it and in which order. startCoreWithIt puts its class
 * name into the core's explorer property under the id "recording" and then starts the core. The
 * other discovery methods do nothing; isEnabled is always true and isDiscoverable always false.
 */
package com.amazon.whisperlink.core.android;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An explorer that notes when the core starts and stops it ("stop all": its provider too), and
 * makes it discoverable.
 */
public class RecordingExplorer implements Explorer {
    public static final String ID = "recording";
    private static final RecordingExplorer instance = new RecordingExplorer();
    /**
     * Entries appear in call order: "start", "stop", "stop all" or "discoverable".
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The transports whose routes the devices that it reports keep. */
    public volatile String[] transports = { "inet" };

    /**
     * Private, so getInstance and startCoreWithIt always return the one static instance.
     */
    private RecordingExplorer() {
    }

    public static RecordingExplorer getInstance() {
        return instance;
    }

    /**
     * Starts the core as WhisperLinkCoreService does, with this explorer added to core_config's.
     */
    @SuppressWarnings("unchecked")
    public static RecordingExplorer startCoreWithIt() {
        Map<String, Object> properties = GenericAndroidCoreProperties.getDefaultProperties(CoreTestSupport.context());
        // Copied into a new HashMap so that adding the entry does not write into the map that the
        // defaults returned; the copy then replaces it under the same key.
        Map<String, List<String>> explorers = new HashMap<String, List<String>>(
                (Map<String, List<String>>) properties.get("wp.property.core.explorers"));
        explorers.put(ID, Collections.singletonList(RecordingExplorer.class.getName()));
        properties.put("wp.property.core.explorers", explorers);
        // The platform gets the changed properties before the core service is created, so the core
        // that starts sees this explorer.
        PlatformCoreManager.initialize(CoreTestSupport.context(), properties);
        CoreTestSupport.startCore();
        return instance;
    }

    public void initialize(Object configuration) {
    }

    public String getExplorerIdentifier() {
        return ID;
    }

    public boolean isExplorerPrivate() {
        return false;
    }

    public void start(DescriptionProvider descriptionProvider, Registrar.Iface registrar, ServiceUpdate update) {
        calls.add("start");
    }

    public void stop(boolean explorerOnly) {
        calls.add(explorerOnly ? "stop" : "stop all");
    }

    public void reAnnounceDiscoveryRecords(ServiceUpdate allowedServices, boolean disableAllPreviously) {
    }

    public void announceDiscoveryRecords(ServiceUpdate allowedServices) {
    }

    public void addDiscoveryRecord(Description record) {
    }

    public void removeDiscoveryRecord(Description record) {
    }

    public void onNetworkConnected(String networkId) {
    }

    public void onNetworkDisconnected(String networkId) {
    }

    public void makeDiscoverable() {
        calls.add("discoverable");
    }

    public void stopDiscoverable() {
    }

    /**
     * Stays false even after makeDiscoverable; only the call is recorded.
     */
    public boolean isDiscoverable() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public void search(boolean refreshDevices) {
    }

    public void stopSearch() {
    }

    public void clearDiscoveredCache() {
    }

    public String[] getAssociatedTransportIdentifiers() {
        return transports;
    }
}
