package com.amazon.whisperlink.core.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
