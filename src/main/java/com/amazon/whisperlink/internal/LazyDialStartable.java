package com.amazon.whisperlink.internal;

/**
 * An installed application that a DIAL client can launch by its DIAL id.
 */
public interface LazyDialStartable extends LazyStartable {
    void startService(String parameter);

    String getApplicationId();

    String getId();

    String getOptionalStatusInfo();
}
