/*
 * Adapts Vungle interstitials to the kit's custom-event interstitial contract. loadInterstitial
 * stores the listener and local extras, takes the placement id from the server map, builds a fresh
 * AdConfig and asks Vungle to load with this object as callback. The SDK answers through onAdLoad
 * or onError, and after showInterstitial calls playAd, through onAdStart, onAdViewed, onAdClick
 * and onAdEnd; each of these forwards to the stored listener only while it is non-null. Once
 * onInvalidate clears the listener, a late onAdLoad is sent to analytics as a skipped cached ad
 * instead. Readiness and playability checks go through a router held in a static field shared by
 * every instance.
 */
package com.almedex.fadskit.sdk.ads.vungle;

import android.content.Context;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link FadsCustomEventInterstitial} for the {@link com.vungle.warren.Vungle}
 * as a custom event.
 */
public class VungleInterstitial extends FadsCustomEventInterstitial implements LoadAdCallback, PlayAdCallback {
    private static final String ADAPTER_NAME = VungleInterstitial.class.getSimpleName();

    /**
     * Set by loadInterstitial and cleared by onInvalidate; every SDK callback null-checks it, so
     * it decides whether events still reach the kit.
     */
    @Nullable
    private FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener;

    @Deprecated
    public static final String AD_ORIENTATION_KEY = "vungleAdOrientation";
    @Deprecated
    public static final String ORDINAL_VIEW_COUNT_KEY = "vungleOrdinalViewCount";
    @Deprecated
    public static final String FLEX_VIEW_CLOSE_TIME_KEY = "vungleFlexViewCloseTimeInSec";
    @Deprecated
    public static final String SOUND_ENABLED_KEY = "vungleSoundEnabled";

    private static final String APP_ID_KEY = "appId";

    private static final String PLACEMENT_ID_KEY = "placementId";
    private static final String PLACEMENT_IDS_KEY = "pids";

    /**
     * Per instance, so each interstitial keeps the placement id of its own load.
     */
    @Nullable
    private String mPlacementId;
    /**
     * Static, so every constructor call reassigns it; getInstance always returns the same router,
     * so the value never actually changes.
     */
    @Nullable
    private static VungleRouter sVungleRouter;

    /**
     * Rebuilt on each load and handed to playAd at show time; null before the first load and after
     * onInvalidate.
     */
    @Nullable
    private AdConfig mAdConfig;

    /**
     * Kept only so onAdLoad can read the network id for the skipped-cache analytics event when no
     * listener is left.
     */
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Reset to false on every load; showInterstitial plays only while it is false.
     */
    private final AtomicBoolean isBiddingAd = new AtomicBoolean(false);

    public VungleInterstitial() {
        sVungleRouter = VungleRouter.getInstance();
    }

    private String creativeId = null;
    /**
     * getCreativeId returns whatever was last passed here, or null if this was never called.
     */
    public void creativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    @Nullable
    protected String getCreativeId() {
        return creativeId;
    }

    @Override
    protected boolean isReady() {
        // Checks that the placement is in the SDK's valid list, which also requires the SDK to
        // report itself initialized; it does not check that an ad is cached.
        return sVungleRouter != null && sVungleRouter.isValidPlacement(mPlacementId);
    }

    @Override
    protected void loadInterstitial(@NonNull Context context, @NonNull FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> map) {
        this.localExtras = localExtras;
        this.fadsCustomEventInterstitialListener = fadsCustomEventInterstitialListener;

        // When the key is missing, mPlacementId keeps its value from an earlier load, or stays
        // null on the first load.
        if (map.containsKey(PLACEMENT_ID_KEY)) {
            mPlacementId = map.get(PLACEMENT_ID_KEY);
        }
        mAdConfig = new AdConfig();
        mAdConfig.setAdOrientation(2);

        isBiddingAd.set(false);
        // Passes this as the LoadAdCallback; the result arrives later through onAdLoad or onError.
        Vungle.loadAd(mPlacementId, VungleInterstitial.this);
    }

    @Override
    protected void showInterstitial() {
        // Uses canPlayAd, so this reports SHOW_FAILED when no ad is cached for the placement, even
        // if isReady returned true.
        if (sVungleRouter.isAdPlayableForPlacement(mPlacementId)) {

            if (!isBiddingAd.get()) {
                if (mPlacementId != null) {
                    Vungle.playAd(mPlacementId, mAdConfig, VungleInterstitial.this);
                } else {
                    if (fadsCustomEventInterstitialListener != null) {
                        fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
                    }
                }
            }
        } else {
            if (fadsCustomEventInterstitialListener != null) {
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // Dropping the listener makes later SDK callbacks for this ad do nothing. The placement
        // id and static router stay set.
        mAdConfig = null;
        fadsCustomEventInterstitialListener = null;
    }

    @Override
    @Nullable
    protected String getRevenue() {
        return null;
    }

    /**
     * This overload forwards nothing; dismissal reaches the listener only through the
     * single-argument onAdEnd below.
     */
    @Override
    public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
    }

    @Override
    public void onAdEnd(String placementId) {
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onAdStart(@NonNull String placementId) {
        // первый кадр показа объявления
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialShown();
        }
    }

    @Override
    public void onAdViewed(String placementId) {
        // событие показа
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialImpression();
        }
    }

    @Override
    public void onAdClick(String placementId) {
        // нажатие
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialClicked();
        }
        // Logged even when the listener has been cleared, so clicks after invalidation still show
        // up in the log.
        LogManager.Companion.log(ADAPTER_NAME + " %s click: ", placementId);
    }

    @Override
    public void onAdRewarded(String placementId) {
    }

    @Override
    public void onAdLeftApplication(String placementId) {
    }

    @Override
    public void onError(String placementId, VungleException exception) {
        // This one method implements the error callback of both LoadAdCallback and PlayAdCallback,
        // so a playback error is also reported as a request failure.
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED);
        }
        LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), exception.getLocalizedMessage());
    }

    @Override
    public void onAdLoad(String id) {
        // With no listener (never loaded, or invalidated), the ad counts as cached but unused;
        // localExtras is still null if no load ever ran.
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialLoaded();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_interstitial_skip_cached",
                    "interstitial",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null
            );
        }
    }
}
