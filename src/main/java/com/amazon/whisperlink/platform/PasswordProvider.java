package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.transport.WPSSLTransportParameters;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Supplies the key material of the secure channels.
 */
public interface PasswordProvider {

    WPSSLTransportParameters getSSLParams();

    KeyManager[] getKeyManagers();

    TrustManager[] getTrustManagers();
}
