package com.galnovan.boxassistant;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
