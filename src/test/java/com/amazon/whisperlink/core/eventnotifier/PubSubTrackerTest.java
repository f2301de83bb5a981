/*
 * Exercises a PubSubTracker directly, with no running core, from subscription through notification
 * to expiry and deregistration. Each test starts with one publisher on one device that has
 * registered volume and mute. The subscribe helper adds one subscriber for one key with an
 * optional policy. The change helper reports a change and then asks whom to notify at a given
 * time. Between changes, updatePropertyMetadata records what a subscriber was last sent, and the
 * value and rate policies compare against that; the answer is null when nobody qualifies.
 */
package com.amazon.whisperlink.core.eventnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.NotificationPolicy;
import com.amazon.whisperlink.service.event.NotificationPolicyType;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PubSubTrackerTest {
    /**
     * JUnit creates a new test instance for each test, so every test starts from a tracker holding
     * only the constructor's registration.
     */
    private final PubSubTracker tracker = new PubSubTracker();
    private final Device tv = new Device().setUuid("tv");
    private final Description player = new Description().setSid("com.example.player");
    private final DeviceCallback phone = callback("phone");

    public PubSubTrackerTest() {
        // Both properties are registered here so any test can subscribe to volume or mute; any
        // other key, such as brightness, stays unregistered.
        tracker.registerProperties(tv, player, Arrays.asList(new Property("volume", "0"), new Property("mute", "no")));
    }

    private static DeviceCallback callback(String device) {
        return new DeviceCallback(new Device().setUuid(device), new Description().setSid("wlink_cb_1_com.example.app"));
    }

    /**
     * A null policy leaves the info's default notification policy untouched.
     */
    private SubscriptionReply subscribe(DeviceCallback subscriber, String key, NotificationPolicy policy) {
        PropertySubscriptionInfo info = new PropertySubscriptionInfo(key);
        if (policy != null) {
            info.setNotificationPolicy(policy);
        }
        return tracker.addSubscriber(tv, player, subscriber, Collections.singletonList(info));
    }

    /**
     * The subscribers named for the change, after the publisher reported it.
     */
    private Map<DeviceCallback, PropertiesList> change(String key, String value, long time) {
        List<Property> changed = Collections.singletonList(new Property(key, value));
        tracker.publisherPropertiesChanged(tv, player, changed);
        // The change is reported to the tracker before the query, which then weighs it against
        // each subscription's policy at the given time.
        return tracker.getNotifiableSubscribers(tv, player, changed, time);
    }

    @Test
    public void refusesSubscriptionsItCannotServe() {
        assertEquals(ResultCode.PUBLISHER_NOT_REGISTERED, tracker.addSubscriber(tv, new Description().setSid("com.example.other"),
                phone, Collections.singletonList(new PropertySubscriptionInfo("volume"))).getResultCode());
        assertEquals(ResultCode.PROPERTY_NOT_REGISTERED, subscribe(phone, "brightness", null).getResultCode());
        // A value-based policy with the value "loud" is refused outright, while "5" is accepted in
        // the next test.
        assertEquals(ResultCode.INVALID_PARAMETERS, subscribe(phone, "volume",
                new NotificationPolicy(NotificationPolicyType.VALUE_BASED).setPolicyValue("loud")).getResultCode());
    }

    @Test
    public void namesNoSubscriberOnceItsSubscriptionIsCancelledOrExpired() throws Exception {
        long now = System.currentTimeMillis();
        String cancelled = subscribe(phone, "volume", null).getSubscriptionId();
        tracker.cancelSubscription(tv, cancelled);
        assertNull(change("volume", "1", now));

        SubscriptionReply reply = subscribe(callback("tablet"), "volume", null);
        long end = System.currentTimeMillis() + reply.getExpirationTimeInMillis();
        // end is the tablet's expiry, and the phone's subscription was already cancelled, so
        // nobody is named; renewing the expired subscription reports SUBSCRIPTION_NOT_FOUND.
        assertNull(change("volume", "2", end));
        assertEquals(ResultCode.SUBSCRIPTION_NOT_FOUND, tracker.renewSubscription(reply.getSubscriptionId()).getResultCode());

        // A renewed subscription outlives the time it was first given.
        SubscriptionReply renewed = subscribe(phone, "volume", null);
        end = System.currentTimeMillis() + renewed.getExpirationTimeInMillis();
        // The pause makes the renewal start later than the original reply, so the new expiry falls
        // after end and the phone is still named at end.
        Thread.sleep(20);
        assertEquals(ResultCode.SUCCESSFUL, tracker.renewSubscription(renewed.getSubscriptionId()).getResultCode());
        assertEquals(Collections.singleton(phone), change("volume", "3", end).keySet());
    }

    @Test
    public void holdsBackChangesTooSmallOrTooSoonForThePolicy() {
        long now = System.currentTimeMillis();
        subscribe(phone, "volume", new NotificationPolicy(NotificationPolicyType.VALUE_BASED).setPolicyValue("5"));
        DeviceCallback tablet = callback("tablet");
        subscribe(tablet, "mute", new NotificationPolicy(NotificationPolicyType.RATE_BASED).setPolicyValue("1000"));

        // With no metadata recorded yet, the change to 10 reaches the phone.
        assertEquals(1, change("volume", "10", now).size());
        // Recording 10 as sent makes it the baseline: 12 differs by 2, under the policy value 5,
        // and is held back, while 15 differs by exactly 5 and goes out.
        tracker.updatePropertyMetadata(player, tv, Collections.singletonMap("volume", Collections.singletonList(phone)), now);
        assertNull(change("volume", "12", now));
        assertEquals(1, change("volume", "15", now).size());

        assertEquals(1, change("mute", "yes", now).size());
        // Recording the mute notice at now opens the 1000 ms window: a change at now + 999 is held
        // back, and one at now + 1000 is sent.
        tracker.updatePropertyMetadata(player, tv, Collections.singletonMap("mute", Collections.singletonList(tablet)), now);
        assertNull(change("mute", "no", now + 999));
        assertEquals(1, change("mute", "yes", now + 1000).size());
    }

    @Test
    public void namesAnAllPropertiesSubscriberForEachPropertyAndForgetsThePublishersSubscribers() {
        // ALL_AVAILABLE_PROPERTIES covers every registered key, so a mute change names the phone
        // with just the mute property.
        String id = subscribe(phone, PubSubTracker.ALL_AVAILABLE_PROPERTIES, null).getSubscriptionId();
        assertEquals(Collections.singletonList(new Property("mute", "yes")),
                change("mute", "yes", System.currentTimeMillis()).get(phone).getProperties());

        // Deregistering returns the subscribers it drops, here just the phone; after that the
        // subscription is gone and the publisher must register again before anyone can subscribe.
        assertEquals(Collections.singletonList(phone), tracker.deregisterAllProperties(tv, player, System.currentTimeMillis()));
        assertEquals(ResultCode.SUBSCRIPTION_NOT_FOUND, tracker.renewSubscription(id).getResultCode());
        assertEquals(ResultCode.PUBLISHER_NOT_REGISTERED, subscribe(phone, "volume", null).getResultCode());
    }
}
