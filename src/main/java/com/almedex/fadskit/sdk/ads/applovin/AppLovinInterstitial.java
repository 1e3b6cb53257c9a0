package com.almedex.fadskit.sdk.ads.applovin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interstitial Ad Implementation for AppLovin SDK.
 */
public class AppLovinInterstitial extends FadsCustomEventInterstitial implements AppLovinAdLoadListener,
        AppLovinAdDisplayListener,
        AppLovinAdClickListener,
        AppLovinAdVideoPlaybackListener {

    /**
     * Set by adReceived and cleared only by onInvalidate; isReady and showInterstitial both depend
     * on it being non-null.
     */
    private AppLovinAd preloadedAd = null;

    @Nullable
    private Context context = null;

    // Custom Event Class name and Network Name used for logging.
    private static final String ADAPTER_NAME = AppLovinInterstitial.class.getSimpleName();

    // Handler bound to the main looper.
    private static final Handler UI_HANDLER = new Handler( Looper.getMainLooper() );

    private static final String ZONE_ID_SERVER_EXTRAS_KEY = "zone_id";
    private static final String DEFAULT_ZONE      = "";

    /**
     * Static, so it holds the zone from the most recent loadInterstitial across all instances;
     * getAdNetworkId reads it for logging.
     */
    @Nullable
    private static String mZoneId;

    @Nullable
    private FadsCustomEventInterstitialListener listener;
    @Nullable
    private Map<String, Object> localExtras = null;

    private static String getAdNetworkId() {
        return mZoneId;
    }

    //
    // Called by the SDK when an ad was clicked.
    //
    @Override
    public void adClicked(final AppLovinAd ad)
    {
        if (listener != null) {
            listener.onInterstitialClicked();
        }
    }

    //
    // Called by the SDK when an ad has been shown on-screen.
    //
    @Override
    public void adDisplayed(final AppLovinAd ad)
    {
        // A display is reported as both shown and an impression, in that order.
        if (listener != null) {
            listener.onInterstitialShown();
            listener.onInterstitialImpression();
        }
    }

    //
    // Called by the SDK when an ad has been hidden from the screen.
    //
    @Override
    public void adHidden(final AppLovinAd ad)
    {

        if (listener != null) {
            listener.onInterstitialDismissed();
        }
    }

    //
    // Called by the SDK when an ad has been loaded.
    //
    @Override
    public void adReceived(final AppLovinAd ad)
    {
        // Stored before notifying so isReady already returns true when onInterstitialLoaded runs.
        preloadedAd = ad;
        try {
            if (listener != null) {
                listener.onInterstitialLoaded();
            } else {
                // No listener means the load finished after onInvalidate; the ad is still kept but
                // reported as a skipped cached ad.
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                        "ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
        } catch (Throwable throwable) {
            // Any throwable from the listener or analytics is logged and swallowed here so it does
            // not propagate into the SDK callback.
            LogManager.Companion.log(ADAPTER_NAME + " %s ", " onInterstitialLoaded");
        }

    }

    //
    // Called by the SDK when an ad could not be loaded for any reason.
    //
    @Override
    public void failedToReceiveAd(final int errorCode)
    {
        // Notify listener.
        try {
            if (listener != null) {
                // The listener always receives INTERNAL_ERROR; the SDK error code only goes to the
                // log, and only when a listener is present.
                listener.onInterstitialFailed(LogMessages.INTERNAL_ERROR);
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), errorCode);
            }
        } catch (Throwable th) {
            LogManager.Companion.log(getAdNetworkId() + "Unable to notify listener of failure to receive ad", th);
        }
    }

    // Ready once an ad has been preloaded.
    @Override
    protected boolean isReady()
    {
        return (preloadedAd != null);
    }

    // Loads an AppLovin interstitial.
    @Override
    protected void loadInterstitial(@NotNull final Context context, @NotNull final FadsCustomEventInterstitialListener iListener,
                                    @NotNull Map<String, Object> clientLocalExtrasMap,
                                    @NotNull final Map<String, String> serverExtrasMap)
    {
        // Fields are assigned before the empty-extras check so that failure reaches this listener
        // and later callbacks see the new state.
        listener = iListener;
        this.localExtras = clientLocalExtrasMap;
        this.context = context;

        // Without server extras the adapter is not configured.
        if (serverExtrasMap.isEmpty()) {
            listener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
        if ( locator != null && locator.getActivity() != null) {
            // Consent is passed only when GDPR applies, and do-not-sell is only ever set to true
            // here. Both need the locator and its activity; without them the privacy flags stay as
            // they were.
            if (locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
                AppLovinPrivacySettings.setHasUserConsent(locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"),
                        locator.getActivity().getApplicationContext());
            }
            if(locator.fadsKitRepository().getBoolean("isCCPAisOptOut"))
            {
                AppLovinPrivacySettings.setDoNotSell(
                        true,
                        locator.getActivity().getApplicationContext());
            }
        }

        final String zoneId = serverExtrasMap.get(ZONE_ID_SERVER_EXTRAS_KEY);
        // A null or empty zone id becomes DEFAULT_ZONE, which selects the generic interstitial
        // load below.
        mZoneId = !TextUtils.isEmpty(zoneId) ? zoneId : DEFAULT_ZONE;

        if (!TextUtils.isEmpty(mZoneId)) {
            // Pre-load an ad in the zone.
            AppLovinSdk.getInstance(context)
                    .getAdService()
                    .loadNextAdForZoneId(mZoneId, this);

        } else {
            // Pre-load a generic interstitial ad.
            AppLovinSdk.getInstance(context)
                    .getAdService()
                    .loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        }
    }

    @Override
    public void onInvalidate() {
        // After this, late SDK callbacks find no listener, so adReceived takes the skip-cached
        // branch.
        preloadedAd = null;
        listener = null;
        context = null;
    }

    // Shows the preloaded AppLovin interstitial.
    @Override
    public void showInterstitial()
    {
        final FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
        // Needs a preloaded ad, the context from loadInterstitial and a current activity; the
        // dialog is created on the locator's activity, not the stored context.
        if (preloadedAd != null && context != null && locator != null && locator.getActivity() != null) {
            // init the Applovin Dialog by the preloaded ad.

            final AppLovinInterstitialAdDialog dialog =
                    AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), locator.getActivity());
            // Listeners are attached before showAndRender so display, click and hide callbacks
            // reach this instance.
            dialog.setAdDisplayListener(this);
            dialog.setAdClickListener(this);
            dialog.setAdVideoPlaybackListener(this);

            dialog.showAndRender(preloadedAd);
        } else {
            if (listener != null) {
                listener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }
        }
    }

    //
    // Called by the SDK when an video begins play.
    //
    @Override
    public void videoPlaybackBegan(final AppLovinAd ad) {}

    //
    // Called by the SDK when an video ends play.
    //
    @Override
    public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched) {}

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
}
