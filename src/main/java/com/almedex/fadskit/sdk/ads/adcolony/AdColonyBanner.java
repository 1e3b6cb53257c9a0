/*
 * Adapts AdColony banner ads to the FadsCustomEventBanner contract. loadBanner checks for an
 * activity, picks an ad size, reads the app and zone parameters, configures AdColony if needed and
 * then requests an ad view through a listener that is built once and reused. That listener passes
 * AdColony callbacks on to the stored CustomEventBannerListener and records the filled view, which
 * bannerView hands out. onInvalidate destroys the view and clears the listener, so the next load
 * builds a new one.
 */
package com.almedex.fadskit.sdk.ads.adcolony;

import android.view.View;

import androidx.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.Json;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdColonyBanner extends FadsCustomEventBanner {

    /**
     * Weak handle read by bannerView and onInvalidate; mLoadedAdView keeps the same view from
     * being collected while it is loaded.
     */
    @Nullable
    private WeakReference<AdColonyAdView> mAdColonyAdView;
    @Nullable
    private AdColonyAdView mLoadedAdView;
    @Nullable
    private CustomEventBannerListener mCustomEventBannerListener;
    /**
     * Cached AdColony listener, reused by later loads until onInvalidate clears it.
     */
    private AdColonyAdViewListener mAdColonyBannerListener;
    /**
     * Used only when localExtras is null or empty; extras that are present but unusable give null
     * instead.
     */
    private AdColonyAdSize defaultAdSize = AdColonyAdSize.BANNER;
    @NonNull
    private String mZoneId;
    @Nullable
    private Map<String, Object> localExtras;
    private static final String ADAPTER_NAME = "AdColonyBanner";

    public AdColonyBanner() {
        mAdColonyAdView = null;
        localExtras = null;
        // getAdNetworkId returns this initial value until a load passes parameter validation and
        // stores the real zone id.
        mZoneId = "YOUR_CURRENT_ZONE_ID";
    }


    @NonNull
    public String getAdNetworkId() {
        return mZoneId;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Override
    protected int getLiid() {
        // Reads the extras saved by the most recent loadBanner call.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NotNull CustomEventBannerListener customEventBannerListener, @NotNull Map<String, Object> localExtras, @NotNull Map<String, String> map) {
        // Saved before any check so getLiid can read them later, including in the skipped-cache
        // analytics event.
        this.localExtras = localExtras;
        FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (locator == null || locator.getActivity() == null) {
            // No banner listener has been stored yet, so the failure goes straight to the listener
            // passed in.
            customEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), localExtras, map);
            return;
        }
        this.mCustomEventBannerListener = customEventBannerListener;

        // A null size means the extras exist but don't describe a size that fits any AdColony
        // format.
        final AdColonyAdSize size = getAdSize(localExtras);
        if (size == null) {
            customEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), localExtras, map);
            return;
        }

        String appId = AdColonyAdapterConfiguration.getAdColonyParameter("app_id", map);
        String zoneId = AdColonyAdapterConfiguration.getAdColonyParameter("zone_id", map);
        String allZones = AdColonyAdapterConfiguration.getAdColonyParameter("all_zone_ids", map);

        // all_zone_ids is parsed as a JSON array; if it is missing or parses to an empty array,
        // the request aborts under "zone_id".
        String[] allZoneIdsArray = null;
        if (allZones != null) {
            allZoneIdsArray = Json.jsonArrayToStringArray(allZones);
        }
        if (appId == null) {
            abortRequestForIncorrectParameter("app_id");
            return;
        }
        if (zoneId == null || allZoneIdsArray == null || allZoneIdsArray.length == 0) {
            abortRequestForIncorrectParameter("zone_id");
            return;
        }
        mZoneId = zoneId;

        if (locator != null) {
            // Gives back the existing listener if a previous load left one in place.
            mAdColonyBannerListener = getAdColonyBannerListener();
            AdColonyAdapterConfiguration.checkAndConfigureAdColonyIfNecessary(locator.getActivity().getApplicationContext(), appId, allZoneIdsArray);
        }

        // The result arrives asynchronously through the listener's onRequestFilled or
        // onRequestNotFilled.
        AdColony.requestAdView(zoneId, mAdColonyBannerListener, size);

    }

    @NonNull
    private AdColonyAdViewListener getAdColonyBannerListener() {
        if (mAdColonyBannerListener != null)
            return mAdColonyBannerListener;
        else {
            // The anonymous listener reads the adapter's fields when each callback fires, not when
            // it is created, so it always uses the latest banner listener.
            return new AdColonyAdViewListener() {
                @Override
                public void onClicked(AdColonyAdView ad) {
                    super.onClicked(ad);
                    if (mCustomEventBannerListener != null) {
                        mCustomEventBannerListener.onBannerClicked();
                    }
                    LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), this.getClass().getName(), mCustomEventBannerListener);
                }

                @Override
                public void onClosed(AdColonyAdView ad) {
                    super.onClosed(ad);
                    if (mCustomEventBannerListener != null) {
                        mCustomEventBannerListener.onBannerCollapsed();
                    }
                }

                @Override
                public void onLeftApplication(AdColonyAdView ad) {
                    super.onLeftApplication(ad);
                }

                @Override
                public void onOpened(AdColonyAdView ad) {
                    super.onOpened(ad);
                    if (mCustomEventBannerListener != null) {
                        mCustomEventBannerListener.onBannerExpanded();
                    }
                }

                @Override
                public void onRequestFilled(AdColonyAdView ad) {
                    // Held strongly until onInvalidate, so the view stays available to bannerView.
                    mLoadedAdView = ad;
                    mAdColonyAdView = new WeakReference<>(ad);
                    LogManager.Companion.log(LogMessages.BANNER_LOADED_IN_ADAPTER_SDK.getText(), this.getClass().getName(), ad);
                    if (mCustomEventBannerListener != null) {
                        mCustomEventBannerListener.onBannerLoaded();
                    } else {
                        // With no banner listener to notify, the fill is reported as a skipped
                        // cached banner through analytics, tagged with the current liid.
                        AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached", "banner", getLiid(), null);
                    }
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    super.onRequestNotFilled(zone);
                    if (mCustomEventBannerListener != null) {
                        mCustomEventBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
                    }
                    // The no-fill case is logged whether or not a banner listener was notified.
                    LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), this.getClass().getName(), LogMessages.LOAD_FAILED.getText(), "onRequestNotFilled ", zone);
                }
            };
        }
    }

    @Override
    protected void onInvalidate() {
        // The view is destroyed only while it is still reachable.
        if (mAdColonyAdView != null && mAdColonyAdView.get() != null) {
            // Nulling the weak handle afterwards makes bannerView return null from then on.
            mAdColonyAdView.get().destroy();
            mAdColonyAdView = null;
        }
        mLoadedAdView = null;
        // Clearing the listener forces getAdColonyBannerListener to build a fresh one on the next
        // load; the banner listener itself is kept.
        mAdColonyBannerListener = null;
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    private void abortRequestForIncorrectParameter(String event) {
        // The event name is appended directly, e.g. "banner requestapp_id" for a missing app id.
        AdColonyAdapterConfiguration.logAndFail("banner request" + event);
        if (mCustomEventBannerListener != null) {
            mCustomEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
        }
        LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), this.getClass().getName(), LogMessages.LOAD_FAILED.getText(), "abortRequestForIncorrectParameter ", event);
    }

    /**
     * Checks the formats from the tallest to the shortest and returns the first one whose height
     * and width both fit in the space.
     */
    private AdColonyAdSize getAdSize(Map<String, Object> localExtras) {
        if (localExtras == null || localExtras.isEmpty()) {
            return defaultAdSize;
        }
        int adWidth, adHeight;
        Object width = localExtras.get("ad_width"),
                height = localExtras.get("ad_height");
        // Extras that are not empty but lack either key, or hold a non-Integer value such as a
        // Long, give null. The load then fails instead of falling back to the default size.
        if (!(width instanceof Integer) || !(height instanceof Integer))
            return null;

        adWidth = (Integer) width;
        adHeight = (Integer) height;
        // A space that fits a skyscraper is given one even when a wider format would also fit.
        if (adHeight >= AdColonyAdSize.SKYSCRAPER.getHeight() && adWidth >= AdColonyAdSize.SKYSCRAPER.getWidth()) {
            return AdColonyAdSize.SKYSCRAPER;
        }
        if (adHeight >= AdColonyAdSize.MEDIUM_RECTANGLE.getHeight() && adWidth >= AdColonyAdSize.MEDIUM_RECTANGLE.getWidth()) {
            return AdColonyAdSize.MEDIUM_RECTANGLE;
        }
        if (adHeight >= AdColonyAdSize.LEADERBOARD.getHeight() && adWidth >= AdColonyAdSize.LEADERBOARD.getWidth()) {
            return AdColonyAdSize.LEADERBOARD;
        }
        if (adHeight >= AdColonyAdSize.BANNER.getHeight() && adWidth >= AdColonyAdSize.BANNER.getWidth()) {
            return AdColonyAdSize.BANNER;
        }

        // The space is smaller than a standard banner in at least one dimension.
        return null;
    }

    @Nullable
    @Override
    protected View bannerView() {
        // Null before any fill, after onInvalidate, or if the view has been collected.
        return (mAdColonyAdView == null) ? null : mAdColonyAdView.get();
    }
}
