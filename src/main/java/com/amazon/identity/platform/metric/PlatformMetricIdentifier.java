package com.amazon.identity.platform.metric;

/**
 * A class holding constant values to identify an Amazon Platform metric.
 * This gathers the domain, component and metric name of the metric.
 * */
public final class PlatformMetricIdentifier {
    private final String mDomain;
    private final String mComponent;
    private final String mMetricName;

    /**
     * Private, so instances come only from getInstance. The final fields keep an identifier
     * unchanged once built.
     */
    private PlatformMetricIdentifier(final String domain, final String component, final String name) {
        this.mDomain = domain;
        this.mComponent = component;
        this.mMetricName = name;
    }

    public String getDomain() {
        return this.mDomain;
    }

    public String getComponent() {
        return this.mComponent;
    }

    public String getName() {
        return this.mMetricName;
    }

    /**
     * Metric identifier for Platform Metrics.
     *
     * @param domain
     *            Domain in which the metrics are triggered.
     * @param component
     *            Component in which metrics are triggered.
     * @param name
     *            Name for metric identification
     * @return platform metric identifier
     */
    public static PlatformMetricIdentifier getInstance(String domain, String component, String name) {
        // Arguments are stored unchecked and each call returns a new object. Without an equals
        // override, identifiers with equal values still compare by reference.
        return new PlatformMetricIdentifier(domain, component, name);
    }
}
