/*
 * Holds six integer levels, 0 through 5, as static fields on a class that cannot be instantiated.
 * They are public for tests and otherwise meant to be package-private.
 */
package com.almedex.admobmediation;

import androidx.annotation.VisibleForTesting;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class FAdsV4Levels {

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int level0 = 0;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int level1 = 1;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int level2 = 2;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int level3 = 3;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int level4 = 4;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static int level5 = 5;

    private FAdsV4Levels() {}
}
