package com.minolin.ktunitybridge;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.minolin.ktunitybridge";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final boolean DEBUG = false;
  public static final String TAP_UNITY_BRIDGE_VERSION = "3.7.1--rc0";
}
