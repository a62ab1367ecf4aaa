package org.android.tvprogpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
