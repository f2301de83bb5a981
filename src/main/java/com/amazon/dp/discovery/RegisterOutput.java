/*
 * Wraps one nullable Boolean result flag, and derives ordering, equality and hashing from that
 * single field.
 */
package com.amazon.dp.discovery;

public class RegisterOutput implements Comparable<RegisterOutput> {
    private Boolean ok;

    /**
     * A null argument returns -1. Otherwise a null flag sorts before a set one, and
     * Boolean.compareTo puts false before true, so the order is null, false, true.
     */
    public int compareTo(RegisterOutput other) {
        if (other == null)
            return -1;
        if (other == this)
            return 0;
        Boolean ok = isOk();
        Boolean otherOk = other.isOk();
        if (ok != otherOk) {
            if (ok == null)
                return -1;
            if (otherOk == null)
                return 1;
            if ((ok instanceof Comparable)) {
                int result = ((Comparable) ok).compareTo(otherOk);
                if (result != 0)
                    return result;
            } else if (!ok.equals(otherOk)) {
                int hash = ok.hashCode();
                int otherHash = otherOk.hashCode();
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
        if (!(obj instanceof RegisterOutput))
            return false;
        return compareTo((RegisterOutput) obj) == 0;
    }

    public int hashCode() {
        // Boolean.TRUE hashes to 1231 and FALSE to 1237, so this yields 1232 or 1238, or 1 when
        // the flag is null.
        return (isOk() == null ? 0 : isOk().hashCode()) + 1;
    }

    public Boolean isOk() {
        return this.ok;
    }

    public void setOk(Boolean ok) {
        this.ok = ok;
    }
}
