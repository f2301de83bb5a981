/*
 * Serves the property broker Thrift interface. It passes publisher registration, deregistration
 * and change reports to the PubSubTracker singleton, and pushes callbacks out to subscriber
 * devices. In onServerStart it sets itself as the tracker's listener and starts a five-thread
 * worker pool, and in onServerStop it undoes both, so subscriber notifications are queued only
 * between those two calls. Deregistration sends publisherDeregistered to each subscriber the
 * tracker returns. propertiesChangedNotification asks the tracker which subscribers want which
 * changed properties, sends plain and extended updates from worker tasks, and reports back which
 * property keys reached which subscribers.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.ExtendedPropertyChangeCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;
import com.amazon.whisperlink.service.event.PropertyChangeCallback;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.DataTransferUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class PropertyBrokerService extends DefaultSystemService implements PropertyBroker.Iface,
        PubSubTracker.PubSubChangeListener {
    private static final Description WHISPERLINK_PROPERTY_BROKER_DESCRIPTION = WPENPublisherUtil
            .getPropertyBrokerServiceDescription();
    private static final int NUM_WORKER_THREADS = 5;
    /**
     * The connect timeout used for every outgoing subscriber callback, 30 seconds.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;
    private static final String TAG = "WPEN.brok";
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;
    /**
     * Every outgoing subscriber callback runs as a task on this pool rather than on the calling
     * thread, so a slow or unreachable subscriber ties up only one worker. It must be initialized
     * by onServerStart before tasks are queued.
     */
    private final TaskExecutor notificationWorkerPool = new TaskExecutor(TAG);

    public void onServerStart() {
        PubSubTracker.getSingletonInstance().setListener(this);
        this.notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
    }

    public void onServerStop() {
        PubSubTracker.getSingletonInstance().setListener(null);
        // The two timeouts are passed straight to the pool's shutDown.
        this.notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
    }

    public Description getSystemServiceDescription() {
        return WHISPERLINK_PROPERTY_BROKER_DESCRIPTION;
    }

    public TProcessor createProcessor() {
        return new PropertyBroker.Processor(this);
    }

    /**
     * A straight pass-through: the tracker's ResultCode goes back to the remote caller unchanged,
     * and the arguments are reordered to put sourceDevice first.
     */
    public ResultCode registerProperties(Description publisher, List<Property> propertyList, Device sourceDevice) throws TException {
        Log.info(TAG, "registerProperties : Publisher=" + publisher + ": Properties list=" + propertyList);
        return PubSubTracker.getSingletonInstance().registerProperties(sourceDevice, publisher, propertyList);
    }

    public ResultCode registerExtendedProperties(Description publisher,
            List<Property> extendedPropertyList, Device sourceDevice)
            throws TException {
        Log.info(TAG, "registerExtendedProperties : Publisher=" + publisher +
                ": Properties list=" + extendedPropertyList);
        return PubSubTracker.getSingletonInstance().registerExtendedProperties(sourceDevice,
                publisher, extendedPropertyList);
    }

    /**
     * The tracker drops the publisher's registrations and returns the subscribers to tell, or null
     * when there are none. One task is queued per subscriber, and SUCCESSFUL is returned at once,
     * before any task runs and whatever their outcome.
     */
    public ResultCode deregisterAllProperties(final Description publisher, Device sourceDevice) throws TException {
        Log.info(TAG, "deregisterAllProperties : Publisher=" + publisher);
        List<DeviceCallback> publisherSubscribers = PubSubTracker.getSingletonInstance()
                .deregisterAllProperties(sourceDevice, publisher, System.currentTimeMillis());
        if (publisherSubscribers == null) {
            Log.info(TAG, "deregisterAllProperties : Subscribers not present hence not notifying the deregister event");
            return ResultCode.SUCCESSFUL;
        }
        // Looked up once and captured by every task; it is sent as the device argument of
        // publisherDeregistered, in place of sourceDevice.
        final Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        for (final DeviceCallback subscriber : publisherSubscribers) {
            WhisperLinkUtil.refreshDeviceInCallback(subscriber);
            this.notificationWorkerPool.execute(new TaskExecutor.Task() {
                protected void doRun() {
                    Connection<PropertyChangeCallback.Iface, PropertyChangeCallback.Client> connection = null;
                    // The connection stays null if its constructor throws, hence the null checks.
                    // Each caught failure is logged and the connection closed. A Throwable is
                    // closed over and rethrown, so it is not swallowed.
                    try {
                        connection = new Connection<PropertyChangeCallback.Iface, PropertyChangeCallback.Client>(subscriber,
                                new PropertyChangeCallback.Client.Factory());
                        connection.connect(PropertyBrokerService.CONNECTION_TIMEOUT_IN_MILLIS)
                                .publisherDeregistered(localDevice, publisher);
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (WPTException e) {
                        Log.error(PropertyBrokerService.TAG,
                                "Connection failed when notifying subscribers about publisher deregistered, reason="
                                        + e.getType());
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (TException e) {
                        Log.error(PropertyBrokerService.TAG,
                                "Failed to notify all wpen subscribers publisher is deregistered",
                                e);
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                        Log.error(PropertyBrokerService.TAG, "Failed ot deregister all properties");
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Throwable th) {
                        if (connection != null) {
                            connection.close();
                        }
                        throw th;
                    }
                }
            });
        }
        return ResultCode.SUCCESSFUL;
    }

    /**
     * Only records the change in the tracker. Subscribers are notified separately through
     * propertiesChangedNotification.
     */
    public ResultCode publisherPropertiesChanged(Description publisher, List<Property> changedPropertyList,
            Device sourceDevice) throws TException {
        return PubSubTracker.getSingletonInstance().publisherPropertiesChanged(sourceDevice, publisher,
                changedPropertyList);
    }

    /**
     * Returns true only when the remote call completed. It returns false for a null or empty list,
     * a null subscriber, publisher or subscriber device, and for any caught failure. The caller
     * uses the result to decide whether to record the subscriber as updated.
     */
    private boolean sendPropertiesUpdate(DeviceCallback subscriber, Description publisher, Device sourceDevice,
            List<Property> properties) {
        if (properties == null || properties.size() == 0 || subscriber == null || publisher == null
                || subscriber.device == null) {
            Log.debug(TAG, "Update rejected: properties(" + properties + ") / subscriber("
                    + WhisperLinkUtil.printDeviceCallback(subscriber) + ") / publisher(" + publisher + ")");
            return false;
        }
        Log.debug(TAG, "Updating Properties : Publisher :" + publisher + ": properties :" + properties + ": subscriber :"
                + WhisperLinkUtil.printDeviceCallback(subscriber));
        Connection<PropertyChangeCallback.Iface, PropertyChangeCallback.Client> connection = null;
        WhisperLinkUtil.refreshDeviceInCallback(subscriber);
        try {
            connection = new Connection<PropertyChangeCallback.Iface, PropertyChangeCallback.Client>(subscriber,
                    new PropertyChangeCallback.Client.Factory());
            PropertyChangeCallback.Iface client = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
            // A list of one property goes out through onPropertyChanged, and a list of two or more
            // through onPropertiesChanged.
            if (properties.size() == 1) {
                client.onPropertyChanged(sourceDevice, publisher, properties.get(0));
            } else {
                client.onPropertiesChanged(sourceDevice, publisher, properties);
            }
            if (connection != null) {
                connection.close();
            }
        } catch (WPTException e) {
            Log.error(TAG, "Connection failed when notifying subscribers, reason=" + e.getType());
            if (connection != null) {
                connection.close();
            }
            return false;
        } catch (TException e) {
            // subscriber.device was checked as non-null by the guard above, so reading uuid here
            // is sound.
            Log.error(TAG, "Failed to notify subscriber property change, deivce=" + subscriber.device.uuid);
            if (connection != null) {
                connection.close();
            }
            return false;
        } catch (Exception e) {
            Log.error(TAG, "Failed to notify subscriber property change", e);
            if (connection != null) {
                connection.close();
            }
            return false;
        } catch (Throwable th) {
            if (connection != null) {
                connection.close();
            }
            throw th;
        }
        return true;
    }

    /**
     * Follows the same rules as sendPropertiesUpdate, but calls the extended callback interface
     * and passes dataSource along with the properties. It returns true from inside the try, once
     * the remote call completes.
     */
    private boolean sendExtendedPropertiesUpdate(DeviceCallback subscriber, Description publisher, Device sourceDevice,
            List<Property> properties, DeviceCallback dataSource) {
        if (properties == null || properties.size() == 0 || subscriber == null || publisher == null
                || subscriber.device == null) {
            Log.debug(TAG, "Update rejected: properties(" + properties + ") / subscriber("
                    + WhisperLinkUtil.printDeviceCallback(subscriber) + ") / " + "publisher("
                    + publisher + ")");
            return false;
        }
        Log.debug(TAG, "Updating Extended Properties : Publisher :" + publisher + ": properties :" + properties
                        + ": subscriber :" + WhisperLinkUtil.printDeviceCallback(subscriber));
        Connection<ExtendedPropertyChangeCallback.Iface, ExtendedPropertyChangeCallback.Client> connection = null;
        WhisperLinkUtil.refreshDeviceInCallback(subscriber);
        try {
            connection = new Connection<ExtendedPropertyChangeCallback.Iface, ExtendedPropertyChangeCallback.Client>(
                    subscriber, new ExtendedPropertyChangeCallback.Client.Factory());
            ExtendedPropertyChangeCallback.Iface client = connection
                    .connect(CONNECTION_TIMEOUT_IN_MILLIS);
            if (properties.size() == 1) {
                client.extendedPropertyUpdated(sourceDevice, publisher,
                        properties.get(0), dataSource);
            } else {
                client.extendedPropertiesUpdated(sourceDevice, publisher, properties, dataSource);
            }
            if (connection != null) {
                connection.close();
            }
            return true;
        } catch (WPTException e) {
            Log.error(TAG, "Connection failed when notifying subscribers, reason="
                    + e.getType());
            if (connection != null) {
                connection.close();
            }
            return false;
        } catch (TException e) {
            Log.error(TAG, "TException when calling back subscribers to notify properties changed.", e);
            if (connection != null) {
                connection.close();
            }
            return false;
        } catch (Exception e) {
            Log.error(TAG, "Exception when calling back subscribers to notify properties changed.");
            if (connection != null) {
                connection.close();
            }
            return false;
        } catch (Throwable th) {
            if (connection != null) {
                connection.close();
            }
            throw th;
        }
    }

    public Object getProcessorImpl() {
        return this;
    }

    /**
     * The tracker is given the current time and returns, for each subscriber, the properties it
     * should get, or null when there are no subscribers. Each non-null subscriber gets one task.
     * That task sends plain properties, then extended ones, records the keys that reached it, and
     * reports them back to the tracker.
     */
    public void propertiesChangedNotification(final Description publisher, List<Property> changedPropertyList,
                                              final Device sourceDevice) {
        Map<DeviceCallback, PropertiesList> notifiableSubscriber = PubSubTracker.getSingletonInstance()
                .getNotifiableSubscribers(sourceDevice, publisher, changedPropertyList, System.currentTimeMillis());
        if (notifiableSubscriber == null) {
            Log.info(TAG, "publisherPropertiesChanged : Subscribers not present hence not publishing changes");
        } else {
            Log.info(TAG, "publisherPropertiesChanged : Publisher=" + publisher + ", changed Properties size="
                    + changedPropertyList.size() + ", valid subscribers=" + notifiableSubscriber.size());
            for (final DeviceCallback subscriber : notifiableSubscriber.keySet()) {
                // A HashMap may hold a null key; it is logged and skipped, so no task is queued
                // for it.
                if (subscriber == null) {
                    Log.error(TAG, "Device callback is null");
                } else {
                    // Read before the task is queued, so the task captures a final reference.
                    final PropertiesList propertiesList = notifiableSubscriber.get(subscriber);
                    this.notificationWorkerPool.execute(new TaskExecutor.Task() {
                        protected void doRun() {
                            List<Property> notifiableProps;
                            // Built afresh for each subscriber's task: it maps each property key
                            // to the subscribers that were sent it.
                            Map<String, List<DeviceCallback>> updatedCallbacks = new HashMap<String, List<DeviceCallback>>();
                            if (propertiesList.arePropertiesPresent()) {
                                // Filtered again through the tracker just before sending, with
                                // this subscriber and only its plain properties.
                                notifiableProps = PubSubTracker.getSingletonInstance()
                                        .getNotifiableProperties(publisher, sourceDevice, subscriber,
                                                propertiesList.getProperties());
                                if (PropertyBrokerService.this
                                        .sendPropertiesUpdate(subscriber, publisher, sourceDevice,
                                                notifiableProps)) {
                                    PropertyBrokerService.this
                                            .addCallbackToUpdatedList(updatedCallbacks,
                                                    notifiableProps, subscriber);
                                }
                            }
                            if (propertiesList.areExtendedPropertiesPresent()) {
                                // Fetched only when there are extended properties to send, and
                                // passed with them as their data source.
                                DeviceCallback dataSource = DataTransferUtil
                                        .getDataExporterFor(publisher);
                                notifiableProps = PubSubTracker.getSingletonInstance()
                                        .getNotifiableProperties(publisher, sourceDevice, subscriber,
                                                propertiesList.getExtendedProperties());
                                if (PropertyBrokerService.this
                                        .sendExtendedPropertiesUpdate(subscriber, publisher,
                                                sourceDevice, notifiableProps, dataSource)) {
                                    PropertyBrokerService.this
                                            .addCallbackToUpdatedList(updatedCallbacks,
                                                    notifiableProps, subscriber);
                                }
                            }
                            // Runs on every task, even when both sends failed or were skipped, in
                            // which case the map passed is empty.
                            PubSubTracker.getSingletonInstance()
                                    .updatePropertyMetadata(publisher, sourceDevice,
                                            updatedCallbacks, System.currentTimeMillis());
                        }
                    });
                }
            }
        }
    }

    /**
     * Files the subscriber under each property key. For example, properties with keys a and b
     * yield {a:[s], b:[s]}. If a key is sent both as plain and as extended, the subscriber is
     * listed twice under that key.
     */
    private void addCallbackToUpdatedList(Map<String, List<DeviceCallback>> updatedCallbacks,
            List<Property> properties,
            DeviceCallback subscriber) {
        for (Property prop : properties) {
            if (!updatedCallbacks.containsKey(prop.key)) {
                updatedCallbacks.put(prop.key, new ArrayList<DeviceCallback>());
            }
            updatedCallbacks.get(prop.key).add(subscriber);
        }
    }
}
