/*
 * Loads a Google Mobile Ads banner for the kit's banner contract. loadBanner needs a current
 * activity, an adUnitID server extra, non-empty local extras and a positive ad_width and
 * ad_height, and it reports a failure to the CustomEventBannerListener at the first missing piece.
 * It then builds an AdView with AdViewListener and loads a request carrying an optional content
 * URL plus whatever GooglePlayServicesAdapterConfiguration.forwardNpaIfSet adds. AdViewListener
 * forwards load, failure and click events to the stored listener and records the response id that
 * getCreativeId returns. onInvalidate detaches and destroys the view and drops the listener, after
 * which a late load counts as a skipped cached ad.
 */
package com.almedex.fadskit.sdk.ads.admob;

import android.text.TextUtils;
import android.view.View;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.Views;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GooglePlayServicesBanner extends FadsCustomEventBanner {

    /**
     * Key read from localExtras; an empty or missing value leaves the request without a content
     * URL.
     */
    public static final String CONTENT_URL_KEY = "contentUrl";
    private static final String ADAPTER_NAME = "GooglePlayServicesBanner";

    @Nullable
    private CustomEventBannerListener mBannerListener = null;

    @Nullable
    private AdView mGoogleAdView = null;

    @Nullable
    private String mAdUnitId = null;

    /**
     * Boxed because the size keys may be absent; the casts below then yield null, which the size
     * check treats as invalid.
     */
    private Integer adWidth = 0;
    private Integer adHeight = 0;

    /**
     * Captured from the load response and cleared on invalidate.
     */
    @Nullable
    private String responseId = null;

    /**
     * Held so getLiid can extract the network id after loadBanner returns.
     */
    @Nullable
    private Map<String, Object> localExtras = null;
    @Override
    protected void loadBanner(@NotNull CustomEventBannerListener customEventBannerListener,
                              @NotNull Map<String, Object> localExtras,
                              @NotNull Map<String, String> serverExtras) {
        this.localExtras = localExtras;
        mBannerListener = customEventBannerListener;

        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // Without an activity no AdView can be created, so the request fails with LOAD_FAILED
        // rather than NETWORK_NO_FILL.
        if (null == serviceLocator || null == serviceLocator.getActivity()) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);

            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.LOAD_FAILED);
            }
            return;
        }

        // Extras based initialization.
        if (localExtras.isEmpty() || !serverExtras.containsKey("adUnitID")) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);

            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
            }
            return;
        }
        mAdUnitId = serverExtras.get("adUnitID");
        adWidth = (Integer) localExtras.get("ad_width");
        adHeight = (Integer) localExtras.get("ad_height");

        // All extras required to request an ad are present so continue with the ad request here.
        mGoogleAdView = new AdView(serviceLocator.getActivity());
        // The listener is attached before the size check and the load, so no load callback can be
        // missed.
        mGoogleAdView.setAdListener(new AdViewListener());
        mGoogleAdView.setAdUnitId(mAdUnitId);

        // For example, ad_width 320 and ad_height 50 give a 320x50 AdSize; a zero, negative or
        // missing value leaves adSize null.
        AdSize adSize = null;
        if (adWidth != null && adHeight != null && adWidth > 0 && adHeight > 0) {
            adSize = new AdSize(adWidth, adHeight);
        }

        // No size is specified so no ad can be requested.
        if (adSize == null) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);

            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.NETWORK_NO_FILL);
            }
            return;
        }

        mGoogleAdView.setAdSize(adSize);

        final AdRequest.Builder builder = new AdRequest.Builder();
        final String contentUrl = (String) localExtras.get(CONTENT_URL_KEY);
        if (!TextUtils.isEmpty(contentUrl)) {
            builder.setContentUrl(contentUrl);
        }
        GooglePlayServicesAdapterConfiguration.forwardNpaIfSet(builder);
        AdRequest request = builder.build();
        // loadAd can throw synchronously, and such failures are reported as LOAD_FAILED;
        // asynchronous failures arrive in onAdFailedToLoad instead.
        try {
            mGoogleAdView.loadAd(request);
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), getClass().getName(), localExtras, serverExtras);
            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.LOAD_FAILED);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // The view is removed from its parent and its listener is detached before destruction, so
        // a late callback does not reach this adapter.
        Views.removeFromParent(mGoogleAdView);

        if (mGoogleAdView != null) {
            mGoogleAdView.setAdListener(null);
            mGoogleAdView.destroy();
        }

        // Clearing the listener sends any later onAdLoaded down the skipped-cached analytics path.
        mBannerListener = null;
        responseId = null;
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return responseId;
    }

    @Nullable
    @Override
    protected View bannerView() {
        return mGoogleAdView;
    }

    /**
     * Reads the network id from the extras of the most recent loadBanner call.
     */
    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    /**
     * {@link AdViewListener} is an inner class responsible for forwarding AdMob banner events
     * to the banner listener of this adapter.
     */
    private class AdViewListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // The response id is captured before onBannerLoaded, so getCreativeId already returns
            // it inside that callback.
            if (mBannerListener != null) {
                ResponseInfo responseInfo = null;
                if (mGoogleAdView != null) {
                    responseInfo = mGoogleAdView.getResponseInfo();
                }
                if (responseInfo != null && responseInfo.getResponseId() != null) {
                    responseId = responseInfo.getResponseId();
                }
                mBannerListener.onBannerLoaded();
            } else {
                // This branch does not read the new response, so responseId is whatever an earlier
                // load left, or null after invalidate.
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached", "banner", getLiid(), responseId);
            }
        }

        @Override
        public void onAdFailedToLoad(@NotNull LoadAdError error) {
            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(LogMessages.LOAD_FAILED);
            }
            // Logs the error message and response info after the listener is notified.
            LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), getClass().getName(), LogMessages.LOAD_FAILED.getText(), error.getResponseInfo(), error.getMessage() );
        }

        @Override
        public void onAdOpened() {
            // Intentionally empty.
        }

        @Override
        public void onAdClicked() {
            if (mBannerListener != null) {
                mBannerListener.onBannerClicked();
            }

            LogManager.Companion.log(LogMessages.BANNER_NETWORK_ADAPTER_CLICKED.getText(), getClass().getName());
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdImpression() {
            // Impressions are only logged and are not forwarded to the banner listener.
            LogManager.Companion.log(LogMessages.BANNER_IMPRESSION_ADAPTER_CALLBACK.getText(), getClass().getName(), localExtras);

        }
    }

}
