/*
 * Drives one AppLovin MAX interstitial through load, show, display, hide and failure, and turns
 * each SDK callback into analytics events for the host listener and an optional proxy state sink.
 * The constructor builds the MaxInterstitialAd, registers this object as its ad, revenue, review
 * and request listener, and calls loadAd. loadAd is guarded by isLoadStarted and isPendingRestart,
 * may swap in queued params or a segmented ad unit, and reaches the SDK through an optional
 * header-bidding auction and loadInternal. The callbacks copy ad metadata into shared fields,
 * rebuild the one eventParams map, and set or clear isLoaded, isLoadStarted, isShowCalled, closed
 * and isQueueRewardBroken, which isAdReady and later loads read. A failed load blocks new loads
 * for a delay posted on the main-thread handler, and setActive posts a delayed reload when the
 * controller becomes active.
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
import java.util.concurrent.atomic.AtomicInteger;

import com.almedex.applovinmax.AdFormat;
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
import usecase.FAdsAdParamsProvider;
import usecase.FAdsAdjustEvents;
import usecase.FAdsBackgroundTimeTracking;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;
import usecase.FAdsRevenueProcessor;
import usecase.SegmentationByAdUnitUseCase;

/**
 * The ad-view listener interface brings onAdCollapsed and onAdExpanded, which have empty bodies
 * here; every other callback updates state and reports events.
 */
