/*
 * Keeps one AdMob interstitial slot loaded, shows it on request, reports each lifecycle step as an
 * analytics event and starts a new load after every close or failure. Loading runs loadAd →
 * biddingApi.loadAd → loadWithRequest → InterstitialAd.load, whose callbacks store the ad and
 * attach the full-screen and paid-event listeners. Showing runs showAd → show, which arms a
 * fail-to-show timer before InterstitialAd.show. The flags active, loadStarted, delayPending,
 * loaded, rewardStatesBroken, showCalled and closed are shared by all callbacks and decide whether
 * a new load may start. Reloads are posted on a main-looper Handler, and one reused eventParams
 * map carries every event's parameters.
 */
package com.almedex.admobmediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.almedex.admobmediation.bidding.BiddingAPI;
import com.almedex.admobmediation.bidding.BiddingInterstitial;
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider;
import com.almedex.admobmediation.featureprovider.FeatureFlags;
import com.almedex.admobmediation.mappers.NetworkParamValueMapper;
import com.almedex.admobmediation.networks.AmazonNetwork;
import com.almedex.admobmediation.networks.FadsAdMobNetwork;
import com.almedex.admobmediation.reporting.FadsUserReportingCommonAPI;
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.admobmediation.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.admobmediation.usecases.FAdsEventImmediatelyUseCase;
import com.almedex.admobmediation.usecases.FAdsInterstitialReportingThresholdUseCase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashMap;
import java.util.UUID;

/**
 * Helper Class for Interstitial Ad showing.
 */
class FAdsV4Interstitial {

    /**
     * One map is reused by every event; each reporter clears and refills it, so listeners receive
     * this same instance, which the next event overwrites.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();

    private Activity activity;

    /**
     * Holds the ad from onAdLoaded until it is dismissed, fails to show or fails to load, or the
     * slot is destroyed; null means nothing is ready to show.
     */
    private InterstitialAd interstitialAd;
    private FAdsAdmobMediationListener mediationListener;

    private String adUnitId;

    /**
     * When false, loadAd returns at once and dismissal or retry posts no reload; setActive changes
     * it.
     */
    private boolean active;

    /**
     * Set by a successful load and cleared once the ad is shown or dismissed; isLoaded also
     * requires rewardStatesBroken to be false.
     */
    private boolean loaded;
    /**
     * SystemClock.elapsedRealtime() in milliseconds, written both when the ad appears and when it
     * is dismissed.
     */
    private long lastShownTime;

    /**
     * Gives the wait before a retry after a failed load; built with 15000L and the configured
     * interstitial delay, reset after a successful load, and rebuilt when pending params are
     * applied.
     */
    private FAdsRequestDelay requestDelay;
    /**
     * True while a delayed reload is posted on the handler, so any loadAd call made in that window
     * returns without starting a second request.
     */
    private boolean delayPending;

    private final Handler handler;
    /**
     * New parameters are held here and swapped in only at the start of the next loadAd, so an ad
     * unit never changes in the middle of a request.
     */
    @Nullable
    private FAdsParams pendingParams = null;

    private FAdsParams fAdsParams;
    /**
     * Only the result of the first load attempt, success or failure, is stored through FAdsLogger.
     */
    private boolean firstLoad = true;
    private final FadsUserReportingCommonAPI reportingApi;

    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;

    /**
     * Captured from the loaded ad's response and reused by the click, show, impression and failure
     * events until the next load replaces them.
     */
    @Nullable
    private String creativeId = "";
    @Nullable
    private String network = "";

    /**
     * Only cleared inside this class; it becomes true only through setShowCalled, and it blocks
     * the delayed load in setActive.
     */
    private boolean showCalled = false;
    private boolean impressionReceived = false;
    /**
     * Starts true, turns false when the ad appears, and turns true again on dismissal or
     * closed-state recovery.
     */
    private boolean closed = true;
    /**
     * When true, isLoaded reports false even if an ad was cached; set after a show failure or
     * recovery, and cleared by the next loadWithRequest.
     */
    private boolean rewardStatesBroken = false;
    /**
     * Set when loadAd begins a request and cleared by the load callbacks, show, dismissal, retry
     * and recovery; while true, further loadAd calls are ignored.
     */
    private boolean loadStarted;
    private final FAdsFailToShowTimer timeoutTracker;
    private final BiddingAPI biddingApi = new BiddingInterstitial();
    private FAdsBackgroundTimeTrackingUseCase backgroundTimeTracking;
    private FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase;

