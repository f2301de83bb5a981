/*
 * Adapts the client metrics library to the PlatformMetricsCollector interface. The outer class
 * unwraps each PlatformMetricIdentifier and forwards the call to the nested ICEEMetricsCollector,
 * which builds a MetricEvent for each call and records it through a MetricsFactory. Durable timers
 * keep their start time in private SharedPreferences rather than in memory, so a start and its
 * stop can happen in different collector instances built from the same context. Stopping a timer
 * reads and removes its entry, then records the elapsed time as an ordinary timer event.
 */
package com.amazon.identity.platform.metric;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;

import java.util.Map;

public class PlatformICEEMetricsCollector implements PlatformMetricsCollector {
    private static final String TAG = PlatformICEEMetricsCollector.class.getName();

    private final ICEEMetricsCollector mInternalMetricsCollector;
    /**
     * Each public method creates a fresh event named from the identifier and records it right
     * away, so nothing is batched or held between calls.
     */
    public static final class ICEEMetricsCollector implements MetricsCollector {
        private final static String TAG = ICEEMetricsCollector.class.getName();
        private final MetricsFactory mMetricsFactory;
        private final SharedPreferences mSharedPrefs;

        public ICEEMetricsCollector(final Context context) {
            mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
            // Start times live in this preferences file under keys from generateTimerKey, so they
            // outlive this collector object.
            mSharedPrefs = context.getSharedPreferences("icee_durable_timers", Context.MODE_PRIVATE);
        }

        public void incrementMetricCounter(final MetricIdentifier eventId,
                final String ... dimensionNames) {
            final MetricEvent metricEvent = convertMetricIdentifierToEvent(eventId);

            for (String name : dimensionNames) {
                // Each named dimension gets a counter of 1.0. An empty array still records an
                // event, just with no counters.
                metricEvent.incrementCounter(name, 1.0);
            }

            mMetricsFactory.record(metricEvent);
        }

        public void incrementMetricCounter(final MetricIdentifier eventId,
                final Map<String, Integer> dimensions) {
            final MetricEvent metricEvent = convertMetricIdentifierToEvent(eventId);

            for (Map.Entry<String, Integer> entry : dimensions.entrySet()) {
                // Map values are the increment amounts, unboxed and widened to double. A null
                // value throws NullPointerException during unboxing.
                metricEvent.incrementCounter(entry.getKey(), entry.getValue());
            }

            mMetricsFactory.record(metricEvent);
        }

        public void incrementStateMetricCounter(final MetricIdentifier eventId, final Map<String, String> states) {
            final MetricEvent metricEvent = convertMetricIdentifierToEvent(eventId);

            for (final Map.Entry<String, String> entry : states.entrySet()) {
                // States are attached as string fields on the event, not as counters.
                metricEvent.addString(entry.getKey(), entry.getValue());
            }

            mMetricsFactory.record(metricEvent);
        }

        @Override
        public void recordMetricTimerEvent(MetricIdentifier eventId, String timerName, long timeMillis) {
            MetricEvent metricEvent = convertMetricIdentifierToEvent(eventId);
            metricEvent.addTimer(timerName, timeMillis);
            mMetricsFactory.record(metricEvent);
        }

        public void startDurableTimer(final MetricIdentifier eventId, final String timerName) {
            final long currentTime = System.currentTimeMillis();

            final String durableTimerKey = generateTimerKey(eventId, timerName);

            // commit() writes synchronously, so the start time is stored before this returns.
            // Starting the same key again overwrites the earlier start time.
            mSharedPrefs.edit().putLong(durableTimerKey, currentTime).commit();
        }

