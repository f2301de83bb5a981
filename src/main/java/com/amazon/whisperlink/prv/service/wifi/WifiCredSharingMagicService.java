/*
 * Runs a Thrift service that lets a client device obtain this device's stored Wi-Fi credentials
 * through a numbered session. startWifiCredshare reads the stored networks and creates a
 * SessionState in a static map shared by every request thread. It starts a 60-second expiry timer
 * and a thread that waits for user input according to the chosen AuthMethod. With AmznServer,
 * startChallenge saves the client's params and SSL session key, and a ServerTask then switches to
 * the server's current wifi, posts an authenticate request to a remote service and stores the
 * returned challenge, expected response and signature, which getChallenge and getCredentials read.
 * With Pin or Manual, getCredentials derives a key from the entered PIN through the session's
 * JPakeServerHandler and returns credentials encrypted with it. The companion
 * WifiCredSharingServerService holds the current wifi, PIN, user-configured network and event
 * callbacks, and its current wifi must be set before a session starts.
 */
package com.amazon.whisperlink.prv.service.wifi;

import amazon.communication.CommunicationFactory;
import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.UnexpectedHttpResponseException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;
import amazon.communication.serialize.ObjectMapperFactory;
import amazon.communication.srr.SrrManager;
import amazon.communication.srr.SrrPostRequestProcessor;
import amazon.communication.srr.SrrUriRequestProcessor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.NullMetricEvent;
import com.amazon.dp.discovery.AuthenticateDeviceInput;
import com.amazon.dp.discovery.AuthenticateDeviceOutput;
import com.amazon.dp.discovery.DeviceRadioInfo;
import com.amazon.dp.discovery.RadioId;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.wifi.WifiCredential;
import com.amazon.whisperlink.service.wifi.credshare.lib.PasswordNotAccessibleException;
import com.amazon.whisperlink.service.wifi.credshare.lib.WifiCredSharingUtility;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Adapter class for WifiCredentialSharing.
 * 
 */
public class WifiCredSharingMagicService extends DefaultSystemService implements WifiCredSharingMagic.Iface {

    private static final String TAG = "WifiCredSharingMagicService";
    private static final int ONE_SEC_IN_MILLIS = 1000;
    /**
     * Seconds after SessionState.start() until the session is marked inactive; getValidSession
     * then rejects it, but the entry stays in the map until stopWifiCredshare or a matching
     * AmznServer answer removes it.
     */
    private static final long SESSION_TIMEOUT_SECS = 60;
    /**
     * Maximum number of failed attempts in requestChallengeFromServer; with the 3 s initial pause
     * and a 1 s sleep after each failure, that is about 33 s of sleeping before giving up, not
     * counting the time each attempt itself takes.
     */
    private static final int TCOMM_START_TIMEOUT_SECS = 30;

    /**
     * 10 * 60 * 60 * 1000 = 36,000,000 ms, the wait passed to the server's PIN and user-configured
     * wifi calls from the input thread and from getCredentialsManual.
     */
    private static final int GET_USER_INPUT_TIMEOUT_MSECS = 10 * 60 * 60 * 1000;
    /**
     * Static counter that is incremented before use, so the first session gets id 101; it is
     * changed only inside the synchronized block of startWifiCredshare.
     */
    private static int cur_sessionID = 100;
    /**
     * Static Android context set by initialize; readCredentials and the SrrManager lookup both
     * need it, so initialize must run first.
     */
    private static Context ctx;
    private TaskExecutor taskExecutor;
    private WifiManager wifiManager;
    private WPServer utilsHandler;

    /**
     * Static and concurrent because Thrift request threads, the executor's ServerTasks and
     * stopWifiCredshare all read or remove entries at once.
     */
    private static Map<Integer, SessionState> sessions = new ConcurrentHashMap<Integer, SessionState>();

    private static final Description WIFI_CRED_SHARING_MAGIC_SERVICE;
    static {
        // Built once in the static block and returned by getSystemServiceDescription, so every
        // instance registers under the same description.
        WIFI_CRED_SHARING_MAGIC_SERVICE = new Description();
        WIFI_CRED_SHARING_MAGIC_SERVICE.sid = "amzn.wifi.cred";
        // AccessLevel.ALL admits every caller; the service relies on EXTERNAL_ENCRYPTION and on
        // the session checks below.
        WIFI_CRED_SHARING_MAGIC_SERVICE.accessLevel = AccessLevel.ALL.getValue();
        WIFI_CRED_SHARING_MAGIC_SERVICE.security = Security.EXTERNAL_ENCRYPTION.getValue();
    }

