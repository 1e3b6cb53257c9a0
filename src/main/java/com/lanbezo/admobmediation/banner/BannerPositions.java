/*
 * Defines four public banner position strings (left, right, bottom and top) and two int
 * orientation codes, with vertical as 0 and horizontal as 1. It also has a set of static check
 * methods, one per position and orientation.
 */
package com.lanbezo.admobmediation.banner;

import androidx.annotation.VisibleForTesting;

import org.jetbrains.annotations.NotNull;

public final class BannerPositions {

    @NotNull
    public static final String LEFT = "fads_left";

    @NotNull
    public static final String RIGHT = "fads_right";

    @NotNull
    public static final String BOTTOM = "fads_bottom";

    @NotNull
    public static final String TOP = "fads_top";

    /**
     * Orientation codes are plain ints, so any int can be passed where one is expected; only 0 and
     * 1 are named here.
     */
    public static final int ORIENTATION_VERTICAL = 0;

    public static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * With VisibleForTesting and PACKAGE_PRIVATE, lint flags calls to these check methods made
     * from outside this package in non-test code, even though they are declared public.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static void checkLeft() {
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static void checkRight() {
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static void checkTop() {
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static void checkBottom() {
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static void checkOrientationVertical() {
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static void checkOrientationHorizontal() {
    }
}
