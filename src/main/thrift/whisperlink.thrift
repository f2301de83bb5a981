// The core's types and system services, read from the calls that the core makes on them.
namespace java com.amazon.whisperlink.service

// Bit values: a service's access levels, security and flags are bit fields of these.
enum AccessLevel {
    ALL = 0,
    HIDDEN = 1,
    LOCAL = 2,
    AMAZON = 4,
    APPLICATION = 8,
    FAMILY = 16,
    GUEST = 32,
    ACCOUNT = 64,
    PRIVATE = 128
}

enum Security {
    NO_ENCRYPTION = 0,
    EXTERNAL_ENCRYPTION = 1,
    INTERNAL_ENCRYPTION = 2,
    SERVICE_ENCRYPTION = 4,
    VERIFIED = 8
}

enum Flags {
    EMPTY_FLAGS = 0,
    REQUIRE_DEVICE = 1,
    REQUIRE_DEVICE_CONN_INFO = 2,
    CONNECTABLE_WHILE_SLEEPING = 4
}

enum DeviceType {
    UNKNOWN = 0,
    WHISPERCAST_DISPLAY = 1,
    DIAL_SERVER = 2
}

enum AuthResultCode {
    SUCCESS = 0,
    NOT_AUTHORIZED = 1,
    NO_AUTHORIZATION_RECORD = 2,
    INVALID_AUTHORIZATION_RECORD = 3,
    INVALID_NONCE = 4
}

struct Route {
    1: optional string ipv4,
    2: optional string hardwareAddr,
    3: optional string uri,
    4: optional i32 unsecurePort,
    5: optional i32 securePort
}

struct Dictionary {
    1: i16 version,
    2: map<string, string> entries
}

struct ExtendedInfo {
    1: optional string model,
    2: optional string OSMajor,
    3: optional string OSMinor,
    4: optional string manufacturer,
    5: optional string deviceClassMajor,
    6: optional string deviceClassMinor,
    7: optional Dictionary capabilities
}

struct Device {
    1: string friendlyName,
    2: string uuid,
    3: i32 deviceType,
    4: map<string, Route> routes,
    5: string accountHint,
    6: string familyHint,
    7: optional string cdsId,
    8: optional ExtendedInfo exInfo
}

struct Description {
    1: string sid,
    2: string friendlyName,
    3: i32 accessLevel,
    4: i32 security,
    5: i32 flags,
    6: i16 version,
    7: optional i16 minSupportedVersion
}

struct DeviceServices {
    1: Device device,
    2: list<Description> services
}

struct DeviceCallback {
    1: Device device,
    2: Description callbackService,
    3: optional string commChannelId
}

struct DescriptionFilter {
    1: string sid,
    2: Device device,
    3: optional bool unavailable
}

struct UserInfo {
}

struct AuthParameters {
    1: map<string, string> levels,
    2: i64 nonce,
    3: optional bool useManualApproval
}

struct ReturnAuthParameters {
    1: map<string, string> levels,
    2: i64 cnonce,
    3: string secret,
    4: string fingerprint
}

struct AuthToken {
    1: string hashedSecret,
    2: i64 nonce,
    3: optional string verifiedData
}

struct AuthResult {
    1: AuthResultCode code,
    2: i32 level
}

service Registrar {
    Description registerService(1: Description desc, 2: list<string> supportedInternalTransports),
    void deregisterService(1: Description d),
    void search(1: Description serviceDescription, 2: list<string> explorerIds),
    void searchAll(1: Description filter, 2: list<string> explorerIds, 3: bool filterByLocal),
    void cancelSearch(1: list<string> explorerIds),
    list<string> getAvailableExplorers(),
    void setDiscoverable(1: bool isDiscoverable, 2: i32 durationInSecond, 3: list<string> explorerIds),
    void addRegistrarListener(1: DeviceCallback cb),
    void removeRegistrarListener(1: DeviceCallback cb),
    list<Description> getLocalRegisteredServices(),
    list<Device> getKnownDevices(1: DescriptionFilter filter),
    list<DeviceServices> getAllServices(),
    list<Description> getServicesByDevice(1: Device device),
    list<Description> getFilteredServices(1: DescriptionFilter filter),
    void clearDiscoveredCache(),
    Description getServiceDescription(1: string sid),
    Device getDevice(1: string deviceIdentifier),
    void whisperlinkConsumerInit(1: string appId),
    DeviceCallback registerCallback(1: string appId, 2: string internalTransport, 3: i32 accessLevel, 4: i16 version),
    void deregisterCallback(1: DeviceCallback cb),
    void verifyConnectivity(1: list<Device> devices),
    void registerDataExporter(1: Description exporter, 2: list<string> exportedServices),
    void deregisterDataExporter(1: Description exporter)
}

service RegistrarCb {
    void serviceAdded(1: Device device, 2: Description serviceDescription, 3: string explorerId),
    void serviceRemoved(1: Device device, 2: Description serviceDescription, 3: string explorerId),
    void searchComplete(1: string explorerId),
    void discoveryComplete(1: string explorerId)
}

service DeviceManager {
    Device getFullDeviceInfo(),
    void registerUserListener(1: DeviceCallback userInterface, 2: bool receiveUserinfo),
    void deregisterUserListener(1: DeviceCallback userInterface),
    UserInfo getCurrentUserInfo(1: bool sendFullInfo),
    DeviceServices exchangeDeviceServices(1: DeviceServices deviceServices, 2: string explorerId),
    DeviceServices getDeviceServices(),
    DeviceServices getDeviceServicesBySid(1: string sid),
    void remoteServicesFound(1: Device device, 2: list<Description> sds, 3: string explorerId),
    void remoteServicesLost(1: Device device, 2: list<Description> sds, 3: string explorerId),
    DeviceCallback getDataExporterFor(1: string capability)
}

service AuthDaemonExternal {
    ReturnAuthParameters authDevice(1: AuthParameters params, 2: Device device)
}

service AuthDaemonInternal {
    AuthToken getToken(1: Description sd, 2: Device authenticator, 3: bool manualApproval),
    AuthResult checkToken(1: AuthToken authToken, 2: string fullyQualifiedServiceName, 3: string serviceName, 4: i32 version),
    bool revokeToken(1: string serviceName),
    map<string, i32> getCurrentAuths()
}
