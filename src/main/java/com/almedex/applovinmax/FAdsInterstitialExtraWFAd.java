/*
 * Wraps one AppLovin MAX interstitial ad for the extra-interstitial slot. It keeps the ad loaded,
 * shows it on request and reports each lifecycle step as an analytics event through the listener.
 * The constructor builds the MaxInterstitialAd, registers this object for its load, revenue,
 * review and request callbacks, and starts the first load; MAX callbacks then drive the cycle of
 * load, cache, show, hide and reload. Every load goes through loadInterstitial, which rejects
 * duplicate or inactive requests, applies pending params and segmentation ad-unit changes,
 * optionally runs bidding, and ends in loadAdWithBidding. Shared flags (isAdLoaded, isLoadStarted,
 * isLoadPending, isShowCalled, isRewardStatesBroken, isHidden) coordinate these paths, and delayed
 * reloads are posted to a main-looper Handler.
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

import kotlin.Unit;

/**
 * Every callback that reports through eventParams clears the map and refills it before sending, so
 * fields from an earlier callback never leak into a later event.
 */
class FAdsInterstitialExtraWFAd implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Set to null by destroy; recreateAd checks it and builds no new ad once it is null.
     */
    private Activity activity;

    /**
     * One mutable map reused by most events; the proxy listener in handleDisplayFailure receives
     * this same instance after reportFailToPlay has filled it.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    private final FadsUserReportingCommonAPI userReportingApi;
    private final FAdsRevenueResolverUseCase revenueResolverUseCase;
    private final FAdsCustomAdImpressionUseCase customImpressionUseCase;
    private final FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase;
    private final FeatureFlagProvider featureFlagProvider;
    /**
     * True while a delayed reload is posted to the handler; loadInterstitial returns early while
     * it is set, so two reloads cannot be queued by one cycle.
     */
    private boolean isLoadPending;
    /**
     * True from the moment loadInterstitial accepts a request until the load succeeds or fails, or
     * loadAdWithBidding finds an ad already ready; it also blocks setActive from posting a second
     * load.
     */
    private boolean isLoadStarted;
    /**
     * Starts from the app's foreground state; while false, loadInterstitial does nothing and hide
     * or failure paths post no reload.
     */
    private boolean isActive;
    @Nullable
    private MaxInterstitialAd interstitialAd;
    /**
     * Set only by onAdLoaded and cleared on show, display, hide, manual expiry and rescheduling;
     * isAdReady also accepts MAX's own readiness.
     */
    private boolean isAdLoaded;
    /**
     * Stays true until the first load finishes either way; it selects "coldstart" over "hotstart"
     * in skipped events and triggers the one-time load log.
     */
    private boolean isFirstLoad = true;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    /**
     * Changed only through setShowCalled and the hide, failure and protection paths;
     * showInterstitial itself does not set it.
     */
    private boolean isShowCalled = false;
    /**
     * True between onAdDisplayed and onAdHidden; hasMissedImpression reads it.
     */
    private boolean isRealImpressionReceived = false;
    /**
     * Starts true and is false only while an ad is on screen.
     */
    private boolean isHidden = true;
    /**
     * When true, isAdReady reports false even if MAX says the ad is ready, which forces
     * loadAdWithBidding to request a new ad; it is cleared right after loadAd is issued.
     */
    private boolean isRewardStatesBroken = false;
    @Nullable
    private String creativeId = "";
    /**
     * Revenue of the last loaded or displayed ad; getRevenueValue may report -1 in its place.
     */
    private double revenue = 0d;
    @Nullable
    private String adUnitId = "";
    /**
     * Ad unit to switch to at the next load; set by segmentation after a load or reset to the
     * default after a no-fill, then applied and cleared by applyAdUnitChange.
     */
    @Nullable
    private String targetAdUnitId = null;
    @Nullable
    private String networkName = "";
    @Nullable
    private String formatLabel = "";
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
     * Filled by onCreativeIdGenerated, cleared at each load request, and sent as creative_id_ext
     * only in the close event.
     */
    @Nullable
    private String generatedCreativeId = "";
    @Nullable
    private String waterfallTestName = "";
    @Nullable
    private FAdsAdInterstitialProxyStatesListener proxyStatesListener = null;
    /**
     * Protection timer keyed by "interstitial": started by enableProtectionIfNoImpression and
     * stopped before each load request, on hide, on rescheduling and on destroy.
     */
    private final FAdsProtectionTimer timer;
    /**
     * Built from 15000L and the configured interstitial delay; getDelay spaces retries after
     * failures and resetDelay runs after each successful load. Rebuilt whenever pending params are
     * applied.
     */
    private FAdsRequestDelay requestDelay;
    /**
     * elapsedRealtime in milliseconds at the last display or hide; 0 until the first one.
     */
    private long lastEventTime;
    /**
     * Main-looper handler, so every delayed reload runs on the UI thread.
     */
    private final Handler handler;
    private FAdsApplovinMaxListener listener;
    private FAdsPrepareParamsForEventUseCase prepareEventParamsUseCase;
    private FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase;
    private FAdsParams fadsParams;

    /**
     * Params from setParams kept until the next accepted load; applyPendingParams uses them only
     * if they carry a non-empty extra ad unit.
     */
    @Nullable
    private FAdsParams pendingParams = null;

    /**
     * Created lazily by getExpiredUseCase; use that getter rather than this field, since the
     * getter honours the feature flag.
     */
    private FAdsExpiredUseCase expiredUseCase;

    private FAdsBackgroundTimeTrackingUseCase backgroundTimeTrackingUseCase;

    FAdsInterstitialExtraWFAd(@NonNull final Activity activity,
             @NonNull final FAdsParams params,
             final FAdsApplovinMaxListener listener,
             @Nullable final FadsUserReportingCommonAPI userReportingApi,
             @NonNull FAdsRevenueResolverUseCase revenueResolverUseCase,
             @NonNull FAdsCustomAdImpressionUseCase customImpressionUseCase,
             @NonNull FeatureFlagProvider featureFlagProvider,
             @NonNull FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase,
             FAdsBackgroundTimeTrackingUseCase backgroundTimeTrackingUseCase,
             FAdsPrepareParamsForEventUseCase prepareEventParamsUseCase,
             FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase

    ) {
        // The ad unit must be read before the MaxInterstitialAd is built, since the ad is bound to
        // it.
        adUnitId = params.getAdUnitInterstitialExtra();
        interstitialAd = new MaxInterstitialAd(adUnitId, activity);
        this.timer = new FAdsProtectionTimer(activity);
        this.fadsParams = params;
        this.revenueResolverUseCase = revenueResolverUseCase;
        this.customImpressionUseCase = customImpressionUseCase;
        this.segmentationUseCase = segmentationUseCase;
        this.backgroundTimeTrackingUseCase = backgroundTimeTrackingUseCase;
        this.prepareEventParamsUseCase = prepareEventParamsUseCase;
        this.reportingThresholdUseCase = reportingThresholdUseCase;
        this.requestDelay = new FAdsRequestDelay(15000L, params.getInterstitialRequestDelay());
        this.activity = activity;
        this.listener = listener;
        this.userReportingApi = userReportingApi;
        this.featureFlagProvider = featureFlagProvider;
        handler = new Handler(Looper.getMainLooper());
        // isActive must be set before the first load, because loadInterstitial returns at once
        // when the object is inactive.
        isActive = SystemDeviceManager.isAppInForegroundMode();
        // attachListeners reads listener, featureFlagProvider and revenueResolverUseCase for the
        // expiration delegate, so it has to stay after those assignments.
        attachListeners(interstitialAd);
        // First load carries no request type.
        loadInterstitial(null);
    }

    /**
     * Builds the use case on first call while manual expiration is enabled and keeps reusing it;
     * with the flag off it drops the instance and returns null, so re-enabling builds a new one
     * from the current params' expired-network list.
     */
    @Nullable
    private FAdsExpiredUseCase getExpiredUseCase() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA)) {
            if (expiredUseCase == null) {
                this.expiredUseCase = new FAdsExpiredUseCaseImpl(
                        fadsParams.getArrayOfNetworkExpiredInterstitialExtra(),
                        activity,
                        AdFormat.INTERSTITIAL_EXTRA
                );
            }
            return expiredUseCase;
        } else {
            expiredUseCase = null;
            return expiredUseCase;
        }
    }

    /**
     * True when the ad unit in use differs from the configured default; a null adUnitId counts as
     * unchanged.
     */
    private boolean isAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(fadsParams.getAdUnitInterstitialExtra());
    }

    private boolean isSegmentationByAdUnitEnabled() {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * After a failed load with segmentation on, targets the configured default unit; the switch
     * happens at the next loadInterstitial through applyAdUnitChange, not here.
     */
    private void resetAdUnitToDefault() {
        if (isSegmentationByAdUnitEnabled() && isAdUnitChanged()) {
            LogManager.Companion.writeLogs("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitialExtra]");
            this.targetAdUnitId = fadsParams.getAdUnitInterstitialExtra();
        }
    }

    final void setTag(@Nullable String value) {
        this.tag = value;
    }

    final void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    /**
     * Reports -1 instead of the real revenue for the APPLOVIN_DIRECTSOLD network in any letter
     * case. Example: revenue 0.002 from "applovin_directsold" yields -1, and that -1 reaches user
     * reporting and the revenue-paid event.
     */
    final double getRevenueValue() {
        double localRevenue = revenue;
        if (this.networkName != null && this.networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
            localRevenue = -1d;
        }
        return localRevenue;
    }

    final long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * Resets load and show state and stops protection, then retries after requestDelay if active.
     * When inactive it posts nothing: with the connection check on and no network it deactivates
     * and reports a skip; otherwise it only logs the connection state.
     */
    protected final void scheduleNextLoad() {
        isAdLoaded = false;
        isLoadStarted = false;
        setShowCalled(false);
        setRealImpressionReceived(false);
        timer.stopProtection("interstitial");
        if (isActive) {
            // Set before posting so loadInterstitial rejects any other load until this runnable
            // runs.
            isLoadPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so the guard in loadInterstitial lets this call through.
                    isLoadPending = false;
                    loadInterstitial(null);
                }
            }, requestDelay.getDelay());
        } else {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
                deactivate();
                sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
            } else {
                LogManager.Companion.writeLogs("InterstitialExtra, error to invoke feature isNeedCheckConnection: %s", FAdsConnectivity.isNetworkStateConnected());
            }
        }
    }

    /**
     * Refreshes the ad fields from the clicked ad, builds the click params and sends the click to
     * background tracking and both immediate channels.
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
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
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
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(eventParams);
        // Background tracking receives the map before EVENT_ID and USER_ID are added to it.
        backgroundTimeTrackingUseCase.clickFromSDK("ad_interstitialExtra_click", eventParams);
        // A new random id for each click.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", fadsParams.getUserIdFromClient());
        LogManager.Companion.writeLogs("interstitialExtra clicked %s ", eventParams);
        if (listener != null) {
            // The same map and IMPORTANT level go to both immediate channels; the Adjust token is
            // looked up by the event name.
            listener.FAdsEventImmediately("ad_interstitialExtra_click", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_interstitialExtra_click"), eventParams, EventLevel.IMPORTANT.level());
        }
    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Routed through handleDisplayFailure so MAX failures and external callers take the same
        // recovery path.
        handleDisplayFailure(maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getCreativeId(), maxAd.getAdReviewCreativeId(), maxError);
    }

    /**
     * Marks the ad as on screen, captures its details, and reports the impression through the
     * event listener, user reporting and the custom impression use case; the ad then counts as
     * consumed.
     */
    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        isHidden = false;
        setRealImpressionReceived(true);
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenue = maxAd.getRevenue();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        // Formatted from the raw revenue, so the event and the custom impression keep the real
        // value even for direct-sold ads.
        final String formatRevenueImpression = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "revenue", formatRevenueImpression);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        // Adds floor_from only when segmentation by ad unit is enabled.
        addFloorFromParam(eventParams);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo info = prepareEventParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        // flags is added only when network response info for this ad is found in the waterfall.
        if (info != null) {
            FlagsParams flags = new FlagsParams.Builder().isBidding(info.isBidding()).build();
            eventParams.put("flags", prepareEventParamsUseCase.generateParamFlags(flags));
        }
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("interstitialExtra shown %s ", eventParams);
        // Uses getRevenueValue, so a direct-sold ad sends -1 to user reporting while the
        // impression event above keeps the real revenue.
        final String formattedRevenueAPI = FAdsUtils.sendImpressionData(listener, getRevenueValue(), adUnitId, networkName);
        if (userReportingApi != null) {
            // formatLabel is not refreshed here; it holds the value set by updateFromAd at load
            // time.
            final HashMap<String, String> pixalateJsonImpressionData = FAdsImpressionManager.Companion.fetchMapFromImpressionData(networkName, adUnitId, formatLabel, formattedRevenueAPI, revenuePrecision);
            userReportingApi.storeRevenue(formattedRevenueAPI, pixalateJsonImpressionData);
        }
        if (listener != null) {
            // The impression goes out twice: through the immediate-event use case, which consults
            // the feature flags, and through the regular FAdsEvent.
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediately(listener, featureFlagProvider, "ad_interstitialExtra_impression", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsEvent("ad_interstitialExtra_impression", eventParams, EventLevel.IMPORTANT.level());
        }
        customImpressionUseCase.invoke(
                networkName,
                adUnitId,
                formatLabel,
                formatRevenueImpression,
                revenuePrecision,
                listener,
                featureFlagProvider
        );
        lastEventTime = SystemClock.elapsedRealtime();
        // The shown ad cannot be reused; the next load starts from onAdHidden, not here.
        isAdLoaded = false;
        isLoadStarted = false;
    }

    /**
     * Clears show and impression state, reports the close, then reloads after a fixed 1000 ms if
     * active instead of the requestDelay used for failures. When inactive it follows the same
     * skip-or-log branch as scheduleNextLoad.
     */
    @Override
    public final void onAdHidden(MaxAd maxAd) {
        isShowCalled = false;
        isHidden = true;
        setRealImpressionReceived(false);
        lastEventTime = SystemClock.elapsedRealtime();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        // The close event uses the creative id from onCreativeIdGenerated, while other events use
        // the ad review creative id.
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", generatedCreativeId);
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("interstitialExtra closed %s ", eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_close", eventParams, EventLevel.IMPORTANT.level());
        }
        isAdLoaded = false;
        isLoadStarted = false;
        timer.stopProtection("interstitial");
        if (isActive) {
            isLoadPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLoadPending = false;
                    loadInterstitial(null);
                }
            }, 1000);
        } else {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
                deactivate();
                sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
            } else {
                LogManager.Companion.writeLogs("InterstitialExtra, error to invoke feature isNeedCheckConnection: %s", FAdsConnectivity.isNetworkStateConnected());
            }
        }
    }

    /**
     * Records waterfall timing and the failure, resets segmentation to the default unit, logs the
     * first-load result as "0", and schedules a retry after requestDelay.
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, final MaxError error) {
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, error.toString());
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(error);
        waterfallName = getWaterfallNameFromError(error);
        this.adUnitId = adUnitId;
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        // The error message is cut to the length allowed for Firebase.
        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", this.adUnitId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), eventParams);
        FAdsWaterfall.printWaterfallInfo(error);
        LogManager.Companion.writeLogs("interstitialExtra failed to load %s ", eventParams);
        isLoadStarted = false;
        // Takes effect at the next load, which scheduleNextLoad posts below.
        resetAdUnitToDefault();
        if (isFirstLoad) {
            isFirstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "0");
        }
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_failed", eventParams, EventLevel.DEFAULT.level());
        }
        scheduleNextLoad();
    }

    /**
     * Stores the ad's details, reports it as cached and marks it loaded; afterwards it arms
     * expiration tracking and lets segmentation choose the unit for the next load.
     */
    @Override
    public final void onAdLoaded(@NonNull final MaxAd maxAd) {
        updateFromAd(maxAd);
        String revenueAdjust = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueAdjust);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo info = prepareEventParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(maxAd);
        if (info != null) {
            FlagsParams flags = new FlagsParams.Builder().isBidding(info.isBidding()).build();
            eventParams.put("flags", prepareEventParamsUseCase.generateParamFlags(flags));
        }
        FAdsUtils.setMediationVersionV3(eventParams);
        // Latency and waterfall info are reported with the AD_LOADED state, matching
        // FAILED_TO_LOAD in onAdLoadFailed.
        FAdsWaterfall.setUpLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, maxAd.getWaterfall(), maxAd.getRequestLatencyMillis(), eventParams);
        addFloorFromParam(eventParams);
        LogManager.Companion.writeLogs("interstitialExtra loaded %s  ", eventParams);
        FAdsWaterfall.printWaterfallInfo(maxAd);
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);
        // From here isAdReady is true unless the ad is later marked broken.
        isAdLoaded = true;
        isLoadStarted = false;
        if (isFirstLoad) {
            isFirstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "1");
        }
        // Reset after success, so delays for later failures start over from the reset state.
        requestDelay.resetDelay();
        // Passes the raw network name; the expiry callback may later rebuild the ad and reload it.
        notifyAdLoaded(networkName);
        // Only records a target unit; the switch happens at the next loadInterstitial.
        applySegmentationForRevenue(revenue);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_cached", eventParams, EventLevel.DEFAULT.level());
        }
    }

    @Override
    public void onAdRequestStarted(final String adUnitId) {
        // The request-started event is sent only when its feature flag is on.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REQUEST_STARTED)) {
            reportRequestStarted(adUnitId);
        }
    }

    @Override
    public final void onAdRevenuePaid(final MaxAd maxAd) {
        // Passes getRevenueValue, so direct-sold ads report -1 here too.
        revenueResolverUseCase.trackAdRevenuePaidEvent(maxAd, listener, AdFormat.INTERSTITIAL, getRevenueValue());
        LogManager.Companion.writeLogs("interstitialExtra onAdRevenuePaid, revenue: %s, %s ", maxAd.getRevenue(), maxAd.toString());
    }

    @Override
    public void onCreativeIdGenerated(String s, MaxAd maxAd) {
        // Kept until the next load request clears it; the close event reads it.
        generatedCreativeId = s;
        LogManager.Companion.writeLogs("interstitialExtra. Creative id generated");
    }

    boolean isAdHidden() {
        return isHidden;
    }

    /**
     * Ready when onAdLoaded set the flag or MAX reports readiness, unless the broken flag is set.
     * Example: after a display failure MAX may still report ready, but the broken flag makes this
     * false, so loadAdWithBidding requests a new ad.
     */
    final boolean isAdReady() {
        return (isAdLoaded || (interstitialAd != null && interstitialAd.isReady())) && !isRewardStatesBroken;
    }

    final boolean isShowInProgress() {
        return isShowCalled;
    }

    /**
     * Builds and sends the show event, stops expiration tracking, checks the revenue threshold,
     * signals fullscreen start and shows the ad. isShowCalled is not changed here.
     */
    final void showInterstitial() {
        String revenueAdjust = FAdsUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueAdjust);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        addFloorFromParam(eventParams);
        FAdsUtils.setMediationVersionV3(eventParams);
        LogManager.Companion.writeLogs("interstitialExtra show called %s ", eventParams);
        // Cancelled before showAd so the expiry callback cannot rebuild the ad while it is being
        // shown.
        cancelExpiredUseCase("the display of the ad was invoked");
        // Receives the same formatted revenue string that the show event carries.
        reportingThresholdUseCase.invoke(revenueAdjust);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_show", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsStartedFullscreen();
        }
        // Cleared before showing, so isAdReady now depends only on MAX readiness and the broken
        // flag.
        isAdLoaded = false;
        if (interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    private void cancelExpiredUseCase(final String reason) {
        // Both calls return the same instance while the flag is on; with the flag off nothing is
        // cancelled.
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().onCancel(reason);
        }
    }

    private void setRealImpressionReceived(final boolean realImpressionReceived) {
        isRealImpressionReceived = realImpressionReceived;
    }

    private void setRewardStatesBroken(final boolean isRewardStatesBroken) {
        this.isRewardStatesBroken = isRewardStatesBroken;
    }

    /**
     * Sent as an ad_sdk_data event; lastEventName goes in the placement field as "coldstart" or
     * "hotstart".
     */
    private void sendSkippedEvent(@NonNull final String lastEventName) {
        FAdsNullabilityExtensionKt.objectNotNull(
                listener,
                (FAdsApplovinMaxListener l) -> {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                    params.put("placement", lastEventName);
                    params.put("event", "interstitialExtraSkipped");
                    FAdsUtils.setMediationVersionV3(params);
                    l.FAdsEvent("ad_sdk_data", params, EventLevel.DEFAULT.level());
                }
        );
    }

    /**
     * Arms the protection timer only while the ad is on screen and either an impression arrived or
     * a show was requested. If no close arrives before it fires, all show and load state is reset,
     * the ad is marked broken and a new load starts.
     */
    protected void enableProtectionIfNoImpression() {
        if ((hasMissedImpression() || isShowInProgress()) && !isAdHidden()) {
            timer.startProtection("interstitial", new FunctionCallback() {
                @Override
                public void invoke() {
                    LogManager.Companion.writeLogs("interstitialExtra stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    // Every guard flag is cleared so loadInterstitial accepts the call; the broken
                    // flag keeps loadAdWithBidding from skipping on a stale ready ad.
                    setShowCalled(false);
                    isLoadStarted = false;
                    isHidden = true;
                    isShowCalled = false;
                    isLoadPending = false;
                    setRealImpressionReceived(false);
                    setRewardStatesBroken(true);
                    loadInterstitial(null);
                }
            });
        } else {
            LogManager.Companion.writeLogs("interExtra enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", hasMissedImpression());
            LogManager.Companion.writeLogs("interExtra enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowInProgress());
        }
    }

    @Nullable
    String getTag() {
        return tag;
    }

    /**
     * Required by MaxAdViewAdListener; expanding and collapsing change no state here.
     */
    @Override
    public void onAdCollapsed(MaxAd maxAd) {
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
    }

    @Nullable
    FAdsAdInterstitialProxyStatesListener getProxyStatesListener() {
        return proxyStatesListener;
    }

    /**
     * Registers the loaded ad with the expiration use case under its raw and remapped network
     * names; the callback runs when that use case treats the ad as expired.
     */
    private void notifyAdLoaded(@Nullable final String adNetwork) {
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().onAdLoaded(
                    adNetwork,
                    NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adNetwork),
                    () -> {
                        // The flag is checked again here because it may have been turned off after
                        // the ad loaded.
                        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA)) {
                            // The ad is rebuilt on the current ad unit. Its
                            // loaded flag is cleared and it is marked broken so isAdReady() stays
                            // false. The reload then goes through loadAdWithBidding's
                            // readiness check.
                            recreateAd(adUnitId);
                            isAdLoaded = false;
                            setRewardStatesBroken(true);
                            setShowCalled(false);
                            // The reload is tagged "manualExpired", which reaches the request
                            // event as its type.
                            loadInterstitial("manualExpired");
                        }
                        return Unit.INSTANCE;
                    }
            );
        }
    }

    /**
     * Destroys the current ad and builds a new one on the given unit, then re-registers the
     * listeners. When activity is null, interstitialAd stays null and later loads issue no
     * request.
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

    private void deactivate() {
        isActive = false;
    }

    /**
     * New params are not applied now but at the next accepted load, so an ad in progress keeps its
     * unit; only the expired-network list changes at once.
     */
    final void setParams(@NonNull FAdsParams newParams) {
        this.pendingParams = newParams;
        updateExpiredNetworks(newParams);
        LogManager.Companion.writeLogs("interstitialExtra setFadsParamsUpdated ok %s ", newParams);
    }

    /**
     * Marks the ad broken and clears the show flag, then sends the fail-to-show event with a
     * FadsMaxError and ends fullscreen.
     */
    public final void failShow(@Nullable final String networkName) {
        setRewardStatesBroken(true);
        setShowCalled(false);
        sendShowFailedEvent(networkName, new FadsMaxError("interstitial"));
    }
    private void updateExpiredNetworks(FAdsParams params) {
        // Does nothing while manual expiration is disabled.
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().setNetworksExpired(
                    params.getArrayOfNetworkExpiredInterstitialExtra()
            );
        }
    }

    private void clearGeneratedCreativeId() {
        generatedCreativeId = "";
    }

    final void setShowCalled(boolean isShowCalled) {
        this.isShowCalled = isShowCalled;
    }

    /**
     * On a change to active with no load started, posts a 1000 ms check that loads only if the
     * connection check passes, no ad is ready and no show is in progress. In every case the
     * requested value is stored at the end, so setActive(false) just clears the flag and later
     * posted loads stop at loadInterstitial.
     */
    final void setActive(final boolean active) {
        if (isActive != active && active && !isLoadStarted) {
            isActive = true;
            LogManager.Companion.writeLogs("interstitialExtra setActive: %s ", true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
                        deactivate();
                    } else {
                        if (!isAdReady() && !isShowInProgress()) {
                            loadInterstitial(null);
                        } else {
                            logActiveStateError(active);
                        }
                    }
                }
            }, 1000);
        } else {
            logActiveStateError(active);
        }
        isActive = active;
    }

    /**
     * The expiration delegate hands back the replacement ad it loads, and its data is stored like
     * a fresh load's.
     */
    private void attachListeners(@NonNull final MaxInterstitialAd maxAd) {
        // Every new MaxInterstitialAd must pass through here, from the constructor or recreateAd,
        // or its callbacks would not reach this object.
        maxAd.setListener(this);
        maxAd.setRevenueListener(this);
        maxAd.setAdReviewListener(this);
        maxAd.setRequestListener(this);
        maxAd.setExpirationListener(
                new FAdsAdExpirationDelegate(
                        listener,
                        "interstitialExtraExpiredReloaded",
                        featureFlagProvider,
                        null,
                        revenueResolverUseCase,
                        ad -> {
                            // Refreshes the stored ad fields only; load and show flags are left as
                            // they are.
                            updateFromAd(ad);
                            return Unit.INSTANCE;
                        }
                )
        );
    }

    /**
     * Applies only when the pending params carry a non-empty extra ad unit; otherwise they stay
     * pending for later loads. The ad is rebuilt even when the unit is unchanged.
     */
    private void applyPendingParams() {
        if (pendingParams != null) {
            if (!TextUtils.isEmpty(pendingParams.getAdUnitInterstitialExtra())) {
                adUnitId = pendingParams.getAdUnitInterstitialExtra();
                fadsParams = pendingParams;
                pendingParams = null;
                requestDelay = new FAdsRequestDelay(15000L, fadsParams.getInterstitialRequestDelay());
                recreateAd(adUnitId);
                LogManager.Companion.writeLogs("interstitialExtra updated fAdsParams ok: %s ", fadsParams);
                LogManager.Companion.writeLogs("interstitialExtra a new adUnitInterstitial: %s ", fadsParams.getAdUnitInterstitialExtra());
            }
        }
    }

    /**
     * Deactivates first so posted loads stop in loadInterstitial, then stops protection and
     * releases the ad; the null activity keeps recreateAd from building another.
     */
    final void destroy() {
        setActive(false);
        timer.stopProtection("interstitial");
        FAdsNullabilityExtensionKt.objectNotNull(interstitialAd, MaxInterstitialAd::destroy);
        interstitialAd = null;
        activity = null;
    }

    /**
     * Single entry point for loads. The connection check runs first, even when inactive; then
     * inactive, already loading or reload-pending calls return.
     */
    void loadInterstitial(@Nullable final String lastEventName) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
            deactivate();
            sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            if (!isActive) {
                return;
            }
            if (isLoadStarted || isLoadPending) {
                LogManager.Companion.writeLogs("interstitialExtra loading in process %s ", eventParams);
                LogManager.Companion.writeLogs("interstitialExtra state, isInterstitialStartLoad: %s %s %s ", isLoadStarted, ", isShowCalled: ", isShowCalled);
                return;
            }
            // Set before the asynchronous bidding request, so a second call while bidding runs is
            // rejected.
            isLoadStarted = true;
            // Pending params are applied before the segmentation target, so a target set by
            // segmentation wins over the new default unit.
            applyPendingParams();
            applyAdUnitChange();
            if (FAdsBidding.hasBidders(fadsParams.getInterstitialBidders())) {
                // The bidding result reaches loadAdWithBidding as a key and value for the load.
                FAdsBidding.requestBidding(activity, fadsParams, new FunctionBiddingCallback() {
                    @Override
                    public void invoke(@Nullable String key, Object value) {
                        loadAdWithBidding(key, value, lastEventName);
                    }
                });
            } else {
                loadAdWithBidding(null, null, lastEventName);
            }
        }
    }

    /**
     * Returns "" when the ad has no waterfall or the waterfall has no name.
     */
    private String getWaterfallName(MaxAd maxAd) {
        return (maxAd.getWaterfall() != null && maxAd.getWaterfall().getName() != null) ? maxAd.getWaterfall().getName() : "";
    }

    /**
     * With a null error, only creative ids, mediation version and network are sent.
     */
    private void reportFailToPlay(@Nullable final MaxError maxError) {
        eventParams.clear();
        if (maxError != null) {
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
            eventParams.put("error_code", String.valueOf(maxError.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(maxError.getMediatedNetworkErrorCode()));
        }
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.setMediationVersionV3(eventParams);
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_failtoplay", eventParams, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Uses its own map, so a request-started event leaves eventParams untouched.
     */
    private void reportRequestStarted(final String adUnit) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnit);
        FAdsUtils.setMediationVersionV3(params);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", params, EventLevel.DEFAULT.level());
        }
    }

    /**
     * True between onAdDisplayed and onAdHidden.
     */
    private boolean hasMissedImpression() {
        return !isAdHidden() && isRealImpressionReceived;
    }

    private void logActiveStateError(final boolean active) {
        LogManager.Companion.writeLogs("interstitialExtra setActive Error active: %s ", active);
        LogManager.Companion.writeLogs("interstitialExtra setActive Error isInterstitialStartLoad: %s ", isLoadStarted);
        LogManager.Companion.writeLogs("interstitialExtra postDelayed setActive Error: ");
        LogManager.Companion.writeLogs("interstitialExtra postDelayed setActive isLoad(): %s ", isAdReady());
        LogManager.Companion.writeLogs("interstitialExtra postDelayed setActive isQueueRewardStatesBroken: %s ", isRewardStatesBroken);
        LogManager.Companion.writeLogs("interstitialExtra postDelayed setActive isShowCalled(): %s ", isShowInProgress());
    }

    /**
     * Checks the connection again because bidding may have taken time. If an ad is already ready
     * it releases the load lock and stops; otherwise it resets protection and waterfall timing,
     * reports the request with the given type, stops expiration tracking, applies the bidding
     * parameter and starts the MAX load.
     */
    void loadAdWithBidding(@Nullable final String key, @Nullable final Object value, @Nullable final String type) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START) && !FAdsConnectivity.isNetworkStateConnected()) {
            isLoadStarted = false;
            deactivate();
            sendSkippedEvent(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            if (isAdReady()) {
                isLoadStarted = false;
                return;
            }
            timer.stopProtection("interstitial");
            FAdsWaterfall.setInterstitialTimeWaterfall();
            // Cleared so the close event of the next ad cannot carry this ad's generated id.
            clearGeneratedCreativeId();
            eventParams.clear();
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("adUnit", adUnitId);
            FAdsUtils.prepareEvent(eventParams, "type", type);
            addFloorFromParam(eventParams);
            FAdsUtils.setMediationVersionV3(eventParams);
            LogManager.Companion.writeLogs("interstitialExtra load called %s ", eventParams);
            cancelExpiredUseCase("request for ads");
            if (listener != null) {
                listener.FAdsEvent("ad_interstitialExtra_request", eventParams, EventLevel.IMPORTANT.level());
            }
            FAdsNullabilityExtensionKt.objectNotNull(
                    interstitialAd,
                    (MaxInterstitialAd ad) -> {
                        // Without a bidding key, the load proceeds with no extra parameter.
                        if (key != null) {
                            ad.setLocalExtraParameter(key, value);
                        }
                        ad.loadAd();
                    }
            );
            // Cleared once the load has been issued, even if interstitialAd was null and no
            // request was made.
            setRewardStatesBroken(false);
        }
    }

    /**
     * Copies the ad's details into the fields; it is the only place formatLabel is set. Used by
     * onAdLoaded and by expiry reloads.
     */
    private void updateFromAd(@NonNull final MaxAd maxAd) {
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        revenue = maxAd.getRevenue();
        adUnitId = maxAd.getAdUnitId();
        networkName = maxAd.getNetworkName();
        formatLabel = maxAd.getFormat().getLabel();
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = FAdsWaterfall.getWaterfallTestName(maxAd);
    }

    final void setListener(final FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the failed ad's details, marks the ad broken, reports fail-to-play, notifies the
     * proxy listener and reloads at once with no delay; the broken flag lets that load proceed
     * despite MAX reporting readiness.
     */
    public final void handleDisplayFailure(@NonNull final String adUnitId,
                                           @NonNull final String networkName,
                                           @Nullable final String creativeId,
                                           @Nullable final String adReviewCreativeId,
                                           @NonNull final MaxError maxError
    ) {
        LogManager.Companion.writeLogs("interstitialExtra onAdDisplayFailed: %s ", maxError);
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        setRewardStatesBroken(true);
        setShowCalled(false);
        reportFailToPlay(maxError);
        FAdsNullabilityExtensionKt.objectNotNull(
                getProxyStatesListener(), (FAdsAdInterstitialProxyStatesListener proxyListener) -> {
                    proxyListener.onAdDisplayFailed(eventParams);
                }
        );
        loadInterstitial(null);
    }

    private String getWaterfallNameFromError(MaxError error) {
        return (error.getWaterfall() != null && error.getWaterfall().getName() != null) ? error.getWaterfall().getName() : "";
    }

    private void sendShowFailedEvent(@Nullable String networkName, @Nullable MaxError error) {
        // Example: with a null argument and a stored name "NetA", the event uses "NetA"; if the
        // stored name is also null, it uses "".
        if (TextUtils.isEmpty(networkName) && this.networkName == null) {
            networkName = "";
        } else if (TextUtils.isEmpty(networkName)) {
            networkName = this.networkName;
        }
        HashMap<String, String> failText = FAdsEventsParamsFactory.INSTANCE.createFailToShowMap(
                networkName, creativeId, adReviewCreativeId,
                error == null ? "" : String.valueOf(error.getCode()),
                error == null ? "" : FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage())
        );
        FAdsUtils.setMediationVersionV3(failText);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitialExtra_failtoshow", failText, EventLevel.IMPORTANT.level());
            // Fullscreen end is signalled even though the ad never showed, balancing the start
            // signalled in showInterstitial.
            listener.FAdsEndedFullscreen();
        }
    }

    /**
     * Records the unit chosen for this revenue only when it differs from the current one; it is
     * applied at the next load.
     */
    protected void applySegmentationForRevenue(double revenue) {
        if (isSegmentationByAdUnitEnabled()) {
            String newTargetAdUnitId = segmentationUseCase.invoke(revenue, AdFormat.INTERSTITIAL);
            if (!newTargetAdUnitId.equals(adUnitId)) {
                targetAdUnitId = newTargetAdUnitId;
            }
        }
    }

    /**
     * Uses the floor of the current ad unit, so after a switch the floor follows the new unit.
     */
    protected void addFloorFromParam(HashMap<String, String> params) {
        if (isSegmentationByAdUnitEnabled()) {
            FAdsUtils.prepareEvent(params, "floor_from", String.valueOf(segmentationUseCase.floorFrom(this.adUnitId, AdFormat.INTERSTITIAL)));
        }
    }

    /**
     * Both floors are read before adUnitId changes, so the event records the old and the new
     * values. The ad is then rebuilt on the target unit and the target is cleared, so the switch
     * happens once.
     */
    private void applyAdUnitChange() {
        if (isSegmentationByAdUnitEnabled() && targetAdUnitId != null && !targetAdUnitId.equals(adUnitId)) {
            String adUnitFloor = String.valueOf(segmentationUseCase.floorFrom(this.adUnitId, AdFormat.INTERSTITIAL));
            String targetAdUnitFloor = String.valueOf(segmentationUseCase.floorFrom(this.targetAdUnitId, AdFormat.INTERSTITIAL));
            eventParams.clear();
            FAdsUtils.prepareEvent(eventParams, "adUnit", this.adUnitId);
            FAdsUtils.prepareEvent(eventParams, "adUnit_target", this.targetAdUnitId);
            FAdsUtils.prepareEvent(eventParams, "floor_from", adUnitFloor);
            FAdsUtils.prepareEvent(eventParams, "floor_from_target", targetAdUnitFloor);
            FAdsUtils.setMediationVersionV3(eventParams);
            adUnitId = targetAdUnitId;
            targetAdUnitId = null;
            recreateAd(adUnitId);
            if (listener != null) {
                listener.FAdsEvent("ad_interstitialExtra_adunit_changed", eventParams, EventLevel.IMPORTANT.level());
            }
            LogManager.Companion.writeLogs("[Segmentation WF by adUnit] loading with new adunit [interstitialExtra]");
        }
    }
}
