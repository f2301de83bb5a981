/*
 * Answers state queries about the platform as a Thrift system service. One method pairs each
 * device the registrar can reach with its authorization level and reachable services, and
 * optionally with the tracked services it cannot reach. The other copies the PubSubTracker
 * singleton's publisher, property and subscriber tables into result objects, split into live and
 * expired subscribers. Both build new lists on each call and only read the shared stores.
 * createProcessor wraps this object in a StateProvider processor so remote calls reach these
 * methods.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.eventnotifier.PropertySubscriptions;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.state.DeviceServiceAccessibilityInfo;
import com.amazon.whisperlink.service.state.PropertySubscribers;
import com.amazon.whisperlink.service.state.PublisherProperties;
import com.amazon.whisperlink.service.state.StateProvider;
import com.amazon.whisperlink.service.state.WPENInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class StateProviderService extends DefaultSystemService implements StateProvider.Iface {
    private static final String TAG = "StateProviderService";

    /**
     * Emits one entry per accessible device, in registrar order. Devices that are tracked but have
     * no accessible entry never appear. Inaccessible services are the tracked services for the
     * same uuid minus the accessible ones: tracked {A,B,C} with accessible {A} gives {B,C}.
     */
    public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean includeInaccessibleServices) throws TException {
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        List<DeviceServices> allAccessibleServices = registrar.getAllServices();
        List<DeviceServices> allKnownServices = registrar.getAllTrackedServices();
        List<DeviceServiceAccessibilityInfo> allDeviceInfo = new ArrayList<DeviceServiceAccessibilityInfo>(allAccessibleServices.size());
        for (DeviceServices accessibleServices : allAccessibleServices) {
            DeviceServiceAccessibilityInfo info = new DeviceServiceAccessibilityInfo(accessibleServices.getDevice(), WhisperLinkUtil.getCurrentAuthorizationLevelForDevice(accessibleServices.getDevice()), accessibleServices.getServices());
            allDeviceInfo.add(info);
            if (includeInaccessibleServices) {
                for (DeviceServices knownServices : allKnownServices) {
                    // Devices are matched by uuid, and the break means only the first tracked
                    // entry with that uuid is used.
                    if (knownServices.device.uuid.equals(accessibleServices.device.uuid)) {
                        // The difference is taken through a HashSet, so it relies on Description
                        // equality and hashing, and the order of the resulting list is not
                        // defined.
                        Set<Description> allServicesSet = new HashSet<Description>(knownServices.getServices().size() * 2);
                        allServicesSet.addAll(knownServices.getServices());
                        allServicesSet.removeAll(accessibleServices.getServices());
                        List<Description> inaccessibleServices = new ArrayList<Description>(allServicesSet.size());
                        inaccessibleServices.addAll(allServicesSet);
                        info.setInaccessibleServices(inaccessibleServices);
                        break;
                    }
                }
            }
        }
        return allDeviceInfo;
    }

    /**
     * Walks device uuid, then publisher description, then property name. It adds one WPENInfo per
     * device, one PublisherProperties per publisher and one PropertySubscribers per property
     * subscription.
     */
    public List<WPENInfo> getWPENInfo(boolean includeInvalidSubscribers) throws TException {
        Map<String, Map<Description, Map<String, PropertySubscriptions>>> devicePublisherStore = PubSubTracker.getSingletonInstance().getDevicePublisherStore();
        Map<String, Device> devicesStore = PubSubTracker.getSingletonInstance().getDevicesStore();
        SubsExpirationTracker tracker = PubSubTracker.getSingletonInstance().getExpirationTracker();
        // The time is taken once, so every property's live and expired split is judged against the
        // same instant.
        long updatedTimeInMillis = System.currentTimeMillis();
        List<WPENInfo> allWpenInfo = new ArrayList<WPENInfo>();
        for (String deviceUUID : devicePublisherStore.keySet()) {
            WPENInfo info = new WPENInfo();
            allWpenInfo.add(info);
            info.publisherDevice = devicesStore.get(deviceUUID);
            // A uuid in the publisher store but missing from the devices store still gets an
            // entry. Its placeholder device has the uuid with a marker suffix.
            if (info.publisherDevice == null) {
                Log.error(TAG, "Registered device is not present in the devices store in WPEN :" + deviceUUID);
                info.publisherDevice = new Device();
                info.publisherDevice.setUuid(deviceUUID + " (Bad Device)");
            }
            Map<Description, Map<String, PropertySubscriptions>> publisherProps = devicePublisherStore.get(deviceUUID);
            // A null or empty publisher map leaves publisherProps unset rather than setting an
            // empty list. The same holds below for property subscribers.
            if (!(publisherProps == null || publisherProps.isEmpty())) {
                info.setPublisherProps(new ArrayList<PublisherProperties>(publisherProps.entrySet().size()));
                for (Description publisher : publisherProps.keySet()) {
                    PublisherProperties pubProps = new PublisherProperties();
                    info.getPublisherProps().add(pubProps);
                    pubProps.setPublisher(publisher);
                    Map<String, PropertySubscriptions> propSubscriptions = publisherProps.get(publisher);
                    if (!(propSubscriptions == null || propSubscriptions.isEmpty())) {
                        pubProps.setPropertySubcribers(new ArrayList<PropertySubscribers>(propSubscriptions.entrySet().size()));
                        for (PropertySubscriptions propSubscription : propSubscriptions.values()) {
                            PropertySubscribers propSubscribers = new PropertySubscribers();
                            propSubscribers.setProperty(propSubscription.getProperty());
                            propSubscribers.setValidSubscribers(propSubscription.getLiveSubscribers(tracker, updatedTimeInMillis, 0L));
                            // Expired subscribers are filled only on request. Otherwise the field
                            // stays unset.
                            if (includeInvalidSubscribers) {
                                propSubscribers.setInvalidSubscribers(propSubscription.getExpiredSubscribers(tracker, updatedTimeInMillis, 0L));
                            }
                            pubProps.getPropertySubcribers().add(propSubscribers);
                        }
                    }
                }
            }
        }
        return allWpenInfo;
    }

    /**
     * The service object is its own handler for the Thrift interface.
     */
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getStateProviderServiceDescription();
    }

    /**
     * Each call makes a new processor that sends incoming StateProvider requests to the methods of
     * this instance.
     */
    public TProcessor createProcessor() {
        return new StateProvider.Processor<StateProvider.Iface>(this);
    }
}
