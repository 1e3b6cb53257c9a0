/*
 * Drives one AppLovin MAX rewarded ad unit through load, show, reward and reload, and reports each
 * stage as analytics events to an FAdsApplovinMaxListener. Callers switch it on with setActive,
 * which after one second calls loadAd. loadAd passes its gates and then either runs a bidding
 * auction or sends the request directly. The SDK reports back through the listener methods here,
 * because the controller registers itself for all four listener interfaces. Load failures schedule
 * a retry on a main-looper handler with a backoff delay, and closing an ad schedules a reload
 * after three seconds. Shared flags decide whether a load may start and whether the cached ad
 * counts as ready. Two reward flags stop the fallback reward from following the real reward, and
 * the real reward from following the fallback.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;

import callback.RewardedCallback;
import expiration.ManualExpirationHandler;
import expiration.ManualExpirationHandlerImpl;
import features.Feature;
import features.FeatureFlags;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import logger.Logger;
import network.NetworkNames;
import segmentation.AdStateTracker;
import segmentation.FloorProvider;
import tracking.AdFlags;
import tracking.EventTracker;
import tracking.ImmediateEventSender;
import tracking.ImpressionReporter;
import tracking.ResponseInfoProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as the rewarded, revenue, ad-review and request listener of the MaxRewardedAd it
 * owns. The constructor and recreateAd both call attachListeners, so a replaced ad instance keeps
 * reporting here.
 */
