/*
 * Adapts a BidMachine video interstitial to the kit's interstitial contract. loadInterstitial
 * creates the ad on the given context with this object as its listener. The SDK callbacks then
 * forward load, impression, click, dismissal and failure to the kit listener. isReady,
 * showInterstitial and the auction getters all read the same interstitialAd field. onInvalidate
 * destroys the ad and clears the listener, so later callbacks are dropped, or counted as a skipped
 * cached ad when a load finishes.
 */
package com.almedex.fadskit.sdk.ads.bidmachine;

import android.content.Context;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import io.bidmachine.AdContentType;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialListener;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.utils.BMError;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BidMachineInterstitial extends FadsCustomEventInterstitial implements InterstitialListener {

    @Nullable
    private FadsCustomEventInterstitialListener customEventInterstitialListener = null;
    @Nullable
    private InterstitialAd interstitialAd = null;
    /**
     * Kept so onAdLoaded can still pass them to AdsParamsExtractor.getLiidNetwork for the
     * skipped-cached event after the listener is gone.
     */
    private Map<String, Object> localExtras = new HashMap<>();


    @Override
    protected boolean isReady() {
        // Ready only when the ad is loaded and not yet expired. The result is false before any
        // load and after onInvalidate clears the field.
        return interstitialAd != null && interstitialAd.isLoaded() && !interstitialAd.isExpired();
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        if (interstitialAd != null && interstitialAd.getAuctionResult() != null) {
            return interstitialAd.getAuctionResult().getCreativeId();
        }
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        if (interstitialAd != null && interstitialAd.getAuctionResult() != null) {
            // The auction price is returned in its string form. The result is null when there is
            // no ad or no auction result yet.
            return String.valueOf(interstitialAd.getAuctionResult().getPrice());
        }
        return null;
    }

    @Override
    protected void showInterstitial() {
        // When canShow is false, nothing is shown and no failure is reported from here.
        if (interstitialAd != null && interstitialAd.canShow()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onInvalidate() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        customEventInterstitialListener = null;
    }

    @Override
    protected void loadInterstitial(
            @NonNull Context context,
            @NonNull FadsCustomEventInterstitialListener customEventInterstitialListener,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        this.customEventInterstitialListener = customEventInterstitialListener;
        // The request asks for video content only.
        InterstitialRequest interstitialRequest = new InterstitialRequest.Builder()
                .setAdContentType(AdContentType.Video)
                .build();

        // Each load replaces the field with a new ad, which isReady, showInterstitial and the
        // getters then refer to.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setListener(BidMachineInterstitial.this);
        interstitialAd.load(interstitialRequest);
    }

    /*
    * BidMachine callbacks
    * */

    @Override
    public void onAdImpression(@NonNull final InterstitialAd ad) {
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialImpression();
        }
    }

    @Override
    public void onAdLoaded(@NonNull final InterstitialAd ad) {
        // A null listener means onInvalidate ran before the load completed. The load is then
        // recorded only as a skipped cached interstitial.
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialLoaded();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_interstitial_skip_cached",
                    "interstitial",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null);
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull final InterstitialAd ad, @NonNull final BMError bmError) {
        if (customEventInterstitialListener != null) {
            // Load failures reach the kit as INTERSTITIAL_REQUEST_FAILED, and the SDK's error
            // message goes only to the log.
            customEventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED);
        }
        LogManager.Companion.log(
                LogMessages.INTERSTITIAL_LOAD_FAILED.getText(),
                bmError.getMessage());
    }

    @Override
    public void onAdClicked(@NonNull final InterstitialAd ad) {
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialClicked();
        }
    }

    @Override
    public void onAdClosed(@NonNull final InterstitialAd ad, final boolean finished) {
        // The finished flag is ignored: every close is reported as a dismissal.
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onAdExpired(@NonNull final InterstitialAd ad) {
        // Expiry goes through onAdShowFailed. The kit therefore sees it as
        // INTERSTITIAL_REQUEST_FAILED, the same code used for load failures.
        onAdShowFailed(ad, BMError.Expired);
    }

    @Override
    public void onAdShowFailed(@NonNull final InterstitialAd ad, @NonNull final BMError bmError) {
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED);
        }
        LogManager.Companion.log(this.getClass().getName() + bmError.getMessage());
    }

    /**
     * Shown events are not forwarded. The kit learns of display through onAdImpression instead.
     */
    @Override
    public void onAdShown(@NonNull final InterstitialAd ad) {
    }
}
