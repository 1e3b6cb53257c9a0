/*
 * Runs one AppLovin MAX interstitial: it loads the ad, follows it through display and close,
 * reports analytics and revenue events, and reloads after a close, a failure or an expiry. The
 * constructor builds the MaxInterstitialAd, registers this object for its ad, revenue, review and
 * request callbacks, and starts the first load. load() checks connectivity, isActive,
 * loadInProgress and isRetryPending. It then applies pending params, the segmentation target and
 * the next ad unit, any of which may rebuild the ad, and sends the request through loadWithType,
 * after a header-bidding auction when bids exist. The SDK callbacks then refresh the shared ad
 * fields and refill the single eventParams map. Retries are posted on a main-thread Handler with
 * delays from IntervalSequence.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.UUID;

import com.almedex.applovinmax.AdFormat;
import com.almedex.applovinmax.FAdsAdInterstitialProxyListener;
import com.almedex.applovinmax.FAdsAdInterstitialProxyStatesListener;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCase;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCaseImpl;
import events.AdLoadFailureInfo;
import events.ExpiredAdReloadListener;
import features.Feature;
import features.FeatureChecker;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import logging.Logger;
import revenue.ImpressionRevenueListener;
import segmentation.FAdsEcpmSegmentationHelper;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsAdjustEvents;
import usecase.FAdsBackgroundTimeTracking;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;
import usecase.FAdsRevenueProcessor;
import usecase.SegmentationByAdUnitUseCase;

public class InterstitialAdManager2
        implements
        MaxAdViewAdListener,
        MaxAdRevenueListener,
        MaxAdReviewListener,
        MaxAdRequestListener {
    /**
     * Used in milliseconds by isRecentlyLoaded to decide whether an ad that just loaded may be
     * shown automatically.
     */
    private final long defaultTimeout = 3000L;
    /**
     * One shared map that most callbacks clear and refill before reporting; getEventParams returns
     * this same instance, and onAdRevenuePaid forwards whatever the last callback left in it.
     */
    private final HashMap eventParams = new HashMap();
    /**
     * Keyed by "interstitial": enableProtection starts it, while hiding, retrying, destroying and
     * every new request stop it.
     */
    private final SkipTimer timerHelper;
    private final ImpressionRevenueListener impressionCallback;
    private final FeatureChecker featureFlagProvider;
    private final SegmentationByAdUnitUseCase floorManager;
    private final FAdsImpressionUseCase revenueReporter;
    private final FAdsRevenueResolverUseCase revenueTracker;
    private final AdLoadFailureInfo errorListener;
    /**
     * Bound to the main looper; delayed reloads and setActive's delayed check are posted here.
     */
    private final Handler mainHandler;

    /**
     * Set by setParams and taken over only by the next load, and only when it carries a non-empty
     * interstitial ad unit; otherwise it waits.
     */
    private FAdsParams pendingParams = null;
    /**
     * Stays true until the first load result, success or failure; it picks the "coldstart" or
     * "hotstart" label of skipped-load events.
     */
    private boolean isColdStart = true;
    private String placement = null;
    private String tag = null;
    /**
     * Built from 15000 and the params' interstitial request delay; resetAndRetry takes its delays
     * from nextValue, and a successful load calls resetIndex.
     */
    private IntervalSequence timeoutTimer;
    /**
     * Revenue of the last loaded or displayed ad as resolved by revenueTracker; show() and
     * updateRevenueFloor read it.
     */
    private double revenue;
    private Activity activity;
    private FAdsRevenueDataModel revenueInfo;
    private MaxInterstitialAd interstitialAd;
    /**
     * displayCallback runs on display and on fail-to-play, fallbackCallback on a load failure and
     * optionally at request start, autoShowCallback after a quick load.
     */
    private Function0 displayCallback, fallbackCallback, autoShowCallback;
    private FAdsParams adParams;
    private String adReviewCreativeId = "";
    private String creativeId = "";
    private String adUnitId = "";
    /**
     * Ad unit picked by updateRevenueFloor or reset to the default after a failed load;
     * applySegmentation switches to it at the next load and then nulls it.
     */
    private String targetAdUnit = null;
    /**
     * cachedFlag records adParams.isLandscape at request time and showFlag at show time; both go
     * into FAdsFlagsParams and are cleared after a display or a failed load.
     */
    private Boolean cachedFlag, showFlag;
    /**
     * Loads run only while true. For the cascade and floor-optimization waterfalls it keeps its
     * default false, so the constructor's first load returns early until setActive(true).
     */
    private boolean isActive;
    private String networkName = "";
    /**
     * elapsedRealtime of the last display or close.
     */
    private long lastEventTime;
    /**
     * Set only through setShowCalled or the static helper; cleared on close, display failure,
     * manual expiry, retryShowAfterFail and the protection timer.
     */
    private boolean isShowCalled = false;
    /**
     * True from onAdLoaded until show, display, close or a retry; together with the SDK's isReady
     * it feeds isLoadedAndReady.
     */
    private boolean isAdReady;
    private boolean isDisplayed = false;
    /**
     * True while a delayed reload is posted; load refuses to start until the posted runnable
     * clears it.
     */
    private boolean isRetryPending;
    private boolean loadInProgress;
    /**
     * Set by setRewardQueued and consumed by onAdDisplayed, which rewards once and clears it;
     * failures also clear it.
     */
    private boolean isRewardQueued = false;
    /**
     * Whether content URL params were present at the last request; it is reported in the flags and
     * reset after a display or a failed load.
     */
    private boolean flagEnabled;
    /**
     * False only between onAdDisplayed and onAdHidden, or until the protection timer fires.
     */
    private boolean isNotShowing = true;
    /**
     * While true, isLoadedAndReady reports false even if the SDK says ready; it is cleared right
     * after each loadAd call.
     */
    private boolean isRewardStateBroken = false;
    private String adFormat = "";
    private String revenuePrecision = "";
    private String dspId = "";
    private String waterfallName = "";
    private String networkPlacement = "";
    /**
     * Comes from onCreativeIdGenerated, is cleared at each request and is reported as
     * creative_id_ext on close.
     */
    private String generatedCreativeId = "";
    private String waterfallTestName = "";
    private String dspName = "";
    private FAdsAdInterstitialProxyListener dalvaVelHandler = null;
    private FAdsApplovinMaxListener listener;
    /**
     * loadedTime and loadStartTime are recorded only while IS_AUTO_SHOW_INTER_ON_FAIL is on.
     */
    private long loadedTime;
    private long loadStartTime;
    private FAdsAdInterstitialProxyStatesListener eventTracker = null;
    /**
     * Created lazily by getExpirationManager and dropped whenever the manual-expiration flag is
     * off.
     */
    private FAdsExpiredUseCase expirationManager;
    private FAdsBackgroundTimeTracking clickReporter;
    private FAdsRevenueProcessor adjustReporter;
    private FAdsAdParamsProvider networkInfoProvider;
    private String pendingAdUnit;
    /**
     * The eCPM segmentation's hooks, given by FAdsInterstitialFacade only; null for the other
     * variants.
     */
    private final FAdsEcpmSegmentationHelper ecpmSegmentation;
    /**
     * The ad unit that the eCPM segmentation moved to after a no-fill; the next load switches to it.
     */
    private String nextAdUnit;

    /**
     * Delegates with a null eCPM segmentation, so this variant never calls segmentation hooks and
     * isOneOfWaterfalls depends on the flags alone.
     */
    public InterstitialAdManager2(
            Activity context,
            String adUnit,
            FAdsParams params,
            FAdsApplovinMaxListener listener,
            ImpressionRevenueListener impressionCallback,
            FAdsRevenueResolverUseCase revenueTracker,
            FAdsImpressionUseCase revenueReporter,
            FeatureChecker featureFlagProvider,
            SegmentationByAdUnitUseCase floorManager,
            FAdsBackgroundTimeTracking clickReporter,
            FAdsAdParamsProvider networkInfoProvider,
            FAdsRevenueProcessor adjustReporter,
            AdLoadFailureInfo errorListener) {
        this(context, adUnit, params, listener, impressionCallback, revenueTracker, revenueReporter, featureFlagProvider,
                floorManager, clickReporter, networkInfoProvider, adjustReporter, errorListener, null);
    }

    public InterstitialAdManager2(
            Activity context,
            String adUnit,
            FAdsParams params,
            FAdsApplovinMaxListener listener,
            ImpressionRevenueListener impressionCallback,
            FAdsRevenueResolverUseCase revenueTracker,
            FAdsImpressionUseCase revenueReporter,
            FeatureChecker featureFlagProvider,
            SegmentationByAdUnitUseCase floorManager,
            FAdsBackgroundTimeTracking clickReporter,
            FAdsAdParamsProvider networkInfoProvider,
            FAdsRevenueProcessor adjustReporter,
            AdLoadFailureInfo errorListener,
            FAdsEcpmSegmentationHelper ecpmSegmentation) {
        this.ecpmSegmentation = ecpmSegmentation;
        // Must run before logStart and before the MaxInterstitialAd is built, since both read the
        // adUnitId it resolves.
        setAdUnit(adUnit, params);
        if (ecpmSegmentation != null) {
            ecpmSegmentation.getSegmentationListener().logStart(adUnitId);
        }
        interstitialAd = new MaxInterstitialAd(
                adUnitId,
                context);
        timerHelper = new SkipTimer(context);
        adParams = params;
        this.revenueTracker = revenueTracker;
        this.revenueReporter = revenueReporter;
        this.floorManager = floorManager;
        this.clickReporter = clickReporter;
        this.networkInfoProvider = networkInfoProvider;
        this.adjustReporter = adjustReporter;
        timeoutTimer = new IntervalSequence(15000L, params.getInterstitialRequestDelay());
        activity = context;
        this.listener = listener;
        this.impressionCallback = impressionCallback;
        this.featureFlagProvider = featureFlagProvider;
        mainHandler = new Handler(Looper.getMainLooper());
        this.errorListener = errorListener;

        // Left unset for the cascade or floor waterfalls, so isActive keeps false and only a later
        // setActive(true) lets loads run.
        if (!isOneOfWaterfalls()) {
            isActive = LifecycleHelper.isAppInForeground();
        }

        // Retries are disabled and listeners attached before the first load, so the first request
        // already has both.
        setupCascadeWf();
        attachListeners(interstitialAd);

        // The first request carries the auto-show placement as its load type when that flag is on,
        // and no type otherwise.
        if (this.featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            load(params.getAutoShowPlacement());
        } else {
            load(null);
        }
    }

    /**
     * Refreshes the ad fields from the clicked ad and builds the click params. It notifies the
     * event tracker and starts clickReporter tracking, then adds a fresh random EVENT_ID and the
     * USER_ID before the listener sends both the plain and the adjust-token click events
     * immediately.
     */
    @Override
    public final void onAdClicked(MaxAd maxAd) {
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        // Null creative, DSP and review ids are turned into empty strings.
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(maxAd);

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsConfigUtils.putMediation(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackBidEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        clickReporter.onTrackingStart("ad_interstitial_click", eventParams);
        // EVENT_ID and USER_ID are put after the tracker and clickReporter calls have run.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", adParams.getUserId());
        Logger.Default.printLog("interstitial clicked %s ", eventParams);

        if (listener != null) {
            listener.FAdsEventImmediately("ad_interstitial_click", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEventImmediatelyAdjust(FAdsAdjustEvents.Companion.getAdjustToken("ad_interstitial_click"),
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
        }
    }

    /**
     * Passes the ad's fields to handleDisplayFailed, which is public and also takes raw values.
     */
    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        handleDisplayFailed(maxAd.getAdUnitId(),
                maxAd.getNetworkName(),
                maxAd.getCreativeId(),
                maxAd.getAdReviewCreativeId(),
                maxError);
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        isNotShowing = false;
        setDisplayed(true);
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(maxAd);
        // Resolves this impression's revenue with the skip-direct-sold flag; the double goes into
        // the revenue field and the string form goes into the events, the impression callback and
        // the listener.
        revenueInfo = revenueTracker.createRequest(
                listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                maxAd.getRevenue(),
                adUnitId,
                networkName);
        revenue = revenueInfo.getDoubleRevenue();

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        addFloorParam(eventParams);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        // Flags are added only when the provider returns network response info; showFlag falls
        // back to the current adParams.isLandscape when show() did not record one.
        MaxNetworkResponseInfo networkResponseInfo = networkInfoProvider.getNetworkResponseInfo(maxAd);
        if (networkResponseInfo != null) {
            FAdsFlagsParams data = new FAdsFlagsParams.Builder()
                    .setBidding(networkResponseInfo.isBidding())
                    .setAdType("interstitial")
                    .setRequestIsLandscape(cachedFlag)
                    .setShowIsLandscape(showFlag != null ? showFlag : adParams.isLandscape())
                    .setContentUrlParams(flagEnabled)
                    .build();
            eventParams.put("flags", networkInfoProvider.getNetworkName(data));
        }

        FAdsConfigUtils.putMediation(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackInvokedEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        Logger.Default.printLog("interstitial shown %s ", eventParams);
        if (ecpmSegmentation != null) {
            ecpmSegmentation.getCallback().onAdDisplayed(maxAd);
        }

        if (impressionCallback != null) {
            impressionCallback.onImpression(
                    revenueInfo.getStringRevenue(),
                    ImpressionDataBuilder.Companion.buildImpressionData(
                            networkName,
                            adUnitId,
                            adFormat,
                            revenueInfo.getStringRevenue(),
                            revenuePrecision));
        }

        if (listener != null) {
            FAdsAdjustEvents.Companion.sendImmediateAdjustEvent(listener,
                    featureFlagProvider,
                    "ad_interstitial_impression",
                    eventParams,
                    FAdsEventPriority.DEBUG.getValue(),
                    adParams);
            listener.FAdsEvent("ad_interstitial_impression", eventParams, FAdsEventPriority.DEBUG.getValue());
            listener.FAdsOnImpressionRevenue(2, revenueInfo.getStringRevenue());
        }

        // Per-request values are reset so the next request records fresh ones; the ad is now
        // consumed, so isAdReady and loadInProgress go false.
        flagEnabled = false;
        cachedFlag = null;
        showFlag = null;
        lastEventTime = SystemClock.elapsedRealtime();
        isAdReady = false;
        loadInProgress = false;

        ExtensionsKt.acceptIfNotNull(displayCallback, (callback) -> {
            invokeAdDisplayed((Function0) callback);
        });

        // Example: with the flag on, isRewardedLoading false and isRewardQueued true, the listener
        // gets FAdsShouldReward once and the queue is cleared; any other mix only logs the three
        // values.
        boolean inter_auto = featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED);
        boolean rewardedLoading = adParams.isRewardedLoading();
        boolean rewarded = !rewardedLoading;

        if ((inter_auto && (!rewardedLoading) && isRewardQueued)) {
            ExtensionsKt.acceptIfNotNull(listener, (maxListener) -> {
                ((FAdsApplovinMaxListener) maxListener).FAdsShouldReward();
            });
            isRewardQueued = false;
        } else {
            Logger.Default.printLog("IS_AUTO_SHOW_INTER_REWARDED_NEEDED: %s, %s, %s",
                    inter_auto, rewarded, isRewardQueued);
        }

        // With this flag on, a display while rewarded loading is true calls grantReward, which
        // clears that loading state before rewarding; the branch above needs it false instead.
        if (featureFlagProvider.isEnabled(Feature.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            boolean rewardedLoading2 = adParams.isRewardedLoading();
            if (rewardedLoading2) {
                ExtensionsKt.acceptIfNotNull(listener, (maxListener) -> {
                    grantReward((FAdsApplovinMaxListener) maxListener);
                });
            }
        }

        if (featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            adParams.trackEvent("ad_interstitial_impression");
        }
    }

    /**
     * Clears the show state and reports the close. If still active, it reloads after 500 ms; if
     * inactive and offline under the connection-check flag, it deactivates and reports a skipped
     * load; otherwise it only logs.
     */
    @Override
    public final void onAdHidden(MaxAd maxAd) {
        isShowCalled = false;
        isNotShowing = true;
        setDisplayed(false);
        lastEventTime = SystemClock.elapsedRealtime();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        // On close the generated creative id, not the review creative id, is sent as
        // creative_id_ext.
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", generatedCreativeId);
        FAdsConfigUtils.putMediation(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackClosedEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        Logger.Default.printLog("interstitial closed %s ", eventParams);

        if (listener != null) {
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_interstitial_close",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
        }

        isAdReady = false;
        loadInProgress = false;
        timerHelper.stopTimer("interstitial");
        if (isActive) {
            // Set before posting, so a load called in the next 500 ms is refused; the runnable
            // clears it first because load rejects while it is set.
            isRetryPending = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InterstitialAdManager2.assignRetryPending(InterstitialAdManager2.this, false);
                    InterstitialAdManager2.this.load(null);
                }
            }, 500L);
        } else if (featureFlagProvider.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && (!NetworkState.isNetworkConnected())) {
            disableWf();
            notifyListenersLoad(isColdStart ? "coldstart" : "hotstart");
        } else {
            Logger.Default.printLog("Interstitial, error to invoke feature isNeedCheckConnection: %s", NetworkState.isNetworkConnected());
        }
    }

    /**
     * Records the failure, resets the per-request flags and loadInProgress, notifies the
     * segmentation callback and may reset the ad unit. Without the post-bid flag it then reports,
     * schedules a retry and runs the fallback.
     */
    @Override
    public final void onAdLoadFailed(String adUnit, MaxError maxError) {
        flagEnabled = false;
        cachedFlag = null;
        showFlag = null;
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(activity, false, maxError.toString());
        waterfallName = getWaterfallNameFromError(maxError);
        adUnitId = adUnit;
        waterfallTestName = FAdsWaterfallLogger.getErrorWaterfallTestName(maxError);

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("error", FAdsConfigUtils.truncateToMax(maxError.getMessage()));
        eventParams.put("error_code", String.valueOf(maxError.getCode()));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsConfigUtils.putMediation(eventParams);
        FAdsWaterfallLogger.reportWaterfallLatency(listener,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                maxError.getWaterfall(),
                maxError.getRequestLatencyMillis(),
                eventParams);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackFailedToLoadEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        FAdsWaterfallLogger.printErrorWaterfallInfo(maxError);
        Logger.Default.printLog("interstitial failed to load %s ", eventParams);
        // Cleared before the segmentation callback and the retry, so a load they start is not
        // turned away as already running.
        loadInProgress = false;
        if (ecpmSegmentation != null) {
            ecpmSegmentation.getCallback().onAdLoadFailed(adUnit, maxError);
        }
        // Runs on every load failure, whatever the error code.
        resetAdUnitIfNoFill();

        if (isColdStart) {
            isColdStart = false;
        }

        // With MEDIATION_POST_BID_INTERSTITIAL on, only the proxy listener hears the failure: no
        // failed event, no errorListener call, no retry and no fallback here.
        if (!featureFlagProvider.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_failed",
                        eventParams,
                        FAdsEventPriority.DEFAULT.getValue());
            }
            errorListener.onAdLoadFailed(adUnit, maxError);
            resetAndRetry();
            ExtensionsKt.acceptIfNotNull(fallbackCallback, (callback) -> {
                ((Function0) callback).invoke();
            });
        } else {
            ExtensionsKt.acceptIfNotNull(getFAdsAdInterstitialProxyListener(), (handler) -> {
                trackBreakEvent((FAdsAdInterstitialProxyListener) handler);
            });
        }
    }

    /**
     * Example: segmentation on, current unit "B", default unit "A"; targetAdUnit becomes "A", and
     * applySegmentation rebuilds the ad for "A" at the next load.
     */
    private void resetAdUnitIfNoFill() {
        if (isSegmentationByAdUnit() && hasCustomAdUnit()) {
            Logger.Default.printLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitial]");
            targetAdUnit = adParams.getAdUnitInterstitial();
        }
    }

    /**
     * Copies the loaded ad's fields and revenue, reports the cached event with latency and floor,
     * marks the ad ready, restarts the retry delays and arms manual expiration. It may pick a new
     * segmentation unit and, under the auto-show flag, shows at once.
     */
    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        boolean autoShowOnFail = featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL);
        if (autoShowOnFail) {
            loadedTime = SystemClock.elapsedRealtime();
        }

        // Fills the ad fields and resolves revenue before the params are built from them.
        updateFromAd(maxAd);
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo networkResponseInfo = networkInfoProvider.getNetworkResponseInfo(maxAd);
        if (networkResponseInfo != null) {
            FAdsFlagsParams data = new FAdsFlagsParams.Builder()
                    .setBidding(networkResponseInfo.isBidding())
                    .setAdType("interstitial")
                    .setRequestIsLandscape(cachedFlag)
                    .setContentUrlParams(flagEnabled)
                    .build();
            eventParams.put("flags", networkInfoProvider.getNetworkName(data));
        }

        FAdsConfigUtils.putMediation(eventParams);
        FAdsWaterfallLogger.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                maxAd.getWaterfall(),
                maxAd.getRequestLatencyMillis(),
                eventParams);
        addFloorParam(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            reportEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        Logger.Default.printLog("interstitial loaded %s ", eventParams);
        FAdsWaterfallLogger.printWaterfallInfo(maxAd);
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(activity, true, null);
        isAdReady = true;
        loadInProgress = false;
        if (ecpmSegmentation != null) {
            ecpmSegmentation.getCallback().onAdLoaded(maxAd);
        }

        if (isColdStart) {
            isColdStart = false;
        }

        // Starts the retry delay sequence over after a success, so later failures begin again from
        // its first value.
        timeoutTimer.resetIndex();
        // Keyed by the raw network name; the expiry callback is onManualExpired.
        scheduleManualExpiration(networkName);
        // May set targetAdUnit, which takes effect only at the next load.
        updateRevenueFloor(revenue);

        if (!featureFlagProvider.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_cached", eventParams, FAdsEventPriority.DEFAULT.getValue());
            }
        } else {
            ExtensionsKt.acceptIfNotNull(getFAdsAdInterstitialProxyListener(), (handler) -> {
                trackDalvaVelEvent((FAdsAdInterstitialProxyListener) handler);
            });
        }

        // Needs the flag, params that allow auto-show, and a load within defaultTimeout of the
        // request.
        if (autoShowOnFail
                && adParams.isAutoShowEnabled()
                && isRecentlyLoaded()) {
            Logger.Default.printLog("trigger to show interstitial, feature auto showInterstitial is on.");
            ExtensionsKt.acceptIfNotNull(autoShowCallback, (callback) -> {
                ((Function0) callback).invoke();
            });
        } else {
            Logger.Default.printLog("trigger to show interstitial, feature auto showInterstitial is off.");
        }
    }

    /**
     * Reports the start of each SDK request only while IS_EVENT_REQUEST_STARTED is on.
     */
    @Override
    public void onAdRequestStarted(String adUnit) {
        if (featureFlagProvider.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            reportRequestStarted(adUnit);
        }
    }

    /**
     * Sends the paid revenue to revenueReporter and revenueTracker, passing getRevenue (the stored
     * resolved value) beside the ad itself.
     */
    @Override
    public final void onAdRevenuePaid(MaxAd maxAd) {
        revenueReporter.loadAd(maxAd.getNetworkName(),
                maxAd.getAdUnitId(),
                maxAd.getFormat().getLabel(),
                maxAd.getRevenue(),
                listener);
        revenueTracker.handleAd(maxAd, listener, FAdsAdType.INTERSTITIAL, getRevenue());
        // Only when the event tracker also implements FAdsAdEventListener; it gets the current
        // shared eventParams.
        if (eventTracker instanceof FAdsAdEventListener) {
            ((FAdsAdEventListener) eventTracker).onAdRevenuePaid(eventParams, maxAd);
        }
        Logger.Default.printLog("interstitial onAdRevenuePaid, revenue: %s, %s ",
                maxAd.getRevenue(),
                maxAd.toString());
    }

    /**
     * Required by MaxAdViewAdListener; an interstitial has nothing to do on collapse or expand.
     */
    @Override
    public void onAdCollapsed(MaxAd maxAd) {
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        generatedCreativeId = creativeId;
        Logger.Default.printLog("Interstitial. Creative id generated");
    }

    // Auto-show only when the ad arrived within the timeout after the request.
    private boolean isRecentlyLoaded() {
        // Example: request at 10000 ms and load at 12500 ms give 2500, which is within 3000, so
        // true; a load at 13500 ms gives 3500, so false.
        return (loadedTime - loadStartTime) <= defaultTimeout;
    }

    private boolean isSegmentationByAdUnit() {
        return featureFlagProvider.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Does nothing unless getExpirationManager returns a manager, which needs the
     * manual-expiration flag.
     */
    private void scheduleManualExpiration(String msg) {
        if (getExpirationManager() != null) {
            getExpirationManager().onAdLoaded(msg, NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(msg), () -> {
                return onManualExpired();
            });
        }
    }

    private Unit onManualExpired() {
        // Runs only with the flag on. The instance is rebuilt for the load ad unit, marked not
        // loaded and broken so the expired ad is not reported ready, and reloaded with type
        // "manualExpired".
        if (featureFlagProvider.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            // Replaces the current unit, including one chosen by segmentation or switchAdUnit,
            // with the constructor's or params' unit.
            adUnitId = getAdUnitForLoad();
            recreateAd(adUnitId);
            isAdReady = false;
            setRewardStateBroken(true);
            setShowCalled(false);
            // Like any load, it is refused while inactive, offline under the connection check,
            // already loading or waiting for a retry.
            load("manualExpired");
        }

        return Unit.INSTANCE;
    }

    private void setDisplayed(boolean newState) {
        isDisplayed = newState;
    }

    private void setRewardStateBroken(boolean newState) {
        isRewardStateBroken = newState;
    }

    private void reportEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdLoaded(eventParams);
    }

    private FAdsAdInterstitialProxyStatesListener getEventTracker() {
        return eventTracker;
    }

    /**
     * With the flag on it builds the manager once from the current params' expired-network list;
     * with the flag off it drops it, so turning the flag back on builds a new one.
     */
    private FAdsExpiredUseCase getExpirationManager() {
        if (featureFlagProvider.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            if (expirationManager == null) {
                expirationManager = new FAdsExpiredUseCaseImpl(adParams.getArrayOfNetworkExpiredInterstitial(),
                        activity,
                        AdFormat.INTERSTITIAL);
            }
        } else {
            expirationManager = null;
        }

        return expirationManager;
    }

    /**
     * Null-safe; true only when the current unit differs from the params' default interstitial
     * unit.
     */
    private boolean hasCustomAdUnit() {
        return adUnitId != null && !adUnitId.equals(adParams.getAdUnitInterstitial());
    }

    public final boolean isShowCalled() {
        return this.isShowCalled;
    }

    /**
     * Rebuilds the revenue from the stored value, reports the show, stops the expiration watch,
     * records the landscape flag, clears isAdReady and asks the SDK to show. It checks neither
     * isLoadedAndReady nor isShowCalled and never sets isShowCalled itself.
     */
    public final void show() {
        revenueInfo = revenueTracker.createRequest(
                listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                revenue,
                adUnitId,
                networkName);
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        FAdsConfigUtils.putMediation(eventParams);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        addFloorParam(eventParams);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackShowEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        Logger.Default.printLog("interstitial show called %s ", eventParams);
        notifyExpirationEvent("the display of the ad was invoked");
        adjustReporter.onRevenue(revenueInfo.getStringRevenue());
        showFlag = adParams.isLandscape();

        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_show", eventParams, FAdsEventPriority.DEFAULT.getValue());
            listener.FAdsStartedFullscreen();
        }

        isAdReady = false;
        if (interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    public boolean isNotShowingState() {
        return this.isNotShowing;
    }

    /**
     * Example: isAdReady false but the SDK reports ready and the reward state is not broken gives
     * true; once isRewardStateBroken is true the result is false whatever else holds.
     */
    public final boolean isLoadedAndReady() {
        return (isAdReady || ((interstitialAd != null) && interstitialAd.isReady())) && (!isRewardStateBroken);
    }

    /**
     * The params wait for the next load, but the expired-network list goes to the expiration
     * manager at once.
     */
    public final void setParams(FAdsParams params) {
        pendingParams = params;
        applyParams(params);
        Logger.Default.printLog("interstitial setFadsParamsUpdated ok %s ", params);
    }

    public void setAutoShowCallback(Function0 callback) {
        autoShowCallback = callback;
    }

    public final void setRewardQueued(boolean isQueue) {
        isRewardQueued = isQueue;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public String getNetworkPlacement() {
        return this.networkPlacement;
    }

    public final String getAdReviewCreativeId() {
        return this.adReviewCreativeId;
    }

    public final String getAdUnitId() {
        return this.adUnitId;
    }

    public String getTag() {
        return tag;
    }

    public String getCreativeId() {
        return this.creativeId;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    public FAdsAdInterstitialProxyListener getFAdsAdInterstitialProxyListener() {
        return this.dalvaVelHandler;
    }

    public final String getAdFormat() {
        return this.adFormat;
    }

    public final double getRevenue() {
        return revenue;
    }

    public final HashMap getEventParams() {
        return this.eventParams;
    }

    public String getPlacement() {
        return placement;
    }

    public final long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * Clears the load and show state and reloads after timeoutTimer.nextValue when active. When
     * inactive it acts as onAdHidden does: offline under the connection check it deactivates and
     * reports a skip, otherwise it logs.
     */
    public final void resetAndRetry() {
        isAdReady = false;
        loadInProgress = false;
        setShowCalled(false);
        setDisplayed(false);
        timerHelper.stopTimer("interstitial");
        if (isActive) {
            isRetryPending = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InterstitialAdManager2.assignRetryPending(InterstitialAdManager2.this, false);
                    InterstitialAdManager2.this.load(null);
                }
            }, timeoutTimer.nextValue());
        } else if (featureFlagProvider.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && (!NetworkState.isNetworkConnected())) {
            disableWf();
            notifyListenersLoad(isColdStart ? "coldstart" : "hotstart");
        } else {
            Logger.Default.printLog("Interstitial, error to invoke feature isNeedCheckConnection: %s",
                    NetworkState.isNetworkConnected());
        }
    }

    /**
     * Does nothing while the manual-expiration flag is off.
     */
    private void notifyExpirationEvent(String reason) {
        if (getExpirationManager() != null) {
            getExpirationManager().onCancel(reason);
        }
    }

    /**
     * The cascade's and the floor optimization's waterfalls start inactive, load without the SDK's
     * own retries, and keep their ad unit; the facade's single one ignores both flags.
     */
    private boolean isOneOfWaterfalls() {
        return ecpmSegmentation == null && (featureFlagProvider.isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF)
                || featureFlagProvider.isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION));
    }

    /**
     * Called again after every rebuild, because a new MaxInterstitialAd does not have the extra
     * parameter.
     */
    private void setupCascadeWf() {
        if (isOneOfWaterfalls()) {
            ExtensionsKt.acceptIfNotNull(interstitialAd, (ad) -> {
                disableAutoRetries((MaxInterstitialAd) ad);
            });
        }
    }

    /**
     * Uses its own map, so the shared eventParams is not touched.
     */
    private void reportRequestStarted(String adUnit) {
        HashMap params = new HashMap();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnit);
        FAdsConfigUtils.putMediation(params);

        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data",
                    params,
                    FAdsEventPriority.DEFAULT.getValue());
        }
    }

    private void trackFailedToLoadEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdLoadFailed(eventParams);
    }

    private void trackClosedEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdHidden(eventParams);
    }

    private void trackShowEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdShow(eventParams);
    }

    private void trackStatusEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdDisplayFailed(eventParams);
    }

    public void setFAdsAdInterstitialProxyListener(FAdsAdInterstitialProxyListener dalvaVelHandler) {
        this.dalvaVelHandler = dalvaVelHandler;
    }

    /**
     * setActive(false) first, so later load calls return early; with interstitialAd null,
     * loadWithType makes no loadAd call. Nulling activity also stops recreateAd from building a
     * new ad.
     */
    public final void destroy() {
        setActive(false);
        timerHelper.stopTimer("interstitial");

        ExtensionsKt.acceptIfNotNull(interstitialAd, (ad) -> {
            ((MaxInterstitialAd) ad).destroy();
        });

        interstitialAd = null;
        activity = null;
    }

    public void setEventTracker(FAdsAdInterstitialProxyStatesListener eventTracker) {
        this.eventTracker = eventTracker;
    }

    private void applyParams(FAdsParams params) {
        if (getExpirationManager() != null) {
            getExpirationManager().setNetworksExpired(params.getArrayOfNetworkExpiredInterstitial());
        }
    }

    private void trackInvokedEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdDisplayed(eventParams);
    }

    /**
     * Only lowers isActive; a later setActive(true) is needed before loads run again.
     */
    private void disableWf() {
        isActive = false;
    }

    /**
     * Effectively needs isNotShowing false and either isDisplayed or isShowCalled. Then it ends
     * fullscreen for the listener and starts the timer; if onAdHidden does not stop it first, the
     * callback resets the state as if closed, marks the reward state broken and reloads.
     */
    public void enableProtection() {
        // Example: after onAdDisplayed (isNotShowing false, isDisplayed true) the timer starts;
        // before any display isNotShowing is true, so it only logs.
        if ((isProtectionActive() || isShowCalled()) && !isNotShowingState()) {
            if (listener != null) {
                listener.FAdsEndedFullscreen();
            }

            timerHelper.startTimer("interstitial",
                    new VoidAction() {
                        @Override
                        public void invoke() {
                            Logger.Default.printLog("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                            InterstitialAdManager2.this.setShowCalled(false);
                            InterstitialAdManager2.assignLoadInProgress(InterstitialAdManager2.this, false);
                            InterstitialAdManager2.assignNotShowing(InterstitialAdManager2.this, true);
                            InterstitialAdManager2.assignShowCalled(InterstitialAdManager2.this, false);
                            InterstitialAdManager2.assignRetryPending(InterstitialAdManager2.this, false);
                            InterstitialAdManager2.postSetDisplayed(InterstitialAdManager2.this, false);
                            InterstitialAdManager2.postSetRewardStateBroken(InterstitialAdManager2.this, true);

                            InterstitialAdManager2.this.load(null);
                        }
                    });
        } else {
            Logger.Default.printLog("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isProtectionActive());
            Logger.Default.printLog("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        }
    }

    /**
     * Called when the expiration listener reloads an ad, so the fields and revenue follow the
     * reloaded ad.
     */
    private Unit onLoadedAd(MaxAd ad) {
        updateFromAd(ad);
        return Unit.INSTANCE;
    }

    /**
     * Destroys the old ad; a new one is built only while activity is set, which destroy clears,
     * and it gets the listeners and the waterfall retry setting again.
     */
    private void recreateAd(String adUnit) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        interstitialAd = null;

        if (activity != null) {
            interstitialAd = new MaxInterstitialAd(adUnit, activity);
            attachListeners(interstitialAd);
            setupCascadeWf();
        }
    }

    public final void setShowCalled(boolean newState) {
        isShowCalled = newState;
    }

    public void setDisplayFailCallback(Function0 callback) {
        displayCallback = callback;
    }

    private static void disableAutoRetries(MaxInterstitialAd ad) {
        ad.setExtraParameter("disable_auto_retries", "true");
    }

    /**
     * The expiration listener's reload callback goes through onLoadedAd.
     */
    private void attachListeners(MaxInterstitialAd ad) {
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
        ad.setExpirationListener(new ExpiredAdReloadListener(listener,
                "interstitialMainExpiredReloaded",
                featureFlagProvider,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                revenueTracker,
                (reloadedAd) -> {
                    return onLoadedAd(reloadedAd);
                    }));
    }

    /**
     * Marks the reward state broken, clears the show call and the reward queue, logs under the
     * auto-show flag, and reports a fail-to-show with a StubMaxError. msg goes in as the ad unit
     * argument; an empty one falls back to the network name.
     */
    public final void retryShowAfterFail(String msg) {
        setRewardStateBroken(true);
        setShowCalled(false);
        isRewardQueued = false;
        if (featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            adParams.logRepeatEvent("repeatShowAfterFailToShow");
            adParams.trackEvent("ad_interstitial_failtoshow");
        }

        onDisplayFailToShow(msg, new StubMaxError("interstitial"));
    }

    private void setAdUnit(String adUnit, FAdsParams params) {
        // Kept raw and possibly empty. In cascade mode, reloads after pending params or manual
        // expiry use it when it is non-empty.
        pendingAdUnit = adUnit;
        // A null or empty unit falls back to the params' interstitial unit.
        if (!TextUtils.isEmpty(adUnit)) {
            adUnitId = adUnit;
        } else {
            adUnitId = params.getAdUnitInterstitial();
        }
    }

    /**
     * Only a change from inactive to active while no load runs posts a check after 1000 ms. The
     * check deactivates if offline under the connection flag, logs if an ad is ready or a show was
     * called, and otherwise loads. Every other call just logs.
     */
    public final void setActive(boolean isActive) {
        // Example: setActive(true) while inactive but loadInProgress is true only logs; isActive
        // still becomes true below.
        if (this.isActive != isActive && isActive && !loadInProgress) {
            this.isActive = true;
            Logger.Default.printLog("interstitial setActive: %s ", isActive);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (InterstitialAdManager2.getConfigProvider(InterstitialAdManager2.this).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                            && (!NetworkState.isNetworkConnected())) {
                        InterstitialAdManager2.postDeactivate(InterstitialAdManager2.this);
                    } else if (InterstitialAdManager2.this.isLoadedAndReady() || InterstitialAdManager2.this.isShowCalled()) {
                        InterstitialAdManager2.postLogActiveState(InterstitialAdManager2.this, isActive);
                    } else {
                        InterstitialAdManager2.this.load(null);
                    }
                }
            }, 1000L);
        } else {
            logActiveState(isActive);
        }
        this.isActive = isActive;
    }

    private void notifyListenersLoad(String placement) {
        ExtensionsKt.acceptIfNotNull(listener, (maxListener) -> {
            reportSkipped(placement, (FAdsApplovinMaxListener) maxListener);
        });
    }

    private String getAdUnitForLoad() {
        if (isOneOfWaterfalls() && !TextUtils.isEmpty(this.pendingAdUnit)) {
            // In cascade mode this returns the ad unit given to the constructor when it was
            // non-empty. Otherwise, as in setAdUnit, the params' interstitial unit.
            return this.pendingAdUnit;
        }
        return this.adParams.getAdUnitInterstitial();
    }

    private void applyPendingParams() {
        // Params with an empty interstitial unit stay pending and are retried at the next load.
        if (((pendingParams != null) && (!TextUtils.isEmpty(pendingParams.getAdUnitInterstitial())))) {
            adParams = pendingParams;
            adUnitId = getAdUnitForLoad();
            pendingParams = null;
            // A new IntervalSequence built with the new app version replaces the old one.
            timeoutTimer = new IntervalSequence(15000L, adParams.getInterstitialRequestDelay());
            // The ad is rebuilt even when the unit did not change, so it picks up the new params.
            recreateAd(adUnitId);
            Logger.Default.printLog("interstitial updated fFAdsParams ok: %s ", adParams);
            Logger.Default.printLog("interstitial a new adUnitInterstitial: %s ", adParams.getAdUnitInterstitial());
        }
    }

    /**
     * Sends one request at a time. Offline under the connection flag it deactivates and reports a
     * skip; when inactive, loading or waiting for a retry it does nothing but log.
     */
    public void load(String loadType) {
        if (featureFlagProvider.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !NetworkState.isNetworkConnected()) {
            disableWf();
            notifyListenersLoad(isColdStart ? "coldstart" : "hotstart");
            return;
        }

        if (!isActive) {
            return;
        }

        if (!loadInProgress && !isRetryPending) {
            // Set before the auction starts so overlapping calls are turned away. It is cleared by
            // onAdLoaded, onAdLoadFailed, onAdHidden, resetAndRetry, the protection timer and a
            // loadWithType that sends no request.
            loadInProgress = true;
            // Order matters: pending params, then the segmentation target, then nextAdUnit; each
            // may rebuild the ad, and a later one overrides the unit an earlier one set.
            applyPendingParams();
            applySegmentation();
            applyNextAdUnit();
            // The auction's key and value are set later as a local extra parameter on the ad
            // before it loads.
            if (HeaderBiddingManager.hasBids(adParams.getBidParams())) {
                HeaderBiddingManager.startAuction(activity,
                        adParams,
                        new AuctionCallback() {
                            @Override
                            public void onResult(String key, Object value) {
                                InterstitialAdManager2.this.loadWithType(key, value, loadType);
                            }
                        });
            } else {
                loadWithType(null, null, loadType);
            }
        } else {
            Logger.Default.printLog("interstitial loading in process %s ", eventParams);
            Logger.Default.printLog("interstitial state, isInterstitialStartLoad: %s %s %s ",
                    loadInProgress,
                    ", isShowCalled: ",
                    isShowCalled);
        }
    }

    private void trackBidEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdClicked(eventParams);
    }

    private void clearCreativeId() {
        generatedCreativeId = "";
    }

    public void setFallbackCallback(Function0 callback) {
        fallbackCallback = callback;
    }

    private void trackDalvaVelEvent(FAdsAdInterstitialProxyListener handler) {
        handler.onAdLoaded(eventParams);
    }

    /**
     * True only between onAdDisplayed and onAdHidden.
     */
    private boolean isProtectionActive() {
        return !isNotShowingState() && isDisplayed;
    }

    private void trackLoadStartedEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdRequest(eventParams);
    }

    public final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    private void trackBreakEvent(FAdsAdInterstitialProxyListener handler) {
        handler.onAdLoadFailed(eventParams);
    }

    private static void invokeFailToPlay(Function0 callback) {
        Logger.Default.printLog("interstitial onInterstitialAdFailToPlay, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    /**
     * Returns an empty string when the waterfall or its name is null.
     */
    private String getWaterfallName(MaxAd maxAd) {
        String waterfallName = "";
        if ((maxAd.getWaterfall() != null) && maxAd.getWaterfall().getName() != null) {
            waterfallName = maxAd.getWaterfall().getName();
        }
        return waterfallName;
    }

    /**
     * Error fields are added only when maxError is non-null. The tracker is called before the
     * mediation and network fields are added, and the listener then gets the full map.
     */
    private void onDisplayFailedToPlay(MaxError maxError) {
        eventParams.clear();
        if (maxError != null) {
            eventParams.put("connection", NetworkState.getConnectionType(activity, false));
            eventParams.put("error", FAdsConfigUtils.truncateToMax(maxError.getMessage()));
            eventParams.put("error_code", String.valueOf(maxError.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", FAdsConfigUtils.truncateToMax(maxError.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(maxError.getMediatedNetworkErrorCode()));
        }

        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackStatusEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        FAdsConfigUtils.putMediation(eventParams);
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));

        if (listener != null) {
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_interstitial_failtoplay",
                    eventParams,
                    FAdsEventPriority.DEFAULT.getValue());
        }
    }

    /**
     * Public and also reached from the auction callback. Offline under the connection flag, or
     * when an ad is already ready, it clears loadInProgress and returns, so later loads are not
     * blocked.
     */
    public void loadWithType(String key, Object value, String loadType) {
        if (featureFlagProvider.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !NetworkState.isNetworkConnected()) {
            disableWf();
            loadInProgress = false;
            notifyListenersLoad(isColdStart ? "coldstart" : "hotstart");
            return;
        }

        // An ad that is already usable means no request is sent.
        if (isLoadedAndReady()) {
            loadInProgress = false;
            return;
        }

        timerHelper.stopTimer("interstitial");
        FAdsWaterfallLogger.startInterstitialTimer();
        clearCreativeId();
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "type", loadType);
        FAdsConfigUtils.putMediation(eventParams);
        addFloorParam(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            trackLoadStartedEvent((FAdsAdInterstitialProxyStatesListener) tracker);
        });
        Logger.Default.printLog("interstitial load called %s ", eventParams);
        notifyExpirationEvent("request for ads");
        // Records the landscape state at request time for the flags of the next load or display
        // event.
        cachedFlag = adParams.isLandscape();

        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_request",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
        }

        if (featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            // Timestamps the request for isRecentlyLoaded and logs the request for the auto-show
            // flow.
            loadStartTime = SystemClock.elapsedRealtime();
            adParams.logRepeatEvent(null);
            adParams.trackEvent("ad_interstitial_request");
        }

        ExtensionsKt.acceptIfNotNull(interstitialAd, (ad) -> {
            loadAdWithExtras(key, value, (MaxInterstitialAd) ad);
        });
    }

    private void logActiveState(boolean isActive) {
        Logger.Default.printLog("interstitial setActive Error active: %s ", isActive);
        Logger.Default.printLog("interstitial setActive Error isInterstitialStartLoad: %s ", loadInProgress);
        Logger.Default.printLog("interstitial postDelayed setActive Error: ");
        Logger.Default.printLog("interstitial postDelayed setActive isLoad(): %s ", isLoadedAndReady());
        Logger.Default.printLog("interstitial postDelayed setActive isQueueRewardStatesBroken: %s ", isRewardStateBroken);
        Logger.Default.printLog("interstitial postDelayed setActive isShowCalled(): %s ", isShowCalled());
    }

    /**
     * Sets the auction extra and the content URL params, notes whether content URLs exist, tells
     * segmentation the load started and sends the request. The broken reward state is cleared only
     * after loadAd.
     */
    private void loadAdWithExtras(String key, Object value, MaxInterstitialAd interstitialAd) {
        if (key != null) {
            interstitialAd.setLocalExtraParameter(key, value);
        }

        AppLovinSdkWrapper.applyContentUrlParams(featureFlagProvider, adParams, interstitialAd::setLocalExtraParameter);
        flagEnabled = FAdsConfigUtils.hasAnyValue(adParams.getContentUrl(),
                adParams.getNeighbouringContentUrls());
        if (ecpmSegmentation != null) {
            ecpmSegmentation.getCallback().onAdLoadStarted(adUnitId);
        }
        interstitialAd.loadAd();
        setRewardStateBroken(false);

        // With both extra-waterfall flags on, the fallback also runs at request start, not just on
        // failure.
        if (featureFlagProvider.isEnabled(Feature.INTERSTITIAL_EXTRA_WF)
                && featureFlagProvider.isEnabled(Feature.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
            ExtensionsKt.acceptIfNotNull(fallbackCallback, (callback) -> {
                ((Function0) callback).invoke();
            });
        }
    }

    /**
     * Copies the ad's fields, turning null ids into empty strings, and resolves revenue with the
     * skip-direct-sold flag.
     */
    private void updateFromAd(MaxAd ad) {
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adFormat = ad.getFormat().getLabel();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);

        revenueInfo = revenueTracker.createRequest(
                listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                ad.getRevenue(),
                adUnitId,
                networkName);
        revenue = revenueInfo.getDoubleRevenue();
    }

    private void trackBreak(FAdsAdInterstitialProxyListener handler) {
        handler.onAdDisplayFailed(eventParams);
    }

    private static void invokeAdDisplayed(Function0 callback) {
        Logger.Default.printLog("interstitial onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    /**
     * Clears rewarded loading before rewarding.
     */
    private void grantReward(FAdsApplovinMaxListener listener) {
        adParams.setRewardedLoading(false);
        listener.FAdsShouldReward();
    }

    /**
     * Stores the failing ad's ids, marks the reward state broken so the ad is not reported ready,
     * clears the show call and the reward queue, and reports fail-to-play. Without the post-bid
     * flag it runs the display callback and reloads.
     */
    public final void handleDisplayFailed(String adUnit,
                                          String networkName,
                                          String creativeId,
                                          String adReviewCreativeId,
                                          MaxError maxError) {
        Logger.Default.printLog("interstitial onAdDisplayFailed: %s ", maxError);
        adUnitId = adUnit;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        setRewardStateBroken(true);
        setShowCalled(false);
        isRewardQueued = false;
        onDisplayFailedToPlay(maxError);

        boolean autoShowOnFail = featureFlagProvider.isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL);
        if (autoShowOnFail) {
            adParams.logRepeatEvent("repeatShowAfterFailToPlay");
            adParams.trackEvent("ad_interstitial_failtoplay");
        }

        if (!featureFlagProvider.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            ExtensionsKt.acceptIfNotNull(displayCallback, (callback) -> {
                invokeFailToPlay((Function0) callback);
            });
            if (autoShowOnFail) {
                // The reload carries the auto-show placement as its type when that flag is on, and
                // no type otherwise.
                load(adParams.getAutoShowPlacement());
            } else {
                load(null);
            }
        } else {
            // With the post-bid flag on there is no reload here; only the proxy listener hears the
            // display failure.
            ExtensionsKt.acceptIfNotNull(getFAdsAdInterstitialProxyListener(), (handler) -> {
                trackBreak((FAdsAdInterstitialProxyListener) handler);
            });
        }
    }

    private void reportSkipped(String placement, FAdsApplovinMaxListener listener) {
        HashMap params = new HashMap();
        params.put("connection", NetworkState.getConnectionType(activity, false));
        params.put("placement", placement);
        params.put("event", "interstitialMainSkipped");
        FAdsConfigUtils.putMediation(params);

        listener.FAdsEvent("ad_sdk_data",
                params,
                FAdsEventPriority.DEFAULT.getValue());
    }

    private String getWaterfallNameFromError(MaxError maxError) {
        String waterfallName = "";
        if ((maxError.getWaterfall() != null) && maxError.getWaterfall().getName() != null) {
            waterfallName = maxError.getWaterfall().getName();
        }
        return waterfallName;
    }

    /**
     * Builds a separate params map, so eventParams is not touched; the tracker gets it before the
     * mediation field is added.
     */
    private void onDisplayFailToShow(String adUnit, MaxError maxError) {
        if (TextUtils.isEmpty(adUnit)) {
            if (this.networkName != null) {
                adUnit = this.networkName;
            } else {
                adUnit = "";
            }
        }

        HashMap params = AdEventParamsBuilder.INSTANCE.buildLoadErrorParams(
                adUnit,
                creativeId,
                adReviewCreativeId,
                maxError != null ? String.valueOf(maxError.getCode()) : "",
                maxError != null ? FAdsConfigUtils.truncateToMax(maxError.getMessage()) : "");

        ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
            ((FAdsAdInterstitialProxyStatesListener) tracker).onAdFailedToShow(params);
        });
        FAdsConfigUtils.putMediation(params);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoshow",
                    params,
                    FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEndedFullscreen();
        }
    }

    /**
     * Example: segmentation on, current unit "A", and formatValue maps the revenue to "B";
     * targetAdUnit becomes "B" and applySegmentation switches at the next load. A result equal to
     * the current unit leaves the target unchanged.
     */
    public void updateRevenueFloor(double valueUsd) {
        if (isSegmentationByAdUnit()) {
            String adUnit = floorManager.formatValue(valueUsd, FAdsAdType.INTERSTITIAL);
            if (!adUnit.equals(adUnitId)) {
                targetAdUnit = adUnit;
            }
        }
    }

    /**
     * Adds floor_from, parsed from the current ad unit, only while segmentation by ad unit is on.
     */
    public void addFloorParam(HashMap params) {
        if (isSegmentationByAdUnit()) {
            FAdsConfigUtils.putIfNotEmpty(params,
                    "floor_from",
                    String.valueOf(floorManager.parseValue(adUnitId, FAdsAdType.INTERSTITIAL)));
        }
    }

    // Switches to the ad unit chosen by revenue segmentation before the next load.
    private void applySegmentation() {
        if (isSegmentationByAdUnit()) {
            if ((targetAdUnit != null) && (!targetAdUnit.equals(adUnitId))) {
                // Both floors are read before adUnitId changes, so the event carries the old and
                // the new one.
                String currentFloor = String.valueOf(floorManager.parseValue(adUnitId, FAdsAdType.INTERSTITIAL));
                String targetFloor = String.valueOf(floorManager.parseValue(targetAdUnit, FAdsAdType.INTERSTITIAL));

                eventParams.clear();
                FAdsConfigUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
                FAdsConfigUtils.putIfNotEmpty(eventParams, "adUnit_target", targetAdUnit);
                FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from", currentFloor);
                FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from_target", targetFloor);
                FAdsConfigUtils.putMediation(eventParams);
                ExtensionsKt.acceptIfNotNull(getEventTracker(), (tracker) -> {
                    trackAdUnitChangedEvent((FAdsAdInterstitialProxyStatesListener) tracker);
                });

                String newAdUnit = targetAdUnit;
                adUnitId = newAdUnit;
                // Cleared so the switch happens once; recreateAd then builds the ad for the new
                // unit.
                targetAdUnit = null;
                recreateAd(newAdUnit);

                if (listener != null) {
                    listener.FAdsEvent("ad_interstitial_adunit_changed",
                            eventParams,
                            FAdsEventPriority.IMPORTANT.getValue());
                }

                Logger.Default.printLog("[Segmentation WF by adUnit] loading with new adunit [interstitial]");
            }
        }
    }

    /**
     * Takes effect at the next load, which rebuilds the ad for this unit.
     */
    public void switchAdUnit(String adUnit) {
        nextAdUnit = adUnit;
    }

    /**
     * ecpmSegmentation is dereferenced here, so nextAdUnit must be set only when segmentation
     * hooks were given.
     */
    private void applyNextAdUnit() {
        if (!TextUtils.isEmpty(nextAdUnit)) {
            adUnitId = nextAdUnit;
            nextAdUnit = null;
            ecpmSegmentation.getSegmentationListener().logEnd(adUnitId);
            recreateAd(adUnitId);
        }
    }

    private void trackAdUnitChangedEvent(FAdsAdInterstitialProxyStatesListener tracker) {
        tracker.onAdUnitChanged(eventParams);
    }

    /**
     * Static helpers let the posted runnables and the timer callback reach private state.
     */
    public static void assignLoadInProgress(InterstitialAdManager2 manager, boolean value) {
        manager.loadInProgress = value;
    }

    public static void assignRetryPending(InterstitialAdManager2 manager, boolean value) {
        manager.isRetryPending = value;
    }

    public static void assignShowCalled(InterstitialAdManager2 manager, boolean value) {
        manager.isShowCalled = value;
    }

    public static void assignNotShowing(InterstitialAdManager2 manager, boolean value) {
        manager.isNotShowing = value;
    }

    public static FeatureChecker getConfigProvider(InterstitialAdManager2 manager) {
        return manager.featureFlagProvider;
    }

    public static void postSetDisplayed(InterstitialAdManager2 manager, boolean value) {
        manager.setDisplayed(value);
    }

    public static void postSetRewardStateBroken(InterstitialAdManager2 manager, boolean value) {
        manager.setRewardStateBroken(value);
    }

    public static void postLogActiveState(InterstitialAdManager2 manager, boolean value) {
        manager.logActiveState(value);
    }

    public static void postDeactivate(InterstitialAdManager2 manager) {
        manager.disableWf();
    }
}
