package net.obdanor.wiz;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.obdanor.wiz";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "5.10";
}
