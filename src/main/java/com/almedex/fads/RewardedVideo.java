/*
 * Wraps the MoPub rewarded-ad SDK for one ad unit: it requests and shows ads, takes the SDK's
 * callbacks, and turns each step into an event map that is logged and passed to FAdsListener.
 * Every request goes through loadRewarded, which runs only while active and skips when an ad is
 * ready, a request is in flight or a delayed retry is pending; failures retry after the request
 * delay, and closes retry after three seconds. Showing starts a fail-to-show timer that later
 * callbacks cancel; if it fires, the states are marked broken so isRewardedLoaded reports false
 * until the next request. One map field is cleared and refilled for every event.
 */
package com.almedex.fads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.almedex.FAdsWaterfall;
import com.almedex.admobmediation.FAdsConnectivity;
import com.almedex.admobmediation.FAdsLineItemParser;
import com.almedex.admobmediation.FAdsLogger;
import com.almedex.admobmediation.FAdsRequestDelay;
import com.almedex.admobmediation.FAdsState;
import com.almedex.admobmediation.FadsCache;
import com.almedex.applovinmax.FAdsProtectionTimer;
import com.almedex.applovinmax.FadsFailToShowUseCase;
import com.almedex.applovinmax.FunctionCallback;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAdManager;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class RewardedVideo implements MoPubRewardedAdListener {
    /**
     * Two minutes, 120000 ms; a request still flagged as in flight for longer than this counts as
     * stale, and loadRewarded may send a new one.
     */
    private static final long GAP = 2 * 60 * 1000;
    /**
     * Runs the recovery callback given in enableProtectionInCaseClosedStateNotReceived; it is
     * stopped on close, on load failure and in destroy.
     */
    private final FAdsProtectionTimer fadsClosedStateManager;
    private String adUnitId;
    private FAdsListener listener;
    private Activity activity;
    private FAdsRequestDelay requestDelay;
    private Handler handler;
    /**
     * Starts true, so no impression counts as real before the first start callback; start sets it
     * false, and close or protection recovery set it true again.
     */
    private boolean isRewardedClosed = true;
    /**
     * Gate for loadRewarded: while false, no request is sent and load failures schedule no retry.
     */
    private boolean active;
    /**
     * Shared by every event: each handler clears it and refills it, so the map passed to the
     * listener is the same instance and the next event rewrites it.
     */
    private HashMap<String, String> map = new HashMap<>();
    private String network = "";
    private String lineItem = "";
    /**
     * Makes only the first load outcome ("1" for success, "0" for failure) get stored through
     * FAdsLogger.
     */
    private boolean firstAnswer = true;
    /**
     * Time of the last request, compared with GAP to expire a stuck in-flight flag.
     */
    private long timeAfterRequest;
    /**
     * True from a request until a callback clears it; while true, loadRewarded sends nothing more.
     */
    private boolean isRewardedStartLoad;
    /**
     * True while a delayed retry is posted, so loadRewarded does not request before that retry
     * runs.
     */
    private boolean isTimerRestartStarted;

    private String placement = null;
    private String analyticsTag = null;

    /**
     * Pending parameters from setFadsParamsUpdated; they are applied and dropped at the next
     * loadRewarded call that passes the active check.
     */
    private FAds.FAdsParams newFAdsParams = null;
    private final FadsFailToShowUseCase fadsFailToShowUseCase;
    private boolean isShowCalled = false;
    private boolean isRewardedImpressionReceived = false;
    /**
     * Updated when an ad starts, completes and closes.
     */
    private long timeStampRewarded;
    /**
     * While true, isRewardedLoaded reports false even if the SDK holds a cached ad; the
     * fail-to-show timer and protection recovery set it, and each new request clears it.
     */
    private boolean isQueueRewardStatesBroken = false;

    void setQueueRewardStatesBroken(boolean isQueueRewardStatesBroken) {
        this.isQueueRewardStatesBroken = isQueueRewardStatesBroken;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void analyticsTag(String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAnalyticsTag() {
        return analyticsTag;
    }

    /**
     * Builds the request delay from a 15000 value and the configured rewarded delay, binds the
     * handler to the activity's main looper so posted retries run there, and registers this object
     * with MoPubRewardedAds as the rewarded listener.
     */
    public RewardedVideo(Activity activity, FAds.FAdsParams fAdsParams, FAdsListener listener) {
        fadsClosedStateManager = new FAdsProtectionTimer(activity);
        this.adUnitId = fAdsParams.adUnitRewarded;
        this.listener = listener;
        this.activity = activity;
        this.requestDelay = new FAdsRequestDelay(15000, fAdsParams.rewardedRequestDelay);
        this.handler = new Handler(activity.getMainLooper());
        this.fadsFailToShowUseCase = new FadsFailToShowUseCase(activity);
        MoPubRewardedAds.setRewardedAdListener(this);
    }

    /**
     * The in-flight flag is expired first: with a request at t=0, a call at t=130000 gives 130000
     * > 120000 and clears it, while a call at t=60000 leaves it set and the later check returns.
     */
    protected void loadRewarded() {
        if (!active) return;
        if (isRewardedStartLoad && System.currentTimeMillis() - timeAfterRequest > GAP) {
            isRewardedStartLoad = false;
        }
        // Pending parameters are applied before the loaded check, so both that check and the
        // request use the new ad unit id.
        if (newFAdsParams != null) {
            this.adUnitId = newFAdsParams.adUnitRewarded;
            this.requestDelay = new FAdsRequestDelay(15000, newFAdsParams.rewardedRequestDelay);
            FAdsUtils.writeLogs("rewarded, applied NEW AdUnitId: " + adUnitId);
            FAdsUtils.writeLogs("rewarded, updated fAdsParams ok: " + newFAdsParams);
            newFAdsParams = null;
        }
        if (isRewardedLoaded() || isRewardedStartLoad || isTimerRestartStarted) return;
        // The timestamp and flag are set before the SDK call, so any load attempt made meanwhile
        // is blocked.
        timeAfterRequest = System.currentTimeMillis();
        isRewardedStartLoad = true;
        FAdsWaterfall.setRewardedTimeWaterfall();
        MoPubRewardedAds.loadRewardedAd(adUnitId);
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("adUnit", adUnitId);
        FAdsUtils.writeLogs("rewarded request", map);
        if (listener != null) listener.FAdsEvent("ad_rewarded_request", map, null);
        // A fresh request clears the broken flag, so isRewardedLoaded can report true again once
        // this load succeeds.
        setQueueRewardStatesBroken(false);
    }

    protected Activity getCurrentActivity() {
        return activity;
    }

    /**
     * Stores placement and tag for the later impression and click events, then sends an
     * ad_rewarded_show event with revenue from the current impression data. If no usable ad is
     * ready, nothing is shown and a load is tried instead.
     */
    void showRewarded(String placement, String analyticsTag) {
        setPlacement(placement);
        analyticsTag(analyticsTag);
        ImpressionData impressionData = getMoPubImpressionData();
        String revenue = null;
        if (impressionData != null) {
            revenue = FAdsUtils.sendImpressionData(listener, impressionData, getAdUnitId());
        }
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        if (!TextUtils.isEmpty(revenue)) {
            map.put("revenue", revenue);
        }
        setUpAdGroupNameFromImpressionData(impressionData, map);
        map.put("placement", placement == null ? "" : placement);
        // The cached response id is preferred; when it is empty, the SDK response's DSP creative
        // id is used, or its plain creative id.
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        } else {
            setUpMoPubCreativeId(map);
        }
        FAdsUtils.writeLogs("rewarded show called", map);
        if (listener != null) listener.FAdsEvent("ad_rewarded_show", map, null);
        if (isRewardedLoaded()) {
            // The timer starts before showRewardedAd, so it also covers a show that never produces
            // a start or error callback.
            startTimerFailToShow();
            MoPubRewardedAds.showRewardedAd(adUnitId);
        } else loadRewarded();
    }

    String getAdUnitId() {
        return adUnitId;
    }

    void setFadsParamsUpdated(FAds.FAdsParams fAdsParams) {
        this.newFAdsParams = fAdsParams;
        FAdsUtils.writeLogs("rewarded setFadsParamsUpdated ok " + fAdsParams);
    }

    /**
     * Needs both an ad cached in the SDK for the current unit and queue states that are not marked
     * broken.
     */
    boolean isRewardedLoaded() {
        return MoPubRewardedAds.hasRewardedAd(adUnitId) && checkCustomRewardedStateInCaseMopubCachedWrongAd();
    }

    boolean isRewardedStartLoad() {
        return isRewardedStartLoad;
    }

    long getTimeStampRewarded() {
        return timeStampRewarded;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only a change from inactive to active, made while no request is in flight, posts a check one
     * second later: it loads when no ad is ready and no show was called, or else starts the
     * closed-state protection. Every other call only logs. In all cases the field ends equal to
     * the argument.
     */
    void setActive(boolean active) {
        boolean isNeedActiveReward = active && active != this.active;
        if (isNeedActiveReward && !isRewardedStartLoad) {
            this.active = true;
            FAdsUtils.writeLogs("rewarded setActive: " + active);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted check runs one second later, so a call to setActive(false) within
                    // that second makes loadRewarded return at once.
                    if (!isRewardedLoaded() && !isShowCalled()) {
                        loadRewarded();
                    } else {
                        enableProtectionInCaseClosedStateNotReceived();
                        FAdsUtils.writeLogs("rewarded postDelayed setActive Error: ");
                        FAdsUtils.writeLogs("rewarded postDelayed setActive isRewardedLoaded: " + isRewardedLoaded());
                        FAdsUtils.writeLogs("rewarded postDelayed setActive isQueueRewardStatesBroken: " + isQueueRewardStatesBroken);
                        FAdsUtils.writeLogs("rewarded postDelayed setActive isShowCalled(): " + isShowCalled());
                    }
                }
            }, 1000);
        } else {
            FAdsUtils.writeLogs("rewarded setActive Error isRewardedStartLoad: " + isRewardedStartLoad);
            FAdsUtils.writeLogs("rewarded setActive Error active: " + active);
        }
        this.active = active;
    }

    boolean isRewardedClosed() {
        return isRewardedClosed;
    }

    public boolean isShowCalled() {
        return isShowCalled;
    }

    /**
     * Setter named like its getter; callbacks use it to clear the flag.
     */
    public void isShowCalled(boolean showCalled) {
        isShowCalled = showCalled;
    }

    public void setRewardedImpressionReceived(boolean rewardedImpressionReceived) {
        isRewardedImpressionReceived = rewardedImpressionReceived;
    }

    void cancelTimerFailToShow() {
        fadsFailToShowUseCase.cancelTimer("rewarded");
    }

    void setUpCallbackFailToShow(FunctionCallback functionCallback) {
        this.fadsFailToShowUseCase.setUpCallbackFailToShow(functionCallback);
    }

    /**
     * Interface rewarded methods
     **/

    @Override
    public void onRewardedAdLoadSuccess(String adUnitId) {
        // Network and line item come from the manager's current response; when there is none, the
        // values from the previous load stay in place.
        AdResponse adResponse = MoPubRewardedAdManager.getAdResponse();
        if (adResponse != null) {
            String baseAdClassName = adResponse.getBaseAdClassName();
            network = FAdsLineItemParser.getNetworkName(baseAdClassName);
            Map<String, String> serverExtras = adResponse.getServerExtras();
            lineItem = FAdsLineItemParser.parseLineItem(network, serverExtras);
        }
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        } else setUpMoPubCreativeId(map);
        setUpAdGroupNameFromImpressionData(getMoPubImpressionData(), map);
        FAdsUtils.writeLogs("rewarded loaded (lineitem = " + lineItem + ")", map);
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_cached", map, FAdsService.FIREBASE.toString());
        // A success clears the in-flight flag and resets requestDelay, whose getDelay supplies the
        // wait before a retry after failures.
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true, null);
        isRewardedStartLoad = false;
        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "1");
        }
        requestDelay.resetDelay();
    }

    @Override
    public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        // This error code is ignored entirely: no event is sent, no retry is scheduled and no flag
        // changes.
        if (errorCode == MoPubErrorCode.AD_SHOW_ERROR_CUSTOM) return;
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, false, errorCode.toString());
        // A failure also cancels any pending fail-to-show timer and stops the closed-state
        // protection further down.
        cancelTimerFailToShow();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("error", errorCode.toString());
        map.put("adUnit", adUnitId);
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
        FAdsUtils.writeLogs("rewarded failed to load. error code = " + errorCode.toString(), map);
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_failed", map, FAdsService.FIREBASE.toString());
        fadsClosedStateManager.stopProtection("rewarded");
        // A retry is only scheduled while active; isTimerRestartStarted blocks other requests
        // until the posted run clears it and calls loadRewarded after requestDelay.getDelay() ms.
        if (active) {
            isTimerRestartStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTimerRestartStarted = false;
                    loadRewarded();
                }
            }, requestDelay.getDelay());
        }
        isRewardedStartLoad = false;
        isShowCalled(false);
        setRewardedImpressionReceived(false);

        if (firstAnswer) {
            firstAnswer = false;
            FAdsLogger.storeLog(FAdsState.LOAD_REWARDED, "0");
        }

    }

    @Override
    public void onRewardedAdStarted(String adUnitId) {
        // Marks the ad open and the impression real, so checkIsRealImpressionReceived stays true
        // until close; cancelling the timer here means a started ad never reports failtoshow.
        isRewardedClosed = false;
        cancelTimerFailToShow();
        setRewardedImpressionReceived(true);
        timeStampRewarded = System.currentTimeMillis();
        ImpressionData impressionData = getMoPubImpressionData();
        String revenue = null;
        if (impressionData != null) {
            revenue = FAdsUtils.sendImpressionData(listener, impressionData, getAdUnitId());
        }
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        setUpAdGroupNameFromImpressionData(impressionData, map);
        if (!TextUtils.isEmpty(revenue)) {
            map.put("revenue", revenue);
        }
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
        FAdsUtils.writeLogs("rewarded show", map);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_impression", map, null);
        }
        // Also clears a stuck in-flight flag, so the next loadRewarded is not blocked by it.
        isRewardedStartLoad = false;
    }

    @Override
    public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {
        // Playback failure cancels the timer and reports failtoplay.
        cancelTimerFailToShow();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
        FAdsUtils.writeLogs("rewarded playback error", map);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoplay", map, null);
        }
        // loadRewarded runs while isRewardedStartLoad still has its earlier value, so it requests
        // only if no load was in flight; the flag is cleared afterwards.
        loadRewarded();
        isRewardedStartLoad = false;
        isShowCalled(false);
        setRewardedImpressionReceived(false);

    }

    @Override
    public void onRewardedAdClicked(String adUnitId) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        map.put("placement", getPlacement() == null ? "" : getPlacement());
        map.put("tag", getAnalyticsTag() != null ? getAnalyticsTag() : "");
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        }
        FAdsUtils.writeLogs("rewarded clicked", map);
        if (listener != null) listener.FAdsEvent("ad_rewarded_click", map, null);
        isRewardedStartLoad = false;
    }

    @Override
    public void onRewardedAdClosed(String adUnitId) {
        // Close resets the show state and deletes the cached response id, so creative ids in later
        // events fall back to the SDK's response.
        isRewardedClosed = true;
        isShowCalled(false);
        setRewardedImpressionReceived(false);
        timeStampRewarded = System.currentTimeMillis();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        FadsCache.deleteRewardedResponseId();
        FAdsUtils.writeLogs("rewarded closed", map);
        if (listener != null) listener.FAdsEvent("ad_rewarded_close", map, null);
        isRewardedStartLoad = false;
        // The flag blocks other loads during the three-second wait, then the posted run clears it
        // and requests the next ad.
        isTimerRestartStarted = true;
        fadsClosedStateManager.stopProtection("rewarded");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isTimerRestartStarted = false;
                loadRewarded();
            }
        }, 3 * 1000);
    }

    @Override
    public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward moPubReward) {
        timeStampRewarded = System.currentTimeMillis();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", getAdUnitId());
        FAdsUtils.writeLogs("rewarded completed", map);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_shouldreward", map, null);
            listener.FAdsShouldReward();
        }
    }

    /**
     * Drops the activity reference and stops protection; any exception while doing so is logged
     * rather than thrown.
     */
    public void destroy() {
        try {
            activity = null;
            fadsClosedStateManager.stopProtection("rewarded");
            FAdsUtils.writeLogs("rewarded try to destroyRewardedVideo ");
            FAdsUtils.writeLogs("rewarded hasVideo video for adUnitId: " + isRewardedLoaded());
        } catch (Exception e) {
            FAdsUtils.writeLogs("rewarded destroy error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Impression data of the manager's current response, or null when there is no response.
     */
    private ImpressionData getMoPubImpressionData() {
        AdResponse adResponse = MoPubRewardedAdManager.getAdResponse();
        return (adResponse != null) ? adResponse.getImpressionData() : null;
    }

    /**
     * Adds adgroup_name only when impression data exists and its group name is not empty.
     */
    private void setUpAdGroupNameFromImpressionData(ImpressionData impressionData, HashMap<String, String> args) {
        if (impressionData != null) {
            String adGroupName = impressionData.getAdGroupName();
            if (!TextUtils.isEmpty(adGroupName)) {
                args.put("adgroup_name", adGroupName);
            }
        }
    }

    private void setUpMoPubCreativeId(HashMap<String, String> args) {
        String creativeId = getMoPubCreativeId();
        if (!TextUtils.isEmpty(creativeId)) {
            args.put("creative_id", creativeId);
        }
    }

    /**
     * Prefers the DSP creative id and falls back to the plain creative id; returns null when the
     * manager has no response.
     */
    private String getMoPubCreativeId() {
        String creativeId = null;
        AdResponse adResponse = MoPubRewardedAdManager.getAdResponse();
        if (adResponse != null) {
            creativeId = adResponse.getDspCreativeId();
            String creat = adResponse.getCreativeId();
            FAdsUtils.writeLogs("rewarded dspCreativeId: " + creativeId);
            FAdsUtils.writeLogs("rewarded creativeId: " + creat);
            if (TextUtils.isEmpty(creativeId)) {
                creativeId = creat;
            }
        }
        return creativeId;
    }

    /**
     * If no start, show-error or load-failure callback cancels the timer first, the callback marks
     * states broken, clears show and impression flags, sends failtoshow and then calls the
     * manager's invokeArtificialFeild.
     */
    private void startTimerFailToShow() {
        fadsFailToShowUseCase.startTimerFailToShow("rewarded", new FunctionCallback() {
            @Override
            public void invoke() {
                setQueueRewardStatesBroken(true);
                isShowCalled(false);
                setRewardedImpressionReceived(false);
                sendEventFailToShow();
                invokeArtificialFeild();
            }
        });
    }

    /**
     * This event carries only network and creative id, with no connection or ad unit entries.
     */
    private void sendEventFailToShow() {
        map.clear();
        map.put("network", network);
        String creativeId = FadsCache.getRewardedResponseId();
        if (!TextUtils.isEmpty(creativeId)) {
            map.put("creative_id", creativeId);
        } else setUpMoPubCreativeId(map);
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_failtoshow", map, null);
        }
    }

    /**
     * Returns without a timer unless a real impression (started, not closed) or a show call is
     * recorded. Recovery resets every flag and marks states broken, so isRewardedLoaded is false
     * and loadRewarded, if active, sends a request that clears the broken flag.
     */
    protected void enableProtectionInCaseClosedStateNotReceived() {
        if (!checkIsRealImpressionReceived() && !isShowCalled()) {
            FAdsUtils.writeLogs("reward enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: " + checkIsRealImpressionReceived());
            FAdsUtils.writeLogs("reward enableProtectionInCaseClosedStateNotReceived isShowCalled: " + isShowCalled());
            return;
        }
        fadsClosedStateManager.startProtection("reward", new FunctionCallback() {
            @Override
            public void invoke() {
                FAdsUtils.writeLogs("rewarded stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                isShowCalled(false);
                isRewardedStartLoad = false;
                isRewardedClosed = true;
                isShowCalled = false;
                isTimerRestartStarted = false;
                setRewardedImpressionReceived(false);
                setQueueRewardStatesBroken(true);
                loadRewarded();
            }
        });
    }

    /**
     * True only between a start callback and the matching close or recovery.
     */
    private boolean checkIsRealImpressionReceived() {
        return !isRewardedClosed() && isRewardedImpressionReceived;
    }

    private boolean checkCustomRewardedStateInCaseMopubCachedWrongAd() {
        return !isQueueRewardStatesBroken;
    }

    /**
     * Any exception from the manager call is logged and not passed on.
     */
    private void invokeArtificialFeild() {
        try {
            MoPubRewardedAdManager.invokeArtificialFeild(adUnitId);
        } catch (Exception e) {
            FAdsUtils.writeLogs("reward invokeArtificialFeild error: " + e.getLocalizedMessage());
        }
    }

}
