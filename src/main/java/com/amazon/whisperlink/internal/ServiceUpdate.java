/*
 * Collects the local services added and the sids removed, each in insertion order without
 * duplicates, and prints them for logs.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Local services added and removed since the explorers last announced.
 */
public class ServiceUpdate {
    public Set<Description> addedServices = new LinkedHashSet<Description>();
    public Set<String> removedSids = new LinkedHashSet<String>();

    @Override
    public String toString() {
        StringBuilder added = new StringBuilder();
        for (Description description : addedServices) {
            // A comma goes before every sid but the first, so sids a and b print as a,b.
            added.append(added.length() == 0 ? "" : ",").append(description.getSid());
        }
        return "ServiceUpdate[added=" + added + ", removed=" + removedSids + "]";
    }
}
