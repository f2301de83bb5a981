/*
 * Carries two optional string parameters, accessLevel and namespace, and derives ordering,
 * equality and hashing from them in that order.
 */
package com.amazon.dp.discovery;

public class GetDevicesInput implements Comparable<GetDevicesInput> {
    private String accessLevel;
    private String namespace;
    /**
     * Compares accessLevel first and namespace only on a tie, both lexicographically. Null fields
     * sort first, and a null argument gives -1. Example: ("admin", "b") against ("admin", "a")
     * ties on accessLevel, then "b".compareTo("a") gives 1.
     */
    public int compareTo(GetDevicesInput other) {
        int iRC = 0;
        if (other == null) { return -1; }
        if (other == this) { return 0; }
        Object _this;
        Object _that;
        /* string */ _this = getAccessLevel();
        /* string */ _that = other.getAccessLevel();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            // Both fields are declared String, so any non-null value takes this branch. The
            // hash-code fallback below is reached only by values that are not Comparable.
            if (_this instanceof Comparable) {
                iRC = ((Comparable<String>)_this).compareTo((String) _that);
                if (iRC != 0) { return iRC; }
            } else if (!_this.equals(_that)) {
                int ihc1 = _this.hashCode();
                int ihc2 = _that.hashCode();
                if (ihc1 < ihc2) { return -1; }
                if (ihc1 > ihc2) { return 1; }
            }
        }
        /* string */ _this = getNamespace();
        /* string */ _that = other.getNamespace();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            if (_this instanceof Comparable) {
                iRC = ((Comparable<String>)_this).compareTo((String) _that);
                if (iRC != 0) { return iRC; }
            } else if (!_this.equals(_that)) {
                int ihc1 = _this.hashCode();
                int ihc2 = _that.hashCode();
                if (ihc1 < ihc2) { return -1; }
                if (ihc1 > ihc2) { return 1; }
            }
        }
        return iRC;
    }
    /**
     * True for the same instance, or when compareTo finds both fields tied. Null and other types
     * give false.
     */
    public boolean equals(Object o) {
        boolean bOK = true;
        if (o != this) {
            if (!(o instanceof GetDevicesInput)) {
                bOK = false;
            } else {
                bOK = (compareTo((GetDevicesInput) o) == 0);
            }
        }
        return bOK;
    }
    public String getAccessLevel() {
        return this.accessLevel;
    }
    public String getNamespace() {
        return this.namespace;
    }
    /**
     * Adds each non-null field's hash to 1, with a null field adding 0, so an instance with both
     * fields null hashes to 1.
     */
    public int hashCode() {
        int iHC = 1;
        iHC += /* string */ (getAccessLevel() == null ? 0 : getAccessLevel().hashCode());
        iHC += /* string */ (getNamespace() == null ? 0 : getNamespace().hashCode());
        return iHC;
    }
    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
