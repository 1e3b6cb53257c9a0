/*
 * Runs one full-screen "interstitial extra" ad slot on the MAX SDK. The manager owns a
 * MaxInterstitialAd, registers itself as every listener on it, starts a load from the constructor,
 * and reloads after hides, failures and expirations. Control runs from startLoad through an
 * optional header-bidding auction to loadAd and loadAdInstance, then returns through the SDK
 * callbacks. Each callback rebuilds the shared eventParams map and forwards a named event to the
 * listener. The flags adReady, loadInProgress, delayedRetryPending, showCalled, canLoad,
 * impressionReceived and rewardStatesBroken decide which step may run next, while active and the
 * connection feature decide whether reloads are scheduled at all.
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
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCase;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCaseImpl;
import events.AdLoadFailureInfo;
import events.ExpiredAdReloadListener;
import features.Feature;
import features.FeatureChecker;
import kotlin.Unit;
import logging.Logger;
import revenue.ImpressionRevenueListener;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsAdjustEvents;
import usecase.FAdsBackgroundTimeTracking;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;
import usecase.FAdsRevenueProcessor;
import usecase.SegmentationByAdUnitUseCase;
import com.almedex.applovinmax.FAdsAdInterstitialProxyStatesListener;

class InterstitialExtraAdManager implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    /**
     * Passed as the ad type to the flags builder in onAdDisplayed and onAdLoaded.
     */
    private static final String AD_DEFAULT_FORMAT = "interstitial";
    private static final String AD_INTERSTITIAL_EXTRA_FAIL_EVENT = "ad_interstitialExtra_failed";
    private static final String AD_INTERSTITIAL_EXTRA_CACHED_EVENT = "ad_interstitialExtra_cached";
    private static final String AD_INTERSTITIAL_EXTRA_CLOSE_EVENT = "ad_interstitialExtra_close";
    private static final String AD_INTERSTITIAL_EXTRA_IMPRESSION_EVENT = "ad_interstitialExtra_impression";
    private static final String AD_INTERSTITIAL_EXTRA_SHOW_EVENT = "ad_interstitialExtra_show";
    /**
     * This is passed to IntervalSequence together with the configured retry delays. Its
     * nextValue() gives the wait before each retry after a failed load, and resetIndex() after a
     * successful load starts the sequence over.
     */
    private static final long REQUEST_TIMEOUT_MS = 15000L;

    /**
     * Set to null by destroy, after which recreateAd builds no new ad object.
     */
    private Activity activity;
    /**
     * Replaced by recreateAd whenever the ad unit changes. It is null after destroy, or when
     * recreateAd runs without an activity, so every use of it is guarded.
     */
    private MaxInterstitialAd interstitialAd;
    private final Handler mainHandler;
    private FeatureChecker remoteConfig;
    private final SegmentationByAdUnitUseCase floorPriceProvider;
    private ImpressionRevenueListener resultCallback;
    /**
     * Set only by onAdLoaded. It is cleared on show, display, hide, retry and manual expiration.
     * isAdReady also consults the SDK's own isReady, so this flag alone does not decide readiness.
     */
    private boolean adReady;
    private FAdsApplovinMaxListener listener;
    private String placement;
    private String tag;
    /**
     * Every start and stop call on this timer uses the key "interstitial", so enableProtection's
     * timer is the one that onAdHidden, retryLoad, loadAd and destroy cancel.
     */
    private final SkipTimer adTimer;
    private final AdLoadFailureInfo waterfallManager;
    /**
     * Starts from the app's foreground state. While this is false, startLoad does nothing (apart
     * from the connection check), and hides or failures schedule no reload.
     */
    private boolean active;
    private FAdsExpiredUseCase expiryController;
    private FAdsParams adParams;
    /**
     * Records whether content URL parameters went into the last request. It is reported inside
     * "flags" and reset after each display or load failure.
     */
    private boolean adLoadCheckPassed;
    /**
     * Holds the landscape setting captured when a request is issued. It is reported as the request
     * orientation and cleared after display or failure.
     */
    private Boolean biddingFlag;
    /**
     * Holds the landscape setting captured in show(). When it is null at display time, the current
     * params value is reported instead.
     */
    private Boolean showTimeFlag;
    private FAdsBackgroundTimeTracking eventTracker;
    /**
     * True while a posted reload is waiting, so that startLoad rejects other loads until the
     * runnable clears it and loads itself.
     */
    private boolean delayedRetryPending;
    private FAdsAdParamsProvider networkResponseProvider;
    private FAdsRevenueProcessor showTracker;
    /**
     * Built from REQUEST_TIMEOUT_MS and the configured delays. It is rebuilt when new params are
     * applied, which also restarts its index.
     */
    private IntervalSequence timeoutConfig;
    private boolean showCalled;
    /**
     * True from onAdDisplayed until onAdHidden. Combined with canLoad == false, it means a display
     * happened without its close callback.
     */
    private boolean impressionReceived;
    private boolean loadInProgress;
    /**
     * False only from onAdDisplayed until onAdHidden or until the protection timer fires.
     * isLoadAllowed exposes it.
     */
    private boolean canLoad;
    private final FAdsImpressionUseCase revenueTracker;
    private final FAdsRevenueResolverUseCase revenueReporter;
    /**
     * Holds SystemClock.elapsedRealtime() at the last display or hide, so the value is unaffected
     * by wall-clock changes.
     */
    private long lastEventTimeMillis;
    private String creativeId;
    private double revenue;
    private String adUnitId;
    private String networkName;
    private String adFormatLabel;
    private String revenuePrecision;
    private String waterfallName;
    private String dspId;
    private String dspName;
    private String networkPlacement;
    /**
     * One map shared by every event builder. Each builder clears it first, so the contents belong
     * to whichever event was built most recently. reportToSink relies on this to forward the
     * fail-to-play params that were just built.
     */
    private final HashMap eventParams;
    /**
     * While true, isAdReady returns false even if the SDK holds an ad. This lets loadAd issue a
     * new request. loadAd clears it after sending that request.
     */
    private boolean rewardStatesBroken;
    /**
     * True until the first load result, success or failure. It selects "coldstart" or "hotstart"
     * for the skipped event.
     */
    private boolean firstLoad;
    private FAdsAdInterstitialProxyStatesListener eventSink;
    private String adReviewCreativeId;
    private String generatedCreativeId;
    /**
     * The ad unit to switch to at the next startLoad. Null means no switch is queued.
     */
    private String targetAdUnitId;
    private String waterfallTestName;
    /**
     * Stored by updateParams and consumed by applyUpdatedParams at the next load. It is dropped
     * only when it carries a non-empty ad unit.
     */
    private FAdsParams pendingParams;
    /**
     * Set through setRewardPending and cleared on display failure or requestLoad. On display it
     * can trigger FAdsShouldReward once, see onAdDisplayed.
     */
    private boolean rewardPending;

    public InterstitialExtraAdManager(Activity adActivity,
                                      FAdsParams params,
                                      FAdsApplovinMaxListener maxListener,
                                      ImpressionRevenueListener listenerProvider,
                                      FAdsRevenueResolverUseCase revenueMapper,
                                      FAdsImpressionUseCase revenueListener,
                                      FeatureChecker remoteConfigProvider,
                                      SegmentationByAdUnitUseCase floorPriceService,
                                      FAdsBackgroundTimeTracking tracker,
                                      FAdsAdParamsProvider responseInfo,
                                      FAdsRevenueProcessor showListener,
                                      AdLoadFailureInfo addon) {
        // Defaults are assigned first, so every string field is non-null before any callback can
        // read it.
        this.eventParams = new HashMap();
        this.pendingParams = null;
        this.firstLoad = true;
        this.placement = null;
        this.tag = null;
        this.showCalled = false;
        this.impressionReceived = false;
        this.rewardPending = false;
        this.canLoad = true;
        this.rewardStatesBroken = false;
        this.creativeId = "";
        this.revenue = 0.0;
        this.adUnitId = "";
        this.targetAdUnitId = null;
        this.networkName = "";
        this.adFormatLabel = "";
        this.revenuePrecision = "";
        this.dspId = "";
        this.waterfallName = "";
        this.networkPlacement = "";
        this.dspName = "";
        this.adReviewCreativeId = "";
        this.generatedCreativeId = "";
        this.waterfallTestName = "";
        this.eventSink = null;

        // The initial ad unit comes from params. Segmentation or new params can later move
        // adUnitId away from this default.
        this.adUnitId = params.getAdUnitInterstitialExtra();
        this.interstitialAd = new MaxInterstitialAd(this.adUnitId, adActivity);
        this.adTimer = new SkipTimer(adActivity);
        this.adParams = params;
        this.revenueReporter = revenueMapper;
        this.revenueTracker = revenueListener;
        this.floorPriceProvider = floorPriceService;
        this.eventTracker = tracker;
        this.networkResponseProvider = responseInfo;
        this.showTracker = showListener;
        // The retry delays come from the interstitial request delay setting. nextValue() is read
        // once per failed load in retryLoad.
        this.timeoutConfig = new IntervalSequence(REQUEST_TIMEOUT_MS, params.getInterstitialRequestDelay());
        this.activity = adActivity;
        this.listener = maxListener;
        this.resultCallback = listenerProvider;
        this.remoteConfig = remoteConfigProvider;
        this.waterfallManager = addon;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // If the app starts in the background, the load below does nothing unless the connection
        // check fails. In that case it deactivates and sends a skipped event.
        this.active = LifecycleHelper.isAppInForeground();
        // Listeners must be attached before the first load so that the result callbacks reach this
        // object.
        this.attachListeners(this.interstitialAd);
        this.startLoad(null);
    }

    // Static accessors used by the anonymous callbacks below.
    public static void setLoadInProgress(InterstitialExtraAdManager manager, boolean value) {
        manager.loadInProgress = value;
    }

    public static void setDelayedRetryPending(InterstitialExtraAdManager manager, boolean value) {
        manager.delayedRetryPending = value;
    }

    public static void setShowCalledOf(InterstitialExtraAdManager manager, boolean value) {
        manager.showCalled = value;
    }

    public static void setCanLoadOf(InterstitialExtraAdManager manager, boolean value) {
        manager.canLoad = value;
    }

    public static void callSetActiveError(InterstitialExtraAdManager manager, boolean value) {
        manager.logSetActiveError(value);
    }

    public static void setImpressionReceivedOf(InterstitialExtraAdManager manager, boolean value) {
        manager.setImpressionReceived(value);
    }

    public static void setRewardStatesBrokenOf(InterstitialExtraAdManager manager, boolean value) {
        manager.setRewardStatesBroken(value);
    }

    public static void deactivateOf(InterstitialExtraAdManager manager) {
        manager.deactivate();
    }

    /**
     * Compares the unit currently in use, which may be a segmented unit or the one last reported
     * by the SDK, with the configured default. A null current unit counts as unchanged.
     */
    private boolean isAdUnitChanged() {
        String prev = this.adUnitId;
        return prev != null && !prev.equals(this.adParams.getAdUnitInterstitialExtra());
    }

    private boolean isSegmentationByAdUnit() {
        return this.remoteConfig.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * This returns Unit because it is handed to the expiry controller as a Kotlin function.
     * Clearing adReady and marking reward states broken make isAdReady() false, so the loadAd
     * started below gets past its "already ready" check and the new ad is ready only once loaded.
     */
    private Unit onManualExpiration() {
        // The feature is re-checked when the expiry fires. If it was switched off in the meantime,
        // the expiry is ignored and the expired ad stays in place.
        if (this.remoteConfig.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA)) {
            // Goes back to the configured default unit before recreating. A queued targetAdUnitId
            // can still move the unit again inside startLoad.
            this.adUnitId = this.adParams.getAdUnitInterstitialExtra();
            this.recreateAd(this.adUnitId);
            this.adReady = false;
            this.setRewardStatesBroken(true);
            this.setShowCalled(false);
            this.startLoad("manualExpired");
        }
        return Unit.INSTANCE;
    }

    /**
     * Called on every load failure. It queues the default unit only when segmentation is on and
     * the current unit differs, so applySegmentation switches back at the next load.
     */
    private void resetToDefaultAdUnit() {
        if (this.isSegmentationByAdUnit()) {
            if (this.isAdUnitChanged()) {
                Logger.Default.printLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitialExtra]");
                this.targetAdUnitId = this.adParams.getAdUnitInterstitialExtra();
            }
        }
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        // Stores the clicked ad's metadata in the fields so that later events reuse it.
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        String adId = ad.getCreativeId();
        this.creativeId = adId != null ? ad.getCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        String dsp = ad.getDspId();
        this.dspId = dsp != null ? ad.getDspId() : "";
        String dspVal = ad.getDspName();
        this.dspName = dspVal != null ? ad.getDspName() : "";
        String extId = ad.getAdReviewCreativeId();
        this.adReviewCreativeId = extId != null ? ad.getAdReviewCreativeId() : "";
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        this.eventParams.clear();
        this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
        this.eventParams.put("tag", this.getTag() != null ? this.getTag() : "");
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        FAdsConfigUtils.putMediation(this.eventParams);
        // The tracker is called before EVENT_ID and USER_ID are added, so it sees the params
        // without them.
        this.eventTracker.onTrackingStart("ad_interstitialExtra_click", this.eventParams);
        // A fresh random id is generated for each click event.
        this.eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        this.eventParams.put("USER_ID", this.adParams.getUserId());
        Logger.Default.printLog("interstitialExtra clicked %s ", this.eventParams);
        FAdsApplovinMaxListener currentListener = this.listener;
        if (currentListener != null) {
            // The same params are sent twice: under the event name, and under the token that
            // FAdsAdjustEvents maps for that name.
            currentListener.FAdsEventImmediately("ad_interstitialExtra_click", this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
            this.listener.FAdsEventImmediatelyAdjust(FAdsAdjustEvents.Companion.getAdjustToken("ad_interstitialExtra_click"), this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Delegates with the fields read from the ad, so onDisplayFailed can also be called
        // directly with explicit values.
        this.onDisplayFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), error);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Blocks loads until onAdHidden. Together with impressionReceived, this is what
        // enableProtection checks.
        this.canLoad = false;
        this.setImpressionReceived(true);
        String adId = ad.getCreativeId();
        this.creativeId = adId != null ? ad.getCreativeId() : "";
        String reviewId = ad.getAdReviewCreativeId();
        this.adReviewCreativeId = reviewId != null ? ad.getAdReviewCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.revenuePrecision = ad.getRevenuePrecision();
        String dspIdVal = ad.getDspId();
        this.dspId = dspIdVal != null ? ad.getDspId() : "";
        String dspNameVal = ad.getDspName();
        this.dspName = dspNameVal != null ? ad.getDspName() : "";
        this.waterfallName = this.getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        // This value is built from the raw stored revenue. finalRev below is built from
        // getRevenue(). For example, with network APPLOVIN_DIRECTSOLD and revenue 0.004, rev is
        // built from 0.004 and finalRev from -1.0.
        String rev = FAdsConfigUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        this.eventParams.clear();
        this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "revenue", rev);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        this.eventParams.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
        this.eventParams.put("tag", this.getTag() != null ? this.getTag() : "");
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        this.addFloorParam(this.eventParams);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        // Flags are added only when the response provider returns info for this ad.
        MaxNetworkResponseInfo info = this.networkResponseProvider.getNetworkResponseInfo(ad);
        if (info != null) {
            FAdsFlagsParams params = new FAdsFlagsParams.Builder()
                    .setBidding(info.isBidding())
                    .setAdType(AD_DEFAULT_FORMAT)
                    .setRequestIsLandscape(this.biddingFlag)
                    .setShowIsLandscape(this.showTimeFlag != null ? this.showTimeFlag : this.adParams.isLandscape())
                    .setContentUrlParams(this.adLoadCheckPassed).build();
            this.eventParams.put("flags", this.networkResponseProvider.getNetworkName(params));
        }
        FAdsConfigUtils.putMediation(this.eventParams);
        Logger.Default.printLog("interstitialExtra shown %s ", this.eventParams);
        String finalRev = FAdsConfigUtils.sendImpressionData(this.listener, this.getRevenue(), this.adUnitId, this.networkName);
        if (this.resultCallback != null) {
            this.resultCallback.onImpression(finalRev, ImpressionDataBuilder.Companion.buildImpressionData(this.networkName, this.adUnitId, this.adFormatLabel, finalRev, this.revenuePrecision));
        }
        if (this.listener != null) {
            FAdsAdjustEvents.Companion.sendImmediateEvent(this.listener, this.remoteConfig, AD_INTERSTITIAL_EXTRA_IMPRESSION_EVENT, this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
            this.listener.FAdsEvent(AD_INTERSTITIAL_EXTRA_IMPRESSION_EVENT, this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
            this.listener.FAdsOnImpressionRevenue(2, rev);
        }
        // Per-request state is reset so that the next load reports its own orientation and content
        // URL flags.
        this.adLoadCheckPassed = false;
        this.biddingFlag = null;
        this.showTimeFlag = null;
        this.lastEventTimeMillis = SystemClock.elapsedRealtime();
        this.loadInProgress = false;
        // With adReady false, readiness now depends only on the SDK's isReady.
        this.adReady = false;
        // The reward callback fires only when the feature is on, no rewarded load is in progress
        // and a reward is pending. For example, true, false and true fires it once and clears
        // rewardPending. Any other combination only logs the three values.
        boolean needed = this.remoteConfig.isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED);
        boolean params = this.adParams.isRewardedLoading();
        boolean notParams = !params;
        if (needed && !params && this.rewardPending) {
            ExtensionsKt.acceptIfNotNull(this.listener, maxListener -> ((FAdsApplovinMaxListener) maxListener).FAdsShouldReward());
            this.rewardPending = false;
        } else {
            Logger.Default.printLog("IS_AUTO_SHOW_INTER_REWARDED_NEEDED: %s, %s, %s", needed, notParams, this.rewardPending);
        }
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Closes the show cycle: showCalled, canLoad and impressionReceived return to their idle
        // values, so enableProtection will not act.
        this.showCalled = false;
        this.canLoad = true;
        this.setImpressionReceived(false);
        this.lastEventTimeMillis = SystemClock.elapsedRealtime();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        String adId = ad.getCreativeId();
        this.creativeId = adId != null ? ad.getCreativeId() : "";
        this.eventParams.clear();
        this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.generatedCreativeId);
        FAdsConfigUtils.putMediation(this.eventParams);
        Logger.Default.printLog("interstitialExtra closed %s ", this.eventParams);
        if (this.listener != null) {
            this.listener.FAdsEndedFullscreen();
            this.listener.FAdsEvent(AD_INTERSTITIAL_EXTRA_CLOSE_EVENT, this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
        }

        this.adReady = false;
        this.loadInProgress = false;
        // Cancels any protection timer, because the close callback did arrive.
        this.adTimer.stopTimer("interstitial");
        // While active, a reload follows 500 ms later. delayedRetryPending blocks other startLoad
        // calls during the wait.
        if (this.active) {
            this.delayedRetryPending = true;
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDelayedRetryPending(InterstitialExtraAdManager.this, false);
                    InterstitialExtraAdManager.this.startLoad(null);
                }
            }, 500L);
        } else if (!this.remoteConfig.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) || NetworkState.isNetworkConnected()) {
            Logger.Default.printLog("InterstitialExtra, error to invoke feature isNeedCheckConnection: %s", NetworkState.isNetworkConnected());
        } else {
            deactivateOf(this);
            this.notifyColdOrHotStart(this.firstLoad ? "coldstart" : "hotstart");
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // Clears the per-request flags so that the failure does not leak them into the next
        // display's "flags".
        this.adLoadCheckPassed = false;
        this.biddingFlag = null;
        this.showTimeFlag = null;
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(this.activity, false, error.toString());
        this.waterfallTestName = FAdsWaterfallLogger.getErrorWaterfallTestName(error);
        this.waterfallName = this.getErrorWaterfallName(error);
        this.adUnitId = adUnitId;
        this.eventParams.clear();
        this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
        this.eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
        this.eventParams.put("error_code", String.valueOf(error.getCode()));
        this.eventParams.put("adUnit", this.adUnitId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        FAdsConfigUtils.putMediation(this.eventParams);
        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), this.eventParams);
        FAdsWaterfallLogger.printErrorWaterfallInfo(error);
        Logger.Default.printLog("interstitialExtra failed to load %s ", this.eventParams);
        this.loadInProgress = false;
        // A failure on a segmented unit queues a return to the default unit for the retry.
        this.resetToDefaultAdUnit();
        if (this.firstLoad) {
            this.firstLoad = false;
        }

        if (this.listener != null) {
            this.listener.FAdsEvent(AD_INTERSTITIAL_EXTRA_FAIL_EVENT, this.eventParams, FAdsEventPriority.DEFAULT.getValue());
        }

        // The failure goes to the addon before retryLoad, which waits for the next interval in the
        // delay sequence.
        this.waterfallManager.onAdLoadFailed(adUnitId, error);
        this.retryLoad();
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // Copies every ad field first, because the event below and later show events read these
        // fields.
        this.updateFromAd(ad);
        String rev = FAdsConfigUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.eventParams.clear();
        this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "revenue", rev);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        MaxNetworkResponseInfo info = this.networkResponseProvider.getNetworkResponseInfo(ad);
        if (info != null) {
            // No show orientation is set here because the ad has not been shown yet.
            FAdsFlagsParams flags = new FAdsFlagsParams.Builder()
                    .setBidding(info.isBidding())
                    .setAdType(AD_DEFAULT_FORMAT)
                    .setRequestIsLandscape(this.biddingFlag)
                    .setContentUrlParams(this.adLoadCheckPassed).build();
            this.eventParams.put("flags", this.networkResponseProvider.getNetworkName(flags));
        }
        FAdsConfigUtils.putMediation(this.eventParams);
        FAdsWaterfallLogger.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), this.eventParams);
        this.addFloorParam(this.eventParams);
        Logger.Default.printLog("interstitialExtra loaded %s  ", this.eventParams);
        FAdsWaterfallLogger.printWaterfallInfo(ad);
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(this.activity, true, null);
        // adReady is set before the expiry and segmentation steps, so an ad is reported ready even
        // if they change state.
        this.adReady = true;
        this.loadInProgress = false;
        if (this.firstLoad) {
            this.firstLoad = false;
        }

        // A success restarts the retry delays, so the next failure waits for the first interval
        // again.
        this.timeoutConfig.resetIndex();
        // The network name selects the expiry rule. When it fires, onManualExpiration replaces the
        // ad.
        this.scheduleManualExpiration(this.networkName);
        // Maps the loaded revenue to an ad unit. A different unit is only queued and takes effect
        // at the next load, so the ad now cached stays as it is.
        this.updateSegmentation(this.revenue);
        if (this.listener != null) {
            this.listener.FAdsEvent(AD_INTERSTITIAL_EXTRA_CACHED_EVENT, this.eventParams, FAdsEventPriority.DEFAULT.getValue());
        }

    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        if (this.remoteConfig.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            this.sendRequestStarted(adUnitId);
        }

    }

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // Passes the ad's own values to revenueTracker. revenueReporter instead gets getRevenue(),
        // which is computed from the stored fields of the last load or display, not from this ad.
        this.revenueTracker.loadAd(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getRevenue(), this.listener);
        this.revenueReporter.handleAd(ad, this.listener, FAdsAdType.INTERSTITIAL, this.getRevenue());
        Logger.Default.printLog("interstitialExtra onAdRevenuePaid, revenue: %s, %s ", ad.getRevenue(), ad.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        // Kept separately from adReviewCreativeId. It is reported as creative_id_ext only in the
        // close event and is reset before each request.
        this.generatedCreativeId = creativeId;
        Logger.Default.printLog("interstitialExtra. Creative id generated");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    /**
     * False only between display and hide, or until the protection timer resets it.
     */
    public boolean isLoadAllowed() {
        return this.canLoad;
    }

    public final boolean isAdReady() {
        // For example, adReady false with SDK isReady true and rewardStatesBroken false gives
        // true. With rewardStatesBroken true the result is false in every case.
        return (this.adReady || this.interstitialAd != null && this.interstitialAd.isReady()) && !this.rewardStatesBroken;
    }

    public final boolean isShowCalled() {
        return this.showCalled;
    }

    /**
     * Does not check readiness itself and does not set showCalled; callers use setShowCalled for
     * that.
     */
    public final void show() {
        String rev = FAdsConfigUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.eventParams.clear();
        this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
        this.eventParams.put("tag", this.getTag() != null ? this.getTag() : "");
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "revenue", rev);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        this.addFloorParam(this.eventParams);
        FAdsConfigUtils.putMediation(this.eventParams);
        Logger.Default.printLog("interstitialExtra show called %s ", this.eventParams);
        // Cancels the expiry controller with a reason, so the ad about to be shown is not replaced
        // by a scheduled expiry.
        this.notifyStatus("the display of the ad was invoked");
        this.showTracker.onRevenue(rev);
        // Captures the orientation at show time. onAdDisplayed reports it and then clears it.
        this.showTimeFlag = this.adParams.isLandscape();
        if (this.listener != null) {
            this.listener.FAdsEvent(AD_INTERSTITIAL_EXTRA_SHOW_EVENT, this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
            this.listener.FAdsStartedFullscreen();
        }

        // adReady is cleared before showAd, so isAdReady falls back to the SDK state while the ad
        // is on screen.
        this.adReady = false;
        if (this.interstitialAd != null) {
            this.interstitialAd.showAd();
        }

    }

    /**
     * Does nothing when manual expiration is off. Otherwise it passes both the raw and the
     * remapped network name along with the expiry callback.
     */
    private void scheduleManualExpiration(String networkName) {
        if (this.getExpiryController() != null) {
            this.getExpiryController().onAdLoaded(networkName, NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName), () -> InterstitialExtraAdManager.this.onManualExpiration());
        }

    }

    /**
     * The key is the reason string handed to onCancel: "request for ads" in loadAd and the display
     * message in show().
     */
    private void notifyStatus(String key) {
        if (this.getExpiryController() != null) {
            this.getExpiryController().onCancel(key);
        }

    }

    private void setImpressionReceived(boolean value) {
        this.impressionReceived = value;
    }

    private void setRewardStatesBroken(boolean value) {
        this.rewardStatesBroken = value;
    }

    /**
     * Created lazily while the feature is on, using the expired-network list from the current
     * params. It is dropped when the feature is off, so turning it back on builds a fresh
     * controller.
     */
    private FAdsExpiredUseCase getExpiryController() {
        if (this.remoteConfig.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA)) {
            if (this.expiryController == null) {
                this.expiryController = new FAdsExpiredUseCaseImpl(this.adParams.getArrayOfNetworkExpiredInterstitialExtra(), this.activity, AdFormat.INTERSTITIAL_EXTRA);
            }
        } else {
            this.expiryController = null;
        }

        return this.expiryController;
    }

    /**
     * The expired-network list is applied at once. The ad unit and retry delays wait until the
     * next startLoad, through pendingParams.
     */
    public final void updateParams(FAdsParams params) {
        this.pendingParams = params;
        this.applyParams(params);
        Logger.Default.printLog("interstitialExtra setFadsParamsUpdated ok %s ", params);
    }

    public final void setRewardPending(boolean value) {
        this.rewardPending = value;
    }

    public void enableProtection() {
        // Acts only when a display happened without its close callback: canLoad is false and
        // either an impression arrived or showCalled is set.
        if ((this.isClosedStateNotReceived() || this.isShowCalled()) && !this.isLoadAllowed()) {
            if (this.listener != null) {
                // Fullscreen is ended at once. The timer then decides whether the slot is reset.
                this.listener.FAdsEndedFullscreen();
            }

            // If the timer fires before onAdHidden stops it, the state is reset as if the ad had
            // been hidden. rewardStatesBroken makes isAdReady false, so the following startLoad
            // requests a new ad.
            this.adTimer.startTimer("interstitial", new VoidAction() {
                @Override
                public void invoke() {
                    Logger.Default.printLog("interstitialExtra stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    InterstitialExtraAdManager.this.setShowCalled(false);
                    setLoadInProgress(InterstitialExtraAdManager.this, false);
                    setCanLoadOf(InterstitialExtraAdManager.this, true);
                    setShowCalledOf(InterstitialExtraAdManager.this, false);
                    setDelayedRetryPending(InterstitialExtraAdManager.this, false);
                    setImpressionReceivedOf(InterstitialExtraAdManager.this, false);
                    setRewardStatesBrokenOf(InterstitialExtraAdManager.this, true);
                    InterstitialExtraAdManager.this.startLoad(null);
                }
            });
        } else {
                        Logger.Default.printLog("interExtra enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", this.isClosedStateNotReceived());
            Logger.Default.printLog("interExtra enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", this.isShowCalled());
        }

    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return this.placement;
    }

    // Direct-sold impressions are reported with a revenue of -1.
    public final double getRevenue() {
        double rev = this.revenue;
        // The match ignores case. Any other network keeps the stored revenue.
        if (this.networkName != null && this.networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
            rev = -1.0;
        }

        return rev;
    }

    public final long getLastEventTime() {
        return this.lastEventTimeMillis;
    }

    /**
     * Public so that callers can force a reset. It clears load and show state and cancels the
     * protection timer before deciding whether to schedule.
     */
    public final void retryLoad() {
        this.adReady = false;
        this.loadInProgress = false;
        this.setShowCalled(false);
        this.setImpressionReceived(false);
        this.adTimer.stopTimer("interstitial");
        // While active, the delay comes from the sequence. For example, the first failure after a
        // success waits the first configured interval, because onAdLoaded called resetIndex.
        if (this.active) {
            this.delayedRetryPending = true;
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDelayedRetryPending(InterstitialExtraAdManager.this, false);
                    InterstitialExtraAdManager.this.startLoad(null);
                }
            }, this.timeoutConfig.nextValue());
        } else if (!this.remoteConfig.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) || NetworkState.isNetworkConnected()) {
            Logger.Default.printLog("InterstitialExtra, error to invoke feature isNeedCheckConnection: %s", NetworkState.isNetworkConnected());
        } else {
            deactivateOf(this);
            this.notifyColdOrHotStart(this.firstLoad ? "coldstart" : "hotstart");
        }
    }

    /**
     * The old ad is destroyed before the new one is made. Without an activity (after destroy),
     * interstitialAd stays null and loadAd sends no request.
     */
    private void recreateAd(String adUnitId) {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
        }

        this.interstitialAd = null;
        if (this.activity != null) {
            this.interstitialAd = new MaxInterstitialAd(adUnitId, this.activity);
            this.attachListeners(this.interstitialAd);
        }

    }

    /**
     * Used when the SDK reloads an expired ad. It refreshes the stored fields only and sends no
     * event.
     */
    private Unit handleAd(MaxAd ad) {
        this.updateFromAd(ad);
        return Unit.INSTANCE;
    }

    /**
     * Sends the skipped event only when a listener is set.
     */
    private void notifyColdOrHotStart(String placement) {
        ExtensionsKt.acceptIfNotNull(this.listener, maxListener -> this.sendSkippedEvent(placement, (FAdsApplovinMaxListener) maxListener));
    }

    /**
     * Sends a fail-to-show event with a stub error and starts no load. The argument fills
     * reportShowFailure's network-name slot.
     */
    public final void requestLoad(String adUnitId) {
        this.setRewardStatesBroken(true);
        this.setShowCalled(false);
        this.rewardPending = false;
        this.reportShowFailure(adUnitId, new StubMaxError("interstitial"));
    }

    public String getTag() {
        return this.tag;
    }

    public FAdsAdInterstitialProxyStatesListener getEventSink() {
        return this.eventSink;
    }

    /**
     * Updates the existing controller's list without recreating it. Nothing happens when the
     * feature is off.
     */
    private void applyParams(FAdsParams params) {
        if (this.getExpiryController() != null) {
            this.getExpiryController().setNetworksExpired(params.getArrayOfNetworkExpiredInterstitialExtra());
        }

    }

    private void deactivate() {
        this.active = false;
    }

    public final void setShowCalled(boolean value) {
        this.showCalled = value;
    }

    /**
     * All four listener roles point to this object. The expiration listener routes reloaded ads to
     * handleAd.
     */
    private void attachListeners(MaxInterstitialAd ad) {
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
        ad.setExpirationListener(new ExpiredAdReloadListener(this.listener, "interstitialExtraExpiredReloaded", this.remoteConfig, null, this.revenueReporter, reloadedAd -> InterstitialExtraAdManager.this.handleAd(reloadedAd)));
    }

    private void applyUpdatedParams() {
        // Params without an ad unit are left pending and never applied.
        if (this.pendingParams != null && !TextUtils.isEmpty(this.pendingParams.getAdUnitInterstitialExtra())) {
            this.adUnitId = this.pendingParams.getAdUnitInterstitialExtra();
            this.adParams = this.pendingParams;
            this.pendingParams = null;
            // Rebuilding the sequence restarts the retry delays with the new configuration.
            this.timeoutConfig = new IntervalSequence(REQUEST_TIMEOUT_MS, this.adParams.getInterstitialRequestDelay());
            this.recreateAd(this.adUnitId);
                        Logger.Default.printLog("interstitialExtra updated fAdsParams ok: %s ", this.adParams);
            Logger.Default.printLog("interstitialExtra a new adUnitInterstitial: %s ", this.adParams.getAdUnitInterstitialExtra());
        }

    }

    /**
     * Only a false-to-true change made while no load is in progress schedules anything. Every
     * other call just logs and stores the value.
     */
    public final void setActive(boolean value) {
        if (this.active != value && value && !this.loadInProgress) {
            this.active = true;
            Logger.Default.printLog("interstitialExtra setActive: %s ", this.active);
            // After one second the connection is checked again. A load starts only if no ad is
            // ready and no show is pending. Going offline in the meantime deactivates the manager.
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!InterstitialExtraAdManager.this.remoteConfig.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) || NetworkState.isNetworkConnected()) {
                        if (!InterstitialExtraAdManager.this.isAdReady() && !InterstitialExtraAdManager.this.isShowCalled()) {
                            InterstitialExtraAdManager.this.startLoad(null);
                        } else {
                            callSetActiveError(InterstitialExtraAdManager.this, value);
                        }
                    } else {
                        deactivateOf(InterstitialExtraAdManager.this);
                    }
                }
            }, 1000L);
        } else {
            this.logSetActiveError(value);
        }

        // The final assignment covers both branches. Setting false makes a posted reload a no-op,
        // because startLoad returns when the manager is inactive.
        this.active = value;
    }

    private void clearCreativeId() {
        // Cleared before each request, so the close event never reports the previous ad's
        // generated id.
        this.generatedCreativeId = "";
    }

    private void sendRequestStarted(String adUnitId) {
        // Uses a local map, so this event does not overwrite the shared eventParams.
        HashMap<String, String> eventParams = new HashMap();
        eventParams.put("event", "max_request_started");
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putMediation(eventParams);
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_sdk_data", eventParams, FAdsEventPriority.DEFAULT.getValue());
        }

    }

    public final void destroy() {
        // Deactivation comes first, so any reload already posted does nothing when it runs.
        this.setActive(false);
        this.adTimer.stopTimer("interstitial");
        ExtensionsKt.acceptIfNotNull(this.interstitialAd, ad -> ((MaxInterstitialAd) ad).destroy());
        this.interstitialAd = null;
        // With the activity cleared, recreateAd can no longer build a new ad.
        this.activity = null;
    }

    public void startLoad(String paramsHash) {
        // The connection check runs even when the manager is inactive, so an offline start is
        // reported as skipped.
        if (this.remoteConfig.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            deactivateOf(this);
            notifyColdOrHotStart(firstLoad ? "coldstart" : "hotstart");
        } else if (!this.active) {
        } else if (!this.loadInProgress && !this.delayedRetryPending) {
            // This is set before the auction so that repeated calls are rejected while bids are
            // being collected. It is cleared by a load, display or close callback, by a retry, or
            // by a loadAd that sends no request.
            this.loadInProgress = true;
            // New params are applied before segmentation. A queued segmented unit therefore wins
            // over the new default for this load.
            this.applyUpdatedParams();
            this.applySegmentation();
            if (HeaderBiddingManager.hasBids(this.adParams.getBidParams())) {
                HeaderBiddingManager.startAuction(this.activity, this.adParams, new AuctionCallback() {
                    @Override
                    public void onResult(String bidToken, Object placement) {

                        // The auction result is forwarded as the local extra parameter key and
                        // value. paramsHash becomes the request's "type", for example
                        // "manualExpired".
                        loadAd(bidToken, placement, paramsHash);
                    }

                });
            } else {
                this.loadAd(null, null, paramsHash);
            }

        } else {
                        Logger.Default.printLog("interstitialExtra loading in process %s ", this.eventParams);
            Logger.Default.printLog("interstitialExtra state, isInterstitialStartLoad: %s %s %s ", this.loadInProgress, ", isShowCalled: ", this.showCalled);
        }

    }

    /**
     * True when a display happened but onAdHidden has not yet cleared impressionReceived.
     */
    private boolean isClosedStateNotReceived() {
        return !this.isLoadAllowed() && this.impressionReceived;
    }

    private String getWaterfallName(MaxAd ad) {
        // Returns an empty string when the ad has no waterfall or no waterfall name, so
        // putIfNotEmpty skips the key.
        return ad.getWaterfall() != null && ad.getWaterfall().getName() != null ? ad.getWaterfall().getName() : "";
    }

    private void reportFailToPlay(MaxError error) {
        this.eventParams.clear();
        // With a null error, only the creative ids, the mediation value and the network are
        // reported.
        if (error != null) {
            this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
            this.eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
            this.eventParams.put("error_code", String.valueOf(error.getCode()));
            this.eventParams.put("adUnit", this.adUnitId);
            this.eventParams.put("error_mediation", FAdsConfigUtils.truncateToMax(error.getMediatedNetworkErrorMessage()));
            this.eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }

        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        FAdsConfigUtils.putMediation(this.eventParams);
        this.eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        if (this.listener != null) {
            this.listener.FAdsEndedFullscreen();
            this.listener.FAdsEvent("ad_interstitialExtra_failtoplay", this.eventParams, FAdsEventPriority.DEFAULT.getValue());
        }

    }

    private void logSetActiveError(boolean active) {
                Logger.Default.printLog("interstitialExtra setActive Error active: %s ", active);
        Logger.Default.printLog("interstitialExtra setActive Error isInterstitialStartLoad: %s ", this.loadInProgress);
        Logger.Default.printLog("interstitialExtra postDelayed setActive Error: ");
        Logger.Default.printLog("interstitialExtra postDelayed setActive isLoad(): %s ", this.isAdReady());
        Logger.Default.printLog("interstitialExtra postDelayed setActive isQueueRewardStatesBroken: %s ", this.rewardStatesBroken);
        Logger.Default.printLog("interstitialExtra postDelayed setActive isShowCalled(): %s ", this.isShowCalled());
    }

    /**
     * The third argument is the reason string from startLoad. It is stored under "type" only when
     * it is not empty.
     */
    public void loadAd(String bidToken, Object placement, String format) {
        if (this.remoteConfig.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            this.loadInProgress = false;
            deactivateOf(this);
            this.notifyColdOrHotStart(this.firstLoad ? "coldstart" : "hotstart");
        } else if (this.isAdReady()) {
            this.loadInProgress = false;
        } else {
            this.adTimer.stopTimer("interstitial");
            FAdsWaterfallLogger.startInterstitialTimer();
            this.clearCreativeId();
            this.eventParams.clear();
            this.eventParams.put("connection", NetworkState.getConnectionType(this.activity, false));
            this.eventParams.put("adUnit", this.adUnitId);
            FAdsConfigUtils.putIfNotEmpty(this.eventParams, "type", format);
            this.addFloorParam(this.eventParams);
            FAdsConfigUtils.putMediation(this.eventParams);
            Logger.Default.printLog("interstitialExtra load called %s ", this.eventParams);
            this.notifyStatus("request for ads");
            // Captures the request orientation for the "flags" reported after load or display.
            this.biddingFlag = this.adParams.isLandscape();
            if (this.listener != null) {
                this.listener.FAdsEvent("ad_interstitialExtra_request", this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
            }

            ExtensionsKt.acceptIfNotNull(this.interstitialAd, ad -> this.loadAdInstance(bidToken, placement, (MaxInterstitialAd) ad));
            // Cleared after the request is handed to the SDK, so isAdReady depends on adReady and
            // the SDK again.
            this.setRewardStatesBroken(false);
        }
    }

    private void loadAdInstance(String bidToken, Object placement, MaxInterstitialAd adx) {
        // The bid token is the parameter key and the placement object is its value. Without a
        // token, only the content URL parameters are set.
        if (bidToken != null) {
            adx.setLocalExtraParameter(bidToken, placement);
        }

        AppLovinSdkWrapper.applyContentUrlParams(this.remoteConfig, this.adParams, adx::setLocalExtraParameter);
        // True when params carry a content URL or any neighbouring content URLs.
        this.adLoadCheckPassed = FAdsConfigUtils.hasAnyValue(this.adParams.getContentUrl(), this.adParams.getNeighbouringContentUrls());
        adx.loadAd();
    }

    private void updateFromAd(MaxAd ad) {
        // Null ids become empty strings, so putIfNotEmpty later leaves those keys out.
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.adFormatLabel = ad.getFormat().getLabel();
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = this.getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
        this.waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
    }

    public final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Public so that a display failure can be reported with explicit values. Marking reward states
     * broken lets the startLoad at the end request a replacement even though the SDK still holds
     * an ad.
     */
    public final void onDisplayFailed(String adUnitId, String networkName, String creativeId, String adReviewCreativeId, MaxError error) {
        Logger.Default.printLog("interstitialExtra onAdDisplayFailed: %s ", error);
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        this.setRewardStatesBroken(true);
        this.setShowCalled(false);
        this.rewardPending = false;
        this.reportFailToPlay(error);
        // The sink receives the eventParams that reportFailToPlay has just built.
        ExtensionsKt.acceptIfNotNull(this.getEventSink(), sink -> InterstitialExtraAdManager.this.reportToSink((FAdsAdInterstitialProxyStatesListener) sink));
        this.startLoad(null);
    }

    private void reportToSink(FAdsAdInterstitialProxyStatesListener service) {
        service.onAdDisplayFailed(this.eventParams);
    }

    private void sendSkippedEvent(String placement, FAdsApplovinMaxListener listener) {
        HashMap<String, String> params = new HashMap();
        params.put("connection", NetworkState.getConnectionType(this.activity, false));
        params.put("placement", placement);
        params.put("event", "interstitialExtraSkipped");
        FAdsConfigUtils.putMediation(params);
        listener.FAdsEvent("ad_sdk_data", params, FAdsEventPriority.DEFAULT.getValue());
    }

    private String getErrorWaterfallName(MaxError error) {
        return error.getWaterfall() != null && error.getWaterfall().getName() != null ? error.getWaterfall().getName() : "";
    }

    private void reportShowFailure(String networkName, MaxError maxError) {
        String name = networkName;
        // Name resolution: an empty or null argument falls back to the stored network name when
        // that is non-null. For example, "" with stored "X" gives "X", and null with stored null
        // gives "".
        if (TextUtils.isEmpty(networkName) && this.networkName != null) {
            name = this.networkName;
        } else if (networkName == null) {
            name = "";
        }

        String code = maxError != null ? String.valueOf(maxError.getCode()) : "";
        String message = maxError != null ? FAdsConfigUtils.truncateToMax(maxError.getMessage()) : "";
        HashMap failParams = AdEventParamsBuilder.INSTANCE.buildLoadErrorParams(name, this.creativeId, this.adReviewCreativeId, code, message);
        FAdsConfigUtils.putMediation(failParams);
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_interstitialExtra_failtoshow", failParams, FAdsEventPriority.IMPORTANT.getValue());
            this.listener.FAdsEndedFullscreen();
        }
    }

    public void updateSegmentation(double revenue) {
        if (this.isSegmentationByAdUnit()) {
            // Maps the revenue to the ad unit for its segment. A result different from the current
            // unit is queued for the next load.
            String newAdUnit = this.floorPriceProvider.formatValue(revenue, FAdsAdType.INTERSTITIAL);
            if (!newAdUnit.equals(this.adUnitId)) {
                this.targetAdUnitId = newAdUnit;
            }
        }
    }

    public void addFloorParam(HashMap eventParams) {
        if (this.isSegmentationByAdUnit()) {
            // Reports the floor of the current ad unit, and only while segmentation is on.
            FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from", String.valueOf(this.floorPriceProvider.parseValue(this.adUnitId, FAdsAdType.INTERSTITIAL)));
        }
    }

    private void applySegmentation() {
        if (this.isSegmentationByAdUnit()) {
            String adUnitTarget = this.targetAdUnitId;
            // Nothing happens when no target is queued or the target equals the current unit.
            if (adUnitTarget != null && !adUnitTarget.equals(this.adUnitId)) {
                String floorFrom = String.valueOf(this.floorPriceProvider.parseValue(this.adUnitId, FAdsAdType.INTERSTITIAL));
                String floorTarget = String.valueOf(this.floorPriceProvider.parseValue(adUnitTarget, FAdsAdType.INTERSTITIAL));
                // The event is built before adUnitId changes, so it records both the old unit with
                // its floor and the target with its floor.
                this.eventParams.clear();
                FAdsConfigUtils.putIfNotEmpty(this.eventParams, "adUnit", this.adUnitId);
                FAdsConfigUtils.putIfNotEmpty(this.eventParams, "adUnit_target", this.targetAdUnitId);
                FAdsConfigUtils.putIfNotEmpty(this.eventParams, "floor_from", floorFrom);
                FAdsConfigUtils.putIfNotEmpty(this.eventParams, "floor_from_target", floorTarget);
                FAdsConfigUtils.putMediation(this.eventParams);
                this.adUnitId = adUnitTarget;
                this.targetAdUnitId = null;
                // The ad object is recreated on the target unit. loadAd, which runs later in the
                // same startLoad, then requests from it.
                this.recreateAd(this.adUnitId);
                if (this.listener != null) {
                    this.listener.FAdsEvent("ad_interstitialExtra_adunit_changed", this.eventParams, FAdsEventPriority.IMPORTANT.getValue());
                }

                Logger.Default.printLog("[Segmentation WF by adUnit] loading with new adunit [interstitialExtra]");
            }
        }

    }
}
