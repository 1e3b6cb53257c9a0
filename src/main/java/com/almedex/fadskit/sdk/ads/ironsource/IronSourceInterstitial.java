/*
 * Loads and shows ironSource demand-only interstitials for one instance id and relays the SDK's
 * per-instance callbacks to the kit's interstitial listener. A load stores the context and extras,
 * clears the ready flag, applies GDPR consent when it applies, requires an Activity, picks the
 * instance id, registers this object as the SDK's demand-only listener and requests the ad. Every
 * callback drops events whose instance id differs from mInstanceId. Readiness combines the SDK's
 * global check with a local AtomicBoolean. onInvalidate clears the listener, lifecycle listener
 * and context, then unregisters from the SDK.
 */
package com.almedex.fadskit.sdk.ads.ironsource;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.common.CommonExtensionsKt;
import com.almedex.fadskit.sdk.common.system.FadsKitBaseLifecycleListener;
import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class IronSourceInterstitial extends FadsCustomEventInterstitial implements ISDemandOnlyInterstitialListener {

    private final String ADAPTER_NAME = IronSourceInterstitial.class.getSimpleName();
    /**
     * "0" is used whenever the server parameters have no non-empty instanceId. The value carries
     * over between loads once it has been set.
     */
    private String mInstanceId = "0";
    @Nullable
    private FadsCustomEventInterstitial.FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener;
    @Nullable
    private Map<String, Object> localExtras = null;
    /**
     * Set to true only when an ad for this instance becomes ready while a listener is attached.
     * Cleared on each load and on invalidation.
     */
    private final AtomicBoolean isInterstitialReady = new AtomicBoolean(false);
    /**
     * Forwards host activity pause and resume to the static IronSource hooks. After onInvalidate
     * it is null, so getLifecycleListener then returns null.
     */
    private FadsKitLifecycleListener fadsKitLifecycleListener = new FadsKitBaseLifecycleListener() {
        @Override
        public void onPause(@NonNull Activity activity) throws Exception {
            IronSource.onPause(activity);
        }

        @Override
        public void onResume(@NonNull Activity activity) throws Exception {
            IronSource.onResume(activity);
        }
    };

    @Nullable
    private Context context;

    @Override
    protected boolean isReady() {
        // True if either the SDK-wide check or this adapter's own flag says an interstitial is
        // ready.
        return IronSource.isInterstitialReady() || isInterstitialReady.get();
    }

    @Override
    protected FadsKitLifecycleListener getLifecycleListener() {
        return fadsKitLifecycleListener;
    }

    @NonNull
    protected String getAdNetworkId() {
        return mInstanceId;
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
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> serverParameters) {
        this.context = context;
        // Cleared before the request so the local flag cannot carry a ready state over from an
        // earlier load.
        isInterstitialReady.set(false);
        this.localExtras = localExtras;
        FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // Consent is only set when GDPR applies, and it follows the user's stored choice.
        if (serviceLocator != null && serviceLocator.getActivity() != null &&
                serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
            IronSource.setConsent(serviceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented"));
        }
        try {
            this.fadsCustomEventInterstitialListener = fadsCustomEventInterstitialListener;

            // The private loadInterstitial casts the context to Activity, so any other context
            // fails here with ACTIVITY_IS_NULL and nothing is requested.
            if (!(context instanceof Activity)) {
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.ACTIVITY_IS_NULL);
                return;
            }
            // A missing or empty instanceId leaves mInstanceId unchanged. For example, a first
            // load without the key requests instance "0".
            if (serverParameters.get("instanceId") != null &&
                    !TextUtils.isEmpty(serverParameters.get("instanceId"))) {
                mInstanceId = serverParameters.get("instanceId");
            }

            // Registration goes through a static IronSource call and happens before the request,
            // so callbacks for this load reach this adapter.
            IronSource.setISDemandOnlyInterstitialListener(this);
            loadInterstitial(mInstanceId);
        } catch (Exception e) {
            // Any exception in the steps above is logged and reported to the listener passed in as
            // INTERNAL_ERROR.
            LogManager.Companion.log(
                    ADAPTER_NAME + e.getLocalizedMessage()
            );
            fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.INTERNAL_ERROR);
        }
    }

    /**
     * Stores the id again and requests only while a context is held. The cast is covered by the
     * Activity check in the public load.
     */
    private void loadInterstitial(final String instanceId) {
        mInstanceId = instanceId;
        if (context != null) {
            Activity activity = (Activity) context;
            IronSource.loadISDemandOnlyInterstitial(activity, instanceId);
        }
    }

    @Override
    protected void showInterstitial() {
        LogManager.Companion.log(getAdNetworkId(), LogMessages.SHOW_ATTEMPTED, ADAPTER_NAME);
        // In practice the guard needs an attached listener, which means a load has run and
        // onInvalidate has not. Otherwise the failure is reported as SHOW_FAILED and logged.
        if (mInstanceId != null && fadsCustomEventInterstitialListener != null) {
            IronSource.showISDemandOnlyInterstitial(mInstanceId);
        } else {
            if (fadsCustomEventInterstitialListener != null) {
                fadsCustomEventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }
            LogManager.Companion.log(LogMessages.SHOW_FAILED.getText(), ADAPTER_NAME, mInstanceId);
        }
    }

    @Override
    protected void onInvalidate() {
        // Local state is cleared first. The SDK listener removal is wrapped in trySafety, which
        // takes a Kotlin Function0 that returns Unit.
        fadsCustomEventInterstitialListener = null;
        fadsKitLifecycleListener = null;
        isInterstitialReady.set(false);
        context = null;
        CommonExtensionsKt.trySafety(new Function0<Object>() {
            @Override
            public Object invoke() {
                IronSource.removeInterstitialListener();
                return Unit.INSTANCE;
            }
        });
    }

    /*---------ISDemandOnlyInterstitialListener----------*/

    @Override
    public void onInterstitialAdReady(String instanceId) {
        // Each callback drops events for other instance ids, so ads loaded under a different id
        // never reach this listener.
        if (!mInstanceId.equals(instanceId)) {
            return;
        }
        LogManager.Companion.log(instanceId, LogMessages.LOAD_SUCCESS, ADAPTER_NAME);
        if (fadsCustomEventInterstitialListener != null) {
            // The flag is set only when a listener exists. Without one, the ready ad is recorded
            // as a skipped cached interstitial, using the network id taken from localExtras.
            isInterstitialReady.set(true);
            fadsCustomEventInterstitialListener.onInterstitialLoaded();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_interstitial_skip_cached",
                    "interstitial",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null
            );
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        if (!mInstanceId.equals(instanceId)) {
            return;
        }
        if (fadsCustomEventInterstitialListener != null) {
            // The ironSource error is converted to the kit's failure message by
            // IronSourceAdapterConfiguration.getErrorCode.
            fadsCustomEventInterstitialListener.onInterstitialFailed(
                    IronSourceAdapterConfiguration.getErrorCode(ironSourceError)
            );
        }
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        if (!mInstanceId.equals(instanceId)) {
            return;
        }
        LogManager.Companion.log(instanceId, LogMessages.SHOW_SUCCESS, ADAPTER_NAME);
        if (fadsCustomEventInterstitialListener != null) {
            // Opening counts as both shown and impression, reported in that order.
            fadsCustomEventInterstitialListener.onInterstitialShown();
            fadsCustomEventInterstitialListener.onInterstitialImpression();
        }

    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        if (!mInstanceId.equals(instanceId)) {
            return;
        }
        LogManager.Companion.log(instanceId + ADAPTER_NAME, "ironSource interstitial ad has been dismissed");
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        if (!mInstanceId.equals(instanceId)) {
            return;
        }
        if (fadsCustomEventInterstitialListener != null) {
            // A show failure uses the same onInterstitialFailed path and error conversion as a
            // load failure. The SDK message is logged only when an error object is present.
            fadsCustomEventInterstitialListener.onInterstitialFailed(
                    IronSourceAdapterConfiguration.getErrorCode(ironSourceError)
            );
        }
        if (ironSourceError != null) {
            LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        if (!mInstanceId.equals(instanceId)) {
            return;
        }
        LogManager.Companion.log(instanceId, LogMessages.CLICKED, ADAPTER_NAME);
        // Clicks are forwarded only while a listener is attached. After invalidation they are just
        // logged.
        if (fadsCustomEventInterstitialListener != null) {
            fadsCustomEventInterstitialListener.onInterstitialClicked();
        }
    }
}
