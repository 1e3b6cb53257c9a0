/*
 * Manages one interstitial ad unit with the Google Mobile Ads SDK: it loads an ad after a bidder
 * auction, keeps it cached, shows it, and reloads after a close or a failure, reporting each step
 * to a listener. Loading runs from loadIfNeeded (gated by active, loadInProgress and retryPending)
 * through bidder.startAuction to requestAd, then loadInterstitial, whose callbacks set the cached
 * ad and the flags. Showing runs from showAd or show, which starts the show timer and calls
 * ad.show; the full-screen callbacks then cancel that timer, track closing and schedule the next
 * load. All reporting methods share and refill one eventParams map, and isLoaded combines adLoaded
 * with rewardStateBroken. Delayed work runs on a main-looper Handler, and enableProtection is
 * meant to be called after a show so that a close that never arrives still resets the state.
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

import com.almedex.admobmediation.bidding.Bidder;
import com.almedex.admobmediation.bidding.InterstitialBidder;
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag;
import com.almedex.admobmediation.featureprovider.FeatureProvider;
import com.almedex.admobmediation.mappers.NetworkMapper;
import com.almedex.admobmediation.networks.FAdsV4NetworkExtras;
import com.almedex.admobmediation.reporting.FAdsV4RevenueReporter;
import com.almedex.admobmediation.usecases.FAdsV4EventTracker;
import com.almedex.admobmediation.usecases.FAdsV4EventUseCase;
import com.almedex.admobmediation.usecases.FAdsV4ImpressionUseCase;
import com.almedex.admobmediation.usecases.FAdsV4RevenueListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.customevent.amazon.AmazonCustomEventAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashMap;

/**
 * Holds at most one loaded InterstitialAd in ad, and starts a new load only after the previous ad
 * is dismissed, fails to load or show, or its state is forced back by the protection timer.
 */
class InterstitialAd2 {
    /**
     * Posts the delayed reloads and the activation check on the main looper, so they run on the
     * same thread as the SDK callbacks that change the flags.
     */
    private final Handler mainHandler;
    private final Bidder bidder;
    /**
     * Keyed "interstitial". It is armed only by enableProtection, and is stopped before each
     * request, on dismissal, in resetAndRetry and in destroy.
     */
    private final FAdsV4ProtectionTimer protectionTimer;
    /**
     * Keyed "inter". It is started just before ad.show; if neither the shown callback nor a load
     * failure cancels it, it fires runFailToShowTest.
     */
    private final FAdsV4ShowTimer showQueue;
    private Activity activity;
    private String adUnitId;
    private FAdsV4Params adParams;
    /**
     * Starts true because nothing is on screen. It becomes false only in
     * onAdShowedFullScreenContent, and true again on dismissal or protection expiry.
     */
    private boolean closed;
    /**
     * Set in loadIfNeeded before the auction and cleared by each load outcome; while it is true,
     * further loadIfNeeded calls only log.
     */
    private boolean loadInProgress;
    private InterstitialAd ad;
    private String networkName;
    private FAdsAdmobMediationListener listener;
    private String creativeId;
    private long lastShownTime;
    private FAdsV4ReloadTimer reloadTimer;
    /**
     * Kept as one instance so the same Runnable is posted by setActive each time.
     */
    private final Runnable setActiveRunnable = this::checkActiveState;
    private final FAdsV4RevenueReporter revenueReporter;
    private boolean adLoaded;
    private final FAdsV4ImpressionUseCase impressionUseCase;
    private final FeatureProvider featureProvider;
    private boolean active;
    /**
     * Ensures the LOAD_INTERSTITIAL analytics event is sent once, with "1" or "0" for whichever
     * load outcome comes first.
     */
    private boolean firstLoad = true;
    /**
     * One mutable map shared by every event; each reporting step clears and refills it, so after a
     * call it holds only that call's parameters.
     */
    private final HashMap<String, String> eventParams = new HashMap<>();
    private FAdsV4EventTracker eventTracker;
    private FAdsV4RevenueListener revenueListener;
    /**
     * True while a delayed reload is posted, so loadIfNeeded calls in the meantime do not start a
     * second request next to the scheduled one.
     */
    private boolean retryPending;
    private boolean rewardStateBroken;
    @Nullable
    private FAdsV4Params pendingParams = null;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    private boolean showCalled;
    private boolean impressionReceived;

