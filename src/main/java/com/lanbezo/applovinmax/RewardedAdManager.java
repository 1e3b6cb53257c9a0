/*
 * Loads, retries, shows and rewards one AppLovin MAX rewarded ad, and reports each step as an
 * analytics event. requestLoad is the single gate for starting a load. It may run a header-bidding
 * auction first, then calls requestAd, which asks MAX to load. MAX answers through the listener
 * callbacks here: a load result leads to a cached ad or a delayed retry, and showAd leads to
 * display, reward and close, after which a reload is scheduled. The flags isActive, isStartLoad,
 * isLoadBlocked, isShowCalled and isQueueBroken are shared by all these paths and decide whether a
 * load may start. Nothing loads until setActive(true) or requestLoad is called. Feature flags
 * switch on segmentation by ad unit, cascade units, manual expiration, reward fallbacks and auto
 * show.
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
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.almedex.applovinmax.AdFormat;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCase;
import com.almedex.applovinmax.usecases.expired.FAdsExpiredUseCaseImpl;
import events.AdLoadFailureInfo;
import events.ExpiredAdReloadListener;
import features.Feature;
import features.FeatureChecker;
import logging.Logger;
import revenue.ImpressionRevenueListener;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsAdjustEvents;
import usecase.FAdsBackgroundTimeTracking;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;
import usecase.SegmentationByAdUnitUseCase;
import waterfall.WaterfallLoadCallback;

/**
 * The manager registers itself as the load, revenue, review and request listener on every MAX
 * instance it creates, so each callback for the current instance comes back here and updates the
 * shared fields below.
 */
