package com.quaroren.kiosk;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public final static String APPLICATION_ID = "com.quaroren.kiosk";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 5;
    public final static String VERSION_NAME = "1.3.1";
}
