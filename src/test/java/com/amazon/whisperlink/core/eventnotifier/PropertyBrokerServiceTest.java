/*
 * Exercises the property broker and subscription manager of a running core over its inet channel.
 * The test registers a publisher's plain and extended properties, subscribes a plain and an
 * extended callback server, publishes changes, and follows what each subscriber records. The
 * core's state provider is queried to see which subscribers are valid for a property. Cancelling,
 * subscribing again to all properties and deregistering the publisher are then checked against the
 * plain subscriber's exact event list.
 */
package com.amazon.whisperlink.core.eventnotifier;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.ExtendedPropertyChangeCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;
import com.amazon.whisperlink.service.event.PropertyChangeCallback;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.PropertySubscriptionManager;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.state.PropertySubscribers;
import com.amazon.whisperlink.service.state.StateProvider;
import com.amazon.whisperlink.service.state.WPENInfo;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.event.PropertySubscriberUtil;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A publisher and subscribers, each a client of the core's inet channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyBrokerServiceTest {

    /**
     * A callback server for plain property changes that records each change as "key=value" and
     * each deregistration as "deregistered <sid>", in arrival order.
     */
    public static class Subscriber extends DefaultCallback implements PropertyChangeCallback.Iface,
            PropertyChangeBaseCallback.PropertyChangeCallbackIface {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void onPropertyChanged(Device source, Description publisher, Property property) {
            events.add(property.key + "=" + property.value);
        }

        /**
         * A batch is split into single events, so the recorded order follows the list.
         */
        public void onPropertiesChanged(Device source, Description publisher, List<Property> properties) {
            for (Property property : properties) {
                onPropertyChanged(source, publisher, property);
            }
        }

        public void publisherDeregistered(Device source, Description publisher) {
            events.add("deregistered " + publisher.getSid());
        }

        /**
         * The processor serves this object, so the core's callbacks land in the methods above.
         */
        public TProcessor createProcessor() {
            return new PropertyChangeCallback.Processor<Subscriber>(this);
        }

        public Object getProcessorImpl() {
            return this;
        }
    }

    /**
     * Records only single extended updates; batched updates are ignored.
     */
    public static class ExtendedSubscriber extends DefaultCallback implements ExtendedPropertyChangeCallback.Iface {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void extendedPropertyUpdated(Device source, Description publisher, Property property,
                DeviceCallback dataSource) {
            events.add(property.key + "=" + property.value);
        }

        public void extendedPropertiesUpdated(Device source, Description publisher, List<Property> properties,
                DeviceCallback dataSource) {
        }

        public TProcessor createProcessor() {
            return new ExtendedPropertyChangeCallback.Processor<ExtendedSubscriber>(this);
        }

        public Object getProcessorImpl() {
            return this;
        }
    }

    /**
     * Connects to the service through the core's inet channel and casts the client to whatever
     * type the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    private static <I> I connect(Description service, org.apache.thrift.TServiceClientFactory<?> factory)
            throws Exception {
        return (I) new Connection(CoreTestSupport.coreViaInet(), service, factory).connect();
    }

    /**
     * A one-element subscription list naming the key.
     */
    private static List<PropertySubscriptionInfo> keys(String key) {
        return Collections.singletonList(new PropertySubscriptionInfo(key));
    }

    /**
     * Asks the local state provider for publisher info and returns the sids of the valid
     * subscribers to "volume", read from the first publisher entry of each info, or null if no
     * volume entry is found. An entry with no valid subscribers gives an empty list, which the
     * check after cancelling relies on.
     */
    private static List<String> validSubscribersOfVolume() throws Exception {
        StateProvider.Iface state = new Connection<StateProvider.Iface, StateProvider.Client>(
                WhisperLinkUtil.getLocalDevice(false), WhisperLinkUtil.getStateProviderServiceDescription(),
                new StateProvider.Client.Factory()).connect();
        for (WPENInfo info : state.getWPENInfo(true)) {
            for (PropertySubscribers subscribers : info.getPublisherProps().get(0).getPropertySubcribers()) {
                if ("volume".equals(subscribers.getProperty().key)) {
                    List<String> sids = new ArrayList<String>();
                    for (DeviceCallback subscriber : subscribers.getValidSubscribers()) {
                        sids.add(subscriber.getCallbackService().getSid());
                    }
                    return sids;
                }
            }
        }
        return null;
    }

    @Test
    public void aBaseCallbackKeepsItsObjectIdAsItsPrefix() {
        // The object id given to the constructor comes back unchanged as the prefix.
        assertEquals("com.example.player", new PropertyChangeBaseCallback("com.example.player", new Subscriber())
                .getCallbackPrefix());
    }

    @Test
    public void changesReachSubscribersUntilTheyCancel() throws Exception {
        CoreTestSupport.startCore();
        final Subscriber plain = new Subscriber();
        // Each subscriber runs its own callback server, which getRegisteredCallback later names in
        // subscriptions.
        WhisperLinkUtil.createDefaultServer(plain).start();
        final ExtendedSubscriber extended = new ExtendedSubscriber();
        WhisperLinkUtil.createDefaultServer(extended).start();
        PropertyBroker.Iface broker = connect(WPENPublisherUtil.getPropertyBrokerServiceDescription(),
                new PropertyBroker.Client.Factory());
        PropertySubscriptionManager.Iface subscriptions = connect(
                PropertySubscriberUtil.getPropertySubscriptionManagerDescription(),
                new PropertySubscriptionManager.Client.Factory());
        Device me = WhisperLinkUtil.getLocalDevice(false);
        Description publisher = new Description();
        publisher.setSid("com.example.player");

        // volume is a plain property and cover an extended one of the same publisher.
        assertEquals(ResultCode.SUCCESSFUL, broker.registerProperties(publisher,
                Collections.singletonList(new Property("volume", "1")), me));
        assertEquals(ResultCode.SUCCESSFUL, broker.registerExtendedProperties(publisher,
                Collections.singletonList(new Property("cover", "a.png")), me));
        // The reply is kept for its subscription id, which the cancel below needs.
        SubscriptionReply reply = subscriptions.subscribeListener(publisher, plain.getRegisteredCallback(),
                keys("volume"));
        assertEquals(ResultCode.SUCCESSFUL, reply.getResultCode());
        assertEquals(ResultCode.SUCCESSFUL, subscriptions.subscribeListener(publisher,
                extended.getRegisteredCallback(), keys("cover")).getResultCode());
        // Only the plain subscriber is valid for volume; the extended one subscribed to cover.
        assertEquals(Collections.singletonList(plain.getRegisteredCallback().getCallbackService().getSid()),
                validSubscribersOfVolume());

        // One change carrying both keys: volume must reach the plain subscriber and cover the
        // extended one.
        broker.publisherPropertiesChanged(publisher,
                Arrays.asList(new Property("volume", "2"), new Property("cover", "b.png")), me);
        CoreTestSupport.await(() -> plain.events.contains("volume=2") && extended.events.contains("cover=b.png"));

        // Cancelled: the next change is not sent; subscribed again to all properties, it is.
        subscriptions.cancelSubscription(reply.getSubscriptionId());
        assertEquals(Collections.emptyList(), validSubscribersOfVolume());
        // Sent while no subscription covers volume; the exact list at the end proves volume=3
        // never arrived.
        broker.publisherPropertiesChanged(publisher, Collections.singletonList(new Property("volume", "3")), me);
        // Subscribing with ALL_AVAILABLE_PROPERTIES instead of a key makes volume=4 reach the
        // plain subscriber again.
        subscriptions.subscribeListener(publisher, plain.getRegisteredCallback(),
                keys(PubSubTracker.ALL_AVAILABLE_PROPERTIES));
        broker.publisherPropertiesChanged(publisher, Collections.singletonList(new Property("volume", "4")), me);
        CoreTestSupport.await(() -> plain.events.contains("volume=4"));

        broker.deregisterAllProperties(publisher, me);
        // Deregistering the publisher's properties notifies the subscriber through
        // publisherDeregistered.
        CoreTestSupport.await(() -> plain.events.contains("deregistered com.example.player"));
        // Order and count are both checked: no volume=3 and no cover event in the plain list.
        assertEquals(Arrays.asList("volume=2", "volume=4", "deregistered com.example.player"), plain.events);
    }
}
