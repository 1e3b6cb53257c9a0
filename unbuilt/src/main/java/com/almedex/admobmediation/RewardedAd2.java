/*
 * Loads and shows one Google Mobile Ads rewarded ad at a time, and reports each stage through the
 * listener, the analytics sink and the revenue reporter. Loading starts with setActive, then
 * onActivePoll, loadIfActive and loadAd, which pass this object to RewardedAd.load; the result
 * comes back through onAdLoaded or onAdFailedToLoad. onShowCalled starts a fallback timer and
 * calls show with this object as the reward listener, and the full-screen callback then drives
 * dismissal, failure and reload. The params map and the flags loadInProgress, retryScheduled,
 * showCalled and queueRewardStatesBroken are shared by every path, and the flags decide whether
 * loadAd may send a request.
 */
package com.almedex.admobmediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import com.almedex.admobmediation.featureprovider.AdsFeatureFlag;
import com.almedex.admobmediation.featureprovider.FeatureProvider;
import com.almedex.admobmediation.mappers.NetworkMapper;
import com.almedex.admobmediation.networks.AdRequestExtras;
import com.almedex.admobmediation.reporting.RevenueReporter;
import com.almedex.admobmediation.usecases.AnalyticsSink;
import com.almedex.admobmediation.usecases.ImmediateEventUseCase;
import com.almedex.admobmediation.usecases.ImpressionUseCase;

import java.util.HashMap;

/**
 * Acts as both the load callback and the reward listener, so the same instance is handed to
 * RewardedAd.load and to RewardedAd.show, and all results land on one shared set of fields.
 */
class RewardedAd2 extends RewardedAdLoadCallback implements OnUserEarnedRewardListener {

    /**
     * Equals 120000 ms; loadIfActive treats a load that has had no callback for longer than this
     * as stuck and clears its flag.
     */
    private static final long PROTECTION_TIMEOUT_MILLIS = 2 * 60 * 1000L;

    /**
     * A single map that each event clears and refills before passing it to the listener, so its
     * contents are only valid until the next event rebuilds it.
     */
    private final HashMap<String, String> params;

    /**
     * Bound to the activity's main looper; the activation poll, the retry after a failed load and
     * the reload after dismissal all run through it.
     */
    private final Handler handler;

    /**
     * Started just before show and cancelled once the ad is shown or fails to play; if it fires
     * first, onFallbackTimeout reports a fail-to-show.
     */
    private final FAdsFallbackTimer fallbackTimer;

    private final RevenueReporter reporter;

    private final ImpressionUseCase impressionHandler;

    /**
     * Close-protection timer, started by checkCloseProtection and stopped on dismissal, on load
     * failure and at the start of each request.
     */
    private final FAdsCloseProtectionTimer timer;

    private final FeatureProvider featureProvider;

    /**
     * Holds the ad from onAdLoaded until it is dismissed, fails to play, fails to load or the
     * object is destroyed; it is null in all other cases.
     */
    private RewardedAd rewardedAd;

    private final FAdsAdmobMediationListener listener;

    /**
     * Loads are only started while this is true; loadIfActive returns at once otherwise.
     */
    private boolean active;

    private String revenue;

    private Activity activity;

    /**
     * Starts true and is false only between onAdShowedFullScreenContent and dismissal, or until
     * onTimeout forces it back.
     */
    private boolean closed;

    private String adUnitId;

    /**
     * Makes sure the LOAD_REWARDED event is logged once, with "1" if the first result is a load
     * and "0" if it is a failure.
     */
    private boolean firstLoad;

    private String placement;

    private String tag;

    private String creativeId;

    private String networkName;

    /**
     * Set when a request is sent and cleared by every load, show, click, failure or timeout path;
     * while set, loadAd will not send another request.
     */
    private boolean loadInProgress;

    private FAdsParams fadsParams;

    /**
     * Held until the next loadAd, where applyPendingParams swaps it in, so a change of ad unit
     * never affects an ad that is already loading.
     */
    private FAdsParams pendingParams;

    /**
     * Gives the delay before each retry after a failed load, is reset on a successful load, and is
     * rebuilt whenever pending params are applied.
     */
    private FAdsRetryTimeouts retryTimeouts;

    /**
     * While true, loadAd and onActivePoll do not load; this class only ever sets it back to false,
     * on dismissal, on errors and on timeouts.
     */
    private boolean showCalled;

    /**
     * True while a delayed reload is posted, so loadAd returns early until onRetryDelay or
     * retryAfterDismiss clears it.
     */
    private boolean retryScheduled;

    /**
     * Time from SystemClock.elapsedRealtime at the last show, dismissal or reward, exposed through
     * getLastEventTime.
     */
    private long lastEventTime;

    private boolean impressionReceived;

