package com.norsalix.art.coloring.color.number;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norsalix.art.coloring.color.number";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 419;
  public static final String VERSION_NAME = "2.21.1";
}