    /**
     * Created in initialize and served separately in onServerStart; it supplies the current wifi,
     * the PIN, the user-configured network and the event callbacks.
     */
    private WifiCredSharingServerService server;

    /*
     * (non-Javadoc)
     * @see com.amazon.whisperlink.core.platform.DefaultSystemService#getProcessorImpl ()
     */
    @Override
    public Object getProcessorImpl() {
        // This class implements WifiCredSharingMagic.Iface itself, so it is its own handler.
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.whisperlink.core.platform.DefaultSystemService#createProcessor ()
     */
    @Override
    public TProcessor createProcessor() {
        // The generated processor decodes each Thrift call and dispatches it to the matching Iface
        // method on this instance.
        return new WifiCredSharingMagic.Processor<WifiCredSharingMagic.Iface>(this);
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.whisperlink.core.platform.SystemService# getSystemServiceDescription()
     */
    @Override
    public Description getSystemServiceDescription() {
        return WIFI_CRED_SHARING_MAGIC_SERVICE;
    }

    /**
     * Must run before any other method: it sets the context, a three-thread executor for
     * ServerTasks, the WifiManager and the companion server; a platform object that is not an
     * Android Context throws ClassCastException.
     */
    @Override
    public void initialize(Object platformObject) {
        Log.debug(TAG, "initialize");
        android.util.Log.d(TAG, "initialize");
        ctx = (Context)platformObject;
        taskExecutor = new TaskExecutor(TAG);
        taskExecutor.initialize(3);
        wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        server = new WifiCredSharingServerService();
        server.initialize(platformObject);
    }

    /**
     * The UI's service is served once the core serves (it registers with the core's registrar).
     */
    @Override
    public void onServerStart() {
        // Serves the companion service on its own default server; a failed start is only logged,
        // so utilsHandler is left unstarted and no exception reaches the caller.
        utilsHandler = WhisperLinkUtil.createDefaultServer(server);
        try {
            utilsHandler.start();
        } catch (TException ex) {
            Log.error(TAG, "Failed to start utils service.");
        }
    }

    /**
     * Opens a session and returns its id; the caller then uses that id for startChallenge,
     * getChallenge and getCredentials, and it stays valid for SESSION_TIMEOUT_SECS.
     */
    @Override
    public int startWifiCredshare(String transport, AuthMethod method) throws TException,
            WifiCredSharingMagicException {
        // Only the literal "mdns" is accepted; a null transport throws NullPointerException here
        // instead of the service exception.
        if (!transport.equals("mdns")) {
            throw new WifiCredSharingMagicException("Unsupported transport: " + transport);
        }

        // Checked before locking: the AmznServer path later reconnects to this network, so a
        // session can't begin without it.
        if (server.getCurrentWifi() == null) {
            String errMsg = "Current wifi was not set. You need to call " +
                    "updateCurrentWifi before this.";
            invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
            throw new WifiCredSharingMagicException(errMsg);
        }

        // The lock makes reading credentials, incrementing the counter and returning the id one
        // step, so two concurrent starts never share an id.
        synchronized (this) {
            WifiCredSharingUtility.ReadWifiNetworkResult networks;
            try {
                networks = WifiCredSharingUtility.readCredentials(ctx);
            } catch (PasswordNotAccessibleException ex) {
                invokeEventCallback(WifiCredSharingEvent.ERROR, "Failed to read network " +
                        "credentials.");
                throw new WifiCredSharingMagicException(ex.getMessage());
            }
            // An empty result is reported as FAILED rather than ERROR, because reading worked but
            // there is nothing to share.
            if (networks.credentials.size() == 0) {
                String errMsg = "No current networks available";
                invokeEventCallback(WifiCredSharingEvent.FAILED, errMsg);
                throw new WifiCredSharingMagicException(errMsg);
            }

            // With the counter at 100 the new session is 101; a returned id is never reused within
            // the process.
            cur_sessionID++;
            SessionState ss = new SessionState(cur_sessionID);
            sessions.put(cur_sessionID, ss);
            // A caller on this device's in-process channel has no WhisperLink transport: it is this device.
            TTransport trans = WPServer.getCurrentTransport();
            ss.clientDevice = trans instanceof TWhisperLinkTransport
                    ? WhisperLinkUtil.getRequestingDevice((TWhisperLinkTransport) trans)
                    : WhisperLinkUtil.getLocalDevice(false);
            ss.authMethod = method;
            ss.networks = networks;

            // The session-started callback fires before the expiry timer is scheduled and before
            // the input thread starts.
            server.invokeSessionStartedCallback(ss.sessionID, ss.clientDevice, ss.authMethod);

            Log.debug(TAG, "startWifiCredshare called by: " + ss.clientDevice.friendlyName +
                    " transport: " + transport + " AuthMethod: " + method);
            ss.start();
            invokeEventCallback(WifiCredSharingEvent.STARTED, "");
            // Starts the input wait in the background, so this call returns at once and clients
            // poll isUserInputDone.
            startUserInput(cur_sessionID);
            return cur_sessionID;
        }
    }

    /**
     * Saves the params for every AuthMethod, because Pin and Manual later read params.nonce in
     * getCredentials; only AmznServer does more work here.
     */
    @Override
    public void startChallenge(int sessionID, ChallengeParams params) throws TException,
            WifiCredSharingMagicException {
        Log.debug(TAG, "startChallenge with params: " + params.toString());
        SessionState ss = getValidSession(sessionID);
        ss.params = params;

        if (ss.authMethod == AuthMethod.AmznServer) {
            // Placeholder with NOT_READY so that getChallenge has something to return until the
            // ServerTask replaces it.
            ss.challenge = new ChallengeFromServer(ChallengeError.NOT_READY.getValue(), null);
            // A local caller has no WhisperLink transport to ask for a key, so the fixed literal
            // serves as the session fingerprint.
            if (WhisperLinkUtil.isLocalDevice(ss.clientDevice)) {
                ss.publicSSLSessionKey = "publicSSLSessionKey";
                Log.debug(TAG, "Local device, using fake ssl public key.");
            } else {
                // The cast assumes that a remote caller reached this method over a
                // TWhisperLinkTransport, as startWifiCredshare also tested.
                TWhisperLinkTransport trans =
                        (TWhisperLinkTransport)WPServer.getCurrentTransport();
                try {
                    // A failure here is only logged; the null check on the key below turns it into
                    // an ERROR event and an exception.
                    trans.setPublicKeys();
                } catch (TTransportException ex) {
                    Log.error(TAG, "Failed to set public keys: ", ex);
                }
                ss.publicSSLSessionKey = trans.getLocalPublicKey();
                Log.debug(TAG, "Remote device with ssl public key: " + ss.publicSSLSessionKey);
                if (ss.publicSSLSessionKey == null) {
                    String errMsg = "Failed to get public SSL session key.";
                    invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
                    throw new WifiCredSharingMagicException(errMsg);
                }
            }

            // Records the network in use now, so the ServerTask can switch back to it after
            // talking to the remote service over the current wifi.
            ss.clientWifi = wifiManager.getConnectionInfo();
            // The server exchange runs on the executor, and the caller learns the result by
            // polling getChallenge.
            taskExecutor.execute(new ServerTask(sessionID));
        }
    }

    /**
     * Returns the NOT_READY placeholder while the ServerTask runs, the server's challenge or error
     * afterwards, and null if startChallenge was never called for the session.
     */
    @Override
    public ChallengeFromServer getChallenge(int sessionID) throws TException,
            WifiCredSharingMagicException {
        Log.debug(TAG, "getChallenge");
        SessionState ss = getValidSession(sessionID);
        if (ss.authMethod != AuthMethod.AmznServer) {
            throw new WifiCredSharingMagicException("getChallenge not supported for AuthMethod: "
                    + ss.authMethod);
        }
        return ss.challenge;
    }

    /**
     * Requests a challenge for the given session from the DP discovery service.
     *
     * @return the challenge, with an error code set if it could not be generated
     * @throws com.amazon.whisperlink.transport.EncryptionException
     */
    private ChallengeFromServer requestChallengeFromServer(int sessionID)
            throws EncryptionException {
        ChallengeFromServer returnChallenge = null;
        Log.info(TAG, "requestChallengeFromServer");
        ChallengeParams params;
        Device device;
        returnChallenge = new ChallengeFromServer();
        // Uses getSession, not getValidSession: it only checks that the session still exists,
        // since ServerTask.requestChallenge has already checked it is active.
        SessionState ss = getSession(sessionID);
        if (ss != null) {
            params = ss.params;
            device = WhisperLinkUtil.getLocalDevice(false);
        } else {
            returnChallenge.errorCode = ChallengeError.UNKNOWN.getValue();
            invokeEventCallback(WifiCredSharingEvent.ERROR,
                    "invalid session.");
            return returnChallenge;
        }

        // A comes from the client's params and B is this device; the nonce is the client's and is
        // reused for the HMAC and the request.
        final String deviceAUUID = params.getUuid();
        final String deviceBUUID = device.uuid;
        final long nonce = params.getNonce();

        boolean checkHousehold = false;
        if (checkHousehold) {
            if (getHouseholdID(deviceAUUID) != getHouseholdID(deviceBUUID)) {
                returnChallenge.errorCode = ChallengeError.WRONG_HOUSEHOLD.getValue();
                invokeEventCallback(WifiCredSharingEvent.FAILED,
                        "Wrong household.");
                return returnChallenge;
            }
        }

        String wifiCredentialsHash;
        String serializedWifiCreds = "";
        // The data fingerprint depends on the list order and on each WifiCredential's toString, so
        // the same networks read in another order give another hash.
        for (WifiCredential wc : ss.networks.credentials) {
            serializedWifiCreds = serializedWifiCreds + wc.toString();
        }
        String password = "";
        wifiCredentialsHash = EncryptionUtil.hmacEncrypt(new String[] {
            password
        },
                nonce, serializedWifiCreds.getBytes());

        String problemText = "";
        // The request binds the credentials hash, this session's SSL key and the client's nonce
        // together, under the CUSTOMER access level.
        AuthenticateDeviceInput input = new AuthenticateDeviceInput();
        String accessLevel = "CUSTOMER";
        input.setAccessLevel(accessLevel);
        input.setDataFingerprint(wifiCredentialsHash);
        input.setSessionFingerprint(ss.publicSSLSessionKey);
        input.setNonce(nonce);

        // Describes the client device to the service: its uuid as serial number, its device type,
        // and its MAC as the single radio id.
        DeviceRadioInfo dri = new DeviceRadioInfo();
        dri.setDeviceSerialNumber(params.getUuid());
        dri.setDeviceType(params.getDeviceType());
        RadioId rID = new RadioId();
        rID.setRadioId(params.getMac());
        List<RadioId> radioIDs = new ArrayList<RadioId>();
        radioIDs.add(rID);
        dri.setRadioIds(radioIDs);
        input.setDeviceToAuthenticate(dri);

        MetricEvent metricEvent = new NullMetricEvent("DPDiscoveryService", "authenticateDevice");
        EndpointIdentity coralServiceIdentity = EndpointIdentityFactory
                .createServiceIdentity("DPDiscoveryService");

        SrrManager manager = CommunicationFactory.getSrrManager(ctx);
        AuthenticateDeviceOutput result = null;

        // POSTs the input as JSON to /authenticateDevice on the service identity created above and
        // maps the reply to AuthenticateDeviceOutput.
        SrrUriRequestProcessor<AuthenticateDeviceInput> processor =
                new SrrPostRequestProcessor<AuthenticateDeviceInput>(manager,
                        ObjectMapperFactory.ContentType.JSON,
                        coralServiceIdentity, "/authenticateDevice",
                        metricEvent);

        try {
            int counter = TCOMM_START_TIMEOUT_SECS;
            try {
                // Pauses 3 s before the first attempt; an interrupt only cuts this pause short.
                Thread.sleep(3 * ONE_SEC_IN_MILLIS);
            } catch (InterruptedException e) {}
            // Retry once a second while the request fails, up to TCOMM_START_TIMEOUT_SECS times
            while (counter > 0) {
                try {
                    // Each attempt may wait up to 60 s; a success leaves the loop at once, and any
                    // exception other than RequestFailedException leaves both the loop and the
                    // outer try.
                    result = processor.execute(input, AuthenticateDeviceOutput.class,
                            60 * ONE_SEC_IN_MILLIS);
                    break;
                } catch (RequestFailedException ex) {
                    try {
                        // The counter drops only when the sleep completes, so an interrupted sleep
                        // gives the loop an extra attempt.
                        Thread.sleep(ONE_SEC_IN_MILLIS);
                        --counter;
                    } catch (InterruptedException e) {}
                }
            }
            // Thrown inside the outer try, so the RequestFailedException handler below catches it
            // and records it in problemText instead of propagating it.
            if (result == null && counter <= 0) {
                throw new RequestFailedException("TComm failed to connect, TIMEOUT.");
            }
        } catch (UnexpectedHttpResponseException ex) {
            final HttpResponse response = ex.getResponse();
            problemText += "FAILURE HTTP RESPONSE!!! " + response.getStatusLine().toString();
        } catch (MissingCredentialsException ex) {
            problemText += "FAILURE MISSING CREDENTIALS!!! " + ex.getMessage();
        } catch (IllegalStateException ex) {
            problemText += "FAILURE ILLEGAL STATE!!! " + ex.getMessage();
        } catch (TimeoutException ex) {
            problemText += "FAILURE TIMEOUT EXCEPTION!!! " + ex.getMessage();
        } catch (RequestFailedException ex) {
            problemText += "FAILURE REQUEST FAILED!!! " + ex.getMessage();
        } catch (IOException ex) {
            problemText += "FAILURE IO!!! " + ex.getMessage();
        }
        // problemText stays empty when the request succeeded and holds one failure description
        // otherwise.
        Log.debug(TAG, "problemText " + problemText);

        String errorMessage = "";
        // A non-empty errorMessage selects the failure branch below; a missing reply, challenge
        // blob or challenge each give a different message.
        if (result == null) {
            errorMessage = "No Response From Server: " + problemText;
        } else {
            Log.debug(TAG, "Got response from server.");
            if (result.getChallengeBlob() == null) {
                errorMessage = "Null challengeBlob";
            } else if (result.getChallengeBlob().getChallenge() == null) {
                errorMessage = "Null challenge";
            }
        }

        String challenge = "";
        if (!errorMessage.isEmpty()) {
            Log.error(TAG, errorMessage);
            // Any of these failures yields errorCode UNKNOWN, which the ServerTask stores as the
            // session's challenge.
            returnChallenge.errorCode = ChallengeError.UNKNOWN.getValue();
            invokeEventCallback(WifiCredSharingEvent.FAILED, errorMessage);
        } else {
            try {
                Log.debug(TAG, "RESPONSE:\n" +
                        "Expected Response: [redacted]");
                Log.debug(TAG, "Signature: [" + result.getSignature().getFormat() + ":" +
                        result.getSignature().getAlgorithm() + "] " +
                        result.getSignature().getEncodedBlob());

                Log.debug(TAG, "ChallengeBlob:\n" +
                        "Nonce: " + result.getChallengeBlob().getNonce());
                Log.debug(TAG, "DataFP: " + result.getChallengeBlob().getDataFingerprint());
                Log.debug(TAG, "SessionFP: " +
                        result.getChallengeBlob().getSessionFingerprint());
                Log.debug(TAG, "AccessLevel: " +
                        result.getChallengeBlob().getAuthenticatedAccessLevel());

                Log.debug(TAG, "DeviceToChallenge: " +
                        result.getChallengeBlob().getDeviceToChallenge().getDeviceSerialNumber());
                Log.debug(TAG, "Challenge: [" +
                        result.getChallengeBlob().getChallenge().getFormat() + ":" +
                        result.getChallengeBlob()
                                .getChallenge().getAlgorithm() + "] " +
                        result.getChallengeBlob().getChallenge().getEncodedBlob());
            } catch (NullPointerException ex) { // In case some challenge part is null
                Log.error(TAG, "Some response parameter is null.");
                returnChallenge.errorCode = ChallengeError.UNKNOWN.getValue();
                invokeEventCallback(WifiCredSharingEvent.FAILED, errorMessage);
                return returnChallenge;
            }
            // Only the encoded challenge goes to the client; the expected response and the
            // signature stay in the session for getCredentialsAmznServer.
            challenge = result.getChallengeBlob().getChallenge().getEncodedBlob();
            returnChallenge.challengeBlob = new Challenge(wifiCredentialsHash, challenge,
                    accessLevel);
            returnChallenge.errorCode = ChallengeError.NONE.getValue();
            ss.signature = result.getSignature().getEncodedBlob();
            ss.challengeResponse = result.getExpectedChallengeResponse();
            Log.info(TAG, "requestChallengeFromServer got challenge.");
        }
        return returnChallenge;
    }

    private static int getHouseholdID(String uuid) {
        return 7;
    }

    /**
     * Forwards an event to the callbacks registered with the server service.
     *
     * @param eventType - the event to report
     * @param message - a message describing the event
     */
    public void invokeEventCallback(WifiCredSharingEvent eventType, String message) {
        server.invokeEventCallback(eventType, message);
    }

    /**
     * Reads the flag set by the startUserInput thread; it throws if the session is unknown or has
     * expired.
     */
    public boolean isUserInputDone(int sessionID) throws TException,
            WifiCredSharingMagicException {
        SessionState ss = getValidSession(sessionID);
        return ss.userInputDone;
    }

    /**
     * One thread per session; the values the server returns are discarded here, since the calls
     * only hold the flag back until input arrives.
     */
    private void startUserInput(int sessionID) throws WifiCredSharingMagicException {
        final SessionState ss = getValidSession(sessionID);
        // Start waiting for user input.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // AmznServer needs no local input, so the flag is set at once; Manual waits
                    // for a PIN and then a network, and Pin waits only for a PIN.
                    if (ss.authMethod == AuthMethod.AmznServer) {
                        ss.userInputDone = true;
                    } else if (ss.authMethod == AuthMethod.Manual) {
                        server.getPin(GET_USER_INPUT_TIMEOUT_MSECS);
                        server.getUserConfiguredWifi(GET_USER_INPUT_TIMEOUT_MSECS);
                        ss.userInputDone = true;
                    } else if (ss.authMethod == AuthMethod.Pin) {
                        server.getPin(GET_USER_INPUT_TIMEOUT_MSECS);
                        ss.userInputDone = true;
                    }

                } catch (TException e) {
                    // A TException leaves userInputDone false, so a client polling isUserInputDone
                    // keeps seeing false.
                    Log.error(TAG, "startUserInput exception: ", e);
                }
            }
        }).start();
    }

    /**
     * Dispatches on the session's AuthMethod; null is returned if it matches none of the three.
     */
    @Override
    public Credentials getCredentials(int sessionID, String resultFromChallenge)
            throws TException, WifiCredSharingMagicException {
        Log.debug(TAG, "getCredentials sessionID: " + sessionID);
        SessionState ss = getValidSession(sessionID);

        if (ss.authMethod == AuthMethod.AmznServer) {
            return getCredentialsAmznServer(sessionID, resultFromChallenge);
        } else if (ss.authMethod == AuthMethod.Manual) {
            return getCredentialsManual(sessionID, resultFromChallenge);
        } else if (ss.authMethod == AuthMethod.Pin) {
            return getCredentialsPin(sessionID, resultFromChallenge);
        }
        return null;
    }

    @Override
    public EncryptedCredentials getEncryptedCredentials(int sessionID)
            throws WifiCredSharingMagicException, TException {
        // Passes null as the answer, so an AmznServer session always takes the mismatch branch
        // (challengeResponse.equals(null) is false) and yields MISMATCH with an empty payload.
        Credentials credentials = getCredentials(sessionID, null);
        return new EncryptedCredentials(credentials.errorCode, credentials.payload);
    }

    /**
     * Waits only one second for the PIN, since the input thread has already waited for it; the key
     * is derived from the PIN by the session's JPake handler.
     */
    private Credentials getCredentialsPin(int sessionID, String resultFromChallenge)
            throws TException, WifiCredSharingMagicException {
        Log.debug(TAG, "getCredentialsPin");
        SessionState ss = getValidSession(sessionID);
        String pin = server.getPin(ONE_SEC_IN_MILLIS);
        BigInteger key = ss.jpake.getKey(pin);
        byte[] serializedWifiCreds =
                WifiCredSharingUtility.getSerializedWifiCreds(ss.networks.credentials);
        try {
            // Encrypts every network read at session start with the key's decimal string and the
            // nonce from startChallenge; a null params throws NullPointerException.
            String encryptedCredentials =
                    EncryptionUtil.encrypt(serializedWifiCreds, key.toString(), ss.params.nonce);
            sendFinishedEvent();
            // The session is left in the map, so further calls succeed again until it expires or
            // is stopped.
            return new Credentials(ChallengeError.NONE.getValue(), null, encryptedCredentials);
        } catch (GeneralSecurityException e) {
            throw new WifiCredSharingMagicException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new WifiCredSharingMagicException(e.getMessage());
        }
    }

    /**
     * Differs from the Pin path by waiting the full input timeout for the PIN and by sharing only
     * the network the user configured, not the stored ones.
     */
    private Credentials getCredentialsManual(int sessionID, String resultFromChallenge)
            throws TException, WifiCredSharingMagicException {
        Log.debug(TAG, "getCredentialsManual");
        SessionState ss = getValidSession(sessionID);
        String pin = server.getPin(GET_USER_INPUT_TIMEOUT_MSECS);
        BigInteger key = ss.jpake.getKey(pin);
        List<WifiCredential> credentials = new ArrayList<WifiCredential>();
        credentials.add(server.getUserConfiguredWifi(ONE_SEC_IN_MILLIS));
        byte[] serializedWifiCreds =
                WifiCredSharingUtility.getSerializedWifiCreds(credentials);
        try {
            String encryptedCredentials = EncryptionUtil.
                    encrypt(serializedWifiCreds, key.toString(), ss.params.nonce);
            sendFinishedEvent();
            return new Credentials(ChallengeError.NONE.getValue(), null, encryptedCredentials);
        } catch (GeneralSecurityException e) {
            throw new WifiCredSharingMagicException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new WifiCredSharingMagicException(e.getMessage());
        }
    }

    /**
     * Compares the client's answer with the response the server expected; challengeResponse stays
     * null until a ServerTask succeeds, so an early call gets MISMATCH.
     */
    private Credentials getCredentialsAmznServer(int sessionID, String resultFromChallenge)
            throws TException, WifiCredSharingMagicException {
        Log.debug(TAG, "getCredentialsAmznServer");
        Credentials credentials;
        SessionState ss = getValidSession(sessionID);
        if (ss.challengeResponse != null && ss.challengeResponse.equals(resultFromChallenge)) {
            // Removing the session on a match means one id yields credentials once; later calls
            // with it fail as an invalid session.
            sessions.remove(sessionID);
            Log.info(TAG, "solution is valid, returning  credentials.");

            sendFinishedEvent();
            // Returns the networks unencrypted, with the server's signature as payload.
            credentials =
                    new Credentials(ChallengeError.NONE.getValue(), ss.networks.credentials,
                            ss.signature);

        } else {
            String errMsg = "FAILED, client solution doesn't match.";
            Log.error(TAG, errMsg);
            invokeEventCallback(WifiCredSharingEvent.FAILED, errMsg);
            // A mismatch leaves the session in place, so the client may answer again until it
            // expires.
            credentials =
                    new Credentials(ChallengeError.MISMATCH.getValue(), null, "");
        }
        return credentials;
    }

    /*
     * Sends the FINISHED event after a short delay.
     */
    private void sendFinishedEvent() {
        // A separate thread delays FINISHED by one second, so the credentials reply is built and
        // returned before the event fires.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(ONE_SEC_IN_MILLIS);
                } catch (InterruptedException e1) {}
                invokeEventCallback(WifiCredSharingEvent.FINISHED, "");
            }
        }).start();
    }

    /**
     * Does not check the active flag, so expired sessions can be removed too; STOPPED fires only
     * when an entry was removed, and false means the id was unknown.
     */
    public boolean stopWifiCredshare(int sessionID) throws TException {
        boolean valid = sessions.remove(sessionID) != null;
        if (valid) {
            invokeEventCallback(WifiCredSharingEvent.STOPPED, "");
        }
        return valid;
    }

    /**
     * Unknown ids raise an ERROR event and expired ones a FAILED event; both then throw, so
     * callers may use the result without checking it.
     */
    private SessionState getValidSession(int sessionID)
            throws WifiCredSharingMagicException {
        SessionState ss = getSession(sessionID);
        if (ss == null) {
            String errMsg = "Invalid session: " + sessionID;
            Log.error(TAG, errMsg);
            invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
            throw new WifiCredSharingMagicException("Invalid session: " + sessionID);
        }
        if (!ss.active) {
            String errMsg = "Session expired: " + sessionID;
            Log.error(TAG, errMsg);
            invokeEventCallback(WifiCredSharingEvent.FAILED, errMsg);
            throw new WifiCredSharingMagicException("Session expired: " + sessionID);
        }
        return ss;
    }

    /**
     * Returns true once the WifiManager calls are accepted; it does not wait for the device to
     * associate with the network.
     */
    private boolean connectToWifi(WifiInfo info) {
        if (info == null) {
            Log.error(TAG, "Null wifiInfo");
            return false;
        }

        Log.debug(TAG, "connectToWifi " + info.getSSID());
        wifiManager.disconnect();
        Log.debug(TAG, "Disconnected.");
        // Passing true as the second argument asks WifiManager to disable the other configured
        // networks, so the device joins this one.
        if (!wifiManager.enableNetwork(info.getNetworkId(), true)) {
            Log.error(TAG, "Failed to enable network " + info.getSSID());
            return false;
        }

        if (!wifiManager.setWifiEnabled(true)) {
            Log.error(TAG, "Failed to enable wifi.");
            return false;
        }
        Log.debug(TAG, "Connected to " + info.getSSID());
        return true;
    }

    private SessionState getSession(int sessionID) {
        return sessions.get(sessionID);
    }

    /**
     * Runs on the three-thread executor, so a slow server exchange never holds a Thrift request
     * thread.
     */
    private class ServerTask extends TaskExecutor.Task {
        private int sessionID;

        ServerTask(int sessionID) {
            this.sessionID = sessionID;
        }

        @Override
        protected void doRun() {
            // The remote request goes over the server's current wifi; if switching fails the
            // session's challenge stays NOT_READY.
            if (!connectToWifi(server.getCurrentWifi())) {
                String errMsg = "Failed to re-connect to wifi.";
                invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
                return;
            }

            // Switches back to the client's network only after a challenge was stored; after a
            // failure the device stays on the current wifi.
            if (requestChallenge()) {
                try {
                    // Uses getValidSession, so a session that expired during the exchange skips
                    // the switch back and only logs.
                    SessionState ss = getValidSession(sessionID);
                    connectToWifi(ss.clientWifi);
                } catch (WifiCredSharingMagicException e) {
                    Log.error(TAG, "Invalid session", e);
                }
            }
        }

        /**
         * Checks the session again, since it may have been stopped or expired between
         * startChallenge and the task running.
         */
        private boolean requestChallenge() {
            ChallengeFromServer returnChallenge;
            String errMsg;
            SessionState ss = getSession(sessionID);
            if (ss == null || !ss.active) {
                errMsg = "Invalid session id.";
                Log.error(TAG, errMsg);
                invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
                return false;
            }
            try {
                returnChallenge = requestChallengeFromServer(sessionID);
            } catch (EncryptionException e) {
                errMsg = "Encryption exception ";
                Log.error(TAG, errMsg, e);
                // ss.challenge is the NOT_READY placeholder set in startChallenge, so it is not
                // null here and getChallenge reports UNKNOWN.
                ss.challenge.errorCode = ChallengeError.UNKNOWN.getValue();
                invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
                return false;
            }
            if (returnChallenge == null) {
                ss.challenge.errorCode = ChallengeError.UNKNOWN.getValue();
                errMsg = "Failed to get challenge.";
                Log.error(TAG, errMsg);
                invokeEventCallback(WifiCredSharingEvent.ERROR, errMsg);
                return false;
            }
            // Stored even when the code is an error, so getChallenge returns that code to the
            // client.
            ss.challenge = returnChallenge;
            if (returnChallenge.errorCode != ChallengeError.NONE.getValue()) {
                errMsg = "Failed to generate challenge for session " + sessionID +
                        "  errorCode: " + returnChallenge.errorCode;
                Log.warning(TAG, errMsg);
                invokeEventCallback(WifiCredSharingEvent.FAILED, errMsg);
                return false;
            } else {
                Log.info(TAG, "Challenge generated for session " + sessionID);
                return true;
            }
        }
    }

    /**
     * Holds everything one session needs between calls; it is created in startWifiCredshare and
     * filled in by startChallenge and the ServerTask.
     */
    private class SessionState {
        public int sessionID;
        /**
         * Volatile because the timeout thread writes it while request threads and ServerTasks read
         * it.
         */
        private volatile boolean active;

        /** the public SSL session key, sent to the Amzn Server as session fingerprint. */
        public String publicSSLSessionKey;
        /** additional information which needs to be sent to the Amzn Server */
        public ChallengeParams params;
        /** challange received from AMZN server used to communicate with client */
        public ChallengeFromServer challenge;
        /** challange's expected response, used to compare with response from client */
        public String challengeResponse;
        /**
         * The server's signature, returned as the payload with the credentials when the client
         * answers correctly.
         */
        public String signature;
        /** whether the user input is ready or not */
        public boolean userInputDone;
        public AuthMethod authMethod;
        /** the networks read as the session started, whose credentials it shares */
        public WifiCredSharingUtility.ReadWifiNetworkResult networks;

        /**
         * Network the device was on when startChallenge ran; the ServerTask reconnects to it after
         * the exchange.
         */
        public WifiInfo clientWifi;
        /**
         * Set in startWifiCredshare from the requesting transport, or to the local device for
         * in-process callers; startChallenge uses it to choose how to get the key.
         */
        public Device clientDevice;
        /**
         * One handler per session, created with it, so each session derives its own key from the
         * PIN.
         */
        public JPakeServerHandler jpake;

        public SessionState(int sessionID) {
            this.sessionID = sessionID;
            this.active = true;
            this.jpake = new JPakeServerHandler();
        }

        /**
         * Each session gets its own one-thread scheduler; shutdown after scheduling still lets the
         * delayed task run under the executor's default policy, and the thread ends after it.
         */
        public void start() {
            Log.info(TAG, "Session " + sessionID + " started.");
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    handleTimeout();
                }
            },
                    SESSION_TIMEOUT_SECS,
                    TimeUnit.SECONDS);
            executor.shutdown();
        }

        /**
         * Only clears the active flag: the map entry remains, and getValidSession reports the
         * expiry to later calls.
         */
        public void handleTimeout() {
            Log.warning(TAG, "Timeout triggered for session: " + sessionID);
            active = false;
        }
    }
}
