/*
 * Loads a Facebook Audience Network banner for the ad kit and relays its events to a
 * CustomEventBannerListener. loadBanner validates the server and local extras, picks an AdSize
 * from the requested height, and builds an AdView on the service locator's activity. It then loads
 * the view, attaching a bid payload when the local extras carry a BiddingDataModel. The AdListener
 * callbacks report through the stored listener, which onInvalidate clears along with the view.
 * loadBidding runs separately: it refreshes the bidder token and hands the listener to
 * FacebookBidding, and the notifyBidder methods report a win or loss on a bid.
 */
package com.almedex.fadskit.sdk.ads.facebook;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.SafeCallFunction;
import com.almedex.fadskit.sdk.common.Views;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Instances of this class handle loading Facebook ads by utilizing the
 * {@link AdView} object.
 */
public class FacebookBanner extends FadsCustomEventBanner implements AdListener {

    private final String ADAPTER_NAME = FacebookBanner.class.getSimpleName();
    /**
     * This flag is per instance, not static, so the SDK initialize call in loadBanner runs at most
     * once for each FacebookBanner object.
     */
    private final AtomicBoolean sIsInitialized = new AtomicBoolean(false);

    /**
     * Held weakly; mAdView keeps the view reachable until onInvalidate, after which bannerView()
     * returns null and a late onAdLoaded counts as skipped.
     */
    @Nullable
    private WeakReference<AdView> facebookBanner = null;
    /**
     * This strong reference keeps the AdView alive while facebookBanner refers to it only weakly.
     */
    @Nullable
    private AdView mAdView = null;
    /**
     * Set in loadBanner and cleared in onInvalidate; every SDK callback checks it for null before
     * use.
     */
    @Nullable
    private CustomEventBannerListener mBannerListener = null;
    /**
     * Read from configData in loadBanner and used as the network id in log entries.
     */
    @Nullable
    private String mPlacementId = null;
    /**
     * Holds the bid whose payload was sent with the load; notifyBidderLoss and onInvalidate reset
     * it.
     */
    @Nullable
    private BiddingDataModel biddingDataModel = null;
    /**
     * Kept so that getLiid can still read the network liid after loadBanner returns.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    @Override
    protected int getLiid() {
        // Reads from the extras stored by loadBanner; before any load the map is still null.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NotNull CustomEventBannerListener bannerListener, @NotNull Map<String, Object> localExtras, @NotNull Map<String, String> configData) {
        // Stored before any check so that getLiid and the failure paths below see this request's
        // values.
        this.localExtras = localExtras;
        this.mBannerListener = bannerListener;
        final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();

        // A missing service locator or activity is reported as a failure.
        if (serviceLocator == null) {
            LogManager.Companion.log(LogMessages.FACEBOOK_BANNER_ERROR.getText(), "context is null");
            bannerListener.onBannerFailed(LogMessages.FACEBOOK_BANNER_ERROR);
            return;
        } else if (serviceLocator.getActivity() == null) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, configData);
            bannerListener.onBannerFailed(LogMessages.FACEBOOK_BANNER_ERROR);
            facebookBanner = null;
            return;
        }

        // getAndSet lets only the first load on this instance initialize the SDK with the
        // activity; later loads skip the call.
        if (!sIsInitialized.getAndSet(true)) {
            AudienceNetworkAds.initialize(serviceLocator.getActivity());
        }

        // A missing or empty placementId fails as no fill before any view is created.
        if (!serverExtrasAreValid(configData)) {
            LogManager.Companion.log(getAdNetworkId(),LogMessages.LOAD_FAILED, ADAPTER_NAME, LogMessages.NETWORK_NO_FILL.getText());
            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
            }

            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, configData);
            return;
        } else {
            mPlacementId = configData.get("placementId");
        }

        // ad_width and ad_height must both be Integer values, otherwise the load fails as no fill.
        if (!localExtrasAreValid(localExtras)) {
            LogManager.Companion.log(getAdNetworkId(),LogMessages.LOAD_FAILED, ADAPTER_NAME, LogMessages.NETWORK_NO_FILL.getText());
            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
            }

            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, configData);
            return;
        }

        final Object height = localExtras.get("ad_height");
        // The validity check above ensures an Integer here; the 0 fallback would select the
        // smallest size.
        final int currentHeight = height instanceof Integer ? (Integer)height : 0;
        final AdSize adSize = calculateAdSize(currentHeight);
        // The view is built on the activity, not an application context, with the chosen size and
        // placement.
        mAdView = new AdView(serviceLocator.getActivity(), mPlacementId, adSize);
        facebookBanner = new WeakReference<>(mAdView);

        if (facebookBanner.get() != null) {
            AdView.AdViewLoadConfigBuilder adViewLoadConfigBuilder = facebookBanner.get()
                    .buildLoadAdConfig()
                    .withAdListener(this);

            // Reset on every load so that a bid from an earlier request is not attached to this
            // one.
            String bidPayLoad = null;
            biddingDataModel = null;
            // A payload is taken only when the extras hold a BiddingDataModel whose
            // bid-with-notification is set.
            if (localExtras.containsKey("bid_data_model") && localExtras.get("bid_data_model") instanceof BiddingDataModel) {
                biddingDataModel = (BiddingDataModel) localExtras.get("bid_data_model");
                if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
                    bidPayLoad = biddingDataModel.getBidWithNotification().getPayload();
                }
            }

            // TextUtils.isEmpty covers both null and an empty payload; in either case the ad loads
            // without a bid.
            if (!TextUtils.isEmpty(bidPayLoad)) {
                facebookBanner.get().loadAd(adViewLoadConfigBuilder.withBid(bidPayLoad).build());
                LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_EVENT.getText(), this.getClass().getName(), bidPayLoad);
            } else {
                facebookBanner.get().loadAd(adViewLoadConfigBuilder.build());
                LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_EVENT.getText(), this.getClass().getName(), null);
            }

        } else {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, configData);
            bannerListener.onBannerFailed(LogMessages.FACEBOOK_BANNER_ERROR);
            facebookBanner.clear();
        }
    }

    /**
     * Calculate the AdSize based on the height of the view
     *
     * @param height Height of the view
     * @return Suitable ad size for requesting a banner
     */
    @Nullable
    private AdSize calculateAdSize(int height) {
        // Checked from largest to smallest so the biggest size that fits wins: a height of 100 is
        // below 250 but at least 90, giving BANNER_HEIGHT_90, while 60 falls through to
        // BANNER_HEIGHT_50.
        if (height >= AdSize.RECTANGLE_HEIGHT_250.getHeight()) {
            return AdSize.RECTANGLE_HEIGHT_250;
        } else if (height >= AdSize.BANNER_HEIGHT_90.getHeight()) {
            return AdSize.BANNER_HEIGHT_90;
        } else
            return AdSize.BANNER_HEIGHT_50;
    }

