package com.renreria.afpmobile;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
