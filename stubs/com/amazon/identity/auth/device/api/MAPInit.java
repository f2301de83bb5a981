// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: there is no sign-in
// service to start, so initialize() does nothing.
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class MAPInit {

    private static MAPInit sInstance;

    private MAPInit() {
    }

    public static synchronized MAPInit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MAPInit();
        }
        return sInstance;
    }

    public void initialize() {
    }
}
