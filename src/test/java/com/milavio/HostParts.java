package com.milavio;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import host.CallLogProviderStub;
import host.ContactsProviderStub;

/**
 * Registers the host's parts from stubs/ that the device would have (its content providers), as
 * the start command and the tests need them.
 */
public final class HostParts {

    private HostParts() {
    }

    public static void register() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
    }
}
