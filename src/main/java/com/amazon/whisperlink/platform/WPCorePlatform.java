package com.amazon.whisperlink.platform;

/**
 * The platform of the core: the providers that the core's system services use.
 */
public interface WPCorePlatform extends WPPlatform {

    HashServicesProvider getHashServicesProvider();

    boolean verifyAmazonApp(String packageName);

    AuthDataStorageProvider getAuthDataStorageProvider();

    AccountInfoProvider getAccountInfoProvider();
}
