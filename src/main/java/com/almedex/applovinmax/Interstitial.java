/*
 * Wraps one AppLovin MAX interstitial ad: it loads the ad, follows its load, show and close state
 * through the SDK listener callbacks, and turns each step into an event parameter map for
 * FAdsApplovinMaxListener and the optional proxy listeners. The constructor creates the ad,
 * registers listeners and calls loadInterstitial. That method checks connectivity, the active flag
 * and in-flight flags, applies pending params and a pending ad unit, and then reaches
 * internalLoad, either directly or after bidding, to issue loadAd. The callbacks update the shared
 * flags, and after a hide or failure they schedule a reload on a main-thread Handler. Event
 * builders share one map field, so the proxy listeners receive the same instance that the next
 * event rebuilds.
 */
package com.almedex.applovinmax;

import static com.almedex.applovinmax.FAdsNullabilityExtensionKt.objectNotNull;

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
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase;
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase;
import com.almedex.applovinmax.usecases.FlagsParams;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCase;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCaseImpl;

import java.util.HashMap;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public class Interstitial implements
        MaxAdViewAdListener,
        MaxAdRevenueListener,
        MaxAdReviewListener,
        MaxAdRequestListener {

    /**
     * Scratch parameter map shared by most event builders and returned live by getMaxEventsParams.
     * Each builder clears it first, so it holds whatever event was built last.
     */
    private final HashMap<String, String> map = new HashMap<>();
    /**
     * Params queued by setFadsParamsUpdated. They are applied only at the start of the next
     * loadInterstitial, and only if they carry a non-empty interstitial ad unit; otherwise they
     * stay queued.
     */
    @Nullable
    private FAdsParams newFAdsParams = null;
    /**
     * Close protection timer. It is started by enableProtectionInCaseClosedStateNotReceived and
     * stopped by onAdHidden, invokeInterstitialFailedState, internalLoad and destroy.
     */
    private final FAdsProtectionTimer fadsClosedStateManager;
    private Activity activity;
    private FAdsParams fAdsParams;
    private FAdsApplovinMaxListener listener;
    /**
     * Set to null by destroy, and by recreateMaxInterstitialAd when no activity is held.
     */
    @Nullable
    private MaxInterstitialAd maxInterstitialAd;
    private final FAdsMibeFenWrapper fAdsMibeFenWrapper;
    private final Handler handler;
    /**
     * Set true only by onAdLoaded. It is cleared on show, display, hide and failure, so after that
     * isLoaded depends on SDK readiness alone.
     */
    private boolean interstitialLoaded;
    /**
     * True from the moment loadInterstitial starts a request until a load answer arrives or the
     * request is skipped. While true, further loadInterstitial calls return early.
     */
    private boolean isInterstitialStartLoad;
    /**
     * Starts as the foreground state. loadInterstitial does nothing while it is false, and
     * disableActiveState clears it when the connectivity check fails.
     */
    private boolean active;
    /**
     * True until the first load result arrives. It makes that result write a single storeLog entry
     * ("1" or "0"), and it picks "coldstart" rather than "hotstart" in skip events.
     */
    private boolean firstAnswer = true;
    @Nullable
    private String placement = null;
    @Nullable
    private String analyticsTag = null;
    private boolean isShowCalled = false;
    private boolean isImpressionReceived = false;
    private boolean isInterClosed = true;
    /**
     * While true, isLoaded() is false. It is set by show failures, MibeFen blocks, expiration and
     * the close protection, and cleared when a new request is issued.
     */
    private boolean isQueueRewardStatesBroken = false;
    /**
     * True while a delayed reload is posted on the handler. It makes loadInterstitial return
     * early, so the reload is not duplicated during the wait.
     */
    private boolean isTimerRestartStarted;
    /**
     * Holds SystemClock.elapsedRealtime() from the last display or hide, which makes it a
     * monotonic clock that ignores wall-clock changes.
     */
    private long timeStampInterstitial;
    @Nullable
    private String creativeId = "";
    private double maxAdRevenue = 0d;
    @Nullable
    private String adMaxUnit = "";
    /**
     * Ad unit chosen by segmentation (or reset to the default after a failed load). It is applied
     * and cleared by checkIsNeedApplyNewAdUnit on the next load.
     */
    @Nullable
    private String newAdMaxUnit = null;
    @Nullable
    private String adMaxNetwork = "";
    @Nullable
    private String adMaxDisplayName = "";
    @Nullable
    private String adMaxRevenuePrecision = "";
    @Nullable
    private String adMaxDspId = "";
    @Nullable
    private String adMaxWaterfall = "";
    @Nullable
    private String adMaxNetworkPlacement = "";
    @Nullable
    private String adMaxDspName = "";
    @Nullable
    private String adReviewCreativeId = "";
    /**
     * Creative id delivered by onCreativeIdGenerated. It is cleared before every request and
     * reported as creative_id_ext only in the close event.
     */
    @Nullable
    private String adReviewCreativeIdGenerated = "";
    @Nullable
    private String adMaxWaterfallTestName = "";
    @Nullable
    private FAdsAdInterstitialProxyListener fAdsAdInterstitialProxyListener = null;
    @Nullable
    private FAdsAdInterstitialProxyStatesListener fAdsAdInterstitialProxyStatesListener = null;
    /**
     * Retry delay used after a failed load. It is built from 15000L and the params' interstitial
     * delay, reset after a successful load, and rebuilt when new params are applied.
     */
    private FAdsRequestDelay requestDelay;
    private final FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase;
    private final FeatureFlagProvider featureFlagProvider;
    private final FAdsSegmentationWfUseCaseByAdUnitAPI fAdsSegmentationWfUseCaseByAdUnit;
    private FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase;
    private FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase;
    private FAdsInterstitialReportingThresholdUseCase fAdsInterstitialReportingThresholdUseCase;
    private FAdsExpiredUseCase fAdsExpiredUseCase;
    private FAdsRevenueDataModel fAdsRevenueDataModel;
    private final FAdsRevenueResolverUseCase revenuePaidEventUseCase;

    /**
     * Callback set from outside. It is invoked after a display succeeds or, outside post-bid mode,
     * after playback fails.
     */
    @Nullable
    private Function0<Unit> functionTriggerToCancelProtectionFailToShow;
    /**
     * Callback set from outside. It is invoked after a load failure outside post-bid mode, and
     * after loadAd when both extra-WF flags are on.
     */
    @Nullable
    private Function0<Unit> functionTriggerToInvokeInitializationExtraWF;

    private final FadsUserReportingCommonAPI fadsUserReportingCommon;

    Interstitial(@NonNull Activity activity,
                 @NonNull FAdsParams fAdsParams,
                 FAdsApplovinMaxListener listener,
                 FadsUserReportingCommonAPI fadsUserReportingCommon,
                 FAdsRevenueResolverUseCase revenuePaidEventUseCase,
                 FAdsCustomAdImpressionUseCase fAdsCustomAdImpressionUseCase,
                 FeatureFlagProvider featureFlagProvider,
                 FAdsSegmentationWfUseCaseByAdUnitAPI fAdsSegmentationWfUseCaseByAdUnit,
                 FAdsBackgroundTimeTrackingUseCase fAdsBackgroundTimeTrackingUseCase,
                 FAdsPrepareParamsForEventUseCase fAdsPrepareParamsForEventUseCase,
                 FAdsInterstitialReportingThresholdUseCase fAdsInterstitialReportingThresholdUseCase,
                 FAdsMibeFenWrapper fAdsMibeFenWrapper) {
        // The ad unit from the params is the default, which segmentation may later switch away
        // from and back to.
        adMaxUnit = fAdsParams.getAdUnitInterstitial();
        maxInterstitialAd = new MaxInterstitialAd(adMaxUnit, activity);
        fadsClosedStateManager = new FAdsProtectionTimer(activity);
        this.fAdsParams = fAdsParams;
        this.revenuePaidEventUseCase = revenuePaidEventUseCase;
        this.fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase;
        this.fAdsSegmentationWfUseCaseByAdUnit = fAdsSegmentationWfUseCaseByAdUnit;
        this.fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase;
        this.fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase;
        this.fAdsInterstitialReportingThresholdUseCase = fAdsInterstitialReportingThresholdUseCase;
        // Each new params object resets the retry delay the same way in checkIsNeedApplyNewParams.
        requestDelay = new FAdsRequestDelay(15000L, fAdsParams.getInterstitialRequestDelay());
        this.activity = activity;
        this.listener = listener;
        this.fadsUserReportingCommon = fadsUserReportingCommon;
        this.featureFlagProvider = featureFlagProvider;
        handler = new Handler(Looper.getMainLooper());
        this.fAdsMibeFenWrapper = fAdsMibeFenWrapper;
        // The first load only starts if the app is in the foreground at construction time.
        active = SystemDeviceManager.isAppInForegroundMode();
        // Listeners are registered before the first load so that the callbacks of that request
        // reach this instance.
        setAllNeedListeners(maxInterstitialAd);
        loadInterstitial(null);
    }

    //region setAllNeedListeners
    private void setAllNeedListeners(MaxInterstitialAd maxInterstitialAd) {
        // With the flag on, the MibeFen wrapper becomes the ad listener and reports blocked ads
        // through this callback.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_INTERSTITIAL)) {
            maxInterstitialAd.setListener(fAdsMibeFenWrapper.createMibeFenListenerForInterstitial(data -> {
                // In blocked-all mode only events for the current ad unit act. When a new ad
                // should be loaded, the blocked ad is destroyed and recreated, and the queue is
                // marked broken so isLoaded stays false until the new request. The load is then
                // started with type "interstitial".
                if (fAdsMibeFenWrapper.isInterstitialBlockedAllMode()) {
                    if (data.getAdUnitId() != null && data.getAdUnitId().equals(adMaxUnit)) {
                        fAdsMibeFenWrapper.trackBlockedInterstitialEvent(activity, this, 1, data);
                        if (Boolean.TRUE.equals(data.getShouldLoadNewAd())) {
                            recreateMaxInterstitialAd(adMaxUnit);
                            setQueueRewardStatesBroken(true);
                            isShowCalled(false);
                            loadInterstitial("interstitial");
                        }
                    }
                } else if (fAdsMibeFenWrapper.isInterstitialObserveAllMode()) {
                    // Observe mode only records the block, with mode 2, and keeps the ad.
                    fAdsMibeFenWrapper.trackBlockedInterstitialEvent(activity, this, 2, data);
                } else {
                    LogManager.Companion.writeLogs("interstitial onAppHarbAdBlockedCallbackInvoked error, all InterstitialModes are empty.");
                }
            }, this, maxInterstitialAd, "interstitial"));
        } else {
            // Without MibeFen this class receives ad callbacks directly. With it, the wrapper is
            // set as listener and is given this instance.
            maxInterstitialAd.setListener(this);
        }
        maxInterstitialAd.setRevenueListener(this);
        maxInterstitialAd.setAdReviewListener(this);
        maxInterstitialAd.setRequestListener(this);
        // When the delegate reloads an expired ad, it hands the replacement to
        // cachingValueAfterLoaded, so the cached fields and revenue describe the ad that will be
        // shown.
        maxInterstitialAd.setExpirationListener(new FAdsAdExpirationDelegate(this.listener,
                "interstitialMainExpiredReloaded",
                featureFlagProvider,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                revenuePaidEventUseCase,
                fNotDirectSoldMaxAd -> {
                    cachingValueAfterLoaded(fNotDirectSoldMaxAd);
                    return Unit.INSTANCE;
                }));
    }

    /**
     * Copies the loaded ad's metadata into the fields used by later events, replacing null ids
     * with "". Revenue comes from the resolver rather than straight from maxAd.getRevenue(), and
     * getMaxAdRevenue returns the resolver's double value.
     */
    private void cachingValueAfterLoaded(@NonNull MaxAd maxAd) {
        adMaxUnit = maxAd.getAdUnitId();
        adMaxNetwork = maxAd.getNetworkName();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adMaxDisplayName = maxAd.getFormat().getLabel();
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        adMaxRevenuePrecision = maxAd.getRevenuePrecision();
        adMaxDspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        adMaxDspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adMaxWaterfall = getWaterfall(maxAd);
        adMaxNetworkPlacement = maxAd.getNetworkPlacement();
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(listener,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, maxAd.getRevenue(), adMaxUnit, adMaxNetwork);
        maxAdRevenue = fAdsRevenueDataModel.getDoubleRevenue();
    }
    //endregion

    //region Listeners
    protected void enableProtectionInCaseClosedStateNotReceived() {
        // Because && binds tighter than ||, this reads (!realImpression && !showCalled) || closed.
        // Protection starts only when the ad is not closed and either a real impression arrived or
        // show was called. For example, right after onAdDisplayed isInterClosed is false and the
        // impression flag is true, so the timer starts; before any display isInterClosed is true,
        // so only logs are written.
        if (!checkIsRealImpressionReceived() && !isShowCalled() || isInterClosed()) {
            LogManager.Companion.writeLogs("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", checkIsRealImpressionReceived());
            LogManager.Companion.writeLogs("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        } else {
            fadsClosedStateManager.startProtection("interstitial", new FunctionCallback() {
                @Override
                public void invoke() {
                    // This runs if FAdsProtectionTimer fires before stopProtection is called by
                    // onAdHidden, the failure paths, a new request or destroy. It resets the show
                    // and load flags and marks the queue broken so isLoaded() is false, then
                    // reloads.
                    LogManager.Companion.writeLogs("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    isShowCalled(false);
                    isInterstitialStartLoad = false;
                    isInterClosed = true;
                    isShowCalled = false;
                    isTimerRestartStarted = false;
                    setInterImpressionReceived(false);
                    setQueueRewardStatesBroken(true);
                    loadInterstitial(null);
                }
            });
        }
    }

    @Override
    public final void onAdClicked(MaxAd maxAd) {
        // A click refreshes the cached metadata from the clicked ad before the click map is built
        // from it.
        adMaxNetwork = maxAd.getNetworkName();
        adMaxUnit = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adMaxRevenuePrecision = maxAd.getRevenuePrecision();
        adMaxDspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        adMaxDspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        adMaxNetworkPlacement = maxAd.getNetworkPlacement();
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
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
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdClicked(map);
        });
        // The proxy and background tracking get the map before EVENT_ID and USER_ID are added to
        // it.
        fAdsBackgroundTimeTrackingUseCase.clickFromSDK("ad_interstitial_click", map);
        // A fresh random id is added for every click event.
        map.put("EVENT_ID", UUID.randomUUID().toString());
        map.put("USER_ID", fAdsParams.getUserIdFromClient());
        LogManager.Companion.writeLogs("interstitial clicked %s ", map);
        if (listener != null) {
            // The click goes out both as an immediate event and as an immediate Adjust event,
            // using the token looked up for the same event name.
            listener.FAdsEventImmediately("ad_interstitial_click", map, EventLevel.IMPORTANT.level());
            listener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_interstitial_click"),
                    map, EventLevel.IMPORTANT.level());
        }
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, @NonNull MaxError maxError) {
        // Delegates with the failed ad's own unit, network and creative ids, so the fail-to-play
        // event reports the ad that failed rather than older cached values.
        onInterstitialAdFailToPlay(maxAd.getAdUnitId(),
                maxAd.getNetworkName(),
                maxAd.getCreativeId(),
                maxAd.getAdReviewCreativeId(),
                maxError);
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        // These two flags mark a real impression as open.
        // enableProtectionInCaseClosedStateNotReceived uses them, and onAdHidden clears them.
        isInterClosed = false;
        setInterImpressionReceived(true);
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        adMaxNetwork = maxAd.getNetworkName();
        adMaxUnit = maxAd.getAdUnitId();
        adMaxRevenuePrecision = maxAd.getRevenuePrecision();
        adMaxDspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        adMaxDspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adMaxWaterfall = getWaterfall(maxAd);
        adMaxNetworkPlacement = maxAd.getNetworkPlacement();
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        // Revenue is resolved again from the displayed ad, so the impression event reports this ad
        // even if it differs from the one cached at load time.
        fAdsRevenueDataModel = revenuePaidEventUseCase.getRevenueInCaseBlockedNetworkEnabled(listener,
                FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, maxAd.getRevenue(), adMaxUnit, adMaxNetwork);
        maxAdRevenue = fAdsRevenueDataModel.getDoubleRevenue();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        checkAndSetIfNeedFloorInEvent(map);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        // The flags parameter is added only when the use case finds this ad's entry in the
        // waterfall response; otherwise the key is absent.
        final MaxNetworkResponseInfo adLoadSuccessMaxNetworkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if (adLoadSuccessMaxNetworkResponseInfo != null) {
            FlagsParams flags = new FlagsParams.Builder().isBidding(adLoadSuccessMaxNetworkResponseInfo.isBidding()).build();
            String flagsParamValue = fAdsPrepareParamsForEventUseCase.generateParamFlags(flags);
            map.put("flags", flagsParamValue);
        }
        FAdsUtils.setMediationVersionV3(map);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdDisplayed(map);
        });
        LogManager.Companion.writeLogs("interstitial shown %s ", map);
        // Revenue for user reporting is stored before the impression events are sent.
        if (fadsUserReportingCommon != null) {
            fadsUserReportingCommon.storeRevenue(fAdsRevenueDataModel.getStringRevenue(),
                    FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                            adMaxNetwork,
                            adMaxUnit,
                            adMaxDisplayName,
                            fAdsRevenueDataModel.getStringRevenue(),
                            adMaxRevenuePrecision));
        }
        if (listener != null) {
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediatelyAdjust(listener,
                    featureFlagProvider,
                    "ad_interstitial_impression",
                    map,
                    EventLevel.IMPORTANT.level());
            listener.FAdsEvent("ad_interstitial_impression", map, EventLevel.IMPORTANT.level());
        }
        fAdsCustomAdImpressionUseCase.invoke(adMaxNetwork, adMaxUnit, adMaxDisplayName, fAdsRevenueDataModel.getStringRevenue(),
                adMaxRevenuePrecision, listener, featureFlagProvider);
        // The ad is consumed here, so both load flags are cleared and the next request can start
        // once the ad is hidden.
        timeStampInterstitial = SystemClock.elapsedRealtime();
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
        // A display counts as a successful show, so any fail-to-show protection set from outside
        // is cancelled.
        objectNotNull(functionTriggerToCancelProtectionFailToShow, cancelProtection -> {
            LogManager.Companion.writeLogs("interstitial onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
            cancelProtection.invoke();
        });
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            // The params flag is cleared before FAdsShouldReward is called, so one flagged request
            // rewards at most once.
            if (fAdsParams.getIsRewardedOnFail()) {
                objectNotNull(listener, currentListener -> {
                    fAdsParams.setIsRewardedOnFail(false);
                    currentListener.FAdsShouldReward();
                });
            }
        }
    }

    @Override
    public final void onAdHidden(MaxAd maxAd) {
        // Closing ends the show cycle: the show, closed and impression flags go back to their idle
        // values, and the close protection is stopped further down.
        isShowCalled = false;
        isInterClosed = true;
        setInterImpressionReceived(false);
        timeStampInterstitial = SystemClock.elapsedRealtime();
        adMaxNetwork = maxAd.getNetworkName();
        adMaxUnit = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        // The close event reports the generated creative id from onCreativeIdGenerated, not the ad
        // review id cached at load.
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeIdGenerated);
        FAdsUtils.setMediationVersionV3(map);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdHidden(map);
        });
        LogManager.Companion.writeLogs("interstitial closed %s ", map);
        if (listener != null)
            listener.FAdsEvent("ad_interstitial_close", map, EventLevel.IMPORTANT.level());
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
        fadsClosedStateManager.stopProtection("interstitial");
        // In the foreground the next load starts 1000 ms after close. isTimerRestartStarted blocks
        // any other load start during that second.
        if (active) {
            isTimerRestartStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTimerRestartStarted = false;
                    loadInterstitial(null);
                }
            }, 1000L);
        } else {
            // In the background no reload is scheduled. With the connectivity flag on and no
            // network, active is also cleared and a skip event is sent; otherwise only a log is
            // written.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                    && !FAdsConnectivity.isNetworkStateConnected()) {
                disableActiveState();
                sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
            } else {
                LogManager.Companion.writeLogs("Interstitial, error to invoke feature isNeedCheckConnection: %s", FAdsConnectivity.isNetworkStateConnected());
            }
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // The waterfall timer is closed as a failure with the error text, matching the success
        // call in onAdLoaded.
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, maxError.toString());
        adMaxWaterfall = getWaterfall(maxError);
        adMaxUnit = adUnitId;
        adMaxWaterfallTestName = FAdsWaterfall.getWaterfallTestName(maxError);
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
        map.put("error_code", String.valueOf(maxError.getCode()));
        map.put("adUnit", adMaxUnit);
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        FAdsUtils.setMediationVersionV3(map);
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, maxError.getWaterfall(), maxError.getRequestLatencyMillis(), map);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdLoadFailed(map);
        });
        FAdsWaterfall.printWaterfallInfo(maxError);
        LogManager.Companion.writeLogs("interstitial failed to load %s ", map);
        isInterstitialStartLoad = false;
        // A failure on a segmented unit queues the default unit for the next load.
        resetAdUnitToDefaultValue();
        // Only the very first load answer of this instance is stored, here as "0".
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "0");
        }
        // In post-bid mode only the proxy listener learns of the failure. No failed event, no
        // retry scheduling and no extra-WF trigger happen here.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            objectNotNull(getFAdsAdInterstitialProxyListener(), fAdsAdInterstitialProxyListener -> {
                fAdsAdInterstitialProxyListener.onAdLoadFailed(map);
            });
        } else {
            if (listener != null)
                listener.FAdsEvent("ad_interstitial_failed", map, EventLevel.DEFAULT.level());
            // Outside post-bid mode the flags are reset and a retry is posted after the current
            // request delay.
            invokeInterstitialFailedState();
            objectNotNull(functionTriggerToInvokeInitializationExtraWF, Function0::invoke);
        }
    }

    @Override
    public final void onAdLoaded(@NonNull MaxAd maxAd) {
        // The cached fields are filled first, because every map entry below reads them.
        cachingValueAfterLoaded(maxAd);
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsUtils.prepareEvent(map, "waterfall", adMaxWaterfall);
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        final MaxNetworkResponseInfo adLoadSuccessMaxNetworkResponseInfo = fAdsPrepareParamsForEventUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if (adLoadSuccessMaxNetworkResponseInfo != null) {
            FlagsParams flags = new FlagsParams.Builder().isBidding(adLoadSuccessMaxNetworkResponseInfo.isBidding()).build();
            String flagsParamValue = fAdsPrepareParamsForEventUseCase.generateParamFlags(flags);
            map.put("flags", flagsParamValue);
        }
        FAdsUtils.setMediationVersionV3(map);
        // Latency for the load is attached from the winning ad's waterfall and request latency.
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, maxAd.getWaterfall(), maxAd.getRequestLatencyMillis(), map);
        checkAndSetIfNeedFloorInEvent(map);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdLoaded(map);
        });
        LogManager.Companion.writeLogs("interstitial loaded %s ", map);
        FAdsWaterfall.printWaterfallInfo(maxAd);
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);
        // Marks the ad as ready; isLoaded now returns true unless the queue is broken or the ad is
        // blocked.
        interstitialLoaded = true;
        isInterstitialStartLoad = false;
        if (firstAnswer) {
            firstAnswer = false;
            // The first successful answer is stored as "1"; later results skip this.
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "1");
        }
        // A successful load resets the retry delay used by invokeInterstitialFailedState.
        requestDelay.resetDelay();
        // The manual expiration use case starts tracking this ad for its network, if that flag is
        // on.
        onAdLoadedExpiredUseCase(adMaxNetwork);
        // Segmentation picks the unit for the next load from this ad's revenue; the current ad
        // keeps its unit.
        checkNeedChangeAdUnit(maxAdRevenue);
        // In post-bid mode the proxy listener gets the loaded map instead of the cached event.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            objectNotNull(getFAdsAdInterstitialProxyListener(), fAdsAdInterstitialProxyListener -> {
                fAdsAdInterstitialProxyListener.onAdLoaded(map);
            });
        } else {
            if (listener != null)
                listener.FAdsEvent("ad_interstitial_cached", map, EventLevel.DEFAULT.level());
        }
    }

    @Override
    public void onAdRequestStarted(String s) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REQUEST_STARTED)) {
            // The event only goes out while its flag is on.
            sendMaxRequestStartedEvent(s);
        }
    }

    private void sendMaxRequestStartedEvent(String adUnit) {
        // A local map is used so the shared map of an ongoing event is not overwritten.
        HashMap<String, String> map = new HashMap<>();
        map.put("event", "max_request_started");
        map.put("adUnit", adUnit);
        FAdsUtils.setMediationVersionV3(map);
        if (listener != null) listener.FAdsEvent("ad_sdk_data", map, EventLevel.DEFAULT.level());
    }

    @Override
    public final void onAdRevenuePaid(MaxAd maxAd) {
        // The cached revenue from load or display is passed alongside the paid ad, so the use case
        // has both values.
        revenuePaidEventUseCase.trackAdRevenuePaidEvent(maxAd, listener, AdFormat.INTERSTITIAL, getMaxAdRevenue());
        LogManager.Companion.writeLogs("interstitial onAdRevenuePaid, revenue: %s, %s ", maxAd.getRevenue(), maxAd.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        // Kept until the next request clears it, and used in the close event.
        adReviewCreativeIdGenerated = creativeId;
        LogManager.Companion.writeLogs("Interstitial. Creative id generated");
    }
    //endregion

    //region Events
    private void sendEventFailToShow(@Nullable String fAdsPartnerName, @Nullable MaxError maxError) {
        // An empty or null partner name falls back to the cached network, or to "" when that is
        // null too.
        if (TextUtils.isEmpty(fAdsPartnerName)) {
            fAdsPartnerName = adMaxNetwork != null ? adMaxNetwork : "";
        }
        // This event uses its own map, so the shared map is not touched. The error code and
        // message become "" when no error is given.
        HashMap<String, String> eventParams =
                FAdsEventsParamsFactory.INSTANCE.createFailToShowMap(
                        fAdsPartnerName,
                        creativeId,
                        adReviewCreativeId,
                        maxError != null ? String.valueOf(maxError.getCode()) : "",
                        maxError != null ? FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()) : "");
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), listener -> {
            listener.onAdFailedToShow(eventParams);
        });

        // The mediation version is added after the proxy call, so only the main listener's event
        // carries it.
        FAdsUtils.setMediationVersionV3(eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoshow", eventParams, EventLevel.IMPORTANT.level());
            // Ends the fullscreen state that showAd began with FAdsStartedFullscreen.
            listener.FAdsEndedFullscreen();
        }
    }

    private void sendEventFailToPlay(@Nullable MaxError maxError) {
        map.clear();
        // With a null error the map holds only creative ids, mediation version and network.
        if (maxError != null) {
            map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            map.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
            map.put("error_code", String.valueOf(maxError.getCode()));
            map.put("adUnit", adMaxUnit);
            map.put("error_mediation", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMediatedNetworkErrorMessage()));
            map.put("error_code_mediation", String.valueOf(maxError.getMediatedNetworkErrorCode()));
        }
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdDisplayFailed(map);
        });
        FAdsUtils.setMediationVersionV3(map);
        // The network is added after the proxy call, so the proxy sees the map without it at call
        // time.
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoplay", map, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Builds a local map, so it can run in the middle of other event building without disturbing
     * the shared map.
     */
    private void sendEventWFStartIsSkippedNoConnection(@NonNull String placement) {
        objectNotNull(listener, currentListener -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            map.put("placement", placement);
            map.put("event", "interstitialMainSkipped");
            FAdsUtils.setMediationVersionV3(map);
            currentListener.FAdsEvent("ad_sdk_data", map, EventLevel.DEFAULT.level());
        });
    }
    //endregion

    protected final void invokeInterstitialFailedState() {
        // Resets every load and show flag and stops the close protection, so that the scheduled
        // retry sees an idle state.
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
        isShowCalled(false);
        setInterImpressionReceived(false);
        fadsClosedStateManager.stopProtection("interstitial");
        // In the foreground the retry waits requestDelay.getDelay(). That delay is reset only by a
        // successful load or by applying new params.
        if (active) {
            isTimerRestartStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTimerRestartStarted = false;
                    loadInterstitial(null);
                }
            }, requestDelay.getDelay());
        } else {
            // Background handling is the same as in onAdHidden: only the connectivity check can
            // clear active and emit a skip event.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                    && !FAdsConnectivity.isNetworkStateConnected()) {
                disableActiveState();
                sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
            } else {
                LogManager.Companion.writeLogs("Interstitial, error to invoke feature isNeedCheckConnection: %s", FAdsConnectivity.isNetworkStateConnected());
            }
        }
    }

    final long getTimeStampInterstitial() {
        return timeStampInterstitial;
    }

    @Nullable
    public final String getFormattedRevenue() {
        // Returns "" until the first revenue model is resolved.
        return fAdsRevenueDataModel != null ? fAdsRevenueDataModel.getStringRevenue() : "";
    }

    //region Logic

    void setUPFAdsAdInterstitialProxyStatesListener(@Nullable FAdsAdInterstitialProxyStatesListener fAdsAdInterstitialProxyStatesListener) {
        this.fAdsAdInterstitialProxyStatesListener = fAdsAdInterstitialProxyStatesListener;
    }

    @Nullable
    private FAdsAdInterstitialProxyStatesListener getFAdsAdInterstitialProxyStatesListener() {
        return fAdsAdInterstitialProxyStatesListener;
    }

    final void showAd() {
        // Revenue for the show event is resolved again from the cached value, using the cached
        // unit and network.
        fAdsRevenueDataModel = revenuePaidEventUseCase
                .getRevenueInCaseBlockedNetworkEnabled(listener,
                        FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                        maxAdRevenue,
                        adMaxUnit,
                        adMaxNetwork);
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adMaxNetwork));
        map.put("adUnit", adMaxUnit);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        FAdsUtils.prepareEvent(map, "revenue", fAdsRevenueDataModel.getStringRevenue());
        FAdsUtils.prepareEvent(map, "creative_id", creativeId);
        FAdsUtils.prepareEvent(map, "creative_id_ext", adReviewCreativeId);
        map.put("precision", adMaxRevenuePrecision);
        map.put("dsp_id", adMaxDspId);
        map.put("dsp_name", adMaxDspName);
        FAdsUtils.setMediationVersionV3(map);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(map, adMaxNetwork, adMaxNetworkPlacement);
        checkAndSetIfNeedFloorInEvent(map);
        FAdsUtils.prepareEvent(map, "waterfallTestName", adMaxWaterfallTestName);
        objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
            fAdsAdInterstitialProxyStatesListener.onAdShow(map);
        });
        LogManager.Companion.writeLogs("interstitial show called %s ", map);
        // The ad is about to be shown, so manual expiration tracking for it stops.
        onCancelExpiredUseCase("the display of the ad was invoked");
        // The show revenue is passed to the reporting threshold use case before the show event is
        // sent.
        fAdsInterstitialReportingThresholdUseCase.invoke(fAdsRevenueDataModel.getStringRevenue());
        if (this.listener != null) {
            listener.FAdsEvent("ad_interstitial_show", map, EventLevel.IMPORTANT.level());
            // Fullscreen starts here; sendEventFailToShow ends it on the fail-to-show path.
            listener.FAdsStartedFullscreen();
        }
        // The loaded flag is cleared before the SDK show call, so isLoaded then depends only on
        // SDK readiness until display or failure.
        interstitialLoaded = false;
        if (maxInterstitialAd != null) {
            maxInterstitialAd.showAd();
        }
    }

    /**
     * A fail-to-show reported from outside marks the queue broken and sends the event with a
     * synthesized FadsMaxError; no reload is started here.
     */
    public final void onFailToShowInvoked(@Nullable String fAdsPartnerName) {
        setQueueRewardStatesBroken(true);
        isShowCalled(false);
        sendEventFailToShow(fAdsPartnerName, new FadsMaxError("interstitial"));
    }

    /**
     * Shared by the SDK callback and outside callers. It records the failing ad's identity, marks
     * the queue broken so isLoaded is false, and sends fail-to-play.
     */
    public final void onInterstitialAdFailToPlay(@NonNull String adUnitId,
                                                 @NonNull String network,
                                                 @Nullable String creativeId,
                                                 @Nullable String adReviewCreativeId,
                                                 @NonNull MaxError maxError) {
        LogManager.Companion.writeLogs("interstitial onAdDisplayFailed: %s ", maxError);
        adMaxUnit = adUnitId;
        adMaxNetwork = network;
        this.creativeId = creativeId != null ? creativeId : "";
        this.adReviewCreativeId = adReviewCreativeId != null ? adReviewCreativeId : "";
        setQueueRewardStatesBroken(true);
        isShowCalled(false);
        sendEventFailToPlay(maxError);
        // In post-bid mode the proxy handles the failure with the fail-to-play map. Otherwise the
        // protection is cancelled and a new load starts at once, without the retry delay.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            objectNotNull(getFAdsAdInterstitialProxyListener(), fAdsAdInterstitialProxyListener -> {
                fAdsAdInterstitialProxyListener.onAdDisplayFailed(map);
            });
        } else {
            objectNotNull(functionTriggerToCancelProtectionFailToShow, cancelProtection -> {
                LogManager.Companion.writeLogs("interstitial onInterstitialAdFailToPlay, cancelProtectionInCaseNothingFullAdShown");
                cancelProtection.invoke();
            });
            loadInterstitial(null);
        }
    }

    boolean isInterClosed() {
        return this.isInterClosed;
    }

    final boolean isShowCalled() {
        return this.isShowCalled;
    }

    /**
     * Setter overload used by callers to record that show was requested;
     * enableProtectionInCaseClosedStateNotReceived reads it.
     */
    final void isShowCalled(boolean isShowCalled) {
        this.isShowCalled = isShowCalled;
    }

    /**
     * Counts as loaded when either the loaded flag or SDK readiness holds, the ad is not blocked
     * in blocked-all mode, and the queue is not broken. For example, if interstitialLoaded is true
     * but the wrapper reports the ad blocked in all mode, the counter becomes 1 and the result is
     * false. A broken queue overrides everything.
     */
    final boolean isLoaded() {
        int isInterMaxBlockedAllModes = 0;
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_INTERSTITIAL)) {
            if (fAdsMibeFenWrapper.checkIsMaxInterstitialAdBlocked(maxInterstitialAd)) {
                if (fAdsMibeFenWrapper.isInterstitialBlockedAllMode()) {
                    isInterMaxBlockedAllModes = 1;
                }
            }
            return (interstitialLoaded && isInterMaxBlockedAllModes == 0
                    || maxInterstitialAd != null && maxInterstitialAd.isReady() && isInterMaxBlockedAllModes == 0)
                    && !isQueueRewardStatesBroken;
        } else {
            // Same rule without MibeFen: the loaded flag or SDK readiness, and a queue that is
            // not broken.
            return (interstitialLoaded
                    || maxInterstitialAd != null && maxInterstitialAd.isReady())
                    && !isQueueRewardStatesBroken;
        }
    }

    @Nullable
    final Activity getCurrentActivity() {
        return activity;
    }

    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    final void setActive(boolean active) {
        // Only a change from false to true with no load in progress schedules a check. Every other
        // case just logs the state.
        if (this.active == active || !active || isInterstitialStartLoad) {
            printCurrentInterstitialState(active);
        } else {
            this.active = true;
            LogManager.Companion.writeLogs("interstitial setActive: %s ", active);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 1000 ms, a missing network clears active again. Otherwise a load
                    // starts only if no ad is loaded and no show is pending. Inside the Runnable,
                    // active is the parameter, which is true here.
                    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                            && !FAdsConnectivity.isNetworkStateConnected()) {
                        disableActiveState();
                    } else {
                        if (!isLoaded() && !isShowCalled()) {
                            loadInterstitial(null);
                        } else {
                            printCurrentInterstitialState(active);
                        }
                    }
                }
            }, 1000L);
        }
        // Always stores the new value; for true this repeats the assignment made above.
        this.active = active;
    }

    private boolean checkIsRealImpressionReceived() {
        // A real impression means the ad is open (not closed) and onAdDisplayed has set the
        // impression flag.
        return !isInterClosed() && isImpressionReceived;
    }

    private String getWaterfall(MaxError maxError) {
        // Returns the waterfall name, or "" when the waterfall or its name is null.
        return (maxError.getWaterfall() != null && maxError.getWaterfall().getName() != null)
                ? maxError.getWaterfall().getName() : "";
    }

    private String getWaterfall(MaxAd maxAd) {
        return (maxAd.getWaterfall() != null && maxAd.getWaterfall().getName() != null)
                ? maxAd.getWaterfall().getName() : "";
    }

    final void destroy() {
        // Clearing active first makes later loadInterstitial calls, including posted reloads, stop
        // before any request.
        setActive(false);
        fadsClosedStateManager.stopProtection("interstitial");
        objectNotNull(maxInterstitialAd, MaxInterstitialAd::destroy);
        maxInterstitialAd = null;
        // Without an activity, recreateMaxInterstitialAd leaves the ad null, so no new ad is built
        // after destroy.
        activity = null;
    }

    final void setAnalyticsTag(@Nullable String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    void setFAdsAdInterstitialProxyListener(@Nullable FAdsAdInterstitialProxyListener fAdsAdInterstitialProxyListener) {
        this.fAdsAdInterstitialProxyListener = fAdsAdInterstitialProxyListener;
    }

    void internalLoad(@Nullable String key, @Nullable Object object, @Nullable String loadingType) {
        // Checks the network again because bidding can run between loadInterstitial and this call.
        // A skip clears the in-progress flag so a later load can start.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                && !FAdsConnectivity.isNetworkStateConnected()) {
            isInterstitialStartLoad = false;
            disableActiveState();
            sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
        } else {
            // An ad that is already usable ends the load attempt without a request.
            if (isLoaded()) {
                isInterstitialStartLoad = false;
                return;
            }
            // A new request ends any running close protection and starts the waterfall timer.
            fadsClosedStateManager.stopProtection("interstitial");
            FAdsWaterfall.setInterstitialTimeWaterfall();
            // The generated creative id belongs to the previous ad, so it is cleared before this
            // request.
            clearAdReviewCreativeIdGenerated();
            map.clear();
            map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            map.put("adUnit", adMaxUnit);
            FAdsUtils.prepareEvent(map, "type", loadingType);
            FAdsUtils.setMediationVersionV3(map);
            checkAndSetIfNeedFloorInEvent(map);
            objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
                fAdsAdInterstitialProxyStatesListener.onAdRequest(map);
            });
            LogManager.Companion.writeLogs("interstitial load called %s ", map);
            // Manual expiration tracking for the old ad stops once a new request is made.
            onCancelExpiredUseCase("request for ads");
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_request", map, EventLevel.IMPORTANT.level());
            }

            // Nothing is requested if the ad was destroyed. Bidding results are attached as a
            // local extra parameter before loadAd.
            objectNotNull(maxInterstitialAd, maxInterstitialAd -> {
                if (key != null) {
                    maxInterstitialAd.setLocalExtraParameter(key, object);
                }
                maxInterstitialAd.loadAd();
                // Only issuing a real request clears the broken state; this is the sole place it
                // is reset.
                setQueueRewardStatesBroken(false);
                if (this.featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF)
                        && this.featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
                    objectNotNull(functionTriggerToInvokeInitializationExtraWF, Function0::invoke);
                }
            });
        }
    }

    /**
     * The steps run in this order: connectivity, active, in-flight guard, then pending params
     * before the pending segmented unit. The segmented unit is applied last, so it can replace the
     * unit the new params set. For example, while a one-second restart is posted, a call here only
     * logs and returns.
     */
    void loadInterstitial(@Nullable String loadingType) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                && !FAdsConnectivity.isNetworkStateConnected()) {
            disableActiveState();
            sendEventWFStartIsSkippedNoConnection(firstAnswer ? "coldstart" : "hotstart");
        } else {
            if (!active) {
                return;
            }
            if (isInterstitialStartLoad || isTimerRestartStarted) {
                LogManager.Companion.writeLogs("interstitial loading in process %s ", map);
                LogManager.Companion.writeLogs("interstitial state, isInterstitialStartLoad: %s %s %s ", isInterstitialStartLoad, ", isShowCalled: ", isShowCalled);
                return;
            }
            // Set before bidding starts, so a second call during an asynchronous bidding round is
            // rejected.
            isInterstitialStartLoad = true;
            checkIsNeedApplyNewParams();
            checkIsNeedApplyNewAdUnit();

            // With bidders configured, internalLoad runs from the bidding callback with its key
            // and value; otherwise it runs immediately with no extra parameter.
            if (FAdsBidding.hasBidders(fAdsParams.getInterstitialBidders())) {
                FAdsBidding.requestBidding(activity, fAdsParams, new FunctionBiddingCallback() {
                    @Override
                    public void invoke(@Nullable String key, Object object) {
                        internalLoad(key, object, loadingType);
                    }
                });
            } else {
                internalLoad(null, null, loadingType);
            }
        }
    }

    private void disableActiveState() {
        active = false;
    }

    /**
     * Only queues the params; the ad unit and delay change on the next load. The expired-network
     * list, however, is updated at once.
     */
    final void setFadsParamsUpdated(@NonNull FAdsParams params) {
        this.newFAdsParams = params;
        updateNetworksExpiredUseCase(params);
        LogManager.Companion.writeLogs("interstitial setFadsParamsUpdated ok %s ", params);
    }

    /**
     * The MibeFen registration is removed before destroy while that flag is on. With no activity,
     * the ad stays null.
     */
    private void recreateMaxInterstitialAd(String adUnitId) {
        // The old ad is released before the reference is replaced, so no more callbacks are
        // expected from it.
        if (maxInterstitialAd != null) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_APP_HARBR_INTERSTITIAL)) {
                fAdsMibeFenWrapper.removeMibeFenInterstitial(maxInterstitialAd);
            }
            maxInterstitialAd.destroy();
        }
        maxInterstitialAd = null;
        if (this.activity != null) {
            maxInterstitialAd = new MaxInterstitialAd(adUnitId, this.activity);
            // A recreated ad needs the full listener setup again, including the MibeFen wrapper
            // when that flag is on.
            setAllNeedListeners(maxInterstitialAd);
        }
    }

    private void checkIsNeedApplyNewParams() {
        // New params with a non-empty unit replace the current ones, reset the retry delay and
        // rebuild the ad on their unit.
        if (newFAdsParams != null && !TextUtils.isEmpty(newFAdsParams.getAdUnitInterstitial())) {
            adMaxUnit = newFAdsParams.getAdUnitInterstitial();
            fAdsParams = newFAdsParams;
            newFAdsParams = null;
            requestDelay = new FAdsRequestDelay(15000L, fAdsParams.getInterstitialRequestDelay());
            recreateMaxInterstitialAd(adMaxUnit);
            LogManager.Companion.writeLogs("interstitial updated fAdsParams ok: %s ", fAdsParams);
            LogManager.Companion.writeLogs("interstitial a new adUnitInterstitial: %s ", fAdsParams.getAdUnitInterstitial());
        }
    }

    protected void checkNeedChangeAdUnit(double revenue) {
        // newAdUnit.equals assumes the segmentation use case returns a non-null unit. A result
        // equal to the current unit leaves the pending value untouched.
        if (isSegmentationByAdUnitEnable()) {
            String newAdUnit = fAdsSegmentationWfUseCaseByAdUnit.invoke(revenue, AdFormat.INTERSTITIAL);
            if (!newAdUnit.equals(adMaxUnit)) {
                newAdMaxUnit = newAdUnit;
            }
        }
    }

    /**
     * Adds the floor of the current unit to the given map while segmentation by ad unit is on.
     */
    protected void checkAndSetIfNeedFloorInEvent(HashMap<String, String> map) {
        if (isSegmentationByAdUnitEnable()) {
            FAdsUtils.prepareEvent(map, "floor_from", String.valueOf(fAdsSegmentationWfUseCaseByAdUnit.floorFrom(adMaxUnit, AdFormat.INTERSTITIAL)));
        }
    }

    private void checkIsNeedApplyNewAdUnit() {
        // The change event is built before adMaxUnit is switched, so "adUnit" is the old unit and
        // "adUnit_target" the new one. A pending value equal to the current unit is ignored and
        // stays set.
        if (isSegmentationByAdUnitEnable() && newAdMaxUnit != null) {
            if (!newAdMaxUnit.equals(adMaxUnit)) {
                String floorFromValue = String.valueOf(fAdsSegmentationWfUseCaseByAdUnit.floorFrom(adMaxUnit, AdFormat.INTERSTITIAL));
                String floorFromTargetValue = String.valueOf(fAdsSegmentationWfUseCaseByAdUnit.floorFrom(newAdMaxUnit, AdFormat.INTERSTITIAL));
                map.clear();
                FAdsUtils.prepareEvent(map, "adUnit", adMaxUnit);
                FAdsUtils.prepareEvent(map, "adUnit_target", newAdMaxUnit);
                FAdsUtils.prepareEvent(map, "floor_from", floorFromValue);
                FAdsUtils.prepareEvent(map, "floor_from_target", floorFromTargetValue);
                FAdsUtils.setMediationVersionV3(map);
                objectNotNull(getFAdsAdInterstitialProxyStatesListener(), fAdsAdInterstitialProxyStatesListener -> {
                    fAdsAdInterstitialProxyStatesListener.onAdUnitChanged(map);
                });
                // Switching the unit means a new MAX ad object, so the recreate follows the
                // assignment.
                adMaxUnit = newAdMaxUnit;
                newAdMaxUnit = null;
                recreateMaxInterstitialAd(adMaxUnit);
                if (listener != null)
                    listener.FAdsEvent("ad_interstitial_adunit_changed", map, EventLevel.IMPORTANT.level());
                LogManager.Companion.writeLogs("[Segmentation WF by adUnit] loading with new adunit [interstitial]");
            }
        }
    }

    private boolean isAdMaxUnitDifferentFromDefault() {
        // Compares against the unit in the current params, which is the default that
        // resetAdUnitToDefaultValue returns to.
        return adMaxUnit != null && !adMaxUnit.equals(fAdsParams.getAdUnitInterstitial());
    }

    private boolean isSegmentationByAdUnitEnable() {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * For example, if segmentation moved loading from the default unit A to unit B and B fails to
     * load, A is queued in newAdMaxUnit and used on the next load.
     */
    private void resetAdUnitToDefaultValue() {
        if (isSegmentationByAdUnitEnable() && isAdMaxUnitDifferentFromDefault()) {
            LogManager.Companion.writeLogs("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitial]");
            newAdMaxUnit = fAdsParams.getAdUnitInterstitial();
        }
    }

    private void setInterImpressionReceived(boolean isImpressionReceived) {
        this.isImpressionReceived = isImpressionReceived;
    }

    private void setQueueRewardStatesBroken(boolean isBroken) {
        this.isQueueRewardStatesBroken = isBroken;
    }

    private void clearAdReviewCreativeIdGenerated() {
        this.adReviewCreativeIdGenerated = "";
    }

    private void printCurrentInterstitialState(boolean active) {
        // Logs the flags that decide why setActive or its delayed check did not start a load.
        LogManager.Companion.writeLogs("interstitial setActive Error active: %s ", active);
        LogManager.Companion.writeLogs("interstitial setActive Error isInterstitialStartLoad: %s ", isInterstitialStartLoad);
        LogManager.Companion.writeLogs("interstitial postDelayed setActive Error: ");
        LogManager.Companion.writeLogs("interstitial postDelayed setActive isLoad(): %s ", isLoaded());
        LogManager.Companion.writeLogs("interstitial postDelayed setActive isQueueRewardStatesBroken: %s ", isQueueRewardStatesBroken);
        LogManager.Companion.writeLogs("interstitial postDelayed setActive isShowCalled(): %s ", isShowCalled());
    }

    @Nullable
    FAdsAdInterstitialProxyListener getFAdsAdInterstitialProxyListener() {
        return fAdsAdInterstitialProxyListener;
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    final void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    @Nullable
    String getAnalyticsTag() {
        return analyticsTag;
    }

    /**
     * Returns the shared live map, so its contents change with the next event built here.
     */
    final HashMap<String, String> getMaxEventsParams() {
        return map;
    }

    @Nullable
    public final String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    public final double getMaxAdRevenue() {
        return maxAdRevenue;
    }

    /**
     * Same field as getAdMaxUnit; it follows segmentation and the callbacks, not only the params.
     */
    final String getAdUnit() {
        return adMaxUnit;
    }

    /**
     * Returns the ad format label cached by the last cachingValueAfterLoaded.
     */
    final String getFormat() {
        return adMaxDisplayName;
    }

    @Nullable
    public String getCreativeId() {
        return creativeId;
    }

    @Nullable
    public String getAdMaxUnit() {
        return adMaxUnit;
    }

    @Nullable
    public String getAdMaxNetwork() {
        return adMaxNetwork;
    }

    @Nullable
    String getAdMaxNetworkPlacement() {
        return adMaxNetworkPlacement;
    }

    /**
     * Stored and invoked on display or on fail-to-play outside post-bid mode.
     */
    public void setUPFunctionTriggerToCancelProtectionFailToShow(@NotNull Function0<Unit> functionTriggerToCancelProtectionFailToShow) {
        this.functionTriggerToCancelProtectionFailToShow = functionTriggerToCancelProtectionFailToShow;
    }

    /**
     * Stored and invoked after a failed load or, with both extra-WF flags on, after loadAd.
     */
    public void setUPFunctionTriggerToInvokeInitializationExtraWF(@NotNull Function0<Unit> functionTriggerToInvokeInitializationExtraWF) {
        this.functionTriggerToInvokeInitializationExtraWF = functionTriggerToInvokeInitializationExtraWF;
    }

    private void updateNetworksExpiredUseCase(FAdsParams params) {
        // Does nothing while manual expiration is off, because the getter then returns null.
        if (getFAdsExpiredUseCase() != null) {
            getFAdsExpiredUseCase().setNetworksExpired(params.getArrayOfNetworkExpiredInterstitial());
        }
    }

    @Nullable
    private FAdsExpiredUseCase getFAdsExpiredUseCase() {
        // Created lazily, with the params' network list and the current activity, while the flag
        // is on. It is dropped as soon as the flag reads off, so turning the flag back on starts a
        // fresh instance.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            if (this.fAdsExpiredUseCase == null) {
                this.fAdsExpiredUseCase = new FAdsExpiredUseCaseImpl(fAdsParams.getArrayOfNetworkExpiredInterstitial(),
                        activity, AdFormat.INTERSTITIAL);
            }
        } else {
            this.fAdsExpiredUseCase = null;
        }
        return fAdsExpiredUseCase;
    }

    private void onCancelExpiredUseCase(String message) {
        // Cancellation carries a reason message, either a show or a new request.
        if (getFAdsExpiredUseCase() != null) {
            getFAdsExpiredUseCase().onCancel(message);
        }
    }

    /**
     * The adapter name is passed both raw and remapped by NetworkParamValueMapper.
     */
    private void onAdLoadedExpiredUseCase(@Nullable String adapterName) {
        if (getFAdsExpiredUseCase() != null) {
            getFAdsExpiredUseCase().onAdLoaded(adapterName, NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterName), () -> {
                // The flag is checked again when expiry fires, because it can change after the ad
                // loaded. An expired ad is rebuilt, the queue is marked broken so isLoaded is
                // false, and a load starts with type "manualExpired".
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
                    // The ad is recreated on the current unit, adMaxUnit.
                    recreateMaxInterstitialAd(adMaxUnit);
                    setQueueRewardStatesBroken(true);
                    isShowCalled(false);
                    loadInterstitial("manualExpired");
                }
                return Unit.INSTANCE;
            });
        }
    }
    //endregion
}
