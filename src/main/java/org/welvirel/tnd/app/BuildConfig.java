package org.welvirel.tnd.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
