// Stand-in for the device's metrics client, which no registry serves: an event that records
// nothing.
package com.amazon.client.metrics;

public class NullMetricEvent implements MetricEvent {

    public NullMetricEvent(String program, String source) {
    }

    @Override
    public void incrementCounter(String name, double value) {
    }

    @Override
    public void startTimer(String name) {
    }

    @Override
    public void stopTimer(String name) {
    }

    @Override
    public void removeTimer(String name) {
    }
}
