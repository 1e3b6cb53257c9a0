/*
 * Drives one MAX interstitial ad unit through a repeating load, show and reload cycle, and reports
 * each step as an analytics event through the FAdsApplovinMaxListener. The constructor builds the
 * MaxInterstitialAd, registers this object for its load, display, revenue, review and request
 * callbacks, and calls startLoad at once. startLoad checks connectivity, isEnabled and the
 * in-flight flags, applies pending params or a pending segmentation ad unit, and then loadInternal
 * issues the request. The SDK callbacks overwrite the shared ad metadata fields and the reused
 * eventParams map, and the failure and hide callbacks post the next startLoad on a main-thread
 * Handler. setActive(false), which destroyAd also calls, stops startLoad from reaching a new
 * request.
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

import kotlin.Unit;

import analytics.FAdsEventTracker;
import analytics.FAdsImmediateEvents;
import analytics.FAdsImpressionTracker;
import analytics.FAdsNetworkFlags;
import analytics.FAdsNetworkFlagsEncoder;
import analytics.FAdsShowHandler;
import expiration.FAdsDefaultExpirationManager;
import expiration.FAdsExpirationManager;
import features.FAdsFeature;
import features.FAdsFeatureFlags;
import impression.FAdsImpressionListener;
import logging.FAdsLogger;
import network.FAdsNetworkNames;
import segmentation.FAdsFloorProvider;
import segmentation.FAdsLoadStateTracker;

/**
 * Implementing all four MAX listener interfaces lets one instance receive every callback of the ad
 * it owns. Each callback overwrites the shared metadata fields, so adUnitId, networkName and the
 * creative ids reflect the latest callback rather than one fixed ad.
 */
