/*
 * Coordinates banner, interstitial and rewarded ads on top of the AppLovin MAX wrapper, with a
 * config-driven feature checker choosing which implementation to build for each format. Start-up
 * is a chain: initialize loads the ad config; its callback posts initSdkReport to the main
 * handler, which starts the SDK; the SDK callback waits 3 seconds; initializeSdk then sets the
 * initialized flag, and initFullFlow builds each enabled format. Helpers such as the task
 * scheduler, key-value store, revenue trackers and feature checker are created lazily on first use
 * and then shared by the ad objects. Application lifecycle callbacks and a network listener drive
 * pause, resume, reloads and teardown, and onDestroy resets most of this state.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import b.FAdsBannerSize;
import banner.FAdsBannerCascadeWaterfall;
import cascade.FAdsWaterfallModel;
import com.almedex.admobmediation.FadsCommonKeys;
import com.almedex.applovinmax.AmazonNetwork;
import com.almedex.applovinmax.FAdsPersonalManager;
import com.almedex.applovinmax.FAdsPersonalManagerAPI;
import com.almedex.applovinmax.segmentation.byadunit.FadsWaterfallSegmentationByAdUnit;
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams;
import communicator.BlockedAdCallbackSubscriber;
import features.ConfigFeatureChecker;
import features.Feature;
import features.FeatureChecker;
import locator.ServiceLocator;
import logging.DebugLog;
import logging.Logger;
import setup.FacebookLdu;
import setup.OpenWrapInit;
import system.DateTimeProvider;
import system.UtcDateTimeProvider;
import system.ConnectivityProvider;
import system.DefaultClock;
import system.TimeProvider;
import usecase.FAdsCountDaysFromInstallUseCase;
import usecase.FAdsCountDaysFromInstallUseCaseImpl;
import usecase.FAdsDelayWindowChecker;
import usecase.FAdsWaterfallInitDelay;
import usecase.*;
import tracking.*;
import revenue.*;
import jaldavik.*;
import events.AdLoadFailureInfo;
import anr.AnrDetector;
import banner.BannerController;
import banner.BannerFloorOptimization;
import banner.FAdsBannerAdUnitRotationItem;
import banner.WaterfallBannerAdapter;
import precache.DoubleBannerController;
import banner.BannerSwapController;
import banner.PrecacheSingleBanner;
import c.BannerTimingProvider;
import c.BannerWaterfallTiming;
import c.FAdsBannerListener;
import c.BannerExpandedUseCase;
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel;

class FAdsManager {

    /**
     * Starts true. initFullFlow and the resume work in onResumeActivity run only while it is true,
     * and runBoth passes it to the rewarded ad's setActive.
     */
    private boolean enabled = true;
    //params
    private final FAdsParams params = new FAdsParams();
    //listener
    private FAdsApplovinMaxListener listener;
    /**
     * Shared by the three revenue trackers and the interstitial reporting threshold use case. It
     * is created on first use and set to null in onDestroy.
     */
    private KeyValueStore keyValueStore = null;
    //banner
    private FAdsCustomBannerViewGroup bannerView;
    /**
     * bannerView is the container added to the activity content, and bannerAd is the controller
     * that loads into it. Both are created in initBannerInternal and dropped together by
     * recreateBanner, unsubscribeBanner and onDestroy.
     */
    private BannerController bannerAd;
    /**
     * Set only by setBannerEnabled. It gates banner creation in initFullFlow, the checks in
     * showBanner, and the delayed resume in resetBannerPauseMode.
     */
    private boolean bannerEnabled = false;
    /**
     * Records the last showBanner or hide request, even when the request itself was refused.
     * showBannerIfNeeded and onResumeActivity replay it after init, after recreation and after
     * resume.
     */
    private boolean bannerShown = false;
    /**
     * The placement and extra from the last showBanner call. They are passed again whenever the
     * banner is re-shown or recreated.
     */
    private String bannerPlacement;
    protected String bannerPlacementExtra;
    //interstitial
    private FAdsInterstitial interstitialAd;
    /**
     * Set by setInterstitialEnabled. canShowInterstitial reports NOT_ENABLED while it is false,
     * and initFullFlow creates the interstitial only when it is true.
     */
    private boolean interstitialEnabled = false;
    //rewarded
    private FAdsRewarded rewardedAd;
    /**
     * Set by setRewardedEnabled. It gates loadRewarded, the checks in getCurrentAdState, and
     * rewarded creation in initFullFlow.
     */
    private boolean rewardedEnabled = false;
    //init + destroy
    private boolean initInProgress = false;
    /**
     * Becomes true in initializeSdk and false in onDestroy. Every init and readiness check goes
     * through isInitialized, which returns this flag.
     */
    private boolean initialized = false;
    /**
     * Set at the end of onDestroy. startAfterSdkInit then skips marking the delay timer as
     * initialized.
     */
    private boolean destroyed;
    //consent
    private final FAdsPersonalManagerAPI consentState = FAdsPersonalManager.INSTANCE;
    /**
     * Null until initialize seeds it from the wrapper or setTablet is called. isTablet falls back
     * to this value only when the wrapper itself reports a non-tablet.
     */
    private Boolean tablet;
    private LtvRevenueTracker impressionRevenueModule = null;
    private Ltv2RevenueTracker ltvModule = null;
    private AdjustRevenueTracker sessionModule = null;
    private FAdsUserReportingGroup modulesSet = null;
    //task scheduler
    private TaskScheduler connectionCheck = null;
    /**
     * A Handler on the main looper, created on first use. It runs the SDK report after the config
     * loads and the 3.5 second banner resume.
     */
    private Handler mainHandler;
    private FAdsRevenueResolverUseCase adRequestHandler = null;
    private FAdsImpressionUseCase impressionTracker = null;
    private FAdsCountDaysFromInstallUseCase valueHolder = null;
    private SegmentationByAdUnitUseCase valueFormatter = null;
    /**
     * A single FeatureChecker built from params on the first getTouchConfig call. Later calls
     * ignore their argument, so every feature check reads the params instance it was built with,
     * until onDestroy clears it.
     */
    private FeatureChecker touchConfig = null;
    /**
     * A UTC date-time provider on DefaultClock. It is shared by the waterfall delay timer and the
     * JaldaVik protection manager.
     */
    private DateTimeProvider rewardedHandler;
    /**
     * Registered at most once, by registerLifecycleCallbacks. onDestroy unregisters it and sets it
     * to null, so a later init can register it again.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private ConnectivityProvider networkMonitor = null;
    private BlockedAdCallbackSubscriber messageTracker = null;
    private FAdsWaterfallInitDelay delayTimer = null;
    private BannerTimingProvider timeConfig = null;
    private BackgroundTimeTrackingUseCaseImpl adEventsTracker = null;
    private FAdsBannerClickHandlerUseCase eventsTracker = null;
    private FAdsAdParamsProvider breakTracker = null;
    private FAdsBannerListener bannerMetrics = null;
    private FAdsRevenueProcessor extraTimer = null;
    private FAdsDelayWindowChecker delayGate = null;
    private JaldaVikProtectionManager revenueTracker = null;
    private AdLoadFailureInfo errorReporter = null;
    private InterstitialEcpmSegmentation segmentationHelper = null;
    private AnrDetector anrWatcher = null;
    /**
     * Set by getCurrentAdState when an interstitial is offered in place of a missing rewarded ad.
     * The next showRewarded call clears it and shows the interstitial instead.
     */
    private final AtomicBoolean pendingRewardedShow = new AtomicBoolean();
    /**
     * Set by initialize and cleared by onDestroy. getActivityOrNull returns it only when no ad
     * object holds an activity.
     */
    private Activity currentActivity = null;
    /**
     * True between pauseAds and onResumeActivity. The delayed banner tasks check it, so a banner
     * is not shown again while the activity is paused.
     */
    private final AtomicBoolean activityPaused = new AtomicBoolean(false);
    // Reacts to network state changes
    private ConnectivityProvider.NetworkStateListener adListenerCallbacks = new ConnectivityProvider.NetworkStateListener() {
        @Override
        public void onStateChanged(ConnectivityProvider.NetworkState state) {
            // On every network change, this re-runs the config connection check. When
            // CHECK_CONNECTION_BEFORE_WF_START is on, it also sets interstitial auto-reload and
            // rewarded activity to match the current connection, unless that ad is already loaded
            // or showing.
            applyConsentToSdk(getActivityOrNull());
            checkConnectionBeforeWf();
            unsubscribeRewardedConnection();
        }
    };

    public FAdsManager() {
    }

    /**
     * The SDK's init callback. The rest of the start runs 3 seconds later on the task scheduler.
     */
    private Unit onSdkInitialized(Activity activity) {
        getTaskScheduler(activity).postDelayed(() -> startAfterSdkInit(activity), 3000L);
        return Unit.INSTANCE;
    }

    /**
     * Marks the SDK init in the delay timer, hands the user id and mute setting to the SDK, then
     * initializes the formats: with click treatment on, once the click protection lets it;
     * otherwise at once.
     */
    private Unit startAfterSdkInit(Activity activity) {
        // After onDestroy the delay timer is left alone. The user id, the mute setting and the
        // format init below still run.
        if (!destroyed) {
            getDelayTimer(activity).markInitialized();
        }
        AppLovinSdkWrapper.Companion.setUserIdentifier(activity, getParamsPackage().getUserId());
        AppLovinSdkWrapper.Companion.setMuted(activity, getParamsPackage().getIsAudioMuted());

        FeatureChecker clickConfig = getTouchConfig(getParamsPackage());

        final Activity context = activity;

        // Wrapped as a Kotlin Function0 so the protection manager can hold it and run
        // initializeSdk later. The else branch invokes it directly.
        Function0<Unit> runAfterClick = () -> {
            initializeSdk(context);
            return Unit.INSTANCE;
        };

        if (clickConfig.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            getRevenueTracker(activity).scheduleWithListener(runAfterClick, listener);
        } else {
            getRevenueTracker(activity).onFeatureDisabled();
            runAfterClick.invoke();
        }
        return Unit.INSTANCE;
    }

    /**
     * Matches any activity whose simple class name contains "MaxDebugger". The lifecycle callbacks
     * use this to leave the mediation debugger screens out of counting, pausing and resuming.
     */
    private boolean isUnityMaxDebuggerActivity(Activity activity) {
        return activity.getClass().getSimpleName().contains("MaxDebugger");
    }

    /**
     * Built once from the feature checker, params and the days-from-install counter. Every
     * interstitial, rewarded and banner implementation receives this same instance.
     */
    private FAdsAdParamsProvider getBreakTracker() {
        if (breakTracker == null) {
            breakTracker = new FAdsAdParamsProviderImpl(getTouchConfig(getParamsPackage()), getParamsPackage(), getValueHolderSource());
        }
        return breakTracker;
    }

    /**
     * Active only with CHECK_CONNECTION_BEFORE_WF_START. Interstitial auto-reload follows the
     * connection unless canShowInterstitial reports LOADED or SOMETHING_PRESENTED, so a cached or
     * showing ad keeps its state when the network drops. Any other code, such as a delay skip,
     * still lets connectivity decide.
     */
    private void checkConnectionBeforeWf() {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            //check interstitial
            if (interstitialAd != null) {
                int state = canShowInterstitial(interstitialAd.getPlacement());
                if (state != FadsCommonKeys.READY_STATE_LOADED && state != FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED) {
                    interstitialAd.setAutoReload(NetworkState.isNetworkConnected());
                }
            }
        }

    }

    /**
     * Builds the JaldaVik protection manager once. It uses its own new SharedPrefsKeyValueStore
     * rather than keyValueStore, and a BannerCtrpAdUnitEvaluator over the same prefs. onDestroy
     * does not reset it. Banner controllers receive it, startAfterSdkInit uses it to schedule
     * init, and recreateBannerIfNeeded asks it for the ad unit.
     */
    private JaldaVikProtectionManager getRevenueTracker(Activity activity) {
        if (revenueTracker == null) {
            KeyValueStore prefs = new SharedPrefsKeyValueStore(activity);
            BannerCtrpAdUnitEvaluator networkMonitor = new BannerCtrpAdUnitEvaluator(getParamsPackage(), getTouchConfig(getParamsPackage()), prefs, getRewardedHandler());
            revenueTracker = new JaldaVikProtectionManager(networkMonitor, getParamsPackage(), getTouchConfig(getParamsPackage()), getTaskScheduler(activity), prefs, getRewardedHandler());
        }
        return revenueTracker;
    }

    /**
     * The rewarded counterpart of checkConnectionBeforeWf. getCurrentAdState is called up to twice
     * here, and each call can set pendingRewardedShow as a side effect when
     * IS_AUTO_SHOW_INTER_REWARDED_NEEDED is on and an interstitial can stand in.
     */
    private void unsubscribeRewardedConnection() {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            //check rewarded
            if (rewardedAd != null) {
                if (!(getCurrentAdState() == FadsCommonKeys.READY_STATE_LOADED || getCurrentAdState() == FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED)) {
                    rewardedAd.setActive(NetworkState.isNetworkConnected());
                }
            }
        }
    }

    /**
     * Built once on DefaultClock in UTC. The delay timer and the protection manager share it, so
     * their time checks read the same clock.
     */
    private DateTimeProvider getRewardedHandler() {
        if (rewardedHandler == null) {
            rewardedHandler = new UtcDateTimeProvider(new DefaultClock());
        }
        return rewardedHandler;
    }

    /**
     * The ECMP flag alone is not enough when floor optimization is also on; the helper must then
     * have a floor config. Without one, createInterstitial falls through to
     * InterstitialFloorOptimizer, provided fast and extra WF are off.
     */
    private boolean isEcmpSegmentationEnabled() {
        FeatureChecker tc = getTouchConfig(getParamsPackage());
        return tc.isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)
                && (!tc.isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)
                || getSegmentationHelper(getActivityOrNull()).getFloorConfig() != null);
    }

    /**
     * True when segmentation by ad unit is on for any of the three formats. buildUnitIds then adds
     * every non-empty segment ad unit to the SDK init list.
     */
    private boolean isAdUnitSegmentationEnabled() {
        return getTouchConfig(params).isEnabled(Feature.SEGMENTATION_BY_ADUNIT_BANNER)
                || getTouchConfig(params).isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL)
                || getTouchConfig(params).isEnabled(Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    /**
     * Created once, with the activity of the first caller. createInterstitial hands it to the ECMP
     * and floor-optimization implementations, buildUnitIds reads its ad units, and
     * initInterstitial clears it when ECMP segmentation is off.
     */
    private InterstitialEcpmSegmentation getSegmentationHelper(Activity activity) {
        if (segmentationHelper == null) {
            segmentationHelper = new InterstitialEcpmSegmentation(activity, getParamsPackage());
        }
        return segmentationHelper;
    }

    /**
     * Records when the SDK start began and when init finished (markStarted, markInitialized).
     * Per-format starts are deferred through runWhenDelayElapsed on the shared task scheduler.
     */
    private FAdsWaterfallInitDelay getDelayTimer(Activity activity) {
        if (delayTimer == null) {
            delayTimer = new FAdsWaterfallInitDelay(getTaskScheduler(activity), getRewardedHandler());
        }
        return delayTimer;
    }

    /**
     * Built from the days-from-install counter and params. onDestroy sets it to null, so the next
     * ad object built after teardown gets a fresh one.
     */
    private FAdsImpressionUseCase getImpressionTracker() {
        if (impressionTracker == null) {
            impressionTracker = new FAdsImpressionUseCaseImpl(getValueHolderSource(), params);
        }
        return impressionTracker;
    }

    /**
     * Returns a READY_STATE code from checks run in this order: module init, interstitial object,
     * enabled flag, ad unit, per-placement delay window, rewarded gate, rewarded delay, then
     * cached or showing state. The first check that fails decides the code.
     */
    public int canShowInterstitial(String placement) {
        // elapsedRealtime does not move with wall-clock changes. The timestamps subtracted from it
        // below must come from the same clock for the delay comparisons to make sense.
        long currentTime = SystemClock.elapsedRealtime();
        HashMap<String, String> debugPrint = new HashMap<>();
        if (!isInitialized()) {
            Logger.Default.printLog("interstitial can't be shown. module didn't init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (interstitialAd == null) {
            Logger.Default.printLog("interstitial can't be shown. interstitial didn't initialize");
            if (getActivityOrNull() != null) {
                debugPrint.put("connection", NetworkState.getConnectionType(getActivityOrNull(), false));
            }
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (!interstitialEnabled) {
            Logger.Default.printLog("interstitial can't be shown. module disabled");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (params.getAdUnitInterstitial().isEmpty()) {
            Logger.Default.printLog("interstitial can't be show. adUnit is empty");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        // The gate gets the requested and last-shown placements, the last-show timestamp from
        // getRevenueMicros, the global interstitial delay, the negated isReadyToShow flag and the
        // per-placement delay overrides. A true result returns SKIP_BY_DELAY.
        if (getDelayGate().isWithinWindowWithOverrides(placement, interstitialAd.getPlacement(), currentTime, interstitialAd.getRevenueMicros(), params.getDelayInterstitial(), !interstitialAd.isReadyToShow(), params.getListOfFAdsInterstitialPlacementsDelaysModels())) {
            // Elapsed time is logged in whole seconds. For example, a last show 45,500 ms ago logs
            // time=45.
            debugPrint.put("time", "" + (currentTime - interstitialAd.getRevenueMicros()) / 1000);
            Logger.Default.printLog("interstitial skip by inter delay %s ", debugPrint);
            return FadsCommonKeys.READY_STATE_SKIP_BY_DELAY;
        }

        // The rewarded ad's own readiness gate blocks interstitials first. The fixed rewarded
        // delay is checked next.
        if (rewardedAd != null) {
            if (!rewardedAd.isReadyForShow()) {
                debugPrint.put("time", "" + (currentTime - rewardedAd.getLastImpressionTime()) / 1000);
                Logger.Default.printLog("interstitial skip by rewarded delay %s ", debugPrint);
                return FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY;
            }
        }

        if (rewardedAd != null) {
            // For example, with getDelayRewarded() = 30000 and the last rewarded impression 10000
            // ms ago, 10000 < 30000 returns SKIP_BY_REWARDED_DELAY.
            if ((currentTime - rewardedAd.getLastImpressionTime()) < params.getDelayRewarded()) {
                debugPrint.put("time", "" + (currentTime - rewardedAd.getLastImpressionTime()) / 1000);
                Logger.Default.printLog("interstitial skip by rewarded delay %s ", debugPrint);
                return FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY;
            }
        }

        // Maps the interstitial flags to a state: not loaded and not showing gives NOT_CACHED; not
        // loaded but showing gives SOMETHING_PRESENTED; loaded while a rewarded show was called
        // also gives SOMETHING_PRESENTED; otherwise loaded gives LOADED.
        if (!interstitialAd.isLoaded() && !interstitialAd.isReadyToShow()) {
            if (getActivityOrNull() != null) {
                debugPrint.put("connection", NetworkState.getConnectionType(getActivityOrNull(), false));
            }
            Logger.Default.printLog("interstitial state READY_STATE_NOT_CACHED");
            return FadsCommonKeys.READY_STATE_NOT_CACHED;
        } else if (!interstitialAd.isLoaded() && interstitialAd.isReadyToShow()) {
            Logger.Default.printLog("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (rewardedEnabled && rewardedAd != null && interstitialAd.isLoaded() && rewardedAd.isShowCalled()) {
            Logger.Default.printLog("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (interstitialAd.isLoaded()) {
            Logger.Default.printLog("interstitial state READY_STATE_LOADED");
            return FadsCommonKeys.READY_STATE_LOADED;
        }

        return FadsCommonKeys.READY_STATE_NOT_CACHED;
    }

    public int getCurrentAdState() {
        if (!isInitialized()) {
            Logger.Default.printLog("rewarded can't be shown. module didn't init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (rewardedAd == null) {
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (!rewardedEnabled) {
            Logger.Default.printLog("rewarded can't be shown. module disabled");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (params.getAdUnitRewarded().isEmpty()) {
            Logger.Default.printLog("rewarded can't be shown. adUnit is empty");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        // When nothing is cached and no show is in progress, IS_AUTO_SHOW_INTER_REWARDED_NEEDED
        // can still report LOADED if canShowInterstitialFallback holds. It then sets
        // pendingRewardedShow, so the caller's next showRewarded shows that interstitial.
        if (!rewardedAd.isAdReady() && !rewardedAd.isShowCalled()) {
            Logger.Default.printLog("rewarded READY_STATE_NOT_CACHED");
            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED)) {
                boolean canInter = canShowInterstitialFallback();
                Logger.Default.printLog("rewarded READY_STATE_LOADED, feature SHOW_INTER_WHEN_REWARDED_NEEDED is on. %s", canInter);
                if (canInter) {
                    pendingRewardedShow.set(true);
                    return FadsCommonKeys.READY_STATE_LOADED;
                } else {
                    return FadsCommonKeys.READY_STATE_NOT_CACHED;
                }
            }
            return FadsCommonKeys.READY_STATE_NOT_CACHED;
        } else if (rewardedAd.isAdReady() && rewardedAd.isShowCalled()) {
            Logger.Default.printLog("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (!rewardedAd.isAdReady() && rewardedAd.isShowCalled()) {
            Logger.Default.printLog("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (interstitialEnabled && interstitialAd != null && rewardedAd.isAdReady() && interstitialAd.isReadyToShow()) {
            Logger.Default.printLog("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }

        // Reached only with a ready ad and no show in progress on either format.
        if (rewardedAd.isAdReady()) {
            Logger.Default.printLog("rewarded READY_STATE_LOADED");
            return FadsCommonKeys.READY_STATE_LOADED;
        }

        return FadsCommonKeys.READY_STATE_NOT_ENABLED;
    }

    /**
     * AdjustRevenueTracker, Ltv2RevenueTracker and LtvRevenueTracker are each built once with the
     * shared scheduler, key-value store and params, and get the current listener at creation.
     * setListener updates all three later, and onDestroy sets them to null.
     */
    private AdjustRevenueTracker getSessionModule(Activity activity) {
        if (sessionModule == null) {
            sessionModule = new AdjustRevenueTracker(getTaskScheduler(activity), getKeyValueStore(activity), params);
            sessionModule.setListener(listener);
        }
        return sessionModule;
    }

    private Ltv2RevenueTracker getLtvModule(Activity activity) {
        if (ltvModule == null) {
            ltvModule = new Ltv2RevenueTracker(getTaskScheduler(activity), getKeyValueStore(activity), params);
            ltvModule.setListener(listener);
        }
        return ltvModule;
    }

    private LtvRevenueTracker getImpressionRevenueModule(Activity activity) {
        if (impressionRevenueModule == null) {
            impressionRevenueModule = new LtvRevenueTracker(getTaskScheduler(activity), getKeyValueStore(activity), params);
            impressionRevenueModule.setListener(listener);
        }
        return impressionRevenueModule;
    }

    /**
     * ThreadDispatcher holds the activity through a WeakReference, so the scheduler does not keep
     * it alive. The first activity passed fixes that reference until onDestroy cancels its tasks
     * and drops it.
     */
    private TaskScheduler getTaskScheduler(Activity activity) {
        if (connectionCheck == null) {
            connectionCheck = new ThreadDispatcher(new WeakReference<>(activity));
        }
        return connectionCheck;
    }

    /**
     * Groups the three revenue trackers in a fixed order: impression, LTV2, then Adjust. Every ad
     * object receives this group as its reporting sink. The group is built once, and its listener
     * is set only at that point.
     */
    private FAdsUserReportingGroup getModuleSet(Activity activity) {
        if (modulesSet == null) {
            FAdsUserReporting[] modulesArray = new FAdsUserReporting[]{
                    getImpressionRevenueModule(activity),
                    getLtvModule(activity),
                    getSessionModule(activity)
            };
            modulesSet = new FAdsUserReportingGroup(modulesArray).setListener(listener);
        }
        return modulesSet;
    }

    /**
     * Built once from the feature checker and shared by all ad objects.
     */
    private FAdsRevenueResolverUseCase getFAdsRevenueResolverUseCase() {
        if (adRequestHandler == null) {
            adRequestHandler = new FAdsRevenueResolverUseCaseImpl(getTouchConfig(getParamsPackage()));
        }
        return adRequestHandler;
    }

    /**
     * A BannerWaterfallTiming built once from params. Every banner controller implementation
     * receives it.
     */
    private BannerTimingProvider getTimeConfig(FAdsParams params) {
        if (timeConfig == null) {
            timeConfig = new BannerWaterfallTiming(params);
        }
        return timeConfig;
    }

    public double getLtvValue(Activity activity) {
        return getLtvModule(activity).getCurrentUserValue();
    }

    /**
     * A rewarded show counts as in progress from showRewarded setting the show flag until the ad
     * object clears it.
     */
    private boolean isRewardedPresented() {
        if (rewardedAd == null) {
            return false;
        } else {
            return rewardedAd.isShowCalled();
        }
    }

    /**
     * Used as the post-init step in initFullFlow. It starts a load only when the fresh rewarded ad
     * is neither loading nor already ready, so a second load is not started on top of one in
     * progress.
     */
    private void loadRewardedIfIdle() {
        if (rewardedAd != null && !rewardedAd.isStartLoad() && !rewardedAd.isAdReady()) {
            Logger.Default.printLog("rewarded load called from initAllInternalThings");
            loadRewarded();
        }
    }

    /**
     * Loading is triggered through showWithTestOptions on the rewarded object. It is skipped while
     * rewarded is disabled or no rewarded object exists.
     */
    private void loadRewarded() {
        if (rewardedEnabled && rewardedAd != null) {
            Logger.Default.printLog("rewarded load called");
            rewardedAd.showWithTestOptions();
        }
    }

    /**
     * Like the error reporter, ANR detector, click handler and background-time tracker below, this
     * keeps the listener it was built with. setListener does not forward new listeners to it.
     */
    private FAdsRevenueProcessor getExtraTimer(Activity activity) {
        if (extraTimer == null) {
            extraTimer = new InterstitialReportingThresholdUseCaseImpl(getTouchConfig(getParamsPackage()), getParamsPackage(), getKeyValueStore(activity), listener);
        }
        return extraTimer;
    }

    private AdLoadFailureInfo getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = new AdLoadFailureInfo(listener, getTouchConfig(getParamsPackage()));
        }
        return errorReporter;
    }

    private AnrDetector getAnrWatcher() {
        if (anrWatcher == null) {
            anrWatcher = new AnrDetector(listener, getTouchConfig(getParamsPackage()));
        }
        return anrWatcher;
    }

    /**
     * BannerExpandedUseCase, built once. The banner container and every banner controller share
     * it.
     */
    private FAdsBannerListener getBannerMetrics() {
        if (bannerMetrics == null) {
            bannerMetrics = new BannerExpandedUseCase(getTouchConfig(getParamsPackage()), getParamsPackage());
        }
        return bannerMetrics;
    }

    private FAdsDelayWindowChecker getDelayGate() {
        if (delayGate == null) {
            delayGate = new FAdsDelayWindowChecker();
        }
        return delayGate;
    }

    /**
     * Tries the banner's activity first, then the interstitial's, then the rewarded ad's, and only
     * then currentActivity. The lifecycle callbacks compare against this value to decide whether
     * an event concerns the managed activity.
     */
    private Activity getActivityOrNull() {
        if (bannerAd != null && bannerAd.getActivity() != null) {
            return bannerAd.getActivity();
        }
        if (interstitialAd != null && interstitialAd.getActivity() != null) {
            return interstitialAd.getActivity();
        }
        if (rewardedAd != null && rewardedAd.getActivity() != null) {
            return rewardedAd.getActivity();
        }
        return currentActivity;
    }

    /**
     * Examples: the wrapper reports true, so the result is true whatever was stored; the wrapper
     * reports false and setTablet(true) was called, so the result is true; the wrapper reports
     * false and nothing was stored, so the result is false.
     */
    public final boolean isTablet(Activity activity) {
        if (AppLovinSdkWrapper.Companion.isTablet(activity)) {
            return true;
        } else {
            if (tablet != null) {
                return tablet;
            } else {
                return false;
            }
        }
    }

    /**
     * Called from initFullFlow. It builds the banner only when the banner is enabled and an
     * activity exists.
     */
    private void initBannerIfEnabled(Activity activity) {
        if (bannerEnabled && activity != null) {
            Logger.Default.printLog("FAds initilization banner, flag bannerEnabled: %s", bannerEnabled);
            initBannerInternal(activity);
        }
    }

    /**
     * Makes sure a controller and a container exist and that the container is attached. A missing
     * one triggers initBannerInternal, and a detached container is added to this activity's
     * content.
     */
    private void prepareBanner(Activity activity) {

        if (bannerAd == null || bannerView == null) {
            initBannerInternal(activity);
        }

        if (bannerView != null) {
            ViewGroup layout = (ViewGroup) bannerView.getParent();
            if (layout == null) {
                addBannerFrameLayout(activity);
            }
        }

        // When the controller moves to a different activity, addBannerFrameLayout is tried again.
        // It adds the view only if the view has no parent. The controller then takes the new
        // activity, placement and custom data before the show attempt.
        if (bannerAd != null) {
            if (bannerAd.getActivity() != null &&
                    !bannerAd.getActivity().equals(activity)) {
                addBannerFrameLayout(activity);
            }
            bannerAd.setActivity(activity);
            bannerAd.setPlacement(bannerPlacement);
            bannerAd.setCustomData(bannerPlacementExtra);
            tryToShowBannerAfterPause(bannerAd);
        }
    }

    /**
     * Only runs the config connection check with its flag set to true. applyConsentToSdk runs the
     * same check with false.
     */
    private void showBannerView(Activity activity) {

        if (activity != null) {
            FAdsConfigUtils.runConnectionCheck(activity, getTaskScheduler(activity), true);
        }
    }

    /**
     * True only with a controller present and both adaptive flags on, one from config and one from
     * the user. addBannerFrameLayout uses the same pair to choose full-width layout.
     */
    public boolean isAdaptiveBanner() {
        boolean fromConfig = getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        boolean fromUser = getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        return bannerAd != null && fromUser && fromConfig;
    }

    /**
     * Adapts a VoidAction to a callback that must return Unit.
     */
    private static Unit runBannerInit(VoidAction runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    private static Unit runPendingAction(Activity activity) {
        CancelPreInitHelper.cancelPreInit(activity);
        return Unit.INSTANCE;
    }

    /**
     * If the pre-init was marked for cancelling, the cancel itself runs 3 seconds later on the
     * task scheduler.
     */
    private void cancelPreInitDelayed(Activity activity) {
        if (CancelPreInitHelper.isCancelPreInit(activity)) {
            getTaskScheduler(activity).postDelayed(() -> runPendingAction(activity), 3000L);
        }
    }

    private static Unit runInterstitialInit(VoidAction runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    private static Unit runDalvaVelInterstitialInit(VoidAction runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    private static Unit runRewardedInit(VoidAction runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Builds one implementation, chosen by the first enabled feature in this order: fast WF, extra
     * WF, ECMP segmentation, floor optimization, cascade WF, post-bid, otherwise the default. Each
     * one gets a new FailToShowTimer and shares the lazy helpers.
     */
    private void createInterstitial(Activity activity) {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.INTERSTITIAL_FAST_WF)) {
            interstitialAd = new CombinedInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getTaskScheduler(activity),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            // setListener is called here and in the extra-WF, post-bid and default branches. The
            // ECMP, floor and cascade implementations get the listener only through their
            // constructors.
            interstitialAd.setListener(listener);
        } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.INTERSTITIAL_EXTRA_WF)) {
            interstitialAd = new InterstitialWithExtraWaterfall(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getTaskScheduler(activity),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
        } else if (isEcmpSegmentationEnabled()) {
            interstitialAd = new FAdsInterstitialFacade(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter(),
                    getSegmentationHelper(activity));
        } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
            interstitialAd = new InterstitialFloorOptimizer(activity,
                    getParamsPackage(),
                    listener,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter(),
                    getSegmentationHelper(activity));
        } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF)) {
            interstitialAd = new InterstitialCascade(activity,
                    getParamsPackage(),
                    listener,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
        } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            interstitialAd = new DalvaVelInterstitialAd(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getTaskScheduler(activity),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
        } else {
            interstitialAd = new InterstitialAdApiImpl(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
            // Only the default implementation receives the auto-show-on-fail retry action.
            setupAutoShowOnFail(interstitialAd);
        }
    }

    /**
     * With IS_AUTO_SHOW_INTER_ON_FAIL on, the interstitial gets a retry action. When fired, it
     * shows again only if canShowInterstitialFallback holds; otherwise it logs the
     * canShowInterstitial code for an empty placement.
     */
    private void setupAutoShowOnFail(FAdsInterstitial interstitialAd) {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            if (interstitialAd != null) {
                interstitialAd.setRetryAction(() -> {
                    if (canShowInterstitialFallback()) {
                        String placement = interstitialAd != null ? interstitialAd.getPlacement() : "";
                        String extra = interstitialAd != null ? interstitialAd.getAdUnitId() : "";
                        showInterstitial(placement, extra);
                    } else {
                        Logger.Default.printLog("interstitial can't be shown, feature IS_AUTO_SHOW_INTER_ON_FAIL:" + canShowInterstitial(""));
                    }
                    return Unit.INSTANCE;
                });
            }
        }
    }

    /**
     * Detaches and destroys the current banner, builds a new one and replays the last show
     * request. initBannerInternal can call this, but bannerAd is null by then, so the nested call
     * takes the create path and does not recurse again.
     */
    private void recreateBanner(Activity activity) {
        Logger.Default.printLog("recreateBannerInCaseFAdsParamsUpdated");
        hideBannerView();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        bannerAd = null;
        bannerView = null;
        initBannerInternal(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerPlacementExtra);
    }

    /**
     * Runs on the main handler after the config has loaded. It starts the ANR detector, logs the
     * init ad unit, sends ad_initialized, applies Facebook LDU and log levels, and then starts
     * mediation.
     */
    private void initSdkReport(Activity activity, String flag, boolean isCacheFlag) {
        getAnrWatcher().startAnrDetector(activity.getApplicationContext());
        Logger.Default.printLog("FAds Module version: %s", "1.9.7");
        Logger.Default.printLog("FAdsApplovinMax version: %s", FAdsApplovinMax.FADS_VERSION);

        // Only logs which format's ad unit counts as the init one: the first non-empty of banner,
        // interstitial and rewarded.
        if (!params.getAdUnitBanner().isEmpty()) {
            Logger.Default.printLog("adUnit for banner was selected as init adUnit");
        } else if (!params.getAdUnitInterstitial().isEmpty()) {
            Logger.Default.printLog("adUnit for interstitial was selected as init adUnit");
        } else if (!params.getAdUnitRewarded().isEmpty()) {
            Logger.Default.printLog("adUnit for rewarded was selected as init adUnit");
        } else {
            Logger.Default.printLog("All adUnits are empty!!! ");
        }
        if (listener != null) {
            HashMap eventData = FAdsConfigUtils.buildInitParams(activity, flag, params);
            // state is "ok_cache" when no config id was given; otherwise it is "part_downloaded"
            // if FAdsConfigUtils.protectionFailed is set, else "ok_downloaded".
            eventData.put("state", isCacheFlag ? "ok_cache" : (FAdsConfigUtils.protectionFailed.get()) ? "part_downloaded" : "ok_downloaded");
            listener.FAdsEvent("ad_initialized", eventData, FAdsEventPriority.DEFAULT.getValue());
        } else {
            Logger.Default.printLog("Important error, listener is null.");
        }

        FacebookLdu.Companion.applyLdu(params);
        try {
            applyLogLevel();
            // On the first run initialized is still false, so SDK verbose logging is set only when
            // this runs again after a completed init.
            if (initialized) {
                AppLovinSdkWrapper.Companion.setVerboseLogging(activity, isTestModeEnabled());
            }

        } catch (Exception exception) {
            Logger.Default.printLog("setLogInternal error %s ", exception.getLocalizedMessage());
        }

        // buildUnitIds returns null unless selective init or interstitial floor optimization is
        // on. In that case the wrapper receives null instead of a list.
        initializeMediation(activity, buildUnitIds(activity));
    }

    /**
     * Passes the SDK the user id, test device advertising id, ad unit list and test mode.
     * onSdkInitialized continues the chain.
     */
    private void initializeMediation(Activity activity, List adUnitIds) {
        initInProgress = true;
        // Stores the screen width in dp into params before the SDK starts.
        applyScreenWidth(activity);
        if (!initialized) {
            // Only marked before the first completed init, so a repeated init does not move the
            // start mark.
            getDelayTimer(activity).markStarted();
        }
        AppLovinSdkWrapper.Companion.initialize(activity, listener, () -> onSdkInitialized(activity), params.getUserId(), params.getTestDeviceAdvertisingId(), adUnitIds, isTestModeEnabled());
    }

    /**
     * Debug on sets the most verbose levels: 0 for IronSource and Inneractive, DEBUG for InMobi
     * and Unity debug mode. Debug off sets IronSource to 4, Inneractive to 7, InMobi to NONE and
     * turns Unity debug off.
     */
    private void applyLogLevel() {
        try {
            if (params.isLog()) {
                UnityAds.setDebugMode(true);
                IronSourceLoggerManager.getLogger().setDebugLevel(0);

                InneractiveAdManager.setLogLevel(0);
                if (initialized) {
                    AppLovinSdkWrapper.Companion.setVerboseLogging(getActivityOrNull(), true);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                UnityAds.setDebugMode(false);
                IronSourceLoggerManager.getLogger().setDebugLevel(4);

                InneractiveAdManager.setLogLevel(7);
                if (initialized) {
                    AppLovinSdkWrapper.Companion.setVerboseLogging(getActivityOrNull(), false);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }

        } catch (NoClassDefFoundError throwable) {
            // A network SDK missing from the classpath raises NoClassDefFoundError here. It is
            // only logged, so the remaining init continues.
            Logger.Default.printLog("setLogInternal: NoClassDefFoundError onError: %s ", throwable.getLocalizedMessage());
        } catch (Throwable throwable) {
            Logger.Default.printLog("setLogInternal: onError: %s ", throwable.getLocalizedMessage());
        }
    }

    public boolean isTestModeEnabled() {
        return params != null && params.isLog();
    }

    /**
     * Compares class names, not instances, so a new instance of the managed activity's class still
     * counts as the same.
     */
    private boolean isSameActivityClass(Activity activity) {
        if (activity == null || getActivityOrNull() == null) {
            return false;
        }
        return activity.getClass().getName().equals(getActivityOrNull().getClass().getName());
    }

    public boolean isInitializedFlag() {
        return destroyed;
    }

    /**
     * Runs once the SDK is initialized. It registers network listening, applies consent state,
     * wires the side SDKs (Amazon, OpenWrap, B2B ad units), then builds banner, interstitial and
     * rewarded in that order.
     */
    private void initFullFlow(Activity activity) {
        if (!enabled) {
            Logger.Default.printLog("FAds disabled");
            return;
        }

        if (activity == null) {
            Logger.Default.printLog("FAds inititlaization error: activity is null");
            return;
        }

        // addListener and startMonitoring run again here for this activity, even though initialize
        // already registered the listener.
        registerAdListener(activity);
        applyConsentToSdk(activity);

        getModuleSet(activity);

        // CCPA apply is sticky: a stored true keeps it on even when params say false.
        params.setCcpaApply(params.isCcpaApply() || FAdsConfigUtils.readBool(activity, "ccpa_apply"));

        AmazonNetwork.initializeAmazon(activity, params);

        OpenWrapInit.Companion.initOpenWrapAsync(getParamsPackage().getPubmaticAppStoreUrl(), getParamsPackage().isLog());

        AppLovinSdkWrapper.Companion.setTestModeNetwork(activity, params.getTestModeNetworkIs());

        FAdsB2bAdUnitIds.Companion.sendB2bUnitIds(activity, params, getTouchConfig(params));

        // Each format's init method repeats its own init and ad-unit checks, so a format without
        // an ad unit is skipped quietly.
        initBannerIfEnabled(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerPlacementExtra);
        if (interstitialEnabled) {
            initInterstitial(activity);
        }
        if (rewardedEnabled) {
            // loadRewardedIfIdle is the post-init step, so the new rewarded ad loads only if it is
            // not already loading or ready.
            initRewardedInternal(activity, this::loadRewardedIfIdle);
        }
    }

    /**
     * init is always initRewarded, which assigns rewardedAd in every branch, so the dereference
     * after it holds. In the foreground, loading is enabled only while the manager itself is
     * enabled, and then the post-init task runs.
     */
    private void runBoth(VoidAction init, VoidAction postInit) {
        init.invoke();
        if (LifecycleHelper.isAppInForeground()) {
            rewardedAd.setActive(enabled);
        }

        postInit.invoke();
    }

    /**
     * An existing rewarded ad is kept and given the new params, unless cascade WF is on and it is
     * not an FAdsRewardedCascade. Only then, or when none exists, is the old one destroyed and a
     * new one built.
     */
    private void initRewardedInternal(Activity activity, VoidAction running) {
        if (!isInitialized()) {
            Logger.Default.printLog("rewarded can't be init. module didn't init");
            return;
        }

        if (params.getAdUnitRewarded().isEmpty()) {
            Logger.Default.printLog("rewarded can't be init. adUnit is empty");
            return;
        }

        // Example: a RewardedAdApiImpl exists and cascade WF is now on, so shouldInit becomes true
        // and it is replaced. With cascade WF off, it only receives setParams and the method
        // returns.
        boolean shouldInit = rewardedAd == null;
        if (rewardedAd != null) {
            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_REWARDED_CASCADE_WF) && !(rewardedAd instanceof FAdsRewardedCascade)) {
                shouldInit = true;
            } else {
                rewardedAd.setParams(params);
            }
        }

        if (!shouldInit) {
            return;
        }


        unsubscribeRewarded();

        VoidAction initRun = () -> initRewarded(activity);

        VoidAction allInitRun = () -> runBoth(initRun, running);

        // With DELAY_START_AFTER_INITIALIZATION_REWARDED on, the delay timer decides when creation
        // and the post-init step run, based on the configured delay.
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.DELAY_START_AFTER_INITIALIZATION_REWARDED)) {
            getDelayTimer(activity).runWhenDelayElapsed(() -> runRewardedInit(allInitRun), params.getDelayStartAfterInitializationRewarded(), "rewarded");
        } else {
            allInitRun.invoke();
        }
    }


    /**
     * Same rules as initRewardedInternal, with the cascade check against InterstitialCascade.
     */
    private void initInterstitial(Activity activity) {
        if (!isInitialized()) {
            Logger.Default.printLog("interstitial can't be init. module didn't init");
            return;
        }

        if (TextUtils.isEmpty(params.getAdUnitInterstitial())) {
            Logger.Default.printLog("interstitial can't be init. adUnit is empty");
            return;
        }

        boolean shouldInit = interstitialAd == null;

        if (interstitialAd != null) {
            if ((getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF) && !(interstitialAd instanceof InterstitialCascade))) {
                shouldInit = true;
            } else {
                interstitialAd.setParams(params);
            }
        }

        // Cleared on every call when ECMP segmentation is off, even when the existing interstitial
        // is kept.
        if (!getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)) {
            getSegmentationHelper(activity).clear();
        }

        if (!shouldInit) {
            return;
        }

        // Destroys any existing interstitial first, so only one instance is ever live when the new
        // one is built, possibly after a delay.
        unsubscribeInterstitial();

        VoidAction initRun = () -> showInterstitialInternal(activity);

        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL)) {
            getDelayTimer(activity).runWhenDelayElapsed(() -> runInterstitialInit(initRun), params.getDelayStartAfterInitializationInterstitial(), "interstitial");
        } else {
            initRun.invoke();
        }
    }

    /**
     * Despite its name this only creates the interstitial. With post-bid on, creation waits for
     * the DalvaVelInitializer callback.
     */
    private void showInterstitialInternal(Activity activity) {
        Logger.Default.printLog("interstitial init called");
        VoidAction initRun = () -> createInterstitial(activity);
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            dalvavel.DalvaVelInitializer.start(activity, getParamsPackage(), () -> runDalvaVelInterstitialInit(initRun));
        } else {
            initRun.invoke();
        }
    }


    /**
     * Extra WF wins over cascade WF. Otherwise the default RewardedAdApiImpl is built. Every
     * branch assigns rewardedAd, which the code after init relies on.
     */
    private void initRewarded(Activity activity) {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.REWARDED_EXTRA_WF)) {
            Logger.Default.printLog("rewardedExtra init called");
            rewardedAd = new FAdsRewardedExtra(activity,
                    params,
                    listener,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    getTouchConfig(params),
                    getValueFormatter(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getErrorReporter());
        } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_REWARDED_CASCADE_WF)) {
            Logger.Default.printLog("rewardedCascadeWF init called");
            rewardedAd = new FAdsRewardedCascade(activity,
                    params,
                    listener,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    getTouchConfig(params),
                    getValueFormatter(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getErrorReporter());
        } else {
            Logger.Default.printLog("rewarded init called");
            rewardedAd = new RewardedAdApiImpl(activity,
                    params,
                    listener,
                    getModuleSet(activity),
                    getFAdsRevenueResolverUseCase(),
                    getImpressionTracker(),
                    getTouchConfig(params),
                    getValueFormatter(),
                    new FailToShowTimer(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getErrorReporter());
        }

        // On a rewarded failure, the retry action shows an interstitial in its place when one can
        // stand in.
        if (getTouchConfig(params).isEnabled(Feature.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            rewardedAd.setRetryAction(() -> onRewardedFailInterstitial(activity));
        }

        // On a display failure, the callback shows the rewarded ad again if getCurrentAdState
        // reports LOADED.
        if (getTouchConfig(params).isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
            rewardedAd.setDisplayFailCallback(() -> onRewardedFailShow());
        }
    }

    /**
     * If an earlier getCurrentAdState armed pendingRewardedShow, this call clears it and shows the
     * interstitial in the rewarded slot, marked with setTestMode(true). Otherwise it shows a ready
     * rewarded ad, unless a rewarded or interstitial show is already in progress.
     */
    public void showRewarded(String placement, String customData) {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED) && pendingRewardedShow.get()) {
            pendingRewardedShow.set(false);
            boolean canInter = canShowInterstitialFallback();
            Logger.Default.printLog("rewardedShow, feature SHOW_INTER_WHEN_REWARDED_NEEDED is on. %s", canInter);
            if (interstitialAd != null) {
                interstitialAd.setTestMode(true);
            }
            showInterstitial(placement, customData);
        } else {
            if (rewardedAd != null) {
                if (rewardedAd.isAdReady()) {
                    rewardedAd.setPlacement(placement);
                    rewardedAd.setTag(customData);
                    if (rewardedAd.isShowCalled() || isInterstitialShowing()) {
                        Logger.Default.printLog("error: rewarded or interstitial show already called ");
                    } else {
                        // The show flag is set before anything else, so checks made meanwhile see
                        // a show in progress. The banner is then held hidden, and the completion
                        // action is registered before setPlacementAndTag.
                        rewardedAd.setShowCalled(true);
                        resetBannerPauseMode();
                        clearRewardedCallbacks();
                        rewardedAd.setPlacementAndTag(placement, customData);
                    }
                }
            }
        }
    }

    /**
     * Shows only a loaded interstitial while the app is in the foreground and neither format is
     * showing. Every refusal calls setTestMode(false), which clears the mark that showRewarded
     * sets when substituting.
     */
    public void showInterstitial(String placement, String customData) {
        if (interstitialAd != null && interstitialAd.isLoaded() && LifecycleHelper.isAppInForeground()) {
            if (!interstitialAd.isReadyToShow() && !isRewardedPresented()) {
                // Each FAdsInterstitial keeps setAdUnitId's value as the placement and setPlacement's as the tag.
                interstitialAd.setAdUnitId(placement);
                interstitialAd.setPlacement(customData);
                // Retry is enabled for each accepted show, so the retry action set by
                // setupAutoShowOnFail can fire for it.
                interstitialAd.setRetryEnabled(true);
                resetBannerPauseMode();
                clearInterstitialCallbacks();
                interstitialAd.showWithTestOptions();
            } else {
                Logger.Default.printLog("error: interstitial or rewarded show already called ");
                if (interstitialAd != null) {
                    interstitialAd.setTestMode(false);
                }
            }
        } else {
            if (interstitialAd != null) {
                interstitialAd.setTestMode(false);
            }
        }
    }

    /**
     * Before showing the interstitial, it reports an ad_sdk_data event named rewardedOnFailShow
     * with the connection type and mediation data. The rewarded ad's placement and tag are reused
     * for the interstitial.
     */
    private Unit onRewardedFailInterstitial(Activity activity) {
        if (canShowInterstitialFallback()) {
            if (listener != null) {
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("connection", NetworkState.getConnectionType(activity, false));
                FAdsConfigUtils.putMediation(eventData);
                eventData.put("event", "rewardedOnFailShow");
                listener.FAdsEvent("ad_sdk_data", eventData, FAdsEventPriority.DEFAULT.getValue());
            }
            String placement = rewardedAd != null ? rewardedAd.getPlacement() : "";
            String extra = rewardedAd != null ? rewardedAd.getTag() : "";
            showInterstitial(placement, extra);
        } else {
            Logger.Default.printLog("IS_SHOW_INTER_REWARDED_ON_FAIL is false: " + canShowInterstitial(""));
        }
        return Unit.INSTANCE;
    }

    private Unit onRewardedFailShow() {
        if (getCurrentAdState() == FadsCommonKeys.READY_STATE_LOADED) {
            String placement = rewardedAd != null ? rewardedAd.getPlacement() : "";
            String extra = rewardedAd != null ? rewardedAd.getTag() : "";
            showRewarded(placement, extra);
        }
        return Unit.INSTANCE;
    }

    private ConnectivityProvider getNetworkMonitor(Activity activity) {
        if (networkMonitor == null) {
            networkMonitor = ConnectivityProvider.factory.createProvider(activity, getTaskScheduler(activity));
        }
        return networkMonitor;
    }

    /**
     * The click handler and the background-time tracker below keep the listener they were built
     * with. Banner containers and ad objects receive these shared instances.
     */
    private FAdsBannerClickHandlerUseCase getEventsTracker(FAdsParams params) {
        if (eventsTracker == null) {
            eventsTracker = new FAdsBannerClickHandlerUseCaseImpl(listener, getTouchConfig(params), params);
        }
        return eventsTracker;
    }

    private BackgroundTimeTrackingUseCaseImpl getAdEventsTracker(FAdsParams params) {
        if (adEventsTracker == null) {
            adEventsTracker = new BackgroundTimeTrackingUseCaseImpl(listener, getTouchConfig(params), params);
        }
        return adEventsTracker;
    }

    /**
     * Rebuilds the rewarded ad for the current activity and loads it through loadRewarded.
     * Exceptions are only logged.
     */
    private void restartRewarded() {
        try {
            // Read before unsubscribing, because getActivityOrNull can only find the rewarded ad's
            // activity while rewardedAd is still set.
            Activity activity = getActivityOrNull();
            unsubscribeRewarded();

            if (activity != null) {
                Logger.Default.printLog("rewarded restartRewarded");
                initRewardedInternal(activity, this::loadRewarded);
            }

        } catch (Exception ex) {
            Logger.Default.printLog("rewarded restartRewarded error: %s ", ex.getLocalizedMessage());
        }
    }

    /**
     * Same pattern as restartRewarded. The activity is read before the interstitial is destroyed
     * and nulled.
     */
    private void restartInterstitial() {
        try {
            Activity activity = getActivityOrNull();
            unsubscribeInterstitial();
            if (activity != null) {
                Logger.Default.printLog("interstitial restartInterstitial");
                initInterstitial(activity);
            }

        } catch (Throwable ex) {
            Logger.Default.printLog("interstitial restartInterstitial error: %s ", ex.getLocalizedMessage());
        }
    }

    /**
     * Only sets the controller's visibility to GONE. The container stays attached, so showBanner
     * can bring it back without re-adding it.
     */
    private void hideBanner() {
        if (bannerAd != null) {
            bannerAd.setBannerVisibility(View.GONE);
        }
    }

    /**
     * isReadyToShow is read throughout this class as "an interstitial show is in progress".
     */
    private boolean isInterstitialShowing() {
        if (interstitialAd != null) {
            return interstitialAd.isReadyToShow();
        }
        return false;
    }

    public boolean isStarted() {
        return initialized;
    }

    /**
     * Stops interstitial auto-reload and deactivates the rewarded ad. activityPaused makes pending
     * delayed banner tasks skip their work.
     */
    public void pauseAds() {
        activityPaused.set(true);
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (interstitialAd != null) {
            interstitialAd.setAutoReload(false);
        }
        if (rewardedAd != null) {
            rewardedAd.setActive(false);
        }
    }

    /**
     * Called when a different activity starts. It triggers an interstitial load and cancels the
     * rewarded ad's timer.
     */
    public void notifyActivityChanged() {
        if (interstitialAd != null) {
            interstitialAd.load();
        }
        if (rewardedAd != null) {
            rewardedAd.cancelTimer();
        }
    }

    /**
     * Forwards the listener to the ad objects and the three revenue trackers. Helpers that
     * captured the listener at creation keep the old one: the module group, error reporter, ANR
     * detector, click and background-time trackers, reporting threshold and blocked-ad subscriber.
     */
    public final synchronized void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
        if (interstitialAd != null) {
            interstitialAd.setListener(listener);
        }

        if (bannerAd != null) {
            bannerAd.setListener(this.listener);
        }

        if (rewardedAd != null) {
            rewardedAd.setListener(this.listener);
        }

        if (impressionRevenueModule != null) {
            impressionRevenueModule.setListener(this.listener);
        }
        if (ltvModule != null) {
            ltvModule.setListener(this.listener);
        }

        if (sessionModule != null) {
            sessionModule.setListener(this.listener);
        }

    }

    /**
     * Stored as the test device advertising id in params, which initializeMediation passes to the
     * SDK.
     */
    public void setCustomData(String customdata) {
        if (params != null) {
            params.setUpTestDeviceAdvertisingId(customdata);
        }
    }

    /**
     * Hands the pair to FAdsAdjustEvents as an Adjust token mapping.
     */
    public void setTrackingEvent(String event, String eventName) {
        FAdsAdjustEvents.Companion.putAdjustToken(event, eventName);
    }

    /**
     * Sets FAdsAdjustEvents' initialized flag rather than any log level.
     */
    public void setLoggingEnabled(boolean flag) {
        FAdsAdjustEvents.Companion.setAdjustInitialized(flag);
    }

    /**
     * Hides the banner container and holds it in custom pause while a full-screen ad shows. 3.5
     * seconds later it re-checks: with nothing full-screen showing and the banner last requested
     * shown, it lifts the pause and shows the container. If something is still showing, only the
     * pause is lifted.
     */
    private void resetBannerPauseMode() {
        if (bannerEnabled) {
            if (bannerAd != null) {
                bannerAd.setCustomPause(true);
                bannerAd.setContainerVisibility(View.GONE);
            }

            // The completion actions call this method again when a full-screen ad ends, so each
            // end gets its own 3.5 second check.
            getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bannerEnabled && bannerAd != null && LifecycleHelper.isAppInForeground() && !isInterstitialShowing()
                            && !isRewardedPresented() && !activityPaused.get()) {
                        bannerAd.setCustomPause(false);
                        if (bannerShown) {
                            bannerAd.setContainerVisibility(View.VISIBLE);
                        }
                    } else if (bannerEnabled && bannerAd != null && LifecycleHelper.isAppInForeground() && !activityPaused.get()) {
                        bannerAd.setCustomPause(false);
                        Logger.Default.printLog("banner reset custom pause mode ");
                    } else {
                        Logger.Default.printLog("banner can't reset custom pause mode %s: ", activityPaused.get());
                    }
                }
            }, 3500L);
        }
    }

    /**
     * Persists only true under "ccpa_apply", and the stored value is read before writing.
     * Examples: stored true with flag false gives params true; nothing stored with flag true
     * stores true and gives params true.
     */
    public void setCcpaApply(Activity activity, boolean flag) {
        boolean ccpa = false;
        if (activity != null) {
            ccpa = FAdsConfigUtils.readBool(activity, "ccpa_apply");
            if (flag) {
                FAdsConfigUtils.storeBool(activity, "ccpa_apply", true);
            }
        }

        params.setCcpaApply(flag || ccpa);
    }

    /**
     * Adds the container at the bottom centre of the activity content, and only when it has no
     * parent. When no banner size is known yet, or adaptive is not fully on, computeBannerHeight
     * first asks the wrapper for a size and stores it in params.
     */
    private void addBannerFrameLayout(Activity activity) {
        try {
            ViewGroup layout = (ViewGroup) bannerView.getParent();
            if (layout == null) {

                boolean maxSizeBanner = getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
                if (getParamsPackage().getFAdsBannerSize() == null || !maxSizeBanner) {
                    computeBannerHeight(activity, maxSizeBanner);
                }
                // Width comes from params' banner size unless computeBannerWidth switches it to
                // MATCH_PARENT. Height always comes from params' banner size.
                int widthNew = computeBannerWidth(activity, params.getFAdsBannerSize().getWidth(), maxSizeBanner);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthNew, params.getFAdsBannerSize().getHeight());
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                bannerView.setLayoutParams(layoutParams);

                activity.addContentView(bannerView, layoutParams);
                Logger.Default.printLog("banner addFrameLayout ok: %s , %s , %s ", layoutParams.bottomMargin, layoutParams.width, layoutParams.height);
            }
        } catch (Exception e) {
            Logger.Default.printLog("banner addFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Examples: a 640 dp screen gives MATCH_PARENT; a 411 dp or an 800 dp screen keeps the given
     * width unless maxSizeBanner is set, which always gives MATCH_PARENT.
     */
    private int computeBannerWidth(Activity activity, int widthNew, boolean maxSizeBanner) {
        int width = FAdsConfigUtils.getScreenWidthDp(activity);
        if ((width >= 600 && width < 728) || maxSizeBanner) {
            widthNew = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        return widthNew;
    }

    /**
     * Replaces params' banner size with the wrapper's size for this device, tablet flag and
     * adaptive choice.
     */
    private int computeBannerHeight(Activity activity, boolean maxSizeBanner) {
        FAdsBannerSize fAdsBannerParams = AppLovinSdkWrapper.Companion.getAdSize(activity, isTablet(activity), maxSizeBanner);
        params.setFAdsBannerSize(fAdsBannerParams);
        return fAdsBannerParams.getSmallHeight();
    }

    /**
     * Detaches the container from its parent. Exceptions are only logged, so teardown goes on.
     */
    private void hideBannerView() {
        try {
            if (bannerView != null && bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
        } catch (Exception exception) {
            Logger.Default.printLog("banner removeFrameLayout error: %s ", exception.getLocalizedMessage());
        }
    }

    /**
     * Builds the container once and attaches it. It then either creates a controller, chosen by
     * feature priority (cascade floor, extra WF, two views, single view, otherwise swap), or
     * refreshes the existing one and recreates it when its configuration changed. Click blocking
     * is set up, and the load runs at once or after the configured delay.
     */
    private void initBannerInternal(Activity activity) {
        if (!isInitialized()) {
            Logger.Default.printLog("banner can't be init. module didn't init");
            return;
        }

        if (params.getAdUnitBanner().isEmpty()) {
            Logger.Default.printLog("banner can't be init. adUnit is empty");
            return;
        }

        Logger.Default.printLog("banner init called");
        //*** layout
        if (bannerView == null) {
            // The container is built once and keeps its trackers. Later controllers reuse it until
            // recreateBanner or teardown sets it to null.
            Logger.Default.printLog("create layout");
            bannerView = new FAdsCustomBannerViewGroup(activity, getTouchConfig(getParamsPackage()));
            bannerView.setTag("main_banner_container");
            bannerView.setUpBackgroundTimeTrackingUseCase(getAdEventsTracker(params));
            bannerView.setUpFAdsBannerClickHandlerUseCase(getEventsTracker(params));
            bannerView.setUpExpandedUseCase(getBannerMetrics());
        }

        addBannerFrameLayout(activity);

        if (bannerAd == null) {
            Logger.Default.printLog("create banner");
            // The reused container can still hold a previous controller's views, so its children
            // are cleared before the new controller takes it.
            bannerView.removeAllViews();

            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                bannerAd = new BannerFloorOptimization(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getFAdsRevenueResolverUseCase(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage()));
            } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BANNER_EXTRA_WF)) {
                bannerAd = new WaterfallBannerAdapter(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getFAdsRevenueResolverUseCase(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage())
                );
            } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                bannerAd = new DoubleBannerController(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getFAdsRevenueResolverUseCase(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage()));
            } else if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                bannerAd = new PrecacheSingleBanner(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getFAdsRevenueResolverUseCase(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage()));
            } else {
                bannerAd = new BannerSwapController(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getFAdsRevenueResolverUseCase(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage()));
            }

            // The listener and enabled flag are set on both paths, so an existing controller also
            // picks up the current values.
            bannerAd.setListener(listener);
            bannerAd.setEnabled(bannerEnabled);
        } else {

            bannerAd.setListener(listener);
            bannerAd.setEnabled(bannerEnabled);

            // Only a true result forces recreation here. A false or null result falls through to
            // the manual-delays comparison.
            Boolean result = bannerAd.isBannerExtraChanged(getParamsPackage().getArrayOfFAdsBannerExtraModel());
            if (result != null && result) {
                Logger.Default.printLog("recreate the banner in case new Banner Extra Model");
                recreateBanner(activity);
            } else {
                FAdsBannerManualDelaysModel newManualModel = getParamsPackage().getFAdsBannerManualDelaysModel();
                FAdsBannerManualDelaysModel currentManualModel = bannerAd.getManualDelaysModel();

                // The models are compared by reference. A different object leads to recreation
                // only when its rotation or double-views flag changed. Example: rotation true on
                // both and double-views going from false to true recreates; equal flags fall back
                // to recreateBannerIfNeeded.
                if (newManualModel != currentManualModel) {

                    boolean isRotationEnabledChanged = false;
                    boolean isLoadingSequenceChanged = false;

                    isRotationEnabledChanged = (newManualModel != null && newManualModel.isRotationEnabled()) != (currentManualModel != null && currentManualModel.isRotationEnabled());
                    isLoadingSequenceChanged = (newManualModel != null && newManualModel.isDoubleViews()) != (currentManualModel != null && currentManualModel.isDoubleViews());

                    if (isRotationEnabledChanged || isLoadingSequenceChanged) {
                        Logger.Default.printLog("recreate the banner in case new FAdsBannerManualDelaysModel");
                        recreateBanner(activity);
                    } else {
                        recreateBannerIfNeeded(activity, bannerAd);
                    }
                } else {
                    recreateBannerIfNeeded(activity, bannerAd);
                }
            }
        }
        // Touch blocking is re-applied on every call, so feature changes from new params reach an
        // existing controller.
        setupBannerTouchBlocking(bannerAd);
        VoidAction loadRun = () -> loadBannerInternal();

        // With DELAY_START_AFTER_INITIALIZATION_BANNER on, the delay timer decides when the first
        // load runs.
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.DELAY_START_AFTER_INITIALIZATION_BANNER)) {
            getDelayTimer(activity).runWhenDelayElapsed(() -> runBannerInit(loadRun), params.getDelayStartAfterInitializationBanner(), "banner");
        } else {
            loadRun.invoke();
        }
    }

    private void loadBannerInternal() {
        if (bannerAd != null) {
            bannerAd.load();
        } else {
            Logger.Default.printLog("banner, FAdsFunctionalInterfaces error: null");
        }
    }

    /**
     * Recreation is posted to the main thread through the task scheduler. Any throwable is caught
     * and logged.
     */
    private void applyAdaptiveBanner(Activity activity) {
        getTaskScheduler(activity).postToMain(new Function0() {
            @Override
            public Unit invoke() {
                try {
                    recreateBanner(activity);
                } catch (Throwable exception) {
                    Logger.Default.printLog("applyAdaptiveBanner error: %s ", exception.getLocalizedMessage());
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Returns the screen width in dp and stores it in params. updateBannerSize uses the return
     * value as its upper bound.
     */
    private int applyScreenWidth(Activity activity) {
        int width = FAdsConfigUtils.getScreenWidthDp(activity);
        getParamsPackage().setScreenWidth(width);
        return width;
    }

    /**
     * True when extra WF is on and the controller returns null when comparing the extra models.
     */
    private boolean shouldRecreateBanner() {
        return bannerAd != null
                && bannerAd.isBannerExtraChanged(getParamsPackage().getArrayOfFAdsBannerExtraModel()) == null
                && getTouchConfig(getParamsPackage()).isEnabled(Feature.BANNER_EXTRA_WF);
    }

    /**
     * BLOCK_BANNER_TOUCH_SIZE either protects all networks at once or follows the controller's
     * per-network blocking signal. BLOCK_BANNER_TOUCH_BY_ZONE installs the blocked rectangles and
     * an event callback. Each off branch clears what its on branch installs.
     */
    private void setupBannerTouchBlocking(BannerController banner) {
        if (banner != null) {
            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE)) {
                if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK)) {
                    banner.observeClickBlocking(null);
                    banner.enableClickProtection();
                    Logger.Default.printLog("[Click blocking] Protection enabled for all networks");
                } else {
                    // The value observeClickBlocking returns is applied at once, and the lambda
                    // applies each later change.
                    applyClickBlocking(banner, banner.observeClickBlocking(blocked -> applyClickBlocking(banner, (Boolean) blocked)));
                }
            } else {
                banner.disableClickProtection();
            }
            // With zone blocking on, a blocked click sends a block_banner_touch_rects event
            // carrying the identity the container reports.
            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                banner.observeBlockedNetwork(blockedNetwork -> setBlockedNetwork((String) blockedNetwork));
                bannerView.setUpListOfBlockedRectangleCoordinates(getParamsPackage().getFAdsBannerBlockedZonesHolders());
                bannerView.setUpCallbackToDeterminateIfClickIsBlocked(new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String identity) {
                        if (banner != null) {
                            banner.sendEvent("block_banner_touch_rects", "identity", identity);
                        }
                        return Unit.INSTANCE;
                    }
                });
            } else {
                banner.observeBlockedNetwork(null);
                bannerView.setUpListOfBlockedRectangleCoordinates(null);
                bannerView.setUpCallbackToDeterminateIfClickIsBlocked(null);
            }
        }
    }

    /**
     * Unboxes the Boolean from the observer, with true enabling protection and false disabling it.
     */
    private void applyClickBlocking(BannerController bannerX, Boolean blockClick) {
        setClickProtection(bannerX, blockClick.booleanValue());
    }

    private void setClickProtection(BannerController banner, boolean protect) {
        if (protect) {
            Logger.Default.printLog("[Click blocking] Protection enabled");
            banner.enableClickProtection();
        } else {
            Logger.Default.printLog("[Click blocking] Protection disabled");
            banner.disableClickProtection();
        }
    }

    /**
     * With click treatment on, the ad unit to compare comes from the protection manager's
     * resolveAdUnit. Otherwise it is the configured banner unit. A changed unit recreates the
     * banner only while the banner is enabled.
     */
    private void recreateBannerIfNeeded(Activity activity, BannerController banner) {
        String placement = params.getAdUnitBanner();
        String adUnit = getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)
                ? getRevenueTracker(activity).resolveAdUnit(params.getAdUnitBanner()) : placement;
        if (bannerEnabled && banner.isAdUnitChanged(adUnit)) {
            Logger.Default.printLog("recreate the banner in case new FAdsParams");
            recreateBanner(activity);
        } else if (shouldRecreateBanner()) {
            Logger.Default.printLog("recreate the banner in case  Banner Extra Model enabled");
            recreateBanner(activity);
        }
    }

    private void setBlockedNetwork(String blockedNetwork) {
        bannerView.setUpBlockedNetwork(blockedNetwork);
    }

    /**
     * Posted to the main thread by updateBannerSize. It first swaps in the secondary size, then
     * lets the controller re-apply its size.
     */
    private Unit applyBannerSizeUnit() {
        applyBannerSize();
        if (bannerAd != null) {
            bannerAd.applySize();
        }
        return Unit.INSTANCE;
    }

    /**
     * Switches to the secondary size only when isSizeDifferent finds more than 2 dp of change. It
     * then resizes the container's FrameLayout params to the new width and height.
     */
    private void applyBannerSize() {
        if (params.getSecondaryBannerSize() != null && isSizeDifferent(getParamsPackage().getFAdsBannerSize(), params.getSecondaryBannerSize())) {
            getParamsPackage().setFAdsBannerSize(params.getSecondaryBannerSize());
            if (bannerView != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                layoutParams.width = params.getSecondaryBannerSize().getWidth();
                layoutParams.height = params.getSecondaryBannerSize().getHeight();
                bannerView.setLayoutParams(layoutParams);
                Logger.Default.printLog("Banner_portrait_landscape, applyFAdsBannerSize w=%d h=%d", params.getSecondaryBannerSize().getSmallWidth(), params.getSecondaryBannerSize().getSmallHeight());
            }
        }
    }

    /**
     * Replays showBanner only when the last request was to show.
     */
    private void showBannerIfNeeded(Activity activity, String placement, String extra) {
        if (bannerShown) {
            showBanner(activity, placement, extra);
        }
        Logger.Default.printLog("FAds showBannerIfNeed: %s ", bannerShown);
    }

    private void initBannerInternalSafe(Activity activity, String placement, boolean recreate) {
        initSdkReport(activity, placement, recreate);
    }

    /**
     * The SDK report is posted to the main handler, so the init chain continues on the main thread
     * whatever thread the config load finished on.
     */
    private void postInitReport(Activity activity, String source, boolean isCached) {
        FAdsConfigUtils.postToHandler(getMainHandler(), () -> initBannerInternalSafe(activity, source, isCached));
    }

    /**
     * Entry point. It records the activity, resolves the config id, seeds the tablet flag, starts
     * network listening and hands config loading the callback that continues the init chain.
     */
    public void initialize(Activity activity, String configId, String configVersion, String initSource) {
        // A null or empty config id means the config file is read locally. The init event later
        // reports state ok_cache.
        boolean useDefaultConfig = configId == null || configId.isEmpty();
        currentActivity = activity;
        String resolvedConfigId = useDefaultConfig ? FAdsConfigUtils.readConfigFile(activity) : configId;
        // tablet is seeded only once, on the first initialize.
        if (tablet == null) {
            setTablet(Boolean.valueOf(AppLovinSdkWrapper.Companion.isTablet(activity)));
        }
        // Network listening starts before the config loads, so connectivity changes are tracked
        // from the beginning.
        registerAdListener(activity);
        showBannerView(activity);
        Function0<Unit> reportRun = () -> {
            postInitReport(activity, initSource, useDefaultConfig);
            return Unit.INSTANCE;
        };
        // Config loading fills this.params and is given reportRun, which posts initSdkReport to
        // the main handler.
        FAdsConfigUtils.loadAdConfig(activity, this.params, resolvedConfigId, configVersion, initSource, listener, reportRun);
        FAdsParams params = this.params;
        if (params == null) {
            Logger.Default.printLog("Default config file not found");
            return;
        }
        if (!params.isInit()) {
            Logger.Default.printLog("Default config file corrupted");
        }
    }

    /**
     * The request is recorded before any checks. A call made before init is therefore replayed by
     * showBannerIfNeeded once the banner is built.
     */
    public void showBanner(Activity activity, String placement, String extra) {
        bannerShown = true;
        bannerPlacement = placement;
        bannerPlacementExtra = extra;
        if (!isInitialized()) {
            Logger.Default.printLog("banner can't be added. module didn't init");
            return;
        }

        if (!bannerEnabled) {
            Logger.Default.printLog("banner can't be added. module disabled");
            return;
        }

        if (params.getAdUnitBanner().isEmpty()) {
            Logger.Default.printLog("banner can't be added. adUnit is empty");
            return;
        }


        Logger.Default.printLog("banner show called");
        // Nothing is prepared without a listener. FAdsBannerPosition is reported only when a size
        // is known and the container is attached.
        if (listener != null) {
            prepareBanner(activity);
            if (bannerAd != null && params.getFAdsBannerSize() != null) {
                int width = params.getFAdsBannerSize().getWidth();
                int height = params.getFAdsBannerSize().getHeight();
                if (bannerView != null && bannerView.getParent() != null) {
                    listener.FAdsBannerPosition(bannerView, width, height);
                }
            }
        }
    }

    /**
     * Clears the show request even before init, so a later init does not show the banner.
     */
    public void hideBannerPublic() {
        bannerShown = false;
        if (!isInitialized()) {
            return;
        }

        Logger.Default.printLog("banner hide called");
        hideBanner();
    }

    /**
     * Tears down in this order: the interstitial, the rewarded ad, the banner and its view, the
     * lifecycle callbacks, the listeners, the trackers, the task scheduler and the background
     * executor. It then resets the init flag, network state, feature checker and service locator,
     * so initialize must run again before ads work.
     */
    public void onDestroy(Activity activity) {
        try {
            if (interstitialAd != null) {
                interstitialAd.setAutoReload(false);
                interstitialAd.destroy();
            }
            interstitialAd = null;
        } catch (Exception e) {
            Logger.Default.printLog("onDestroy error: %s ", e.getLocalizedMessage());
        }
        // The rewarded ad is deactivated before it is destroyed, inside unsubscribeRewarded.
        unsubscribeRewarded();

        try {
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            bannerAd = null;
        } catch (Exception e) {
            Logger.Default.printLog("onDestroy error: %s ", e.getLocalizedMessage());
        }

        hideBannerView();
        bannerView = null;
        currentActivity = null;
        try {
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            Logger.Default.printLog("onDestroy error: %s ", e.getLocalizedMessage());
        }


        // Also removes the waterfall logger's listener, so no events reach the old listener after
        // teardown.
        setListener(null);
        FAdsWaterfallLogger.setListener((FAdsWaterfallLogger.EventListener) null);

        keyValueStore = null;

        impressionRevenueModule = null;
        ltvModule = null;
        sessionModule = null;

        // Cancelling pending tasks stops delayed steps, such as the 3-second SDK continuation,
        // from running after teardown.
        if (connectionCheck != null) {
            connectionCheck.cancelAll();
        }

        connectionCheck = null;

        AppExecutors.getInstance().shutdownBackground();

        // After this every init and readiness check reports not initialized until initializeSdk
        // runs again.
        initialized = false;

        adListenerCallbacks = null;
        NetworkState.resetConnectivityManager();
        touchConfig = null;
        impressionTracker = null;
        AdEventTracker.reset();
        destroyed = true;
        // The service locator is cleared last, after everything that might read it has been
        // released.
        ServiceLocator.Companion.clear();
        Logger.Default.printLog("FAds destroyed");
    }

    /**
     * A single main-looper Handler, created on first use.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Logging can only be switched on here: params' log flag is OR-ed, so false leaves an earlier
     * true in place. DebugLog follows the flag exactly, and network log levels are re-applied from
     * the params flag.
     */
    public final void setTestModeFlag(boolean flag) {
        params.setLog(flag || params.isLog());

        DebugLog.Companion.setEnabled(flag);

        applyLogLevel();
    }

    /**
     * Updates the consent manager and the SDK, then stores the choice under "fads_grant_consent".
     * The config connection check runs again afterwards.
     */
    public void setConsent(Activity activity, boolean isConsentGranted) {
        Logger.Default.printLog("FAds, grantConsent invoked, isConsentGranted: %s ", isConsentGranted);
        if (isConsentGranted) {
            consentState.grantConsent();
            AppLovinSdkWrapper.Companion.grantConsent(activity);
            FAdsConfigUtils.storeBool(activity, "fads_grant_consent", true);
        } else {
            consentState.removeConsent();
            AppLovinSdkWrapper.Companion.removeConsent(activity);
            FAdsConfigUtils.storeBool(activity, "fads_grant_consent", false);
        }
        applyConsentToSdk(activity);
    }

    /**
     * Enabling acts only on a change from false to true. Disabling always destroys the rewarded
     * ad, even if it was already off.
     */
    public void setRewardedEnabled(Activity activity, boolean enable) {
        if (!rewardedEnabled && enable) {
            rewardedEnabled = enable;
            initRewardedInternal(activity, this::loadRewarded);
        } else if (!enable) {

            rewardedEnabled = enable;
            unsubscribeRewarded();
        }
    }

    /**
     * Same rules as setRewardedEnabled, for the interstitial.
     */
    public void setInterstitialEnabled(Activity activity, boolean enable) {
        if (!interstitialEnabled && enable) {
            interstitialEnabled = enable;
            initInterstitial(activity);
        } else if (!enable) {
            interstitialEnabled = enable;
            unsubscribeInterstitial();
        }
    }

    /**
     * Same rules as setRewardedEnabled. Disabling also clears the show request through
     * unsubscribeBanner.
     */
    public void setBannerEnabled(Activity activity, boolean enable) {
        if (!bannerEnabled && enable) {
            bannerEnabled = enable;
            initBannerInternal(activity);
        } else if (!enable) {
            bannerEnabled = enable;
            unsubscribeBanner();
        }
    }

    /**
     * Passes the key and values to params as a mediation key.
     */
    public void setParamValues(String params, String... values) {
        if (this.params != null) {
            this.params.setMediationKey(params, values);
        }
    }

    public void applyBannerBackground(int color) {
        getParamsPackage().fadsApplyBannerBackground(color);
    }

    public int resizeBanner(Activity activity, double clientWidth) {
        return updateBannerSize(activity, clientWidth);
    }

    /**
     * Computes a new banner size, applies the client width when allowed, and schedules the resize
     * on the main thread. The banner is rebuilt when its adaptive state no longer matches config.
     * The return value is the height in dp that the app should reserve.
     */
    private int updateBannerSize(Activity activity, double clientWidth) {
        boolean isAdaptiveBanner = bannerAd != null && bannerAd.isAdaptive();
        FeatureChecker config = getTouchConfig(getParamsPackage());
        Feature adaptiveFromConfig = Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG;
        boolean adaptiveEnabled = config.isEnabled(adaptiveFromConfig);
        // Without a primary size yet, one is computed and stored directly. Otherwise the fresh
        // size goes into the secondary slot, which applyBannerSize later promotes.
        if (getParamsPackage().getFAdsBannerSize() == null) {
            computeBannerHeight(activity, adaptiveEnabled);
        } else {
            FAdsBannerSize fAdsBannerParams = AppLovinSdkWrapper.Companion.getAdSize(activity, isTablet(activity), getTouchConfig(getParamsPackage()).isEnabled(adaptiveFromConfig));
            params.setSecondaryBannerSize(fAdsBannerParams);
            if (fAdsBannerParams != null) {
                Logger.Default.printLog("Banner_portrait_landscape, setNewFAdsBannerSize w=%d h=%d landscape=%s", fAdsBannerParams.getSmallWidth(), fAdsBannerParams.getSmallHeight(), FAdsConfigUtils.isLandscape(activity));
            }
        }

        // The landscape flag in params is refreshed on every call.
        if (FAdsConfigUtils.isLandscape(activity)) {
            params.setLandscape(true);
        } else {
            params.setLandscape(false);
        }

        // The client width is applied only when it is positive, not ignored by config, and no
        // wider than the screen. applyScreenWidth also updates params. Example: on a 411 dp
        // screen, clientWidth=320 sets 320 dp plus its px value, and clientWidth=500 is ignored.
        if (clientWidth > 0 && !getTouchConfig(getParamsPackage()).isEnabled(Feature.BANNER_IGNORE_CLIENT_WIDTH) && clientWidth <= applyScreenWidth(activity)) {

            FAdsBannerSize bannerSize = params.getSecondaryBannerSize() != null ? params.getSecondaryBannerSize() : getParamsPackage().getFAdsBannerSize();
            if (bannerSize != null) {
                bannerSize.setWidth(AppLovinSdkWrapper.Companion.convertDpToPx(activity, (int) clientWidth));
                bannerSize.setSmallWidth((int) clientWidth);
            }
        }

        // Resizing touches view layout, so it is posted to the main thread. This happens only with
        // a controller and a secondary size present.
        if (bannerAd != null && params.getSecondaryBannerSize() != null) {
            getTaskScheduler(activity).postToMain(this::applyBannerSizeUnit);
        }

        // A mismatch between the controller's adaptive state and config makes the newest size the
        // primary one and rebuilds the banner.
        if (isAdaptiveBanner != adaptiveEnabled) {
            getParamsPackage().setFAdsBannerSize(params.getSecondaryBannerSize() != null ? params.getSecondaryBannerSize() : getParamsPackage().getFAdsBannerSize());
            applyAdaptiveBanner(activity);
        }

        // Returns the secondary height when it differs from the primary by more than 2 dp,
        // otherwise the primary height.
        FAdsBannerSize bannerSize = params.getSecondaryBannerSize();

        return bannerSize != null && isSizeDifferent(getParamsPackage().getFAdsBannerSize(), bannerSize) ?
                bannerSize.getSmallHeight() : getParamsPackage().getFAdsBannerSize().getSmallHeight();
    }

    /**
     * Example: 320x50 against 322x52 is the same size, while 320x50 against 320x90 is different. A
     * zero or negative dimension on either side always counts as different.
     */
    private boolean isSizeDifferent(FAdsBannerSize current, FAdsBannerSize updated) {
        if (current != null && updated != null) {
            int currentWidth = current.getSmallWidth();
            int currentHeight = current.getSmallHeight();
            int updatedWidth = updated.getSmallWidth();
            int updatedHeight = updated.getSmallHeight();
            if (currentWidth >= 1 && currentHeight >= 1 && updatedWidth >= 1 && updatedHeight >= 1) {
                // sizes within 2dp are treated as equal
                return Math.abs(currentWidth - updatedWidth) > 2 || Math.abs(currentHeight - updatedHeight) > 2;
            }
            return true;
        }
        // With a null side, only two nulls match.
        return current != updated;
    }

    /**
     * Returns the same params instance every time. The lock only orders this read against
     * setTablet and getTouchConfig.
     */
    private synchronized FAdsParams getParamsPackage() {
        return params;
    }

    /**
     * Stores both CCPA flags in the consent manager and params. A null activity falls back to
     * getActivityOrNull before the stored flag is read and the SDK is updated.
     */
    public void setCcpaFlags(Activity activity, boolean isCcpaApply, boolean isOptOut) {
        Logger.Default.printLog("FAds setCCPA isApply: %s , isOptOut: %s ", isCcpaApply, isOptOut);
        consentState.setCcpaApplies(isCcpaApply);
        consentState.setCcpaOptOut(isOptOut);
        params.setCcpaOptOut(isOptOut);
        if (activity == null) {
            activity = getActivityOrNull();
        }
        setCcpaApply(activity, isCcpaApply);
        AppLovinSdkWrapper.Companion.setCcpa(activity, isCcpaApply, isOptOut);
    }

    public synchronized void setTablet(Boolean flag) {
        tablet = flag;
        if (params != null) {
            params.setTablet(flag != null && flag);
        }
    }

    /**
     * Negative values are ignored. Otherwise the value sets the days-from-install counter shared
     * by the params provider and the impression tracker.
     */
    public void setHeightValue(Activity activity, int heightValue) {
        if (heightValue >= 0) {
            getValueHolderSource().setCount(heightValue);
        }
    }

    /**
     * Stored as the request timeout in params.
     */
    public void setInitTimeout(int time) {
        if (params != null) {
            params.setRequestTimeout(time);
        }

    }


    public void setUserId(String userId) {
        if (params != null) {
            params.setUserId(userId);
        }
    }

    /**
     * Requires both ad objects to exist: a loaded interstitial with no interstitial show in
     * progress and no rewarded show called.
     */
    private boolean canShowInterstitialFallback() {
        return interstitialAd != null && rewardedAd != null
                && interstitialAd.isLoaded() && !interstitialAd.isReadyToShow() && !rewardedAd.isShowCalled();
    }

    /**
     * Runs for the managed activity on resume. It clears the pause flag, moves the rewarded ad to
     * this activity, and restarts the formats while the manager is enabled.
     */
    public void onResumeActivity(Activity activity) {
        activityPaused.set(false);
        if (rewardedAd != null) {
            rewardedAd.setActivity(activity);
        }

        if (enabled) {

            // The banner replay waits 500 ms on the view's queue. It is skipped if the activity
            // paused again in between.
            if (bannerView != null) {
                bannerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerAd != null && !activityPaused.get()) {
                            bannerAd.setShown(bannerShown);
                            showBannerIfNeeded(activity, bannerPlacement, bannerPlacementExtra);
                        } else {
                            Logger.Default.printLog("postDelayed, isMainActivityPaused: %s ", activityPaused.get());
                        }
                    }
                }, 500L);
            }

            // With CHECK_CONNECTION_BEFORE_WF_START on, interstitial auto-reload and rewarded
            // activity are enabled only while connected.
            if (interstitialAd != null) {
                interstitialAd.setAutoReload(checkConnectionForStart(true));
                interstitialAd.show();
            }
            if (rewardedAd != null) {
                rewardedAd.setActive(checkConnectionForStart(true));
                rewardedAd.enableProtectionIfNotReceived();
            }
        }


    }

    /**
     * Called from initialize, from initFullFlow and for each created activity. Each call adds the
     * network listener and starts monitoring for that activity.
     */
    private void registerAdListener(Activity activity) {

        ConnectivityProvider monitor = getNetworkMonitor(activity);
        monitor.addListener(activity, adListenerCallbacks);
        monitor.startMonitoring(activity);
    }

    /**
     * Called only when the last counted activity is destroyed, just before onDestroy.
     */
    private void unregisterAdListener(Activity activity) {
        ConnectivityProvider monitor = getNetworkMonitor(activity);
        monitor.removeListener(adListenerCallbacks);
        monitor.stopMonitoring(activity);
    }

    /**
     * Passes trackEvent an action that, when run, reloads the interstitial, rebuilds it unless
     * post-bid is on, and starts the banner resume check.
     */
    private void clearInterstitialCallbacks() {
        if (interstitialAd != null) {
            interstitialAd.trackEvent("interstitial", interstitialAd.getPlacement(), new VoidAction() {
                @Override
                public void invoke() {
                    if (interstitialAd != null) {
                        interstitialAd.load();

                        if (!getTouchConfig(getParamsPackage()).isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
                            restartInterstitial();
                        }
                        resetBannerPauseMode();
                    }
                }
            });
        }
    }

    /**
     * Passes trackEvent an action that, when run, cancels the rewarded timer, rebuilds and reloads
     * the rewarded ad, and starts the banner resume check.
     */
    private void clearRewardedCallbacks() {
        if (rewardedAd != null) {
            rewardedAd.trackEvent("rewarded", rewardedAd.getPlacement(), new VoidAction() {
                @Override
                public void invoke() {
                    if (rewardedAd != null) {
                        rewardedAd.cancelTimer();
                        restartRewarded();
                        resetBannerPauseMode();
                    }
                }
            });
        }
    }

    /**
     * Also clears the show request through hideBannerPublic, so enabling the banner again does not
     * show it until showBanner is called.
     */
    private void unsubscribeBanner() {
        try {
            hideBannerPublic();
            hideBannerView();

            if (bannerAd != null) {
                bannerAd.destroy();
            }
            bannerAd = null;
            bannerView = null;
            Logger.Default.printLog("bannerUnsubscribe ");
        } catch (Exception e) {
            Logger.Default.printLog("bannerUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Destroys and nulls the interstitial. Exceptions are only logged, so the field is not cleared
     * if destroy throws.
     */
    private void unsubscribeInterstitial() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }

            interstitialAd = null;
            Logger.Default.printLog("interstitialUnsubscribe ");
        } catch (Exception e) {
            Logger.Default.printLog("interstitialUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Deactivates, destroys and nulls the rewarded ad. Exceptions are only logged, so the field is
     * not cleared if either call throws.
     */
    private void unsubscribeRewarded() {
        try {
            if (rewardedAd != null) {
                rewardedAd.setActive(false);
                rewardedAd.destroy();
            }
            rewardedAd = null;
            Logger.Default.printLog("rewardedUnsubscribe ");
        } catch (Exception e) {
            Logger.Default.printLog("rewardedUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Nothing is changed while the banner is paused. The shown flag always mirrors the last show
     * or hide request.
     */
    private void tryToShowBannerAfterPause(BannerController banner) {
        Logger.Default.printLog("tryToShowBannerAfterPause, isBannerPause: %s ", banner.isPaused());
        if (!banner.isPaused()) {
            boolean isShown = true;
            Logger.Default.printLog("tryToShowBannerAfterPause isPossibleShowBanner: %s ", isShown);
            // A banner that does not need to be on screen is made visible here. One that does is
            // forced visible only with IS_BANNER_CASCADE_FLOOR on.
            if (!banner.isNeedOnScreen()) {
                Logger.Default.printLog("tryToShowBannerAfterPause isNeedOnScreen: %s ", false);
                banner.setBannerVisibility(View.VISIBLE);
            } else {
                if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                    banner.setBannerVisibility(View.VISIBLE);
                    Logger.Default.printLog("tryToShowBannerAfterPause in case IS_BANNER_CASCADE_FLOOR on, isNeedOnScreen: %s ", isShown);
                }
            }
            banner.setShown(bannerShown);
        } else {
            Logger.Default.printLog("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one checker.
     */
    private synchronized FeatureChecker getTouchConfig(FAdsParams params) {
        if (touchConfig == null) {
            touchConfig = new ConfigFeatureChecker(params);
        }
        return touchConfig;
    }

    private SegmentationByAdUnitUseCase getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new SegmentationByAdUnitUseCaseImpl(params);
        }
        return valueFormatter;
    }

    private KeyValueStore getKeyValueStore(Activity activity) {
        if (keyValueStore == null) {
            keyValueStore = new SharedPrefsKeyValueStore(activity);
        }
        return keyValueStore;
    }

    private FAdsCountDaysFromInstallUseCase getValueHolderSource() {
        if (valueHolder == null) {
            valueHolder = new FAdsCountDaysFromInstallUseCaseImpl();
        }
        return valueHolder;
    }

    /**
     * True with selective init on or interstitial floor optimization on. In either case
     * buildUnitIds returns a list instead of null.
     */
    private boolean hasFloorOptimizationOrFlag() {
        return params.getIsSelectiveInitEnabled() || getTouchConfig(params).isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION);
    }

    /**
     * Collects every ad unit the SDK may need. Base units are added as they are, so the list can
     * hold empty strings and duplicates. Only the extra-WF and segmentation helpers skip empty
     * units.
     */
    private ArrayList buildUnitIds(Activity activity) {
        ArrayList result = null;

        if (hasFloorOptimizationOrFlag()) {
            result = new ArrayList();
            result.add(params.getAdUnitBanner());
            result.add(params.getAdUnitInterstitial());
            result.add(params.getAdUnitInterstitialExtra());
            result.add(params.getAdUnitInterstitialFastWF());
            result.add(params.getAdUnitRewarded());
            result.add(params.getAdUnitRewardedExtra());

            // Floor optimization adds its high, medium and main units whenever the model exists,
            // regardless of whether that feature is enabled.
            if (params.getfAdsInterstitialFloorOptimizationModel() != null) {
                result.add(params.getfAdsInterstitialFloorOptimizationModel().getAdUnitHigh());
                result.add(params.getfAdsInterstitialFloorOptimizationModel().getAdUnitMedium());
                result.add(params.getfAdsInterstitialFloorOptimizationModel().getAdUnitMain());
            }

            if (params.getFAdsClickTreatmentModel() != null) {
                result.add(params.getFAdsClickTreatmentModel().getAdUnit());
            }

            if (getTouchConfig(params).isEnabled(Feature.BANNER_EXTRA_WF)) {
                addBannerUnitIds(result);
            }

            if (isAdUnitSegmentationEnabled()) {
                addViewUnitIds(result);
            }

            // The cascade, ECMP and rotation units are each added only when their feature is on
            // and their model is present.
            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_BANNER_CASCADE_FLOOR) && params.getBannerCascadeFloorModel() != null) {
                for (FAdsBannerCascadeWaterfall adsBannerFloorModel : params.getBannerCascadeFloorModel().getWaterfalls()) {
                    result.add(adsBannerFloorModel.getAdUnit());
                }
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_REWARDED_CASCADE_WF) && params.getRewardedCascade() != null) {
                for (FAdsWaterfallModel adsCascadeRewardedModel : params.getRewardedCascade().getWaterfalls()) {
                    result.add(adsCascadeRewardedModel.getAdUnit());
                }
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)) {
                result.addAll(getSegmentationHelper(activity).getAdUnits());
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF) && params.getInterstitialCascade() != null) {
                for (FAdsWaterfallModel adsCascadeRewardedModel : params.getInterstitialCascade().getWaterfalls()) {
                    result.add(adsCascadeRewardedModel.getAdUnit());
                }
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION) && params.getFAdsBannerManualDelaysModel() != null && params.getFAdsBannerManualDelaysModel().getBannerAdUnitRotation() != null) {
                for (FAdsBannerAdUnitRotationItem adsBannerAdUnitInfo : params.getFAdsBannerManualDelaysModel().getBannerAdUnitRotation().getItems()) {
                    result.add(adsBannerAdUnitInfo.getAdUnit());
                }
            }

        }
        return result;
    }

    /**
     * Adds the non-empty ad units of the banner extra waterfall models.
     */
    private void addBannerUnitIds(ArrayList result) {
        CopyOnWriteArrayList<FAdsBannerExtraWFModel> extraModels = params.getArrayOfFAdsBannerExtraModel();
        if (extraModels != null) {
            for (FAdsBannerExtraWFModel extraModel : extraModels) {
                if (!extraModel.getAdUnit().isEmpty()) {
                    result.add(extraModel.getAdUnit());
                }
            }
        }
    }

    /**
     * getFadsSegmentationByAdUnit is dereferenced without a null check, so callers rely on it
     * being present whenever a segmentation feature is on. Each format's non-empty units are then
     * added.
     */
    private void addViewUnitIds(ArrayList result) {
        FadsWaterfallSegmentationByAdUnit adUnitSegmentation = params.getFadsSegmentationByAdUnit();
        CopyOnWriteArrayList<SegmentationByAdUnitParams> bannerSegments = adUnitSegmentation.getBanner();
        if (bannerSegments != null && !bannerSegments.isEmpty()) {
            for (SegmentationByAdUnitParams segment : bannerSegments) {
                if (!segment.getAdUnit().isEmpty()) {
                    result.add(segment.getAdUnit());
                }
            }
        }
        CopyOnWriteArrayList<SegmentationByAdUnitParams> interstitialSegments = adUnitSegmentation.getInterstitial();
        if (interstitialSegments != null && !interstitialSegments.isEmpty()) {
            for (SegmentationByAdUnitParams segment : interstitialSegments) {
                if (!segment.getAdUnit().isEmpty()) {
                    result.add(segment.getAdUnit());
                }
            }
        }
        CopyOnWriteArrayList<SegmentationByAdUnitParams> rewardedSegments = adUnitSegmentation.getRewarded();
        if (rewardedSegments != null && !rewardedSegments.isEmpty()) {
            for (SegmentationByAdUnitParams segment : rewardedSegments) {
                if (!segment.getAdUnit().isEmpty()) {
                    result.add(segment.getAdUnit());
                }
            }
        }
    }

    /**
     * The end of the SDK start. It marks the manager initialized, subscribes to blocked-ad
     * callbacks, registers lifecycle callbacks and builds the formats, then tells the listener
     * that MAX is initialized.
     */
    private void initializeSdk(Activity activity) {

        // The flags are set before the listener check. Without a listener the manager still counts
        // as initialized, but no format is built.
        initInProgress = false;
        initialized = true;

        cancelPreInitDelayed(activity);

        if (listener == null) {
            Logger.Default.printLog("FAds initilization error: listener is null. Use setListener before initialization");
            return;
        }
        // The blocked-ad subscriber is created and subscribed once. Later runs reuse it.
        if (messageTracker == null) {
            messageTracker = new BlockedAdCallbackSubscriber();
            messageTracker.setListener(listener);
            AppLovinSdkWrapper.Companion.subscribe(activity, messageTracker);
        }
        Logger.Default.printLog("FAds initialized, canCollectPersonalInformation: %s ", consentState.canCollectPersonalInformation());
        Logger.Default.printLog("FAds ccpaOptOut: %s ", consentState.ccpaOptOut());
        Logger.Default.printLog("FAds isConsentAgree: %s ", consentState.isConsentAgree());
        Logger.Default.printLog("Is consent granted: %s ", consentState.isConsentAgree());

        // The ad event tracker gets the listener and params before any format is built, so the
        // formats' events find it ready.
        AdEventTracker.init(listener, params);

        registerLifecycleCallbacks(activity);

        FAdsConfigUtils.initPreferences(activity);

        if (isInitialized()) {
            initFullFlow(activity);
        } else {
            Logger.Default.printLog("waiting for ApplovinMAX initialization...");
        }

        // Sent after the formats have been set up, though their creation can still be pending on
        // the configured delays.
        listener.FAdsMaxInitialized();

        if (params.isEventAssert()) {
            AppExitReasonReporter.reportExitReasons(activity, getTaskScheduler(activity), listener);
        }

        scheduleRewardedLoad(activity);
    }

    /**
     * Waits getMediationTimeOutPauseBeforeShowDebugger() ms, then applies the creative debugger
     * and mediation debugger settings from params.
     */
    private void scheduleRewardedLoad(Activity activity) {
        if (activity != null && params != null) {
            getTaskScheduler(activity).postDelayed(new Function0() {
                @Override
                public Unit invoke() {
                    AppLovinSdkWrapper.Companion.setCreativeDebugger(activity, getParamsPackage().getCreativeDebuggerEnabled(), getParamsPackage().isShowMediationDebugger());
                    return Unit.INSTANCE;
                }
            }, params.getMediationTimeOutPauseBeforeShowDebugger());
        }
    }

    /**
     * Examples: feature on and offline gives false even when called with true; feature off returns
     * the argument unchanged.
     */
    private synchronized boolean checkConnectionForStart(boolean result) {
        if (getTouchConfig(getParamsPackage()).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            result = NetworkState.isNetworkConnected() && result;
        }
        return result;
    }

    private boolean isInitialized() {
        return initialized;
    }


    /**
     * Registered at most once per init, on the activity's Application. These callbacks drive
     * pause, resume, tracking and final teardown.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null) {
            return;
        }

        if (lifecycleCallbacks != null) {
            return;
        }

        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // Starts at 1 for the activity that was already created when the callbacks were
            // registered. Example: launch activity plus one opened later makes 2; destroying both
            // brings it to 0, which stops network monitoring and runs onDestroy.
            private int activityCount = 1;

            // Every newly created activity is counted, apart from debugger screens, and gets
            // network listening.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (!isUnityMaxDebuggerActivity(activity)) {
                    activityCount++;
                    Logger.Default.printLog("activity created: %s ", activity.getClass().getName());
                    registerAdListener(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (!isUnityMaxDebuggerActivity(activity)) {
                    activityCount--;
                    Logger.Default.printLog("activity destroyed: %s ", activity.getClass().getName());
                    Logger.Default.printLog("activity count: %s ", activityCount);
                    if (activityCount <= 0) {
                        unregisterAdListener(activity);
                        onDestroy(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only the managed activity pauses ads and stops network monitoring. Other
                // activities pausing leave the ads running.
                if (!isUnityMaxDebuggerActivity(activity)) {
                    Logger.Default.printLog("activity paused: %s ", activity.getClass().getName());

                    if (activity.equals(getActivityOrNull())) {
                        pauseAds();
                        getNetworkMonitor(activity).stopMonitoring(activity);
                        applyConsentToSdk(activity);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Background-time tracking and the protection manager's leave time are recorded
                // for every stopped activity, including debugger screens.
                getAdEventsTracker(params).onPause();
                getRevenueTracker(getActivityOrNull()).recordLeaveTime();

                if (!isUnityMaxDebuggerActivity(activity)) {
                    Logger.Default.printLog("activity stopped: %s ", activity.getClass().getName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

                // A different activity starting triggers the activity-change handling and applies
                // edge-to-edge for the configured packages.
                if (!isUnityMaxDebuggerActivity(activity)) {
                    Logger.Default.printLog("activity started: %s ", activity.getClass().getName());
                    if (!activity.equals(getActivityOrNull())) {
                        notifyActivityChanged();
                        FAdsEdgeToEdgeController.INSTANCE.setEdgeToEdge(activity, getParamsPackage().getEdgeToEdgePackages(), getTouchConfig(getParamsPackage()));
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Background-time resume and the protection manager's return are recorded only for
                // the managed activity's class, which may be a new instance of it.
                if (isSameActivityClass(activity)) {
                    getAdEventsTracker(params).onResume();
                    getRevenueTracker(getActivityOrNull()).recordReturn();
                }


                if (!isUnityMaxDebuggerActivity(activity)) {
                    Logger.Default.printLog("activity resumed:%s ", activity.getClass().getName());
                    if (activity.equals(getActivityOrNull())) {
                        onResumeActivity(activity);
                        getNetworkMonitor(activity).startMonitoring(activity);
                        applyConsentToSdk(activity);
                    }
                }
            }

            @Override
            public void onActivityPreStopped(Activity activity) {

            }

        };
        // Registered on the Application, so events from all of the app's activities arrive here.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Only runs the config connection check with its flag set to false, when an activity exists.
     * setConsent calls it after updating consent.
     */
    private void applyConsentToSdk(Activity activity) {
        if (activity != null) {
            FAdsConfigUtils.runConnectionCheck(activity, getTaskScheduler(activity), false);
        }
    }


}
