/*
 * Holds the descriptive fields of one device as a mutable bean with getters and setters, and
 * defines ordering, equality and hashing over all ten fields. compareTo walks the fields in a
 * fixed order (device type, name, services, last update, extended info, endpoints, client-provided
 * id, status, namespace, dsn) and returns at the first field that differs. equals is defined as
 * compareTo returning zero, and hashCode sums the same fields' hashes. These results depend on the
 * current field values, so changing a field after the object is placed in a hash set, map key or
 * sorted collection changes where it belongs.
 */
package com.amazon.dp.discovery;

import java.util.List;

/**
 * <p>
 * Describes additional information about a device.
 * </p>
 */
public class DeviceInfo implements Comparable<DeviceInfo> {

    /**
     * Fields hold whatever the setters were given. Any of them may be null, and every one takes
     * part in compareTo, equals and hashCode.
     */
    private String clientProvidedId;

    private String deviceType;

    private String dsn;

    /**
     * The list reference is stored as given, so later changes to the caller's list also change
     * this object's ordering and hash.
     */
    private List<Endpoint> endpoints;

    private ExtendedInfo extendedInfo;

    /**
     * Boxed so it can be absent. When both sides are set, compareTo orders by numeric value, so 5
     * sorts before 12.
     */
    private Long lastUpdate;

    private String name;

    private String namespace;

    private List<Service> services;

    private String status;

    /**
     * Null-first, field-by-field ordering: the first field whose values differ decides the result,
     * and later fields are not examined. A null argument returns -1, so this object sorts ahead of
     * it.
     */
    @Override
    public int compareTo(final DeviceInfo other) {
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else {
            // Each braced block below repeats one pattern for one field. Identical references
            // (including both null) tie and fall through. A null on the left gives -1 and a null
            // on the right gives 1. A Comparable value uses its own compareTo. Otherwise, unequal
            // values are ordered by hash code.
            int result;
            {
                // Device type is the primary key, so two devices of different types never reach
                // the name comparison. Strings compare by UTF-16 code units, so "Echo" sorts
                // before "alpha" because 'E' (69) is below 'a' (97).
                String lhs = getDeviceType();
                String rhs = other.getDeviceType();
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
                        // Fallback for values that are not Comparable. If their hash codes are
                        // equal, the field counts as a tie and comparison moves to the next field,
                        // even though equals said the values differ.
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
                // Name is compared only when the device types tie.
                String lhs = getName();
                String rhs = other.getName();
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
                // A list reaches its own compareTo only if the runtime list class implements
                // Comparable. The standard java.util lists do not, so they are compared by equals
                // (element-wise, in order) and, when unequal, ordered by List hash code.
                List<Service> lhs = getServices();
                List<Service> rhs = other.getServices();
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
                // Long values compare numerically. Two distinct Long objects with the same value
                // are different references, so they pass the != check and then tie in compareTo.
                Long lhs = getLastUpdate();
                Long rhs = other.getLastUpdate();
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
                // Whether extended info is ordered by its own compareTo or by the hash fallback
                // depends on whether ExtendedInfo implements Comparable.
                ExtendedInfo lhs = getExtendedInfo();
                ExtendedInfo rhs = other.getExtendedInfo();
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
                List<Endpoint> lhs = getEndpoints();
                List<Endpoint> rhs = other.getEndpoints();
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
                String lhs = getClientProvidedId();
                String rhs = other.getClientProvidedId();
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
                String lhs = getStatus();
                String rhs = other.getStatus();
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
                String lhs = getNamespace();
                String rhs = other.getNamespace();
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
                String lhs = getDsn();
                String rhs = other.getDsn();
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
            // Reached only when every field tied, which is what equals treats as equality.
            return 0;
        }
    }

    /**
     * Equality is delegated to compareTo so the two never disagree. Any object that is not a
     * DeviceInfo, including null, is unequal.
     */
    @Override
    public boolean equals(final Object other) {
        boolean result;

        if (other == this) {
            result = true;
        } else if (other instanceof DeviceInfo) {
            // A different instance whose fields all tie with this one's yields true.
            result = compareTo((DeviceInfo) other) == 0;
        } else {
            result = false;
        }

        return result;
    }

    public String getClientProvidedId() {
        return clientProvidedId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDsn() {
        return dsn;
    }

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    public ExtendedInfo getExtendedInfo() {
        return extendedInfo;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public List<Service> getServices() {
        return services;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        // Starting from 1 and adding each field's hash (0 for null) makes the result independent
        // of which field holds which value, and int addition wraps on overflow. Example: only name
        // "a" (hash 97) and status "b" (hash 98) set gives 1 + 97 + 98 = 196, and swapping the two
        // values gives the same 196.
        final int prime = 1;

        int hashCode = prime;
        // String fields that tie in compareTo hold equal text, and the hash fallback ties only on
        // equal hashes, so fields judged equal contribute equal amounts here.
        hashCode += (getDeviceType() == null) ? 0 : getDeviceType().hashCode();
        hashCode += (getName() == null) ? 0 : getName().hashCode();
        hashCode += (getServices() == null) ? 0 : getServices().hashCode();
        hashCode += (getLastUpdate() == null) ? 0 : getLastUpdate().hashCode();
        hashCode += (getExtendedInfo() == null) ? 0 : getExtendedInfo().hashCode();
        hashCode += (getEndpoints() == null) ? 0 : getEndpoints().hashCode();
        hashCode += (getClientProvidedId() == null) ? 0 : getClientProvidedId().hashCode();
        hashCode += (getStatus() == null) ? 0 : getStatus().hashCode();
        hashCode += (getNamespace() == null) ? 0 : getNamespace().hashCode();
        hashCode += (getDsn() == null) ? 0 : getDsn().hashCode();
        return hashCode;
    }

    public void setClientProvidedId(final String clientProvidedId) {
        this.clientProvidedId = clientProvidedId;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDsn(final String dsn) {
        this.dsn = dsn;
    }

    public void setEndpoints(final List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public void setExtendedInfo(final ExtendedInfo extendedInfo) {
        this.extendedInfo = extendedInfo;
    }

    public void setLastUpdate(final Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public void setServices(final List<Service> services) {
        this.services = services;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

}