class InterstitialExtraController implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    private final FAdsImpressionListener fullscreenListener;
    private final FAdsFeatureFlags featureFlags;
    /**
     * Created lazily by getExtraWaterfall, and only while the manual-expiration flag is on.
     * Reading this field directly skips that flag check.
     */
    private FAdsExpirationManager extraWaterfall;

    private Activity activity;

    /**
     * Holds SystemClock.elapsedRealtime milliseconds, set both when the ad is displayed and when
     * it is hidden. It stays 0 until the first display.
     */
    private long lastImpressionTime;

    /**
     * Gates startLoad. Its starting value comes from the foreground state, setActive changes it,
     * and disableActive clears it when the connection check fails.
     */
    private boolean isEnabled;
    private boolean isLoaded;
    /**
     * Set before the asynchronous extra-parameter step, so a second startLoad returns early while
     * the first is still pending. Every early return in loadInternal must clear it, or no later
     * load could start.
     */
    private boolean isLoadInProgress;
    /**
     * True while a delayed startLoad is posted on the handler. It blocks direct startLoad calls
     * until that posted task runs and clears it.
     */
    private boolean isRetryScheduled;

    @Nullable
    private FAdsEventSender eventSender = null;

    /**
     * A single map shared by every event builder. Each builder clears it and refills it, so it
     * only ever holds the keys of the last event built.
     */
    final private HashMap<String, String> eventParams = new HashMap<>();

    /**
     * Set by setParamsUpdated. It is applied at the next startLoad, and only when its
     * interstitial-extra ad unit is non-empty.
     */
    @Nullable private FAdsParams pendingParams = null;
    /**
     * Stays true until the first load result, success or failure. It selects "coldstart" or
     * "hotstart" for skipped events and makes the startup load outcome report only once.
     */
    private boolean isColdStart = true;
    @Nullable private String placement = null;
    @Nullable private String tag = null;
    private boolean isShowCalled = false;
    /**
     * True from onAdDisplayed until onAdHidden or the protection timeout. Together with isHidden
     * it decides isRealImpressionReceived.
     */
    private boolean isImpressionPending = false;
    private boolean isHidden = true;
    /**
     * While true, isLoaded returns false even when the SDK ad is ready. Display failure, manual
     * expiry, showWithPlacement and the protection timeout set it, and loadInternal clears it
     * after issuing a request.
     */
    private boolean isQueueRewardStatesBroken = false;
    @Nullable private String creativeId = "";
    private double revenue = 0;
    @Nullable private String adUnitId = "";
    /**
     * Target ad unit chosen by floor segmentation or by the no-fill reset. switchToPendingAdUnit
     * swaps it in at the next startLoad and then clears it.
     */
    @Nullable private String pendingAdUnitId = null;
    @Nullable private String networkName = "";
    @Nullable private String adFormat = "";
    @Nullable private String revenuePrecision = "";
    @Nullable private String dspId = "";
    @Nullable private String waterfallName = "";
    @Nullable private String networkPlacement = "";
    @Nullable private String dspName = "";
    @Nullable private String adReviewCreativeId = "";
    /**
     * Set by onCreativeIdGenerated and emptied at each loadInternal. It is reported as
     * creative_id_ext only in the close event.
     */
    @Nullable private String creativeIdGenerated = "";
    private @Nullable
    String waterfallTestName = "";

    private FAdsApplovinMaxListener listener;

    @Nullable
    private MaxInterstitialAd interstitialAd;

    private FAdsParams adParams;

    private final FAdsProtectionTimer protectionTimer;
    private final FAdsImpressionTracker impressionTracker;

    private final FAdsRevenueTracker revenueTracker;

    /**
     * Built with a 15000 ms base and the configured interstitial times. Its getDelay spaces the
     * retries after a failed load, and onAdLoaded resets it.
     */
    private FAdsRetryDelay requestTimer;
    /**
     * Bound to the main looper, so the delayed retries and setActive's delayed start run on the
     * main thread.
     */
    private final Handler handler;
    private final FAdsLoadStateTracker stateManager;
    private final FAdsFloorProvider floorProvider;
    private FAdsEventTracker eventLogger;
    private FAdsNetworkFlagsEncoder biddingEncoder;
    private FAdsShowHandler showHandler;

    InterstitialExtraController(@NonNull Activity activity,
                                @NonNull FAdsParams adParams,
                                FAdsApplovinMaxListener listener,
                                FAdsImpressionListener fullscreenListener,
                                FAdsRevenueTracker revenueTracker,
                                FAdsImpressionTracker impressionTracker,
                                FAdsFeatureFlags featureFlags,
                                FAdsLoadStateTracker stateManager,
                                FAdsFloorProvider floorProvider,
                                FAdsEventTracker eventLogger,
                                FAdsNetworkFlagsEncoder biddingEncoder,
                                FAdsShowHandler showHandler) {

        // adUnitId must be assigned before the next line, because the MaxInterstitialAd is created
        // for that unit id.
        InterstitialExtraController.this.adUnitId = adParams.getAdUnitInterstitialExtra();
        interstitialAd = new MaxInterstitialAd(InterstitialExtraController.this.adUnitId, activity);
        this.protectionTimer = new FAdsProtectionTimer(activity);
        this.adParams = adParams;
        this.revenueTracker = revenueTracker;
        this.impressionTracker = impressionTracker;
        this.stateManager = stateManager;
        this.floorProvider = floorProvider;
        this.eventLogger = eventLogger;
        this.biddingEncoder = biddingEncoder;
        this.showHandler = showHandler;

        // 15 * 1000 gives a 15000 ms base. applyPendingParams rebuilds this timer with the same
        // base and the new params' times.
        this.requestTimer = new FAdsRetryDelay(15 * 1000, adParams.getInterstitialTimes());
        this.activity = activity;

        this.listener = listener;
        this.fullscreenListener = fullscreenListener;
        this.featureFlags = featureFlags;
        this.handler = new Handler(Looper.getMainLooper());
        // This must be set before startLoad at the end of the constructor. If the app is in the
        // background, startLoad returns early and no request is made until setActive(true).
        this.isEnabled = ForegroundState.isAppInForeground();

        // Listeners are registered before the first load, so onAdLoaded and onAdLoadFailed for
        // that request reach this controller.
        setAdListeners(interstitialAd);
        startLoad(null);
    }

    /**
     * Returns "" when the waterfall or its name is null. putIfNotEmpty then leaves the "waterfall"
     * key out of the event.
     */
    private String getWaterfallName(@NonNull MaxAd ad) {
        if (ad.getWaterfall() != null && ad.getWaterfall().getName() != null) {
            return ad.getWaterfall().getName();
        }
        return "";
    }

    /**
     * Same fallback as the MaxAd overload, used by onAdLoadFailed.
     */
    private String getWaterfallName(@NonNull MaxError error) {
        if (error.getWaterfall() != null && error.getWaterfall().getName() != null) {
            return error.getWaterfall().getName();
        }
        return "";
    }

    /**
     * Does nothing unless segmentation by ad unit is enabled and a pending unit differs from the
     * current one. The event is built before the swap, so "adUnit" holds the old unit and
     * "adUnit_target" the new one. Both floors are looked up under the INTERSTITIAL type. Example:
     * current A, pending B gives adUnit=A, adUnit_target=B, floor_from=floor(A),
     * floor_from_target=floor(B).
     */
    private void switchToPendingAdUnit() {
        if (!isSegmentationByAdUnitEnabled()) {
            return;
        }

        if (pendingAdUnitId == null || pendingAdUnitId.equals(adUnitId)) {
            return;
        }

        // Both floors are read before adUnitId is overwritten below. If the reads moved after the
        // assignment, both would use the new unit.
        String oldFloor = String.valueOf(floorProvider.getFloor(adUnitId, FAdsAdType.INTERSTITIAL));
        String newFloor = String.valueOf(floorProvider.getFloor(pendingAdUnitId, FAdsAdType.INTERSTITIAL));

        eventParams.clear();
        FAdsEventUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "adUnit_target", pendingAdUnitId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "floor_from", oldFloor);
        FAdsEventUtils.putIfNotEmpty(eventParams, "floor_from_target", newFloor);
        FAdsEventUtils.appendCommonParams(eventParams);

        adUnitId = pendingAdUnitId;
        pendingAdUnitId = null;
        // A new MaxInterstitialAd is needed because each instance is created for one unit id.
        // recreateAd also destroys the old instance.
        recreateAd(adUnitId);

        FAdsApplovinMaxListener listener = InterstitialExtraController.this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_adunit_changed", eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }

        FAdsLogger.INSTANCE.writeLog("[Segmentation WF by adUnit] loading with new adunit [interstitialExtra]");
    }

    /**
     * Registers this controller for the load and display, revenue, ad review and request-started
     * callbacks of the given ad. It runs again for each recreated instance.
     */
    private void setAdListeners(MaxInterstitialAd interstitialAd) {
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
        interstitialAd.setAdReviewListener(this);
        interstitialAd.setRequestListener(this);
    }

    private void sendEventParams(FAdsEventSender eventSender) {
        eventSender.send(eventParams);
    }

    /**
     * The first value passed to addNetworkAdUnit is the adUnitId argument when it is non-empty,
     * else networkName, else "". Example: adUnitId null and networkName "X" gives "X". Error code
     * and message become "" when error is null. The end-of-fullscreen notice is only sent when a
     * listener is set.
     */
    private void sendFailToShow(@Nullable final String adUnitId, @Nullable MaxError error) {
        final String network = TextUtils.isEmpty(adUnitId) ?
                TextUtils.isEmpty(networkName) ? ""
                        : networkName : adUnitId;

        HashMap<String, String> networParams = FAdsNetworkParams.INSTANCE.addNetworkAdUnit(network, creativeId, adReviewCreativeId,
                error != null ? String.valueOf(error.getCode()) : "",
                error != null ? FAdsEventUtils.sanitize(error.getMessage()) : ""
        );

        FAdsEventUtils.appendCommonParams(networParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_failtoshow", networParams, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEndedFullscreen();
        }
    }

    /**
     * The "placement" key carries the coldstart or hotstart status passed in, not the show
     * placement field.
     */
    private void sendSkippedEvent(String waterfallStartStatus, FAdsApplovinMaxListener listener) {
        HashMap<String, String> skippedParams = new HashMap<>();
        skippedParams.put("connection", FAdsConnection.getConnectionType(activity, false));
        skippedParams.put("placement", waterfallStartStatus);
        skippedParams.put("event", "interstitialExtraSkipped");
        FAdsEventUtils.appendCommonParams(skippedParams);
        listener.FAdsEvent("ad_sdk_data", skippedParams, FAdsEventPriority.DEFAULT.getValue());
    }

    /**
     * A local extra parameter is set only when extraKey is non-null. loadAd is called in every
     * case.
     */
    private static void loadAdWithExtra(String extraKey, Object extraValue, MaxInterstitialAd interstitialAd) {
        if (extraKey != null) {
            interstitialAd.setLocalExtraParameter(extraKey, extraValue);
        }
        interstitialAd.loadAd();
    }

    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces adParams and adUnitId, rebuilds the retry delay with the new times and recreates
     * the ad for the new unit. It runs before switchToPendingAdUnit, so a differing pending
     * segmentation unit still takes effect afterwards. When the pending params have an empty unit,
     * they stay pending.
     */
    private void applyPendingParams() {
        if (InterstitialExtraController.this.pendingParams != null && !TextUtils.isEmpty(InterstitialExtraController.this.pendingParams.getAdUnitInterstitialExtra())) {
            InterstitialExtraController.this.adParams = InterstitialExtraController.this.pendingParams;
            InterstitialExtraController.this.adUnitId = InterstitialExtraController.this.adParams.getAdUnitInterstitialExtra();
            InterstitialExtraController.this.pendingParams = null;
            InterstitialExtraController.this.requestTimer = new FAdsRetryDelay(15 * 1000, InterstitialExtraController.this.adParams.getInterstitialTimes());
            recreateAd(adUnitId);
            FAdsLogger.INSTANCE.writeLog("interstitialExtra updated fAdsParams ok: %s ", InterstitialExtraController.this.adParams);
            FAdsLogger.INSTANCE.writeLog("interstitialExtra a new adUnitInterstitial: %s ", InterstitialExtraController.this.adParams.getAdUnitInterstitialExtra());
        }

    }

    /**
     * The error, connection and mediation keys are added only when error is non-null. The creative
     * ids are added only when non-empty. "network" is put after the common params.
     */
    private void sendFailToPlay(@Nullable MaxError error) {
        eventParams.clear();
        if (error != null) {
            eventParams.put("connection", FAdsConnection.getConnectionType(activity, false));
            eventParams.put("error", FAdsEventUtils.sanitize(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", FAdsEventUtils.sanitize(error.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }

        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);

        FAdsEventUtils.appendCommonParams(eventParams);
        eventParams.put("network", FAdsNetworkNames.INSTANCE.normalize(this.networkName));
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_failtoplay", eventParams, FAdsEventPriority.DEFAULT.getValue());
        }
    }

    /**
     * Acts only while the manual-expiration flag is on, because getExtraWaterfall returns null
     * otherwise.
     */
    private void notifyExtraParams(FAdsParams fadsParams) {
        if (getExtraWaterfall() != null) {
            getExtraWaterfall().stop(fadsParams.getRewardedTimes());
        }
    }

    /**
     * Starts the expiration manager with the raw and normalized network name and onManualExpired
     * as its callback. onAdLoaded calls it after a successful load.
     */
    private void requestExtraWaterfall(@Nullable String waterfallStartStatus) {
        if (getExtraWaterfall() != null) {
            getExtraWaterfall().start(waterfallStartStatus, FAdsNetworkNames.INSTANCE.normalize(waterfallStartStatus), this::onManualExpired);
        }
    }

    /**
     * Only writes diagnostics. It is used when setActive does not start a load.
     */
    private void logActiveState(boolean active) {
        FAdsLogger.INSTANCE.writeLog("interstitialExtra setActive Error active: %s ", active);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra setActive Error isInterstitialStartLoad: %s ", this.isLoadInProgress);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra postDelayed setActive Error: ");

        FAdsLogger.INSTANCE.writeLog("interstitialExtra postDelayed setActive isLoad(): %s ", this.isLoaded());

        FAdsLogger.INSTANCE.writeLog("interstitialExtra postDelayed setActive isQueueRewardStatesBroken: %s ", this.isQueueRewardStatesBroken);

        FAdsLogger.INSTANCE.writeLog("interstitialExtra postDelayed setActive isShowCalled(): %s ", this.isShowCalled());
    }

    /**
     * Stops the expiration manager with a reason text. It is called when a new request is made and
     * when a show is invoked.
     */
    private void notifyExtraRequest(String waterfallStartStatus) {
        if (getExtraWaterfall() != null) {
            getExtraWaterfall().stop(waterfallStartStatus);
        }
    }

    /**
     * The non-short-circuit & on two booleans gives the same result as &&. It is true only after
     * onAdDisplayed and before onAdHidden or the protection timeout.
     */
    private boolean isRealImpressionReceived() {
        return !isHidden & isImpressionPending;
    }

    private void resetCreativeIdGenerated() {
        this.creativeIdGenerated = "";
    }

    private void setImpressionPending(boolean impressionPending) {
        isImpressionPending = impressionPending;
    }

    /**
     * Destroys and drops the current ad, and builds a new one only when an activity is still held.
     * After destroyAd, activity is null, so the field stays null and loadInternal's null check
     * skips loadAd.
     */
    private void recreateAd(String unitId) {
        if (this.interstitialAd != null) this.interstitialAd.destroy();
        this.interstitialAd = null;
        if (this.activity != null) {
            this.interstitialAd = new MaxInterstitialAd(unitId, this.activity);
            setAdListeners(this.interstitialAd);
        }
    }

    private void setQueueRewardStatesBroken(boolean queueRewardStatesBroken) {
        isQueueRewardStatesBroken = queueRewardStatesBroken;
    }

    private void disableActive() {
        isEnabled = false;
    }

    private void dispatchSkippedEvent(@NonNull final String waterfallStartStatus) {
        FAdsNullSafe.ifNotNull(listener, listener -> {
            sendSkippedEvent(waterfallStartStatus, listener);
        });
    }

    private void sendRequestStartedEvent(String adUnitId) {
        HashMap<String, String> networkEvent = new HashMap<>();
        networkEvent.put("event", "max_request_started");
        networkEvent.put("adUnit", adUnitId);
        FAdsEventUtils.appendCommonParams(networkEvent);

        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", networkEvent, FAdsEventPriority.DEFAULT.getValue());
        }
    }

    /**
     * Creates the manager when the flag is on and none exists. It drops the manager when the flag
     * is off, so switching the flag off and on again gives a new manager.
     */
    @Nullable
    private FAdsExpirationManager getExtraWaterfall() {
        if (this.featureFlags.isEnabled(FAdsFeature.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA)) {
            if (this.extraWaterfall == null) {
                this.extraWaterfall = new FAdsDefaultExpirationManager(adParams.getRewardedTimes(), activity, FAdsAdType.INTERSTITIAL_EXTRA);
            }
        } else {
            this.extraWaterfall = null;
        }
        return this.extraWaterfall;
    }

    /**
     * Compares the current unit with the configured default unit. It returns false when adUnitId
     * is null.
     */
    private boolean isAdUnitChanged() {
        return this.adUnitId != null && !this.adUnitId.equals(adParams.getAdUnitInterstitialExtra());
    }

    private boolean isSegmentationByAdUnitEnabled() {
        return featureFlags.isEnabled(FAdsFeature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Returns Unit because it is passed as a Kotlin function to the expiration manager. It
     * restores the default unit and recreates the ad. Marking the states broken makes isLoaded
     * false, so the old ad is not reported ready. It then requests with type "manualExpired".
     * startLoad still returns early if a load or retry is pending.
     */
    private Unit onManualExpired() {
        if (featureFlags.isEnabled(FAdsFeature.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA)) {
            adUnitId = adParams.getAdUnitInterstitialExtra();
            recreateAd(adUnitId);
            setQueueRewardStatesBroken(true);
            setShowCalled(false);
            startLoad("manualExpired");
        }
        return Unit.INSTANCE;
    }

    // region - handle no fill
    private void resetAdUnitOnNoFill() {
        // Called on load failure. When a segmentation unit is in use, it queues the default unit,
        // which switchToPendingAdUnit applies at the next startLoad.
        if (!isSegmentationByAdUnitEnabled()) {
            return;
        }

        if (isAdUnitChanged()) {
            FAdsLogger.INSTANCE.writeLog(
                    "[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitialExtra]"
            );
            pendingAdUnitId = adParams.getAdUnitInterstitialExtra();
        }
    }
    // endregion

    // region - handle floor
    protected void updateAdUnitByFloor(double price) {
        if (!isSegmentationByAdUnitEnabled()) {
            return;
        }

        // Maps the loaded ad's revenue to an ad unit. If the result equals the current unit, any
        // earlier pending unit is left as it was. The result must be non-null for the equals call.
        String adUnitIdByFloor = floorProvider.getAdUnitByFloor(price, FAdsAdType.INTERSTITIAL);

        if (adUnitIdByFloor.equals(adUnitId)) {
            return;
        }

        pendingAdUnitId = adUnitIdByFloor;
    }

    protected void addFloorFrom(HashMap<String, String> eventData) {
        if (!isSegmentationByAdUnitEnabled()) {
            return;
        }
        // Adds the current unit's INTERSTITIAL floor as "floor_from". It adds nothing when
        // segmentation by ad unit is off.
        FAdsEventUtils.putIfNotEmpty(eventData,"floor_from", String.valueOf(floorProvider.getFloor(adUnitId, FAdsAdType.INTERSTITIAL)));
    }
    // endregion

    final void setParamsUpdated(@NonNull FAdsParams fAdsParams) {
        // The new params are only stored here. They take effect when the next startLoad reaches
        // applyPendingParams.
        this.pendingParams = fAdsParams;
        notifyExtraParams(fAdsParams);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra setFadsParamsUpdated ok %s ", fAdsParams);
    }

    /**
     * Checks run in a fixed order: connectivity when the flag is on, then isEnabled, then the
     * in-flight guards. After that it marks the load in progress, applies pending params and unit,
     * and reaches loadInternal directly or through the extra-parameter loader. `reason` becomes
     * the event's "type" key.
     */
    void startLoad(@Nullable String reason) {
        // When offline with the check enabled, isEnabled is cleared and a skipped event is sent.
        // No load happens until setActive(true) enables it again.
        if (featureFlags.isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnection.isConnected()) {
            disableActive();
            dispatchSkippedEvent(isColdStart ? "coldstart" : "hotstart");
            return;
        }

        if (!isEnabled) {
            return;
        }

        if (isLoadInProgress || isRetryScheduled) {
            FAdsLogger.INSTANCE.writeLog("interstitialExtra loading in process %s ", eventParams);
            FAdsLogger.INSTANCE.writeLog("interstitialExtra state, isInterstitialStartLoad: %s %s %s ", isLoadInProgress, ", isShowCalled: ", isShowCalled);
            return;
        }
        isLoadInProgress = true;

        applyPendingParams();
        switchToPendingAdUnit();

        if (ExtraParametersLoader.isEnabled(adParams.getExtraParametersConfig())) {
            // The callback passes the resolved key and value on to loadInternal. Because
            // isLoadInProgress is already set, other startLoad calls return early until
            // loadInternal or a callback clears it.
            ExtraParametersLoader.load(activity, adParams, new ExtraParameterCallback() {
                @Override
                public void onResult(@Nullable String key, Object value) {
                    loadInternal(key, value, reason);
                }
            });
        } else {
            loadInternal(null, null, reason);
        }
    }

    /**
     * Connectivity is checked again because the extra-parameter step can delay this call. Each
     * early return clears isLoadInProgress. When isLoaded reports an ad, no request is made.
     */
    void loadInternal(@Nullable String extraKey, @Nullable Object extraValue, @Nullable String reason) {
        if (featureFlags.isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnection.isConnected()) {
            isLoadInProgress = false;
            disableActive();
            dispatchSkippedEvent(isColdStart ? "coldstart" : "hotstart");
            return;
        }

        if (isLoaded()) {
            isLoadInProgress = false;
            return;
        }

        // Stops any running protection timer before a new request, so its reset cannot restart a
        // load mid-request.
        protectionTimer.stopProtectionTimer("interstitial");
        stateManager.onStart();
        FAdsWaterfallLogger.startInterstitialTimer();

        resetCreativeIdGenerated();
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(activity, false));
        eventParams.put("adUnit", InterstitialExtraController.this.adUnitId);
        // "type" is added only for a non-empty reason. For example, onManualExpired gives
        // type=manualExpired, while the retry paths pass null and send no type.
        FAdsEventUtils.putIfNotEmpty(eventParams, "type", reason);
        addFloorFrom(eventParams);
        FAdsEventUtils.appendCommonParams(eventParams);

        FAdsLogger.INSTANCE.writeLog("interstitialExtra load called %s ", eventParams);
        notifyExtraRequest("request for ads");

        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_request", eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }

        // interstitialAd is null after destroyAd or a failed recreateAd, and then no SDK request
        // is made.
        FAdsNullSafe.ifNotNull(interstitialAd, interstitialAd -> {
            loadAdWithExtra(extraKey, extraValue, interstitialAd);
        });
        // Cleared only after the request is issued, so isLoaded can report true again once the new
        // ad is ready.
        setQueueRewardStatesBroken(false);

    }

    /**
     * Records the failing ad's details, with null creative ids stored as "", and marks the states
     * broken. It then clears the show flag and sends the fail-to-play event, plus the eventSender
     * payload when one is set. The final startLoad proceeds because isLoaded now returns false
     * while the states are marked broken.
     */
    public final void handleDisplayFailed(
            @NonNull String mediatedAdUnit,
            @NonNull String mediatedNetworkName,
            @Nullable String mediatedCreativeId,
            @Nullable String mediatedAdReviewCreativeId,
            @NonNull MaxError error) {
        FAdsLogger.INSTANCE.writeLog("interstitialExtra onAdDisplayFailed: %s ", error);

        this.adUnitId = mediatedAdUnit;
        this.networkName = mediatedNetworkName;
        this.creativeId = mediatedCreativeId == null ? "" : mediatedCreativeId;
        this.adReviewCreativeId = mediatedAdReviewCreativeId == null ? "" : mediatedAdReviewCreativeId;

        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        sendFailToPlay(error);
        FAdsNullSafe.ifNotNull(getEventSender(), this::sendEventParams);

        startLoad(null);
    }

    final void setShowCalled(boolean isShowCalled) {
        this.isShowCalled = isShowCalled;
    }

    /**
     * A delayed start is scheduled only on a false-to-true change while no load is running.
     * Example: isEnabled false, queueActive true and not loading sets isEnabled true and posts a
     * check after 1000 ms. If setActive(false) comes before the check runs, isEnabled is false
     * again and the check's startLoad returns early.
     */
    final void setActive(boolean queueActive) {
        if (isEnabled != queueActive && queueActive && !this.isLoadInProgress) {
            isEnabled = true;
            FAdsLogger.INSTANCE.writeLog("interstitialExtra setActive: %s ", true);
            handler.postDelayed(() -> {
                if (featureFlags.isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnection.isConnected()) {
                    disableActive();
                    return;
                }

                // A load starts only when nothing is loaded and no show is in flight. Otherwise
                // the current state is just logged.
                if (!isLoaded() && !isShowCalled()) {
                    startLoad(null);
                } else {
                    logActiveState(queueActive);
                }
            }, 1000);
        } else {
            logActiveState(queueActive);
        }
        // Applied in every case, so setActive(false) turns off further loads even when the first
        // branch was skipped.
        isEnabled = queueActive;

    }

    /**
     * Marks the states broken and clears the show flag, then reports a fail-to-show with an
     * FAdsMaxError. The placement argument is passed as sendFailToShow's adUnitId, so a non-empty
     * placement becomes the network value in that event.
     */
    public final void showWithPlacement(@Nullable String placement) {
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        sendFailToShow(placement, new FAdsMaxError("interstitial"));
    }

    /**
     * setActive(false) runs first, so any posted retry or delayed start returns early in
     * startLoad. The timer is stopped before the ad and activity references are dropped.
     */
    final void destroyAd() {
        setActive(false);

        protectionTimer.stopProtectionTimer("interstitial");
        FAdsNullSafe.ifNotNull(interstitialAd, com.applovin.mediation.ads.MaxInterstitialAd::destroy);
        interstitialAd = null;
        activity = null;
    }

    /**
     * The condition groups as (no real impression && show not called) || hidden, and in that case
     * only logs. Otherwise it arms the protection timer. Example: isHidden false with a show
     * called arms the timer. If the timer fires before it is stopped, the state is reset and a
     * reload begins.
     */
    protected void enableProtectionIfNotReceived() {
        if (!isRealImpressionReceived() && !isShowCalled() || isHidden()) {
            FAdsLogger.INSTANCE.writeLog("interExtra enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isRealImpressionReceived());
            FAdsLogger.INSTANCE.writeLog("interExtra enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        } else {
            protectionTimer.startProtectionTimer("interstitial", new Action() {
                @Override
                public void invoke() {
        /*
          Important: Received impression but got something wrong with state save
        */
                    FAdsLogger.INSTANCE.writeLog("interstitialExtra stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    isLoadInProgress = false;
                    isHidden = true;
                    isShowCalled = false;
                    isRetryScheduled = false;
                    setImpressionPending(false);
                    setQueueRewardStatesBroken(true);
                    // All in-flight and show flags are cleared first, so the guards in startLoad
                    // and the isLoaded check do not block this reload.
                    startLoad(null);
                }
            });
        }
    }

    //<---------------------------------    Getters    --------------------------------->

    @Nullable
    String getTag() {
        return tag;
    }

    final void setTag(@Nullable String tag) {
        this.tag = tag;
    }


    @Nullable
    FAdsEventSender getEventSender() {
        return eventSender;
    }

    final void setPlacement(@Nullable String placement) {
        // Placement and tag are written into show, display and click events, with null sent as an
        // empty string.
        this.placement = placement;
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    /**
     * Returns -1 when the network name equals APPLOVIN_DIRECTSOLD, ignoring case. Otherwise it
     * returns the revenue stored at the last load or display.
     */
    final double getRevenue() {
        double localRevenue = this.revenue;

        if (this.networkName != null && this.networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
            localRevenue = -1;
        }

        return localRevenue;
    }

    final long getLastImpressionTime() {
        return lastImpressionTime;
    }

    /**
     * Clears load and show state, reports the failure to the state manager and stops the
     * protection timer. When enabled, it posts startLoad after requestTimer.getDelay(), and
     * isRetryScheduled blocks other startLoad calls until then. When disabled and offline with the
     * check on, it only reports a skip.
     */
    protected final void resetAndReload() {
        isLoaded = false;
        isLoadInProgress = false;
        setShowCalled(false);
        setImpressionPending(false);
        this.stateManager.onLoadFailed(FAdsAdType.INTERSTITIAL);

        protectionTimer.stopProtectionTimer("interstitial");
        if (isEnabled) {
            isRetryScheduled = true;
            handler.postDelayed(() -> {
                isRetryScheduled = false;
                startLoad(null);
            }, requestTimer.getDelay());
        } else if (featureFlags.isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnection.isConnected()) {
            disableActive();
            dispatchSkippedEvent(isColdStart ? "coldstart" : "hotstart");
        } else {
            FAdsLogger.INSTANCE.writeLog("InterstitialExtra, error to invoke feature isNeedCheckConnection: %s", FAdsConnection.isConnected());
        }
    }


    //<---------------------------------     Ad listeners    --------------------------------->

    //<-------------- Ad Load Callbacks -------------->

    @Override
    public final void onAdLoaded(@NonNull MaxAd ad) {
        // Null creative, ad-review, DSP id and DSP name values are stored as "", so putIfNotEmpty
        // drops them from events.
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.adFormat = ad.getFormat().getLabel();
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        // sendImpressionData turns the raw revenue into the string stored under "revenue" when it
        // is non-empty.
        final String preRevenue = FAdsEventUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(InterstitialExtraController.this.activity, false));
        eventParams.put("network", FAdsNetworkNames.INSTANCE.normalize(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsNetworkParams.INSTANCE.addNetworkAdUnit(eventParams, this.networkName, this.networkPlacement);
        FAdsEventUtils.putIfNotEmpty(eventParams, "revenue", preRevenue);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfall", this.waterfallName);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id", this.creativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfallTestName", this.waterfallTestName);

        // The "flags" key, which encodes whether the loaded network response was a bid, is added
        // only when a matching response is found.
        MaxNetworkResponseInfo networkResponse = biddingEncoder.findLoadedNetworkResponse(ad);
        if (networkResponse != null) {
            FAdsNetworkFlags flags = new FAdsNetworkFlags.Builder().setBidding(networkResponse.isBidding()).build();

            eventParams.put("flags", biddingEncoder.encodeBidding(flags));
        }

        FAdsEventUtils.appendCommonParams(eventParams);

        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), eventParams);
        // floor_from is added after the common params and the latency report, just before the
        // cached event is sent.
        this.addFloorFrom(eventParams);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra loaded %s  ", eventParams);

        FAdsWaterfallLogger.printAdWaterfall(ad);
        FAdsWaterfallLogger.logInterstitialLongWaterfall(InterstitialExtraController.this.activity, true, null);

        // The loaded flag is set after the event is built. Clearing isLoadInProgress here lets the
        // next startLoad run after this ad is shown or expires.
        isLoaded = true;
        isLoadInProgress = false;

        if (isColdStart) {
            isColdStart = false;
            // Reports the startup load outcome once, with "1" for success. The failure path
            // reports "0".
            FAdsStartupTracker.track(FAdsStartupEvent.LOAD_INTERSTITIAL, "1");
        }

        // Resets the retry delay after success, starts the expiration manager for this network,
        // and queues a floor-based unit for the next load.
        requestTimer.reset();
        requestExtraWaterfall(networkName);
        updateAdUnitByFloor(this.revenue);

        if (InterstitialExtraController.this.listener != null) {
            InterstitialExtraController.this.listener.FAdsEvent("ad_interstitialExtra_cached", eventParams, FAdsEventPriority.DEFAULT.getValue());
        }
    }


    /**
     * Stores the failing unit and waterfall, then sends the failed event. resetAdUnitOnNoFill
     * queues the default unit before resetAndReload schedules the retry, so that retry runs on the
     * default unit.
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, @NonNull MaxError error) {
        FAdsWaterfallLogger.logInterstitialLongWaterfall(activity, false, error.toString());
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(error);
        this.waterfallName = getWaterfallName(error);
        this.adUnitId = adUnitId;
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(activity, false));
        eventParams.put("error", FAdsEventUtils.sanitize(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", this.adUnitId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfall", this.waterfallName);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfallTestName", this.waterfallTestName);
        FAdsEventUtils.appendCommonParams(eventParams);

        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), eventParams);
        FAdsWaterfallLogger.printErrorWaterfall(error);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra failed to load %s ", eventParams);
        // Cleared here and again inside resetAndReload.
        this.isLoadInProgress = false;
        this.resetAdUnitOnNoFill();

        if (isColdStart) {
            isColdStart = false;
            FAdsStartupTracker.track(FAdsStartupEvent.LOAD_INTERSTITIAL, "0");
        }

        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_failed", eventParams, FAdsEventPriority.DEFAULT.getValue());
        }
        this.resetAndReload();
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        // The request-started event is sent only when its feature flag is on. adUnitId comes from
        // the SDK callback.
        if (this.featureFlags.isEnabled(FAdsFeature.IS_EVENT_REQUEST_STARTED)) {
            sendRequestStartedEvent(adUnitId);
        }
    }

    //<-------------- Ad Display Callbacks -------------->

    @Override
    public final void onAdDisplayed(@NonNull MaxAd ad) {
        // These two flags mark the ad as on screen. isRealImpressionReceived and the protection
        // timer depend on them until onAdHidden clears them.
        isHidden = false;
        setImpressionPending(true);
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        // This first call uses the raw revenue for the "revenue" key. The later call uses
        // getRevenue, which becomes -1 for direct-sold ads, to produce the value given to
        // fullscreenListener.
        final String revenue = FAdsEventUtils.sendImpressionData(listener, this.revenue, this.adUnitId, this.networkName);
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(InterstitialExtraController.this.activity, false));
        eventParams.put("network", FAdsNetworkNames.INSTANCE.normalize(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "revenue", revenue);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id", this.creativeId);
        eventParams.put("placement", (getPlacement() == null) ? "" : getPlacement());
        eventParams.put("tag", (getTag() == null) ? "" : getTag());
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsNetworkParams.INSTANCE.addNetworkAdUnit(eventParams, this.networkName, this.networkPlacement);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfall", this.waterfallName);
        this.addFloorFrom(eventParams);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfallTestName", this.waterfallTestName);

        final MaxNetworkResponseInfo networkResponse = biddingEncoder.findLoadedNetworkResponse(ad);
        if (networkResponse != null) {
            FAdsNetworkFlags flags = new FAdsNetworkFlags.Builder().setBidding(networkResponse.isBidding()).build();

            eventParams.put("flags", biddingEncoder.encodeBidding(flags));
        }

        FAdsEventUtils.appendCommonParams(eventParams);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra shown %s ", eventParams);

        final String postbackUrl = FAdsEventUtils.sendImpressionData(listener, getRevenue(), adUnitId, this.networkName);

        if (fullscreenListener != null) {
            fullscreenListener.onImpression(postbackUrl, FAdsImpressionData.INSTANCE.create(this.networkName, this.adUnitId, this.adFormat, postbackUrl, revenuePrecision));
        }

        if (listener != null) {
            // The impression event is passed to both FAdsImmediateEvents and FAdsEvent with the
            // same name and params.
            FAdsImmediateEvents.INSTANCE.sendImmediately(listener, featureFlags, "ad_interstitialExtra_impression", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEvent("ad_interstitialExtra_impression", eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }
        // The state manager is told of the impression under the INTERSTITIAL type, not
        // INTERSTITIAL_EXTRA.
        this.stateManager.onAdLoaded(FAdsAdType.INTERSTITIAL);

        this.impressionTracker.reportCustomImpression(
                this.networkName, this.adUnitId, this.adFormat, revenue, revenuePrecision, listener, featureFlags
        );
        // A displayed ad is cleared from the loaded state, so isLoaded only reports ready again
        // when the SDK ad's isReady does.
        lastImpressionTime = SystemClock.elapsedRealtime();
        isLoaded = false;
        isLoadInProgress = false;
    }


    /**
     * Takes the ad's unit, network and creative ids and hands them with the error to
     * handleDisplayFailed. `ad` must be non-null.
     */
    @Override
    public final void onAdDisplayFailed(MaxAd ad, @NonNull MaxError error) {
        handleDisplayFailed(
                ad.getAdUnitId(),
                ad.getNetworkName(),
                ad.getCreativeId(),
                ad.getAdReviewCreativeId(),
                error
        );
    }

    @Override
    public final void onAdHidden(@NonNull MaxAd ad) {
        // Clears the show and impression flags and refreshes lastImpressionTime. The close event
        // uses creativeIdGenerated, not adReviewCreativeId, as creative_id_ext.
        isShowCalled = false;
        isHidden = true;
        setImpressionPending(false);
        lastImpressionTime = SystemClock.elapsedRealtime();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(InterstitialExtraController.this.activity, false));
        eventParams.put("network", FAdsNetworkNames.INSTANCE.normalize(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id", this.creativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id_ext", this.creativeIdGenerated);
        FAdsEventUtils.appendCommonParams(eventParams);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra closed %s ", eventParams);

        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_close", eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }

        isLoaded = false;
        isLoadInProgress = false;
        protectionTimer.stopProtectionTimer("interstitial");
        // After a close, the next load is posted with a fixed 1000 ms delay, not the retry delay
        // used after failures.
        if (isEnabled) {
            isRetryScheduled = true;
            handler.postDelayed(() -> {
                isRetryScheduled = false;
                startLoad(null);
            }, 1000);
        } else if (featureFlags.isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnection.isConnected()) {
            disableActive();
            dispatchSkippedEvent(isColdStart ? "coldstart" : "hotstart");
        } else {
            FAdsLogger.INSTANCE.writeLog("InterstitialExtra, error to invoke feature isNeedCheckConnection: %s", FAdsConnection.isConnected());
        }
    }


    @Override
    public final void onAdClicked(@NonNull MaxAd ad) {
        // Same null-to-"" rules as onAdLoaded. eventLogger.onTrackingStart is called before the
        // listener events.
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(InterstitialExtraController.this.activity, false));
        eventParams.put("network", FAdsNetworkNames.INSTANCE.normalize(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("placement", (getPlacement() == null) ? "" : getPlacement());
        eventParams.put("tag", (getTag() == null) ? "" : getTag());
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsNetworkParams.INSTANCE.addNetworkAdUnit(eventParams, this.networkName, this.networkPlacement);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id", this.creativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfallTestName", this.waterfallTestName);

        FAdsEventUtils.appendCommonParams(eventParams);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra clicked %s ", eventParams);
        this.eventLogger.onTrackingStart("ad_interstitialExtra_click", eventParams);
        if (listener != null) {
            FAdsImmediateEvents.INSTANCE.sendImmediately(listener, featureFlags, "ad_interstitialExtra_click", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEvent("ad_interstitialExtra_click", eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }
    }

    //<---------------------------------     Ad expandable listener    --------------------------------->

    @Override
    public void onAdExpanded(@NonNull MaxAd ad) {
    }

    /**
     * The expand and collapse callbacks come with MaxAdViewAdListener and need no handling here.
     */
    @Override
    public void onAdCollapsed(@NonNull MaxAd ad) {
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, @NonNull MaxAd ad) {
        // Held until the next loadInternal empties it, and reported in the close event.
        creativeIdGenerated = creativeId;
        FAdsLogger.INSTANCE.writeLog("interstitialExtra. Creative id generated");
    }

    //<-------------- Revenue Callback -------------->

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // Passes the paid ad and listener to revenueTracker under the INTERSTITIAL type.
        revenueTracker.onAdEvent(ad, this.listener, FAdsAdType.INTERSTITIAL);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    //<---------------------------------     Ad validation methods    --------------------------------->

    boolean isHidden() {
        return this.isHidden;
    }

    /**
     * Returns false only when the loaded flag is false and the ad is absent or not ready.
     * Otherwise it returns the inverse of the broken-state flag. Example: the flag is false but
     * the SDK ad is ready, so this is true unless the states are marked broken.
     */
    final boolean isLoaded() {
        if (!this.isLoaded && (this.interstitialAd == null || !this.interstitialAd.isReady())) {
            return false;
        } else {
            return !this.isQueueRewardStatesBroken;
        }
    }

    final boolean isShowCalled() {
        return this.isShowCalled;
    }

    /**
     * Builds and sends the show event, stops the expiration manager and passes the revenue string
     * to showHandler. The listener gets the start-of-fullscreen notice before the SDK show. This
     * method does not set isShowCalled; setShowCalled does that.
     */
    final void showAd() {
        final String revenue = FAdsEventUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnection.getConnectionType(activity, false));
        eventParams.put("network", FAdsNetworkNames.INSTANCE.normalize(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("placement", (getPlacement() == null) ? "" : getPlacement());
        eventParams.put("tag", (getTag() == null) ? "" : getTag());
        FAdsEventUtils.putIfNotEmpty(eventParams, "revenue", revenue);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id", this.creativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsEventUtils.putIfNotEmpty(eventParams, "waterfallTestName", this.waterfallTestName);
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsNetworkParams.INSTANCE.addNetworkAdUnit(eventParams, this.networkName, this.networkPlacement);
        this.addFloorFrom(eventParams);

        FAdsEventUtils.appendCommonParams(eventParams);
        FAdsLogger.INSTANCE.writeLog("interstitialExtra show called %s ", eventParams);
        notifyExtraRequest("the display of the ad was invoked");

        showHandler.onRevenue(revenue);

        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_show", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsStartedFullscreen();
        }

        // Clearing the flag before showing makes isLoaded depend only on the SDK ad's isReady. The
        // ad is read into a local so a null field skips the show.
        isLoaded = false;
        final MaxInterstitialAd localInterstitialAd = interstitialAd;
        if (localInterstitialAd != null) {
            localInterstitialAd.showAd();
        }
    }
}