    public FAdsV4Interstitial(@NonNull Activity activity,
                      @NonNull FAdsParams fAdsParams,
                      FAdsAdmobMediationListener fAdsEventListener,
                      FadsUserReportingCommonAPI reportingApi,
                      FAdsCustomAdImpressionUseCase customAdImpressionUseCase,
                      FeatureFlagProvider featureFlagProvider,
                      FAdsBackgroundTimeTrackingUseCase backgroundTimeTracking,
                      FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase) {
        // stateTimer, customImpressionUseCase and featureFlagProvider are final fields declared
        // further down but still assigned here.
        this.stateTimer = new FAdsSkippedClosedStateTimer(activity);
        this.fAdsParams = fAdsParams;
        this.customImpressionUseCase = customAdImpressionUseCase;
        this.featureFlagProvider = featureFlagProvider;
        this.requestDelay = new FAdsRequestDelay(15000L, fAdsParams.getInterstitialRequestDelay());
        this.adUnitId = fAdsParams.getAdUnitInterstitial();
        this.activity = activity;
        mediationListener = fAdsEventListener;

        this.reportingApi = reportingApi;
        handler = new Handler(Looper.getMainLooper());
        timeoutTracker = new FAdsFailToShowTimer(activity);
        this.backgroundTimeTracking = backgroundTimeTracking;
        this.reportingThresholdUseCase = reportingThresholdUseCase;
        // Starts the first load only if the app is in the foreground: setActive(true) posts a load
        // one second later, while false just stores the flag.
        setActive(SystemDeviceManager.isAppInForegroundMode());
    }

    /**
     * Runs when the fail-to-show timer fires because the ad never appeared; marking the state
     * broken makes isLoaded false so the next loadAd requests a fresh ad.
     */
    private void reportShowFailure() {
        // With the test flag set, the event carries "TestFailToShow" as network; otherwise null
        // makes sendShowFailedEvent fall back to the stored network.
        String alternativeNetwork = featureFlagProvider.isFeatureEnabled(
                FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW) ? "TestFailToShow" : null;
        setRewardStatesBroken(true);
        setShowCalled(false);
        sendShowFailedEvent(
                alternativeNetwork,
                new AdMobCustomError(AdMobCustomError.Errors.AD_FAIL_TO_SHOW_INTER).getAdError()
        );
    }


    /**
     * Must run after interstitialAd is assigned; the callback object is attached to that specific
     * ad instance and does nothing if no ad is held.
     */
    private void attachFullScreenCallback() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            eventParams.clear();
                            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                            eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
                            eventParams.put("adUnit", adUnitId);
                            eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
                            eventParams.put("tag", getTag() == null ? "" : getTag());
                            FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
                            FAdsUtils.setMediationVersionV4(eventParams);
                            // The click is passed to background-time tracking before EVENT_ID and
                            // USER_ID are added, so that call gets the map without those two keys.
                            backgroundTimeTracking.clickFromSDK("ad_interstitial_click",
                                    eventParams);

                            eventParams.put("EVENT_ID", UUID.randomUUID().toString());
                            eventParams.put("USER_ID", fAdsParams.getUserId());

