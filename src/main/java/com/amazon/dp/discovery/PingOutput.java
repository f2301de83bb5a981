/*
 * Holds a ping reply, made of a text message and a nullable alive flag, and orders, compares and
 * hashes instances by the message first and the flag second.
 */
package com.amazon.dp.discovery;

public class PingOutput implements Comparable<PingOutput> {
    private String message;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean isAlive;
    /**
     * The message decides unless it ties, in which case the flag decides. A null argument gives
     * -1, and a null field sorts before a non-null one.
     */
    public int compareTo(PingOutput other) {
        int iRC = 0;
        if (other == null) { return -1; }
        if (other == this) { return 0; }
        Object _this;
        Object _that;
        /* string */ _this = getMessage();
        /* string */ _that = other.getMessage();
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
        /* Boolean */ _this = isIsAlive();
        /* Boolean */ _that = other.isIsAlive();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            if (_this instanceof Comparable) {
                // Boolean ordering puts false before true, so with equal messages a reply whose
                // flag is false sorts first.
                iRC = ((Comparable<Boolean>)_this).compareTo((Boolean) _that);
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
            if (!(o instanceof PingOutput)) {
                bOK = false;
            } else {
                bOK = (compareTo((PingOutput) o) == 0);
            }
        }
        return bOK;
    }
    public String getMessage() {
        return this.message;
    }
    /**
     * Boolean.hashCode is 1231 for true and 1237 for false, so a reply with a null message and a
     * true flag hashes to 1 + 0 + 1231 = 1232.
     */
    public int hashCode() {
        int iHC = 1;
        iHC += /* string */ (getMessage() == null ? 0 : getMessage().hashCode());
        iHC += /* Boolean */ (isIsAlive() == null ? 0 : isIsAlive().hashCode());
        return iHC;
    }
    /**
     * Returns the stored object unchanged, so it may be null and callers unboxing it must handle
     * that.
     */
    public Boolean isIsAlive() {
        return this.isAlive;
    }
    public void setIsAlive(Boolean isAlive) {
        this.isAlive = isAlive;
    }
    public void setMessage(String message) {
        this.message = message;
    }
}
