/*
 * Drives one AppLovin MAX rewarded-ad instance through repeated load and show cycles and turns
 * each SDK callback into an analytics event for the mediation listener. loadAd passes
 * connectivity, active and in-progress gates, then applies staged params and any floor-based
 * ad-unit switch, and requests either directly or after a bidding auction. The callbacks update
 * shared cached fields such as creative ids, revenue, network and ad unit, plus one reusable
 * eventParams map that each event clears and refills. Load failures, hides and playback failures
 * queue reloads on the main-looper handler, and expiration and protection timers force a reset
 * when expected callbacks do not arrive. The flags rewardPending and rewardSent make the real
 * reward and the fallback reward exclude each other within one load cycle.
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

import events.AdFlags;
import events.ImmediateEventSender;
import events.ImpressionReporter;
import events.RequestStateReporter;
import events.ResponseInfoResolver;
import expiration.ExpirationTracker;
import expiration.ManualExpirationTracker;
import features.Feature;
import features.FeatureFlags;
import impression.ImpressionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import l.AdsLogger;
import network.NetworkNameMapper;
import segmentation.FloorResolver;
import segmentation.FrequencyCapper;

import org.jetbrains.annotations.NotNull;

/**
 * Loads and shows MAX rewarded ads of the rewarded-extra slot and reports their events.
 */
