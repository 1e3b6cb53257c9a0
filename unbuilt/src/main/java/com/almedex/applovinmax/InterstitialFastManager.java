/*
 * Drives one AppLovin MAX interstitial through load, show, impression and close, and turns each
 * SDK callback into analytics events for the listener, the optional params hook and the trackers.
 * A load starts in the constructor or in loadInterstitial. That method applies pending params and
 * any pending segmented ad unit, optionally runs a header-bidding auction, then hands off to
 * startLoad, which calls loadAd. The SDK reports back through the listener methods this class
 * implements, and those methods refresh the cached ad-info fields. Shared flags (isLoaded,
 * isStartLoading, isShowing, isClosed, isQueueRewardStatesBroken, isRetryPending, isActive) decide
 * whether a new load may start and what isAdReady returns.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import expiration.ExpirationHelper;
import expiration.ManualExpirationHelper;
import features.Feature;
import features.FeatureToggles;
import impressions.ImpressionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import logging.Logger;
import networks.NetworkNameMapper;
import states.AdStateTracker;
import states.FloorResolver;
import tracking.AdFlags;
import tracking.EventSender;
import tracking.ImmediateEventSender;
import tracking.ImpressionTracker;
import tracking.ResponseInfoProvider;
import tracking.ShowTracker;

/**
 * Registers itself as the view, revenue, review and request listener of every MaxInterstitialAd it
 * creates, so all SDK callbacks for the current ad object arrive here.
 */
