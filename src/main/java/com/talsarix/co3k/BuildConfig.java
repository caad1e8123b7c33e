package com.talsarix.co3k;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
