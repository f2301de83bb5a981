// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: the pending result of
// one of its calls.
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;

public interface MAPFuture<T> {

    T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException;
}
