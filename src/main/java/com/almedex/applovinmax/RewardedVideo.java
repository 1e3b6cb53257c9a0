/*
 * Wraps one AppLovin MAX rewarded ad for the configured rewarded ad unit. It loads the ad, shows
 * it, reloads it after a close or a failure, and reports load, show, click, reward, close and
 * failure steps as events through FAdsApplovinMaxListener. Control enters from the owner through
 * setActive, loadRewarded and showRewarded, and from MAX callbacks that reach this class directly
 * or through the MibeFen listener. Whether a new request may start depends on shared flags
 * (active, isRewardedStartLoad, isShowCalled, isTimerRestartStarted, isQueueRewardStatesBroken),
 * so every callback that ends an ad's life resets them. A pending ad unit change, from new params
 * or from segmentation, is applied only just before a new request, by rebuilding the MAX instance,
 * and delayed reloads run on a Handler bound to the activity's main looper.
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
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper;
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
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the four MAX listener interfaces, so one instance receives load, show, revenue,
 * creative-id and request-start callbacks for whichever MaxRewardedAd it currently owns;
 * setAllNeedListeners registers it again whenever that instance is rebuilt.
 */
public class RewardedVideo implements MaxRewardedAdListener, MaxAdRevenueListener,
        MaxAdReviewListener, MaxAdRequestListener {
    /**
     * Two minutes, in elapsedRealtime milliseconds. A load that was started longer ago than this
     * and got no callback is treated as lost, so loadRewarded may issue a new request, e.g.
     * started at 10,000 and checked at 131,000 gives 121,000 > 120,000.
     */
    private static final long GAP = 120000L;
    @Nullable
    private MaxRewardedAd maxRewardedAd;
    /**
     * Starts true, so no ad counts as on screen before the first display; onAdDisplayed sets it
     * false, and onAdHidden or the closed-state protection timer sets it back.
     */
    private boolean isRewardedClosed = true;
    // timestamp when rewarded  request started (to take timeout into account)
    private long timeAfterRequest;
    /**
     * Invoked from internalLoad when both REWARDED_EXTRA_WF flags are on, and from onAdLoadFailed
     * when REWARDED_EXTRA_WF alone is on; objectNotNull skips the call while it is unset.
     */
    @Nullable
    private Function0<Unit> functionTriggerToInvokeInitializationExtraWF;
    // timestamp of the last rewarded display, close or reward
    private long timeStampRewarded;
    /**
     * Run when the ad is displayed, fails to display, fails to load, or the fail-to-play test
     * option fires, so the owner's fail-to-show protection ends once an outcome is known.
     */
    @Nullable
    private Function0<Unit> functionTriggerToCancelProtectionFailToShow;
    private Handler handler;
    /**
     * True while a reload posted by onAdHidden or onAdLoadFailed is pending; loadRewarded starts
     * no request while it is set, so an outside call cannot race the posted one, and the posted
     * runnable clears it before calling loadRewarded.
     */
    private boolean isTimerRestartStarted;
    @Nullable
    private Function0<Unit> functionTriggerToShowInterstitial;
    /**
     * Gives the wait before a retry after a load failure; onAdLoaded resets it, and
     * checkIsNeedApplyNewParams replaces it with one built from the new params.
     */
    private FAdsRequestDelay requestDelay;
    // active is true when rewarded is running
    private boolean active;
    //isRewardedStartLoad is false when rewarded is not loading or loaded & failed
    private boolean isRewardedStartLoad;
    /**
     * Nulled by destroy; recreateMaxRewardedAd builds no new instance while it is null.
     */
    private Activity activity;
    private FAdsParams fAdsParams;
    @Nullable
    private FAdsExpiredUseCase fAdsExpiredUseCase;
    private FAdsApplovinMaxListener listener;
    /**
     * One event map shared by most methods: each clears and refills it before sending, and
     * sendShouldRewardFallback appends to the map its caller has just built, so the order of fills
     * within one callback matters.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * True until the first load result is handled; it selects the "coldstart" or "hotstart" label
     * for skipped-start events and makes the LOAD_REWARDED log ("1" on load, "0" on failure) be
     * stored once.
     */
    private boolean firstAnswer = true;
    @Nullable
    private String placement = null;
    @Nullable
    private String analyticsTag = null;
    @Nullable
    private FAdsParams newFAdsParams = null;
    /**
     * Written through isShowCalled(boolean) and cleared on failure, close, expiration, MibeFen
     * block and the closed-state timeout; while it is true loadRewarded starts no request.
     */
    private boolean isShowCalled = false;
    /**
     * True from onAdDisplayed until close or display failure; with isRewardedClosed it tells a
     * real impression from a mere show call.
     */
    private boolean isRewardedImpressionReceived = false;
    private boolean isQueueRewardStatesBroken = false;
    @Nullable
    private String creativeId = "";
    /**
     * Revenue as returned by the revenue resolver, refreshed on load, display and reward;
     * showRewarded, the fallback reward and onAdRevenuePaid reuse it instead of reading the ad
     * again.
     */
    private double maxAdRevenue = 0.0d;
    @Nullable
    private String newAdMaxUnit = null; // main goal is to replace adMaxUnit if it needed by segmentation wf by ad unit.
    @Nullable
    private String adMaxUnit = "";
    @Nullable
    private String adMaxNetwork = "";
    @Nullable
    private String adMaxDisplayName = "";
    @Nullable
    private String adMaxRevenuePrecision = "";
    @Nullable
    private String adMaxDspId = "";
    @Nullable
    private String adMaxDspName = "";
    @Nullable
    private String adReviewCreativeId = "";
    /**
     * Filled by onCreativeIdGenerated and cleared at each request; only the close event reports
     * it, as creative_id_ext.
     */
    @Nullable
    private String adReviewCreativeIdGenerated = "";
    @Nullable
    private String adMaxWaterfall  = "";
    @Nullable
    private String adMaxNetworkPlacement = "";
    @Nullable
    private String adMaxWaterfallTestName = "";
    /**
     * Set when the fallback reward is sent; onUserRewarded then sends no normal reward for the
     * same ad. Cleared by resetStates at the start of each request.
     */
    private boolean isShouldRewardFallbackSent = false;
    /**
     * Set when the normal reward is sent; sendShouldRewardFallback then sends nothing for the same
     * ad. Cleared by resetStates at the start of each request.
     */
    private boolean isShouldRewardSent = false;

    /**
     * Protection timer for a missing close callback; started by
     * enableProtectionInCaseClosedStateNotReceived and stopped at each request, close, load
     * failure and destroy.
     */
    private final FAdsProtectionTimer fadsClosedStateManager;
    private final FAdsRevenueResolverUseCase revenuePaidEventUseCase;
    private final FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase;
    private final FadsUserReportingCommonAPI fadsUserReportingCommon;
    private final FAdsSegmentationWfUseCaseByAdUnitAPI fAdsSegmentationWfUseCaseByAdUnit;
    private FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase;
    private FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase;
    private final FeatureFlagProvider featureFlagProvider;
    private final FAdsMibeFenWrapper fAdsMibeFenWrapper;

    @Nullable private FAdsRevenueDataModel fAdsRevenueDataModel;

    RewardedVideo(
            @NonNull Activity activity,
            FAdsParams fAdsParams,
            FAdsApplovinMaxListener listener,
            FadsUserReportingCommonAPI fadsUserReportingCommon,
            FAdsRevenueResolverUseCase revenuePaidEventUseCase,
            FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase,
            FeatureFlagProvider featureFlagProvider,
            FAdsSegmentationWfUseCaseByAdUnitAPI fAdsSegmentationWfUseCaseByAdUnit,
            FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase,
            FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase,
            FAdsMibeFenWrapper fAdsMibeFenWrapper) {
        // adMaxUnit must be set before getInstance below, which is created for that unit; no load
        // starts here, only after setActive(true).
        this.adMaxUnit = fAdsParams.getAdUnitRewarded();
        this.fadsClosedStateManager = new FAdsProtectionTimer(activity);
        this.revenuePaidEventUseCase = revenuePaidEventUseCase;
        this.fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase;
        this.fAdsSegmentationWfUseCaseByAdUnit = fAdsSegmentationWfUseCaseByAdUnit;
        this.fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase;
        this.fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase;
        this.listener = listener;
        this.activity = activity;
        this.fAdsParams = fAdsParams;
        // Base of 15,000 ms together with the configured rewarded request delay; how the delay
        // grows is decided inside FAdsRequestDelay.
        this.requestDelay = new FAdsRequestDelay(15000L, fAdsParams.getRewardedRequestDelay());
        this.handler = new Handler(activity.getMainLooper());
        this.fadsUserReportingCommon = fadsUserReportingCommon;
        this.featureFlagProvider = featureFlagProvider;
        this.fAdsMibeFenWrapper = fAdsMibeFenWrapper;
        this.maxRewardedAd = MaxRewardedAd.getInstance(adMaxUnit, this.activity);
        setAllNeedListeners(maxRewardedAd);
    }

    private void cachingValueAfterLoaded(@NonNull MaxAd ad) {
        // Copies everything later events need from the loaded ad, using "" for a null creative,
        // review creative or DSP value. It runs on onAdLoaded and also from the expiration
        // delegate when MAX reloads an expired ad, so cached fields always describe the ad that is
        // currently held.
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adMaxUnit = ad.getAdUnitId();
        adMaxNetwork = ad.getNetworkName();
        adMaxDisplayName = ad.getFormat().getLabel();
        adReviewCreativeId =  ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adMaxRevenuePrecision =  ad.getRevenuePrecision();
        adMaxDspId = ad.getDspId() != null ? ad.getDspId() : "";
        adMaxDspName = ad.getDspName() != null ? ad.getDspName() : "";
        adMaxWaterfall = getWaterfall(ad);
        adMaxNetworkPlacement = ad.getNetworkPlacement();
        // The raw MAX revenue goes through the revenue resolver with the rewarded direct-sold skip
        // flag, and maxAdRevenue takes the resolved double, not ad.getRevenue().
        fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(
                listener,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                ad.getRevenue(),
                adMaxUnit,
                adMaxNetwork
        );
        maxAdRevenue = fAdsRevenueDataModel.getDoubleRevenue();
    }

    private void checkAndSetIfNeedFloorInEvent(HashMap<String, String> map) {
        // floor_from is added only with segmentation by ad unit on, and is the floor of the
        // current adMaxUnit.
        if (isSegmentationByAdUnitEnable()) {
            FAdsUtils.prepareEvent(
                    map,
                    "floor_from",
                    String.valueOf(fAdsSegmentationWfUseCaseByAdUnit.floorFrom(adMaxUnit, AdFormat.REWARDED_VIDEO))
            );
        }
    }

    private boolean checkCustomRewardedStateInCaseApplovinCachedWrongAd() {
        // isQueueRewardStatesBroken is set after fail to play, fail to show, manual expiration, a
        // missed close callback and an MibeFen block. While it is set, an ad that MAX still
        // reports ready is not treated as loaded, which lets loadRewarded request a fresh one.
        // internalLoad clears it.
        return !isQueueRewardStatesBroken;
    }

    private void checkIsNeedApplyNewAdUnit() {
        // Runs just before a request. Both floors are read and the change event is built before
        // adMaxUnit is overwritten, so the event holds old and target values, e.g. adUnit "A",
        // adUnit_target "B"; then adMaxUnit becomes "B", the pending value is cleared and the MAX
        // instance is rebuilt for "B". internalLoad clears the shared map again afterwards, which
        // is why the event is sent here.
        if (isSegmentationByAdUnitEnable() && newAdMaxUnit != null && !newAdMaxUnit.equals(adMaxUnit)) {
            String floorFromAdMaxUnit = String.valueOf(fAdsSegmentationWfUseCaseByAdUnit.floorFrom(adMaxUnit, AdFormat.REWARDED_VIDEO));
            String floorFromNewAdMaxUnit = String.valueOf(fAdsSegmentationWfUseCaseByAdUnit.floorFrom(newAdMaxUnit, AdFormat.REWARDED_VIDEO));
            map.clear();
            FAdsUtils.prepareEvent(map, "adUnit", adMaxUnit);
            FAdsUtils.prepareEvent(map, "adUnit_target", newAdMaxUnit);
            FAdsUtils.prepareEvent(map, "floor_from", floorFromAdMaxUnit);
            FAdsUtils.prepareEvent(map, "floor_from_target", floorFromNewAdMaxUnit);
            FAdsUtils.setMediationVersionV3(map);
            adMaxUnit = newAdMaxUnit;
            newAdMaxUnit = null;
            recreateMaxRewardedAd(adMaxUnit);
            if (listener != null) {
                listener.FAdsEvent("ad_rewarded_adunit_changed", map, EventLevel.IMPORTANT.level());
            }
            LogManager.Companion.writeLogs(
                    "[Segmentation WF by adUnit] loading with new adunit [rewarded]");
        }
    }

    private void checkIsNeedApplyNewParams() {
        // Params without a rewarded unit are not applied and stay pending for the next request.
        // Applying them switches the unit, restarts the retry delay and rebuilds the MAX instance;
        // loadRewarded calls this before checkIsNeedApplyNewAdUnit, so a segmentation target is
        // compared with the new unit.
        if (newFAdsParams != null && !TextUtils.isEmpty(newFAdsParams.getAdUnitRewarded())) {
            fAdsParams = newFAdsParams;
            adMaxUnit = fAdsParams.getAdUnitRewarded();
            requestDelay = new FAdsRequestDelay(15000L, newFAdsParams.getRewardedRequestDelay());
            LogManager.Companion.writeLogs("rewarded, applied NEW AdUnitId: %s ", adMaxUnit);
            LogManager.Companion.writeLogs("rewarded, updated fAdsParams ok: %s ",
                    newFAdsParams);
            recreateMaxRewardedAd(adMaxUnit);
            newFAdsParams = null;
        }
    }

    private boolean checkIsRealImpressionReceived() {
        // A real impression means onAdDisplayed arrived and onAdHidden has not yet arrived.
        return !isRewardedClosed() && isRewardedImpressionReceived;
    }

    private void checkNeedChangeAdUnit(double revenue) {
        // Asks segmentation for the best unit for this revenue, e.g. revenue 0.02 mapping to unit
        // "B" while "A" is current, and only queues "B" in newAdMaxUnit; the switch happens at the
        // next request.
        if (isSegmentationByAdUnitEnable()) {
            String bestAdUnit = fAdsSegmentationWfUseCaseByAdUnit.invoke(revenue, AdFormat.REWARDED_VIDEO);
            if (!bestAdUnit.equals(adMaxUnit)) {
                newAdMaxUnit = bestAdUnit;
            }
        }
    }

    private void clearAdReviewCreativeIdGenerated() {
        adReviewCreativeIdGenerated = "";
    }

    private void disableActiveState() {
        active = false;
    }

    private String getAdUnitId() {
        return adMaxUnit;
    }

    @Nullable
    private FAdsExpiredUseCase getFAdsExpiredUseCase() {
        if(featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED)) {
            if(fAdsExpiredUseCase == null) {
                fAdsExpiredUseCase = new FAdsExpiredUseCaseImpl(
                        fAdsParams.getArrayOfNetworkExpiredRewarded(),
                        activity,
                        AdFormat.REWARDED_VIDEO
                );
            }
        } else {
            fAdsExpiredUseCase = null;
        }
        return fAdsExpiredUseCase;
    }

    private String getWaterfall(MaxError maxError) {
        // Returns the waterfall name, or "" when the waterfall or its name is null.
        return maxError.getWaterfall() != null && maxError.getWaterfall().getName() != null ? maxError.getWaterfall().getName() : "";
    }
    private String getWaterfall(MaxAd maxAd) {
        return maxAd.getWaterfall() != null && maxAd.getWaterfall().getName() != null ? maxAd.getWaterfall().getName() : "";
    }

    /**
     * Called directly by loadRewarded, or as the header-bidding auction callback with a key and
     * value that are set as a local extra parameter before loadAd. Event and state updates follow
     * the request, and on no connection nothing is requested.
     */
    private void internalLoad(
            @Nullable String extraKey,
            @Nullable Object extraValue,
            @Nullable String type
    ) {
        // Connection is checked again because with header bidding this runs from the auction
        // callback, after loadRewarded already passed its own check.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                !FAdsConnectivity.isNetworkStateConnected()) {
            // Clearing the load flag lets a later loadRewarded try again, while clearing active
            // means loadRewarded returns at once until setActive(true) runs again.
            isRewardedStartLoad = false;
            disableActiveState();
            sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
        } else {
            FAdsWaterfall.setRewardedTimeWaterfall();
            // Stopped before the new request, so a timeout left over from the previous ad cannot
            // reset the state of the new load.
            fadsClosedStateManager.stopProtection("rewarded");

            if (maxRewardedAd != null) {
                if (extraKey != null) {
                    maxRewardedAd.setLocalExtraParameter(extraKey, extraValue);
                }
                maxRewardedAd.loadAd();
            }
            // Cleared so the close event of the next ad cannot carry the previous ad's generated
            // creative id.
            clearAdReviewCreativeIdGenerated();
            map.clear();
            map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            map.put("adUnit", adMaxUnit);
            FAdsUtils.prepareEvent(map, "type", type);
            checkAndSetIfNeedFloorInEvent(map);
            FAdsUtils.setMediationVersionV3(map);
            LogManager.Companion.writeLogs(
                    "rewarded request %s ", map);
            // Any pending manual expiration watched the previous ad, so it is cancelled as that ad
            // is replaced.
            onCancelExpiredUseCase("request for ads");
            if (listener != null) {
                listener.FAdsEvent("ad_rewarded_request", map, EventLevel.IMPORTANT.level());
            }
            // Cleared after loadAd, so isRewardedLoaded again trusts MAX's isReady for the new ad.
            setQueueRewardStatesBroken(false);
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_EXTRA_WF) &&
                    featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_EXTRA_WF_IS_LAUNCH_ON_START)) {
                FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToInvokeInitializationExtraWF, Function0::invoke);
            }
        }
    }

    private void invokeTriggerToCancelProtectionFailToShow() {
        FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToCancelProtectionFailToShow, Function0::invoke);
    }

    private boolean isAdMaxUnitDifferentFromDefault()  {
        // True only when adMaxUnit is non-null and differs from the configured rewarded unit.
        return  adMaxUnit != null && !adMaxUnit.equals(fAdsParams.getAdUnitRewarded());
    }

    private boolean isSegmentationByAdUnitEnable() {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private boolean isShouldRewardFallbackSent() {
        return isShouldRewardFallbackSent;
    }

    private boolean isShouldRewardSent() {
        return isShouldRewardSent;
    }

    private void onAdLoadedExpiredUseCase(@Nullable String providerClass) {
        // Registers the loaded network with the expiration use case. When it reports expiry, the
        // callback re-reads the flag (it may have been turned off since the load), goes back to
        // the configured unit, rebuilds the instance, marks the state broken so a ready ad is not
        // trusted, clears the show flag and requests with type "manualExpired".
        if (getFAdsExpiredUseCase() != null) {
            getFAdsExpiredUseCase().onAdLoaded(
                    providerClass,
                    NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(providerClass),
                    () -> {
                        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED)) {
                            adMaxUnit = fAdsParams.getAdUnitRewarded();
                            recreateMaxRewardedAd(fAdsParams.getAdUnitRewarded());
                            setQueueRewardStatesBroken(true);
                            isShowCalled(false);
                            loadRewarded("manualExpired");
                        }
                        return Unit.INSTANCE;
                    }
            );
        }
    }

    private void onCancelExpiredUseCase(String messageToLogs) {
        if (getFAdsExpiredUseCase() != null) {
            getFAdsExpiredUseCase().onCancel(messageToLogs);
        }
    }

    private void onRewardedFailToPlay(
            @NonNull String adUnitId,
            @NonNull String adApiName,
            @Nullable String creativeId,
            @Nullable String adReviewCreativeId,
            MaxError maxError
    ) {
        LogManager.Companion.writeLogs("rewarded onAdDisplayFailed: %s ", maxError.toString());
        invokeTriggerToCancelProtectionFailToShow();

        // The failed ad's unit, network and ids replace the cached ones, with "" for null ids, so
        // the event and fallback reward describe that ad.
        adMaxUnit = adUnitId;
        adMaxNetwork = adApiName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
        map.put("error_code", String.valueOf(maxError.getCode()));
        map.put("error_mediation", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMediatedNetworkErrorMessage()));
        map.put("error_code_mediation", String.valueOf(maxError.getMediatedNetworkErrorCode()));
        FAdsUtils.prepareEvent(map, "creative_id", this.creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", this.adReviewCreativeId);
        FAdsUtils.setMediationVersionV3(map);
        LogManager.Companion.writeLogs(
                "rewarded playback error %s ", map);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoplay", map, EventLevel.IMPORTANT.level());
            sendShouldRewardFallback(listener, map, "failtoplay");
        }
        isRewardedStartLoad = false;
        setQueueRewardStatesBroken(true);
        isShowCalled(false);
        setRewardedImpressionReceived(false);
        // The params are marked as a rewarded failure before the interstitial trigger runs.
        if (featureFlagProvider != null && featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            fAdsParams.setIsRewardedOnFail(true);
            FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToShowInterstitial, Function0::invoke);
        }
        // Starts a request only if active and no retry timer is pending; otherwise the next
        // trigger reloads.
        loadRewarded(null);
    }

    private void printCurrentRewardedState(boolean active) {
            // Logs only: called when setActive or its delayed check decides not to load, to show
            // which flag blocked it.
            LogManager.Companion.writeLogs("rewarded setActive Error active: %s",
                    active);
            LogManager.Companion.writeLogs("rewarded setActive Error isRewardedStartLoad: %s ",
                    isRewardedStartLoad);
            LogManager.Companion.writeLogs("rewarded postDelayed setActive Error: ");
            LogManager.Companion.writeLogs("rewarded postDelayed setActive isLoad(): %s",
                    isRewardedLoaded());
            LogManager.Companion.writeLogs("rewarded postDelayed setActive isQueueRewardStatesBroken: %s",
                    isQueueRewardStatesBroken);
            LogManager.Companion.writeLogs("rewarded postDelayed setActive isShowCalled(): %s",
                    isShowCalled());
    }
    /**
     * Destroys the current instance, detaching MibeFen first because it wraps that instance. Then
     * it builds a new one for the given unit. Listeners belong to an instance, so they are
     * attached again. With no activity, maxRewardedAd stays null and internalLoad skips loadAd.
     */
    private void recreateMaxRewardedAd(String newMaxAdUnit) {
        if (maxRewardedAd != null) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_REWARDED)) {
                fAdsMibeFenWrapper.removeMibeFenRewarded(maxRewardedAd);
            }
            maxRewardedAd.destroy();
        }
        // Nulled before the new instance is built, so with no activity the destroyed instance is
        // not kept.
        maxRewardedAd = null;
        if (activity != null) {
            maxRewardedAd = MaxRewardedAd.getInstance(newMaxAdUnit, activity);
            setAllNeedListeners(maxRewardedAd);
        }
    }

    private void resetAdUnitToDefaultValue() {
        // main goal is to return default adUnit if we got fail to load
            if (isSegmentationByAdUnitEnable() && isAdMaxUnitDifferentFromDefault()) {
                LogManager.Companion.writeLogs(
                        "[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [rewarded]");
                // The switch back is only queued; checkIsNeedApplyNewAdUnit applies it at the next
                // request and sends ad_rewarded_adunit_changed.
                newAdMaxUnit = fAdsParams.getAdUnitRewarded();
            }
    }

    private void resetStates() {
        // Called at the start of every new request, so the reward guards apply to one ad at a
        // time.
        setShouldRewardFallbackSent(false);
        setShouldRewardSent(false);
    }

    private void sendEventFailToShow(@Nullable String adApiName, MaxError maxError) {
        // Network name precedence: a non-empty adApiName, e.g. "TestFailToShow", then the cached
        // adMaxNetwork, else "".
        String networkName = "";
        if (!TextUtils.isEmpty(adApiName)) {
            networkName = adApiName;
        } else if (adMaxNetwork != null){
            networkName = adMaxNetwork;
        }
        map.clear();
        if (maxError != null) {
            map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
            map.put("error_code", String.valueOf(maxError.getCode()));
        }
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        FAdsUtils.prepareEvent(map, "creative_id", this.creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", this.adReviewCreativeId);
        FAdsUtils.setMediationVersionV3(map);

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoshow", map, EventLevel.IMPORTANT.level());
            // Ends the fullscreen state that showRewarded started with FAdsStartedFullscreen, then
            // may send the fallback reward built on the same map.
            listener.FAdsEndedFullscreen();
            sendShouldRewardFallback(listener, map, "failtoshow");
        }
        if (featureFlagProvider != null && featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            fAdsParams.setIsRewardedOnFail(true);
            // we should call show interstitial on fail for rewarded if it enabled
            FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToShowInterstitial, Function0::invoke);
        }
    }

    private void sendMaxRequestStartedEvent(String adUnitId) {
        // Uses its own map, so a request-start callback does not overwrite the shared event map.
        HashMap<String, String> event = new HashMap<>();
        event.put("event", "max_request_started");
        event.put("adUnit", adUnitId);
        FAdsUtils.setMediationVersionV3(event);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", event, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Sends the fallback reward after fail to play or fail to show, unless a normal or fallback
     * reward was already sent for this ad. Nothing is sent while SHOULD_INVOKE_REWARD_FALLBACK is
     * off.
     */
    private void sendShouldRewardFallback(FAdsApplovinMaxListener listener,
                                          HashMap<String, String> map,
                                          @NonNull String type) {
        if (!isShouldRewardSent() && !isShouldRewardFallbackSent() && featureFlagProvider != null) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.SHOULD_INVOKE_REWARD_FALLBACK)) {
                setShouldRewardFallbackSent(true);
                // Revenue is resolved again from the cached maxAdRevenue and unit, and added only
                // when its string form is non-empty.
                fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(
                        this.listener,
                        FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                        maxAdRevenue,
                        adMaxUnit,
                        adMaxNetwork
                );
                if (!TextUtils.isEmpty(
                        fAdsRevenueDataModel.getStringRevenue()
                )) {
                    this.map.put("revenue", fAdsRevenueDataModel.getStringRevenue());
                }
                // type is "failtoplay" or "failtoshow", telling which failure produced the
                // fallback reward.
                map.put("type", type);
                map.put("placement", getPlacement() == null ? "" : getPlacement());
                map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
                FAdsUtils.setMediationVersionV3(map);
                listener.FAdsEvent(
                        "ad_rewarded_shouldreward_fallback",
                        map,
                        EventLevel.IMPORTANT.level());
                listener.FAdsShouldReward();
            }
        }
    }

    /**
     * With MibeFen, MAX calls the MibeFen listener, which gets this class as its delegate.
     * Otherwise this class listens directly. Revenue, review, request and expiration listeners are
     * attached in both cases.
     */
    private void setAllNeedListeners(MaxRewardedAd maxAd) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_REWARDED)) {
            maxAd.setListener(fAdsMibeFenWrapper.createMibeFenListenerForRewarded(
                    data -> {
                        // In blocked-all mode only a block for the current adMaxUnit is handled,
                        // so a callback about a replaced unit is ignored; when a new ad is
                        // requested, the unit goes back to the configured one, the instance is
                        // rebuilt, the state is marked broken and a request starts with type "".
                        // Observe-all mode only tracks the block, and the two modes pass 1 or 2 to
                        // the tracker.
                        if (fAdsMibeFenWrapper.isRewardedBlockedAllMode()) {
                            if (data.getAdUnitId() != null && data.getAdUnitId().equals(adMaxUnit)) {
                                fAdsMibeFenWrapper.trackBlockedRewardedEvent(activity, RewardedVideo.this, 1, data);

                                if (Boolean.TRUE.equals(data.getShouldLoadNewAd())) {
                                    adMaxUnit = fAdsParams.getAdUnitRewarded();
                                    recreateMaxRewardedAd(fAdsParams.getAdUnitRewarded());
                                    setQueueRewardStatesBroken(true);
                                    isShowCalled(false);
                                    loadRewarded("");
                                }
                            }
                        } else if (fAdsMibeFenWrapper.isRewardedObserveAllMode()) {
                            fAdsMibeFenWrapper.trackBlockedRewardedEvent(activity, RewardedVideo.this, 2, data);
                        } else {
                            LogManager.Companion.writeLogs("rewarded onAppHarbAdBlockedCallbackInvoked error, all RewardedModes are empty.");
                        }
                    },
                    this,
                    maxAd,
                    "rewarded"
            ));
        } else {
            maxAd.setListener(this);
        }
        maxAd.setRevenueListener(this);
        maxAd.setAdReviewListener(this);
        maxAd.setRequestListener(this);
        // When MAX reloads an expired ad itself, this callback refreshes the cached fields through
        // cachingValueAfterLoaded, so show and click events describe the reloaded ad.
        maxAd.setExpirationListener(
                new FAdsAdExpirationDelegate(
                        listener,
                        "rewardedMainExpiredReloaded",
                        featureFlagProvider,
                        FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                        revenuePaidEventUseCase,
                        reloadedAd -> {
                            cachingValueAfterLoaded(reloadedAd);
                            return Unit.INSTANCE;
                        }
                )
        );
    }

    private void setQueueRewardStatesBroken(boolean queueRewardStatesBroken) {
        isQueueRewardStatesBroken = queueRewardStatesBroken;
    }

    private void setRewardedImpressionReceived(boolean rewardedImpressionReceived) {
        isRewardedImpressionReceived = rewardedImpressionReceived;
    }

    private void setShouldRewardFallbackSent(boolean shouldRewardFallbackSent) {
        isShouldRewardFallbackSent = shouldRewardFallbackSent;
    }

    private void setShouldRewardSent(boolean shouldRewardSent) {
        isShouldRewardSent = shouldRewardSent;
    }

    private void updateNetworksExpiredUseCase(FAdsParams parameters) {
        if (getFAdsExpiredUseCase() != null) {
            getFAdsExpiredUseCase().setNetworksExpired(parameters.getArrayOfNetworkExpiredRewarded());
        }
    }

    /**
     * Set by showRewarded; read by the click, reward and fallback events as "tag", with "" when
     * null.
     */
    public void analyticsTag(@Nullable String tag) {
        this.analyticsTag = tag;
    }
    /**
     * setActive(false) runs first, so delayed runnables that later call loadRewarded return
     * without requesting. The MAX instance and activity are released, and any exception is logged
     * rather than thrown; the final log reads false because no instance remains.
     */
    final void destroy() {
        try {
            setActive(false);
            fadsClosedStateManager.stopProtection("rewarded");
            FAdsNullabilityExtensionKt.objectNotNull(maxRewardedAd, MaxRewardedAd::destroy);
            maxRewardedAd = null;
            activity = null;
            LogManager.Companion.writeLogs("rewarded try to destroyRewardedVideo ");
            LogManager.Companion.writeLogs("rewarded hasVideo video for adUnitId: %s ",
                    isRewardedLoaded());
        } catch (Exception e) {
            LogManager.Companion.writeLogs("rewarded destroy error: %s ", e.getLocalizedMessage());
        }
    }
    // Restores the rewarded state and reloads if the closed callback does not arrive
    protected void enableProtectionInCaseClosedStateNotReceived() {
            // Protection starts only when an impression or a show call is recorded and no close
            // has arrived. If the timer fires, the callback applies the state a close would have
            // set, marks the state broken so a stale ready ad is not reused, and reloads.
            if ((checkIsRealImpressionReceived() || isShowCalled()) && !isRewardedClosed()) {
                fadsClosedStateManager.startProtection("rewarded", new FunctionCallback() {
                    @Override
                    public void invoke() {
                        LogManager.Companion.writeLogs("rewarded stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                        isShowCalled(false);
                        isRewardedStartLoad = false;
                        isRewardedClosed = true;
                        isShowCalled = false;
                        isTimerRestartStarted = false;
                        setRewardedImpressionReceived(false);
                        setQueueRewardStatesBroken(true);
                        loadRewarded(null);
                    }
                });
            } else {
                LogManager.Companion.writeLogs("reward enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ",
                        checkIsRealImpressionReceived());
                LogManager.Companion.writeLogs("reward enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ",
                        isShowCalled());
            }
    }

    @Nullable public String getAdMaxNetwork() {
        return adMaxNetwork;
    }

    @Nullable public String getAdMaxUnit() {
        return adMaxUnit;
    }

    @Nullable
    public String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    @Nullable public String getAnalyticsTag() {
        return analyticsTag;
    }

    @Nullable public String getCreativeId() {
        return creativeId;
    }

    final Activity getCurrentActivity() {
        return  activity;
    }
    @Nullable
    public final String getFormattedRevenue() {
        // Returns "" until some revenue has been resolved.
        return fAdsRevenueDataModel != null ? fAdsRevenueDataModel.getStringRevenue() : "";
    }

    public double getMaxAdRevenue() {
        return maxAdRevenue;
    }

    @Nullable public String getPlacement() {
        return placement;
    }

    final long getTimeStampRewarded() {
        return timeStampRewarded;
    }

    boolean isRewardedClosed() {
        return isRewardedClosed;
    }

    /**
     * With MibeFen on, a ready ad also needs to pass the block check: a blocked ad still counts as
     * loaded in observe-all mode but not in blocked-all mode. In both branches the broken flag
     * makes a ready ad count as not loaded.
     */
    final boolean isRewardedLoaded() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_REWARDED)) {
            boolean maxRewardedAdBlocked = fAdsMibeFenWrapper.checkIsMaxRewardedAdBlocked(maxRewardedAd);

            // check attribute isBlockCheckPassed for case that app Harbr occurs
            boolean isBlockCheckPassed = true;
            if (maxRewardedAdBlocked && fAdsMibeFenWrapper.isRewardedBlockedAllMode()) {
                isBlockCheckPassed = false;
            }

            return maxRewardedAd != null &&
                    maxRewardedAd.isReady() &&
                    isBlockCheckPassed &&
                    checkCustomRewardedStateInCaseApplovinCachedWrongAd();
        }

        return maxRewardedAd != null &&
                maxRewardedAd.isReady() &&
                checkCustomRewardedStateInCaseApplovinCachedWrongAd();
    }

    final boolean isRewardedStartLoad() {
        return isRewardedStartLoad;
    }

    final boolean isShowCalled() {
        return isShowCalled;
    }

    /**
     * A connection failure (with the flag on) turns active off. Otherwise the request is gated by
     * active, then by the two-minute timeout, then by loaded, loading, retry-timer and show flags.
     */
    final void loadRewarded(@Nullable String type) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                !FAdsConnectivity.isNetworkStateConnected()) {
            disableActiveState();
            sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
        } else {
            //if setActive = false the fads rewarded will not load ever
            if (!active) {
                return;
            }
            //if the timeout is over and no callback has received, we ready for rewarded load again
            if (isRewardedStartLoad && SystemClock.elapsedRealtime() - timeAfterRequest > GAP) {
                isRewardedStartLoad = false;
            }

            //if the rewarded is still loading we are not doing a request for rewarded load
            if (!isRewardedLoaded() && !isRewardedStartLoad && !isTimerRestartStarted && !isShowCalled) {
                // Before a request: reward guards reset, pending params applied, then a pending
                // segmentation unit, so the request uses the final unit.
                resetStates();
                checkIsNeedApplyNewParams();
                checkIsNeedApplyNewAdUnit();
                // The timestamp and flag are set before the auction starts, so calls made during
                // the auction see a load in progress.
                timeAfterRequest = SystemClock.elapsedRealtime();
                isRewardedStartLoad = true;
                final HeaderBiddingRewarded headerBiddingRewarded = HeaderBiddingRewarded.INSTANCE;
                // With allowed bidders, internalLoad runs from the auction callback with the
                // bidding key and value; otherwise it runs at once without extras.
                if (headerBiddingRewarded.isAllowStartAuction(fAdsParams.getRewardedBidders())) {
                    headerBiddingRewarded.startAuction(activity, fAdsParams, (key, value) -> internalLoad(key, value, type));
                }else {
                    internalLoad(null, null, type);
                }
            } else {
                LogManager.Companion.writeLogs(
                        "rewarded loading in process %s ", map);
                LogManager.Companion.writeLogs(
                        "rewarded state, isRewardedStartLoad: %s %s %s ", isRewardedStartLoad,
                        ", isShowCalled: ", isShowCalled
                );
            }
        }
    }

    @Override public final void onAdClicked(MaxAd maxAd) {
        // Cached ad data are refreshed from the clicked ad, using "" for null ids, so later events
        // describe it.
        adMaxNetwork = maxAd.getNetworkName();
        adMaxUnit = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adMaxRevenuePrecision = maxAd.getRevenuePrecision();
        adMaxDspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        adMaxDspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adReviewCreativeId =  maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        adMaxNetworkPlacement = maxAd.getNetworkPlacement();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        // Background time tracking gets the map before EVENT_ID and USER_ID are added below.
        fAdsBackgroundTimeTrackingUseCase.clickFromSDK("ad_rewarded_click", map);
        map.put("EVENT_ID", UUID.randomUUID().toString());
        map.put("USER_ID", fAdsParams.getUserIdFromClient());
        LogManager.Companion.writeLogs(
                "rewarded clicked %s ", map);
        if (listener != null) {
            // The click is sent through both immediate-send methods, the second with the token
            // looked up for "ad_rewarded_click".
            listener.FAdsEventImmediately("ad_rewarded_click", map, EventLevel.IMPORTANT.level());
            listener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_rewarded_click"), map, EventLevel.IMPORTANT.level());
        }
        // A click implies the ad has left the loading phase, so the load flag is cleared.
        isRewardedStartLoad = false;
    }

    @Override public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // MAX display failure goes through the same path as the fail-to-play test option.
        onRewardedFailToPlay(maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getCreativeId(), maxAd.getAdReviewCreativeId(), maxError);
    }

    @Override public final void onAdDisplayed(MaxAd maxAd) {
        // Cancels the fail-to-show protection first, then records that an impression is on screen
        // with its elapsedRealtime timestamp.
        invokeTriggerToCancelProtectionFailToShow();
        isRewardedClosed = false;
        setRewardedImpressionReceived(true);
        timeStampRewarded = SystemClock.elapsedRealtime();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adReviewCreativeId =  maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        adMaxNetwork = maxAd.getNetworkName();
        adMaxUnit = maxAd.getAdUnitId();
        adMaxRevenuePrecision = maxAd.getRevenuePrecision();
        adMaxDspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        adMaxDspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adMaxWaterfall  = getWaterfall(maxAd);
        adMaxDisplayName = maxAd.getFormat().getLabel();
        adMaxNetworkPlacement = maxAd.getNetworkPlacement();
        // The revenue of the displayed ad is resolved again; the impression event, user reporting
        // and custom impression use the resolved string, not raw MAX revenue.
        fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(
                listener,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                maxAd.getRevenue(),
                adMaxUnit,
                adMaxNetwork
        );
        maxAdRevenue = fAdsRevenueDataModel.getDoubleRevenue();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        checkAndSetIfNeedFloorInEvent(map);
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        MaxNetworkResponseInfo maxNetworkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        // flags is added only when a network response for this ad is found in the waterfall, and
        // carries whether it was bidding.
        if(maxNetworkResponseInfo != null) {
            FlagsParams flags = new FlagsParams.Builder()
                    .isBidding(maxNetworkResponseInfo.isBidding())
                    .build();
            map.put("flags", fAdsPrepareParamsForEventUseCase.generateParamFlags(flags));
        }
        FAdsUtils.setMediationVersionV3(map);
        LogManager.Companion.writeLogs("rewarded show %s ", map);
        if (fadsUserReportingCommon != null) {
            fadsUserReportingCommon.storeRevenue(
                    fAdsRevenueDataModel.getStringRevenue(),
                    FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                            adMaxNetwork,
                            adMaxUnit,
                            adMaxDisplayName,
                            fAdsRevenueDataModel.getStringRevenue(),
                            adMaxRevenuePrecision
                    )
            );
        }
        if (listener != null) {
            // The impression is sent through sendEventImmediatelyAdjust and through FAdsEvent.
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediatelyAdjust(
                    listener,
                    featureFlagProvider,
                    "ad_rewarded_impression",
                    map,
                    EventLevel.IMPORTANT.level()
            );
            listener.FAdsEvent("ad_rewarded_impression", map, EventLevel.IMPORTANT.level());
        }
        fAdsCustomAdImpressionUseCase.invoke(
                adMaxNetwork,
                adMaxUnit,
                adMaxDisplayName,
                fAdsRevenueDataModel.getStringRevenue(),
                adMaxRevenuePrecision,
                listener,
                featureFlagProvider
        );
        isRewardedStartLoad = false;
    }

    @Override public final void onAdHidden(MaxAd maxAd) {
        // Records the close, then blocks loads for 3,000 ms through isTimerRestartStarted; e.g.
        // close at t=0 gives a reload attempt at t=3,000, which still requires active.
        isRewardedClosed = true;
        isShowCalled(false);
        setRewardedImpressionReceived(false);
        timeStampRewarded = SystemClock.elapsedRealtime();
        adMaxNetwork = maxAd.getNetworkName();
        adMaxUnit = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        FAdsUtils.setMediationVersionV3(map);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        // creative_id_ext here is the id from onCreativeIdGenerated, not the review creative id
        // used by other events.
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeIdGenerated);
        LogManager.Companion.writeLogs(
                "rewarded closed %s ", map);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_close", map, EventLevel.IMPORTANT.level());
        }
        isRewardedStartLoad = false;
        isTimerRestartStarted = true;
        fadsClosedStateManager.stopProtection("rewarded");

        handler.postDelayed(new Runnable() {
            @Override public void run() {
                isTimerRestartStarted = false;
                loadRewarded(null);
            }
        }, 3000);
    }

    @Override public final void onAdLoadFailed(String s, MaxError maxError) {
        // s is the ad unit id that failed. The failure updates the waterfall timing, cancels
        // fail-to-show protection and sends ad_rewarded_failed with latency and waterfall data.
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, false, maxError.toString());
        invokeTriggerToCancelProtectionFailToShow();

        adMaxUnit = s;
        adMaxWaterfall  = getWaterfall(maxError);
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
        map.put("error_code", String.valueOf(maxError.getCode()));
        map.put("adUnit", adMaxUnit);
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsWaterfall.setUpLatency(
                listener,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                maxError.getWaterfall(),
                maxError.getRequestLatencyMillis(),
                map
        );
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxError);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        LogManager.Companion.writeLogs("rewarded failed to load. error code = %s ", maxError, map);
        FAdsWaterfall.printWaterfallInfo(maxError);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failed", map, EventLevel.DEFAULT.level());
        }
        fadsClosedStateManager.stopProtection("rewarded");
        // A failure on a segmentation unit queues a return to the configured unit for the next
        // request.
        resetAdUnitToDefaultValue();
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_EXTRA_WF)) {
            FAdsNullabilityExtensionKt.objectNotNull(functionTriggerToInvokeInitializationExtraWF, Function0::invoke);
        }
        // While active, a retry is posted after requestDelay.getDelay(); the flags below are
        // cleared before it runs, since the runnable runs later on the main looper.
        if (active) {
            isTimerRestartStarted = true;
            long delay = requestDelay.getDelay();
            LogManager.Companion.writeLogs("rewarded postDelayed %s ", delay);
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    isTimerRestartStarted = false;
                    loadRewarded(null);
                }
            }, delay);
        } else if(featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                !FAdsConnectivity.isNetworkStateConnected()) {

            disableActiveState();
            sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
        } else {
            LogManager.Companion.writeLogs(
                    "Rewarded, error to invoke feature isNeedCheckConnection: %s",
                    FAdsConnectivity.isNetworkStateConnected()
            );
        }
        isRewardedStartLoad = false;
        isShowCalled(false);
        setRewardedImpressionReceived(false);
        // The first load result, success or failure, is stored once; "0" marks failure.
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "0");
        }
    }

    @Override public final void onAdLoaded(@NonNull MaxAd maxAd) {
        // Cache first, because the event below and the segmentation check read the cached fields
        // and the resolved revenue.
        cachingValueAfterLoaded(maxAd);

        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsWaterfall.setUpLatency(
                listener,
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                maxAd.getWaterfall(),
                maxAd.getRequestLatencyMillis(),
                map
        );
        checkAndSetIfNeedFloorInEvent(map);
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        MaxNetworkResponseInfo maxNetworkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if(maxNetworkResponseInfo != null) {
            FlagsParams flags = new FlagsParams.Builder()
                    .isBidding(maxNetworkResponseInfo.isBidding())
                    .build();
            map.put("flags",  fAdsPrepareParamsForEventUseCase.generateParamFlags(flags));
        }
        FAdsUtils.setMediationVersionV3(map);
        LogManager.Companion.writeLogs("rewarded loaded %s ", map);
        FAdsWaterfall.printWaterfallInfo(maxAd);
        // Segmentation picks the next unit from this ad's resolved revenue; the switch waits for
        // the next request.
        checkNeedChangeAdUnit(fAdsRevenueDataModel.getDoubleRevenue());
        onAdLoadedExpiredUseCase(adMaxNetwork);
        // The cached event, clearing the load flag, the first-answer log and resetting the retry
        // delay all run only when a listener is set.
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_cached", map, EventLevel.DEFAULT.level());
            FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true, null);
            isRewardedStartLoad = false;
            if (firstAnswer) {
                firstAnswer = false;
                FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "1");
            }
            requestDelay.resetDelay();
        }
    }

    //  an event is triggered at the moment when an ad request is started
    @Override public void onAdRequestStarted(String s) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REQUEST_STARTED)) {
            sendMaxRequestStartedEvent(s);
        }
    }

    @Override public void onAdRevenuePaid(MaxAd maxAd) {
        // The MAX ad goes to the revenue use case together with the cached resolved revenue.
        revenuePaidEventUseCase.trackAdRevenuePaidEvent(
                maxAd,
                listener,
                AdFormat.REWARDED_VIDEO,
                getMaxAdRevenue()
        );
        LogManager.Companion.writeLogs(
                "rewarded onAdRevenuePaid, revenue: %s, %s ",
                maxAd.getRevenue(),
                maxAd.toString()
        );
    }

    @Override public void onCreativeIdGenerated(String s, MaxAd maxAd) {
        // Held until the close event; internalLoad clears it at the next request.
        this.adReviewCreativeIdGenerated = s;
        LogManager.Companion.writeLogs("Rewarded. Creative id generated");
    }

    /**
     * Marks the current ad unusable and clears the show flag so the next loadRewarded can request;
     * this method does not reload by itself. The network name is "TestFailToShow" with the test
     * flag on, otherwise the cached network.
     */
    public final void onFailToShowInvoked() {
        setQueueRewardStatesBroken(true);
        isShowCalled(false);
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            sendEventFailToShow("TestFailToShow", new FadsMaxError("rewarded"));
        } else {
            sendEventFailToShow(null, new FadsMaxError("rewarded"));
        }
    }

    @Override public final void onRewardedVideoCompleted(MaxAd maxAd) {
        LogManager.Companion.writeLogs("rewarded onRewardedVideoCompleted %s ", maxAd.getNetworkName());
    }

    @Override public final void onRewardedVideoStarted(MaxAd maxAd) {
    }

    @Override public final void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        // Revenue is resolved with the cached unit and network, while the event's network comes
        // from maxAd directly.
        timeStampRewarded = SystemClock.elapsedRealtime();
        fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(
                listener,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                maxAd.getRevenue(),
                adMaxUnit,
                adMaxNetwork
        );
        maxAdRevenue = fAdsRevenueDataModel.getDoubleRevenue();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(maxAd.getNetworkName()));
        map.put("adUnit", getAdUnitId());
        map.put("placement", getPlacement() != null ? getPlacement() : "");
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsUtils.setMediationVersionV3(map);
        LogManager.Companion.writeLogs(
                "rewarded completed %s ", map);
        // No normal reward is sent if a fallback reward was already sent for this ad; otherwise
        // the sent flag blocks a later fallback.
        if (!isShouldRewardFallbackSent() && listener != null) {
            setShouldRewardSent(true);
            listener.FAdsEvent("ad_rewarded_shouldreward", map, EventLevel.IMPORTANT.level());
            listener.FAdsShouldReward();
        }
    }

    /**
     * Used for later instance rebuilds, connection names in events and the header-bidding auction.
     */
    public final void setActivity(Activity activity) {
            this.activity = activity;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    void sendEventWFStartIsSkippedNoConnection(@NonNull String state) {
        // Builds its own map, with "placement" holding "coldstart" or "hotstart", so the shared
        // event map is untouched.
        FAdsNullabilityExtensionKt.objectNotNull(listener, launchedListener -> {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventMap.put("placement", state);
            eventMap.put("event", "rewardedMainSkipped");
            FAdsUtils.setMediationVersionV3(eventMap);
            launchedListener.FAdsEvent("ad_sdk_data", eventMap, EventLevel.DEFAULT.level());
        });
    }

    //this method activate process of load and reload the rewarded if it needs
    final void setActive(final boolean active) {
        // Only a change from inactive to active while no load runs schedules a check 1,000 ms
        // later, which re-reads connection, loaded and show state at that time. Any other call
        // just logs the state.
        if (this.active != active && active && !isRewardedStartLoad) {
            // Set before posting so loadRewarded inside the runnable sees active.
            this.active = true;
            LogManager.Companion.writeLogs("rewarded setActive: %s ", active);
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                            !FAdsConnectivity.isNetworkStateConnected()) {
                        disableActiveState();
                    } else if (!isRewardedLoaded() && !isShowCalled()) {
                        loadRewarded(null);
                    } else {
                        printCurrentRewardedState(active);
                    }
                }
            }, 1000);
        } else {
            printCurrentRewardedState(active);
        }
        // Assigned in every case, so setActive(false) always takes effect, and setActive(true)
        // during a load sets active without scheduling; that load's callbacks then drive reloads.
        this.active = active;
    }

    final void setFadsParamsUpdated(@NonNull FAdsParams fAdsParams) {
        // The expiration network list is updated at once, while the unit and the retry delay
        // change only at the next request.
        newFAdsParams = fAdsParams;
        updateNetworksExpiredUseCase(newFAdsParams);
        LogManager.Companion.writeLogs("rewarded setFadsParamsUpdated ok %s ",
                newFAdsParams);
    }

    public void setFunctionTriggerToShowInterstitial(@Nullable Function0<Unit> functionTriggerToShowInterstitial) {
        this.functionTriggerToShowInterstitial = functionTriggerToShowInterstitial;
    }

    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    public void setUPFunctionTriggerToCancelProtectionFailToShow(@NotNull Function0<Unit> functionTriggerToCancelProtectionFailToShow) {
        this.functionTriggerToCancelProtectionFailToShow = functionTriggerToCancelProtectionFailToShow;
    }

    public void setUPFunctionTriggerToInvokeInitializationExtraWF(@NotNull Function0<Unit> functionTriggerToInvokeInitializationExtraWF) {
        this.functionTriggerToInvokeInitializationExtraWF = functionTriggerToInvokeInitializationExtraWF;
    }

    final void showRewarded(@Nullable String placement, @Nullable String tag) {
        // Placement and tag are stored first, so reward, click and fallback events for this show
        // carry them.
        setPlacement(placement);
        analyticsTag(tag);
        // Revenue is resolved again from the cached maxAdRevenue, unit and network for the show
        // event.
        fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(
                listener,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                maxAdRevenue,
                adMaxUnit,
                adMaxNetwork
        );

        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        map.put("placement", placement == null ? "" : placement);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        // We use creativeId from onAdReviewListener.onCreativeIdGenerated (adReviewCreativeIdGenerated)
        // in onAdHidden event
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        checkAndSetIfNeedFloorInEvent(map);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        // The ad is about to be shown, so its manual expiration is cancelled.
        onCancelExpiredUseCase("the display of the ad was invoked");

        LogManager.Companion.writeLogs("rewarded show called %s ", map);
        // The show event and FAdsStartedFullscreen are sent before the loaded check.
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_show", map, EventLevel.IMPORTANT.level());
            listener.FAdsStartedFullscreen();
        }
        if (maxRewardedAd != null && isRewardedLoaded()) {
            // Test options: fail-to-play runs the real failure path with "TestFailToPlay", and
            // fail-to-show only logs and leaves the ad unshown.
            if(featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                LogManager.Companion.writeLogs("!!!_ATTENTION_!!!, Rewarded option fail to play is enabled.");
                invokeTriggerToCancelProtectionFailToShow();
                onRewardedFailToPlay(
                        adMaxUnit != null ? adMaxUnit : "",
                        "TestFailToPlay",
                        creativeId,
                        adReviewCreativeId,
                        new FadsMaxError("rewarded")
                );
            } else if(featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                LogManager.Companion.writeLogs("!!!_ATTENTION_!!!, Rewarded option fail to show is enabled.");
            } else {
                maxRewardedAd.showAd();
            }
        }
        else {
            // With no ready ad nothing is shown, and a request is attempted instead, subject to
            // loadRewarded's gates.
            loadRewarded(null);
        }
    }

    /**
     * Same name as the getter; this overload writes the flag that blocks loadRewarded while true.
     */
    final void isShowCalled(final boolean value) {
        isShowCalled = value;
    }
}