class RewardedAdManager implements
        MaxRewardedAdListener,
        MaxAdRevenueListener,
        MaxAdReviewListener,
        MaxAdRequestListener {

    /**
     * Placement of the current show, set by showAd. The impression, click, reward and fallback
     * events send it, or an empty string when it is null.
     */
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    /**
     * Bound to the activity's main looper in the constructor. It runs the delayed retry after a
     * load failure, the reload after a hide and the first load after setActive(true).
     */
    private Handler handler;

    /**
     * Used for connection type, bidding and creating ad instances. destroy sets it to null, after
     * which recreateRewardedAd leaves rewardedAd null.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Activity activity;
    /**
     * Started only by enableProtectionWhenNotReceived. It is stopped on load failure, on hide,
     * before each request and in destroy.
     */
    private ProtectionTimer protectionTimer;
    /**
     * Configuration in use. Its getAdUnitBannerExtra value is the default ad unit that
     * segmentation falls back to.
     */
    private FAdsParams params;
    /**
     * Staged by setParams and applied only by the next loadAd that passes all its gates. A load in
     * flight or an ad on screen therefore keeps its current ad unit.
     */
    private FAdsParams pendingParams = null;

    /**
     * While false, loadAd returns at once. setActive sets it, and resetActive clears it when there
     * is no connection.
     */
    private boolean active;
    /**
     * While true, loadAd refuses to start a request. It is cleared on hide, on playback failure,
     * on manual expiration, in showRewarded and by the protection timer.
     */
    private boolean showCalled = false;
    /**
     * Marks a request in flight. loadAd treats it as finished once more than 120 s have passed
     * since loadStartTime, so one lost callback cannot block loading for good.
     */
    private boolean loadStarted;
    private long loadStartTime;
    /**
     * True from onAdDisplayed until hide or a failure. Together with adHidden being false, it
     * makes isImpressionMissing report a shown ad that has not yet closed.
     */
    private boolean rewardGiven = false;
    /**
     * While true, isAdReady reports false even if the SDK instance is ready, which forces a fresh
     * request. Only loadAdInternal clears it, after it sends a request.
     */
    private boolean queueRewardStatesBroken = false;
    /**
     * Starts true and is false only between onAdDisplayed and onAdHidden, or until the protection
     * timer resets it.
     */
    private boolean adHidden = true;

    /**
     * The fields from here down cache data from the latest SDK callback. showAd and showRewarded
     * have no ad object and read these values, and onUserRewarded reads the cached revenue and ad
     * unit.
     */
    private String creativeId = "";
    private String generatedCreativeId = "";
    private double revenue = 0;
    private String adUnitId = "";
    private String networkName = "";
    private String formatLabel = "";
    private String revenuePrecision = "";
    private String dspId = "";
    private String dspName = "";
    private String creativeIdExt = "";
    /**
     * SystemClock.elapsedRealtime of the last display, reward or hide. Only getLastEventTime reads
     * it.
     */
    private long lastEventTime;
    private String waterfallName = "";
    private String networkPlacement = "";

    //USE FLOOR ADUNIT
    private String targetAdUnit = null;

    //TEST WORKFLOW
    private String waterfallTestName = "";
    /**
     * Invoked on load failure, on display and on playback failure. It is never cleared, so the
     * same callback runs on each of those events until it is replaced.
     */
    @Nullable
    private Function0<Unit> pendingCallback = null;

    /**
     * Receives every event. Most sends check it for null first, but sendRewardedSkipped and
     * sendShouldRewardFallback are reached only with a non-null listener.
     */
    private FAdsApplovinMaxListener mediationListener;

    /**
     * Set by sendShouldRewardFallback. While true, onUserRewarded sends no reward for the current
     * cycle, and resetFlags clears it at the next load.
     */
    private boolean rewardPending = false;
    // for disable double reward callback
    private boolean rewardSent = false;
    /**
     * Receives onImpression with the effective revenue, which is -1 for direct-sold ads.
     */
    private final ImpressionCallback displayCallback;
    private final FeatureFlags featureFlags;
    private final FloorResolver floorResolver;
    /**
     * Gets each paid-revenue callback, tagged as AdType.REWARDED_VIDEO.
     */
    private final RevenueTracker revenueTracker;
    private final ImpressionReporter impressionReporter;
    /**
     * Told of each real load start, of each load failure and, through onAdLoaded, of each display.
     */
    private final FrequencyCapper frequencyCapper;
    /**
     * Finds the network response that filled the ad, so its bidding flag can be encoded into the
     * "flags" key.
     */
    private ResponseInfoResolver responseInfoResolver;
    /**
     * Exists only while IS_MANUAL_EXPIRATION_REWARDED_EXTRA is enabled. getExpirationTracker
     * creates it lazily and drops it when the flag is off.
     */
    private ExpirationTracker expirationTracker;
    /**
     * Gives the delay before each retry after a load failure. It is reset on a successful load and
     * rebuilt when staged params are applied.
     */
    private RetryTimer retryTimer;

    /**
     * True until the first load result arrives. It picks the one-time launch load event and the
     * "coldstart" or "hotstart" label of the skipped event.
     */
    private boolean isColdStart = true;

    /**
     * One map shared by every event. Each builder clears it before filling it, and listeners
     * receive this same instance.
     */
    private HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Receives the start of click tracking.
     */
    private RequestStateReporter eventLogger;

    /**
     * Replaced by recreateRewardedAd. It is null after destroy, or when an instance was needed
     * while activity was null.
     */
    @Nullable
    private MaxRewardedAd rewardedAd = null;

    /**
     * True while a reload posted after a hide or a load failure is still waiting. loadAd refuses
     * to run until that runnable clears it.
     */
    private boolean hidePending;

    /**
     * Returns an empty string when the ad has no waterfall or the waterfall has no name, so
     * putIfNotEmpty leaves out the "waterfall" key.
     */
    private String getWaterfallName(@NonNull MaxAd ad) {
        String wfName = "";
        if (ad.getWaterfall() != null && ad.getWaterfall().getName() != null) {
            wfName = ad.getWaterfall().getName();
        }
        return wfName;
    }

    /**
     * Same rule as getWaterfallName, applied to the waterfall reported with a load error.
     */
    private String getErrorWaterfallName(@NonNull MaxError error) {
        String wfName = "";
        if (error.getWaterfall() != null && error.getWaterfall().getName() != null) {
            wfName = error.getWaterfall().getName();
        }
        return wfName;
    }

    /**
     * ================================================================================
     * <p>
     * </p>SEGMENTATION BY ADUNITS<p>
     *
     * * ================================================================================
     */

    private void updateFloorAdUnit(double revenue) {
        // Chooses the ad unit for the next load from the loaded ad's price. For example, an ad
        // loaded on unit A whose revenue maps to unit B stores B, and the next loadAd switches to
        // B in checkAdUnitSegmentation. If the price maps back to the current unit, the stored
        // target is left as it was.
        if (isSegmentationByAdUnit()) {
            String adUnitForPrice = floorResolver.getAdUnitForPrice(revenue, AdType.REWARDED_VIDEO);
            if (!adUnitForPrice.equals(adUnitId)) {
                targetAdUnit = adUnitForPrice;
            }
        }
    }

    /**
     * Must follow every MaxRewardedAd.getInstance call so that the ad, revenue, review and request
     * callbacks of that instance reach this object.
     */
    private void attachListeners(@NonNull MaxRewardedAd rewardedAd) {
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
        rewardedAd.setAdReviewListener(this);
        rewardedAd.setRequestListener(this);
    }

    /**
     * Takes the first ad unit from params.getAdUnitBannerExtra(), the same getter used when params
     * are applied and segmentation resets. It creates the SDK instance at once but requests
     * nothing until setActive(true) or loadAd.
     */
    RewardedAdManager(
            @NonNull Activity activity,
            FAdsParams params,
            FAdsApplovinMaxListener listener,
            ImpressionCallback displayCallback,
            RevenueTracker revenueTracker,
            ImpressionReporter impressionReporter,
            FeatureFlags featureFlags,
            FrequencyCapper frequencyCapper,
            FloorResolver floorResolver,
            RequestStateReporter fAdsRequestStateReporter,
            ResponseInfoResolver fAdsResponseInfoResolver) {

        adUnitId = params.getAdUnitBannerExtra();
        protectionTimer = new ProtectionTimer(activity);
        this.revenueTracker = revenueTracker;
        this.impressionReporter = impressionReporter;
        this.frequencyCapper = frequencyCapper;
        this.floorResolver = floorResolver;
        this.eventLogger = fAdsRequestStateReporter;
        this.responseInfoResolver = fAdsResponseInfoResolver;
        this.mediationListener = listener;
        this.activity = activity;
        this.params = params;
        // Retry delays start from a 15000 ms base, with params.getRewardedTimes() as the second
        // setting.
        this.retryTimer = new RetryTimer(15000L, params.getRewardedTimes());
        // Using the main looper makes every posted reload run on the UI thread.
        this.handler = new Handler(activity.getMainLooper());
        this.displayCallback = displayCallback;
        this.featureFlags = featureFlags;

        rewardedAd = MaxRewardedAd.getInstance(adUnitId, this.activity);
        attachListeners(rewardedAd);
    }

    /**
     * Grants a reward for a failed show or playback, but only when SHOULD_INVOKE_REWARD_FALLBACK
     * is enabled. It returns early if onUserRewarded already sent a reward. It sets rewardPending
     * before notifying, so a late onUserRewarded in the same cycle is suppressed. Both callers
     * pass this.eventParams, so the revenue key and the type, placement and tag keys end up in one
     * map.
     */
    private void sendShouldRewardFallback(@NonNull FAdsApplovinMaxListener listener,
                                          HashMap<String, String> eventParams,
                                          @NonNull String typeFail) {
        if (isRewardSent()) return;
        if (featureFlags != null && featureFlags.isEnabled(Feature.SHOULD_INVOKE_REWARD_FALLBACK)) {
            setRewardPending(true);
            String revenue = EventParamsUtils.sendImpressionData(
                    this.mediationListener,
                    this.revenue,
                    adUnitId,
                    networkName);
            // Revenue is added only when the formatted value is not empty.
            if (!TextUtils.isEmpty(revenue)) {
                this.eventParams.put("revenue", revenue);
            }
            eventParams.put("type", typeFail);
            eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
            eventParams.put("tag", getTag() != null ? getTag() : "");
            EventParamsUtils.addMediationTag(eventParams);
            listener.FAdsEvent("ad_rewardedExtra_shouldreward_fallback", eventParams, EventPriority.IMPORTANT.getValue());
            listener.FAdsShouldReward();
        }
    }

    /**
     * Reports a show that never started. It uses info as the network label when info is not empty,
     * and otherwise the cached networkName. It then ends fullscreen and may grant the fallback
     * reward, and all three steps are skipped without a listener.
     */
    private void sendFailToShow(@Nullable String info, MaxError maxError) {
        String adNetwork;
        if (TextUtils.isEmpty(info)) {
            adNetwork = networkName != null ? networkName : "";
        } else {
            adNetwork = info;
        }
        this.eventParams.clear();
        if (maxError != null) {
            this.eventParams.put("error", EventParamsUtils.truncate(maxError.getMessage()));
            this.eventParams.put("error_code", String.valueOf(maxError.getCode()));
        }
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(adNetwork));
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", creativeIdExt);
        EventParamsUtils.addMediationTag(this.eventParams);
        if (this.mediationListener != null) {
            this.mediationListener.FAdsEvent("ad_rewardedExtra_failtoshow", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.mediationListener.FAdsEndedFullscreen();
            sendShouldRewardFallback(this.mediationListener, this.eventParams, "failtoshow");
        }
    }

    private void resetActive() {
        active = false;
    }

    //================================================================================
    // Reward video
    //================================================================================

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }


    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only writes diagnostics for the cases where setActive or its delayed runnable starts no
     * load.
     */
    private void logActiveState(boolean value) {
        AdsLogger.Companion.writeLog("rewarded setActive Error active: %s", value);
        AdsLogger.Companion.writeLog("rewarded setActive Error isRewardedStartLoad: %s", loadStarted);
        AdsLogger.Companion.writeLog("rewarded postDelayed setActive Error: ");
        AdsLogger.Companion.writeLog("rewarded postDelayed setActive isLoad(): %s", isAdReady());
        AdsLogger.Companion.writeLog("rewarded postDelayed setActive isQueueRewardStatesBroken: %s", queueRewardStatesBroken);
        AdsLogger.Companion.writeLog("rewarded postDelayed setActive isShowCalled(): %s", isShowCalled());
    }

    /**
     * Stores a callback that runPendingCallback invokes on each display, load failure and playback
     * failure.
     */
    public void setPendingCallback(@NotNull Function0<Unit> pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    /**
     * Acts only when staged params exist and carry a non-empty ad unit. Otherwise the staged
     * params stay in place for a later call. It switches the ad unit, rebuilds the retry timer
     * with the new retry setting and recreates the SDK instance, then drops the staged params so
     * they are applied once.
     */
    private void applyNewAdUnitId() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitBannerExtra())) {
            params = pendingParams;
            adUnitId = params.getAdUnitBannerExtra();
            retryTimer = new RetryTimer(15000L, pendingParams.getRewardedTimes());
            AdsLogger.Companion.writeLog("rewardedExtra, applied NEW AdUnitId: %s ", adUnitId);
            AdsLogger.Companion.writeLog("rewardedExtra, updated fAdsParams ok: %s ", pendingParams);
            recreateRewardedAd(adUnitId);
            pendingParams = null;
        }
    }

    /**
     * Starts counting from each successful load, passing both the raw and the mapped network name.
     * On expiry the tracker calls onManualExpired.
     */
    private void startExpirationTimer(String network) {
        ExpirationTracker timer = getExpirationTracker();
        if (timer != null) {
            timer.start(network, NetworkNameMapper.INSTANCE.adNetworkName(network), () -> onManualExpired());
        }
    }

    /**
     * Returns Unit because it is used as a Kotlin function. When manual expiration is enabled, it
     * replaces the stale instance and marks the queue broken so isAdReady reports false. It clears
     * showCalled, then requests again with "manualExpired" as the request event's type.
     */
    private Unit onManualExpired() {
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED_EXTRA)) {
            recreateRewardedAd(adUnitId);
            setQueueRewardStatesBroken(true);
            setShowCalled(false);
            loadAd("manualExpired");
        }
        return Unit.INSTANCE;
    }

    /**
     * Stops the expiration count when a show is invoked or a new request is sent, so an ad that is
     * shown or replaced does not expire afterwards.
     */
    private void notifyExpirationTimer(String reason) {
        if (getExpirationTracker() != null) {
            getExpirationTracker().stop(reason);
        }
    }

    private void setQueueRewardStatesBroken(boolean queueRewardStatesBroken) {
        this.queueRewardStatesBroken = queueRewardStatesBroken;
    }

    private boolean isQueueRewardStatesOk() {
        return !this.queueRewardStatesBroken;
    }

    /**
     * True between onAdDisplayed and onAdHidden, meaning an impression is on screen without a
     * close callback yet.
     */
    private boolean isImpressionMissing() {
        return !isAdHidden() && rewardGiven;
    }

    /**
     * Cleared before each request so the close event does not carry the creative id generated for
     * an earlier ad.
     */
    private void clearGeneratedCreativeId() {
        generatedCreativeId = "";
    }

    /**
     * Destroys the old instance before it is replaced. If activity is null, rewardedAd stays null,
     * so loadAdInternal sends no SDK request and isAdReady reports false.
     */
    private void recreateRewardedAd(String adUnit) {
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        rewardedAd = null;
        if (activity != null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnit, activity);
            attachListeners(rewardedAd);
        }
    }

    private void setRewardGiven(boolean value) {
        rewardGiven = value;
    }

    /**
     * Sends an "ad_sdk_data" event with the value "rewardedExtraSkipped" when a load is skipped
     * for lack of connection. The placement here is "coldstart" or "hotstart".
     */
    private void sendRewardedSkipped(String placement, FAdsApplovinMaxListener listener) {
        HashMap<String, String> data = new HashMap<>();
        data.put("connection", ConnectionUtils.getConnectionType(activity, false));
        data.put("placement", placement);
        data.put("event", "rewardedExtraSkipped");
        EventParamsUtils.addMediationTag(data);
        listener.FAdsEvent("ad_sdk_data", data, EventPriority.DEFAULT.getValue());
    }

    private void notifyListenerWithPlacement(String placement) {
        NullSafe.ifNotNull(this.mediationListener, listener -> sendRewardedSkipped(placement, listener));
    }


    //================================================================================
    // callbacks
    //================================================================================

    // MaxAdListener

    /**
     * Called when an ad is loaded.
     *
     * @param ad - {@link MaxAd}
     */
    @Override
    public final void onAdLoaded(MaxAd ad) {
        // Caches this ad's data, because showAd later builds its event from these fields without
        // an ad object.
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenue = ad.getRevenue();
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        formatLabel = ad.getFormat().getLabel();
        creativeIdExt = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";

        // Converts the ad's revenue. An empty result leaves the "revenue" key out below.
        String revenueStringUsd = EventParamsUtils.sendImpressionData(this.mediationListener, ad.getRevenue(), adUnitId, networkName);

        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(ad.getNetworkName()));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        NetworkAdUnitHelper.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id_ext", creativeIdExt);
        EventParamsUtils.putIfNotEmpty(eventParams, "revenue", revenueStringUsd);
        WaterfallHelper.reportWaterfallLatency(
                this.mediationListener,
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                ad.getWaterfall(),
                ad.getRequestLatencyMillis(),
                eventParams);
        addFloorParams(eventParams);

        waterfallTestName = WaterfallHelper.getWaterfallTestName(ad);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        // Adds the bidding flag only when the resolver finds the network response that filled this
        // ad.
        MaxNetworkResponseInfo responseInfo = responseInfoResolver.findLoadedNetworkResponse(ad);
        if (responseInfo != null) {
            AdFlags savedFlags = new AdFlags.Builder()
                    .setBidding(responseInfo.isBidding())
                    .build();
            String flags = responseInfoResolver.encodeBidding(savedFlags);
            eventParams.put("flags", flags);
        }
        EventParamsUtils.addMediationTag(eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra loaded %s ", eventParams);

        WaterfallHelper.printAdWaterfall(ad);
        // Each successful load restarts the manual expiration count for the network that filled
        // it.
        startExpirationTimer(networkName);
        // Picks the ad unit whose floor fits this ad's price, to be used on the next load.
        updateFloorAdUnit(revenue);

        // Resetting the retry timer, clearing loadStarted and the cold-start report all happen
        // only with a listener set. With none, loadAd treats the load as running until the 120 s
        // limit.
        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_rewardedExtra_cached", eventParams, EventPriority.DEFAULT.getValue());
            WaterfallHelper.logRewardedLongWaterfall(activity, true, null);
            retryTimer.reset();
            loadStarted = false;
            // Reports the launch load result as "1" once, on the first successful load.
            if (isColdStart) {
                isColdStart = false;
                LaunchEventTracker.report(LaunchEvent.LOAD_REWARDED, "1");
            }
        }

    }

    /**
     * Called when an ad fails to load.
     *
     * @param adUnitId - user provided Ad Unit's id.
     * @param error    - {@link MaxError}
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        WaterfallHelper.logRewardedLongWaterfall(activity, false, error.toString());
        // Runs the pending callback first so that the caller waiting on it learns of the failure.
        runPendingCallback();
        // Records the ad unit the SDK reports, which may be the segmented one rather than the
        // default.
        this.adUnitId = adUnitId;
        waterfallName = getErrorWaterfallName(error);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("error", EventParamsUtils.truncate(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", this.adUnitId);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);

        WaterfallHelper.reportWaterfallLatency(
                this.mediationListener,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                error.getWaterfall(),
                error.getRequestLatencyMillis(),
                eventParams);

        waterfallTestName = WaterfallHelper.getWaterfallTestName(error);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        EventParamsUtils.addMediationTag(eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra failed to load. error code = %s ", error, eventParams);
        WaterfallHelper.printErrorWaterfall(error);
        frequencyCapper.onLoadFailed(AdType.REWARDED_VIDEO);

        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_rewardedExtra_failed", eventParams, EventPriority.DEFAULT.getValue());
        }
        protectionTimer.stopProtectionTimer("rewarded");
        // After no fill on a switched ad unit, this aims the next load back at the default unit.
        resetSegmentation();
        // While active, it retries after the retry timer's delay. hidePending blocks every other
        // loadAd until the retry runs. When not active, it only deactivates and reports a skip if
        // the connection check is enabled and the device is offline.
        if (active) {
            hidePending = true;
            long retryInterval = retryTimer.getNextDelay();
            AdsLogger.Companion.writeLog("rewardedExtra postDelayed %s ", retryInterval);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hidePending = false; //hide timeout
                    loadAd(null);
                }
            }, retryInterval);
        } else {
            if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
                resetActive();
                notifyListenerWithPlacement(isColdStart ? "coldstart" : "hotstart");
            } else {
                AdsLogger.Companion.writeLog("RewardedExtra, error to invoke feature isNeedCheckConnection: %s", ConnectionUtils.isConnected());
            }
        }

        // Clears the show and load state so that the posted retry's loadAd is not refused.
        loadStarted = false;
        setShowCalled(false);
        setRewardGiven(false);
        // the launch load result is reported only on cold start
        if (isColdStart) {
            isColdStart = false;
            LaunchEventTracker.report(LaunchEvent.LOAD_REWARDED, "0");
        }
    }

    @Override
    public void onAdRequestStarted(String adUnit) {
        // Sends the request-started event only when IS_EVENT_REQUEST_STARTED is enabled.
        if (featureFlags.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            sendRequestStarted(adUnit);
        }
    }


    /**
     * Called when a revenue of impression was Paid.
     *
     * @param ad the {@link MaxAd} of ad network
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Hands each paid revenue to the revenue tracker, along with the listener, for reporting.
        revenueTracker.onAdEvent(ad, mediationListener, AdType.REWARDED_VIDEO);
        AdsLogger.Companion.writeLog("rewardedExtra onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        // Kept for the close event's "creative_id_ext" key, and cleared at each new request.
        generatedCreativeId = creativeId;
        AdsLogger.Companion.writeLog("RewardedExtra. Creative id generated");
    }

    private void runPendingCallback() {
        // Does nothing while no callback has been set.
        NullSafe.ifNotNull(pendingCallback, Function0::invoke);
    }

    /**
     * Called when an ad is displayed.
     *
     * @param ad - {@link MaxAd}
     */
    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Runs the pending callback before any state changes.
        runPendingCallback();
        // From here until hide, isImpressionMissing is true, which lets the protection timer tell
        // that a close callback is still owed.
        adHidden = false;
        setRewardGiven(true);
        lastEventTime = SystemClock.elapsedRealtime();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        creativeIdExt = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenue = ad.getRevenue();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        formatLabel = ad.getFormat().getLabel();
        networkPlacement = ad.getNetworkPlacement();

        // The impression event carries the ad's real revenue.
        String revenueStringUsd = EventParamsUtils.sendImpressionData(this.mediationListener, ad.getRevenue(), adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        NetworkAdUnitHelper.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        EventParamsUtils.putIfNotEmpty(eventParams, "revenue", revenueStringUsd);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id_ext", creativeIdExt);
        addFloorParams(eventParams);

        waterfallTestName = WaterfallHelper.getWaterfallTestName(ad);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo responseInfo = responseInfoResolver.findLoadedNetworkResponse(ad);
        if (responseInfo != null) {
            AdFlags savedFlags = new AdFlags.Builder()
                    .setBidding(responseInfo.isBidding())
                    .build();
            String flags = responseInfoResolver.encodeBidding(savedFlags);
            eventParams.put("flags", flags);
        }
        EventParamsUtils.addMediationTag(eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra show %s ", eventParams);

        // A second conversion uses getEffectiveRevenue, so the impression callback gets -1 instead
        // of the ad's revenue when the network is "APPLOVIN_DIRECTSOLD" in any letter case.
        String revenueStringUsdFloat = EventParamsUtils.sendImpressionData(this.mediationListener, getEffectiveRevenue(), adUnitId, networkName);
        ImpressionCallback callback = displayCallback;
        if (callback != null) {
            callback.onImpression(revenueStringUsdFloat, ImpressionDataFactory.builder.create(
                    networkName,
                    adUnitId,
                    formatLabel,
                    revenueStringUsdFloat,
                    revenuePrecision));
        }

        if (mediationListener != null) {
            // Calls sendImmediately with the feature flags, then also sends the same event through
            // FAdsEvent.
            ImmediateEventSender.Companion.sendImmediately(
                    mediationListener, featureFlags, "ad_rewardedExtra_impression", eventParams, EventPriority.IMPORTANT.getValue());
            mediationListener.FAdsEvent("ad_rewardedExtra_impression", eventParams, EventPriority.IMPORTANT.getValue());
        }
        // The frequency capper counts the displayed ad through its onAdLoaded call.
        frequencyCapper.onAdLoaded(AdType.REWARDED_VIDEO);
        impressionReporter.reportCustomImpression(networkName, adUnitId, formatLabel, revenueStringUsd, revenuePrecision, mediationListener, featureFlags);
        loadStarted = false;
    }

    /**
     * Called when an ad fails to display.
     *
     * @param ad    - {@link MaxAd}
     * @param error - {@link MaxError}
     */
    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Passes the ad's ad unit and network name straight on as the non-null arguments of
        // onPlaybackFailed.
        onPlaybackFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), error);
    }

    private void sendRequestStarted(String adUnit) {
        // Uses a local map, so the shared eventParams of the current cycle is left untouched.
        final HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("event", "max_request_started");
        eventParams.put("adUnit", adUnit);
        EventParamsUtils.addMediationTag(eventParams);
        if (mediationListener != null) {
            this.mediationListener.FAdsEvent("ad_sdk_data", eventParams, EventPriority.DEFAULT.getValue());
        }
    }

    private void setRewardPending(boolean state) {
        rewardPending = state;
    }

    private boolean isRewardPending() {
        return rewardPending;
    }

    private void setRewardSent(boolean rewardSent) {
        this.rewardSent = rewardSent;
    }

    /**
     * Set only by onUserRewarded and cleared by resetFlags at each load. While true, no fallback
     * reward is sent.
     */
    private boolean isRewardSent() {
        return rewardSent;
    }

    /**
     * Called when an ad is hidden.
     *
     * @param ad - {@link MaxAd}
     */
    @Override
    public final void onAdHidden(MaxAd ad) {
        // Clears the display state, so isImpressionMissing turns false and showCalled no longer
        // blocks loadAd.
        adHidden = true;
        setShowCalled(false);
        setRewardGiven(false);
        lastEventTime = SystemClock.elapsedRealtime();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(networkName));
        eventParams.put("adUnit", adUnitId);
        EventParamsUtils.addMediationTag(eventParams);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        // The close event takes "creative_id_ext" from the creative id generated by the review
        // callback, not from the cached creativeIdExt.
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id_ext", generatedCreativeId);
        AdsLogger.Companion.writeLog("rewardedExtra closed %s ", eventParams);

        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_rewardedExtra_close", eventParams, EventPriority.IMPORTANT.getValue());
        }
        loadStarted = false;
        // hidePending blocks every other loadAd during the 3000 ms wait. The posted runnable
        // clears it and requests the next ad itself.
        hidePending = true;
        protectionTimer.stopProtectionTimer("rewarded");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {   //rewarded after close
                hidePending = false;
                loadAd(null);//auto
            }
        }, 3000L);
    }

    /**
     * ================================================================================
     * <p>
     * </p>EXPIRATION<p>
     *
     * * ================================================================================
     */

    @Nullable
    private ExpirationTracker getExpirationTracker() {
        // Creates the tracker only on first use while the flag is on, using the network list from
        // params.getMrecWaterfall(). Turning the flag off drops it, and turning it on again builds
        // a new one from the current params.
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED_EXTRA)) {
            if (expirationTracker == null) {
                expirationTracker = new ManualExpirationTracker(params.getMrecWaterfall(), this.activity, AdType.REWARDED_VIDEO_EXTRA);
            }
            return expirationTracker;
        } else {
            expirationTracker = null;
        }
        return expirationTracker;
    }

    /**
     * Pushes the new network list to the tracker right away, although the staged params themselves
     * take effect only at the next load.
     */
    private void updateExpirationParams(FAdsParams params) {
        if (getExpirationTracker() != null) {
            getExpirationTracker().setNetworksExpired(params.getMrecWaterfall());
        }
    }


    /**
     * ================================================================================
     * <p>
     * </p>VIDEO HELPER<p>
     *
     * * ================================================================================
     */
    private void addFloorParams(HashMap<String, String> params) {
        // Adds "floor_from" with the floor of the current ad unit, and only when segmentation by
        // ad unit is enabled.
        if (isSegmentationByAdUnit()) {
            EventParamsUtils.putIfNotEmpty(params, "floor_from", String.valueOf(floorResolver.getFloorForAdUnit(adUnitId, AdType.REWARDED_VIDEO)));
        }
    }

    /**
     * Called when the rewarded ad is displayed.
     */
    @Override
    public final void onRewardedVideoStarted(MaxAd ad) {
    }

    /**
     * Called when the rewarded ad is completed.
     */
    @Override
    public final void onRewardedVideoCompleted(MaxAd ad) {
        // Only logs, since the reward is handled in onUserRewarded.
        AdsLogger.Companion.writeLog("rewardedExtra onRewardedVideoCompleted %s ", ad.getNetworkName());
    }

    /**
     * Called when the user should be rewarded for watching a rewarded ad.
     */
    @SuppressWarnings({"DuplicatedCode"})
    @Override
    public final void onUserRewarded(MaxAd ad, MaxReward reward) {
        lastEventTime = SystemClock.elapsedRealtime();
        // Uses the revenue and ad unit cached at display rather than values from this ad object.
        String revenueStringUsd = EventParamsUtils.sendImpressionData(mediationListener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(ad.getNetworkName()));
        eventParams.put("adUnit", getAdUnitId());
        eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
        eventParams.put("tag", getTag() != null ? getTag() : "");
        EventParamsUtils.putIfNotEmpty(eventParams, "revenue", revenueStringUsd);
        EventParamsUtils.addMediationTag(eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra completed %s ", eventParams);

        // Suppressed when the fallback reward was already sent in this cycle. Setting rewardSent
        // first makes any later fallback return early.
        if (!isRewardPending() && mediationListener != null) {
            setRewardSent(true);
            mediationListener.FAdsEvent("ad_rewardedExtra_shouldreward", eventParams, EventPriority.IMPORTANT.getValue());
            mediationListener.FAdsShouldReward();
        }
    }

    /**
     * Called when an ad is clicked.
     *
     * @param ad - {@link MaxAd}
     */
    @Override
    public final void onAdClicked(MaxAd ad) {
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        creativeIdExt = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        networkPlacement = ad.getNetworkPlacement();
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        NetworkAdUnitHelper.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id_ext", creativeIdExt);

        waterfallTestName = WaterfallHelper.getWaterfallTestName(ad);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        EventParamsUtils.addMediationTag(eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra clicked %s ", eventParams);
        // Starts request-state tracking for the click before the event itself is sent.
        eventLogger.onTrackingStart("ad_rewardedExtra_click", eventParams);
        if (mediationListener != null) {
            ImmediateEventSender.Companion.sendImmediately(
                    mediationListener, featureFlags, "ad_rewardedExtra_click", eventParams, EventPriority.IMPORTANT.getValue());
            mediationListener.FAdsEvent("ad_rewardedExtra_click", eventParams, EventPriority.IMPORTANT.getValue());
        }
        // Clears the in-flight mark so a later loadAd is not refused because of it.
        loadStarted = false;
    }

    private boolean isAdUnitChanged() {
        // True once a segmentation switch has moved the current ad unit away from the configured
        // default. Returns false when adUnitId is null.
        return adUnitId != null && !adUnitId.equals(params.getAdUnitBannerExtra());
    }

    private boolean isSegmentationByAdUnit() {
        return featureFlags.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    private String getPlacement() {
        return placement;
    }

    @Nullable
    private String getTag() {
        return tag;
    }

    private void resetSegmentation() {
        // For example, if unit B fails to fill after a switch from default A, targetAdUnit becomes
        // A and the next loadAd switches back.
        if (isSegmentationByAdUnit() && isAdUnitChanged()) {
            AdsLogger.Companion.writeLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [rewardedExtra]");
            targetAdUnit = params.getAdUnitBannerExtra();
        }
    }

    private void checkAdUnitSegmentation() {
        // Runs just before each request. A pending target that differs from the current unit
        // becomes the ad unit, the SDK instance is recreated and an
        // "ad_rewardedExtra_adunit_changed" event reports both floors.
        if (isSegmentationByAdUnit()) {
            if (targetAdUnit != null && !targetAdUnit.equals(adUnitId)) {
                // Floors are read before adUnitId changes, so "floor_from" belongs to the old
                // unit.
                String fromFloor = String.valueOf(floorResolver.getFloorForAdUnit(adUnitId, AdType.REWARDED_VIDEO));
                String targetFloor = String.valueOf(floorResolver.getFloorForAdUnit(targetAdUnit, AdType.REWARDED_VIDEO));
                eventParams.clear();
                EventParamsUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
                EventParamsUtils.putIfNotEmpty(eventParams, "adUnit_target", targetAdUnit);
                EventParamsUtils.putIfNotEmpty(eventParams, "floor_from", fromFloor);
                EventParamsUtils.putIfNotEmpty(eventParams, "floor_from_target", targetFloor);
                EventParamsUtils.addMediationTag(eventParams);

                // adUnitId is set before recreating the instance, so both the new instance and the
                // request event use the target unit. Clearing targetAdUnit makes the switch happen
                // only once.
                adUnitId = targetAdUnit;
                targetAdUnit = null;
                recreateRewardedAd(adUnitId);
                if (mediationListener != null) {
                    mediationListener.FAdsEvent("ad_rewardedExtra_adunit_changed", eventParams, EventPriority.IMPORTANT.getValue());
                }
                AdsLogger.Companion.writeLog("[Segmentation WF by adUnit] loading with new adunit [rewardedExtra]");
            }
        }
    }

    private void resetFlags() {
        // Called once per real load, so the reward exclusion between onUserRewarded and the
        // fallback covers one load and show cycle.
        setRewardPending(false);
        setRewardSent(false);
    }

    boolean isAdHidden() {
        return adHidden;
    }

    // API METHODS

    /**
     * set the listener for MAX events
     *
     * @param listener the {@link FAdsApplovinMaxListener}
     */
    final void setListener(FAdsApplovinMaxListener listener) {
        // Replaces the listener that every later event and reward goes to.
        this.mediationListener = listener;
    }

    /**
     * This method updates the configuration of waterfall
     *
     * @param params it is model of FAdsParams structure
     */
    final void setParams(@NonNull FAdsParams params) {
        // Only stages the params. The ad unit and retry settings change at the next loadAd that
        // passes its gates, while the expiration network list updates at once.
        this.pendingParams = params;
        updateExpirationParams(params);
        AdsLogger.Companion.writeLog("rewardedExtra setFadsParamsUpdated ok %s ", params);
    }


    /**
     * ================================================================================
     * <p>
     * </p>POST LOAD DEBUG TEST FEATURES<p>
     *
     * * ================================================================================
     */

    /**
     * Reports that the rewarded advertisement failed to show
     */
    public final void showRewarded() {
        // Marks the queue broken so that isAdReady reports false, then reports a failed show with
        // a test error. The network label is "TestFailToShow" when that test option is on, and the
        // cached network otherwise. The fallback reward may follow.
        setQueueRewardStatesBroken(true);
        setShowCalled(false);

        if (featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            sendFailToShow("TestFailToShow", new TestMaxError("rewarded"));
        } else {
            sendFailToShow(null, new TestMaxError("rewarded"));
        }
    }

    /**
     * Method to show the rewarded advertisement
     *
     * @param placement the {@code String} placement name of ad
     */
    final void showAd(@Nullable String placement, @Nullable String tag) {
        // Stores placement and tag first, because the display, click and reward events read them
        // later.
        setPlacement(placement);
        setTag(tag);
        // The show event is built only from data cached at load, since no ad object is passed in.
        String revenueStringUsd = EventParamsUtils.sendImpressionData(mediationListener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(networkName));
        eventParams.put("adUnit", adUnitId);
        //additional fields
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("placement", placement != null ? placement : "");
        NetworkAdUnitHelper.instance.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        EventParamsUtils.putIfNotEmpty(eventParams, "revenue", revenueStringUsd);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        EventParamsUtils.putIfNotEmpty(eventParams, "creative_id_ext", creativeIdExt);
        addFloorParams(eventParams);
        EventParamsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        EventParamsUtils.addMediationTag(eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra show called %s ", eventParams);

        // Showing ends the manual expiration count for the loaded ad.
        notifyExpirationTimer("the display of the ad was invoked");

        if (mediationListener != null) {
            // Fullscreen start is reported before the readiness check, so the not-ready branch
            // pairs it with an end.
            mediationListener.FAdsEvent("ad_rewardedExtra_show", eventParams, EventPriority.IMPORTANT.getValue());
            mediationListener.FAdsStartedFullscreen();
        }

        // When no ad is ready, it ends fullscreen at once and tries to load. loadAd may still
        // refuse because of the active, connection or pending-reload gates.
        if (rewardedAd == null || !isAdReady()) {
            if (mediationListener != null) {
                mediationListener.FAdsEndedFullscreen();
            }
            loadAd(null);
            return;
        }

        // The test options take the place of the real show. Fail-to-play simulates a playback
        // failure with the cached ids, and fail-to-show only logs, so no ad appears.
        if (featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
            AdsLogger.Companion.writeLog("!!!_ATTENTION_!!!, RewardedExtra option fail to play is enabled.");
            runPendingCallback();
            String currentAdUnit = adUnitId != null ? adUnitId : "";
            onPlaybackFailed(currentAdUnit, "TestFailToPlay", creativeId, creativeIdExt, new TestMaxError("rewarded"));
        } else if (featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            AdsLogger.Companion.writeLog("!!!_ATTENTION_!!!, RewardedExtra option fail to show is enabled.");
        } else {
            rewardedAd.showAd();
        }
    }

    /**
     * Overwrites the cached ad data with the failed ad's values and sends a fail-to-play event
     * with both the MAX error and the mediated network error. It may grant the fallback reward. It
     * then marks the queue broken so the failed ad is not reported ready, clears the show state
     * and reloads at once.
     */
    private void onPlaybackFailed(@NonNull String adUnitId,
                                  @NonNull String name,
                                  @Nullable String creativeId,
                                  @Nullable String creativeIdExt,
                                  MaxError error) {
        AdsLogger.Companion.writeLog("rewardedExtra onAdDisplayFailed: %s ", error.toString());
        runPendingCallback();
        this.adUnitId = adUnitId;
        this.networkName = name;
        this.creativeId = creativeId != null ? creativeId : "";
        this.creativeIdExt = creativeIdExt != null ? creativeIdExt : "";
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.adNetworkName(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("error", EventParamsUtils.truncate(error.getMessage()));
        this.eventParams.put("error_code", String.valueOf(error.getCode()));
        this.eventParams.put("error_mediation", EventParamsUtils.truncate(error.getMediatedNetworkErrorMessage()));
        this.eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.creativeIdExt);
        EventParamsUtils.addMediationTag(this.eventParams);
        AdsLogger.Companion.writeLog("rewardedExtra playback error %s ", this.eventParams);
        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_rewardedExtra_failtoplay", this.eventParams, EventPriority.IMPORTANT.getValue());
            sendShouldRewardFallback(mediationListener, this.eventParams, "failtoplay");
        }
        loadStarted = false;
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        setRewardGiven(false);
        loadAd(null); //auto
    }

    /**
     * Method to save state of calling of showAd method
     *
     * @param showCalled the {@code boolean} flag to save state of showing of ad
     */
    final void setShowCalled(boolean showCalled) {
        // Stores the flag that makes loadAd refuse to request until a hide, a failure or a reset
        // clears it.
        this.showCalled = showCalled;
    }


    /**
     * ================================================================================
     * <p>
     * </p>LOAD/SHOW CYCLE<p>
     *
     * * ================================================================================
     */

    /**
     * Method to load the reward advertisement
     */
    final void loadAd(@Nullable final String placement) {
        // The connectivity check comes before the active check, so going offline deactivates
        // loading even when already inactive, and the skip is reported.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            resetActive();
            notifyListenerWithPlacement(isColdStart ? "coldstart" : "hotstart");
            return;
        }

        if (!active) {
            return;
        }

        // a load that has been pending for more than 120 sec is treated as finished
        if (loadStarted && ((SystemClock.elapsedRealtime() - loadStartTime) > 120000)) {
            loadStarted = false;
        }

        // Refuses while an ad is usable, a request is in flight, a reload is queued or a show is
        // pending.
        if (isAdReady() || loadStarted || hidePending || showCalled) {
            final String msg = "rewardedExtra loading in process %s";
            AdsLogger.Companion.writeLog(msg, this.eventParams);
            AdsLogger.Companion.writeLog("rewardedExtra state, isRewardedStartLoad: %s %s %s ", loadStarted, ", isShowCalled: ", showCalled);
            return;
        }

        // The order matters here. Reward flags reset for the new cycle, staged params may change
        // and recreate the ad unit, and then a segmentation target may switch it again before the
        // request goes out.
        frequencyCapper.onStart();
        resetFlags();
        applyNewAdUnitId();
        checkAdUnitSegmentation();

        // loadStarted is set before any auction starts, so a second loadAd during the auction
        // returns at the gate.
        loadStartTime = SystemClock.elapsedRealtime();
        loadStarted = true;

        // When bidders are configured, the request waits for the auction's result and sends its
        // mediation extra. Otherwise it is sent directly with no extra.
        if (BiddingLoader.INSTANCE.hasBidders(params.getRewardedSegments())) {
            BiddingLoader.INSTANCE.startAuction(activity, params, (mediationExtra, bid) -> loadAdWithType(placement, mediationExtra, bid));
        } else {
            loadAdInternal(null, null, placement);
        }
    }

    /**
     * Reorders the auction callback's arguments to match loadAdInternal.
     */
    private void loadAdWithType(String placement, String extraKey, Object value) {
        loadAdInternal(extraKey, value, placement);
    }

    private void loadAdInternal(@Nullable String extraKey, @Nullable Object value, @Nullable String placement) {
        // Checks connectivity again because this can run later, from the auction callback. On
        // failure it clears loadStarted so later loads are not refused.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            resetActive();
            loadStarted = false;
            notifyListenerWithPlacement(isColdStart ? "coldstart" : "hotstart");
        } else {
            WaterfallHelper.startRewardedTimer();
            protectionTimer.stopProtectionTimer("rewarded");

            // The auction's extra is set on the instance before loadAd. If rewardedAd is null, no
            // SDK request is made but the request event is still sent.
            if (rewardedAd != null) {
                if (extraKey != null) {
                    rewardedAd.setLocalExtraParameter(extraKey, value);
                }
                rewardedAd.loadAd();
            }
            clearGeneratedCreativeId();
            eventParams.clear();
            eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
            eventParams.put("adUnit", adUnitId);

            // The "type" key carries the loadAd argument, for example "manualExpired", and is left
            // out when that argument is null.
            EventParamsUtils.putIfNotEmpty(eventParams, "type", placement);
            EventParamsUtils.addMediationTag(eventParams);
            addFloorParams(eventParams);
            AdsLogger.Companion.writeLog("rewardedExtra request %s ", eventParams);
            notifyExpirationTimer("request for ads");
            if (mediationListener != null) {
                mediationListener.FAdsEvent("ad_rewardedExtra_request", eventParams, EventPriority.IMPORTANT.getValue());
            }
            // Clearing the broken mark lets isAdReady report true once the SDK reports ready.
            setQueueRewardStatesBroken(false);
        }
    }

    /**
     * Sets whether rewarded ads should be loaded
     *
     * @param active the {@code boolean} active state
     */
    final void setActive(boolean active) {
        // Only a change from inactive to active, with no request in flight, schedules a load, 1000
        // ms later. The runnable checks the connection and readiness again before it calls loadAd.
        if ((this.active != active) && active && !loadStarted) {
            this.active = true;

            AdsLogger.Companion.writeLog("rewardedExtra setActive: %s ", active);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
                        resetActive();
                    } else {
                        if (isAdReady() || isShowCalled()) {
                            logActiveState(active);
                            return;
                        }
                        loadAd(null);
                    }
                }
            }, 1000);
        } else {
            // Every other case, including deactivation, only logs.
            logActiveState(active);
        }
        // The new value is stored in every case, so setActive(false) makes queued runnables'
        // loadAd calls return.
        this.active = active;
    }

    /**
     * Method to destroy the reward video advertisement
     */
    final void destroy() {
        // Deactivates first so queued reloads do nothing, then releases the instance and the
        // activity. Exceptions are only logged.
        try {
            setActive(false);
            protectionTimer.stopProtectionTimer("rewarded");
            NullSafe.ifNotNull(rewardedAd, MaxRewardedAd::destroy);
            rewardedAd = null;
            activity = null;
            AdsLogger.Companion.writeLog("rewardedExtra try to destroyRewardedVideo ");
            AdsLogger.Companion.writeLog("rewardedExtra hasVideo video for adUnitId: %s ", isAdReady());
        } catch (Exception ex) {
            AdsLogger.Companion.writeLog("rewardedExtra destroy error: %s ", ex.getLocalizedMessage());
        }
    }

    /**
     * Method for check if advertisement is loaded or not before show
     */
    final boolean isAdReady() {
        // Needs an instance, the SDK's ready state and an unbroken queue. Any failure, forced
        // expiry or protection reset therefore makes it false until the next request.
        return rewardedAd != null && rewardedAd.isReady() && isQueueRewardStatesOk();
    }


    final boolean isShowCalled() {
        return showCalled;
    }

    /**
     * Returns -1 for the "APPLOVIN_DIRECTSOLD" network in any letter case and the cached revenue
     * otherwise. For example, cached revenue 0.02 from another network returns 0.02.
     */
    final double getEffectiveRevenue() {
        return (networkName != null && networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD"))
                ? -1 : revenue;
    }

    /**
     * Arms the protection timer only while the ad is not hidden and either an impression is open
     * or a show is pending. When the timer fires, it treats the ad as closed, marks the queue
     * broken and reloads.
     */
    protected void enableProtectionWhenNotReceived() {

        if ((isImpressionMissing() || isShowCalled()) && !isAdHidden()) {

            protectionTimer.startProtectionTimer("rewarded", new Action() {
                @Override
                public void invoke() {
                    AdsLogger.Companion.writeLog("rewardedExtra stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    loadStarted = false;
                    adHidden = true;
                    showCalled = false;
                    hidePending = false;
                    setRewardGiven(false);
                    // Marking the queue broken keeps the previously shown ad from being reported
                    // ready before the new request.
                    setQueueRewardStatesBroken(true);
                    loadAd(null);//auto
                }
            });
        } else {
            AdsLogger.Companion.writeLog("rewardExtra enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ",
                    isImpressionMissing());
            AdsLogger.Companion.writeLog("rewardExtra enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        }
    }

    /**
     * Returns 0 until a display, reward or hide has happened.
     */
    final long getLastEventTime() {
        return lastEventTime;
    }
}
