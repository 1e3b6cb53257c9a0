/*
 * Loads, shows and reports one AdMob rewarded ad at a time for an Activity, and sends analytics
 * events to a mediation listener. The class is its own load callback and reward listener:
 * requestAd builds an AdRequest with Amazon, NPA and RDP extras and passes it to the bidding
 * layer, whose callback runs loadRewardedAd; the SDK then answers through onAdLoaded or
 * onAdFailedToLoad. Shared flags (loading, reloadScheduled, showCalled, closed,
 * impressionReceived, queueBroken) gate new requests, and retryLoad is the common re-entry point
 * after a close, a failure, a protection timeout or setActive. The one eventParams map is cleared
 * and refilled before most events, and fireRewardFallback can grant the reward when showing or
 * playing fails.
 */
package com.almedex.admobmediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.almedex.admobmediation.bidding.BiddingAPI;
import com.almedex.admobmediation.bidding.BiddingRewarded;
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider;
import com.almedex.admobmediation.featureprovider.FeatureFlags;
import com.almedex.admobmediation.mappers.NetworkParamValueMapper;
import com.almedex.admobmediation.networks.AmazonNetwork;
import com.almedex.admobmediation.networks.FadsAdMobNetwork;
import com.almedex.admobmediation.reporting.FadsUserReportingCommonAPI;
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.admobmediation.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.admobmediation.usecases.FAdsEventImmediatelyUseCase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.UUID;

/**
 * Extends RewardedAdLoadCallback so that RewardedAd.load in loadRewardedAd reports back to
 * onAdLoaded or onAdFailedToLoad here. It implements OnUserEarnedRewardListener because showAd
 * passes this object to rewardedAd.show.
 */
