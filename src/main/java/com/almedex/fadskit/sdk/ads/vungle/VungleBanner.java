/*
 * Loads a Vungle banner or MREC ad and hands its view to the kit's banner framework. loadBanner
 * picks an ad size from the slot's width and height and the ad unit format, then requests a load
 * with this object as the callback. onAdLoad fetches the banner view into adViewAd, which
 * bannerView returns. onError reports a request failure. The playback callbacks do nothing, and
 * onInvalidate detaches and destroys the view.
 */
package com.almedex.fadskit.sdk.ads.vungle;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.Views;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class VungleBanner extends FadsCustomEventBanner implements LoadAdCallback, PlayAdCallback {

    private static final String PLACEMENT_IDS_KEY = "pids";
    /**
     * Server extras key for the placement id; when it is missing, the load is made with "".
     */
    private static final String PLACEMENT_ID_KEY = "pid";
    private static final String APP_ID_KEY = "appId";
    private static final String ADAPTER_NAME = VungleBanner.class.getSimpleName();

    /**
     * Assigned in onAdLoad; null before a load completes and after onInvalidate.
     */
    private com.vungle.warren.VungleBanner adViewAd;
    /**
     * One config object shared by loadBanner and onAdLoad, so getBanner uses the size chosen for
     * the load.
     */
    private final BannerAdConfig mAdConfig = new BannerAdConfig();
    @Nullable
    private WeakReference<FadsCustomEventBanner.CustomEventBannerListener> mCustomEventBannerListener;
    @Nullable
    private Map<String, Object> localExtras = null;

    /**
     * Picks which getBanner overload onAdLoad calls; loadBanner and onInvalidate both reset it to
     * false.
     */
    private final AtomicBoolean isBiddingAd = new AtomicBoolean(false);
    private String creativeId = null;

    /**
     * Sets the value that getCreativeId reports.
     */
    public void creativeId(String creativeId) {
        this.creativeId = creativeId;

    }

    /**
     * Returns the largest size that fits inside the requested width and height, or null. A missing
     * or non-Integer width or height counts as 0, so for example a missing ad_height matches
     * nothing and yields null.
     */
    private com.vungle.warren.AdConfig.AdSize getVungleAdSize(Map<String, Object> localExtras,
                                                               Map<String, String> serverExtras) {
        com.vungle.warren.AdConfig.AdSize size = null;

        Object bannerWidth = localExtras.get("ad_width");
        int width = bannerWidth instanceof Integer ? (Integer) bannerWidth : 0;

        Object bannerHeight = localExtras.get("ad_height");
        int height = bannerHeight instanceof Integer ? (Integer) bannerHeight : 0;

        String adUnitFormat = serverExtras.get("adUnitID");
        // Lowercased so that any casing of "medium_rectangle" matches; a null or empty format
        // takes the banner branch.
        if (!TextUtils.isEmpty(adUnitFormat)) {
            adUnitFormat = adUnitFormat.toLowerCase();
        }

        // A medium rectangle slot smaller than the MREC size gets null, never a banner size.
        if ("medium_rectangle".equals(adUnitFormat)) {
            //MREC ad must have at least MREC size
            if (width >= AdConfig.AdSize.VUNGLE_MREC.getWidth()
                    && height >= AdConfig.AdSize.VUNGLE_MREC.getHeight()) {
                size = AdConfig.AdSize.VUNGLE_MREC;
            }
        } else {
            // Tried from largest to smallest, so a slot large enough for a leaderboard gets the
            // leaderboard, not a standard banner.
            if (width >= AdConfig.AdSize.BANNER_LEADERBOARD.getWidth()
                    && height >= AdConfig.AdSize.BANNER_LEADERBOARD.getHeight()) {
                size = AdConfig.AdSize.BANNER_LEADERBOARD;
            } else if (width >= AdConfig.AdSize.BANNER.getWidth()
                    && height >= AdConfig.AdSize.BANNER.getHeight()) {
                size = AdConfig.AdSize.BANNER;
            } else if (width >= AdConfig.AdSize.BANNER_SHORT.getWidth()
                    && height >= AdConfig.AdSize.BANNER_SHORT.getHeight()) {
                size = AdConfig.AdSize.BANNER_SHORT;
            }
        }

        if (size == null) {
            LogManager.Companion.log(ADAPTER_NAME, "No size found that matches the requested size:" + width + "x" + height + " adUnitFormat is:" + adUnitFormat);
        } else {
            LogManager.Companion.log(ADAPTER_NAME, "matched ad size:" + size + " for requesting ad size:" + width + "x" + height + " adUnitFormat is:"
                    + adUnitFormat);
        }
        return size;
    }

    @Override
    protected void loadBanner(@NonNull FadsCustomEventBanner.CustomEventBannerListener listener, @NonNull Map<String, Object> localExtras,
                              @NonNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        mCustomEventBannerListener = new WeakReference<>(listener);

        AdConfig.AdSize size = getVungleAdSize(localExtras, serverExtras);
        // No fitting size is reported as no fill, and no request is made.
        if (size == null) {
            if (mCustomEventBannerListener != null && mCustomEventBannerListener.get() != null) {
                mCustomEventBannerListener.get().onBannerFailed(LogMessages.NETWORK_NO_FILL);
            }
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
            return;
        }

        String placementId = serverExtras.containsKey(PLACEMENT_ID_KEY) ? serverExtras.get(PLACEMENT_ID_KEY) : "";
        mAdConfig.setAdSize(size);
        // Sizes the SDK does not count as banner sizes are reported as a configuration error
        // without a request.
        if (AdConfig.AdSize.isBannerAdSize(size)) {
            try {
                isBiddingAd.set(false);
                // The outcome arrives later through onAdLoad or onError on this object.
                Banners.loadBanner(placementId, mAdConfig, this);
            } catch (Exception exception) {
                if (mCustomEventBannerListener != null && mCustomEventBannerListener.get() != null) {
                    mCustomEventBannerListener.get().onBannerFailed(LogMessages.BANNER_ADAPTER_FAILED);
                }
                LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), exception.getLocalizedMessage(), localExtras, serverExtras);
            }
        } else {
            if (mCustomEventBannerListener != null && mCustomEventBannerListener.get() != null) {
                mCustomEventBannerListener.get().onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Nullable
    @Override
    protected View bannerView() {
        return adViewAd != null ? adViewAd : null;
    }

    @Override
    protected int getLiid() {
        // Reads the localExtras stored by loadBanner.
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return creativeId;
    }

    @Override
    protected void onInvalidate() {
        if (adViewAd != null) {
            // Detached from its parent before it is destroyed; nulling it makes bannerView return
            // null.
            Views.removeFromParent(adViewAd);
            adViewAd.destroyAd();
            adViewAd = null;
        }
        isBiddingAd.set(false);
        mCustomEventBannerListener = null;
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    /**
     * This adapter ignores the play callbacks, so clicks, views and completion of the banner are
     * not forwarded.
     */
    @Override
    public void onAdStart(String placementId) {}

    @Override
    public void onAdEnd(String placementId) {}

    @Override
    public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {}

    @Override
    public void onAdClick(String placementId) {}

    @Override
    public void onAdRewarded(String placementId) {}

    @Override
    public void onAdLeftApplication(String placementId) {}

    @Override
    public void onAdLoad(String placementId) {
        // Both overloads use the shared mAdConfig, so the view matches the size that was loaded.
        if (isBiddingAd.get()) {
            adViewAd = Banners.getBanner(placementId, "", mAdConfig, this);
        } else {
            adViewAd = Banners.getBanner(placementId, mAdConfig, this);
        }

        // Success needs both a view and a live listener. The view is centered before the listener
        // is told. A null view is reported as a render error, and with no listener adViewAd is
        // still kept.
        if (adViewAd != null && mCustomEventBannerListener != null && mCustomEventBannerListener.get() != null) {
            adViewAd.setGravity(Gravity.CENTER);
            mCustomEventBannerListener.get().onBannerLoaded();
        } else {
            if (mCustomEventBannerListener != null && mCustomEventBannerListener.get() != null) {
                mCustomEventBannerListener.get().onBannerFailed(LogMessages.BANNER__RENDER_ERROR);
            }
        }

    }

    @Override
    public void onError(String placementId, @NonNull VungleException exception) {
        // A failed load is reported as a request error and logged with the exception message.
        if (mCustomEventBannerListener != null && mCustomEventBannerListener.get() != null) {
            mCustomEventBannerListener.get().onBannerFailed(LogMessages.BANNER_REQUEST_ERROR);

        }
        LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), getClass().getName(), localExtras, exception.getLocalizedMessage());
    }

    @Override
    public void onAdViewed(String placementId) {}
}
