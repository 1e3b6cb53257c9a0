/*
 * Loads, shows and reloads one full-screen interstitial through a MaxInterstitialAd, and reports
 * each step of its life as analytics events. Requests flow from loadAd, through an optional
 * header-bidding auction, to loadWithExtras and then loadMaxAd. The SDK answers through
 * onAdLoaded, onAdLoadFailed, onAdDisplayed, onAdHidden and onAdDisplayFailed, which update the
 * shared flags isStartLoad, isLoaded, isLoadPending, isShowCalled and isQueueRewardStatesBroken
 * that decide whether the next load may start. Every callback clears and refills the one
 * eventParams map before passing it to listeners. Pending params, floor segmentation and manual
 * expiration can each switch the ad unit between loads by recreating the SDK ad.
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

import expiration.ExpirationManager;
import expiration.ManualExpirationManager;
import features.Feature;
import features.FeatureFlags;
import floors.FloorOptimization;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import listeners.ExpirationReloadListener;
import listeners.LoadFailureHandler;
import logging.Logger;
import network.NetworkNames;
import revenue.ImpressionRevenueListener;
import segmentation.AdUnitResolver;
import tracking.AdFlags;
import tracking.AdInfoProvider;
import tracking.AdjustEvents;
import tracking.EventTracker;
import tracking.RevenueTracker;
import tracking.ShowTracker;

class InterstitialAdController implements MaxAdViewAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    /**
     * SDK ad object; recreateAd replaces it whenever the ad unit changes, and destroy sets it to
     * null.
     */
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Raised by loadAd once a request is committed; while true, further loadAd calls return
     * without requesting.
     */
    private boolean isStartLoad;
    /**
     * Set only by onAdLoaded and cleared by show, hide, retry and expiry; isAdLoaded also treats
     * an SDK-ready ad as loaded.
     */
    private boolean isLoaded;

    /**
     * True while a delayed reload posted by scheduleRetry or onAdHidden is waiting; loadAd refuses
     * to start while it is set.
     */
    private boolean isLoadPending;

    /**
     * Single map shared by every event: each callback clears and refills it, and listeners receive
     * this same instance.
     */
    private final HashMap eventParams = new HashMap();
    /**
     * Gates loading: loadAd returns early when false, and scheduleRetry and onAdHidden only post a
     * reload when true.
     */
    private boolean isActive;
    private AdsParams adUnitParams;

    private FAdsApplovinMaxListener adListenerCallback;
    private final ImpressionRevenueListener impressionRevenueListener;
    private Activity activity;
    /**
     * Invoked when an ad is displayed, and when display fails outside post-bid mode.
     */
    private Function0 onLoadedCallback;
    /**
     * Invoked after a load failure outside post-bid mode, and after every request when both
     * extra-waterfall flags are enabled.
     */
    private Function0 onFailedCallback;

    /**
     * Gives the delay before each retry; onAdLoaded restarts its sequence and applyPendingParams
     * replaces it.
     */
    private RetryDelay retryDelay;
    private final RevenueTracker revenueTracker;
    private final AdUnitResolver adUnitResolver;
    private EventTracker eventTracker;
    private AdInfoProvider adInfoProvider;
    private ShowTracker showTracker;
    private final LoadFailureHandler failureHandler;

    /**
     * Replacement params taken by applyPendingParams at the next load, only when they carry a
     * non-empty interstitial unit.
     */
    private AdsParams pendingAdUnitParams = null;
    /**
     * Picks "coldstart" or "hotstart" as the reason in the skipped event; the first load result
     * clears it.
     */
    private boolean isFirstLaunch = true;
    private String placement = null;
    private String tag = null;

    private boolean isShowCalled = false;
    private boolean isRealImpressionReceived = false;
    private boolean shouldRewardOnShow = false;
    /**
     * False between onAdDisplayed and onAdHidden; isReady exposes it and it limits
     * isRealImpressionReceived to that window.
     */
    private boolean isReadyToLoad = true;

    /**
     * While true, isAdLoaded returns false even when the SDK ad is ready, so the next load is not
     * skipped; loadMaxAd clears it once a new request is sent.
     */
    private boolean isQueueRewardStatesBroken = false;
    private String creativeId = "";
    /**
     * Revenue result used in event params; updateFromAd, onAdDisplayed and showAd rebuild it
     * through revenueCalculator.
     */
    private RevenueResult adRevenueResult;

    /**
     * Revenue taken from adRevenueResult, not the raw SDK value; updateFloor and revenue tracking
     * use it.
     */
    private double revenue = 0;
    private String adUnitId = "";
    /**
     * Ad unit to switch to at the next load; null means no switch is due.
     */
    private String targetAdUnitId = null;
    private String networkName = "";
    private String adFormat = "";
    private String revenuePrecision = "";

    private String dspId = "";
    private String waterfallName = "";
    private String networkPlacement = "";

    private String dspName = "";

    /**
     * elapsedRealtime at the last display or hide.
     */
    private long lastAdTime;
    private String adReviewCreativeId = "";

    private DalvaVelListener dalvaVelCallback = null;
    private AdEventListener eventHandler = null;

    private final Handler mainHandler;

    private final SkipTimer skipTimer;
    /**
     * Snapshot of adUnitParams.getAdsLoadingEnabled() when a request is sent; null once cleared
     * after a failure or display.
     */
    private Boolean requestIsLandscape;
    /**
     * Same snapshot taken in showAd; onAdDisplayed falls back to the current value when it is
     * null.
     */
    private Boolean showIsLandscape;
    /**
     * Creative id from onCreativeIdGenerated; it is cleared at each request and reported as
     * creative_id_ext on close.
     */
    private String lastCreativeId = "";
    private String waterfallTestName = "";

    /**
     * Computed in loadMaxAd and reported as the content URL flag; cleared after a failure or
     * display.
     */
    private boolean segmentSizeValid;
    private final RevenueCalculator revenueCalculator;
    /**
     * Created lazily by getExpirationManager only while manual expiration is enabled.
     */
    private ExpirationManager expirationManager;

    public InterstitialAdController(Activity activity,
                                    String adUnitId,
                                    AdsParams adUnitParams,
                                    FAdsApplovinMaxListener callback,
                                    ImpressionRevenueListener impressionRevenueListener,
                                    RevenueCalculator revenueCalculator,
                                    RevenueTracker revenueTracker,
                                    FeatureFlags featureFlags,
                                    AdUnitResolver adUnitResolver,
                                    EventTracker eventTracker,
                                    AdInfoProvider adInfoProvider,
                                    ShowTracker showTracker,
                                    LoadFailureHandler failureHandler) {

        // adUnitParams must be set before initAdUnitId, which falls back to its default
        // interstitial unit.
        this.adUnitParams = adUnitParams;
        initAdUnitId(adUnitId);
        // adUnitId is resolved before the SDK ad is built, so the ad uses the explicit or the
        // default unit.
        this.maxInterstitialAd = new MaxInterstitialAd(this.adUnitId, activity);
        skipTimer = new SkipTimer(activity);

        this.revenueCalculator = revenueCalculator;
        this.revenueTracker = revenueTracker;
        this.adUnitResolver = adUnitResolver;
        this.eventTracker = eventTracker;
        this.adInfoProvider = adInfoProvider;
        this.showTracker = showTracker;
        // The retry delay starts from 15000 ms and also takes the app version; RetryDelay decides
        // the later values.
        this.retryDelay = new RetryDelay(15000L, adUnitParams.getAppVersion());
        this.activity = activity;
        this.adListenerCallback = callback;
        this.impressionRevenueListener = impressionRevenueListener;
        // featureFlags must be assigned before initFloorOptimization, configureAd and loadAd, all
        // of which read it.
        this.featureFlags = featureFlags;
        this.failureHandler = failureHandler;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The starting state follows the app's foreground state, but initFloorOptimization(true)
        // forces it to false when floor optimization is on, and then the loadAd below returns at
        // once until setActive(true).
        isActive = LifecycleHelper.isAppInForeground();
        initFloorOptimization(true);
        // Listeners are attached before the first load so that load callbacks reach this
        // controller.
        configureAd(maxInterstitialAd);
        loadAd(null);
    }

    /**
     * Final and assigned in the constructor, before any method that reads it runs.
     */
    private final FeatureFlags featureFlags;

    /**
     * With floor optimization enabled, disables SDK auto-retries on the current ad and, when
     * asked, forces the controller inactive. The constructor passes true; recreateAd passes false
     * so that switching units does not deactivate it.
     */
    private void initFloorOptimization(boolean needSetInactive) {
        if (featureFlags.isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
            if (needSetInactive) {
                isActive = false;
            }
            Nullables.acceptIfNotNull(this.maxInterstitialAd, (it) -> {
                disableAutoRetries((MaxInterstitialAd) it);
            });
        }

    }

    /**
     * Static setters like this one let the anonymous Runnable and VoidAction bodies write private
     * state.
     */
    static void setStartLoadStatic(InterstitialAdController controller, boolean value) {
        controller.isStartLoad = value;
    }

    static void setLoadPendingStatic(InterstitialAdController controller, boolean value) {
        controller.isLoadPending = value;
    }

    public final void setShowCalled(boolean isShowCalled) {
        this.isShowCalled = isShowCalled;
    }

    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        // Refreshes the stored ad fields and adRevenueResult first, so the params built below
        // describe this ad.
        updateFromAd(maxAd);

        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.INSTANCE.formatName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        EventParamsHelper.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        // putIfNotEmpty leaves the revenue, waterfall and creative keys out when their value is
        // empty.
        ParamUtils.putIfNotEmpty(eventParams, "revenue", adRevenueResult.getFormattedRevenue());
        ParamUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo maxNetworkResponseInfo = this.adInfoProvider.getNetworkResponseInfo(maxAd);

        // Flags are added only when the provider returns network response info for this ad.
        if (maxNetworkResponseInfo != null) {
            AdFlags flag = new AdFlags.Builder()
                    .setBidding(maxNetworkResponseInfo.isBidding())
                    .setAdType("interstitial")
                    .setRequestIsLandscape(requestIsLandscape)
                    .setContentUrlParams(segmentSizeValid)
                    .build();

            eventParams.put("flags", adInfoProvider.getNetworkName(flag));
        }

        ParamUtils.putMediation(eventParams);
        WaterfallReporter.reportWaterfallLatency(adListenerCallback, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, maxAd.getWaterfall(), maxAd.getRequestLatencyMillis(), eventParams);
        // Adds floor_from only when segmentation by ad unit is enabled.
        addFloorParams(eventParams);
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyLoaded((AdEventListener) it);
        });
        Logger.Companion.log(getLogPrefix() + "interstitial loaded %s ", eventParams);
        WaterfallReporter.printWaterfallInfo(maxAd);
        WaterfallReporter.reportInterstitialLongWaterfall(activity, true, null);

        isLoaded = true;
        isStartLoad = false;
        if (isFirstLaunch) {
            isFirstLaunch = false;
        }

        // Restarts the retry delays so that the next failure begins again from the first delay.
        retryDelay.resetIndex();

        // Registers the loaded network with the manual expiration manager when that feature is on;
        // on expiry onManualExpired rebuilds and reloads.
        scheduleAdUnitReload(networkName);

        // Uses this ad's revenue to choose a target ad unit; applySegmentationChange applies it at
        // the next loadAd.
        updateFloor(revenue);

        //post bid interstitial
        if (featureFlags.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            // In post-bid mode only the DalvaVel listener hears of the load, and no cached event
            // is sent.
            Nullables.acceptIfNotNull(getDalvaVelCallback(), (it) -> {
                notifyDalvaVelLoaded((DalvaVelListener) it);
            });
        } else {
            if (adListenerCallback != null) {
                adListenerCallback.FAdsEvent("ad_interstitial_cached", eventParams, EventPriority.DEFAULT.getValue());
            }
        }
    }

    @Override
    public final void onAdLoadFailed(String failedAdUnitId, MaxError maxError) {
        // Clears the per-request snapshots so that they are not reported with a later ad.
        segmentSizeValid = false;
        requestIsLandscape = null;
        showIsLandscape = null;
        WaterfallReporter.reportInterstitialLongWaterfall(activity, false, maxError.toString());

        waterfallName = this.getWaterfallNameFromError(maxError);
        // Records the unit that failed, which can differ from the default after a segmentation
        // switch.
        adUnitId = failedAdUnitId;
        waterfallTestName = WaterfallReporter.getErrorWaterfallTestName(maxError);

        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("error", ParamUtils.truncateToMax(maxError.getMessage()));
        eventParams.put("error_code", String.valueOf(maxError.getCode()));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        ParamUtils.putMediation(eventParams);

        WaterfallReporter.reportWaterfallLatency(adListenerCallback, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, maxError.getWaterfall(), maxError.getRequestLatencyMillis(), eventParams);
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyLoadFailed((AdEventListener) it);
        });
        WaterfallReporter.printErrorWaterfallInfo(maxError);
        Logger.Companion.log(getLogPrefix() + "interstitial failed to load %s ", eventParams);
        isStartLoad = false;

        // After a failure the target falls back to the default unit, applied at the next load.
        resetSegmentation();

        if (isFirstLaunch) {
            isFirstLaunch = false;
        }
        // In post-bid mode the failure goes only to the DalvaVel listener, and no retry is
        // scheduled here.
        if (featureFlags.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            Nullables.acceptIfNotNull(getDalvaVelCallback(), (it) -> {
                notifyDalvaVelLoadFailed((DalvaVelListener) it);
            });
        } else {
            if (adListenerCallback != null) {
                adListenerCallback.FAdsEvent("ad_interstitial_failed", eventParams, EventPriority.DEFAULT.getValue());
            }
            failureHandler.onAdLoadFailed(failedAdUnitId, maxError);
            // Posts the next attempt after the next retry delay, but only while the controller is
            // active.
            scheduleRetry();
            Nullables.acceptIfNotNull(onFailedCallback, (it) -> {
                ((Function0) it).invoke();
            });
        }
    }

    @Override
    public final void onAdRevenuePaid(MaxAd maxAd) {
        revenueTracker.trackRevenue(maxAd.getNetworkName(), maxAd.getAdUnitId(), maxAd.getFormat().getLabel(), maxAd.getRevenue(), adListenerCallback);
        // Passes the stored revenue from the last updateFromAd or display, next to the SDK ad's
        // own revenue.
        revenueCalculator.trackRevenuePaid(maxAd, adListenerCallback, AdType.INTERSTITIAL, getRevenue());
        Logger.Companion.log(getLogPrefix() + "interstitial onAdRevenuePaid, revenue: %s, %s ", maxAd.getRevenue(), maxAd.toString());
    }

    private void initAdUnitId(String adUnitId) {
        // A null or empty id falls back to the default interstitial unit from adUnitParams.
        if (adUnitId != null && !adUnitId.isEmpty()) {
            this.adUnitId = adUnitId;
        } else {
            this.adUnitId = adUnitParams.getAdUnitInterstitial();
        }
    }

    private AdEventListener getEventHandler() {
        return eventHandler;
    }

    private ExpirationManager getExpirationManager() {
        // Builds the manager once while manual expiration is on; when the flag is off it drops the
        // instance, so enabling the flag again builds a new one.
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            if (this.expirationManager == null) {
                expirationManager = new ManualExpirationManager(
                        adUnitParams.getInterstitialExpirationKey(),
                        activity,
                        AdType.INTERSTITIAL
                );
            }
        } else {
            expirationManager = null;
        }
        return expirationManager;
    }

    /**
     * Registers both the raw and the formatted network name, with onManualExpired as the expiry
     * action.
     */
    private void scheduleAdUnitReload(String networkName) {
        if (getExpirationManager() != null) {
            getExpirationManager().register(
                    networkName,
                    NetworkNames.INSTANCE.formatName(networkName),
                    () -> onManualExpired()
            );
        }
    }

    /**
     * Unregisters the manual expiration with a reason; showAd and every request call it, so a
     * pending expiry stops once the ad is shown or replaced.
     */
    private void notifyLoadStarted(String reason) {
        if (getExpirationManager() != null) {
            getExpirationManager().unregister(reason);
        }
    }

    private boolean hasCustomAdUnit() {
        // True when the current unit differs from the default; false when adUnitId is null.
        return adUnitId != null && !adUnitId.equals(adUnitParams.getAdUnitInterstitial());
    }

    private boolean isSegmentationByAdUnit() {
        return featureFlags.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Returns Unit so it can serve as the body of the Kotlin lambda registered in
     * scheduleAdUnitReload. It rebuilds the ad on the default interstitial unit, dropping any
     * segmented unit. It then clears isLoaded and marks the queue broken so isAdLoaded() is false
     * and the reload is not skipped as already loaded; loadMaxAd clears the mark once the new
     * request is sent, and isLoaded stays false until the new ad loads.
     */
    private Unit onManualExpired() {
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            // Returns to the default unit, dropping any segmented one, before the ad is rebuilt.
            adUnitId = adUnitParams.getAdUnitInterstitial();
            recreateAd(adUnitId);
            isLoaded = false;
            setQueueRewardBroken(true);
            setShowCalled(false);

            // The type "manualExpired" reaches the request event as its "type" param.
            loadAd("manualExpired");
        }
        return Unit.INSTANCE;
    }

    private void resetSegmentation() {
        // Only sets the target; the switch happens in applySegmentationChange at the next load.
        if (isSegmentationByAdUnit() && hasCustomAdUnit()) {
            Logger.Companion.log(getLogPrefix() + "[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitial]");
            targetAdUnitId = adUnitParams.getAdUnitInterstitial();
        }
    }

    /**
     * Labels log lines with the floor tier of the current unit. For example, when adUnitId equals
     * floorOptimization.getAdUnitMedium() it returns "[Medium] ". It returns "" with floor
     * optimization off, "[ERROR] " with no match, no FloorOptimization or a null adUnitId, and
     * "[CATCH]" when an exception is thrown.
     */
    private String getLogPrefix() {
        try {
            if (!featureFlags.isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
                return "";
            }
            FloorOptimization floorOptimization = adUnitParams.getFloorOptimization();
            if (floorOptimization != null && adUnitId != null) {
                String high = floorOptimization.getAdUnitHigh();
                String medium = floorOptimization.getAdUnitMedium();
                String main = floorOptimization.getAdUnitMain();
                if (adUnitId.equals(high)) {
                    return "[High] ";
                } else if (adUnitId.equals(medium)) {
                    return "[Medium] ";
                } else if (adUnitId.equals(main)) {
                    return "[Main] ";
                } else {
                    return "[ERROR] ";
                }
            }
            return "[ERROR] ";
        } catch (Exception e) {
            return "[CATCH]";
        }
    }

    public final void setActive(final boolean active) {
        // An unchanged value, a deactivation or a load in flight only logs state; the assignment
        // at the end still stores the new value, and that is what turns a deactivation off.
        if (isActive == active || !active || isStartLoad) {
            logActiveState(active);

        } else {
            // Activation with no load in flight: the check runs 1000 ms later. When offline under
            // the connection check it drops back to inactive; when an ad is loaded or show was
            // called it only logs; otherwise it loads. For example, an inactive, idle controller
            // given setActive(true) calls loadAd(null) one second later.
            this.isActive = true;
            Logger.Companion.log(getLogPrefix() + "interstitial setActive: %s ", active);
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
                        retryWithConnectionCheck(InterstitialAdController.this);
                    } else if (isAdLoaded() || isShowCalled()) {
                        setActiveDelayed(InterstitialAdController.this, active);
                    } else {
                        loadAd(null);
                    }
                }
            }, 1000L);
        }

        // Runs on both branches; on activation it repeats the true set above.
        this.isActive = active;
    }

    private void resetActive() {
        this.isActive = false;
    }

    public final void setRewardPending(boolean shouldRewardPending) {
        this.shouldRewardOnShow = shouldRewardPending;
    }

    public final void setOption(String tag) {
        this.tag = tag;
    }

    public final void setPlacement(String placement) {
        this.placement = placement;
    }

    public final double getRevenue() {
        return this.revenue;
    }

    public String getPlacement() {
        return placement;
    }

    public final long getLastAdTime() {
        return lastAdTime;
    }

    public final void scheduleRetry() {
        // Resets load and show state so the retried request is not skipped, and stops any skip
        // timer still running.
        isLoaded = false;
        isStartLoad = false;
        setShowCalled(false);
        setRealImpressionReceived(false);
        skipTimer.stopTimer("interstitial");


        if (isActive) {
            isLoadPending = true;
            // The delay is the next value from retryDelay, whose sequence onAdLoaded restarts
            // with resetIndex().
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    // Clears the pending flag before loading; otherwise loadAd would see it and
                    // return without requesting.
                    setLoadPendingStatic(InterstitialAdController.this, false);
                    loadAd(null);
                }
            }, this.retryDelay.nextValue());
        } else if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            resetActive();
            notifyMainSkipped(isFirstLaunch ? "coldstart" : "hotstart");
        } else {
            Logger.Companion.log(getLogPrefix() + "Interstitial, error to invoke feature isNeedCheckConnection: %s", NetworkUtils.isNetworkConnected());
        }
    }

    public boolean isReady() {
        return isReadyToLoad;
    }

    private boolean isRealImpressionReceived() {
        // Counts a real impression only while isReadyToLoad is false, that is between display and
        // hide.
        return (!isReady() && this.isRealImpressionReceived);
    }

    private void setRealImpressionReceived(boolean isRealImpressionReceived) {
        this.isRealImpressionReceived = isRealImpressionReceived;
    }

    public final boolean isAdLoaded() {
        // For example, after expireAd the SDK ad may still be ready, yet this returns false until
        // loadMaxAd sends a new request.
        return ((isLoaded || (maxInterstitialAd != null && maxInterstitialAd.isReady())) && !isQueueRewardStatesBroken);
    }

    public final boolean isShowCalled() {
        return isShowCalled;
    }

    public final void showAd() {
        // Rebuilds the revenue result from the stored revenue, ad unit and network, for the show
        // event and the show message.
        adRevenueResult = this.revenueCalculator.createRequest(adListenerCallback, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, this.revenue, this.adUnitId, this.networkName);

        // track calling show
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.INSTANCE.formatName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");

        ParamUtils.putIfNotEmpty(eventParams, "revenue", adRevenueResult.getFormattedRevenue());
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        ParamUtils.putMediation(eventParams);

        EventParamsHelper.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);

        addFloorParams(eventParams);

        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyShowCalled((AdEventListener) it);
        });
        Logger.Companion.log(getLogPrefix() + "interstitial show called %s ", eventParams);
        // Stops any manual expiry for the ad now being shown.
        notifyLoadStarted("the display of the ad was invoked");
        showTracker.showMessage(adRevenueResult.getFormattedRevenue());
        // Snapshot reported as showIsLandscape in the display flags.
        showIsLandscape = adUnitParams.getAdsLoadingEnabled();

        if (adListenerCallback != null) {
            adListenerCallback.FAdsEvent("ad_interstitial_show", eventParams, EventPriority.DEFAULT.getValue());
            adListenerCallback.FAdsStartedFullscreen();
        }

        // From here on, isAdLoaded relies only on the SDK ad's own readiness.
        isLoaded = false;

        if (maxInterstitialAd != null) {
            maxInterstitialAd.showAd();
        }

    }

    private void setQueueRewardBroken(boolean isQueueRewardStatesBroken) {
        this.isQueueRewardStatesBroken = isQueueRewardStatesBroken;
    }

    /**
     * Destroys the old SDK ad and builds one for the new unit, with listeners and auto-retry
     * settings applied again. After destroy() the activity is null, so the ad stays null.
     */
    private void recreateAd(String newAdUnit) {
        if (maxInterstitialAd != null) {
            maxInterstitialAd.destroy();
        }
        maxInterstitialAd = null;
        if (activity != null) {
            maxInterstitialAd = new MaxInterstitialAd(newAdUnit, activity);
            configureAd(maxInterstitialAd);
            initFloorOptimization(false);
        }
    }

    private void notifyLoadFailed(AdEventListener callback) {
        callback.onLoadFailed(eventParams);
    }

    private void notifyLoaded(AdEventListener callback) {
        callback.onLoaded(eventParams);
    }

    public String getTag() {
        return tag;
    }

    public DalvaVelListener getDalvaVelCallback() {
        return dalvaVelCallback;
    }

    public void setEventHandler(AdEventListener adEventListener) {
        eventHandler = adEventListener;
    }

    /**
     * Maps the revenue to an ad unit through adUnitResolver.formatValue; only a unit different
     * from the current one becomes the target.
     */
    public void updateFloor(double floor) {
        if (isSegmentationByAdUnit()) {
            String adUnitId = adUnitResolver.formatValue(floor, AdType.INTERSTITIAL);
            if (!adUnitId.equals(this.adUnitId)) {
                targetAdUnitId = adUnitId;
            }
        }
    }

    public void resetPendingState() {
        //use checkIsRealImpressionReceived is for checker about fallback
        if (!this.isRealImpressionReceived() && !isShowCalled() || isReady()) {
            Logger.Companion.log(getLogPrefix() + "inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isRealImpressionReceived());
            Logger.Companion.log(getLogPrefix() + "inter enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
        } else {
            if (adListenerCallback != null) {
                // Ends fullscreen at once, and the timer reloads if onAdHidden never arrives to
                // stop it.
                adListenerCallback.FAdsEndedFullscreen();
            }

            // When the timer fires it clears show, load and impression state, marks the queue
            // broken so isAdLoaded is false, and loads again. onAdHidden, scheduleRetry,
            // loadWithExtras and destroy stop the timer first.
            skipTimer.startTimer("interstitial", new VoidAction() {

                @Override
                public void invoke() {
                    Logger.Companion.log(getEventTag(InterstitialAdController.this) + "inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    setStartLoadStatic(InterstitialAdController.this, false);
                    setReadyFlagStatic(InterstitialAdController.this, true);
                    setShowCalledStatic(InterstitialAdController.this, false);
                    setLoadPendingStatic(InterstitialAdController.this, false);
                    setRealImpressionStatic(InterstitialAdController.this, false);
                    setQueueBrokenStatic(InterstitialAdController.this, true);

                    loadAd(null);

                }

            });
        }
    }

    static String getEventTag(InterstitialAdController controller) {
        return controller.getLogPrefix();
    }

    static void setQueueBrokenStatic(InterstitialAdController controller, boolean value) {
        controller.setQueueRewardBroken(value);
    }

    static void setRealImpressionStatic(InterstitialAdController controller, boolean value) {
        controller.setRealImpressionReceived(value);
    }

    /**
     * Despite its name it only logs the current state.
     */
    static void setActiveDelayed(InterstitialAdController controller, boolean active) {
        controller.logActiveState(active);
    }

    /**
     * Only marks the controller inactive; it makes no connection check and starts no retry.
     */
    static void retryWithConnectionCheck(InterstitialAdController controller) {
        controller.resetActive();
    }

    static void setShowCalledStatic(InterstitialAdController controller, boolean value) {
        controller.isShowCalled = value;
    }

    static void setReadyFlagStatic(InterstitialAdController controller, boolean value) {
        controller.isReadyToLoad = value;
    }

    public void loadAd(String type) {
        // Checks are made in order: offline under the connection check sends a skipped event, an
        // inactive controller returns, and a load in flight or pending returns.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            resetActive();
            notifyMainSkipped(isFirstLaunch ? "coldstart" : "hotstart");

            return;
        }
        if (!isActive) {
            return;
        }
        if (isStartLoad || isLoadPending) {
            Logger.Companion.log(getLogPrefix() + "interstitial loading in process %s ", eventParams);
            Logger.Companion.log(getLogPrefix() + "interstitial state, isInterstitialStartLoad: %s %s %s ", isStartLoad, ", isShowCalled: ", isShowCalled);
            return;
        }

        // Raised before the ad unit can change. It is lowered by onAdLoaded, onAdLoadFailed,
        // onAdDisplayed, onAdHidden, scheduleRetry, the skip timer and a loadWithExtras that sends
        // no request.
        isStartLoad = true;
        // Pending params are applied first, since they reset adUnitId to the new default; a
        // segmentation target is then applied on top. Either may recreate the SDK ad.
        applyPendingParams();
        applySegmentationChange();

        // When HeaderBiddingManager reports bids, the request waits for the auction result;
        // isStartLoad stays raised meanwhile, so repeated loadAd calls are refused.
        if (HeaderBiddingManager.hasBids(adUnitParams.getBannerAutoShow())) {
            HeaderBiddingManager.startAuction(activity, adUnitParams, new AuctionCallback() {
                @Override
                public void onResult(String key, Object value) {
                    loadWithExtras(key, value, type);
                }
            });
        } else {
            loadWithExtras(null, null, type);
        }
    }

    public void loadWithExtras(String key, Object value, String type) {
        // Checked again because this can run after an auction; isStartLoad is lowered so that
        // later loads are not blocked.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            isStartLoad = false;
            resetActive();
            notifyMainSkipped(isFirstLaunch ? "coldstart" : "hotstart");

            return;
        }

        // An ad that is already usable needs no request; lowering isStartLoad lets later loads
        // proceed.
        if (isAdLoaded()) {
            isStartLoad = false;
            return;
        }

        skipTimer.stopTimer("interstitial");
        WaterfallReporter.resetPendingRequests();
        // Clears the generated creative id so that the close event of the next ad does not report
        // an old one.
        resetCreativeId();
        eventParams.clear();

        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("adUnit", adUnitId);
        // The type, such as "manualExpired", is included only when it is non-empty.
        ParamUtils.putIfNotEmpty(eventParams, "type", type);

        ParamUtils.putMediation(eventParams);
        addFloorParams(eventParams);

        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyLoadCalled((AdEventListener) it);
        });
        Logger.Companion.log(getLogPrefix() + "interstitial load called %s ", eventParams);
        notifyLoadStarted("request for ads");
        // Snapshot reported as requestIsLandscape in the load and display flags.
        requestIsLandscape = adUnitParams.getAdsLoadingEnabled();

        if (adListenerCallback != null) {
            adListenerCallback.FAdsEvent("ad_interstitial_request", eventParams, EventPriority.IMPORTANT.getValue());
        }

        Nullables.acceptIfNotNull(maxInterstitialAd, (it) -> {
            loadMaxAd(key, value, (MaxInterstitialAd) it);
        });

    }

    private void notifyLoadCalled(AdEventListener callback) {
        callback.onLoadCalled(eventParams);
    }

    private void loadMaxAd(String key, Object value, MaxInterstitialAd ad) {
        // The auction result is set as a local extra only when the auction returned a key.
        if (key != null) {
            ad.setLocalExtraParameter(key, value);
        }
        AppLovinSdkWrapper.applyContentUrlParams(featureFlags, adUnitParams, ad::setLocalExtraParameter);

        // segmentSizeValid is worked out before the request goes out and is reported as the
        // content URL flag in the load and display flags.
        segmentSizeValid = ParamUtils.isSegmentSizeValid(this.adUnitParams.getAdUnitBanner(), this.adUnitParams.getAdUnitInterstitialExtra());
        ad.loadAd();
        // Cleared after the request is sent, so isAdLoaded again reflects this new request.
        this.setQueueRewardBroken(false);
        // With both extra-waterfall flags enabled, onFailedCallback runs after every request, not
        // only after failures.
        if (featureFlags.isEnabled(Feature.INTERSTITIAL_EXTRA_WF) && featureFlags.isEnabled(Feature.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
            Nullables.acceptIfNotNull(onFailedCallback, (it) -> {
                ((Function0) it).invoke();
            });
        }
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Copies this ad's ids, network and waterfall data into the fields used by later events,
     * turning null creative, review creative and DSP values into "". The revenue is the
     * calculator's result, which takes the skip-direct-sold flag into account, not the raw SDK
     * value.
     */
    private void updateFromAd(MaxAd maxAd) {
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adUnitId = maxAd.getAdUnitId();
        networkName = maxAd.getNetworkName();
        adFormat = maxAd.getFormat().getLabel();
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = this.getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = WaterfallReporter.getWaterfallTestName(maxAd);
        adRevenueResult = revenueCalculator.createRequest(adListenerCallback, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, maxAd.getRevenue(), adUnitId, networkName);
        revenue = adRevenueResult.getRevenue();
    }

    private void notifyDalvaVelFailedToShow(DalvaVelListener callback) {
        callback.onDisplayFailed(eventParams);
    }

    private void notifyDalvaVelLoaded(DalvaVelListener callback) {
        callback.onLoaded(eventParams);
    }

    private void notifyDalvaVelLoadFailed(DalvaVelListener callback) {
        callback.onLoadFailed(eventParams);
    }

    private void notifyDisplayed(AdEventListener callback) {
        callback.onDisplayed(eventParams);
    }

    private void notifyDisplayedWithAd(MaxAd maxAd, AdEventListener callback) {
        callback.onImpression(eventParams, maxAd);
    }

    /**
     * Runs onLoadedCallback when an ad is displayed.
     */
    private void cancelProtectionOnDisplayed(Function0 callback) {
        Logger.Companion.log(getLogPrefix() + "interstitial onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    public void setOnLoadedCallback(Function0 callback) {
        onLoadedCallback = callback;
    }

    private void applyPendingParams() {
        // Params with an empty interstitial unit are not applied and stay pending, so they are
        // checked again at the next load.
        if (pendingAdUnitParams != null && !TextUtils.isEmpty(pendingAdUnitParams.getAdUnitInterstitial())) {
            adUnitParams = pendingAdUnitParams;
            adUnitId = adUnitParams.getAdUnitInterstitial();
            pendingAdUnitParams = null;
            // A new RetryDelay restarts the delay sequence and takes the new app version.
            retryDelay = new RetryDelay(15000L, adUnitParams.getAppVersion());
            recreateAd(adUnitId);
            Logger.Companion.log(getLogPrefix() + "interstitial updated fAdsParams ok: %s ", adUnitParams);
            Logger.Companion.log(getLogPrefix() + "interstitial a new adUnitInterstitial: %s ", adUnitParams.getAdUnitInterstitial());
        }
    }

    /**
     * Marks the ad unusable, cancels any pending reward and reports a failed show with the given
     * reason and a StubMaxError. It does not reload; the next loadAd sends a new request because
     * isAdLoaded is now false.
     */
    public final void expireAd(String reason) {
        setQueueRewardBroken(true);
        setShowCalled(false);
        this.shouldRewardOnShow = false;
        notifyShowFailed(reason, new StubMaxError("interstitial"));
    }

    private void logActiveState(boolean active) {
        Logger.Companion.log(getLogPrefix() + "interstitial setActive Error active: %s ", active);
        Logger.Companion.log(getLogPrefix() + "interstitial setActive Error isInterstitialStartLoad: %s ", isStartLoad);
        Logger.Companion.log(getLogPrefix() + "interstitial postDelayed setActive Error: ");
        Logger.Companion.log(getLogPrefix() + "interstitial postDelayed setActive isLoad(): %s ", isAdLoaded());
        Logger.Companion.log(getLogPrefix() + "interstitial postDelayed setActive isQueueRewardStatesBroken: %s ", isQueueRewardStatesBroken);
        Logger.Companion.log(getLogPrefix() + "interstitial postDelayed setActive isShowCalled(): %s ", isShowCalled());
    }

    public final void destroy() {
        // Deactivating first makes any reload posted earlier return early in loadAd.
        setActive(false);
        skipTimer.stopTimer("interstitial");
        Nullables.acceptIfNotNull(maxInterstitialAd, (it) -> {
            ((MaxInterstitialAd) it).destroy();
        });
        maxInterstitialAd = null;
        // With the activity gone, a later recreateAd cannot build a new ad.
        activity = null;
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        // Opens the window between display and hide that isRealImpressionReceived and
        // resetPendingState depend on.
        isReadyToLoad = false;
        setRealImpressionReceived(true);
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        adReviewCreativeId = maxAd.getAdReviewCreativeId() != null ? maxAd.getAdReviewCreativeId() : "";
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        revenuePrecision = maxAd.getRevenuePrecision();
        dspId = maxAd.getDspId() != null ? maxAd.getDspId() : "";
        dspName = maxAd.getDspName() != null ? maxAd.getDspName() : "";
        waterfallName = this.getWaterfallName(maxAd);
        networkPlacement = maxAd.getNetworkPlacement();
        waterfallTestName = WaterfallReporter.getWaterfallTestName(maxAd);
        adRevenueResult = revenueCalculator.createRequest(adListenerCallback, Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF, maxAd.getRevenue(), adUnitId, networkName);
        revenue = adRevenueResult.getRevenue();
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.INSTANCE.formatName(networkName));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "revenue", adRevenueResult.getFormattedRevenue());
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        EventParamsHelper.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        addFloorParams(eventParams);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo maxNetworkResponseInfo = adInfoProvider.getNetworkResponseInfo(maxAd);

        // Display flags add showIsLandscape, and fall back to the current setting when the show
        // snapshot is null.
        if (maxNetworkResponseInfo != null) {
            AdFlags flag = new AdFlags.Builder()
                    .setBidding(maxNetworkResponseInfo.isBidding())
                    .setAdType("interstitial")
                    .setRequestIsLandscape(requestIsLandscape)
                    .setShowIsLandscape(showIsLandscape != null ? showIsLandscape : adUnitParams.getAdsLoadingEnabled())
                    .setContentUrlParams(segmentSizeValid)
                    .build();
            eventParams.put("flags", adInfoProvider.getNetworkName(flag));
        }
        ParamUtils.putMediation(eventParams);
        // Event handlers receive two calls: one with the params and one with the params and the
        // ad.
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyDisplayed((AdEventListener) it);
        });
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyDisplayedWithAd(maxAd, (AdEventListener) it);
        });
        Logger.Companion.log(getLogPrefix() + "interstitial shown %s ", eventParams);

        // Reports this impression's formatted revenue and its network, unit, format and precision
        // to the impression listener.
        if (impressionRevenueListener != null) {
            impressionRevenueListener.notifyRevenue(
                    adRevenueResult.getFormattedRevenue(),
                    RevenueParams.INSTANCE.buildParams(
                            networkName,
                            adUnitId,
                            adFormat,
                            adRevenueResult.getFormattedRevenue(),
                            revenuePrecision
                    )
            );
        }
        if (adListenerCallback != null) {
            // Sends the impression through AdjustEvents at once, then as a normal event.
            AdjustEvents.Companion.sendImmediateAdjustEvent(
                    adListenerCallback,
                    featureFlags,
                    "ad_interstitial_impression",
                    eventParams,
                    EventPriority.DEBUG.getValue(),
                    adUnitParams
            );

            adListenerCallback.FAdsEvent("ad_interstitial_impression", eventParams, EventPriority.DEBUG.getValue());
            adListenerCallback.FAdsOnImpressionRevenue(2, adRevenueResult.getFormattedRevenue());
        }

        // Per-load snapshots are reported above and cleared so that the next load starts without
        // them.
        segmentSizeValid = false;
        requestIsLandscape = null;
        showIsLandscape = null;
        lastAdTime = SystemClock.elapsedRealtime();
        isLoaded = false;
        isStartLoad = false;

        Nullables.acceptIfNotNull(onLoadedCallback, (it) -> {
            cancelProtectionOnDisplayed((Function0) it);
        });

        boolean isAutoShowNeeded = featureFlags.isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED);
        boolean rewardedNotLoading = !adUnitParams.isRewardedLoading();

        // The reward fires only when the auto-show flag is on, the rewarded ad is not loading and
        // a reward is pending. For example, with the flag on, isRewardedLoading() false and
        // setRewardPending(true), FAdsShouldReward runs once and the pending flag clears; if the
        // rewarded ad is loading, only a log is written and the reward stays pending.
        if (!isAutoShowNeeded || !rewardedNotLoading || !shouldRewardOnShow) {
            Logger.Companion.log("IS_AUTO_SHOW_INTER_REWARDED_NEEDED: %s, %s, %s", isAutoShowNeeded, rewardedNotLoading, shouldRewardOnShow);
        } else {
            Nullables.acceptIfNotNull(adListenerCallback, (it) -> {
                ((FAdsApplovinMaxListener) it).FAdsShouldReward();
            });
            shouldRewardOnShow = false;
        }
    }

    /**
     * Also called by onAdDisplayFailed. It stores the failing ad's ids, with null creative ids
     * turned into "".
     */
    public final void handleDisplayFailed(String adUnitId, String networkName, String creativeId, String adReviewCreativeId, MaxError error) {
        Logger.Companion.log(getLogPrefix() + "interstitial onAdDisplayFailed: %s ", error);
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId != null ? creativeId : "";
        this.adReviewCreativeId = adReviewCreativeId != null ? adReviewCreativeId : "";

        // Marking the queue broken makes isAdLoaded false, so the loadAd below sends a fresh
        // request instead of skipping.
        setQueueRewardBroken(true);
        setShowCalled(false);
        shouldRewardOnShow = false;

        notifyFailedToPlay(error);
        // In post-bid mode only the DalvaVel listener is told, and no reload is started here.
        if (featureFlags.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            Nullables.acceptIfNotNull(getDalvaVelCallback(), (it) -> {
                notifyDalvaVelFailedToShow((DalvaVelListener) it);
            });
        } else {
            Nullables.acceptIfNotNull(onLoadedCallback, (it) -> {
                notifyDisplayedCancel((Function0) it);
            });

            loadAd(null);
        }
    }

    private void notifyDisplayedCancel(Function0 callback) {
        Logger.Companion.log(getLogPrefix() + "interstitial onInterstitialAdFailToPlay, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    @Override
    public final void onAdHidden(MaxAd maxAd) {
        // Closing the ad ends the display window and allows the next load.
        this.isShowCalled = false;
        isReadyToLoad = true;
        setRealImpressionReceived(false);
        lastAdTime = SystemClock.elapsedRealtime();
        networkName = maxAd.getNetworkName();
        adUnitId = maxAd.getAdUnitId();
        creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.INSTANCE.formatName(networkName));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        // Uses the creative id from onCreativeIdGenerated as creative_id_ext.
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", lastCreativeId);
        ParamUtils.putMediation(eventParams);
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyHidden((AdEventListener) it);
        });
        Logger.Companion.log(getLogPrefix() + "interstitial closed %s ", eventParams);
        if (adListenerCallback != null) {
            adListenerCallback.FAdsEndedFullscreen();
            adListenerCallback.FAdsEvent("ad_interstitial_close", eventParams, EventPriority.IMPORTANT.getValue());
        }

        isLoaded = false;
        isStartLoad = false;
        // Stops the timer from resetPendingState, since the close did arrive.
        skipTimer.stopTimer("interstitial");

        // A reload is posted after a fixed 500 ms; unlike scheduleRetry it does not advance
        // retryDelay.
        if (isActive) {
            isLoadPending = true;
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    setLoadPendingStatic(InterstitialAdController.this, false);
                    loadAd(null);
                }
            }, 500);

        } else if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkUtils.isNetworkConnected()) {
            resetActive();
            notifyMainSkipped(isFirstLaunch ? "coldstart" : "hotstart");
        } else {
            Logger.Companion.log(getLogPrefix() + "Interstitial, error to invoke feature isNeedCheckConnection: %s", NetworkUtils.isNetworkConnected());
        }
    }

    private void resetCreativeId() {
        lastCreativeId = "";
    }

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
        waterfallTestName = WaterfallReporter.getWaterfallTestName(maxAd);
        eventParams.clear();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNames.INSTANCE.formatName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        EventParamsHelper.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        ParamUtils.putMediation(eventParams);
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyClicked((AdEventListener) it);
        });
        // The tracker gets the params before EVENT_ID and USER_ID are added below.
        eventTracker.trackEvent("ad_interstitial_click", eventParams);
        // A fresh random EVENT_ID is added to each click sent through the immediate events.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", adUnitParams.getUserId());
        Logger.Companion.log(getLogPrefix() + "interstitial clicked %s ", eventParams);
        if (adListenerCallback != null) {
            adListenerCallback.FAdsEventImmediately("ad_interstitial_click", eventParams, EventPriority.IMPORTANT.getValue());
            adListenerCallback.FAdsEventImmediatelyAdjust(AdjustEvents.Companion.getAdjustToken("ad_interstitial_click"), eventParams, EventPriority.IMPORTANT.getValue());
        }
    }

    private void notifyClicked(AdEventListener callback) {
        callback.onClicked(eventParams);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // Passes the ad's ids to handleDisplayFailed.
        this.handleDisplayFailed(maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getCreativeId(), maxAd.getAdReviewCreativeId(), error);
    }

    private void notifyHidden(AdEventListener callback) {
        callback.onHidden(eventParams);
    }

    public void onAdExpanded(MaxAd maxAd) {
    }

    @Override
    public void onAdRequestStarted(String requestAdUnitId) {
        // Sent only when the request-started event flag is on.
        if (featureFlags.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            this.sendRequestStartedEvent(requestAdUnitId);
        }
    }

    private void sendRequestStartedEvent(String requestAdUnitId) {
        // Uses its own map, so the shared eventParams built for other events is left as it is.
        final HashMap eventParams = new HashMap();
        eventParams.put("event", "max_request_started");
        eventParams.put("adUnit", requestAdUnitId);
        ParamUtils.putMediation(eventParams);

        if (adListenerCallback != null) {
            adListenerCallback.FAdsEvent("ad_sdk_data", eventParams, EventPriority.DEFAULT.getValue());
        }
    }

    private String getWaterfallName(MaxAd maxAd) {
        // Gives "" when the ad has no waterfall or the waterfall has no name.
        return (maxAd.getWaterfall() == null || maxAd.getWaterfall().getName() == null) ? "" : maxAd.getWaterfall().getName();
    }

    private String getWaterfallNameFromError(MaxError maxError) {
        return (maxError.getWaterfall() == null || maxError.getWaterfall().getName() == null) ? "" : maxError.getWaterfall().getName();
    }

    public void onAdCollapsed(MaxAd maxAd) {
    }

    private void notifyFailToPlay(AdEventListener callback) {
        callback.onFailToPlay(eventParams);
    }

    private void notifyShowCalled(AdEventListener callback) {
        callback.onShowCalled(eventParams);
    }

    private void notifyFailedToPlay(MaxError error) {
        eventParams.clear();
        // With a null error, only the creative ids are added before the listeners are notified.
        if (error != null) {
            eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
            eventParams.put("error", ParamUtils.truncateToMax(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", ParamUtils.truncateToMax(error.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        // Event handlers are notified before the mediation and network params are added to the
        // same map.
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            notifyFailToPlay((AdEventListener) it);
        });
        ParamUtils.putMediation(eventParams);
        eventParams.put("network", NetworkNames.INSTANCE.formatName(networkName));
        if (adListenerCallback != null) {
            adListenerCallback.FAdsEndedFullscreen();
            adListenerCallback.FAdsEvent("ad_interstitial_failtoplay", eventParams, EventPriority.DEFAULT.getValue());
        }
    }

    private void notifyShowFailed(String reason, MaxError error) {
        // falls back to the network name when no reason is given
        String name;
        // For example, expireAd("") reports the stored network name, or "" when that is null; a
        // null error gives an empty code and message.
        if (TextUtils.isEmpty(reason)) {
            name = networkName != null ? networkName : "";
        } else {
            name = reason;
        }
        // Builds a separate map, so the shared eventParams is not changed.
        HashMap params = EventParamsHelper.INSTANCE.buildFailToShowParams(name, creativeId, adReviewCreativeId,
                error != null ? String.valueOf(error.getCode()) : "",
                error != null ? ParamUtils.truncateToMax(error.getMessage()) : "");
        Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
            ((AdEventListener) it).onFailToShow(params);
        });
        ParamUtils.putMediation(params);
        if (adListenerCallback != null) {
            adListenerCallback.FAdsEvent("ad_interstitial_failtoshow", params, EventPriority.IMPORTANT.getValue());
            adListenerCallback.FAdsEndedFullscreen();
        }
    }

    private void notifyMainSkipped(String reason) {
        Nullables.acceptIfNotNull(adListenerCallback, (it) -> {
            notifySkipped(reason, (FAdsApplovinMaxListener) it);
        });
    }

    private void notifySkipped(String reason, FAdsApplovinMaxListener listener) {
        // The skip reason ("coldstart" or "hotstart") is sent under the "placement" key.
        HashMap eventParams = new HashMap();
        eventParams.put("connection", NetworkUtils.getConnectionType(activity, false));
        eventParams.put("placement", reason);
        eventParams.put("event", "interstitialMainSkipped");
        ParamUtils.putMediation(eventParams);
        listener.FAdsEvent("ad_sdk_data", eventParams, EventPriority.DEFAULT.getValue());
    }

    /**
     * Replaces the event callback, but the expiration listener built in configureAd keeps the one
     * given when the ad was configured, until recreateAd builds a new ad.
     */
    public final void setAdListener(FAdsApplovinMaxListener adListenerCallback) {
        this.adListenerCallback = adListenerCallback;
    }

    @Override
    public void onCreativeIdGenerated(String generatedCreativeId, MaxAd maxAd) {
        this.lastCreativeId = generatedCreativeId;
        Logger.Companion.log(getLogPrefix() + "Interstitial. Creative id generated");
    }

    public void addFloorParams(HashMap params) {
        // Reports the floor parsed from the current unit as floor_from, only under segmentation by
        // ad unit.
        if (isSegmentationByAdUnit()) {
            String currentAdUnitPrice = String.valueOf(adUnitResolver.parseValue(adUnitId, AdType.INTERSTITIAL));
            ParamUtils.putIfNotEmpty(params, "floor_from", currentAdUnitPrice);
        }
    }

    private void applySegmentationChange() {
        // Switches only under segmentation, when a target is set that differs from the current
        // unit.
        if (isSegmentationByAdUnit()
                && !(targetAdUnitId == null)
                && !targetAdUnitId.equals(adUnitId)
        ) {
            String priceFrom = String.valueOf(adUnitResolver.parseValue(adUnitId, AdType.INTERSTITIAL));
            String priceTo = String.valueOf(adUnitResolver.parseValue(targetAdUnitId, AdType.INTERSTITIAL));

            // The params are built before the switch, so adUnit is the old unit and adUnit_target
            // the new one.
            eventParams.clear();

            ParamUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
            ParamUtils.putIfNotEmpty(eventParams, "adUnit_target", targetAdUnitId);
            ParamUtils.putIfNotEmpty(eventParams, "floor_from", priceFrom);
            ParamUtils.putIfNotEmpty(eventParams, "floor_from_target", priceTo);
            ParamUtils.putMediation(eventParams);

            Nullables.acceptIfNotNull(getEventHandler(), (it) -> {
                notifyAdUnitChanged((AdEventListener) it);
            });

            String newAdUnitId = targetAdUnitId;
            adUnitId = newAdUnitId;
            // Clearing the target keeps the next load from switching again.
            targetAdUnitId = null;
            recreateAd(newAdUnitId);

            if (adListenerCallback != null) {
                adListenerCallback.FAdsEvent("ad_interstitial_adunit_changed", eventParams, EventPriority.IMPORTANT.getValue());
            }

            Logger.Companion.log(getLogPrefix() + "[Segmentation WF by adUnit] loading with new adunit [interstitial]");
        }
    }

    private void notifyAdUnitChanged(AdEventListener callback) {
        callback.onAdUnitChanged(eventParams);
    }

    private static void disableAutoRetries(MaxInterstitialAd ad) {
        // Set as a string extra on the SDK ad before it loads.
        ad.setExtraParameter("disable_auto_retries", "true");
    }

    private void configureAd(MaxInterstitialAd ad) {
        // This controller receives the ad's load, display, revenue, review and request callbacks.
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
        // On expiry, the listener reports under "interstitialMainExpiredReloaded" and passes the
        // refreshed ad to onAdExpired.
        ad.setExpirationListener(
                new ExpirationReloadListener(
                        adListenerCallback,
                        "interstitialMainExpiredReloaded",
                        featureFlags,
                        Feature.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF,
                        revenueCalculator,
                        (it) -> {
                            return onAdExpired(it);
                        }
                )
        );
    }

    /**
     * Returns Unit so it can serve as the Kotlin lambda body; updateFromAd makes the stored fields
     * follow the refreshed ad.
     */
    private Unit onAdExpired(MaxAd ad) {
        updateFromAd(ad);
        return Unit.INSTANCE;
    }
}
