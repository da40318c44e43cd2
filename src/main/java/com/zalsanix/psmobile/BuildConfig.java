package com.zalsanix.psmobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
