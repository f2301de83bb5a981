// A saved Wi-Fi network as it is shared with a device being set up.
namespace java com.amazon.whisperlink.service.wifi

struct WifiCredential {
    1: string ssid,
    // WPA_PSK, WEP or NONE
    2: string keyManagement,
    // The pre-shared key or the WEP key, as Android's Wi-Fi settings hold it; empty for NONE.
    3: string key
}
