/*
 * Describes a registration request: namespace, caller-supplied id, name, status, endpoint and
 * service lists, and an optional ExtendedInfo. compareTo orders by providedId, then extendedInfo,
 * services, namespace, endpoints, status and name, and it uses ExtendedInfo.compareTo for the
 * nested object. equals is compareTo returning zero, and hashCode sums the same fields' hashes.
 * All fields are mutable references, so edits to a stored list or ExtendedInfo change what these
 * methods return.
 */
package com.amazon.dp.discovery;

import java.util.List;

public class RegisterInput implements Comparable<RegisterInput> {
    private String namespace;
    private String providedId;
    private String name;
    private String status;
    /**
     * Held by reference from setEndpoints. List.equals and List.hashCode work element by element
     * in order, so equality here depends on Endpoint's own equals and hashCode.
     */
    private List<Endpoint> endpoints;
    private List<Service> services;
    /**
     * Compared and hashed through ExtendedInfo's own compareTo and hashCode, so all eight of its
     * fields take part in this request's ordering.
     */
    private ExtendedInfo extendedInfo;
    /**
     * The first field that differs in the order providedId, extendedInfo, services, namespace,
     * endpoints, status, name decides. Requests with providedId "a" and "b" are ordered by that
     * alone, whatever their names. Null fields sort first, and a null argument gives -1.
     */
    public int compareTo(RegisterInput other) {
        int iRC = 0;
        if (other == null) { return -1; }
        if (other == this) { return 0; }
        Object _this;
        Object _that;
        /* string */ _this = getProvidedId();
        /* string */ _that = other.getProvidedId();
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
        /* ExtendedInfo */ _this = getExtendedInfo();
        /* ExtendedInfo */ _that = other.getExtendedInfo();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            // ExtendedInfo implements Comparable, so any non-null value takes this branch and a
            // nonzero result is returned at once.
            if (_this instanceof Comparable) {
                iRC = ((Comparable<ExtendedInfo>)_this).compareTo((ExtendedInfo) _that);
                if (iRC != 0) { return iRC; }
            } else if (!_this.equals(_that)) {
                int ihc1 = _this.hashCode();
                int ihc2 = _that.hashCode();
                if (ihc1 < ihc2) { return -1; }
                if (ihc1 > ihc2) { return 1; }
            }
        }
        /* List<Service> */ _this = getServices();
        /* List<Service> */ _that = other.getServices();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            // A list is ordered here only if the list object is Comparable. Otherwise unequal
            // lists go by hash code, and unequal lists with equal hash codes count as a tie.
            if (_this instanceof Comparable) {
                iRC = ((Comparable<List<Service>>)_this).compareTo((List<Service>) _that);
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
        /* List<Endpoint> */ _this = getEndpoints();
        /* List<Endpoint> */ _that = other.getEndpoints();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            if (_this instanceof Comparable) {
                iRC = ((Comparable<List<Endpoint>>)_this).compareTo((List<Endpoint>) _that);
                if (iRC != 0) { return iRC; }
            } else if (!_this.equals(_that)) {
                int ihc1 = _this.hashCode();
                int ihc2 = _that.hashCode();
                if (ihc1 < ihc2) { return -1; }
                if (ihc1 > ihc2) { return 1; }
            }
        }
        /* string */ _this = getStatus();
        /* string */ _that = other.getStatus();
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
        /* string */ _this = getName();
        /* string */ _that = other.getName();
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
        // All seven fields tied, so iRC is 0.
        return iRC;
    }
    /**
     * Relies on compareTo, so two requests whose fields all tie are equal. A null or
     * different-type argument gives false.
     */
    public boolean equals(Object o) {
        boolean bOK = true;
        if (o != this) {
            if (!(o instanceof RegisterInput)) {
                bOK = false;
            } else {
                bOK = (compareTo((RegisterInput) o) == 0);
            }
        }
        return bOK;
    }
    public List<Endpoint> getEndpoints() {
        return this.endpoints;
    }
    public ExtendedInfo getExtendedInfo() {
        return this.extendedInfo;
    }
    public String getName() {
        return this.name;
    }
    public String getNamespace() {
        return this.namespace;
    }
    public String getProvidedId() {
        return this.providedId;
    }
    public List<Service> getServices() {
        return this.services;
    }
    public String getStatus() {
        return this.status;
    }
    /**
     * Sums the field hashes starting from 1, counting null fields as 0. It includes
     * ExtendedInfo.hashCode, so a change inside the nested object alters this hash too.
     */
    public int hashCode() {
        int iHC = 1;
        iHC += /* string */ (getProvidedId() == null ? 0 : getProvidedId().hashCode());
        iHC += /* ExtendedInfo */ (getExtendedInfo() == null ? 0 : getExtendedInfo().hashCode());
        iHC += /* List<Service> */ (getServices() == null ? 0 : getServices().hashCode());
        iHC += /* string */ (getNamespace() == null ? 0 : getNamespace().hashCode());
        iHC += /* List<Endpoint> */ (getEndpoints() == null ? 0 : getEndpoints().hashCode());
        iHC += /* string */ (getStatus() == null ? 0 : getStatus().hashCode());
        iHC += /* string */ (getName() == null ? 0 : getName().hashCode());
        return iHC;
    }
    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }
    /**
     * Keeps the reference, so later setter calls on that ExtendedInfo change this request's order
     * and hash.
     */
    public void setExtendedInfo(ExtendedInfo extendedInfo) {
        this.extendedInfo = extendedInfo;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
    public void setProvidedId(String providedId) {
        this.providedId = providedId;
    }
    public void setServices(List<Service> services) {
        this.services = services;
    }
    public void setStatus(String status) {
        this.status = status;
    }
}
