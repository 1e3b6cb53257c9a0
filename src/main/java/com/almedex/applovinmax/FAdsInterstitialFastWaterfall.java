/*
 * Runs one interstitial ad slot on the MAX SDK. It loads the ad through a waterfall, with a
 * bidding request first when bidders are configured, tracks whether the ad is ready, shows it, and
 * reports each lifecycle step as analytics events and proxy-listener callbacks. The constructor
 * starts the first load, and the SDK then calls back into this object, which is registered as
 * listener on every ad instance it creates. A load passes connectivity, foreground and
 * in-flight/cooldown gates, applies pending params and any segmentation ad-unit switch, and then
 * calls loadWithBiddingData, which issues loadAd. The flags isLoaded, isStartLoading, showCalled,
 * isHidden and rewardBroken, and the one eventParams map, are shared by all callbacks, and delayed
 * work runs on a main-looper Handler.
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
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Implements four MAX listener interfaces, and attachListeners registers this same object on each
 * MaxInterstitialAd, including ones rebuilt by recreateAd, so every ad instance reports back into
 * the same state fields.
 */
class FAdsInterstitialFastWaterfall implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Current SDK ad. recreateAd replaces it on a segmentation switch, on applying pending params
     * and on manual expiration. It is null after destroy, or when recreateAd runs with no
     * activity.
     */
    @Nullable
    private MaxInterstitialAd interstitialAd;
    /**
     * Invoked at the end of both onAdLoaded and onAdLoadFailed, so the holder learns that a load
     * attempt finished whatever its outcome.
     */
    @Nullable
    private Function0<Unit> loadCallback;
    /**
     * Invoked at the end of onAdDisplayed when set.
     */
    @Nullable
    private Function0<Unit> displayCallback;
    /**
     * Stamped with SystemClock.elapsedRealtime at display and at hide, so it is a monotonic time
     * since boot, not wall-clock time.
     */
    private long lastEventTime;

    private final FAdsRevenueResolverUseCase revenueResolver;
    /**
     * Built lazily by getExpiredUseCase while the manual-expiration flag is on, and reset to null
     * whenever that flag is read as off.
     */
    private FAdsExpiredUseCase expiredUseCase;
    private final FAdsCustomAdImpressionUseCase customImpressionUseCase;
    /**
     * Latest resolved revenue, refreshed by updateFromAd, onAdDisplayed and showAd. onAdLoaded
     * reads it right after updateFromAd has set it.
     */
    private FAdsRevenueDataModel revenueData;
    private final FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase;

    /**
     * The same map instance is cleared and refilled by almost every report and passed to listeners
     * and event calls. Whatever a callee keeps by reference changes on the next report.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Set by updateParams and applied only by applyPendingParams at the start of a load that
     * passes the gates in load. Until then the old params and ad unit stay in use.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    /**
     * Cleared by the first load result, which is logged once as "1" or "0". Also picks "coldstart"
     * or "hotstart" for skipped-load reports.
     */
    private boolean isFirstLoad = true;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    private FAdsParams params;
    /**
     * Set true only in onAdLoaded. Cleared on show, display, hide, retry and manual expiration.
     */
    private boolean isLoaded;
    /**
     * True from the moment load passes its gates until a load result arrives, or until
     * loadWithBiddingData aborts. While true, further load calls return early.
     */
    private boolean isStartLoading;
    private boolean showCalled = false;
    private boolean impressionReceived = false;
    /**
     * Starts true because nothing has been shown. Only onAdDisplayed sets it false, which makes
     * both the impression check and closed-state protection depend on a real display.
     */
    private boolean isHidden = true;
    /**
     * While true, isReadyToShow returns false even if an ad is cached. Set on display failure,
     * show failure, protection timeout and manual expiration. Cleared only after loadAd is issued.
     */
    private boolean rewardBroken = false;

    @Nullable
    private String creativeId = "";
    private double revenue = 0.0;
    @Nullable
    private String adUnitId = "";
    /**
     * Ad unit that segmentation or a no-fill reset wants for the next load. checkAdUnitChange
     * consumes it and sets it back to null.
     */
    @Nullable
    private String targetAdUnitId = null;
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
    private String reviewCreativeId = "";
    /**
     * Creative id from onCreativeIdGenerated. It is reported as creative_id_ext only in the close
     * event and is cleared before each new request.
     */
    @Nullable
    private String generatedCreativeId = "";
    @Nullable
    private String waterfallTestName = "";

    @Nullable
    private FAdsAdInterstitialProxyStatesListener proxyStatesListener = null;

    /**
     * Protection timer, always started and stopped under the key "interstitial".
     */
    private final FAdsProtectionTimer timerHelper;
    /**
     * Bound to the main looper, so the cooldown reset and the delayed foreground load run on the
     * main thread.
     */
    private final Handler handler;
    private FAdsBackgroundTimeTrackingUseCase backgroundTimeTrackingUseCase;
    private Activity activity;   // set by the constructor, cleared on destroy
    private final FadsUserReportingCommonAPI userReporting;
    private FAdsApplovinMaxListener maxListener;

    private FAdsPrepareParamsForEventUseCase prepareParamsUseCase;
    private FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase;
    private final FeatureFlagProvider featureFlagProvider;

    private final AtomicInteger wfStartCount = new AtomicInteger(0);   // number of waterfall starts, for logs

    /**
     * Initialized from the device's foreground state. load does nothing while it is false, so a
     * load attempted in the background waits for setActive(true).
     */
    private boolean isAppInForeground;
    /**
     * Set by scheduleRetry in the foreground and cleared by a handler post after
     * requestDelay.getDelay(). load refuses to start while it is true.
     */
    private boolean isCoolingDown;
    /**
     * Supplies the retry cooldown length. It is reset after a successful load and rebuilt when
     * pending params are applied.
     */
    private FAdsRequestDelay requestDelay;

    @Nullable
    private FAdsAdInterstitialProxyStatesListener getProxyStatesListener() {
        return proxyStatesListener;
    }

    void setProxyStatesListener(@Nullable FAdsAdInterstitialProxyStatesListener fAdsAdInterstitialProxyStatesListener) {
        this.proxyStatesListener = fAdsAdInterstitialProxyStatesListener;
    }

    /**
     * Reads the flag on every call. When on, it creates the use case once from the current params
     * and activity and then reuses it. When off, it drops the instance, so turning the flag back
     * on builds a fresh one.
     */
    @Nullable
    private FAdsExpiredUseCase getExpiredUseCase() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST)) {
            if (expiredUseCase == null)
                expiredUseCase =
                        new FAdsExpiredUseCaseImpl(params.getArrayOfNetworkExpiredInterstitialFast(),
                                activity, AdFormat.INTERSTITIAL_FAST);
        } else {
            expiredUseCase = null;
        }
        return expiredUseCase;
    }

    /**
     * True when the current ad unit differs from the configured default. A null adUnitId counts as
     * unchanged.
     */
    private boolean isAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(params.getAdUnitInterstitialFastWF());
    }

    private boolean isSegmentationEnabled(){
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * After a no-fill on a segmented ad unit, it points targetAdUnitId back at the default. The
     * switch itself happens in checkAdUnitChange on the next load.
     */
    private void resetAdUnitToDefault(){
        if (isSegmentationEnabled() && isAdUnitChanged()){
            LogManager.Companion.writeLogs("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitialFast]");
            targetAdUnitId = params.getAdUnitInterstitialFastWF();
        }
    }


    //region Startup
    FAdsInterstitialFastWaterfall(@NonNull Activity activity, @NonNull FAdsParams params, FAdsApplovinMaxListener fAdsApplovinMaxListener,
             FadsUserReportingCommonAPI fadsUserReporting, FAdsRevenueResolverUseCase adRevenueResolverUseCase,
             FAdsCustomAdImpressionUseCase customAdImpressionUseCase, FeatureFlagProvider featureFlagProvider,
             FAdsSegmentationWfUseCaseByAdUnitAPI adSegmentationWfUseCaseByAdUnit,
             FAdsBackgroundTimeTrackingUseCase backgroundTimeTrackingUseCase,
             FAdsPrepareParamsForEventUseCase prepareParamsForEventUseCase,
             FAdsInterstitialReportingThresholdUseCase interstitialReportingThresholdUseCase){
        // adUnitId must be set before the SDK ad is created from it.
        this.adUnitId = params.getAdUnitInterstitialFastWF();
        this.interstitialAd = new MaxInterstitialAd(adUnitId, activity);
        this.timerHelper = new FAdsProtectionTimer(activity);
        this.params = params;

        this.revenueResolver = adRevenueResolverUseCase;
        this.customImpressionUseCase = customAdImpressionUseCase;
        this.segmentationUseCase = adSegmentationWfUseCaseByAdUnit;
        this.backgroundTimeTrackingUseCase = backgroundTimeTrackingUseCase;
        this.prepareParamsUseCase = prepareParamsForEventUseCase;
        this.reportingThresholdUseCase = interstitialReportingThresholdUseCase;
        requestDelay = new FAdsRequestDelay(15_000L, params.getInterstitialRequestDelay());
        this.activity = activity ;
        this.maxListener = fAdsApplovinMaxListener;

        this.userReporting = fadsUserReporting;
        this.featureFlagProvider = featureFlagProvider;

        // The handler and foreground flag must exist before load(null) below, which reads the flag
        // and may lead to scheduleRetry posting to the handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.isAppInForeground = SystemDeviceManager.isAppInForegroundMode();
        // Listeners are attached before the first load so no SDK callback is missed.
        attachListeners(interstitialAd);
        // The first load starts here. If the app is not in the foreground yet, load returns early
        // and the load waits for setActive(true).
        load(null);
    }
    //endregion Startup


    //region MAX callback
    @Override
    public final void onAdClicked(MaxAd maxAd) {
        // Refreshes the identity fields from the clicked ad, with null creative, DSP and review
        // ids turned into "", before the click event is built.
        this.networkName = maxAd.getNetworkName();
        this.adUnitId = maxAd.getAdUnitId();
        this.creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        this.revenuePrecision = maxAd.getRevenuePrecision();
        this.dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        this.dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        this.reviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        this.networkPlacement = maxAd.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(this.eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", reviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdClicked(eventParams);
        });
        // The background-time tracker is given the map before EVENT_ID and USER_ID are added
        // below.
        backgroundTimeTrackingUseCase.clickFromSDK("ad_interstitial_click", eventParams);
        // Each click gets a new random UUID as its event id, and the user id comes from the client
        // params.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", params.getUserIdFromClient());


        LogManager.Companion.writeLogs("interstitialFast clicked %s ", eventParams);
        if (maxListener != null) {
            // The click is sent both as a normal immediate event and through the token-based
            // immediate call, which uses a token looked up by event name.
            maxListener.FAdsEventImmediately("ad_interstitial_click", this.eventParams, EventLevel.IMPORTANT.level());
            maxListener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_interstitial_click"), this.eventParams, EventLevel.IMPORTANT.level());
        }
    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Passes the creative id and review creative id in the order handleDisplayFailure names
        // megaId and adView.
        handleDisplayFailure(maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getCreativeId(), maxAd.getAdReviewCreativeId(), maxError);
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        // isHidden false plus impressionReceived true makes isAwaitingImpression true until
        // onAdHidden.
        isHidden = false;
        setImpressionReceived(true);
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        reviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);

        // Revenue goes through the resolver with the direct-sold skip flag, and the revenue field
        // takes its double value.
        revenueData = revenueResolver.getRevenueInCaseBlockedNetworkEnabled(
                maxListener, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF,
                maxAd.getRevenue(), adUnitId, networkName);
        revenue = revenueData.getDoubleRevenue();

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData.getStringRevenue());
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(this.eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", reviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        addFloorParams(eventParams);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo networkResponseInfo = prepareParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        // The bidding flag is added only when the current network response can be found in the
        // waterfall.
        if (networkResponseInfo != null) {
            FlagsParams flags = new FlagsParams.Builder()
                    .isBidding(networkResponseInfo.isBidding())
                    .build();
            eventParams.put("flags", prepareParamsUseCase.generateParamFlags(flags));
        }
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdDisplayed(eventParams);
        });
        LogManager.Companion.writeLogs("interstitialFast shown %s ", eventParams);

        // Impression data uses the adjusted revenue, so a direct-sold network reports -1 instead
        // of its amount.
        String impressionData = FAdsUtils.sendImpressionData(maxListener, getAdjustedRevenue(), adUnitId, networkName);
        if (userReporting != null) {
            userReporting.storeRevenue(impressionData, FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                    networkName, adUnitId, adFormat, impressionData, revenuePrecision));
        }

        if (maxListener != null) {
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediatelyAdjust(
                    maxListener,
                    featureFlagProvider,
                    "ad_interstitial_impression",
                    eventParams,
                    EventLevel.IMPORTANT.level());
            maxListener.FAdsEvent("ad_interstitial_impression", eventParams, EventLevel.IMPORTANT.level());
        }
        customImpressionUseCase.invoke(networkName, adUnitId, adFormat, revenueData.getStringRevenue(), revenuePrecision, maxListener, featureFlagProvider);

        // After display, the ad counts as consumed: the loaded and loading flags are cleared, so a
        // new load is not blocked by them.
        lastEventTime = SystemClock.elapsedRealtime();
        isLoaded = false;
        isStartLoading = false;
        FAdsNullabilityExtensionKt.objectNotNull(displayCallback, (f) -> {
            LogManager.Companion.writeLogs("interstitialFast onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
            f.invoke();
        });
    }

    @Override
    public final void onAdHidden(MaxAd maxAd) {
        // Resets the show state. Stopping the protection timer here is what prevents its timeout
        // reset when a normal close arrives.
        showCalled = false;
        isHidden = true;
        setImpressionReceived(false);
        lastEventTime = SystemClock.elapsedRealtime();
        this.networkName = maxAd.getNetworkName();
        this.adUnitId = maxAd.getAdUnitId();
        this.creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        // Unlike the other events, the close event fills creative_id_ext from the generated
        // creative id, not the review creative id.
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", generatedCreativeId);
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdHidden(eventParams);
        });
        LogManager.Companion.writeLogs("interstitialFast closed %s ", eventParams);
        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_close", eventParams, EventLevel.IMPORTANT.level());
        }
        isLoaded = false;
        isStartLoading = false;
        timerHelper.stopProtection("interstitial");
    }

    @Override
    public final void onAdLoadFailed(String failedAdUnitId, MaxError maxError) {
        // Records the waterfall timing as a failure, with the error text.
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, maxError.toString());
        waterfallName = getErrorWaterfallName(maxError);
        adUnitId = failedAdUnitId;
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxError);

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
        eventParams.put("error_code", String.valueOf(maxError.getCode()));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdLoadFailed(eventParams);
        });
        //usecase for installing waterfall_info in event parameters.
        FAdsWaterfall.setUpLatency(
                maxListener,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                maxError.getWaterfall(),
                maxError.getRequestLatencyMillis(),
                eventParams);
        FAdsWaterfall.printWaterfallInfo(maxError);
        LogManager.Companion.writeLogs("interstitialFast failed to load %s ", eventParams);
        isStartLoading = false;
        // On no-fill, segmentation falls back to the default ad unit for the next load.
        resetAdUnitToDefault();

        if (isFirstLoad) {
            isFirstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "0");
        }
        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_failed", eventParams, EventLevel.DEFAULT.level());
        }
        // scheduleRetry does not load again. It only clears state and may start the cooldown, and
        // the next load comes from a later load or setActive call.
        scheduleRetry();
        FAdsNullabilityExtensionKt.objectNotNull(loadCallback, Function0::invoke);
    }

    @Override
    public final void onAdLoaded(@NonNull MaxAd maxAd) {
        // updateFromAd must run first so the fields and revenueData used by the event below belong
        // to this ad.
        updateFromAd(maxAd);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(this.eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData.getStringRevenue());
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", reviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo networkResponseInfo = prepareParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if (networkResponseInfo != null) {
            FlagsParams flags = new FlagsParams.Builder()
                    .isBidding(networkResponseInfo.isBidding())
                    .build();
            eventParams.put("flags", prepareParamsUseCase.generateParamFlags(flags));
        }
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdLoaded(eventParams);
        });
        FAdsWaterfall.setUpLatency(
                maxListener,
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                maxAd.getWaterfall(),
                maxAd.getRequestLatencyMillis(),
                eventParams);
        // Floor params are added after the latency info.
        addFloorParams(eventParams);
        LogManager.Companion.writeLogs("interstitialFast loaded %s ", eventParams);
        FAdsWaterfall.printWaterfallInfo(maxAd);
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);

        isLoaded = true;
        isStartLoading = false;
        
        if (isFirstLoad) {
            isFirstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "1");
        }

        // A success resets the retry delay, so the next failure cools down from the initial value
        // again.
        requestDelay.resetDelay();
        // Starts expiration tracking for the loaded network.
        notifyAdLoaded(networkName);
        // The loaded revenue may choose a different ad unit, which is applied by checkAdUnitChange
        // on the next load.
        updateSegmentation(revenue);

        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_cached", eventParams, EventLevel.DEFAULT.level());
        }

        FAdsNullabilityExtensionKt.objectNotNull(loadCallback, Function0::invoke);
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        // The request-started event is sent only when its feature flag is on.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REQUEST_STARTED)) {
            reportRequestStarted(adUnitId);
        }
    }
    //endregion MAX callback

    //region revenue callback
    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // Tracks paid revenue with the current adjusted revenue, which is -1 while the stored
        // network is direct-sold.
        revenueResolver.trackAdRevenuePaidEvent(ad, maxListener, AdFormat.INTERSTITIAL, getAdjustedRevenue());
        LogManager.Companion.writeLogs("interstitialFast onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }
    //endregion revenue callback

    // region Max Listener
    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        // Stored for the close event and cleared by clearGeneratedCreativeId before the next
        // request.
        generatedCreativeId = creativeId;
        LogManager.Companion.writeLogs("interstitialFast. Creative id generated");
    }
    // endregion Max Listener

    //region public api
    final void setTag(@Nullable String value) {
        this.tag = value;
    }

    final void setPlacement(@Nullable String value) {
        this.placement = value;
    }

    final double getRevenue() {
        return revenue;
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    final long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * Example: with networkName "applovin_directsold" (compared ignoring case) and revenue 0.02,
     * the result is -1. With any other or a null network name, the stored revenue 0.02 is
     * returned.
     */
    final double getAdjustedRevenue() {
        double rev = revenue;
        if (networkName != null && networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
            rev = -1;
        }
        return rev;
    }
    //endregion public api

    //region protected api
    protected final void scheduleRetry(){
        isLoaded = false;
        isStartLoading = false;
        setShowCalled(false);
        setImpressionReceived(false);

        timerHelper.stopProtection("interstitial");
        if (isAppInForeground){
            isCoolingDown = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCoolingDown = false;
                }
            }, requestDelay.getDelay());
        } else if(featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                !FAdsConnectivity.isNetworkStateConnected()){
            markNotForeground();
            reportSkipped(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            LogManager.Companion.writeLogs("InterstitialFast, error to invoke feature isNeedCheckConnection: %s",
                    FAdsConnectivity.isNetworkStateConnected());
        }
    }
    //endregion protected api

    //region Android callback
    boolean isHidden() {
        return isHidden;
    }

    /**
     * Example: isLoaded true and rewardBroken false gives true without asking the SDK. isLoaded
     * false with ad.isReady() true also gives true. rewardBroken true gives false in every case.
     */
    final boolean isReadyToShow() {
        if (!isLoaded) {
            MaxInterstitialAd ad = interstitialAd;
            if (ad == null || !ad.isReady()) {
                return false;
            }
        }
        return !rewardBroken;
    }

    final boolean isShowCalled() {
        return showCalled;
    }

    final void showAd() {
        // Resolves revenue again from the stored revenue, for the show event and the reporting
        // threshold.
        revenueData = revenueResolver.getRevenueInCaseBlockedNetworkEnabled(
                maxListener, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF,
                revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData.getStringRevenue());
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", reviewCreativeId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(this.eventParams, networkName, networkPlacement);
        addFloorParams(eventParams);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdShow(eventParams);
        });
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("interstitialFast show called %s ", eventParams);

        // Stops expiration tracking before the show.
        notifyCancel("the display of the ad was invoked");
        reportingThresholdUseCase.invoke(revenueData.getStringRevenue());

        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_show", eventParams, EventLevel.IMPORTANT.level());
            // Tells the listener that fullscreen started. reportFailToShow sends the matching end
            // call if the show fails.
            maxListener.FAdsStartedFullscreen();
        }

        // Cleared before showAd, so the ready state now depends on the SDK's isReady and
        // rewardBroken.
        isLoaded = false;
        if (interstitialAd != null) {
            interstitialAd.showAd();
        }
    }
    //endregion Android callback

    //region private api
    private void notifyCancel(String reason) {
        // Reads getExpiredUseCase twice, and each call rechecks the flag.
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().onCancel(reason);
        }
    }

    private void setImpressionReceived(boolean shown) {
        impressionReceived = shown;
    }

    private void setRewardBroken(boolean isRewardStatesBroken) {
        rewardBroken = isRewardStatesBroken;
    }

    final String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    String getTag() {
        return tag;
    }

    @Nullable
    final Activity getActivity() {
        return activity;
    }

    /**
     * Passes both the raw and the remapped network name. When the use case fires its callback, the
     * flag is rechecked at that moment. The ad is then rebuilt on the current ad unit and marked
     * broken, so isReadyToShow stays false until the next loadAd clears rewardBroken.
     */
    private void notifyAdLoaded(@Nullable String networkName) {
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().onAdLoaded(
                    networkName,
                    NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName),
                    () -> {
                        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST)) {
                            recreateAd(adUnitId);
                            isLoaded = false;
                            setRewardBroken(true);
                            setShowCalled(false);
                        }
                        return Unit.INSTANCE;
                    });
        }
    }

    /**
     * Destroys the old SDK ad first. It creates and wires a new one only while the activity is
     * still held, so after destroy the ad stays null and loadWithBiddingData skips loadAd.
     */
    private void recreateAd(String newAdUnitId) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = null;
        if (activity != null) {
            interstitialAd = new MaxInterstitialAd(newAdUnitId, activity);
            attachListeners(interstitialAd);
        }
    }

    /**
     * Uses its own map, so the shared eventParams is left as it was.
     */
    private void reportSkipped(@NonNull String placement){
        FAdsNullabilityExtensionKt.objectNotNull(maxListener, (listener) -> {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            hashMap.put("placement", placement);
            hashMap.put("event", "interstitialFastSkipped");
            FAdsUtils.setMediationVersionV3(hashMap);
            listener.FAdsEvent("ad_sdk_data", hashMap, EventLevel.DEFAULT.level());
        });
    }
    //endregion private api

    //region final/protected api
    final void updateParams(@NonNull FAdsParams params) {
        this.pendingParams = params;
        applyExpiredNetworks(params);

        LogManager.Companion.writeLogs("interstitialFast setFadsParamsUpdated ok %s ", params);
    }

    /**
     * Starts the timer only while an ad is displayed and not hidden, and either the impression
     * arrived or a show was requested. If onAdHidden does not stop the timer first, its timeout
     * resets the show state as if the ad were hidden. It also sets rewardBroken, so the old ad is
     * not reported ready.
     */
    protected void enableClosedStateProtection() {
        if ((isAwaitingImpression() || isShowCalled()) && !isHidden()) {
            timerHelper.startProtection("interstitial", new FunctionCallback() {
                @Override
                public void invoke() {
                    LogManager.Companion.writeLogs("interstitialFast stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    isStartLoading = false;
                    isHidden = true;
                    showCalled = false;
                    isCoolingDown = false;
                    setImpressionReceived(false);
                    setRewardBroken(true);
                }
            });
        } else {
            LogManager.Companion.writeLogs("interstitialFast enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isAwaitingImpression());
            LogManager.Companion.writeLogs("interstitialFast enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        }
    }

    private void markNotForeground(){
        isAppInForeground = false;
    }

    /**
     * For a show failure found outside the SDK callbacks. It marks the ad broken, clears
     * showCalled and reports fail-to-show with an error built from "interstitial".
     */
    public final void showFailed(@Nullable String network) {
        setRewardBroken(true);
        setShowCalled(false);
        reportFailToShow(network, new FadsMaxError("interstitial"));
    }
    //endregion final/protected api

    //region private api
    private void applyExpiredNetworks(FAdsParams params) {
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().setNetworksExpired(params.getArrayOfNetworkExpiredInterstitialFast());
        }
    }

    /**
     * Called from outside as well as from the failure and expiration paths.
     * enableClosedStateProtection reads this flag.
     */
    final void setShowCalled(boolean isShowCalled) {
        showCalled = isShowCalled;
    }

    /**
     * Only a change from inactive to active, while no load is running, schedules a load one second
     * later. The runnable rechecks connectivity and readiness when it runs. Example: the flag is
     * false, setActive(true) is called and nothing is loading, so after 1000 ms load(null) runs if
     * no ad is ready and no show was requested. The last line always stores isActive, so
     * setActive(false) makes load return early.
     */
    final void setActive(boolean isActive) {
        if (isAppInForeground != isActive && isActive && !isStartLoading) {
            isAppInForeground = true;
            LogManager.Companion.writeLogs("interstitialFast setActive: %s ", isActive);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                            !FAdsConnectivity.isNetworkStateConnected()){
                        markNotForeground();
                    } else if (!isReadyToShow() && !isShowCalled()) {
                        load(null);
                    } else {
                        logSetActiveError(isActive);
                    }
                }
            }, 1000);
        } else {
            logSetActiveError(isActive);
        }

        isAppInForeground = isActive;
    }

    /**
     * Registers this object for ad, revenue, review and request callbacks. The expiration delegate
     * calls updateFromAd when the SDK reloads an expired ad, so the stored fields describe the
     * replacement ad.
     */
    private void attachListeners(MaxInterstitialAd interstitialAd) {
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
        interstitialAd.setAdReviewListener(this);
        interstitialAd.setRequestListener(this);
        interstitialAd.setExpirationListener(new FAdsAdExpirationDelegate(maxListener, "interstitialFastExpiredReloaded",
                featureFlagProvider, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF,
                revenueResolver, adUnit -> {
            updateFromAd(adUnit);
            return Unit.INSTANCE;
        }));
    }

    /**
     * Applies the pending params only when they name a non-empty ad unit. Otherwise they stay
     * pending. It swaps the ad unit and params, rebuilds the request delay from the new params,
     * and recreates the SDK ad on the new unit.
     */
    private void applyPendingParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitInterstitialFastWF())) {
            adUnitId = pendingParams.getAdUnitInterstitialFastWF();
            this.params = pendingParams;
            pendingParams = null;
            requestDelay = new FAdsRequestDelay(15_000L, params.getInterstitialRequestDelay());

            recreateAd(adUnitId);

            LogManager.Companion.writeLogs("interstitialFast updated fAdsParams ok: %s ", params);
            LogManager.Companion.writeLogs("interstitialFast a new adUnitInterstitial: %s ",
                    params.getAdUnitInterstitialFastWF());
        }
    }

    private void clearGeneratedCreativeId(){
        generatedCreativeId = "";
    }

    /**
     * setActive(false) runs first, so any delayed load that fires later returns early. Clearing
     * the activity then stops recreateAd from building a new ad.
     */
    final void destroy() {
        setActive(false);
        timerHelper.stopProtection("interstitial");

        FAdsNullabilityExtensionKt.objectNotNull(interstitialAd, MaxInterstitialAd::destroy);
        interstitialAd = null;
        activity = null;
    }

    /**
     * Gates are checked in this order: with the connectivity flag on and no network, it marks the
     * app inactive and reports a skip; if the app is not in the foreground it returns; if a load
     * is running or the cooldown is on it returns.
     */
    void load(@Nullable String errorReason) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                !FAdsConnectivity.isNetworkStateConnected()){
            markNotForeground();
            reportSkipped(isFirstLoad ? "coldstart" : "hotstart");
            return;
        } else if (!isAppInForeground){
            return;
        } else if (isStartLoading || isCoolingDown) {
            LogManager.Companion.writeLogs("interstitialFast loading in process %s ", eventParams);
            LogManager.Companion.writeLogs("interstitialFast state, isInterstitialStartLoad: %s %s ", isStartLoading, showCalled);
            return;
        }

        // Set before the asynchronous bidding request, so overlapping load calls are rejected
        // while it runs.
        isStartLoading = true;
        // Pending params are applied before checkAdUnitChange, so the segmentation target is
        // compared with the updated ad unit.
        applyPendingParams();
        checkAdUnitChange();

        wfStartCount.incrementAndGet();

        // With bidders configured, loadWithBiddingData runs from the bidding callback with its key
        // and value. Otherwise it runs at once without extras.
        if (FAdsBidding.hasBidders(params.getInterstitialBidders())) {
            FAdsBidding.requestBidding(activity, params, new FunctionBiddingCallback() {
                @Override
                public void invoke(@Nullable String key, Object value) {
                    loadWithBiddingData(key, value, errorReason);
                }
            });
        } else {
            loadWithBiddingData(null, null, errorReason);
        }
    }

    public void setLoadCallback(Function0<Unit> loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * Returns "" when the ad has no waterfall or the waterfall has no name.
     */
    private String getWaterfallName(MaxAd maxAd) {
        String name = "";
        if (
                maxAd.getWaterfall() != null &&
                        maxAd.getWaterfall().getName() != null) {
            name = maxAd.getWaterfall().getName();
        }
        return name;
    }

    /**
     * With a null error, only the creative ids and network are reported. Network is added after
     * the proxy callback, so the proxy's map does not have it at call time.
     */
    private void reportFailToPlay(@Nullable MaxError error) {
        eventParams.clear();
        if (error != null) {
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", FAdsUtils.getMaxAllowedStringForFirebase(error.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", reviewCreativeId);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdDisplayFailed(eventParams);
        });
        FAdsUtils.setMediationVersionV3(eventParams);
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_failtoplay", eventParams, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Uses a local map, so the shared eventParams is left as it was.
     */
    private void reportRequestStarted(String adUnitId) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("event", "max_request_started");
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.setMediationVersionV3(eventParams);
        if (maxListener != null) {
            maxListener.FAdsEvent("ad_sdk_data", eventParams, EventLevel.DEFAULT.level());
        }
    }

    /**
     * True only between onAdDisplayed and onAdHidden, or until the protection timeout resets it.
     */
    private boolean isAwaitingImpression() {
        return !isHidden() && impressionReceived;
    }

    private void logSetActiveError(boolean isActive) {
        LogManager.Companion.writeLogs("interstitialFast setActive Error active: %s ", isActive);
        LogManager.Companion.writeLogs("interstitialFast setActive Error isInterstitialStartLoad: %s", isStartLoading);
        LogManager.Companion.writeLogs("interstitialFast postDelayed setActive Error: ");
        LogManager.Companion.writeLogs("interstitialFast postDelayed setActive isLoad(): %s ", isReadyToShow());
        LogManager.Companion.writeLogs("interstitialFast postDelayed setActive isQueueRewardStatesBroken: %s ", rewardBroken);
        LogManager.Companion.writeLogs("interstitialFast postDelayed setActive isShowCalled(): %s ", isShowCalled());
        LogManager.Companion.writeLogs(
                "interstitialFast is not possible to restart interstitialFast,WF has started before: %s ", wfStartCount.get());
    }
    //endregion Private API

    //region open api
    void loadWithBiddingData(@Nullable String key, @Nullable Object data, @Nullable String errorReason) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) &&
                !FAdsConnectivity.isNetworkStateConnected()){
            isStartLoading = false;
            markNotForeground();
            reportSkipped(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }

        // A ready ad ends the load attempt without a request, and clears the loading flag.
        if (isReadyToShow()) { isStartLoading = false; return; }

        timerHelper.stopProtection("interstitial");
        FAdsWaterfall.setInterstitialTimeWaterfall();

        // Starts the request with no generated creative id and a fresh waterfall timer.
        clearGeneratedCreativeId();
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "type", errorReason);
        addFloorParams(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
            l.onAdRequest(eventParams);
        });
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("interstitialFast load called %s ", eventParams);
        // A new request stops expiration tracking of the previous ad.
        notifyCancel("request for ads");
        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_request", eventParams, EventLevel.IMPORTANT.level());
        }
        FAdsNullabilityExtensionKt.objectNotNull(interstitialAd, (ad) -> {
            // The bidding result, when there is one, is attached to the ad as a local extra
            // parameter before loadAd.
            if (key != null) {
                ad.setLocalExtraParameter(key, data);
            }

            ad.loadAd();
            // rewardBroken is cleared only once a load is actually issued. If the ad is null
            // nothing runs and the flag stays set.
            setRewardBroken(false);
        });
    }

    /**
     * Copies the ad's identity into the fields, with null creative, DSP and review ids turned into
     * "", and resolves revenue with the direct-sold skip flag.
     */
    private void updateFromAd(@NonNull MaxAd ad) {
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.adFormat = ad.getFormat().getLabel();
        this.reviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfall.getWaterfallTestName(ad);

        revenueData = revenueResolver.getRevenueInCaseBlockedNetworkEnabled(
                maxListener, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF,
                ad.getRevenue(), adUnitId, networkName);
        this.revenue = revenueData.getDoubleRevenue();
    }

    final void setMaxListener(FAdsApplovinMaxListener fAdsApplovinMaxListener) {
        this.maxListener = fAdsApplovinMaxListener;
    }

    /**
     * megaId is stored as the creative id and adView as the review creative id, both as "" when
     * null. The ad is marked broken so it is not reported ready again.
     */
    public final void handleDisplayFailure(@NonNull String adUnitId,
                                       @NonNull String networkName,
                                       @Nullable String megaId,
                                       @Nullable String adView,
                                       @NonNull MaxError maxError) {
        LogManager.Companion.writeLogs("interstitialFast onAdDisplayFailed: %s ", maxError.toString());
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = megaId == null ? "" : megaId;
        this.reviewCreativeId = adView == null ? "" : adView;

        setRewardBroken(true);
        setShowCalled(false);
        reportFailToPlay(maxError);
    }

    private String getErrorWaterfallName(MaxError maxError) {
        String name = "";
        if (
                maxError.getWaterfall() != null &&
                        maxError.getWaterfall().getName() != null) {
            name = maxError.getWaterfall().getName();
        }
        return name;
    }

    /**
     * An empty or null network falls back to the stored network name. After reporting, the
     * listener is told that fullscreen has ended.
     */
    private void reportFailToShow(@Nullable String network, @Nullable MaxError maxError) {
        if (TextUtils.isEmpty(network)) {
            network = this.networkName == null ? "" : this.networkName;
        }
        HashMap<String, String> eventParams = FAdsEventsParamsFactory.INSTANCE.createFailToShowMap(
                network,
                creativeId,
                reviewCreativeId,
                maxError != null ? String.valueOf(maxError.getCode()) : "",
                maxError != null ? FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()) : "");
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
                    l.onAdFailedToShow(eventParams);
        });
        FAdsUtils.setMediationVersionV3(eventParams);
        if (maxListener != null) {
            maxListener.FAdsEvent("ad_interstitial_failtoshow", eventParams, EventLevel.IMPORTANT.level());
            maxListener.FAdsEndedFullscreen();
        }
    }
    //endregion open API

    //region segmentation
    protected void updateSegmentation(double revenue) {
        if (isSegmentationEnabled()) {
            String candidateAdUnitId = segmentationUseCase.invoke(revenue, AdFormat.INTERSTITIAL);
            if (!candidateAdUnitId.equals(adUnitId)) {
                targetAdUnitId = candidateAdUnitId;
            }
        }
    }

    /**
     * floor_from is added only while segmentation is enabled.
     */
    protected void addFloorParams(HashMap<String, String> eventParams) {
        if (isSegmentationEnabled()) {
            FAdsUtils.prepareEvent(eventParams, "floor_from",
                    String.valueOf(segmentationUseCase.floorFrom(adUnitId, AdFormat.INTERSTITIAL)));
        }
    }

    /**
     * Runs within load before the request. It switches only when a target differs from the current
     * ad unit.
     */
    private void checkAdUnitChange() {
        if (isSegmentationEnabled()) {
            if (targetAdUnitId != null && !targetAdUnitId.equals(adUnitId)) {
                String floorFrom = String.valueOf(segmentationUseCase.
                        floorFrom(adUnitId, AdFormat.INTERSTITIAL));
                String floorFromTarget = String.valueOf(segmentationUseCase.
                        floorFrom(targetAdUnitId, AdFormat.INTERSTITIAL));
                // The event is built before the swap, so adUnit holds the old unit and
                // adUnit_target holds the new one, each with its floor.
                eventParams.clear();
                FAdsUtils.prepareEvent(eventParams, "adUnit", adUnitId);
                FAdsUtils.prepareEvent(eventParams, "adUnit_target", targetAdUnitId);
                FAdsUtils.prepareEvent(eventParams, "floor_from", floorFrom);
                FAdsUtils.prepareEvent(eventParams, "floor_from_target", floorFromTarget);
                FAdsUtils.setMediationVersionV3(eventParams);

                FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), (l) -> {
                    l.onAdUnitChanged(eventParams);
                });

                // The target is consumed, and the SDK ad is rebuilt on the new unit before
                // loadWithBiddingData issues loadAd.
                adUnitId = targetAdUnitId;
                targetAdUnitId = null;
                recreateAd(adUnitId);

                if (maxListener != null){
                    maxListener.FAdsEvent("ad_interstitial_adunit_changed", eventParams, EventLevel.IMPORTANT.level());
                }

                LogManager.Companion.writeLogs("[Segmentation WF by adUnit] loading with new adunit [interstitialFast]");

            }
        }
    }
    //endregion segmentation
}
