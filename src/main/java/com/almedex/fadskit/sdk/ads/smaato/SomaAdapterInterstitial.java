/*
 * Bridges the Smaato SDK interstitial to the host's custom-event interstitial contract.
 * loadInterstitial initializes the SDK with the numeric publisherId. It then checks that the
 * context is an Activity and that adSpaceId is present, and starts Interstitial.loadAd with an
 * inner listener that reports back asynchronously. That listener stores the delivered ad in the
 * interstitial field, which isReady and showInterstitial read, so showing only works after the
 * loaded callback. SDK events reach the host listener only while it is non-null, so callbacks that
 * arrive after onInvalidate are dropped.
 */
package com.almedex.fadskit.sdk.ads.smaato;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

import java.util.Map;
import java.util.TreeMap;

public class SomaAdapterInterstitial extends FadsCustomEventInterstitial {

    /**
     * Set only by the loaded callback; null before a successful load and again after onInvalidate.
     */
    private InterstitialAd interstitial;
    /**
     * Saved at the start of loadInterstitial so both the catch block and the SDK callbacks can
     * report through it.
     */
    private FadsCustomEventInterstitialListener customEventInterstitialListener;
    @Nullable
    private Activity activityContext = null;

    @Override
    protected boolean isReady() {
        // Ready needs a delivered ad that the SDK still reports as presentable.
        return interstitial != null && interstitial.isAvailableForPresentation();
    }

    @Override
    protected void onInvalidate() {
        if (interstitial != null) {
            interstitial = null;
        }
        customEventInterstitialListener = null;
        activityContext = null;
    }

    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitialListener customEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> requestParams) {
        this.customEventInterstitialListener = customEventInterstitialListener;
        try {
            // publisherId is parsed as a long and turned back into text, so a missing or
            // non-numeric value throws NumberFormatException and ends in the catch as a
            // configuration error; for example "0042" reaches the SDK as "42".
            SmaatoSdk.init((Application) context.getApplicationContext(), String.valueOf(Long.parseLong(requestParams.get("publisherId"))));

            InterstitialEventListener listener = new InterstitialEventListener();

            // A case-insensitive copy lets keys such as "adspaceid" match "adSpaceId".
            Map<String, String> serverExtras = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            serverExtras.putAll(requestParams);
            // The SDK has already been initialized at this point; only the ad request is skipped.
            if (!(context instanceof Activity)) {
                customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            activityContext = (Activity) context;
            String adSpaceId = serverExtras.get("adSpaceId");
            if (TextUtils.isEmpty(adSpaceId)) {
                customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            // Values in this map are always strings, so the instanceof check only filters out a
            // missing key.
            Map<String, String> sma_extra = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            sma_extra.putAll(requestParams);
            AdRequestParams.Builder builder = AdRequestParams.builder();
            Object ubUniqueId = sma_extra.get("sma_ub_unique_id");
            if (ubUniqueId instanceof String) {
                builder.setUBUniqueId((String) ubUniqueId);
            }
            // The outcome arrives later through the listener; nothing is stored here.
            Interstitial.loadAd(adSpaceId, listener, builder.build());
        } catch (Exception e) {
            // Any exception above, such as the Application cast or the number parse, is reported
            // as a configuration error instead of reaching the caller.
            customEventInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        // Before a load, or after onInvalidate, this returns without telling the host.
        if (activityContext == null) {
            return;
        }
        // An ad that is missing or no longer presentable is also skipped without a callback.
        if (interstitial != null && interstitial.isAvailableForPresentation()) {
            interstitial.showAd(activityContext);
        }
    }

    @Override
    @Nullable
    protected String getRevenue() {
        return null;
    }

    @Override
    @Nullable
    protected String getCreativeId() {
        return null;
    }

    private class InterstitialEventListener implements EventListener {

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            // Stored before notifying, so a host that calls isReady or showInterstitial from
            // onInterstitialLoaded finds the ad.
            interstitial = interstitialAd;
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialLoaded);
        }

        @Override
        public void onAdFailedToLoad(@NonNull InterstitialRequestError interstitialError) {
            Objects.onNotNull(customEventInterstitialListener, listener ->
                    listener.onInterstitialFailed(LogMessages.INTERSTITIAL_REQUEST_FAILED));
        }

        @Override
        public void onAdImpression(@NonNull InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialImpression);
        }

        @Override
        public void onAdClicked(@NonNull InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialClicked);
        }

        @Override
        public void onAdClosed(@NonNull InterstitialAd interstitialAd) {

            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialDismissed);
        }

        @Override
        public void onAdTTLExpired(@NonNull InterstitialAd interstitialAd) {
            // Expiry goes to the failure callback with its own message, not to dismissal.
            Objects.onNotNull(customEventInterstitialListener, listener -> listener.onInterstitialFailed(LogMessages.AD_IS_EXPIRED));
        }

        @Override
        public void onAdError(@NonNull InterstitialAd interstitialAd, @NonNull InterstitialError interstitialError) {
            // The host only gets the generic internal error; the SDK error name is written to the
            // log.
            Objects.onNotNull(customEventInterstitialListener, listener ->
                    listener.onInterstitialFailed(LogMessages.INTERNAL_ERROR));
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), interstitialError.name());
        }

        @Override
        public void onAdOpened(@NonNull InterstitialAd interstitialAd) {
            Objects.onNotNull(customEventInterstitialListener, FadsCustomEventInterstitialListener::onInterstitialShown);
        }
    }
}
