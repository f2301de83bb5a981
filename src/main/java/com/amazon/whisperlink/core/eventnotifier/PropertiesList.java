/*
 * Holds two separate sets of Property values, plain and extended, for one notification. Callers
 * fill them with the add methods, test them with the present checks, and read each set back as a
 * new list.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.event.Property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropertiesList {
    /**
     * A set, so a property added twice, as judged by Property's equals and hashCode, is kept only
     * once.
     */
    private Set<Property> extendedProperties;
    private Set<Property> properties;

    public PropertiesList() {
        this.extendedProperties = new HashSet<>();
        this.properties = new HashSet<>();
    }

    public void addExtendedProperty(Property extendedProperty) {
        this.extendedProperties.add(extendedProperty);
    }

    public void addProperty(Property property) {
        this.properties.add(property);
    }

    public List<Property> getProperties() {
        // Returns a fresh list on each call, so callers may change it without touching the set;
        // its order follows HashSet iteration, not insertion order.
        List<Property> listProperties = new ArrayList<>(this.properties.size());
        listProperties.addAll(this.properties);
        return listProperties;
    }

    public List<Property> getExtendedProperties() {
        List<Property> listExtendedProperties = new ArrayList<>(this.extendedProperties.size());
        listExtendedProperties.addAll(this.extendedProperties);
        return listExtendedProperties;
    }

    public boolean arePropertiesPresent() {
        return this.properties.size() > 0;
    }

    public boolean areExtendedPropertiesPresent() {
        return this.extendedProperties.size() > 0;
    }

    public String toString() {
        return "Properties [" + this.properties + "] : Extended Properties [" + this.extendedProperties + "]";
    }
}
