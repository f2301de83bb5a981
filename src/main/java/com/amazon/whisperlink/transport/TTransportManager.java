/*
 * Holds the process-wide registry of internal and external communication channels. Internal
 * channels are kept as an ordered list under the object's lock, at most one per channel id.
 * External channels sit in a concurrent map keyed by id.
 */
package com.amazon.whisperlink.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one registry of the platform's communication channels.
 */
public class TTransportManager {
    private static final TTransportManager TRANSPORT_MANAGER = new TTransportManager();

    private final List<TInternalCommunicationChannelFactory> internalChannels =
            new ArrayList<TInternalCommunicationChannelFactory>();
    private final Map<String, TExternalCommunicationChannelFactory> externalChannels =
            new ConcurrentHashMap<String, TExternalCommunicationChannelFactory>();

    public static TTransportManager getTransportManager() {
        return TRANSPORT_MANAGER;
    }

    public synchronized void addInternalChannel(TInternalCommunicationChannelFactory channel) {
        // Replaces any channel with the same id and puts the new one last, so adding unx, then x,
        // then another unx gives [x, unx]; when nothing matches, remove gets null and changes
        // nothing.
        internalChannels.remove(getInternalChannel(channel.getCommunicationChannelId()));
        internalChannels.add(channel);
    }

    public synchronized TInternalCommunicationChannelFactory getInternalChannel(String channelId) {
        for (TInternalCommunicationChannelFactory channel : internalChannels) {
            if (channel.getCommunicationChannelId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The internal channels in the order they were added.
     */
    public synchronized List<TInternalCommunicationChannelFactory> getInternalChannels() {
        // A copy, so callers iterate without holding the lock and can't change the registry
        // through it.
        return new ArrayList<TInternalCommunicationChannelFactory>(internalChannels);
    }

    public TExternalCommunicationChannelFactory getExternalChannel(String channelId) {
        // A null id returns null before reaching the map, which doesn't accept null keys.
        return channelId == null ? null : externalChannels.get(channelId);
    }

    /**
     * The live map of external channels by id.
     */
    public Map<String, TExternalCommunicationChannelFactory> getExternalChannels() {
        // Not a copy: adding or removing through it changes the registry for all callers.
        return externalChannels;
    }
}
