/*
 * Holds a device's serial number, device type and list of radio ids as a mutable bean, with
 * ordering, equality and hashing defined over those three fields. compareTo checks serial number
 * first, then the radio id list, then device type, returning at the first difference. equals means
 * compareTo returns zero, and hashCode sums the three field hashes.
 */
package com.amazon.dp.discovery;

import java.util.List;

/**
 * <p>
 * Describes radio identifiers for a device.
 * </p>
 */
public class DeviceRadioInfo implements Comparable<DeviceRadioInfo> {

    /**
     * Any field may be null. A null sorts before a set value in compareTo and adds 0 to hashCode.
     */
    private String deviceSerialNumber;

    private String deviceType;

    private List<RadioId> radioIds;

    /**
     * Serial number is the primary key, so entries with different serial numbers are ordered by
     * serial alone, whatever their types or radios. Example: serial "A1" against "B0" returns -1
     * ('A' minus 'B') from the first block without reading the other fields. A null argument gives
     * -1.
     */
    @Override
    public int compareTo(final DeviceRadioInfo other) {
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else {
            int result;
            {
                String lhs = getDeviceSerialNumber();
                String rhs = other.getDeviceSerialNumber();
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
                // The radio id list is compared before device type. A standard java.util list is
                // not Comparable, so unequal lists are ordered by their List hash codes, and
                // unequal lists with equal hashes tie here.
                List<RadioId> lhs = getRadioIds();
                List<RadioId> rhs = other.getRadioIds();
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
                        int lhsHashCode = lhs.hashCode();
                        int rhsHashCode = rhs.hashCode();
                        if (lhsHashCode < rhsHashCode)
                            return -1;
                        else if (lhsHashCode > rhsHashCode)
                            return 1;
                    }
                }
            }
            // All three fields tied, so equals treats the two as the same device.
            return 0;
        }
    }

    @Override
    public boolean equals(final Object other) {
        boolean result;

        if (other == this) {
            result = true;
        } else if (other instanceof DeviceRadioInfo) {
            // Equality follows compareTo: equal serial, an equal radio id list (by List.equals or
            // equal hash) and an equal type mean equal.
            result = compareTo((DeviceRadioInfo) other) == 0;
        } else {
            result = false;
        }

        return result;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public List<RadioId> getRadioIds() {
        return radioIds;
    }

    @Override
    public int hashCode() {
        // Summing from 1 makes the hash independent of field order. Example: serial "x" (120) and
        // type "y" (121) with no radio ids gives 1 + 120 + 121 = 242.
        final int prime = 1;

        int hashCode = prime;
        hashCode += (getDeviceSerialNumber() == null) ? 0 : getDeviceSerialNumber().hashCode();
        hashCode += (getRadioIds() == null) ? 0 : getRadioIds().hashCode();
        hashCode += (getDeviceType() == null) ? 0 : getDeviceType().hashCode();
        return hashCode;
    }

    public void setDeviceSerialNumber(final String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The list is stored by reference, so later edits to it change this object's ordering and
     * hash.
     */
    public void setRadioIds(final List<RadioId> radioIds) {
        this.radioIds = radioIds;
    }

}
