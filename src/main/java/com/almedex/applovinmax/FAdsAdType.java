/*
 * Integer codes that label ad formats: zero stands for an unknown format and one through five name
 * the interstitial, rewarded, banner, MREC and native formats.
 */
package com.almedex.applovinmax;

import androidx.annotation.VisibleForTesting;

/**
 * Outside tests, the annotation marks the class and each of its codes as meant only for this
 * package, although they are declared public.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class FAdsAdType {

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int UNKNOWN = 0;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int INTERSTITIAL = 1;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int REWARDED = 2;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int BANNER = 3;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int MREC = 4;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int NATIVE = 5;
}