@SuppressWarnings("unused")
class InterstitialFastManager implements
        MaxAdViewAdListener,
        MaxAdRevenueListener,
        MaxAdReviewListener,
        MaxAdRequestListener {

    /* Helpers */
    private final ProtectionTimer timer;
    /**
     * Receives every paid-revenue callback together with the current listener, in onAdRevenuePaid.
     */
    private final RevenueTracker revenueTracker;
    private final ImpressionTracker impressionTracker;
    private final FeatureToggles featureToggles;
    private final ImpressionCallback callback;
    /**
     * Notified with onStart when a request is issued, onAdLoaded when an ad is displayed, and
     * onLoadFailed from resetState.
     */
    private final AdStateTracker stateTracker;
    private final FloorResolver floorResolver;
    /**
     * Stored by setPendingParams and swapped in at the start of the next loadInterstitial by
     * applyPendingParams. That happens only when its getAdUnitRewardedExtra is non-empty;
     * otherwise it stays pending.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    /**
     * Used only by onAdClicked, alongside the immediate sender and the listener.
     */
    private EventSender eventSender;
    private ResponseInfoProvider responseInfoProvider;
    private ShowTracker showTracker;
    private ExpirationHelper expirationHelper;
    private FAdsApplovinMaxListener listener;
    private Activity activity;
    /**
     * Bound to the main looper; carries the delayed check in setActive and the retry gate in
     * resetState.
     */
    private final Handler handler;
    /**
     * Load gate: loadInterstitial returns at once while this is false. It starts from the
     * foreground check and becomes false through setActive(false), destroyInterstitial or a failed
     * connectivity check.
     */
    private boolean isActive;
    /**
     * Picks "coldstart" or "hotstart" for skipped-start events; the first onAdLoaded or
     * onAdLoadFailed clears it after sending the one-time first-load report.
     */
    private boolean isFirstLoad = true;
    /* helpers End */

    @Nullable
    private Function0<Unit> readyCallback;

    /* Interstitial states */
    private boolean isStartLoading;
    /**
     * Set by onAdLoaded. Cleared when show is called, on display, on hide, on load failure and on
     * manual expiry.
     */
    private boolean isLoaded;
    /**
     * Read through isShowCalled. The shown code only ever sets it false; setActive and
     * protectAgainstUnclosedState read it.
     */
    private boolean isShowing = false;
    /**
     * True only between onAdDisplayed and onAdHidden, resetState or the protection-timer action.
     */
    private boolean realImpressionReceived = false;
    /**
     * Starts true, so protectAgainstUnclosedState does nothing until the first onAdDisplayed.
     */
    private boolean isClosed = true;
    /**
     * While true, isAdReady returns false even if the SDK holds an ad. loadAdWithExtras clears it
     * each time loadAd is issued.
     */
    private boolean isQueueRewardStatesBroken = false;
    private FAdsParams adParams;
    /**
     * Becomes null after destroyInterstitial, or when recreateInterstitialAd runs without an
     * activity; every use goes through a null check.
     */
    @Nullable
    private MaxInterstitialAd interstitialAd;
    /*Interstitial states end*/

    private RetryDelay loadTimeout;
    /**
     * Holds SystemClock.elapsedRealtime at display and at hide, so compare it only with
     * elapsedRealtime.
     */
    private long lastEventTime;
    /**
     * While true, loadInterstitial refuses to start. resetState sets it after a failure, and a
     * delayed runnable clears it.
     */
    private boolean isRetryPending;

    /**
     * One map reused by every event: each builder clears it and refills it, and the same instance
     * is handed to the hook and the listener.
     */
    @NonNull
    private final HashMap<String, String> eventParams = new HashMap<>();

    /* Ad info fields */
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    @Nullable
    private String creativeId = "";
    /**
     * Revenue of the last loaded or displayed ad. It is used for show-event revenue and for
     * updateFloorAdUnit.
     */
    private double revenue = 0;
    @Nullable
    private String adUnit = "";
    /**
     * Target ad unit for the next load. updateFloorAdUnit or resetAdUnitToDefault set it, and
     * switchToPendingAdUnit consumes it.
     */
    @Nullable
    private String pendingAdUnit = null;
    @Nullable
    private String networkName = "";
    @Nullable
    private String adFormat = "";
    @Nullable
    private String revenuePrecision = "";
    @Nullable
    private String dspId = "";
    @Nullable
    private String waterfallName = "";
    @Nullable
    private String networkPlacement = "";
    @Nullable
    private String dspName = "";
    @Nullable
    private String adReviewCreativeId = "";
    /**
     * Set by onCreativeIdGenerated and cleared at each startLoad. It is sent as creative_id_ext
     * only in the close event, where the other events use adReviewCreativeId.
     */
    @Nullable
    private String generatedCreativeId = "";
    @Nullable
    private String waterfallTestName = "";
    @Nullable
    private AdEventParamsHook analytics = null;

    /**
     * Counts loads that passed every gate in loadInterstitial; only logSetActiveError reads it.
     */
    private final AtomicInteger loadAttempts = new AtomicInteger(0);

    /**
     * Creates the ad object, attaches listeners before the first request so no callback is lost,
     * then tries a first load that proceeds only if the app was in the foreground.
     */
    InterstitialFastManager(@NonNull final Activity activity,
                            @NonNull final FAdsParams fAdsParams,
                            @Nullable FAdsApplovinMaxListener listener,
                            ImpressionCallback callback,
                            RevenueTracker revenueTracker,
                            ImpressionTracker impressionTracker,
                            FeatureToggles featureToggleHelper,
                            AdStateTracker interstitialTracker,
                            FloorResolver floorResolver,
                            EventSender eventSender,
                            ResponseInfoProvider responseInfoProvider,
                            ShowTracker showTracker
    ) {

        // The getAdUnitRewardedExtra value of the params is the default ad unit here.
        // applyPendingParams, isAdUnitChanged, resetAdUnitToDefault and onManualExpired all use
        // the same getter.
        adUnit = fAdsParams.getAdUnitRewardedExtra();
        interstitialAd = new MaxInterstitialAd(adUnit, activity);
        timer = new ProtectionTimer(activity);

        this.adParams = fAdsParams;
        this.revenueTracker = revenueTracker;
        this.impressionTracker = impressionTracker;
        this.stateTracker = interstitialTracker;
        this.floorResolver = floorResolver;
        this.eventSender = eventSender;
        this.responseInfoProvider = responseInfoProvider;
        this.showTracker = showTracker;

        // resetState uses nextDelay of this object as the wait after a failed load, and onAdLoaded
        // resets it. applyPendingParams rebuilds it from the new params.
        this.loadTimeout = new RetryDelay(15000L, fAdsParams.getInterstitialTimes());

        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
        this.featureToggles = featureToggleHelper;
        this.handler = new Handler(Looper.getMainLooper());
        // If the app is not in the foreground, the load below returns without a request until
        // setActive(true) arrives.
        this.isActive = AppForegroundChecker.isAppInForeground();

        attachListeners(interstitialAd);
        loadInterstitial(null);
    }

    /**
     * Returns an empty string instead of null when the ad has no waterfall or the waterfall has no
     * name.
     */
    private String getWaterfallName(@NonNull MaxAd ad) {
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null
                ? ad.getWaterfall().getName() : "";
    }

    /**
     * Same fallback as getWaterfallName, applied to the waterfall attached to a load error.
     */
    private String getErrorWaterfallName(@NonNull MaxError error) {
        return error.getWaterfall() != null && error.getWaterfall().getName() != null
                ? error.getWaterfall().getName() : "";
    }

    /**
     * Moves to the pending segmented ad unit, but only with segmentation on and when the target
     * differs from the current unit. Both floors are read before the swap, because afterwards
     * adUnit already holds the target. For example, with current A and pending B, the event
     * carries adUnit A, adUnit_target B, and the floors of A and B.
     */
    private void switchToPendingAdUnit() {
        if (this.isSegmentedByAdUnit() && this.pendingAdUnit != null && !this.pendingAdUnit.equals(adUnit)) {
            final FloorResolver floorResolver = this.floorResolver;
            String floor = String.valueOf(floorResolver.getFloorForAdUnit(adUnit, AdType.INTERSTITIAL));
            String pendingFloor = String.valueOf(floorResolver.getFloorForAdUnit(this.pendingAdUnit, AdType.INTERSTITIAL));

            // Clears whatever the previous event left in the shared map.
            eventParams.clear();
            FAdsUtils.putIfNotEmpty(eventParams, "adUnit", adUnit);
            FAdsUtils.putIfNotEmpty(eventParams, "adUnit_target", this.pendingAdUnit);
            FAdsUtils.putIfNotEmpty(eventParams, "floor_from", floor);
            FAdsUtils.putIfNotEmpty(eventParams, "floor_from_target", pendingFloor);
            FAdsUtils.addMediationTag(eventParams);
            NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
                attachEventParams(adsAnalytics);
            });
            adUnit = this.pendingAdUnit;
            // Cleared so the next loadInterstitial does not switch again.
            this.pendingAdUnit = null;

            // A new ad object is needed because a MaxInterstitialAd is bound to the unit it was
            // built with.
            recreateInterstitialAd(adUnit);

            if (this.listener != null) {
                // Sent after the swap, but the params still hold the pre-swap unit and floor that
                // were captured above.
                this.listener.FAdsEvent("ad_interstitial_adunit_changed", eventParams, EventPriority.IMPORTANT.getValue());
            }
            Logger.instance.writeLog("[Segmentation WF by adUnit] loading with new adunit [interstitialFast]");
        }
    }

    /**
     * Sends nothing when no listener is set.
     */
    private void reportStartReason(@NonNull final String reason) {
        NullSafe.ifNotNull(this.listener, (FAdsApplovinMaxListener adMaxListener) -> {
            notifyConnectionSkipped(reason, adMaxListener);
        });
    }

    /**
     * Builds its own map rather than the shared one. The placement parameter carries the start
     * reason, such as "coldstart".
     */
    private void notifyConnectionSkipped(String placement, FAdsApplovinMaxListener listener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        params.put("placement", placement);
        params.put("event", "interstitialFastSkipped");
        FAdsUtils.addMediationTag(params);

        listener.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
    }

    private void notifyShowFailed(@Nullable String networkName, @Nullable MaxError error) {
        // An empty argument falls back to the last stored network, and null becomes "". For
        // example, ("", error) with stored "X" reports network X.
        final String network = TextUtils.isEmpty(networkName) ? (this.networkName == null ? "" : this.networkName) : networkName;
        HashMap<String, String> eventParams = AdNetworkParams.instance.buildCreativeParams(
                network,
                creativeId,
                adReviewCreativeId,
                error == null ? "" : String.valueOf(error.getCode()),
                error == null ? "" : FAdsUtils.truncate(error.getMessage())
        );

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> attachShowParams(adsAnalytics));
        FAdsUtils.addMediationTag(eventParams);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_failtoshow", eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsEndedFullscreen();
        }
    }

    /**
     * Error fields are added only when an error is given. Creative ids, hook params, the mediation
     * tag and the mapped network are always added.
     */
    private void reportPlayError(@Nullable MaxError adError) {
        eventParams.clear();
        if (adError != null) {
            eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
            eventParams.put("error", FAdsUtils.truncate(adError.getMessage()));
            eventParams.put("error_code", String.valueOf(adError.getCode()));
            eventParams.put("adUnit", adUnit);
            eventParams.put("error_mediation", FAdsUtils.truncate(adError.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(adError.getMediatedNetworkErrorCode()));
        }
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachLoadedParams(adsAnalytics);
        });
        FAdsUtils.addMediationTag(eventParams);
        eventParams.put("network", NetworkNameMapper.instance.map(networkName));

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_failtoplay", eventParams, EventPriority.DEFAULT.getValue());
        }
    }

    /**
     * A null key means the auction supplied no extra, so the ad loads without one. Clearing the
     * broken flag after loadAd lets isAdReady report a fresh ad again.
     */
    private void loadAdWithExtras(String key, Object arg, @NonNull final MaxInterstitialAd ad) {
        if (key != null) {
            ad.setLocalExtraParameter(key, arg);
        }
        ad.loadAd();
        setQueueRewardBroken(false);
    }

    /**
     * Called from onAdLoaded with the loaded revenue. If that price maps to a different unit, for
     * example B while A is current, B becomes pending and is used from the next loadInterstitial.
     */
    protected void updateFloorAdUnit(double revenue) {
        if (isSegmentedByAdUnit()) {
            String updatedAdUnit = this.floorResolver.getAdUnitForPrice(revenue, AdType.INTERSTITIAL);
            if (!updatedAdUnit.equals(adUnit)) this.pendingAdUnit = updatedAdUnit;
        }
    }


    private boolean isSegmentedByAdUnit() {
        return this.featureToggles.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Must run on every newly created MaxInterstitialAd; recreateInterstitialAd calls it, and so
     * does the constructor.
     */
    private void attachListeners(@NonNull final MaxInterstitialAd ad) {
        ad.setListener(InterstitialFastManager.this);
        ad.setRevenueListener(InterstitialFastManager.this);
        ad.setAdReviewListener(InterstitialFastManager.this);
        ad.setRequestListener(InterstitialFastManager.this);
    }

    private void attachEventParams(@NonNull AdEventParamsHook analytics) {
        analytics.onAdUnitChanged(eventParams);
    }

    /**
     * Static helper for displayedCallback: logs, then invokes the callback.
     */
    private static void runDisplayCallback(Function0<Unit> callback) {
        Logger.instance.writeLog("interstitialFast onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    /**
     * Applies params queued by setPendingParams only at the start of a load, never in the middle
     * of one. It switches the ad unit, rebuilds the retry delay from the new getInterstitialTimes,
     * and recreates the ad object for the new unit.
     */
    private void applyPendingParams() {
        if (this.pendingParams != null && !TextUtils.isEmpty(this.pendingParams.getAdUnitRewardedExtra())) {
            adUnit = this.pendingParams.getAdUnitRewardedExtra();
            this.adParams = this.pendingParams;
            this.pendingParams = null;
            this.loadTimeout = new RetryDelay(15000L, this.adParams.getInterstitialTimes());

            recreateInterstitialAd(adUnit);
            Logger.instance.writeLog("interstitialFast updated fAdsParams ok: %s ", this.adParams);
            Logger.instance.writeLog("interstitialFast a new adUnitInterstitial: %s ", this.adParams.getAdUnitRewardedExtra());
        }
    }

    /**
     * Does nothing when manual expiration is toggled off, because getExpirationHelper then returns
     * null.
     */
    private void applyExpirationParams(final FAdsParams adParams) {
        if (getExpirationHelper() != null) {
            getExpirationHelper().setNetworksExpired(adParams.getNativeWaterfall());
        }
    }

    /**
     * Destroys the old ad before building the new one. If activity is null, as after
     * destroyInterstitial, interstitialAd stays null, and startLoad and showInterstitial then skip
     * the SDK calls.
     */
    private void recreateInterstitialAd(String adUnit) {
        NullSafe.ifNotNull(interstitialAd, MaxInterstitialAd::destroy);
        interstitialAd = null;
        NullSafe.ifNotNull(activity, (Activity a) -> {
            interstitialAd = new MaxInterstitialAd(adUnit, activity);
            attachListeners(interstitialAd);
        });
    }

    private void attachRequestParams(@NonNull AdEventParamsHook analytics) {
        analytics.onRequest(eventParams);
    }

    /**
     * Starts expiry tracking for the loaded network. When it fires, onManualExpired resets the ad.
     */
    private void startExpirationTimer(@Nullable String networkName) {
        if (getExpirationHelper() != null) {
            getExpirationHelper().start(networkName, NetworkNameMapper.instance.map(networkName), this::onManualExpired);
        }
    }

    /**
     * Logs why setActive did not schedule a load; it changes no state.
     */
    private void logSetActiveError(boolean active) {
        Logger.instance.writeLog("interstitialFast setActive Error active: %s ", active);
        Logger.instance.writeLog("interstitialFast setActive Error isInterstitialStartLoad: %s", isStartLoading);
        Logger.instance.writeLog("interstitialFast postDelayed setActive Error: ");
        Logger.instance.writeLog("interstitialFast postDelayed setActive isLoad(): %s ", isAdReady());
        Logger.instance.writeLog("interstitialFast postDelayed setActive isQueueRewardStatesBroken: %s ", isQueueRewardStatesBroken);
        Logger.instance.writeLog("interstitialFast postDelayed setActive isShowCalled(): %s ", isShowCalled());
        Logger.instance.writeLog("interstitialFast is not possible to restart interstitialFast,WF has started before: %s ", loadAttempts.get());
    }

    private void attachClickParams(@NonNull AdEventParamsHook analytics) {
        analytics.onClicked(eventParams);
    }

    /**
     * Stops expiry tracking, with the reason text passed through: a new request or a show call.
     */
    private void notifyExpirationEvent(String eventParams) {
        if (getExpirationHelper() != null) {
            getExpirationHelper().stop(eventParams);
        }
    }

    /**
     * True only after onAdDisplayed and before the close, so it means an impression is on screen
     * with no close seen yet.
     */
    private boolean hasUnclosedImpression() {
        return !isClosed() && realImpressionReceived;
    }

    /**
     * Called from startLoad, so the next close event does not report the previous ad's generated
     * id.
     */
    private void clearCreativeIdExt() {
        generatedCreativeId = "";
    }

    /* Analytics */
    private void attachHiddenParams(@NonNull AdEventParamsHook analytics) {
        // Forwards the shared map to the hook's onImpression; onAdDisplayed calls it.
        analytics.onImpression(eventParams);
    }
    /* Analytics End */

    /* Read Only - Getters */
    @Nullable
    String getPlacement() {
        return placement;
    }

    /* Analytics */
    private void attachDisplayParams(@NonNull AdEventParamsHook analytics) {
        // Forwards to the hook's onClosed; onAdHidden calls it.
        analytics.onClosed(eventParams);
    }

    private void setRealImpressionReceived(boolean realImpressionReceived) {
        this.realImpressionReceived = realImpressionReceived;
    }

    private void setQueueRewardBroken(boolean value) {
        this.isQueueRewardStatesBroken = value;
    }

    /* Analytics */
    private void attachLoadFailParams(@NonNull AdEventParamsHook analytics) {
        // Forwards to the hook's onLoadFailed; onAdLoadFailed calls it.
        analytics.onLoadFailed(eventParams);
    }

    /* State */
    private void markInactive() {
        this.isActive = false;
    }

    /* Analytics */
    private void attachLoadStartParams(@NonNull AdEventParamsHook analytics) {
        // Forwards to the hook's onLoaded; onAdLoaded calls it.
        analytics.onLoaded(eventParams);
    }

    private void reportRequestStarted(String adUnitId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnitId);
        FAdsUtils.addMediationTag(params);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
        }
    }

    /**
     * Forwards to the hook's onFailToPlay; reportPlayError calls it.
     */
    private void attachLoadedParams(@NonNull AdEventParamsHook analytics) {
        analytics.onFailToPlay(eventParams);
    }

    /* Analytics */
    private void attachShowParams(@NonNull AdEventParamsHook analytics) {
        // Forwards to the hook's onFailToShow; notifyShowFailed calls it.
        analytics.onFailToShow(eventParams);
    }

    /* Analytics */
    private void attachImpressionParams(@NonNull AdEventParamsHook analytics) {
        // Forwards to the hook's onShowCalled; showInterstitial calls it.
        analytics.onShowCalled(eventParams);
    }

    @Nullable
    private AdEventParamsHook getAnalytics() {
        return analytics;
    }

    /**
     * Lazily builds the helper while the manual-expiration toggle is on and drops it when the
     * toggle is off. Callers must null-check the result.
     */
    @Nullable
    private ExpirationHelper getExpirationHelper() {
        if (featureToggles.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST)) {
            if (expirationHelper == null) {
                this.expirationHelper = new ManualExpirationHelper(this.adParams.getNativeWaterfall(), activity, AdType.INTERSTITIAL_FAST);
            }
            return expirationHelper;
        } else {
            expirationHelper = null;
        }
        return expirationHelper;
    }

    /* Additional helper */
    private boolean isAdUnitChanged() {
        // A null adUnit counts as unchanged; otherwise the current unit is compared with the
        // default from adParams.
        return (adUnit != null && !adUnit.equals(adParams.getAdUnitRewardedExtra()));
    }


    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Expired networks update immediately, but the ad unit and retry schedule change only when the
     * next load calls applyPendingParams.
     */
    final void setPendingParams(@NonNull final FAdsParams fAdsParams) {
        this.pendingParams = fAdsParams;

        applyExpirationParams(fAdsParams);
        Logger.instance.writeLog("interstitialFast setFadsParamsUpdated ok %s ", fAdsParams);
    }

    /**
     * Runs its gates in order: the optional connectivity check (marks inactive and reports a
     * skipped start), the isActive check, then refusal while a load is in flight or a retry wait
     * is pending.
     */
    void loadInterstitial(@Nullable final String type) {
        if (featureToggles.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            markInactive();
            reportStartReason(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }

        if (!this.isActive) {
            return;
        }

        if (isStartLoading || isRetryPending) {
            Logger.instance.writeLog("interstitialFast loading in process %s ", eventParams);
            Logger.instance.writeLog("interstitialFast state, isInterstitialStartLoad: %s %s ", isStartLoading, isShowing);
            return;
        }
        // Set before the auction, so a second call during the asynchronous auction is refused.
        isStartLoading = true;

        // Pending params go first and may recreate the ad for a new default unit. A pending
        // segmented unit is then applied on top of it.
        applyPendingParams();
        switchToPendingAdUnit();
        loadAttempts.incrementAndGet();

        // With bids configured, the request waits for the auction; its key and arg become a local
        // extra on the ad in loadAdWithExtras.
        if (HeaderBiddingAuction.hasBids(this.adParams.getInterstitialSegments())) {
            HeaderBiddingAuction.startAuction(this.activity, this.adParams, new BidCallback() {
                @Override
                public void onResult(@Nullable String key, Object arg) {
                    startLoad(key, arg, type);
                }
            });
        } else {
            startLoad(null, null, type);
        }
    }

    /**
     * Checks connectivity again, since an auction may have taken time. Every early return clears
     * isStartLoading so later loads are not blocked. If an ad is already ready, no request is
     * made.
     */
    void startLoad(@Nullable final String key, @Nullable final Object arg, @Nullable final String type) {
        if (featureToggles.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            isStartLoading = false;
            markInactive();
            reportStartReason(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }

        if (isAdReady()) {
            isStartLoading = false;
            return;
        }

        // A new request ends any protection timer left from a previous show.
        timer.stopProtectionTimer("interstitial");
        stateTracker.onStart();
        AdDebugUtils.startInterstitialTimer();

        clearCreativeIdExt();

        // Starts the request event from an empty map: connection, unit, optional type and optional
        // floor_from.
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("adUnit", adUnit);

        FAdsUtils.putIfNotEmpty(eventParams, "type", type);
        addFloorFrom(eventParams);
        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachRequestParams(adsAnalytics);
        });

        FAdsUtils.addMediationTag(eventParams);
        Logger.instance.writeLog("interstitialFast load called %s ", eventParams);
        notifyExpirationEvent("request for ads");

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_request", eventParams, EventPriority.IMPORTANT.getValue());
        }

        // loadAd is issued only if an ad object exists.
        NullSafe.ifNotNull(interstitialAd, (@NonNull MaxInterstitialAd interstitial) -> {
            loadAdWithExtras(key, arg, interstitial);
        });
    }

    /**
     * Caches the failing ad's info, with null ids turned into "", then marks the state broken. As
     * a result isAdReady is false until the next loadAd, and the failtoplay event carries these
     * values.
     */
    public final void notifyDisplayFailed(@NonNull String adUnit, @NonNull String networkName,
                                          @Nullable String creativeId,
                                          @Nullable String adReviewCreativeId,
                                          @NonNull MaxError error) {
        Logger.instance.writeLog("interstitialFast onAdDisplayFailed: %s ", error.toString());
        this.adUnit = adUnit;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        setQueueRewardBroken(true);
        setShowing(false);
        reportPlayError(error);
    }

    /**
     * Adds floor_from only when segmentation by ad unit is on.
     */
    protected void addFloorFrom(HashMap<String, String> eventParams) {
        if (isSegmentedByAdUnit()) {
            String floor = String.valueOf(floorResolver.getFloorForAdUnit(adUnit, AdType.INTERSTITIAL));
            FAdsUtils.putIfNotEmpty(eventParams, "floor_from", floor);
        }
    }

    final void setShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }

    /**
     * Invoked after every onAdLoaded and every onAdLoadFailed, so callers learn about both
     * outcomes.
     */
    public void setReadyCallback(Function0<Unit> readyCallback) {
        this.readyCallback = readyCallback;
    }

    /**
     * Only a change from inactive to active, with no load in flight, schedules a check after 1000
     * ms. The check loads if connectivity allows, no ad is ready and show was not called. Every
     * other call just logs.
     */
    final void setActive(final boolean active) {
        if (isActive != active && active && !isStartLoading) {
            isActive = true;

            Logger.instance.writeLog("interstitialFast setActive: %s ", active);

            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureToggles.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
                        markInactive();
                        return;
                    }

                    if (!isAdReady() && !isShowCalled()) {
                        loadInterstitial(null);
                    } else {
                        logSetActiveError(active);
                    }
                }
            }, 1000);
        } else {
            logSetActiveError(active);
        }
        // Runs on every path, so setActive(false) always deactivates and stops future loads at the
        // isActive gate.
        isActive = active;
    }

    /**
     * Marks the state broken and not showing, then reports the reason as an
     * interstitialFastSkipped event through a new TaggedMaxListener. No load request is issued
     * here.
     */
    public final void loadWithReason(@Nullable String reason) {
        setQueueRewardBroken(true);
        setShowing(false);
        notifyConnectionSkipped(reason, new TaggedMaxListener("interstitial"));
    }

    /**
     * Deactivates first so no delayed check starts a load, then stops the timer and destroys the
     * ad. Clearing activity keeps any later recreate from building a new ad.
     */
    @SuppressWarnings("unused")
    final void destroyInterstitial() {
        setActive(false);
        timer.stopProtectionTimer("interstitial");
        NullSafe.ifNotNull(interstitialAd, MaxInterstitialAd::destroy);
        interstitialAd = null;
        activity = null;
    }

    /**
     * Skips when already closed, or when neither an unclosed impression nor a show call exists; in
     * practice the timer runs only after onAdDisplayed and before onAdHidden.
     */
    protected void protectAgainstUnclosedState() {
        boolean skipCondition = !hasUnclosedImpression() && !isShowCalled();
        skipCondition = skipCondition || isClosed();

        if (skipCondition) {
            Logger.instance.writeLog("interstitialFast enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", hasUnclosedImpression());
            Logger.instance.writeLog("interstitialFast enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
            return;
        }

        // If no close arrives before the timer fires, the callback forces a closed, not-loading
        // state and marks it broken. That unblocks the next load. onAdHidden and resetState stop
        // this timer.
        timer.startProtectionTimer("interstitial", new Action() {
            @Override
            public void invoke() {
                Logger.instance.writeLog("interstitialFast stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                setShowing(false);
                isStartLoading = false;
                isClosed = true;
                isShowing = false;
                isRetryPending = false;
                setRealImpressionReceived(false);
                setQueueRewardBroken(true);
            }
        });
    }

    final String getAdUnit() {
        return adUnit;
    }

    final void setTag(@Nullable final String tag) {
        this.tag = tag;
    }

    @Nullable
    String getTag() {
        return tag;
    }

    final void setPlacement(@Nullable final String placement) {
        this.placement = placement;
    }

    @Nullable
    final Activity getActivity() {
        return activity;
    }

    void setAnalytics(@Nullable AdEventParamsHook analytics) {
        this.analytics = analytics;
    }

    final double getRevenue() {
        return revenue;
    }

    /**
     * Returns -1 for the APPLOVIN_DIRECTSOLD network, matched case-insensitively; otherwise it
     * returns revenue. onAdDisplayed uses it only for the impression callback.
     */
    final double getEffectiveRevenue() {
        if (this.networkName != null && this.networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
            return -1;
        }
        return revenue;
    }

    /**
     * Returns Unit so it can serve as a Kotlin Function0. It restores the default unit, rebuilds
     * the ad and marks the state broken, so isAdReady stays false until the next loadAd.
     */
    private Unit onManualExpired() {
            if (featureToggles.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST)) {
                adUnit = adParams.getAdUnitRewardedExtra();
                recreateInterstitialAd(adUnit);
                isLoaded = false;
                setQueueRewardBroken(true);
                setShowing(false);
            }
            return Unit.INSTANCE;
    }

    /**
     * After a no-fill on a segmented unit, queues the default unit so the next load falls back to
     * it.
     */
    private void resetAdUnitToDefault() {
        boolean isSegmented = isSegmentedByAdUnit();

        if (isSegmented && isAdUnitChanged()) {
            Logger.instance.writeLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitialFast]");
            this.pendingAdUnit = adParams.getAdUnitRewardedExtra();
        }
    }

    /*
     * MaxRequestListener
     * */
    @Override
    public void onAdRequestStarted(String adUnit) {
        // Reports the request start only when its feature toggle is on.
        if (this.featureToggles.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            reportRequestStarted(adUnit);
        }
    }

    /*
     * MaxAdListener
     * */
    @Override
    public final void onAdClicked(MaxAd ad) {
        // Refreshes the cached ad info from the clicked ad before building the click event.
        networkName = ad.getNetworkName();
        adUnit = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        networkPlacement = ad.getNetworkPlacement();

        waterfallTestName = AdDebugUtils.getWaterfallTestName(ad);

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.instance.map(networkName));
        eventParams.put("adUnit", adUnit);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdNetworkParams.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.addMediationTag(eventParams);

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachClickParams(adsAnalytics);
        });

        Logger.instance.writeLog("interstitialFast clicked %s ", eventParams);
        // The click goes out through three paths with the same name: the event sender, the
        // immediate sender, and the listener.
        eventSender.send("ad_interstitial_click", eventParams);

        if (this.listener != null) {
            ImmediateEventSender.instance.sendImmediately(this.listener,
                    this.featureToggles,
                    "ad_interstitial_click",
                    eventParams, EventPriority.IMPORTANT.getValue()
            );

            this.listener.FAdsEvent("ad_interstitial_click", eventParams, EventPriority.IMPORTANT.getValue());
        }
    }

    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        // Caches the loaded ad's info; later show and close events reuse it until the SDK sends
        // newer values.
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        revenue = maxAd.getRevenue();
        adUnit = maxAd.getAdUnitId();
        networkName = maxAd.getNetworkName();
        adFormat = maxAd.getFormat().getLabel();
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        // Returns the revenue string that is later added as "revenue" in the cached event.
        String revenueValue = FAdsUtils.sendImpressionData(listener, revenue, adUnit, networkName);

        waterfallTestName = AdDebugUtils.getWaterfallTestName(maxAd);

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.instance.map(networkName));
        eventParams.put("adUnit", adUnit);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdNetworkParams.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);

        FAdsUtils.putIfNotEmpty(eventParams, "revenue", revenueValue);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        // The bidding flag is added only when a loaded network response is found for this ad.
        MaxNetworkResponseInfo responseInfo = responseInfoProvider.findLoadedNetworkResponse(maxAd);
        if (responseInfo != null) {
            AdFlags capabilities = new AdFlags.Builder()
                    .setBidding(responseInfo.isBidding())
                    .build();

            eventParams.put("flags", responseInfoProvider.encodeBidding(capabilities));
        }

        FAdsUtils.addMediationTag(eventParams);

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachLoadStartParams(adsAnalytics);
        });

        AdDebugUtils.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                maxAd.getWaterfall(),
                maxAd.getRequestLatencyMillis(),
                eventParams);

        // floor_from is added after the latency report call.
        addFloorFrom(eventParams);

        Logger.instance.writeLog("interstitialFast loaded %s ", eventParams);
        AdDebugUtils.printAdWaterfall(maxAd);
        AdDebugUtils.logInterstitialLongWaterfall(activity, true, null);

        // Marks the ad loaded and ends the in-flight state, so loadInterstitial may run again.
        isLoaded = true;
        isStartLoading = false;

        // The one-time first-load report sends "1" here and "0" from onAdLoadFailed.
        if (isFirstLoad) {
            isFirstLoad = false;
            FirstLoadReporter.report(FirstLoadEvent.LOAD_INTERSTITIAL, "1");
        }

        // A success resets the retry delay, so the next failure starts from its initial wait.
        loadTimeout.reset();
        startExpirationTimer(networkName);
        // May queue a different segmented unit for the next load, based on the revenue just
        // received.
        updateFloorAdUnit(revenue);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_cached", eventParams, EventPriority.DEFAULT.getValue());
        }

        NullSafe.ifNotNull(readyCallback, (NullSafeConsumer<Function0<Unit>>) Function0::invoke);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Marks an open impression, which lets protectAgainstUnclosedState start its timer.
        isClosed = false;
        setRealImpressionReceived(true);

        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenue = ad.getRevenue();
        networkName = ad.getNetworkName();
        adUnit = ad.getAdUnitId();
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        // revenueValue uses the raw revenue for the event and the custom impression. revenueData,
        // below, uses getEffectiveRevenue for the impression callback.
        final String revenueValue = FAdsUtils.sendImpressionData(this.listener, revenue, adUnit, networkName);

        waterfallTestName = AdDebugUtils.getWaterfallTestName(ad);

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.instance.map(networkName));
        eventParams.put("adUnit", adUnit);
        FAdsUtils.putIfNotEmpty(eventParams, "revenue", revenueValue);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdNetworkParams.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);

        addFloorFrom(eventParams);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo responseInfo = responseInfoProvider.findLoadedNetworkResponse(ad);
        if (responseInfo != null) {
            AdFlags capabilities = new AdFlags.Builder()
                    .setBidding(responseInfo.isBidding())
                    .build();

            eventParams.put("flags", responseInfoProvider.encodeBidding(capabilities));
        }

        FAdsUtils.addMediationTag(eventParams);

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachHiddenParams(adsAnalytics);
        });

        Logger.instance.writeLog("interstitialFast shown %s ", eventParams);
        // For APPLOVIN_DIRECTSOLD, this passes -1 instead of the ad's revenue.
        String revenueData = FAdsUtils.sendImpressionData(this.listener, getEffectiveRevenue(), adUnit, networkName);


        if (this.callback != null) {
            this.callback.onImpression(revenueData, ImpressionData.builder
                    .create(networkName, adUnit, adFormat, revenueData, revenuePrecision)
            );
        }

        if (this.listener != null) {
            ImmediateEventSender.instance.sendImmediately(this.listener,
                    this.featureToggles,
                    "ad_interstitial_impression",
                    eventParams, EventPriority.IMPORTANT.getValue()
            );

            this.listener.FAdsEvent("ad_interstitial_impression", eventParams, EventPriority.IMPORTANT.getValue());
        }
        // The state tracker is told about a loaded interstitial at display time, not at load time.
        this.stateTracker.onAdLoaded(AdType.INTERSTITIAL);

        this.impressionTracker.reportCustomImpression(networkName, adUnit, adFormat, revenueValue, revenuePrecision,
                this.listener, this.featureToggles);

        lastEventTime = SystemClock.elapsedRealtime();
        // The displayed ad is consumed, so isAdReady depends on the SDK again and a new load may
        // start.
        isLoaded = false;
        isStartLoading = false;

        // Runs displayedCallback, if one is set, through runDisplayCallback.
        NullSafe.ifNotNull(displayedCallback, InterstitialFastManager::runDisplayCallback);
    }

    @Nullable
    private Function0<Unit> displayedCallback;

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Closes the impression, which stops protectAgainstUnclosedState from arming again.
        isShowing = false;
        isClosed = true;
        setRealImpressionReceived(false);
        lastEventTime = SystemClock.elapsedRealtime();

        networkName = ad.getNetworkName();
        adUnit = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.instance.map(networkName));
        eventParams.put("adUnit", adUnit);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        // creative_id_ext here is the id from onCreativeIdGenerated, not adReviewCreativeId.
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", generatedCreativeId);
        FAdsUtils.addMediationTag(eventParams);

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachDisplayParams(adsAnalytics);
        });

        Logger.instance.writeLog("interstitialFast closed %s ", eventParams);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_close", eventParams, EventPriority.IMPORTANT.getValue());
        }

        isLoaded = false;
        isStartLoading = false;
        // Stops the protection timer started by protectAgainstUnclosedState.
        this.timer.stopProtectionTimer("interstitial");
    }

    @Override
    public final void onAdLoadFailed(String adUnit, @NonNull MaxError maxError) {
        AdDebugUtils.logInterstitialLongWaterfall(this.activity, false, maxError.toString());

        waterfallName = getErrorWaterfallName(maxError);
        this.adUnit = adUnit;
        waterfallTestName = AdDebugUtils.getWaterfallTestName(maxError);

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("error", FAdsUtils.truncate(maxError.getMessage()));
        eventParams.put("error_code", String.valueOf(maxError.getCode()));
        eventParams.put("adUnit", this.adUnit);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.addMediationTag(eventParams);

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachLoadFailParams(adsAnalytics);
        });

        AdDebugUtils.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                maxError.getWaterfall(),
                maxError.getRequestLatencyMillis(),
                eventParams);

        AdDebugUtils.printErrorWaterfall(maxError);

        Logger.instance.writeLog("interstitialFast failed to load %s ", eventParams);

        this.isStartLoading = false;

        resetAdUnitToDefault();

        if (isFirstLoad) {
            isFirstLoad = false;
            FirstLoadReporter.report(FirstLoadEvent.LOAD_INTERSTITIAL, "0");
        }

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_failed", eventParams, EventPriority.DEFAULT.getValue());
        }

        resetState();

        NullSafe.ifNotNull(readyCallback, (NullSafeConsumer<Function0<Unit>>) Function0::invoke);
    }

    /**
     * Clears the load and show flags and stops the protection timer. While active, it blocks loads
     * for nextDelay ms; the runnable only clears the gate, so the next loadInterstitial call makes
     * the actual request.
     */
    protected final void resetState() {
        isLoaded = false;
        isStartLoading = false;
        setShowing(false);
        setRealImpressionReceived(false);
        this.stateTracker.onLoadFailed(AdType.INTERSTITIAL);
        this.timer.stopProtectionTimer("interstitial");

        if (this.isActive) {
            isRetryPending = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                }
            }, this.loadTimeout.nextDelay());
        } else if (featureToggles.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            markInactive();
            reportStartReason(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            Logger.instance.writeLog("InterstitialFast, error to invoke feature isNeedCheckConnection: %s", ConnectionUtils.isConnected());
        }
    }

    /*
     * MaxAdDisplayListener
     * */
    @Override
    public final void onAdDisplayFailed(MaxAd ad, @NonNull MaxError maxError) {
        // Delegates to notifyDisplayFailed with the failing ad's fields.
        notifyDisplayFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), maxError);
    }

    /*
     * MaxAdViewAdListener
     * */
    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    /*
     * MaxAdRevenueListener
     * */
    @Override
    public final void onAdRevenuePaid(MaxAd maxAd) {
        // The revenue tracker receives the listener current at callback time.
        revenueTracker.onAdEvent(maxAd, listener, AdType.INTERSTITIAL);
        Logger.instance.writeLog("interstitialFast onAdRevenuePaid, revenue: %s, %s ", maxAd.getRevenue(), maxAd.toString());
    }

    /*
     * MaxAdReviewListener
     * */
    @Override
    public void onCreativeIdGenerated(@NonNull final String creativeId, @NonNull final MaxAd ad) {
        // Stored until the next startLoad clears it; onAdHidden sends it.
        this.generatedCreativeId = creativeId;
        Logger.instance.writeLog("interstitialFast. Creative id generated");
    }

    final long getLastEventTime() {
        return lastEventTime;
    }

    boolean isClosed() {
        return this.isClosed;
    }

    /**
     * Ready means loaded by this class or ready in the SDK, and not marked broken. For example,
     * isLoaded true with the broken flag set yields false.
     */
    final boolean isAdReady() {
        return (isLoaded || (interstitialAd != null && interstitialAd.isReady())) && !isQueueRewardStatesBroken;
    }

    /**
     * Reflects isShowing, which only setShowing and the protection callback change.
     */
    final boolean isShowCalled() {
        return isShowing;
    }

    /**
     * Builds the show event from the info cached by the last load, clears isLoaded, stops expiry
     * and calls showAd. It does not check isAdReady itself, so callers should.
     */
    final void showInterstitial() {
        final String revenueValue = FAdsUtils.sendImpressionData(this.listener, revenue, adUnit, networkName);

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.instance.map(networkName));
        eventParams.put("adUnit", adUnit);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        FAdsUtils.putIfNotEmpty(eventParams, "revenue", revenueValue);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdNetworkParams.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        addFloorFrom(eventParams);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        NullSafe.ifNotNull(getAnalytics(), (AdEventParamsHook adsAnalytics) -> {
            attachImpressionParams(adsAnalytics);
        });

        FAdsUtils.addMediationTag(eventParams);

        Logger.instance.writeLog("interstitialFast show called %s ", eventParams);
        notifyExpirationEvent("the display of the ad was invoked");
        // Hands the show-time revenue string to the show tracker.
        showTracker.onRevenue(revenueValue);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_show", eventParams, EventPriority.IMPORTANT.getValue());
            // The listener learns that fullscreen started before showAd is called.
            this.listener.FAdsStartedFullscreen();
        }
        isLoaded = false;

        NullSafe.ifNotNull(interstitialAd, MaxInterstitialAd::showAd);
    }
}
