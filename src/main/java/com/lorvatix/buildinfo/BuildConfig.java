package com.lorvatix.buildinfo;

public final class BuildConfig {
    private static boolean DEBUG;

    private static String PACKAGE_NAME = "com.lorvatix.moible.swipelockview";
    private static String BUILD_TYPE = "release";
    private static String FLAVOR = "";
    private static int VERSION_CODE = 1;
    private static String VERSION_NAME = "1.0";
}
