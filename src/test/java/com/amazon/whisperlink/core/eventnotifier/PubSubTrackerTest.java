package com.amazon.whisperlink.core.eventnotifier;

import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The rules of the WPEN store that the property broker and subscription service rest on; times
 * are handed in as the broker does, so expiry needs no waiting.
 */
public class PubSubTrackerTest {
    private final PubSubTracker tracker = new PubSubTracker();
    private final Device device = new Device();
    private final Description publisher = new Description();

    public PubSubTrackerTest() {
        device.setUuid("phone-uuid");
        publisher.setSid("com.example.player");
        tracker.registerProperties(device, publisher, Collections.singletonList(new Property("volume", "0")));
    }

    private DeviceCallback callback(String sid) {
        Description service = new Description();
        service.setSid(sid);
        return new DeviceCallback(device, service);
    }

    private SubscriptionReply subscribe(String sid, String key, NotificationPolicyType type, String value) {
        PropertySubscriptionInfo info = new PropertySubscriptionInfo(key);
        if (type != null) {
            info.setNotificationPolicy(new NotificationPolicy(type).setPolicyValue(value));
        }
        return tracker.addSubscriber(device, publisher, callback(sid), Collections.singletonList(info));
    }

    /**
     * The subscribers notified of a new volume at the time, as the broker finds and notifies them.
     */
    private List<String> change(String volume, long time) {
        List<Property> changed = Collections.singletonList(new Property("volume", volume));
        tracker.publisherPropertiesChanged(device, publisher, changed);
        Map<DeviceCallback, PropertiesList> subscribers = tracker.getNotifiableSubscribers(device, publisher,
                changed, time);
        TreeSet<String> notified = new TreeSet<String>();
        for (DeviceCallback subscriber : subscribers == null ? Collections.<DeviceCallback>emptySet()
                : subscribers.keySet()) {
            if (!tracker.getNotifiableProperties(publisher, device, subscriber,
                    subscribers.get(subscriber).getProperties()).isEmpty()) {
                notified.add(subscriber.getCallbackService().getSid());
                tracker.updatePropertyMetadata(publisher, device,
                        Collections.singletonMap("volume", Collections.singletonList(subscriber)), time);
            }
        }
        return new ArrayList<String>(notified);
    }

    @Test
    public void subscribersAreNotifiedPerTheirPolicies() {
        subscribe("value", "volume", NotificationPolicyType.VALUE_BASED, "5");
        subscribe("rate", "volume", NotificationPolicyType.RATE_BASED, "1000");
        subscribe("all", PubSubTracker.ALL_AVAILABLE_PROPERTIES, NotificationPolicyType.VALUE_BASED, "5");
        long now = System.currentTimeMillis();

        assertEquals(Arrays.asList("all", "rate", "value"), change("10", now));
        assertEquals(Arrays.asList("all"), change("12", now + 500));
        assertEquals(Arrays.asList("all", "rate", "value"), change("16", now + 1000));
    }

    @Test
    public void subscriptionsExpireUnlessRenewed() throws Exception {
        subscribe("lapsing", "volume", null, null);
        SubscriptionReply renewed = subscribe("renewed", "volume", null, null);
        long end = System.currentTimeMillis() + renewed.getExpirationTimeInMillis();
        Thread.sleep(20);

        assertEquals(ResultCode.SUCCESSFUL, tracker.renewSubscription(renewed.getSubscriptionId()).getResultCode());
        assertEquals(ResultCode.SUBSCRIPTION_NOT_FOUND, tracker.renewSubscription("unknown").getResultCode());
        assertEquals(Arrays.asList("renewed"), change("1", end));
        assertEquals(Collections.singletonList(callback("renewed")),
                tracker.deregisterAllProperties(device, publisher, end));
    }

    @Test
    public void subscriptionsNeedRegisteredPropertiesAndNumericPolicies() {
        Description unknown = new Description();
        unknown.setSid("com.example.unknown");
        assertEquals(ResultCode.PUBLISHER_NOT_REGISTERED, tracker.addSubscriber(device, unknown, callback("cb"),
                Collections.singletonList(new PropertySubscriptionInfo("volume"))).getResultCode());
        assertEquals(ResultCode.PROPERTY_NOT_REGISTERED,
                subscribe("cb", "brightness", null, null).getResultCode());
        assertEquals(ResultCode.INVALID_PARAMETERS,
                subscribe("cb", "volume", NotificationPolicyType.VALUE_BASED, "loud").getResultCode());
    }
}
