/*
 * Wraps a list of DeviceInfo results and bases ordering, equality and hashing on that single list.
 */
package com.amazon.dp.discovery;

import java.util.List;

public class GetDevicesOutput implements Comparable<GetDevicesOutput> {
    private List<DeviceInfo> clients;
    /**
     * A null list sorts before a non-null one, and a null argument gives -1. The list is ordered
     * directly only if the list object is itself Comparable. Otherwise List.equals compares
     * elements pairwise in order, unequal lists are ordered by hash code, and equal hash codes
     * count as a tie.
     */
    public int compareTo(GetDevicesOutput other) {
        int iRC = 0;
        if (other == null) { return -1; }
        if (other == this) { return 0; }
        Object _this;
        Object _that;
        /* List<DeviceInfo> */ _this = getClients();
        /* List<DeviceInfo> */ _that = other.getClients();
        if (_this != _that) {
    	    if (_this == null) { return -1; }
    	    if (_that == null) { return 1; }
            if (_this instanceof Comparable) {
                iRC = ((Comparable<List<DeviceInfo>>)_this).compareTo((List<DeviceInfo>) _that);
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
            if (!(o instanceof GetDevicesOutput)) {
                bOK = false;
            } else {
                bOK = (compareTo((GetDevicesOutput) o) == 0);
            }
        }
        return bOK;
    }
    public List<DeviceInfo> getClients() {
        return this.clients;
    }
    /**
     * Adds the list's hash to 1; by the List.hashCode contract that hash is built from each
     * DeviceInfo's hashCode in order. A null list adds 0.
     */
    public int hashCode() {
        int iHC = 1;
        iHC += /* List<DeviceInfo> */ (getClients() == null ? 0 : getClients().hashCode());
        return iHC;
    }
    public void setClients(List<DeviceInfo> clients) {
        this.clients = clients;
    }
}