    private long loadStartTime;

    /**
     * When true, isRewardedLoaded reports false even if an ad object is held, so the next loadAd
     * replaces that ad; loadAd clears it after sending a request.
     */
    private boolean queueRewardStatesBroken;

    /**
     * Set by the fallback path; onUserEarnedReward skips the real reward while it is true.
     */
    private boolean fallbackRewardSent;

    /**
     * Set by onUserEarnedReward; maybeSendRewardFallback skips the fallback while it is true. Both
     * flags are cleared by resetState at each new load.
     */
    private boolean rewardEarned;

    private AnalyticsSink analyticsSink;

    /**
     * Starts in the closed, not-loaded, first-load state, takes the ad unit and retry delays from
     * the given params, and ties both timers and the handler to the activity it is given.
     */
    public RewardedAd2(@NonNull final Activity activity, final FAdsParams params, @NonNull final FAdsAdmobMediationListener listener, RevenueReporter reporter, ImpressionUseCase impressionHandler, FeatureProvider featureProvider, AnalyticsSink analyticsSink) {
        this.closed = true;
        this.params = new HashMap<>();
        this.revenue = null;
        this.firstLoad = true;
        this.placement = null;
        this.tag = null;
        this.creativeId = "";
        this.networkName = "";
        this.pendingParams = null;
        this.showCalled = false;
        this.impressionReceived = false;
        this.queueRewardStatesBroken = false;
        this.fallbackRewardSent = false;
        this.rewardEarned = false;
        this.timer = new FAdsCloseProtectionTimer(activity);
        this.adUnitId = params.getAdUnitRewarded();
        this.listener = listener;
        this.activity = activity;
        this.fadsParams = params;
        // Built from 15000L and the configured rewarded timeouts; applyPendingParams rebuilds it
        // the same way from new params.
        this.retryTimeouts = new FAdsRetryTimeouts(15000L, params.getRewardedTimeouts());
        this.handler = new Handler(activity.getMainLooper());
        this.fallbackTimer = new FAdsFallbackTimer(activity);
        this.reporter = reporter;

        this.featureProvider = featureProvider;
        this.impressionHandler = impressionHandler;
        this.analyticsSink = analyticsSink;
    }

    /**
     * Returns "" rather than failing when no ad is given.
     */
    private String adUnitIdOf(final RewardedAd ad) {
        return (ad != null) ? ad.getAdUnitId() : "";
    }

    /**
     * Keeps the new ad and clears the revenue of the previous one, then attaches the full-screen
     * and paid-event callbacks before the ad can be shown, so no show event is missed.
     */
    @Override
    public void onAdLoaded(@NonNull final RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
        this.revenue = null;
        this.attachFullScreenCallback();
        this.attachPaidEventListener();
        this.creativeId = this.adResponseId(this.rewardedAd);
        this.networkName = this.adapterClassNameOf(this.rewardedAd);

        // Cleared first so that keys left from an earlier event, such as error or placement, do
        // not go out with the cached event.
        params.clear();
        params.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        params.put("network", NetworkMapper.instance.mapNetwork(this.networkName));
        params.put("adUnit", this.adUnitId);
        FAdsUtils.putIfNotEmpty(params, "creative_id", this.creativeId);
        FAdsUtils.putIfNotEmpty(params, "ad_source_name", this.adSourceName(rewardedAd));
        FAdsUtils.putIfNotEmpty(params, "ad_source_id", this.adSourceId(rewardedAd));
        FAdsUtils.putIfNotEmpty(params, "ad_source_instance_name", this.adSourceInstanceName(rewardedAd));
        FAdsUtils.putIfNotEmpty(params, "ad_source_instance_id", this.adSourceInstanceId(rewardedAd));
        FAdsWaterfall.setUpLatency(this.listener, rewardedAd.getResponseInfo(), FAdsWaterfall.getRewardedLatencyWaterfall(), params);
        FAdsWaterfall.calculateRewardedTimeWaterfall(this.activity, true, null);
        FAdsUtils.addMediationTag(params);
        FAdsUtils.logWithParams("rewarded loaded", params);
        FAdsWaterfall.printWaterfallInfo(rewardedAd.getResponseInfo());
        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewarded_cached", this.params, LogLevel2.DEFAULT.getLevel());
        }

        // Clearing the flag here lets later loadIfActive calls run again; loadAd still returns
        // while isRewardedLoaded is true, so no second ad is requested on top of this one.
        this.loadInProgress = false;

        if (this.firstLoad) {
            this.firstLoad = false;
            AdsEventLogger.logEvent(AdsEventType.LOAD_REWARDED, "1");
        }

