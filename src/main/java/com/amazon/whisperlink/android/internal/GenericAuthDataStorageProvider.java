package com.amazon.whisperlink.android.internal;

import android.content.Context;

import com.amazon.whisperlink.core.android.AuthDataStorageProviderImpl;

/**
 * The platform's store of authentication records: the SQLite store of the core.
 */
public class GenericAuthDataStorageProvider extends AuthDataStorageProviderImpl {

    public GenericAuthDataStorageProvider(Context context) {
        super(context);
    }
}
