/*
 * Adapts a banner SDK to the mediation BaseAd contract. load reads its settings from the ad data's
 * extras, initializes the SDK with a numeric publisher id, picks a banner size from the requested
 * dimensions and starts one banner load. The inner listener relays the SDK's events to the
 * mediation load and interaction listeners, logging each one. The banner view and ad space id
 * fields are shared by load, the callbacks, getAdView, getAdNetworkId and onInvalidate, which
 * tears the view down.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;
import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.ad.AdDimension;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.core.util.Objects;

import java.util.Map;
import java.util.TreeMap;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.EXPIRED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.log;

public class SomaMopubAdapter extends BaseAd {
    /**
     * The simple class name serves both as the log tag and as the mediation network name reported
     * to the banner view.
     */
    private static final String ADAPTER_NAME = SomaMopubAdapter.class.getSimpleName();
    private BannerView bannerView;
    private String adSpaceId;

    class BannerViewEventListener implements BannerView.EventListener {
        @Override
        public final void onAdLoaded(@NonNull final BannerView bannerView) {
            log(adSpaceId, LOAD_SUCCESS, ADAPTER_NAME);
            // The loaded view is stored only when a load listener is present, so the view is
            // handed over together with the success signal.
            Objects.onNotNull(mLoadListener, loadListener -> {
                SomaMopubAdapter.this.bannerView = bannerView;
                loadListener.onAdLoaded();
            });
        }

        @Override
        public final void onAdFailedToLoad(@NonNull final BannerView bannerView, @NonNull final BannerError bannerError) {
            log(adSpaceId, LOAD_FAILED, ADAPTER_NAME, bannerError.toString());
            Objects.onNotNull(mLoadListener, loadListener -> {
                loadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
            });
        }

        @Override
        public final void onAdImpression(@NonNull final BannerView bannerView) {
            log(adSpaceId, CUSTOM, ADAPTER_NAME, "Smaato banner ad impression.");
            Objects.onNotNull(mInteractionListener, AdLifecycleListener.InteractionListener::onAdImpression);
        }

        @Override
        public final void onAdClicked(@NonNull final BannerView bannerView) {
            log(adSpaceId, CLICKED, ADAPTER_NAME);
            Objects.onNotNull(mInteractionListener, AdLifecycleListener.InteractionListener::onAdClicked);
        }

        @Override
        public final void onAdTTLExpired(@NonNull final BannerView bannerView) {
            log(adSpaceId, EXPIRED, ADAPTER_NAME);
            // An expired ad is reported to the interaction listener as a failure with an internal
            // error code.
            Objects.onNotNull(mInteractionListener, in -> in.onAdFailed(MoPubErrorCode.INTERNAL_ERROR));
        }
    }

    /**
     * Returning false means no separate initialization happens here; the SDK is initialized inside
     * load instead.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception {
        return false;
    }

    @Override
    protected void load(@NonNull final Context context, @NonNull final AdData adData) {
        // Automatic tracking is turned off because impressions and clicks are forwarded from the
        // SDK's own callbacks.
        setAutomaticImpressionAndClickTracking(false);
        try {
            final Application application = (Application) context.getApplicationContext();
            final String version = adData.getExtras().get("publisherId");
            // Parsing as a long rejects a missing or non-numeric id with NumberFormatException,
            // which lands in the catch below, and normalizes the text, so "00123" becomes "123".
            final String publisherId = String.valueOf(Long.parseLong(version));
            SmaatoSdk.init(application, publisherId);

            // The case-insensitive ordering lets keys such as "adspaceid" or "ADSPACEID" match the
            // lookup below.
            final Map<String, String> targetParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            targetParameters.putAll(adData.getExtras());
            targetParameters.putAll(adData.getExtras());

            adSpaceId = targetParameters.get("adSpaceId");

            // A null or empty id fails the load before any banner view is created.
            if(TextUtils.isEmpty(adSpaceId)) {
                log(adSpaceId, MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "AdSpaceId can not be extracted. Please check your configuration on MoPub dashboard.");

                if(mLoadListener != null)
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }



            final int adHeight = adData.getAdHeight();
            final int adWidth = adData.getAdWidth();
            log(adSpaceId, CUSTOM, ADAPTER_NAME, "Requested ad size: " + adWidth + "x" + adHeight);

            final BannerAdSize bannerSize;
            // Larger formats are checked first. The +1 lets a height one short of a format's
            // height still qualify, so a slot one pixel shorter than the medium rectangle but at
            // least as wide still gets it. Any smaller request, including 0x0, falls back to
            // 320x50.
            if (adHeight + 1 >= AdDimension.MEDIUM_RECTANGLE.getHeight() && adWidth >= AdDimension.MEDIUM_RECTANGLE.getWidth()) {
                bannerSize = BannerAdSize.MEDIUM_RECTANGLE_300x250;
            } else if (adHeight + 1 >= AdDimension.LEADERBOARD.getHeight() && adWidth >= AdDimension.LEADERBOARD.getWidth()) {
                bannerSize = BannerAdSize.LEADERBOARD_728x90;
            } else {
                bannerSize = BannerAdSize.XX_LARGE_320x50;
            }

            final BannerView.EventListener eventListener = new BannerViewEventListener();

            final BannerView bannerView = new BannerView(context);
            // With auto reload disabled, each ad comes only from an explicit loadAd call made
            // here.
            bannerView.setAutoReloadInterval(AutoReloadInterval.DISABLED);
            bannerView.setEventListener(eventListener);


            final TreeMap<String, Object> remoteParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            remoteParams.putAll(adData.getExtras());

            final AdRequestParams.Builder adRequestParamsBuilder = AdRequestParams.builder();
            // An absent key yields null, which fails the instanceof check, so no unique id is set
            // on the request.
            Object ubUniqueId = remoteParams.get("sma_ub_unique_id");

            if (ubUniqueId instanceof String) {
                adRequestParamsBuilder.setUBUniqueId((String) ubUniqueId);
            }

            AdRequestParams adRequestParams = adRequestParamsBuilder.build();
            bannerView.setMediationNetworkName(ADAPTER_NAME);
            bannerView.setMediationNetworkSDKVersion("5.9.1");
            bannerView.setMediationAdapterVersion("5.9.1");
            bannerView.loadAd(adSpaceId, bannerSize, adRequestParams);

            log(adSpaceId, LOAD_ATTEMPTED, ADAPTER_NAME);
            // The view is kept right after the request so that onInvalidate can destroy it even if
            // no load callback arrives.
            this.bannerView = bannerView;
        } catch (Exception e) {
            // Any exception from parsing, initialization or the view setup is reported as a
            // configuration error.
            log(adSpaceId, LOAD_FAILED, ADAPTER_NAME, e.getLocalizedMessage(), "AdSpaceId can not be extracted. Please check your configuration on MoPub dashboard.");
            if (mLoadListener != null)
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        // Clearing the listener before destroy stops further callbacks, and nulling the field
        // makes getAdView return null afterwards.
        Objects.onNotNull(bannerView, bannerView -> {
            bannerView.setEventListener(null);
            bannerView.destroy();
            this.bannerView = null;
        });
    }

    @Override
    protected View getAdView() {
        // Returns null before load has created a view and after onInvalidate.
        return bannerView;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected String getAdNetworkId() {
        // Stays null until load reads the id from the extras.
        return adSpaceId;
    }
}
