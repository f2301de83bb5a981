// Wi-Fi credential sharing: this device shares its saved networks with a device being set up,
// once that device has proved itself by one of the methods; and the service that the device's
// own UI talks to, which supplies the PIN and a user-configured network.
include "whisperlink.thrift"
include "wifi.thrift"

namespace java com.amazon.whisperlink.prv.service.wifi

enum AuthMethod {
    AmznServer = 0,
    Manual = 1,
    Pin = 2
}

enum ChallengeError {
    NONE = 0,
    NOT_READY = 1,
    UNKNOWN = 2,
    WRONG_HOUSEHOLD = 3,
    MISMATCH = 4
}

enum WifiCredSharingEvent {
    STARTED = 0,
    STOPPED = 1,
    FINISHED = 2,
    FAILED = 3,
    ERROR = 4
}

struct ChallengeParams {
    1: string uuid,
    2: i64 nonce,
    3: string deviceType,
    4: string mac
}

struct Challenge {
    1: string dataFingerprint,
    2: string challenge,
    3: string accessLevel
}

struct ChallengeFromServer {
    1: i32 errorCode,
    2: Challenge challengeBlob
}

struct Credentials {
    1: i32 errorCode,
    2: list<wifi.WifiCredential> credentials,
    // The server's signature (AmznServer) or the encrypted credentials (Pin, Manual).
    3: string payload
}

struct EncryptedCredentials {
    1: i32 errorCode,
    2: string encryptedCredentials
}

exception WifiCredSharingMagicException {
    1: string message
}

service WifiCredSharingMagic {
    i32 startWifiCredshare(1: string transportId, 2: AuthMethod method) throws (1: WifiCredSharingMagicException e),
    void startChallenge(1: i32 sessionID, 2: ChallengeParams params) throws (1: WifiCredSharingMagicException e),
    ChallengeFromServer getChallenge(1: i32 sessionID) throws (1: WifiCredSharingMagicException e),
    Credentials getCredentials(1: i32 sessionID, 2: string resultFromChallenge) throws (1: WifiCredSharingMagicException e),
    EncryptedCredentials getEncryptedCredentials(1: i32 sessionID) throws (1: WifiCredSharingMagicException e),
    bool isUserInputDone(1: i32 sessionID) throws (1: WifiCredSharingMagicException e),
    bool stopWifiCredshare(1: i32 sessionID)
}

// The device's own UI: it registers a WifiCredSharingCallback, names the Wi-Fi network that the
// device returns to, and supplies a session's PIN and, for the Manual method, the network to share.
service WifiCredSharingServer {
    void addCallback(1: whisperlink.DeviceCallback callback),
    void updateCurrentWifi(),
    void setPin(1: string pin),
    void setUserConfiguredWifi(1: wifi.WifiCredential network)
}

service WifiCredSharingCallback {
    void sessionStarted(1: i32 sessionID, 2: whisperlink.Device clientDevice, 3: AuthMethod method),
    void onEvent(1: WifiCredSharingEvent event, 2: string message)
}
