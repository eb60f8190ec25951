package com.minolin.ktunitybridge;

final public class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.minolin.ktunitybridge";
    public static final String BUILD_TYPE = "release";
    public static final String TAP_UNITY_BRIDGE_VERSION = "3.4.0";
}
