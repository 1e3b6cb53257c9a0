package com.lanbezo.admobmediation.rewarded;

import android.app.Activity;

import com.lanbezo.admobmediation.FAdsParams;
import com.lanbezo.admobmediation.VoidAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract for one rewarded video. It has two placement getters: getPlacement is non-null, while
 * getPlacementName may return null. setPlacement accepts null, so the non-null getter must fall
 * back to some value. getAdUnitId may return null, unlike in the interstitial contract.
 * setListener needs a non-null action, and setPlacementListener allows a null placement name. load
 * accepts null for both log strings.
 */
public interface RewardedController {
    /** Sets activity dependencies. */
    void setActivity(@Nullable Activity activity);

    /** @return activity link from Rewarded. */
    @Nullable
    Activity getActivity();

    /**
     * @return {@code true} if it ready, otherwise returns {@code false}.
     */
    boolean isReady();

    /**
     * Enables or disables Rewarded video.
     */
    void setEnabled(boolean b);

    /** Sets loading status. */
    void setLoading(boolean b);

    /** @return <b>true</b> if Rewarded is loading, otherwise <b>false</b>. */
    boolean isShowing();

    /** @return last load time. */
    long getLoadTime();

    /** @return whether Rewarded video has failed. */
    boolean isFailed();

    /** @return whether Rewarded video is loaded. */
    boolean isLoaded();

    /**
     * @return  placement name.
     */
    @NotNull
    String getPlacement();

    /** @return adunit id for play Rewarded. */
    @Nullable
    String getAdUnitId();

    /** @return placement name. */
    @Nullable
    String getPlacementName();

    /**
     * Sets ad unit ID.
     */
    void setAdUnitId(@Nullable String adUnitId);


    /**
     * Sets placement name.
     */
    void setPlacement(@Nullable String placementName);

    /** Applies config. */
    void setConfig(@NotNull FAdsParams config);

    /**
     * Sets Rewarded video event listener.
     */
    void setListener(@NotNull VoidAction action);

    /**
     * Sets Rewarded video event listener with placement name.
     */
    void setPlacementListener(@Nullable String placementName, @NotNull VoidAction action);

    /**
     * Resets Rewarded video instance to the default state
     */
    void reset();

    /** Preloads Rewarded video ad. */
    void preload();

    /**
     * Loads a Rewarded video ad.
     *
     * @param showLog       show log value.
     * @param errorShowLog  error show log value.
     */
    void load(@Nullable String showLog, @Nullable String errorShowLog);

    /** Shows a Rewarded video ad. */
    void show();

    /** Destroys a Rewarded video ad. */
    void destroy();

    void clear();
}
