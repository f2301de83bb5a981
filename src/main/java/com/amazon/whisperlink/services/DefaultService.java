/*
 * Keeps a service's description, its registration and its listeners, and delivers callbacks.
 * addListener accepts only interfaces named by getCallbackInterfaces and stores the callback in
 * the DeviceCallbackRegistry. invokeCallback takes a snapshot of that interface's listeners and
 * queues one task per listener on a lazily created executor. Each task connects with
 * getConnectionTimeout, passes the client to the handler's connectSuccess or the failure reason to
 * connectFail, and then closes the connection. The executor and the registry each guard their own
 * state with a lock.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;

/**
 * Base of a service: its description, its registration, and the callbacks that listeners
 * registered with it, which it calls back on a worker thread in the order of the events.
 */
public abstract class DefaultService implements WPProcessor {
    private static final String TAG = "DefaultService";
    /**
     * Thirty seconds, used by each callback task when it connects, unless a subclass overrides
     * getConnectionTimeout.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 30000;

    protected Description description;
    protected final DeviceCallbackRegistry deviceCallbackRegistry = new DeviceCallbackRegistry();
    /**
     * Created on the first callback, not at construction, and always read or set under this
     * object's lock.
     */
    private TaskExecutor callbackExecutor;

    public DefaultService(Description description) {
        this.description = description;
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public void initialize(Object context) {
    }

    @Override
    public void register(Registrar.Iface registrar, List<String> channelIds) throws TException {
        // The registrar's returned description replaces the local one, so getDescription
        // afterwards returns what the registrar handed back.
        description = registrar.registerService(getDescription(), channelIds);
    }

    @Override
    public int getConnectionTimeout() {
        return DEFAULT_CONNECTION_TIMEOUT_MILLIS;
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    /**
     * The callback interfaces that listeners may register for.
     */
    protected Class<?>[] getCallbackInterfaces() {
        return new Class<?>[0];
    }

    public void addListener(Class<?> callbackInterface, DeviceCallback callback) throws TException {
        // The default empty array means a subclass that does not override getCallbackInterfaces
        // rejects every listener with a TException.
        if (!Arrays.asList(getCallbackInterfaces()).contains(callbackInterface)) {
            throw new TException(getClass().getSimpleName() + " has no callbacks of " + callbackInterface.getName());
        }
        deviceCallbackRegistry.add(callbackInterface, callback);
    }

    public void removeListener(Class<?> callbackInterface, DeviceCallback callback) {
        deviceCallbackRegistry.remove(callbackInterface, callback);
    }

    /**
     * Removes every listener whose callback belongs to the application.
     */
    public void removeListeners(String appId) {
        deviceCallbackRegistry.removeForApplication(appId);
    }

    /**
     * initialize(1) runs on every call, even when the executor already exists, not only when it is
     * created.
     */
    protected synchronized void initExecutor() {
        if (callbackExecutor == null) {
            callbackExecutor = new TaskExecutor(getClass().getSimpleName() + "Callbacks");
        }
        callbackExecutor.initialize(1);
    }

    /**
     * Calls every listener of the interface: connects to it and hands the client to the handler.
     */
    protected <N, T extends TServiceClient> void invokeCallback(@NotNull Class<?> callbackInterface,
            @NotNull TServiceClientFactory<T> factory, @NotNull Connection.ConnectCompleteHandler<N> cch) {
        // The registry returns a copy, so a listener added or removed while this loop runs does
        // not change who gets this event.
        for (DeviceCallback callback : deviceCallbackRegistry.getDeviceCallbacks(callbackInterface)) {
            invokeCallbackForDevice(callbackInterface, callback, factory, cch);
        }
    }

    protected <N, T extends TServiceClient> void invokeCallbackForDevice(@NotNull Class<?> callbackInterface,
            @NotNull final DeviceCallback callback, @NotNull final TServiceClientFactory<T> factory,
            @NotNull final Connection.ConnectCompleteHandler<N> cch) {
        TaskExecutor executor;
        // The lock makes concurrent first calls create a single executor; the task is queued after
        // the lock is released.
        synchronized (this) {
            if (callbackExecutor == null) {
                initExecutor();
            }
            executor = callbackExecutor;
        }
        executor.execute(new TaskExecutor.Task() {
            @Override
            protected void doRun() {
                Connection<N, T> connection = new Connection<N, T>(callback, factory);
                N client;
                try {
                    // A TTransportException passes its own type to connectFail, and any other
                    // TException passes UNKNOWN; an exception thrown by connectFail is only
                    // logged, and the connection is still closed before the task returns.
                    client = connection.connect(getConnectionTimeout());
                } catch (TException e) {
                    Log.warning(TAG, "Could not reach callback " + WhisperLinkUtil.printDeviceCallback(callback)
                            + ": " + e.getMessage());
                    try {
                        cch.connectFail(e instanceof TTransportException
                                ? ((TTransportException) e).getType() : TTransportException.UNKNOWN);
                    } catch (TException failure) {
                        Log.warning(TAG, "Callback failure handler failed", failure);
                    }
                    connection.close();
                    return;
                }
                try {
                    // An exception from the handler is logged and not rethrown, and the finally
                    // block closes the connection whether or not the handler succeeds.
                    cch.connectSuccess(client);
                } catch (TException e) {
                    Log.warning(TAG, "Callback to " + WhisperLinkUtil.printDeviceCallback(callback) + " failed", e);
                } finally {
                    connection.close();
                }
            }
        });
    }

    /**
     * The listeners of a service, per callback interface.
     */
    public static class DeviceCallbackRegistry {
        /**
         * Lists are created on the first add for an interface and are never removed, even when
         * they become empty.
         */
        private final Map<Class<?>, List<DeviceCallback>> callbacks = new HashMap<Class<?>, List<DeviceCallback>>();

        synchronized void add(Class<?> callbackInterface, DeviceCallback callback) {
            List<DeviceCallback> list = callbacks.get(callbackInterface);
            if (list == null) {
                list = new ArrayList<DeviceCallback>();
                callbacks.put(callbackInterface, list);
            }
            // Uses DeviceCallback equality, so registering the same callback twice for one
            // interface keeps a single entry and it is called once per event.
            if (!list.contains(callback)) {
                list.add(callback);
            }
        }

        synchronized void remove(Class<?> callbackInterface, DeviceCallback callback) {
            List<DeviceCallback> list = callbacks.get(callbackInterface);
            if (list != null) {
                list.remove(callback);
            }
        }

        synchronized void removeForApplication(String appId) {
            for (List<DeviceCallback> list : callbacks.values()) {
                for (Iterator<DeviceCallback> it = list.iterator(); it.hasNext(); ) {
                    DeviceCallback callback = it.next();
                    // A callback matches when its sid ends with "_" plus the appId; for appId
                    // "abc", sid "cb_abc" is removed but "cb_xabc" is not. A null appId, or a
                    // callback with no service or sid, removes nothing.
                    String sid = callback.getCallbackService() == null ? null : callback.getCallbackService().getSid();
                    if (sid != null && appId != null && sid.endsWith("_" + appId)) {
                        it.remove();
                    }
                }
            }
        }

        /**
         * A snapshot of the listeners of the interface.
         */
        public synchronized List<DeviceCallback> getDeviceCallbacks(Class<?> callbackInterface) {
            List<DeviceCallback> list = callbacks.get(callbackInterface);
            // Returns a new list on every call, empty for an interface with no listeners, so
            // callers can iterate it without holding the registry's lock.
            return list == null ? new ArrayList<DeviceCallback>() : new ArrayList<DeviceCallback>(list);
        }
    }
}
