/*
 * Integer codes for ad types, one public static int per kind, with 0 kept for an unknown type.
 */
package com.lanbezo.admobmediation;

import androidx.annotation.VisibleForTesting;

/**
 * Ad type codes.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class FAdsAdTypes {
  /**
   * Private constructor, so only the static fields are ever used.
   */
  private FAdsAdTypes() {}

  /**
   * The codes are plain static ints rather than final constants, so each holds whatever value was
   * last assigned to it.
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static int BANNER_TYPE = 1;
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static int INTERSTITIAL_TYPE = 2;
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static int NATIVE_TYPE = 3;
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static int REWARDED_VIDEO_TYPE = 4;
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static int REWARDED_INTERSTITIAL_TYPE = 5;
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static int UNKNOWN_TYPE = 0;
}
