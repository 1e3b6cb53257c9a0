/*
 * Loads and shows an AdMob rewarded ad for the FadsKit rewarded-video framework, forwarding AdMob
 * events to a FadsRewardedVideoListener. loadWithSdkInitialized checks the ad unit, keeps a weak
 * reference to the activity, adds the content URL and consent extras, updates the child-directed
 * tag on the global request configuration and starts the load with a callback held in a field. A
 * successful load keeps the ad and its response id and attaches the content callback, which relays
 * click, impression, close and show failure. showVideo shows the loaded ad on the stored activity
 * and records the earned reward; onInvalidate drops the ad and the listener.
 */
package com.almedex.fadskit.sdk.ads.admob;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * AdMob Rewarded Ad SDK
 */
public class GooglePlayServicesRewardedVideoFads extends FadsCustomEventRewardedVideo {

    private static final String TAG_FOR_CHILD_DIRECTED_KEY = "tagForChildDirectedTreatment";
    private static final String TAG_FOR_UNDER_AGE_OF_CONSENT_KEY = "tagForUnderAgeOfConsent";
    private static final String KEY_CONTENT_URL = "contentUrl";
    private static final String ADAPTER_NAME = "GooglePlayServicesRewardedVideoFads";
    /**
     * Non-null from a successful load until onInvalidate; hasVideoAvailable and isReady read it.
     */
    @Nullable
    private RewardedAd mRewardedAd = null;
    /**
     * Held weakly so the adapter does not keep the activity alive; load and show both check that
     * it is still reachable.
     */
    @Nullable
    private WeakReference<Activity> mWeakActivity = null;
    @Nullable
    private GooglePlayServicesAdapterConfiguration mGooglePlayServicesAdapterConfiguration = null;
    @Nullable
    private FadsRewardedVideoListener fadsRewardedVideoListener = null;
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Filled only when AdMob reports an earned reward during show; onInvalidate does not clear
     * them, so they keep their value across later loads.
     */
    @Nullable
    private String rewardType = null;
    @Nullable
    private String rewardAmount = null;
    @Nullable
    private String responseId = null;
    /***
     *  Default constructor
     */
    public GooglePlayServicesRewardedVideoFads() {
        mGooglePlayServicesAdapterConfiguration = new GooglePlayServicesAdapterConfiguration();
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        // The AdMob response id of the loaded ad is what this adapter reports as the creative id.
        return responseId;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }


    @Nullable
    @Override
    protected String getRewardAmount() {
        return rewardAmount;
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return rewardType;
    }

    @Override
    protected boolean hasVideoAvailable() {
        return mRewardedAd != null;
    }

