// WhisperLink event notification (WPEN): publishers register properties with the property
// broker, subscribers subscribe to them and are called back when they change.
include "whisperlink.thrift"

namespace java com.amazon.whisperlink.service.event

// A published property; a publisher's properties are told apart by key.
struct Property {
    1: string key,
    2: string value
}

enum ResultCode {
    SUCCESSFUL = 0,
    INVALID_PARAMETERS = 1,
    PUBLISHER_NOT_REGISTERED = 2,
    PROPERTY_NOT_REGISTERED = 3,
    SUBSCRIPTION_NOT_FOUND = 4
}

// IMMEDIATE: every change; RATE_BASED: at most one change per policyValue milliseconds;
// VALUE_BASED: a numeric value that moved by at least policyValue since the last one sent.
enum NotificationPolicyType {
    IMMEDIATE = 0,
    RATE_BASED = 1,
    VALUE_BASED = 2
}

struct NotificationPolicy {
    1: NotificationPolicyType policyType,
    2: optional string policyValue
}

// A property to subscribe to; the key com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES stands for
// all the publisher's properties, each change of which is sent.
struct PropertySubscriptionInfo {
    1: string propertyKey,
    2: optional NotificationPolicy notificationPolicy
}

// On success: the subscription's id and the milliseconds for which it lasts unless renewed.
struct SubscriptionReply {
    1: ResultCode resultCode,
    2: optional string subscriptionId,
    3: optional i64 expirationTimeInMillis
}

service PropertyBroker {
    ResultCode registerProperties(1: whisperlink.Description publisher, 2: list<Property> propertyList, 3: whisperlink.Device sourceDevice),
    ResultCode registerExtendedProperties(1: whisperlink.Description publisher, 2: list<Property> extendedPropertyList, 3: whisperlink.Device sourceDevice),
    ResultCode deregisterAllProperties(1: whisperlink.Description publisher, 2: whisperlink.Device sourceDevice),
    ResultCode publisherPropertiesChanged(1: whisperlink.Description publisher, 2: list<Property> changedPropertyList, 3: whisperlink.Device sourceDevice)
}

service PropertyChangeCallback {
    void onPropertyChanged(1: whisperlink.Device sourceDevice, 2: whisperlink.Description publisher, 3: Property property),
    void onPropertiesChanged(1: whisperlink.Device sourceDevice, 2: whisperlink.Description publisher, 3: list<Property> properties),
    void publisherDeregistered(1: whisperlink.Device sourceDevice, 2: whisperlink.Description publisher)
}

// Extended properties name data that the subscriber reads from the data source.
service ExtendedPropertyChangeCallback {
    void extendedPropertyUpdated(1: whisperlink.Device sourceDevice, 2: whisperlink.Description publisher, 3: Property property, 4: whisperlink.DeviceCallback dataSource),
    void extendedPropertiesUpdated(1: whisperlink.Device sourceDevice, 2: whisperlink.Description publisher, 3: list<Property> properties, 4: whisperlink.DeviceCallback dataSource)
}

service PropertySubscriptionManager {
    SubscriptionReply subscribeListener(1: whisperlink.Description publisher, 2: whisperlink.DeviceCallback subscriber, 3: list<PropertySubscriptionInfo> propertiesInfo),
    SubscriptionReply renewSubscription(1: string subscriptionId),
    ResultCode cancelSubscription(1: string subscriptionId)
}
