package com.amazon.whisperlink.transport;

/**
 * The settings of a secure channel: key store, trust store and the cipher suites to enable.
 */
public class WPSSLTransportParameters {
    private String keyStorePassword;
    private String trustStorePassword;
    private String trustManagerAlgorithm;
    private String trustStoreType;
    private String[] cipherSuites;

    public void setKeyStore(String password) {
        this.keyStorePassword = password;
    }

    public void setTrustStore(String password, String algorithm, String storeType) {
        this.trustStorePassword = password;
        this.trustManagerAlgorithm = algorithm;
        this.trustStoreType = storeType;
    }

    public void setCipherSuites(String[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    public String[] getCipherSuites() {
        return cipherSuites;
    }
}
