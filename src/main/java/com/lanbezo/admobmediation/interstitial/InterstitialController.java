package com.lanbezo.admobmediation.interstitial;

import android.app.Activity;

import com.lanbezo.admobmediation.FAdsAdmobMediationListener;
import com.lanbezo.admobmediation.FAdsParams;
import com.lanbezo.admobmediation.VoidAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract for a single interstitial. getAdUnitId is declared non-null while setAdUnitId accepts
 * null, so an implementation must return a non-null value even after null is set. getPlacement, by
 * contrast, may return null. load needs a non-null ad unit ID and callback, and setConfig needs a
 * non-null config.
 */
public interface InterstitialController {

    /**
     * @return {@code true} if it ready, otherwise returns {@code false}.
     */
    boolean isReady();

    /**
     * Enables or disables this controller.
     */
    void setEnabled(boolean b);

    /**
     * Returns ad unit ID.
     */
    @NotNull
    String getAdUnitId();

    /**
     * Returns placement name.
     */
    @Nullable
    String getPlacement();

    /**
     * Sets ad unit ID.
     */
    void setAdUnitId(@Nullable String adUnitId);

    /**
     * Sets placement name.
     */
    void setPlacement(@Nullable String placementName);

    /**
     * @return last load time.
     */
    long getLoadTime();

    /**
     * Resets interstitial instance to the default state
     */
    void reset();

    /**
     * Sets FAdsAdmobMediationListener event listener.
     */
    void setListener(@Nullable FAdsAdmobMediationListener listener);

    /**
     * @return if it is loading.
     */
    boolean isLoading();

    /**
     * Sets loading status for this controller.
     *
     * @param loading is loading.
     */
    void setLoading(boolean loading);

    /** Clear activity link from interstitial. */
    void clear();

    /** @return activity link from interstitial. */
   @Nullable
    Activity getActivity();

    /**
     * Set Actual config.
     *
     * @param config config to apply.
     */
    void setConfig(@NotNull FAdsParams config);

    /** Preloads ad. */
    void preload();

    /**
     * Loads ad.
     *
     * @param adUnitId ad unit ID.
     * @param onLoad on load listener.
     */
    void load(
            @NotNull String adUnitId,
            @NotNull VoidAction onLoad
    );

    /**
     * Shows ad for placement.
     */
    void show();

    /** Destroy ad and free resources. */
    void destroy();
}
