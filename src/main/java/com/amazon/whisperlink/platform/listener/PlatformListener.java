package com.amazon.whisperlink.platform.listener;

/**
 * A listener to platform events; registered with PlatformManager.registerListener.
 */
public interface PlatformListener {
}
