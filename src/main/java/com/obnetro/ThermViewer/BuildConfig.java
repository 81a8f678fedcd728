package com.obnetro.ThermViewer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
