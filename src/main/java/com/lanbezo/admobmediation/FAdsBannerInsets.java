/*
 * Defines the string keys used to name banner insets: the four sides and "all". It also has empty
 * static hook methods that do nothing when called.
 */
package com.lanbezo.admobmediation;

import androidx.annotation.VisibleForTesting;

import org.jetbrains.annotations.NotNull;

public final class FAdsBannerInsets {
    @NotNull //Insets
    public static final String BOTTOM = "bottom";
    @NotNull
    public static final String LEFT = "left";
    @NotNull
    public static final String RIGHT = "right";
    @NotNull
    public static final String TOP = "top";
    @NotNull
    public static final String ALL = "all";
    private static final String LOG_PREFIX = "FAdsCustomBannerViewGroup: ";

    /**
     * Each hook has an empty body, and the annotation tells lint to treat it as package-private
     * outside tests.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE) public static void testHookLeft() {}
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE) public static void testHookRight() {}
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE) public static void testHookTop() {}
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE) public static void testHookBottom() {}
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE) public static void testHookAll() {}
}