class InterstitialFastAdController implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    private MaxInterstitialAd interstitialAd;
    /**
     * True from the moment loadAd accepts a request until a load result, a display, a hide,
     * resetLoadState, the protection timer or an early exit in loadInternal clears it; while it is
     * true, loadAd and setActive refuse to start another load.
     */
    private boolean isLoadStarted;
    /**
     * Revenue of the last loaded or displayed ad as resolved by revenueTracker; it feeds
     * updateFloor and getEffectiveRevenue, and showAd resolves it again.
     */
    private double revenue = 0.0;
    /**
     * Starts as the params default and is overwritten from each SDK callback, by switchAdUnit and
     * by applyPendingParams, so it names the unit of the latest event rather than a fixed setting.
     */
    private String adUnitId = "";
    private String networkName = "";
    private final SegmentationByAdUnitUseCase floorProvider;
    private final FAdsRevenueResolverUseCase revenueTracker;
    private FAdsApplovinMaxListener listener;
    /**
     * Built with 15000 and the params request delay; nextValue supplies the delay of the restart
     * block in resetLoadState, and each successful load calls resetIndex on it.
     */
    private IntervalSequence loadTimeout;
    private String placement = null;
    /**
     * Keyed with "interstitial": the closed-state protection starts it; hide, resetLoadState, each
     * new request and destroy stop it.
     */
    private final SkipTimer timer;
    /**
     * Run at the end of both onAdLoaded and onAdLoadFailed, so a caller learns that a load
     * finished whichever way it went.
     */
    private Function0 loadCallback;
    private Function0 displayCallback;
    /**
     * Optional proxy listener; each track helper is reached through acceptIfNotNull, so a null
     * sink only skips the sink call while the host listener still gets its event.
     */
    private FAdsAdInterstitialProxyStatesListener eventSink = null;
    private FAdsParams params;
    /**
     * Resolved revenue of the current ad, set by updateFromAd, onAdDisplayed and showAd;
     * onAdLoaded reads it just after updateFromAd has set it.
     */
    private FAdsRevenueDataModel revenueInfo;
    private final ImpressionRevenueListener impressionHandler;
    private FAdsRevenueProcessor showTracker;
    private FAdsBackgroundTimeTracking eventReporter;
    private boolean isLoaded;
    private Activity activity;
    /**
     * Receives every load failure with its ad unit and error after the failure event has been
     * sent.
     */
    private final AdLoadFailureInfo retryScheduler;
    /**
     * Picks "coldstart" or "hotstart" as the skip reason; the first load result, success or
     * failure, clears it.
     */
    private boolean isFirstLoad = true;
    private final FAdsImpressionUseCase revenueReporter;
    private final FeatureChecker featureFlags;
    /**
     * Read through isShowCalled; while true, the delayed reload in setActive does not start, and
     * closed-state protection can be armed.
     */
    private boolean isShowCalled = false;
    /**
     * True between onAdDisplayed and onAdHidden, a reset or the protection timer; together with
     * closed being false it makes shouldProtectClosedState true.
     */
    private boolean isImpressionReceived = false;
    /**
     * Armed by callers through setShouldRewardOnShow; onAdDisplayed consumes it to request one
     * reward, and display failures and skips disarm it.
     */
    private boolean shouldRewardOnShow = false;

    /**
     * Starts true and is false only from onAdDisplayed until onAdHidden or the protection timer
     * sets it back.
     */
    private boolean closed = true;
    /**
     * SystemClock.elapsedRealtime value in milliseconds taken at each display and each hide.
     */
    private long lastEventTime;
    /**
     * While true, isAdReady returns false even when an ad is loaded. Display failures, skips,
     * manual expiration and the protection timer set it, and only loadAdInstance clears it, right
     * after it has started an SDK load.
     */
    private boolean isQueueRewardBroken = false;
    private String tagValue = null;
    private FAdsAdParamsProvider adInfoProvider;

    private String creativeId = "";
    private String adFormat = "";
    private String adReviewCreativeId = "";
    private String revenuePrecision = "";
    private String dspId = "";

    private String waterfallName  = "";
    private String networkPlacement = "";
    private String dspName = "";
    /**
     * One map shared by all callbacks and by loadInternal, showAd and switchAdUnit; each clears
     * and refills it, and the same instance is handed to the sink and to the listener, so its
     * contents hold only until the next of these runs.
     */
    private final HashMap eventParams = new HashMap<>();
    private String waterfallTestName = "";
    /**
     * Set by onCreativeIdGenerated, cleared before each request in loadInternal, and sent as
     * creative_id_ext only in the close event.
     */
    private String generatedCreativeId = "";
    /**
     * Bound to the main looper, so the restart-block and setActive runnables run on the main
     * thread.
     */
    private final Handler handler;

    /**
     * Landscape value captured when the request is made in loadInternal; null means no request
     * value is held. It is cleared with extraFlag and showFlag on display and on load failure.
     */
    private Boolean flagValue;
    /**
     * True when the last request carried a content URL or neighbouring content URLs; it goes into
     * the flags of the loaded and displayed events.
     */
    private boolean extraFlag;
    /**
     * Initialised from whether the app is in the foreground; loadAd returns without work while it
     * is false, which is why the constructor sets it before its first loadAd.
     */
    private boolean isActive;
    /**
     * Params queued by setFadsParamsUpdated; they stay here until the next accepted loadAd, and
     * only when their ad unit is not empty.
     */
    private FAdsParams pendingParams = null;
    /**
     * Created lazily by getExpirationManager while the manual-expiration flag is on.
     */
    private FAdsExpiredUseCase expirationManager;
    /**
     * Set by resetLoadState after a failure while active and cleared by the posted runnable or the
     * protection timer; while set, loadAd logs and starts nothing.
     */
    private boolean isPendingRestart;
    /**
     * Counts loads that loadAd accepted; it is only used in log output.
     */
    private final AtomicInteger loadAttemptCount = new AtomicInteger(0);
    /**
     * Ad unit to switch to before the next load; updateFloor and resetSegmentation set it and
     * switchAdUnit consumes it and clears it.
     */
    private String targetAdUnitId = null;
    /**
     * Landscape value captured in showAd; onAdDisplayed prefers it over the params value current
     * at display time.
     */
    private Boolean showFlag;

    /**
     * Yields an empty string when the ad has no waterfall or the waterfall has no name, so callers
     * never store null.
     */
    private String getWaterfallName(MaxAd ad) {
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName() : "";
    }

    private String getErrorWaterfallName(MaxError error) {
        return error.getWaterfall() != null && error.getWaterfall().getName() != null? error.getWaterfall().getName(): "";
    }

    /**
     * Built on first use while the manual-expiration flag is on, from the params and activity
     * current at that moment. When the flag is off the instance is dropped, so turning the flag on
     * again later builds a fresh one that tracks no ad.
     */
    private FAdsExpiredUseCase getExpirationManager() {
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST)) {
            if (expirationManager == null) {
                expirationManager = new FAdsExpiredUseCaseImpl(params.getArrayOfNetworkExpiredInterstitialFast(), activity, AdFormat.INTERSTITIAL_FAST);
            }

            return expirationManager;
        } else {
            expirationManager = null;
            return expirationManager;
        }
    }

    /**
     * Forwards only the new expiration network list at once; every other value waits in
     * pendingParams until applyPendingParams runs.
     */
    private void syncParams(FAdsParams value) {
        if (getExpirationManager() != null) {
            getExpirationManager().setNetworksExpired(value.getArrayOfNetworkExpiredInterstitialFast());
        }
    }

    /**
     * Runs when the expiration reloader delivers a replacement ad, so cached metadata and revenue
     * follow the new ad; no event is sent from here.
     */
    private Unit handleExpiredReload(MaxAd ad) {
        updateFromAd(ad);
        return Unit.INSTANCE;
    }

    /**
     * Each track helper forwards the shared eventParams to one sink callback, so the caller must
     * fill the map before calling it.
     */
    private void trackClosed(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdHidden(this.eventParams);
    }

    private void trackFailedToPlay(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdDisplayFailed(this.eventParams);
    }

    private void trackShowCalled(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdShow(this.eventParams);
    }

    private void trackDisplayed(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdDisplayed(this.eventParams);
    }

    /**
     * Uses its own map instead of eventParams, so the request params already built in the shared
     * map are not disturbed; it runs only when the request-started flag is on.
     */
    private void trackRequestStarted(String adUnitId) {
        HashMap<String, String> event = new HashMap<>();
        event.put("event", "max_request_started");
        event.put("adUnit", adUnitId);
        FAdsConfigUtils.putMediation(event);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", event, FAdsEventPriority.DEFAULT.getValue());
        }
    }

    private void trackAdUnitChanged(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdUnitChanged(this.eventParams);
    }

    private void trackClicked(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdClicked(this.eventParams);
    }

    private void trackRequested(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdRequest(this.eventParams);
    }

    private void trackLoadFailed(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdLoadFailed(this.eventParams);
    }

    private void trackLoaded(FAdsAdInterstitialProxyStatesListener eventSink) {
        eventSink.onAdLoaded(this.eventParams);
    }

    private FAdsAdInterstitialProxyStatesListener getEventSink() {
        return this.eventSink;
    }

    /**
     * onAdLoaded passes the network name here; the expiration manager gets it with its remapped
     * form and onManualExpiration as the action for when the ad expires.
     */
    private void scheduleReload(String adUnitId) {
        if (getExpirationManager() != null) {
            getExpirationManager().onAdLoaded(adUnitId, NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adUnitId), () ->this.onManualExpiration());
        }
    }

    /**
     * loadInternal and showAd call this, so a new request or a show ends tracking of the previous
     * ad along with the given reason.
     */
    private void notifyExpiration(String reason) {
        if (getExpirationManager() != null) {
            getExpirationManager().onCancel(reason);
        }
    }

    private void setImpressionReceived(boolean showCalled) {
        this.isImpressionReceived = showCalled;
    }

    private void setQueueRewardBroken(boolean broken) {
        this.isQueueRewardBroken = broken;
    }

    /**
     * Example: closed false and isImpressionReceived true give true; once onAdHidden sets closed
     * and clears the impression, it is false.
     */
    private boolean shouldProtectClosedState() {
        return !isClosed() && this.isImpressionReceived;
    }

    // Recreates the ad with the default ad unit once the manually tracked ad has expired.
    private Unit onManualExpiration() {
        // Building a new ad drops the loaded one, and clearing isLoaded and marking the queue
        // broken keep isAdReady false until the new ad loads. No load is started here.
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST)) {
            recreateAd(params.getAdUnitInterstitialFastWF());
            isLoaded = false;
            setQueueRewardBroken(true);
            // Clearing isShowCalled also lets the delayed reload in setActive proceed later.
            setShowCalled(false);
        }
        return Unit.INSTANCE;
    }

    /**
     * Order matters: setupAd registers the listeners before loadAd(null) runs, and isActive is
     * read first because loadAd returns at once while it is false.
     */
    public InterstitialFastAdController(Activity activity, FAdsParams fAdsParams, FAdsApplovinMaxListener listener, ImpressionRevenueListener impressionManager, FAdsRevenueResolverUseCase revenueTracker, FAdsImpressionUseCase revenueReporter, FeatureChecker featureFlagsManager, SegmentationByAdUnitUseCase floorProvider, FAdsBackgroundTimeTracking eventReporter, FAdsAdParamsProvider adInfoProvider, FAdsRevenueProcessor showTracker, AdLoadFailureInfo retryScheduler) {
        this.adUnitId = fAdsParams.getAdUnitInterstitialFastWF();
        this.interstitialAd = new MaxInterstitialAd(this.adUnitId, activity);
        this.timer = new SkipTimer(activity);
        this.params = fAdsParams;
        this.revenueTracker = revenueTracker;
        this.revenueReporter = revenueReporter;
        this.floorProvider = floorProvider;
        this.eventReporter = eventReporter;
        this.adInfoProvider = adInfoProvider;
        this.showTracker = showTracker;
        // The same construction is repeated in applyPendingParams whenever queued params take
        // effect.
        this.loadTimeout = new IntervalSequence(15000L, fAdsParams.getInterstitialRequestDelay());
        this.activity = activity;
        this.listener = listener;
        this.impressionHandler = impressionManager;
        this.featureFlags = featureFlagsManager;
        this.retryScheduler = retryScheduler;
        this.handler = new Handler(Looper.getMainLooper());
        this.isActive = LifecycleHelper.isAppInForeground();
        setupAd(this.interstitialAd);
        loadAd(null);
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // updateFromAd runs first so revenueInfo, revenue and the creative fields read below
        // belong to this ad.
        updateFromAd(ad);

        // The map is rebuilt from scratch for the load event, dropping whatever the request left
        // in it.
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo info = adInfoProvider.getNetworkResponseInfo(ad);
        if (info != null) {
            // Flags describe the request only: bidding, ad type, the landscape value captured at
            // request and whether content URLs were sent; the show value does not exist yet.
            final FAdsFlagsParams flag =  new FAdsFlagsParams.Builder().setBidding(info.isBidding()).setAdType("interstitial").setRequestIsLandscape(this.flagValue).setContentUrlParams(this.extraFlag).build();
            eventParams.put("flags", adInfoProvider.getNetworkName(flag));
        }

        FAdsConfigUtils.putMediation(this.eventParams);
        // The sink is called before floor_from is added, while the ad_interstitial_cached event
        // sent later carries it.
        ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> { this.trackLoaded((FAdsAdInterstitialProxyStatesListener) eventSink); });
        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), this.eventParams);
        addFloorParam(this.eventParams);
        Logger.Default.printLog("interstitialFast loaded %s ", this.eventParams);
        FAdsWaterfallLogger.printWaterfallInfo(ad);
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(activity, true, null);

        // isLoaded lets isAdReady report true without asking the SDK, and clearing isLoadStarted
        // lets loadAd accept the next request.
        isLoaded = true;
        isLoadStarted = false;
        if (isFirstLoad) {
            isFirstLoad = false;
        }
        // Resetting the sequence means the next failure starts its restart delays from the
        // beginning again.
        loadTimeout.resetIndex();
        scheduleReload(this.networkName);

        // Picks the segmentation unit for the next load from this ad's revenue; the actual switch
        // waits until switchAdUnit runs inside the next loadAd.
        updateFloor(this.revenue);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_cached", this.eventParams, FAdsEventPriority.DEFAULT.getValue());
        }

        ExtensionsKt.acceptIfNotNull(loadCallback, (loadCallback) -> { ((Function0)loadCallback).invoke(); });
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // The request-time flags are dropped because no ad from this request will be displayed.
        this.extraFlag = false;
        this.flagValue = null;
        this.showFlag = null;
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(activity, false, error.toString());

        waterfallName = getErrorWaterfallName(error);
        // Takes the unit the SDK reports, so the events and the segmentation check below refer to
        // the unit that failed.
        this.adUnitId = adUnitId;
        waterfallTestName = FAdsWaterfallLogger.getErrorWaterfallTestName(error);
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", this.adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsConfigUtils.putMediation(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> {this.trackLoadFailed((FAdsAdInterstitialProxyStatesListener) eventSink); });
        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), this.eventParams);
        FAdsWaterfallLogger.printErrorWaterfallInfo(error);
        Logger.Default.printLog("interstitialFast failed to load %s ", this.eventParams);
        isLoadStarted = false;

        // With segmentation on and a non-default unit failing, the next load is pointed back at
        // the default unit.
        resetSegmentation();

        if (isFirstLoad) {
            isFirstLoad = false;
        }

        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failed", this.eventParams, FAdsEventPriority.DEFAULT.getValue());
        }

        retryScheduler.onAdLoadFailed(adUnitId, error);

        // Besides clearing the load and show flags, this blocks new loads for a while when active;
        // nothing here starts a new load.
        resetLoadState();

        ExtensionsKt.acceptIfNotNull(this.loadCallback, (loadCallback) -> { ((Function0) loadCallback).invoke(); });
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Unpacks the ad so handleDisplayFailed can also be called by code that has no MaxAd.
        handleDisplayFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), error);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // closed and the impression flag together arm shouldProtectClosedState until onAdHidden.
        this.closed = false;
        setImpressionReceived(true);

        creativeId = ad.getCreativeId() != null ? ad.getCreativeId(): "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId(): "";
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        // Revenue is resolved again from the displayed ad, since it may differ from the one seen
        // at load.
        revenueInfo = this.revenueTracker.createRequest(this.listener, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF,  ad.getRevenue(), adUnitId, networkName);
        revenue = revenueInfo.getDoubleRevenue();

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", this.adUnitId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        // An unset placement or tag is sent as an empty string rather than left out.
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", waterfallName);
        addFloorParam(this.eventParams);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        MaxNetworkResponseInfo info = adInfoProvider.getNetworkResponseInfo(ad);
        if (info != null) {
            // The show landscape value comes from showAd when it captured one, otherwise from the
            // params now in force.
            final FAdsFlagsParams flag =  new FAdsFlagsParams.Builder().setBidding(info.isBidding()).setAdType("interstitial").setRequestIsLandscape(this.flagValue).setShowIsLandscape(this.showFlag != null? this.showFlag: this.params.isLandscape()).setContentUrlParams(this.extraFlag).build();
            eventParams.put("flags", adInfoProvider.getNetworkName(flag));
        }
        FAdsConfigUtils.putMediation(this.eventParams);
        ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> { this.trackDisplayed((FAdsAdInterstitialProxyStatesListener) eventSink); });
        Logger.Default.printLog("interstitialFast shown %s ", this.eventParams);
        // Uses the effective revenue, so a direct-sold impression is reported as -1; the returned
        // status then goes into the impression data.
        String status = FAdsConfigUtils.sendImpressionData(this.listener, this.getEffectiveRevenue(), this.adUnitId, this.networkName);

        if (this.impressionHandler != null) {
            this.impressionHandler.onImpression(status, ImpressionDataBuilder.Companion.buildImpressionData(this.networkName, this.adUnitId, this.adFormat, status, this.revenuePrecision));
        }

        if (this.listener != null) {
            // The immediate Adjust event goes first, then the regular impression event and the
            // revenue callback.
            FAdsAdjustEvents.Companion.sendImmediateAdjustEvent(this.listener, this.featureFlags, "ad_interstitial_impression", eventParams, FAdsEventPriority.DEBUG.getValue(), this.params);
            this.listener.FAdsEvent("ad_interstitial_impression", eventParams, FAdsEventPriority.DEBUG.getValue());
            this.listener.FAdsOnImpressionRevenue(2, this.revenueInfo.getStringRevenue());
        }

        // Clearing request and show flags gives the next ad a clean start, and isLoaded false
        // leaves isAdReady to the SDK until the next load succeeds.
        extraFlag = false;
        flagValue = null;
        showFlag = null;
        lastEventTime = SystemClock.elapsedRealtime();
        isLoaded = false;
        isLoadStarted = false;
        // The display callback, when set, cancels the protection a caller armed in case no
        // fullscreen ad appeared.
        ExtensionsKt.acceptIfNotNull(displayCallback, (displayCallback) -> {cancelProtectionAfterDisplay((Function0) displayCallback); });

        boolean autoShowRewardNeeded = featureFlags.isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED);
        boolean rewardedNotLoading = !params.isRewardedLoading();

        // A reward is requested only when the auto-show flag is on, no rewarded load is running
        // and a caller armed shouldRewardOnShow; disarming it afterwards means one display gives
        // one reward, and any other case is just logged.
        if (autoShowRewardNeeded && rewardedNotLoading && shouldRewardOnShow) {
            ExtensionsKt.acceptIfNotNull(listener, (maxListener) -> {((FAdsApplovinMaxListener) maxListener).FAdsShouldReward(); });
            shouldRewardOnShow = false;
        }
        else {
            Logger.Default.printLog("IS_AUTO_SHOW_INTER_REWARDED_NEEDED: %s, %s, %s", autoShowRewardNeeded, rewardedNotLoading, shouldRewardOnShow);
        }
    }

    private static void cancelProtectionAfterDisplay(Function0 displayCallback) {
        Logger.Default.printLog("interstitialFast onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
        displayCallback.invoke();
    }

    /**
     * Public so callers without a MaxAd can report a failed display; null creative ids become
     * empty strings.
     */
    public final void handleDisplayFailed(String adUnitId, String networkName, String creativeId, String reviewCreativeId, MaxError error) {
        Logger.Default.printLog("interstitialFast onAdDisplayFailed: %s ", error.toString());
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId != null ? creativeId : "";
        adReviewCreativeId = reviewCreativeId != null ? reviewCreativeId : "";

        // Marking the queue broken keeps isAdReady false until loadAdInstance starts a new load,
        // and the reward is disarmed.
        setQueueRewardBroken(true);
        setShowCalled(false);
        this.shouldRewardOnShow = false;

        reportPlayFailure(error);
    }

    /**
     * Builds its own map, leaving eventParams untouched; the given string is sent as the
     * placement.
     */
    private void sendSkipEvent(String string, FAdsApplovinMaxListener listener) {
        HashMap<String, String> event = new HashMap<>();
        event.put("connection", NetworkState.getConnectionType(activity, false));
        event.put("placement", string);
        event.put("event", "interstitialFastSkipped");
        FAdsConfigUtils.putMediation(event);

        listener.FAdsEvent("ad_sdk_data", event, FAdsEventPriority.DEFAULT.getValue());
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Ends the show cycle: the show and impression flags clear, closed returns to true and the
        // hide time is stamped.
        this.isShowCalled = false;
        this.closed = true;
        setImpressionReceived(false);
        this.lastEventTime = SystemClock.elapsedRealtime();

        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId(): "";
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        // The generated creative id is sent only here, and loadInternal clears it for the next
        // request.
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", generatedCreativeId);
        FAdsConfigUtils.putMediation(eventParams);
        ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> { this.trackClosed((FAdsAdInterstitialProxyStatesListener) eventSink); });
        Logger.Default.printLog("interstitialFast closed %s ", eventParams);

        if (listener != null) {
            // The host hears that fullscreen ended before it gets the close event.
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_interstitial_close", eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }

        // No reload starts here; the next one comes from setActive or an explicit loadAd, and the
        // stopped timer means the protection no longer fires.
        this.isLoaded = false;
        this.isLoadStarted = false;
        this.timer.stopTimer("interstitial");
    }

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // revenueReporter gets the raw SDK revenue, while revenueTracker gets getEffectiveRevenue,
        // which is built from the stored network name and revenue rather than this ad's.
        revenueReporter.loadAd(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getRevenue(), listener);
        revenueTracker.handleAd(ad, listener, FAdsAdType.INTERSTITIAL, getEffectiveRevenue());
        Logger.Default.printLog("interstitialFast onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId(): "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId(): "";
        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsConfigUtils.putMediation(eventParams);

        ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> { this.trackClicked((FAdsAdInterstitialProxyStatesListener) eventSink); });
        // eventReporter and the sink see the map before EVENT_ID and USER_ID are added; the
        // immediate events below carry both, with a fresh UUID per click.
        eventReporter.onTrackingStart("ad_interstitial_click", eventParams);
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", params.getUserId());
        Logger.Default.printLog("interstitialFast clicked %s ", eventParams);

        if (listener != null) {
            listener.FAdsEventImmediately("ad_interstitial_click", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEventImmediatelyAdjust(FAdsAdjustEvents.Companion.getAdjustToken("ad_interstitial_click"), eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        if (this.featureFlags.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            // Request-started events are sent only while this feature flag is on.
            trackRequestStarted(adUnitId);
        }
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        this.generatedCreativeId = creativeId;
        Logger.Default.printLog("interstitialFast. Creative id generated");
    }

    /**
     * Runs for each new SDK object, so a rebuilt ad keeps this controller as listener; the
     * expiration reloader passes replacement ads to handleExpiredReload.
     */
    private void setupAd(MaxInterstitialAd maxInterstitialAd) {
        maxInterstitialAd.setListener(this);
        maxInterstitialAd.setRevenueListener(this);
        maxInterstitialAd.setAdReviewListener(this);
        maxInterstitialAd.setRequestListener(this);
        ExpiredAdReloadListener reloader = new ExpiredAdReloadListener(this.listener, "interstitialFastExpiredReloaded" , featureFlags, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF, revenueTracker, (expiredAd) -> this.handleExpiredReload(expiredAd));
        maxInterstitialAd.setExpirationListener(reloader);
    }

    /**
     * A second call before the next load replaces the queued params; only the expiration list is
     * applied now.
     */
    public final void setFadsParamsUpdated(FAdsParams value) {
        pendingParams = value;
        syncParams(value);
        Logger.Default.printLog("interstitialFast setFadsParamsUpdated ok %s ", value);
    }

    // Swaps in parameters queued by setFadsParamsUpdated before the next load.
    private void applyPendingParams() {
        // Params with an empty ad unit are not applied and stay queued.
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitInterstitialFastWF())) {
            adUnitId = pendingParams.getAdUnitInterstitialFastWF();
            params = pendingParams;
            pendingParams = null;
            loadTimeout = new IntervalSequence(15000L, params.getInterstitialRequestDelay());
            // The SDK object is rebuilt for the new unit before switchAdUnit and the load run.
            recreateAd(adUnitId);
            Logger.Default.printLog("interstitialFast updated fAdsParams ok: %s ", params);
            Logger.Default.printLog("interstitialFast a new adUnitInterstitial: %s ", params.getAdUnitInterstitialFastWF());
        }
    }

    /**
     * The old object is destroyed first; with no activity, as after destroy, the field stays null
     * and loadInternal sends no SDK request.
     */
    private void recreateAd(String adUnitId)  {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
        }

        interstitialAd = null;
        if (activity != null) {
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            setupAd(interstitialAd);
        }
    }

    private void markInactive() {
        this.isActive = false;
    }

    /**
     * Dumps the state that stopped setActive from scheduling a reload.
     */
    private void logSetActiveError(boolean isActive) {
        Logger.Default.printLog("interstitialFast setActive Error active: %s ", isActive);
        Logger.Default.printLog("interstitialFast setActive Error isInterstitialStartLoad: %s", this.isLoadStarted);
        Logger.Default.printLog("interstitialFast postDelayed setActive Error: ");
        Logger.Default.printLog("interstitialFast postDelayed setActive isLoad(): %s ", isAdReady());
        Logger.Default.printLog("interstitialFast postDelayed setActive isQueueRewardStatesBroken: %s ", isQueueRewardBroken);
        Logger.Default.printLog("interstitialFast postDelayed setActive isShowCalled(): %s ", this.isShowCalled());
        Logger.Default.printLog("interstitialFast is not possible to restart interstitialFast,WF has started before: %s ", this.loadAttemptCount.get());
    }

    /**
     * A null current unit counts as not overridden.
     */
    private boolean isAdUnitOverridden() {
        return adUnitId != null && !adUnitId.equals(params.getAdUnitInterstitialFastWF());
    }

    private boolean isSegmentationByAdUnit() {
        return featureFlags.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Points the next load at the default unit; switchAdUnit performs the change on the next
     * accepted loadAd.
     */
    private void resetSegmentation() {
        if (isSegmentationByAdUnit() && isAdUnitOverridden()) {
            Logger.Default.printLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitialFast]");
            this.targetAdUnitId = this.params.getAdUnitInterstitialFastWF();
        }
    }

    private void notifySkipped(String reason) {
        ExtensionsKt.acceptIfNotNull(this.listener, (listener) -> { this.sendSkipEvent(reason, (FAdsApplovinMaxListener) listener); });
    }

    /**
     * Called after every load failure and open to callers; it clears the load, show and impression
     * state and stops the protection timer.
     */
    public final void resetLoadState() {
        this.isLoaded = false;
        this.isLoadStarted = false;
        setShowCalled(false);
        setImpressionReceived(false);
        this.timer.stopTimer("interstitial");

        // While active, isPendingRestart makes loadAd refuse until the next loadTimeout interval
        // has passed; the runnable only lifts the block and starts no load itself.
        if (isActive) {
            this.isPendingRestart = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InterstitialFastAdController.this.isPendingRestart = false;
                }
            }, loadTimeout.nextValue());
        } else if (this.featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            markInactive();
            notifySkipped(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            Logger.Default.printLog("InterstitialFast, error to invoke feature isNeedCheckConnection: %s", NetworkState.isNetworkConnected());
        }
    }

    public boolean isClosed() {
        return this.closed;
    }

    // Ends the fullscreen state on a timer in case the SDK never reports the ad as hidden.
    public void enableProtectionInCaseClosedStateNotReceived() {
        // Read with precedence as (not protected and not show called) or closed: nothing is armed
        // when the ad is already closed or neither an impression nor a show call is pending.
        // Otherwise fullscreen ends now and the timer resets state later.
        if (!shouldProtectClosedState() && !isShowCalled() || isClosed()) {
            Logger.Default log = Logger.Default;
            log.printLog("interstitialFast enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", shouldProtectClosedState());
            log.printLog("interstitialFast enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        } else {
            if (listener != null) {
                listener.FAdsEndedFullscreen();
            }
            // If onAdHidden arrives first it stops this timer, so the reset below runs only when
            // no hide was seen.
            timer.startTimer("interstitial", new VoidAction() {
                @Override
                public void invoke() {
                    Logger.Default.printLog("interstitialFast stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    InterstitialFastAdController.this.setShowCalled(false);
                    InterstitialFastAdController.this.isLoadStarted = false;
                    InterstitialFastAdController.this.closed = true;
                    InterstitialFastAdController.this.isShowCalled = false;
                    InterstitialFastAdController.this.isPendingRestart = false;
                    InterstitialFastAdController.this.setImpressionReceived(false);
                    // Marking the queue broken keeps isAdReady false until a new load starts.
                    InterstitialFastAdController.this.setQueueRewardBroken(true);
                }
            });
        }
    }

    /**
     * With a null error only the creative ids, mediation and network are sent; the sink sees the
     * map before mediation and network are added.
     */
    private void reportPlayFailure(MaxError error) {
        eventParams.clear();

        if (error != null) {
            eventParams.put("connection", NetworkState.getConnectionType(activity, false));
            eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", FAdsConfigUtils.truncateToMax(error.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }

        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        ExtensionsKt.acceptIfNotNull(getEventSink(), (sink) -> { this.trackFailedToPlay((FAdsAdInterstitialProxyStatesListener) sink);});
        FAdsConfigUtils.putMediation(eventParams);
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        if (listener != null) {
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_interstitial_failtoplay", eventParams, FAdsEventPriority.DEFAULT.getValue());
        }
    }

    private void reportShowFailure(String adUnitId, MaxError error) {
        // An empty name falls back to the network name.
        String name;
        // An empty adUnitId is reassigned to networkName inside the condition; only a null
        // networkName gives an empty name, while a non-empty adUnitId is used as it is.
        if (TextUtils.isEmpty(adUnitId) && (adUnitId = this.networkName) == null) {
            name = "";
        } else {
            name = adUnitId;
        }

        // This local map shadows the params field and is separate from eventParams, so the shared
        // map is untouched; a null error gives empty code and message.
        HashMap params = AdEventParamsBuilder.INSTANCE.buildLoadErrorParams(name, creativeId, adReviewCreativeId, error != null? String.valueOf(error.getCode()): "", error != null? FAdsConfigUtils.truncateToMax(error.getMessage()): "");
        ExtensionsKt.acceptIfNotNull(getEventSink(), (sink) -> { ((FAdsAdInterstitialProxyStatesListener) sink).onAdFailedToShow(params);});
        FAdsConfigUtils.putMediation(params);
        if (this.listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoshow", params, FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsEndedFullscreen();
        }
    }

    /**
     * The given string goes into the name slot of the show failure, so an empty one falls back to
     * the network name; a StubMaxError built with "interstitial" supplies the code and message.
     */
    public final void skipWithPlacement(String event) {
        setQueueRewardBroken(true);
        setShowCalled(false);
        this.shouldRewardOnShow = false;
        reportShowFailure(event, new StubMaxError("interstitial"));
    }

    public final boolean isShowCalled() {
        return this.isShowCalled;
    }

    public final void setShowCalled(boolean value) {
        this.isShowCalled = value;
    }

    public String getTag() {
        return this.tagValue;
    }

    public String getPlacement() {
        return this.placement;
    }

    /**
     * Example: isLoaded false, SDK ready and queue not broken give true; isLoaded true with the
     * queue broken gives false.
     */
    public final boolean isAdReady() {
        return (this.isLoaded || this.interstitialAd != null && this.interstitialAd.isReady()) && !this.isQueueRewardBroken;
    }

    /**
     * No readiness check is made here; the SDK showAd is called whenever the object exists, and
     * success or failure arrives through onAdDisplayed or onAdDisplayFailed.
     */
    public final void showAd() {
        // Revenue is resolved again from the stored value and unit, so the show event and
        // showTracker use current settings.
        this.revenueInfo =  this.revenueTracker.createRequest(listener, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF, this.revenue, this.adUnitId,  this.networkName);
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", this.adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "revenue", this.revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        addFloorParam(this.eventParams);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> { this.trackShowCalled((FAdsAdInterstitialProxyStatesListener) eventSink); });
        FAdsConfigUtils.putMediation(eventParams);
        Logger.Default.printLog("interstitialFast show called %s ", this.eventParams);
        // A shown ad must no longer expire, so its tracking is cancelled before the show.
        notifyExpiration("the display of the ad was invoked");
        this.showTracker.onRevenue(this.revenueInfo.getStringRevenue());
        // Captured here so onAdDisplayed reports the orientation at show time even if params
        // change meanwhile.
        this.showFlag = params.isLandscape();

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitial_show", eventParams, FAdsEventPriority.DEFAULT.getValue());
            this.listener.FAdsStartedFullscreen();
        }

        // isLoaded clears before the SDK call, so isAdReady now depends on the SDK object alone.
        this.isLoaded = false;
        if (this.interstitialAd != null) {
            this.interstitialAd.showAd();
        }
    }

    public final void setShouldRewardOnShow(boolean value) {
        this.shouldRewardOnShow = value;
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * setActive(false) leaves isActive false, so later loadAd calls return early; with the
     * activity gone, recreateAd builds no new object.
     */
    public final void destroy() {
        setActive(false);
        this.timer.stopTimer("interstitial");

        ExtensionsKt.acceptIfNotNull(interstitialAd, (ad) -> {((MaxInterstitialAd) ad).destroy(); });
        interstitialAd = null;
        activity = null;
    }

    public final void setTag(String tag) {
        this.tagValue = tag;
    }

    public final void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setLoadCallback(Function0 function) {
        this.loadCallback = function;
    }

    public void setEventSink(FAdsAdInterstitialProxyStatesListener sink) {
        eventSink = sink;
    }

    /**
     * Example: with segmentation on, a revenue for which formatValue returns "B" while adUnitId is
     * "A" sets targetAdUnitId to "B"; a returned "A" leaves the target as it was.
     */
    public void updateFloor(double revenue) {
        if (isSegmentationByAdUnit()) {
            String segmentAdUnitId = floorProvider.formatValue(revenue, FAdsAdType.INTERSTITIAL);
            if (!segmentAdUnitId.equals(this.adUnitId)) {
                this.targetAdUnitId = segmentAdUnitId;
            }
        }
    }

    /**
     * Adds the floor parsed from the current unit only while segmentation is on.
     */
    public void addFloorParam(HashMap map) {
        if (isSegmentationByAdUnit()) {
            FAdsConfigUtils.putIfNotEmpty(map, "floor_from", String.valueOf(floorProvider.parseValue(adUnitId, FAdsAdType.INTERSTITIAL)));
        }
    }

    /**
     * Runs only inside loadAd after queued params apply. Example: adUnitId "A" and target "B"
     * produce an event with adUnit A and adUnit_target B and each unit's parsed floor, then "B"
     * becomes current and the target clears.
     */
    private void switchAdUnit() {
        if (isSegmentationByAdUnit() && this.targetAdUnitId != null && !this.targetAdUnitId.equals(this.adUnitId)) {
            String fromAdUnit = String.valueOf(floorProvider.parseValue(adUnitId, FAdsAdType.INTERSTITIAL));
            String targetAdUnit = String.valueOf(floorProvider.parseValue(targetAdUnitId, FAdsAdType.INTERSTITIAL));
            eventParams.clear();
            FAdsConfigUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
            FAdsConfigUtils.putIfNotEmpty(eventParams, "adUnit_target", targetAdUnitId);
            FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from", fromAdUnit);
            FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from_target", targetAdUnit);
            FAdsConfigUtils.putMediation(eventParams);

            ExtensionsKt.acceptIfNotNull(getEventSink(), (sink) -> { this.trackAdUnitChanged((FAdsAdInterstitialProxyStatesListener) sink);});
            adUnitId = targetAdUnitId;
            targetAdUnitId = null;
            // The SDK object is rebuilt for the target before loadInternal sends its request.
            recreateAd(adUnitId);

            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_adunit_changed", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            }

            Logger.Default log = Logger.Default;
            log.printLog("[Segmentation WF by adUnit] loading with new adunit [interstitialFast]");
        }
    }

    public final void setActive(boolean isActive) {
        // Only a change from inactive to active with no load running schedules work; every other
        // call just logs state.
        if (this.isActive != isActive && isActive && !this.isLoadStarted) {
            this.isActive = true;
            Logger.Default.printLog("interstitialFast setActive: %s ", isActive);
            // After 1000 ms the runnable marks inactive when offline with the check on, loads when
            // nothing is ready and no show is pending, or logs otherwise.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
                        markInactive();
                    } else if (!InterstitialFastAdController.this.isAdReady() && !InterstitialFastAdController.this.isShowCalled()) {
                        loadAd(null);
                    } else {
                        InterstitialFastAdController.this.logSetActiveError(isActive);
                    }

                }
            }, 1000L);
        } else {
            logSetActiveError(isActive);
        }

        // Assigned in every case, so a false call within the delay makes the posted loadAd return
        // early.
        this.isActive = isActive;
    }

    public void loadAd(String loadType) {
        // The connection check comes before the isActive test, so an offline skip is reported even
        // while inactive.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            markInactive();
            notifySkipped(this.isFirstLoad ? "coldstart" : "hotstart");
        } else {
            if (!isActive) {
                return;
            }

            if (!this.isLoadStarted && !this.isPendingRestart) {
                // Set before the params swap and the ad unit switch, so that a reentrant call is
                // refused. The load, display and close callbacks clear it, as do resetLoadState,
                // the protection timer and a loadInternal that sends no request.
                this.isLoadStarted = true;
                applyPendingParams();
                switchAdUnit();
                loadAttemptCount.incrementAndGet();

                // With bids present, the auction result supplies the extra-parameter key and
                // value; without them loadInternal gets nulls and sets no bid parameter.
                if (HeaderBiddingManager.hasBids(params.getBidParams())) {
                    HeaderBiddingManager.startAuction(activity, params, new AuctionCallback() {
                        @Override
                        public void onResult(String placement, Object data) {
                            loadInternal(placement, data, loadType);
                        }
                    });
                } else {
                    loadInternal(null, null, loadType);
                }
            } else {
                Logger.Default log = Logger.Default;
                log.printLog("interstitialFast loading in process %s ", eventParams);
                log.printLog("interstitialFast state, isInterstitialStartLoad: %s %s ", this.isLoadStarted, this.isShowCalled);
            }
        }
    }

    public void loadInternal(String key, Object value, String loadType) {
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            this.isLoadStarted = false;
            markInactive();
            notifySkipped(this.isFirstLoad ? "coldstart" : "hotstart");
        } else {
            // An ad that is already ready ends the attempt without a request and reopens loadAd.
            if (this.isAdReady()) {
                this.isLoadStarted = false;
                return;
            }

            // A new request supersedes any running closed-state protection.
            this.timer.stopTimer("interstitial");
            FAdsWaterfallLogger.startInterstitialTimer();
            clearGeneratedCreativeId();
            eventParams.clear();
            eventParams.put("connection", NetworkState.getConnectionType(activity, false));
            eventParams.put("adUnit", adUnitId);
            FAdsConfigUtils.putIfNotEmpty(this.eventParams, "type", loadType);
            addFloorParam(this.eventParams);
            ExtensionsKt.acceptIfNotNull(getEventSink(), (eventSink) -> { this.trackRequested((FAdsAdInterstitialProxyStatesListener) eventSink);});
            FAdsConfigUtils.putMediation(eventParams);
            Logger.Default.printLog("interstitialFast load called %s ", eventParams);
            notifyExpiration("request for ads");
            // The request orientation is captured now so the load and display flags describe this
            // request.
            flagValue = params.isLandscape();

            if (this.listener != null) {
                this.listener.FAdsEvent("ad_interstitial_request", eventParams, FAdsEventPriority.IMPORTANT.getValue());
            }
            ExtensionsKt.acceptIfNotNull(interstitialAd, (ad) -> { loadAdInstance(key, value, (MaxInterstitialAd) ad); });
        }
    }

    private void loadAdInstance(String key, Object value, MaxInterstitialAd ad) {
        // The auction key, when present, is set on the SDK object before the content URL
        // parameters and the load.
        if (key != null) {
            ad.setLocalExtraParameter(key, value);
        }

        AppLovinSdkWrapper.applyContentUrlParams(featureFlags, params, ad::setLocalExtraParameter);
        // Records whether content URLs went into this request, for the flags of later events.
        extraFlag = FAdsConfigUtils.hasAnyValue(params.getContentUrl(), params.getNeighbouringContentUrls());
        ad.loadAd();
        // Cleared only once a real SDK load has started, so isAdReady can turn true again.
        setQueueRewardBroken(false);
    }

    private void clearGeneratedCreativeId() {
        this.generatedCreativeId = "";
    }

    /**
     * Null creative, review and DSP values become empty strings; the unit, network and precision
     * are taken as the SDK gives them.
     */
    private void updateFromAd(MaxAd ad) {
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        adFormat = ad.getFormat().getLabel();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        revenueInfo = this.revenueTracker.createRequest(listener, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF,  ad.getRevenue(), adUnitId,  networkName);
        revenue = revenueInfo.getDoubleRevenue();
    }

    // Direct-sold impressions are reported with a revenue of -1.
    public final double getEffectiveRevenue() {
        // The match ignores case, so "applovin_directsold" also yields -1.0; any other network,
        // say with revenue 0.02, returns 0.02.
        return this.networkName != null && this.networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD") ? -1.0 : this.revenue;
    }

    public final void setListener(FAdsApplovinMaxListener value) {
        this.listener = value;
    }

    public final double getRevenue() {
        return this.revenue;
    }

    /**
     * Milliseconds of elapsedRealtime at the last display or hide, zero before either has
     * happened.
     */
    public final long getLastEventTime() {
        return this.lastEventTime;
    }
}
