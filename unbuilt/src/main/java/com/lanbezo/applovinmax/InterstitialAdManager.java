/*
 * Runs the load, show and reload cycle of one interstitial ad unit, and turns each SDK callback
 * into analytics events for the host listener, the optional analytics sink and the callbacks in
 * InitCallbackHolder. The constructor and restartAfterFail(String) start every load, but only
 * while the manager is active, is online (when that check is enabled) and is not already loading
 * or waiting on a retry. A load applies pending params or a pending ad unit, may fetch an extra
 * parameter, then requests the ad. A successful load sets loaded and starts manual expiration. A
 * failed load, unless post-bid mediation is enabled, schedules a backoff retry on the main-thread
 * handler, and closing the ad schedules a reload 500 ms later. The flags loaded,
 * interstitialStartLoad, isRetrying, showCalled, alreadyClosed and queueRewardStatesBroken are the
 * shared state that gates each step, and show() itself does not check isLoadedAndReady().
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

import analytics.AdFlags;
import analytics.AdjustEvents;
import analytics.ClickReporter;
import analytics.NetworkInfoHelper;
import analytics.RevenueRecorder;
import analytics.ShowRevenueTracker;
import callback.InitCallbackHolder;
import expiration.ManualExpiration;
import expiration.ManualExpirationTimer;
import features.Feature;
import features.FeatureFlags;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import listeners.ExpirationListener;
import listeners.LoadFailureReporter;
import logging.AdLog;
import network.NetworkNames;
import pricing.PriceFormatter;
import tracking.ImpressionTracker;

/**
 * Wraps one MaxInterstitialAd and registers itself as its ad, revenue, review and request
 * listener. eventParams is one shared map that each event clears and refills, so it only ever
 * describes the most recent event.
 */
