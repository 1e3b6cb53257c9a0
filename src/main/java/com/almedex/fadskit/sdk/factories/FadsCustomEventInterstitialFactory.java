/*
 * Builds interstitial custom events by reflection from a class name, with no replaceable factory
 * instance.
 */
package com.almedex.fadskit.sdk.factories;

import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;

import java.lang.reflect.Constructor;

/**
 * Class need for creation of Class for interstitial from String adapter name.
 */

public class FadsCustomEventInterstitialFactory {

    /**
     * Throws if the class is missing, is not a FadsCustomEventInterstitial or lacks a no-argument
     * constructor; setAccessible lets that constructor be non-public.
     */
    public static FadsCustomEventInterstitial create(String className) throws Exception {
        Class<? extends FadsCustomEventInterstitial> interstitialClass = Class.forName(className)
                .asSubclass(FadsCustomEventInterstitial.class);
        Constructor<? extends FadsCustomEventInterstitial> constructor = interstitialClass
                .getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

}
