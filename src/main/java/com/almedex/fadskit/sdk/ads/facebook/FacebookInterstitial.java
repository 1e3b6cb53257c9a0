/*
 * Adapts an Audience Network interstitial to the FadsKit custom-event contract. loadInterstitial
 * creates and loads the ad, with a bid payload when the local extras carry a bidding model, and
 * the SDK then calls back into this object, which forwards each event to the stored FadsKit
 * listener and the log. showInterstitial displays only a loaded ad that the SDK has not
 * invalidated. loadBidding is a separate path: it refreshes a bidder token before FacebookBidding
 * requests a bid, and notifyBidderWin and notifyBidderLoss report the auction result. onInvalidate
 * drops the listener and destroys the ad, so later callbacks reach no listener.
 */
package com.almedex.fadskit.sdk.ads.facebook;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.SafeCallFunction;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class FacebookInterstitial extends FadsCustomEventInterstitial implements InterstitialAdExtendedListener {

    // Audience Network placement of the last loaded interstitial
    private static String mPlacementId;
    @Nullable
    private InterstitialAd facebookInterstitial = null;

    @Nullable
    private FadsCustomEventInterstitialListener mInterstitialListener = null;
    @NonNull
    private FacebookAdapterConfiguration mFacebookAdapterConfiguration;
    private final String ADAPTER_NAME = FacebookInterstitial.class.getSimpleName();
    /**
     * Per-instance flag: getAndSet returns the old value, so only the first loadInterstitial on
     * this object calls AudienceNetworkAds.initialize.
     */
    private AtomicBoolean sIsInitialized = new AtomicBoolean(false);
    @Nullable
    private BiddingDataModel biddingDataModel = null;
    @Nullable
    private Map<String, Object> localExtras = null;

    /**
     * Valid only when the key is present and non-empty: an absent key or "" both send
     * loadInterstitial to its no-fill branch.
     */
    private boolean extrasAreValid(Map<String, String> serverExtras) {
        final String placementId = serverExtras.get("placementId");

        return (placementId != null && placementId.length() > 0);
    }

    private static String getAdNetworkId() {
        return mPlacementId;
    }

    @Override
    protected boolean isReady() {
        return facebookInterstitial != null && facebookInterstitial.isAdLoaded();
    }

    @Override
    protected void loadInterstitial(@NotNull Context context, @NotNull FadsCustomEventInterstitialListener mInterstitialListener, @NotNull Map<String, Object> localExtras, @NotNull Map<String, String> serverExtras) {
        // Stored before any check, so the failure branch below also reports to this listener.
        this.localExtras = localExtras;
        this.mInterstitialListener = mInterstitialListener;

        if (!sIsInitialized.getAndSet(true)) {
            AudienceNetworkAds.initialize(context);
        }

        if (extrasAreValid(serverExtras)) {
            mPlacementId = serverExtras.get("placementId");
            facebookInterstitial = new InterstitialAd(context, mPlacementId);

            String bidPayload = null;
            // Reset on each load so a bid from an earlier load is not reused when these extras
            // carry none.
            biddingDataModel = null;
            // The instanceof test is false for a null value, so a key mapped to null or to another
            // type leaves bidPayload null and the ad loads without a bid.
            if (localExtras.containsKey("bid_data_model") &&
                    (localExtras.get("bid_data_model") instanceof BiddingDataModel)) {
                biddingDataModel = (BiddingDataModel)localExtras.get("bid_data_model");
                bidPayload = (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null)
                        ? biddingDataModel.getBidWithNotification().getPayload()
                        : null;
            }

            // This object is the SDK listener, so the outcome arrives in onAdLoaded or onError.
            final InterstitialAd.InterstitialAdLoadConfigBuilder builder = facebookInterstitial.buildLoadAdConfig().withAdListener(this);
            // TextUtils.isEmpty treats both null and "" as empty; either one gives a plain request
            // with no bid.
            if (!TextUtils.isEmpty(bidPayload)) {
                 facebookInterstitial.loadAd(builder.withBid(bidPayload).build());
                LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_EVENT.getText(), getClass().getName(), bidPayload);
            } else {
                 facebookInterstitial.loadAd(builder.build());
                LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_EVENT.getText(), getClass().getName(), null);
            }
        } else {
            // Invalid extras are reported as no fill, and no ad object is created.
            if (this.mInterstitialListener != null) {
                this.mInterstitialListener.onInterstitialFailed(LogMessages.NETWORK_NO_FILL);
                LogManager.Companion.log(getAdNetworkId(),LogMessages.LOAD_FAILED, ADAPTER_NAME, LogMessages.NETWORK_NO_FILL.getText());
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // Cleared first so that callbacks from the ad being destroyed no longer reach the
        // listener.
        mInterstitialListener = null;
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
            mInterstitialListener = null;
        }
        biddingDataModel = null;
    }


    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @Override
    protected void loadBidding(@NonNull FadsCustomEventInterstitialListener mInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        try {
            final String appId = serverExtras.get("appId");
            final String placementId = serverExtras.get("placementId");
            // True only when the value parses to 1: "1" gives true and "0" gives false, while a
            // non-numeric value such as "yes" throws NumberFormatException, which the catch below
            // reports as a bidding error.
            final boolean isTest = (serverExtras.containsKey("isTest") && Integer.parseInt(serverExtras.get("isTest")) == 1);
            final FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
            // The token refresh needs an activity from the service locator; without one no bid is
            // requested, and the failure goes to the listener as a bidder initialisation error.
            if (locator != null && locator.getActivity() != null) {
                FacebookBidding.refreshBidderToken(locator.getActivity(), new SafeCallFunction() {
                    // Once a token is at hand, asks for a bid; its result goes to the listener
                    // passed to loadBidding.
                    @Override
                    public void run() {
                        FacebookBidding.createFbBidderInter(mInterstitialListener, FacebookAdBidFormat.INTERSTITIAL,
                                appId, placementId, AdsParamsExtractor.getLiidNetwork(localExtras), isTest);
                    }
                });
            } else {
                mInterstitialListener.onBiddingError(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR, "No activity available");
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(), "No activity available");
            }
        } catch (Throwable t) {
            // Any failure, including one thrown by the token refresh call, is reported and logged
            // here instead of being rethrown.
            if (mInterstitialListener != null) {
                mInterstitialListener.onBiddingError(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR, t.getLocalizedMessage());
            }
            LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(), t.getLocalizedMessage());
        }

    }

    @Override
    protected void showInterstitial() {
        LogManager.Companion.log(getAdNetworkId(),LogMessages.SHOW_ATTEMPTED, ADAPTER_NAME);
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded() && !facebookInterstitial.isAdInvalidated()) {
            facebookInterstitial.show();
        } else {
            if (mInterstitialListener != null) {
                // Routes the failure through onError with the SDK's internal-error value, so the
                // listener receives it as a failed interstitial; with no listener, nothing is
                // reported.
                onError(facebookInterstitial, AdError.INTERNAL_ERROR);
            }
        }
    }

    @Nullable
    @Override
    protected BiddingDataModel biddingDataModel() {
        return biddingDataModel;
    }

    @Override
    protected void notifyBidderWin(BiddingDataModel biddingDataModel) {
        // Acts on the model passed in, not on the stored field, and leaves the field unchanged.
        if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
            try {
                biddingDataModel.getBidWithNotification().notifyWin();
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_WIN.getText(), biddingDataModel);
            } catch (Exception e) {
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_WIN.getText(), e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void notifyBidderLoss() {
        // The stored model is cleared after a successful loss notice, so a second call sends
        // nothing; if notifyLoss throws, the model is kept.
        if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
            try {
                biddingDataModel.getBidWithNotification().notifyLoss();
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_LOSS.getText(), biddingDataModel);
                biddingDataModel = null;
            } catch (Exception e) {
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_LOSS.getText(), e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void onInvalidateBidding() {
        // Passes null to FacebookBidding's interstitial listener setter.
        FacebookBidding.setCustomEventInterstitialListener(null);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LogManager.Companion.log(getAdNetworkId(),LogMessages.SHOW_SUCCESS, ADAPTER_NAME);
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onInterstitialActivityDestroyed() {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The listener is null only after onInvalidate, so a load finishing after invalidation is
        // not delivered and is recorded as a skipped cached ad instead.
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialLoaded();
            LogManager.Companion.log(getAdNetworkId(), LogMessages.LOAD_SUCCESS, ADAPTER_NAME);
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Map Audience Network error codes to log messages
        final int code = adError.getErrorCode();
        final LogMessages message;
        // Each listed SDK code maps to one LogMessages value, for example 1001 gives
        // NETWORK_NO_FILL and 2009 gives NETWORK_TIMEOUT; any other code gives UNSPECIFIED.
        switch (code) {
            case 2001:
                message = LogMessages.INTERNAL_ERROR;
                break;
            case 2009:
                message =  LogMessages.NETWORK_TIMEOUT;
                break;
            case 1000:
                message = LogMessages.NO_CONNECTION;
                break;
            case 1001:
                message = LogMessages.NETWORK_NO_FILL;
                break;
            case 3001:
                message = LogMessages.NETWORK_INVALID_STATE;
                break;
            case 2000:
                message = LogMessages.SERVER_ERROR;
                break;
            case 2002:
                message = LogMessages.VIDEO_CACHE_ERROR;
                break;
            case 2100:
                message = LogMessages.VIDEO_PLAYBACK_ERROR;
                break;
            case 1002:
                message = LogMessages.CANCELLED;
                break;
            default:
                message = LogMessages.UNSPECIFIED;
        }
        LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), message);
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialFailed(message);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        LogManager.Companion.log(getAdNetworkId(),LogMessages.BANNER_NETWORK_ADAPTER_CLICKED, ADAPTER_NAME);
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        LogManager.Companion.log(getAdNetworkId(),"Facebook interstitial ad logged impression. ", ADAPTER_NAME);
        if (mInterstitialListener != null) {
            // Impressions are forwarded apart from onInterstitialShown, which
            // onInterstitialDisplayed sends.
            mInterstitialListener.onInterstitialImpression();
        }
    }

    @Override
    public void onRewardedAdCompleted() {

    }

    @Override
    public void onRewardedAdServerSucceeded() {

    }

    @Override
    public void onRewardedAdServerFailed() {

    }
}
