// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a device's
// unique device name.
package org.fourthline.cling.model.types;

import java.util.UUID;

public class UDN {

    private static final String PREFIX = "uuid:";

    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public UDN(UUID uuid) {
        this(uuid.toString());
    }

    public String getIdentifierString() {
        return identifierString;
    }

    /**
     * The UDN that a USN or a uuid target starts with, or null.
     */
    public static UDN valueOf(String usn) {
        if (usn == null || !usn.startsWith(PREFIX)) {
            return null;
        }
        int end = usn.indexOf("::");
        String id = usn.substring(PREFIX.length(), end < 0 ? usn.length() : end).trim();
        return id.isEmpty() ? null : new UDN(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }

    @Override
    public String toString() {
        return PREFIX + identifierString;
    }
}
