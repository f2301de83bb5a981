package com.amazon.identity.auth.device.metrics;

import android.content.Context;

import com.amazon.identity.auth.device.utils.ResourceHelper;
import com.amazon.identity.platform.metric.PlatformMetricIdentifier;

/**
 * Use this class to generate metric identifiers for a given component/domain.
 */
public class MetricsComponent {
    private final String mComponentName;
    private final String mDomain;

    public static final String METRICS_STRING_DOMAIN_NAME = "MetricsDomain";
    public static final String DEFAULT_METRICS_DOMAIN = "GenericMetrics";

    /**
     * Create a new metrics component.
     * @param componentName component name. Must be a non-empty, non-null string.
     * @param context A context to get resources from.
     */
    public MetricsComponent(final String componentName, final Context context) {
        mComponentName = componentName;
        // The domain is resolved once here, so every metric from this instance keeps the same
        // domain for its whole lifetime.
        mDomain = getDomain(context);
    }

    /**
     * Return the component name for this metrics component.
     * @return component name.
     */
    public String getComponent() {
        return mComponentName;
    }

    /**
     * Return the domain for this  metrics component.
     * @return domain.
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * Generates a metric for this metrics component.
     * @param metricName the metric name. Must be a non-empty, non-null string.
     * @return new metric.
     */
    public PlatformMetricIdentifier generateMetric(final String metricName) {
        // Arguments go in the order domain, component, metric name, using the domain cached at
        // construction.
        return PlatformMetricIdentifier.getInstance(this.mDomain, this.mComponentName, metricName);
    }

    /**
     * Static so the domain can be resolved without an instance; passes GenericMetrics as the
     * fallback for the MetricsDomain string resource.
     */
    public static String getDomain(Context context) {
        return ResourceHelper.getStringOrDefault(context, METRICS_STRING_DOMAIN_NAME, DEFAULT_METRICS_DOMAIN);
    }
}
