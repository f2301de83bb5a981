/*
 * Describes one service as a mutable bean of a name, sid, two version strings and three string
 * lists, filled through setters. compareTo walks the fields in a fixed sequence. equals is defined
 * as compareTo returning 0, so both rest on that one routine. hashCode sums the hashes of every
 * field, so it changes whenever a setter changes a field. An instance should not be mutated while
 * it is held in a HashSet or used as a HashMap key.
 */
package com.amazon.dp.discovery;

import java.util.List;

public class Service implements Comparable<Service> {
    /**
     * The setters store the list references as given and the getters return those same references,
     * so callers share the lists with this object.
     */
    private List<String> accessLevels;
    private List<String> flags;
    private String minSupportedVersion;
    private String name;
    private List<String> securityLevels;
    private String sid;
    private String version;

    /**
     * Returns -1 when other is null, so a non-null service sorts ahead of a null argument.
     * Otherwise it checks name, minSupportedVersion, sid, flags, securityLevels, accessLevels and
     * version in that order. The first field that differs decides the result, and 0 means all
     * seven matched.
     */
    public int compareTo(Service other) {
        if (other == null)
            return -1;
        if (other == this)
            return 0;
        int result;

        String name = getName();
        String otherName = other.getName();
        // The reference test skips the comparison when both values are the same object or both are
        // null. When only one value is null, that side sorts first.
        if (name != otherName) {
            if (name == null)
                return -1;
            if (otherName == null)
                return 1;
            // String is final and Comparable, so this branch always runs for the String fields and
            // the hashCode branch is never reached for them; ordering is lexicographic by char.
            if ((name instanceof Comparable)) {
                result = ((Comparable) name).compareTo(otherName);
                if (result != 0)
                    return result;
            } else if (!name.equals(otherName)) {
                int hash = name.hashCode();
                int otherHash = otherName.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        String minSupportedVersion = getMinSupportedVersion();
        String otherMinSupportedVersion = other.getMinSupportedVersion();
        if (minSupportedVersion != otherMinSupportedVersion) {
            if (minSupportedVersion == null)
                return -1;
            if (otherMinSupportedVersion == null)
                return 1;
            if ((minSupportedVersion instanceof Comparable)) {
                // Versions compare as plain strings, not as numbers: "10.0" sorts before "9.0"
                // because '1' is less than '9'.
                result = ((Comparable) minSupportedVersion).compareTo(otherMinSupportedVersion);
                if (result != 0)
                    return result;
            } else if (!minSupportedVersion.equals(otherMinSupportedVersion)) {
                int hash = minSupportedVersion.hashCode();
                int otherHash = otherMinSupportedVersion.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        String sid = getSid();
        String otherSid = other.getSid();
        if (sid != otherSid) {
            if (sid == null)
                return -1;
            if (otherSid == null)
                return 1;
            if ((sid instanceof Comparable)) {
                result = ((Comparable) sid).compareTo(otherSid);
                if (result != 0)
                    return result;
            } else if (!sid.equals(otherSid)) {
                int hash = sid.hashCode();
                int otherHash = otherSid.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        List<String> flags = getFlags();
        List<String> otherFlags = other.getFlags();
        if (flags != otherFlags) {
            if (flags == null)
                return -1;
            if (otherFlags == null)
                return 1;
            // List does not extend Comparable, so with ArrayList or similar lists the else branch
            // runs. Equal lists fall through to the next field, and lists whose hashCode values
            // differ are ordered by them.
            if ((flags instanceof Comparable)) {
                result = ((Comparable) flags).compareTo(otherFlags);
                if (result != 0)
                    return result;
            } else if (!flags.equals(otherFlags)) {
                // Element order counts: ["a","b"] and ["b","a"] are not equal under List.equals.
                int hash = flags.hashCode();
                int otherHash = otherFlags.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        List<String> securityLevels = getSecurityLevels();
        List<String> otherSecurityLevels = other.getSecurityLevels();
        if (securityLevels != otherSecurityLevels) {
            if (securityLevels == null)
                return -1;
            if (otherSecurityLevels == null)
                return 1;
            if ((securityLevels instanceof Comparable)) {
                result = ((Comparable) securityLevels).compareTo(otherSecurityLevels);
                if (result != 0)
                    return result;
            } else if (!securityLevels.equals(otherSecurityLevels)) {
                int hash = securityLevels.hashCode();
                int otherHash = otherSecurityLevels.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        List<String> accessLevels = getAccessLevels();
        List<String> otherAccessLevels = other.getAccessLevels();
        if (accessLevels != otherAccessLevels) {
            if (accessLevels == null)
                return -1;
            if (otherAccessLevels == null)
                return 1;
            if ((accessLevels instanceof Comparable)) {
                result = ((Comparable) accessLevels).compareTo(otherAccessLevels);
                if (result != 0)
                    return result;
            } else if (!accessLevels.equals(otherAccessLevels)) {
                int hash = accessLevels.hashCode();
                int otherHash = otherAccessLevels.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }

        // version is compared last, after the three lists, even though it is a plain string like
        // name and sid.
        String version = getVersion();
        String otherVersion = other.getVersion();
        if (version != otherVersion) {
            if (version == null)
                return -1;
            if (otherVersion == null)
                return 1;
            if ((version instanceof Comparable)) {
                result = ((Comparable) version).compareTo(otherVersion);
                if (result != 0)
                    return result;
            } else if (!version.equals(otherVersion)) {
                int hash = version.hashCode();
                int otherHash = otherVersion.hashCode();
                if (hash < otherHash)
                    return -1;
                if (hash > otherHash)
                    return 1;
            }
        }
        return 0;
    }

    /**
     * instanceof also accepts subclasses, and equality then rests on compareTo returning 0 across
     * all seven fields.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Service))
            return false;
        return compareTo((Service) obj) == 0;
    }

    public List<String> getAccessLevels() {
        return this.accessLevels;
    }

    public List<String> getFlags() {
        return this.flags;
    }

    public String getMinSupportedVersion() {
        return this.minSupportedVersion;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getSecurityLevels() {
        return this.securityLevels;
    }

    public String getSid() {
        return this.sid;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Adds 1 to the hash of each non-null field, with null fields counting 0; int overflow simply
     * wraps. Example: all fields null gives 1, and flags set to an empty list (List hashCode 1)
     * with the rest null gives 2.
     */
    public int hashCode() {
        int hash = 1 + (getName() == null ? 0 : getName().hashCode())
                + (getMinSupportedVersion() == null ? 0 : getMinSupportedVersion().hashCode())
                + (getSid() == null ? 0 : getSid().hashCode())
                + (getFlags() == null ? 0 : getFlags().hashCode())
                + (getSecurityLevels() == null ? 0 : getSecurityLevels().hashCode());
        return (getAccessLevels() == null ? 0 : getAccessLevels().hashCode()) + hash
                + (getVersion() != null ? getVersion().hashCode() : 0);
    }

    public void setAccessLevels(List<String> accessLevels) {
        this.accessLevels = accessLevels;
    }

    public void setFlags(List<String> flags) {
        this.flags = flags;
    }

    public void setMinSupportedVersion(String minSupportedVersion) {
        this.minSupportedVersion = minSupportedVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecurityLevels(List<String> securityLevels) {
        this.securityLevels = securityLevels;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
