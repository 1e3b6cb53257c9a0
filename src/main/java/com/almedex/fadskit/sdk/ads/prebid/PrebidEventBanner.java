/*
 * Supplies header-bidding data for banners without rendering any ad itself. loadBidding stores the
 * listener and extras, builds a banner ad unit from configId and the ad_width and ad_height
 * extras, and calls fetchDemand with the shared keywordsMap and onCompleteListener. When the SDK
 * calls back, a liid_network entry derived from the stored extras is added, and the map is
 * forwarded as a BiddingDataModel on success or as a bidding error otherwise. onInvalidate drops
 * the ad unit and callback and empties the map, so loadBidding is expected to run before the
 * callback and not after invalidation.
 */
package com.almedex.fadskit.sdk.ads.prebid;

import android.view.View;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.prebidsdk.BannerAdUnit;
import com.almedex.prebidsdk.BannerBaseAdUnit;
import com.almedex.prebidsdk.OnCompleteListener;
import com.almedex.prebidsdk.ResultCode;
import com.almedex.prebidsdk.Signals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class PrebidEventBanner extends FadsCustomEventBanner {

    @Nullable
    private FadsCustomEventBanner.CustomEventBannerListener customEventBannerListener;
    @Nullable
    private BannerAdUnit bannerAdUnit = null;
    /**
     * The same instance is handed to fetchDemand and to each BiddingDataModel, so whatever
     * fetchDemand puts in it reaches the listener along with the liid entry.
     */
    private HashMap<String, String> keywordsMap = new HashMap<>();
    /**
     * Starts as an empty map so getLiid has something to read before loadBidding replaces it.
     */
    private Map<String, Object> localExtras = new HashMap<>();

    @Override
    protected void loadBanner(@NonNull FadsCustomEventBanner.CustomEventBannerListener customEventBannerListener, @NonNull @NotNull Map<String, Object> localExtras, @NotNull Map<String, String> apiKey) throws Exception {

    }

    private OnCompleteListener onCompleteListener = new OnCompleteListener() {
        @Override
        public void onComplete(ResultCode resultCode) {
            try {
                String key = "liid_network";
                // getLiid returns an int that is stored as text, for example 7 becomes "7". It is
                // written before the result is checked, so it appears in the logged map on both
                // success and failure.
                String valuePrefix = String.valueOf(getLiid());

                keywordsMap.put(key, valuePrefix);
                if (resultCode == ResultCode.SUCCESS) {
                    if (customEventBannerListener != null) {
                        keywordsMap.put(key, valuePrefix);
                        customEventBannerListener.onBiddingLoaded(new BiddingDataModel(keywordsMap, null, null, new AtomicBoolean(false)));
                    }
                } else {
                    if (customEventBannerListener != null)
                        customEventBannerListener.onBiddingError(LogMessages.REWARDED_LOAD_BIDDING_ERROR, resultCode.toString());
                }
                LogManager.Companion.log("Prebid onCompleteListener: " + String.valueOf(keywordsMap));
            } catch (Exception err) {
                // Exceptions thrown here, including from the listener, are only logged and are not
                // passed on to the listener.
                LogManager.Companion.log(String.format("Err PublisherAdRequest : %s\n %s", resultCode, err.getMessage()));
            }
        }
    };

    @Override
    protected void loadBidding(@NonNull CustomEventBannerListener customEventBannerListener,
                               @NonNull Map<String, Object> localExtras,
                               @NonNull Map<String, String> apiKey) throws Exception {
        // Stored before the try so that both the callback and the catch block can reach them.
        this.customEventBannerListener = customEventBannerListener;
        this.localExtras = localExtras;
        try {
            if (apiKey.containsKey("configId")) {
                // A missing key gives null. A value of another type throws ClassCastException,
                // which is logged and reported to the listener as a bidding error.
                Integer widthInteger = (Integer) localExtras.get("ad_width");
                Integer heightInteger = (Integer) localExtras.get("ad_height");

                bannerAdUnit = new BannerAdUnit(apiKey.get("configId"), widthInteger, heightInteger);
                BannerBaseAdUnit.Parameters parameters = new BannerBaseAdUnit.Parameters();

                parameters.setApi(Arrays.asList(
                        Signals.Api.VPAID_1,
                        Signals.Api.VPAID_2,
                        Signals.Api.MRAID_1,
                        Signals.Api.ORMMA,
                        Signals.Api.MRAID_2,
                        Signals.Api.MRAID_3,
                        Signals.Api.OMID_1
                ));

                bannerAdUnit.setParameters(parameters);
                JSONObject data = null;
                // A value of another type throws ClassCastException, which is reported as a
                // bidding error. Here the data goes to fetchDemand without
                // PrebidBiddingUtils.setUpTokens, unlike in the video adapters.
                if (localExtras.containsKey("custom_bid_sdk")) {
                    data = (JSONObject) localExtras.get("custom_bid_sdk");
                }
                // load
                bannerAdUnit.fetchDemand(keywordsMap, data, onCompleteListener);
            } else {
                // A missing configId is treated as a configuration failure and reported through
                // onBannerFailed rather than as a bidding error, and no ad unit is built.
                if (customEventBannerListener != null)
                    customEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Exception err) {
            LogManager.Companion.log("Error loadBidding : " + err.getMessage());
            if (customEventBannerListener != null)
                customEventBannerListener.onBiddingError(LogMessages.BANNER_LOAD_BIDDING_ERROR, String.valueOf(err.getMessage()));
        }

    }

    @Nullable
    @Override
    protected View bannerView() {
        return null;
    }

    @Override
    protected void onInvalidate() {
        bannerAdUnit = null;
        // Setting the field to null does not detach the callback already given to fetchDemand; the
        // listener and localExtras fields are kept.
        onCompleteListener = null;
        keywordsMap.clear();
    }

    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }
}
