// Stand-in for the device's metrics client, which no registry serves: one event's counters and
// timers.
package com.amazon.client.metrics;

public interface MetricEvent {

    void incrementCounter(String name, double value);

    void startTimer(String name);

    void stopTimer(String name);

    void removeTimer(String name);
}
