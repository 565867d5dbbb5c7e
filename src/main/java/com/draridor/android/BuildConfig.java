package com.draridor.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
