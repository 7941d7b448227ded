package it.dataproject.esbench;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