public class RewardedAdManager implements MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    private Activity activity;
    private MaxRewardedAd rewardedAd;
    /**
     * True until an ad is displayed and true again after it is hidden, so false means a show is in
     * progress. It does not report whether an ad is cached; isAdReady does that.
     */
    private boolean isReadyForShow = true;
    /**
     * Stamped from SystemClock.elapsedRealtime at display, hide and reward, so it counts from
     * device boot and is unaffected by wall-clock changes.
     */
    private long lastImpressionTime;
    /**
     * lastRequestTime and lastLoadTime are only written when IS_AUTO_SHOW_REWARDED_ON_FAIL is on,
     * and isWithinTimeout subtracts one from the other.
     */
    private long lastRequestTime;
    private long lastLoadTime;
    /**
     * Upper bound, in milliseconds, on the time from request to load for which onAdLoaded still
     * fires the auto-show callback.
     */
    private final long timeoutMillis = 3000;

    /**
     * Set when requestLoad issues a load and cleared by load success, load failure, click, display
     * or hide. While it is set, requestLoad issues nothing, unless the load began more than two
     * minutes ago.
     */
    private boolean isStartLoad;
    /**
     * Gate for requestLoad, which returns without loading while this is false. setActive changes
     * it, and markNotStarted clears it when the connection check finds no network.
     */
    private boolean isActive;

    /**
     * nextValue supplies the delay before each retry after a load failure while active. resetIndex
     * restarts the sequence after a successful load. It is rebuilt from the new request delay when
     * pending params are applied.
     */
    private IntervalSequence loadTimer;
    private FAdsApplovinMaxListener listener;
    /**
     * Bound to the activity's main looper, so the delayed reloads posted here run on the main
     * thread.
     */
    private Handler handler;
    /**
     * One map reused for every event built in this class. Each builder clears it first, so it only
     * ever holds the fields of the latest event.
     */
    private HashMap eventParams = new HashMap();
    /**
     * True until the first load result of either kind. It picks the "coldstart" or "hotstart"
     * label for skipped events.
     */
    private boolean isColdStart = true;

    private String placementName = null;
    private String tagName = null;
    /**
     * params is the live config. pendingParams holds a newer config from setParamsUpdated until
     * applyNewParams swaps it in at the next load start.
     */
    private FAdsParams params;
    private FAdsParams pendingParams = null;
    /**
     * Set by the owner through setShowCalled and cleared on hide, load failure and display
     * failure. While it is true, requestLoad will not start a load.
     */
    private boolean isShowCalled = false;
    /**
     * Set on display and cleared on hide or any failure. Together with isReadyForShow being false,
     * it marks an impression that has not closed yet.
     */
    private boolean isActiveCheck = false;

    /**
     * Callbacks supplied by the owner. loadCallback runs on display, load failure and display
     * failure. interstitialFallback runs on show failures when IS_SHOW_INTER_REWARDED_ON_FAIL is
     * on. autoShowCallback runs after a quick load. extraWaterfallCallback runs on load failure or
     * at request time under the REWARDED_EXTRA_WF flags.
     */
    private Function0 loadCallback;
    private Function0 interstitialFallback;
    private Function0 autoShowCallback;
    private Function0 extraWaterfallCallback;
    /**
     * While true, isAdReady reports false even if MAX holds a loaded ad, so a failed or expired ad
     * is not offered for show. requestAd clears it when a new load is sent.
     */
    private boolean isQueueBroken = false;
    /**
     * elapsedRealtime of the last load started by requestLoad. It is used to treat a load still
     * running after two minutes as stuck.
     */
    private long lastLoadStartTime;

    private String creativeId = "";

    /**
     * Revenue of the latest loaded, shown or rewarded ad as computed by adRevenueHelper. showAd,
     * the reward fallback and onAdRevenuePaid reuse it.
     */
    private double revenueValue = 0;

    private WaterfallLoadCallback stateListener;
    /**
     * The ad unit passed to the constructor, possibly null or empty. getCascadeAdUnitId returns it
     * only when the cascade flag is on and it is non-empty.
     */
    private String cascadeAdUnitId;
    /**
     * Unit chosen by floor segmentation for the next load; null means keep the current unit.
     * loadAdWithWaterfall consumes it and clears it.
     */
    private String targetAdUnitId = null;

    /**
     * Starts as the unit of the first instance and is later overwritten with the unit that each
     * MAX callback reports.
     */
    private String adUnitId = "";
    private String networkName = "";
    private String adFormat = "";
    private String revenuePrecision = "";
    private String dspId = "";
    private String dspName = "";
    private String adReviewCreativeId = "";
    /**
     * Filled by onCreativeIdGenerated and cleared by setQueueRewardPending before each request, so
     * it holds at most the id for the current load.
     */
    private String creativeIdExt = "";
    private String waterfallName = "";
    private String networkPlacement = "";

    /**
     * Request-time context that is read when the "flags" entry is built. isCached records whether
     * content URL parameters were sent, rewardedFlag the orientation at request time and showFlag
     * the orientation at showAd. All three are cleared after display or load failure.
     */
    private boolean isCached;
    private Boolean rewardedFlag;
    private Boolean showFlag;
    /**
     * These two fields together keep a reward from being paid twice. rewardPending is set when the
     * fallback reward is sent, and it blocks onUserRewarded. isRewardSent is set by
     * onUserRewarded, and it blocks the fallback. resetLoadFlags clears both when a new load
     * starts.
     */
    private boolean rewardPending = false;
    private boolean isRewardSent = false;
    private String waterfallTestName = "";

    private final FeatureChecker featureFlags;
    private FAdsRevenueDataModel revenueInfo;

    private final ImpressionRevenueListener statsListener;
    private final AdLoadFailureInfo expiredReloadFactory;

    private FAdsAdParamsProvider waterfallInfoProvider;
    private FAdsBackgroundTimeTracking eventTracker;

    /**
     * Protection timer keyed "rewarded". It is started by enableProtectionIfNotReceived and
     * stopped on hide, on load failure, on each request and on destroy.
     */
    private final SkipTimer adTimer;

    private final FAdsRevenueResolverUseCase adRevenueHelper;

    private final FAdsImpressionUseCase adRevenueListener;
    private final SegmentationByAdUnitUseCase floorPriceHelper;
    /**
     * Created lazily by getExpirationHelper, and only while manual expiration is enabled.
     */
    private FAdsExpiredUseCase expirationHelper;

    /**
     * The order of the steps below matters. applyAdUnitId must run before
     * MaxRewardedAd.getInstance reads this.adUnitId. listener, featureFlags and adRevenueHelper
     * must be assigned before configureAd builds the expiration listener from them. A null or
     * empty adUnitId falls back to the config's rewarded unit. No load starts here.
     */
    public RewardedAdManager(Activity activity,
                      String adUnitId,
                      FAdsParams params,
                      FAdsApplovinMaxListener listener,
                      ImpressionRevenueListener statsListener,
                      FAdsRevenueResolverUseCase adRevenueHelper,
                      FAdsImpressionUseCase adRevenueListener,
                      FeatureChecker featureFlags,
                      SegmentationByAdUnitUseCase floorPriceHelper,
                      FAdsBackgroundTimeTracking eventTracker,
                      FAdsAdParamsProvider waterfallInfoProvider,
                      AdLoadFailureInfo expiredReloadFactory) {

        applyAdUnitId(adUnitId, params);

        adTimer = new SkipTimer(activity);
        this.adRevenueHelper = adRevenueHelper;
        this.adRevenueListener = adRevenueListener;
        this.featureFlags = featureFlags;
        this.floorPriceHelper = floorPriceHelper;
        this.eventTracker = eventTracker;
        this.waterfallInfoProvider = waterfallInfoProvider;

        this.listener = listener;
        this.activity = activity;
        this.params = params;
        this.loadTimer = new IntervalSequence(15000L, params.getRewardedRequestDelay());
        this.handler = new Handler(this.activity.getMainLooper());

        this.statsListener = statsListener;
        this.expiredReloadFactory = expiredReloadFactory;
        this.rewardedAd = MaxRewardedAd.getInstance(this.adUnitId, this.activity);

        configureAd(rewardedAd);
        applyCascadeSettings(featureFlags);
    }

    /**
     * Returns isRewardSent, which means onUserRewarded already paid for the current ad.
     * sendRewardFallback uses it to skip a second payout.
     */
    private boolean isProtectionQueueBroken() {
        return isRewardSent;
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Copies the failing ad's identifiers and passes them to handleDisplayFailed. The
        // fail-to-play test option in showAd uses that same path with a stub error.
        final String unitId = ad.getAdUnitId();
        final String networkName = ad.getNetworkName();
        final String creativeId = ad.getCreativeId();
        final String reviewCreativeId = ad.getAdReviewCreativeId();
        handleDisplayFailed(unitId, networkName, creativeId, reviewCreativeId, error);
    }

    /**
     * Handed to the expiration helper in registerExpiration and invoked by it. With manual
     * expiration on, it replaces the MAX instance with one on the cascade unit and marks the queue
     * broken so isAdReady turns false. It then clears isShowCalled and requests a load with the
     * trigger "manualExpired". With the flag off it does nothing.
     */
    private Unit onManualExpired() {
        if (featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED)) {
            reloadWithAdUnit(getCascadeAdUnitId());
            setQueueBroken(true);
            setShowCalled(false);
            requestLoad("manualExpired");
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs when the MAX expiration listener has reloaded an expired ad. Only the stored metadata
     * and revenue are refreshed, from the replacement ad.
     */
    private void onExpiredAd(MaxAd ad) {
        updateFromAd(ad);
    }

    /**
     * Called on load failure. With segmentation on and the current unit differing from the
     * config's rewarded unit, the next load targets the config's unit again. For example, a
     * segment unit that returned no fill makes targetAdUnitId equal params.getAdUnitRewarded(),
     * and loadAdWithWaterfall then switches back.
     */
    private void resetDefaultAdUnit() {
        if (isSegmentationEnabled() && isAdUnitChanged()) {
            Logger.Default.printLog("[Segmentation WF by adUnit] reset to default adunit. Reason: No fill [rewarded]");
            targetAdUnitId = params.getAdUnitRewarded();
        }
    }

    /**
     * Clears both reward guards at the start of each new load, so the next ad can be rewarded
     * exactly once.
     */
    private void resetLoadFlags() {
        setRewardPending(false);
        setRewardSent(false);
    }

    private WaterfallLoadCallback getStateListener() {
        return stateListener;
    }

    /**
     * Runs loadCallback if one is set. It is invoked on display, load failure and display failure.
     */
    private void runCallback() {
        ExtensionsKt.acceptIfNotNull(loadCallback, callback -> {
            ((Function0) callback).invoke();
        });
    }

    /**
     * Copies identifiers and revenue from a MAX ad into the fields. Null creative, review and DSP
     * ids become empty strings, so the later putIfNotEmpty calls skip them. onAdLoaded and the
     * expiration reload use it.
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
        revenueInfo = adRevenueHelper.createRequest(listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                ad.getRevenue(),
                adUnitId,
                networkName);
        revenueValue = revenueInfo.getDoubleRevenue();
    }

    /**
     * True when the current unit is non-null and differs from the config's rewarded unit, meaning
     * segmentation has moved away from the default unit.
     */
    private boolean isAdUnitChanged() {
        return adUnitId != null && !adUnitId.equals(params.getAdUnitRewarded());
    }

    /**
     * For example, a request at 10,000 ms and a load at 12,500 ms spend 2,500 ms, which is within
     * 3,000, so the result is true. A load at 14,000 ms spends 4,000 ms, so the result is false.
     * Both stamps are written only under the auto-show flag, which onAdLoaded also checks before
     * calling this.
     */
    private boolean isWithinTimeout() {
        final long timeSpentInLoading = lastLoadTime - lastRequestTime;
        return timeSpentInLoading <= timeoutMillis;
    }

    private boolean isSegmentationEnabled() {
        return featureFlags.isEnabled(Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private boolean isQueueRewardPending() {
        return rewardPending;
    }

    public final boolean isShowCalled() {
        return isShowCalled;
    }

    /**
     * Treats the current show as failed. Marking the queue broken makes isAdReady false for the
     * cached ad, and isShowCalled is cleared. A show failure is then reported with a stub error,
     * which can lead to the reward fallback and the interstitial fallback. No reload is started
     * here.
     */
    public final void showAfterFail() {
        setQueueBroken(true);
        setShowCalled(false);

        // The repeat and tracking calls on params run only with auto show on fail enabled, and
        // they log under "repeatShowAfterFailToShow".
        final boolean isEnabled = featureFlags.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL);
        if (isEnabled) {
            params.logRepeatEvent("repeatShowAfterFailToShow");
            params.trackEvent("ad_rewarded_failtoshow");
        }

        // With the test option on, the network name reported is "TestFailToShow". With null,
        // reportShowFailed falls back to the stored network name.
        if (featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            reportShowFailed("TestFailToShow", new StubMaxError("rewarded"));
        } else {
            reportShowFailed(null, new StubMaxError("rewarded"));
        }
    }

    public void setAutoShowCallback(Function0 callback) {
        this.autoShowCallback = callback;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality covers the listener, both params objects, the timing stamps, the state flags,
        // the revenue and the ad metadata strings. The ad instance, activity, handler, helpers and
        // callbacks take no part. These fields change with each callback, so whether two managers
        // are equal can change over time.
        if (!(o instanceof RewardedAdManager)) return false;
        RewardedAdManager that = (RewardedAdManager) o;
        return lastImpressionTime == that.lastImpressionTime && lastRequestTime == that.lastRequestTime && lastLoadTime == that.lastLoadTime && isStartLoad == that.isStartLoad && isActive == that.isActive && isReadyForShow == that.isReadyForShow && isLoadBlocked == that.isLoadBlocked && isColdStart == that.isColdStart && isShowCalled == that.isShowCalled && isActiveCheck == that.isActiveCheck && isQueueBroken == that.isQueueBroken && lastLoadStartTime == that.lastLoadStartTime && Double.compare(revenueValue, that.revenueValue) == 0 && rewardPending == that.rewardPending && isRewardSent == that.isRewardSent && Objects.equals(listener, that.listener) && Objects.equals(placementName, that.placementName) && Objects.equals(tagName, that.tagName) && Objects.equals(params, that.params) && Objects.equals(pendingParams, that.pendingParams) && Objects.equals(creativeId, that.creativeId) && Objects.equals(targetAdUnitId, that.targetAdUnitId) && Objects.equals(adUnitId, that.adUnitId) && Objects.equals(networkName, that.networkName) && Objects.equals(adFormat, that.adFormat) && Objects.equals(revenuePrecision, that.revenuePrecision) && Objects.equals(dspId, that.dspId) && Objects.equals(dspName, that.dspName) && Objects.equals(adReviewCreativeId, that.adReviewCreativeId) && Objects.equals(creativeIdExt, that.creativeIdExt) && Objects.equals(waterfallName, that.waterfallName) && Objects.equals(networkPlacement, that.networkPlacement) && Objects.equals(waterfallTestName, that.waterfallTestName);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, plus the constant timeout, using the 31-multiplier
        // scheme. The value changes whenever tracked state changes, so a manager used as a hash
        // key must stay unchanged to be found again.
        int result = Objects.hashCode(listener);
        result = 31 * result + Long.hashCode(this.lastImpressionTime);
        result = 31 * result + Long.hashCode(this.lastRequestTime);
        result = 31 * result + Long.hashCode(this.lastLoadTime);
        result = 31 * result + Long.hashCode(this.timeoutMillis);
        result = 31 * result + Boolean.hashCode(this.isStartLoad);
        result = 31 * result + Boolean.hashCode(this.isActive);
        result = 31 * result + Boolean.hashCode(this.isReadyForShow);
        result = 31 * result + Boolean.hashCode(this.isLoadBlocked);
        result = 31 * result + Boolean.hashCode(this.isColdStart);
        result = 31 * result + Objects.hashCode(this.placementName);
        result = 31 * result + Objects.hashCode(this.tagName);
        result = 31 * result + Objects.hashCode(this.params);
        result = 31 * result + Objects.hashCode(this.pendingParams);
        result = 31 * result + Boolean.hashCode(this.isShowCalled);
        result = 31 * result + Boolean.hashCode(this.isActiveCheck);
        result = 31 * result + Boolean.hashCode(this.isQueueBroken);
        result = 31 * result + Long.hashCode(this.lastLoadStartTime);
        result = 31 * result + Objects.hashCode(this.creativeId);
        result = 31 * result + Double.hashCode(this.revenueValue);
        result = 31 * result + Objects.hashCode(this.targetAdUnitId);
        result = 31 * result + Objects.hashCode(this.adUnitId);
        result = 31 * result + Objects.hashCode(this.networkName);
        result = 31 * result + Objects.hashCode(this.adFormat);
        result = 31 * result + Objects.hashCode(this.revenuePrecision);
        result = 31 * result + Objects.hashCode(this.dspId);
        result = 31 * result + Objects.hashCode(this.dspName);
        result = 31 * result + Objects.hashCode(this.adReviewCreativeId);
        result = 31 * result + Objects.hashCode(this.creativeIdExt);
        result = 31 * result + Objects.hashCode(this.waterfallName);
        result = 31 * result + Objects.hashCode(this.networkPlacement);
        result = 31 * result + Objects.hashCode(this.waterfallTestName);
        result = 31 * result + Boolean.hashCode(this.rewardPending);
        result = 31 * result + Boolean.hashCode(this.isRewardSent);
        return result;
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        // Refreshes the ad metadata from the clicked ad and builds the click event. The event goes
        // to both the listener's event path and its Adjust path at IMPORTANT priority.
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ((ad.getCreativeId() != null) ? ad.getCreativeId() : "");
        revenuePrecision = ad.getRevenuePrecision();
        dspId = (ad.getDspId() != null) ? ad.getDspId() : "";
        dspName = (ad.getDspName() != null) ? ad.getDspName() : "";
        adReviewCreativeId = (ad.getAdReviewCreativeId() != null) ? ad.getAdReviewCreativeId() : "";
        networkPlacement = ad.getNetworkPlacement();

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
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        FAdsConfigUtils.putMediation(eventParams);

        // The tracker is called before EVENT_ID and USER_ID are put, so at the time of this call
        // the map does not contain them.
        eventTracker.onTrackingStart("ad_rewarded_click", eventParams);

        // A fresh random UUID is generated for each click, so each click event carries its own id.
        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", params.getUserId());

        Logger.Default.printLog("rewarded clicked %s ", eventParams);

        if (listener != null) {
            listener.FAdsEventImmediately("ad_rewarded_click",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());

            listener.FAdsEventImmediatelyAdjust(
                    FAdsAdjustEvents.Companion.getAdjustToken("ad_rewarded_click"),
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
        }
        // Clearing isStartLoad here means a click no longer counts as a load in flight for
        // requestLoad.
        isStartLoad = false;
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Marks a show in progress by setting isReadyForShow false and activeCheck true. It then
        // recomputes revenue from the displayed ad and sends the impression to statsListener, to
        // Adjust and to the listener.
        runCallback();
        isReadyForShow = false;
        setActiveCheck(true);
        lastImpressionTime = SystemClock.elapsedRealtime();

        creativeId = ((ad.getCreativeId() != null) ? ad.getCreativeId() : "");
        adReviewCreativeId = ((ad.getAdReviewCreativeId() != null) ? ad.getAdReviewCreativeId() : "");
        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();

        revenuePrecision = ad.getRevenuePrecision();
        dspId = (ad.getDspId() != null) ? ad.getDspId() : "";
        dspName = (ad.getDspName() != null) ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        adFormat = ad.getFormat().getLabel();
        networkPlacement = ad.getNetworkPlacement();

        revenueInfo = adRevenueHelper.createRequest(listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                ad.getRevenue(),
                adUnitId,
                networkName);
        revenueValue = revenueInfo.getDoubleRevenue();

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
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        addFloorInfo(eventParams);
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        // The provider may return no response info; in that case the event gets no "flags" entry.
        MaxNetworkResponseInfo info = waterfallInfoProvider.getNetworkResponseInfo(ad);
        if (info != null) {
            // This local params shadows the field, so the fallback below needs this.params. After
            // the block, params is the FAdsParams again.
            FAdsFlagsParams params = new FAdsFlagsParams
                    .Builder()
                    .setBidding(info.isBidding())
                    .setAdType("rewarded")
                    .setRequestIsLandscape(rewardedFlag)
                    .setShowIsLandscape(showFlag != null ? showFlag : this.params.isLandscape())
                    .setContentUrlParams(isCached)
                    .build();
            // waterfallInfoProvider turns the built flags object into the single "flags" string:
            // bidding, ad type, orientation at request and at show, and whether content URLs were
            // sent.
            String flags = waterfallInfoProvider.getNetworkName(params);
            eventParams.put("flags", flags);
        }
        FAdsConfigUtils.putMediation(eventParams);
        Logger.Default.printLog("rewarded show %s ", eventParams);

        if (statsListener != null) {
            statsListener.onImpression(
                    revenueInfo.getStringRevenue(),
                    ImpressionDataBuilder.Companion.buildImpressionData(
                            networkName,
                            adUnitId,
                            adFormat,
                            revenueInfo.getStringRevenue(),
                            revenuePrecision
                    )
            );
        }

        if (listener != null) {
            FAdsAdjustEvents.Companion.sendImmediateAdjustEvent(
                    listener,
                    featureFlags,
                    "ad_rewarded_impression",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue(),
                    params
            );

            listener.FAdsEvent("ad_rewarded_impression",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsOnImpressionRevenue(
                    3,
                    revenueInfo.getStringRevenue()
            );
        }
        // Clearing the request and show context after the impression keeps stale orientation or
        // content-URL values out of the next ad's flags.
        isCached = false;
        rewardedFlag = null;
        showFlag = null;
        isStartLoad = false;

        final boolean isEnabled = featureFlags.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL);
        if (isEnabled) {
            params.trackEvent("ad_rewarded_impression");
        }
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Ends the show by setting isReadyForShow back to true and clearing the show and
        // impression flags. It then sends the close event and schedules the next load.
        isReadyForShow = true;
        setShowCalled(false);
        setActiveCheck(false);
        lastImpressionTime = SystemClock.elapsedRealtime();

        networkName = ad.getNetworkName();
        adUnitId = ad.getAdUnitId();
        creativeId = ((ad.getCreativeId() != null) ? ad.getCreativeId() : "");

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putMediation(eventParams);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        // Only the close event reports creativeIdExt, the id from onCreativeIdGenerated. Other
        // events use adReviewCreativeId under the same key.
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", creativeIdExt);
        Logger.Default.printLog("rewarded closed %s ", eventParams);

        if (listener != null) {
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_rewarded_close",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
        }
        isStartLoad = false;

        // isLoadBlocked stays true for 500 ms, so any requestLoad call in that window does
        // nothing. The posted runnable then unblocks loading and requests the next ad. The
        // protection timer is stopped because the close callback did arrive.
        isLoadBlocked = true;
        adTimer.stopTimer("rewarded");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isLoadBlocked = false;
                requestLoad(null);
            }
        }, 500);
        ExtensionsKt.acceptIfNotNull(getStateListener(), stateListener -> {
            ((WaterfallLoadCallback) stateListener).onAdHidden();
        });
    }

    @Override
    public final void onAdLoadFailed(String unitId, MaxError error) {
        // Logs the failure with its error, waterfall and latency, and notifies the listener and
        // expiredReloadFactory. It may move the next load back to the default unit and, while
        // active, schedules a retry.
        isCached = false;
        rewardedFlag = null;
        showFlag = null;

        FAdsWaterfallLogger.reportRewardedLongWaterfall(activity, false, error.toString());

        runCallback();
        adUnitId = unitId;
        waterfallName = getErrorWaterfallName(error);
        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", adUnitId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);

        FAdsWaterfallLogger.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                error.getWaterfall(),
                error.getRequestLatencyMillis(),
                eventParams);

        waterfallTestName = FAdsWaterfallLogger.getErrorWaterfallTestName(error);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsConfigUtils.putMediation(eventParams);
        Logger.Default.printLog("rewarded failed to load. error code = %s ", error, eventParams);
        FAdsWaterfallLogger.printErrorWaterfallInfo(error);

        if (listener != null)
            listener.FAdsEvent("ad_rewarded_failed",
                    eventParams,
                    FAdsEventPriority.DEFAULT.getValue());

        expiredReloadFactory.onAdLoadFailed(unitId, error);
        adTimer.stopTimer("rewarded");
        resetDefaultAdUnit();

        // With REWARDED_EXTRA_WF on, a failure of this waterfall also starts the owner's extra
        // waterfall, if a callback was set.
        if (featureFlags.isEnabled(Feature.REWARDED_EXTRA_WF)) {
            ExtensionsKt.acceptIfNotNull(extraWaterfallCallback, callback -> {
                ((Function0) callback).invoke();
            });
        }


        // While active, a retry is posted after loadTimer.nextValue() ms, and isLoadBlocked is set
        // so no other requestLoad runs first. While inactive, no retry is scheduled. If the
        // connection check is on and the device is offline, a skipped event is sent; otherwise
        // only a log line is written.
        if (isActive) {
            isLoadBlocked = true;
            long loadDelay = loadTimer.nextValue();
            Logger.Default.printLog("rewarded postDelayed %s ", loadDelay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLoadBlocked = false;
                    requestLoad(null);
                }
            }, loadDelay);
        } else {
            if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
                markNotStarted();
                notifySkipped(isColdStart ? "coldstart" : "hotstart");
            } else {
                Logger.Default.printLog("Rewarded, error to invoke feature isNeedCheckConnection: %s", NetworkState.isNetworkConnected());
            }
        }

        // These resets let the retry, or a later requestLoad, pass its gates.
        isStartLoad = false;
        setShowCalled(false);
        setActiveCheck(false);
        // The first load result of either kind ends the cold start, so later skipped events say
        // "hotstart".
        if (isColdStart)
            isColdStart = false;

        ExtensionsKt.acceptIfNotNull(getStateListener(), stateListener -> {
            ((WaterfallLoadCallback) stateListener).onAdLoadFailed();
        });
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // lastLoadTime is stamped only with auto show on fail enabled, which matches how requestAd
        // stamps lastRequestTime.
        final boolean autoShowRewarded = featureFlags.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL);
        if (autoShowRewarded) {
            lastLoadTime = SystemClock.elapsedRealtime();
        }

        updateFromAd(ad);

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());

        FAdsWaterfallLogger.reportWaterfallLatency(listener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                ad.getWaterfall(),
                ad.getRequestLatencyMillis(),
                eventParams);

        addFloorInfo(eventParams);
        waterfallTestName = FAdsWaterfallLogger.getWaterfallTestName(ad);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo info = waterfallInfoProvider.getNetworkResponseInfo(ad);
        if (info != null) {
            // Unlike onAdDisplayed, no show orientation is set here, because the ad has not been
            // shown yet.
            FAdsFlagsParams params = new FAdsFlagsParams
                    .Builder()
                    .setBidding(info.isBidding())
                    .setAdType("rewarded")
                    .setRequestIsLandscape(rewardedFlag)
                    .setContentUrlParams(isCached)
                    .build();
            String flags = waterfallInfoProvider.getNetworkName(params);
            eventParams.put("flags", flags);
        }
        FAdsConfigUtils.putMediation(eventParams);

        Logger.Default.printLog("rewarded loaded %s ", eventParams);
        FAdsWaterfallLogger.printWaterfallInfo(ad);

        // Segmentation picks the unit for the next load from this ad's revenue. The manual
        // expiration helper then starts watching this ad's network.
        updateTargetAdUnit(revenueInfo.getDoubleRevenue());
        registerExpiration(networkName);

        // When a listener is set, the cached event is sent. The same block clears isStartLoad and
        // the cold-start flag and restarts the retry delays from their first value.
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_cached",
                    eventParams,
                    FAdsEventPriority.DEFAULT.getValue());
            FAdsWaterfallLogger.reportRewardedLongWaterfall(activity, true, null);
            isStartLoad = false;
            if (isColdStart)
                isColdStart = false;
            loadTimer.resetIndex();
        }

        // Auto show fires only when the feature flag, the params' own auto-show setting and the
        // three-second window all hold. For example, a request answered in 2.5 s triggers
        // autoShowCallback, while one answered in 4 s does not.
        if (autoShowRewarded &&
                params.isAutoShowEnabled() &&
                isWithinTimeout()
        ) {
            Logger.Default.printLog("trigger to show rewarded, feature auto showRewarded is on.");
            ExtensionsKt.acceptIfNotNull(autoShowCallback, callback -> {
                ((Function0) callback).invoke();
            });
        } else {
            Logger.Default.printLog("trigger to show rewarded, feature auto showRewarded is off.");
        }
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        // The "max_request_started" event is sent only when IS_EVENT_REQUEST_STARTED is on.
        final boolean isEnabled = featureFlags.isEnabled(Feature.IS_EVENT_REQUEST_STARTED);
        if (isEnabled) {
            sendRequestStarted(adUnitId);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Revenue goes to two helpers. The impression use case receives the raw MAX revenue. The
        // resolver receives the ad and the value computed at the last load, display or reward.
        adRevenueListener.loadAd(
                ad.getNetworkName(),
                ad.getAdUnitId(),
                ad.getFormat().getLabel(),
                ad.getRevenue(),
                listener
        );
        adRevenueHelper.handleAd(ad,
                listener,
                FAdsAdType.REWARDED_VIDEO,
                getRevenue()
        );
        Logger.Default.printLog("rewarded onAdRevenuePaid, revenue: %s, %s ",
                ad.getRevenue(),
                ad.toString()
        );
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        // Stored as creativeIdExt, which only the close event reports. requestAd clears it for
        // each new load.
        this.creativeIdExt = creativeId;
        Logger.Default.printLog("Rewarded. Creative id generated");
    }

    @Override
    public final void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Recomputes revenue for the rewarded ad and builds the completion event. The reward is
        // granted only when no fallback has already paid (rewardPending is false) and a listener
        // exists. In that case isRewardSent is set, so a later failure fallback does not pay
        // again.
        lastImpressionTime = SystemClock.elapsedRealtime();

        revenueInfo = adRevenueHelper.createRequest(listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                ad.getRevenue(),
                adUnitId,
                networkName);
        revenueValue = revenueInfo.getDoubleRevenue();


        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(ad.getNetworkName()));
        eventParams.put("adUnit", getCurrentAdUnitId());
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putMediation(eventParams);
        Logger.Default.printLog("rewarded completed %s ", eventParams);

        if (!isQueueRewardPending() && listener != null) {
            setRewardSent(true);
            listener.FAdsEvent("ad_rewarded_shouldreward",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());
            listener.FAdsShouldReward();
        }
    }

    /**
     * Sends a skipped event labelled with the given placement, and only when a listener is set.
     */
    public void notifySkipped(String placement) {
        ExtensionsKt.acceptIfNotNull(listener, maxListener -> {
            sendSkippedEvent(placement, (FAdsApplovinMaxListener) maxListener);
        });
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setLoadCallback(Function0 callback) {
        this.loadCallback = callback;
    }

    public void setPlacement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacement() {
        return placementName;
    }

    public final long getLastImpressionTime() {
        return lastImpressionTime;
    }

    /**
     * Handles a show that opened but whose close callback may not arrive. It acts only while a
     * show is in progress (isReadyForShow false) and either the impression arrived or a show was
     * requested. It tells the listener at once that fullscreen ended and starts the protection
     * timer. If onAdHidden does not stop the timer first, the timer resets the load gates, marks
     * the cached ad unusable, re-activates the manager and requests a new load.
     */
    public void enableProtectionIfNotReceived() {
        boolean receivedImpression = isImpressionPending();
        boolean isRequestDisplay = isShowCalled();
        boolean isAdReady = isReadyForShow();

        if ((receivedImpression || isRequestDisplay) && !isAdReady) {
            if (listener != null) {
                listener.FAdsEndedFullscreen();
            }

            adTimer.startTimer("rewarded", new VoidAction() {
                @Override
                public void invoke() {
                    Logger.Default.printLog("rewarded stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                    setShowCalled(false);
                    isStartLoad = false;
                    // Setting isActive directly lets this reload pass requestLoad's active gate
                    // even if the manager had been deactivated.
                    isActive = true;
                    isShowCalled = false;
                    isLoadBlocked = false;
                    setActiveCheck(false);
                    setQueueBroken(true);
                    requestLoad(null);
                }
            });
        } else {
            Logger.Default.printLog("reward enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: %s ", receivedImpression);
            Logger.Default.printLog("reward enableProtectionInCaseClosedStateNotReceived isShowCalled: %s ", isRequestDisplay);
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getTag() {
        return tagName;
    }

    public boolean isReadyForShow() {
        return isReadyForShow;
    }

    public final boolean isStartLoad() {
        return isStartLoad;
    }

    public final Activity getActivity() {
        return activity;
    }

    public double getRevenue() {
        return revenueValue;
    }

    /**
     * Acts only with manual expiration on. The helper receives both the raw network name and the
     * mapped one, plus onManualExpired as its callback.
     */
    private void registerExpiration(String networkName) {
        if (getExpirationHelper() != null) {
            getExpirationHelper().onAdLoaded(
                    networkName,
                    NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName),
                    () -> onManualExpired()
            );
        }
    }

    /**
     * Cancels a pending manual expiration and passes the reason string. It is called before each
     * request and when a show starts.
     */
    private void unregisterExpiration(String reason) {
        if (getExpirationHelper() != null) {
            getExpirationHelper().onCancel(reason);
        }
    }

    /**
     * The new params are only stored here; they replace the live params at the next load start, in
     * applyNewParams. The expired-network list, however, is pushed to the expiration helper right
     * away.
     */
    public final void setParamsUpdated(FAdsParams fAdsParams) {
        this.pendingParams = fAdsParams;
        applyExpirationListeners(fAdsParams);
        Logger.Default.printLog("rewarded setFadsParamsUpdated ok %s ", fAdsParams);
    }

    private void setQueueBroken(boolean value) {
        isQueueBroken = value;
    }

    private void setRewardPending(boolean value) {
        rewardPending = value;
    }

    private void setRewardSent(boolean value) {
        isRewardSent = value;
    }

    /**
     * Updates the expiration helper's network list when manual expiration is on; otherwise it does
     * nothing.
     */
    private void applyExpirationListeners(FAdsParams params) {
        if (getExpirationHelper() != null) {
            getExpirationHelper().setNetworksExpired(params.getArrayOfNetworkExpiredRewarded());
        }
    }

    public void setInterstitialFallback(Function0 interstitialFallback) {
        this.interstitialFallback = interstitialFallback;
    }

    public void setStateListener(WaterfallLoadCallback listener) {
        this.stateListener = listener;
    }

    public void setExtraWaterfallCallback(Function0 callback) {
        this.extraWaterfallCallback = callback;
    }

    /**
     * For example, ("", params) stores "" as the cascade unit and uses params.getAdUnitRewarded()
     * as the current unit. ("unitA", params) uses "unitA" for both.
     */
    private void applyAdUnitId(String adUnitId, FAdsParams params) {
        this.cascadeAdUnitId = adUnitId;
        if (adUnitId == null || adUnitId.isEmpty()) {
            this.adUnitId = params.getAdUnitRewarded();
        } else {
            this.adUnitId = adUnitId;
        }
    }

    /**
     * True between onAdDisplayed and onAdHidden, or until a failure clears activeCheck.
     */
    private boolean isImpressionPending() {
        return !isReadyForShow() && isActiveCheck;
    }

    /**
     * Deactivates first, so requestLoad calls from runnables that were already posted return
     * before loading. It then stops the protection timer and destroys the MAX instance. Clearing
     * the activity means reloadWithAdUnit can no longer create a new instance. Any exception is
     * logged and not rethrown.
     */
    final public void destroyRewardedAd() {
        try {
            setActive(false);
            adTimer.stopTimer("rewarded");
            ExtensionsKt.acceptIfNotNull(rewardedAd, ad -> {
                ((MaxRewardedAd) ad).destroy();
            });

            rewardedAd = null;
            activity = null;

            Logger.Default.printLog("rewarded try to destroyRewardedVideo ");
            // rewardedAd is null by this point, so this logs false.
            Logger.Default.printLog("rewarded hasVideo video for adUnitId: %s ", isAdReady());
        } catch (Exception e) {
            Logger.Default.printLog("rewarded destroy error: %s ",
                    e.getLocalizedMessage()
            );
        }
    }

    /**
     * Wires this manager as the load, revenue, review and request listener. It also installs an
     * expiration listener that reloads expired ads under "rewardedMainExpiredReloaded" and passes
     * the replacement ad to onExpiredAd. It is called for every instance this manager creates.
     */
    private void configureAd(MaxRewardedAd rewardedAd) {
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
        rewardedAd.setAdReviewListener(this);
        rewardedAd.setRequestListener(this);
        rewardedAd.setExpirationListener(
                new ExpiredAdReloadListener(
                        listener,
                        "rewardedMainExpiredReloaded",
                        featureFlags,
                        Feature.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                        adRevenueHelper,
                        (ad) -> {
                            onExpiredAd(ad);
                            return Unit.INSTANCE;
                        }));
    }

    /**
     * Reads the flag again on each call. Turning the flag off drops the helper, and turning it
     * back on builds a new helper from the current params' expired-network list and activity.
     */
    private FAdsExpiredUseCase getExpirationHelper() {
        final boolean isExpirationEnabled = featureFlags.isEnabled(Feature.IS_MANUAL_EXPIRATION_REWARDED);
        if (isExpirationEnabled) {
            if (expirationHelper == null) {
                expirationHelper = new FAdsExpiredUseCaseImpl(params.getArrayOfNetworkExpiredRewarded(),
                        activity,
                        AdFormat.REWARDED_VIDEO);
            }
        } else {
            expirationHelper = null;
        }
        return expirationHelper;
    }

    public final boolean isAdReady() {
        // For example, MAX still reports a loaded ad but its display just failed, so isQueueBroken
        // is true and the result is false. showAd then requests a load instead of showing.
        return rewardedAd != null && rewardedAd.isReady() && isNotVersionPending();
    }

    private boolean isNotVersionPending() {
        return !isQueueBroken;
    }

    /**
     * Runs only when pendingParams exists and has a non-empty rewarded unit; otherwise
     * pendingParams stays for a later call. When applied, it rebuilds loadTimer from the new
     * request delay and recreates the MAX instance on the resolved unit.
     */
    private void applyNewParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitRewarded())) {
            this.params = pendingParams;
            // With the cascade flag on, this is the constructor's ad unit argument when it was
            // non-empty. Otherwise it is the new params' rewarded unit.
            adUnitId = getCascadeAdUnitId();
            this.loadTimer = new IntervalSequence(15000L, pendingParams.getRewardedRequestDelay());
            Logger.Default.printLog("rewarded, applied NEW AdUnitId: %s ", adUnitId);
            Logger.Default.printLog("rewarded, updated fAdsParams ok: %s ", pendingParams);
            reloadWithAdUnit(adUnitId);
            pendingParams = null;
        }
    }

    private void setActiveCheck(boolean value) {
        this.isActiveCheck = value;
    }

    /**
     * Like applyAdUnitId, this falls back to the config's rewarded unit when cascadeAdUnitId is
     * null or empty.
     */
    private String getCascadeAdUnitId() {
        boolean isEnabled = featureFlags.isEnabled(Feature.IS_REWARDED_CASCADE_WF);
        if (isEnabled && !TextUtils.isEmpty(cascadeAdUnitId)) {
            return cascadeAdUnitId;
        } else {
            return params.getAdUnitRewarded();
        }
    }

    /**
     * Destroys the current instance before getting a new one for unitId. With a null activity the
     * instance stays null, so isAdReady is false and requestAd skips loadAd.
     */
    private void reloadWithAdUnit(String unitId) {
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        rewardedAd = null;

        if (activity != null) {
            rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
            configureAd(rewardedAd);
            applyCascadeSettings(featureFlags);
        }
    }

    public final void requestLoad(String trigger) {
        // Offline with the connection check on, the manager is deactivated and a skipped event is
        // sent. A later setActive(true) is then needed before loads resume.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            markNotStarted();
            notifySkipped(isColdStart ? "coldstart" : "hotstart");
        } else {
            if (!isActive) return;
            // A load that has been running for more than two minutes is treated as stuck.
            if (isStartLoad) {
                if (SystemClock.elapsedRealtime() - lastLoadStartTime > 120000) {
                    isStartLoad = false;
                }
            }

            // All four gates must be open: no ready ad, no load in flight, no post-close or retry
            // delay, and no show requested. For example, during the 500 ms after onAdHidden,
            // isLoadBlocked is true, so a call only logs.
            if (!isAdReady() && !isStartLoad && !isLoadBlocked && !isShowCalled) {
                // Order matters here. The reward guards are cleared first. Pending params are
                // applied next, which may recreate the instance on the cascade unit. Segmentation
                // may then switch to targetAdUnitId and recreate it again, so the load uses the
                // final instance.
                resetLoadFlags();
                applyNewParams();
                loadAdWithWaterfall();
                lastLoadStartTime = SystemClock.elapsedRealtime();
                // isStartLoad is set before the request is sent, so requestAd can clear it again
                // when it finds no network.
                isStartLoad = true;
                HeaderBiddingAuction hbAuction = HeaderBiddingAuction.INSTANCE;
                // With rewarded bidders configured, the header-bidding auction runs first and its
                // result reaches the request as one local extra parameter. Without bidders, the
                // request goes out at once with no extra parameter.
                if (hbAuction.hasBidders(params.getRewardedBidders())) {
                    hbAuction.startAuction(activity, params, (token, value) -> {
                        startWaterfall(trigger, token, value);
                    });
                } else {
                    requestAd(null, null, trigger);
                }
            } else {
                Logger.Default.printLog("rewarded loading in process %s ", eventParams);
                Logger.Default.printLog("rewarded state, isRewardedStartLoad: %s %s %s ", isStartLoad, ", isShowCalled: ", isShowCalled);
            }
        }
    }

    /**
     * The auction callback's two values become the key and the value of a local extra parameter on
     * the MAX instance.
     */
    private void startWaterfall(String trigger, String token, Object adRequestTime) {
        requestAd(token, adRequestTime, trigger);
    }

    /**
     * Only clears creativeIdExt, so the id generated for the previous ad is not reported for the
     * next one.
     */
    private void setQueueRewardPending() {
        this.creativeIdExt = "";
    }

    private void requestAd(String extraKey, Object extraValue, String trigger) {
        // Offline with the connection check on, the load is abandoned and isStartLoad is cleared
        // again. Otherwise it loads on the current instance, sends the request event and resets
        // per-request state.
        if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
            markNotStarted();
            isStartLoad = false;
            notifySkipped(isColdStart ? "coldstart" : "hotstart");
        } else {
            FAdsWaterfallLogger.startRewardedTimer();
            adTimer.stopTimer("rewarded");
            if (rewardedAd != null) {
                if (extraKey != null) {
                    rewardedAd.setLocalExtraParameter(extraKey, extraValue);
                }
                // Content URL parameters are set on the instance as local extras. isCached records
                // whether params had any content URL, for the later "flags" entry.
                AppLovinSdkWrapper.applyContentUrlParams(featureFlags, params, this.rewardedAd::setLocalExtraParameter);
                isCached = FAdsConfigUtils.hasAnyValue(params.getContentUrl(), params.getNeighbouringContentUrls());
                this.rewardedAd.loadAd();
            }
            // This runs even when the instance is null, in which case no load was sent.
            setQueueRewardPending();

            eventParams.clear();
            eventParams.put("connection", NetworkState.getConnectionType(activity, false));
            eventParams.put("adUnit", adUnitId);
            FAdsConfigUtils.putIfNotEmpty(eventParams, "type", trigger);
            addFloorInfo(eventParams);
            FAdsConfigUtils.putMediation(eventParams);
            Logger.Default.printLog("rewarded request %s ", eventParams);

            // A new request cancels the manual expiration of the previous ad; onAdLoaded registers
            // a new one.
            unregisterExpiration("request for ads");
            rewardedFlag = params.isLandscape();
            if (listener != null) {
                listener.FAdsEvent("ad_rewarded_request",
                        eventParams,
                        FAdsEventPriority.IMPORTANT.getValue());
            }
            // Clearing isQueueBroken here lets isAdReady report the ad produced by this request.
            setQueueBroken(false);

            if (featureFlags.isEnabled(Feature.REWARDED_EXTRA_WF) && featureFlags.isEnabled(Feature.REWARDED_EXTRA_WF_IS_LAUNCH_ON_START)) {
                ExtensionsKt.acceptIfNotNull(extraWaterfallCallback, callback -> {
                    ((Function0) callback).invoke();
                });
            }

            if (featureFlags.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
                lastRequestTime = SystemClock.elapsedRealtime();
                params.logRepeatEvent(null);
                params.trackEvent("ad_rewarded_request");
            }
        }
    }

    public final void setActive(boolean active) {
        // Only a change from inactive to active, with no load running, schedules a load. That load
        // runs 1 s later, and the runnable first checks the network, readiness and the show state
        // again. Every other call only logs. The last line always stores the requested value, so
        // setActive(false) takes the logging branch and still deactivates.
        if ((isActive != active) && active && !isStartLoad) {
            isActive = true;
            Logger.Default.printLog("rewarded setActive: %s ", active);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (featureFlags.isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && !NetworkState.isNetworkConnected()) {
                        markNotStarted();
                    } else {
                        if (isAdReady() || isShowCalled()) {
                            logActiveError(active);
                        } else {
                            requestLoad(null);
                        }
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        } else {
            logActiveError(active);
        }
        isActive = active;
    }

    private void addFloorInfo(HashMap map) {
        if (isSegmentationEnabled()) {
            // floor_from is the floor helper's parse of the current ad unit, and it is added only
            // with segmentation on.
            String priceTag = String.valueOf(floorPriceHelper.parseValue(adUnitId, FAdsAdType.REWARDED_VIDEO));
            FAdsConfigUtils.putIfNotEmpty(map, "floor_from", priceTag);
        }
    }

    private void updateTargetAdUnit(double price) {
        if (isSegmentationEnabled()) {
            // The helper maps the loaded revenue to a unit id. If that id equals the current unit,
            // the target is left as it was.
            String formatted = floorPriceHelper.formatValue(price, FAdsAdType.REWARDED_VIDEO);
            if (!formatted.equals(adUnitId)) {
                targetAdUnitId = formatted;
            }
        }
    }

    // Switches to the ad unit chosen by floor segmentation after the previous load.
    private void loadAdWithWaterfall() {
        if (isSegmentationEnabled()) {
            if (targetAdUnitId != null && !targetAdUnitId.equals(adUnitId)) {
                final String floorFrom = String.valueOf(floorPriceHelper.parseValue(adUnitId, FAdsAdType.REWARDED_VIDEO));
                final String floorFromTarget = String.valueOf(floorPriceHelper.parseValue(targetAdUnitId, FAdsAdType.REWARDED_VIDEO));

                // The adunit_changed event records both units and their parsed floors before the
                // switch.
                eventParams.clear();
                FAdsConfigUtils.putIfNotEmpty(eventParams, "adUnit", adUnitId);
                FAdsConfigUtils.putIfNotEmpty(eventParams, "adUnit_target", targetAdUnitId);
                FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from", floorFrom);
                FAdsConfigUtils.putIfNotEmpty(eventParams, "floor_from_target", floorFromTarget);
                FAdsConfigUtils.putMediation(eventParams);

                // The target is consumed here. The old instance is destroyed and a new one is
                // created on the target unit before requestAd loads it.
                adUnitId = targetAdUnitId;
                targetAdUnitId = null;
                reloadWithAdUnit(adUnitId);

                if (listener != null) {
                    listener.FAdsEvent("ad_rewarded_adunit_changed",
                            eventParams,
                            FAdsEventPriority.IMPORTANT.getValue());
                }
                Logger.Default.printLog("[Segmentation WF by adUnit] loading with new adunit [rewarded]");
            }
        }
    }

    private String getWaterfallName(MaxAd ad) {
        // Returns an empty string when the ad has no waterfall or the waterfall has no name.
        return ((ad.getWaterfall() != null) && ad.getWaterfall().getName() != null) ? ad.getWaterfall().getName() : "";
    }

    private void applyCascadeSettings(FeatureChecker featureFlags) {
        // With the cascade flag on, the current instance gets the extra parameter
        // disable_auto_retries set to "true". This is applied at construction and after every
        // recreation.
        final boolean needDisabledRetries = featureFlags.isEnabled(Feature.IS_REWARDED_CASCADE_WF);
        if (needDisabledRetries) {
            ExtensionsKt.acceptIfNotNull(rewardedAd, ad -> {
                disableAutoRetries((MaxRewardedAd) ad);
            });
        }
    }

    private static void disableAutoRetries(MaxRewardedAd rewardedAd) {
        rewardedAd.setExtraParameter("disable_auto_retries", "true");
    }

    private void logActiveError(boolean value) {
        // Only logs the state when setActive, or its delayed runnable, declines to load; it
        // changes nothing.
        Logger.Default.printLog("rewarded setActive Error active: %s", value);
        Logger.Default.printLog("rewarded setActive Error isRewardedStartLoad: %s ", isStartLoad);
        Logger.Default.printLog("rewarded postDelayed setActive Error: ");
        Logger.Default.printLog("rewarded postDelayed setActive isLoad(): %s", isAdReady());
        Logger.Default.printLog("rewarded postDelayed setActive isQueueRewardStatesBroken: %s", isQueueBroken);
        Logger.Default.printLog("rewarded postDelayed setActive isShowCalled(): %s", isShowCalled());
    }

    private String getCurrentAdUnitId() {
        return this.adUnitId;
    }

    public final void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
    }

    public final void showAd(String placement, String tag) {
        // Records the placement and tag, builds and sends the show event, cancels manual
        // expiration and records the orientation at show time. It then shows the ad only if
        // isAdReady is true; otherwise it requests a load instead.
        setPlacement(placement);
        setTagName(tag);

        // Revenue is recomputed from the stored revenueValue, not from a new ad.
        revenueInfo = adRevenueHelper.createRequest(listener,
                Feature.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                revenueValue,
                adUnitId,
                networkName);

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("placement", placement == null ? "" : placement);

        AdEventParamsBuilder.INSTANCE.addNetworkAdUnit(eventParams, networkName, networkPlacement);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "revenue", revenueInfo.getStringRevenue());
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        addFloorInfo(eventParams);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        FAdsConfigUtils.putMediation(eventParams);

        unregisterExpiration("the display of the ad was invoked");
        showFlag = params.isLandscape();
        Logger.Default.printLog("rewarded show called %s ", eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_show",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());

            listener.FAdsStartedFullscreen();
        }

        if ((rewardedAd != null) && isAdReady()) {
            // Test options: FAIL_TO_PLAY runs the display-failure path with "TestFailToPlay" as
            // the network name. FAIL_TO_SHOW only logs and never calls showAd on MAX.
            if (featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                Logger.Default.printLog("!!!_ATTENTION_!!!, Rewarded option fail to play is enabled.");
                runCallback();
                String unitId = adUnitId != null ? adUnitId : "";
                handleDisplayFailed(unitId, "TestFailToPlay", creativeId, adReviewCreativeId, new StubMaxError("rewarded"));
            } else if (featureFlags.isEnabled(Feature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                Logger.Default.printLog("!!!_ATTENTION_!!!, Rewarded option fail to show is enabled.");
            } else {
                rewardedAd.showAd();
            }
        } else {
            requestLoad(null);
        }
    }

    private void sendRequestStarted(String unitId) {
        // Builds an ad_sdk_data event, with "event" set to "max_request_started" and the unit MAX
        // reported.
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("event", "max_request_started");
        parameters.put("adUnit", unitId);
        FAdsConfigUtils.putMediation(parameters);
        if (listener != null) {
            listener.FAdsEvent("ad_sdk_data",
                    parameters,
                    FAdsEventPriority.DEFAULT.getValue());
        }
    }

    private String getErrorWaterfallName(MaxError error) {
        return ((error.getWaterfall() != null) && error.getWaterfall().getName() != null) ? error.getWaterfall().getName() : "";
    }

    private void reportShowFailed(String networkName, MaxError error) {
        // For example, a null or empty networkName falls back to the stored this.networkName, or
        // "" if that is null, while "TestFailToShow" is used as given. The event is followed by a
        // "failtoshow" reward fallback, the interstitial fallback when flagged, and
        // onAdFailedToShow on the state listener. No reload happens here.
        String unitNetwork = TextUtils.isEmpty(networkName) ? this.networkName != null ? this.networkName : "" : networkName;
        eventParams.clear();
        if (error != null) {
            eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
        }
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(unitNetwork));
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsConfigUtils.putMediation(eventParams);

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoshow",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());

            listener.FAdsEndedFullscreen();
            sendRewardFallback(listener, eventParams, "failtoshow");

        }
        if (featureFlags != null && featureFlags.isEnabled(Feature.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            // With IS_SHOW_INTER_REWARDED_ON_FAIL on, params is marked as loading rewarded before
            // the interstitial fallback runs.
            params.setRewardedLoading(true);
            ExtensionsKt.acceptIfNotNull(interstitialFallback, callback -> {
                ((Function0) callback).invoke();
            });
        }
        ExtensionsKt.acceptIfNotNull(getStateListener(), stateListener -> {
            ((WaterfallLoadCallback) stateListener).onAdFailedToShow();
        });
    }

    private void markNotStarted() {
        // Only clears isActive. The next requestLoad then returns early until setActive(true) is
        // called.
        isActive = false;
    }

    private void sendSkippedEvent(String trigger, FAdsApplovinMaxListener listener) {
        // The local map named params shadows the config field. It carries the trigger as
        // "placement" and the event name "rewardedMainSkipped".
        HashMap<String, String> params = new HashMap<>();
        params.put("connection", NetworkState.getConnectionType(activity, false));
        params.put("placement", trigger);
        params.put("event", "rewardedMainSkipped");
        FAdsConfigUtils.putMediation(params);
        listener.FAdsEvent("ad_sdk_data", params, FAdsEventPriority.DEFAULT.getValue());
    }

    private void sendRewardFallback(FAdsApplovinMaxListener listener, HashMap params, String type) {
        // This is skipped when onUserRewarded or an earlier fallback has already rewarded.
        // Otherwise rewardPending stops a later onUserRewarded or fallback from paying again.
        final boolean isAlreadySent = isProtectionQueueBroken() || isQueueRewardPending();
        if (!isAlreadySent) {
            final FeatureChecker flags = featureFlags;
            if (flags != null && flags.isEnabled(Feature.SHOULD_INVOKE_REWARD_FALLBACK)) {
                setRewardPending(true);
                revenueInfo = adRevenueHelper.createRequest(this.listener,
                        Feature.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF,
                        revenueValue,
                        adUnitId,
                        networkName);
                // Both callers pass eventParams itself as params, so this revenue entry lands in
                // the same map that is sent below.
                if (!TextUtils.isEmpty(revenueInfo.getStringRevenue())) {
                    eventParams.put("revenue", revenueInfo.getStringRevenue());
                }
                params.put("type", type);
                params.put("placement", getPlacement() == null ? "" : getPlacement());
                params.put("tag", getTag() != null ? getTag() : "");
                FAdsConfigUtils.putMediation(params);
                listener.FAdsEvent("ad_rewarded_shouldreward_fallback",
                        params,
                        FAdsEventPriority.IMPORTANT.getValue());

                listener.FAdsShouldReward();
            }
        }
    }

    private void handleDisplayFailed(
            String unitId,
            String networkName,
            String creativeId,
            String reviewCreativeId,
            MaxError error) {
        // Stores the identifiers of the failing ad, sends the fail-to-play event and the
        // "failtoplay" reward fallback, runs the interstitial fallback when flagged, and then
        // requests a replacement.
        Logger.Default.printLog("rewarded onAdDisplayFailed: %s ", error.toString());
        runCallback();

        adUnitId = unitId;
        this.networkName = networkName;
        this.creativeId = creativeId != null ? creativeId : "";
        this.adReviewCreativeId = reviewCreativeId != null ? reviewCreativeId : "";

        eventParams.clear();
        eventParams.put("connection", NetworkState.getConnectionType(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(this.networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("error", FAdsConfigUtils.truncateToMax(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("error_mediation", FAdsConfigUtils.truncateToMax(error.getMediatedNetworkErrorMessage()));
        eventParams.put("error_code_mediation", String.valueOf(error.getMediatedNetworkErrorCode()));
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id", this.creativeId);
        FAdsConfigUtils.putIfNotEmpty(eventParams, "creative_id_ext", this.adReviewCreativeId);

        FAdsConfigUtils.putMediation(eventParams);
        Logger.Default.printLog("rewarded playback error %s ", eventParams);

        if (listener != null) {
            listener.FAdsEndedFullscreen();
            listener.FAdsEvent("ad_rewarded_failtoplay",
                    eventParams,
                    FAdsEventPriority.IMPORTANT.getValue());

            sendRewardFallback(listener, eventParams, "failtoplay");
        }

        // These resets are what let requestLoad below proceed. isShowCalled must be false, and
        // isQueueBroken makes isAdReady false, so the failed ad gets replaced.
        isStartLoad = false;
        setQueueBroken(true);
        setShowCalled(false);
        setActiveCheck(false);

        if (featureFlags != null && featureFlags.isEnabled(Feature.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            params.setRewardedLoading(true);
            ExtensionsKt.acceptIfNotNull(interstitialFallback, callback -> {
                ((Function0) callback).invoke();
            });
        }

        final boolean isEnabled = featureFlags.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL);
        if (isEnabled) {
            params.logRepeatEvent("repeatShowAfterFailToPlay");
            params.trackEvent("ad_rewarded_failtoplay");
            // With auto show on fail, the reload carries the params' auto-show placement as its
            // trigger, which the request event reports as "type".
            requestLoad(params.getAutoShowPlacement());
        } else {
            requestLoad(null);
        }
        // The state listener is told the ad closed, not that it failed.
        ExtensionsKt.acceptIfNotNull(getStateListener(), stateListener -> {
            ((WaterfallLoadCallback) stateListener).onAdClosed();
        });
    }

    public final void setActivity(Activity activity) {
        // The activity set here is used for later instance creation, connection-type lookups, the
        // auction and the expiration helper.
        this.activity = activity;
    }

    public final void setShowCalled(boolean value) {
        this.isShowCalled = value;
    }

    /**
     * True during the 500 ms after close and while a failure retry is waiting. requestLoad does
     * nothing while it is set.
     */
    private boolean isLoadBlocked;
}
