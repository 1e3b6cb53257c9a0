/*
 * Drives one AppLovin MAX interstitial through repeated load, show, display and close cycles, and
 * turns the SDK's callbacks into analytics events for the FAdsApplovinMaxListener and an optional
 * AdEventListener. The constructor builds the MaxInterstitialAd, registers this object for its ad,
 * revenue, review and request callbacks, and calls loadAd once. A load goes ahead only while
 * isActive is set and no other load or delayed retry is pending; loadAd may first run a
 * header-bidding auction and then hands off to loadAdInternal. SDK callbacks store ad metadata in
 * fields that later events reuse, and on close or failure they post the next loadAd to the
 * main-thread Handler. Parameter updates, ad-unit segmentation and manual expiration rebuild the
 * MaxInterstitialAd between loads.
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
import com.almedex.applovinmax.expiration.ExpirationTimer;
import com.almedex.applovinmax.expiration.ManualExpirationTimer;
import com.almedex.applovinmax.features.Feature;
import com.almedex.applovinmax.features.FeatureManager;
import com.almedex.applovinmax.impression.ImpressionListener;
import com.almedex.applovinmax.log.LogManager;
import com.almedex.applovinmax.network.NetworkNameMapper;
import com.almedex.applovinmax.tracking.EventTracker;
import com.almedex.applovinmax.tracking.ImmediateEventSender;
import com.almedex.applovinmax.tracking.ImpressionTracker;
import com.almedex.applovinmax.tracking.NetworkFlags;
import com.almedex.applovinmax.tracking.NetworkMetaDataProvider;
import com.almedex.applovinmax.tracking.ShowTracker;
import com.almedex.applovinmax.waterfall.FloorResolver;
import com.almedex.applovinmax.waterfall.WaterfallController;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Implements all four MAX listener interfaces, so one instance receives the ad, revenue, ad-review
 * and request callbacks of whichever MaxInterstitialAd it currently owns; attachListeners
 * re-registers it on each rebuilt instance.
 */
