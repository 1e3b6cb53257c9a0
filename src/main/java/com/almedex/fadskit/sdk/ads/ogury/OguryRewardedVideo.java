/*
 * Adapts the Ogury opt-in video ad to the kit's rewarded-video contract. A load reads the
 * placement id from the server extras and pushes a consent flag built from stored CCPA and GDPR
 * settings. It then creates the ad, registers this object as its listener and impression listener,
 * and starts the load. SDK callbacks forward load success or failure, start, click, close and
 * completion to the stored FadsRewardedVideoListener. The listener, ad and reward fields are
 * shared by load, show and the callbacks, and onInvalidate clears all of them except the local
 * extras.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.ogury.cm.OguryChoiceManagerExternal;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryAdImpressionListener;
import com.ogury.ed.OguryOptinVideoAd;
import com.ogury.ed.OguryOptinVideoAdListener;
import com.ogury.ed.OguryReward;

import java.util.Map;

/**
 * Adapter for Ogury rewarded video
 * <p>
 * This class contains the calls of methods for initializing the advertising unit Ogury and
 * methods for showing and working with ad units.
 */
class OguryRewardedVideo extends FadsCustomEventRewardedVideo
        implements OguryOptinVideoAdListener, OguryAdImpressionListener {

    /**
     * Set on each load and cleared by onInvalidate; every callback checks it for null, so events
     * that arrive after invalidation are dropped instead of forwarded.
     */
    @Nullable
    private FadsRewardedVideoListener fadsRewardedVideoListener = null;
    @Nullable
    private OguryOptinVideoAd oguryOptinVideoAd = null;
    /**
     * onInvalidate leaves this in place, so onAdLoaded can still read the network id from it for
     * its analytics event after the listener is gone.
     */
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Filled only by onAdRewarded, so getRewardType and getRewardAmount return null until the SDK
     * grants a reward, and again after onInvalidate.
     */
    @Nullable
    private String rewardType = null;
    @Nullable
    private String rewardAmount = null;

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener fadsRewardedVideoListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        this.fadsRewardedVideoListener = fadsRewardedVideoListener;

        try {
            // Starts empty so that an empty server-extras map skips parsing and falls into the
            // configuration-error branch below.
            String placementId = "";
            if (!serverExtras.isEmpty()) {
                placementId = OguryCustomConfigurationParser.getAdUnitId(serverExtras);
            }
            if (!TextUtils.isEmpty(placementId)) {
                FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
                if (fadsKitServiceLocator != null) {
                    boolean isOptOut = fadsKitServiceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");
                    boolean gdprIsApplied = fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                    boolean gdprIsConsented = fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");
                    // Consent is denied on a CCPA opt-out, or when GDPR applies without consent;
                    // for example applied=true with consented=false gives false, while
                    // applied=false gives true unless opted out. With no service locator no
                    // consent is set and the load still goes ahead.
                    if (isOptOut || (gdprIsApplied && !gdprIsConsented)) {
                        OguryChoiceManagerExternal.setConsent(false, "CUSTOM");
                    } else {
                        OguryChoiceManagerExternal.setConsent(true, "CUSTOM");
                    }
                }
                // Campaign id and listeners are set before load() so the load's callbacks reach
                // this adapter.
                oguryOptinVideoAd = new OguryOptinVideoAd(activity, placementId);
                OguryCustomCampaignIdLoader.extractAndSetCampaignId(oguryOptinVideoAd, serverExtras, activity.getApplicationContext().getPackageName());
                oguryOptinVideoAd.setListener(OguryRewardedVideo.this);
                oguryOptinVideoAd.setAdImpressionListener(OguryRewardedVideo.this);
                oguryOptinVideoAd.load();
            } else {
                this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.REWARDED_REQUEST_ERROR.getText(), this, localExtras, serverExtras, e.getLocalizedMessage());
            if (this.fadsRewardedVideoListener != null) {
                this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Nullable
    @Override
    protected String getRewardType() {
        return rewardType;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        return this.rewardAmount;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // False both before any load finishes and after onInvalidate, because the ad reference is
        // then null.
        return oguryOptinVideoAd != null && oguryOptinVideoAd.isLoaded();
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Override
    protected void onInvalidate() {
        oguryOptinVideoAd = null;
        fadsRewardedVideoListener = null;
        rewardType = null;
        rewardAmount = null;
    }

    @Override
    protected void showVideo() {
        boolean hasVideo = hasVideoAvailable();
        if (hasVideo) {
            // When nothing is loaded this does nothing, and no failure is reported to the
            // listener.
            oguryOptinVideoAd.show();
        }
    }

    //Ogury Callbacks=============================================================
    @Override
    public void onAdClicked() {
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoClicked();
        }
    }

    @Override
    public void onAdClosed() {
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoClosed();
        }
    }

    @Override
    public void onAdDisplayed() {

    }

    @Override
    public void onAdError(OguryError oguryError) {
        // Any SDK error reaches the listener as a load failure; the SDK error code goes only to
        // the log.
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
        }
        if (oguryError != null) {
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(),
                    oguryError.getErrorCode());
        }
    }

    @Override
    public void onAdImpression() {
        // The impression, not onAdDisplayed, is what reports the video as started.
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onAdLoaded() {
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoLoadSuccess();
        } else {
            // A load that completes after invalidation is not delivered; instead a skipped-cached
            // event is sent, tagged with the network id from the retained local extras.
            final AnalyticsSkippedCachedAdUseCase analyticsSkippedCachedAdUseCase = AnalyticsSkippedCachedAdUseCase.INSTANCE;
            analyticsSkippedCachedAdUseCase.sendEvent(
                    "ad_rewarded_skip_cached",
                    "rewarded",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null);

        }
    }

    @Override
    public void onAdRewarded(OguryReward oguryReward) {
        if (fadsRewardedVideoListener != null) {
            if (oguryReward != null) {
                // Value and name are stored before onRewardedVideoCompleted, so the listener can
                // read getRewardAmount and getRewardType during that call; a reward that arrives
                // with no listener attached is not recorded.
                rewardAmount = oguryReward.getValue();
                rewardType = oguryReward.getName();
            }
            fadsRewardedVideoListener.onRewardedVideoCompleted();
        }
    }
}
