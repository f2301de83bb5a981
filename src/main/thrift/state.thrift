// Diagnostics of the core: what each device offers, and the WPEN publishers and subscribers.
include "whisperlink.thrift"
include "event.thrift"

namespace java com.amazon.whisperlink.service.state

struct DeviceServiceAccessibilityInfo {
    1: whisperlink.Device device,
    2: i32 accessLevel,
    3: list<whisperlink.Description> accessibleServices,
    4: optional list<whisperlink.Description> inaccessibleServices
}

struct PropertySubscribers {
    1: event.Property property,
    2: list<whisperlink.DeviceCallback> validSubscribers,
    3: optional list<whisperlink.DeviceCallback> invalidSubscribers
}

struct PublisherProperties {
    1: whisperlink.Description publisher,
    2: optional list<PropertySubscribers> propertySubcribers
}

struct WPENInfo {
    1: whisperlink.Device publisherDevice,
    2: optional list<PublisherProperties> publisherProps
}

service StateProvider {
    list<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(1: bool includeInaccessibleServices),
    list<WPENInfo> getWPENInfo(1: bool includeInvalidSubscribers)
}
