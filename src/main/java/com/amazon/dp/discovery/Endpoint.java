/*
 * Pairs a URL string with a protocol string as a mutable bean and defines ordering, equality and
 * hashing over the two. compareTo orders by URL first and protocol second, with null values first.
 * equals means compareTo returns zero, and hashCode sums the two string hashes.
 */
package com.amazon.dp.discovery;

/**
 * <p>
 * Describes device endpoint
 * </p>
 */
public class Endpoint implements Comparable<Endpoint> {

    private String protocol;

    private String url;

    /**
     * Both fields are Strings, so set values always use String.compareTo. Example: URLs "u1" and
     * "u2" differ at the last character, giving -1, and protocol is never read. A null argument
     * gives -1.
     */
    @Override
    public int compareTo(final Endpoint other) {
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else {
            int result;
            {
                String lhs = getUrl();
                String rhs = other.getUrl();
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
                // Protocol is compared only when the URLs are the same text or both null.
                String lhs = getProtocol();
                String rhs = other.getProtocol();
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
            return 0;
        }
    }

    /**
     * Any Endpoint with the same URL and protocol text is equal, regardless of instance. Null or
     * another type is unequal.
     */
    @Override
    public boolean equals(final Object other) {
        boolean result;

        if (other == this) {
            result = true;
        } else if (other instanceof Endpoint) {
            result = compareTo((Endpoint) other) == 0;
        } else {
            result = false;
        }

        return result;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Summing from 1 keeps field order out of the hash. Example: url "a" (97) and protocol "b"
        // (98) give 196, as does the swapped pair, which equals still tells apart.
        final int prime = 1;

        int hashCode = prime;
        hashCode += (getUrl() == null) ? 0 : getUrl().hashCode();
        hashCode += (getProtocol() == null) ? 0 : getProtocol().hashCode();
        return hashCode;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

}
