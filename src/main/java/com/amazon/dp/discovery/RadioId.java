/*
 * Wraps a single radio identifier string and defines order, equality and hashing on it alone.
 */
package com.amazon.dp.discovery;

public class RadioId implements Comparable<RadioId> {
    private String radioId;
    /**
     * Orders by the identifier string lexicographically. A null identifier sorts before any
     * non-null one, and a null argument gives -1. Separate instances holding the same text compare
     * as 0 and are therefore equal.
     */
    public int compareTo(RadioId other) {
        int iRC = 0;
        if (other == null) { return -1; }
        if (other == this) { return 0; }
        Object _this;
        Object _that;
        /* string */ _this = getRadioId();
        /* string */ _that = other.getRadioId();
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
    public boolean equals(Object o) {
        boolean bOK = true;
        if (o != this) {
            if (!(o instanceof RadioId)) {
                bOK = false;
            } else {
                bOK = (compareTo((RadioId) o) == 0);
            }
        }
        return bOK;
    }
    public String getRadioId() {
        return this.radioId;
    }
    /**
     * Returns 1 plus the identifier's String hash, or 1 when it is null; for "a" that is 1 + 97 =
     * 98.
     */
    public int hashCode() {
        int iHC = 1;
        iHC += /* string */ (getRadioId() == null ? 0 : getRadioId().hashCode());
        return iHC;
    }
    public void setRadioId(String radioId) {
        this.radioId = radioId;
    }
}