    /**
     * Calculate the FacebookAdBidFormat based on the height of the view
     *
     * @param height Height of the view
     * @return Suitable bid format for requesting a banner
     */
    @Nullable
    private FacebookAdBidFormat calculateFacebookAdBidFormat(int height) {
        // There is no rectangle format here, so any height at or above the 90 format, including
        // 250, maps to BANNER_HEIGHT_90.
        if (height >= FacebookAdBidFormat.BANNER_HEIGHT_90.getHeight()) {
            return FacebookAdBidFormat.BANNER_HEIGHT_90;
        } else
            return FacebookAdBidFormat.BANNER_HEIGHT_50;
    }

    private String getAdNetworkId() {
        return mPlacementId;
    }

    private boolean localExtrasAreValid(@NonNull Map<String, Object> mapExtras) {
        final Object adWidth = mapExtras.get("ad_width");
        final Object adHeight = mapExtras.get("ad_height");
        // instanceof also rejects null and other number types, so a Long width fails the check.
        return adWidth instanceof Integer && adHeight instanceof Integer;
    }

    /**
     * Checks whether {@link FadsCustomEventBanner} has been initialized with a {@code mPlacementId}.
     * We don't want to send a request to Facebook if no {@code mPlacementId} is present.
     *
     * @param serverExtras A map of extra parameters from the server configuration.
     * @return true if the server extras contain a mPlacementId.
     */
    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        final String placementId = serverExtras.get("placementId");
        // An empty string counts as missing, which sends loadBanner down the no-fill path.
        return placementId != null && placementId.length() > 0;
    }

    @Override
    protected void loadBidding(@NonNull CustomEventBannerListener bannerListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> configData) {
        try {
            // Unboxing throws if ad_height is missing or not an Integer; the catch below turns
            // that into a bidding error.
            final int height = (Integer) localExtras.get("ad_height");
            final FacebookAdBidFormat adSize = calculateFacebookAdBidFormat(height);
            final String appId = configData.get("appId");
            final String placementId = configData.get("placementId");
            // isTest is true only for the value 1; a non-numeric value throws
            // NumberFormatException, which the catch below handles.
            final boolean isTest = configData.containsKey("isTest") && Integer.parseInt(configData.get("isTest")) == 1;
            final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();

            // Without a service locator or activity, no token is requested and the listener gets a
            // bidding error.
            if (serviceLocator != null && serviceLocator.getActivity() != null) {
                // The bidder banner is created only inside the callback, after the token refresh.
                FacebookBidding.refreshBidderToken(serviceLocator.getActivity(), new SafeCallFunction() {
                    @Override
                    public void run() {
                        // The bidder registers the listener with FacebookBidding before the bid
                        // request so results reach it. onInvalidateBidding clears it.
                        FacebookBidding.createFbBidderBanner(bannerListener, adSize, appId, placementId,
                                AdsParamsExtractor.getLiidNetwork(localExtras), isTest);
                    }
                });
            } else {
                bannerListener.onBiddingError(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR, "No activity available");
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(), "No activity available");
            }
        } catch (Throwable throwable) {
            if (bannerListener != null) {
                bannerListener.onBiddingError(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR, throwable.getLocalizedMessage());
            }
            LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_INITIALIZE_BIDDER_ERROR.getText(), throwable.getLocalizedMessage());
        }
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    protected View bannerView() {
        // Returns null before any view is created, after onInvalidate, and once the weak reference
        // has been cleared.
        return facebookBanner == null ? null : facebookBanner.get();
    }

    @Nullable
    @Override
    protected BiddingDataModel biddingDataModel() {
        return biddingDataModel;
    }

    @Override
    protected void notifyBidderLoss() {
        // The field is cleared only after notifyLoss succeeds, so a failing call leaves the stored
        // bid in place.
        if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
            try {
                biddingDataModel.getBidWithNotification().notifyLoss();
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_LOSS.getText(), biddingDataModel);
                biddingDataModel = null;
            } catch (Exception ex) {
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_LOSS.getText(), ex.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void notifyBidderWin(BiddingDataModel biddingDataModel) {
        // Reports on the passed model rather than the field, and leaves the field unchanged.
        if (biddingDataModel != null && biddingDataModel.getBidWithNotification() != null) {
            try {
                biddingDataModel.getBidWithNotification().notifyWin();
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_WIN.getText(), biddingDataModel);
            } catch (Exception ex) {
                LogManager.Companion.log(LogMessages.BIDDING_FACEBOOK_NOTIFY_BID_WIN.getText(), ex.getLocalizedMessage(), biddingDataModel);
            }
        }
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    @Override
    protected void onInvalidate() {
        // Cleared first so that SDK callbacks arriving later find no listener and forward nothing.
        mBannerListener = null;

        if (facebookBanner != null && facebookBanner.get() != null) {
            // Detached from its parent before destroy so no layout keeps holding the destroyed
            // view.
            Views.removeFromParent(facebookBanner.get());
            facebookBanner.get().destroy();
            facebookBanner = null;
        }
        mAdView = null;
        biddingDataModel = null;
    }

    @Override
    protected void onInvalidateBidding() {
        // Detaches the listener that the callback in loadBidding registered with FacebookBidding.
        FacebookBidding.setCustomEventBannerListener(null);
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A load that finishes after onInvalidate, or with no view left, is recorded as a skipped
        // cached banner instead of being delivered.
        if (mBannerListener == null || facebookBanner == null || facebookBanner.get() == null) {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_banner_skip_cached",
                    "banner",
                    getLiid(),
                    null);
        } else {
            mBannerListener.onBannerLoaded();
            LogManager.Companion.log(getAdNetworkId(), LogMessages.LOAD_SUCCESS, ADAPTER_NAME);
        }

        LogManager.Companion.log(LogMessages.BANNER_LOADED_IN_ADAPTER_SDK.getText(), getClass().getName(), ad);
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Clicks after onInvalidate are still logged but are not forwarded.
        if (mBannerListener != null) {
            mBannerListener.onBannerClicked();
        }
        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), mBannerListener);
    }

    @Override
    public void onError(Ad ad, AdError error) {
        LogMessages errorCode;
        // Maps SDK error codes to kit messages as listed; for example, 1001 becomes
        // NETWORK_NO_FILL, and any code not listed becomes UNSPECIFIED.
        switch (error.getErrorCode()) {
            case 2000:
                errorCode = LogMessages.SERVER_ERROR;
                break;
            case 2001:
                errorCode = LogMessages.INTERNAL_ERROR;
                break;
            case 2100:
                errorCode = LogMessages.VIDEO_PLAYBACK_ERROR;
                break;
            case 2002:
                errorCode = LogMessages.VIDEO_CACHE_ERROR;
                break;
            case 1000:
                errorCode = LogMessages.NO_CONNECTION;
                break;
            case 1002:
                errorCode = LogMessages.CANCELLED;
                break;
            case 3001:
                errorCode = LogMessages.NETWORK_INVALID_STATE;
                break;
            case 1001:
                errorCode = LogMessages.NETWORK_NO_FILL;
                break;
            default:
                errorCode = LogMessages.UNSPECIFIED;
                break;
        }
        LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), getClass().getName(), LogMessages.LOAD_FAILED.getText(), "onBannerFailed", error.getErrorMessage());
        // Failures that arrive after onInvalidate are only logged.
        if (mBannerListener != null) {
            mBannerListener.onBannerFailed(errorCode);
        }
    }
}
