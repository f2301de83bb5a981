/*
 * Pairs an availability string with a namespace. compareTo orders by availability first and
 * namespace second, equals means compareTo returned 0, and hashCode sums the hashes of both
 * fields.
 */
package com.amazon.dp.discovery;

public class UpdateStatusInput implements Comparable<UpdateStatusInput> {
    private String availability;
    private String namespace;

    /**
     * A null argument gives -1. Namespace is checked only when the availabilities match or are
     * both null. Example: ("up","x") sorts before ("up","y"), and ("down","z") sorts before both
     * because "down" < "up".
     */
    public int compareTo(UpdateStatusInput other) {
        if (other == null)
            return -1;
        if (other == this)
            return 0;
        int result;

        String availability = getAvailability();
        String otherAvailability = other.getAvailability();
        // When both values are null or the same reference, the check moves on to namespace. When
        // only one side is null, that side sorts first.
        if (availability != otherAvailability) {
            if (availability == null)
                return -1;
            if (otherAvailability == null)
                return 1;
            if ((availability instanceof Comparable)) {
                result = ((Comparable) availability).compareTo(otherAvailability);
                if (result != 0)
                    return result;
            } else if (!availability.equals(otherAvailability)) {
                int hash = availability.hashCode();
                int otherHash = otherAvailability.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        String namespace = getNamespace();
        String otherNamespace = other.getNamespace();
        if (namespace != otherNamespace) {
            if (namespace == null)
                return -1;
            if (otherNamespace == null)
                return 1;
            if ((namespace instanceof Comparable)) {
                result = ((Comparable) namespace).compareTo(otherNamespace);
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

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof UpdateStatusInput))
            return false;
        return compareTo((UpdateStatusInput) obj) == 0;
    }

    public String getAvailability() {
        return this.availability;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public int hashCode() {
        // A null field counts 0, plus a constant 1. Because the two hashes are added, ("a","b")
        // and ("b","a") both give 97 + 1 + 98 = 196 while still comparing unequal.
        return (getAvailability() == null ? 0 : getAvailability().hashCode()) + 1
                + (getNamespace() != null ? getNamespace().hashCode() : 0);
    }

    /**
     * Setters store values as given, and changing either field alters hashCode and ordering, so a
     * stored key should not be changed.
     */
    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