    public InterstitialAd2(@NonNull Activity activity, @NonNull FAdsV4Params fAdsParams,
                          FAdsAdmobMediationListener fAdsAdmobMediationListener,
                          FAdsV4RevenueReporter revenueReporter,
                          FAdsV4ImpressionUseCase impressionUseCase,
                          FeatureProvider featureProvider,
                          FAdsV4EventTracker eventTracker,
                          FAdsV4RevenueListener revenueListener) {
        // The rest of the state starts empty: no ad is showing, no creative or network is known,
        // and no show or impression has been recorded.
        closed = true;
        creativeId = "";
        networkName = "";
        showCalled = false;
        impressionReceived = false;
        bidder = new InterstitialBidder();
        protectionTimer = new FAdsV4ProtectionTimer(activity);
        rewardStateBroken = false;
        this.adParams = fAdsParams;
        this.impressionUseCase = impressionUseCase;
        this.featureProvider = featureProvider;
        // The retry delays for failed loads come from reloadTimer.nextTimeout(); the timer is
        // rebuilt whenever new params are applied.
        this.reloadTimer = new FAdsV4ReloadTimer(15000L, fAdsParams.getRetryConfig());
        this.adUnitId = fAdsParams.getAdUnitInterstitial();
        this.activity = activity;
        this.listener = fAdsAdmobMediationListener;
        this.revenueReporter = revenueReporter;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.showQueue = new FAdsV4ShowTimer(activity);
        this.eventTracker = eventTracker;
        this.revenueListener = revenueListener;
        // When the app is in the foreground, this posts checkActiveState one second later, which
        // triggers the first load.
        setActive(ForegroundChecker.isAppInForeground());
    }


    /**
     * Gives "" for a null ad so callers can log without a null check.
     */
    private String adUnitIdOf(InterstitialAd ad) {
        return ad != null ? ad.getAdUnitId() : "";
    }

    /**
     * Guards the four ad-source getters below, each of which returns "" when the response has no
     * loaded adapter entry.
     */
    private boolean hasLoadedAdapter(@NonNull InterstitialAd ad) {
        return ad.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }
    private String getAdSourceName(@NonNull InterstitialAd ad) {
        return hasLoadedAdapter(ad) ? ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName() : "";
    }

    private String getAdSourceId(@NonNull InterstitialAd ad) {
        return hasLoadedAdapter(ad) ? ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId() : "";
    }

    private String getAdSourceInstanceName(@NonNull InterstitialAd ad) {
        return hasLoadedAdapter(ad) ? ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName() : "";
    }

    private String getAdSourceInstanceId(@NonNull InterstitialAd ad) {
        return hasLoadedAdapter(ad) ? ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId() : "";
    }

    /**
     * The response id of the load is used as the creative id in events; it is "" when the ad or
     * the id is null.
     */
    private String getCreativeId(InterstitialAd ad) {
        if (ad != null && ad.getResponseInfo().getResponseId() != null) {
            return ad.getResponseInfo().getResponseId();
        }
        return "";
    }

    /**
     * Drops the load and show flags and the protection timer, then schedules a reload after the
     * next retry timeout, but only while active. retryPending is set before posting and cleared
     * inside the task before loadIfNeeded, because otherwise that call would see its own flag and
     * skip. When inactive, no reload is scheduled here.
     */
    private void resetAndRetry() {
        adLoaded = false;
        loadInProgress = false;
        setShowCalled(false);
        setImpressionReceived(false);
        protectionTimer.stopTimer("interstitial");
        if (active) {
            retryPending = true;
            mainHandler.postDelayed(() -> {
                retryPending = false;
                loadIfNeeded();
            }, reloadTimer.nextTimeout());
        }
    }

