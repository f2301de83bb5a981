/*
 * Drives the property broker and subscription manager of a started local core over real client
 * connections, then reads the tracker singleton those services fill. A publisher registers a
 * volume property through the broker, and a callback subscribes to it through the subscription
 * manager. A change published through the broker then makes the tracker name that callback with
 * the changed value. Asking again at exactly the expiry the reply reported names nobody, so the
 * subscription lasts no longer than that reply says. Both connections are closed at the end.
 */
package com.amazon.whisperlink.core.eventnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.PropertySubscriptionManager;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.services.event.PropertySubscriberUtil;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PropertySubscriptionServiceTest {

    @Test
    public void namesTheSubscriberOfAChangedPropertyUntilTheSubscriptionExpires() throws Exception {
        // The core is started first so that the local device and the broker and subscription
        // services it serves exist before the two connections below are opened.
        CoreTestSupport.startCore();
        Device core = WhisperLinkUtil.getLocalDevice(false);
        Connection<PropertyBroker.Iface, PropertyBroker.Client> brokerConn = new Connection<PropertyBroker.Iface, PropertyBroker.Client>(
                core, WPENPublisherUtil.getPropertyBrokerServiceDescription(), new PropertyBroker.Client.Factory());
        PropertyBroker.Iface broker = brokerConn.connect();
        Connection<PropertySubscriptionManager.Iface, PropertySubscriptionManager.Client> subsConn =
                new Connection<PropertySubscriptionManager.Iface, PropertySubscriptionManager.Client>(core,
                        PropertySubscriberUtil.getPropertySubscriptionManagerDescription(),
                        new PropertySubscriptionManager.Client.Factory());
        PropertySubscriptionManager.Iface subscriptions = subsConn.connect();
        Description player = new Description().setSid("com.example.player");
        DeviceCallback phone = new DeviceCallback(new Device().setUuid("phone"),
                new Description().setSid("wlink_cb_1_com.example.remote"));

        // The publisher registers its property before anyone subscribes; a subscription to an
        // unregistered publisher is refused with PUBLISHER_NOT_REGISTERED, as PubSubTrackerTest
        // shows.
        assertEquals(ResultCode.SUCCESSFUL,
                broker.registerProperties(player, Collections.singletonList(new Property("volume", "3")), core));
        SubscriptionReply reply = subscriptions.subscribeListener(player, phone,
                Collections.singletonList(new PropertySubscriptionInfo("volume")));
        assertEquals(ResultCode.SUCCESSFUL, reply.getResultCode());
        List<Property> changed = Collections.singletonList(new Property("volume", "4"));
        assertEquals(ResultCode.SUCCESSFUL, broker.publisherPropertiesChanged(player, changed, core));

        PubSubTracker tracker = PubSubTracker.getSingletonInstance();
        // One timestamp serves both queries, so the second lands exactly expirationTimeInMillis
        // after the first, and at that instant the subscription no longer counts.
        long now = System.currentTimeMillis();
        // The result is keyed by subscriber callback; the phone's entry carries only the changed
        // property, with its new value "4".
        assertEquals(Collections.singletonList(changed.get(0)),
                tracker.getNotifiableSubscribers(core, player, changed, now).get(phone).getProperties());
        // Nobody to notify comes back as null, not as an empty map.
        assertNull(tracker.getNotifiableSubscribers(core, player, changed, now + reply.getExpirationTimeInMillis()));
        brokerConn.close();
        subsConn.close();
    }
}
