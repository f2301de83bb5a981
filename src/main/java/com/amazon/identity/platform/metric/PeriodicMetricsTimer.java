/*
 * Times an interval with System.nanoTime between start and stop, then adds it in milliseconds
 * under the timer name to the given periodic metric event, unless discard was called first.
 */
package com.amazon.identity.platform.metric;

import com.amazon.client.metrics.MetricEvent;

class PeriodicMetricsTimer extends PlatformMetricsTimer {
    private final String mTimerName;
    private final MetricEvent mPeriodicMetricEvent;
    private long mStartTimeNanos;
    /**
     * Once discard sets this flag, nothing resets it, so every later stop records nothing.
     */
    private boolean mDiscard = false;

    PeriodicMetricsTimer(final MetricEvent periodicMetricEvent, final String timerName) {
        super();
        this.mPeriodicMetricEvent = periodicMetricEvent;
        this.mTimerName = timerName;
    }

    @Override
    public void start() {
        this.mStartTimeNanos = System.nanoTime();
    }

    @Override
    public void stop() {
        if (!this.mDiscard) {
            final long endTimeNanos = System.nanoTime();
            final long elapsedTimeNanos = endTimeNanos - this.mStartTimeNanos;
            // Dividing by 1e6 gives fractional milliseconds; for example, 2,500,000 ns becomes
            // 2.5.
            this.mPeriodicMetricEvent.addTimer(this.mTimerName, elapsedTimeNanos / 1e6);
        }
    }

    @Override
    public void discard() {
        this.mDiscard = true;
    }
}
