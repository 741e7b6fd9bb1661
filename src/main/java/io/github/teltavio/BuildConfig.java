package io.github.teltavio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.teltavio";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20107;
    public static final String VERSION_NAME = "2.1.7";
}
