// DIAL client: the bridge service (amzn.dial.client) through which apps on this device query,
// launch and stop the applications of a DIAL device that an explorer found.
namespace java com.amazon.whisperlink.service.dial

enum ApplicationStatus {
    RUNNING = 0,
    STARTING = 1,
    STOPPED = 2,
    NOT_INSTALLED = 3,
    UNKNOWN_APP = 4,
    ERROR = 5
}

// An application's state as the DIAL device reported it; ERROR when it could not be read.
struct DialApplicationInfo {
    1: ApplicationStatus status = ApplicationStatus.ERROR,
    2: bool allowStop,
    3: optional map<string, string> additionalData,
    4: optional string dialVersion
}

enum DialError {
    INTERNAL = 0,
    BAD_RESPONSE = 1
}

exception DialException {
    1: DialError error,
    2: string message
}

// Each call is for the target device that the connection names.
service DialClientService {
    ApplicationStatus getApplicationStatus(1: string applicationName),
    DialApplicationInfo getApplicationInfo(1: string applicationName) throws (1: DialException e),
    bool launchApplication(1: string applicationName, 2: string appUserData),
    bool installApplication(1: string applicationName),
    bool stopApplication(1: string applicationName)
}