public class InterstitialAdManager implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    /**
     * Set by setCancelProtectionCallback. It is invoked after an impression, and after a display
     * failure when post-bid mediation is off, so the caller can cancel its protection for when no
     * full-screen ad appears.
     */
    private Function0 cancelProtectionCallback;
    /**
     * Invoked when non-null in two places: after a load failure handled without post-bid
     * mediation, and right after each load request when both extra-waterfall feature flags are on.
     */
    private Function0 extraWaterfallCallback;
    /**
     * Invoked when non-null from onAdLoaded, but only when auto-show-on-fail is on, the auto-show
     * state is enabled and the ad loaded within delay of its request.
     */
    private Function0 autoShowCallback;
    /**
     * Records whether the config hash matched the saved hash at the last request. requestAd
     * computes it, the load and impression flags report it, and it resets to false after an
     * impression or a load failure.
     */
    private boolean configUnchanged;
    private long lastEventTime;
    /**
     * Holds adParams.isLandscape() captured when the ad is requested. Null means there has been no
     * request since the last impression or load failure.
     */
    private Boolean landscapeAtRequest;
    /**
     * Elapsed-realtime of the last request. It is written only while auto-show-on-fail is on, and
     * isInInterval reads it.
     */
    private long loadAdTime;
    /**
     * Holds adParams.isLandscape() captured in show(). When it is null, onAdDisplayed falls back
     * to the current params value, and afterwards onAdDisplayed clears it.
     */
    private Boolean landscapeAtShow;
    /**
     * Elapsed-realtime of the last successful load. It is set at the start of onAdLoaded, under
     * the same flag as loadAdTime, so both times come from the same mode.
     */
    private long loadedTime;
    /**
     * Read only through getFAdsManualExpiration, so the feature flag is checked again on every
     * access.
     */
    private ManualExpiration manualExpiration;
    /**
     * Result of revenueService.process for the current ad. fillAdInfo, onAdDisplayed and show()
     * recompute it, and onAdLoaded reads it only after fillAdInfo has refreshed it.
     */
    private RevenueResult revenueResult;
    /**
     * True from the start of a load attempt until the attempt ends: the ad loads or fails, an ad
     * is already ready, the device is offline, or the state is reset. While it is true,
     * restartAfterFail(String) only logs and setActive posts no check.
     */
    private boolean interstitialStartLoad;
    /**
     * Set by a successful load and cleared by show(), an impression, a close and a restart.
     * isLoadedAndReady treats this flag alone as enough to count as ready.
     */
    private boolean loaded;
    /**
     * True while a delayed reload is posted on queue. It makes restartAfterFail(String) ignore
     * other callers, so the posted runnable is the one that starts the next load.
     */
    private boolean isRetrying;
    /**
     * Window in milliseconds for isInInterval. For example, a request at 10,000 ms and a load at
     * 12,500 ms gives 2,500 ≤ 3,000, so auto-show may fire, while a load at 13,200 ms gives 3,200
     * and does not.
     */
    private final long delay = 3000L;
    private final HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Holds the params given to setFadsParamsUpdated until applyPendingUpdates swaps them in at
     * the next load attempt.
     */
    private AdParams pendingParams = null;
    /**
     * True until the first load result, whether success or failure. It chooses "coldstart" or
     * "hotstart" as the placement value in skipped events.
     */
    private boolean isColdStart = true;
    private String placement = null;
    private String tag = null;
    /**
     * Callers set it through setShowCalled. It is cleared on close, restart, expiry, show failure
     * and display failure, and together with the impression flag it decides whether the
     * close-protection timer starts.
     */
    private boolean showCalled = false;
    private boolean isRealImpressionReceived = false;
    private boolean shouldReward = false;
    /**
     * Starts true because no ad is on screen. onAdDisplayed sets it false, and onAdHidden or the
     * protection timer sets it true again.
     */
    private boolean alreadyClosed = true;
    /**
     * While true, isLoadedAndReady returns false even for a loaded ad. Show failure, display
     * failure, manual expiry and the protection timeout set it, and it is cleared only after
     * requestAd issues a new load.
     */
    private boolean queueRewardStatesBroken = false;
    private String fadsCreativeId = "";
    private double revenue = 0.0d;
    /**
     * Ad unit to switch to at the next load attempt. applyPendingUpdates consumes it, and a null
     * or empty value is ignored.
     */
    private String pendingAdUnitId = null;
    private String networkName = "";
    private String adFormatLabel = "";
    private String fadsRevenuePrecision = "";
    private String dspId = "";
    private String fadsWaterfallName = "";
    private String providerPlacement = "";
    private String dspName = "";
    private String fadsAdReviewCreativeId = "";
    /**
     * Creative id delivered by the ad review listener. It is cleared at each load request and
     * reported only in the close event.
     */
    private String creativeIdExt = "";
    private String fadsWaterfallTestName = "";
    /**
     * Post-bid mediation handler, returned by getBreakHandler. When that feature is on, load
     * results and display failures go to it instead of the normal event and retry path, and
     * nothing happens while it is null.
     */
    private DalvaVelHandler dalvaVelHandler = null;
    private AnalyticsSink analyticsSink = null;
    private InitCallbackHolder initCallbackHolder = null;
    private String adUnitId;
    private MaxInterstitialAd mAd;
    private final SkipTimer skipTimer;
    private AdParams adParams;
    private final RevenueService revenueService;
    private final RevenueRecorder revenueRecorder;
    private final PriceFormatter priceFormatter;
    private ClickReporter clickReporter;
    private NetworkInfoHelper networkInfoHelper;
    private ShowRevenueTracker showRevenueTracker;
    private RetryBackoff retryBackoff;
    private Activity activity;
    private FAdsApplovinMaxListener listener;
    private final ImpressionTracker impressionTracker;
    private final FeatureFlags configFlags;
    /**
     * Handler on the main looper, so delayed reloads and the setActive check run on the UI thread
     * whichever thread posted them.
     */
    private final Handler queue;
    private final LoadFailureReporter reporter;
    /**
     * Decides whether loads may start. It begins from the foreground state, setActive changes it,
     * and the connectivity check forces it false when there is no network.
     */
    private boolean isActive;

    /**
     * Creates the SDK ad, skip timer, backoff and main-thread handler, and registers every
     * listener. It then starts the first load at once if the app is in the foreground, and with
     * auto-show-on-fail that first request carries the auto-show load type.
     */
    public InterstitialAdManager(Activity activity, String adUnitId, AdParams adParams, FAdsApplovinMaxListener listener, ImpressionTracker impressionTracker, RevenueService revenueService, RevenueRecorder revenueRecorder, FeatureFlags featureFlags, PriceFormatter priceFormatter, ClickReporter clickReporter, NetworkInfoHelper networkInfoHelper, ShowRevenueTracker showRevenueTracker, LoadFailureReporter loadFailureReporter, InitCallbackHolder initCallbackHolder) {
        this.adUnitId = adUnitId;
        setInitCallbackHolder(initCallbackHolder);
        // The holder was set on the line above, so this reports the initial ad unit before the SDK
        // object exists. A null holder would fail here.
        IUtil.IF(getInitCallbackHolder().getAdUnitCallback(), callback -> callback.onAdUnitInit(this.adUnitId));
        this.mAd = new MaxInterstitialAd(this.adUnitId, activity);
        skipTimer = new SkipTimer(activity);
        this.adParams = adParams;
        this.revenueService = revenueService;
        this.revenueRecorder = revenueRecorder;
        this.priceFormatter = priceFormatter;
        this.clickReporter = clickReporter;
        this.networkInfoHelper = networkInfoHelper;
        this.showRevenueTracker = showRevenueTracker;

        // The backoff uses a 15,000 ms base. applyPendingUpdates rebuilds it with the same base
        // whenever pending params are applied.
        retryBackoff = new RetryBackoff(15000L, adParams.getRetryConfig());
        this.activity = activity;
        this.listener = listener;
        this.impressionTracker = impressionTracker;
        this.configFlags = featureFlags;
        this.queue = new Handler(Looper.getMainLooper());
        this.reporter = loadFailureReporter;

        // Must be read before the first restart, because restartAfterFail(String) returns early
        // while inactive.
        isActive = LifecycleHelper.isAppInForeground();
        setAdListener(mAd);
        if (featureFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            restartAfterFail(adParams.getAutoShowLoadType());
        } else {
            restartAfterFail(null);
        }
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        // Refreshes the identity fields from the clicked ad, because the ad being clicked can
        // differ from the one recorded at load.
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        String creativeId = ad.getCreativeId();
        fadsCreativeId = creativeId != null ? ad.getCreativeId() : "";
        fadsRevenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        fadsAdReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        providerPlacement = ad.getNetworkPlacement();
        fadsWaterfallTestName = MaxAdUtils.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.Companion.normalize(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", fadsRevenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        addNetworkAdUnit.INSTANCE.addNetworkAdUnit(eventParams, networkName, providerPlacement);
        ParamUtils.putOptional(eventParams, "creative_id", fadsCreativeId);
        ParamUtils.putOptional(eventParams, "creative_id_ext", fadsAdReviewCreativeId);
        ParamUtils.putOptional(eventParams, "waterfallTestName", fadsWaterfallTestName);
        ParamUtils.addCommonParams(eventParams);
        // The same map goes to the sink, the init callback, the click reporter and the listener,
        // in that order.
        IUtil.IF(getAnalyticsSink(), sink -> sink.onClick(eventParams));
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onAdClicked(ad));
        clickReporter.report("ad_interstitial_click", eventParams);
        // EVENT_ID and USER_ID are put after the sink, callback and click reporter have been
        // called, so only the listener calls below come after the map holds them.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", adParams.getUserId());
        AdLog.Companion.write("interstitial clicked %s ", eventParams);
        if (listener != null) {
            EventPriority priority = EventPriority.IMPORTANT;
            // Clicks go to the listener twice, as an immediate event and as an Adjust event whose
            // name AdjustEvents maps from the same key.
            listener.FAdsEventImmediately("ad_interstitial_click", eventParams, priority.getValue());
            listener.FAdsEventImmediatelyAdjust(AdjustEvents.Companion.getAdjustEventName("ad_interstitial_click"), eventParams, priority.getValue());
        }
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onAdDisplayFailed(ad, error));
        // Delegates to the public onDisplayFailed, which carries all display-failure handling.
        onDisplayFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), error);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Marks the ad as open and as having a real impression, which
        // enableProtectionInCaseClosedStateNotReceived checks later.
        alreadyClosed = false;
        setRealImpressionReceived(true);
        String creativeId = ad.getCreativeId();
        fadsCreativeId = creativeId != null ? ad.getCreativeId() : "";
        fadsAdReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        fadsRevenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        fadsWaterfallName = getWaterfallName(ad);
        providerPlacement = ad.getNetworkPlacement();
        fadsWaterfallTestName = MaxAdUtils.getWaterfallTestName(ad);
        // Revenue is processed again here rather than reused from load, so the impression reports
        // what revenueService returns for the ad actually displayed.
        revenueResult = revenueService.process(listener, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, ad.getRevenue(), adUnitId, networkName);
        revenue = revenueResult.getValue();
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.Companion.normalize(networkName));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putOptional(eventParams, "revenue", revenueResult.getFormattedRevenue());
        ParamUtils.putOptional(eventParams, "creative_id", fadsCreativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", fadsRevenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        addNetworkAdUnit.INSTANCE.addNetworkAdUnit(eventParams, networkName, providerPlacement);
        ParamUtils.putOptional(eventParams, "creative_id_ext", fadsAdReviewCreativeId);
        ParamUtils.putOptional(eventParams, "waterfall", fadsWaterfallName);
        ParamUtils.putOptional(eventParams, "waterfallTestName", fadsWaterfallTestName);
        MaxNetworkResponseInfo info = networkInfoHelper.getResponseInfo(ad);
        if (info != null) {
            // Flags are added only when the helper has response info. They combine bidding,
            // request orientation, show orientation (falling back to the current params) and
            // whether the config was unchanged.
            AdFlags.Builder builder = new AdFlags.Builder().bidding(info.isBidding()).format("interstitial").landscapeAtRequest(landscapeAtRequest);
            Boolean landscapeAtShow = this.landscapeAtShow;
            AdFlags flags = builder.landscapeAtShow(landscapeAtShow != null ? landscapeAtShow.booleanValue() : adParams.isLandscape()).configUnchanged(configUnchanged).build();
            eventParams.put("flags", networkInfoHelper.formatFlags(flags));
        }
        ParamUtils.addCommonParams(eventParams);
        IUtil.IF(getAnalyticsSink(), sink -> sink.onImpression(eventParams));
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onAdDisplayed(ad));
        AdLog.Companion logger = AdLog.Companion;
        logger.write("interstitial shown %s ", eventParams);
        if (impressionTracker != null) {
            // The tracker receives the formatted revenue plus the network, ad unit and format
            // label stored by fillAdInfo.
            impressionTracker.trackImpression(revenueResult.getFormattedRevenue(), ImpressionData.Companion.create(networkName, adUnitId, adFormatLabel, revenueResult.getFormattedRevenue(), fadsRevenuePrecision));
        }
        if (listener != null) {
            EventPriority priority = EventPriority.DEBUG;
            AdjustEvents.Companion.sendImpression(listener, configFlags, "ad_interstitial_impression", eventParams, priority.getValue(), adParams);
            listener.FAdsEvent("ad_interstitial_impression", eventParams, priority.getValue());
            listener.FAdsOnImpressionRevenue(2, revenueResult.getFormattedRevenue());
        }
        // Per-request values are reset after reporting, so the next load and impression describe
        // only their own request.
        configUnchanged = false;
        landscapeAtRequest = null;
        landscapeAtShow = null;
        lastEventTime = SystemClock.elapsedRealtime();
        // The shown ad is used up. isLoadedAndReady now depends only on the SDK object's isReady
        // until the next load.
        loaded = false;
        interstitialStartLoad = false;
        // Tells the caller that a full-screen ad did appear, so its protection can be cancelled.
        IUtil.IF(cancelProtectionCallback, callback -> {
            AdLog.Companion.write("interstitial onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
            callback.invoke();
        });
        boolean rewardNeeded = configFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED);
        boolean rewardPending = adParams.isRewardPending();
        boolean noRewardPending = !rewardPending;
        // The auto-show reward fires only when the feature is on, no reward is pending in params,
        // and a caller set shouldReward. The flag is then cleared, so one display gives one
        // reward.
        if (rewardNeeded && !rewardPending && shouldReward) {
            IUtil.IF(listener, ref -> ref.FAdsShouldReward());
            shouldReward = false;
        } else {
            logger.write("IS_AUTO_SHOW_INTER_REWARDED_NEEDED: %s, %s, %s", rewardNeeded, noRewardPending, shouldReward);
        }
        // A reward left pending in params is paid on this impression when the feature is on. The
        // pending flag is cleared just before the listener is told.
        if (configFlags.isFlagEnabled(Feature.IS_SHOW_INTER_REWARDED_ON_FAIL) && adParams.isRewardPending()) {
            IUtil.IF(listener, ref -> {
                adParams.setRewardPending(false);
                ref.FAdsShouldReward();
            });
        }
        if (configFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            // Marks the impression as the last auto-show event, for params consumers.
            adParams.setAutoShowEvent("ad_interstitial_impression");
        }
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Resets the show and impression state first, so later checks see the ad as closed.
        showCalled = false;
        alreadyClosed = true;
        setRealImpressionReceived(false);
        lastEventTime = SystemClock.elapsedRealtime();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        fadsCreativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.Companion.normalize(networkName));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putOptional(eventParams, "creative_id", fadsCreativeId);
        // Uses creativeIdExt from the review listener here, not the review id that fillAdInfo
        // stores.
        ParamUtils.putOptional(eventParams, "creative_id_ext", creativeIdExt);
        ParamUtils.addCommonParams(eventParams);
        IUtil.IF(getAnalyticsSink(), sink -> sink.onClose(eventParams));
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onAdHidden(ad));
        AdLog.Companion logger = AdLog.Companion;
        logger.write("interstitial closed %s ", eventParams);
        if (listener != null) {
            // 关闭广告全屏
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_interstitial_close", eventParams, EventPriority.IMPORTANT.getValue());
        }
        loaded = false;
        interstitialStartLoad = false;
        // The ad closed normally, so the protection timer started by
        // enableProtectionInCaseClosedStateNotReceived is no longer needed.
        skipTimer.stopTimer("interstitial");
        // While active, the reload goes through the same isRetrying gate as failure retries, with
        // a fixed 500 ms delay. While inactive, an offline device with the check on deactivates
        // and sends a skipped event; otherwise only a log line is written.
        if (isActive) {
            isRetrying = true;
            queue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetrying = false;
                    restartAfterFail(null);
                }
            }, 500L);
        } else if (configFlags.isFlagEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            setActiveFalse();
            notifySkipped(isColdStart ? "coldstart" : "hotstart");
        } else {
            logger.write("Interstitial, error to invoke feature isNeedCheckConnection: %s", NetworkUtils.isNetworkConnected());
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnit, MaxError error) {
        // Clears the per-request flags so the next request starts clean.
        configUnchanged = false;
        landscapeAtRequest = null;
        landscapeAtShow = null;
        // Stores the failure status for MaxAdUtils and takes the waterfall name and test name from
        // the error, because a failed load has no MaxAd.
        MaxAdUtils.setLoadStatus(activity, false, error.toString());
        fadsWaterfallName = getWaterfallName(error);
        adUnitId = adUnit;
        fadsWaterfallTestName = MaxAdUtils.getWaterfallTestName(error);
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("error", ParamUtils.sanitize(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putOptional(eventParams, "waterfall", fadsWaterfallName);
        ParamUtils.putOptional(eventParams, "waterfallTestName", fadsWaterfallTestName);
        ParamUtils.addCommonParams(eventParams);
        // The waterfall report goes to the listener before the sink and callbacks are notified.
        MaxAdUtils.reportWaterfall(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(),
                error.getRequestLatencyMillis(), eventParams);
        IUtil.IF(getAnalyticsSink(), sink -> sink.onLoadFailed(eventParams));
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onAdLoadFailed(adUnit, error));
        MaxAdUtils.logLoadFailed(error);
        AdLog.Companion.write("interstitial failed to load %s ", eventParams);
        // Ends this attempt, so a later restart can start a new one.
        interstitialStartLoad = false;
        // Any first result, including a failure, ends the cold-start phase.
        if (isColdStart) {
            isColdStart = false;
        }
        // With post-bid mediation the break handler alone decides what follows, and no retry is
        // scheduled here.
        if (configFlags.isFlagEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            IUtil.IF(getBreakHandler(), handler -> handler.onInterstitialLoadFailed(eventParams));
        } else {
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_failed", eventParams, EventPriority.DEFAULT.getValue());
            }
            reporter.reportLoadFailed(adUnit, error);
            // The no-argument overload waits for the next backoff delay before it loads again.
            restartAfterFail();
            // After the retry is scheduled, the extra waterfall callback, when set, runs at once.
            IUtil.IF(extraWaterfallCallback, callback -> callback.invoke());
        }
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // Read once and reused, so loadedTime and the auto-show decision use the same flag value.
        boolean autoShowOnFail = configFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL);
        if (autoShowOnFail) {
            loadedTime = SystemClock.elapsedRealtime();
        }
        // Must run before the event is built, because it sets revenueResult and the identity
        // fields read below.
        fillAdInfo(ad);
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.Companion.normalize(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", fadsRevenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        addNetworkAdUnit.INSTANCE.addNetworkAdUnit(eventParams, networkName, providerPlacement);
        ParamUtils.putOptional(eventParams, "revenue", revenueResult.getFormattedRevenue());
        ParamUtils.putOptional(eventParams, "waterfall", fadsWaterfallName);
        ParamUtils.putOptional(eventParams, "creative_id", fadsCreativeId);
        ParamUtils.putOptional(eventParams, "creative_id_ext", fadsAdReviewCreativeId);
        ParamUtils.putOptional(eventParams, "waterfallTestName", fadsWaterfallTestName);
        MaxNetworkResponseInfo info = networkInfoHelper.getResponseInfo(ad);
        if (info != null) {
            // Load flags carry only the request orientation, since the show orientation is not
            // known yet.
            AdFlags flags = new AdFlags.Builder().bidding(info.isBidding()).format("interstitial").landscapeAtRequest(landscapeAtRequest).configUnchanged(configUnchanged).build();
            eventParams.put("flags", networkInfoHelper.formatFlags(flags));
        }
        ParamUtils.addCommonParams(eventParams);
        MaxAdUtils.reportWaterfall(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(),
                ad.getRequestLatencyMillis(), eventParams);
        IUtil.IF(getAnalyticsSink(), sink -> sink.onLoaded(eventParams));
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onAdLoaded(ad));
        AdLog.Companion logger = AdLog.Companion;
        logger.write("interstitial loaded %s ", eventParams);
        MaxAdUtils.logLoaded(ad);
        MaxAdUtils.setLoadStatus(activity, true, null);
        // loaded makes isLoadedAndReady true even if the SDK object is not ready, as long as the
        // state is not broken.
        loaded = true;
        interstitialStartLoad = false;
        if (isColdStart) {
            isColdStart = false;
        }
        // A success resets the backoff, so the next failure begins again from the first delay.
        retryBackoff.reset();
        // Starts the expiry timer keyed by networkName. When it fires it calls onExpired.
        startManualExpiration(networkName);
        if (configFlags.isFlagEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            IUtil.IF(getBreakHandler(), handler -> handler.onInterstitialLoaded(eventParams));
        } else {
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_cached", eventParams, EventPriority.DEFAULT.getValue());
            }
        }
        // Auto-show needs the feature, an enabled auto-show state and isInInterval. A slow load is
        // kept cached but is not shown automatically.
        if (autoShowOnFail && adParams.getAutoShowState() != null && adParams.getAutoShowState().isEnabled() && isInInterval()) {
            logger.write("trigger to show interstitial, feature auto showInterstitial is on.");
            IUtil.IF(autoShowCallback, callback -> callback.invoke());
        } else {
            logger.write("trigger to show interstitial, feature auto showInterstitial is off.");
        }
    }

    @Override
    public void onAdRequestStarted(String adUnit) {
        // When the feature is on, each SDK request start produces an ad_sdk_data event.
        if (configFlags.isFlagEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            sendRequestStartedEvent(adUnit);
        }
    }

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // Revenue is recorded twice: the recorder gets the raw SDK values, and revenueService gets
        // the ad plus the last processed value from getRevenue().
        revenueRecorder.record(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getRevenue(), listener);
        revenueService.onRevenuePaid(ad, listener, AdFormat.INTERSTITIAL, getRevenue());
        AdLog.Companion.write("interstitial onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        // Kept until the next load request resets it. Only onAdHidden reports it.
        creativeIdExt = creativeId;
        AdLog.Companion.write("Interstitial. Creative id generated");
    }

    private InitCallbackHolder getInitCallbackHolder() {
        return initCallbackHolder;
    }

    public void setInitCallbackHolder(InitCallbackHolder initCallbackHolder) {
        this.initCallbackHolder = initCallbackHolder;
    }

    private void setQueueRewardStatesBroken(boolean queueRewardStatesBroken) {
        this.queueRewardStatesBroken = queueRewardStatesBroken;
    }

    private void setRealImpressionReceived(boolean isRealImpressionReceived) {
        this.isRealImpressionReceived = isRealImpressionReceived;
    }

    /**
     * Passes the key both raw and normalized, with onExpired as the callback. It does nothing when
     * the feature is off.
     */
    private void startManualExpiration(String adUnitId) {
        if (getFAdsManualExpiration() != null) {
            getFAdsManualExpiration().start(adUnitId, NetworkNames.Companion.normalize(adUnitId), this::onExpired);
        }
    }

    private void stopManualExpiration(String reason) {
        if (getFAdsManualExpiration() != null) {
            getFAdsManualExpiration().stop(reason);
        }
    }

    /**
     * Returns null while the feature is off and drops any existing timer. When the feature is on,
     * it creates a timer once from the current expiration config, so turning the feature off and
     * on later builds a new one.
     */
    private ManualExpiration getFAdsManualExpiration() {
        if (configFlags.isFlagEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            if (manualExpiration == null) {
                manualExpiration = new ManualExpirationTimer(adParams.getExpirationConfig(), activity, AdFormat.INTERSTITIAL);
            }
        } else {
            manualExpiration = null;
        }
        return manualExpiration;
    }

    /**
     * New params take effect at the next load attempt. Only the expiration config is updated now.
     */
    public final void setFadsParamsUpdated(AdParams adParams) {
        this.pendingParams = adParams;
        setManualExpirationParams(adParams);
        AdLog.Companion.write("interstitial setFadsParamsUpdated ok %s ", adParams);
    }

    // The ad counts as loaded in time when it arrived within the delay after the request.
    private boolean isInInterval() {
        return loadedTime - loadAdTime <= delay;
    }

    private void setManualExpirationParams(AdParams adParams) {
        if (getFAdsManualExpiration() != null) {
            getFAdsManualExpiration().updateConfig(adParams.getExpirationConfig());
        }
    }

    /**
     * With the feature on, this replaces the SDK object and marks the state broken so
     * isLoadedAndReady turns false. It then clears showCalled and starts a load typed
     * "manualExpired". The Unit return satisfies the Kotlin function type.
     */
    private Unit onExpired() {
        if (configFlags.isFlagEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            refreshAd(adUnitId);
            setQueueRewardStatesBroken(true);
            setShowCalled(false);
            restartAfterFail("manualExpired");
        }
        return Unit.INSTANCE;
    }

    public final void destroy() {
        // setActive(false) sets isActive false, so a reload already posted stops at the active
        // check unless the offline check runs first.
        setActive(false);
        skipTimer.stopTimer("interstitial");
        IUtil.IF(mAd, mAd -> mAd.destroy());
        mAd = null;
        // After this, refreshAd creates no SDK object and loadWithExtras sends no request, because
        // mAd stays null.
        activity = null;
    }

    public String getPlacement() {
        return placement;
    }

    public final void setPlacement(String placement) {
        this.placement = placement;
    }

    public void enableProtectionInCaseClosedStateNotReceived() {
        // Runs only when an impression or a show call is outstanding and no close has arrived. It
        // ends fullscreen for the listener and starts the skip timer.
        if ((checkRealImpressionReceived() || isShowCalled()) && !isClosed()) {
            if (listener != null) {
                // 关闭广告全屏
                listener.FAdsEndedFullscreen();
            }
            // If the timer fires, all show state is reset as if the ad had closed, the state is
            // marked broken so the stale ad is not shown, and a reload is attempted. onAdHidden,
            // restarts and load requests stop the timer.
            skipTimer.startTimer("interstitial", new TimerCallback() {
                @Override
                public void invoke() {
                    AdLog.Companion.write("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    interstitialStartLoad = false;
                    alreadyClosed = true;
                    showCalled = false;
                    isRetrying = false;
                    setRealImpressionReceived(false);
                    setQueueRewardStatesBroken(true);
                    restartAfterFail(null);
                }
            });
        } else {
            AdLog.Companion logger = AdLog.Companion;
            logger.write("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", checkRealImpressionReceived());
            logger.write("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        }
    }

    private void refreshAd(String adUnitId) {
        // Destroys and recreates the SDK object for the given unit and registers the listeners
        // again. While activity is null, mAd stays null.
        IUtil.IF(mAd, MaxInterstitialAd::destroy);
        mAd = null;
        if (activity != null) {
            mAd = new MaxInterstitialAd(adUnitId, activity);
            setAdListener(mAd);
        }
    }

    private void setAdListener(MaxInterstitialAd ad) {
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
        // The expiration listener passes the reloaded ad to setFadsAdExpiredFallback, so the
        // identity and revenue fields follow the replacement.
        ad.setExpirationListener(new ExpirationListener(this.listener,
                "interstitialMainExpiredReloaded",
                configFlags,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                revenueService,
                this::setFadsAdExpiredFallback));
    }

    private Unit setFadsAdExpiredFallback(MaxAd ad) {
        fillAdInfo(ad);
        return Unit.INSTANCE;
    }

    public final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getCreativeId() {
        return fadsCreativeId;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final boolean isShowCalled() {
        return showCalled;
    }

    public final void setShowCalled(boolean showCalled) {
        this.showCalled = showCalled;
    }

    public final void setShouldReward(boolean shouldReward) {
        this.shouldReward = shouldReward;
    }

    public final long getLastEventTime() {
        return this.lastEventTime;
    }

    private void setActiveFalse() {
        this.isActive = false;
    }

    public DalvaVelHandler getBreakHandler() {
        return this.dalvaVelHandler;
    }

    public final double getRevenue() {
        return revenue;
    }

    private AnalyticsSink getAnalyticsSink() {
        return analyticsSink;
    }

    public void setAnalyticsSink(AnalyticsSink analyticsSink) {
        this.analyticsSink = analyticsSink;
    }

    public void setCancelProtectionCallback(Function0 callback) {
        cancelProtectionCallback = callback;
    }

    public final void setActive(boolean active) {
        // Only a change to active while no load is running posts a check 1000 ms later. The check
        // deactivates when offline with the check on, starts a load when nothing is ready and no
        // show was called, and otherwise only logs. Every other call only logs.
        if (isActive != active && active && !interstitialStartLoad) {
            this.isActive = true;
            AdLog.Companion.write("interstitial setActive: %s ", active);
            queue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (configFlags.isFlagEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
                        setActiveFalse();
                    } else if (!isLoadedAndReady() && !isShowCalled()) {
                        restartAfterFail(null);
                    } else {
                        setActiveError(active);
                    }
                }
            }, 1000L);
        } else {
            setActiveError(active);
        }
        // Runs before the posted check, so the check sees the final value. For example,
        // setActive(false) right after setActive(true) leaves isActive false, and the check's
        // restart returns early.
        isActive = active;
    }

    public final void restartAfterFail() {
        // Resets the load and show state so the retry starts from scratch.
        loaded = false;
        interstitialStartLoad = false;
        setShowCalled(false);
        setRealImpressionReceived(false);
        skipTimer.stopTimer("interstitial");
        // While active, isRetrying blocks other restarts until the runnable posted after
        // retryBackoff.nextDelay() runs.
        if (isActive) {
            isRetrying = true;
            queue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetrying = false;
                    restartAfterFail(null);
                }
            }, retryBackoff.nextDelay());
        } else if (!configFlags.isFlagEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) || NetworkUtils.isNetworkConnected()) {
            AdLog.Companion.write("Interstitial, error to invoke feature isNeedCheckConnection: %s", NetworkUtils.isNetworkConnected());
        } else {
            setActiveFalse();
            notifySkipped(this.isColdStart ? "coldstart" : "hotstart");
        }
    }

    public void restartAfterFail(String type) {
        // The connectivity check comes before the active check, so an offline device sends a
        // skipped event even while inactive.
        if (configFlags.isFlagEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            setActiveFalse();
            notifySkipped(isColdStart ? "coldstart" : "hotstart");
        } else {
            if (!isActive) {
                return;
            }
            // Claims the attempt before any asynchronous work, so repeated calls while extras load
            // are only logged.
            if (!interstitialStartLoad && !isRetrying) {
                interstitialStartLoad = true;
                // Pending params and the pending ad unit are applied first, so the extras and the
                // request use them.
                applyPendingUpdates();
                if (ExtraParamsLoader.isEnabled(adParams.getExtraParamsConfig())) {
                    ExtraParamsLoader.load(this.activity, adParams, new ExtraParamsCallback() {
                        @Override
                        public void onLoaded(String key, Object value) {
                            // The load continues in the loader's callback. The type is kept so the
                            // request event still reports it.
                            loadWithExtras(key, value, type);
                        }
                    });
                } else {
                    loadWithExtras(null, null, type);
                }
            } else {
                AdLog.Companion logger = AdLog.Companion;
                logger.write("interstitial loading in process %s ", eventParams);
                logger.write("interstitial state, isInterstitialStartLoad: %s %s %s ", interstitialStartLoad, ", isShowCalled: ", showCalled);
            }
        }
    }

    public void loadWithExtras(String key, Object value, String type) {
        // Checks connectivity again, because time may have passed while extras loaded. If an ad is
        // already ready, no request is made and the loading flag is cleared.
        if (configFlags.isFlagEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            interstitialStartLoad = false;
            setActiveFalse();
            notifySkipped(isColdStart ? "coldstart" : "hotstart");
        } else {
            if (isLoadedAndReady()) {
                interstitialStartLoad = false;
                return;
            }
            skipTimer.stopTimer("interstitial");
            MaxAdUtils.resetLoadLog();
            // Clears the review creative id, so the close event for the next ad cannot show the
            // previous one.
            resetCreativeIdExt();
            eventParams.clear();
            eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
            eventParams.put("adUnit", adUnitId);
            ParamUtils.putOptional(eventParams, "type", type);
            ParamUtils.addCommonParams(eventParams);
            IUtil.IF(getAnalyticsSink(), sink -> sink.onRequest(eventParams));
            AdLog.Companion.write("interstitial load called %s ", eventParams);
            // Stops the previous ad's expiry timer before a new one is requested.
            stopManualExpiration("request for ads");
            landscapeAtRequest = adParams.isLandscape();
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_request", eventParams, EventPriority.IMPORTANT.getValue());
            }
            if (configFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
                // Records the request time for isInInterval and resets the repeat reason and the
                // auto-show event.
                loadAdTime = SystemClock.elapsedRealtime();
                adParams.setRepeatReason((String) null);
                adParams.setAutoShowEvent("ad_interstitial_request");
            }
            // No request is made while mAd is null.
            IUtil.IF(mAd, ad -> requestAd(key, value, ad));
        }
    }

    private void requestAd(String key, Object value, MaxInterstitialAd ad) {
        // The optional key and value go on first, then LocalExtras applies its own parameters
        // through the same setter.
        if (key != null) {
            ad.setLocalExtraParameter(key, value);
        }
        LocalExtras.apply(configFlags, adParams, ad::setLocalExtraParameter);
        // The hashes are compared before loadAd, so the later flags describe this request.
        configUnchanged = ParamUtils.isSame(adParams.getConfigHash(), adParams.getSavedConfigHash());
        IUtil.IF(getInitCallbackHolder().getInterstitialCallback(), callback -> callback.onLoadRequested(adUnitId));
        ad.loadAd();
        // Cleared only after a fresh request, so a broken state lasts until then.
        setQueueRewardStatesBroken(false);
        if (configFlags.isFlagEnabled(Feature.INTERSTITIAL_EXTRA_WF) && configFlags.isFlagEnabled(Feature.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
            IUtil.IF(extraWaterfallCallback, callback -> callback.invoke());
        }
    }

    private void applyPendingUpdates() {
        // Swaps in pending params with a new backoff, then switches to a pending ad unit. The
        // switch tells the callback and recreates the SDK object.
        AdParams pendingParams = this.pendingParams;
        if (pendingParams != null) {
            adParams = pendingParams;
            this.pendingParams = null;
            retryBackoff = new RetryBackoff(15000L, pendingParams.getRetryConfig());
            AdLog.Companion.write("interstitial updated fAdsParams ok: %s ", adParams);
        }
        if (!TextUtils.isEmpty(pendingAdUnitId)) {
            adUnitId = pendingAdUnitId;
            pendingAdUnitId = null;
            IUtil.IF(getInitCallbackHolder().getAdUnitCallback(), callback -> callback.onAdUnitChanged(adUnitId));
            refreshAd(adUnitId);
        }
    }

    private void fillAdInfo(MaxAd ad) {
        // Copies the ad's identity, format label, waterfall and processed revenue into fields.
        // onAdLoaded and the expiration reload both use it.
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        fadsCreativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adFormatLabel = ad.getFormat().getLabel();
        fadsAdReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        fadsRevenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        fadsWaterfallName = getWaterfallName(ad);
        providerPlacement = ad.getNetworkPlacement();
        fadsWaterfallTestName = MaxAdUtils.getWaterfallTestName(ad);
        revenueResult = revenueService.process(listener, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, ad.getRevenue(), adUnitId, networkName);
        revenue = revenueResult.getValue();
    }

    private String getWaterfallName(MaxAd ad) {
        // A missing waterfall or a missing name yields an empty string.
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName() : "";
    }

    private String getWaterfallName(MaxError error) {
        return error.getWaterfall() != null && error.getWaterfall().getName() != null ? error.getWaterfall().getName() : "";
    }

    private void reportError(String adUnitId, MaxError error) {
        // The name is the given ad unit when it is non-empty, otherwise networkName, otherwise an
        // empty string.
        String name = !TextUtils.isEmpty(adUnitId) ? adUnitId : (networkName == null ? "" : networkName);
        HashMap params = addNetworkAdUnit.INSTANCE.buildLoadErrorParams(name, fadsCreativeId, fadsAdReviewCreativeId,
                error != null ? String.valueOf(error.getCode()) : "",
                error != null ? ParamUtils.sanitize(error.getMessage()) : "");
        // The sink gets the map before common params are added, and the listener gets it after.
        IUtil.IF(getAnalyticsSink(), sink -> sink.onFailToShow(params));
        ParamUtils.addCommonParams(params);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoshow", params, EventPriority.IMPORTANT.getValue());
            listener.FAdsEndedFullscreen();
        }
    }

    public final void onShowFailed(String adUnit) {
        // A show that could not start marks the state broken, so the ad is not reused, and clears
        // the reward intent. It reports fail-to-show but schedules no reload.
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        shouldReward = false;
        if (configFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            adParams.setRepeatReason("repeatShowAfterFailToShow");
            adParams.setAutoShowEvent("ad_interstitial_failtoshow");
        }
        reportError(adUnit, new AdShowError("interstitial"));
    }

    private void setDisplayError(MaxError error) {
        eventParams.clear();
        // With a null error, only the creative ids, common params and network are sent. The sink
        // gets the map before common params and network are added.
        if (error != null) {
            eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
            eventParams.put("error", ParamUtils.sanitize(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", ParamUtils.sanitize(error.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }
        ParamUtils.putOptional(eventParams, "creative_id", fadsCreativeId);
        ParamUtils.putOptional(eventParams, "creative_id_ext", fadsAdReviewCreativeId);
        IUtil.IF(getAnalyticsSink(), sink -> sink.onFailToPlay(eventParams));
        ParamUtils.addCommonParams(eventParams);
        eventParams.put("network", NetworkNames.Companion.normalize(networkName));
        if (listener != null) {
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_interstitial_failtoplay", eventParams, EventPriority.DEFAULT.getValue());
        }
    }

    public final void onDisplayFailed(String adUnit, String network, String creativeId, String reviewCreativeId, MaxError error) {
        AdLog.Companion.write("interstitial onAdDisplayFailed: %s ", error);
        // Records the failing ad's identity first, so setDisplayError reports it.
        adUnitId = adUnit;
        networkName = network;
        fadsCreativeId = creativeId == null ? "" : creativeId;
        fadsAdReviewCreativeId = reviewCreativeId == null ? "" : reviewCreativeId;
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        shouldReward = false;
        setDisplayError(error);
        boolean autoShowOnFail = configFlags.isFlagEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL);
        if (autoShowOnFail) {
            adParams.setRepeatReason("repeatShowAfterFailToPlay");
            adParams.setAutoShowEvent("ad_interstitial_failtoplay");
        }
        // With post-bid mediation the handler receives the failure. Otherwise protection is
        // cancelled and a load is restarted, using the auto-show load type when that feature is
        // on.
        if (configFlags.isFlagEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            IUtil.IF(getBreakHandler(), handler -> handler.onInterstitialDisplayFailed(eventParams));
        } else {
            IUtil.IF(cancelProtectionCallback, callback -> {
                AdLog.Companion.write("interstitial onInterstitialAdFailToPlay, cancelProtectionInCaseNothingFullAdShown");
                callback.invoke();
            });
            if (autoShowOnFail) {
                restartAfterFail(adParams.getAutoShowLoadType());
            } else {
                restartAfterFail(null);
            }
        }
    }

    private void notifySkipped(String placement) {
        // Sends nothing while no listener is set.
        IUtil.IF(listener, ref -> sendSkippedEvent(placement, ref));
    }

    private void sendSkippedEvent(String placement, FAdsApplovinMaxListener ref) {
        HashMap<String, String> params = new HashMap<>();
        params.put("connection", NetworkUtils.getConnectionType(activity, false));
        params.put("placement", placement);
        params.put("event", "interstitialMainSkipped");
        ParamUtils.addCommonParams(params);
        ref.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
    }

    private void sendRequestStartedEvent(String adUnit) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnit);
        ParamUtils.addCommonParams(params);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
        }
    }

    public boolean isClosed() {
        return alreadyClosed;
    }

    private boolean checkRealImpressionReceived() {
        return !isClosed() && isRealImpressionReceived;
    }

    private void resetCreativeIdExt() {
        creativeIdExt = "";
    }

    public final boolean isLoadedAndReady() {
        // Counts as ready when loaded is set or the SDK object reports ready, provided the state
        // is not broken. For example, loaded false and mAd.isReady() true gives true unless
        // queueRewardStatesBroken is set.
        if (!loaded && (mAd == null || !mAd.isReady())) {
            return false;
        }
        return !queueRewardStatesBroken;
    }

    public final void show() {
        // Processes the stored revenue again, because show() has no MaxAd to read from.
        revenueResult = revenueService.process(listener, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, getRevenue(), adUnitId, networkName);
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.Companion.normalize(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        ParamUtils.putOptional(eventParams, "revenue", revenueResult.getFormattedRevenue());
        ParamUtils.putOptional(eventParams, "creative_id", fadsCreativeId);
        ParamUtils.putOptional(eventParams, "creative_id_ext", fadsAdReviewCreativeId);
        eventParams.put("precision", fadsRevenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        ParamUtils.addCommonParams(eventParams);

        addNetworkAdUnit.INSTANCE.addNetworkAdUnit(eventParams, networkName, providerPlacement);
        ParamUtils.putOptional(eventParams, "waterfallTestName", fadsWaterfallTestName);

        IUtil.IF(getAnalyticsSink(), sink -> sink.onShow(eventParams));

        AdLog.Companion.write("interstitial show called %s ", eventParams);
        // Stops expiry, so the ad being shown is not replaced while it is on screen.
        stopManualExpiration("the display of the ad was invoked");
        showRevenueTracker.onShow(revenueResult.getFormattedRevenue());
        landscapeAtShow = adParams.isLandscape();
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_show", eventParams, EventPriority.DEFAULT.getValue());
            listener.FAdsStartedFullscreen();
        }

        // Cleared before showAd, so the loaded flag alone no longer counts as ready. With mAd null
        // the events are still sent but nothing is shown.
        loaded = false;
        if (mAd != null) {
            mAd.showAd();
        }
    }

    public final String getAdReviewCreativeId() {
        return fadsAdReviewCreativeId;
    }

    public final String getAdUnitId() {
        return adUnitId;
    }

    public void setPendingAdUnitId(String unitId) {
        // Applied at the next load attempt, which also recreates the SDK object.
        pendingAdUnitId = unitId;
    }

    /**
     * Logs the state that kept setActive from scheduling a load, and changes nothing.
     */
    private void setActiveError(boolean active) {
        AdLog.Companion logger = AdLog.Companion;
        logger.write("interstitial setActive Error active: %s ", active);
        logger.write("interstitial setActive Error isInterstitialStartLoad: %s ", interstitialStartLoad);
        logger.write("interstitial postDelayed setActive Error: ");
        logger.write("interstitial postDelayed setActive isLoad(): %s ", isLoadedAndReady());
        logger.write("interstitial postDelayed setActive isQueueRewardStatesBroken: %s ", queueRewardStatesBroken);
        logger.write("interstitial postDelayed setActive isShowCalled(): %s ", isShowCalled());
    }

    /**
     * Required by MaxAdViewAdListener; expand and collapse are not used for interstitials here.
     */
    @Override
    public void onAdCollapsed(MaxAd ad) {}

    @Override
    public void onAdExpanded(MaxAd ad) {}
}
