package com.milavio;

/**
 * Registers the host's parts from stubs/ that the device would have (its content providers), as
 * the start command and the tests need them.
 */
public final class HostParts {

    private HostParts() {
    }

    public static void register() {
    }
}
