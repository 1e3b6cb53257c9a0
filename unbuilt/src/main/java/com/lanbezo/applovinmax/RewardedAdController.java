/*
 * Drives a single rewarded ad unit of the MAX SDK through request, load, show, reward and reload,
 * and turns each SDK callback into analytics events sent to a FAdsApplovinMaxListener.
 * loadRewardedAd is the one entry point for requests. It checks connectivity, isActive and the
 * in-flight flags, applies pending params and any segmentation ad-unit switch, and then either
 * runs a header-bidding auction or calls loadAd directly. The SDK callbacks refresh the shared
 * ad-data fields and the state flags (isStartLoading, isShowCalled, isClosePending,
 * isQueueRewardStatesBroken, isHidden), and the failure and close callbacks request the next load.
 * The shared eventParams map is cleared and refilled by each method that builds an event on it, so
 * it holds only the most recent event's data.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.UUID;

import callbacks.AdLoadCallback;
import callbacks.ExpirationReloadListener;
import expiration.DefaultManualExpirationHandler;
import expiration.ManualExpirationHandler;
import features.Feature;
import features.FeatureFlags;
import floor.FloorPriceResolver;
import impression.ImpressionListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import logging.AdsLogger;
import network.NetworkNameMapper;
import tracking.AdFlags;
import tracking.AdInfoProvider;
import tracking.AdjustEvents;
import tracking.Analytics;
import tracking.RevenueTracker;

/**
 * Implements all four SDK listener interfaces, so this one instance receives the load/display,
 * revenue, ad-review creative id and request-started callbacks for whichever MaxRewardedAd it
 * currently owns; attachListeners wires every role to this.
 */
