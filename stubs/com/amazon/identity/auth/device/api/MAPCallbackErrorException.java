// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: a call that failed, with
// its error bundle.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {

    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(Bundle errorBundle) {
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
