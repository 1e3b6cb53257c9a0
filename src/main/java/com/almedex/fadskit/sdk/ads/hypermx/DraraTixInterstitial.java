/*
 * Wraps one DraraTix placement as a kit interstitial. loadInterstitial stores the listener and
 * extras, reads the placement name from the server extras, registers this object as the
 * placement's listener and asks for an ad. The SDK then calls back onAdAvailable,
 * onAdNotAvailable, onAdStarted, onAdDisplayError or onAdClosed. Each callback is forwarded to the
 * stored listener while one is held. onInvalidate detaches both sides, after which a late ad is
 * only counted in analytics. isReady and showInterstitial look the placement up by the stored
 * name, so a load must run first to set it.
 */
package com.almedex.fadskit.sdk.ads.hypermx;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixErrors;
import com.draratix.android.sdk.placement.Placement;
import com.draratix.android.sdk.placement.PlacementListener;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interstitial adapter for a single DraraTix placement. It forwards the placement callbacks to the
 * kit's interstitial listener while one is attached.
 */
class DraraTixInterstitial extends FadsCustomEventInterstitial implements PlacementListener {
    /**
     * Set by loadInterstitial and cleared by onInvalidate. Every SDK callback checks it for null,
     * so callbacks after invalidation do not reach the kit.
     */
    @Nullable
    private FadsCustomEventInterstitialListener eventInterstitialListener = null;
    /**
     * Stays empty until a load finds "placementName" in the server extras. Every SDK placement
     * lookup in this class uses this value.
     */
    private String placementName = "";

    /**
     * Kept so that an ad arriving after invalidation can still report its network id to the
     * skipped-ad event.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    @Override
    protected boolean isReady() {
        // Readiness comes from the SDK singleton's placement for the stored name.
        return DraraTix.INSTANCE != null && DraraTix.INSTANCE.getPlacement(placementName).isAdAvailable();
    }

    @Override
    @Nullable
    protected String getCreativeId() {
        return null;
    }

    @Override
    @Nullable
    protected String getRevenue() {
        return null;
    }

    @Override
    protected void loadInterstitial(@NonNull Context context, @NonNull FadsCustomEventInterstitialListener eventInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        this.eventInterstitialListener = eventInterstitialListener;
        try {
            // Empty server extras fail at once with the configuration error, before any placement
            // is registered or loaded.
            if (serverExtras.isEmpty()) {
                this.eventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            // Without this key the name keeps its previous value, which is empty on a first load.
            if (serverExtras.containsKey("placementName")) {
                placementName = serverExtras.get("placementName");
            }

            // The listener is registered before loadAd so that callbacks raised by the load reach
            // this object.
            DraraTix.INSTANCE.getPlacement(placementName).setPlacementListener(DraraTixInterstitial.this);
            DraraTix.INSTANCE.getPlacement(placementName).loadAd();

        } catch (Exception e) {
            // The exception is logged with the class name, its message and the server extras, then
            // reported as a configuration error instead of being thrown.
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(),
                    this.getClass().getName(),
                    e.getLocalizedMessage(),
                    serverExtras);
            if (this.eventInterstitialListener != null) {
                this.eventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void onInvalidate() throws Exception {
        // Clearing the placement listener and the kit listener together stops further SDK events
        // from being forwarded.
        DraraTix.INSTANCE.getPlacement(placementName).setPlacementListener(null);
        eventInterstitialListener = null;
    }

    @Override
    protected void showInterstitial() throws Exception {
        // When no ad is available, the call does nothing and no callback fires.
        if (isReady()) {
            DraraTix.INSTANCE.getPlacement(placementName).showAd();
        }
    }

    @Override
    public void onAdAvailable(@NotNull Placement placement) {
        if(eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialLoaded();
        } else {
            // A null listener means the ad arrived after invalidation. The ad is then counted only
            // as a skipped cached interstitial, with the network id read from localExtras.
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras),null);
        }
    }

    @Override
    public void onAdClosed(@NotNull Placement placement, boolean didShowAd) {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onAdDisplayError(@NotNull Placement placement, @NotNull DraraTixErrors error) {
        if (eventInterstitialListener != null) {
            // A display failure goes through the same failure callback as a failed load, and the
            // SDK error is logged as well.
            eventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_LOAD_FAILED);
        }
        LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), error);
    }

    @Override
    public void onAdNotAvailable(@NotNull Placement placement) {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_LOAD_FAILED);
        }
        LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), "onAdNotAvailable");
    }

    @Override
    public void onAdStarted(@NotNull Placement placement) {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialShown();
        }
    }
}
