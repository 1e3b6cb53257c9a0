/*
 * Adapts the Smaato rewarded interstitial SDK to the kit's rewarded-video custom event.
 * loadWithSdkInitialized saves the caller's listener and extras, reads the ad space id from the
 * server extras without regard to case, and starts an asynchronous load. The outcome arrives on
 * the inner RewardedInterstitialEventListener, which writes the loaded ad and creative id into
 * this adapter's fields for isReady, hasVideoAvailable and showVideo to read, and forwards each
 * later SDK event to the saved listener. After onInvalidate clears the listener, a load that still
 * completes sends only a skipped-cached-ad analytics event.
 */
package com.almedex.fadskit.sdk.ads.smaato;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.rewarded.EventListener;
import com.smaato.sdk.rewarded.RewardedError;
import com.smaato.sdk.rewarded.RewardedInterstitial;
import com.smaato.sdk.rewarded.RewardedInterstitialAd;
import com.smaato.sdk.rewarded.RewardedRequestError;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public class SomaRewardedVideoAdapter extends FadsCustomEventRewardedVideo {

    /**
     * Set by each load and cleared by onInvalidate; every callback checks it, so events that
     * arrive after invalidation are not forwarded.
     */
    @Nullable
    private FadsRewardedVideoListener listener = null;

    /**
     * Filled only by onAdLoaded; its presentation availability is the answer for isReady,
     * hasVideoAvailable and showVideo.
     */
    @Nullable
    private RewardedInterstitialAd rewardedVideo = null;
    @Nullable
    private String creativeId = null;

    private String adSpaceIdString = "";

    /**
     * Kept past onInvalidate so a late onAdLoaded can still read the line-item id for its
     * analytics event.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    @NonNull
    private AdRequestParams buildAdRequestParams(@NonNull final Map<String, Object> localExtras) {
        final AdRequestParams.Builder builder = AdRequestParams.builder();
        final Object uBUniqueIDObject = localExtras.get("sma_ub_unique_id");
        if (uBUniqueIDObject instanceof String) {
            builder.setUBUniqueId((String) uBUniqueIDObject);
        }
        return builder.build();
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return creativeId;
    }

    /**
     * False until onAdLoaded stores an ad, then whatever the SDK reports about presenting it;
     * isReady gives the same answer.
     */
    @Override
    protected boolean hasVideoAvailable() {
        if (rewardedVideo != null) {
            return rewardedVideo.isAvailableForPresentation();
        } else {
            return false;
        }
    }

    @Override
    protected boolean isReady() {
        if (rewardedVideo != null) {
            return rewardedVideo.isAvailableForPresentation();
        } else {
            return false;
        }
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        try {
            this.localExtras = localExtras;
            this.listener = listener;
            // Ordering by CASE_INSENSITIVE_ORDER makes get("adSpaceId") also find keys such as
            // "adspaceid" or "ADSPACEID" in the server config.
            final TreeMap<String, String> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            treeMap.putAll(serverExtras);
            adSpaceIdString = treeMap.get("adSpaceId");
            // Covers both a missing key, which returns null, and an empty value; the caller gets a
            // configuration error and no SDK request is made.
            if (TextUtils.isEmpty(adSpaceIdString)) {
                if (listener != null) {
                    listener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
                return;
            }
            // The load is asynchronous, and its result comes back through a fresh event listener
            // that writes into this adapter's fields.
            RewardedInterstitial.loadAd(adSpaceIdString,
                    new RewardedInterstitialEventListener(),
                    buildAdRequestParams((Map) treeMap));
        } catch (final Exception e) {
            // Any exception while preparing or starting the load is reported as a configuration
            // error instead of being thrown.
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // With the ad gone, isReady turns false and showVideo takes its failure branch;
        // localExtras and adSpaceIdString are kept.
        rewardedVideo = null;
        listener = null;
        creativeId = null;
    }

    @Override
    protected void showVideo() {
        // Availability is checked again at show time; with no ad, or one that can no longer be
        // presented, the listener gets a load failure rather than any show event.
        if (rewardedVideo != null && rewardedVideo.isAvailableForPresentation())
            rewardedVideo.showAd();
        else if (listener != null) {
            listener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Always returns false and ignores its arguments.
        return false;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        // Reward amount, reward type and revenue are not taken from the Smaato ad and are always
        // null.
        return null;
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    /**
     * Smaato integration.
     **/
    private class RewardedInterstitialEventListener implements EventListener {
        @Override
        public final void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            // The ad and creative id are stored before the listener is notified, so isReady and
            // getCreativeId already answer from the new ad inside onRewardedVideoLoadSuccess.
            creativeId = rewardedInterstitialAd.getCreativeId();
            rewardedVideo = rewardedInterstitialAd;
            if (listener != null) {
                listener.onRewardedVideoLoadSuccess();
            } else {
                // Reached when onInvalidate ran before the load finished: the ad is still stored,
                // but only an analytics event is sent, tagged with the line-item id from the saved
                // localExtras.
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_rewarded_skip_cached",
                        "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
        }
        @Override
        public final void onAdStarted(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            if (listener != null) {
                listener.onRewardedVideoStarted();
            }
        }
        @Override
        public final void onAdFailedToLoad(@NonNull RewardedRequestError rewardedRequestError) {
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(LogMessages.INTERNAL_ERROR);
            }
        }
        @Override
        public final void onAdError(@NonNull RewardedInterstitialAd rewardedInterstitialAd, @NonNull RewardedError rewardedError) {
            // Errors on an already loaded ad are also reported as load failures; the SDK error
            // name is logged even when no listener remains.
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(LogMessages.INTERNAL_ERROR);
            }
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), rewardedError.name());
        }
        @Override
        public final void onAdTTLExpired(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            // Expiry is reported as a load failure, but rewardedVideo is not cleared here.
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(LogMessages.AD_IS_EXPIRED);
            }
        }
        @Override
        public final void onAdClosed(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            if (listener != null) {
                listener.onRewardedVideoClosed();
            }
        }
        @Override
        public final void onAdClicked(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            if (listener != null) {
                listener.onRewardedVideoClicked();
            }
        }
        @Override
        public final void onAdReward(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
            // The SDK reward event is reported as video completion.
            if (listener != null) {
                listener.onRewardedVideoCompleted();
            }
        }
    }
}
