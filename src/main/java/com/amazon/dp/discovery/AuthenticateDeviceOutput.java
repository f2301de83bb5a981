/*
 * Holds the result of authenticating a device: a signature blob, a challenge blob and the
 * challenge response expected back from the client, each filled in through its setter. Equality,
 * hashing and ordering all derive from those three fields. equals delegates to compareTo, which
 * compares the challenge blob, then the expected response, then the signature, and stops at the
 * first difference.
 */
package com.amazon.dp.discovery;

/**
 * The result of authenticating a device.
 */
public class AuthenticateDeviceOutput implements Comparable<AuthenticateDeviceOutput> {

    /**
     * An encrypted blob containing the signature.
     */
    private EncryptedBlob signature;

    /**
     * The {@link ChallengeBlob} of the authentication.
     */
    private ChallengeBlob challengeBlob;

    /**
     * The challenge response expected back from the client.
     */
    private String expectedChallengeResponse;

    /**
     * The default constructor for AuthenticateDeviceOutput object.
     */
    public AuthenticateDeviceOutput() {
        super();
    }

    public EncryptedBlob getSignature() {
        return this.signature;
    }

    public void setSignature(EncryptedBlob signature) {
        this.signature = signature;
    }

    public ChallengeBlob getChallengeBlob() {
        return this.challengeBlob;
    }

    public void setChallengeBlob(ChallengeBlob challengeBlob) {
        this.challengeBlob = challengeBlob;
    }

    /**
     * The challenge response expected back from the client.
     *
     * @return Returns the expected challenge response.
     */
    public String getExpectedChallengeResponse() {
        return this.expectedChallengeResponse;
    }

    public void setExpectedChallengeResponse(String expectedChallengeResponse) {
        this.expectedChallengeResponse = expectedChallengeResponse;
    }

    @Override
    public int hashCode() {
        // Starting at 1 and adding each field's hash makes the result independent of field order,
        // and null fields add 0, so an all-null instance hashes to 1.
        int hash = 1;
        hash += (getChallengeBlob() == null ? 0 : getChallengeBlob().hashCode());
        hash += (getExpectedChallengeResponse() == null ? 0 : getExpectedChallengeResponse()
                .hashCode());
        hash += (getSignature() != null ? getSignature().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal exactly when compareTo finds no differing field, so equality and
        // sort order stay consistent.
        return obj == this || obj instanceof AuthenticateDeviceOutput
                && compareTo((AuthenticateDeviceOutput) obj) == 0;
    }

    @Override
    public int compareTo(AuthenticateDeviceOutput o) {
        // A null argument sorts after this instance instead of throwing.
        if (o == null) {
            return -1;
        } else if (o == this) {
            return 0;
        }
        int lastComparison = 0;
        lastComparison = compareField(getChallengeBlob(), o.getChallengeBlob());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getExpectedChallengeResponse(),
                o.getExpectedChallengeResponse());
        if (lastComparison != 0) {
            return lastComparison;
        }
        lastComparison = compareField(getSignature(), o.getSignature());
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
        // Catches the same reference and the both-null case before any null test, returning 0.
        if (left == right) {
            return 0;
        }
        // Nulls sort first: a null left against a non-null right gives -1.
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        // A Comparable field, such as the String response, decides by its own compareTo.
        if (left instanceof Comparable) {
            return ((Comparable) left).compareTo(right);
        }
        // Unequal values that are not Comparable are ordered by hash code; unequal values with the
        // same hash still compare as 0.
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
