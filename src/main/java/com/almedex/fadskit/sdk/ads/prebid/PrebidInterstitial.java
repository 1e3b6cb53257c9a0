/*
 * Requests a header-bidding price for a video interstitial without showing any ad itself.
 * loadBidding builds a video interstitial ad unit from configId with fixed video parameters,
 * passes any custom_bid_sdk JSON to PrebidBiddingUtils.setUpTokens, and calls fetchDemand with the
 * shared keywordsMap and onCompleteListener. The callback adds a liid_network entry from the
 * stored extras and reports the map as a BiddingDataModel or as a bidding error. isReady reflects
 * only whether an ad unit exists, and onInvalidate resets it along with the callback and the map.
 */
package com.almedex.fadskit.sdk.ads.prebid;

import android.content.Context;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.prebidsdk.OnCompleteListener;
import com.almedex.prebidsdk.ResultCode;
import com.almedex.prebidsdk.Signals;
import com.almedex.prebidsdk.VideoBaseAdUnit;
import com.almedex.prebidsdk.VideoInterstitialAdUnit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class PrebidInterstitial extends FadsCustomEventInterstitial {
    @Nullable
    private VideoInterstitialAdUnit interstitialAdUnit = null;
    @Nullable
    private FadsCustomEventInterstitial.FadsCustomEventInterstitialListener customEventInterstitialListener = null;

    /**
     * The same instance is given to fetchDemand and to the BiddingDataModel, so keywords from the
     * SDK and the liid entry reach the listener together.
     */
    private HashMap<String, String> keywordsMap = new HashMap<>();
    private Map<String, Object> localExtras = new HashMap<>();

    @Override
    protected boolean isReady() {
        // True as soon as loadBidding has built the ad unit, before and regardless of the bid
        // result. False before any configured load and after onInvalidate.
        return interstitialAdUnit != null;
    }

    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitialListener customEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> apiKey) throws Exception {

    }

    @Override
    protected void loadBidding(@NonNull FadsCustomEventInterstitialListener customEventInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> apiKey) throws Exception {
        try {
            // Set first in the try so the catch can report even if a later step throws.
            this.customEventInterstitialListener = customEventInterstitialListener;
            if (apiKey.containsKey("configId")) {
                // Extras are replaced only when configId is present, so a call without it keeps
                // those of the previous call.
                this.localExtras = localExtras;

                // init
                interstitialAdUnit = new VideoInterstitialAdUnit(apiKey.get("configId"));
                VideoBaseAdUnit.Parameters parameters = new VideoBaseAdUnit.Parameters();
                parameters.setMimes(PrebidAdapterConfiguration.mimesType);
                parameters.setPlaybackMethod(Collections.singletonList(Signals.PlaybackMethod.AutoPlaySoundOff));
                // Each request offers VAST 1.0, VAST 2.0 and the VAST 2.0 wrapper; the mimes and
                // playback method lists hold one entry each.
                parameters.setProtocols(Arrays.asList(Signals.Protocols.VAST_1_0, Signals.Protocols.VAST_2_0, Signals.Protocols.VAST_2_0_Wrapper));
                parameters.setApi(Arrays.asList(
                        Signals.Api.VPAID_1,
                        Signals.Api.VPAID_2,
                        Signals.Api.MRAID_1,
                        Signals.Api.ORMMA,
                        Signals.Api.MRAID_2,
                        Signals.Api.MRAID_3,
                        Signals.Api.OMID_1
                ));
                interstitialAdUnit.setParameters(parameters);
                JSONObject data = null;
                if (localExtras.containsKey("custom_bid_sdk")) {
                    data = (JSONObject) localExtras.get("custom_bid_sdk");
                    // The same JSONObject goes to setUpTokens and then to fetchDemand. A value of
                    // another type throws ClassCastException before either runs.
                    PrebidBiddingUtils.setUpTokens(data);
                }
                // data is still null here when the extras lack custom_bid_sdk.
                LogManager.Companion.log(LogMessages.BIDDING_PREBID_REQUEST.getText(), "PrebidInterstitial: ", data);
                // load
                interstitialAdUnit.fetchDemand(keywordsMap, data, onCompleteListener);
            } else {
                // A missing configId is reported as a load failure rather than a bidding error and
                // leaves isReady unchanged, so it stays false on a first call.
                if (customEventInterstitialListener != null) customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Throwable e) {
            // Catches Throwable, so errors as well as exceptions are logged and reported to the
            // listener as a bidding error.
            LogManager.Companion.log("Prebid error loadBidding : " + e.getMessage());
            if (this.customEventInterstitialListener != null)
                this.customEventInterstitialListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void showInterstitial() throws Exception {

    }

    @Override
    protected void onInvalidate() throws Exception {
        // After this isReady returns false. Nulling onCompleteListener does not detach the
        // callback already handed to fetchDemand.
        interstitialAdUnit = null;
        onCompleteListener = null;
        keywordsMap.clear();
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    private OnCompleteListener onCompleteListener = new OnCompleteListener() {
        @Override
        public void onComplete(ResultCode resultCode) {
            try {
                // The liid is read from the extras at callback time and written before the result
                // check, so it appears in the logged map on both success and failure.
                keywordsMap.put("liid_network", String.valueOf(AdsParamsExtractor.getLiidNetwork(PrebidInterstitial.this.localExtras)));
                if (resultCode == ResultCode.SUCCESS) {
                    if (customEventInterstitialListener != null) {
                        customEventInterstitialListener.onBiddingLoaded(new BiddingDataModel(keywordsMap, null, null, new AtomicBoolean(false)));
                    }
                } else {
                    if (customEventInterstitialListener != null)
                        customEventInterstitialListener.onBiddingError(LogMessages.INTERSTITIAL_LOAD_BIDDING_ERROR, resultCode.toString());
                }
                LogManager.Companion.log("Prebid onCompleteListener: " + String.valueOf(keywordsMap));
            } catch (Exception err) {
                // Exceptions here, including from the listener, are only logged, so the listener
                // is not told of them.
                LogManager.Companion.log(String.format("Err PublisherAdRequest : %s\n %s", resultCode, err.getMessage()));
            }
        }
    };
}
