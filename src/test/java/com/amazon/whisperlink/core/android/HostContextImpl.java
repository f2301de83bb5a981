package com.amazon.whisperlink.core.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own check of a service intent (android-all's ContextImpl.validateServiceIntent):
 * the app's target SDK (20, see the manifest) allows an implicit one, where Robolectric's shadow
 * refuses it whatever the target. Used with {@code @Config(shadows = HostContextImpl.class)}.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {
    @RealObject
    private Context real;

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        reflector(ContextImplReflector.class, real).validateServiceIntent(service);
    }

    @ForType(className = "android.app.ContextImpl")
    interface ContextImplReflector {
        @Direct
        void validateServiceIntent(Intent service);
    }
}
