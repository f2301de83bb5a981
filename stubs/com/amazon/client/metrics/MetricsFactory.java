// Stand-in for the device's metrics client, which no registry serves: makes metric events and
// records them.
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createConcurrentMetricEvent(String program, String source);

    void record(MetricEvent event);
}