    /**
     * Invoked as the bidder's auction callback; the bundle may be null, and then no custom-event
     * extras are attached.
     */
    private void requestAd(@Nullable Bundle trackerAccountsBundle) {
        protectionTimer.stopTimer("interstitial");
        AdRequest.Builder adRequest = new AdRequest.Builder();

        Bundle nonPersonalizedAdsBundle = FAdsV4NetworkExtras.INSTANCE.getNonPersonalizedAdsBundle();
        Bundle rdpBundle = FAdsV4NetworkExtras.INSTANCE.getRdpBundle(activity);

        // Catching NoClassDefFoundError lets the request go ahead when the custom-event adapter
        // class is not present at runtime.
        if (trackerAccountsBundle != null) {
            try {
                adRequest.addNetworkExtrasBundle(AmazonCustomEventAdapter.class, trackerAccountsBundle);
            } catch (NoClassDefFoundError | Exception e) {
                FAdsV4Utils.logDebug("Inter addCustomEventExtrasBundle error: " + e.getLocalizedMessage());
            }
        }
        if (nonPersonalizedAdsBundle != null) {
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedAdsBundle);
        }
        // When both bundles exist, a copy of the rdp bundle with the non-personalized keys put on
        // top is added last, so the AdMob extras carry both sets; on a duplicate key the
        // non-personalized value wins.
        if (rdpBundle != null) {
            Bundle adMobExtras = new Bundle(rdpBundle);
            if (nonPersonalizedAdsBundle != null) {
                adMobExtras.putAll(nonPersonalizedAdsBundle);
            }
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
        }

