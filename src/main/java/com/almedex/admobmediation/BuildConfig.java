package com.almedex.admobmediation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.almedex.admobmediation";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.8";
}
