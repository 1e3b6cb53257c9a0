/*
 * Requests a header-bidding price for a rewarded video without playing any ad itself. loadBidding
 * stores the listener and extras, builds a rewarded video ad unit from configId with fixed video
 * parameters, passes any custom_bid_sdk JSON to PrebidBiddingUtils.setUpTokens, and calls
 * fetchDemand with the shared keywordsMap and onCompleteListener. The callback adds a liid_network
 * entry from the stored extras and sends the map to the listener as a BiddingDataModel on success
 * or as a bidding error otherwise. hasVideoAvailable reports only whether an ad unit exists, and
 * onInvalidate clears the unit, the callback and the map.
 */
package com.almedex.fadskit.sdk.ads.prebid;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.almedex.prebidsdk.OnCompleteListener;
import com.almedex.prebidsdk.ResultCode;
import com.almedex.prebidsdk.RewardedVideoAdUnit;
import com.almedex.prebidsdk.Signals;
import com.almedex.prebidsdk.VideoBaseAdUnit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class PrebidRewardedVideo extends FadsCustomEventRewardedVideo {
    @Nullable
    private RewardedVideoAdUnit rewardedVideoAdUnit = null;
    @Nullable
    private FadsRewardedVideoListener listener = null;
    /**
     * The same instance is given to fetchDemand and to the BiddingDataModel, so keywords from the
     * SDK and the liid entry reach the listener together.
     */
    private HashMap<String, String> keywordsMap = new HashMap<>();
    private Map<String, Object> localExtras = new HashMap<>();

    @Override
    protected boolean hasVideoAvailable() {
        // True once loadBidding has built the ad unit, whether or not a bid arrives. False before
        // any configured load and after onInvalidate.
        return rewardedVideoAdUnit != null;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> apiKey) throws Exception {

    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> apiKey) throws Exception {
        return false;
    }

    @Override
    protected void loadBidding(@NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras,
                               @NonNull Map<String, String> apiKey) throws Exception {
        // Stored before the try. Unlike in the interstitial, localExtras is also replaced before
        // the configId check, so even a call without configId updates it.
        this.listener = listener;

        try {
            this.localExtras = localExtras;
            if (apiKey.containsKey("configId")) {
                // init
                rewardedVideoAdUnit = new RewardedVideoAdUnit(apiKey.get("configId"));
                VideoBaseAdUnit.Parameters parameters = new VideoBaseAdUnit.Parameters();
                // The request parameters allow only video/mp4, auto-play with sound off, and VAST
                // 1.0, 2.0 and the 2.0 wrapper.
                parameters.setMimes(PrebidAdapterConfiguration.mimesType);
                parameters.setPlaybackMethod(Collections.singletonList(Signals.PlaybackMethod.AutoPlaySoundOff));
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
                rewardedVideoAdUnit.setParameters(parameters);
                JSONObject data = null;
                if (localExtras.containsKey("custom_bid_sdk")) {
                    data = (JSONObject) localExtras.get("custom_bid_sdk");
                    // A value of another type throws ClassCastException before setUpTokens or
                    // fetchDemand runs, and the catch reports it as a bidding error.
                    PrebidBiddingUtils.setUpTokens(data);
                }
                LogManager.Companion.log(LogMessages.BIDDING_PREBID_REQUEST.getText(), "PrebidRewardedVideo: ", data);
                // load
                rewardedVideoAdUnit.fetchDemand(keywordsMap, data, onCompleteListener);
            } else {
                // A missing configId is reported as a load failure rather than a bidding error. No
                // ad unit is created, so hasVideoAvailable stays false on a first call.
                if (listener != null) listener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Throwable e) {
            // Catches Throwable, so errors as well as exceptions are logged and reported to the
            // listener as a bidding error.
            LogManager.Companion.log("Prebid error loadBidding : " + e.getMessage());
            // Reports through the @NonNull parameter rather than the field.
            listener.onBiddingError(LogMessages.REWARDED_LOAD_BIDDING_ERROR, String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void showVideo() {

    }

    @Override
    protected void onInvalidate() {
        rewardedVideoAdUnit = null;
        // Nulling the field does not detach the callback already handed to fetchDemand; the
        // listener and localExtras fields stay set.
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

    @Nullable
    @Override
    protected String getRewardType() {
        return null;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        return null;
    }

    private OnCompleteListener onCompleteListener = new OnCompleteListener() {
        @Override
        public void onComplete(ResultCode resultCode) {
            try {
                // The int from getLiidNetwork is stored as text, for example 7 becomes "7". It is
                // written before the result check, so it also shows in the log on failure.
                keywordsMap.put("liid_network", String.valueOf(AdsParamsExtractor.getLiidNetwork(PrebidRewardedVideo.this.localExtras)));
                if (resultCode == ResultCode.SUCCESS) {
                    if (listener != null) {
                        BiddingDataModel model = new BiddingDataModel(keywordsMap, null, null, new AtomicBoolean(false));
                        listener.onBiddingLoaded(model);
                    }
                } else {
                    if (listener != null)
                        listener.onBiddingError(LogMessages.REWARDED_LOAD_BIDDING_ERROR, resultCode.toString());
                }
                LogManager.Companion.log("Prebid onCompleteListener: " + String.valueOf(keywordsMap));
            } catch (Exception err) {
                // Exceptions here, including from building the model or from the listener, are
                // only logged, so the listener receives no error report for them.
                LogManager.Companion.log(String.format("Err PublisherAdRequest : %s\n %s", resultCode, err.getMessage()));
            }
        }
    };
}