class InterstitialAdController implements MaxAdViewAdListener, MaxAdRevenueListener,
        MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Base delay in milliseconds (15000, i.e. 15 s) passed to each RetryTimer; the wait actually
     * used before a reload after a failure comes from retryTimer.getDelay().
     */
    private static final long DEFAULT_LOAD_RETRY_DELAY = 15000L;

    /**
     * One shared map that most event paths clear and refill, so it only describes the most recent
     * event; getEventParams, the AdEventListener helpers and the DalvaVel handler calls all read
     * this latest content.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Started by enableProtectionInCaseClosed, and stopped on a new request, on close, after a
     * load failure and in destroy.
     */
    private ProtectionTimer protectionTimer;
    /**
     * Active configuration; replaced only inside updateAdParams, at the start of a load.
     */
    private FAdsParams adParams;
    private ExpirationTimer expirationTimer;
    /**
     * Rebuilt whenever new params are applied, reset after a successful load, and asked for the
     * wait before a reload that follows a failure.
     */
    private RetryTimer retryTimer;
    /**
     * Stored by setParamsUpdated and applied by the next loadAd, so a configuration change does
     * not swap the ad object while a load is marked as started.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    private ImpressionListener impressionCallback;
    @Nullable
    private MaxInterstitialAd maxInterstitialAd;
    private FAdsApplovinMaxListener listener;
    /**
     * Invoked after a successful display, and also on a display failure when the post-bid feature
     * is off.
     */
    @Nullable private Function0<Unit> displayedCallback;
    /**
     * Invoked after a load failure on the non-post-bid path, and right after a load starts when
     * both extra-waterfall flags are enabled.
     */
    @Nullable private Function0<Unit> loadFailedCallback;
    /**
     * When MEDIATION_POST_BID_INTERSTITIAL is on, loaded, load-failed and display-failed results
     * go to this handler in place of the default events and reload path.
     */
    @Nullable private DalvaVelHandler dalvaVelInfo = null;
    /**
     * Needed to build ads and read the connection type; destroy sets it to null, after which
     * recreateMaxAd cannot build a new ad.
     */
    private Activity activity;
    /**
     * Bound to the main looper, so the delayed reloads posted from setActive, onAdHidden and
     * resetAfterFailure run on the UI thread.
     */
    private final Handler handler;

    private RevenueTracker revenueTracker;
    private ImpressionTracker impressionTracker;
    private WaterfallController waterfallController;

    /**
     * SystemClock.elapsedRealtime() of the last display or hide, read through getLastEventTime.
     */
    private long lastEventTime;
    /**
     * Set by onAdLoaded and cleared by show, display, hide and failure; it is one of the two
     * sources of readiness in isAdReady.
     */
    private boolean isLoaded;
    /**
     * Guards loadAd against overlapping requests: it is set before any auction and cleared when
     * the SDK reports loaded, failed or displayed, or when loadAdInternal bails out.
     */
    private boolean isLoadStarted;
    /**
     * Chooses the "coldstart" or "hotstart" skip reason, and makes the first load outcome the only
     * one reported to LaunchMetrics.
     */
    private boolean isFirstLoad = true;
    /**
     * Loads proceed only while this is true; it starts from the foreground check, is changed by
     * setActive, and is turned off when the connectivity check fails.
     */
    private boolean isActive;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    @Nullable
    private AdEventListener eventListener = null;
    /**
     * Cleared on display failure, skip, manual expiration, hide, protection timeout and load
     * failure; it also blocks the delayed reload in setActive.
     */
    private boolean isShowCalled = false;
    /**
     * True between onAdDisplayed and onAdHidden; together with isInactive it decides whether an
     * impression is pending.
     */
    private boolean isRealImpressionReceived = false;
    /**
     * Starts true, turns false in onAdDisplayed and back to true in onAdHidden or when the
     * protection timer fires.
     */
    private boolean isInactive = true;
    /**
     * While true, isAdReady returns false even if the SDK reports the ad as ready; it is set after
     * a display failure, a skip, a manual expiration or a protection timeout, and cleared only
     * once loadAdInstance has issued a new request.
     */
    private boolean isQueueRewardStatesBroken = false;
    /**
     * Set while a delayed reload is posted, so loadAd ignores other calls until that Runnable
     * clears it and loads itself.
     */
    private boolean isRetryPending;

    @Nullable
    private String creativeId = "";
    /**
     * Revenue of the last loaded or displayed ad, reused by show() for its impression data.
     */
    private double revenue = 0;
    @Nullable
    private String adUnitId = "";

    // Segmentation by adUnit
    @Nullable
    private String pendingAdUnit = null;
    private FloorResolver floorResolver;

    /**
     * This field and the ones below hold metadata from the latest load, display or click callback;
     * show() and later events reuse them, and "" stands for a value not yet known.
     */
    @Nullable
    private String networkName = "";
    @Nullable
    private String adFormatLabel = "";
    @Nullable
    private String revenuePrecision = "";
    @Nullable
    private String dspId = "";
    @Nullable
    private String waterfall = "";
    @Nullable
    private String networkPlacement = "";
    @Nullable
    private String dspName = "";
    @Nullable
    private String adReviewCreativeId = "";
    /**
     * Filled only by onCreativeIdGenerated, cleared at each load request, and reported only in the
     * close event.
     */
    @Nullable
    private String creativeIdExt = "";
    @Nullable
    private String waterfallTestName = "";

    private EventTracker eventTracker;
    private NetworkMetaDataProvider metaDataProvider;
    private ShowTracker showTracker;

    private FeatureManager featureFlags;

    /**
     * Gates all ad-unit segmentation steps: the switch at load time, the floor params, the
     * revenue-based target and the reset after no fill.
     */
    private boolean isSegmentationByAdUnitEnabled() {
        return featureFlags.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL);
    }

    /**
     * Listeners are attached before the first loadAd so no callback from that request is missed;
     * that load proceeds only if the app was in the foreground when the controller was built.
     */
    InterstitialAdController(@NonNull Activity activity,
                             @NonNull FAdsParams adParams,
                             FAdsApplovinMaxListener listener,
                             ImpressionListener callback,
                             RevenueTracker revenueTracker,
                             ImpressionTracker appImpressionTracker,
                             FeatureManager featureInstance,
                             WaterfallController waterfallControllerInstance,
                             FloorResolver floorResolverInstance,
                             EventTracker eventTrackerInstance,
                             NetworkMetaDataProvider metaDataProviderInstance,
                             ShowTracker showTrackerInstance) {
        // Taken from the params before the ad is created, so the first request targets the default
        // interstitial ad unit.
        adUnitId = adParams.getAdUnitInterstitial();

        maxInterstitialAd = new MaxInterstitialAd(adUnitId, activity);
        protectionTimer = new ProtectionTimer(activity);

        this.adParams = adParams;
        this.revenueTracker = revenueTracker;
        this.impressionTracker = appImpressionTracker;
        this.waterfallController = waterfallControllerInstance;
        this.floorResolver = floorResolverInstance;
        this.eventTracker = eventTrackerInstance;
        this.metaDataProvider = metaDataProviderInstance;
        this.showTracker = showTrackerInstance;
        retryTimer = new RetryTimer(DEFAULT_LOAD_RETRY_DELAY, adParams.getInterstitialTimes());
        this.activity = activity;
        this.listener = listener;
        this.impressionCallback = callback;

        this.featureFlags = featureInstance;
        handler = new Handler(Looper.getMainLooper());

        // If the app is in the background here, the loadAd below returns early and loading waits
        // for setActive(true).
        isActive = AppForegroundChecker.isAppInForeground();
        attachListeners(maxInterstitialAd);
        loadAd(null);
    }

    final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Runs when the expiration timer fires and returns Unit because it is handed over as a Kotlin
     * Function0. With the feature on, it rebuilds the ad on the default ad unit, dropping any
     * segmented one, marks the current ad unusable for isAdReady, and requests a new ad with
     * placement "manualExpired"; that load still respects the active, load-started and
     * retry-pending gates.
     */
    private Unit manualExpirationCheck() {
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            adUnitId = adParams.getAdUnitInterstitial();
            recreateMaxAd(adUnitId);
            setQueueRewardStatesBroken(true);
            setShowCalled(false);
            loadAd("manualExpired");
        }
        return Unit.INSTANCE;
    }

    /**
     * After a load failure while a segmented ad unit is in use (one that differs from the
     * configured default), queues the default ad unit so the next load goes back to it.
     */
    private void resetAdUnitIfNoFill() {
        if (isSegmentationByAdUnitEnabled() && isAdUnitChanged()) {
            LogManager.INSTANCE.writeLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [interstitial]");
            pendingAdUnit = adParams.getAdUnitInterstitial();
        }
    }

    /**
     * Returns "" when the ad carries no waterfall or the waterfall has no name, so putIfNotEmpty
     * can drop the key.
     */
    private String getWaterfallName(MaxAd ad) {
        return ((ad.getWaterfall() != null) && (ad.getWaterfall().getName() != null))
                ? ad.getWaterfall().getName() : "";
    }

    /**
     * Same fallback to "" as the MaxAd overload, applied to the waterfall attached to a load
     * error.
     */
    private String getWaterfallName(MaxError error) {
        return ((error.getWaterfall() != null) && (error.getWaterfall().getName() != null))
                ? error.getWaterfall().getName() : "";
    }

    /**
     * Called from loadAd before the request is made. It runs only when segmentation is on and a
     * pending ad unit differs from the current one; it reports the old and new ad unit and their
     * floors, then switches adUnitId and rebuilds the MaxInterstitialAd so the coming request uses
     * the target ad unit.
     */
    private void switchAdUnitIfChanged() {
        if (isSegmentationByAdUnitEnabled() && pendingAdUnit != null
                && !pendingAdUnit.equals(adUnitId)) {
            String oldFloor = String.valueOf(floorResolver.getFloorForAdUnit(adUnitId, AdType.INTERSTITIAL));
            String newFloor = String.valueOf(floorResolver.getFloorForAdUnit(pendingAdUnit, AdType.INTERSTITIAL));

            eventParams.clear();
            // The event must be built before adUnitId is reassigned below; otherwise "adUnit" and
            // "floor_from" would describe the target instead of the previous ad unit.
            ParamUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
            ParamUtils.putIfNotEmpty(eventParams, "adUnit_target", pendingAdUnit);
            ParamUtils.putIfNotEmpty(eventParams, "floor_from", oldFloor);
            ParamUtils.putIfNotEmpty(eventParams, "floor_from_target", newFloor);
            ParamUtils.addMediationTag(eventParams);

            NullSafe.ifNotNull(getEventListener(), (it) -> adUnitChangedParams(it));

            adUnitId = pendingAdUnit;
            pendingAdUnit = null;

            // The SDK object is bound to one ad unit, so switching requires a new instance with
            // listeners attached again.
            recreateMaxAd(adUnitId);

            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_adunit_changed", eventParams, EventPriority.IMPORTANT.getValue());
            }
            LogManager.INSTANCE.writeLog("[Segmentation WF by adUnit] loading with new adunit [interstitial]");
        }
    }

    /**
     * Only a false-to-true change made while no load is running schedules work: after 1000 ms it
     * loads if no ad is ready and no show is in progress, and otherwise only logs. Every other
     * call just logs and stores the flag. For example, returning to the foreground with nothing
     * cached leads to loadAd(null) one second later.
     */
    final void setActive(final boolean active) {
        if (isActive != active && active && !isLoadStarted) {
            isActive = true;
            LogManager.INSTANCE.writeLog("interstitial setActive: %s ", active);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked again inside the Runnable because it may have
                    // changed during the one-second delay; on failure the controller is
                    // deactivated and nothing loads.
                    if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                            && !ConnectionUtils.isConnected()) {
                        resetActiveFlag();
                        return;
                    }
                    if (!isAdReady() && !isShowCalled()) {
                        loadAd(null);
                    } else {
                        logActiveState(active);
                    }
                }
            }, 1000);
        } else {
            logActiveState(active);
        }
        isActive = active;
    }

    /**
     * The MaxInterstitialAd delivers callbacks only to the listeners set here, so each newly
     * created instance must pass through this method.
     */
    private void attachListeners(MaxInterstitialAd ad) {
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
    }

    void setDalvaVelInfo(@Nullable DalvaVelHandler dalvaVelInfo) {
        this.dalvaVelInfo = dalvaVelInfo;
    }

    /**
     * Marks the current ad as unusable for isAdReady and clears the show flag, then reports
     * interstitialMainSkipped with the given placement through a new AdFormatListener instead of
     * the stored listener; it issues no load request itself.
     */
    public final void loadWithPlacementAndSkip(@Nullable String fAdsPlacement) {
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        reportMainSkipped(fAdsPlacement, new AdFormatListener("interstitial"));
    }

    public void setDisplayedCallback(@NotNull Function0<Unit> callback) {
        this.displayedCallback = callback;
    }

    public void setLoadFailedCallbackFunction(@NotNull Function0<Unit> callback) {
        this.loadFailedCallback = callback;
    }

    final boolean isShowCalled() {
        return isShowCalled;
    }

    final void setShowCalled(boolean showCalled) {
        isShowCalled = showCalled;
    }

    boolean isInactive() {
        return isInactive;
    }

    private void setRealImpressionReceived(boolean realImpressionReceived) {
        isRealImpressionReceived = realImpressionReceived;
    }

    /**
     * True only between onAdDisplayed and onAdHidden, when the ad is on screen and its impression
     * has arrived.
     */
    private boolean isImpressionPending() {
        return !isInactive() && isRealImpressionReceived;
    }

    /**
     * Because && binds tighter than ||, the guard reads (no pending impression and no show called)
     * or inactive, so the timer starts only while the ad is displayed and not yet hidden. If the
     * timer fires before a close arrives, its action resets all show and load flags, marks the old
     * ad unusable, and reloads.
     */
    protected void enableProtectionInCaseClosed() {
        if (!isImpressionPending() && !isShowCalled() || isInactive()) {
            LogManager.INSTANCE.writeLog("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", isImpressionPending());
            LogManager.INSTANCE.writeLog("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isShowCalled());
            return;
        }

        // If onAdHidden arrives first, it stops this timer, so the forced reset below only runs
        // when the close callback is missing.
        protectionTimer.startProtectionTimer("interstitial", new Action() {
            @Override
            public void invoke() {
                LogManager.INSTANCE.writeLog("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                setShowCalled(false);
                isLoadStarted = false;
                isInactive = true;
                isShowCalled = false;
                isRetryPending = false;
                setRealImpressionReceived(false);
                setQueueRewardStatesBroken(true);
                loadAd(null);
            }
        });
    }

    /**
     * Adds the floor of the current ad unit under "floor_from", and only while segmentation is
     * enabled.
     */
    protected void addFloorParams(HashMap<String, String> eventParams) {
        if (isSegmentationByAdUnitEnabled()) {
            ParamUtils.putIfNotEmpty(eventParams, "floor_from",
                    String.valueOf(floorResolver.getFloorForAdUnit(adUnitId, AdType.INTERSTITIAL)));
        }
    }

    /**
     * After a successful load, asks the resolver which ad unit fits the loaded ad's revenue. For
     * example, if the current unit is A and the resolver returns B for that price, B becomes
     * pending and the next loadAd switches to it; if it returns A, nothing changes.
     */
    protected void updateFloorFromRevenue(double eCPM) {
        if (isSegmentationByAdUnitEnabled()) {
            String targetAdUnit = floorResolver.getAdUnitForPrice(eCPM, AdType.INTERSTITIAL);
            if (!targetAdUnit.equals(adUnitId)) {
                pendingAdUnit = targetAdUnit;
            }
        }
    }

    /**
     * Uses its own map so that the shared eventParams of the running load is not overwritten by
     * this request-started event.
     */
    private void reportRequestStarted(String waterfall) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("event", "max_request_started");
        eventParams.put("adUnit", waterfall);

        ParamUtils.addMediationTag(eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", eventParams,
                    EventPriority.DEFAULT.getValue());
        }
    }

    /**
     * Applies pending params only when they contain a non-empty interstitial ad unit; otherwise
     * pendingParams is left as it is and is checked again at the next load. Applying them also
     * replaces the RetryTimer with one built from the new interstitial times and rebuilds the ad
     * on the new ad unit.
     */
    private void updateAdParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitInterstitial())) {
            adParams = pendingParams;
            adUnitId = adParams.getAdUnitInterstitial();
            pendingParams = null;
            retryTimer = new RetryTimer(DEFAULT_LOAD_RETRY_DELAY, adParams.getInterstitialTimes());

            recreateMaxAd(adUnitId);

            LogManager.INSTANCE.writeLog("interstitial updated fAdsParams ok: %s ", adParams);
            LogManager.INSTANCE.writeLog("interstitial a new adUnitInterstitial: %s ", adParams.getAdUnitInterstitial());
        }
    }

    /**
     * The old instance is destroyed before it is replaced so it no longer calls back into this
     * controller; without an activity the field stays null and later loads and shows do nothing.
     */
    private void recreateMaxAd(String adUnit) {
        if (maxInterstitialAd != null) {
            maxInterstitialAd.destroy();
        }
        maxInterstitialAd = null;
        if (activity != null) {
            maxInterstitialAd = new MaxInterstitialAd(adUnit, activity);
            attachListeners(maxInterstitialAd);
        }
    }

    /**
     * The new params take effect at the next load, but the expiration timer's network list is
     * updated right away.
     */
    final void setParamsUpdated(@NonNull FAdsParams parameters) {
        pendingParams = parameters;
        syncExpirationTimer(parameters);
        LogManager.INSTANCE.writeLog("interstitial setFadsParamsUpdated ok %s ", parameters);
    }

    private void syncExpirationTimer(FAdsParams parameters) {
        if (getExpirationTimer() != null) {
            getExpirationTimer().setNetworksExpired(parameters.getInterstitialWaterfall());
        }
    }

    /**
     * The checks run in order: connectivity first (even when inactive, which deactivates the
     * controller and reports a coldstart or hotstart skip), then the active flag, then the
     * load-in-progress and retry-pending flags. isLoadStarted is set before the auction, so a call
     * made while the auction is running only logs.
     */
    void loadAd(@Nullable final String fAdsPlacement) {
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !ConnectionUtils.isConnected()) {
            resetActiveFlag();
            scheduleLoadWithReason(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }
        if (!isActive) return;
        if (!isLoadStarted && !isRetryPending) {
            isLoadStarted = true;
            // Pending params and a pending ad-unit switch are applied before the auction, so the
            // request goes to the ad unit they select.
            updateAdParams();

            switchAdUnitIfChanged();

            // When the interstitial segments carry bids, the auction result (bidder key and
            // request object) is passed on to loadAdInternal; otherwise the request is made
            // without bid data.
            if (HeaderBiddingAuction.hasBids(adParams.getInterstitialSegments())) {
                HeaderBiddingAuction.startAuction(activity, adParams, new BidCallback() {
                    @Override
                    public void onResult(@Nullable String bidderKey, @Nullable Object bidRequest) {
                        loadAdInternal(bidderKey, bidRequest, fAdsPlacement);
                    }
                });
            } else {
                loadAdInternal(null, null, fAdsPlacement);
            }
        } else {
            LogManager.INSTANCE.writeLog("interstitial loading in process %s ", eventParams);
            LogManager.INSTANCE.writeLog("interstitial state, isInterstitialStartLoad: %s %s %s ",
                    isLoadStarted, ", isShowCalled: ", isShowCalled);
        }
    }

    /**
     * Checks connectivity again because an auction may have taken time; on failure it clears
     * isLoadStarted so later loads are not blocked. If an ad is already ready it also clears the
     * flag and makes no request.
     */
    void loadAdInternal(@Nullable String bidderKey, @Nullable Object bidRequest, @Nullable String fAdsPlacement) {
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !ConnectionUtils.isConnected()) {
            isLoadStarted = false;
            resetActiveFlag();
            scheduleLoadWithReason(isFirstLoad ? "coldstart" : "hotstart");
            return;
        }

        if (isAdReady()) {
            isLoadStarted = false;
            return;
        }

        // A stale protection timer from an earlier display must not fire while a new request is
        // running.
        protectionTimer.stopProtectionTimer("interstitial");
        waterfallController.onRequest();

        AdDebugHelper.startInterstitialTimer();

        // The external creative id belongs to the previous ad and is only valid until it is
        // replaced by onCreativeIdGenerated.
        clearCreativeIdExt();
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity,false));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "type", fAdsPlacement);

        ParamUtils.addMediationTag(eventParams);
        addFloorParams(eventParams);

        NullSafe.ifNotNull(getEventListener(), (it) -> loadRequestParams(it));
        LogManager.INSTANCE.writeLog("interstitial load called %s ", eventParams);
        // A new request ends the expiration tracking of the previously loaded ad.
        notifyExpirationTimer("request for ads");
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_request", eventParams,
                    EventPriority.IMPORTANT.getValue());
        }
        NullSafe.ifNotNull(maxInterstitialAd, (it) -> loadAdInstance(bidderKey, bidRequest, it));
    }

    /**
     * The bid request is attached as a local extra parameter under the bidder key only when the
     * auction returned a key. The unusable flag is cleared after loadAd is called so isAdReady can
     * become true once the new ad loads.
     */
    private void loadAdInstance(@Nullable String key, @Nullable Object bidRequest, MaxInterstitialAd ad) {
        if (key != null) {
            ad.setLocalExtraParameter(key, bidRequest);
        }
        ad.loadAd();
        setQueueRewardStatesBroken(false);

        // With both extra-waterfall flags on, loadFailedCallback is called right after the main
        // request starts, not only after a failure.
        if (featureFlags.isEnabled(Feature.INTERSTITIAL_EXTRA_WF)
                && featureFlags.isEnabled(Feature.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START)) {
            NullSafe.ifNotNull(loadFailedCallback , it -> it.invoke());
        }
    }

    /**
     * Does not check isAdReady itself. It builds the show event from the metadata cached at load
     * time, stops the expiration timer, signals the start of the fullscreen ad, and clears
     * isLoaded before showAd, so afterwards readiness depends only on the SDK's isReady.
     */
    final void show() {
        // The returned string is used both as the "revenue" param and as the value passed to
        // showTracker.onRevenue.
        String impressionInfo = ParamUtils.sendImpressionData(listener, revenue, adUnitId, networkName);

        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.mapName(networkName));
        eventParams.put("adUnit", adUnitId);
        // A null placement or tag is sent as "" so the key is present on every show event.
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        ParamUtils.putIfNotEmpty(eventParams, "revenue", impressionInfo);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        ParamUtils.addMediationTag(eventParams);
        NetworkParams.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        addFloorParams(eventParams);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        NullSafe.ifNotNull(getEventListener(), (it) -> showParams(it));

        LogManager.INSTANCE.writeLog("interstitial show called %s ", eventParams);
        notifyExpirationTimer("the display of the ad was invoked");
        showTracker.onRevenue(impressionInfo);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_show", eventParams,
                    EventPriority.IMPORTANT.getValue());
            listener.FAdsStartedFullscreen();
        }
        isLoaded = false;
        if (maxInterstitialAd != null) {
            maxInterstitialAd.showAd();
        }
    }

    /**
     * Stores the identifiers of the failed ad, null creative ids becoming "", marks the ad
     * unusable and reports failtoplay. With the post-bid feature on, the DalvaVel handler gets the
     * failure and no reload is made here; otherwise displayedCallback runs and a new load is
     * requested.
     */
    public final void handleDisplayFailed(@NonNull String adUnitId,
                                          @NonNull String networkName,
                                          @Nullable String creativeId,
                                          @Nullable String adReviewCreativeId,
                                          @NonNull MaxError error) {
        LogManager.INSTANCE.writeLog("interstitial onAdDisplayFailed: %s ", error);
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.creativeId = creativeId == null
                ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null
                ? "" : adReviewCreativeId;
        setQueueRewardStatesBroken(true);
        setShowCalled(false);

        reportFailToPlay(error);
        if (featureFlags.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            NullSafe.ifNotNull(getDalvaVelInfo(), (it) -> applyDisplayFailedDalvaVel(it));
        } else {
            NullSafe.ifNotNull(displayedCallback , it -> runFailToPlayCallback(it));
            loadAd(null);
        }
    }

    /**
     * Falls back to the cached networkName when no network is given. The error code and message
     * are sent as "" when the error is null, and the message is truncated by ParamUtils.truncate.
     */
    private void reportFailToShow(@Nullable String network, @Nullable MaxError error) {
        String failedNetwork = TextUtils.isEmpty(network)
                ? (networkName == null ? "" : networkName) : network;
        HashMap<String, String> failParams = NetworkParams.INSTANCE.createFailToShowParams(failedNetwork,
                creativeId, adReviewCreativeId,
                error != null ? String.valueOf(error.getCode()) : "",
                error != null ? ParamUtils.truncate(error.getMessage()) : "");
        NullSafe.ifNotNull(getEventListener(), (it) -> failToShowParams(it));
        ParamUtils.addMediationTag(failParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoshow", failParams,
                    EventPriority.IMPORTANT.getValue());
            listener.FAdsEndedFullscreen();
        }
    }

    /**
     * Error details are added only for a non-null error, while the creative ids, mediation tag and
     * mapped network name are added in both cases.
     */
    private void reportFailToPlay(@Nullable MaxError error) {
        eventParams.clear();
        if (error != null) {
            eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
            eventParams.put("error", ParamUtils.truncate(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
            eventParams.put("adUnit", adUnitId);
            eventParams.put("error_mediation", ParamUtils.truncate(error.getMediatedNetworkErrorMessage()));
            eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        }
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        NullSafe.ifNotNull(getEventListener(), (it) -> failToPlayParams(it));
        ParamUtils.addMediationTag(eventParams);
        eventParams.put("network", NetworkNameMapper.INSTANCE.mapName(networkName));
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoplay", eventParams,
                    EventPriority.DEFAULT.getValue());
        }
    }

    private static void runFailToPlayCallback(Function0<Unit> callback) {
        LogManager.INSTANCE.writeLog("interstitial onInterstitialAdFailToPlay, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    private static void runDisplayedCallback(Function0<Unit> callback) {
        LogManager.INSTANCE.writeLog("interstitial onAdDisplayed, cancelProtectionInCaseNothingFullAdShown");
        callback.invoke();
    }

    /**
     * Refreshes the cached metadata from the clicked ad before building the click event. The same
     * event name and map go to the event tracker, to ImmediateEventSender and to the regular
     * FAdsEvent path.
     */
    @Override
    public final void onAdClicked(MaxAd ad) {
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null
                ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null
                ? ad.getDspId() : "";
        dspName = ad.getDspName() != null
                ? ad.getDspName() : "";
        adReviewCreativeId = ad.getAdReviewCreativeId() != null
                ? ad.getAdReviewCreativeId() : "";

        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = AdDebugHelper.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.mapName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        NetworkParams.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);

        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        ParamUtils.addMediationTag(eventParams);
        NullSafe.ifNotNull(getEventListener(), (it) -> clickParams(it));

        LogManager.INSTANCE.writeLog("interstitial clicked %s ", eventParams);

        eventTracker.onTrackingStart("ad_interstitial_click", eventParams);

        if (listener != null) {
          ImmediateEventSender.Companion.sendImmediately(listener,
            featureFlags,
            "ad_interstitial_click",
            eventParams, EventPriority.IMPORTANT.getValue());
        }

        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_click", eventParams,
                    EventPriority.IMPORTANT.getValue());
        }
    }

    /**
     * Marks the ad as on screen (which makes the protection timer possible), caches the ad's
     * metadata, and reports the impression to the impression callback, the immediate sender,
     * FAdsEvent, the waterfall controller and the impression tracker. It then clears the load
     * flags so a later loadAd can proceed, and runs displayedCallback.
     */
    @Override
    public final void onAdDisplayed(MaxAd ad) {
        isInactive = false;
        setRealImpressionReceived(true);
        creativeId = ad.getCreativeId() != null
                ? ad.getCreativeId() : "";

        adReviewCreativeId = ad.getAdReviewCreativeId() != null
                ? ad.getAdReviewCreativeId() : "";
        revenue = ad.getRevenue();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null
                ? ad.getDspId() : "";

        dspName = ad.getDspName() != null
                ? ad.getDspName() : "";

        waterfall = getWaterfallName(ad);

        networkPlacement = ad.getNetworkPlacement();
        String impressionInfo = ParamUtils.sendImpressionData(listener, revenue, adUnitId, networkName);
        waterfallTestName = AdDebugHelper.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.mapName(networkName));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "revenue", impressionInfo);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        NetworkParams.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfall", waterfall);
        addFloorParams(eventParams);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        // The "flags" param is added only when the provider finds the response of the network that
        // loaded the ad; it encodes whether that response was bidding.
        MaxNetworkResponseInfo loadInfo = metaDataProvider.findLoadedNetworkResponse(ad);
        if (loadInfo != null) {
            NetworkFlags ni = new NetworkFlags.Builder()
                    .setBidding(loadInfo.isBidding())
                    .build();
            eventParams.put("flags", metaDataProvider.encodeBidding(ni));
        }
        ParamUtils.addMediationTag(eventParams);
        NullSafe.ifNotNull(getEventListener(), (it) -> impressionParams(it));

        LogManager.INSTANCE.writeLog("interstitial shown %s ", eventParams);

        // The format label used here is the one cached by onAdLoaded, the only place that sets
        // adFormatLabel.
        if (impressionCallback != null) {
            impressionCallback.onImpression(impressionInfo,
                    ImpressionDataFactory.builder.create(networkName, adUnitId, adFormatLabel,
                            impressionInfo, revenuePrecision));
        }

        if (listener != null) {
          ImmediateEventSender.Companion.sendImmediately(listener,
            featureFlags,
            "ad_interstitial_impression",
            eventParams, EventPriority.IMPORTANT.getValue());
        }

        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_impression", eventParams,
                    EventPriority.IMPORTANT.getValue());
        }

        waterfallController.onImpression(AdType.INTERSTITIAL);
        impressionTracker.reportCustomImpression(networkName, adUnitId, adFormatLabel,
                impressionInfo, revenuePrecision, listener, featureFlags);

        // The load flags are cleared only after all impression reporting has read the cached
        // state.
        lastEventTime = SystemClock.elapsedRealtime();
        isLoaded = false;
        isLoadStarted = false;
        NullSafe.ifNotNull(displayedCallback, it -> runDisplayedCallback(it));
    }

    /**
     * Clears the show state and reports the close event, which carries creativeIdExt as
     * "creative_id_ext". While active it posts a reload 1000 ms later, with isRetryPending
     * blocking other loads meanwhile; while inactive with the connectivity feature on and no
     * connection, it deactivates the controller and reports a skip; otherwise it only logs.
     */
    @Override
    public final void onAdHidden(MaxAd ad) {
        isShowCalled = false;
        isInactive = true;
        setRealImpressionReceived(false);
        lastEventTime = SystemClock.elapsedRealtime();
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ad.getCreativeId() != null
                ? ad.getCreativeId() : "";
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.mapName(networkName));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", creativeIdExt);

        ParamUtils.addMediationTag(eventParams);
        NullSafe.ifNotNull(getEventListener(), (it) -> hiddenParams(it));

        LogManager.INSTANCE.writeLog("interstitial closed %s ", eventParams);

        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_close", eventParams,
                    EventPriority.IMPORTANT.getValue());
        }
        isLoaded = false;
        isLoadStarted = false;
        // The ad has closed normally, so the forced reset of the protection timer is no longer
        // needed.
        protectionTimer.stopProtectionTimer("interstitial");
        if (isActive) {
            isRetryPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                    loadAd(null);
                }
            }, 1000);
        } else if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !ConnectionUtils.isConnected()) {
            resetActiveFlag();
            scheduleLoadWithReason(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            LogManager.INSTANCE.writeLog("Interstitial, error to invoke feature isNeedCheckConnection: %s",
                    ConnectionUtils.isConnected());
        }
    }

    /**
     * The SDK passes the ad unit id as the first argument, and it is stored in adUnitId. The
     * method builds the failure event and latency report, clears isLoadStarted, and queues the
     * default ad unit if a segmented one failed. With the post-bid feature on, the DalvaVel
     * handler gets the result; otherwise the failure is reported, resetAfterFailure schedules a
     * retry, and loadFailedCallback runs.
     */
    @Override
    public final void onAdLoadFailed(String waterfall, MaxError error) {
        AdDebugHelper.logInterstitialLongWaterfall(activity, false, error.toString());
        this.waterfall = getWaterfallName(error);
        this.adUnitId = waterfall;
        waterfallTestName = AdDebugHelper.getErrorWaterfallTestName(error);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("error", ParamUtils.truncate(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", adUnitId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfall", this.waterfall);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        ParamUtils.addMediationTag(eventParams);

        AdDebugHelper.reportWaterfallLatency(
                listener,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                error.getWaterfall(),
                error.getRequestLatencyMillis(),
                eventParams
        );

        NullSafe.ifNotNull(getEventListener(), (it) -> loadFailedParams(it));
        AdDebugHelper.printErrorWaterfall(error);

        LogManager.INSTANCE.writeLog("interstitial failed to load %s ", eventParams);

        // Cleared before either branch, so a load started by the DalvaVel handler or by the retry
        // is not blocked.
        isLoadStarted = false;
        resetAdUnitIfNoFill();

        // Only the first load outcome is reported to LaunchMetrics: "0" here for a failure and "1"
        // in onAdLoaded for a success.
        if (isFirstLoad) {
            isFirstLoad = false;
            LaunchMetrics.report(LaunchStep.LOAD_INTERSTITIAL, "0");
        }
        if (featureFlags.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            NullSafe.ifNotNull(getDalvaVelInfo(), (it) -> applyLoadFailedDalvaVel(it));
        } else {
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_failed", eventParams,
                        EventPriority.DEFAULT.getValue());
            }
            resetAfterFailure();
            NullSafe.ifNotNull(loadFailedCallback , it -> it.invoke());
        }
    }

    private void applyLoadFailedDalvaVel(DalvaVelHandler dalvaVelInfo) {
        dalvaVelInfo.onLoadFailed(eventParams);
    }

    /**
     * Caches the loaded ad's metadata, builds the cached event, and marks the ad loaded. It then
     * resets the retry timer, starts expiration tracking for the network, and picks a
     * revenue-based target ad unit for the next load. The result goes to the DalvaVel handler when
     * the post-bid feature is on, otherwise it is sent as "ad_interstitial_cached".
     */
    @Override
    public final void onAdLoaded(MaxAd ad) {
        creativeId = ad.getCreativeId() != null
                ? ad.getCreativeId() : "";
        revenue = ad.getRevenue();
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        // The only place adFormatLabel is set; impression reporting in onAdDisplayed relies on it.
        adFormatLabel = ad.getFormat().getLabel();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null
                ? ad.getAdReviewCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null
                ? ad.getDspId() : "";

        dspName = ad.getDspName() != null
                ? ad.getDspName() : "";

        waterfall = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();

        String impressionInfo = ParamUtils.sendImpressionData(listener, revenue, adUnitId, networkName);

        waterfallTestName = AdDebugHelper.getWaterfallTestName(ad);
        eventParams.clear();
        eventParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        eventParams.put("network", NetworkNameMapper.INSTANCE.mapName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);

        NetworkParams.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);

        ParamUtils.putIfNotEmpty(eventParams, "revenue", impressionInfo);
        ParamUtils.putIfNotEmpty(eventParams, "waterfall", waterfall);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        ParamUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        ParamUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo loadInfo = metaDataProvider.findLoadedNetworkResponse(ad);
        if (loadInfo != null) {
            NetworkFlags ni = new NetworkFlags.Builder()
                    .setBidding(loadInfo.isBidding())
                    .build();
            eventParams.put("flags", metaDataProvider.encodeBidding(ni));
        }
        ParamUtils.addMediationTag(eventParams);

        AdDebugHelper.reportWaterfallLatency(
                listener,
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                ad.getWaterfall(),
                ad.getRequestLatencyMillis(),
                eventParams
        );
        // floor_from is added only after reportWaterfallLatency has received the map.
        addFloorParams(eventParams);
        NullSafe.ifNotNull(getEventListener(), (it) -> loadedParams(it));
        LogManager.INSTANCE.writeLog("interstitial loaded %s ", eventParams);

        AdDebugHelper.printAdWaterfall(ad);
        AdDebugHelper.logInterstitialLongWaterfall(activity, true, null);

        isLoaded = true;
        isLoadStarted = false;

        if (isFirstLoad) {
            isFirstLoad = false;
            LaunchMetrics.report(LaunchStep.LOAD_INTERSTITIAL, "1");
        }
        retryTimer.reset();
        startExpirationTimer(networkName);
        // Must run after adUnitId has been set from this ad, since the comparison in
        // updateFloorFromRevenue uses it.
        updateFloorFromRevenue(revenue);
        if (featureFlags.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            NullSafe.ifNotNull(getDalvaVelInfo(), (it) -> applyLoadedDalvaVel(it));
        } else {
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_cached", eventParams,
                        EventPriority.DEFAULT.getValue());
            }
        }
    }

    private void applyLoadedDalvaVel(DalvaVelHandler dalvaVelInfo) {
        dalvaVelInfo.onLoaded(eventParams);
    }

    /**
     * Resets the load, show and impression state, tells the waterfall controller about the
     * failure, and stops the protection timer. While active it posts a reload after
     * retryTimer.getDelay() milliseconds and sets isRetryPending so that other loadAd calls are
     * ignored until then; the inactive branches match onAdHidden.
     */
    protected final void resetAfterFailure() {
        isLoaded = false;
        isLoadStarted = false;
        setShowCalled(false);
        setRealImpressionReceived(false);
        waterfallController.onLoadFailed(AdType.INTERSTITIAL);
        protectionTimer.stopProtectionTimer("interstitial");

        // Retry loading after the retry timer's delay while active
        if (isActive) {
            isRetryPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRetryPending = false;
                    loadAd(null);
                }
            }, retryTimer.getDelay());
        } else if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                && !ConnectionUtils.isConnected()) {
            resetActiveFlag();
            scheduleLoadWithReason(isFirstLoad ? "coldstart" : "hotstart");
        } else {
            LogManager.INSTANCE.writeLog("Interstitial, error to invoke feature isNeedCheckConnection: %s",
                    ConnectionUtils.isConnected());
        }
    }

    /**
     * Only writes the current state flags to the log; it changes nothing.
     */
    private void logActiveState(boolean active) {
        LogManager.INSTANCE.writeLog("interstitial setActive Error active: %s ", active);
        LogManager.INSTANCE.writeLog("interstitial setActive Error isInterstitialStartLoad: %s ", isLoadStarted);
        LogManager.INSTANCE.writeLog("interstitial postDelayed setActive Error: ");
        LogManager.INSTANCE.writeLog("interstitial postDelayed setActive isLoad(): %s ", isAdReady());
        LogManager.INSTANCE.writeLog("interstitial postDelayed setActive isQueueRewardStatesBroken: %s ", isQueueRewardStatesBroken);
        LogManager.INSTANCE.writeLog("interstitial postDelayed setActive isShowCalled(): %s ", isShowCalled());
    }

    /**
     * Turning this flag off makes loadAd return early until setActive(true) is called again.
     */
    private void resetActiveFlag() {
        isActive = false;
    }

    /**
     * Reports a main-skipped event with the reason as its placement, and only when a listener is
     * set; no reload is posted here.
     */
    private void scheduleLoadWithReason(final String reason) {
        NullSafe.ifNotNull(listener, (it) -> reportMainSkipped(reason, it));
    }

    /**
     * Builds its own map so that the shared eventParams is not disturbed.
     */
    private void reportMainSkipped(String placement, FAdsApplovinMaxListener listener) {
        HashMap<String, String> skippedParams = new HashMap<>();
        skippedParams.put("connection", ConnectionUtils.getConnectionType(activity, false));
        skippedParams.put("placement", placement);
        skippedParams.put("event", "interstitialMainSkipped");
        ParamUtils.addMediationTag(skippedParams);
        listener.FAdsEvent("ad_sdk_data", skippedParams, EventPriority.DEFAULT.getValue());
    }

    final String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    String getNetworkName() {
        return networkName;
    }

    void setEventListener(@Nullable AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Nullable
    String getTag() {
        return tag;
    }

    final void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    @Nullable
    String getCreativeId() {
        return creativeId;
    }

    @Nullable
    String getNetworkPlacement() {
        return networkPlacement;
    }

    @Nullable
    final String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        handleDisplayFailed(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(),
                ad.getAdReviewCreativeId(), error);
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        if (featureFlags.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            reportRequestStarted(adUnitId);
        }
    }

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        revenueTracker.trackRevenue(ad, listener, AdType.INTERSTITIAL);
        LogManager.INSTANCE.writeLog("interstitial onAdRevenuePaid, revenue: %s, %s ",
                ad.getRevenue(), ad.toString());
    }

    /**
     * The generated id is kept apart from the review creative id and is reported only in the close
     * event.
     */
    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        this.creativeIdExt = creativeId;
        LogManager.INSTANCE.writeLog("Interstitial. Creative id generated");
    }

    private void clearCreativeIdExt() {
        creativeIdExt = "";
    }

    /**
     * Stops expiration tracking when a new request starts or a show is invoked; nothing happens
     * while manual expiration is disabled.
     */
    private void notifyExpirationTimer(String reason) {
        if (getExpirationTimer() != null) {
            getExpirationTimer().stop(reason);
        }
    }

    /**
     * Passes both the raw and the mapped network name, together with manualExpirationCheck as the
     * action to run when the ad expires.
     */
    private void startExpirationTimer(@Nullable String networkName) {
        if (getExpirationTimer() != null) {
            getExpirationTimer().start(networkName, NetworkNameMapper.INSTANCE.mapName(networkName),
                    () -> manualExpirationCheck());
        }
    }

    /**
     * The timer is created on first use while the feature flag is on, from the params current at
     * that moment, and dropped whenever the flag is off, so turning the flag on again creates a
     * fresh timer.
     */
    @Nullable
    private ExpirationTimer getExpirationTimer() {
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_INTERSTITIAL)) {
            if (expirationTimer == null) {
                expirationTimer = new ManualExpirationTimer(adParams.getInterstitialWaterfall(), activity, AdType.INTERSTITIAL);
            }
        } else {
            expirationTimer = null;
        }
        return expirationTimer;
    }

    /**
     * A null adUnitId counts as unchanged, so no reset to the default is queued in that case.
     */
    private boolean isAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(adParams.getAdUnitInterstitial());
    }

    /**
     * setActive(false) comes first, so reloads already posted to the handler return at the active
     * check in loadAd unless the connectivity check intercepts them. Clearing activity then stops
     * recreateMaxAd from building new ads.
     */
    final void destroy() {
        setActive(false);
        protectionTimer.stopProtectionTimer("interstitial");
        NullSafe.ifNotNull(maxInterstitialAd, MaxInterstitialAd::destroy);
        maxInterstitialAd = null;
        activity = null;
    }

    @Nullable
    final Activity getActivity() {
        return activity;
    }

    final HashMap<String, String> getEventParams() {
        return eventParams;
    }

    @Nullable
    String getPlacement() {
        return placement;
    }

    final void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    @Nullable
    DalvaVelHandler getDalvaVelInfo() {
        return dalvaVelInfo;
    }

    final long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * Ready means loaded (the isLoaded flag or the SDK's isReady) and not marked unusable. After
     * onAdLoaded, isLoaded makes it true; after show(), the SDK's isReady decides; after a manual
     * expiration or a display failure, the unusable flag forces false until loadAdInstance clears
     * it.
     */
    final boolean isAdReady() {
        return !(!isLoaded && (maxInterstitialAd == null || !maxInterstitialAd.isReady()))
                && !isQueueRewardStatesBroken;
    }

    private void setQueueRewardStatesBroken(boolean queueRewardStatesBroken) {
        isQueueRewardStatesBroken = queueRewardStatesBroken;
    }

    @Nullable
    private AdEventListener getEventListener() {
        return eventListener;
    }

    final String getAdFormatLabel() {
        return adFormatLabel;
    }

    final double getRevenue() {
        return revenue;
    }

    /**
     * This helper and the similar ones below pass the shared eventParams to a single
     * AdEventListener or DalvaVelHandler method, and serve as lambda bodies for
     * NullSafe.ifNotNull.
     */
    private void hiddenParams(AdEventListener eventListener) {
        eventListener.onHidden(eventParams);
    }

    private void loadedParams(AdEventListener eventListener) {
        eventListener.onLoaded(eventParams);
    }

    private void loadRequestParams(AdEventListener eventListener) {
        eventListener.onRequest(eventParams);
    }

    private void loadFailedParams(AdEventListener eventListener) {
        eventListener.onLoadFailed(eventParams);
    }

    private void showParams(AdEventListener eventListener) {
        eventListener.onShow(eventParams);
    }

    private void failToPlayParams(AdEventListener eventListener) {
        eventListener.onFailToPlay(eventParams);
    }

    private void failToShowParams(AdEventListener eventListener) {
        eventListener.onFailToShow(eventParams);
    }

    private void impressionParams(AdEventListener eventListener) {
        eventListener.onImpression(eventParams);
    }

    private void clickParams(AdEventListener eventListener) {
        eventListener.onClick(eventParams);
    }

    private void applyDisplayFailedDalvaVel(DalvaVelHandler dalvaVelInfo) {
        dalvaVelInfo.onDisplayFailed(eventParams);
    }

    private void adUnitChangedParams(AdEventListener eventListener) {
        eventListener.onAdUnitChanged(eventParams);
    }
}
