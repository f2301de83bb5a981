// Stand-in for the device's metrics client, which no registry serves: there is no metrics
// service here, so events record nothing and recording sends nothing.
package com.amazon.client.metrics;

import android.content.Context;

public final class AndroidMetricsFactoryImpl implements MetricsFactory {

    private static AndroidMetricsFactoryImpl sInstance;

    private AndroidMetricsFactoryImpl() {
    }

    public static synchronized MetricsFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String program, String source) {
        return new NullMetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
    }
}
