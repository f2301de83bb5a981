package com.amazon.identity.platform.metric;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsTimer;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformMetricsTimer {
    public static final class FakeMetricsTimer extends PlatformMetricsTimer {
        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }
    }

    public static final class DCPMetricsTimer extends PlatformMetricsTimer {
        private static final long NANOSECONDS_PER_MILLISECOND = 1000000L;
        private static final String TAG = MetricsTimer.class.getName();

        private final MetricsCollector mCollector;
        private final MetricIdentifier mEventId;
        private final String mTimerName;
        private long mStart;

        public DCPMetricsTimer(final MetricsCollector collector, final MetricIdentifier eventId,
                String timerName) {
            mCollector = collector;
            mEventId = eventId;
            mTimerName = timerName;
            mStart = -1;
        }

        @Override
        public void start() {
            MAPLog.i(TAG, "Starting timer: " + mTimerName + " " + mEventId);
            mStart = System.nanoTime();
        }

        @Override
        public void stop() {
            long elapsedMillis = (System.nanoTime() - mStart) / NANOSECONDS_PER_MILLISECOND;
            if (mStart < 0) {
                MAPLog.e(TAG, "Timer not started: " + mTimerName);
            } else {
                MAPLog.i(TAG, "Stopping timer: " + mTimerName);
                mStart = -1;
                if (null == mCollector) {
                    MAPLog.w(TAG, "Could not record timer because no collector was set");
                } else {
                    mCollector.recordMetricTimerEvent(mEventId, mTimerName, elapsedMillis);
                }
            }
        }

        public MetricIdentifier getEventId() {
            return mEventId;
        }

        public String getName() {
            return mTimerName;
        }
    }

    /**
     * Starts the timer.
     */
    public abstract void start();

    /**
     * Stops the timer and reports the data to the data collector.
     */
    public abstract void stop();

    /**
     * Discards the timer instead of stopping it; a timer that reports only when stopped has nothing to drop.
     */
    public void discard() {
    }

    /**
     * Creates a timer for the given event, or a no-op timer if the metrics classes are unavailable.
     *
     * @param metricsCollector The PlatformSensitiveMetricsCollector whose collector receives the timer data
     * @param eventIdentifier The MetricIdentifier for the Event
     * @param timerName The name of the Timer
     *
     * @return the MetricsTimer that will be used to calculate the elapsed time. Callers are responsible for starting and
     *         stopping the timer
     */
    public static PlatformMetricsTimer getInstance(final PlatformSensitiveMetricsCollector metricsCollector,
            final PlatformMetricIdentifier eventIdentifier,
            final String timerName) {
        return PlatformUtils.isClassAvailable("com.amazon.dcp.metrics.MetricsCollector") &&
                PlatformUtils.isClassAvailable("com.amazon.dcp.metrics.MetricIdentifier") ?
                        new DCPMetricsTimer(metricsCollector.getInnerMetricsCollector().getMetricsCollector(), eventIdentifier.getMetricIdentifier(), timerName) :
                                new FakeMetricsTimer();
    }
}
