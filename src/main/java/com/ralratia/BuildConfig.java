package com.ralratia;

/**
 * Constants generated for the library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.ralratia";
    public static final String BUILD_TYPE = "release";
    public static final String DEFAULT_SERVER_URL = "https://api.service.example";
}
