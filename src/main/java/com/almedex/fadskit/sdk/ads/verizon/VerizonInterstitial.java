/*
 * Adapts a Verizon (VAS SDK) interstitial to the FadsKit custom-event interstitial contract.
 * loadInterstitial reads the placement id from the server extras and starts an
 * InterstitialAdFactory load with an inner factory listener. On success that listener stores the
 * ad, which isReady and showInterstitial then rely on. Ad callbacks for shown, impression, click
 * and close are forwarded to a weakly held FadsKit listener; close and any error clear the stored
 * ad. onInvalidate drops the listener and destroys the ad.
 */
package com.almedex.fadskit.sdk.ads.verizon;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.verizon.ads.ActivityStateManager;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.VASAds;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Verizon interstitial implementation
 */
public class VerizonInterstitial extends FadsCustomEventInterstitial implements InterstitialAd.InterstitialAdListener {
    private static final String ADAPTER_NAME = VerizonInterstitial.class.getSimpleName();

    // Event id reported by Verizon when the ad makes an impression
    private static final String AD_IMPRESSION_EVENT_ID = "adImpression";

    // Hold on to references
    @Nullable
    private InterstitialAd verizonInterstitialAd;

    private static final String PLACEMENT_ID_KEY = "placementId";
    private static final String SITE_ID_KEY = "siteId";
    /**
     * Static, so every instance's loadInterstitial overwrites one shared value, and getAdNetworkId
     * returns whichever placement id was loaded last.
     */
    @Nullable
    private static String mPlacementId;
    /**
     * Held weakly so this adapter does not keep the listener alive; each forward checks both the
     * reference and its referent for null.
     */
    @Nullable
    private WeakReference<FadsCustomEventInterstitialListener> interstitialListener;
    /**
     * Kept only so the skip-cached analytics event can extract the network when a loaded ad has no
     * listener left.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    @Nullable
    private static String getAdNetworkId() {
        return mPlacementId;
    }

    /**
     * The listener is notified only if still reachable, but the failure is logged in every case.
     */
    private void logAndNotifyInterstitialFailed(@NotNull LogMessages logMessage) {
        if (interstitialListener != null && interstitialListener.get() != null) {
            interstitialListener.get().onInterstitialFailed(logMessage);
        }
        LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), logMessage);
    }

    /**
     * True only after the factory's onLoaded stored an ad and no close, error or invalidation has
     * cleared it since.
     */
    @Override
    protected boolean isReady() {
        return verizonInterstitialAd != null;
    }

    @Override
    protected void loadInterstitial(@NotNull Context context, @NotNull FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener, @NotNull Map<String, Object> localExtras, @NotNull Map<String, String> serverExtras) {
        // Both fields are set before the early returns so the failure paths below can notify this
        // load's listener.
        this.localExtras = localExtras;
        interstitialListener = new WeakReference<>(fadsCustomEventInterstitialListener);
        if (serverExtras.isEmpty()) {
            logAndNotifyInterstitialFailed(LogMessages.LOAD_FAILED);
            return;
        }
        final String siteId = serverExtras.get(getSiteIdKey());
        mPlacementId = serverExtras.get(getPlacementIdKey());

        if (!VASAds.isInitialized()) {
            logAndNotifyInterstitialFailed(LogMessages.LOAD_FAILED);
        }

        // Mark the hosting activity as resumed for the VAS SDK when one is available.
        final ActivityStateManager activityStateManager = VASAds.getActivityStateManager();
        if (activityStateManager != null && context instanceof Activity) {
            activityStateManager.setState((Activity) context, ActivityStateManager.ActivityState.RESUMED);
        }

        // The placement id is required to request an ad
        if (TextUtils.isEmpty(mPlacementId)) {
            // TextUtils.isEmpty covers both a missing key (null) and an empty value.
            logAndNotifyInterstitialFailed(LogMessages.LOAD_FAILED);
            return;
        }

        // Location gathering in Verizon is always disabled.
        VASAds.setLocationEnabled(false);

        // Create an interstitial ad factory
        final InterstitialAdFactory interstitialAdFactory = new InterstitialAdFactory(context,
                mPlacementId,
                new VerizonInterstitialFactoryListener());

        // Load the ad
        interstitialAdFactory.load(this);
    }

    // Presenting the ad to the user
    @Override
    protected void showInterstitial() {
        // Showing needs a loaded ad and an activity from the service locator; if either is missing
        // the call returns without showing or reporting anything.
        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (verizonInterstitialAd != null && serviceLocator != null && serviceLocator.getActivity() != null) {
            verizonInterstitialAd.show(serviceLocator.getActivity());
        }
    }

    // Cleaning up
    @Override
    protected void onInvalidate() {
        // Nulling the field stops later ad callbacks from reaching the listener, though the
        // factory listener keeps its own captured reference.
        interstitialListener = null;
        if (verizonInterstitialAd != null) {
            verizonInterstitialAd.destroy();
            verizonInterstitialAd = null;
        }
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        // No creative id is reported for Verizon ads.
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        // No revenue value is reported for Verizon ads.
        return null;
    }

    // InterstitialAd.InterstitialAdListener methods
    // Ad event callbacks
    @Override
    public void onShown(final InterstitialAd interstitialAd) {

        if (interstitialListener != null && interstitialListener.get() != null) {
            interstitialListener.get().onInterstitialShown();
        }
    }

    @Override
    public void onEvent(InterstitialAd interstitialAd, String source, String eventId, Map<String, Object> arguments) {
        // Only the impression event is forwarded; the constant-first equals also tolerates a null
        // eventId.
        if (AD_IMPRESSION_EVENT_ID.equals(eventId)) {
            if (interstitialListener != null && interstitialListener.get() != null) {
                interstitialListener.get().onInterstitialImpression();
            }
        }
    }

    @Override
    public void onError(InterstitialAd interstitialAd, ErrorInfo errorInfo) {
        // A show-time error discards the ad so isReady turns false, and it is reported as
        // SHOW_FAILED rather than LOAD_FAILED.
        verizonInterstitialAd = null;
        logAndNotifyInterstitialFailed(LogMessages.SHOW_FAILED);
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        if (interstitialListener != null && interstitialListener.get() != null) {
            interstitialListener.get().onInterstitialClicked();
        }
    }

    @Override
    public void onClosed(final InterstitialAd interstitialAd) {
        // A closed ad is cleared, so a new load is needed before isReady is true again.
        verizonInterstitialAd = null;
        if (interstitialListener != null && interstitialListener.get() != null) {
            interstitialListener.get().onInterstitialDismissed();
        }
    }

    @Override
    public void onAdLeftApplication(final InterstitialAd interstitialAd) {
        // Logs the shared static placement id, which may belong to another instance's most recent
        // load.
        LogManager.Companion.log(getAdNetworkId(), ADAPTER_NAME);
    }

    // InterstitialAdFactoryListener implementation
    private class VerizonInterstitialFactoryListener implements InterstitialAdFactory.InterstitialAdFactoryListener {

        /**
         * Initialized when loadInterstitial constructs this listener, after the field was set, so
         * it keeps that load's WeakReference even if interstitialListener is later replaced or
         * nulled.
         */
        final WeakReference<FadsCustomEventInterstitialListener> listener = interstitialListener;

        @Override
        public void onLoaded(InterstitialAdFactory interstitialAdFactory, InterstitialAd interstitialAd) {
            // The ad is stored even when no listener remains; in that case the else branch sends a
            // skip-cached analytics event instead of a loaded notification.
            verizonInterstitialAd = interstitialAd;
            if (listener != null && listener.get() != null) {
                listener.get().onInterstitialLoaded();
            } else {
                AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), null);
            }
        }

        @Override
        public void onError(InterstitialAdFactory interstitialAdFactory, ErrorInfo errorInfo) {
            // Any factory failure clears the stored ad and is reported as a load failure.
            verizonInterstitialAd = null;
            logAndNotifyInterstitialFailed(LogMessages.LOAD_FAILED);
        }
    }

    /**
     * Protected so a subclass can read the placement id under a different server-extras key.
     */
    @NotNull
    protected String getPlacementIdKey() {
        return PLACEMENT_ID_KEY;
    }

    /**
     * Protected for the same reason; the site id read with this key is not passed to the factory.
     */
    @NotNull
    protected String getSiteIdKey() {
        return SITE_ID_KEY;
    }
}
