/*
 * Loads an Ogury banner for the kit's banner mediation and relays Ogury's banner callbacks to the
 * CustomEventBannerListener. loadBanner needs non-empty params and a service locator with an
 * activity. It sets Ogury consent from the stored CCPA and GDPR flags, builds an OguryBannerAdView
 * on that activity, sizes it from the ad_width and ad_height extras, and loads only once both a
 * size and an ad unit are found. Each failed precondition or caught exception ends in
 * onBannerFailed instead of a load. onInvalidate clears the listener and destroys the view, so a
 * later onAdLoaded is sent as a skipped-cached-ad event.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.ogury.cm.OguryChoiceManagerExternal;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryAdImpressionListener;
import com.ogury.ed.OguryBannerAdListener;
import com.ogury.ed.OguryBannerAdSize;
import com.ogury.ed.OguryBannerAdView;

import java.util.Map;

class OguryCustomEventBanner extends FadsCustomEventBanner implements OguryBannerAdListener, OguryAdImpressionListener {

    @Nullable
    private OguryBannerAdView oguryBannerAdView;
    @Nullable
    private FadsCustomEventBanner.CustomEventBannerListener eventBannerListenerCustom;
    @Nullable
    private Map<String, Object> localExtras = null;

    public OguryCustomEventBanner() {
    }

    @Nullable
    @Override
    protected View bannerView() {
        return oguryBannerAdView;
    }

    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Override
    protected void loadBanner(@NonNull FadsCustomEventBanner.CustomEventBannerListener eventBannerListenerCustom, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> params) throws Exception {
        this.eventBannerListenerCustom = eventBannerListenerCustom;
        this.localExtras = localExtras;

        // With empty params no ad unit can be parsed, so the load ends at once with a
        // configuration error.
        if (params.isEmpty()) {
            this.eventBannerListenerCustom.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        try {
            FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
            // Without a service locator or activity, nothing loads and the listener gets a
            // configuration error.
            if (serviceLocator != null && serviceLocator.getActivity() != null) {
                final Activity activity = serviceLocator.getActivity();
                boolean isCCPA = serviceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut");
                boolean isGDPRApply = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
                boolean isGDPRConsented = serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented");

                // Consent is refused when the user opted out under CCPA, or when GDPR applies and
                // consent was not given. For example, CCPA false, GDPR applies true and consented
                // false gives false; GDPR not applying gives true whatever the consent flag says.
                // Boolean.FALSE.equals on the autoboxed primitive is the same as !isGDPRConsented.
                if (isCCPA || (isGDPRApply && (Boolean.FALSE.equals(isGDPRConsented)))) {
                    OguryChoiceManagerExternal.setConsent(false, "CUSTOM");
                } else {
                    OguryChoiceManagerExternal.setConsent(true, "CUSTOM");
                }
                final String adUnit = OguryCustomConfigurationParser.getAdUnitId(params);
                // The view is created and wired to this listener before the size and ad unit
                // checks, so bannerView returns it even when the load is abandoned below.
                oguryBannerAdView = new OguryBannerAdView(activity, null);
                oguryBannerAdView.setListener(this);
                // The casts expect Integer values; any other type throws ClassCastException, which
                // the catch below turns into a configuration error. A missing key passes null to
                // the size calculator.
                final Integer width = (Integer) localExtras.get("ad_width");
                final Integer height = (Integer) localExtras.get("ad_height");
                final OguryBannerAdSize bannerAdSize = OguryCustomBannerSizeCalculator.getBannerAdSize(width, height);
                // The consent passed last repeats the value
                // set above.
                OguryChoiceManagerExternal.setConsent(!(isCCPA || (isGDPRApply && (Boolean.FALSE.equals(isGDPRConsented)))), "CUSTOM");
                // A null size from the calculator ends the load with a configuration error, and
                // loadAd is never called.
                if (bannerAdSize != null) {
                    oguryBannerAdView.setAdSize(bannerAdSize);
                } else {
                    this.eventBannerListenerCustom.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                    return;
                }
                // A missing ad unit is reported as no fill rather than as a configuration error.
                if (!TextUtils.isEmpty(adUnit)) {
                    oguryBannerAdView.setAdUnit(adUnit);
                    // The campaign id is applied from params and the app package name before
                    // loadAd, so it is part of the request.
                    OguryCustomCampaignIdLoader.extractAndSetCampaignId(oguryBannerAdView, params,activity.getApplicationContext().getPackageName());
                    oguryBannerAdView.loadAd();
                } else {
                    this.eventBannerListenerCustom.onBannerFailed(LogMessages.NETWORK_NO_FILL);
                }
            } else {
                this.eventBannerListenerCustom.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.BANNER_ADAPTER_FAILED.getText(), this.getClass().getName(), localExtras, params);
            if (this.eventBannerListenerCustom != null) {
                this.eventBannerListenerCustom.onBannerFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    public void onAdClicked() {
        if (eventBannerListenerCustom != null) {
            eventBannerListenerCustom.onBannerClicked();
        }
    }

    /**
     * Close, display and impression events are not passed to the banner listener.
     */
    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdDisplayed() {

    }

    @Override
    public void onAdError(OguryError oguryError) {
        // Every Ogury error reaches the listener as the generic LOAD_FAILED; the message and code
        // are only logged.
        if (eventBannerListenerCustom != null) {
            eventBannerListenerCustom.onBannerFailed(LogMessages.LOAD_FAILED);
        }
        if (oguryError != null) {
            LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(), this.getClass().getName(), LogMessages.LOAD_FAILED.getText(), oguryError.getMessage(), oguryError.getErrorCode());
        }
    }

    @Override
    public void onAdImpression() {

    }

    @Override
    public void onAdLoaded() {
        // Without a listener, which happens after onInvalidate, the loaded banner is counted as a
        // skipped cached ad.
        if (eventBannerListenerCustom != null) {
            eventBannerListenerCustom.onBannerLoaded();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_banner_skip_cached",
                    "banner", getLiid(), null);
        }
    }


    @Override
    protected void onInvalidate() {
        eventBannerListenerCustom = null;
        if (oguryBannerAdView != null) {
            oguryBannerAdView.destroy();
        }
    }


    @Nullable
    @Override
    protected String getCreativeId() {
        // Neither a creative id nor revenue is available from this adapter; both return null.
        return null;
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

}