class RewardedAdController implements MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    private AdInfoProvider adInfoProvider;

    /**
     * Runs on load failure, on display, on display failure and on the test fail-to-play path. It
     * is never cleared after it runs, so the same action fires on each of these callbacks until
     * setPendingAction replaces it.
     */
    private Function0 pendingAction;

    /**
     * Captured in loadAd from adParams at request time and reported in the flags of the loaded and
     * displayed events. The boxed type lets null mean "not captured"; it is reset to null after a
     * display or a load failure.
     */
    private Boolean requestIsLandscape;
    /**
     * Captured in showAd. onAdDisplayed falls back to adParams.isLandscape() when it is null, for
     * example when the display was not preceded by a showAd call.
     */
    private Boolean showIsLandscape;

    /**
     * Built lazily by getExpirationHandler only while the manual-expiration feature flag is on,
     * and set back to null whenever the flag reads off.
     */
    private ManualExpirationHandler manualExpirationHandler;

    /**
     * elapsedRealtime of the latest display, hide or reward callback, returned by
     * getLastAdEventTime.
     */
    private long lastAdEventTime;
    private Activity activity;
    private final FeatureFlags featureFlags;
    private final PostbackSender postbackSender;
    private final RevenueTracker revenueTracker;
    private final FloorPriceResolver floorPriceResolver;
    private AdLoadCallback rewardCallback;
    private FAdsApplovinMaxListener listener;
    private final ImpressionListener fullscreenListener;
    private Analytics analytics;

    private MaxRewardedAd rewardedAd;

    /**
     * Protection timer under the key "rewarded". enableClosedStateProtection starts it; a new
     * request, a load failure, a hide and destroyRewardedVideo each stop it.
     */
    private final SkipTimer rewardTimer;
    /**
     * Starts true because nothing is on screen. It is false only between onAdDisplayed and either
     * onAdHidden or the protection timer firing.
     */
    private boolean isHidden = true;
    /**
     * Single map reused by every event builder below. Each builder clears it first, so its
     * contents belong only to the last event built.
     */
    private HashMap eventParams;
    private AdsParams adParams;
    private boolean isShowCalled = false;
    /**
     * Chooses "coldstart" or "hotstart" for the skipped event. It becomes false after the first
     * load result, whether success or failure.
     */
    private boolean isFirstLoad = true;
    /**
     * Set by loadRewardedAd when a request starts. Cleared by load results, display, click, hide
     * and the offline path of loadAd. loadRewardedAd also treats it as stale after 120 s.
     */
    private boolean isStartLoading;
    /**
     * True while a delayed reload is queued after a close or a load failure. loadRewardedAd
     * refuses to start while it is set, so only the queued runnable, which clears it first, starts
     * the next request.
     */
    private boolean isClosePending;
    /**
     * Gate for loadRewardedAd. It also decides whether onAdLoadFailed schedules a retry.
     */
    private boolean isActive;
    /**
     * While true, isRewardedAdReady reports false even if the SDK holds an ad. It is set by
     * showRewardedAd, manual expiration, display failure and the protection timer, and cleared at
     * the end of each loadAd that passes the connection check.
     */
    private boolean isQueueRewardStatesBroken;
    private boolean isRealImpressionReceived;
    /**
     * Computed in loadAd from the segment sizes in adParams, reported in the AdFlags of loaded and
     * displayed events, and reset after display or load failure.
     */
    private boolean segmentSizeValid;

    /**
     * Supplies the wait before each retry after a failed load. Its index is reset in onAdLoaded,
     * and it is rebuilt when new params are applied.
     */
    private RetryBackoff retryBackoff;
    /**
     * Bound to the main looper, so every delayed reload and the setActive check run on the main
     * thread.
     */
    private Handler mainHandler;

    /**
     * Current ad unit. Segmentation switches and pending params change it, and the SDK callbacks
     * also overwrite it with the unit reported by the ad or error.
     */
    private String adUnitId;
    private String networkName;
    private String creativeId;
    private String adReviewCreativeId;
    private double revenue;
    private String adFormat;
    private String revenuePrecision;
    private String placement;
    private String tag;
    private String dspId;
    private String dspName;
    private String creativeIdExt;
    /**
     * Unit to switch to at the start of the next load. It is set from revenue in onAdLoaded or
     * reset to the default unit after no fill; null means no switch is pending.
     */
    private String segmentationTargetAdUnit;
    private String networkPlacement;
    private String waterfallName;
    private String waterfallTestName;

    /**
     * Set when rewardFallback grants a reward. From then on onUserRewarded stops granting, and a
     * second fallback is refused. Reset with rewardGiven at the start of each load.
     */
    private boolean fallbackRewardSent;
    /**
     * Set by onUserRewarded. While true, rewardFallback grants nothing, so a show that already
     * rewarded the user gets no second reward from a later failure event.
     */
    private boolean rewardGiven;
    /**
     * Params stored by setParamsUpdated. They wait here until applyNewAdUnit applies them at the
     * next load start.
     */
    private AdsParams pendingParams;
    /**
     * elapsedRealtime at which loadRewardedAd last started a request; used by the 120 s staleness
     * rule.
     */
    private long lastLoadTime;

    /**
     * Stores the collaborators and creates the MaxRewardedAd for the ad unit in params with all
     * listeners attached, so callbacks can arrive as soon as a load is requested. The activity
     * must be non-null here, because both the Handler's looper and the SDK instance come from it.
     * The controller starts inactive, so no load begins until setActive(true).
     */
    public RewardedAdController(Activity activity, AdsParams params, FAdsApplovinMaxListener listener, ImpressionListener fullscreenListener, PostbackSender postbackSender, RevenueTracker revenueTracker, FeatureFlags featureFlags, FloorPriceResolver floorPriceResolver, Analytics analytics, AdInfoProvider adInfoProvider, AdLoadCallback rewardCallback) {
        this.eventParams = new HashMap();
        this.isFirstLoad = true;
        this.isQueueRewardStatesBroken = false;
        this.segmentSizeValid = false;
        this.placement = null;
        this.tag = null;
        this.pendingParams = null;
        this.isShowCalled = false;
        this.isRealImpressionReceived = false;
        this.creativeId = "";
        this.revenue = 0.0d;
        this.segmentationTargetAdUnit = null;
        this.adUnitId = "";
        this.networkName = "";
        this.adFormat = "";
        this.revenuePrecision = "";
        this.dspId = "";
        this.dspName = "";
        this.adReviewCreativeId = "";
        this.creativeIdExt = "";
        this.waterfallName = "";
        this.networkPlacement = "";
        this.waterfallTestName = "";
        this.fallbackRewardSent = false;
        this.rewardGiven = false;
        this.adUnitId = params.getAdUnitId();
        this.rewardTimer = new SkipTimer(activity);
        this.postbackSender = postbackSender;
        this.revenueTracker = revenueTracker;
        this.floorPriceResolver = floorPriceResolver;
        this.analytics = analytics;

        this.adInfoProvider = adInfoProvider;
        this.listener = listener;
        this.activity = activity;
        this.adParams = params;
        this.rewardCallback = rewardCallback;

        // applyNewAdUnit builds it the same way, so applying new params restarts the retry
        // sequence from its first value.
        this.retryBackoff = new RetryBackoff(15000L, params.getRetryDelays());
        this.mainHandler = new Handler(activity.getMainLooper());
        this.fullscreenListener = fullscreenListener;
        this.featureFlags = featureFlags;

        // Each instance is bound to one ad unit, so any change of unit later goes through
        // recreateRewardedAd rather than reusing this object.
        this.rewardedAd = MaxRewardedAd.getInstance(this.adUnitId, this.activity);
        attachListeners(this.rewardedAd);
    }

    /**
     * Does nothing when no action has been set.
     */
    private void invokePendingAction() {
        NullSafe.acceptIfNotNull(this.pendingAction, it -> {
            ((Function0) it).invoke();
        });
    }

    /**
     * Destroys the old instance before creating the new one, so callbacks from the old unit stop.
     * After destroyRewardedVideo the activity is null, so rewardedAd stays null; loadAd then skips
     * the SDK request and isRewardedAdReady returns false.
     */
    private void recreateRewardedAd(String adUnit) {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            maxRewardedAd.destroy();
        }
        this.rewardedAd = null;
        if (this.activity != null) {
            MaxRewardedAd newRewardedAd = MaxRewardedAd.getInstance(adUnit, this.activity);
            this.rewardedAd = newRewardedAd;
            attachListeners(newRewardedAd);
        }
    }

    /**
     * Must run for every new instance, or its callbacks never reach this controller.
     */
    private void attachListeners(MaxRewardedAd ad) {
        ad.setListener(this);
        ad.setRevenueListener(this);
        ad.setAdReviewListener(this);
        ad.setRequestListener(this);
        // When this listener reloads an expired ad, it copies the replacement ad's data into the
        // fields through applyAdData, so later events describe the new ad.
        ad.setExpirationListener(new ExpirationReloadListener(this.listener, "rewardedExtraExpiredReloaded", this.featureFlags, null, this.postbackSender, expiredAd -> applyAdData(expiredAd)));
    }

    public void setPendingAction(Function0 action) {
        this.pendingAction = action;
    }

    /**
     * True when a segmentation switch has moved the current unit away from the one in adParams. A
     * null adUnitId counts as unchanged.
     */
    private boolean isAdUnitChanged() {
        String adUnitId = this.adUnitId;
        return adUnitId != null && !adUnitId.equals(this.adParams.getAdUnitId());
    }

    private boolean isSegmentationByAdUnitEnabled() {
        return this.featureFlags.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private boolean isFallbackRewardSent() {
        return this.fallbackRewardSent;
    }

    private boolean isRewardGiven() {
        return this.rewardGiven;
    }

    private boolean isQueueRewardStatesOk() {
        return !this.isQueueRewardStatesBroken;
    }

    private boolean isRealImpressionPending() {
        // Equivalent to "on screen and a display callback arrived": false whenever isHidden is
        // true.
        return (isHiddenState() || !this.isRealImpressionReceived) ? false : true;
    }

    private void clearCreativeIdExt() {
        this.creativeIdExt = "";
    }

    /**
     * Only forwards the expiration config. The ad-unit change in the same params waits for
     * applyNewAdUnit at the next load.
     */
    private void applyAdParams(AdsParams newParams) {
        if (getExpirationHandler() != null) {
            getExpirationHandler().setListeners(newParams.getExpirationConfig());
        }
    }

    /**
     * Expiration callback registered in notifyExpiration; it returns Unit because it is passed as
     * a Kotlin function. It reverts to the params' ad unit, which drops any segmentation switch,
     * and rebuilds the instance. Marking the queue broken makes the expired ad read as not ready.
     * It then requests a load with type "manualExpired", which still goes through every gate in
     * loadRewardedAd. With the flag off it does nothing.
     */
    private Unit onManualExpiration() {
        if (this.featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED_EXTRA)) {
            this.adUnitId = this.adParams.getAdUnitId();
            recreateRewardedAd(this.adUnitId);
            setQueueRewardStatesBroken(true);
            setShowCalled(false);
            loadRewardedAd("manualExpired");
        }
        return Unit.INSTANCE;
    }

    private void setQueueRewardStatesBroken(boolean status) {
        this.isQueueRewardStatesBroken = status;
    }

    private String getAdUnitId() {
        return this.adUnitId;
    }

    // Switches to params delivered through setParamsUpdated before the next load
    private void applyNewAdUnit() {
        // Params with an empty ad unit are not applied and stay pending, so they are checked again
        // at each later load.
        if (this.pendingParams != null && !TextUtils.isEmpty(this.pendingParams.getAdUnitId())) {
            this.adUnitId = this.pendingParams.getAdUnitId();
            this.adParams = this.pendingParams;
            this.retryBackoff = new RetryBackoff(15000L, this.pendingParams.getRetryDelays());
            AdsLogger.writer.write("rewardedExtra, applied NEW AdUnitId: %s ", this.adUnitId);
            AdsLogger.writer.write("rewardedExtra, updated fAdsParams ok: %s ", this.pendingParams);
            recreateRewardedAd(this.adUnitId);
            this.pendingParams = null;
        }
    }

    /**
     * Issues the SDK request and emits the request event. The auction's key/value is set as a
     * local extra on the instance before loadAd, so it travels with this request.
     */
    private final void loadAd(final String extraKey, final Object extraValue, final String requestType) {
        // The auction finishes asynchronously, so connectivity is checked again here. When
        // offline, this path clears isStartLoading, which loadRewardedAd had just set, and clears
        // isActive; otherwise no later load could start.
        if (this.featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            this.isStartLoading = false;
            clearActiveFlag();
            notifyStartType(this.isFirstLoad ? "coldstart" : "hotstart");
            return;
        }
        WaterfallUtils.onLoadRequested();
        // A new request ends any earlier show, so a running protection timer must not fire into
        // the new load.
        this.rewardTimer.stopTimer("rewarded");
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        // After destroy, rewardedAd is null: no SDK request is made, but the request event below
        // is still sent.
        if (maxRewardedAd != null) {
            if (extraKey != null) {
                maxRewardedAd.setLocalExtraParameter(extraKey, extraValue);
            }

            AppLovinSdkWrapper.applyContentUrlParams(this.featureFlags, this.adParams, this.rewardedAd::setLocalExtraParameter);
            // Recorded per request so the loaded event can report whether content-URL params
            // applied to this request.
            this.segmentSizeValid = EventParamsUtils.isSegmentSizeValid(this.adParams.getSegmentSize(), this.adParams.getMaxSegmentSize());
            this.rewardedAd.loadAd();
        }
        // Drops the ad-review creative id of the previous ad, so the next close event cannot carry
        // a stale one.
        clearCreativeIdExt();
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("adUnit", this.adUnitId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "type", requestType);
        EventParamsUtils.putMediation(this.eventParams);
        addFloorFrom(this.eventParams);
        AdsLogger.writer.write("rewardedExtra request %s ", this.eventParams);
        // The previous ad is being replaced, so its expiration tracking is unregistered with this
        // reason string.
        notifyExpirationState("request for ads");
        this.requestIsLandscape = this.adParams.isLandscape();
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_request", this.eventParams, EventPriority.IMPORTANT.getValue());
        }
        // Cleared last, so the ad requested here can read as ready once onAdLoaded fires.
        setQueueRewardStatesBroken(false);
    }

    /**
     * Receives "coldstart" or "hotstart", which notifySkipped sends under the "placement" key.
     * Sends nothing when no listener is set.
     */
    private void notifyStartType(final String placement) {
        NullSafe.acceptIfNotNull(this.listener, it -> {
            notifySkipped(placement, (FAdsApplovinMaxListener) it);
        });
    }

    public final long getLastAdEventTime() {
        return this.lastAdEventTime;
    }

    /**
     * Target of the header-bidding auction callback. requestType is the tag passed to
     * loadRewardedAd, which loadAd sends as the event's "type".
     */
    private void loadWithExtra(String requestType, String extraKey, Object extraValue) {
        // loadAd takes the local extra parameter first and the request type last.
        loadAd(extraKey, extraValue, requestType);
    }

    /**
     * Reads the flag on every call. Turning it off drops the handler; turning it on again builds a
     * new one from the current adParams config.
     */
    private ManualExpirationHandler getExpirationHandler() {
        if (this.featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED_EXTRA)) {
            if (this.manualExpirationHandler == null) {
                this.manualExpirationHandler = new DefaultManualExpirationHandler(this.adParams.getExpirationConfig(), this.activity, AdType.REWARDED_VIDEO_EXTRA);
            }
        } else {
            this.manualExpirationHandler = null;
        }
        return this.manualExpirationHandler;
    }

    private void notifyExpirationState(String state) {
        if (getExpirationHandler() != null) {
            getExpirationHandler().unregister(state);
        }
    }

    /**
     * Registers both the raw and the normalized network name, with onManualExpiration as the
     * callback for when the ad expires.
     */
    private void notifyExpiration(final String network) {
        if (getExpirationHandler() != null) {
            getExpirationHandler().register(network, NetworkNameMapper.INSTANCE.normalize(network), () -> onManualExpiration());
        }
    }

    private void setFallbackRewardSent(boolean status) {
        this.fallbackRewardSent = status;
    }

    private void setRewardGiven(boolean status) {
        this.rewardGiven = status;
    }

    /**
     * All three conditions must hold. A loaded ad still reads as not ready while
     * isQueueRewardStatesBroken is set, for example after showRewardedAd or a display failure.
     */
    public final boolean isRewardedAdReady() {
        return this.rewardedAd != null && this.rewardedAd.isReady() && isQueueRewardStatesOk();
    }

    /**
     * The resolver maps a loaded ad's revenue to an ad unit. If revenue on unit A maps to unit B,
     * B becomes the target and is switched to at the next load. If it maps back to A, any earlier
     * target is left as it was.
     */
    private void updateSegmentationFromRevenue(double revenue) {
        if (isSegmentationByAdUnitEnabled()) {
            String newAdUnit = this.floorPriceResolver.formatValue(revenue, AdType.REWARDED_VIDEO);
            if (!newAdUnit.equals(this.adUnitId)) {
                this.segmentationTargetAdUnit = newAdUnit;
            }
        }
    }

    /**
     * Runs at load start, after pending params are applied. Both floors come from parsing the two
     * unit ids, and the event is built before the switch so "adUnit" is the old unit. Nulling the
     * target makes the switch happen once. loadAd clears eventParams again, so only the
     * adunit_changed event carries these floors.
     */
    private void applySegmentationAdUnit() {
        if (isSegmentationByAdUnitEnabled() && this.segmentationTargetAdUnit != null && !this.segmentationTargetAdUnit.equals(this.adUnitId)) {
            String floorFrom = String.valueOf(this.floorPriceResolver.parseValue(this.adUnitId, AdType.REWARDED_VIDEO));
            String floorTo = String.valueOf(this.floorPriceResolver.parseValue(this.segmentationTargetAdUnit, AdType.REWARDED_VIDEO));
            this.eventParams.clear();
            EventParamsUtils.putIfNotEmpty(this.eventParams, "adUnit", this.adUnitId);
            EventParamsUtils.putIfNotEmpty(this.eventParams, "adUnit_target", this.segmentationTargetAdUnit);
            EventParamsUtils.putIfNotEmpty(this.eventParams, "floor_from", floorFrom);
            EventParamsUtils.putIfNotEmpty(this.eventParams, "floor_from_target", floorTo);
            EventParamsUtils.putMediation(this.eventParams);
            this.adUnitId = this.segmentationTargetAdUnit;
            this.segmentationTargetAdUnit = null;
            recreateRewardedAd(this.adUnitId);
            FAdsApplovinMaxListener listener = this.listener;
            if (listener != null) {
                listener.FAdsEvent("ad_rewardedExtra_adunit_changed", this.eventParams, EventPriority.IMPORTANT.getValue());
            }
            AdsLogger.writer.write("[Segmentation WF by adUnit] loading with new adunit [rewardedExtra]");
        }
    }

    private void resetSegmentationAdUnit() {
        // After no fill on a switched unit, the default unit becomes the target, so
        // applySegmentationAdUnit switches back at the next load.
        if (isSegmentationByAdUnitEnabled() && isAdUnitChanged()) {
            AdsLogger.writer.write("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [rewardedExtra]");
            this.segmentationTargetAdUnit = this.adParams.getAdUnitId();
        }
    }

    /**
     * Adds the floor parsed from the current unit, and only while ad-unit segmentation is on.
     */
    private void addFloorFrom(HashMap map) {
        if (isSegmentationByAdUnitEnabled()) {
            EventParamsUtils.putIfNotEmpty(map, "floor_from", String.valueOf(this.floorPriceResolver.parseValue(this.adUnitId, AdType.REWARDED_VIDEO)));
        }
    }

    /**
     * Builds its own map, so it does not disturb eventParams. It is sent with default priority.
     */
    private void notifySkipped(String placement, FAdsApplovinMaxListener listener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        map.put("placement", placement);
        map.put("event", "rewardedExtraSkipped");
        EventParamsUtils.putMediation(map);
        listener.FAdsEvent("ad_sdk_data", map, EventPriority.DEFAULT.getValue());
    }

    private void clearActiveFlag() {
        this.isActive = false;
    }

    // Direct-sold ads are reported with a revenue of -1
    public final double getRevenue() {
        // The comparison ignores case, and a null network name returns the stored revenue. For
        // example, networkName "applovin_directsold" with revenue 0.5 returns -1.0.
        return (this.networkName == null || !this.networkName.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) ? this.revenue : -1.0d;
    }

    private String getPlacement() {
        return this.placement;
    }

    private String getTag() {
        return this.tag;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    /**
     * Expiration config takes effect at once. The ad unit and retry delays wait for the next
     * loadRewardedAd, and a second call before then replaces the earlier pending params.
     */
    public final void setParamsUpdated(AdsParams params) {
        this.pendingParams = params;
        applyAdParams(params);
        AdsLogger.writer.write("rewardedExtra setFadsParamsUpdated ok %s ", params);
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        // Reports the SDK's request start only when the feature flag is on, using a separate map
        // rather than eventParams.
        if (this.featureFlags.isEnabled(Feature.IS_EVENT_REQUEST_STARTED)) {
            trackRequestStarted(adUnitId);
        }
    }

    private void trackRequestStarted(String adUnitId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "max_request_started");
        params.put("adUnit", adUnitId);
        EventParamsUtils.putMediation(params);
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.getValue());
        }
    }

    public boolean isHiddenState() {
        return this.isHidden;
    }

    public final boolean wasShowCalled() {
        return this.isShowCalled;
    }

    private void setRealImpressionReceived(boolean status) {
        this.isRealImpressionReceived = status;
    }

    // Resets the show state by timer when the ad was shown but no closed callback arrived
    public void enableClosedStateProtection() {
        // Acts only while an ad is on screen and either a display callback arrived or show was
        // flagged. Fullscreen is ended right away, and the timer's action resets every show flag,
        // marks the queue broken so the shown ad is not offered again, and requests a load. In
        // every other case it only logs.
        if ((isRealImpressionPending() || wasShowCalled()) && !isHiddenState()) {
            FAdsApplovinMaxListener listener = this.listener;
            if (listener != null) {
                listener.FAdsEndedFullscreen();
            }
            this.rewardTimer.startTimer("rewarded", new VoidAction() {
                @Override
                public void invoke() {
                    AdsLogger.writer.write("rewardedExtra stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    RewardedAdController.this.setShowCalled(false);
                    RewardedAdController.this.isStartLoading = false;
                    RewardedAdController.this.isHidden = true;
                    RewardedAdController.this.isShowCalled = false;
                    RewardedAdController.this.isClosePending = false;
                    RewardedAdController.this.setRealImpressionReceived(false);
                    RewardedAdController.this.setQueueRewardStatesBroken(true);
                    RewardedAdController.this.loadRewardedAd(null);
                }
            });
            return;
        }
        AdsLogger.Writer logWriter = AdsLogger.writer;
        logWriter.write("rewardExtra enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", Boolean.valueOf(isRealImpressionPending()));
        logWriter.write("rewardExtra enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", Boolean.valueOf(wasShowCalled()));
    }

    public final void setActive(boolean active) {
        // Only a change from inactive to active, with no load in flight, schedules the check. The
        // last line then stores the argument, so setActive(false) always deactivates, and
        // setActive(true) while already active only logs.
        if (this.isActive != active && active && !this.isStartLoading) {
            this.isActive = true;
            AdsLogger.writer.write("rewardedExtra setActive: %s ", Boolean.valueOf(active));
            // After 1000 ms, the check either clears isActive (offline with the check flag on),
            // loads when there is no ready ad and no pending show, or only logs the state.
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (RewardedAdController.this.featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
                        RewardedAdController.this.clearActiveFlag();
                    } else if (!RewardedAdController.this.isRewardedAdReady() && !RewardedAdController.this.wasShowCalled()) {
                        RewardedAdController.this.loadRewardedAd(null);
                    } else {
                        RewardedAdController.this.logSetActiveError(active);
                    }
                }
            }, 1000L);
        } else {
            logSetActiveError(active);
        }
        this.isActive = active;
    }

    private void logSetActiveError(boolean active) {
        AdsLogger.Writer logWriter = AdsLogger.writer;
        logWriter.write("rewarded setActive Error active: %s", Boolean.valueOf(active));
        logWriter.write("rewarded setActive Error isRewardedStartLoad: %s", Boolean.valueOf(this.isStartLoading));
        logWriter.write("rewarded postDelayed setActive Error: ");
        logWriter.write("rewarded postDelayed setActive isLoad(): %s", Boolean.valueOf(isRewardedAdReady()));
        logWriter.write("rewarded postDelayed setActive isQueueRewardStatesBroken: %s", Boolean.valueOf(this.isQueueRewardStatesBroken));
        logWriter.write("rewarded postDelayed setActive isShowCalled(): %s", Boolean.valueOf(wasShowCalled()));
    }

    /**
     * Later instance creation and connection lookups use this activity; the current ad is not
     * recreated.
     */
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Gates run in order: connectivity, isActive, staleness, then the busy flags. tag becomes the
     * request "type". Pending params are applied before the segmentation switch, so a segmentation
     * target still overrides the params' unit.
     */
    public final void loadRewardedAd(final String tag) {
        if (this.featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            clearActiveFlag();
            notifyStartType(this.isFirstLoad ? "coldstart" : "hotstart");
            return;
        }
        // An inactive controller never starts a request, which also stops delayed retries after
        // destroyRewardedVideo.
        if (!this.isActive) {
            return;
        }
        // A load that has been running for more than two minutes is treated as finished
        if (this.isStartLoading) {
            // For example, lastLoadTime 10000 and now 131000 give 121000 > 120000, so the flag is
            // cleared and a new request may start.
            long elapsed = SystemClock.elapsedRealtime() - this.lastLoadTime;
            if (elapsed > 120000L) {
                this.isStartLoading = false;
            }
        }
        // Each of these means a ready ad, a running request, a queued reload or a pending show,
        // and any one of them blocks a duplicate request.
        if (isRewardedAdReady() || this.isStartLoading || this.isClosePending || this.isShowCalled) {
            AdsLogger.Writer logWriter = AdsLogger.writer;
            logWriter.write("rewardedExtra loading in process %s", this.eventParams);
            logWriter.write("rewardedExtra state, isRewardedStartLoad: %s %s %s ", Boolean.valueOf(this.isStartLoading), ", isShowCalled: ", Boolean.valueOf(this.isShowCalled));
            return;
        }
        resetActiveState();
        applyNewAdUnit();
        applySegmentationAdUnit();
        // Timestamp and flag are set before the auction starts, so calls arriving while the
        // auction runs return at the busy check.
        this.lastLoadTime = SystemClock.elapsedRealtime();
        this.isStartLoading = true;
        HeaderBiddingAuction headerBiddingAuction = HeaderBiddingAuction.INSTANCE;
        // With bidders configured, loadAd runs from the auction's callback with its key/value;
        // otherwise it runs at once with no extra.
        if (headerBiddingAuction.hasBidders(this.adParams.getBidders())) {
            headerBiddingAuction.startAuction(this.activity, this.adParams, (key, value) -> loadWithExtra(tag, (String) key, (Object) value));
        } else {
            loadAd(null, null, tag);
        }
    }

    private void resetActiveState() {
        setFallbackRewardSent(false);
        setRewardGiven(false);
    }

    /**
     * Kotlin-function adapter used by the expiration listener to refresh fields from a reloaded
     * ad.
     */
    private Unit applyAdData(MaxAd ad) {
        updateAdData(ad);
        return Unit.INSTANCE;
    }

    /**
     * Null creative, ad-review and DSP ids become "", which putIfNotEmpty then leaves out of
     * events. Network name, precision and network placement are copied as given.
     */
    private void updateAdData(MaxAd ad) {
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        this.adFormat = ad.getFormat().getLabel();
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.networkPlacement = ad.getNetworkPlacement();
    }

    /**
     * Builds the show event from the fields stored at load time. The show event and
     * FAdsStartedFullscreen go out before the readiness check, so they are sent even when nothing
     * is shown. isShowCalled is not changed here.
     */
    public final void showAd(String placement, String tag) {
        setPlacement(placement);
        setTag(tag);
        String impressionData = EventParamsUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        this.eventParams.put("placement", placement == null ? "" : placement);
        NetworkAdUnitParams.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "revenue", impressionData);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        addFloorFrom(this.eventParams);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        EventParamsUtils.putMediation(this.eventParams);
        AdsLogger.Writer logWriter = AdsLogger.writer;
        logWriter.write("rewardedExtra show called %s ", this.eventParams);
        // The ad is about to be consumed, so its expiration tracking is unregistered.
        notifyExpirationState("the display of the ad was invoked");
        this.showIsLandscape = this.adParams.isLandscape();
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_show", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsStartedFullscreen();
        }
        if (this.rewardedAd != null && isRewardedAdReady()) {
            // Test option: simulates a display failure with network "TestFailToPlay", which runs
            // the full failure path including the fallback reward and a reload. The fail-to-show
            // option returns without showing and without any failure event.
            if (this.featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                logWriter.write("!!!_ATTENTION_!!!, RewardedExtra option fail to play is enabled.");
                invokePendingAction();
                String adUnitId = this.adUnitId;
                onAdDisplayFailedInternal(adUnitId != null ? adUnitId : "", "TestFailToPlay", this.creativeId, this.adReviewCreativeId, new StubMaxError("rewarded"));
                return;
            } else if (this.featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                logWriter.write("!!!_ATTENTION_!!!, RewardedExtra option fail to show is enabled.");
                return;
            } else {
                this.rewardedAd.showAd();
                return;
            }
        }
        // With no ready ad, a load is requested instead; it returns early if a request or reload
        // is already pending.
        loadRewardedAd(null);
    }

    /**
     * Does not call the SDK. It marks the queue broken, clears the show flag and reports a
     * fail-to-show, using "TestFailToShow" as network when that flag is on and the stored network
     * otherwise.
     */
    public final void showRewardedAd() {
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        if (this.featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            reportFailToShow("TestFailToShow", new StubMaxError("rewarded"));
        } else {
            reportFailToShow(null, new StubMaxError("rewarded"));
        }
    }

    private void reportFailToShow(String network, MaxError error) {
        // An empty or null network falls back to the stored network name, then to "".
        if (TextUtils.isEmpty(network)) {
            network = this.networkName;
            if (network == null) {
                network = "";
            }
        }
        this.eventParams.clear();
        if (error != null) {
            this.eventParams.put("error", EventParamsUtils.truncateToMax(error.getMessage()));
            this.eventParams.put("error_code", String.valueOf(error.getCode()));
        }
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(network));
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        EventParamsUtils.putMediation(this.eventParams);
        FAdsApplovinMaxListener listener = this.listener;
        // Ending fullscreen and the "failtoshow" fallback reward happen only when a listener is
        // set.
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_failtoshow", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsEndedFullscreen();
            rewardFallback(this.listener, this.eventParams, "failtoshow");
        }
    }

    /**
     * setActive(false) makes any delayed reload that fires later stop in loadRewardedAd. With the
     * activity nulled, recreateRewardedAd can no longer build an instance. The readiness logged at
     * the end is always false, because rewardedAd is already null. Exceptions are caught and only
     * logged.
     */
    public final void destroyRewardedVideo() {
        try {
            setActive(false);
            this.rewardTimer.stopTimer("rewarded");
            NullSafe.acceptIfNotNull(this.rewardedAd, it -> {
                ((MaxRewardedAd) it).destroy();
            });
            this.rewardedAd = null;
            this.activity = null;
            AdsLogger.Writer logWriter = AdsLogger.writer;
            logWriter.write("rewardedExtra try to destroyRewardedVideo ");
            logWriter.write("rewardedExtra hasVideo video for adUnitId: %s ", Boolean.valueOf(isRewardedAdReady()));
        } catch (Exception e) {
            AdsLogger.writer.write("rewardedExtra destroy error: %s ", e.getLocalizedMessage());
        }
    }

    public final void setShowCalled(boolean called) {
        this.isShowCalled = called;
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // Fields are refreshed first, so every event field below describes the ad that just
        // loaded.
        updateAdData(ad);
        String impressionData = EventParamsUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        NetworkAdUnitParams.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "revenue", impressionData);
        WaterfallUtils.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), this.eventParams);
        addFloorFrom(this.eventParams);
        this.waterfallTestName = WaterfallUtils.getWaterfallTestName(ad);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        MaxNetworkResponseInfo responseInfo = this.adInfoProvider.getNetworkResponseInfo(ad);
        if (responseInfo != null) {
            // Flags combine the bidding state, landscape as captured at request time, and whether
            // content-URL params applied.
            AdFlags flags = new AdFlags.Builder().setBidding(responseInfo.isBidding()).setAdType("rewarded").setRequestIsLandscape(this.requestIsLandscape).setContentUrlParams(this.segmentSizeValid).build();
            this.eventParams.put("flags", this.adInfoProvider.getNetworkName(flags));
        }
        EventParamsUtils.putMediation(this.eventParams);
        AdsLogger.writer.write("rewardedExtra loaded %s ", this.eventParams);
        WaterfallUtils.printWaterfallInfo(ad);
        // Registers manual expiration for this ad; loadAd and showAd later unregister it.
        notifyExpiration(this.networkName);
        // Can set a segmentation target that the next loadRewardedAd switches to.
        updateSegmentationFromRevenue(this.revenue);
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_cached", this.eventParams, EventPriority.DEFAULT.getValue());
            WaterfallUtils.reportRewardedLongWaterfall(this.activity, true, null);
            // These resets sit inside the listener check, so with no listener isStartLoading stays
            // true until the 120 s staleness rule clears it, and the backoff index is not reset.
            this.isStartLoading = false;
            if (this.isFirstLoad) {
                this.isFirstLoad = false;
            }
            this.retryBackoff.resetIndex();
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // Per-request captures are cleared so the next request's flags start fresh.
        this.segmentSizeValid = false;
        this.requestIsLandscape = null;
        this.showIsLandscape = null;
        WaterfallUtils.reportRewardedLongWaterfall(this.activity, false, error.toString());
        invokePendingAction();
        // Takes the unit from the failed request, which can differ from adParams after a
        // segmentation switch.
        this.adUnitId = adUnitId;
        this.waterfallName = getErrorWaterfallName(error);
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("error", EventParamsUtils.truncateToMax(error.getMessage()));
        this.eventParams.put("error_code", String.valueOf(error.getCode()));
        this.eventParams.put("adUnit", this.adUnitId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        WaterfallUtils.reportWaterfallLatency(this.listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), this.eventParams);
        this.waterfallTestName = WaterfallUtils.getErrorWaterfallTestName(error);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        EventParamsUtils.putMediation(this.eventParams);
        AdsLogger.Writer logWriter = AdsLogger.writer;
        logWriter.write("rewardedExtra failed to load. error code = %s ", error, this.eventParams);
        WaterfallUtils.printErrorWaterfallInfo(error);
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEvent("ad_rewardedExtra_failed", this.eventParams, EventPriority.DEFAULT.getValue());
        }
        // Called without a null check, so the rewardCallback passed to the constructor must be
        // non-null.
        this.rewardCallback.onAdLoadFailed(adUnitId, error);
        this.rewardTimer.stopTimer("rewarded");
        resetSegmentationAdUnit();
        if (this.isActive) {
            // isClosePending blocks other load attempts until this runnable clears it and loads
            // after the backoff delay.
            this.isClosePending = true;
            final long delay = this.retryBackoff.nextValue();
            logWriter.write("rewardedExtra postDelayed %s ", Long.valueOf(delay));
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RewardedAdController.this.isClosePending = false;
                    RewardedAdController.this.loadRewardedAd(null);
                }
            }, delay);
        } else if (this.featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !ConnectionUtils.isConnected()) {
            clearActiveFlag();
            notifyStartType(this.isFirstLoad ? "coldstart" : "hotstart");
        } else {
            logWriter.write("RewardedExtra, error to invoke feature isNeedCheckConnection: %s", Boolean.valueOf(ConnectionUtils.isConnected()));
        }
        // Cleared in every branch. The runnable above runs later on the main thread, so it sees
        // these flags already cleared.
        this.isStartLoading = false;
        setShowCalled(false);
        setRealImpressionReceived(false);
        if (this.isFirstLoad) {
            this.isFirstLoad = false;
        }
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        invokePendingAction();
        this.isHidden = false;
        setRealImpressionReceived(true);
        this.lastAdEventTime = SystemClock.elapsedRealtime();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.waterfallName = getWaterfallName(ad);
        this.adFormat = ad.getFormat().getLabel();
        this.networkPlacement = ad.getNetworkPlacement();
        String impressionData = EventParamsUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        this.eventParams.put("tag", getTag() != null ? getTag() : "");
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        NetworkAdUnitParams.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "revenue", impressionData);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfall", this.waterfallName);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        addFloorFrom(this.eventParams);
        this.waterfallTestName = WaterfallUtils.getWaterfallTestName(ad);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        MaxNetworkResponseInfo responseInfo = this.adInfoProvider.getNetworkResponseInfo(ad);
        if (responseInfo != null) {
            AdFlags flags = new AdFlags.Builder().setBidding(responseInfo.isBidding()).setAdType("rewarded").setRequestIsLandscape(this.requestIsLandscape).setShowIsLandscape(this.showIsLandscape != null ? this.showIsLandscape.booleanValue() : this.adParams.isLandscape()).setContentUrlParams(this.segmentSizeValid).build();
            this.eventParams.put("flags", this.adInfoProvider.getNetworkName(flags));
        }
        EventParamsUtils.putMediation(this.eventParams);
        AdsLogger.writer.write("rewardedExtra show %s ", this.eventParams);
        // Impression data is built twice. The events use the stored revenue, while the fullscreen
        // listener gets getRevenue(), which is -1 for direct-sold ads.
        String fullscreenImpressionData = EventParamsUtils.sendImpressionData(this.listener, getRevenue(), this.adUnitId, this.networkName);
        ImpressionListener impressionListener = this.fullscreenListener;
        if (impressionListener != null) {
            impressionListener.onImpression(fullscreenImpressionData, ImpressionDataFactory.INSTANCE.create(this.networkName, this.adUnitId, this.adFormat, fullscreenImpressionData, this.revenuePrecision));
        }
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            // The same impression event is sent twice: once immediately through
            // AdjustEvents.sender and once as a regular listener event.
            AdjustEvents.sender.sendImmediateEvent(listener, this.featureFlags, "ad_rewardedExtra_impression", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsEvent("ad_rewardedExtra_impression", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsOnImpressionRevenue(3, impressionData);
        }
        // Per-request captures are cleared after use, and isStartLoading is cleared because the
        // display ends the request cycle.
        this.segmentSizeValid = false;
        this.requestIsLandscape = null;
        this.showIsLandscape = null;
        this.isStartLoading = false;
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Passes the failing ad's fields to the shared handler, which also serves the test
        // fail-to-play path.
        onAdDisplayFailedInternal(ad.getAdUnitId(), ad.getNetworkName(), ad.getCreativeId(), ad.getAdReviewCreativeId(), error);
    }

    private void onAdDisplayFailedInternal(String adUnitId, String networkName, String creativeId, String adReviewCreativeId, MaxError error) {
        AdsLogger.Writer logWriter = AdsLogger.writer;
        logWriter.write("rewardedExtra onAdDisplayFailed: %s ", error.toString());
        invokePendingAction();
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        // Null creative ids become "", so putIfNotEmpty leaves them out of the event.
        this.creativeId = creativeId == null ? "" : creativeId;
        this.adReviewCreativeId = adReviewCreativeId == null ? "" : adReviewCreativeId;
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("error", EventParamsUtils.truncateToMax(error.getMessage()));
        this.eventParams.put("error_code", String.valueOf(error.getCode()));
        // Adds the mediated network's own message and code next to the SDK error.
        this.eventParams.put("error_mediation", EventParamsUtils.truncateToMax(error.getMediatedNetworkErrorMessage()));
        this.eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        EventParamsUtils.putMediation(this.eventParams);
        logWriter.write("rewardedExtra playback error %s ", this.eventParams);
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            // Fullscreen is ended, and the "failtoplay" fallback reward is attempted, only when a
            // listener is set.
            listener.FAdsEndedFullscreen();
            this.listener.FAdsEvent("ad_rewardedExtra_failtoplay", this.eventParams, EventPriority.IMPORTANT.getValue());
            rewardFallback(this.listener, this.eventParams, "failtoplay");
        }
        this.isStartLoading = false;
        // Marks the queue broken so the failed ad is not reported ready. Because of that, the
        // reload below passes the readiness gate.
        setQueueRewardStatesBroken(true);
        setShowCalled(false);
        setRealImpressionReceived(false);
        loadRewardedAd(null);
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.networkPlacement = ad.getNetworkPlacement();
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        this.eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        this.eventParams.put("tag", getTag() != null ? getTag() : "");
        this.eventParams.put("precision", this.revenuePrecision);
        this.eventParams.put("dsp_id", this.dspId);
        this.eventParams.put("dsp_name", this.dspName);
        NetworkAdUnitParams.INSTANCE.addNetworkAdUnit(this.eventParams, this.networkName, this.networkPlacement);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.adReviewCreativeId);
        this.waterfallTestName = WaterfallUtils.getWaterfallTestName(ad);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "waterfallTestName", this.waterfallTestName);
        EventParamsUtils.putMediation(this.eventParams);
        // The analytics call gets the map before EVENT_ID, a fresh random UUID per click, and
        // USER_ID are added for the immediate listener events.
        this.analytics.logEvent("ad_rewardedExtra_click", this.eventParams);
        this.eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        this.eventParams.put("USER_ID", this.adParams.getUserId());
        AdsLogger.writer.write("rewardedExtra clicked %s ", this.eventParams);
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEventImmediately("ad_rewardedExtra_click", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsEventImmediatelyAdjust(AdjustEvents.sender.getAdjustToken("ad_rewardedExtra_click"), this.eventParams, EventPriority.IMPORTANT.getValue());
        }
        // A click also counts as the end of any running request for isStartLoading.
        this.isStartLoading = false;
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // The ad has closed, so all show state is cleared here, before the close event is sent.
        this.isHidden = true;
        setShowCalled(false);
        setRealImpressionReceived(false);
        this.lastAdEventTime = SystemClock.elapsedRealtime();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(this.networkName));
        this.eventParams.put("adUnit", this.adUnitId);
        EventParamsUtils.putMediation(this.eventParams);
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id", this.creativeId);
        // Uses the id from onCreativeIdGenerated, which loadAd clears for each new request.
        EventParamsUtils.putIfNotEmpty(this.eventParams, "creative_id_ext", this.creativeIdExt);
        AdsLogger.writer.write("rewardedExtra closed %s ", this.eventParams);
        FAdsApplovinMaxListener listener = this.listener;
        if (listener != null) {
            listener.FAdsEndedFullscreen();
            this.listener.FAdsEvent("ad_rewardedExtra_close", this.eventParams, EventPriority.IMPORTANT.getValue());
        }
        this.isStartLoading = false;
        // Reloads after 500 ms. isClosePending blocks other load attempts in the meantime, and the
        // stopped timer cannot fire the protection reset.
        this.isClosePending = true;
        this.rewardTimer.stopTimer("rewarded");
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RewardedAdController.this.isClosePending = false;
                RewardedAdController.this.loadRewardedAd(null);
            }
        }, 500L);
    }

    @Override
    public final void onUserRewarded(MaxAd ad, MaxReward reward) {
        this.lastAdEventTime = SystemClock.elapsedRealtime();
        String impressionData = EventParamsUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
        this.eventParams.clear();
        this.eventParams.put("connection", ConnectionUtils.getConnectionType(this.activity, false));
        this.eventParams.put("network", NetworkNameMapper.INSTANCE.normalize(ad.getNetworkName()));
        this.eventParams.put("adUnit", getAdUnitId());
        this.eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        this.eventParams.put("tag", getTag() != null ? getTag() : "");
        EventParamsUtils.putIfNotEmpty(this.eventParams, "revenue", impressionData);
        EventParamsUtils.putMediation(this.eventParams);
        AdsLogger.writer.write("rewardedExtra completed %s ", this.eventParams);
        if (!isFallbackRewardSent() && this.listener != null) {
            setRewardGiven(true);
            this.listener.FAdsEvent("ad_rewardedExtra_shouldreward", this.eventParams, EventPriority.IMPORTANT.getValue());
            this.listener.FAdsShouldReward();
        }
    }

    // Grants the reward when showing failed and no regular or fallback reward was given
    private void rewardFallback(FAdsApplovinMaxListener listener, HashMap eventParams, String type) {
        // The null check on featureFlags lets the method run even when the flags object is absent;
        // then it simply grants nothing.
        if (!isRewardGiven() && !isFallbackRewardSent() && this.featureFlags != null && this.featureFlags.isEnabled(Feature.SHOULD_INVOKE_REWARD_FALLBACK)) {
            setFallbackRewardSent(true);
            // Both callers pass this.eventParams as the map, so the revenue entry and the entries
            // below all land in the same map, on top of the failure event's fields.
            String impressionData = EventParamsUtils.sendImpressionData(this.listener, this.revenue, this.adUnitId, this.networkName);
            if (!TextUtils.isEmpty(impressionData)) {
                this.eventParams.put("revenue", impressionData);
            }
            eventParams.put("type", type);

            eventParams.put("placement", getPlacement() == null ? "" : getPlacement());

            eventParams.put("tag", getTag() != null ? getTag() : "");
            EventParamsUtils.putMediation(eventParams);
            listener.FAdsEvent("ad_rewardedExtra_shouldreward_fallback", eventParams, EventPriority.IMPORTANT.getValue());
            listener.FAdsShouldReward();
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        this.revenueTracker.loadAd(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getRevenue(), this.listener);
        this.postbackSender.handleAd(ad, this.listener, AdType.REWARDED_VIDEO, getRevenue());
        AdsLogger.writer.write("rewardedExtra onAdRevenuePaid, revenue: %s, %s ", Double.valueOf(ad.getRevenue()), ad.toString());
    }

    @Override
    public void onCreativeIdGenerated(String creative, MaxAd ad) {
        this.creativeIdExt = creative;
        AdsLogger.writer.write("RewardedExtra. Creative id generated");
    }

    private String getWaterfallName(MaxAd ad) {
        // A missing waterfall or name gives "", so putIfNotEmpty leaves the "waterfall" entry out.
        return (ad.getWaterfall() == null || ad.getWaterfall().getName() == null) ? "" : ad.getWaterfall().getName();
    }

    private String getErrorWaterfallName(MaxError error) {
        // Same rule for load errors: a missing waterfall or name gives "".
        return (error.getWaterfall() == null || error.getWaterfall().getName() == null) ? "" : error.getWaterfall().getName();
    }
}
