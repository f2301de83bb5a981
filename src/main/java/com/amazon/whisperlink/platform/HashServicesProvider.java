package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Description;

import java.util.List;

/**
 * Persistent map from a service-list snapshot hash to the services it stands for.
 */
public interface HashServicesProvider {

    void start();

    void stop();

    /**
     * Stores the services under the hash and returns the row id, or -1 on failure.
     */
    long addHashServices(String hash, List<Description> services);

    List<Description> getServicesByHash(String hash);

    boolean hasHash(String hash);

    /**
     * Empties the store once it holds more than maxEntries hashes.
     */
    void countAndPurge(int maxEntries);
}
