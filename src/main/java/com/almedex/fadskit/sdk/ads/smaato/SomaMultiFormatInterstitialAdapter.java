/*
 * Bridges the Smaato SDK interstitial to the host's custom-event interstitial contract, with a
 * current Activity from the service locator as a precondition. loadInterstitial stores the host
 * listener and local extras. It then checks for a service locator Activity, an Activity context
 * and an adSpaceId, and starts Interstitial.loadAd with parameters built from the request params.
 * The inner listener stores the delivered ad in multiFormatInterstitial, which isReady,
 * getCreativeId and showInterstitial read. Events reach the host only while its listener is set,
 * and an ad that loads after onInvalidate is recorded to analytics as a skipped cached
 * interstitial using the kept localExtras.
 */
package com.almedex.fadskit.sdk.ads.smaato;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public class SomaMultiFormatInterstitialAdapter extends FadsCustomEventInterstitial {

    private static final String TAG = "SomaMopubMultiFormatInterstitialAdapter";
    /**
     * Set only by onAdLoaded; cleared by onInvalidate.
     */
    @Nullable
    private InterstitialAd multiFormatInterstitial;
    private FadsCustomEventInterstitialListener customEventInterstitialListener;
    /**
     * Taken from the context passed to loadInterstitial and used by showInterstitial to present
     * the ad.
     */
    @Nullable
    private Activity activityContext = null;
    /**
     * Not cleared by onInvalidate, so the skipped-ad event can still pass these extras to
     * getLiidNetwork.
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
        return multiFormatInterstitial != null ? multiFormatInterstitial.getCreativeId() : null;
    }

    @Override
    protected boolean isReady() {
        // Ready needs a delivered ad that the SDK still reports as presentable.
        return multiFormatInterstitial != null && multiFormatInterstitial.isAvailableForPresentation();
    }

    @Override
    protected void loadInterstitial(@NonNull Context context, @NonNull FadsCustomEventInterstitialListener customEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> requestParams) {
        try {
            this.localExtras = localExtras;
            this.customEventInterstitialListener = customEventInterstitialListener;
            FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // When no service locator or Activity is available, this returns without calling the
            // host listener, so the host hears neither success nor failure from this call.
            if (fadsKitServiceLocator == null || fadsKitServiceLocator.getActivity() == null) {
                return;
            }
            Map<String, Object> serverExtras = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            serverExtras.putAll(requestParams);
            // The service locator check above does not replace this one: the context itself must
            // be an Activity, because showInterstitial presents on it. Failure here is reported as
            // UNSPECIFIED, not as a configuration error.
            if (!(context instanceof Activity)) {
                if (customEventInterstitialListener != null) {
                    customEventInterstitialListener.onInterstitialFailed(LogMessages.UNSPECIFIED);
                }
                return;
            }

            activityContext = (Activity) context;
            InterstitialEventListener listener = new InterstitialEventListener();
            // The cast cannot fail because all values come from a String map; null or empty means
            // the space id is missing.
            String adSpaceId = (String) serverExtras.get("adSpaceId");
            if (TextUtils.isEmpty(adSpaceId)) {
                if (customEventInterstitialListener != null) {
                    customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
                return;
            }
            final AdRequestParams adRequestParams = buildAdRequestParams(serverExtras);
            // The outcome arrives later through InterstitialEventListener.
            Interstitial.loadAd(adSpaceId, listener, adRequestParams);
        } catch (Exception e) {
            // Any exception above is reported as a configuration error instead of reaching the
            // caller.
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // localExtras is kept; only the ad, the Activity and the listener are dropped.
        if (multiFormatInterstitial != null) {
            multiFormatInterstitial = null;
        }
        activityContext = null;
        customEventInterstitialListener = null;
    }


    @Override
    protected void showInterstitial() throws Exception {
        // Unlike isReady, this does not check presentability; with no ad or no Activity it reports
        // a configuration error to the host.
        if (multiFormatInterstitial != null && activityContext != null) {
            multiFormatInterstitial.showAd(activityContext);
        } else {
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    @Nullable
    protected String getRevenue() {
        return null;
    }

    private class InterstitialEventListener implements EventListener {
        @Override
        public void onAdLoaded(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
            multiFormatInterstitial = interstitialAd;
            Objects.onNotNull(customEventInterstitialListener, listener -> listener.onInterstitialLoaded());
            // No host listener here means the ad loaded after invalidation; the ad stays stored,
            // and the event is recorded as a skipped cached interstitial.
            if (customEventInterstitialListener == null) {
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull InterstitialRequestError interstitialError) {
            Objects.onNotNull(customEventInterstitialListener, listener ->
                    listener.onInterstitialFailed(LogMessages.INTERNAL_ERROR));
        }

        @Override
        public void onAdImpression(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialImpression);
        }

        @Override
        public void onAdClicked(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialClicked);
        }

        @Override
        public void onAdClosed(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialDismissed);
        }

        @Override
        public void onAdTTLExpired(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
            // Expiry is reported through the failure callback with its own message.
            Objects.onNotNull(customEventInterstitialListener, listener -> listener.onInterstitialFailed(LogMessages.AD_IS_EXPIRED));
        }

        @Override
        public void onAdError(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd, @NonNull InterstitialError interstitialError) {
            // Display errors reach the host as a generic internal error; the SDK error detail is
            // not passed on or logged.
            Objects.onNotNull(customEventInterstitialListener, listener ->
                    listener.onInterstitialFailed(LogMessages.INTERNAL_ERROR));
        }

        @Override
        public void onAdOpened(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialShown);
        }
    }
}