        public long stopDurableTimer(final MetricIdentifier eventId, final String timerName){
            final long currentTime = System.currentTimeMillis();

            final String durableTimerKey = generateTimerKey(eventId, timerName);

            final long startTime = mSharedPrefs.getLong(durableTimerKey, 0);

            // A missing key reads back as 0, so a stop with no matching start logs an error,
            // records nothing and returns 0.
            if (startTime == 0) {
                Log.e(TAG, "Error stopping timer that doesn't exist, ignoring");
                return 0;
            }

            // The key is removed before recording, so a second stop for the same timer takes the
            // missing-key path instead of recording twice.
            mSharedPrefs.edit().remove(durableTimerKey).commit();

            // Elapsed time uses wall-clock time. For example, a start at 1000 and a stop at 1750
            // give 750 ms. A clock change between start and stop shifts the result and can make it
            // negative.
            final long elapsedTime = currentTime - startTime;

            recordMetricTimerEvent(eventId, timerName, elapsedTime);

            return elapsedTime;
        }

        public long stopDurableTimer(final MetricIdentifier eventId, final String timerName, final String ... additionalTimers) {
            // Only the first timer's elapsed time is returned. The additional timers are each
            // stopped and recorded separately, but their durations are dropped from the return
            // value.
            final long totalElaspedTime =  stopDurableTimer(eventId, timerName);

            for (String additionalTimer : additionalTimers) {
                stopDurableTimer(eventId, additionalTimer);
            }

            return totalElaspedTime;
        }

        private MetricEvent convertMetricIdentifierToEvent(final MetricIdentifier eventId) {
            // The first argument joins domain and component with "_": domain "D" and component "C"
            // give "D_C". The identifier's name is passed second.
            return mMetricsFactory.createMetricEvent(
                    eventId.getDomain() + "_" + eventId.getComponent(), eventId.getName());
        }

        private String generateTimerKey(final MetricIdentifier eventId, final String timerName) {
            // Colons join all four parts, so timers with the same name under different identifiers
            // get distinct keys, for example "D:C:N:t".
            return eventId.getDomain() + ":" + eventId.getComponent() + ":" + eventId.getName() + ":" + timerName;
        }
    }

    public PlatformICEEMetricsCollector(final Context context) {
        // Each outer instance owns one nested collector, and getMetricsCollector returns that same
        // object.
        mInternalMetricsCollector = new ICEEMetricsCollector(context);
    }

    @Override
    public void incrementMetricCounter(final PlatformMetricIdentifier metricIdentifier,
            final String... dimensionNames) {
        mInternalMetricsCollector.incrementMetricCounter(metricIdentifier.getMetricIdentifier(), dimensionNames);
    }

    @Override
    public void incrementMetricCounter(final PlatformMetricIdentifier metricIdentifier,
            final Map<String, Integer> counters) {
        mInternalMetricsCollector.incrementMetricCounter(metricIdentifier.getMetricIdentifier(), counters);
    }

    @Override
    public void incrementStateMetricCounter(final PlatformMetricIdentifier metricIdentifier,
            final Map<String, String> states) {
        mInternalMetricsCollector.incrementStateMetricCounter(metricIdentifier.getMetricIdentifier(), states);
    }

    @Override
    public void recordMetricTimerEvent(final PlatformMetricIdentifier metricIdentifier, String timerName, long timeMillis) {
        mInternalMetricsCollector.recordMetricTimerEvent(metricIdentifier.getMetricIdentifier(), timerName, timeMillis);
    }

    @Override
    public void startDurableTimer(final PlatformMetricIdentifier metricIdentifier, final String timerName) {
        mInternalMetricsCollector.startDurableTimer(metricIdentifier.getMetricIdentifier(), timerName);
    }

    @Override
    public long stopDurableTimer(final PlatformMetricIdentifier metricIdentifier, String timerName) {
        return mInternalMetricsCollector.stopDurableTimer(metricIdentifier.getMetricIdentifier(), timerName);
    }

    @Override
    public long stopDurableTimer(final PlatformMetricIdentifier metricIdentifier,
            final String timerName, final String ... additionalTimers) {
        return mInternalMetricsCollector.stopDurableTimer(metricIdentifier.getMetricIdentifier(), timerName, additionalTimers);
    }

    @Override
    public MetricsCollector getMetricsCollector() {
        return mInternalMetricsCollector;
    }
}
