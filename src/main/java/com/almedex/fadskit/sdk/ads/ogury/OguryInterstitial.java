/*
 * Loads and shows an Ogury interstitial for the kit's interstitial mediation and forwards Ogury's
 * interstitial and impression callbacks to the FadsCustomEventInterstitialListener.
 * loadInterstitial gets the ad unit from params and creates the ad with the given context. It then
 * applies the campaign id and, when a service locator exists, Ogury consent from the stored CCPA
 * and GDPR flags. Last, it registers this object as both listeners and loads. showInterstitial
 * shows only when isReady reports a loaded ad. onInvalidate drops both the ad and the listener, so
 * isReady turns false and a late load is sent as a skipped-cached-ad event.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.ogury.cm.OguryChoiceManagerExternal;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryAdImpressionListener;
import com.ogury.ed.OguryInterstitialAd;
import com.ogury.ed.OguryInterstitialAdListener;

import java.util.Map;

class OguryInterstitial extends FadsCustomEventInterstitial implements OguryInterstitialAdListener, OguryAdImpressionListener {

    @Nullable
    private FadsCustomEventInterstitialListener eventInterstitialListener = null;
    @Nullable
    private OguryInterstitialAd oguryInterstitialAd = null;
    @Nullable
    private Map<String, Object> localExtras = null;

    @Override
    protected boolean isReady() {
        // Ready only when an ad object exists and Ogury reports it loaded; after onInvalidate this
        // is always false.
        return oguryInterstitialAd != null && oguryInterstitialAd != null && oguryInterstitialAd.isLoaded();
    }

    @Override
    protected void loadInterstitial(@NonNull Context context, @NonNull FadsCustomEventInterstitialListener eventInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> params) throws Exception {
        this.eventInterstitialListener = eventInterstitialListener;
        this.localExtras = localExtras;
        try {
            // Starting from an empty string sends empty params into the same INTERNAL_ERROR branch
            // as an ad unit that could not be parsed.
            String adUnit = "";
            if (!params.isEmpty()) {
                adUnit = OguryCustomConfigurationParser.getAdUnitId(params);
            }
            if (!TextUtils.isEmpty(adUnit)) {
                oguryInterstitialAd = new OguryInterstitialAd(context, adUnit);
                OguryCustomCampaignIdLoader.extractAndSetCampaignId(oguryInterstitialAd, params, context.getApplicationContext().getPackageName());

                FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
                // A missing service locator does not stop the load here; consent is simply not set
                // for this request.
                if (serviceLocator != null) {
                    boolean isCCPA = serviceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");
                    boolean isGDPRApply = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                    boolean isGDPRConsented = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");

                    // Same rule as the banner: a CCPA opt-out, or GDPR applying without consent,
                    // sends false. For example, GDPR applies true and consented true with no
                    // opt-out gives true.
                    if (isCCPA || (isGDPRApply && (Boolean.FALSE.equals(isGDPRConsented)))) {
                        OguryChoiceManagerExternal.setConsent(false, "CUSTOM");
                    } else {
                        OguryChoiceManagerExternal.setConsent(true, "CUSTOM");
                    }
                }
                // Both listeners are set just before load, so the outcome of this request reaches
                // this object.
                oguryInterstitialAd.setListener(this);
                oguryInterstitialAd.setAdImpressionListener(this);
                oguryInterstitialAd.load();
            } else {
                // No usable ad unit is reported as INTERNAL_ERROR, and no ad object is created.
                this.eventInterstitialListener.onInterstitialFailed(LogMessages.INTERNAL_ERROR);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.INTERSTITIAL_ADAPTER_FAILED.getText(), this.getClass().getName(), localExtras, params);
            if (this.eventInterstitialListener != null) {
                // Any exception during setup or load is reported as INTERSTITIAL_ADAPTER_FAILED
                // after the extras and params are logged.
                this.eventInterstitialListener.onInterstitialFailed(LogMessages.INTERSTITIAL_ADAPTER_FAILED);
            }
        }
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
    public void onAdClicked() {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialClicked();
        }
    }

    @Override
    public void onAdClosed() {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onAdDisplayed() {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialShown();
        }
    }

    @Override
    public void onAdError(OguryError oguryError) {
        if (eventInterstitialListener != null) {
            // Every Ogury error reaches the listener as LOAD_FAILED; only the error code is
            // logged.
            eventInterstitialListener.onInterstitialFailed(LogMessages.LOAD_FAILED);
        }
        if (oguryError != null) {
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), oguryError.getErrorCode());
        }
    }


    @Override
    public void onAdImpression() {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialImpression();
        }
    }

    @Override
    public void onAdLoaded() {
        if (eventInterstitialListener != null) {
            eventInterstitialListener.onInterstitialLoaded();
        } else {
            // A load that finishes after invalidation is counted as a skipped cached ad, using the
            // liid from the extras stored at load time.
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_interstitial_skip_cached",
                    "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
        }

    }

    @Override
    protected void onInvalidate() throws Exception {
        // Dropping the ad reference makes isReady false, so showInterstitial does nothing from
        // then on.
        oguryInterstitialAd = null;
        eventInterstitialListener = null;
    }

    @Override
    protected void showInterstitial() throws Exception {
        // When no ad is loaded the call returns without showing anything or calling the listener.
        if (isReady()) {
            oguryInterstitialAd.show();
        }
    }
}
