/*
 * Provides one shared Explorer whose lifecycle, discovery, search, record and network callbacks do
 * nothing. Only its query methods return values: the identifier "tclocal", the single transport
 * "inet", private and enabled, and never discoverable. Callers reach it through getInstance, as
 * the constructor is private.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;

public class CloudLocalExplorer implements Explorer {
    private static final String EXPLORER_ID = "tclocal";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and returns this same
     * object on every call.
     */
    private static CloudLocalExplorer instance = new CloudLocalExplorer();

    private CloudLocalExplorer() {
    }

    public static CloudLocalExplorer getInstance() {
        return instance;
    }

    @Override
    public void initialize(Object configObj) {
    }

    @Override
    public void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate serviceUpdateHandler) {
    }

    @Override
    public void stop(boolean clearOldProvider) {
    }

    @Override
    public String getExplorerIdentifier() {
        return EXPLORER_ID;
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        // A new array is built on each call, so a caller that changes the returned array does not
        // change later results.
        return new String[]{"inet"};
    }

    @Override
    public void makeDiscoverable() {
    }

    @Override
    public void stopDiscoverable() {
    }

    @Override
    public boolean isDiscoverable() {
        // Stays false even after makeDiscoverable, because that method does nothing.
        return false;
    }

    @Override
    public void search(boolean refreshDevices) {
    }

    @Override
    public void stopSearch() {
    }

    @Override
    public void addDiscoveryRecord(Description discoveryRecord) {
    }

    @Override
    public void removeDiscoveryRecord(Description discoveryRecord) {
    }

    @Override
    public boolean isExplorerPrivate() {
        // Fixed values that do not depend on initialize or start.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean refreshDevices) {
    }

    @Override
    public void clearDiscoveredCache() {
    }

    @Override
    public void onNetworkConnected(String ipAddress) {
    }

    @Override
    public void onNetworkDisconnected(String networkInterface) {
    }

}
