/*
 * Holds an encoded blob string together with its format and algorithm labels, and defines
 * ordering, equality and hashing over those three strings. compareTo checks the encoded blob
 * first, then format, then algorithm, stopping at the first difference. equals means compareTo
 * returns zero, and hashCode sums the three string hashes.
 */
package com.amazon.dp.discovery;

/**
 * A mutable bean: setters replace fields directly, and nothing here validates or decodes the
 * stored strings.
 */
public class EncryptedBlob implements Comparable<EncryptedBlob> {

    private String algorithm;

    private String encodedBlob;

    private String format;

    /**
     * Null-first ordering: a null argument gives -1, a null field sorts before a set one, and
     * identical references tie. All fields are Strings, so each set pair uses String.compareTo and
     * the hash fallback branches are never taken here.
     */
    @Override
    public int compareTo(final EncryptedBlob other) {
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else {
            int result;
            {
                // The encoded blob is the primary key, so blobs with different payload text are
                // ordered by that text alone. Example: "AB" sorts before "AC", giving -1 at the
                // second character.
                String lhs = getEncodedBlob();
                String rhs = other.getEncodedBlob();
                if (lhs != rhs) {
                    if (lhs == null) {
                        return -1;
                    } else if (rhs == null) {
                        return 1;
                    } else if (lhs instanceof java.lang.Comparable) {
                        result = ((java.lang.Comparable) lhs).compareTo(rhs);
                        if (result != 0)
                            return result;
                    } else if (!lhs.equals(rhs)) {
                        int lhsHashCode = lhs.hashCode();
                        int rhsHashCode = rhs.hashCode();
                        if (lhsHashCode < rhsHashCode)
                            return -1;
                        else if (lhsHashCode > rhsHashCode)
                            return 1;
                    }
                }
            }
            {
                String lhs = getFormat();
                String rhs = other.getFormat();
                if (lhs != rhs) {
                    if (lhs == null) {
                        return -1;
                    } else if (rhs == null) {
                        return 1;
                    } else if (lhs instanceof java.lang.Comparable) {
                        result = ((java.lang.Comparable) lhs).compareTo(rhs);
                        if (result != 0)
                            return result;
                    } else if (!lhs.equals(rhs)) {
                        int lhsHashCode = lhs.hashCode();
                        int rhsHashCode = rhs.hashCode();
                        if (lhsHashCode < rhsHashCode)
                            return -1;
                        else if (lhsHashCode > rhsHashCode)
                            return 1;
                    }
                }
            }
            {
                // Algorithm decides only when blob and format both tie.
                String lhs = getAlgorithm();
                String rhs = other.getAlgorithm();
                if (lhs != rhs) {
                    if (lhs == null) {
                        return -1;
                    } else if (rhs == null) {
                        return 1;
                    } else if (lhs instanceof java.lang.Comparable) {
                        result = ((java.lang.Comparable) lhs).compareTo(rhs);
                        if (result != 0)
                            return result;
                    } else if (!lhs.equals(rhs)) {
                        int lhsHashCode = lhs.hashCode();
                        int rhsHashCode = rhs.hashCode();
                        if (lhsHashCode < rhsHashCode)
                            return -1;
                        else if (lhsHashCode > rhsHashCode)
                            return 1;
                    }
                }
            }
            // Every field is equal as text (or both null), so equals reports these as equal.
            return 0;
        }
    }

    @Override
    public boolean equals(final Object other) {
        boolean result;

        if (other == this) {
            result = true;
        } else if (other instanceof EncryptedBlob) {
            result = compareTo((EncryptedBlob) other) == 0;
        } else {
            result = false;
        }

        return result;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getEncodedBlob() {
        return encodedBlob;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public int hashCode() {
        // Starting at 1 and adding each hash (0 for null) yields the same value whichever field
        // holds which string. Example: format "a" (97) with algorithm "b" (98) and no blob gives
        // 196, as does format "b" with algorithm "a", although compareTo tells those apart.
        final int prime = 1;

        int hashCode = prime;
        hashCode += (getEncodedBlob() == null) ? 0 : getEncodedBlob().hashCode();
        hashCode += (getFormat() == null) ? 0 : getFormat().hashCode();
        hashCode += (getAlgorithm() == null) ? 0 : getAlgorithm().hashCode();
        return hashCode;
    }

    public void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    public void setEncodedBlob(final String encodedBlob) {
        this.encodedBlob = encodedBlob;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

}
