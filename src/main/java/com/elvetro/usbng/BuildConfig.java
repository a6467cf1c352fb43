package com.elvetro.usbng;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
