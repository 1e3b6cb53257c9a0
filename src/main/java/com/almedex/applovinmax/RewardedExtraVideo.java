/*
 * Drives one AppLovin MAX rewarded ad for the extra rewarded slot through loading, showing and
 * reloading, and reports each step as an analytics event to the host listener. setActive(true)
 * posts a startLoad, which checks connectivity, activity and in-flight flags, applies pending
 * params and any segmentation ad unit switch, then runs loadAd either directly or after a
 * header-bidding auction. The SDK callbacks that follow refresh the cached ad metadata, rebuild
 * the shared eventParams map and, after a hide or a failure, post the next startLoad through the
 * main-thread handler. The flags isStartLoad, isRetryPending, isShowCalled and isRewardQueueBroken
 * gate loading and readiness, while isRewardGranted and isRewardFallbackSent keep onUserRewarded
 * and the failure fallback from both rewarding the same ad.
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
import com.almedex.applovinmax.feature.FAdsAdExpirationDelegate;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI;
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider;
import com.almedex.applovinmax.featureprovider.FeatureFlags;
import com.almedex.applovinmax.logs.LogManager;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI;
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.applovinmax.usecases.FAdsEventImmediatelyUseCase;
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase;
import com.almedex.applovinmax.usecases.FlagsParams;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCase;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCaseImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as the ad, revenue, review and request listener in attachListeners, so the SDK
 * callbacks for the current MaxRewardedAd all land on this instance.
 */