        // Resets the back-off so that the next failed load waits the first delay again instead of
        // a longer one.
        this.retryTimeouts.reset();
    }

    /**
     * Returns "" when the response has no loaded adapter info, so putIfNotEmpty leaves the key out
     * of the event. The three methods that follow work the same way.
     */
    private String adSourceName(@NonNull final RewardedAd rewardedAd) {
        if (hasLoadedAdapter(rewardedAd)) {
            return rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
        } else {
            return "";
        }
    }

    private String adSourceId(@NonNull final RewardedAd rewardedAd) {
        if (hasLoadedAdapter(rewardedAd)) {
            return rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId();
        } else {
            return "";
        }
    }

    private String adSourceInstanceName(@NonNull final RewardedAd rewardedAd) {
        if (hasLoadedAdapter(rewardedAd)) {
            return rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName();
        } else {
            return "";
        }
    }

    private String adSourceInstanceId(@NonNull final RewardedAd rewardedAd) {
        if (hasLoadedAdapter(rewardedAd)) {
            return rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId();
        } else {
            return "";
        }
    }

    /**
     * True only when the response names the adapter that served the ad; the adSource methods read
     * their fields only in that case.
     */
    private boolean hasLoadedAdapter(@NonNull final RewardedAd rewardedAd) {
        return rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }

    /**
     * Does nothing if no ad is held. Otherwise the callbacks write straight into this object's
     * fields, so they share state with the load and show paths.
     */
    private void attachFullScreenCallback() {
        if (rewardedAd == null) {
            return;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                RewardedAd2.this.rewardedAd = null;
                RewardedAd2.this.closed = true;
                RewardedAd2.this.setShowCalled(false);
                RewardedAd2.this.setImpressionReceived(false);
                RewardedAd2.this.lastEventTime = SystemClock.elapsedRealtime();
                RewardedAd2.this.params.clear();
                RewardedAd2.this.params.put("connection", FAdsConnectivity.getConnectionName(RewardedAd2.this.activity, false));
                RewardedAd2.this.params.put("network", NetworkMapper.instance.mapNetwork(RewardedAd2.this.networkName));
                RewardedAd2.this.params.put("adUnit", RewardedAd2.this.adUnitId);
                FAdsUtils.addMediationTag(RewardedAd2.this.params);
                FAdsUtils.logWithParams("rewarded closed", RewardedAd2.this.params);
                if (RewardedAd2.this.listener != null) {
                    RewardedAd2.this.listener.FAdsEvent("ad_rewarded_close", RewardedAd2.this.params, LogLevel2.IMPORTANT.getLevel());
                }

                RewardedAd2.this.loadInProgress = false;
                RewardedAd2.this.retryScheduled = true;
                RewardedAd2.this.timer.stopTimer("rewarded");

                RewardedAd2.this.handler.postDelayed(RewardedAd2.this::retryAfterDismiss, 3000L);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
                RewardedAd2.this.handlePlaybackError(
                    RewardedAd2.this.rewardedAd.getAdUnitId(),
                    RewardedAd2.this.networkName,
                    RewardedAd2.this.creativeId,
                    adError);
            }

            @Override
            public void onAdImpression() {
                FAdsUtils.logDebug("rewarded impression callback");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                RewardedAd2.this.closed = false;
                RewardedAd2.this.cancelFallbackTimer();
                RewardedAd2.this.setImpressionReceived(true);
                RewardedAd2.this.lastEventTime = SystemClock.elapsedRealtime();
                RewardedAd2.this.loadInProgress = false;
                FAdsUtils.logDebug("rewarded show");
            }

            @Override
            public void onAdClicked() {
                RewardedAd2.this.params.clear();
                RewardedAd2.this.params.put("connection", FAdsConnectivity.getConnectionName(RewardedAd2.this.activity, false));
                RewardedAd2.this.params.put("network", NetworkMapper.instance.mapNetwork(RewardedAd2.this.networkName));
                RewardedAd2.this.params.put("adUnit", RewardedAd2.this.adUnitId);
                RewardedAd2.this.params.put("placement", RewardedAd2.this.getPlacement() == null ? "" : RewardedAd2.this.getPlacement());
                RewardedAd2.this.params.put("tag", RewardedAd2.this.getTag() != null ? RewardedAd2.this.getTag() : "");
                if (!TextUtils.isEmpty(RewardedAd2.this.creativeId)) {
                    RewardedAd2.this.params.put("creative_id", RewardedAd2.this.creativeId);
                }
                FAdsUtils.addMediationTag(RewardedAd2.this.params);
                FAdsUtils.logWithParams("rewarded clicked", RewardedAd2.this.params);

                RewardedAd2.this.analyticsSink.onEventWithParams("ad_rewarded_click", RewardedAd2.this.params);

                if (RewardedAd2.this.listener != null) {
                    ImmediateEventUseCase.instance.sendImmediateEvent(
                        RewardedAd2.this.listener, RewardedAd2.this.featureProvider, "ad_rewarded_click", RewardedAd2.this.params, LogLevel2.IMPORTANT.getLevel()
                    );
                    RewardedAd2.this.listener.FAdsEvent("ad_rewarded_click", RewardedAd2.this.params, LogLevel2.IMPORTANT.getLevel());
                }
                RewardedAd2.this.loadInProgress = false;
            }
        });
    }
    /**
     * Must clear retryScheduled before loading, because loadAd returns early while it is set.
     */
    private void retryAfterDismiss() {
        retryScheduled = false;
        this.loadIfActive();
    }

    private void attachPaidEventListener() {
        if (this.rewardedAd == null) {
            return;
        }

        this.rewardedAd.setOnPaidEventListener(this::onPaidEvent);
    }

    /**
     * Stores the revenue string from FAdsUtils for use in the later reward and fallback events,
     * then reports the impression.
     */
    private void onPaidEvent(final AdValue value) {
        this.revenue = FAdsUtils.sendImpressionData(
            this.listener,
            value,
            this.adUnitId,
            this.networkName
        );
        this.trackImpression(this.revenue, value);
    }

    /**
     * Rebuilds params for the impression and builds an ImpressionData2 that goes to the revenue
     * reporter, the listener and the impression handler in that order.
     */
    private void trackImpression(final String impressionRevenue, @Nullable final AdValue adValue) {
        params.clear();
        params.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        params.put("network", NetworkMapper.instance.mapNetwork(networkName));
        params.put("adUnit", adUnitId);
        // With no AdValue, precision type 4 is looked up and currency becomes "".
        String precision = PrecisionMapper.lookup.toPrecisionName(
            (adValue != null) ? adValue.getPrecisionType() : 4
        );
        String currency = (adValue != null) ? adValue.getCurrencyCode() : "";
        params.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
        params.put("tag", this.getTag() != null ? this.getTag() : "");
        FAdsUtils.putIfNotEmpty(params, "creative_id", this.creativeId);
        FAdsUtils.putIfNotEmpty(params, "revenue", impressionRevenue);
        FAdsUtils.putIfNotEmpty(params, "precision", precision);
        FAdsUtils.addMediationTag(params);
        FAdsUtils.logWithParams("rewarded impression", params);
        ImpressionData2 impressionData = new ImpressionData2(
            adUnitId,
            networkName,
            AdFormat.REWARDED,
            impressionRevenue,
            precision,
            currency
        );
        // The reporter is optional and is skipped when null; the listener is checked the same way.
        if (this.reporter != null) {
            this.reporter.reportImpression(impressionRevenue, ImpressionDataMapper.instance.toMap(impressionData));
        }
        if (this.listener != null) {
            ImmediateEventUseCase.instance.sendImmediateEvent(
                this.listener, this.featureProvider, "ad_rewarded_impression", this.params, LogLevel2.IMPORTANT.getLevel()
            );
            this.listener.FAdsEvent("ad_rewarded_impression", this.params, LogLevel2.IMPORTANT.getLevel());
        }
        this.impressionHandler.handleImpression(impressionData, this.listener, this.featureProvider);
    }

    /**
     * Grants the reward when the ad failed, but only if no real reward was earned and the feature
     * flag is on. It sets fallbackRewardSent first, so a later onUserEarnedReward does not grant a
     * second reward.
     */
    private void maybeSendRewardFallback(final FAdsAdmobMediationListener listener, final HashMap<String, String> params, @NonNull final String type) {
        if (!this.isRewardEarned() && this.featureProvider != null) {
            if (this.featureProvider.isEnabled(AdsFeatureFlag.SHOULD_INVOKE_REWARD_FALLBACK)) {
                this.setFallbackRewardSent(true);
                // Both callers pass this.params as params, so the revenue lands in the same map as
                // the other keys.
                FAdsUtils.putIfNotEmpty(this.params, "revenue", this.revenue);
                params.put("type", type);
                params.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
                params.put("tag", this.getTag() != null ? this.getTag() : "");
                FAdsUtils.addMediationTag(params);
                listener.FAdsEvent("ad_rewarded_shouldreward_fallback", params, LogLevel2.IMPORTANT.getLevel());
                listener.FAdsShouldReward();
            }
        }
    }

    /**
     * When no network is given, uses the stored network, or "" if that is null. It then sends the
     * fail-to-show event, ends fullscreen on the listener and tries the fallback reward.
     */
    private void notifyFailToShow(@Nullable String networkName, @NonNull final LoadAdError error) {
        if (TextUtils.isEmpty(networkName)) {
            networkName = this.networkName != null ? this.networkName : "";
        }

        params.clear();
        params.put("error", FAdsUtils.truncateString(error.getMessage()));
        params.put("error_code", String.valueOf(error.getCode()));
        params.put("network", NetworkMapper.instance.mapNetwork(networkName));
        FAdsUtils.putIfNotEmpty(params, "creative_id", this.creativeId);
        FAdsUtils.addMediationTag(params);

        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoshow", params, LogLevel2.IMPORTANT.getLevel());
            listener.FAdsEndedFullscreen();
            this.maybeSendRewardFallback(this.listener, params, "failtoshow");
        }
    }

    /**
     * Drops the ad and cancels the fallback timer, reports fail-to-play and tries the fallback
     * reward. It then clears loadInProgress, showCalled and the impression flag before
     * loadIfActive, because any of them would make loadAd return early.
     */
    private void handlePlaybackError(@NonNull final String adUnitId, @Nullable final String network, @Nullable final String creativeId, @NonNull final AdError error) {
        this.rewardedAd = null;
        FAdsUtils.logDebug("rewarded onAdDisplayFailed: " + error.getMessage());
        this.cancelFallbackTimer();
        this.params.clear();
        this.params.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        this.params.put("network", NetworkMapper.instance.mapNetwork(network));
        this.params.put("adUnit", adUnitId);
        this.params.put("error", FAdsUtils.truncateString(error.getMessage()));
        this.params.put("error_code", String.valueOf(error.getCode()));
        FAdsUtils.putIfNotEmpty(this.params, "creative_id", creativeId);
        FAdsUtils.addMediationTag(this.params);
        FAdsUtils.logWithParams("rewarded playback error", this.params);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewarded_failtoplay", this.params, LogLevel2.IMPORTANT.getLevel());
            this.maybeSendRewardFallback(this.listener, this.params, "failtoplay");
        }

        this.loadInProgress = false;
        this.setShowCalled(false);
        this.setImpressionReceived(false);
        this.loadIfActive();
    }

    /**
     * Returns "" when the error has no response info or no response id, so no creative_id is
     * added.
     */
    private String loadErrorResponseId(@NonNull final LoadAdError error) {
        return (error.getResponseInfo() != null && error.getResponseInfo().getResponseId() != null)
            ? error.getResponseInfo().getResponseId()
            : "";
    }

    /**
     * Returns "" when no ad is given or its response id is null.
     */
    private String adResponseId(final RewardedAd rewardedAd) {
        return (rewardedAd != null && rewardedAd.getResponseInfo().getResponseId() != null)
            ? rewardedAd.getResponseInfo().getResponseId()
            : "";
    }

    private String adapterClassNameOf(final RewardedAd rewardedAd) {
        return (rewardedAd != null) ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : "";
    }

    /**
     * A poll is scheduled 1000 ms later only when going from inactive to active with no load
     * running. For example, a second setActive(true) only logs. The last line stores the value in
     * every case, so setActive(false) simply stops future loads.
     */
    void setActive(final boolean active) {
        if (this.active != active && active && !this.loadInProgress) {
            this.active = true;
            FAdsUtils.logDebug("rewarded setActive: " + active);
            this.handler.postDelayed(this::onActivePoll, 1000L);
        } else {
            FAdsUtils.logDebug("rewarded setActive Error isRewardedStartLoad: " + this.loadInProgress);
            FAdsUtils.logDebug("rewarded setActive Error active: " + active);
        }
        this.active = active;
    }

    /**
     * Loads only if no usable ad is held and no show is pending; otherwise it only logs the state.
     */
    private void onActivePoll() {
        if (!this.isRewardedLoaded() && !this.isShowCalled()) {
            this.loadIfActive();
        } else {
            FAdsUtils.logDebug("rewarded postDelayed setActive Error: ");
            FAdsUtils.logDebug("rewarded postDelayed setActive isRewardedLoaded: " + this.isRewardedLoaded());
            FAdsUtils.logDebug("rewarded postDelayed setActive isQueueRewardStatesBroken: " + this.queueRewardStatesBroken);
            FAdsUtils.logDebug("rewarded postDelayed setActive isShowCalled(): " + this.isShowCalled());
        }
    }

    public void setImpressionReceived(final boolean received) {
        this.impressionReceived = received;
    }

    /**
     * True only while the ad is open and a show callback marked the impression.
     */
    private boolean checkRealImpression() {
        return !this.isClosed() && this.impressionReceived;
    }

    /**
     * Drops the ad and its revenue, cancels the fallback timer, stops close protection and sends
     * the failed event with the error code and response id.
     */
    @Override
    public void onAdFailedToLoad(@NonNull final LoadAdError error) {
        this.rewardedAd = null;
        this.revenue = null;
        this.cancelFallbackTimer();
        this.params.clear();
        this.params.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        this.params.put("error", FAdsUtils.truncateString(error.getMessage()));
        this.params.put("error_code", String.valueOf(error.getCode()));
        this.params.put("adUnit", this.adUnitId);
        this.creativeId = this.loadErrorResponseId(error);
        FAdsUtils.putIfNotEmpty(this.params, "creative_id", this.creativeId);
        FAdsWaterfall.setUpLatency(this.listener, null, FAdsWaterfall.getRewardedLatencyWaterfall(), this.params);
        FAdsWaterfall.calculateRewardedTimeWaterfall(this.activity, false, error.getMessage());
        FAdsUtils.addMediationTag(this.params);
        FAdsUtils.logWithParams("rewarded failed to load. error code = " + error.getMessage(), this.params);
        FAdsWaterfall.printWaterfallInfo(error.getResponseInfo());

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewarded_failed", this.params, LogLevel2.DEFAULT.getLevel());
        }

        this.timer.stopTimer("rewarded");

        // A retry is only scheduled while active. The delay comes from retryTimeouts, and
        // retryScheduled blocks other loads until onRetryDelay runs.
        if (this.active) {
            this.retryScheduled = true;
            long delay = this.retryTimeouts.nextTimeout();
            FAdsUtils.logDebug("rewarded postDelayed" + delay);
            this.handler.postDelayed(this::onRetryDelay, delay);
        }

        this.loadInProgress = false;
        this.setShowCalled(false);
        this.setImpressionReceived(false);

        if (this.firstLoad) {
            this.firstLoad = false;
            AdsEventLogger.logEvent(AdsEventType.LOAD_REWARDED, "0");
        }
    }

    /**
     * Clears the flag before loading, for the same reason as retryAfterDismiss.
     */
    private void onRetryDelay() {
        this.retryScheduled = false;
        this.loadIfActive();
    }

    /**
     * Starts the close-protection timer only when the ad is not closed and either a real
     * impression was seen or show was called; otherwise it only logs.
     */
    protected void checkCloseProtection() {
        if ((!this.checkRealImpression() && !this.isShowCalled()) || this.isClosed()) {
            FAdsUtils.logDebug("reward enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: " + this.checkRealImpression());
            FAdsUtils.logDebug("reward enableProtectionInCaseClosedStateNotReceived isShowCalled: " + this.isShowCalled());
        } else {
            this.timer.startTimer("rewarded", this::onTimeout);
        }
    }

    /**
     * Runs when close protection expires without a dismissal. It forces the closed, idle state and
     * marks states broken so that any ad still held counts as not loaded, then reloads.
     */
    private void onTimeout() {
        FAdsUtils.logDebug("rewarded stopTimer enableProtectionInCaseClosedStateNotReceived: ");
        this.setShowCalled(false);
        this.loadInProgress = false;
        this.closed = true;
        this.showCalled = false;
        this.retryScheduled = false;
        this.setImpressionReceived(false);
        this.setQueueRewardStatesBroken(true);
        this.loadIfActive();
    }

    /**
     * Grants the reward only if no fallback reward was sent for this ad. It sets rewardEarned so
     * that a later fail-to-show or fail-to-play does not send the fallback too.
     */
    @Override
    public void onUserEarnedReward(@NonNull final RewardItem rewardItem) {
        this.lastEventTime = SystemClock.elapsedRealtime();

        this.params.clear();
        this.params.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        this.params.put("network", NetworkMapper.instance.mapNetwork(this.networkName));
        this.params.put("adUnit", this.adUnitId);
        this.params.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
        this.params.put("tag", this.getTag() != null ? this.getTag() : "");
        FAdsUtils.putIfNotEmpty(this.params, "revenue", this.revenue);
        FAdsUtils.addMediationTag(this.params);
        FAdsUtils.logWithParams("rewarded completed", this.params);

        if (!this.isFallbackRewardSent() && this.listener != null) {
            this.setRewardEarned(true);
            this.listener.FAdsEvent("ad_rewarded_shouldreward", this.params, LogLevel2.IMPORTANT.getLevel());
            this.listener.FAdsShouldReward();
        }
    }

    private boolean isFallbackRewardSent() {
        return this.fallbackRewardSent;
    }

    private boolean isRewardEarned() {
        return this.rewardEarned;
    }

    private void setFallbackRewardSent(final boolean sent) {
        this.fallbackRewardSent = sent;
    }

    private void setRewardEarned(final boolean earned) {
        this.rewardEarned = earned;
    }

    /**
     * Called at the start of each request so that the reward flags apply to one ad only.
     */
    private void resetState() {
        this.setFallbackRewardSent(false);
        this.setRewardEarned(false);
    }

    /**
     * Saves placement and tag for the later click, impression and reward events, and reports the
     * show request. If nothing usable is loaded, it starts a load and returns without showing.
     */
    void onShowCalled(@Nullable final String showPlacement, @Nullable final String showTag) {
        this.setPlacement(showPlacement);
        this.setTag(showTag);

        this.params.clear();
        this.params.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        this.params.put("network", NetworkMapper.instance.mapNetwork(this.networkName));
        this.params.put("adUnit", this.adUnitId);
        this.params.put("placement", showPlacement == null ? "" : showPlacement);
        FAdsUtils.putIfNotEmpty(this.params, "creative_id", this.creativeId);
        FAdsUtils.addMediationTag(this.params);
        FAdsUtils.logWithParams("rewarded show called", this.params);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewarded_show", this.params, LogLevel2.IMPORTANT.getLevel());
            this.listener.FAdsStartedFullscreen();
        }

        if (!this.isRewardedLoaded() || this.rewardedAd == null) {
            this.loadIfActive();
            return;
        }

        // Test option: goes straight to the playback-error path with a synthetic error instead of
        // showing.
        if (this.featureProvider.isEnabled(AdsFeatureFlag.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logDebug("!!!_ATTENTION_!!! Rewarded option fail to play is enabled.");
            this.cancelFallbackTimer();
            this.handlePlaybackError(
                this.rewardedAd.getAdUnitId(),
                "TestFailToPlay",
                this.creativeId,
                new CustomAdError(CustomAdError.CustomAdErrorType.AD_FAIL_TO_PLAY_REWARD).toLoadAdError()
            );
            return;
        }

        // Test option: starts the fallback timer but never shows, so onFallbackTimeout reports a
        // fail-to-show.
        if (this.featureProvider.isEnabled(AdsFeatureFlag.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            FAdsUtils.logDebug("!!!_ATTENTION_!!! Rewarded option fail to show is enabled.");
            this.startFallback();
            return;
        }

        // The fallback timer starts before show, so if onAdShowedFullScreenContent does not arrive
        // in time the fail-to-show path runs.
        this.startFallback();
        this.rewardedAd.show(this.activity, this);
    }

    void cancelFallbackTimer() {
        this.fallbackTimer.cancelTimer("rewarded");
    }

    boolean isClosed() {
        return this.closed;
    }

    /**
     * True only if an ad is held, its ad unit matches the current adUnitId and the states are not
     * marked broken. An ad loaded for an older unit therefore counts as not loaded once new params
     * are applied.
     */
    boolean isRewardedLoaded() {
        return this.rewardedAd != null && this.rewardedAd.getAdUnitId().equals(this.adUnitId) && this.isRewardStatesValid();
    }

    /**
     * Only stores the params; they take effect at the next request.
     */
    void setPendingParams(@NonNull final FAdsParams params) {
        this.pendingParams = params;
        FAdsUtils.logDebug("rewarded setFadsParamsUpdated ok " + params);
    }

    /**
     * Ignored when nothing is pending or the pending rewarded ad unit is empty. Otherwise it
     * switches the ad unit, rebuilds the retry delays so the back-off restarts, and clears the
     * pending value so it is applied once.
     */
    private void applyPendingParams() {
        if (this.pendingParams == null || TextUtils.isEmpty(this.pendingParams.getAdUnitRewarded())) {
            return;
        }

        this.fadsParams = this.pendingParams;
        this.adUnitId = this.fadsParams.getAdUnitRewarded();
        this.retryTimeouts = new FAdsRetryTimeouts(15000L, this.pendingParams.getRewardedTimeouts());
        FAdsUtils.logDebug("rewarded, applied NEW AdUnitId: " + this.adUnitId);
        FAdsUtils.logDebug("rewarded, updated fAdsParams ok: " + this.pendingParams);
        this.pendingParams = null;
    }

    public void setActivity(final Activity newActivity) {
        this.activity = newActivity;
    }

    void setFallbackCallback(final FAdsCallback callback) {
        this.fallbackTimer.setFallbackCallback(callback);
    }

    /**
     * The timer runs onFallbackTimeout unless cancelFallbackTimer is called first, by a show or a
     * playback error.
     */
    private void startFallback() {
        this.fallbackTimer.startTimer("rewarded", this::onFallbackTimeout);
    }

    // Runs when the ad did not show in time: marks the state as broken and reports a fail-to-show.
    private void onFallbackTimeout() {
        // Marking the states broken makes isRewardedLoaded false, and clearing showCalled lets the
        // next loadAd replace the ad that never appeared; this method does not start that load
        // itself.
        this.setQueueRewardStatesBroken(true);
        this.setShowCalled(false);

        if (this.featureProvider.isEnabled(AdsFeatureFlag.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            this.notifyFailToShow("TestFailToShow", new CustomAdError(CustomAdError.CustomAdErrorType.AD_FAIL_TO_SHOW_REWARD).toLoadAdError());
        } else {
            this.notifyFailToShow(null, new CustomAdError(CustomAdError.CustomAdErrorType.AD_FAIL_TO_SHOW_REWARD).toLoadAdError());
        }
    }

    /**
     * Does nothing while inactive. A loadInProgress flag older than 120000 ms is dropped: a load
     * started 130 s ago with no callback is retried, while one started 60 s ago still blocks
     * loadAd.
     */
    protected void loadIfActive() {
        if (!this.active) {
            return;
        }

        if (this.loadInProgress) {
            long elapsed = SystemClock.elapsedRealtime() - this.loadStartTime;

            if (elapsed > PROTECTION_TIMEOUT_MILLIS) {
                this.loadInProgress = false;
            }
        }

        this.loadAd();
    }

    /**
     * Returns without a request if a usable ad is held, a load is running, a retry is posted, a
     * show is pending or no activity is set.
     */
    private void loadAd() {
        if (this.isRewardedLoaded() || this.loadInProgress || this.retryScheduled || this.isShowCalled() || this.activity == null) {
            return;
        }

        // Clears the reward flags and applies pending params before the request, so the new ad
        // unit and retry delays are the ones used.
        this.resetState();
        this.applyPendingParams();
        this.loadStartTime = SystemClock.elapsedRealtime();
        this.loadInProgress = true;
        this.timer.stopTimer("rewarded");

        final AdRequest.Builder builder = new AdRequest.Builder();
        final Bundle nonPersonalizedBundle = AdRequestExtras.instance.getNonPersonalizedAdsBundle();
        final Bundle rdpBundle = AdRequestExtras.instance.getRdpBundle(this.activity);

        if (nonPersonalizedBundle != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedBundle);
        }

        // When a restricted-data bundle exists, it is merged with the non-personalized keys, so
        // the bundle added here carries both sets of keys.
        if (rdpBundle != null) {
            final Bundle extras = new Bundle();
            if (nonPersonalizedBundle != null) {
                extras.putAll(nonPersonalizedBundle);
            }
            extras.putAll(rdpBundle);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        FAdsWaterfall.setRewardedTimeWaterfall();
        // The result arrives on this object through onAdLoaded or onAdFailedToLoad.
        RewardedAd.load(this.activity, this.adUnitId, builder.build(), this);

        this.params.clear();
        this.params.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        this.params.put("adUnit", this.adUnitId);
        FAdsUtils.addMediationTag(this.params);
        FAdsUtils.logWithParams("rewarded request", this.params);

        if (this.listener != null) {
            this.listener.FAdsEvent("ad_rewarded_request", this.params, LogLevel2.IMPORTANT.getLevel());
        }

        // Cleared only after the request has been sent, so a new ad is not judged by the broken
        // state of the old one.
        this.setQueueRewardStatesBroken(false);
    }

    protected Activity getActivity() {
        return this.activity;
    }

    @Nullable
    public String getPlacement() {
        return this.placement;
    }

    public void setPlacement(@Nullable final String placement) {
        this.placement = placement;
    }

    public boolean isShowCalled() {
        return this.showCalled;
    }

    public void setShowCalled(final boolean called) {
        this.showCalled = called;
    }

    @Nullable
    public String getTag() {
        return this.tag;
    }

    public void setTag(@Nullable final String newTag) {
        this.tag = newTag;
    }

    /**
     * Going inactive makes loadIfActive return, and a null activity makes loadAd return. Any
     * exception raised during teardown is caught and logged.
     */
    public void destroy() {
        try {
            this.setActive(false);
            this.rewardedAd = null;
            this.activity = null;
            this.timer.stopTimer("rewarded");
            FAdsUtils.logDebug("rewarded try to destroyRewardedVideo ");
            // Always logs false here, because the ad was just set to null.
            FAdsUtils.logDebug("rewarded hasVideo video for adUnitId: " + this.isRewardedLoaded());
        } catch (Exception e) {
            FAdsUtils.logDebug("rewarded destroy error: " + e.getLocalizedMessage());
        }
    }

    String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * Uses the SystemClock.elapsedRealtime time base, so it can only be compared with other
     * elapsedRealtime values.
     */
    long getLastEventTime() {
        return this.lastEventTime;
    }

    boolean isLoadInProgress() {
        return this.loadInProgress;
    }

    /**
     * Only the broken flag feeds into isRewardedLoaded.
     */
    private boolean isRewardStatesValid() {
        return !this.queueRewardStatesBroken;
    }

    /**
     * Also set by this class after the fallback and close-protection timeouts, and cleared after
     * each new request.
     */
    void setQueueRewardStatesBroken(final boolean broken) {
        this.queueRewardStatesBroken = broken;
    }
}
