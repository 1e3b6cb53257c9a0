/*
 * Wraps a Unity Ads BannerView as a kit banner custom event. loadBanner checks in turn for a
 * service locator, a format that is not medium rectangle, an available activity and an initialized
 * Unity Ads SDK. Any failed check is logged and reported to the listener; otherwise a new
 * BannerView is created at a size picked from the local extras and loaded with this object as its
 * listener. The BannerView callbacks forward load, failure and click events to the saved listener,
 * and onInvalidate destroys the view and drops the listener, so a late load sends only an
 * analytics event.
 */
package com.almedex.fadskit.sdk.ads.unityads;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Map;

public class UnityBanner extends FadsCustomEventBanner implements BannerView.IListener {

    private final String ADAPTER_NAME = UnityBanner.class.getSimpleName();

    /**
     * Used as the starting value when loadBanner resolves the placement id from the server extras.
     */
    private String placementId = "bannerads";

    @Nullable
    private BannerView mBannerView = null;

    /**
     * Filled from the local extras and kept across loads, so a load whose extras carry no Integer
     * size reuses the previous values, or 0 on the first load.
     */
    private int adWidth, adHeight; // creative width and height

    @Nullable
    private CustomEventBannerListener eventBannerListener;

    @Nullable
    private Map<String, Object> localExtras = null;

    private String getAdNetworkId() {
        return placementId;
    }

    @Nullable
    @Override
    protected View bannerView() {
        return mBannerView;
    }

    @Override
    protected int getLiid() {
        // Read from the local extras saved by the most recent loadBanner, which onInvalidate keeps
        // for late analytics events.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NonNull CustomEventBannerListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        this.eventBannerListener = listener;
        this.localExtras = localExtras;
        FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // Without a service locator there is no activity to build the view with, so the request
        // fails as no fill.
        if (fadsKitServiceLocator == null) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
            listener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
            return;
        }
        String format = serverExtras.get("adunit_format");
        // A missing format counts as not medium rectangle; any value containing "medium_rectangle"
        // is rejected below.
        boolean isMrect = format != null && format.contains("medium_rectangle");
        placementId = UnityRouter.placementIdForServerExtras(serverExtras, getAdNetworkId());
        if (isMrect) {
            // Medium rectangle format is reported as a configuration error.
            eventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
            return;
        }
        // The activity from the service locator is the context the BannerView is created with.
        if (fadsKitServiceLocator.getActivity() != null) {
            if (UnityAds.isInitialized()) {
                final UnityBannerSize bannerSize = unityAdsAdSizeFromLocalExtras(localExtras);
                // Any view from an earlier load is destroyed before a new one replaces it, so the
                // adapter holds at most one BannerView.
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }
                mBannerView = new BannerView(fadsKitServiceLocator.getActivity(), placementId, bannerSize);
                // The listener is attached before load so every outcome of this load reaches the
                // callbacks below.
                mBannerView.setListener(this);
                mBannerView.load();
            } else {
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
                eventBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
            }
        } else {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
            listener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
        }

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

    /**
     * Picks the largest standard size that fits both dimensions. For example, 728x90 gives 728x90
     * and 500x70 gives 468x60, while 728x50 fails both height checks and falls back to 320x50, as
     * does a missing size.
     */
    private UnityBannerSize unityAdsAdSizeFromLocalExtras(final Map<String, Object> localExtras) {
        final Object objectWidth = localExtras.get("ad_width");
        if (objectWidth instanceof Integer) {
            adWidth = ((Integer) objectWidth).intValue();
        }
        final Object objectHeight = localExtras.get("ad_height");
        if (objectHeight instanceof Integer) {
            adHeight = ((Integer) objectHeight).intValue();
        }
        if (adWidth >= 728 && adHeight >= 90) {
            return new UnityBannerSize(728, 90);
        } else if (adWidth >= 468 && adHeight >= 60) {
            return new UnityBannerSize(468, 60);
        }
        return new UnityBannerSize(320, 50);
    }

    @Override
    public void onBannerClick(BannerView bannerView) {
        if (eventBannerListener != null) {
            eventBannerListener.onBannerClicked();
        }
        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), "onBannerClick");
    }

    @Override
    public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
        // Every Unity failure is reported as no fill; the Unity error code and message only go to
        // the log.
        if (eventBannerListener != null) {
            eventBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
        }
        LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), getClass().getName(), LogMessages.LOAD_FAILED.getText(), bannerErrorInfo.errorCode, bannerErrorInfo.errorMessage);
    }

    @Override
    public void onBannerLeftApplication(BannerView bannerView) {
        // Leaving the application is only logged; the listener is not told.
        LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName(), "onBannerLeftApplication");
    }

    @Override
    public void onBannerLoaded(BannerView bannerView) {
        // After invalidation the view is not stored, so bannerView() stays null and only the
        // skipped-cached-ad event is sent.
        if (eventBannerListener != null) {
            mBannerView = bannerView;
            eventBannerListener.onBannerLoaded();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached", "banner", getLiid(), null);
        }
    }

    @Override
    protected void onInvalidate() {
        // Destroying before dropping the reference releases the view; localExtras is kept for
        // getLiid.
        if (mBannerView != null) {
            mBannerView.destroy();
        }
        mBannerView = null;
        eventBannerListener = null;
    }
}
