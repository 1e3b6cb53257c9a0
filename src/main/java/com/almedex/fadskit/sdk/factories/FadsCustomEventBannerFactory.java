/*
 * Builds banner custom events by reflection from a class name; the static create delegates to a
 * replaceable factory instance whose internalCreate does the work.
 */
package com.almedex.fadskit.sdk.factories;

import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;

import java.lang.reflect.Constructor;

/**
 * Class need for creation of Class for banner from String adapter name.
 */

public class FadsCustomEventBannerFactory {

    private static FadsCustomEventBannerFactory instance = new FadsCustomEventBannerFactory();

    /**
     * Class.forName fails on an unknown name and asSubclass throws ClassCastException for a class
     * that is not a FadsCustomEventBanner; a no-argument constructor is required, and
     * setAccessible lets it be non-public.
     */
    protected FadsCustomEventBanner internalCreate(String className) throws Exception {
        Class<? extends FadsCustomEventBanner> bannerClass = Class.forName(className)
                .asSubclass(FadsCustomEventBanner.class);
        Constructor<? extends FadsCustomEventBanner> constructor =
                bannerClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public static FadsCustomEventBanner create(String className) throws Exception {
        return instance.internalCreate(className);
    }

    /**
     * Replaces the instance used by create, so a subclass can override internalCreate.
     */
    @Deprecated
    public static void setInstance(FadsCustomEventBannerFactory factory) {
        instance = factory;
    }
}
