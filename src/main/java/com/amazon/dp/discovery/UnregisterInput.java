/*
 * Holds a single namespace string, and computes ordering, equality and hashing from it alone.
 */
package com.amazon.dp.discovery;

public class UnregisterInput implements Comparable<UnregisterInput> {
    private String namespace;

    /**
     * A null argument gives -1, and a null namespace sorts before any set one. Otherwise
     * String.compareTo decides, so "B" precedes "a" because uppercase letters have lower char
     * codes.
     */
    public int compareTo(UnregisterInput other) {
        if (other == null)
            return -1;
        if (other == this)
            return 0;
        String namespace = getNamespace();
        String otherNamespace = other.getNamespace();
        if (namespace != otherNamespace) {
            if (namespace == null)
                return -1;
            if (otherNamespace == null)
                return 1;
            // String is always Comparable, so the hashCode branch below is never taken for this
            // field.
            if ((namespace instanceof Comparable)) {
                int result = ((Comparable) namespace).compareTo(otherNamespace);
                if (result != 0)
                    return result;
            } else if (!namespace.equals(otherNamespace)) {
                int hash = namespace.hashCode();
                int otherHash = otherNamespace.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }
        return 0;
    }

    /**
     * Objects that compare 0 hold the same text, so they also get the same hashCode below.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof UnregisterInput))
            return false;
        return compareTo((UnregisterInput) obj) == 0;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public int hashCode() {
        // Example: namespace "a" hashes to 97, giving 98; a null namespace gives 1.
        return (getNamespace() == null ? 0 : getNamespace().hashCode()) + 1;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
