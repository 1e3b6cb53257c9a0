/*
 * Adapts a Pangle rewarded video ad to the FadsKit rewarded contract, keeping the ad state on the
 * adapter itself. loadWithSdkInitialized validates the extras and resolves the placement id, the
 * user id and an optional bid model. It then builds an AdSlot and requests the ad asynchronously.
 * The load listener stores the ad and sets mIsLoaded, which hasVideoAvailable checks. showVideo
 * attaches the interaction listener just before showing, and that listener records the verified
 * reward, which getRewardType and getRewardAmount later return.
 */
package com.almedex.fadskit.sdk.ads.pangle;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PangleAdRewardedVideo extends FadsCustomEventRewardedVideo {
    private static final String ADAPTER_NAME = PangleAdRewardedVideo.class.getSimpleName();

    private String mPlacementId;
    /**
     * Set to true when a load succeeds and never reset. hasVideoAvailable also requires the ad
     * itself, which onInvalidate clears.
     */
    private boolean mIsLoaded;
    private TTRewardVideoAd mTTRewardVideoAd;

    @Nullable
    private FadsRewardedVideoListener fadsRewardedVideoListener;
    private Map<String, Object> localExtras = new HashMap<>();
    @Nullable
    private BiddingDataModel biddingDataModel = null;

    /**
     * Both reward fields stay null until a verified reward callback arrives.
     */
    @Nullable
    private String rewardType = null;
    @Nullable
    private String rewardAmount = null;

    @Override
    protected boolean checkAndInitializeSdk(@NotNull Activity activity,
                                            @NotNull Map<String, Object> localExtras,
                                            @NotNull Map<String, String> serverExtras) throws Exception {
        // Does no initialization of its own and always reports false.
        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NotNull Activity activity,
                                          @NotNull FadsRewardedVideoListener fadsRewardedVideoListener,
                                          @NotNull Map<String, Object> localExtras,
                                          @NotNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        this.fadsRewardedVideoListener = fadsRewardedVideoListener;
        // Null local extras or null or empty server extras end the load with a configuration failure.
        if (localExtras == null || serverExtras == null || serverExtras.isEmpty()) {
            if (this.fadsRewardedVideoListener != null)
                this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        try {
            // Created before the placement id check, so a failure in the SDK manager is caught
            // below and reported as LOAD_FAILED.
            final TTAdNative pangleAdInstance = PangleAdapterConfiguration.getPangleSdkManager().createAdNative(activity.getApplicationContext());
            // The assignment inside the condition stores the id even when it turns out to be
            // empty.
            if (TextUtils.isEmpty(mPlacementId = serverExtras.get(PangleAdapterConfiguration.AD_PLACEMENT_ID_EXTRA_KEY))) {
                if (this.fadsRewardedVideoListener != null)
                    this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                return;
            }
            final String userId;
            // A user id in the local extras takes priority over the stored one. A value that is
            // not a String makes the cast throw, and the catch below reports that. With no service
            // locator, an empty string is used.
            if (this.localExtras.containsKey("user_id_client"))
                userId = (String) this.localExtras.get("user_id_client");
            else
                userId = FadsKitServiceLocator.Companion.getServiceLocator() != null ? FadsKitServiceLocator.Companion.getServiceLocator().fadsKitRepository().getFadsKitSetUserIdFromClient() : "";
            // The field is not cleared first, so a model from an earlier load stays in place when
            // this request carries none.
            if (localExtras.containsKey("bid_data_model") && localExtras.get("bid_data_model") instanceof BiddingDataModel)
                biddingDataModel = (BiddingDataModel) localExtras.get("bid_data_model");
            if (biddingDataModel != null && !biddingDataModel.getBiddingValues().isEmpty()) {

            }
            // The slot is marked for bidding on every request, whatever the bid model holds.
            final AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPlacementId)
                    .setImageAcceptedSize(1080, 1920)
                    .setUserID(userId)
                    .withBid("")
                    .build();
            // The result arrives asynchronously through mLoadRewardVideoAdListener.
            pangleAdInstance.loadRewardVideoAd(adSlot, mLoadRewardVideoAdListener);
        } catch (Exception exception) {
            LogManager.Companion.log(ADAPTER_NAME, " error Pangle: " + exception.getLocalizedMessage());
            if (this.fadsRewardedVideoListener != null)
                this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
        }
    }

    @Override
    protected void onInvalidate() {
        if (mTTRewardVideoAd != null)
            mTTRewardVideoAd = null;
        fadsRewardedVideoListener = null;
    }

    @Override
    protected boolean hasVideoAvailable() {
        return mTTRewardVideoAd != null && mIsLoaded;
    }

    @Override
    protected void showVideo() {
        final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (hasVideoAvailable() && serviceLocator != null && serviceLocator.getActivity() != null) {
            // Attached right before showing, so interaction events flow only for ads shown through
            // this method.
            mTTRewardVideoAd.setRewardAdInteractionListener(mRewardAdInteractionListener);
            mTTRewardVideoAd.showRewardVideoAd(serviceLocator.getActivity());
        } else if (fadsRewardedVideoListener != null)
            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    protected @Nullable
    String getRewardType() {
        return rewardType;
    }

    @Override
    protected @Nullable
    String getRewardAmount() {
        return rewardAmount;
    }

    @Override
    protected @Nullable
    String getCreativeId() {
        return null;
    }

    @Override
    protected @Nullable
    String getRevenue() {
        return null;
    }

    private TTAdNative.RewardVideoAdListener mLoadRewardVideoAdListener = new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED);
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), message);
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            if (ad != null) {
                mIsLoaded = true;
                mTTRewardVideoAd = ad;
                if (fadsRewardedVideoListener != null) {
                    fadsRewardedVideoListener.onRewardedVideoLoadSuccess();
                }

            } else if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
        }

        @Override
        public void onRewardVideoCached() {

        }
    };

    private TTRewardVideoAd.RewardAdInteractionListener mRewardAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
            if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoStarted();
        }

        @Override
        public void onAdVideoBarClick() {
            if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoClicked();
        }

        @Override
        public void onAdClose() {
            if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoClosed();
        }

        @Override
        public void onVideoComplete() {
            if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoCompleted();
        }

        @Override
        public void onVideoError() {
            // A playback error during showing also goes through the load-failure callback.
            if (fadsRewardedVideoListener != null)
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.VIDEO_PLAYBACK_ERROR);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
            // Stored only when rewardVerify is true. The int amount becomes a string, so 10 becomes
            // "10"; code and msg are ignored.
            if (rewardVerify) {
                PangleAdRewardedVideo.this.rewardAmount = String.valueOf(rewardAmount);
                PangleAdRewardedVideo.this.rewardType = rewardName;
            }
        }

        @Override
        public void onSkippedVideo() {
        }
    };
}