class RewardedAdController implements MaxRewardedAdListener,
        MaxAdRevenueListener,
        MaxAdReviewListener,
        MaxAdRequestListener {
    /**
     * Protection timer bound to the activity under the key "rewarded". It is started only from
     * enableProtectionInCaseClosedStateNotReceived. It is stopped on every request, load failure,
     * close and destroy.
     */
    private final ProtectionTimer retryTimer;
    private final RevenueTracker revenueTracker;
    private final ImpressionReporter impressionReporter;
    private final AdStateTracker adStateTracker;
    private final FloorProvider floorProvider;
    private final RewardedCallback rewardedCallback;
    private final FeatureFlags featureFlags;
    @Nullable
    private MaxRewardedAd rewardedAd;
    private Handler handler;
    private FAdsParams adParams;
    private Activity activity;
    /**
     * Gate for loading: while false, loadAd returns at once and a load failure schedules no retry.
     */
    private boolean isActive;
    /**
     * Set when loadAd starts a request and cleared by load, failure, display, click or close
     * callbacks. It blocks a second concurrent request, and loadAd discards it once it is older
     * than two minutes.
     */
    private boolean isLoadStarted;
    /**
     * True while a delayed reload after a close or failure is queued, so loadAd does not start an
     * earlier one.
     */
    private boolean isRetryPending;
    /**
     * True when no ad is on screen: onAdDisplayed clears it, and onAdHidden or the protection
     * timer set it again.
     */
    private boolean isIdle = true;
    /**
     * elapsedRealtime at the start of the last load, used by the two-minute stuck check in loadAd.
     */
    private long loadStartTime;
    /**
     * Supplies retry delays after load failures. It is reset after a successful load and rebuilt
     * when pending params are applied.
     */
    private RetryBackoff loadTimeoutTimer;
    /**
     * Chooses coldstart or hotstart for skipped events, and makes the funnel step be recorded only
     * for the first load outcome.
     */
    private boolean isFirstLoad = true;
    private FAdsApplovinMaxListener listener;
    @Nullable
    private String placement = null;
    /**
     * elapsedRealtime of the last display, reward or close, exposed through getLastDisplayTime.
     */
    private long lastDisplayTime;
    /**
     * Revenue of the last loaded or displayed ad, reused for impression data in show, reward and
     * fallback events.
     */
    private double revenue;
    @Nullable
    private String targetAdUnitId = null;
    /**
     * Event map shared by most events. Most builders clear it first, so each event must be sent
     * before the next builder runs.
     */
    private HashMap<String, String> params = new HashMap<>();
    @Nullable
    private Function0<Unit> closeCallback;
    @Nullable
    private Function0<Unit> skipCallback;
    /**
     * True between display and close or playback error; together with isIdle false it means a real
     * impression is on screen.
     */
    private boolean isRewardPending = false;
    /**
     * While true, isReady reports false even if the SDK holds a ready ad, which forces loadAd to
     * request again. It is cleared each time loadAdInternal sends a request.
     */
    private boolean isQueueBroken = false;

    /**
     * Built lazily by getManualExpirationHandler, and only while the manual-expiration flag is on.
     */
    private ManualExpirationHandler manualExpirationHandler;

    @Nullable
    private FAdsParams pendingParams = null;
    private String tag;
    private String creativeId;
    private String revenuePrecision;
    private String dspId;
    private String dspName;
    private String adReviewCreativeId;
    /**
     * Ad-review creative id, reset on each request and reported as creative_id_ext in the close
     * event.
     */
    private String generatedCreativeId;
    private String adUnitId;
    private String networkName;
    private String adFormat;
    private String waterfallName;
    private String networkPlacement;
    private String waterfallTestName;
    private EventTracker eventTracker;
    private ResponseInfoProvider responseInfoProvider;
    /**
     * Set only by the fallback, so that a later onUserRewarded does not send a second reward.
     * Cleared when a new load starts.
     */
    private boolean isRewardGranted = false;
    /**
     * Set by either reward path; once set, the fallback no longer fires. Cleared when a new load
     * starts.
     */
    private boolean isShouldRewardSent = false;
    /**
     * Set by callers through setShowCalled. While true, loadAd starts no request and the
     * activation check skips loading.
     */
    private boolean isShowCalled = false;

    /**
     * Builds the first SDK ad for the params' rewarded ad unit and registers this controller on
     * it; nothing loads until setActive(true) or loadAd. The retry backoff starts from 15000 and
     * the params' rewarded times.
     */
    RewardedAdController(@NonNull Activity activity,
                         FAdsParams fAdsParams,
                         FAdsApplovinMaxListener listener,
                         RewardedCallback rewardedCallback,
                         RevenueTracker revenueTracker,
                         ImpressionReporter impressionReporter,
                         FeatureFlags featureFlags,
                         AdStateTracker adStateTracker,
                         FloorProvider floorProvider,
                         EventTracker eventTracker,
                         ResponseInfoProvider responseInfoProvider
    ) {
        adUnitId = fAdsParams.getAdUnitRewarded();
        this.creativeId = "";
        this.tag = null;
        this.networkName = "";
        this.waterfallName = "";
        this.revenue = 0.0;
        this.targetAdUnitId = null;
        this.adFormat = "";
        this.revenuePrecision = "";
        this.dspId = "";
        this.dspName = "";
        this.adReviewCreativeId = "";
        this.generatedCreativeId = "";
        this.networkPlacement = "";
        this.waterfallTestName = "";
        this.retryTimer = new ProtectionTimer(activity);
        this.revenueTracker = revenueTracker;
        this.impressionReporter = impressionReporter;
        this.adStateTracker = adStateTracker;
        this.floorProvider = floorProvider;
        this.eventTracker = eventTracker;
        this.responseInfoProvider = responseInfoProvider;
        this.listener = listener;
        this.activity = activity;
        this.adParams = fAdsParams;
        this.loadTimeoutTimer = new RetryBackoff(15000, fAdsParams.getRewardedTimes());

        // Handler on the activity's main looper, so delayed retries and the activation check run
        // on the main thread.
        this.handler = new Handler(activity.getMainLooper());
        this.rewardedCallback = rewardedCallback;
        this.featureFlags = featureFlags;

        //Rewarded
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, this.activity);
        attachListeners(rewardedAd);
    }

    /**
     * After a failed load, points the next load back at the configured rewarded unit when
     * segmentation had moved away from it. The actual switch happens in checkAdUnitChange at the
     * next loadAd.
     */
    private void resetAdUnitIfNoFill() {
        if (isSegmentationByAdUnitEnabled() && isAdUnitChanged()) {
            Logger.Companion.writeLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [rewarded]");
            targetAdUnitId = adParams.getAdUnitRewarded();
        }
    }

    /**
     * Runs at each load start so both reward paths are armed again for the next ad.
     */
    private void resetFlags() {
        setRewardGranted(false);
        setShouldRewardSent(false);
    }

    /**
     * Returns an empty string when there is no waterfall or it has no name, so putIfNotEmpty then
     * leaves the waterfall key out.
     */
    private String getWaterfallName(MaxAd ad) {
        return (ad.getWaterfall() != null && ad.getWaterfall().getName() != null) ? ad.getWaterfall().getName() : "";
    }

    private String getWaterfallName(MaxError error) {
        return (error.getWaterfall() != null && error.getWaterfall().getName() != null) ? error.getWaterfall().getName() : "";
    }

    /**
     * Asks the floor provider which ad unit matches the loaded revenue. A different unit is only
     * stored as the target and takes effect at the next loadAd, so the ad now cached stays on its
     * unit.
     */
    private void updateSegmentAdUnit(double revenue) {
        if (isSegmentationByAdUnitEnabled()) {
            final String adUnitForRevenue = floorProvider.getAdUnitForPrice(revenue, AdType.REWARDED_VIDEO);
            if (!adUnitForRevenue.equals(adUnitId)) {
                targetAdUnitId = adUnitForRevenue;
            }
        }
    }

    private void attachListeners(MaxRewardedAd ad) {
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
    }

    /**
     * Grants the reward without an SDK reward callback after a show or playback failure. It fires
     * only when the fallback flag is on and no shouldreward was sent yet in this cycle. Marking
     * the reward granted first makes a late onUserRewarded skip its own event. Both callers pass
     * the shared params map, so the revenue written to this.params lands in the same event.
     */
    private void sendShouldRewardFallback(FAdsApplovinMaxListener listener, HashMap<String, String> params, @NonNull String reason) {
        if (!isShouldRewardSent()) {
            if (featureFlags != null && featureFlags.isFeatureEnabled(Feature.SHOULD_INVOKE_REWARD_FALLBACK)) {
                setRewardGranted(true);
                setShouldRewardSent(true);

                String impressionRevenue = EventParams.sendImpressionData(this.listener, revenue, adUnitId, networkName);
                if (!TextUtils.isEmpty(impressionRevenue)) {
                    this.params.put("revenue", impressionRevenue);
                }
                params.put("type", reason);
                params.put("placement", getPlacement() == null ? "" : getPlacement());
                params.put("tag", getTag() != null ? getTag() : "");
                EventParams.addMediationTag(params);

                listener.FAdsEvent("ad_rewarded_shouldreward_fallback", params, EventPriority.IMPORTANT.getValue());
                listener.FAdsShouldReward();
            }
        }
    }

    /**
     * Reports a show failure, ends the fullscreen state for the listener and may grant the
     * fallback reward. An empty or null network name falls back to the last known network, or to
     * "" if none is known.
     */
    private void sendFailToShow(@Nullable String networkName, MaxError maxError) {
        if (TextUtils.isEmpty(networkName)) {
            networkName = this.networkName == null ? "" : this.networkName;
        }
        params.clear();
        if (maxError != null) {
            params.put("error", EventParams.truncate(maxError.getMessage()));
            params.put("error_code", String.valueOf(maxError.getCode()));
        }
        params.put("network", NetworkNames.Companion.formatNetwork(networkName));
        EventParams.putIfNotEmpty(params, "creative_id", creativeId);
        EventParams.putIfNotEmpty(params, "creative_id_ext", adReviewCreativeId);
        EventParams.addMediationTag(params);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoshow", params, EventPriority.IMPORTANT.getValue());
            listener.FAdsEndedFullscreen();
            sendShouldRewardFallback(listener, params, "failtoshow");
        }
    }

    /**
     * The reason, coldstart or hotstart, is sent under the placement key of an ad_sdk_data event.
     */
    private void sendSkippedEvent(String reason, FAdsApplovinMaxListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("placement", reason);
        params.put("event", "rewardedMainSkipped");
        EventParams.addMediationTag(params);
        listener.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
    }

    /**
     * Sends the SDK request, called either directly from loadAd or from the auction callback with
     * the bidder key and request as a local extra parameter. It then reports ad_rewarded_request
     * and clears the broken-queue mark, so the next loaded ad can count as ready.
     */
    private void loadAdInternal(@Nullable String key, @Nullable Object value, @Nullable String type) {
        if (featureFlags.isFeatureEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            if (!ConnectionUtils.isConnected()) {
                clearActive();
                // loadAd has already set isLoadStarted, so it is cleared here; without this, later
                // loads would stay blocked until the two-minute stuck check.
                isLoadStarted = false;
                if (isFirstLoad) {
                    startWaterfall("coldstart");
                } else {
                    startWaterfall("hotstart");
                }
                return;
            }
        }
        WaterfallUtils.startRewardedTimer();
        // A new request replaces any protection timer still running from a previous show.
        retryTimer.stopProtectionTimer("rewarded");

        if (rewardedAd != null) {
            if (key != null) {
                rewardedAd.setLocalExtraParameter(key, value);
            }
            rewardedAd.loadAd();
        }
        // Keeps the previous ad's review creative id out of the next close event.
        resetGeneratedCreativeId();
        params.clear();
        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("adUnit", adUnitId);
        EventParams.putIfNotEmpty(params, "type", type);
        addFloorParam(params);
        EventParams.addMediationTag(params);
        Logger.Companion.writeLog("rewarded request %s ", params);
        // Stops manual expiration tracking of the previous ad when the feature is on.
        trackEvent("request for ads");
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_request", params, EventPriority.IMPORTANT.getValue());
        }
        setQueueBroken(false);
        if (featureFlags.isFeatureEnabled(Feature.REWARDED_EXTRA_WF)
                && featureFlags.isFeatureEnabled(Feature.REWARDED_EXTRA_WF_IS_LAUNCH_ON_START)
        ) {
            ObjectUtils.runIfNotNull(skipCallback, Function0::invoke);
        }
    }

    /**
     * Adapter matching the argument order of the auction callback.
     */
    private void loadAdWithParams(String type, String key, Object value) {
        loadAdInternal(key, value, type);
    }

    /**
     * Handles a failed display, real or simulated: records the failing ad's ids, then sends
     * ad_rewarded_failtoplay and possibly the fallback reward. It marks the queue broken and
     * clears the show and reward-pending state. loadAd then treats the cached ad as unusable and
     * requests a new one at once.
     */
    private void onPlaybackError(@NonNull String adUnitId,
                                 String networkName,
                                 String creativeId,
                                 String adReviewCreativeId,
                                 MaxError maxError) {
        Logger.Companion.writeLog("rewarded onAdDisplayFailed: %s ", maxError.toString());
        invokeCloseCallback();
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        params.clear();
        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(this.networkName));
        params.put("adUnit", this.adUnitId);
        params.put("error", EventParams.truncate(maxError.getMessage()));
        params.put("error_code", String.valueOf(maxError.getCode()));
        params.put("error_mediation", EventParams.truncate(maxError.getMediatedNetworkErrorMessage()));
        params.put("error_code_mediation", String.valueOf(maxError.getMediatedNetworkErrorCode()));
        EventParams.putIfNotEmpty(params, "creative_id", this.creativeId);
        EventParams.putIfNotEmpty(params, "creative_id_ext", this.adReviewCreativeId);
        EventParams.addMediationTag(params);
        Logger.Companion.writeLog("rewarded playback error %s ", params);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoplay", params, EventPriority.IMPORTANT.getValue());
            sendShouldRewardFallback(listener, params, "failtoplay");
        }
        isLoadStarted = false;
        setQueueBroken(true);
        setShowCalled(false);
        setRewardPending(false);
        loadAd(null);
    }

    /**
     * Adds the current ad unit's floor only under ad-unit segmentation.
     */
    private void addFloorParam(HashMap<String, String> params) {
        if (isSegmentationByAdUnitEnabled()) {
            EventParams.putIfNotEmpty(params,
                    "floor_from",
                    String.valueOf(
                            floorProvider.getFloorForAdUnit(adUnitId, AdType.REWARDED_VIDEO)
                    ));
        }
    }

    // True while the reward state queue is not marked as broken
    private boolean isNotBroken() {
        return !isQueueBroken;
    }

    /**
     * Runs at each load start. When segmentation has chosen a different target, it records the old
     * and new units with their floors. It then switches adUnitId, clears the target and rebuilds
     * the SDK ad before the request goes out. The change event is sent after the rebuild.
     */
    private void checkAdUnitChange() {
        if (isSegmentationByAdUnitEnabled() && targetAdUnitId != null && !targetAdUnitId.equals(adUnitId)) {
            final String oldFloor = String.valueOf(floorProvider.getFloorForAdUnit(adUnitId, AdType.REWARDED_VIDEO));
            final String newFloor = String.valueOf(floorProvider.getFloorForAdUnit(targetAdUnitId, AdType.REWARDED_VIDEO));
            params.clear();
            EventParams.putIfNotEmpty(this.params, "adUnit", adUnitId);
            EventParams.putIfNotEmpty(this.params, "adUnit_target", targetAdUnitId);
            EventParams.putIfNotEmpty(this.params, "floor_from", oldFloor);
            EventParams.putIfNotEmpty(this.params, "floor_from_target", newFloor);
            EventParams.addMediationTag(params);
            adUnitId = targetAdUnitId;
            targetAdUnitId = null;

            recreateAd(adUnitId);
            if (listener != null) {
                listener.FAdsEvent("ad_rewarded_adunit_changed", params, EventPriority.IMPORTANT.getValue());
            }
            Logger.Companion.writeLog("[Segmentation WF by adUnit] loading with new adunit [rewarded]");
        }
    }

    /**
     * Passes the new params' app-open waterfall to the expiration handler at once, while the ad
     * unit change waits for the next load.
     */
    private void applyParamsToProvider(FAdsParams params) {
        if (getManualExpirationHandler() != null) {
            getManualExpirationHandler().setNetworksExpired(params.getAppOpenWaterfall());
        }
    }

    private void logActiveState(boolean activeState) {
        Logger.Companion.writeLog("rewarded setActive Error active: %s", activeState);
        Logger.Companion.writeLog("rewarded setActive Error isRewardedStartLoad: %s ", isLoadStarted);
        Logger.Companion.writeLog("rewarded postDelayed setActive Error: ");
        Logger.Companion.writeLog("rewarded postDelayed setActive isLoad(): %s", isReady());
        Logger.Companion.writeLog("rewarded postDelayed setActive isQueueRewardStatesBroken: %s", isQueueBroken);
        Logger.Companion.writeLog("rewarded postDelayed setActive isShowCalled(): %s", isShowCalledState());
    }

    /**
     * Swaps in params from updateParams at a load start, rebuilding the retry backoff and the SDK
     * ad for the new unit. Params with an empty rewarded ad unit are not applied and stay pending
     * until replaced.
     */
    private void applyPendingParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitRewarded())) {
            adParams = pendingParams;
            adUnitId = adParams.getAdUnitRewarded();
            loadTimeoutTimer = new RetryBackoff(15000, pendingParams.getRewardedTimes());
            Logger.Companion.writeLog("rewarded, applied NEW AdUnitId: %s ", adUnitId);
            Logger.Companion.writeLog("rewarded, updated fAdsParams ok: %s ", pendingParams);
            recreateAd(adUnitId);
            pendingParams = null;
        }
    }

    /**
     * Starts manual expiration tracking for the loaded network, with onManualExpired as its
     * callback.
     */
    private void trackLoadedAd(String networkName) {
        if (getManualExpirationHandler() != null) {
            getManualExpirationHandler().start(networkName, NetworkNames.Companion.formatNetwork(networkName), this::onManualExpired);
        }
    }

    private void trackEvent(String eventName) {
        if (getManualExpirationHandler() != null) {
            getManualExpirationHandler().stop(eventName);
        }
    }

    private void setQueueBroken(boolean queueBroken) {
        this.isQueueBroken = queueBroken;
    }

    /**
     * True while an ad is displayed and its close has not arrived.
     */
    private boolean checkIsRealImpressionReceived() {
        return !isIdle() && isRewardPending;
    }

    private void resetGeneratedCreativeId() {
        generatedCreativeId = "";
    }

    /**
     * Destroys the current SDK ad before building one for the given unit. Without an activity, for
     * example after destroyAd, the field stays null and isReady is false.
     */
    private void recreateAd(String adUnitId) {
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        rewardedAd = null;
        if (activity != null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            attachListeners(rewardedAd);
        }
    }

    private void setRewardPending(boolean isWaitingRealImpression) {
        this.isRewardPending = isWaitingRealImpression;
    }

    private void setRewardGranted(boolean rewardGranted) {
        isRewardGranted = rewardGranted;
    }

    private void setShouldRewardSent(boolean shouldRewardSent) {
        isShouldRewardSent = shouldRewardSent;
    }

    private void clearActive() {
        isActive = false;
    }

    /**
     * False when adUnitId is null; otherwise true when it differs from the configured rewarded
     * unit.
     */
    private boolean isAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(adParams.getAdUnitRewarded());
    }

    private boolean isSegmentationByAdUnitEnabled() {
        return featureFlags.isFeatureEnabled(Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private boolean isRewardGranted() {
        return isRewardGranted;
    }

    private boolean isShouldRewardSent() {
        return isShouldRewardSent;
    }

    private void sendRequestStarted(final String adUnitId) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnitId);
        EventParams.addMediationTag(params);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
        }
    }

    private String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    private String getTag() {
        return tag;
    }

    /**
     * Creates the handler on first use while the flag is on and drops it when the flag is off.
     * Turning the flag off and on again therefore starts from a fresh handler.
     */
    @Nullable
    private ManualExpirationHandler getManualExpirationHandler() {
        if (featureFlags.isFeatureEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED)) {
            if (this.manualExpirationHandler == null) {
                this.manualExpirationHandler = new ManualExpirationHandlerImpl(adParams.getAppOpenWaterfall(), activity, AdType.REWARDED_VIDEO);
            }
        } else {
            this.manualExpirationHandler = null;
        }

        return this.manualExpirationHandler;
    }

    @Nullable
    private String getPlacement() {
        return placement;
    }

    private void invokeCloseCallback() {
        ObjectUtils.runIfNotNull(closeCallback, Function0::invoke);
    }

    /**
     * When the cached ad expires, returns to the default unit, rebuilds the ad and marks the queue
     * broken, then asks loadAd for a load of type manualExpired. loadAd still skips it if a load,
     * retry or show is in progress.
     */
    private Unit onManualExpired() {
        if (featureFlags.isFeatureEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED)) {
            adUnitId = adParams.getAdUnitRewarded();
            recreateAd(adUnitId);
            setQueueBroken(true);
            setShowCalled(false);
            loadAd("manualExpired");
        }
        return Unit.INSTANCE;
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    //-------------------------------FACADE----------
    final void updateParams(@NonNull FAdsParams params) {
        this.pendingParams = params;
        applyParamsToProvider(params);
        Logger.Companion.writeLog("rewarded setFadsParamsUpdated ok %s ", params);
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    /**
     * Reports ad_rewarded_show and the fullscreen start before checking whether an ad can play;
     * when none is ready, it only starts a load. The test flags replace the real show:
     * fail-to-play runs the playback-error path, while fail-to-show only logs here. The
     * fail-to-show event itself comes from showRewardedAdWithTestOption.
     */
    final void showAd(@Nullable String placement, @Nullable String tag) {
        setPlacement(placement);
        setTag(tag);
        String impressionRevenue = EventParams.sendImpressionData(this.listener, revenue, adUnitId, networkName);
        params.clear();
        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(networkName));
        params.put("adUnit", adUnitId);
        params.put("precision", revenuePrecision);
        params.put("dsp_id", dspId);
        params.put("dsp_name", dspName);
        params.put("placement", placement == null ? "" : placement);
        NetworkPlacementUtils.Companion.addNetworkAdUnit(params, networkName, networkPlacement);
        EventParams.putIfNotEmpty(params, "revenue", impressionRevenue);
        EventParams.putIfNotEmpty(params, "creative_id", creativeId);
        EventParams.putIfNotEmpty(params, "creative_id_ext", adReviewCreativeId);
        addFloorParam(params);
        EventParams.putIfNotEmpty(params, "waterfallTestName", waterfallTestName);
        EventParams.addMediationTag(params);
        trackEvent("the display of the ad was invoked");
        Logger.Companion.writeLog("rewarded show called %s ", params);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_show", params, EventPriority.IMPORTANT.getValue());
            listener.FAdsStartedFullscreen();
        }

        if (rewardedAd != null && isReady()) {
            if (featureFlags.isFeatureEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                Logger.Companion.writeLog("!!!_ATTENTION_!!!, Rewarded option fail to play is enabled.");
                onPlaybackError(adUnitId != null ? adUnitId : "", "TestFailToPlay", creativeId, adReviewCreativeId, new TestMaxError("rewarded"));
            } else if (featureFlags.isFeatureEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                Logger.Companion.writeLog("!!!_ATTENTION_!!!, Rewarded option fail to show is enabled.");
            } else {
                rewardedAd.showAd();
            }
        } else {
            loadAd(null);
        }
    }

    public void setCloseCallback(@NotNull Function0<Unit> closeCallback) {
        this.closeCallback = closeCallback;
    }

    final void setShowCalled(boolean isShowCalled) {
        this.isShowCalled = isShowCalled;
    }

    /**
     * Starts a load only when active, online if checks are on, and when no ad is ready, loading,
     * awaiting retry or being shown; otherwise it only logs. Before the request it re-arms the
     * reward flags, then applies pending params, then any segmented unit switch, so the request
     * goes to the final unit.
     */
    final void loadAd(@Nullable String type) {
        if (featureFlags.isFeatureEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            if (!ConnectionUtils.isConnected()) {
                clearActive();
                if (isFirstLoad) {
                    startWaterfall("coldstart");
                } else {
                    startWaterfall("hotstart");
                }
                return;
            }
        }
        if (!isActive) {
            return;
        }

        // A load that has been running for over two minutes is treated as stuck
        if (isLoadStarted && (SystemClock.elapsedRealtime() - loadStartTime) > 1000 * 120) {
            isLoadStarted = false;
        }

        if (!isReady() && !isLoadStarted && !isRetryPending && !isShowCalled) {
            adStateTracker.onStart();
            resetFlags();
            applyPendingParams();
            checkAdUnitChange();
            loadStartTime = SystemClock.elapsedRealtime();
            isLoadStarted = true;
            // When the segments have bidders, the request waits for the auction and is sent from
            // its callback.
            if (RewardedBidding.INSTANCE.hasBidders(this.adParams.getRewardedSegments())) {
                RewardedBidding.INSTANCE.startAuction(activity, this.adParams, (bidderKey, bidRequest) -> RewardedAdController.this.loadAdWithParams(type, bidderKey, bidRequest));
            } else {
                loadAdInternal(null, null, type);
            }
        } else {
            Logger.Companion.writeLog("rewarded loading in process %s ", params);
            Logger.Companion.writeLog("rewarded state, isRewardedStartLoad: %s %s %s ", isLoadStarted, ", isShowCalled: ", isShowCalled);
        }
    }

    public void setSkipCallback(@NotNull Function0<Unit> skipCallback) {
        this.skipCallback = skipCallback;
    }

    /**
     * Only a switch from inactive to active with no load running schedules the one-second check;
     * other calls just log. isActive is assigned at the end in every case, so setActive(false)
     * makes later loadAd calls and pending retries return early.
     */
    final void setActive(final boolean isActive) {
        if ((this.isActive != isActive) && (isActive && !isLoadStarted)) {
            this.isActive = true;
            Logger.Companion.writeLog("rewarded setActive: %s ", isActive);
            // Check the loaded state with a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Inside the runnable, isActive is the final parameter, which is true on this
                    // path.
                    if (featureFlags.isFeatureEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
                        if (!ConnectionUtils.isConnected()) {
                            clearActive();
                            return;
                        }
                    }
                    if (!isReady() && !isShowCalledState()) {
                        loadAd(null);
                    } else {
                        logActiveState(isActive);
                    }
                }
            }, 1000);
        } else {
            logActiveState(isActive);
        }

        this.isActive = isActive;
    }

    /**
     * Deactivates, stops the protection timer and releases the SDK ad and the activity; after
     * this, recreateAd cannot build a new ad. Any exception is logged, not rethrown.
     */
    final void destroyAd() {
        try {
            setActive(false);
            retryTimer.stopProtectionTimer("rewarded");
            ObjectUtils.runIfNotNull(rewardedAd, MaxRewardedAd::destroy);
            rewardedAd = null;
            activity = null;
            Logger.Companion.writeLog("rewarded try to destroyRewardedVideo ");
            Logger.Companion.writeLog("rewarded hasVideo video for adUnitId: %s ", isReady());
        } catch (Exception e) {
            Logger.Companion.writeLog("rewarded destroy error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Sends only a skipped-waterfall event carrying the reason; no load is started here.
     */
    void startWaterfall(@NonNull final String reason) {
        ObjectUtils.runIfNotNull(listener, t -> RewardedAdController.this.sendSkippedEvent(reason, t));
    }

    /**
     * Covers a missing close callback: it starts the timer when an ad is on screen or a show was
     * called and the controller is not idle. On expiry, the timer resets all load and show state
     * to idle, marks the queue broken and reloads as a close would.
     */
    protected void enableProtectionInCaseClosedStateNotReceived() {
        if ((checkIsRealImpressionReceived() || isShowCalledState()) && !isIdle()) {
            retryTimer.startProtectionTimer("rewarded",
                    new Action() { // Callback after the timer end his work
                        @Override
                        public void invoke() {
                            Logger.Companion.writeLog("rewarded stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                            setShowCalled(false);
                            isLoadStarted = false;
                            isIdle = true;
                            isShowCalled = false;
                            isRetryPending = false;
                            setRewardPending(false);
                            setQueueBroken(true);
                            loadAd(null);
                        }
                    });
        } else {
            Logger.Companion.writeLog("reward enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", checkIsRealImpressionReceived());
            Logger.Companion.writeLog("reward enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalledState());
        }
    }

    //-------------------------------Setters
    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    //-------------------------------GETTERS
    final Activity getActivity() {
        return activity;
    }

    public double getRevenue() {
        return revenue;
    }

    final long getLastDisplayTime() {
        return lastDisplayTime;
    }

    //-------------------------------REQUESTS-------------------
    @Override
    public final void onAdClicked(MaxAd ad) {
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        networkPlacement = ad.getNetworkPlacement();

        params.clear();

        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(networkName));
        params.put("adUnit", adUnitId);
        params.put("placement", getPlacement() == null ? "" : getPlacement());
        params.put("tag", getTag() != null ? getTag() : "");
        params.put("precision", this.revenuePrecision);
        params.put("dsp_id", dspId);
        params.put("dsp_name", dspName);
        NetworkPlacementUtils.Companion.addNetworkAdUnit(this.params, networkName, this.networkPlacement);
        EventParams.putIfNotEmpty(params, "creative_id", creativeId);
        EventParams.putIfNotEmpty(params, "creative_id_ext", adReviewCreativeId);
        waterfallTestName = WaterfallUtils.getWaterfallTestName(ad);
        EventParams.putIfNotEmpty(params, "waterfallTestName", waterfallTestName);
        EventParams.addMediationTag(params);
        Logger.Companion.writeLog("rewarded clicked %s ", params);
        eventTracker.onTrackingStart("ad_rewarded_click", params);
        if (listener != null) {
            ImmediateEventSender.Companion.sendImmediately(listener, featureFlags, "ad_rewarded_click", params, EventPriority.IMPORTANT.getValue());
            listener.FAdsEvent("ad_rewarded_click", params, EventPriority.IMPORTANT.getValue());
        }
        isLoadStarted = false;
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        onPlaybackError(ad.getAdUnitId(),
                ad.getNetworkName(),
                ad.getCreativeId(),
                ad.getAdReviewCreativeId(), error);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        invokeCloseCallback();
        isIdle = false;
        setRewardPending(true);
        lastDisplayTime = SystemClock.elapsedRealtime();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenue = ad.getRevenue();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        adFormat = ad.getFormat().getLabel();
        networkPlacement = ad.getNetworkPlacement();
        String impressionRevenue = EventParams.sendImpressionData(this.listener, revenue, adUnitId, networkName);
        params.clear();
        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(networkName));
        params.put("adUnit", adUnitId);
        params.put("placement", getPlacement() == null ? "" : getPlacement());
        params.put("tag", getTag() != null ? getTag() : "");
        params.put("precision", revenuePrecision);
        params.put("dsp_id", dspId);
        params.put("dsp_name", dspName);
        NetworkPlacementUtils.Companion.addNetworkAdUnit(params, networkName, networkPlacement);
        EventParams.putIfNotEmpty(params, "revenue", impressionRevenue);
        EventParams.putIfNotEmpty(params, "creative_id", creativeId);
        EventParams.putIfNotEmpty(params, "waterfall", waterfallName);
        EventParams.putIfNotEmpty(params, "creative_id_ext", adReviewCreativeId);
        addFloorParam(params);
        waterfallTestName = WaterfallUtils.getWaterfallTestName(ad);
        EventParams.putIfNotEmpty(params, "waterfallTestName", waterfallTestName);
        final MaxNetworkResponseInfo maxNetworkResponseInfo = this.responseInfoProvider.findLoadedNetworkResponse(ad);
        if (maxNetworkResponseInfo != null) {
            final AdFlags flags = (new AdFlags.Builder().setBidding(maxNetworkResponseInfo.isBidding()).build());
            params.put("flags", responseInfoProvider.encodeBidding(flags));
        }
        EventParams.addMediationTag(params);
        Logger.Companion.writeLog("rewarded show %s ", params);
        if (rewardedCallback != null) {
            rewardedCallback.onImpression(
                    impressionRevenue,
                    ImpressionMapBuilder.builder.buildImpressionMap(networkName, adUnitId, adFormat, impressionRevenue, revenuePrecision)
            );
        }

        if (listener != null) {
            ImmediateEventSender.Companion.sendImmediately(this.listener, featureFlags, "ad_rewarded_impression", params, EventPriority.IMPORTANT.getValue());
            listener.FAdsEvent("ad_rewarded_impression", params, EventPriority.IMPORTANT.getValue());
        }
        adStateTracker.onAdLoaded(AdType.REWARDED_VIDEO);
        impressionReporter.reportCustomImpression(networkName, adUnitId, adFormat, impressionRevenue, revenuePrecision, listener, featureFlags);
        isLoadStarted = false;
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        isIdle = true;
        setShowCalled(false);
        setRewardPending(false);
        lastDisplayTime = SystemClock.elapsedRealtime();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        params.clear();
        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(networkName));
        params.put("adUnit", adUnitId);
        EventParams.addMediationTag(params);
        EventParams.putIfNotEmpty(params, "creative_id", creativeId);
        EventParams.putIfNotEmpty(params, "creative_id_ext", generatedCreativeId);
        Logger.Companion.writeLog("rewarded closed %s ", params);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_close", params, EventPriority.IMPORTANT.getValue());
        }
        isLoadStarted = false;
        isRetryPending = true;
        retryTimer.stopProtectionTimer("rewarded");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isRetryPending = false;
                loadAd(null);
            }
        }, 3000);
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        WaterfallUtils.logRewardedLongWaterfall(activity, false, error.toString());

        invokeCloseCallback();

        this.adUnitId = adUnitId;
        waterfallName = getWaterfallName(error);

        params.clear();

        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("error", EventParams.truncate(error.getMessage()));
        params.put("error_code", String.valueOf(error.getCode()));
        params.put("adUnit", this.adUnitId);
        EventParams.putIfNotEmpty(params, "waterfall", waterfallName);
        WaterfallUtils.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), params);
        waterfallTestName = WaterfallUtils.getErrorWaterfallTestName(error);
        EventParams.putIfNotEmpty(params, "waterfallTestName", waterfallTestName);
        EventParams.addMediationTag(params);
        Logger.Companion.writeLog("rewarded failed to load. error code = %s ", error, params);
        WaterfallUtils.printErrorWaterfall(error);

        adStateTracker.onLoadFailed(AdType.REWARDED_VIDEO);

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failed", params, EventPriority.DEFAULT.getValue());
        }
        retryTimer.stopProtectionTimer("rewarded");
        resetAdUnitIfNoFill();

        if (featureFlags.isFeatureEnabled(Feature.REWARDED_EXTRA_WF)) {
            ObjectUtils.runIfNotNull(skipCallback, Function0::invoke);
        }

        if (isActive) {
            isRetryPending = true;
            final long delay = loadTimeoutTimer.nextDelay();
            Logger.Companion.writeLog("rewarded postDelayed %s ", delay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                    loadAd(null);
                }
            }, delay);
        } else if (featureFlags.isFeatureEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !ConnectionUtils.isConnected()) {
            clearActive();
            if (isFirstLoad) {
                startWaterfall("coldstart");
            } else {
                startWaterfall("hotstart");
            }
        } else {
            Logger.Companion.writeLog("Rewarded, error to invoke feature isNeedCheckConnection: %s", ConnectionUtils.isConnected());
        }
        // Cleared after every branch so that a later loadAd is not blocked.
        isLoadStarted = false;
        setShowCalled(false);
        setRewardPending(false);

        // Funnel step "0" is recorded only when the very first load fails.
        if (isFirstLoad) {
            isFirstLoad = false;
            FunnelTracker.trackFunnelStep(FunnelStep.LOAD_REWARDED, "0");
        }
    }

    @Override
    public final void onAdLoaded(final MaxAd ad) {
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.adFormat = ad.getFormat().getLabel();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        String impressionRevenue = EventParams.sendImpressionData(this.listener, revenue, this.adUnitId, this.networkName);

        params.clear();
        params.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(this.networkName));
        params.put("adUnit", this.adUnitId);
        params.put("precision", this.revenuePrecision);
        params.put("dsp_id", this.dspId);
        params.put("dsp_name", this.dspName);
        NetworkPlacementUtils.Companion.addNetworkAdUnit(this.params, networkName, this.networkPlacement);
        EventParams.putIfNotEmpty(params, "creative_id", creativeId);
        EventParams.putIfNotEmpty(params, "waterfall", waterfallName);
        EventParams.putIfNotEmpty(params, "creative_id_ext", adReviewCreativeId);
        EventParams.putIfNotEmpty(params, "revenue", impressionRevenue);
        WaterfallUtils.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), this.params);
        addFloorParam(this.params);
        waterfallTestName = WaterfallUtils.getWaterfallTestName(ad);
        EventParams.putIfNotEmpty(this.params, "waterfallTestName", waterfallTestName);
        final MaxNetworkResponseInfo maxNetworkResponseInfo = this.responseInfoProvider.findLoadedNetworkResponse(ad);
        if (maxNetworkResponseInfo != null) {
            final AdFlags flags = (new AdFlags.Builder().setBidding(maxNetworkResponseInfo.isBidding()).build());
            params.put("flags", this.responseInfoProvider.encodeBidding(flags));
        }
        EventParams.addMediationTag(this.params);
        Logger.Companion.writeLog("rewarded loaded %s ", this.params);
        WaterfallUtils.printAdWaterfall(ad);
        updateSegmentAdUnit(revenue);
        trackLoadedAd(networkName);
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewarded_cached", this.params, EventPriority.DEFAULT.getValue());
            WaterfallUtils.logRewardedLongWaterfall(this.activity, true, null);
            this.isLoadStarted = false;
            if (this.isFirstLoad) {
                this.isFirstLoad = false;
                FunnelTracker.trackFunnelStep(FunnelStep.LOAD_REWARDED, "1");
            }
            this.loadTimeoutTimer.reset();
        }
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        if (featureFlags.isFeatureEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            sendRequestStarted(adUnitId);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        revenueTracker.onAdEvent(ad, this.listener, AdType.REWARDED_VIDEO);
        Logger.Companion.writeLog("rewarded onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        this.generatedCreativeId = creativeId;
        Logger.Companion.writeLog("Rewarded. Creative id generated");
    }

    /**
     * VIDEO and reward events
     */
    @Override
    public final void onRewardedVideoCompleted(MaxAd ad) {
        Logger.Companion.writeLog("rewarded onRewardedVideoCompleted %s ", ad.getNetworkName());
    }

    @Override
    public final void onRewardedVideoStarted(MaxAd ad) {
    }

    @Override
    public final void onUserRewarded(MaxAd ad, MaxReward reward) {
        lastDisplayTime = SystemClock.elapsedRealtime();
        String impressionRevenue = EventParams.sendImpressionData(this.listener, revenue, adUnitId, networkName);
        params.clear();

        params.put("connection", ConnectionUtils.getConnectionType(activity, false));
        params.put("network", NetworkNames.Companion.formatNetwork(ad.getNetworkName()));
        params.put("adUnit", getAdUnitId());
        params.put("placement", getPlacement() == null ? "" : getPlacement());
        params.put("tag", getTag() != null ? getTag() : "");
        EventParams.putIfNotEmpty(this.params, "revenue", impressionRevenue);
        EventParams.addMediationTag(params);

        Logger.Companion.writeLog("rewarded completed %s ", params);

        if (!isRewardGranted()) {
            if (listener != null) {
                setShouldRewardSent(true);
                listener.FAdsEvent("ad_rewarded_shouldreward", params, EventPriority.IMPORTANT.getValue());
                listener.FAdsShouldReward();
            }
        }
    }

    //-------------------------------UTILS-------
    boolean isIdle() {
        return isIdle;
    }

    /**
     * For example, after a playback error the SDK may still report a ready ad, but isQueueBroken
     * keeps this false until loadAdInternal sends a new request.
     */
    final boolean isReady() {
        return rewardedAd != null && rewardedAd.isReady() && isNotBroken();
    }

    final boolean isLoading() {
        return isLoadStarted;
    }

    final boolean isShowCalledState() {
        return isShowCalled;
    }

    /**
     * Simulates a show failure: marks the queue broken, clears the show state and sends failtoshow
     * with a test error. The network is named TestFailToShow when that flag is on, and is the last
     * known network otherwise.
     */
    public final void showRewardedAdWithTestOption() {
        setQueueBroken(true);
        setShowCalled(false);
        if (featureFlags.isFeatureEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            sendFailToShow("TestFailToShow", new TestMaxError("rewarded"));
        } else {
            sendFailToShow(null, new TestMaxError("rewarded"));
        }
    }
}