class FAdsV4Rewarded extends RewardedAdLoadCallback
        implements OnUserEarnedRewardListener {

    /**
     * Age limit for a pending request, checked in retryLoad. For example, with a request started
     * at elapsed time 10000 ms, a retry at 130001 ms sees 120001 > 120000, so it clears loading
     * and sends a fresh request.
     */
    private static final long REWARDED_TIMEOUT_MILLIS = 120000L;
    private final FeatureFlagProvider featureFlags;
    private final FAdsAdmobMediationListener listener;
    private final FadsUserReportingCommonAPI reportingApi;
    private final Handler handler;
    private final FAdsCustomAdImpressionUseCase impressionUseCase;
    /**
     * Fail-to-show timer keyed "rewarded". prepareShow starts it, and cancelTask stops it on load
     * failure and on playback error. When it fires it marks the queue broken and reports
     * ad_rewarded_failtoshow.
     */
    private final FAdsFailToShowTimer taskQueue;
    /**
     * Closed-state protection timer. protectClosedStateWithoutImpression starts it, and it is
     * stopped on each new request, on dismiss, on load failure and in destroy.
     */
    private final FAdsSkippedClosedStateTimer protectionTimer;
    /**
     * Reloads only happen while this is true. retryLoad returns at once when it is false, and
     * onAdFailedToLoad schedules no retry.
     */
    private boolean active;
    /**
     * True from requestAd until onAdLoaded, onAdFailedToLoad, a full-screen callback, the
     * protection timeout or the age check in retryLoad clears it. While it is true, requestAd
     * refuses to start another load.
     */
    private boolean loading;
    @Nullable
    private FAdsParams params;
    private String adUnitId;
    private Activity activity;
    private RewardedAd rewardedAd;
    /**
     * Gives the retry delay after failed loads and is reset after a successful load. It is rebuilt
     * from 15000 and the params' rewarded request delay whenever pending params are applied.
     */
    private FAdsRequestDelay requestDelay;
    /**
     * One map reused for every event. Each event builder clears it first, except
     * fireRewardFallback, which adds its keys on top of the failure event that called it.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Revenue string returned by the paid-event handler for the current ad. It is null again after
     * each load or failed load, and it is copied into the reward and fallback events.
     */
    private String revenue = null;
    /**
     * Makes FAdsLogger record only the first load's outcome: "1" from onAdLoaded or "0" from
     * onAdFailedToLoad.
     */
    private boolean firstLoad = true;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    /**
     * Elapsed-realtime of the last show, dismiss or reward callback, read through
     * getLastEventTime.
     */
    private long lastEventTime;
    /**
     * Set when requestAd starts a load, and compared against REWARDED_TIMEOUT_MILLIS in retryLoad.
     */
    private long requestStartTime;
    /**
     * True while a delayed retry is posted on handler. requestAd refuses to run meanwhile, so a
     * direct call cannot start a second load before the posted one.
     */
    private boolean reloadScheduled;
    /**
     * Starts true and is false only between onAdShowedFullScreenContent and the dismiss callback
     * or the protection timeout.
     */
    private boolean closed = true;
    private FAdsBackgroundTimeTrackingUseCase backgroundTimeTracking;
    /**
     * Response id of the loaded ad, or of the failed load's response. It is "" when there is none,
     * and it is attached to click, show and failure events.
     */
    @Nullable
    private String creativeId = "";
    /**
     * Mediation adapter class name of the loaded ad, remapped through NetworkParamValueMapper
     * before it goes into events.
     */
    @Nullable
    private String networkName = "";
    /**
     * Stored by setPendingParams and applied only at the start of the next requestAd, and only
     * when its rewarded ad unit is non-empty.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    /**
     * Set from outside through setShowCalled. It is cleared on dismiss, on both failure paths and
     * on the protection timeout, and while it is true requestAd will not load.
     */
    private boolean showCalled = false;
    private boolean impressionReceived = false;
    /**
     * Set true by the fail-to-show timer or the protection timeout, and false again after each new
     * load request. While it is true, isRewardedLoaded reports false even when an ad is held.
     */
    private boolean queueBroken = false;
    private final BiddingAPI bidding = new BiddingRewarded();
    /**
     * Together with rewardEarned this allows at most one reward per request. The fallback is
     * skipped once a real reward was given, and onUserEarnedReward skips its reward after a
     * fallback. requestAd resets both.
     */
    private boolean fallbackRewarded = false;
    private boolean rewardEarned = false;

    /**
     * params must be non-null, since its ad unit and request delay are read here. The listener is
     * still null-checked before every use.
     */
    public FAdsV4Rewarded(@NonNull Activity activity,
                      FAdsParams params,
                      @NonNull FAdsAdmobMediationListener listener,
                      FadsUserReportingCommonAPI reportingApi,
                      FAdsCustomAdImpressionUseCase impressionUseCase,
                      FeatureFlagProvider featureFlags,
                      FAdsBackgroundTimeTrackingUseCase backgroundTimeTracking) {
        this.protectionTimer = new FAdsSkippedClosedStateTimer(activity);
        this.adUnitId = params.getAdUnitRewarded();
        this.listener = listener;
        this.activity = activity;
        this.params = params;
        this.requestDelay = new FAdsRequestDelay(15000, params.getRewardedRequestDelay());
        // Bound to the activity's main looper, so every delayed retry and the setActive check run
        // on the main thread.
        this.handler = new Handler(activity.getMainLooper());
        this.taskQueue = new FAdsFailToShowTimer(activity);
        this.reportingApi = reportingApi;
        this.featureFlags = featureFlags;
        this.impressionUseCase = impressionUseCase;
        this.backgroundTimeTracking = backgroundTimeTracking;
    }

    /**
     * Called from onAdLoaded after rewardedAd is assigned, and does nothing when no ad is held.
     * Each callback below updates the shared flags and emits its event.
     */
    private void registerFullScreenCallback() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Click event params include the placement and tag that showAd stored.
                    // creative_id is added only when it is non-empty.
                    eventParams.clear();
                    eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                    eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
                    eventParams.put("adUnit", adUnitId);
                    eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
                    eventParams.put("tag", getTag() != null ? getTag() : "");
                    if (!TextUtils.isEmpty(creativeId)) {
                        eventParams.put("creative_id", creativeId);
                    }
                    FAdsUtils.setMediationVersionV4(eventParams);

                    backgroundTimeTracking.clickFromSDK("ad_rewarded_click", eventParams);
                    // A fresh random UUID makes every click event carry its own EVENT_ID.
                    eventParams.put("EVENT_ID", UUID.randomUUID().toString());
                    eventParams.put("USER_ID", params.getUserId());

                    FAdsUtils.writeLogs("rewarded clicked", eventParams);

                    if (listener != null) {
                        listener.FAdsEventImmediately("ad_rewarded_click", eventParams, EventLevel.IMPORTANT.level());
                        listener.FAdsEventImmediatelyAdjust(
                                FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_rewarded_click"),
                                eventParams,
                                EventLevel.IMPORTANT.level());
                    }
                    loading = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dropping the ad makes isRewardedLoaded false, which is required before
                    // requestAd will load again.
                    rewardedAd = null;
                    closed = true;
                    setShowCalled(false);
                    setImpressionReceived(false);
                    lastEventTime = SystemClock.elapsedRealtime();
                    eventParams.clear();
                    eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                    eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
                    eventParams.put("adUnit", adUnitId);
                    FAdsUtils.setMediationVersionV4(eventParams);
                    FAdsUtils.writeLogs("rewarded closed", eventParams);
                    if (listener != null) {
                        listener.FAdsEvent("ad_rewarded_close", eventParams, EventLevel.IMPORTANT.level());
                    }
                    loading = false;
                    // Blocks requestAd until the retry posted below runs 3000 ms later. If the
                    // object has become inactive by then, retryLoad does nothing.
                    reloadScheduled = true;
                    protectionTimer.stopProtection("rewarded");
                    handler.postDelayed(() -> {
                        reloadScheduled = false;
                        retryLoad();
                    }, 3000);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Routes a show failure into the same handling as a playback error, passing
                    // this ad's unit, network and creative id.
                    handlePlaybackError(rewardedAd.getAdUnitId(), networkName, creativeId, adError);
                }

                @Override
                public void onAdImpression() {
                    FAdsUtils.writeLogs("rewarded impression callback");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Both closed = false and impressionReceived = true are needed for
                    // isRealImpressionReceived to hold.
                    closed = false;
                    setImpressionReceived(true);
                    lastEventTime = SystemClock.elapsedRealtime();
                    loading = false;
                    FAdsUtils.writeLogs("rewarded show");
                }
            });
        }
    }

    private void registerPaidEventListener() {
        if (rewardedAd != null) {
            rewardedAd.setOnPaidEventListener(adValue -> {
                // The returned revenue is kept in the field so that later reward and fallback
                // events can include it.
                revenue = FAdsUtils.sendImpressionDataAdMob(listener, adValue, adUnitId, networkName);
                reportImpression(revenue, adValue);
            });
        }
    }

    /**
     * Starts the fail-to-show timer. If it fires, the held ad stops counting as loaded, showCalled
     * is cleared and ad_rewarded_failtoshow is reported. The test flag only changes the network
     * label to "TestFailToShow".
     */
    private void prepareShow() {
        taskQueue.startTimer("rewarded", () -> {
            setQueueRewardStatesBroken(true);
            setShowCalled(false);
            if (featureFlags.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                reportShowFailure("TestFailToShow", new AdMobCustomError(AdMobCustomError.Errors.AD_FAIL_TO_SHOW_REWARD).getLoadAdError());
            } else {
                reportShowFailure(null, new AdMobCustomError(AdMobCustomError.Errors.AD_FAIL_TO_SHOW_REWARD).getLoadAdError());
            }
        });
    }

    private boolean isFallbackRewarded() {
        return fallbackRewarded;
    }

    /**
     * Returns without doing anything when an ad is already usable, a load or retry is pending, a
     * show is in progress or no activity is set. Otherwise it resets the reward flags and swaps in
     * pending params before anything reads params or adUnitId.
     */
    private void requestAd() {
        boolean isRewardedLoaded = isRewardedLoaded();
        if (isRewardedLoaded || loading || reloadScheduled || isShowCalled() || activity == null) return;
        resetRewardFlags();
        applyPendingParams();
        requestStartTime = SystemClock.elapsedRealtime();
        loading = true;
        // Clears any running closed-state protection, so its timeout cannot call retryLoad during
        // this new load.
        protectionTimer.stopProtection("rewarded");

        AdRequest.Builder builder = new AdRequest.Builder();

        // Each helper may return null, and a null bundle simply adds no extras.
        Bundle amazonBundle = AmazonNetwork.INSTANCE.amazonRewardedBundle(params);
        Bundle npaBundle = FadsAdMobNetwork.INSTANCE.checkNpaBundle();
        Bundle rdpBundle = FadsAdMobNetwork.INSTANCE.checkRdpBundle(activity);

        if (amazonBundle != null) {
            // The Amazon adapter class may be missing at runtime. NoClassDefFoundError is caught
            // with other exceptions, so the request still goes out without Amazon extras.
            try {
                builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, amazonBundle);
            } catch (NoClassDefFoundError | Exception error) {
                FAdsUtils.writeLogs("Rewarded addCustomEventExtrasBundle error: " + error.getLocalizedMessage());
            }
        }
        if (npaBundle != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
        }
        if (rdpBundle != null) {
            // When both bundles exist, the copy of the RDP bundle also gets the NPA keys. This
            // second AdMobAdapter registration therefore carries both sets of keys.
            Bundle adMobExtras = new Bundle(rdpBundle);
            if (npaBundle != null) {
                adMobExtras.putAll(npaBundle);
            }
            builder.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
        }

        // The ad is requested only when the bidding layer calls this lambda with a builder. That
        // builder is then built and handed to loadRewardedAd.
        bidding.loadAd(params,
                builder,
                activity,
                requestBuilder -> loadRewardedAd(requestBuilder.build()));
    }

    private boolean isRewardEarned() {
        return rewardEarned;
    }

    private void resetRewardFlags() {
        setFallbackRewarded(false);
        setRewardEarned(false);
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * An ad only counts as loaded if it exists, belongs to the current ad unit and the queue is
     * not broken. For example, after a broken queue lets requestAd apply pending params for a new
     * unit, the old ad still held no longer counts, even once loadRewardedAd clears queueBroken.
     */
    boolean isRewardedLoaded() {
        return rewardedAd != null && rewardedAd.getAdUnitId().equals(adUnitId) && isQueueHealthy();
    }

    boolean isLoading() {
        return loading;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        rewardedAd = null;
        revenue = null;
        cancelTask();
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(loadAdError.getMessage()));
        eventParams.put("error_code", String.valueOf(loadAdError.getCode()));
        eventParams.put("adUnit", adUnitId);
        // The failed load's response id, or "" when there is none, becomes the creative id for
        // this event and later ones.
        creativeId = getLoadErrorResponseId(loadAdError);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsWaterfall.setUpLatency(listener, null, FAdsWaterfall.getRewardedLatencyWaterfall(), eventParams);
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, false, loadAdError.getMessage());
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded failed to load. error code = " + loadAdError.getMessage(), eventParams);
        FAdsWaterfall.printWaterfallInfo(loadAdError.getResponseInfo());

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failed", eventParams, EventLevel.DEFAULT.level());
        }
        protectionTimer.stopProtection("rewarded");
        if (active) {
            reloadScheduled = true;
            long delay = requestDelay.getDelay();
            FAdsUtils.writeLogs("rewarded postDelayed" + delay);
            handler.postDelayed(() -> {
                reloadScheduled = false;
                retryLoad();
            }, delay);
        }
        // Cleared after the retry is posted, so requestAd stays blocked by reloadScheduled rather
        // than by loading until the delay ends.
        loading = false;
        setShowCalled(false);
        setImpressionReceived(false);
        if (firstLoad) {
            firstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "0");
        }
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        lastEventTime = SystemClock.elapsedRealtime();
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsUtils.prepareEvent(eventParams, "revenue", revenue);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded completed", eventParams);

        if (!isFallbackRewarded() && listener != null) {
            // Recording the real reward here stops fireRewardFallback from granting a second one
            // if a failure callback follows.
            setRewardEarned(true);
            listener.FAdsEvent("ad_rewarded_shouldreward", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsShouldReward();
        }
    }

    protected void retryLoad() {
        // Every path into requestAd from callbacks and timers goes through here, so an inactive
        // object never requests.
        if (!active) return;
        // a request that has been pending too long no longer blocks a new one
        if (loading && SystemClock.elapsedRealtime() - requestStartTime > REWARDED_TIMEOUT_MILLIS) {
            loading = false;
        }
        requestAd();
    }

    public boolean isShowCalled() {
        return showCalled;
    }

    private void setRewardEarned(boolean rewardEarned) {
        this.rewardEarned = rewardEarned;
    }

    private void setFallbackRewarded(boolean fallbackRewarded) {
        this.fallbackRewarded = fallbackRewarded;
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    long getLastEventTime() {
        return lastEventTime;
    }

    String getAdUnitId() {
        return adUnitId;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    public void setImpressionReceived(boolean impressionReceived) {
        this.impressionReceived = impressionReceived;
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Returns "" when there is no ad or its response has no id.
     */
    private String getResponseId(RewardedAd rewardedVideo) {
        if (rewardedVideo != null && rewardedVideo.getResponseInfo().getResponseId() != null) {
            return rewardedVideo.getResponseInfo().getResponseId();
        }
        return "";
    }

    /**
     * The getAdSource helpers return "" when this is false, so events get empty values instead of
     * reading a missing adapter response.
     */
    private boolean hasLoadedAdapterInfo(@NonNull RewardedAd rewardedVideo) {
        return rewardedVideo.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }

    /**
     * Holds only after onAdShowedFullScreenContent and before a dismiss or timeout reset.
     */
    private boolean isRealImpressionReceived() {
        return !isClosed() && impressionReceived;
    }

    /**
     * Returns without a timer when the ad is already closed, or when neither a real impression nor
     * a show call happened; the condition reads as (!real && !showCalled) || closed. For example,
     * showCalled true and closed false starts the timer. If it fires, all show state is reset as
     * if dismissed, the held ad is marked unusable and a reload is attempted.
     */
    protected void protectClosedStateWithoutImpression() {
        if (!isRealImpressionReceived() && !isShowCalled() || isClosed()) {
            FAdsUtils.writeLogs("reward enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: " + isRealImpressionReceived());
            FAdsUtils.writeLogs("reward enableProtectionInCaseClosedStateNotReceived isShowCalled: " + isShowCalled());
            return;
        }
        protectionTimer.startProtection("rewarded", () -> {
            FAdsUtils.writeLogs("rewarded stopTimer enableProtectionInCaseClosedStateNotReceived: ");
            setShowCalled(false);
            loading = false;
            closed = true;
            showCalled = false;
            reloadScheduled = false;
            setImpressionReceived(false);
            setQueueRewardStatesBroken(true);
            retryLoad();
        });
    }

    void setQueueRewardStatesBroken(boolean queueBroken) {
        this.queueBroken = queueBroken;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
        revenue = null;
        registerFullScreenCallback();
        registerPaidEventListener();

        // Taken from the new ad's response info and reused in click, show, impression and failure
        // events until the next load.
        creativeId = getResponseId(this.rewardedAd);
        networkName = getMediationAdapterClassName(this.rewardedAd);

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "ad_source_name", getAdSourceName(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_id", getAdSourceId(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_name", getAdSourceInstanceName(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_id", getAdSourceInstanceId(rewardedAd));
        FAdsWaterfall.setUpLatency(listener, rewardedAd.getResponseInfo(), FAdsWaterfall.getRewardedLatencyWaterfall(), eventParams);
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true, null);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded loaded", eventParams);
        FAdsWaterfall.printWaterfallInfo(rewardedAd.getResponseInfo());

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_cached", eventParams, EventLevel.DEFAULT.level());
        }
        loading = false;
        if (firstLoad) {
            firstLoad = false;
            FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "1");
        }
        // After a success the retry delay goes back to its start, so the next failure waits the
        // initial delay again.
        requestDelay.resetDelay();
    }

    /**
     * Setting active to false makes retryLoad a no-op, and clearing activity makes requestAd
     * return early. Any retries already posted on handler therefore do nothing. Exceptions are
     * only logged.
     */
    public void destroy() {
        try {
            setActive(false);
            rewardedAd = null;
            activity = null;
            protectionTimer.stopProtection("rewarded");
            bidding.destroy();
            FAdsUtils.writeLogs("rewarded try to destroyRewardedVideo ");
            FAdsUtils.writeLogs("rewarded hasVideo video for adUnitId: " + isRewardedLoaded());
        } catch (Exception ex) {
            FAdsUtils.writeLogs("rewarded destroy error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Applies only pending params whose rewarded ad unit is non-empty; otherwise they stay
     * pending. It replaces params, the ad unit and the request delay together, then clears the
     * pending value so it is applied once.
     */
    private void applyPendingParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitRewarded())) {
            params = pendingParams;
            adUnitId = params.getAdUnitRewarded();
            requestDelay = new FAdsRequestDelay(15000, pendingParams.getRewardedRequestDelay());
            FAdsUtils.writeLogs("rewarded, applied NEW AdUnitId: " + adUnitId);
            FAdsUtils.writeLogs("rewarded, updated fAdsParams ok: " + pendingParams);
            pendingParams = null;
        }
    }

    private String getAdSourceInstanceName(@NonNull RewardedAd rewardedVideo) {
        if (hasLoadedAdapterInfo(rewardedVideo)) {
            return rewardedVideo.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName();
        }
        return "";
    }

    /**
     * Only a change from inactive to active while no load runs schedules a check 1000 ms later.
     * Every other call just logs, and the last line stores the requested value either way. For
     * example, setActive(true) during a load leaves active true but schedules nothing.
     */
    void setActive(boolean needActive) {
        if (active == needActive || !needActive || loading) {
            FAdsUtils.writeLogs("rewarded setActive Error isRewardedStartLoad: " + loading);
            FAdsUtils.writeLogs("rewarded setActive Error active: " + needActive);
        } else {
            active = true;
            FAdsUtils.writeLogs("rewarded setActive: " + needActive);
            handler.postDelayed(() -> {
                // Rechecked when the posted task runs, because an ad may have loaded or a show
                // started during the delay.
                boolean isRewardedLoaded = isRewardedLoaded();
                boolean isShowCalled = isShowCalled();
                if (!isRewardedLoaded && !isShowCalled) {
                    retryLoad();
                } else {
                    FAdsUtils.writeLogs("rewarded postDelayed setActive Error: ");
                    FAdsUtils.writeLogs("rewarded postDelayed setActive isRewardedLoaded: " + isRewardedLoaded);
                    FAdsUtils.writeLogs("rewarded postDelayed setActive isQueueRewardStatesBroken: " + queueBroken);
                    FAdsUtils.writeLogs("rewarded postDelayed setActive isShowCalled(): " + isShowCalled);
                }
            }, 1000);
        }
        active = needActive;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    void cancelTask() {
        taskQueue.cancelTimer("rewarded");
    }

    /**
     * Installs a callback on the fail-to-show timer keyed object.
     */
    void enqueueTask(FunctionCallback task) {
        taskQueue.setCallback(task);
    }

    /**
     * Marks the waterfall start time before RewardedAd.load and sends ad_rewarded_request. It then
     * clears queueBroken so that a newly loaded ad can count as loaded.
     */
    private void loadRewardedAd(AdRequest adRequest) {
        FAdsWaterfall.setRewardedTimeWaterfall();
        RewardedAd.load(activity, adUnitId, adRequest, this);

        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded request", eventParams);

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_request", eventParams, EventLevel.IMPORTANT.level());
        }
        setQueueRewardStatesBroken(false);
    }

    private String getAdSourceInstanceId(@NonNull RewardedAd rewardedVideo) {
        if (hasLoadedAdapterInfo(rewardedVideo)) {
            return rewardedVideo.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId();
        }
        return "";
    }

    private String getAdSourceName(@NonNull RewardedAd rewardedVideo) {
        if (hasLoadedAdapterInfo(rewardedVideo)) {
            return rewardedVideo.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
        }
        return "";
    }

    void showAd(@Nullable String placement, @Nullable String tag) {
        // Stored first because the click, reward, impression and fallback events read them later.
        setPlacement(placement);
        setTag(tag);
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", placement == null ? "" : placement);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded show called", eventParams);

        // The show event and FAdsStartedFullscreen go out even when no ad is ready. In that case
        // the method only calls retryLoad.
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_show", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsStartedFullscreen();
        }

        boolean isRewardedLoaded = isRewardedLoaded();

        if (isRewardedLoaded && rewardedAd != null) {
            // Test flags: fail-to-play cancels the timer and goes straight into the playback-error
            // path, while fail-to-show starts the timer without showing, so the timer's failure
            // report fires.
            if (featureFlags.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                FAdsUtils.writeLogs("!!!_ATTENTION_!!! Rewarded option fail to play is enabled.");
                cancelTask();
                handlePlaybackError(rewardedAd.getAdUnitId(), "TestFailToPlay", creativeId, new AdMobCustomError(AdMobCustomError.Errors.AD_FAIL_TO_PLAY_REWARD).getLoadAdError());
            } else if (featureFlags.isFeatureEnabled(FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                FAdsUtils.writeLogs("!!!_ATTENTION_!!! Rewarded option fail to show is enabled.");
                prepareShow();
            } else {
                prepareShow();
                rewardedAd.show(activity, this);
            }

        } else {
            retryLoad();
        }
    }

    private boolean isQueueHealthy() {
        return !queueBroken;
    }

    /**
     * Returns "" instead of reading the ad unit from a null ad.
     */
    private String getAdUnitIdOrEmpty(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            return rewardedAd.getAdUnitId();
        }
        return "";
    }

    private String getAdSourceId(@NonNull RewardedAd rewardedVideo) {
        if (hasLoadedAdapterInfo(rewardedVideo)) {
            return rewardedVideo.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId();
        }
        return "";
    }

    /**
     * Drops the ad, cancels the fail-to-show timer and reports ad_rewarded_failtoplay, possibly
     * with a fallback reward. It then clears the load and show state and calls retryLoad, which
     * loads again only while active.
     */
    private void handlePlaybackError(@NonNull String adUnitId, @Nullable String network, @Nullable String creativeId, @NonNull AdError adError) {
        rewardedAd = null;
        FAdsUtils.writeLogs("rewarded onAdDisplayFailed: " + adError.getMessage());
        cancelTask();
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(adError.getMessage()));
        eventParams.put("error_code", String.valueOf(adError.getCode()));
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded playback error", eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoplay", eventParams, EventLevel.IMPORTANT.level());
            fireRewardFallback(listener, eventParams, "failtoplay");
        }
        loading = false;
        setShowCalled(false);
        setImpressionReceived(false);
        retryLoad();
    }

    private void reportImpression(String revenue, @Nullable AdValue adValue) {
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(networkName));
        eventParams.put("adUnit", adUnitId);

        // When no AdValue is given, the mapper receives code 4 and the currency is "".
        String precision = FadsPrecisionTypeMapper.Companion.transform(
                adValue != null ? adValue.getPrecisionType() : 4
        );

        String currencyCode = adValue != null ? adValue.getCurrencyCode() : "";
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");

        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "ad_source_name", getAdSourceName(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_id", getAdSourceId(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_name", getAdSourceInstanceName(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_id", getAdSourceInstanceId(rewardedAd));
        FAdsUtils.prepareEvent(eventParams, "revenue", revenue);
        FAdsUtils.prepareEvent(eventParams, "precision", precision);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("rewarded impression", eventParams);

        // The same impression data goes to the revenue store, to the immediate Adjust send through
        // FAdsEventImmediatelyUseCase, and to impressionUseCase.
        ImpressionDataAdmob impressionData = new ImpressionDataAdmob(adUnitId, networkName, FormatAds.REWARDED, revenue, precision, currencyCode);
        if (reportingApi != null) {
            reportingApi.storeRevenue(revenue, FAdsImpressionManager.Companion.fetchMapFromImpressionData(impressionData));
        }
        if (listener != null) {
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediatelyAdjust(
                    listener,
                    featureFlags,
                    "ad_rewarded_impression",
                    eventParams,
                    EventLevel.IMPORTANT.level());
            listener.FAdsEvent("ad_rewarded_impression", eventParams, EventLevel.IMPORTANT.level());
        }
        impressionUseCase.invoke(impressionData, listener, featureFlags);
    }

    /**
     * Not applied here; requestAd applies it at the next load through applyPendingParams.
     */
    void setPendingParams(@NonNull FAdsParams pendingParams) {
        this.pendingParams = pendingParams;
        FAdsUtils.writeLogs("rewarded setFadsParamsUpdated ok " + pendingParams);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShowCalled(boolean showCalled) {
        this.showCalled = showCalled;
    }

    /**
     * An empty or null network falls back to networkName, or "" when that is null. Unlike the
     * other events, this one carries no connection or adUnit keys, and it ends the fullscreen
     * state through FAdsEndedFullscreen.
     */
    private void reportShowFailure(@Nullable String network, @NonNull LoadAdError adError) {
        if (TextUtils.isEmpty(network)) {
            network = networkName != null ? networkName : "";
        }
        eventParams.clear();
        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(adError.getMessage()));
        eventParams.put("error_code", String.valueOf(adError.getCode()));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.setMediationVersionV4(eventParams);

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoshow", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsEndedFullscreen();
            fireRewardFallback(listener, eventParams, "failtoshow");
        }
    }

    private void fireRewardFallback(FAdsAdmobMediationListener listener, HashMap<String, String> eventParams, @NonNull String type) {
        // Runs only if no reward, real or fallback, was given and the flag is on. Setting
        // fallbackRewarded makes a later onUserEarnedReward skip its reward.
        if (!isRewardEarned() && !isFallbackRewarded() && featureFlags != null && featureFlags.isFeatureEnabled(FeatureFlags.SHOULD_INVOKE_REWARD_FALLBACK)) {
            setFallbackRewarded(true);
            // Both callers pass this.eventParams, so the revenue written to the field and the keys
            // written to the parameter end up in the same map.
            FAdsUtils.prepareEvent(this.eventParams, "revenue", revenue);
            eventParams.put("type", type);
            eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
            eventParams.put("tag", getTag() != null ? getTag() : "");
            FAdsUtils.setMediationVersionV4(eventParams);
            listener.FAdsEvent("ad_rewarded_shouldreward_fallback", eventParams, EventLevel.IMPORTANT.level());
            listener.FAdsShouldReward();
        }
    }

    /**
     * Returns "" for a null ad, so the network value is then whatever NetworkParamValueMapper
     * makes of an empty string.
     */
    private String getMediationAdapterClassName(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            return rewardedAd.getResponseInfo().getMediationAdapterClassName();
        }
        return "";
    }

    /**
     * Returns "" when the error has no response info or no response id.
     */
    private String getLoadErrorResponseId(@NonNull LoadAdError loadAdError) {
        return loadAdError.getResponseInfo() != null && loadAdError.getResponseInfo().getResponseId() != null
                ? loadAdError.getResponseInfo().getResponseId() : "";
    }
}
