package de.renranix.diagnostics;

/**
 * Constants for the diagnostics library build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APP_VERSION = "0.5.2";
    public static final String LIBRARY_PACKAGE_NAME = "de.renranix.diagnostics";
}
