package com.amazon.whisperlink.core.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android's own check of a service intent (android-all's ContextImpl.validateServiceIntent):
 * the app's target SDK (20, see the manifest) allows an implicit one, where Robolectric's shadow
 * refuses it whatever the target. And as Android, it hands a bound service's binder over once the
 * service is up: a binding made before the test has done Android's part for the service (see
 * {@link #serviceUp}) waits for it, where Robolectric's shadow would hand over no binder at once.
 * Used with {@code @Config(shadows = HostContextImpl.class)}.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {
    private static final Set<Intent.FilterComparison> UP = new HashSet<>();
    private static final Map<ServiceConnection, Object[]> WAITING = new LinkedHashMap<>();

    @RealObject
    private Context real;

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        reflector(ContextImplReflector.class, real).validateServiceIntent(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        synchronized (UP) {
            if (!UP.contains(new Intent.FilterComparison(service))) {
                WAITING.put(conn, new Object[] { service, flags });
                return true;
            }
        }
        return super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        synchronized (UP) {
            if (WAITING.remove(conn) != null) {
                return;
            }
        }
        super.unbindService(conn);
    }

    /**
     * The service that the intent names is up (its binder is handed to those that bind it): the
     * bindings that wait for it are made now.
     */
    public static void serviceUp(Context context, Intent service) {
        List<Map.Entry<ServiceConnection, Object[]>> waiting = new ArrayList<>();
        synchronized (UP) {
            UP.add(new Intent.FilterComparison(service));
            for (Iterator<Map.Entry<ServiceConnection, Object[]>> it = WAITING.entrySet().iterator(); it.hasNext();) {
                Map.Entry<ServiceConnection, Object[]> binding = it.next();
                if (service.filterEquals((Intent) binding.getValue()[0])) {
                    waiting.add(binding);
                    it.remove();
                }
            }
        }
        for (Map.Entry<ServiceConnection, Object[]> binding : waiting) {
            context.bindService((Intent) binding.getValue()[0], binding.getKey(), (Integer) binding.getValue()[1]);
        }
    }

    @ForType(className = "android.app.ContextImpl")
    interface ContextImplReflector {
        @Direct
        void validateServiceIntent(Intent service);
    }
}
