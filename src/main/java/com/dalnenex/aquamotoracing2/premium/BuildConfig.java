package com.dalnenex.aquamotoracing2.premium;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
