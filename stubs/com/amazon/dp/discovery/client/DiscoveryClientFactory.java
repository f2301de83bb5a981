// Stand-in for the cloud discovery service's client, which no registry serves: a client for this
// device's identity and the account signed in now (see amazon.communication.LocalCloud).
package com.amazon.dp.discovery.client;

import amazon.communication.LocalCloud;

import android.content.Context;

public final class DiscoveryClientFactory {

    private DiscoveryClientFactory() {
    }

    public static DiscoveryClient getClient(Context context) {
        return new DiscoveryClient(LocalCloud.localIdentity(context), LocalCloud.account(context));
    }
}
