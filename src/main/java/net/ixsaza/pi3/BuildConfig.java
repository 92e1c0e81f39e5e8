package net.ixsaza.pi3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
