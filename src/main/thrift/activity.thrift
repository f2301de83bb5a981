// Activities: what the services of a device are doing (for example a media session), kept by
// the activity registrar and offered to other devices by the activity provider.
include "whisperlink.thrift"
include "event.thrift"

namespace java com.amazon.whisperlink.service.activity

// A PRIVATE activity is seen only by the device that made it private.
enum ActivityAccessLevel {
    PUBLIC = 0,
    PRIVATE = 1
}

enum AccessLevelChangeCode {
    SUCCESS = 0,
    FAILURE_ACTIVITY_NOT_PRESENT = 1,
    FAILURE_NO_PERMISSION_TO_MODIFY = 2
}

enum SubscriptionCode {
    SUCCESS = 0,
    FAILURE_NO_DEVICES_AVAILABLE = 1,
    FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS = 2,
    FAILURE_NO_CURRENT_SUBSCRIPTIONS = 3
}

// An activity of a service; its WPEN publisher id is the service id for an activity without an
// activity id.
struct BasicActivityKey {
    1: string serviceId,
    2: optional string activityId
}

// properties: the WPEN properties that the activity's publisher registered.
struct WPActivity {
    1: BasicActivityKey key,
    2: string type,
    3: ActivityAccessLevel accessLevel,
    4: optional list<event.Property> properties,
    5: optional list<whisperlink.Device> devicesInvolved
}

// expirationTimeInMillis: milliseconds for which the subscription lasts unless renewed.
struct ActivityProviderSubscription {
    1: whisperlink.Device publisher,
    2: string subscriptionId,
    3: i64 expirationTimeInMillis
}

struct ActivityRegistrarSubscription {
    1: SubscriptionCode code,
    2: i64 expirationTimeInMillis
}

service ActivityProvider {
    void getCurrentActivities(1: whisperlink.DeviceCallback callback),
    ActivityProviderSubscription subscribeToChanges(1: whisperlink.DeviceCallback subscriber),
    ActivityProviderSubscription renewSubscription(1: string subscriptionId),
    void cancelSubscription(1: string subscriptionId),
    AccessLevelChangeCode changeActivityAccessLevel(1: whisperlink.Device requester, 2: BasicActivityKey key, 3: ActivityAccessLevel accessLevel)
}

// The activities of a device (sourceDevice), as the callback's device may see them.
service ActivityProviderCallback {
    void activitiesFound(1: whisperlink.Device sourceDevice, 2: list<WPActivity> activities),
    void activityAdded(1: whisperlink.Device sourceDevice, 2: WPActivity activity),
    void activityRemoved(1: whisperlink.Device sourceDevice, 2: BasicActivityKey key),
    void activityAccessLevelChanged(1: whisperlink.Device sourceDevice, 2: WPActivity activity, 3: whisperlink.Device accessLevelModifier),
    void activityDevicesModified(1: whisperlink.Device sourceDevice, 2: BasicActivityKey key, 3: list<whisperlink.Device> devices)
}

service ActivityRegistrar {
    void registerActivity(1: whisperlink.Device sourceDevice, 2: WPActivity activity),
    void deregisterActivity(1: whisperlink.Device sourceDevice, 2: BasicActivityKey key),
    list<whisperlink.Device> searchActivities(1: whisperlink.DeviceCallback callback),
    ActivityRegistrarSubscription subscribeToChanges(1: whisperlink.DeviceCallback callback),
    ActivityRegistrarSubscription renewSubscriptions(1: whisperlink.DeviceCallback callback),
    void cancelSubscriptions(1: whisperlink.DeviceCallback callback),
    AccessLevelChangeCode changeActivityAccessLevel(1: whisperlink.Device origin, 2: whisperlink.Device sourceDevice, 3: BasicActivityKey key, 4: ActivityAccessLevel accessLevel),
    void activityDevicesModified(1: whisperlink.Device sourceDevice, 2: BasicActivityKey activityKey, 3: list<whisperlink.Device> devices)
}
