package com.amazon.identity.platform.metric;

import com.amazon.dcp.metrics.MetricsCollector;

import java.util.Map;

/**
 * Platform metrics collector that collects the metrics for a particular domain.
 */
public interface PlatformMetricsCollector {

    /**
     * Adds a count to the given metric's counters.
     *
     * <p>
     * Note: as this method can be called from multiple threads, implementations
     * should take this into account. The behavior is otherwise undefined.
     *
     * @param identifier metric identifier
     * @param dimensionNames names of the counters to increment
     */
    void incrementMetricCounter(final PlatformMetricIdentifier identifier, final String... dimensionNames);

    /**
     * Adds counts to the metric's given counters.
     *
     * Note: as this method can be called from multiple threads, implementations
     * should take this into account. The behavior is otherwise undefined.
     *
     * @param identifier metric identifier
     * @param counts counter names mapped to the counts to add
     */
    void incrementMetricCounter(final PlatformMetricIdentifier identifier, final Map<String, Integer> counts);

    /**
     * Adds a specific state to the metric with the given parameters.
     *
     * Note: as this method can be called from multiple threads, implementations
     * should take this into account. The behavior is otherwise undefined.
     *
     * @param identifier metric identifier
     * @param stateMap the state entries to record
     */
    void incrementStateMetricCounter(PlatformMetricIdentifier identifier, Map<String, String> stateMap);

    /**
     * Record an event that can be timed (could be counted against a single
     * timer).
     *
     * Note: as this method can be called from multiple threads, implementations
     * should take this into account. The behavior is otherwise undefined.
     *
     * @param identifier metric identifier
     * @param timerName the identifier for the timer which should be recorded
     * @param time in milliseconds
     */
    void recordMetricTimerEvent(PlatformMetricIdentifier identifier, String timerName, final long time);

    /**
     * Starts a durable timer, whose start time outlives the process.
     *
     * @param identifier metric identifier
     * @param timerName the name of the timer
     */
    void startDurableTimer(PlatformMetricIdentifier identifier, String timerName);

    /**
     * Stops a durable timer and records its elapsed time.
     *
     * @param identifier metric identifier
     * @param timerName the name of the timer
     * @return the elapsed time in milliseconds
     */
    long stopDurableTimer(PlatformMetricIdentifier identifier, String timerName);

    /**
     * Stops the given durable timers and records their elapsed times.
     *
     * @param identifier metric identifier
     * @param timerName the name of the timer
     * @param additionalTimers the names of any additional timers to stop
     * @return the elapsed time of {@code timerName} in milliseconds
     */
    long stopDurableTimer(PlatformMetricIdentifier identifier, String timerName, String... additionalTimers);

    /**
     * @return the device metrics collector that the timers record to
     */
    MetricsCollector getMetricsCollector();

    /**
     * Creates a timer that collects multiple events and aggregates them against
     * a single counter name.
     *
     * <p>
     * Example:
     *
     * <pre>
     * {@code
     * final PlatformMetricsTimer timer = collector.createPeriodicTimer("foo");
     * // [...]
     * timer.start();
     * // [...]
     * timer.stop();
     * }
     * </pre>
     *
     * <p>
     * Timers are semantically opened and closed - they record the duration between
     * the calls. To discard timer events after some error occurs, simply call
     * {@code discard} on the timer itself instead of {@code stop}.
     *
     * @param counterName
     *            the counter on which events from this timer are counted.
     * @return a new timer instance.
     */
    PlatformMetricsTimer createPeriodicTimer(String counterName);

    /**
     * Increases the periodic counter.
     *
     * @param counterName the counter to be increased
     * @param tags the distinguishing tags of this counter (Strings)
     */
    void increasePeriodicCounter(String counterName, String... tags);
}
