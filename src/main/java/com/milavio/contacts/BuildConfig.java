package com.milavio.contacts;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
