package com.privalio.taxipickup.cheap;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
