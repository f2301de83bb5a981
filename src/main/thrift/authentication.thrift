// A trusted record of another device, kept by the auth data storage provider.
namespace java com.amazon.whisperlink.platform.authentication

struct DeviceAuthenticationRecord {
    1: string secret,
    2: i32 highestLevel,
    3: bool createdLocally
}
