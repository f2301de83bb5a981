/*
 * Holds a device's descriptive attributes as a mutable bean with plain getters and setters: OS
 * major and minor, model, manufacturer, device class major and minor, a capability map and its
 * version. Ordering, equality and hashing all read the same eight fields. compareTo walks them in
 * a fixed order, equals is true only when compareTo gives zero, and hashCode sums their hashes.
 * Because the fields stay mutable, changing one after an instance is placed in a hashed or sorted
 * collection changes where it belongs.
 */
package com.amazon.dp.discovery;

import java.util.Map;

public class ExtendedInfo implements Comparable<ExtendedInfo> {
    private int capabilitiesVersion;
    private String osMajor;
    private String osMinor;
    private String model;
    /**
     * setCapabilities stores the caller's own reference, and compareTo and hashCode read it live,
     * so later edits to the map change this object's order and hash.
     */
    private Map<String, String> capabilities;
    private String deviceClassMajor;
    private String deviceClassMinor;
    private String manufacturer;
    /**
     * Returns a negative value when this sorts first. Fields are compared in the order osMinor,
     * model, capabilities, deviceClassMajor, deviceClassMinor, manufacturer, capabilitiesVersion,
     * osMajor, which is not declaration order, and the first field that differs decides. A null
     * argument gives -1, so non-null instances sort before null.
     */
    public int compareTo(ExtendedInfo other) {
        int iRC = 0;
        if (other == null) { return -1; }
        if (other == this) { return 0; }
        Object _this;
        Object _that;
        /* string */ _this = getOsMinor();
        /* string */ _that = other.getOsMinor();
        // The same reference, including both null, counts as a tie. A null field on this side
        // sorts first: a null osMinor against "10" returns -1, and "10" against null returns 1.
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            if (_this instanceof Comparable) {
                // Strings compare lexicographically by UTF-16 code unit, so "10" sorts before "9"
                // ('1' minus '9' is -8).
                iRC = ((Comparable<String>)_this).compareTo((String) _that);
                if (iRC != 0) { return iRC; }
            } else if (!_this.equals(_that)) {
                // Values that are not Comparable but differ are ordered by hash code. If those
                // hash codes are also equal, the field counts as a tie and the next field decides.
                int ihc1 = _this.hashCode();
                int ihc2 = _that.hashCode();
                if (ihc1 < ihc2) { return -1; }
                if (ihc1 > ihc2) { return 1; }
            }
        }
        /* string */ _this = getModel();
        /* string */ _that = other.getModel();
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
        /* Map<String, String> */ _this = getCapabilities();
        /* Map<String, String> */ _that = other.getCapabilities();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            // This branch runs only if the map object itself is Comparable. Otherwise Map.equals
            // compares entries, so two distinct maps holding the same key/value pairs tie, and
            // unequal maps fall to the hash-code ordering below.
            if (_this instanceof Comparable) {
                iRC = ((Comparable<Map<String, String>>)_this).compareTo((Map<String, String>) _that);
                if (iRC != 0) { return iRC; }
            } else if (!_this.equals(_that)) {
                int ihc1 = _this.hashCode();
                int ihc2 = _that.hashCode();
                if (ihc1 < ihc2) { return -1; }
                if (ihc1 > ihc2) { return 1; }
            }
        }
        /* string */ _this = getDeviceClassMajor();
        /* string */ _that = other.getDeviceClassMajor();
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
        /* string */ _this = getDeviceClassMinor();
        /* string */ _that = other.getDeviceClassMinor();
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
        /* string */ _this = getManufacturer();
        /* string */ _that = other.getManufacturer();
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
        // capabilitiesVersion is a primitive int compared with relational operators rather than
        // subtraction, so extreme values cannot overflow. Version 2 sorts before version 10.
        if (getCapabilitiesVersion() < other.getCapabilitiesVersion()) { return -1; }
        if (getCapabilitiesVersion() > other.getCapabilitiesVersion()) { return 1; }
        /* string */ _this = getOsMajor();
        /* string */ _that = other.getOsMajor();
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
        // Reaching here means every field tied, and iRC is 0 because each nonzero result returned
        // early.
        return iRC;
    }
    /**
     * Equality means compareTo returned zero, so it follows the same field rules. A null or
     * non-ExtendedInfo argument fails the instanceof test and yields false.
     */
    public boolean equals(Object o) {
        boolean bOK = true;
        if (o != this) {
            if (!(o instanceof ExtendedInfo)) {
                bOK = false;
            } else {
                bOK = (compareTo((ExtendedInfo) o) == 0);
            }
        }
        return bOK;
    }
    public Map<String, String> getCapabilities() {
        return this.capabilities;
    }
    public int getCapabilitiesVersion() {
        return this.capabilitiesVersion;
    }
    public String getDeviceClassMajor() {
        return this.deviceClassMajor;
    }
    public String getDeviceClassMinor() {
        return this.deviceClassMinor;
    }
    public String getManufacturer() {
        return this.manufacturer;
    }
    public String getModel() {
        return this.model;
    }
    public String getOsMajor() {
        return this.osMajor;
    }
    public String getOsMinor() {
        return this.osMinor;
    }
    /**
     * Starts at 1 and adds each field's hash, counting null as 0 and the version as its own value;
     * int addition wraps on overflow. Addition ignores order, so model "A" with manufacturer "B"
     * hashes the same as model "B" with manufacturer "A".
     */
    public int hashCode() {
        int iHC = 1;
        iHC += /* string */ (getOsMinor() == null ? 0 : getOsMinor().hashCode());
        iHC += /* string */ (getModel() == null ? 0 : getModel().hashCode());
        iHC += /* Map<String, String> */ (getCapabilities() == null ? 0 : getCapabilities().hashCode());
        iHC += /* string */ (getDeviceClassMajor() == null ? 0 : getDeviceClassMajor().hashCode());
        iHC += /* string */ (getDeviceClassMinor() == null ? 0 : getDeviceClassMinor().hashCode());
        iHC += /* string */ (getManufacturer() == null ? 0 : getManufacturer().hashCode());
        iHC += /* int */ getCapabilitiesVersion();
        iHC += /* string */ (getOsMajor() == null ? 0 : getOsMajor().hashCode());
        return iHC;
    }
    /**
     * Keeps the given map reference as-is, so mutating the map afterwards changes this object's
     * compareTo and hashCode results.
     */
    public void setCapabilities(Map<String, String> capabilities) {
        this.capabilities = capabilities;
    }
    public void setCapabilitiesVersion(int capabilitiesVersion) {
        this.capabilitiesVersion = capabilitiesVersion;
    }
    public void setDeviceClassMajor(String deviceClassMajor) {
        this.deviceClassMajor = deviceClassMajor;
    }
    public void setDeviceClassMinor(String deviceClassMinor) {
        this.deviceClassMinor = deviceClassMinor;
    }
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setOsMajor(String osMajor) {
        this.osMajor = osMajor;
    }
    public void setOsMinor(String osMinor) {
        this.osMinor = osMinor;
    }
}
