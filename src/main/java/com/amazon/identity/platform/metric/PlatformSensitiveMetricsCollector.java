package com.amazon.identity.platform.metric;

import android.content.Context;

import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.PlatformUtils;

import java.util.Map;

/**
 * A generic wrapper around a PlatformMetricsCollector. If the current device supports client metrics, calls are forwarded
 * to a PlatformICEEMetricsCollector, otherwise to a PlatformLoggingMetricsCollector.
 */
public class PlatformSensitiveMetricsCollector {
    private static final String TAG = PlatformSensitiveMetricsCollector.class.getSimpleName();

    private final PlatformMetricsCollector mInnerMetricsCollector;

    public PlatformSensitiveMetricsCollector(final Context context) {
        if (supportClientMetrics()) {
               // We are running on an amazon device
               MAPLog.d(TAG, "Using the PlatformICEEMetricsCollector");
               mInnerMetricsCollector = new PlatformICEEMetricsCollector(context);
        } else {
               MAPLog.d(TAG, "Using the PlatformLoggingMetricsCollector");
               mInnerMetricsCollector = new PlatformLoggingMetricsCollector(null);
        }
    }

    public PlatformSensitiveMetricsCollector(final PlatformLoggingMetricsCollector platformLoggingMetricsCollector) {
           mInnerMetricsCollector = platformLoggingMetricsCollector;
    }

    private boolean supportClientMetrics() {
           boolean supportClientMetrics = false;
           final boolean isDraroRa = PlatformUtils.isDraroRa();
           if (isDraroRa) {
                  MAPLog.d(TAG,
                               "This is an amazon device. Try to check if the required classes are available.");

                  /*
                   * We should support client metrics only if the following classes are available:
                   */
                  if (com.amazon.identity.platform.util.PlatformUtils.isClassAvailable("com.amazon.client.metrics.MetricsFactory")
                               && com.amazon.identity.platform.util.PlatformUtils.isClassAvailable("com.amazon.dcp.metrics.MetricsCollector")) {
                         supportClientMetrics = true;
                  }

           }

           return supportClientMetrics;
    }

    public PlatformMetricsCollector getInnerMetricsCollector() {
        return mInnerMetricsCollector;
    }

    /**
     * Increment the MetricCounter for the given metricIdentifier and each dimension.
     *
     * @param metricIdentifier Which metric to increment
     * @param dimensions The dimensions to increment
     */
    public void incrementMetricCounter(final PlatformMetricIdentifier metricIdentifier,
            final String... dimensions) {
        mInnerMetricsCollector.incrementMetricCounter(metricIdentifier, dimensions);
    }

    /**
     * Increment the MetricCounter for the given metricIdentifier and each dimension.
     *
     * @param metricIdentifier Which metric to increment
     * @param dimensions The dimensions to increment
     */
    public void incrementMetricCounter(final PlatformMetricIdentifier metricIdentifier,
            final Map<String, Integer> dimensions) {
        mInnerMetricsCollector.incrementMetricCounter(metricIdentifier, dimensions);
    }

    /**
     * Increment the MetricCounter for the given metricIdentifier and each state.
     * @param metricIdentifier Which metric to increment
     * @param states The states to increment by
     */
    public void incrementStateMetricCounter(final PlatformMetricIdentifier metricIdentifier, final Map<String, String> states) {
        mInnerMetricsCollector.incrementStateMetricCounter(metricIdentifier, states);
    }

    /**
     * Record a Metric Timer Event.
     * @param metricIdentifier The MetricIdentifier representing the Event
     * @param timerName The name of the timer
     * @param timeMillis The elapsed time of the event in Millis
     */
    public void recordMetricTimerEvent(final PlatformMetricIdentifier metricIdentifier,
            String timerName, long timeMillis) {
        mInnerMetricsCollector.recordMetricTimerEvent(metricIdentifier, timerName, timeMillis);
    }

    /**
     * Start a Durable Timer
     * @param metricIdentifier The MetricIdentifier representing the Event
     * @param timerName The name of the timer
     */
    public void startDurableTimer(final PlatformMetricIdentifier metricIdentifier, final String timerName) {
        mInnerMetricsCollector.startDurableTimer(metricIdentifier, timerName);
    }

    /**
     * Stop a Durable Timer and Record it's elapsed time.
     * @param metricIdentifier The MetricIdentifier representing the Event
     * @param timerName The name of the timer
     */
    public void stopDurableTimer(final PlatformMetricIdentifier metricIdentifier, String timerName) {
        mInnerMetricsCollector.stopDurableTimer(metricIdentifier, timerName);
    }

    /**
     * Stop the provided Durable Timers and record their elapsed times.
     * @param metricIdentifier The MetricIdentifier representing the Event
     * @param timerName The name of the timer
     * @param additionalTimers The names of any additional timers you wish to stop
     */
    public void stopDurableTimer(final PlatformMetricIdentifier metricIdentifier,
            final String timerName, final String ... additionalTimers) {
        mInnerMetricsCollector.stopDurableTimer(metricIdentifier, timerName, additionalTimers);
    }
}
