package com.amazon.dp.discovery;

/**
 * The challenge for a device. It holds the fingerprints, the device to be challenged, the
 * access level, the nonce and the encrypted challenge.
 */
public class ChallengeBlob implements Comparable<ChallengeBlob> {

    /**
     * The fingerprint of the data for the client being challenged.
     */
    private String dataFingerprint;

    /**
     * The fingerprint of the session that is expected to respond back to the challenger.
     */
    private String sessionFingerprint;

    /**
     * The device to create the challenge for.
     */
    private DeviceRadioInfo deviceToChallenge;

    /**
     * The resolved access level of the endpoint being challenged.
     */
    private String authenticatedAccessLevel;

    /**
     * The nonce of the challenge.
     */
    private long nonce;

    /**
     * An encrypted blob containing the challenge.
     */
    private EncryptedBlob challenge;

    /**
     * The default constructor for ChallengeBlob object.
     */
    public ChallengeBlob() {
        super();
    }

    /**
     * The resolved access level of the endpoint being challenged.
     *
     * @return Returns the authenticated access level.
     */
    public String getAuthenticatedAccessLevel() {
        return this.authenticatedAccessLevel;
    }

    public void setAuthenticatedAccessLevel(String authenticatedAccessLevel) {
        this.authenticatedAccessLevel = authenticatedAccessLevel;
    }

    /**
     * The device to create the challenge for.
     *
     * @return Returns the RadioInfo of the device to generate a challenge from.
     */
    public DeviceRadioInfo getDeviceToChallenge() {
        return this.deviceToChallenge;
    }

    public void setDeviceToChallenge(DeviceRadioInfo deviceToChallenge) {
        this.deviceToChallenge = deviceToChallenge;
    }

    /**
     * The fingerprint of the data for the client being challenged.
     *
     * @return Returns the fingerprint of the data.
     */
    public String getDataFingerprint() {
        return this.dataFingerprint;
    }

    public void setDataFingerprint(String dataFingerprint) {
        this.dataFingerprint = dataFingerprint;
    }

    public EncryptedBlob getChallenge() {
        return this.challenge;
    }

    public void setChallenge(EncryptedBlob challenge) {
        this.challenge = challenge;
    }

    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
    }

    /**
     * The fingerprint of the session that is expected to respond back to the challenger.
     *
     * @return Returns the fingerprint of the session to respond back.
     */
    public String getSessionFingerprint() {
        return this.sessionFingerprint;
    }

    public void setSessionFingerprint(String sessionFingerprint) {
        this.sessionFingerprint = sessionFingerprint;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash += (getDataFingerprint() == null ? 0 : getDataFingerprint().hashCode());
        hash += (getSessionFingerprint() == null ? 0 : getSessionFingerprint().hashCode());
        hash += (getDeviceToChallenge() == null ? 0 : getDeviceToChallenge().hashCode());
        hash += (getAuthenticatedAccessLevel() == null ? 0 : getAuthenticatedAccessLevel()
                .hashCode());
        hash += (int) getNonce();
        hash += (getChallenge() != null ? getChallenge().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof ChallengeBlob && compareTo((ChallengeBlob) obj) == 0;
    }

    @Override
    public int compareTo(ChallengeBlob o) {
        if (o == null) {
            return -1;
        } else if (o == this) {
            return 0;
        }
        int lastComparison = 0;
        lastComparison = compareField(getDataFingerprint(), o.getDataFingerprint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getSessionFingerprint(), o.getSessionFingerprint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getDeviceToChallenge(), o.getDeviceToChallenge());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getAuthenticatedAccessLevel(),
                o.getAuthenticatedAccessLevel());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (getNonce() < o.getNonce()) {
            return -1;
        } else if (getNonce() > o.getNonce()) {
            return 1;
        }
        lastComparison = compareField(getChallenge(), o.getChallenge());
        if (lastComparison != 0) {
            return lastComparison;
        }
        return 0;
    }

    /**
     * Orders nulls first, then uses natural ordering if available, otherwise hash codes of
     * unequal values.
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private static int compareField(Object left, Object right) {
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        if (left instanceof Comparable) {
            return ((Comparable) left).compareTo(right);
        }
        if (!left.equals(right)) {
            int leftHash = left.hashCode();
            int rightHash = right.hashCode();
            if (leftHash < rightHash) {
                return -1;
            }
            if (leftHash > rightHash) {
                return 1;
            }
        }
        return 0;
    }

}
