package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.NotSupportedException;

/*
 * Each interface is used to facilitate a particular discovery mechanism.
 */
public interface Explorer {

    /**
     * Set some configuration for the Explorer.
     *
     * @param configuration the Configuration for this explorer.
     */
    void initialize(Object configuration);

    /**
     * Get a unique identifier for this instance of {@link Explorer}
     *
     * @return a unique id for the Explorer
     */
    String getExplorerIdentifier();

    /**
     * Checks if this is a private explorer.
     *
     * @return true if this is a private explorer
     */
    boolean isExplorerPrivate();

    /**
     * Start the explorer
     */
    void start(DescriptionProvider descriptionProvider, Registrar.Iface registrar, ServiceUpdate update)
            throws NotSupportedException;

    /**
     * Stop the explorer.
     *
     * @param explorerOnly - if set only cancel the explorer
     *                     otherwise cancel provider as well
     */
    void stop(boolean explorerOnly);

    /**
     *  Announce again with the current allowed services.
     *  @param allowedServices services that are allowed to be published.
     *  @param disableAllPreviously whether previously announced records are disabled first
     */
    void reAnnounceDiscoveryRecords(ServiceUpdate allowedServices, boolean disableAllPreviously);

    /**
     *  Contact the provider to set the exposed records
     */
    void announceDiscoveryRecords(ServiceUpdate allowedServices);

    /**
     * Adds or removes a single record. announceDiscoveryRecords instead sets the whole exposed set
     * from a ServiceUpdate.
     */
    void addDiscoveryRecord(Description record);

    void removeDiscoveryRecord(Description record);

    void onNetworkConnected(String networkId);

    void onNetworkDisconnected(String networkId);

    //Set the explorer to be available for discoverable
    void makeDiscoverable();

    //Stop the discoverable
    void stopDiscoverable();

    /**
     * Reports the state that makeDiscoverable and stopDiscoverable switch. It is separate from
     * isEnabled below.
     */
    boolean isDiscoverable();

    boolean isEnabled();

    //Start to search for devices in the network. In addition if the
    //explorer is configured return devices that have been already discovered.
    void search(boolean shouldRefreshDiscoveredCache);

    //Stop searching for devices in the network.
    void stopSearch();

    //Clear the cache of already discovered devices
    void clearDiscoveredCache();

    String[] getAssociatedTransportIdentifiers();
}
