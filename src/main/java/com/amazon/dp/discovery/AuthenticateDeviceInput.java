package com.amazon.dp.discovery;

/**
 * The input for authenticating a device.
 */
public class AuthenticateDeviceInput implements Comparable<AuthenticateDeviceInput> {

    /**
     * The fingerprint of the session for the client requesting authentication.
     */
    private String sessionFingerprint;

    /**
     * The fingerprint of the client's data.
     */
    private String dataFingerprint;

    /**
     * The access level that should be resolved for the given device.
     */
    private String accessLevel;

    /**
     * The RadioInfo of the device being authenticated.
     */
    private DeviceRadioInfo deviceToAuthenticate;

    /**
     * The nonce of the authentication.
     */
    private long nonce;

    /**
     * The default constructor for AuthenticateDeviceInput object.
     */
    public AuthenticateDeviceInput() {
    }

    /**
     * The RadioInfo of the device being authenticated.
     *
     * @return Returns the RadioInfo of the device being authenticated.
     */
    public DeviceRadioInfo getDeviceToAuthenticate() {
        return this.deviceToAuthenticate;
    }

    public void setDeviceToAuthenticate(DeviceRadioInfo deviceToAuthenticate) {
        this.deviceToAuthenticate = deviceToAuthenticate;
    }

    /**
     * The nonce of the authentication.
     *
     * @return Returns the nonce.
     */
    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
    }

    /**
     * The access level that should be resolved for the given device.
     *
     * @return Returns the access level that should be resolved for the given device.
     */
    public String getAccessLevel() {
        return this.accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * The fingerprint of the client's data.
     *
     * @return Returns the fingerprint of the client's data.
     */
    public String getDataFingerprint() {
        return this.dataFingerprint;
    }

    public void setDataFingerprint(String dataFingerprint) {
        this.dataFingerprint = dataFingerprint;
    }

    /**
     * The fingerprint of the session for the client requesting authentication.
     *
     * @return Returns the fingerprint of the session.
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
        hash += (getSessionFingerprint() == null ? 0 : getSessionFingerprint().hashCode());
        hash += (getDataFingerprint() == null ? 0 : getDataFingerprint().hashCode());
        hash += (getAccessLevel() == null ? 0 : getAccessLevel().hashCode());
        hash += (int) getNonce();
        hash += (getDeviceToAuthenticate() != null ? getDeviceToAuthenticate().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof AuthenticateDeviceInput
                && compareTo((AuthenticateDeviceInput) obj) == 0;
    }

    @Override
    public int compareTo(AuthenticateDeviceInput o) {
        if (o == null) {
            return -1;
        } else if (o == this) {
            return 0;
        }
        int lastComparison = 0;
        lastComparison = compareField(getSessionFingerprint(), o.getSessionFingerprint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getDataFingerprint(), o.getDataFingerprint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getAccessLevel(), o.getAccessLevel());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (getNonce() < o.getNonce()) {
            return -1;
        } else if (getNonce() > o.getNonce()) {
            return 1;
        }
        lastComparison = compareField(getDeviceToAuthenticate(), o.getDeviceToAuthenticate());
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
