/*
 * Drives one MAX interstitial through repeated load, show, hide and reload cycles, and turns each
 * SDK callback into analytics events for the applovin listener and the proxy listeners. A load
 * goes through loadInterstitial, then applyPendingParams and switchToTargetAdUnit, then optional
 * bidding, then loadAdInternal. The SDK answers through onAdLoaded or onAdLoadFailed. showAd leads
 * to onAdDisplayed and then onAdHidden, which schedules the next load. Boolean flags gate every
 * load: isActive, isStartLoad, isRetryPending, isLoaded, isShowCalled, isHidden and
 * isRewardStateBroken. Feature flags switch on segmentation, manual expiration, post-bid mediation
 * and the connectivity check before a waterfall starts. All callbacks share and overwrite one
 * event map and the last ad's metadata fields.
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
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialFloorOptimizationModel;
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

/**
 * Registers itself as listener, revenue, ad review and request listener of the wrapped ad, so
 * every SDK callback for that ad lands in the methods below and updates shared state.
 * onAdCollapsed and onAdExpanded exist only to satisfy MaxAdViewAdListener and do nothing.
 */
class FAdsInterstitialWaterfall implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    /**
     * Scratch map reused by every callback and by showAd. Each user clears it first, so the proxy
     * and applovin listeners receive this same map object, and the next event build replaces its
     * contents.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    private FAdsParams params;
    private FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase;
    private final FAdsRevenueResolverUseCase revenueResolver;
    private FAdsRevenueDataModel revenueData;
    private final FAdsCustomAdImpressionUseCase customImpressionUseCase;
    private final FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase;
    private Activity activity;
    /**
     * Stays true until the first load result of either kind. It picks the "1" or "0" cold-start
     * log and the "coldstart" or "hotstart" label of skipped-load reports.
     */
    private boolean isColdStart = true;
    @Nullable
    private FAdsParams pendingParams = null;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    @Nullable
    private MaxInterstitialAd interstitialAd;
    private final FAdsProtectionTimer adTimer;
    /**
     * isStartLoad is true from the moment loadInterstitial commits to a request until a load
     * result, a display, a hide or a skip clears it. While it is true, further loadInterstitial
     * calls only log. isRetryPending is true while a delayed reload runnable sits on mainHandler.
     */
    private boolean isLoaded, isStartLoad, isShowCalled = false, isRetryPending;
    @Nullable
    private String adUnitId = "";
    /**
     * Ad unit chosen by segmentation or by a no-fill reset. switchToTargetAdUnit applies it on the
     * next load and then sets it back to null.
     */
    @Nullable
    private String targetAdUnitId = null;
    /**
     * Elapsed-realtime timestamp of the last display or hide, exposed through getLastElapsedTime.
     */
    private long lastElapsedTime;
    private final Handler mainHandler;
    /**
     * isRewardStateBroken forces isLoadedOrReady to false even when the SDK reports ready. It is
     * set by display failure, failAdShow, the protection timeout and manual expiration, and
     * cleared only after a new loadAd call.
     */
    private boolean isActive, isRealImpressionReceived = false, isHidden = true, isRewardStateBroken = false;
    @Nullable
    private String networkName = "", creativeId = "";
    @Nullable
    private String formatLabel = "";
    @Nullable
    private String waterfallName = "";
    @Nullable
    private String networkPlacement = "";
    private double revenue = 0.0;
    @Nullable
    private String revenuePrecision = "";
    @Nullable
    private String dspId = "";
    @Nullable
    private String dspName = "";
    @Nullable
    private String adReviewCreativeId = "";
    @Nullable
    private String waterfallTestName = "";

    @Nullable
    private FAdsAdInterstitialProxyStatesListener proxyStatesListener = null;
    @Nullable
    private FAdsAdInterstitialProxyListener proxyListener = null;

    /**
     * Supplies the delay for reloads after a failed load. It is reset after a successful load and
     * rebuilt whenever pending params are applied.
     */
    private FAdsRequestDelay requestDelay;
    private FAdsBackgroundTimeTrackingUseCase backgroundTracking;
    private FAdsPrepareParamsForEventUseCase prepareParamsUseCase;
    @Nullable
    private FAdsExpiredUseCase expiredUseCase;
    /**
     * Invoked after a failed load when post-bid mediation is off, and right after loadAd when both
     * extra waterfall flags are on.
     */
    @Nullable
    private Function0<Unit> extraWfCallback;
    private FAdsApplovinMaxListener applovinListener;
    private final FadsUserReportingCommonAPI userReportingApi;
    private final FeatureFlagProvider featureFlagProvider;
    /**
     * Runs from onAdDisplayed and from the non-post-bid display-failure path.
     */
    @Nullable
    private Function0<Unit> cancelProtectionCallback;

    /**
     * Sets up the whole pipeline and starts the first load. Resolving the ad unit, creating the
     * SDK ad, applying floor optimization and attaching listeners must all happen before
     * loadInterstitial(null).
     */
    FAdsInterstitialWaterfall(@NonNull Activity activity,
             @Nullable String adUnitId,
             @NonNull FAdsParams params,
             FAdsApplovinMaxListener applovinListener,
             FadsUserReportingCommonAPI userReportingApi,
             FAdsRevenueResolverUseCase revenueResolverUseCase,
             FAdsCustomAdImpressionUseCase customImpressionUseCase,
             FeatureFlagProvider featureFlagProvider,
             FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase,
             FAdsBackgroundTimeTrackingUseCase backgroundTracking,
             FAdsPrepareParamsForEventUseCase prepareParamsUseCase,
             FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase
    ) {
        // Called after this.params is assigned, because a null or empty adUnitId falls back to
        // the params field.
        this.params = params;
        initAdUnitId(adUnitId);
        // Uses the ad unit that initAdUnitId resolved. For example, a null or empty argument makes
        // the SDK ad use params.getAdUnitInterstitial().
        interstitialAd = new MaxInterstitialAd(this.adUnitId, activity);
        adTimer = new FAdsProtectionTimer(activity);
        this.params = params;
        this.revenueResolver = revenueResolverUseCase;
        this.customImpressionUseCase = customImpressionUseCase;
        this.segmentationUseCase = segmentationUseCase;
        this.backgroundTracking = backgroundTracking;
        this.prepareParamsUseCase = prepareParamsUseCase;
        this.reportingThresholdUseCase = reportingThresholdUseCase;
        // The same construction is repeated in applyPendingParams, so a params swap also brings a
        // fresh delay configured from the new params.
        requestDelay = new FAdsRequestDelay(15000L, params.getInterstitialRequestDelay());
        this.activity = activity;
        this.applovinListener = applovinListener;
        this.userReportingApi = userReportingApi;
        this.featureFlagProvider = featureFlagProvider;
        mainHandler = new Handler(Looper.getMainLooper());
        // The first load below proceeds only if this is true and applyFloorOptimization does not
        // clear it. Otherwise loading waits for setActive(true).
        isActive = SystemDeviceManager.isAppInForegroundMode();

        // Must run after interstitialAd exists, so the extra parameter can be set. It must also
        // run before loadInterstitial: with the floor optimization flag on, isActive becomes false
        // and the first loadInterstitial returns without requesting.
        applyFloorOptimization();

        attachListeners(interstitialAd);
        // Even when the connectivity check leaves the instance inactive, this call still reports a
        // skipped load labelled "coldstart".
        loadInterstitial(null);
    }

    /**
     * Builds the log prefix that marks which floor-optimization ad unit this instance uses. For
     * example, with the flag on and adUnitId equal to the model's medium unit, the result is
     * "[Medium] ".
     */
    private String getFloorOptimizationPrefix() {
        try {
            // With the flag off, the prefix is empty, so log lines carry no marker.
            if (!featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
                return "";
            } else {
                FAdsInterstitialFloorOptimizationModel model = params.getfAdsInterstitialFloorOptimizationModel();
                if (model != null && adUnitId != null) {
                    String prefix;
                    String adUnitHigh = model.getAdUnitHigh();
                    String adUnitMedium = model.getAdUnitMedium();
                    String adUnitMain = model.getAdUnitMain();

                    // High is checked before Medium and Main, so an ad unit configured in several
                    // slots gets the first match. An ad unit matching none of them gets "[ERROR]
                    // ".
                    if (adUnitId.equals(adUnitHigh)) {
                        prefix = "[High] ";
                    } else if (adUnitId.equals(adUnitMedium)) {
                        prefix = "[Medium] ";
                    } else if (adUnitId.equals(adUnitMain)) {
                        prefix = "[Main] ";
                    } else {
                        prefix = "[ERROR] ";
                    }
                    return prefix;
                } else return "[ERROR] ";
            }
        } catch (Exception e) {
            // Any exception while reading flags or the model gives "[CATCH]", which has no
            // trailing space, unlike the other prefixes.
            return "[CATCH]";
        }
    }

    /**
     * A null or empty argument falls back to the interstitial ad unit from params. Any other value
     * is used as given.
     */
    private void initAdUnitId(@Nullable String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            this.adUnitId = params.getAdUnitInterstitial();
        } else {
            this.adUnitId = adUnitId;
        }
    }

    @Nullable
    private FAdsAdInterstitialProxyStatesListener getProxyStatesListener() {
        return proxyStatesListener;
    }

    /**
     * Creates the expiration use case lazily while manual expiration is enabled. It drops the
     * instance when the flag is off, so turning the flag on again builds a new one with the
     * current params and activity.
     */
    @Nullable
    private FAdsExpiredUseCase getExpiredUseCase() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            if (expiredUseCase == null) {
                expiredUseCase =
                        new FAdsExpiredUseCaseImpl(
                                params.getArrayOfNetworkExpiredInterstitial(),
                                activity,
                                AdFormat.INTERSTITIAL
                        );
            }
        } else {
            expiredUseCase = null;
        }
        return expiredUseCase;
    }

    /**
     * True when the current ad unit differs from the default interstitial ad unit in params. This
     * is the case after segmentation has moved the instance to another unit.
     */
    private boolean isAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(params.getAdUnitInterstitial());
    }

    private boolean isSegmentationEnabled() {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Called after a failed load. With segmentation on and a non-default unit in use, the default
     * unit becomes the target, and the next loadInterstitial switches back to it.
     */
    private void resetAdUnitToDefault() {
        if (isSegmentationEnabled() && isAdUnitChanged()) {
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitial]");
            targetAdUnitId = params.getAdUnitInterstitial();
        }
    }

    final void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    final void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    void setProxyStatesListener(@Nullable FAdsAdInterstitialProxyStatesListener listener) {
        this.proxyStatesListener = listener;
    }

    @Nullable
    FAdsAdInterstitialProxyListener getProxyListener() {
        return this.proxyListener;
    }

    final double getRevenue() {
        return this.revenue;
    }

    //Listener
    @Override
    public final void onAdClicked(MaxAd ad) {
        // Click metadata comes from the clicked ad, which overwrites the fields left by the last
        // load or display.
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfall.getWaterfallTestName(ad);

        // placement and tag fall back to empty strings, so the map never holds null for them.
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        FAdsUtils.setMediationVersionV3(eventParams);
        // The proxy states listener and background tracking see the map before EVENT_ID and
        // USER_ID are added further down.
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdClicked(eventParams);
        });
        backgroundTracking.clickFromSDK("ad_interstitial_click", eventParams);
        // A fresh random EVENT_ID is added per click, together with the client's user id, for the
        // two immediate sends below.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", this.params.getUserIdFromClient());
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial clicked %s ", eventParams);
        if (this.applovinListener != null) {
            // The click is sent twice: once as a regular immediate event, and once through the
            // Adjust path with the token looked up for "ad_interstitial_click".
            this.applovinListener.FAdsEventImmediately("ad_interstitial_click", eventParams, EventLevel.IMPORTANT.level());
            this.applovinListener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_interstitial_click"), eventParams, EventLevel.IMPORTANT.level());
        }
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Delegates to handleDisplayFailed with the failing ad's own unit, network and creative
        // ids, so the event describes the ad that failed rather than the last loaded one.
        handleDisplayFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), error);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Marks the ad as visible with a real impression. isProtectionNeeded and
        // enableClosedStateProtection depend on both flags until onAdHidden clears them.
        this.isHidden = false;
        setRealImpressionReceived(true);
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfall.getWaterfallTestName(ad);
        // Revenue is resolved again from the displayed ad through the blocked-network rule for
        // direct-sold interstitials. The resolved value is stored in revenue and later read by
        // onAdRevenuePaid and showAd.
        this.revenueData = revenueResolver.getRevenueInCaseBlockedNetworkEnabled(this.applovinListener, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, ad.getRevenue(), adUnitId, networkName);
        this.revenue = this.revenueData.getDoubleRevenue();

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData.getStringRevenue());
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        addFloorFromParam(eventParams);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        // The flags parameter is added only when the use case finds a network response for this ad
        // in the waterfall. Its isBidding value is the only input to the generated flags string.
        MaxNetworkResponseInfo maxNetworkResponseInfo = prepareParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(ad);
        if (maxNetworkResponseInfo != null) {
            FlagsParams flagsParams = new FlagsParams.Builder()
                    .isBidding(maxNetworkResponseInfo.isBidding())
                    .build();
            eventParams.put("flags",
                    prepareParamsUseCase.generateParamFlags(flagsParams));
        }

        FAdsUtils.setMediationVersionV3(eventParams);

        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdDisplayed(eventParams);
        });
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial shown %s ", eventParams);
        // Stores the resolved revenue string together with an impression map built from the
        // current network, unit, format, revenue and precision.
        if (userReportingApi != null) {
            userReportingApi.storeRevenue(
                    this.revenueData.getStringRevenue(),
                    FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                            this.networkName, this.adUnitId, this.formatLabel, this.revenueData.getStringRevenue(), this.revenuePrecision
                    )
            );
        }
        if (this.applovinListener != null) {
            // The impression goes both through the Adjust-aware immediate helper and as a regular
            // event, each with the same shared map.
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediatelyAdjust(
                    this.applovinListener,
                    featureFlagProvider,
                    "ad_interstitial_impression", eventParams,
                    EventLevel.IMPORTANT.level()
            );
            this.applovinListener.FAdsEvent("ad_interstitial_impression", eventParams, EventLevel.IMPORTANT.level());
        }
        customImpressionUseCase.invoke(
                this.networkName,
                this.adUnitId,
                formatLabel,
                revenueData.getStringRevenue(),
                revenuePrecision,
                applovinListener,
                featureFlagProvider
        );
        // A displayed ad is no longer cached, so isLoaded and isStartLoad are cleared here. The
        // next load waits for onAdHidden or a protection timeout.
        this.lastElapsedTime = SystemClock.elapsedRealtime();
        this.isLoaded = false;
        isStartLoad = false;
        // Runs the protection-cancel callback once the full-screen ad has actually been shown.
        FAdsNullabilityExtensionKt.objectNotNull(cancelProtectionCallback, function -> {
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
            function.invoke();
        });
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Resets the show and impression flags, so isProtectionNeeded becomes false and a later
        // closed-state protection check does not start the timer.
        isShowCalled = false;
        this.isHidden = true;
        setRealImpressionReceived(false);
        this.lastElapsedTime = SystemClock.elapsedRealtime();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        // creative_id_ext here uses the id from onCreativeIdGenerated rather than the ad review id
        // used by other events. clearCreativeId empties it before each new request.
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", generatedCreativeId);

        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdHidden(eventParams);
        });
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial closed %s ", eventParams);
        if (this.applovinListener != null) {
            this.applovinListener.FAdsEvent("ad_interstitial_close", eventParams, EventLevel.IMPORTANT.level());
        }
        // Clears the cache flags and stops any closed-state protection timer, because the ad was
        // closed normally.
        isLoaded = false;
        isStartLoad = false;
        adTimer.stopProtection("interstitial");
        // While active, the next load is posted one second later. isRetryPending blocks other
        // loadInterstitial calls during that second. When inactive, no reload is queued. The
        // instance only reports a skip, when the connectivity flag is on and the device is
        // offline, and otherwise just logs.
        if (isActive) {
            this.isRetryPending = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                    loadInterstitial(null);
                }
            }, 1000);
        } else {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                    && !FAdsConnectivity.isNetworkStateConnected()
            ) {
                setInactive();
                reportSkippedInterstitial(this.isColdStart ? "coldstart" : "hotstart");
            } else
                LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "Interstitial, error to invoke feature isNeedCheckConnection: %s" , FAdsConnectivity.isNetworkStateConnected());
        }
    }

    @Override
    public final void onAdLoadFailed(@NonNull final String adUnit, @NonNull final MaxError error) {
        // Records waterfall timing for a failed load first, using the error text.
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, error.toString());
        // An error without a waterfall or waterfall name gives an empty name.
        this.waterfallName = getWaterfallNameFromError(error);
        this.adUnitId = adUnit;
        this.waterfallTestName = FAdsWaterfall.getWaterfallTestName(error);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", this.adUnitId);
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsWaterfall.setUpLatency(applovinListener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdLoadFailed(eventParams);
        });
        FAdsWaterfall.printWaterfallInfo(error);
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial failed to load %s ", eventParams);
        // Clearing isStartLoad before the retry logic lets retryAfterFailure and later calls start
        // a new request.
        this.isStartLoad = false;
        // On no-fill with segmentation, this queues a return to the default ad unit for the next
        // load.
        resetAdUnitToDefault();
        // Only the first load result writes the cold-start log. Here a failure stores "0" and
        // flips isColdStart.
        if (isColdStart) {
            isColdStart = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "0");
        }
        // With post-bid mediation on, the proxy listener alone handles the failure: no failed
        // event, retry or extra waterfall runs here. Otherwise all three run in that order.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            FAdsNullabilityExtensionKt.objectNotNull(getProxyListener(), listener -> {
                listener.onAdLoadFailed(eventParams);
            });
        } else {
            if (applovinListener != null) {
                applovinListener.FAdsEvent("ad_interstitial_failed", eventParams, EventLevel.DEFAULT.level());
            }
            retryAfterFailure();
            FAdsNullabilityExtensionKt.objectNotNull(extraWfCallback,
                    function -> {
                        function.invoke();
                    });
        }
    }

    @Override
    public final void onAdLoaded(@NonNull final MaxAd ad) {
        // Copies the loaded ad's metadata and resolved revenue into fields first, because every
        // parameter below reads those fields.
        storeAdData(ad);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData.getStringRevenue());
        FAdsUtils.prepareEvent(eventParams, "waterfall", waterfallName);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo maxNetworkResponseInfo = prepareParamsUseCase.getCurrentMaxNetworkResponseInfoFromWF(ad);
        if (maxNetworkResponseInfo != null) {
            FlagsParams flagsParams = new FlagsParams.Builder()
                    .isBidding(maxNetworkResponseInfo.isBidding())
                    .build();
            eventParams.put("flags",
                    prepareParamsUseCase.generateParamFlags(flagsParams));
        }

        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsWaterfall.setUpLatency(applovinListener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), eventParams);
        addFloorFromParam(eventParams);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdLoaded(eventParams);
        });
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial loaded %s ", eventParams);
        FAdsWaterfall.printWaterfallInfo(ad);
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);
        // Marks the ad cached and ends the loading phase. From here isLoadedOrReady is true until
        // show, hide, failure or expiration clears the relevant flags.
        this.isLoaded = true;
        isStartLoad = false;
        if (isColdStart) {
            isColdStart = false;
            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "1");
        }
        // A successful load resets the retry delay that retryAfterFailure reads after failures.
        requestDelay.resetDelay();
        // Starts manual expiration tracking for the network that filled. When it expires, the
        // callback reloads on a fresh SDK ad.
        notifyExpiredLoaded(networkName);
        // Lets segmentation pick the ad unit for the next request from this fill's revenue. For
        // example, if the load on unit A resolved a revenue for which the use case returns B,
        // targetAdUnitId becomes B, and the next loadInterstitial switches to B.
        selectAdUnitByRevenue(revenue);
        // With post-bid mediation on, the proxy listener gets the load result instead of the
        // "ad_interstitial_cached" event.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            FAdsNullabilityExtensionKt.objectNotNull(getProxyListener(), listener -> {
                listener.onAdLoaded(eventParams);
            });
        } else {
            if (this.applovinListener != null) {
                this.applovinListener.FAdsEvent("ad_interstitial_cached", eventParams, EventLevel.DEFAULT.level());
            }
        }
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        // The request-started event is sent only behind its feature flag, and it uses its own map,
        // so the shared event map is left untouched.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_REQUEST_STARTED)) {
            sendMaxRequestStarted(adUnitId);
        }
    }

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // Passes the revenue resolved at load or display time, not the raw value from this
        // callback's ad. The raw value appears only in the log line.
        revenueResolver.trackAdRevenuePaidEvent(ad, this.applovinListener, AdFormat.INTERSTITIAL, getRevenue());
        LogManager.Companion.writeLogs(
                getFloorOptimizationPrefix() + "interstitial onAdRevenuePaid, revenue: %s, %s ",
                ad.getRevenue(),
                ad.toString()
        );
    }

    /**
     * Holds the creative id from the ad review callback. onAdHidden reports it, and
     * clearCreativeId empties it when a new request starts.
     */
    @Nullable
    private String generatedCreativeId = "";

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        this.generatedCreativeId = creativeId;
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "Interstitial. Creative id generated");
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    final long getLastElapsedTime() {
        return lastElapsedTime;
    }

    /**
     * Resets every show and load flag and stops the protection timer before deciding on a retry.
     */
    protected final void retryAfterFailure() {
        isLoaded = false;
        isStartLoad = false;
        setShowCalled(false);
        setRealImpressionReceived(false);
        adTimer.stopProtection("interstitial");
        // When active, it reloads after the delay from requestDelay, with isRetryPending set for
        // the wait. When inactive, it reloads nothing. It reports a skip only if the connectivity
        // flag is on and the device is offline, and otherwise only logs.
        if (isActive) {
            this.isRetryPending = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                    loadInterstitial(null);
                }
            }, requestDelay.getDelay());
        } else {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                    && !FAdsConnectivity.isNetworkStateConnected()
            ) {
                setInactive();
                reportSkippedInterstitial(this.isColdStart ? "coldstart" : "hotstart");
            } else
                LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "Interstitial, error to invoke feature isNeedCheckConnection: %s" , FAdsConnectivity.isNetworkStateConnected());
        }
    }

    boolean isHidden() {
        return isHidden;
    }

    /**
     * Ready means either the flag set by onAdLoaded or the SDK reporting ready. It is forced false
     * while isRewardStateBroken is set, so a broken ad is never treated as showable.
     */
    final boolean isLoadedOrReady() {
        return (isLoaded || (interstitialAd != null && interstitialAd.isReady())) && !isRewardStateBroken;
    }

    final boolean wasShowCalled() {
        return isShowCalled;
    }

    /**
     * Reports the show and hands control to the SDK. It does not set isShowCalled; callers use
     * setShowCalled. The revenue stored at load or display time is resolved again for the show
     * event.
     */
    final void showAd() {
        this.revenueData = revenueResolver.getRevenueInCaseBlockedNetworkEnabled(this.applovinListener, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, revenue, adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsUtils.prepareEvent(eventParams, "revenue", revenueData.getStringRevenue());
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        eventParams.put("precision", this.revenuePrecision);
        eventParams.put("dsp_id", this.dspId);
        eventParams.put("dsp_name", this.dspName);
        FAdsUtils.setMediationVersionV3(eventParams);
        FAdsEventsParamsFactory.INSTANCE.setUpNetworkPlacementAdUnit(eventParams, networkName, networkPlacement);
        addFloorFromParam(eventParams);
        FAdsUtils.prepareEvent(eventParams, "waterfallTestName", waterfallTestName);

        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdShow(eventParams);
        });
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial show called %s ", eventParams);
        // Showing stops the manual expiration tracking that notifyExpiredLoaded started.
        notifyExpiredCancel("the display of the ad was invoked");
        // The reporting threshold use case receives the resolved revenue string of the ad about to
        // be shown.
        reportingThresholdUseCase.invoke(revenueData.getStringRevenue());
        if (this.applovinListener != null) {
            this.applovinListener.FAdsEvent("ad_interstitial_show", eventParams, EventLevel.IMPORTANT.level());
            // Full-screen start is reported before the SDK show call. The matching end is reported
            // by sendFailToShow on a failure to show.
            this.applovinListener.FAdsStartedFullscreen();
        }
        // isLoaded is cleared before showAd. If the show fails, isLoadedOrReady then depends only
        // on the SDK's isReady and the broken flag.
        isLoaded = false;
        if (interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    private void setRealImpressionReceived(boolean realImpressionReceived) {
        this.isRealImpressionReceived = realImpressionReceived;
    }

    private void setRewardStateBroken(boolean isRewardStateBroken) {
        this.isRewardStateBroken = isRewardStateBroken;
    }

    /**
     * Turns the instance inactive, stops the timer and releases the SDK ad and the activity. Any
     * reload runnable already queued then returns early in loadInterstitial because isActive is
     * false. recreateAd builds nothing while activity is null.
     */
    final void destroy() {
        setActive(false);
        adTimer.stopProtection("interstitial");
        FAdsNullabilityExtensionKt.objectNotNull(interstitialAd,
                ad -> {
                    ad.destroy();
                });
        interstitialAd = null;
        activity = null;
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
     * Registers the loaded network with the expiration use case. Its callback runs only if manual
     * expiration is still enabled at that moment.
     */
    private void notifyExpiredLoaded(@Nullable String networkName) {
        if (getExpiredUseCase() != null) {
            getExpiredUseCase()
                    .onAdLoaded(networkName, NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName), () -> {
                        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
                            recreateAd(adUnitId);
                            // Setting the broken flag after recreating the ad makes
                            // isLoadedOrReady false, so loadAdInternal does not skip the request.
                            // loadAdInternal clears the flag again once loadAd is called.
                            setRewardStateBroken(true);
                            setShowCalled(false);
                            isLoaded = false;
                            // The "manualExpired" type is reported as the request's type
                            // parameter. isStartLoad was already cleared by onAdLoaded, so this
                            // load is not blocked unless another load or retry is pending.
                            loadInterstitial("manualExpired");
                        }
                        return Unit.INSTANCE;
                    });
        }
    }

    private void notifyExpiredCancel(String description){
        if (getExpiredUseCase() != null) {
            getExpiredUseCase().onCancel(description);
        }
    }

    /**
     * With floor optimization enabled, the SDK ad's auto retries are disabled and the instance
     * starts inactive, so only an explicit setActive(true) begins loading.
     */
    private void applyFloorOptimization() {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
            this.isActive = false;
            FAdsNullabilityExtensionKt.objectNotNull(this.interstitialAd, ad -> {
                ad.setExtraParameter("disable_auto_retries", "true");
            });
        }
    }

    private void setInactive() {
        isActive = false;
    }


    final void setShowCalled(boolean showCalled) {
        this.isShowCalled = showCalled;
    }

    /**
     * Arms the protection timer while the ad is still visible and either a real impression arrived
     * or show was requested. If the SDK never reports the close, the timer callback resets the
     * state as if the ad had been hidden, marks the ad broken and reloads.
     */
    protected void enableClosedStateProtection() {
        if ((isProtectionNeeded() || wasShowCalled()) && !isHidden()) {
            this.adTimer.startProtection("interstitial", new FunctionCallback() {
                @Override
                public void invoke() {
                    LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    isStartLoad = false;
                    isHidden = true;
                    isShowCalled = false;
                    isRetryPending = false;
                    setRealImpressionReceived(false);
                    // Marking the ad broken keeps isLoadedOrReady false. This stops a stuck ad
                    // from being reported as ready and lets the reload go ahead.
                    setRewardStateBroken(true);
                    loadInterstitial(null);
                }
            });
        } else {
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isProtectionNeeded());
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "inter enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", wasShowCalled());
        }
    }

    /**
     * Uses a local map instead of the shared eventParams, so this event cannot disturb a map a
     * listener is still holding.
     */
    private void sendMaxRequestStarted(String adUnit) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnit);
        FAdsUtils.setMediationVersionV3(params);
        if (applovinListener != null) {
            applovinListener.FAdsEvent("ad_sdk_data", params, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Marks the ad broken and not shown, then reports a failure to show, which also ends
     * full-screen mode on the listener.
     */
    public final void failAdShow(@Nullable String networkName) {
        setRewardStateBroken(true);
        setShowCalled(false);
        sendFailToShow(networkName, new FadsMaxError("interstitial"));
    }

    /**
     * Every new SDK ad must go through this, otherwise its callbacks would not reach this
     * instance. recreateAd calls it each time it builds a replacement.
     */
    private void attachListeners(MaxInterstitialAd interstitial) {
        interstitial.setListener(this);
        interstitial.setRevenueListener(this);
        interstitial.setAdReviewListener(this);
        interstitial.setRequestListener(this);
        interstitial.setExpirationListener(
                new FAdsAdExpirationDelegate(
                        this.applovinListener,
                        "interstitialMainExpiredReloaded",
                        featureFlagProvider,
                        FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                        revenueResolver,
                        ad -> {
                            // When the expiration delegate reloads an expired ad, only the stored
                            // metadata and revenue are refreshed. No load events or state flags
                            // change here.
                            storeAdData(ad);
                            return Unit.INSTANCE;
                        }
                )
        );

    }

    /**
     * Entry point for every load. The type is only reported as the request's type parameter. When
     * the connectivity flag is on and the device is offline, the instance goes inactive and
     * reports a skip instead of loading.
     */
    void loadInterstitial(@Nullable final String type) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                && !FAdsConnectivity.isNetworkStateConnected()
        ) {
            setInactive();
            reportSkippedInterstitial(this.isColdStart ? "coldstart" : "hotstart");
        } else {
            // Inactive instances never start a request. setActive(true) resumes loading later.
            if (!isActive) {
                return;
            }
            // While a load is running or a delayed retry is queued, the call only logs, so
            // concurrent triggers such as hide, failure and setActive cannot start a second
            // request.
            if (isStartLoad || isRetryPending) {
                LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial loading in process %s ", eventParams);
                LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial state, isInterstitialStartLoad: %s %s %s ", isStartLoad, ", isShowCalled: ", isShowCalled);
            } else {
                // Set before any swap or bidding, so re-entrant calls during bidding are rejected.
                isStartLoad = true;
                // Pending params are applied before the segmentation switch, so a target unit is
                // compared against the ad unit from the new params.
                applyPendingParams();
                switchToTargetAdUnit();

                // With bidders configured, the request waits for the bidding callback, whose key
                // and value become a local extra parameter on the SDK ad. Without bidders, it
                // loads immediately with no extra parameter.
                if (FAdsBidding.hasBidders(params.getInterstitialBidders())) {
                    FAdsBidding.requestBidding(activity, params, new FunctionBiddingCallback() {
                        @Override
                        public void invoke(@Nullable String key, Object value) {
                            loadAdInternal(key, value, type);
                        }
                    });
                } else {
                    loadAdInternal(null, null, type);
                }
            }
        }
    }

    final String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Destroys the current SDK ad and builds a new one for the given unit with listeners attached.
     * While activity is null after destroy, the field stays null.
     */
    private void recreateAd(String adUnit) {
        if (this.interstitialAd != null) this.interstitialAd.destroy();
        this.interstitialAd = null;
        if (this.activity != null) {
            interstitialAd = new MaxInterstitialAd(adUnit, activity);
            attachListeners(interstitialAd);
        }
    }

    /**
     * Cleared at each new request so that onAdHidden cannot report a creative id from a previous
     * ad.
     */
    private void clearCreativeId() {
        generatedCreativeId = "";
    }

    /**
     * Only a change from inactive to active while no load is running schedules a check one second
     * later. That check loads only if the device passes the connectivity check and no ad is ready
     * or being shown. Every other call, including setActive(false), only logs. The last line then
     * stores the requested value unconditionally.
     */
    final void setActive(final boolean active) {
        if (isActive != active && active && !isStartLoad) {
            isActive = true;
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial setActive: %s ", active);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                            && !FAdsConnectivity.isNetworkStateConnected()) {
                        setInactive();
                    } else if (!isLoadedOrReady() && !wasShowCalled()) {
                        loadInterstitial(null);
                    } else {
                        logSetActiveError(active);
                    }
                }
            }, 1000);
        } else {
            logSetActiveError(active);
        }
        isActive = active;
    }

    /**
     * Sends a skipped-load event labelled with the given placement name. Callers pass "coldstart"
     * before the first load result and "hotstart" after it.
     */
    private void reportSkippedInterstitial(@NonNull String placementName) {
        FAdsNullabilityExtensionKt.objectNotNull(
                applovinListener, applovinListener -> {
                    HashMap<String, String> event = new HashMap<>();
                    event.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                    event.put("placement", placementName);
                    event.put("event", "interstitialMainSkipped");
                    FAdsUtils.setMediationVersionV3(event);
                    applovinListener.FAdsEvent("ad_sdk_data", event, EventLevel.DEFAULT.level());
                }
        );
    }

    private void applyPendingParams() {
        // An empty interstitial ad unit in the pending params leaves them pending and keeps the
        // current params.
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitInterstitial())) {
            this.params = pendingParams;
            this.adUnitId = params.getAdUnitInterstitial();
            this.pendingParams = null;

            // The retry delay and the SDK ad are rebuilt for the new params, so the request that
            // follows uses the new ad unit.
            requestDelay = new FAdsRequestDelay(15000L, params.getInterstitialRequestDelay());
            recreateAd(adUnitId);
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial updated fAdsParams ok: %s ", params);
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial a new adUnitInterstitial: %s ", params.getAdUnitInterstitial());
        }
    }

    private String getWaterfallName(MaxAd ad) {
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName() : "";
    }

    /**
     * With a null error only the creative ids, mediation version and network are filled. The proxy
     * states listener is called before the mediation version and network keys are put into the
     * map.
     */
    private void fillDisplayFailedParams(@Nullable MaxError maxError) {
        eventParams.clear();
        if (maxError != null) {
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()));
            eventParams.put("error_code", String.valueOf(maxError.getCode()));
            eventParams.put("adUnit", this.adUnitId);
            eventParams.put("error_mediation", FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(maxError.getMediatedNetworkErrorCode()));
        }
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdDisplayFailed(eventParams);
        });

        FAdsUtils.setMediationVersionV3(eventParams);
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        if (applovinListener != null) {
            applovinListener.FAdsEvent("ad_interstitial_failtoplay", this.eventParams, EventLevel.DEFAULT.level());
        }
    }

    public void setCancelProtectionCallback(@NotNull Function0<Unit> cancelProtectionCallback) {
        this.cancelProtectionCallback = cancelProtectionCallback;
    }

    /**
     * True only while the ad is visible and its impression has arrived.
     */
    private boolean isProtectionNeeded() {
        return !isHidden() && isRealImpressionReceived;
    }

    /**
     * Reached from loadInterstitial directly or from the bidding callback, so the connectivity
     * check repeats here, and it clears isStartLoad on both early exits. An already loaded or
     * ready ad ends the attempt without a request.
     */
    void loadAdInternal(@Nullable String key, @Nullable Object value, @Nullable final String placementId) {
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)
                && !FAdsConnectivity.isNetworkStateConnected()
        ) {
            setInactive();
            isStartLoad = false;
            reportSkippedInterstitial(this.isColdStart ? "coldstart" : "hotstart");
        } else {
            if (isLoadedOrReady()) {
                isStartLoad = false;
                return;
            }
            // Before a new request, any protection timer is stopped, the waterfall timer is
            // started and the previous generated creative id is dropped.
            adTimer.stopProtection("interstitial");
            FAdsWaterfall.setInterstitialTimeWaterfall();
            clearCreativeId();
            eventParams.clear();
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("adUnit", this.adUnitId);
            FAdsUtils.prepareEvent(eventParams, "type", placementId);
            FAdsUtils.setMediationVersionV3(eventParams);
            addFloorFromParam(eventParams);
            FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
                listener.onAdRequest(eventParams);
            });
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial load called %s ", eventParams);
            // Requesting a new ad cancels expiration tracking of the previous one.
            notifyExpiredCancel("request for ads");
            if (this.applovinListener != null) {
                this.applovinListener.FAdsEvent("ad_interstitial_request", eventParams, EventLevel.IMPORTANT.level());
            }
            FAdsNullabilityExtensionKt.objectNotNull(interstitialAd,
                    ad -> {
                        // The bidding key is set as a local extra parameter only when bidding
                        // supplied one.
                        if (key != null) {
                            ad.setLocalExtraParameter(key, value);
                        }
                        ad.loadAd();
                        // Clears the broken flag once a new request has been issued, so the result
                        // of this load can count as ready again.
                        setRewardStateBroken(false);
                        // The extra waterfall callback starts alongside the main request only when
                        // both extra waterfall flags are on.
                        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF)
                                && featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)
                        ) {
                            FAdsNullabilityExtensionKt.objectNotNull(extraWfCallback, function -> {
                                function.invoke();
                            });
                        }
                    }
            );
        }
    }

    private void logSetActiveError(boolean active) {
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial setActive Error active: %s ", active);
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial setActive Error isInterstitialStartLoad: %s ", isStartLoad);
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial postDelayed setActive Error: ");
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial postDelayed setActive isLoad(): %s ", isLoadedOrReady());
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial postDelayed setActive isQueueRewardStatesBroken: %s ", isRewardStateBroken);
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial postDelayed setActive isShowCalled(): %s ", wasShowCalled());
    }

    /**
     * Copies the ad's identifiers, waterfall names and resolved revenue into fields. Null
     * creative, review and DSP values become empty strings, while the network name, ad unit,
     * precision and placement are copied as given.
     */
    private void storeAdData(@NonNull MaxAd ad) {
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.formatLabel = ad.getFormat().getLabel();
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfall.getWaterfallTestName(ad);
        // The raw revenue goes through the blocked-network rule for direct-sold interstitials, and
        // the stored revenue is the resolved double. All later events and the revenue-paid
        // tracking use it.
        this.revenueData = revenueResolver.getRevenueInCaseBlockedNetworkEnabled(this.applovinListener, FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, ad.getRevenue(), adUnitId, networkName);
        this.revenue = this.revenueData.getDoubleRevenue();
    }

    private String getWaterfallNameFromError(MaxError error) {
        return error.getWaterfall() != null && error.getWaterfall().getName() != null ? error.getWaterfall().getName() : "";
    }

    //region Show Fail
    private void sendFailToShow(@Nullable String networkName, @Nullable MaxError maxError) {
        // An empty or null network argument falls back to the network stored from the last ad. A
        // null error gives an empty code and message.
        String name = (TextUtils.isEmpty(networkName) || networkName == null) ? this.networkName : networkName;
        String code = maxError != null ? String.valueOf(maxError.getCode()) : "";
        String message = maxError != null ? FAdsUtils.getMaxAllowedStringForFirebase(maxError.getMessage()) : "";

        // Builds its own map instead of using eventParams, so the fail-to-show event is unaffected
        // by other callbacks.
        HashMap<String, String> params = FAdsEventsParamsFactory.INSTANCE
                .createFailToShowMap(name != null ? name : "", creativeId, adReviewCreativeId, code, message);
        FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
            listener.onAdFailedToShow(params);
        });
        FAdsUtils.setMediationVersionV3(params);
        if (applovinListener != null) {
            applovinListener.FAdsEvent("ad_interstitial_failtoshow", params, EventLevel.IMPORTANT.level());
            // Ends full-screen mode on the listener, pairing with the start reported in showAd.
            applovinListener.FAdsEndedFullscreen();
        }
    }
    //endregion

    protected void selectAdUnitByRevenue(double revenue) {
        // With segmentation on, the use case maps revenue to an ad unit. Only a unit different
        // from the current one is stored as the target; an equal unit leaves any earlier target in
        // place.
        if (isSegmentationEnabled()) {
            String target = segmentationUseCase.invoke(revenue, AdFormat.INTERSTITIAL);
            if (!target.equals(adUnitId)) {
                targetAdUnitId = target;
            }
        }
    }

    /**
     * With segmentation on, the floor of the current ad unit is added as floor_from.
     */
    protected void addFloorFromParam(HashMap<String, String> eventParams) {
        if (isSegmentationEnabled()) {
            FAdsUtils.prepareEvent(eventParams, "floor_from", String.valueOf(segmentationUseCase.floorFrom(adUnitId, AdFormat.INTERSTITIAL)));
        }
    }

    private void switchToTargetAdUnit() {
        // Switches only when segmentation is on and a target exists that differs from the current
        // unit. The change event records both units and both floors before the swap, so adUnit
        // holds the old unit.
        if (isSegmentationEnabled() && targetAdUnitId != null && !targetAdUnitId.equals(adUnitId)) {
            String oldFloor = String.valueOf(segmentationUseCase.floorFrom(adUnitId, AdFormat.INTERSTITIAL));
            String targetFloor = String.valueOf(segmentationUseCase.floorFrom(targetAdUnitId, AdFormat.INTERSTITIAL));
            eventParams.clear();
            FAdsUtils.prepareEvent(eventParams, "adUnit", adUnitId);
            FAdsUtils.prepareEvent(eventParams, "adUnit_target", targetAdUnitId);
            FAdsUtils.prepareEvent(eventParams, "floor_from", oldFloor);
            FAdsUtils.prepareEvent(eventParams, "floor_from_target", targetFloor);
            FAdsUtils.setMediationVersionV3(eventParams);
            FAdsNullabilityExtensionKt.objectNotNull(getProxyStatesListener(), listener -> {
                listener.onAdUnitChanged(eventParams);
            });

            // The target is consumed, and a new SDK ad is built for it before the event is sent.
            // The request that follows then uses the new unit.
            this.adUnitId = this.targetAdUnitId;
            targetAdUnitId = null;
            recreateAd(this.adUnitId);
            if (this.applovinListener != null) {
                this.applovinListener.FAdsEvent("ad_interstitial_adunit_changed", eventParams, EventLevel.IMPORTANT.level());
            }
            LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "[Segmentation WF by adUnit] loading with new adunit [interstitial]");
        }
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    /**
     * Replaces the listener used for later events. The expiration delegates already attached keep
     * the listener they were given until recreateAd attaches new ones.
     */
    final void setApplovinListener(FAdsApplovinMaxListener applovinListener) {
        this.applovinListener = applovinListener;
    }

    /**
     * Records the failing ad's identity, marks it broken and not shown, and reports the failure to
     * play. With post-bid mediation on, only the proxy listener is told. Otherwise protection is
     * cancelled and a new load starts, which the broken flag keeps from being skipped as ready.
     */
    public final void handleDisplayFailed(@NonNull final String adUnit, @NonNull final String networkName, @Nullable final String creativeId, @Nullable final String reviewCreativeId, @NonNull final MaxError maxError) {
        LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial onAdDisplayFailed: %s ", maxError);
        this.adUnitId = adUnit;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = reviewCreativeId == null ? "" : reviewCreativeId;
        setRewardStateBroken(true);
        setShowCalled(false);
        fillDisplayFailedParams(maxError);
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
            FAdsNullabilityExtensionKt.objectNotNull(getProxyListener(), listener -> {
                listener.onAdDisplayFailed(eventParams);
            });
        } else {
            FAdsNullabilityExtensionKt.objectNotNull(cancelProtectionCallback, function -> {
                LogManager.Companion.writeLogs(getFloorOptimizationPrefix() + "interstitial onInterstitialAdFailToPlay, cancelProtectionInCaseNothingFullAdShown");
                function.invoke();
            });
            loadInterstitial(null);
        }
    }
}