                            FAdsUtils.writeLogs("interstitial clicked", eventParams);
                            if (mediationListener != null) {
                                mediationListener.FAdsEventImmediately("ad_interstitial_click", eventParams, EventLevel.IMPORTANT.level());
                                // The same map is sent twice, once as a plain immediate event and
                                // once under the Adjust token that the use case looks up for
                                // "ad_interstitial_click".
                                mediationListener.FAdsEventImmediatelyAdjust(FAdsEventImmediatelyUseCase.Companion.getAdjustToken("ad_interstitial_click"), eventParams, EventLevel.IMPORTANT.level());
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Each ad can be shown once, so the reference is dropped and all show
                            // flags are reset before a replacement is requested.
                            interstitialAd = null;
                            showCalled = false;
                            closed = true;
                            setImpressionReceived(false);
                            lastShownTime = SystemClock.elapsedRealtime();
                            eventParams.clear();
                            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                            eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
                            eventParams.put("adUnit", adUnitId);
                            FAdsUtils.setMediationVersionV4(eventParams);
                            FAdsUtils.writeLogs("interstitial closed", eventParams);
                            if (mediationListener != null) {
                                mediationListener.FAdsEvent("ad_interstitial_close", eventParams, EventLevel.IMPORTANT.level());
                            }
                            // Clearing loadStarted here is what lets the delayed loadAd below pass
                            // its in-progress check.
                            loaded = false;
                            loadStarted = false;
                            // Ends the closed-state protection, since the close callback it
                            // watches for has now arrived.
                            stateTimer.stopProtection("interstitial");
                            // The reload waits one second; delayPending blocks other loadAd calls
                            // until the posted task runs, and nothing is posted if the slot went
                            // inactive.
                            if (active) {
                                delayPending = true;
                                handler.postDelayed(() -> {
                                    delayPending = false;
                                    loadAd();
                                }, 1000);
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                            // Uses the unit id from the ad object itself and the network and
                            // creative captured at load time for the fail-to-play event.
                            onShowFailed(interstitialAd.getAdUnitId(), network, creativeId, adError);
                        }

                        @Override
                        public void onAdImpression() {
                            FAdsUtils.writeLogs("interstitial impression callback");
                        }


                        // closed=false plus impressionReceived=true is the pair that
                        // isRealImpressionReceived checks later in checkClosedStateProtection.
                        @Override
                        public void onAdShowedFullScreenContent() {
                            closed = false;
                            setImpressionReceived(true);
                            lastShownTime = SystemClock.elapsedRealtime();
                            FAdsUtils.writeLogs("interstitial shown");
                            loaded = false;
                            loadStarted = false;
                        }
                    }
            );
        }
    }

    private void attachPaidEventListener() {
        if (interstitialAd != null) {
            // The AdMob paid event supplies the AdValue; the revenue string built from it feeds
            // both the reporting threshold use case and the impression report.
            interstitialAd.setOnPaidEventListener(adValue -> {
                String revenue = FAdsUtils.sendImpressionDataAdMob(mediationListener, adValue, getAdUnitId(), network);
                reportingThresholdUseCase.invoke(revenue);

                reportImpression(revenue, adValue);
            });
        }
    }

    /**
     * Sends the show event and FAdsStartedFullscreen before anything else, then shows if an ad is
     * held or otherwise falls back to a new load.
     */
    private void show() {
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.writeLogs("interstitial show called", eventParams);
        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_interstitial_show", eventParams, EventLevel.IMPORTANT.level());
            mediationListener.FAdsStartedFullscreen();
        }
        // Cleared before showing, so a second showAd cannot reuse the same ad object.
        loaded = false;
        if (interstitialAd != null) {
            // The timer is armed before show so that if no show callback arrives in time,
            // reportShowFailure runs.
            startShowProtection();
            interstitialAd.show(activity);
        } else {
            // No ad is held, so nothing is shown and a load is attempted instead; no fail-to-show
            // timer is armed on this branch.
            loadAd();
        }
    }

    /**
     * The timer is keyed "inter", the same key cancelShowProtection uses to stop it.
     */
    private void startShowProtection() {
        timeoutTracker.startTimer(
                "inter",
                this::reportShowFailure
        );
    }

    /**
     * Entry point for every load; the checks below make it safe to call repeatedly from callbacks,
     * timers and setActive.
     */
    protected void loadAd() {
        if (!active)
            return;
        // A request already running or a posted reload means a new one would duplicate it, so this
        // call is only logged.
        if (loadStarted || delayPending) {
            FAdsUtils.writeLogs("interstitial loading in process", eventParams);
            FAdsUtils.writeLogs("interstitial state, isInterstitialStartLoad: " + loadStarted + ", isShowCalled: " + showCalled);
            return;
        }

        loadStarted = true;
        // Pending params are applied before the request is built, so the new ad unit and delay
        // take effect for this load.
        applyPendingParams();

        // If an ad is already cached and not marked broken, no request is built.
        if (!isLoaded()) {
            // Any running closed-state protection is stopped before a new ad is requested.
            stateTimer.stopProtection("interstitial");
            AdRequest.Builder builder = new AdRequest.Builder();
            // Each helper may return null, in which case that network's extras are simply left off
            // the request.
            Bundle amazonBundle = AmazonNetwork.INSTANCE.amazonInterstitialBundle(fAdsParams);
            Bundle npaBundle = FadsAdMobNetwork.INSTANCE.checkNpaBundle();
            Bundle rdpBundle = FadsAdMobNetwork.INSTANCE.checkRdpBundle(activity);
            if (amazonBundle != null) {
                try {
                    // NoClassDefFoundError is caught too, so a missing Amazon adapter class at
                    // runtime only drops these extras instead of crashing the load.
                    builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, amazonBundle);
                } catch (final NoClassDefFoundError | Exception error) {
                    FAdsUtils.writeLogs("Inter addCustomEventExtrasBundle error: " + error.getLocalizedMessage());
                }
            }
            if (npaBundle != null) {
                builder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
            }
            // When both exist, a copy of rdpBundle with npaBundle's entries added is registered
            // under the same adapter class, so the combined extras carry both sets of keys.
            if (rdpBundle != null) {
                Bundle adMobExtras = new Bundle(rdpBundle);
                if (npaBundle != null) {
                    adMobExtras.putAll(npaBundle);
                }
                builder.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
            }

            // The bidding layer receives the builder and calls back with the builder to use; the
            // request is built and sent only from that callback.
            biddingApi.loadAd(
                    fAdsParams,
                    builder,
                    activity,
                    builderResult -> loadWithRequest(builderResult.build())
            );
        }
    }

    /**
     * Public entry for showing; two feature flags can force a test failure instead of a real show.
     */
    public void showAd() {

        // Fail-to-play test: any armed timer is cancelled and the failure path runs as if AdMob
        // had rejected the show, which also starts a reload.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.writeLogs("!!!_ATTENTION_!!! Interstitial option fail to play is enabled.");
            cancelShowProtection();
            onShowFailed(
                    getAdUnitIdFrom(interstitialAd),
                    "TestFailToPlay",
                    creativeId,
                    new AdMobCustomError(AdMobCustomError.Errors.AD_FAIL_TO_PLAY_INTER).getAdError()

            );
            return;
        }
        // Fail-to-show test: only the timer is armed and nothing is shown, so reportShowFailure
        // fires when it expires.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            FAdsUtils.writeLogs("!!!_ATTENTION_!!! Interstitial option fail to show is enabled.");
            startShowProtection();
            return;
        }
        show();
    }

    /**
     * Called after a failed load; every flag that could block loadAd is reset before the delayed
     * retry is posted.
     */
    private void scheduleRetry() {
        loaded = false;
        loadStarted = false;
        setShowCalled(false);
        setImpressionReceived(false);
        stateTimer.stopProtection("interstitial");

        if (active) {
            delayPending = true;
            // The wait comes from requestDelay.getDelay(); delayPending keeps other loadAd calls
            // out until the retry runs.
            handler.postDelayed(() -> {
                delayPending = false;
                loadAd();
            }, requestDelay.getDelay());
        }
    }

    long getLastShownTime() {
        return lastShownTime;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Example: loaded=true with rewardStatesBroken=true gives false, so loadAd requests a new ad
     * instead of trusting the cached one.
     */
    boolean isLoaded() {
        return loaded && !rewardStatesBroken;
    }

    public boolean isShowCalled() {
        return showCalled;
    }

    protected Activity getActivity() {
        return activity;
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    /**
     * A response without loaded-adapter info makes each getAdSource* helper below return an empty
     * string.
     */
    private boolean hasLoadedAdapterInfo(@NonNull InterstitialAd ad) {
        return ad.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    /**
     * Returns an empty string when there is no ad or the response has no id.
     */
    private String getResponseId(InterstitialAd ad) {
        if (ad != null && ad.getResponseInfo().getResponseId() != null) {
            return ad.getResponseInfo().getResponseId();
        }
        return "";
    }

    String getAdUnitId() {
        return adUnitId;
    }

    public void setImpressionReceived(boolean impressionReceived) {
        this.impressionReceived = impressionReceived;
    }


    void setRewardStatesBroken(boolean rewardStatesBroken) {
        this.rewardStatesBroken = rewardStatesBroken;
    }

    /**
     * Starts protection only when the ad is not closed and either a real impression arrived or
     * show was called; otherwise it just logs the two checks.
     */
    protected void checkClosedStateProtection() {
        // Example: closed=false, impressionReceived=true, showCalled=false makes
        // isRealImpressionReceived true, so the else branch starts the timer.
        if ((!isRealImpressionReceived() && !isShowCalled()) || isClosed()) {
            FAdsUtils.writeLogs("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: " + isRealImpressionReceived());
            FAdsUtils.writeLogs("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: " + isShowCalled());
        } else {
            // If the timer runs out before a close callback, this resets the slot as if the ad had
            // been dismissed.
            stateTimer.startProtection("interstitial", () -> {
                FAdsUtils.writeLogs("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
                setShowCalled(false);
                loadStarted = false;
                closed = true;
                showCalled = false;
                delayPending = false;
                setImpressionReceived(false);
                // Marking the state broken forces isLoaded to false so the following loadAd builds
                // a new request; loadWithRequest clears the mark again.
                setRewardStatesBroken(true);
                loadAd();
            });
        }
    }


    /**
     * Returns an empty string for a null ad, so it can be used when no ad is held.
     */
    private String getAdUnitIdFrom(InterstitialAd ad) {
        if (ad != null) {
            return ad.getAdUnitId();
        }
        return "";
    }


    /**
     * An impression only counts while the ad is still open.
     */
    private boolean isRealImpressionReceived() {
        return !isClosed() && impressionReceived;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    private final FAdsSkippedClosedStateTimer stateTimer;
    private final FAdsCustomAdImpressionUseCase customImpressionUseCase;
    private final FeatureFlagProvider featureFlagProvider;

    /**
     * After this, setActive(false) makes every loadAd call, including handler tasks still queued,
     * return at once.
     */
    public void destroy() {
        biddingApi.destroy();
        setActive(false);
        stateTimer.stopProtection("interstitial");
        // activity is nulled, so a bidding callback that arrives later skips InterstitialAd.load
        // in loadWithRequest.
        activity = null;
        interstitialAd = null;
    }

    private String getAdSourceInstanceId(@NonNull InterstitialAd ad) {
        if (hasLoadedAdapterInfo(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId();
        }
        return "";
    }

    /**
     * Does nothing unless pending params exist and carry a non-empty interstitial unit; params
     * with an empty unit stay pending.
     */
    private void applyPendingParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitInterstitial())) {
            adUnitId = pendingParams.getAdUnitInterstitial();
            fAdsParams = pendingParams;
            pendingParams = null;
            // A fresh FAdsRequestDelay is built from the new params, so retry timing restarts for
            // the new ad unit.
            requestDelay = new FAdsRequestDelay(15000L, fAdsParams.getInterstitialRequestDelay());
            FAdsUtils.writeLogs("interstitial updated fAdsParams ok: " + fAdsParams);
            FAdsUtils.writeLogs("interstitial a new adUnitInterstitial: " + fAdsParams.getAdUnitInterstitial());
        }
    }

    public void setTag(@Nullable String value) {
        tag = value;
    }

    /**
     * Only stores the params; they take effect at the next loadAd through applyPendingParams.
     */
    public void setPendingParams(@NonNull FAdsParams newParams) {
        pendingParams = newParams;
        FAdsUtils.writeLogs("interstitial setFadsParamsUpdated ok " + newParams);
    }

    private String getAdSourceInstanceName(@NonNull InterstitialAd ad) {
        if (hasLoadedAdapterInfo(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName();
        }
        return "";
    }

    public void setShowCalled(boolean showCalled) {
        this.showCalled = showCalled;
    }

    /**
     * Reached from the bidding callback, so by then a load may have finished elsewhere; an already
     * loaded ad stops it here.
     */
    private void loadWithRequest(AdRequest adRequest) {
        if (isLoaded()) {
            return;
        }
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnitId);
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("interstitial load called", eventParams);
        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_interstitial_request", eventParams, EventLevel.IMPORTANT.level());
        }
        // The request event is still sent when activity is null, but no ad load starts.
        if (this.activity != null) {
            FAdsWaterfall.setInterstitialTimeWaterfall();
            loadInterstitial(adRequest);
        }
        // Clears the broken mark set by show failures or recovery, so the next successful load
        // counts for isLoaded.
        setRewardStatesBroken(false);
    }

    private void loadInterstitial(AdRequest adRequest) {
        // Loads with the current adUnitId; both callbacks end by clearing loadStarted, directly or
        // through scheduleRetry.
        InterstitialAd.load(activity, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The new ad must be stored before the two attach calls, which read
                        // interstitialAd.
                        FAdsV4Interstitial.this.interstitialAd = interstitialAd;
                        attachFullScreenCallback();
                        attachPaidEventListener();

                        // Network and creative id are kept for the later click, show, impression
                        // and failure events of this ad.
                        network = getMediationAdapterClassName(FAdsV4Interstitial.this.interstitialAd);
                        creativeId = getResponseId(FAdsV4Interstitial.this.interstitialAd);

                        eventParams.clear();
                        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
                        eventParams.put("adUnit", adUnitId);
                        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
                        FAdsUtils.prepareEvent(eventParams, "ad_source_name", getAdSourceName(interstitialAd));
                        FAdsUtils.prepareEvent(eventParams, "ad_source_id", getAdSourceId(interstitialAd));
                        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_name", getAdSourceInstanceName(interstitialAd));
                        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_id", getAdSourceInstanceId(interstitialAd));
                        FAdsUtils.setMediationVersionV4(eventParams);

                        // Load latency is reported with the ad's response info; the failure path
                        // passes null instead.
                        FAdsWaterfall.setUpLatency(mediationListener,
                                interstitialAd.getResponseInfo(),
                                FAdsWaterfall.getInterstitialLatencyWaterfall(),
                                eventParams);
                        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);
                        FAdsUtils.writeLogs("interstitial loaded", eventParams);
                        FAdsWaterfall.printWaterfallInfo(interstitialAd.getResponseInfo());
                        if (mediationListener != null) {
                            mediationListener.FAdsEvent("ad_interstitial_cached", eventParams, EventLevel.DEFAULT.level());
                        }
                        // The cached state is set after the cached event, then loadStarted is
                        // cleared so later loadAd calls are not blocked.
                        loaded = true;
                        loadStarted = false;
                        if (firstLoad) {
                            firstLoad = false;
                            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "1");
                        }
                        // A successful load resets the retry delay so the next failure starts from
                        // its base wait.
                        requestDelay.resetDelay();
                    }


                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adErr) {
                        // Drops any ad reference and cancels a pending fail-to-show timer, since
                        // there is no ad left to show.
                        interstitialAd = null;
                        cancelShowProtection();
                        eventParams.clear();
                        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                        eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(adErr.getMessage()));
                        eventParams.put("error_code", String.valueOf(adErr.getCode()));
                        eventParams.put("adUnit", adUnitId);

                        // Takes the response id from the error when present, otherwise an empty
                        // string.
                        creativeId = getLoadErrorResponseId(adErr);
                        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);

                        FAdsUtils.setMediationVersionV4(eventParams);
                        FAdsWaterfall.setUpLatency(mediationListener,
                                null,
                                FAdsWaterfall.getInterstitialLatencyWaterfall(),
                                eventParams);
                        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, adErr.getMessage());
                        FAdsUtils.writeLogs("interstitial failed to load", eventParams);
                        FAdsWaterfall.printWaterfallInfo(adErr.getResponseInfo());
                        loadStarted = false;
                        if (mediationListener != null) {
                            mediationListener.FAdsEvent("ad_interstitial_failed", eventParams, EventLevel.DEFAULT.level());
                        }
                        // scheduleRetry resets all flags and, if active, posts the next attempt
                        // after requestDelay's wait.
                        scheduleRetry();
                        if (firstLoad) {
                            firstLoad = false;
                            FAdsLogger.storeLog(FAdsState.LOAD_INTERSTITIAL, "0");
                        }
                    }
                }
        );
    }

    /**
     * Only a false-to-true change with no load in progress posts a load one second later; every
     * other call just logs, and the flag is stored either way.
     */
    final void setActive(boolean active) {
        // Example: app returns to the foreground with active=false and loadStarted=false, so the
        // post is made and loadAd runs after 1000 ms if nothing is loaded and show was not called.
        if (this.active != active && active && !loadStarted) {
            this.active = true;
            FAdsUtils.writeLogs("interstitial setActive: " + active);
            handler.postDelayed(() -> {
                if (!isLoaded() && !isShowCalled()) {
                    loadAd();
                } else {
                    FAdsUtils.writeLogs("interstitial postDelayed setActive Error: ");
                    FAdsUtils.writeLogs("interstitial postDelayed setActive isLoad(): " + isLoaded());
                    FAdsUtils.writeLogs("interstitial postDelayed setActive isQueueRewardStatesBroken: " + rewardStatesBroken);
                    FAdsUtils.writeLogs("interstitial postDelayed setActive isShowCalled(): " + isShowCalled());
                }
            }, 1000);
        } else {
            FAdsUtils.writeLogs("interstitial setActive Error isInterstitialStartLoad: " + loadStarted);
            FAdsUtils.writeLogs("interstitial setActive Error active: " + active);
        }
        this.active = active;
    }

    private String getAdSourceName(@NonNull InterstitialAd ad) {
        if (hasLoadedAdapterInfo(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
        }
        return "";
    }

    /**
     * Shared failure path for AdMob show errors and the fail-to-play test; it drops the ad, marks
     * the state broken and requests a new one.
     */
    private void onShowFailed(@NonNull String adUnitId,
                              @Nullable String network,
                              @Nullable String creativeId,
                              @NonNull AdError adErr) {
        interstitialAd = null;
        FAdsUtils.writeLogs("interstitial onAdFailedToShowFullScreenContent: " + adErr);
        // Cancels the fail-to-show timer so reportShowFailure does not send a second failure for
        // the same show.
        cancelShowProtection();
        setRewardStatesBroken(true);
        setShowCalled(false);

        sendFailToPlayEvent(adUnitId, network, creativeId, adErr);

        // Because rewardStatesBroken is now true, isLoaded is false and loadAd builds a new
        // request unless another load is already running.
        loadAd();
    }

    private void sendFailToPlayEvent(@NonNull String adUnitId, @Nullable String network, @Nullable String creativeId, @NonNull AdError adErr) {
        eventParams.clear();
        // Connection, error and adUnit are added only when an error is passed; creative_id and
        // network are always added.
        if (adErr != null) {
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(adErr.getMessage()));
            eventParams.put("error_code", String.valueOf(adErr.getCode()));
            eventParams.put("adUnit", adUnitId);
        }
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        FAdsUtils.setMediationVersionV4(eventParams);

        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_interstitial_failtoplay", eventParams, EventLevel.DEFAULT.level());
        }
    }

    /**
     * Builds the impression event from the paid-event revenue and sends it to revenue storage, the
     * immediate Adjust path, the regular event and the custom impression use case.
     */
    private void reportImpression(String value, @Nullable AdValue adValue) {
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        eventParams.put("adUnit", adUnitId);
        // Without an AdValue, precision falls back to code 4 for the mapper and the currency to an
        // empty string.
        int precisionValue = adValue != null ? adValue.getPrecisionType() : 4;
        String precision = FadsPrecisionTypeMapper.Companion.transform(precisionValue);
        String currencyCode = adValue != null ? adValue.getCurrencyCode() : "";
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() == null ? "" : getTag());
        FAdsUtils.prepareEvent(eventParams, "revenue", value);
        FAdsUtils.prepareEvent(eventParams, "precision", precision);
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.prepareEvent(eventParams, "ad_source_name", getAdSourceName(interstitialAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_id", getAdSourceId(interstitialAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_name", getAdSourceInstanceName(interstitialAd));
        FAdsUtils.prepareEvent(eventParams, "ad_source_instance_id", getAdSourceInstanceId(interstitialAd));
        FAdsUtils.setMediationVersionV4(eventParams);
        FAdsUtils.writeLogs("interstitial fillImpressionEvent", eventParams);

        ImpressionDataAdmob impressionDataAdmob = new ImpressionDataAdmob(
                adUnitId,
                network,
                FormatAds.INTER,
                value, precision, currencyCode);

        // Revenue is stored only when a reporting API was supplied to the constructor.
        if (reportingApi != null) {
            reportingApi.storeRevenue(
                    value,
                    FAdsImpressionManager.Companion.fetchMapFromImpressionData(
                            impressionDataAdmob
                    )
            );
        }
        // Both listener sends use the same map after it is complete, so they carry identical
        // parameters.
        if (mediationListener != null) {
            FAdsEventImmediatelyUseCase.Companion.sendEventImmediatelyAdjust(
                    mediationListener,
                    featureFlagProvider,
                    "ad_interstitial_impression",
                    eventParams,
                    EventLevel.IMPORTANT.level()
            );
            mediationListener.FAdsEvent("ad_interstitial_impression", eventParams, EventLevel.IMPORTANT.level());
        }

        // Runs even when mediationListener is null; the listener is passed through as it is.
        customImpressionUseCase.invoke(
                impressionDataAdmob,
                mediationListener,
                featureFlagProvider
        );
    }

    private String getAdSourceId(@NonNull InterstitialAd ad) {
        if (hasLoadedAdapterInfo(ad)) {
            return ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId();
        }
        return "";
    }

    void setMediationListener(FAdsAdmobMediationListener mediationListener) {
        this.mediationListener = mediationListener;
    }

    /**
     * Stops the "inter" timer started by startShowProtection.
     */
    void cancelShowProtection() {
        timeoutTracker.cancelTimer("inter");
    }


    /**
     * Passes an outside callback to the same fail-to-show timer that startShowProtection arms.
     */
    void setShowProtectionCallback(FunctionCallback callBack) {
        timeoutTracker.setCallback(callBack);
    }

    /**
     * Returns an empty string for a null ad; the value becomes the stored network used in later
     * events.
     */
    private String getMediationAdapterClassName(InterstitialAd ad) {
        if (ad != null) {
            return ad.getResponseInfo().getMediationAdapterClassName();
        }
        return "";
    }

    private String getLoadErrorResponseId(@NonNull LoadAdError adErr) {
        if (adErr.getResponseInfo() != null && adErr.getResponseInfo().getResponseId() != null) {
            return adErr.getResponseInfo().getResponseId();
        }
        return "";
    }

    /**
     * Sends the fail-to-show event and FAdsEndedFullscreen, since the ad will not appear after
     * show started fullscreen.
     */
    private void sendShowFailedEvent(String network, AdError error) {
        eventParams.clear();
        // An empty or null network falls back to the stored network, and to an empty string when
        // that is null too.
        if (TextUtils.isEmpty(network)) {
            network = this.network == null ? "" : this.network;
        }
        if (error != null) {
            eventParams.put("error", FAdsUtils.getMaxAllowedStringForFirebase(error.getMessage()));
            eventParams.put("error_code", String.valueOf(error.getCode()));
        }
        eventParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
        FAdsUtils.prepareEvent(eventParams, "creative_id", creativeId);
        FAdsUtils.setMediationVersionV4(eventParams);

        if (mediationListener != null) {
            mediationListener.FAdsEvent("ad_interstitial_failtoshow", eventParams, EventLevel.IMPORTANT.level());
            mediationListener.FAdsEndedFullscreen();
        }
    }
}
