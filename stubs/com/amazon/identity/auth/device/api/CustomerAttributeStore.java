// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: with no account signed
// in there are no customer attributes, so every lookup answers an empty bundle.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;

public class CustomerAttributeStore {

    private static final String KEY_VALUE = "value_key";
    private static final String KEY_DEFAULT_VALUE = "default_value_key";

    private static CustomerAttributeStore sInstance;

    public enum GetAttributeOptions {
    }

    private CustomerAttributeStore() {
    }

    public static synchronized CustomerAttributeStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomerAttributeStore();
        }
        return sInstance;
    }

    public MAPFuture<Bundle> getAttribute(String directedId, String key, Callback callback,
            EnumSet<GetAttributeOptions> options) {
        final Bundle result = new Bundle();
        if (callback != null) {
            callback.onSuccess(result);
        }
        return () -> result;
    }

    /**
     * Returns the attribute's value, else its default, else null.
     */
    public static String getValueOrAttributeDefault(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String value = bundle.getString(KEY_VALUE);
        return value != null ? value : bundle.getString(KEY_DEFAULT_VALUE);
    }
}
