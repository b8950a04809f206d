package com.evbevex.driver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
