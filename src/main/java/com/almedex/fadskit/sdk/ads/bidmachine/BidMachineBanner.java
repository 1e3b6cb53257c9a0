/*
 * Loads a BidMachine banner for the kit and relays the SDK's banner events to the kit's listener.
 * loadBanner picks a size from the requested width and height, creates a BannerView on the service
 * locator's activity, and registers this object as its listener. The field bannerView is set only
 * in onAdLoaded, so bannerView, getCreativeId and revenue return null until then. onInvalidate
 * destroys the view and drops the listener. After that, a load that finishes late is counted as a
 * skipped cached ad and discarded.
 */
package com.almedex.fadskit.sdk.ads.bidmachine;

import android.view.View;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import io.bidmachine.banner.BannerListener;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.utils.BMError;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BidMachineBanner extends FadsCustomEventBanner implements BannerListener {

    /**
     * Cleared by onInvalidate. Every callback checks it for null, so events after invalidation
     * reach no listener.
     */
    @Nullable
    private CustomEventBannerListener customEventBannerListener = null;
    /**
     * Kept so getLiid can still read from them after loading, including for the skipped-cached
     * analytics event in onAdLoaded.
     */
    private Map<String, Object> localExtras = new HashMap<>();
    private Map<String, String> serverExtras = new HashMap<>();
    @Nullable
    private BannerView bannerView = null;

    @Override
    protected void loadBanner(
            @NonNull final CustomEventBannerListener customEventBannerListener,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        this.serverExtras = serverExtras;
        this.customEventBannerListener = customEventBannerListener;
        // Default size. It changes only when the requested width and height both equal the
        // dimensions of Size_300x250 or Size_728x90. Any pair matching neither keeps this size.
        BannerSize bannerSize = BannerSize.Size_320x50;
        // Both keys must be present. If either is missing, the load fails with
        // BANNER_REQUEST_ERROR before any SDK call.
        if (!localExtras.containsKey("ad_width")
                || !localExtras.containsKey("ad_height")) {
            LogManager.Companion.log(
                    LogMessages.BANNER_ADAPTER_FAILED.getText(),
                    this.getClass().getName(),
                    this.localExtras,
                    this.serverExtras);
            customEventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
            return;
        }
        // A key that is present but mapped to null passes the containsKey check above. The null
        // checks below then leave the default size in place.
        Integer ad_width = (Integer) localExtras.get("ad_width");
        Integer ad_height = (Integer) localExtras.get("ad_height");
        if (ad_height != null && ad_width != null && ad_height == BannerSize.Size_300x250.height
                && ad_width == BannerSize.Size_300x250.width) {
            bannerSize = BannerSize.Size_300x250;
        }
        if (ad_height != null && ad_width != null && ad_height == BannerSize.Size_728x90.height
                && ad_width == BannerSize.Size_728x90.width) {
            bannerSize = BannerSize.Size_728x90;
        }
        BannerRequest bannerRequest = new BannerRequest.Builder()
                .setSize(bannerSize)
                .build();
        FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // This local shadows the field. The field is assigned only when onAdLoaded delivers the
        // loaded view.
        BannerView bannerView = null;
        // The view is built on the service locator's activity. With no locator or no activity, the
        // load fails with ACTIVITY_IS_NULL and no request is sent.
        if (fadsKitServiceLocator != null && fadsKitServiceLocator.getActivity() != null) {
            bannerView = new BannerView(fadsKitServiceLocator.getActivity());
        } else {
            LogManager.Companion.log(
                    LogMessages.BANNER_ADAPTER_FAILED.getText(),
                    this.getClass().getName(),
                    this.localExtras,
                    this.serverExtras);
            customEventBannerListener.onBannerFailed(LogMessages.ACTIVITY_IS_NULL);
            return;
        }
        if (bannerView == null) {
            LogManager.Companion.log(
                    LogMessages.BANNER_ADAPTER_FAILED.getText(),
                    this.getClass().getName(),
                    this.localExtras,
                    this.serverExtras);
            customEventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
        } else {
            bannerView.setListener(this);
            // The result arrives later through onAdLoaded, onAdLoadFailed or onAdExpired on this
            // object.
            bannerView.load(bannerRequest);
        }
    }

    @Nullable
    @Override
    protected View bannerView() {
        return bannerView;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        if (bannerView != null && bannerView.getAuctionResult() != null) {
            return bannerView.getAuctionResult().getCreativeId();
        }
        return null;
    }

    @Nullable
    @Override
    protected String revenue() {
        if (bannerView != null && bannerView.getAuctionResult() != null) {
            // The auction price is returned in its string form. The result is null while no view
            // has loaded or no auction result exists.
            return String.valueOf(bannerView.getAuctionResult().getPrice());
        }
        return null;
    }

    @Override
    protected int getLiid() {
        // Reads from the extras stored by the last loadBanner call, or from an empty map if none
        // has run.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    public void onAdClicked(@NonNull BannerView bannerView) {
        if (customEventBannerListener != null) {
            customEventBannerListener.onBannerClicked();
        }
        LogManager.Companion.log(
                LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), this.getClass().getName(), customEventBannerListener);
    }

    @Override
    public void onAdExpired(@NonNull BannerView bannerView) {
        // Expiry is reported to the kit as a banner failure with AD_IS_EXPIRED.
        if (customEventBannerListener != null) {
            customEventBannerListener.onBannerFailed(LogMessages.AD_IS_EXPIRED);
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull BannerView bannerView, @NonNull BMError bmError) {
        if (customEventBannerListener != null) {
            customEventBannerListener.onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);
        }

        LogManager.Companion.log(
                LogMessages.BANNER_REQUEST_ERROR.getText(),
                this.getClass().getName(),
                LogMessages.LOAD_FAILED.getText(),
                "onAdLoadFailed ",
                bmError.getMessage());
    }

    @Override
    public void onAdLoaded(@NonNull BannerView bannerView) {
        this.bannerView = bannerView;
        // A null listener here means onInvalidate ran before the load finished. The banner is then
        // logged as a skipped cached ad, destroyed, and the field cleared, so bannerView keeps
        // returning null.
        if (customEventBannerListener != null) {
            customEventBannerListener.onBannerLoaded();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_banner_skip_cached",
                    "banner",
                    getLiid(),
                    null);
            bannerView.destroy();
            this.bannerView = null;
        }

        LogManager.Companion.log(
                LogMessages.BANNER_LOADED_IN_ADAPTER_SDK.getText(), this.getClass().getName(), bannerView);
    }

    /**
     * Impression and shown events are not forwarded to the kit.
     */
    @Override
    public void onAdImpression(@NonNull BannerView bannerView) {

    }

    @Override
    public void onAdShown(@NonNull BannerView bannerView) {
    }

    @Override
    protected void onInvalidate() {
        // Destroys the SDK view and clears both references. Any onAdLoaded that arrives afterwards
        // takes the skipped-cached path.
        if (this.bannerView != null) {
            this.bannerView.destroy();
        }
        this.bannerView = null;
        this.customEventBannerListener = null;
    }
}
