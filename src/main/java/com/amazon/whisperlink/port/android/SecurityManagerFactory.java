/*
 * Holds one process-wide set of key and trust managers for the secure channels. init loads a
 * PKCS12 key store from the app's files directory. When the file or its key entry is missing, init
 * generates an RSA key pair with a self-signed certificate and writes the store back. A
 * KeyManagerFactory then wraps the store. The getters return null until init succeeds; a failed
 * init is logged and leaves them null, so a later init tries again. init and both getters lock the
 * single instance.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The key material of this device's secure channels: an RSA key with a self-signed certificate,
 * made on the device the first time and kept in the app's files. Devices prove who they are to
 * each other with account proofs bound to these keys, so every peer certificate is taken.
 */
public class SecurityManagerFactory {
    private static final String TAG = "SecurityManagerFactory";
    private static final String KEY_STORE_FILE = "whisperlink_keystore.p12";
    private static final String KEY_STORE_TYPE = "PKCS12";
    private static final String KEY_ALIAS = "whisperlink";
    /**
     * One password protects both the store file and the key entry; load, store and
     * KeyManagerFactory.init all need it.
     */
    private static final char[] KEY_STORE_PASSWORD = "whisperlink".toCharArray();
    private static final int KEY_SIZE = 2048;
    /**
     * Twenty years counted as 20 × 365 = 7300 days, without leap days.
     */
    private static final long CERTIFICATE_VALIDITY_DAYS = 20 * 365;

    private static final SecurityManagerFactory INSTANCE = new SecurityManagerFactory();

    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;

    public static SecurityManagerFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context ctx) {
        // keyManagers is set only when the whole setup succeeds, so a non-null value marks a
        // finished init and later calls return at once.
        if (keyManagers != null) {
            return;
        }
        try {
            KeyStore keyStore = loadOrCreate(new File(ctx.getFilesDir(), KEY_STORE_FILE));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEY_STORE_PASSWORD);
            keyManagers = kmf.getKeyManagers();
            trustManagers = new TrustManager[] { new AnyPeerTrustManager() };
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            Log.error(TAG, "Cannot set up the key material of the secure channels", e);
        }
    }

    public synchronized KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    public synchronized TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    private static KeyStore loadOrCreate(File file) throws GeneralSecurityException, IOException,
            OperatorCreationException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // A file that loads but lacks the alias falls through and is overwritten with a fresh key
        // below. A load that throws, for example on a corrupt file, propagates to init, which logs
        // it.
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, KEY_STORE_PASSWORD);
                if (keyStore.containsAlias(KEY_ALIAS)) {
                    return keyStore;
                }
            } finally {
                // Runs on the early return too, so the file is closed whichever way this block
                // exits.
                in.close();
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        // A random 64-bit value in hex makes each device's subject distinct. The same name serves
        // as both issuer and subject, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=WhisperLink " + Long.toHexString(new SecureRandom().nextLong()));
        long now = System.currentTimeMillis();
        // The serial number is the creation time in milliseconds. Validity starts one day back, so
        // a peer whose clock is up to a day behind still accepts it, and ends 7300 days ahead.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - TimeUnit.DAYS.toMillis(1)),
                        new Date(now + TimeUnit.DAYS.toMillis(CERTIFICATE_VALIDITY_DAYS)), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        // Loading with a null stream initializes an empty store, which setKeyEntry requires;
        // anything the old file held is not carried over.
        keyStore.load(null, null);
        keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), KEY_STORE_PASSWORD, new Certificate[] { certificate });
        OutputStream out = new FileOutputStream(file);
        try {
            // The store is written before it is returned, so the next init in a later process
            // loads this key instead of generating another.
            keyStore.store(out, KEY_STORE_PASSWORD);
        } finally {
            out.close();
        }
        Log.info(TAG, "Made the key of this device's secure channels");
        return keyStore;
    }

    private static class AnyPeerTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
