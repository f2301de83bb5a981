/*
 * Receives the three property-change callbacks as a Thrift PropertyChangeCallback service and
 * forwards each one unchanged to a listener given at construction. Every instance returns the same
 * static Description, with access level, flags and security set to zero.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyChangeCallback;
import com.amazon.whisperlink.services.DefaultCallback;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class PropertyChangeBaseCallback extends DefaultCallback implements PropertyChangeCallback.Iface{
    private static final Description callbackDescription = new Description();
    private static final String TAG = "WPEN.PropertyBrokerService";
    private String callbackPrefix;
    private PropertyChangeCallbackIface listener;

    static {
        // Set once at class load. The object is shared, so a change made to it through
        // getDescription affects all instances.
        callbackDescription.accessLevel = 0;
        callbackDescription.flags = 0;
        callbackDescription.security = 0;
    }

    public interface PropertyChangeCallbackIface {
        void onPropertiesChanged(Device device,
                Description description,
                List<Property> list) throws TException;

        void onPropertyChanged(Device device, Description description, Property property) throws TException;

        void publisherDeregistered(Device device, Description description) throws TException;
    }

    /**
     * Only the listener is checked for null. callbackPrefix is stored as given, even null, and
     * returned by getCallbackPrefix.
     */
    public PropertyChangeBaseCallback(String callbackPrefix, PropertyChangeCallbackIface propertyChangeListener)
            throws IllegalArgumentException {
        if (propertyChangeListener == null) {
            throw new IllegalArgumentException("EventListener cannot be null");
        }
        this.callbackPrefix = callbackPrefix;
        this.listener = propertyChangeListener;
    }

    public TProcessor createProcessor() {
        return new PropertyChangeCallback.Processor(this);
    }

    public void onPropertyChanged(Device device, Description description, Property property) throws TException {
        // Exceptions thrown by the listener pass straight back to the Thrift processor; the same
        // holds for the other two callback methods.
        this.listener.onPropertyChanged(device, description, property);
    }

    public void onPropertiesChanged(Device device,
            Description description,
            List<Property> properties) throws TException {
        this.listener.onPropertiesChanged(device, description, properties);
    }

    public void publisherDeregistered(Device device, Description description) throws TException {
        this.listener.publisherDeregistered(device, description);
    }

    public String getCallbackPrefix() {
        return this.callbackPrefix;
    }

    public Object getProcessorImpl() {
        return this;
    }

    public Description getDescription() {
        return callbackDescription;
    }
}