    /***
     * check ad unit availability
     *
     * @return Boolean
     */
    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    /***
     * rewarded video send request to partner
     *
     * @param activity                  Activity is a monolithic object used to read, create
     *                                  and process user interface layout.
     * @param customEventRewardedVideoListener listener
     * @param localExtras               Map local extras
     * @param serverExtras              Map server extras
     * @throws Exception failed operation
     */
    @Override
    protected void loadWithSdkInitialized(@NonNull final Activity activity,
                                          @NonNull final FadsRewardedVideoListener customEventRewardedVideoListener,
                                          @NonNull final Map<String, Object> localExtras,
                                          @NonNull final Map<String, String> serverExtras) throws Exception {

        this.localExtras = localExtras;
        this.fadsRewardedVideoListener = customEventRewardedVideoListener;
        final String adUnitId = serverExtras.get("adUnitID");
        // A missing or empty adUnitID fails at once with REWARDED_REQUEST_ERROR, before the
        // activity is stored or any request is built.
        if (TextUtils.isEmpty(adUnitId)) {
            customEventRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            return;
        }

        mWeakActivity = new WeakReference<>(activity);

        final AdRequest.Builder builder = new AdRequest.Builder();

        String contentUrl = null;
        // The instanceof guard treats a value of another type as absent instead of throwing on the
        // cast.
        if (localExtras.get(KEY_CONTENT_URL) instanceof String) {
            contentUrl = (String) localExtras.get(KEY_CONTENT_URL);
        }
        if (!TextUtils.isEmpty(contentUrl)) {
            builder.setContentUrl(contentUrl);
        }

        // Consent and rdp extras go onto the same builder as the content URL, before the request
        // is built.
        GooglePlayServicesAdapterConfiguration.forwardNpaIfSet(builder);

        // Starting from the current global configuration keeps settings made elsewhere, such as
        // the under-age tag, which this adapter never changes.
        final RequestConfiguration.Builder requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder();

        Boolean isChildDirectedTreatment = null;
        if (localExtras.get(TAG_FOR_CHILD_DIRECTED_KEY) instanceof Boolean) {
            isChildDirectedTreatment = (Boolean) localExtras.get(TAG_FOR_CHILD_DIRECTED_KEY);
        }

        /* Ensure that the COPPA publisher's requests are not eligible for targeted ads. */
        if (isChildDirectedTreatment != null) {
            if (isChildDirectedTreatment) {
                requestConfigurationBuilder.setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
            } else {
                requestConfigurationBuilder.setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
            }
        } else {
            requestConfigurationBuilder.setTagForChildDirectedTreatment(
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED);
        }


        // Global setting: the child-directed tag applies to this load and to later requests until
        // replaced.
        MobileAds.setRequestConfiguration(requestConfigurationBuilder.build());

        final AdRequest request = builder.build();

        // The activity may have been collected since it was stored; if so the load fails with
        // LOAD_FAILED and nothing is requested.
        if (mWeakActivity != null && mWeakActivity.get() != null) {
            try {
                // mRewardedAdLoadCallback is a single field reused for every load, so results
                // always land on this adapter instance.
                RewardedAd.load(mWeakActivity.get(), adUnitId, request, mRewardedAdLoadCallback);
            } catch (Exception e) {
                LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), getClass().getName(),
                        e.getLocalizedMessage());
                if (fadsRewardedVideoListener != null) {
                    fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
                }
            }
        } else {
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
            }
        }
    }


    /***
     * AdMob rewarded video listener
     */
    private final RewardedAdLoadCallback mRewardedAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull final RewardedAd rewardedAd) {
            mRewardedAd = rewardedAd;
            if (mRewardedAd != null) {
                if (mRewardedAd.getResponseInfo() != null && mRewardedAd.getResponseInfo().getResponseId() != null) {
                    responseId = mRewardedAd.getResponseInfo().getResponseId();
                }
            }

            // The content callback is attached only while a listener exists; if the adapter was
            // invalidated first, the ad is kept without it and the skip goes to analytics with the
            // liid from localExtras.
            if (fadsRewardedVideoListener != null) {
                mRewardedAd.setFullScreenContentCallback(mRewardedAdCallback);
                fadsRewardedVideoListener.onRewardedVideoLoadSuccess();
            } else {
                final AnalyticsSkippedCachedAdUseCase analyticsSkippedCachedAdUseCase = AnalyticsSkippedCachedAdUseCase.INSTANCE;
                analyticsSkippedCachedAdUseCase.sendEvent("ad_rewarded_skip_cached", "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras), responseId);
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull final LoadAdError loadAdError) {
            // Every AdMob error code is reported as LOAD_FAILED; the AdMob message is only logged.
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
            }
            if (loadAdError != null) {
                LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), loadAdError.getMessage());
            }
        }
    };

    /***
     * rewarded ad callback
     */
    private final FullScreenContentCallback mRewardedAdCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Closing invalidates only while a listener is attached; a second dismissal then does
            // nothing.
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoClosed();
                onInvalidate();
            }
        }

        @Override
        public void onAdImpression() {
            // AdMob's impression is reported to FadsKit as the start of the video.
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoStarted();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
            // A show failure clears the ad and the listener even when no listener was attached, so
            // hasVideoAvailable turns false.
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoPlaybackError(LogMessages.REWARDED_REQUEST_ERROR);
            }
            onInvalidate();
        }
    };

    @Override
    protected boolean checkAndInitializeSdk(@NonNull final Activity activity, @NonNull final Map<String, Object> localExtras, @NonNull final Map<String, String> serverExtras) {
        // Returns false and initializes nothing; MobileAds setup is done in
        // GooglePlayServicesAdapterConfiguration.initializeNetwork.
        return false;
    }

    /***
     * Release the loaded ad and the listener.
     */
    @Override
    protected void onInvalidate() {
        // The earned reward type and amount are left as they are.
        if (mRewardedAd != null) {
            mRewardedAd = null;
        }
        fadsRewardedVideoListener = null;
    }

    /***
     * show rewarded video ad
     */
    @Override
    protected void showVideo() {
        // Any missing piece, including a collected activity, is reported through the load-failure
        // callback with REWARDED_REQUEST_ERROR rather than as a playback error.
        if (!hasVideoAvailable() || mWeakActivity == null || mWeakActivity.get() == null || mRewardedAd == null) {
            if (fadsRewardedVideoListener != null) {
                fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.REWARDED_REQUEST_ERROR);
            }
        } else {
            mRewardedAd.show(mWeakActivity.get(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull final RewardItem rewardItem) {
                    // The reward is stored as strings before completion is reported, so
                    // getRewardType and getRewardAmount already hold it during
                    // onRewardedVideoCompleted; an amount of 10 is stored as "10".
                    rewardType = rewardItem.getType();
                    rewardAmount = String.valueOf(rewardItem.getAmount());
                    if (fadsRewardedVideoListener != null) {
                        fadsRewardedVideoListener.onRewardedVideoCompleted();
                    }
                }
            });
        }
        // Logged on both branches, together with the current hasVideoAvailable result.
        LogManager.Companion.log(LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(), getClass().getName(), hasVideoAvailable());

    }
}
