/*
 * Bridges the Smaato SDK banner view to the host's custom-event banner contract. loadBanner needs
 * a current Activity from the service locator and reads adSpaceId from the request params in any
 * letter case. It chooses a standard banner size from the requested width and height in
 * localExtras, and starts a load on a new BannerView with auto reload turned off. The view is
 * handed to the host through bannerView(), and its events go to the stored listener. A banner that
 * finishes loading after onInvalidate has cleared that listener is reported to analytics as a
 * skipped cached ad. onInvalidate destroys the view.
 */
package com.almedex.fadskit.sdk.ads.smaato;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.CommonExtensionsKt;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;
import com.smaato.sdk.core.ad.AdDimension;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.core.util.Objects;

import java.util.Map;
import java.util.TreeMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

public class SomaBannerAdapter extends FadsCustomEventBanner {
    /**
     * Null before loadBanner and after onInvalidate; onAdLoaded uses that null state to detect a
     * skipped banner.
     */
    @Nullable
    private CustomEventBannerListener customEventBannerListener = null;
    /**
     * A new view is created on every loadBanner call and destroyed by onInvalidate.
     */
    @Nullable
    private BannerView bannerView;
    /**
     * Kept after onInvalidate, so getLiid still has the last extras for callbacks that arrive
     * late.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    @NonNull
    private AdRequestParams buildAdRequestParams(@NonNull final Map<String, Object> localExtras) {
        final AdRequestParams.Builder builder = AdRequestParams.builder();
        final Object ubUniqueId = localExtras.get("sma_ub_unique_id");
        if (ubUniqueId instanceof String) {
            builder.setUBUniqueId((String) ubUniqueId);
        }

        return builder.build();
    }

    @Override
    @Nullable
    protected String getCreativeId() {
        return bannerView != null ? bannerView.getCreativeId() : null;
    }

    @Override
    @Nullable
    protected String revenue() {
        return null;
    }

    @Override
    @Nullable
    protected View bannerView() {
        return bannerView;
    }

    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NonNull CustomEventBannerListener customEventBannerListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> requestParams) {
        try {
            // Saved first so that getLiid and the catch block can use them even if a later step
            // fails.
            this.localExtras = localExtras;
            this.customEventBannerListener = customEventBannerListener;
            FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // With no service locator or no current Activity, the listener is told of the failure.
            if (fadsKitServiceLocator == null || fadsKitServiceLocator.getActivity() == null) {
                customEventBannerListener.onBannerFailed(LogMessages.ACTIVITY_IS_NULL);
                return;
            }
            // A case-insensitive copy lets keys such as "adspaceid" match "adSpaceId".
            Map<String, Object> serverExtras = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            serverExtras.putAll(requestParams);

            // The cast cannot fail because every value was copied from a String map.
            String adSpaceId = (String) serverExtras.get("adSpaceId");
            if (TextUtils.isEmpty(adSpaceId)) {
                if (customEventBannerListener != null) {
                    customEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
                return;
            }

            // Width and height are unboxed to int, so a missing key throws NullPointerException
            // and a non-Integer value throws ClassCastException; the catch reports both as a
            // configuration error.
            final BannerAdSize bannerAdSize = getBannerAdSizeFromRequestedSize((Integer) localExtras.get("ad_width"), (Integer) localExtras.get("ad_height"));

            this.bannerView = new BannerView(fadsKitServiceLocator.getActivity());
            // With auto reload disabled, each banner comes from an explicit loadBanner call.
            bannerView.setAutoReloadInterval(AutoReloadInterval.DISABLED);
            bannerView.setEventListener(new BannerViewEventListener());
            final AdRequestParams adRequestParams = buildAdRequestParams(serverExtras);
            // The result arrives later through BannerViewEventListener.
            bannerView.loadAd(adSpaceId, bannerAdSize, adRequestParams);
        } catch (Exception e) {
            if (customEventBannerListener != null) {
                customEventBannerListener.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @NonNull
    private BannerAdSize getBannerAdSizeFromRequestedSize(final int widthInPixels, final int heightInPixels) {
        final BannerAdSize bannerAdSize;

        if (heightInPixels >= AdDimension.MEDIUM_RECTANGLE.getHeight() && widthInPixels >= AdDimension.MEDIUM_RECTANGLE.getWidth()) {
            bannerAdSize = BannerAdSize.MEDIUM_RECTANGLE_300x250;
        } else if (heightInPixels >= AdDimension.LEADERBOARD.getHeight() && widthInPixels >= AdDimension.LEADERBOARD.getWidth()) {
            bannerAdSize = BannerAdSize.LEADERBOARD_728x90;
        } else {
            bannerAdSize = BannerAdSize.XX_LARGE_320x50;
        }
        return bannerAdSize;
    }

    @Override
    public void onInvalidate() {
        // The view is destroyed inside trySafety before the references below are dropped.
        CommonExtensionsKt.trySafety(new Function0<Object>() {
            @Override
            public Object invoke() {
                if (bannerView != null) {
                    bannerView.destroy();
                }
                return Unit.INSTANCE;
            }
        });
        bannerView = null;
        customEventBannerListener = null;
    }

    private class BannerViewEventListener implements BannerView.EventListener {

        @Override
        public void onAdLoaded(@NonNull final BannerView view) {
            Objects.onNotNull(customEventBannerListener, CustomEventBannerListener::onBannerLoaded);
            // With no host listener the loaded banner goes unused and is recorded as a skipped
            // cached banner under the getLiid value.
            if (customEventBannerListener == null){
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached", "banner", getLiid(), null);
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull final BannerView view, @NonNull final BannerError error) {
            Objects.onNotNull(customEventBannerListener, listener ->
                    listener.onBannerFailed(LogMessages.INTERNAL_ERROR));
            LogManager.Companion.log(
                    LogMessages.BANNER_REQUEST_ERROR.getText(),
                    getClass().getName(),
                    LogMessages.LOAD_FAILED.getText(),
                    "onAdFailedToLoad ",
                    error.name());
        }

        /**
         * Impressions are not forwarded to the host.
         */
        @Override
        public void onAdImpression(@NonNull final BannerView bannerView) {
        }

        @Override
        public void onAdClicked(@NonNull final BannerView bannerView) {
            Objects.onNotNull(customEventBannerListener, CustomEventBannerListener::onBannerClicked);
        }

        @Override
        public void onAdTTLExpired(@NonNull final BannerView bannerView) {
            LogManager.Companion.log(
                    LogMessages.BANNER_REQUEST_ERROR.getText(),
                    getClass().getName(),
                    LogMessages.LOAD_FAILED.getText(),
                    "onAdTTLExpired ",
                    "view onAdTTLExpired ");
            // Expiry is logged and then reported to the host as an internal error, the same as a
            // failed load.
            Objects.onNotNull(customEventBannerListener, listener ->
                    listener.onBannerFailed(LogMessages.INTERNAL_ERROR));
        }
    }
}
