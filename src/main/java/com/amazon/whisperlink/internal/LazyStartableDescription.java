package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

/**
 * A service of an installed application, started when a caller needs it.
 */
public interface LazyStartableDescription extends LazyStartable {
    Description getDescription();

    String getApplicationId();
}
