/*
 * Exposes the property subscription manager as a Thrift system service and delegates every
 * subscription call to the shared PubSubTracker singleton without keeping any state of its own.
 * The description comes from PropertySubscriberUtil, and createProcessor wraps this same object so
 * that incoming Thrift requests reach the Iface methods below. Subscribe and cancel pass the local
 * device, fetched with the argument false, along with the request. Renew passes only the
 * subscription id.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.PropertySubscriptionManager;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.services.event.PropertySubscriberUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class PropertySubscriptionService extends DefaultSystemService implements
        PropertySubscriptionManager.Iface {
    private static final String TAG = "WPEN.PropertySubscriptionService";

    @Override
    public Description getSystemServiceDescription() {
        return PropertySubscriberUtil.getPropertySubscriptionManagerDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // The processor dispatches each decoded request to this instance's subscribeListener,
        // renewSubscription or cancelSubscription.
        return new PropertySubscriptionManager.Processor<PropertySubscriptionManager.Iface>(this);
    }

    @Override
    public SubscriptionReply subscribeListener(Description publisher, DeviceCallback subscriber,
            List<PropertySubscriptionInfo> propertiesInfo) throws TException {
        Log.debug(TAG, "subscribeListener : device call back=" + WhisperLinkUtil.printDeviceCallback(subscriber) + ", publisher=" + publisher);
        // The reply, including any subscription id or result code, is whatever the tracker builds;
        // this method adds nothing to it.
        return PubSubTracker.getSingletonInstance().addSubscriber(WhisperLinkUtil.getLocalDevice(false), publisher, subscriber, propertiesInfo);
    }

    @Override
    public SubscriptionReply renewSubscription(String subscriptionId) throws TException {
        Log.info(TAG, "renewSubscription : id=" + subscriptionId);
        return PubSubTracker.getSingletonInstance().renewSubscription(subscriptionId);
    }

    @Override
    public ResultCode cancelSubscription(String subscriptionId) throws TException {
        Log.info(TAG, "cancelSubscription=" + subscriptionId);
        PubSubTracker.getSingletonInstance().cancelSubscription(WhisperLinkUtil.getLocalDevice(false), subscriptionId);
        // The result is fixed at SUCCESSFUL whenever the tracker call returns normally; a thrown
        // exception propagates instead of producing a result code.
        return ResultCode.SUCCESSFUL;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
