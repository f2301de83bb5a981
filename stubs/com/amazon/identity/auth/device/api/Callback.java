// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: the result callback of
// its asynchronous calls.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {

    void onSuccess(Bundle result);

    void onError(Bundle error);
}
