/*
 * getPlatform returns the shared instance kept in mPlatformManager. doInitialization must run
 * before start and most other calls. It copies the properties and applies system-property
 * overrides, then creates the WPPlatform by class name. It registers the internal channels with
 * TTransportManager and adds the external ones to that manager's external-channel map. It then
 * initializes the platform. start and stop run the platform and the external channels in mirror
 * order. Events reach only the listeners that implement the matching interface, and features live
 * in a class-keyed map.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.listener.PlatformListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.PlatformUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a platform: creates its device-specific part and its communication channels from the
 * properties, and hands platform events to the registered listeners.
 *
 * Properties read here (a system property of the same name overrides a string value):
 * <ul>
 * <li>{@code wp.property.platform}: class name of the {@link WPPlatform};</li>
 * <li>{@code wp.property.channels.internal}: list of class names of the internal channels;</li>
 * <li>{@code wp.property.channels.external}: list of class names of the external channels.</li>
 * </ul>
 */
public abstract class PlatformManager {
    private static final String TAG = "PlatformManager";
    public static final String PLATFORM_PROPERTY = "wp.property.platform";
    public static final String INTERNAL_CHANNELS_PROPERTY = "wp.property.channels.internal";
    public static final String EXTERNAL_CHANNELS_PROPERTY = "wp.property.channels.external";

    /**
     * Read through getPlatform, which is static synchronized and so uses the class lock.
     */
    protected static PlatformManager mPlatformManager;

    protected Object mPlatformObject;
    protected WPPlatform mPlatformImpl;
    /**
     * Null until doInitialization sets it to the map that TTransportManager.getExternalChannels
     * returns. The channels named in the properties are then added to it.
     */
    protected Map<String, TExternalCommunicationChannelFactory> mExternalChannels;

    private Map<String, Object> properties;
    /**
     * Copy-on-write, so the event methods can iterate while other threads register or deregister
     * listeners.
     */
    private final List<PlatformListener> listeners = new CopyOnWriteArrayList<PlatformListener>();
    /**
     * Guarded by this object's lock, since both addFeature and getFeature are synchronized.
     */
    private final Map<Class<?>, PlatformFeature> features = new HashMap<Class<?>, PlatformFeature>();

    protected PlatformManager() {
    }

    public static synchronized PlatformManager getPlatform() {
        return mPlatformManager;
    }

    @SuppressWarnings("unchecked")
    protected void doInitialization(Object platformObject, Map<String, Object> parameterMap)
            throws IllegalArgumentException {
        mPlatformObject = platformObject;
        // Copied, so the overrides below leave the caller's map unchanged.
        properties = new HashMap<String, Object>(parameterMap);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // Only keys already in the map are checked, and only null or String values are
            // replaced. A channel list therefore keeps its configured value even when a system
            // property of the same name exists.
            String override = System.getProperty(entry.getKey());
            if (override != null && (entry.getValue() == null || entry.getValue() instanceof String)) {
                entry.setValue(override);
            }
        }

        String platformClass = (String) properties.get(PLATFORM_PROPERTY);
        // Without a platform class nothing can run, so initialization fails before any channel is
        // created.
        if (platformClass == null) {
            throw new IllegalArgumentException("No platform named by " + PLATFORM_PROPERTY);
        }
        mPlatformImpl = (WPPlatform) create(platformClass);

        TTransportManager transportManager = TTransportManager.getTransportManager();
        mExternalChannels = transportManager.getExternalChannels();
        // The value must be a List of class names. An internal channel that cannot be created
        // aborts initialization, unlike an external one.
        List<String> internal = (List<String>) properties.get(INTERNAL_CHANNELS_PROPERTY);
        if (internal != null) {
            for (String channelClass : internal) {
                transportManager.addInternalChannel((TInternalCommunicationChannelFactory) create(channelClass));
            }
        }
        List<String> external = (List<String>) properties.get(EXTERNAL_CHANNELS_PROPERTY);
        if (external != null) {
            for (String channelClass : external) {
                try {
                    TExternalCommunicationChannelFactory channel =
                            (TExternalCommunicationChannelFactory) create(channelClass);
                    // Keyed by the id the channel reports, so a later channel with the same id
                    // replaces the earlier one.
                    mExternalChannels.put(channel.getCommunicationChannelId(), channel);
                } catch (IllegalArgumentException e) {
                    // A bad external channel is logged and skipped, and the remaining ones are
                    // still created.
                    Log.error(TAG, "Skipping external channel " + channelClass, e);
                }
            }
        }