class RewardedExtraVideo implements MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Started only in enableProtectionIfNotReceived and stopped on hide, load failure, each load
     * request and destroy, always under the "rewarded" key.
     */
    private final FAdsProtectionTimer fadsTimer;
    private final FAdsRevenueResolverUseCase revenueResolver;
    private final FAdsCustomAdImpressionUseCase customImpressionUseCase;
    private final FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase;
    private FAdsBackgroundTimeTrackingUseCase backgroundTimeTrackingUseCase;
    private FAdsPrepareParamsForEventUseCase prepareParamsUseCase;
    private final FeatureFlagProvider featureFlagProvider;
    /**
     * Starts true because nothing is on screen; onAdDisplayed sets it false, and onAdHidden or the
     * protection timeout sets it back to true.
     */
    private boolean isAdClosed = true;
    /**
     * SystemClock.elapsedRealtime of the last display, hide or reward, read by callers through
     * getLastEventElapsedTime.
     */
    private long lastEventElapsedTime;
    /**
     * True while a load is in flight; startLoad treats a load whose loadStartTime is more than two
     * minutes old as stale and clears this flag.
     */
    private boolean isStartLoad;
    private long loadStartTime;
    private FAdsApplovinMaxListener listener;
    private FAdsParams fadsParams;
    /**
     * One map reused for every event: each builder clears it first, and the same map object is
     * handed to the listener each time.
     */
    private HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Chooses "coldstart" or "hotstart" for skipped events; the first load outcome is also stored
     * once in FAdsLogger as "1" on success or "0" on failure.
     */
    private boolean isFirstLoad = true;
    /**
     * Supplies the retry delay after a load failure and is reset after a successful load;
     * applyPendingParams rebuilds it from new params.
     */
    private FAdsRequestDelay requestDelay;
    /**
     * Only while this is true does startLoad request ads and does onAdLoadFailed schedule a retry.
     */
    private boolean isActive;
    /**
     * Built lazily by getOrCreateExpiredUseCase and kept only while the manual expiration flag is
     * on.
     */
    private FAdsExpiredUseCase expiredUseCase;

    /**
     * Run on display, display failure and load failure; it is never cleared after running, so it
     * fires again on later events until replaced.
     */
    @Nullable
    private Function0<Unit> pendingCallback;

    private Handler handler;
    /**
     * Set while a delayed startLoad posted by onAdHidden or onAdLoadFailed is waiting; startLoad
     * ignores calls while it is set.
     */
    private boolean isRetryPending;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    /**
     * Params from setFadsParamsUpdated wait here and take effect only when startLoad actually
     * begins a new load.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    private Activity activity;
    /**
     * Set through setShowCalled by the caller; while true, startLoad does not reload and
     * protection can start.
     */
    private boolean isShowCalled = false;
    private boolean isRealImpressionReceived = false;
    /**
     * When true, isAdReady reports false even if the SDK holds an ad; loadAd clears it once a new
     * request is made.
     */
    private boolean isRewardQueueBroken = false;
    private final FadsUserReportingCommonAPI userReporting;

    /**
     * Ad metadata below is refreshed by the SDK callbacks and read back when building events;
     * fields copied without a null check, such as networkName and revenuePrecision, can hold null.
     */
    @Nullable
    private String creativeId = "";
    private double revenue = 0;
    private @Nullable String adUnitId = "";
    /**
     * Ad unit picked by segmentation after a load; changeAdUnitIfNeeded switches to it on the next
     * load and then clears it.
     */
    @Nullable
    private String targetAdUnitId = null;
    private @Nullable String networkName = "";
    private @Nullable String adFormatLabel = "";
    private @Nullable String revenuePrecision = "";
    private @Nullable String dspId = "";
    private @Nullable String dspName = "";
    private @Nullable String adReviewCreativeId = "";
    /**
     * Set by onCreativeIdGenerated, cleared on each loadAd and reported only in the close event.
     */
    @Nullable
    private String creativeIdGenerated = "";

    private @Nullable String waterfallName = "";
    private @Nullable String networkPlacement = "";
    private @Nullable String waterfallTestName = "";
    /**
     * Together with isRewardFallbackSent this keeps one reward per ad: the fallback sets this
     * flag, onUserRewarded sets the other, and resetActiveFlags clears both for each new load.
     */
    private boolean isRewardGranted = false;
    private boolean isRewardFallbackSent = false;

    /**
     * Null after destroyRewardedVideo, or after recreateRewardedAd runs while the activity is
     * null.
     */
    @Nullable
    private MaxRewardedAd rewardedAd;

    /**
     * Wires the collaborators and obtains the SDK ad for the configured extra ad unit, but does
     * not load; loading begins with setActive(true) or startLoad.
     */
    RewardedExtraVideo(
            @NonNull Activity activity,
            FAdsParams fAdsParams,
            FAdsApplovinMaxListener listener,
            FadsUserReportingCommonAPI userReporting,
            FAdsRevenueResolverUseCase revenueResolver,
            FAdsCustomAdImpressionUseCase customImpressionUseCase,
            FeatureFlagProvider featureFlagProvider,
            FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase,
            FAdsBackgroundTimeTrackingUseCase backgroundTimeTrackingUseCase,
            FAdsPrepareParamsForEventUseCase prepareParamsUseCase
    ) {

        this.adUnitId = fAdsParams.getAdUnitRewardedExtra();
        this.fadsTimer = new FAdsProtectionTimer(activity);
        this.revenueResolver = revenueResolver;
        this.customImpressionUseCase = customImpressionUseCase;
        this.segmentationUseCase = segmentationUseCase;
        this.backgroundTimeTrackingUseCase = backgroundTimeTrackingUseCase;
        this.prepareParamsUseCase = prepareParamsUseCase;
        // The listener must be set before attachListeners below, because that method hands the
        // current listener to the expiration delegate.
        this.listener = listener;
        this.activity = activity;
        this.fadsParams = fAdsParams;
        this.requestDelay = new FAdsRequestDelay(15000L, fAdsParams.getRewardedRequestDelay());
        // Bound to the activity's main looper, so every delayed reload posted here runs on the
        // main thread.
        this.handler = new Handler(activity.getMainLooper());

        this.userReporting = userReporting;

        this.featureFlagProvider = featureFlagProvider;

        rewardedAd = MaxRewardedAd.getInstance(getAdUnitId(), this.activity);
        attachListeners(rewardedAd);
    }

    private String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    private String getTag() {
        return tag;
    }

    /**
     * Re-reads the flag on every call: turning it off drops the instance, and turning it on again
     * builds a fresh one from the current fadsParams expired-network list.
     */
    @Nullable
    private FAdsExpiredUseCase getOrCreateExpiredUseCase() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED_EXTRA)) {
            expiredUseCase = (expiredUseCase != null)
                    ? expiredUseCase
                    : new FAdsExpiredUseCaseImpl(fadsParams.getArrayOfNetworkExpiredRewardedExtra(), activity, AdFormat.REWARDED_VIDEO_EXTRA);
        } else {
            expiredUseCase = null;
        }
        return expiredUseCase;
    }

    @Nullable
    private String getPlacement() {
        return placement;
    }

    /**
     * Does nothing when no callback has been set.
     */
    private void invokePendingCallback() {
        FAdsNullabilityExtensionKt.objectNotNull(pendingCallback, Function0::invoke);
    }

    /**
     * True when the active ad unit differs from the configured default, for example after a
     * segmentation switch; false when adUnitId is null.
     */
    private boolean hasAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(fadsParams.getAdUnitRewardedExtra());
    }

    private boolean isSegmentationEnabled() {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private boolean isRewardGranted() {
        return isRewardGranted;
    }

    private boolean isRewardFallbackSent() {
        return isRewardFallbackSent;
    }

    /**
     * Called on load failure so that the next changeAdUnitIfNeeded returns the slot to the default
     * ad unit.
     */
    private void resetSegmentationAdUnit() {
        if (isSegmentationEnabled() && hasAdUnitChanged()) {
            LogManager.Companion.writeLogs("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [rewardedExtra]");
            targetAdUnitId = fadsParams.getAdUnitRewardedExtra();
        }
    }

    /**
     * Runs at the start of each real load so that the next ad can be rewarded once again.
     */
    private void resetActiveFlags() {
        setRewardGranted(false);
        setFallbackRewardSent(false);
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    /**
     * Direct-sold impressions, matched without regard to case, report -1 instead of their revenue;
     * for example networkName "applovin_directsold" with revenue 0.02 yields -1, and any other
     * network yields 0.02.
     */
    final double getAdjustedRevenue() {
        return (networkName != null && networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) ? -1 : revenue;
    }

    final long getLastEventElapsedTime() {
        return lastEventElapsedTime;
    }

    /**
     * Refreshes the metadata from the clicked ad, but not revenue, then sends the click to
     * background tracking and to both immediate channels.
     */
    @Override
    public final void onAdClicked(MaxAd maxAd) {

        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        networkPlacement = maxAd.getNetworkPlacement();

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(eventParams);

        // The background tracker gets the map before EVENT_ID and USER_ID are added below.
        backgroundTimeTrackingUseCase.clickFromSDK("ad_rewardedExtra_click", eventParams);
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", fadsParams.getUserIdFromClient());
        LogManager.Companion.writeLogs("rewardedExtra clicked %s ", eventParams);

        if (listener != null) {
            listener.FAdsEventImmediately("ad_rewardedExtra_click", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_rewardedExtra_click"), eventParams, EventLevel.IMPORTANT.level());
        }

        // Clears the in-flight flag so that a later startLoad is not held back by it.
        isStartLoad = false;
    }

    /**
     * Delegates to handleDisplayFailed, which also serves the fail-to-play test option in showAd.
     */
    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        handleDisplayFailed(maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getCreativeId(), maxAd.getAdReviewCreativeId(), maxError);
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {

        // Run before anything else, so the host learns of the display even if the event building
        // below throws.
        invokePendingCallback();

        // Opening the closed state is what lets isRealImpressionReceived and
        // enableProtectionIfNotReceived treat the ad as on screen.
        isAdClosed = false;

        setRealImpressionReceived(true);

        lastEventElapsedTime = SystemClock.elapsedRealtime();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";

        revenue = maxAd.getRevenue();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        adFormatLabel = maxAd.getFormat().getLabel();
        networkPlacement = maxAd.getNetworkPlacement();

        // Formatted from the raw revenue for analytics, while the user-reporting value further
        // down uses getAdjustedRevenue, so a direct-sold ad reports -1 only there.
        final String revenueData = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        addFloorFrom(eventParams);
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        // The flags parameter is added only when the waterfall has a response entry for this ad.
        final MaxNetworkResponseInfo info = prepareParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if (info != null) {
            final FlagsParams params = new FlagsParams.Builder().isBidding(info.isBidding()).build();
            eventParams.put("flags", prepareParamsUseCase.generateParamFlags(params));
        }

        FAdsUtils.setMediationVersionV3(eventParams);

        LogManager.Companion.writeLogs("rewardedExtra show %s ", eventParams);

        final String revenueUserReporting = FAdsUtils.sendImpressionData(listener, getAdjustedRevenue(), adUnitId, networkName);

        if (userReporting != null) {
            Map<String, String> impressionMap = FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                    networkName, adUnitId, adFormatLabel, revenueUserReporting, revenuePrecision);
            // The impression map is handed over as a new HashMap built from the fetched map.
            userReporting.storeRevenue(revenueUserReporting, new HashMap<>(impressionMap));
        }

        if (listener != null) {
            // The impression goes both through the immediate-send use case, which applies the
            // feature flags, and through the regular FAdsEvent path.
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediately(
                    listener,
                    featureFlagProvider,
                    "ad_rewardedExtra_impression",
                    eventParams,
                    EventLevel.IMPORTANT.level()
            );
            listener.FAdsEvent("ad_rewardedExtra_impression", eventParams, EventLevel.IMPORTANT.level());
        }

        customImpressionUseCase.invoke(networkName, adUnitId, adFormatLabel, revenueData, revenuePrecision, listener, featureFlagProvider);

        isStartLoad = false;
    }

    /**
     * Marks the ad closed, reports the close and posts a reload 3000 ms later; isRetryPending
     * blocks other startLoad calls during that wait.
     */
    @Override
    public final void onAdHidden(final MaxAd maxAd) {

        isAdClosed = true;

        setShowCalled(false);
        setRealImpressionReceived(false);
        lastEventElapsedTime = SystemClock.elapsedRealtime();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

        this.eventParams.clear();
        this.eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        this.eventParams.put("adUnit", adUnitId);

        FAdsUtils.setMediationVersionV3(this.eventParams);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        // The close event takes creative_id_ext from creativeIdGenerated rather than from
        // adReviewCreativeId.
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", creativeIdGenerated);
        LogManager.Companion.writeLogs("rewardedExtra closed %s ", eventParams);

        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_close", eventParams, EventLevel.IMPORTANT.level());
        }

        isStartLoad = false;
        isRetryPending = true;

        // The close arrived, so the fallback timer is no longer needed.
        fadsTimer.stopProtection("rewarded");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isRetryPending = false;
                // This reload still goes through every guard in startLoad, so an inactive or
                // offline instance does not load.
                startLoad(null);
            }
        }, 3000);
    }

    /**
     * Records the waterfall timing as failed, reports the error, returns segmentation to the
     * default ad unit and, while active, retries after the request delay.
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, final MaxError maxError) {

        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, false, maxError.toString());
        invokePendingCallback();

        // The failed ad unit reported by the SDK replaces the cached one.
        this.adUnitId = adUnitId;
        waterfallName = getWaterfallNameFromError(maxError);
        this.eventParams.clear();
        this.eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        this.eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
        this.eventParams.put("error_code", String.valueOf(maxError.getCode()));
        this.eventParams.put("adUnit", this.adUnitId);
        FAdsUtils.prepareEvent(this.eventParams, "waterfall", waterfallName);
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, maxError.getWaterfall(), maxError.getRequestLatencyMillis(), eventParams);
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxError);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(this.eventParams);

        LogManager.Companion.writeLogs("rewardedExtra failed to load. error code = %s ", maxError, eventParams);
        FAdsWaterfall.printWaterfallInfo(maxError);

        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_failed", eventParams, EventLevel.DEFAULT.level());
        }
        fadsTimer.stopProtection("rewarded");
        resetSegmentationAdUnit();

        // An active instance retries after requestDelay.getDelay(); an inactive one only sends a
        // skipped event when the connection check flag is on and the device is offline.
        if (isActive) {
            isRetryPending = true;
            long delay = requestDelay.getDelay();
            LogManager.Companion.writeLogs("rewardedExtra postDelayed %s ", delay);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                    startLoad(null);
                }
            }, delay);
        } else {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
                setInactive();
                sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
            } else {
                LogManager.Companion.writeLogs("RewardedExtra, error to invoke feature isNeedCheckConnection: %s", FAdsConnectivity.isNetworkStateConnected());
            }
        }
        // Clears the load and show state so the retry and any later startLoad are not blocked.
        isStartLoad = false;
        setShowCalled(false);
        setRealImpressionReceived(false);

        // Only the first load outcome is stored, as "0" for failure here.
        if (isFirstLoad) {
            isFirstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "0");
        }
    }

    /**
     * Caches the new ad, reports it as cached, arms manual expiration and lets segmentation pick
     * the ad unit for the next load from this ad's revenue.
     */
    @Override
    public final void onAdLoaded(@NonNull MaxAd maxAd) {
        // Run first, so the event, expiration and segmentation below all use this ad's data.
        updateFromAd(maxAd);

        final String revenueData = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData);

        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, maxAd.getWaterfall(), maxAd.getRequestLatencyMillis(), eventParams);
        addFloorFrom(eventParams);
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        final MaxNetworkResponseInfo info = prepareParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if (info != null) {
            final FlagsParams params = new FlagsParams.Builder().isBidding(info.isBidding()).build();
            eventParams.put("flags", prepareParamsUseCase.generateParamFlags(params));
        }

        FAdsUtils.setMediationVersionV3(eventParams);

        LogManager.Companion.writeLogs("rewardedExtra loaded %s ", eventParams);
        FAdsWaterfall.printWaterfallInfo(maxAd);
        // Passes both the raw and the remapped network name to the expiration use case.
        notifyExpiryAdLoaded(networkName);
        updateSegmentationFromRevenue(revenue);

        // The waterfall timing, the isStartLoad reset, the first-load log and the delay reset all
        // sit inside this check, so with no listener they are skipped.
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_cached", eventParams, EventLevel.DEFAULT.level());
            FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true, null);
            isStartLoad = false;
            if (isFirstLoad) {
                isFirstLoad = false;
                FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "1");
            }
            requestDelay.resetDelay();
        }
    }

    /**
     * Reports the SDK request start only when the IS_EVENT_REQUEST_STARTED flag is on.
     */
    @Override
    public void onAdRequestStarted(String adUnitId) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REQUEST_STARTED)) {
            sendRequestStartedEvent(adUnitId);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Revenue tracking uses the adjusted value, so direct-sold ads are tracked with -1.
        revenueResolver.trackAdRevenuePaidEvent(ad, listener, AdFormat.REWARDED_VIDEO, getAdjustedRevenue());
        LogManager.Companion.writeLogs("rewardedExtra onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        creativeIdGenerated = creativeId;
        LogManager.Companion.writeLogs("RewardedExtra. Creative id generated");
    }

    @Override
    public final void onRewardedVideoCompleted(MaxAd maxAd) {
        LogManager.Companion.writeLogs("rewardedExtra onRewardedVideoCompleted %s ", maxAd.getNetworkName());
    }

    @Override
    public final void onRewardedVideoStarted(MaxAd maxAd) {
    }

    /**
     * Reports completion and asks the host to reward, unless the failure fallback already granted
     * a reward for this ad.
     */
    @Override
    public final void onUserRewarded(final MaxAd maxAd, final MaxReward reward) {

        lastEventElapsedTime = SystemClock.elapsedRealtime();
        final String revenueData = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(maxAd.getNetworkName()));
        // The ad unit comes from the cached field, while the network comes straight from the
        // rewarded ad.
        eventParams.put("adUnit", getAdUnitId());
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData);
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("rewardedExtra completed %s ", eventParams);

        if (!isRewardGranted() && listener != null) {
            // Marking the fallback as sent keeps sendFallbackReward from rewarding this ad a
            // second time.
            setFallbackRewardSent(true);
            listener.FAdsEvent("ad_rewardedExtra_shouldreward", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsShouldReward();
        }
    }

    boolean isAdClosed() {
        return isAdClosed;
    }

    /**
     * Ready needs a live SDK ad that reports ready and a reward queue not marked broken; for
     * example a loaded ad after failToShowAd still yields false.
     */
    final boolean isAdReady() {
        return rewardedAd != null && rewardedAd.isReady() && isRewardQueueIntact();
    }

    final boolean wasShowCalled() {
        return isShowCalled;
    }

    /**
     * Marks the queue broken so isAdReady turns false and the next startLoad requests a fresh ad,
     * then reports the failure with the fallback reward.
     */
    public final void failToShowAd() {
        setRewardQueueBroken(true);
        setShowCalled(false);

        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            // trigger "TestFailToShow" network if failtoshow test flag is enabled
            sendFailToShow("TestFailToShow", new FadsMaxError("rewarded"));
        } else {
            // then calling send for real max network
            sendFailToShow(null, new FadsMaxError("rewarded"));
        }

    }

    /**
     * Hands the loaded network to the expiration use case, whose callback may run later, so the
     * flag is checked again inside it.
     */
    private void notifyExpiryAdLoaded(@Nullable final String networkName) {
        if (getOrCreateExpiredUseCase() != null) {
            getOrCreateExpiredUseCase().onAdLoaded(
                    networkName,
                    NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName),
                    () -> {
                        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED_EXTRA)) {
                            // The ad is rebuilt with the current ad unit. It is then marked
                            // broken and reloaded with the type "manualExpired".
                            recreateRewardedAd(adUnitId);
                            setRewardQueueBroken(true);
                            setShowCalled(false);
                            // The "manualExpired" type is passed on to the request event;
                            // startLoad proceeds because the broken queue makes isAdReady false.
                            startLoad("manualExpired");
                        }
                        return Unit.INSTANCE;
                    }
            );
        }
    }

    private void setRewardQueueBroken(boolean broken) {
        isRewardQueueBroken = broken;
    }

    /**
     * Destroys the current SDK ad and gets a new one for the given ad unit with listeners
     * attached; with no activity the slot stays null and nothing can load.
     */
    private void recreateRewardedAd(String adUnitId) {
        if (rewardedAd != null) rewardedAd.destroy();

        rewardedAd = null;
        if (activity != null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            attachListeners(rewardedAd);
        }
    }

    private void setRewardGranted(boolean rewardGranted) {
        this.isRewardGranted = rewardGranted;
    }

    private void setFallbackRewardSent(boolean rewardFallbackSent) {
        this.isRewardFallbackSent = rewardFallbackSent;
    }

    /**
     * Arms a timer only while an ad is shown or show was called and the ad is not closed; if
     * onAdHidden never arrives, the timeout forces the closed state, marks the queue broken and
     * starts a new load.
     */
    protected void enableProtectionIfNotReceived() {
        if ((isRealImpressionReceived() || wasShowCalled()) && !isAdClosed()) {
            fadsTimer.startProtection("rewarded", new FunctionCallback() {
                @Override
                public void invoke() {
                    LogManager.Companion.writeLogs("rewardedExtra stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    isStartLoad = false;
                    isAdClosed = true;
                    isShowCalled = false;
                    isRetryPending = false;
                    setRealImpressionReceived(false);
                    setRewardQueueBroken(true);
                    startLoad(null);
                }
            });
        } else {
            LogManager.Companion.writeLogs("rewardExtra enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isRealImpressionReceived());
            LogManager.Companion.writeLogs("rewardExtra enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", wasShowCalled());
        }
    }

    /**
     * The expired-network list is pushed to the use case at once, while the rest of the new params
     * waits for the next load.
     */
    private void applyExpiredNetworks(FAdsParams newParams) {
        if (getOrCreateExpiredUseCase() != null) {
            getOrCreateExpiredUseCase().setNetworksExpired(newParams.getArrayOfNetworkExpiredRewardedExtra());
        }
    }

    private void cancelExpiredUseCase(String reason) {
        if (getOrCreateExpiredUseCase() != null) {
            getOrCreateExpiredUseCase().onCancel(reason);
        }
    }

    private void setInactive() {
        isActive = false;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    /**
     * Deactivates first, so delayed startLoad calls still posted on the handler return without
     * loading; then it stops the timer, destroys the SDK ad and drops the activity, logging rather
     * than rethrowing any exception.
     */
    final void destroyRewardedVideo() {
        try {
            setActive(false);
            fadsTimer.stopProtection("rewarded");
            FAdsNullabilityExtensionKt.objectNotNull(rewardedAd, MaxRewardedAd::destroy);
            rewardedAd = null;
            activity = null;
            LogManager.Companion.writeLogs("rewardedExtra try to destroyRewardedVideo ");
            // Logged after the ad is cleared, so this reports false.
            LogManager.Companion.writeLogs("rewardedExtra hasVideo video for adUnitId: %s ", isAdReady());
        } catch (Exception destroyError) {
            LogManager.Companion.writeLogs("rewardedExtra destroy error: %s ", destroyError.getLocalizedMessage());
        }
    }

    /**
     * Builds its own map, so it does not disturb the shared eventParams.
     */
    private void sendRequestStartedEvent(@Nullable final String adUnitId) {
        HashMap<String, String> paramsForReqStartEvent = new HashMap<>();
        paramsForReqStartEvent.put("event", "max_request_started");
        paramsForReqStartEvent.put("adUnit", adUnitId);
        FAdsUtils.setMediationVersionV3(paramsForReqStartEvent);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", paramsForReqStartEvent, EventLevel.DEFAULT.level());
        }
    }

    /**
     * The expiration delegate keeps the listener it was given in attachListeners until the ad is
     * recreated.
     */
    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * An impression counts only while the ad is not closed, so onAdHidden or the timeout ends it
     * even before the flag itself is reset.
     */
    private boolean isRealImpressionReceived() {
        return !isAdClosed() && isRealImpressionReceived;
    }

    public void setPendingCallback(@NotNull Function0<Unit> pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    /**
     * Guards run in order: offline with the check flag on marks the instance inactive and reports
     * a skip, inactive returns, a stale load older than 120000 ms is cleared, and a ready ad, an
     * in-flight load, a pending retry or a called show only log.
     */
    final void startLoad(@Nullable final String type) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
            setInactive();
            sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }

        if (!isActive) {
            return;
        }

        // For example, with isStartLoad set and loadStartTime 130000 ms in the past, 130000
        // exceeds 2 * 60 * 1000 = 120000, so the flag clears and the load below can run.
        if (isStartLoad && SystemClock.elapsedRealtime() - loadStartTime > 2 * 60 * 1000) {
            isStartLoad = false;
        }

        if (isAdReady() || isStartLoad || isRetryPending || isShowCalled) {
            LogManager.Companion.writeLogs("rewardedExtra loading in process %s", eventParams);
            LogManager.Companion.writeLogs("rewardedExtra state, isRewardedStartLoad: %s %s %s ", isStartLoad, ", isShowCalled: ", isShowCalled);
        } else {
            // Pending params are applied before the segmentation switch, so changeAdUnitIfNeeded
            // compares the target against the newly applied ad unit.
            resetActiveFlags();
            applyPendingParams();
            changeAdUnitIfNeeded();
            loadStartTime = SystemClock.elapsedRealtime();
            isStartLoad = true;
            // When bidders allow an auction, loadAd runs from the auction callback with its local
            // extra key and value; otherwise it runs at once without extras.
            if (HeaderBiddingRewarded.INSTANCE.isAllowStartAuction(fadsParams.getRewardedBidders())) {
                HeaderBiddingRewarded.INSTANCE.startAuction(activity, fadsParams, (localExtrasKey, localExtrasValue) -> loadAd(localExtrasKey, localExtrasValue, type));
            } else {
                loadAd(null, null, type);
            }
        }
    }

    /**
     * Also used by recreateRewardedAd, so each new SDK instance reports to this object and gets a
     * fresh expiration delegate.
     */
    private void attachListeners(MaxRewardedAd rewardedAd) {
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
        rewardedAd.setAdReviewListener(this);
        rewardedAd.setRequestListener(this);
        rewardedAd.setExpirationListener(new FAdsAdExpirationDelegate(
                listener,
                "rewardedExtraExpiredReloaded",
                featureFlagProvider,
                null,
                revenueResolver,
                reloadedAd -> {
                    // The delegate hands back the reloaded ad, whose data is stored like a fresh
                    // load's.
                    updateFromAd(reloadedAd);
                    return Unit.INSTANCE;
                }
        ));
    }

    /**
     * Applies pending params only when they carry a non-empty extra ad unit; otherwise they stay
     * pending. Applying them swaps fadsParams, the request delay and the SDK ad.
     */
    private void applyPendingParams() {
        if (this.pendingParams != null && !TextUtils.isEmpty(this.pendingParams.getAdUnitRewardedExtra())) {
            adUnitId = (fadsParams = pendingParams).getAdUnitRewardedExtra();
            requestDelay = new FAdsRequestDelay(15000L, pendingParams.getRewardedRequestDelay());
            LogManager.Companion.writeLogs("rewardedExtra, applied NEW AdUnitId: %s ", adUnitId);
            LogManager.Companion.writeLogs("rewardedExtra, updated fAdsParams ok: %s ", pendingParams);
            recreateRewardedAd(adUnitId);
            this.pendingParams = null;
        }
    }

    private void setRealImpressionReceived(boolean status) {
        isRealImpressionReceived = status;
    }

    private void clearCreativeIdGenerated() {
        creativeIdGenerated = "";
    }

    /**
     * Re-checks connectivity because an auction callback can arrive after startLoad's check; the
     * offline path also clears isStartLoad, since no request is made.
     */
    private void loadAd(@Nullable String extraKey, @Nullable Object extraValue, @Nullable final String type) {

        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
            isStartLoad = false;
            setInactive();
            sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }

        // Starts the waterfall timing that calculateRewardedTimeWaterfall later closes on load or
        // failure.
        FAdsWaterfall.setRewardedTimeWaterfall();
        fadsTimer.stopProtection("rewarded");

        // When rewardedAd is null nothing is requested, yet the request event is still sent and
        // isStartLoad stays set until the stale check in startLoad clears it.
        if (rewardedAd != null) {
            if (extraKey != null) {
                rewardedAd.setLocalExtraParameter(extraKey, extraValue);
            }
            rewardedAd.loadAd();
        }

        clearCreativeIdGenerated();

        this.eventParams.clear();
        this.eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        this.eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "type", type);
        FAdsUtils.setMediationVersionV3(this.eventParams);
        addFloorFrom(eventParams);

        LogManager.Companion.writeLogs("rewardedExtra request %s ", eventParams);
        // A new request supersedes any expiration timing kept for the previous ad.
        cancelExpiredUseCase("request for ads");

        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_request", eventParams, EventLevel.IMPORTANT.level());
        }
        // Cleared last, so isAdReady can turn true once the SDK reports the new ad ready.
        setRewardQueueBroken(false);
    }

    /**
     * The placement argument carries "coldstart" or "hotstart"; nothing is sent when listener is
     * null.
     */
    private void sendSkippedEvent(@NonNull final String placement) {
        FAdsNullabilityExtensionKt.objectNotNull(listener, listener -> {
            HashMap<String, String> skippedEventParams = new HashMap<>();
            skippedEventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            skippedEventParams.put("placement", placement);
            skippedEventParams.put("event", "rewardedExtraSkipped");
            FAdsUtils.setMediationVersionV3(skippedEventParams);
            listener.FAdsEvent("ad_sdk_data", skippedEventParams, EventLevel.DEFAULT.level());
        });
    }

    /**
     * Only a switch from inactive to active with no load in flight posts a startLoad after 1000
     * ms, and that runnable checks connectivity and readiness again; every call ends by storing
     * the given value, so setActive(false) always deactivates.
     */
    final void setActive(final boolean active) {
        if (isActive != active && active && !isStartLoad) {
            isActive = true;
            LogManager.Companion.writeLogs("rewardedExtra setActive: %s ", active);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
                        setInactive();
                    } else if (isAdReady() || wasShowCalled()) {
                        logActiveError(active);
                    } else {
                        startLoad(null);
                    }
                }
            }, 1000);
        } else {
            logActiveError(active);
        }

        isActive = active;
    }

    /**
     * Yields "" when the ad has no waterfall or the waterfall has no name.
     */
    private String getWaterfallName(MaxAd ad) {
        return (ad.getWaterfall() != null) && (ad.getWaterfall().getName() != null) ? ad.getWaterfall().getName() : "";
    }

    /**
     * The event is built before the switch, so adUnit holds the old unit and adUnit_target the new
     * one; clearing targetAdUnitId makes the switch happen once.
     */
    private void changeAdUnitIfNeeded() {
        if (isSegmentationEnabled()) {
            if (targetAdUnitId != null && !targetAdUnitId.equals(adUnitId)) {
                final String floorFrom = String.valueOf(segmentationUseCase.floorFrom(adUnitId, AdFormat.REWARDED_VIDEO));
                final String floorFromTarget = String.valueOf(segmentationUseCase.floorFrom(targetAdUnitId, AdFormat.REWARDED_VIDEO));

                eventParams.clear();
                FAdsUtils.prepareEvent(eventParams, "adUnit", adUnitId);
                FAdsUtils.prepareEvent(eventParams, "adUnit_target", targetAdUnitId);
                FAdsUtils.prepareEvent(eventParams, "floor_from", floorFrom);
                FAdsUtils.prepareEvent(eventParams, "floor_from_target", floorFromTarget);
                FAdsUtils.setMediationVersionV3(eventParams);

                adUnitId = targetAdUnitId;
                targetAdUnitId = null;
                recreateRewardedAd(adUnitId);

                if (listener != null) {
                    listener.FAdsEvent("ad_rewardedExtra_adunit_changed", eventParams, EventLevel.IMPORTANT.level());
                }
                LogManager.Companion.writeLogs("[Segmentation WF by adUnit] loading with new adunit [rewardedExtra]");
            }
        }
    }

    /**
     * Shared by onAdLoaded and the expiration reload so both leave the same cached fields behind.
     */
    private void updateFromAd(@NonNull MaxAd maxAd) {
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        revenue = maxAd.getRevenue();
        adUnitId = maxAd.getAdUnitId();
        networkName = maxAd.getNetworkName();
        adFormatLabel = maxAd.getFormat().getLabel();
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
    }

    /**
     * Stores placement and tag for the display and reward events, reports the show request and
     * full-screen start, then shows the ad; when it is not ready it starts a load instead, and no
     * fail-to-show event is sent here.
     */
    final void showAd(@Nullable final String placement, @Nullable final String tag) {
        setPlacement(placement);
        setTag(tag);
        String revenueData = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("placement", placement == null ? "" : placement);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        addFloorFrom(eventParams);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("rewardedExtra show called %s ", eventParams);
        // Showing ends expiration tracking for the ad now being used.
        cancelExpiredUseCase("the display of the ad was invoked");
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewardedExtra_show", eventParams, EventLevel.IMPORTANT.level());
            this.listener.FAdsStartedFullscreen();
        }
        if (this.rewardedAd != null && isAdReady()) {
            // The fail-to-play test option invokes the callback and simulates a display failure
            // with the "TestFailToPlay" network instead of showing.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                LogManager.Companion.writeLogs("!!!_ATTENTION_!!!, RewardedExtra option fail to play is enabled.");
                // invokePendingCallback here, because onAdDisplayed wont be called
                invokePendingCallback();
                // triggering internal method for fail to show
                handleDisplayFailed(adUnitId != null ? adUnitId : "", "TestFailToPlay", creativeId, adReviewCreativeId, new FadsMaxError("rewarded"));
            } else if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                // With the fail-to-show test option on, nothing is shown and only this log is
                // written.
                LogManager.Companion.writeLogs("!!!_ATTENTION_!!!, RewardedExtra option fail to show is enabled.");
            } else {
                this.rewardedAd.showAd();
            }
        } else {
            startLoad(null);
        }
    }

    private void logActiveError(final boolean active) {
        LogManager.Companion.writeLogs("rewarded setActive Error active: %s", active);
        LogManager.Companion.writeLogs("rewarded setActive Error isRewardedStartLoad: %s", isStartLoad);
        LogManager.Companion.writeLogs("rewarded postDelayed setActive Error: ");
        LogManager.Companion.writeLogs("rewarded postDelayed setActive isLoad(): %s", isAdReady());
        LogManager.Companion.writeLogs("rewarded postDelayed setActive isQueueRewardStatesBroken: %s", isRewardQueueBroken);
        LogManager.Companion.writeLogs("rewarded postDelayed setActive isShowCalled(): %s", wasShowCalled());
    }

    /**
     * Stores the params for the next load and updates the expired-network list at once.
     */
    final void setFadsParamsUpdated(@NonNull FAdsParams params) {
        this.pendingParams = params;
        applyExpiredNetworks(params);
        LogManager.Companion.writeLogs("rewardedExtra setFadsParamsUpdated ok %s ", params);
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    final void setShowCalled(boolean show) {
        this.isShowCalled = show;
    }

    private String getWaterfallNameFromError(MaxError error) {
        return (error.getWaterfall() != null) && (error.getWaterfall().getName() != null) ? error.getWaterfall().getName() : "";
    }

    /**
     * Reports a failed show, ends full screen and may send the fallback reward of type
     * "failtoshow".
     */
    private void sendFailToShow(@Nullable String network, @Nullable MaxError error) {
        // A null or empty network falls back to the cached networkName, and to "" when that is
        // null; for example network null with networkName "Unity" reports "Unity".
        network = TextUtils.isEmpty(network) ? (networkName != null ? networkName : "") : network;
        eventParams.clear();
        if (error != null) {
            eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
        }
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.setMediationVersionV3(eventParams);
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewardedExtra_failtoshow", eventParams, EventLevel.IMPORTANT.level());
            this.listener.FAdsEndedFullscreen();
            this.sendFallbackReward(this.listener, eventParams, "failtoshow");
        }
    }

    private boolean isRewardQueueIntact() {
        return !isRewardQueueBroken;
    }

    /**
     * Adds the revenue, when it is not empty, and the type, placement and tag to the given map
     * before asking the host to reward.
     */
    private void sendFallbackReward(FAdsApplovinMaxListener listener, HashMap<String, String> eventParam, @NonNull String type) {
        // This is the other half of the one-reward rule. It is skipped once onUserRewarded or a
        // fallback fired, and it sets the granted flag so a later onUserRewarded sends nothing.
        if (!isRewardFallbackSent() && !isRewardGranted() && featureFlagProvider != null && featureFlagProvider.isFeatureEnabled(FeatureFlags.SHOULD_INVOKE_REWARD_FALLBACK)) {
            // Set before the listener calls, so a reward callback arriving afterwards finds this
            // ad already rewarded.
            setRewardGranted(true);
            final String revenueData = FAdsUtils.sendImpressionData(this.listener, revenue, adUnitId, networkName);
            if (!TextUtils.isEmpty(revenueData)) {
                // Both callers pass the shared eventParams, so the revenue lands in the same map
                // as the entries below.
                eventParams.put("revenue", revenueData);
            }
            eventParam.put("type", type);
            eventParam.put("placement", getPlacement() == null ? "" : getPlacement());
            eventParam.put("tag", getTag() != null ? getTag() : "");
            FAdsUtils.setMediationVersionV3(eventParam);
            listener.FAdsEvent("ad_rewardedExtra_shouldreward_fallback", eventParam, EventLevel.IMPORTANT.level());
            listener.FAdsShouldReward();
        }
    }

    /**
     * Adds floor_from for the current ad unit only while segmentation by ad unit is enabled.
     */
    private void addFloorFrom(HashMap<String, String> params) {
        if (isSegmentationEnabled()) {
            FAdsUtils.prepareEvent(params, "floor_from", String.valueOf(segmentationUseCase.floorFrom(adUnitId, AdFormat.REWARDED_VIDEO)));
        }
    }

    /**
     * When the segmentation use case returns an ad unit different from the current one for this
     * revenue, it becomes the target for the next load; an equal result leaves any earlier target
     * in place.
     */
    private void updateSegmentationFromRevenue(double revenue) {
        if (isSegmentationEnabled()) {
            final String availableAdUnitId = segmentationUseCase.invoke(revenue, AdFormat.REWARDED_VIDEO);
            if (!availableAdUnitId.equals(adUnitId)) {
                targetAdUnitId = availableAdUnitId;
            }
        }
    }

    /**
     * Shared by the SDK display-failure callback and the fail-to-play test option: it caches the
     * given ad identity, reports the error along with the mediated network's error, sends the
     * fallback reward of type "failtoplay" and reloads at once.
     */
    private void handleDisplayFailed(@NonNull String adUnitId, @NonNull String networkName, @Nullable String creativeId, @Nullable String adReviewCreativeId, MaxError error) {

        LogManager.Companion.writeLogs("rewardedExtra onAdDisplayFailed: %s ", error.toString());
        // Runs here because onAdDisplayed will not run for this attempt.
        invokePendingCallback();

        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        this.eventParams.clear();
        this.eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
        this.eventParams.put("error_code", String.valueOf(error.getCode()));
        this.eventParams.put("error_mediation", FAdsUtils.getMaxAllowedStringForFirebase(error.getMediatedNetworkErrorMessage()));
        this.eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        FAdsUtils.prepareEvent(eventParams, "creative_id", this.creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsUtils.setMediationVersionV3(eventParams);

        LogManager.Companion.writeLogs("rewardedExtra playback error %s ", eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_failtoplay", eventParams, EventLevel.IMPORTANT.level());
            sendFallbackReward(listener, eventParams, "failtoplay");
        }

        isStartLoad = false;
        // Marks the queue broken and clears the show state, so the startLoad below sees isAdReady
        // as false and no show in progress, and requests a new ad with no delay.
        setRewardQueueBroken(true);
        setShowCalled(false);
        setRealImpressionReceived(false);
        startLoad(null);
    }

}