        // Builds the request event's parameters; these are also what loadIfNeeded logs if it is
        // called again while this load is pending.
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnitId);
        FAdsV4Utils.addMediationTag(eventParams);
        FAdsV4Utils.logWithParams("interstitial load called", eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_request", eventParams, LogLevel2.IMPORTANT.getLevel());
        }
        // After destroy sets activity to null, no load is issued here.
        if (activity != null) {
            FAdsWaterfall.setInterstitialTimeWaterfall();
            loadInterstitial(adRequest.build());
        }
        // Clears the broken flag at each request so that the coming load can make isLoaded true
        // again.
        setRewardStateBroken(false);
    }

    private void loadInterstitial(AdRequest adRequest) {
        InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The ad is stored and its callbacks attached first, so that show, close and paid
                // events from this ad reach this instance.
                ad = interstitialAd;
                setFullScreenCallback();
                setPaidEventListener();
                // The mediation adapter class name becomes networkName, which later events map
                // through NetworkMapper.
                networkName = getAdapterClassName(ad);
                creativeId = getCreativeId(ad);
                eventParams.clear();
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
                eventParams.put("adUnit", adUnitId);
                // The bidder's values and the ad-source fields are added only when present, so
                // missing data leaves its key absent rather than empty.
                FAdsV4Utils.putLongIfNotNull(eventParams, "amazon_bid_latency", bidder.getPrice());
                FAdsV4Utils.putIfNotEmpty(eventParams, "amazon_response_type", bidder.getToken());
                FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
                FAdsV4Utils.putIfNotEmpty(eventParams, "ad_source_name", getAdSourceName(interstitialAd));
                FAdsV4Utils.putIfNotEmpty(eventParams, "ad_source_id", getAdSourceId(interstitialAd));
                FAdsV4Utils.putIfNotEmpty(eventParams, "ad_source_instance_name", getAdSourceInstanceName(interstitialAd));
                FAdsV4Utils.putIfNotEmpty(eventParams, "ad_source_instance_id", getAdSourceInstanceId(interstitialAd));
                FAdsV4Utils.addMediationTag(eventParams);
                FAdsWaterfall.setUpLatency(listener, interstitialAd.getResponseInfo(), FAdsWaterfall.getInterstitialLatencyWaterfall(), eventParams);
                FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null);
                FAdsV4Utils.logWithParams("interstitial loaded", eventParams);
                FAdsWaterfall.printWaterfallInfo(interstitialAd.getResponseInfo());
                if (listener != null) {
                    listener.FAdsEvent("ad_interstitial_cached", eventParams, LogLevel2.DEFAULT.getLevel());
                }
                // With adLoaded true and the load no longer in progress, isLoaded returns true
                // unless rewardStateBroken is set. Resetting reloadTimer makes the next failure
                // start its retry delays from the beginning.
                adLoaded = true;
                loadInProgress = false;
                if (firstLoad) {
                    firstLoad = false;
                    FAdsV4Analytics.track(FAdsV4AnalyticsEvent.LOAD_INTERSTITIAL, "1");
                }
                reloadTimer.reset();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // Drops any old ad and cancels a pending show timer, so a fallback fail-to-show
                // cannot fire for an ad that no longer exists.
                ad = null;
                cancelShowTimeout();
                eventParams.clear();
                eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                eventParams.put("error", FAdsV4Utils.truncateString(error.getMessage()));
                eventParams.put("error_code", String.valueOf(error.getCode()));
                eventParams.put("adUnit", adUnitId);
                // The creative id comes from the failed response, and is "" when there is none.
                creativeId = getResponseId(error);
                FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
                FAdsV4Utils.putLongIfNotNull(eventParams, "amazon_bid_latency", bidder.getPrice());
                FAdsV4Utils.putIfNotEmpty(eventParams, "amazon_response_type", bidder.getToken());
                FAdsV4Utils.addMediationTag(eventParams);
                FAdsWaterfall.setUpLatency(listener, null, FAdsWaterfall.getInterstitialLatencyWaterfall(), eventParams);
                FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, error.getMessage());
                FAdsV4Utils.logWithParams("interstitial failed to load", eventParams);
                FAdsWaterfall.printWaterfallInfo(error.getResponseInfo());
                loadInProgress = false;
                if (listener != null) {
                    listener.FAdsEvent("ad_interstitial_failed", eventParams, LogLevel2.DEFAULT.getLevel());
                }
                // Schedules the retry delay from reloadTimer, and only while active.
                resetAndRetry();
                if (firstLoad) {
                    firstLoad = false;
                    FAdsV4Analytics.track(FAdsV4AnalyticsEvent.LOAD_INTERSTITIAL, "0");
                }
            }
        });
    }

    /**
     * Null-safe at both levels: a missing response info and a missing response id both give "".
     */
    @NonNull
    private String getResponseId(@NonNull LoadAdError error) {
        return error.getResponseInfo() != null && error.getResponseInfo().getResponseId() != null ? error.getResponseInfo().getResponseId() : "";
    }

    /**
     * Gives "" for a null ad; otherwise it returns the adapter class name from the response info.
     */
    private String getAdapterClassName(InterstitialAd ad) {
        return ad != null ? ad.getResponseInfo().getMediationAdapterClassName() : "";
    }

    /**
     * The revenue string from sendImpressionData goes first to revenueListener, then into the
     * impression event, so both see the same value.
     */
    private void onPaidEvent(AdValue adValue) {
        String revenue = FAdsV4Utils.sendImpressionData(this.listener, adValue, getAdUnitId(), networkName);
        revenueListener.onEvent(revenue);
        trackImpression(revenue, adValue);
    }

    /**
     * Picks the network for the event: the argument if non-empty, else the stored networkName,
     * else "". For example, runFailToShowTest passes null when the test flag is off, so the stored
     * name is used. FAdsEndedFullscreen pairs with the FAdsStartedFullscreen sent in show.
     */
    private void onShowFailed(String adNetwork, AdError adError) {
        eventParams.clear();
        String networkName = TextUtils.isEmpty(adNetwork) ? this.networkName != null ? this.networkName : "" : adNetwork;
        if (adError != null) {
            eventParams.put("error", FAdsV4Utils.truncateString(adError.getMessage()));
            eventParams.put("error_code", String.valueOf(adError.getCode()));
        }
        eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
        FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsV4Utils.addMediationTag(eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoshow", eventParams, LogLevel2.IMPORTANT.getLevel());
            this.listener.FAdsEndedFullscreen();
        }
    }

    /**
     * When adValue is null, the precision falls back to mapping type 4 and the currency is "". The
     * same ImpressionData2 goes to the revenue reporter and to the impression use case.
     */
    private void trackImpression(String revenue, @Nullable AdValue adValue) {
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
        eventParams.put("adUnit", adUnitId);
        String precision = FAdsV4PrecisionMapper.INSTANCE.map(adValue != null ? adValue.getPrecisionType() : 4);
        String currency = adValue != null ? adValue.getCurrencyCode() : "";
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsV4Utils.putIfNotEmpty(eventParams, "revenue", revenue);
        FAdsV4Utils.putIfNotEmpty(eventParams, "precision", precision);
        FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsV4Utils.addMediationTag(eventParams);
        FAdsV4Utils.logWithParams("interstitial fillImpressionEvent", eventParams);
        ImpressionData2 impressionData = new ImpressionData2(adUnitId, networkName, AdFormat.INTER, revenue, precision, currency);
        if (revenueReporter != null) {
            revenueReporter.reportImpression(revenue, FAdsV4ImpressionDataMapper.INSTANCE.map(impressionData));
        }
        if (listener != null) {
            // The impression is sent both as an immediate event and as a regular listener event,
            // with the same parameters.
            FAdsV4EventUseCase.Companion.sendImmediateEvent(listener, featureProvider, "ad_interstitial_impression", eventParams, LogLevel2.IMPORTANT.getLevel());
            listener.FAdsEvent("ad_interstitial_impression", eventParams, LogLevel2.IMPORTANT.getLevel());
        }
        impressionUseCase.handleImpression(impressionData, listener, featureProvider);
    }

    /**
     * Does nothing while ad is null, so it must run after ad is assigned in onAdLoaded.
     */
    private void setFullScreenCallback() {
        if (ad != null) {
            ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            eventParams.clear();
                            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                            eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
                            eventParams.put("adUnit", adUnitId);
                            eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
                            eventParams.put("tag", getTag() != null ? getTag() : "");
                            FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
                            FAdsV4Utils.addMediationTag(eventParams);
                            FAdsV4Utils.logWithParams("interstitial clicked", eventParams);
                            // The click goes to eventTracker before the listener; the listener
                            // gets the same immediate-plus-regular pair as impressions.
                            eventTracker.onEventWithParams("ad_interstitial_click", eventParams);
                            if (listener != null) {
                                FAdsV4EventUseCase.Companion.sendImmediateEvent(listener, featureProvider, "ad_interstitial_click", eventParams, LogLevel2.IMPORTANT.getLevel());
                                listener.FAdsEvent("ad_interstitial_click", eventParams, LogLevel2.IMPORTANT.getLevel());
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Resets all show state and records lastShownTime at dismissal, so
                            // getLastShownTime reflects the end of the last display.
                            ad = null;
                            showCalled = false;
                            closed = true;
                            setImpressionReceived(false);
                            lastShownTime = SystemClock.elapsedRealtime();
                            eventParams.clear();
                            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                            eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
                            eventParams.put("adUnit", adUnitId);
                            FAdsV4Utils.addMediationTag(eventParams);
                            FAdsV4Utils.logWithParams("interstitial closed", eventParams);
                            if (listener != null) {
                                listener.FAdsEvent("ad_interstitial_close", eventParams, LogLevel2.IMPORTANT.getLevel());
                            }
                            adLoaded = false;
                            loadInProgress = false;
                            protectionTimer.stopTimer("interstitial");
                            if (active) {
                                retryPending = true;
                                // After a close, the next load waits a fixed 1000 ms instead of
                                // using reloadTimer's retry delay.
                                mainHandler.postDelayed(this::retryLoad, 1000L);
                            }
                        }

                        // Clears retryPending before loadIfNeeded, since that call skips while the
                        // flag is set.
                        private void retryLoad() {
                            retryPending = false;
                            loadIfNeeded();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            onFailedToShow(ad.getAdUnitId(), networkName, creativeId, adError);
                        }

                        @Override
                        public void onAdImpression() {
                            // Only logged; impressions are reported from the paid event, and
                            // impressionReceived is set in the shown callback.
                            FAdsV4Utils.logDebug("interstitial impression callback");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Cancels the show timer so the fallback fail-to-show does not fire.
                            // Setting impressionReceived with closed false lets enableProtection
                            // arm the protection timer.
                            closed = false;
                            cancelShowTimeout();
                            setImpressionReceived(true);
                            lastShownTime = SystemClock.elapsedRealtime();
                            FAdsV4Utils.logDebug("interstitial shown");
                            adLoaded = false;
                            loadInProgress = false;
                        }
                    });
        }
    }

    /**
     * Marks the state broken so isLoaded stays false, reports the failure, then calls
     * loadIfNeeded; that starts a new load when active and no load or retry is pending, and the
     * new request clears the broken flag.
     */
    private void onFailedToShow(@NonNull String adUnitId, @Nullable String networkName,
                                @Nullable String creativeId, @NonNull AdError adError) {
        ad = null;
        FAdsV4Utils.logDebug("interstitial onAdFailedToShowFullScreenContent: " + adError);
        cancelShowTimeout();
        setRewardStateBroken(true);
        setShowCalled(false);
        reportPlayFailure(adUnitId, networkName, creativeId, adError);
        loadIfNeeded();
    }

    /**
     * Sends ad_interstitial_failtoplay with the error, the network and, when non-empty, the
     * creative id.
     */
    private void reportPlayFailure(@NonNull String adUnitId, @Nullable String networkName,
                                   @Nullable String creativeId, @NonNull AdError adError) {
        eventParams.clear();
        if (adError != null) {
            eventParams.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
            eventParams.put("error", FAdsV4Utils.truncateString(adError.getMessage()));
            eventParams.put("error_code", String.valueOf(adError.getCode()));
            eventParams.put("adUnit", adUnitId);
        }
        FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
        FAdsV4Utils.addMediationTag(eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failtoplay", eventParams, LogLevel2.DEFAULT.getLevel());
        }
    }

    /**
     * The callback is set on each new ad, so revenue events always refer to the current
     * networkName and creativeId.
     */
    private void setPaidEventListener() {
        if (ad != null) {
            ad.setOnPaidEventListener(this::onPaidEvent);
        }
    }

    /**
     * True only between the shown callback and dismissal.
     */
    private boolean checkIsRealImpressionReceived() {
        return !isClosed() && impressionReceived;
    }

    /**
     * Sends the show event and FAdsStartedFullscreen, then clears adLoaded so isLoaded is false
     * while the ad is on screen. The show timer starts before ad.show, so a missing shown callback
     * still ends in a fail-to-show report; with no ad, a load is requested instead.
     */
    private void show() {
        eventParams.clear();
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("network", NetworkMapper.INSTANCE.mapNetworkName(networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", getPlacement() == null ? "" : getPlacement());
        eventParams.put("tag", getTag() != null ? getTag() : "");
        FAdsV4Utils.addMediationTag(eventParams);
        FAdsV4Utils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsV4Utils.logWithParams("interstitial show called", eventParams);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_show", eventParams, LogLevel2.IMPORTANT.getLevel());
            this.listener.FAdsStartedFullscreen();
        }
        adLoaded = false;
        if (ad != null) {
            scheduleShow();
            ad.show(activity);
        } else {
            loadIfNeeded();
        }

    }

    /**
     * Runs when the protection timer expires. It forces the idle, closed state, clears the retry
     * flag, marks the state broken so the stale ad is not reported as loaded, and starts a new
     * load.
     */
    private void onProtectionExpired() {
        FAdsV4Utils.logDebug("inter stopTimer enableProtectionInCaseClosedStateNotReceived: ");
        setShowCalled(false);
        loadInProgress = false;
        closed = true;
        showCalled = false;
        retryPending = false;
        setImpressionReceived(false);
        setRewardStateBroken(true);
        loadIfNeeded();
    }

    /**
     * Arms the show timer with runFailToShowTest, to run if it is not cancelled first.
     */
    private void scheduleShow() {
        showQueue.startTimer("inter", this::runFailToShowTest);
    }

    /**
     * The test flag only changes the reported network name; either way the state is marked broken
     * and a fail-to-show is reported.
     */
    private void runFailToShowTest() {
        String networkName = null;
        if (featureProvider.isEnabled(AdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            networkName = "TestFailToShow";
        }
        setRewardStateBroken(true);
        setShowCalled(false);
        onShowFailed(networkName, new CustomAdError(CustomAdError.CustomAdErrorType.AD_FAIL_TO_SHOW_INTER).asAdError());
    }

    /**
     * Posted one second after activation; it loads only when there is no usable ad and no show is
     * in progress, and otherwise just logs the blocking state.
     */
    private void checkActiveState() {
        if (!isLoaded() && !isShowCalled2()) {
            loadIfNeeded();
        } else {
            FAdsV4Utils.logDebug("interstitial postDelayed setActive Error: ");
            FAdsV4Utils.logDebug("interstitial postDelayed setActive isLoad(): " + isLoaded());
            FAdsV4Utils.logDebug("interstitial postDelayed setActive isQueueRewardStatesBroken: " + rewardStateBroken);
            FAdsV4Utils.logDebug("interstitial postDelayed setActive isShowCalled(): " + isShowCalled2());
        }
    }

    long getLastShownTime() {
        return lastShownTime;
    }

    String getAdUnitId() {
        return adUnitId;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Both flags matter: after a failed show adLoaded may still be true, but rewardStateBroken
     * then makes this false.
     */
    boolean isLoaded() {
        return adLoaded && !rewardStateBroken;
    }

    void cancelShowTimeout() {
        showQueue.cancelTimer("inter");
    }

    void setListener(FAdsAdmobMediationListener fadsListener) {
        this.listener = fadsListener;
    }

    /**
     * Only stores the params; applyPendingParams uses them at the next load start.
     */
    public void setParamsUpdated(@NonNull FAdsV4Params fadsParams) {
        pendingParams = fadsParams;
        FAdsV4Utils.logDebug("interstitial setFadsParamsUpdated ok " + fadsParams);
    }

    /**
     * Skipped when the pending ad unit is empty, and in that case pendingParams is kept and
     * checked again at the next load. A new reloadTimer restarts the retry delays under the new
     * retry config.
     */
    private void applyPendingParams() {
        if (pendingParams != null && !TextUtils.isEmpty(pendingParams.getAdUnitInterstitial())) {
            adUnitId = pendingParams.getAdUnitInterstitial();
            adParams = pendingParams;
            pendingParams = null;
            reloadTimer = new FAdsV4ReloadTimer(15000L, adParams.getRetryConfig());
            FAdsV4Utils.logDebug("interstitial updated fAdsParams ok: " + adParams);
            FAdsV4Utils.logDebug("interstitial a new adUnitInterstitial: " + adParams.getAdUnitInterstitial());
        }
    }

    /**
     * Hands the callback to the show timer as its fallback.
     */
    void enqueueShow(FAdsCallback callback) {
        showQueue.setFallbackCallback(callback);
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    public void setShowCalled(boolean showCalled) {
        this.showCalled = showCalled;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    public boolean isShowCalled2() {
        return showCalled;
    }

    public void setImpressionReceived(boolean impressionReceived) {
        this.impressionReceived = impressionReceived;
    }

    protected Activity getActivity() {
        return activity;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    /**
     * Only a false-to-true change while no load is in flight posts checkActiveState. Other calls,
     * such as a second setActive(true), just log. The final assignment always runs, so
     * setActive(false) makes later loadIfNeeded calls, including ones from posted retries, return
     * early.
     */
    final void setActive(boolean active) {
        if (!this.active && active && !loadInProgress) {
            this.active = true;
            FAdsV4Utils.logDebug("interstitial setActive: " + active);
            mainHandler.postDelayed(setActiveRunnable, 1000L);
        } else {
            FAdsV4Utils.logDebug("interstitial setActive Error isInterstitialStartLoad: " + loadInProgress);
            FAdsV4Utils.logDebug("interstitial setActive Error active: " + active);
        }
        this.active = active;
    }

    /**
     * Marks the load as in progress before applying pending params, and starts the auction only
     * when isLoaded is false. The auction leads to requestAd, whose callbacks clear the flag.
     */
    protected void loadIfNeeded() {
        if (!active) {
            return;
        }
        if (loadInProgress || retryPending) {
            FAdsV4Utils.logWithParams("interstitial loading in process", eventParams);
            FAdsV4Utils.logDebug(
                    "interstitial state, isInterstitialStartLoad: " +
                            loadInProgress + ", isShowCalled: " + showCalled);
        } else {
            loadInProgress = true;
            applyPendingParams();
            if (!isLoaded()) {
                bidder.startAuction(adParams, this::requestAd);
            }
        }
    }

    /**
     * Deactivating first makes posted reload tasks return early in loadIfNeeded. Setting activity
     * to null then stops requestAd from issuing further loads.
     */
    public void destroy() {
        bidder.reset();
        setActive(false);
        protectionTimer.stopTimer("interstitial");
        this.activity = null;
        ad = null;
    }

    void setRewardStateBroken(boolean status) {
        rewardStateBroken = status;
    }

    /**
     * Chooses one of three paths. Fail-to-play reports a show failure at once; fail-to-show only
     * starts the show timer, which expires into runFailToShowTest; otherwise the ad is shown
     * normally.
     */
    public void showAd() {
        if (featureProvider.isEnabled(AdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsV4Utils.logDebug("!!!_ATTENTION_!!! Interstitial option fail to play is enabled.");
            cancelShowTimeout();
            String network = "TestFailToPlay";
            onFailedToShow(ad.getAdUnitId(), network, creativeId, new CustomAdError(CustomAdError.CustomAdErrorType.AD_FAIL_TO_PLAY_INTER).asAdError());
        } else if (featureProvider.isEnabled(AdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            FAdsV4Utils.logDebug("!!!_ATTENTION_!!! Interstitial option fail to show is enabled.");
            scheduleShow();
        } else {
            show();
        }
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    // Starts a fallback timer in case the closed callback never arrives after the ad was shown.
    protected void enableProtection() {
        // Because && binds tighter than ||, the timer is skipped when closed, or when neither a
        // show call nor a real impression is recorded. For example, with showCalled true and
        // closed false, the timer is armed.
        if (!checkIsRealImpressionReceived() && !isShowCalled2() || isClosed()) {
            FAdsV4Utils.logDebug("inter enableProtectionInCaseClosedStateNotReceived checkIsRealImpressionReceived: " + checkIsRealImpressionReceived());
            FAdsV4Utils.logDebug("inter enableProtectionInCaseClosedStateNotReceived isShowCalled: " + isShowCalled2());
        } else {
            protectionTimer.startTimer("interstitial", this::onProtectionExpired);
        }
    }
}