        // Runs last, after all channels from the properties are registered.
        mPlatformImpl.initialize(platformObject);
    }

    /**
     * Any exception from construction, checked or not, becomes an IllegalArgumentException naming
     * the class, so callers handle one type.
     */
    private static Object create(String className) throws IllegalArgumentException {
        try {
            return PlatformUtil.createObject(className);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + className, e);
        }
    }

    public void start() throws Exception {
        // The platform starts before the channels. An exception from any channel propagates to the
        // caller, and the channels after it are not started.
        mPlatformImpl.start();
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            channel.start();
        }
    }

    public void stop() {
        // Channels stop before the platform, the reverse of start.
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            channel.stop();
        }
        mPlatformImpl.stop();
    }

    public void sleep() {
        Log.debug(TAG, "Platform going to sleep");
    }

    public void wakeUp() {
        Log.debug(TAG, "Platform waking up");
    }

    /**
     * Whether the platform goes to sleep when the device does.
     */
    public boolean canPlatformSleep() {
        return true;
    }

    public Map<String, Object> getProperties() {
        // Returns the held map itself, overrides included, or null before doInitialization.
        return properties;
    }

    public Object getPlatformObject() {
        return mPlatformObject;
    }

    public String getAppId() {
        return mPlatformImpl.getAppId();
    }

    public PasswordProvider getPasswordProvider() {
        return mPlatformImpl.getPasswordProvider();
    }

    /**
     * The local device with how other devices reach it on each external channel (the device that
     * service exchanges send, so that the peer can call back); with fullInfo, also its extended
     * information.
     */
    public Device getLocalDevice(boolean fullInfo) {
        // Null when the platform object is not created yet or reports no local device.
        Device device = mPlatformImpl == null ? null : mPlatformImpl.getLocalDevice();
        if (device == null) {
            return null;
        }
        // Works on a deep copy, so adding routes and clearing extended information leave the
        // platform's own Device unchanged.
        device = device.deepCopy();
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            Route route = channel.getRoute();
            // Channels without a route are left out of the routes map.
            if (route != null) {
                device.putToRoutes(channel.getCommunicationChannelId(), route);
            }
        }
        if (!fullInfo) {
            device.setExInfo(null);
        }
        return device;
    }

    public TExternalCommunicationChannelFactory getExternalChannel(String channelId) {
        return mExternalChannels.get(channelId);
    }

    public TInternalCommunicationChannelFactory getInternalChannel(Description description, String channelId) {
        return TTransportManager.getTransportManager().getInternalChannel(channelId);
    }

    public void removeExternalChannel(String channelId) {
        // Stops the channel only when one was registered under the id. An unknown id does nothing.
        TExternalCommunicationChannelFactory channel = mExternalChannels.remove(channelId);
        if (channel != null) {
            channel.stop();
        }
    }

    public void registerListener(PlatformListener listener) {
        // Null listeners and listeners that are already registered are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void deregisterListener(PlatformListener listener) {
        listeners.remove(listener);
    }

    public void onNetworkConnected(String externalChannelId) {
        // Listeners are notified one by one on the calling thread.
        for (PlatformListener listener : listeners) {
            if (listener instanceof NetworkStateListener) {
                ((NetworkStateListener) listener).onNetworkConnected(externalChannelId);
            }
        }
    }

    public void onNetworkDisconnected(String externalChannelId) {
        for (PlatformListener listener : listeners) {
            if (listener instanceof NetworkStateListener) {
                ((NetworkStateListener) listener).onNetworkDisconnected(externalChannelId);
            }
        }
    }

    public void onTimeChange() {
        for (PlatformListener listener : listeners) {
            if (listener instanceof TimeChangeEventListener) {
                ((TimeChangeEventListener) listener).handleSystemTimeChange();
            }
        }
    }

    /**
     * Makes a feature available through {@link #getFeature}.
     */
    public synchronized <F extends PlatformFeature> void addFeature(Class<F> featureClass, F feature) {
        // A second feature under the same class replaces the first.
        features.put(featureClass, feature);
    }

    /**
     * The feature the platform offers under the given class, or null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <F extends PlatformFeature> F getFeature(Class<F> featureClass) {
        // addFeature ties each key to a feature of that key's type, so this cast holds.
        return (F) features.get(featureClass);
    }
}
