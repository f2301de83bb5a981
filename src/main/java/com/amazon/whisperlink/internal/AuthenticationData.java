package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

/**
 * Keeps track of all current authentication records. Can add or revoke specific authentication
 * records, revokeAll based on authentication level (records lower than the specified level are
 * untouched), check authentication tokens, and return a full list of current authentication records.
 */
public class AuthenticationData {
    private static final String TAG = "AuthenticationData";
    private static final String GUEST_ACCESS_SECRET = "GuestSecret";
    protected static final Set<String> authenticatingDevices = new HashSet<String>(4);

    private final NonceManager nonceManager;
    protected Map<String, DeviceAuthenticationRecord> records;

    public AuthenticationData(final NonceManager nonceManager) {
        records = new ConcurrentHashMap<String, DeviceAuthenticationRecord>();
        this.nonceManager = nonceManager;

        loadRecordsFromDB();
    }

    /**
     * Sends an authorize call to the other device to validate the secrets for this device to the
     * highest level shared account level in common with this device. If a shared secret already
     * exists with the other device to that level, a token is built from it without contacting the
     * other device. If only lower levels exist, a new shared secret to the higher level is created
     * and stored. If the service description yields verification data, a token containing a
     * verified header is sent.
     *
     * @param desc
     *            The service description.
     * @param other
     *            The other device to assign authorization.
     * @param useResolver
     *            Whether the other device should wait for manual approval.
     * @param callerAppId
     *            The app that must be Amazon signed when verified data is sent.
     * @return A token for authenticating with the other device.
     * @throws TException
     *             on error creating the token.
     * @throws AuthorizationException
     *             If the other device is not authorized for the requested access level.
     */
    public AuthToken getTokenForDevice(Description desc, Device other, boolean useResolver,
            final String callerAppId) throws TException, AuthorizationException {
        String localPublicKey;
        String remotePublicKey;

        if (WhisperLinkUtil.serviceRequiresVerification(desc)) {
            Log.info(TAG,
                    "Verified connections are not supported in this version, failing authentication.");
            throw new AuthorizationException("Cannot create VALIDATED token in this version.");
        }

        if (WhisperLinkUtil.serviceRequiresEncryption(desc)) {
            Log.info(TAG,
                    "Service level encryption is not supported in this version, failing authentication.");
            throw new AuthorizationException("Cannot create SERVICE_ENCRYPTION token in this version.");
        }

        int level = WhisperLinkUtil.getLowestAuthenticationLevel(desc);
        String verifiedData = WhisperLinkUtil.buildVerificationData(desc);

        /* Only allow one thread to grant auth for a device at a time. */
        synchronized (authenticatingDevices) {
            final long startTime = System.currentTimeMillis();
            /* If this device has already received a new request, wait for it to finish. */
            boolean busy = true;
            while (busy) {
                if (authenticatingDevices.contains(other.uuid)) {
                    try {
                        authenticatingDevices.wait();
                    } catch (InterruptedException e) {
                    }
                    if (System.currentTimeMillis() - startTime > 40 * 1000) {
                        throw new AuthorizationException("Timed out waiting for authorize");
                    }
                } else {
                    authenticatingDevices.add(other.uuid);
                    busy = false;
                }
            }
        }

        try {
            // Start by checking to see what the highest mutual auth we
            // have with this device.
            DeviceAuthenticationRecord auth = records.get(other.uuid);
            String secret = null;
            int highestLevel = 0;
            if (auth != null) {
                secret = auth.secret;
                highestLevel = auth.highestLevel;
            }

            // Didn't find any auth with this device, so try to get some.
            if ((auth == null) || (secret == null) || (highestLevel < level)) {
                nonceManager.removeNonces(other.uuid);

                // Ask for more authorization.
                Connection<AuthDaemonExternal.Iface, AuthDaemonExternal.Client> authDaemon = null;
                ReturnAuthParameters ret = null;

                long requestNonce = nonceManager.createNonce(other.uuid, false);
                AccountInfoProvider infoProvider = PlatformCoreManager.getPlatform()
                        .getAccountInfoProvider();
                try {
                    // Create a special transport to use to get more authorization.
                    authDaemon = new Connection<AuthDaemonExternal.Iface, AuthDaemonExternal.Client>(
                            other, AuthDaemonExternalService.SERVICE_DESCRIPTION,
                            new AuthDaemonExternal.Client.Factory());
                    AuthDaemonExternal.Iface client = authDaemon.connect();

                    // Create AuthParameters to enumerate what
                    // authorization we want.
                    Map<String, String> levels = new HashMap<String, String>(3);

                    TWhisperLinkTransport trans = authDaemon.getWhisperLinkTransport();
                    remotePublicKey = trans.getRemotePublicKey();
                    localPublicKey = trans.getLocalPublicKey();

                    // Both ends need distinct public keys.
                    if (StringUtil.isEmpty(localPublicKey) || StringUtil.isEmpty(remotePublicKey)
                            || localPublicKey.equals(remotePublicKey)) {
                        throw new AuthorizationException("Unable to create unique SSL transport");
                    }

                    String key = Integer.valueOf(WhisperLinkUtil.AUTH_LEVEL_GUEST).toString();
                    levels.put(key, EncryptionUtil.hmacEncrypt(new String[] { localPublicKey, remotePublicKey },
                                    requestNonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")));
                    String household = infoProvider.generateEncryptedHouseholdInfo(localPublicKey,
                            remotePublicKey, requestNonce);

                    if (household != null) {
                        key = Integer.valueOf(WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD).toString();
                        levels.put(key, household);
                    }

                    String account = infoProvider.generateEncryptedAccountInfo(localPublicKey, remotePublicKey,
                            requestNonce);
                    if (account != null) {
                        key = Integer.valueOf(WhisperLinkUtil.AUTH_LEVEL_ACCOUNT).toString();
                        levels.put(key, account);
                    }

                    // Only make a request if we are allowing some level
                    // of access.
                    if (levels.size() != 0) {
                        AuthParameters request = new AuthParameters(levels, requestNonce);
                        request.setUseManualApproval(useResolver);
                        ret = client.authDevice(request, WhisperLinkUtil.getLocalDevice(false));
                    }
                } catch (Exception e) {
                    throw new TException(e);
                } finally {
                    if (authDaemon != null) {
                        authDaemon.close();
                    }
                }

                if ((ret == null) || (ret.secret == null)) {
                    Log.debug(TAG,
                            "This device did not create shared secret with device: "
                                    + WhisperLinkUtil.printDeviceUuid(other));
                    throw new AuthorizationException("Not authorized for any private access");
                }

                long cnonce = ret.cnonce;
                nonceManager.checkNonce(other.uuid, false, cnonce);
                highestLevel = 0;

                // Validate each returned level and track the highest one.
                for (Map.Entry<String, String> entry : ret.levels.entrySet()) {
                    String levelString = entry.getKey();
                    String validateString = entry.getValue();
                    switch (Integer.valueOf(levelString)) {
                        case WhisperLinkUtil.AUTH_LEVEL_GUEST:
                            try {
                                String temp = EncryptionUtil.hmacEncrypt(
                                        new String[] { localPublicKey, remotePublicKey }, cnonce,
                                        GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                                if (!temp.equals(validateString)) {
                                    Log.error(TAG,
                                            "Secrets for Guest level do not match! Possible hack attempt.");
                                    throw new AuthorizationException("Illegal returned secret");
                                } else {
                                    if (highestLevel < WhisperLinkUtil.AUTH_LEVEL_GUEST) {
                                        highestLevel = WhisperLinkUtil.AUTH_LEVEL_GUEST;
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                throw new EncryptionException(e);
                            }
                            break;
                        case WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD:
                            boolean isValid = infoProvider.sameHousehold(validateString, localPublicKey,
                                    remotePublicKey, cnonce);
                            if (!isValid) {
                                Log.error(TAG,
                                        "Secrets for Household level do not match! Possible hack attempt.");
                                throw new AuthorizationException("Illegal returned secret");
                            } else {
                                if (highestLevel < WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD) {
                                    highestLevel = WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD;
                                }
                            }
                            break;
                        case WhisperLinkUtil.AUTH_LEVEL_ACCOUNT:
                            boolean isMine = infoProvider.sameAccount(validateString, localPublicKey,
                                    remotePublicKey, cnonce);
                            if (!isMine) {
                                Log.error(TAG,
                                        "Secrets for Account level do not match! Possible hack attempt.");
                                throw new AuthorizationException("Illegal returned secret");
                            } else {
                                if (highestLevel < WhisperLinkUtil.AUTH_LEVEL_ACCOUNT) {
                                    highestLevel = WhisperLinkUtil.AUTH_LEVEL_ACCOUNT;
                                }
                            }
                            break;
                        default:
                            Log.warning(TAG, "Unknown account level ignored: " + levelString);
                            break;
                    }
                }

                try {
                    String myHash = EncryptionUtil.hmacEncrypt(
                            new String[] { WhisperLinkUtil.getLocalDeviceUUID(), other.uuid },
                            cnonce, ret.secret.getBytes("UTF-8"));
                    if (!myHash.equals(ret.fingerprint)) {
                        Log.error(TAG, "Invalid fingerprint on secret exchange with device: "
                                + WhisperLinkUtil.printDeviceUuid(other));
                        throw new AuthorizationException("Invalid secret exchange");
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new EncryptionException(e);
                }

                Log.debug(TAG, "Assigning shared secrets with device: " + other.uuid);
                secret = ret.secret;
                auth = new DeviceAuthenticationRecord(secret, highestLevel, false);
                putRecord(other.uuid, auth);

                if (highestLevel < level) {
                    Log.debug(TAG, "This device does not have high enough auth level with device "
                            + other.uuid);
                    Log.info(TAG, "Attempted level " + level + " vs. highest level " + highestLevel);
                    throw new AuthorizationException("Not authorized at requested level");
                }
            }

            long nonce = nonceManager.createNonce(other.uuid, auth.createdLocally);
            try {
                AuthToken token = null;
                if (!StringUtil.isEmpty(verifiedData)) {

                    if (!PlatformCoreManager.getPlatform().verifyAmazonApp(callerAppId)) {
                        throw new AuthorizationException("Not an Amazon Signed App: " + callerAppId);
                    }

                    token = new AuthToken(EncryptionUtil.hmacEncrypt(
                            new String[] { WhisperLinkUtil.getLocalDeviceUUID(), other.uuid,
                                    verifiedData, Integer.toString(verifiedData.length()) },
                            nonce, secret.getBytes("UTF-8")), nonce);
                    token.setVerifiedData(verifiedData);
                } else {
                    token = new AuthToken(EncryptionUtil.hmacEncrypt(
                            new String[] { WhisperLinkUtil.getLocalDeviceUUID(), other.uuid },
                            nonce, secret.getBytes("UTF-8")), nonce);
                }

                return token;
            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }
        } finally {
            synchronized (authenticatingDevices) {
                if (!authenticatingDevices.remove(other.uuid)) {
                    Log.error(TAG, "Synchronization error in authenticate device!");
                }
                authenticatingDevices.notifyAll();
            }
        }
    }

    /**
     * Create a trusted authentication record (where trusted user account / household information was
     * confirmed out-of-band of the authentication mechanism).
     * 
     * @param authLevel
     *            The auth level to assign to the record.
     * @throws IllegalArgumentException
     *             Indicates whether the device being passed is not valid if its UUID is NULL or the
     *             specified Auth level is invalid
     */
    public void createTrustedAuthRecord(int authLevel, final Device device) {
        if (device == null || device.uuid == null) {
            throw new IllegalArgumentException("Device/UUID cannot be null :"
                    + WhisperLinkUtil.printDeviceUuid(device));
        }
        if (!isValidAuthLevel(authLevel)) {
            throw new IllegalArgumentException("Invalid Auth Level :" + authLevel);
        }

        if (WhisperLinkUtil.getLocalDevice(false) != null
                && WhisperLinkUtil.getLocalDevice(false).uuid.equals(device.uuid)) {
            Log.error(TAG, "Cannot add a trusted record for the local device: "
                    + WhisperLinkUtil.printDeviceUuid(device));
            return;
        }

        Log.debug(TAG, "Force assigning shared secrets with device: " + device.uuid
                + ": at auth level :" + authLevel);
        DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(generateRandomSecret(),
                authLevel, true);
        putRecord(device.uuid, record);
    }

    private String generateRandomSecret() {
        byte[] bytes = new byte[16];
        EncryptionUtil.randomGenerator.nextBytes(bytes);
        return EncryptionUtil.base64Encode(bytes);
    }

    private boolean isValidAuthLevel(int authLevel) {
        boolean isValid = false;
        switch (authLevel) {
            case WhisperLinkUtil.AUTH_LEVEL_NONE:
            case WhisperLinkUtil.AUTH_LEVEL_GUEST:
            case WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD:
            case WhisperLinkUtil.AUTH_LEVEL_ACCOUNT:
                isValid = true;
                break;
            default:
                isValid = false;
        }
        return isValid;
    }

    /*
     * If someone has been granted, but no longer wants them to have access to a currently running
     * service, revoke specific access.
     * 
     * @param deviceUUID The other device to revoke.
     * 
     * @return True if the token was removed from the local list.
     */
    public boolean revokeToken(String deviceUUID) {
        return removeRecord(deviceUUID);
    }

    /*
     * This will revoke access to all tokens from devices at the given auth level. Anything less
     * than level will be maintained.
     * 
     * @param level The level to revoke.
     * 
     * @return The number of tokens revoked.
     */
    public int revokeAll(int level) {
        int counter = 0;

        for (Iterator<Map.Entry<String, DeviceAuthenticationRecord>> it = records.entrySet().iterator(); it
                .hasNext();) {
            Map.Entry<String, DeviceAuthenticationRecord> record = it.next();
            DeviceAuthenticationRecord auth = record.getValue();

            if (auth.highestLevel >= level) {
                String deviceUUID = record.getKey();
                removeRecordFromDB(deviceUUID);
                nonceManager.removeNonces(deviceUUID);
                it.remove();
                counter++;
            }
        }

        return counter;
    }

    /*
     * Return all of the devices we currently have an access token for and the highest level that is
     * allowed.
     * 
     * @return Hashmap of deviceUUID to access level for that device.
     */
    public Map<String, Integer> getCurrentLevels() {
        Map<String, Integer> ret;

        synchronized (this) {
            ret = new HashMap<String, Integer>(records.size());
            for (Iterator<Map.Entry<String, DeviceAuthenticationRecord>> it = records.entrySet()
                    .iterator(); it.hasNext();) {
                Map.Entry<String, DeviceAuthenticationRecord> get = it.next();
                DeviceAuthenticationRecord auth = get.getValue();
                ret.put(get.getKey(), auth.highestLevel);
            }

            return ret;
        }
    }

    /**
     * This call is used only by the server. It is called by a client that wants to establish
     * shared secrets to long-lived authentication for future service requests. The server
     * checks the nonces passed for the requested auth levels, and if they succeed then
     * it return the proper data encrypted and signed by the server, along with a fingerprint
     * to identify itself to the client.
     * 
     * @param request
     *            The requested auth levels and nonce.
     * @param otherDevice
     *            The requesting device.
     * @param timeout
     *            How long to wait for manual approval; 0 or less does not wait.
     * @param trans
     *            The transport currently being used to connect this current call.
     * @throws AuthorizationException
     *             in the case of failure to return any authorization.
     * @throws EncryptionException
     *             if there is a problem encoding or hashing a secret.
     */
    public ReturnAuthParameters authorize(AuthParameters request, Device otherDevice, long timeout,
            TWhisperLinkTransport trans) throws EncryptionException, AuthorizationException {
        Log.debug(TAG, "Authorization request from  :"
                + WhisperLinkUtil.printDeviceUuid(otherDevice) + ": channel :" + trans.getChannel());

        DeviceAuthenticationRecord auth = records.get(otherDevice.uuid);
        if (auth != null) {
            Log.error(TAG, "Already Authenticated with that device! (removing old record)");
            removeRecord(otherDevice.uuid);
        }

        AccountInfoProvider infoProvider = null;
        if (request.levels.size() != 0) {
            infoProvider = PlatformCoreManager.getPlatform().getAccountInfoProvider();
        }

        String remotePublicKey;
        String localPublicKey;

        long cnonce = nonceManager.createNonce(otherDevice.uuid, true);
        localPublicKey = trans.getLocalPublicKey();
        remotePublicKey = trans.getRemotePublicKey();
        if (StringUtil.isEmpty(localPublicKey) || StringUtil.isEmpty(remotePublicKey)
                || localPublicKey.equals(remotePublicKey)) {
            throw new AuthorizationException("Unable to create unique SSL transport");
        }

        boolean effectiveAuthFound = false;
        Map<String, String> levels = new HashMap<String, String>(request.levels.size());
        long requestNonce = request.nonce;
        nonceManager.checkNonce(otherDevice.uuid, true, requestNonce);
        Integer highestLevel = 0;

        // For each requested auth level, see if we can generate an effective auth or not.
        for (Map.Entry<String, String> entry : request.levels.entrySet()) {
            String levelString = entry.getKey();
            String validateString = entry.getValue();
            switch (Integer.valueOf(levelString)) {
                case WhisperLinkUtil.AUTH_LEVEL_GUEST:
                    try {
                        String temp = EncryptionUtil.hmacEncrypt(new String[] { remotePublicKey, localPublicKey },
                                requestNonce, GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                        if ((((GuestAccountInfoProvider) infoProvider).connectedPrivately(trans.getChannel(), otherDevice) ||
                            ((GuestAccountInfoProvider) infoProvider).hasGuestPrivileges(otherDevice))
                            && temp.equals(validateString)) {
                            levels.put(entry.getKey(), EncryptionUtil.hmacEncrypt(new String[] {
                                    remotePublicKey, localPublicKey }, cnonce, GUEST_ACCESS_SECRET
                                    .getBytes("UTF-8")));
                            effectiveAuthFound = true;
                            if (highestLevel.compareTo(WhisperLinkUtil.AUTH_LEVEL_GUEST) < 0) {
                                highestLevel = WhisperLinkUtil.AUTH_LEVEL_GUEST;
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new EncryptionException(e);
                    }
                    break;
                case WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD:
                    try {
                        boolean isValid = infoProvider.sameHousehold(validateString, remotePublicKey,
                                localPublicKey, requestNonce);
                        if (isValid) {
                            levels.put(entry.getKey(), infoProvider.generateEncryptedHouseholdInfo(
                                    remotePublicKey, localPublicKey, cnonce));
                            effectiveAuthFound = true;
                            if (highestLevel.compareTo(WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD) < 0) {
                                highestLevel = WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD;
                            }
                        }
                    } catch (TException e) {
                        throw new AuthorizationException(e);
                    }
                    break;
                case WhisperLinkUtil.AUTH_LEVEL_ACCOUNT:
                    try {
                        boolean isMine = infoProvider.sameAccount(validateString, remotePublicKey, localPublicKey, requestNonce);
                        if (isMine) {
                            String account = infoProvider.generateEncryptedAccountInfo(remotePublicKey,
                                    localPublicKey, cnonce);
                            if (account == null) {
                                throw new TException(
                                        "Amazon Account became null after validating keys similar");
                            } else {
                                levels.put(entry.getKey(), account);
                                effectiveAuthFound = true;
                                if (highestLevel.compareTo(WhisperLinkUtil.AUTH_LEVEL_ACCOUNT) < 0) {
                                    highestLevel = WhisperLinkUtil.AUTH_LEVEL_ACCOUNT;
                                }
                            }
                        }
                    } catch (TException e) {
                        throw new AuthorizationException(e);
                    }
                    break;
                default:
                    Log.warning(TAG, "Unknown account level ignored: " + levelString);
                    break;
            }
        }

        String secret;
        ReturnAuthParameters ret = null;

        // If we were able to authorize at a level, then go ahead and generate
        // a secret, otherwise if we are doing manual approval, wait for
        // someone to manually approve this connection.
        if (effectiveAuthFound) {
            secret = generateRandomSecret();
            putRecord(otherDevice.uuid, new DeviceAuthenticationRecord(secret, highestLevel, true));
            try {
                ret = new ReturnAuthParameters(levels, cnonce, secret, EncryptionUtil.hmacEncrypt(
                        new String[] { otherDevice.uuid, WhisperLinkUtil.getLocalDeviceUUID() }, cnonce,
                        secret.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }
        } else if (request.isSetUseManualApproval() && request.isUseManualApproval()) {
            ((GuestAccountInfoProvider) infoProvider).addNewRequest(otherDevice);
            Log.debug(TAG, "No authorization found, waiting for manual acceptance");
            // check if a timeout is passed in
            if ((timeout > 0) && (((GuestAccountInfoProvider) infoProvider).listenForRequest(otherDevice, timeout))) {
                return authorize(request, otherDevice, 0, trans);
            } else {
                ret = new ReturnAuthParameters();
            }
        } else {
            secret = generateRandomSecret();
            putRecord(otherDevice.uuid, new DeviceAuthenticationRecord(secret, highestLevel, true));
            try {
                ret = new ReturnAuthParameters(levels, cnonce, secret, EncryptionUtil.hmacEncrypt(
                        new String[] { otherDevice.uuid, WhisperLinkUtil.getLocalDeviceUUID() }, cnonce,
                        secret.getBytes("UTF-8")));

            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }
        }

        return ret;
    }

    /**
     * This call will check the token provided against the stored secret to make sure it is a valid
     * token. If the device requests access at a level that it is not authorized, it will return a
     * result indicating that an change in access level is needed.
     * 
     * @param token
     *            The token given to the service by the remote device.
     * @param sid
     *            The id of the service being requested by the remote device.
     * @param otherDeviceUUID
     *            The UUID of the requesting device.
     * @param version
     *            The service version requested by the remote device.
     * @return A return code indicating whether the connection request is allowed or not and with
     *         what level.
     * @throws AuthorizationException
     *             If the service requires authentication but no token was provided.
     * @throws EncryptionException
     *             if there is a problem encoding a secret.
     * @throws WPTException
     *             if the registrar cannot be reached or the service version is too low.
     */
    public AuthResult checkToken(AuthToken token, String sid, String otherDeviceUUID, int version)
            throws AuthorizationException, EncryptionException, WPTException {
        // Find the service description that matches the requested sid.
        Description matchingDesc = null;
        Connection<Registrar.Iface, Registrar.Client> registrarConn = null;
        List<Description> registered;
        try {
            registrarConn = WhisperLinkUtil.getRegistrarConnection();
            registered = registrarConn.getClient().getLocalRegisteredServices();
        } catch (TException e) {
            throw new WPTException(1000, e);
        } finally {
            if (registrarConn != null) {
                registrarConn.close();
            }
        }


        for (Description desc : registered) {
            if (desc.sid.equals(sid)) {
                if (desc.isSetMinSupportedVersion() && version < desc.getMinSupportedVersion()) {
                    Log.debug(TAG, "Service version provided [" + version
                            + "] is lesser than minimum supported version for the service ["
                            + desc.getMinSupportedVersion() + "] for " + desc.sid);
                    throw new WPTException(601,
                            "Service version provided [" + version
                                    + "] is lesser than minimum supported version for the service ["
                                    + desc.getMinSupportedVersion() + "] for " + desc.sid);
                }
                matchingDesc = desc;
                break;
            }
        }

        if (matchingDesc == null) {
            // No matching SID, so no requirements
            return new AuthResult(AuthResultCode.SUCCESS, 0);
        }

        // Look for a service requiring no authentication.
        if (!WhisperLinkUtil.serviceRequiresAuthentication(matchingDesc.accessLevel)) {
            return new AuthResult(AuthResultCode.SUCCESS, 0);
        }

        // Didn't give us a token, so auth fails.
        if (token == null) {
            Log.metric(null, "NO_TOKEN_SID_" + sid, Log.LogHandler.Metrics.COUNTER, 1.0);
            throw new AuthorizationException("Authentication information expected, but no token present.");
        }

        Log.debug(TAG, "Service " + sid + " requires authentication, validating token.");

        if (WhisperLinkUtil.serviceRequiresVerification(matchingDesc)) {
            Log.info(TAG,
                    "Verified connections are not supported in this version, failing authentication.");
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
        }

        if (WhisperLinkUtil.serviceRequiresEncryption(matchingDesc)) {
            Log.info(TAG,
                    "Service level encryption is not supported in this version, failing authentication.");
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
        }

        final boolean serviceRequiresAmazonApp = WhisperLinkUtil.serviceRequiresAmazonSigning(matchingDesc);
        boolean tokenRequiresAmazonApp = false;
        DeviceAuthenticationRecord auth = records.get(otherDeviceUUID);

        if (auth == null) {
            return new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        }

        String secret = auth.secret;
        int level = auth.highestLevel;

        if (secret == null) {
            // This shouldn't happen
            return new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        } else if (level < WhisperLinkUtil.getLowestAuthenticationLevel(matchingDesc)) {
            Log.info(TAG,
                    "Current access level " + level + " less than requested level "
                            + WhisperLinkUtil.getLowestAuthenticationLevel(matchingDesc));
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, level);
        }

        try {
            if (token.isSetVerifiedData() && !StringUtil.isEmpty(token.getVerifiedData())) {
                String data = token.getVerifiedData();

                Map<String, String> parsedData = parseVerifiedData(data);
                for (Map.Entry<String, String> entrySet : parsedData.entrySet()) {
                    String key = entrySet.getKey();
                    if ("sid".equals(key)) {
                        if (!matchingDesc.sid.equals(entrySet.getValue())) {
                            Log.error(TAG, "Requested SID does not match the fingerprinted SID!");
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        }
                    } else if ("aa".equals(key)) {
                        // they specified that they have an Amazon Signed App connection.
                        tokenRequiresAmazonApp = true;
                        {
                            // Make sure that the service comes from an Amazon signed app.
                            final PlatformCoreManager plat = PlatformCoreManager.getPlatform();
                            final String appPackageName = plat.getRegistrar().getAppId(matchingDesc.sid);
                            if (appPackageName == null || !plat.verifyAmazonApp(appPackageName)) {
                                Log.error(
                                        TAG,
                                        "Unable to prove package is an Amazon signed app: "
                                                + appPackageName);
                                return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                            }
                        }

                    } else if ("ss".equals(key)) {
                        Log.error(TAG,
                                "Service Signing unsupported in this version, failing authentication.");
                        return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                    } else if (key.startsWith("req-")) {
                        Log.error(TAG,
                                "Unknown required tag in verified data, failing authentication.");
                        return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                    } else {
                        Log.error(TAG,
                                "Unknown tag in verified header data, ignoring the data");
                    }
                }

                String hash2 = EncryptionUtil.hmacEncrypt(new String[] { otherDeviceUUID,
                        WhisperLinkUtil.getLocalDeviceUUID(), data, Integer.toString(data.length()) },
                        token.nonce, secret.getBytes("UTF-8"));
                if (!hash2.equals(token.hashedSecret)) {
                    // They don't match, blow out record and fail.
                    revokeToken(otherDeviceUUID);
                    Log.error(TAG,
                            "Hashed secrets do not match for validated data, rejecting token! (data)" +
                                    data + (Integer.toString(data.length())));
                    return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                }

            } else {
                // Validate the authentication provided by the client.
                String hash2 = EncryptionUtil.hmacEncrypt(new String[] { otherDeviceUUID,
                        WhisperLinkUtil.getLocalDeviceUUID() }, token.nonce, secret
                        .getBytes("UTF-8"));
                if (!hash2.equals(token.hashedSecret)) {
                    // They don't match, blow out record and fail.
                    revokeToken(otherDeviceUUID);
                    Log.error(TAG, "Hashed secrets do not match, rejecting token!");
                    return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }

        if (serviceRequiresAmazonApp != tokenRequiresAmazonApp) {
            // The token must match the service's Amazon signing requirement.
            Log.error(
                    TAG,
                    "Expected both local (" + serviceRequiresAmazonApp + ") and remote ("
                            + tokenRequiresAmazonApp
                            + ") service to be an Amazon Signed App, failing authentication.");
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
        }

        try {
            nonceManager.checkNonce(otherDeviceUUID, auth.createdLocally, token.nonce);
        } catch (NonceException e) {
            Log.error(TAG, "Invalid Nonce", e);
            return new AuthResult(AuthResultCode.INVALID_NONCE, 0);
        }

        return new AuthResult(AuthResultCode.SUCCESS, level);
    }

    private Map<String, String> parseVerifiedData(String data) {
        String[] split = data.split(",");
        Map<String, String> parsedData = new TreeMap<String, String>();
        for (String values : split) {
            int colon = values.indexOf(':');
            if (colon > 0) {
                parsedData.put(values.substring(0, colon), values.substring(colon + 1));
            }
        }
        return parsedData;
    }

    private boolean putRecord(final String uuid, final DeviceAuthenticationRecord record) {
        DeviceAuthenticationRecord retVal = records.put(uuid, record);
        boolean overwrite = retVal != null;

        if (overwrite) {
            ThreadUtils.runInWorker(new Runnable() {

                @Override
                public void run() {
                    if (!PlatformCoreManager.getPlatform().getAuthDataStorageProvider()
                            .replaceRecord(uuid, record)) {
                        Log.debug(TAG, "Error trying to replace DeviceAuthenticationRecord in db for "
                                + uuid);
                    }
                }
            });
        } else {
            ThreadUtils.runInWorker(new Runnable() {

                @Override
                public void run() {
                    if (!PlatformCoreManager.getPlatform().getAuthDataStorageProvider()
                            .addRecord(uuid, record)) {
                        Log.debug(TAG, "Error trying to write DeviceAuthenticationRecord to db for "
                                + uuid);
                    }
                }
            });
        }
        return overwrite;
    }

    private boolean removeRecord(String uuid) {
        boolean retVal = records.remove(uuid) != null;
        if (retVal) {
            removeRecordFromDB(uuid);
        }
        nonceManager.removeNonces(uuid);
        return retVal;
    }

    private void removeRecordFromDB(final String uuid) {
        ThreadUtils.runInWorker(new Runnable() {

            @Override
            public void run() {
                if (!PlatformCoreManager.getPlatform().getAuthDataStorageProvider()
                        .removeRecord(uuid)) {
                    Log.debug(TAG, "Error trying to remove DeviceAuthenticationRecord in db for "
                            + uuid);
                }
            }
        });

    }

    private void loadRecordsFromDB() {
        PlatformCoreManager platformCore = PlatformCoreManager.getPlatform();
        if (platformCore != null) {
            Map<String, DeviceAuthenticationRecord> allRecords = platformCore
                    .getAuthDataStorageProvider().getAllEntries();
            Log.debug(TAG, "Loading " + allRecords.size()
                    + " device authentication records from disk");
            records.putAll(allRecords);
        } else {
            Log.warning(TAG, "No platform, cannot read a database.");
        }
    }

}
