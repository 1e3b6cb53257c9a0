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

class FAdsManager {

    /**
     * Nothing in this class sets it to false. When it is false, initFullFlow stops early and
     * onResumeActivity skips resume work.
     */
    private boolean enabled = true;
    //params
    private final FAdsParams params = new FAdsParams();
    //listener
    private FAdsApplovinMaxListener listener;
    private KeyValueStore keyValueStore = null;
    //banner
    private FAdsCustomBannerViewGroup bannerView;
    private bannerad.BannerAd bannerAd;
    private boolean bannerEnabled = false;
    private boolean bannerShown = false;
    private String bannerPlacement;
    protected String bannerPlacementExtra;
    //interstitial
    private InterstitialAd interstitialAd;
    private boolean interstitialEnabled = false;
    //rewarded
    private RewardedAd rewardedAd;
    private boolean rewardedEnabled = false;
    //init + destroy
    private boolean initInProgress = false;
    private boolean initialized = false;
    private boolean destroyed;
    //consent
    private final ConsentState consentState = DefaultConsentState.INSTANCE;
    private Boolean consentGranted;
    private modules.ImpressionRevenueModule impressionRevenueModule = null;
    private modules.LtvModule ltvModule = null;
    private modules.SessionModule sessionModule = null;
    private modules.ModuleSet modulesSet = null;
    //task scheduler
    private TaskScheduler connectionCheck = null;
    private Handler mainHandler;
    private AdRequestHandler adRequestHandler = null;
    private tracking.ImpressionTracker impressionTracker = null;
    private tracking.ValueHolder valueHolder = null;
    private formatting.ValueFormatter valueFormatter = null;
    private features.FeatureConfig touchConfig = null;
    private network.TimeProvider rewardedHandler;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private network.NetworkMonitor networkMonitor = null;
    private messages.MessageTracker messageTracker = null;
    private tracking.DelayTimer delayTimer = null;
    private bannerusecase.TimeConfig timeConfig = null;
    private tracking.AdEventsTracker adEventsTracker = null;
    private tracking.EventsTracker eventsTracker = null;
    private tracking.BreakTracker breakTracker = null;
    private bannerusecase.ExpandedUseCase bannerMetrics = null;
    private tracking.ExtraTimer extraTimer = null;
    private tracking.DelayGate delayGate = null;
    private revenue.RevenueTracker revenueTracker = null;
    private errors.ErrorReporter errorReporter = null;
    private EcmpSegmentationHelper segmentationHelper = null;
    private anr.AnrWatcher anrWatcher = null;
    /**
     * Set by getCurrentAdState when an interstitial stands in for an uncached rewarded, and
     * consumed by showRewarded.
     */
    private final AtomicBoolean pendingRewardedShow = new AtomicBoolean();
    private Activity currentActivity = null;
    /**
     * Set by pauseAds and cleared by onResumeActivity; delayed banner tasks check it when they
     * run.
     */
    private final AtomicBoolean activityPaused = new AtomicBoolean(false);
    // Reacts to network state changes
    private network.NetworkMonitor.Listener adListenerCallbacks = new network.NetworkMonitor.Listener() {
        @Override
        public void onStateChanged(network.NetworkMonitor.State state) {
            applyConsentToSdk(getActivityOrNull());
            checkConnectionBeforeWf();
            unsubscribeRewardedConnection();
        }
    };

    public FAdsManager() {
    }

    // Static accessors for collaborating classes
    public static FAdsApplovinMaxListener accessListener(FAdsManager manager) {
        return manager.listener;
    }

    public static tracking.DelayTimer accessDelayTimer(FAdsManager manager, Activity activity) {
        return manager.getDelayTimer(activity);
    }

    public static TaskScheduler accessTaskScheduler(FAdsManager manager, Activity activity) {
        return manager.getTaskScheduler(activity);
    }

    public static boolean accessInitialized(FAdsManager manager) {
        return manager.initialized;
    }

    public static void accessInitializeSdk(FAdsManager manager, Activity activity) {
        manager.initializeSdk(activity);
    }

    /**
     * Matched by simple class name. Such activities are left out of activityCount and of the
     * pause, resume and created handling.
     */
    private boolean isUnityMaxDebuggerActivity(Activity activity) {
        return activity.getClass().getSimpleName().contains("MaxDebugger");
    }

    private tracking.BreakTracker getBreakTracker() {
        if (breakTracker == null) {
            breakTracker = new tracking.DefaultBreakTracker(getTouchConfig(getParamsPackage()), getParamsPackage(), getValueHolderSource());
        }
        return breakTracker;
    }

    /**
     * An interstitial that is already loaded or presenting is left alone, so a dropped connection
     * does not block it.
     */
    private void checkConnectionBeforeWf() {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            //check interstitial
            if (interstitialAd != null) {
                int state = canShowInterstitial(interstitialAd.getPlacement());
                if (state != ReadyState.LOADED && state != ReadyState.SOMETHING_PRESENTED) {
                    interstitialAd.setCanLoad(ConnectionUtils.isConnected());
                }
            }
        }

    }

    /**
     * The calculator and tracker share one RevenuePrefs and one time provider. Like the other lazy
     * getters, the activity given on the first call is the one used.
     */
    private revenue.RevenueTracker getRevenueTracker(Activity activity) {
        if (revenueTracker == null) {
            RevenuePrefs prefs = new RevenuePrefs(activity);
            revenue.RevenueCalculator networkMonitor = new revenue.RevenueCalculator(getParamsPackage(), getTouchConfig(getParamsPackage()), prefs, getRewardedHandler());
            revenueTracker = new revenue.RevenueTracker(networkMonitor, getParamsPackage(), getTouchConfig(getParamsPackage()), getTaskScheduler(activity), prefs, getRewardedHandler());
        }
        return revenueTracker;
    }

    /**
     * Rewarded counterpart of checkConnectionBeforeWf; it goes through getCurrentAdState and so
     * can set pendingRewardedShow.
     */
    private void unsubscribeRewardedConnection() {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            //check rewarded
            if (rewardedAd != null) {
                if (!(getCurrentAdState() == ReadyState.LOADED || getCurrentAdState() == ReadyState.SOMETHING_PRESENTED)) {
                    rewardedAd.setCanLoad(ConnectionUtils.isConnected());
                }
            }
        }
    }

    /**
     * A single cached time provider shared by DelayTimer and the revenue classes.
     */
    private network.TimeProvider getRewardedHandler() {
        if (rewardedHandler == null) {
            rewardedHandler = new network.CachedTimeProvider(new network.DeviceTimeProvider());
        }
        return rewardedHandler;
    }

    /**
     * The ECMP flag alone is not enough when floor optimization is also on; the helper must then
     * have a floor config. Without one, createInterstitial falls through to
     * FloorOptimizedInterstitial, provided fast and extra WF are off.
     */
    private boolean isEcmpSegmentationEnabled() {
        features.FeatureConfig tc = getTouchConfig(getParamsPackage());
        return tc.isEnabled(features.Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)
                && (!tc.isEnabled(features.Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)
                || getSegmentationHelper(getActivityOrNull()).getFloorConfig() != null);
    }

    /**
     * Any one of the three per-format flags is enough to include segment ad units.
     */
    private boolean isAdUnitSegmentationEnabled() {
        return getTouchConfig(params).isEnabled(features.Feature.SEGMENTATION_BY_ADUNIT_BANNER)
                || getTouchConfig(params).isEnabled(features.Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL)
                || getTouchConfig(params).isEnabled(features.Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    private EcmpSegmentationHelper getSegmentationHelper(Activity activity) {
        if (segmentationHelper == null) {
            segmentationHelper = new EcmpSegmentationHelper(activity, getParamsPackage());
        }
        return segmentationHelper;
    }

    private tracking.DelayTimer getDelayTimer(Activity activity) {
        if (delayTimer == null) {
            delayTimer = new tracking.DelayTimer(getTaskScheduler(activity), getRewardedHandler());
        }
        return delayTimer;
    }

    private tracking.ImpressionTracker getImpressionTracker() {
        if (impressionTracker == null) {
            impressionTracker = new tracking.DefaultImpressionTracker(getValueHolderSource(), params);
        }
        return impressionTracker;
    }

    /**
     * Returns a ReadyState code. The checks run in a fixed order and the first one that fails
     * wins: module init, instance present, enabled flag, ad unit, interstitial delay, rewarded
     * delay, the rewarded-to-interstitial gap, and only then the cache and presentation state.
     */
    public int canShowInterstitial(String placement) {
        // Uses elapsedRealtime so that wall-clock changes do not move the delay windows. The
        // last-show times compared below must come from the same clock.
        long currentTime = SystemClock.elapsedRealtime();
        HashMap<String, String> debugPrint = new HashMap<>();
        if (!isInitialized()) {
            log.Logger.writer.write("interstitial can't be shown. module didn't init");
            return ReadyState.NOT_AVAILABLE;
        }

        if (interstitialAd == null) {
            log.Logger.writer.write("interstitial can't be shown. interstitial didn't initialize");
            if (getActivityOrNull() != null) {
                debugPrint.put("connection", ConnectionUtils.getConnectionType(getActivityOrNull(), false));
            }
            return ReadyState.NOT_AVAILABLE;
        }

        if (!interstitialEnabled) {
            log.Logger.writer.write("interstitial can't be shown. module disabled");
            return ReadyState.NOT_AVAILABLE;
        }

        if (params.getInterstitialAdUnit().isEmpty()) {
            log.Logger.writer.write("interstitial can't be show. adUnit is empty");
            return ReadyState.NOT_AVAILABLE;
        }

        // DelayGate decides the interstitial delay window, including per-placement overrides.
        // While the interstitial is showing, the second-to-last argument is false.
        if (getDelayGate().isWithinWindowWithOverrides(placement, interstitialAd.getPlacement(), currentTime, interstitialAd.getLastShowTime(), params.getInterstitialDelay(), !interstitialAd.isShowing(), params.getInterstitialDelayOverrides())) {
            // Logged in whole seconds using integer division; for example, 29999 ms elapsed logs
            // "29".
            debugPrint.put("time", "" + (currentTime - interstitialAd.getLastShowTime()) / 1000);
            log.Logger.writer.write("interstitial skip by inter delay %s ", debugPrint);
            return ReadyState.SKIPPED_BY_INTERSTITIAL_DELAY;
        }

        // Two separate rewarded checks both return SKIPPED_BY_REWARDED_DELAY, so callers cannot
        // tell them apart. This first one is the rewarded's own delay flag.
        if (rewardedAd != null) {
            if (!rewardedAd.isDelayPassed()) {
                debugPrint.put("time", "" + (currentTime - rewardedAd.getLastShowTime()) / 1000);
                log.Logger.writer.write("interstitial skip by rewarded delay %s ", debugPrint);
                return ReadyState.SKIPPED_BY_REWARDED_DELAY;
            }
        }

        if (rewardedAd != null) {
            // This is the configured gap since the last rewarded show. Example: last show at
            // 100000, now 130000, gap 45000. 30000 is less than 45000, so the interstitial is
            // skipped and "time" logs 30.
            if ((currentTime - rewardedAd.getLastShowTime()) < params.getRewardedToInterstitialDelay()) {
                debugPrint.put("time", "" + (currentTime - rewardedAd.getLastShowTime()) / 1000);
                log.Logger.writer.write("interstitial skip by rewarded delay %s ", debugPrint);
                return ReadyState.SKIPPED_BY_REWARDED_DELAY;
            }
        }

        // State mapping: not loaded and not showing gives NOT_CACHED. Showing without a loaded ad
        // gives SOMETHING_PRESENTED. Loaded while a rewarded is on screen also gives
        // SOMETHING_PRESENTED, so two full-screen ads are not stacked.
        if (!interstitialAd.isLoaded() && !interstitialAd.isShowing()) {
            if (getActivityOrNull() != null) {
                debugPrint.put("connection", ConnectionUtils.getConnectionType(getActivityOrNull(), false));
            }
            log.Logger.writer.write("interstitial state READY_STATE_NOT_CACHED");
            return ReadyState.NOT_CACHED;
        } else if (!interstitialAd.isLoaded() && interstitialAd.isShowing()) {
            log.Logger.writer.write("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.SOMETHING_PRESENTED;
        } else if (rewardedEnabled && rewardedAd != null && interstitialAd.isLoaded() && rewardedAd.isShowing()) {
            log.Logger.writer.write("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.SOMETHING_PRESENTED;
        } else if (interstitialAd.isLoaded()) {
            log.Logger.writer.write("interstitial state READY_STATE_LOADED");
            return ReadyState.LOADED;
        }

        return ReadyState.NOT_CACHED;
    }

    /**
     * This is the rewarded counterpart of canShowInterstitial, but it has a side effect. When
     * IS_AUTO_SHOW_INTER_REWARDED_NEEDED is on and no rewarded is cached, it reports LOADED if an
     * interstitial can stand in. It also sets pendingRewardedShow, so the next showRewarded shows
     * the interstitial instead. Any caller polling this state can set the flag, including the
     * connectivity check and onRewardedFailShow.
     */
    public int getCurrentAdState() {
        if (!isInitialized()) {
            log.Logger.writer.write("rewarded can't be shown. module didn't init");
            return ReadyState.NOT_AVAILABLE;
        }

        if (rewardedAd == null) {
            return ReadyState.NOT_AVAILABLE;
        }

        if (!rewardedEnabled) {
            log.Logger.writer.write("rewarded can't be shown. module disabled");
            return ReadyState.NOT_AVAILABLE;
        }

        if (params.getRewardedAdUnit().isEmpty()) {
            log.Logger.writer.write("rewarded can't be shown. adUnit is empty");
            return ReadyState.NOT_AVAILABLE;
        }

        if (!rewardedAd.isLoaded() && !rewardedAd.isShowing()) {
            log.Logger.writer.write("rewarded READY_STATE_NOT_CACHED");
            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED)) {
                boolean canInter = canShowInterstitialFallback();
                log.Logger.writer.write("rewarded READY_STATE_LOADED, feature SHOW_INTER_WHEN_REWARDED_NEEDED is on. %s", canInter);
                if (canInter) {
                    pendingRewardedShow.set(true);
                    return ReadyState.LOADED;
                } else {
                    return ReadyState.NOT_CACHED;
                }
            }
            return ReadyState.NOT_CACHED;
        } else if (rewardedAd.isLoaded() && rewardedAd.isShowing()) {
            log.Logger.writer.write("rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.SOMETHING_PRESENTED;
        } else if (!rewardedAd.isLoaded() && rewardedAd.isShowing()) {
            log.Logger.writer.write("rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.SOMETHING_PRESENTED;
        } else if (interstitialEnabled && interstitialAd != null && rewardedAd.isLoaded() && interstitialAd.isShowing()) {
            log.Logger.writer.write("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.SOMETHING_PRESENTED;
        }

        if (rewardedAd.isLoaded()) {
            log.Logger.writer.write("rewarded READY_STATE_LOADED");
            return ReadyState.LOADED;
        }

        return ReadyState.NOT_AVAILABLE;
    }

    private modules.SessionModule getSessionModule(Activity activity) {
        if (sessionModule == null) {
            sessionModule = new modules.SessionModule(getTaskScheduler(activity), getKeyValueStore(activity), params);
            sessionModule.setListener(listener);
        }
        return sessionModule;
    }

    private modules.LtvModule getLtvModule(Activity activity) {
        if (ltvModule == null) {
            ltvModule = new modules.LtvModule(getTaskScheduler(activity), getKeyValueStore(activity), params);
            ltvModule.setListener(listener);
        }
        return ltvModule;
    }

    private modules.ImpressionRevenueModule getImpressionRevenueModule(Activity activity) {
        if (impressionRevenueModule == null) {
            impressionRevenueModule = new modules.ImpressionRevenueModule(getTaskScheduler(activity), getKeyValueStore(activity), params);
            impressionRevenueModule.setListener(listener);
        }
        return impressionRevenueModule;
    }

    /**
     * Holds the activity weakly so the cached scheduler does not keep it alive. The first activity
     * passed stays in use until onDestroy clears the field.
     */
    private TaskScheduler getTaskScheduler(Activity activity) {
        if (connectionCheck == null) {
            connectionCheck = new MainThreadTaskScheduler(new WeakReference<>(activity));
        }
        return connectionCheck;
    }

    /**
     * Built once, in the order impression revenue, LTV, session; each module shares the scheduler,
     * store and params.
     */
    private modules.ModuleSet getModuleSet(Activity activity) {
        if (modulesSet == null) {
            modules.AdModule[] modulesArray = new modules.AdModule[]{
                    getImpressionRevenueModule(activity),
                    getLtvModule(activity),
                    getSessionModule(activity)
            };
            modulesSet = new modules.CompositeModuleSet(modulesArray).setListener(listener);
        }
        return modulesSet;
    }

    private AdRequestHandler getAdRequestHandler() {
        if (adRequestHandler == null) {
            adRequestHandler = new DefaultAdRequestHandler(getTouchConfig(getParamsPackage()));
        }
        return adRequestHandler;
    }

    private bannerusecase.TimeConfig getTimeConfig(FAdsParams params) {
        if (timeConfig == null) {
            timeConfig = new bannerusecase.DefaultTimeConfig(params);
        }
        return timeConfig;
    }

    public double getLtvValue(Activity activity) {
        return getLtvModule(activity).getLtv();
    }

    private boolean isRewardedPresented() {
        if (rewardedAd == null) {
            return false;
        } else {
            return rewardedAd.isShowing();
        }
    }

    /**
     * Skips when a load is in flight or an ad is already cached, so init does not issue a
     * duplicate request.
     */
    private void loadRewardedIfIdle() {
        if (rewardedAd != null && !rewardedAd.isLoading() && !rewardedAd.isLoaded()) {
            log.Logger.writer.write("rewarded load called from initAllInternalThings");
            loadRewarded();
        }
    }

    /**
     * Requires rewardedEnabled; used after restarts and re-enabling.
     */
    private void loadRewarded() {
        if (rewardedEnabled && rewardedAd != null) {
            log.Logger.writer.write("rewarded load called");
            rewardedAd.load();
        }
    }

    private tracking.ExtraTimer getExtraTimer(Activity activity) {
        if (extraTimer == null) {
            extraTimer = new tracking.DefaultExtraTimer(getTouchConfig(getParamsPackage()), getParamsPackage(), getKeyValueStore(activity), listener);
        }
        return extraTimer;
    }

    private errors.ErrorReporter getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = new errors.ErrorReporter(listener, getTouchConfig(getParamsPackage()));
        }
        return errorReporter;
    }

    private anr.AnrWatcher getAnrWatcher() {
        if (anrWatcher == null) {
            anrWatcher = new anr.AnrWatcher(listener, getTouchConfig(getParamsPackage()));
        }
        return anrWatcher;
    }

    private bannerusecase.ExpandedUseCase getBannerMetrics() {
        if (bannerMetrics == null) {
            bannerMetrics = new bannerusecase.DefaultExpandedUseCase(getTouchConfig(getParamsPackage()), getParamsPackage());
        }
        return bannerMetrics;
    }

    private tracking.DelayGate getDelayGate() {
        if (delayGate == null) {
            delayGate = new tracking.DelayGate();
        }
        return delayGate;
    }

    /**
     * Priority order: banner, interstitial, rewarded, then the activity from initialize. The
     * result may be null.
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

    public final boolean isTablet(Activity activity) {
        if (AppLovinSdkWrapper.ops.isTablet(activity)) {
            return true;
        } else {
            if (consentGranted != null) {
                return consentGranted;
            } else {
                return false;
            }
        }
    }

    private void initBannerIfEnabled(Activity activity) {
        if (bannerEnabled && activity != null) {
            log.Logger.writer.write("FAds initilization banner, flag bannerEnabled: %s", bannerEnabled);
            initBannerInternal(activity);
        }
    }

    /**
     * Builds the banner if either part is missing and attaches a detached view. When the ad
     * belongs to another activity it tries to attach there, but addBannerFrameLayout does nothing
     * while the view still has a parent.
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

    private void showBannerView(Activity activity) {

        if (activity != null) {
            FAdsUtils.syncConsent(activity, getTaskScheduler(activity), true);
        }
    }

    public boolean isAdaptiveBanner() {
        boolean fromConfig = getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        boolean fromUser = getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        return bannerAd != null && fromUser && fromConfig;
    }

    /**
     * Adapts a Task to a callback that must return Unit.
     */
    private static Unit runBannerInit(Task runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    private static Unit runPendingAction(Activity activity) {
        PendingActionHelper.runPending(activity);
        return Unit.INSTANCE;
    }

    /**
     * Pending actions queued before init run with a 3000L delay on the task scheduler.
     */
    private void cancelPreInitDelayed(Activity activity) {
        if (PendingActionHelper.hasPending(activity)) {
            getTaskScheduler(activity).postDelayed(() -> runPendingAction(activity), 3000L);
        }
    }

    private static Unit runInterstitialInit(Task runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    private static Unit runDalvaVelInterstitialInit(Task runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    private static Unit runRewardedInit(Task runnable) {
        runnable.invoke();
        return Unit.INSTANCE;
    }

    /**
     * The first matching flag wins, in this order: fast WF, extra WF, ECMP segmentation, floor
     * optimization, cascade, post-bid, default. Each branch builds a new WaterfallContext, and the
     * other collaborators are the shared cached ones.
     */
    private void createInterstitial(Activity activity) {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.INTERSTITIAL_FAST_WF)) {
            interstitialAd = new FastWaterfallInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getTaskScheduler(activity),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
        } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.INTERSTITIAL_EXTRA_WF)) {
            interstitialAd = new ExtraWaterfallInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getTaskScheduler(activity),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
        } else if (isEcmpSegmentationEnabled()) {
            interstitialAd = new EcmpSegmentedInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter(),
                    getSegmentationHelper(activity));
        } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
            interstitialAd = new FloorOptimizedInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter(),
                    getSegmentationHelper(activity));
        } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_INTERSTITIAL_CASCADE_WF)) {
            interstitialAd = new CascadeInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
        } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            interstitialAd = new DalvaVelInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getTaskScheduler(activity),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
        } else {
            interstitialAd = new DefaultInterstitial(activity,
                    getParamsPackage(),
                    listener,
                    null,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getTouchConfig(getParamsPackage()),
                    getValueFormatter(),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getExtraTimer(activity),
                    getErrorReporter());
            interstitialAd.setListener(listener);
            setupAutoShowOnFail(interstitialAd);
        }
    }

    /**
     * Only the default interstitial gets this fail action, because createInterstitial calls it
     * only in its last branch. When the action runs, it shows the interstitial only if
     * canShowInterstitialFallback holds; otherwise it logs the current state code.
     */
    private void setupAutoShowOnFail(InterstitialAd interstitialAd) {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_AUTO_SHOW_INTER_ON_FAIL)) {
            if (interstitialAd != null) {
                interstitialAd.setFailAction(() -> {
                    if (canShowInterstitialFallback()) {
                        String placement = interstitialAd != null ? interstitialAd.getPlacement() : "";
                        String extra = interstitialAd != null ? interstitialAd.getCustomData() : "";
                        showInterstitial(placement, extra);
                    } else {
                        log.Logger.writer.write("interstitial can't be shown, feature IS_AUTO_SHOW_INTER_ON_FAIL:" + canShowInterstitial(""));
                    }
                    return Unit.INSTANCE;
                });
            }
        }
    }

    /**
     * Order: detach the view, destroy the old ad, then drop both references so initBannerInternal
     * builds a fresh view and ad, then replay a pending show. Since bannerAd is null at that
     * point, the nested init takes the creation branch and does not recurse back here.
     */
    private void recreateBanner(Activity activity) {
        log.Logger.writer.write("recreateBannerInCaseFAdsParamsUpdated");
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
     * Runs after the config loads. Order: ANR watcher, version logs, ad_initialized event,
     * third-party setup, log levels, then mediation init.
     */
    private void initSdkReport(Activity activity, String flag, boolean isCacheFlag) {
        getAnrWatcher().start(activity.getApplicationContext());
        log.Logger.writer.write("FAds Module version: %s", "1.9.7");
        log.Logger.writer.write("FAdsApplovinMax version: %s", FAdsApplovinMax.FADS_VERSION);

        // Logs the first non-empty unit, checked in banner, interstitial, rewarded order.
        if (!params.getBannerAdUnit().isEmpty()) {
            log.Logger.writer.write("adUnit for banner was selected as init adUnit");
        } else if (!params.getInterstitialAdUnit().isEmpty()) {
            log.Logger.writer.write("adUnit for interstitial was selected as init adUnit");
        } else if (!params.getRewardedAdUnit().isEmpty()) {
            log.Logger.writer.write("adUnit for rewarded was selected as init adUnit");
        } else {
            log.Logger.writer.write("All adUnits are empty!!! ");
        }
        if (listener != null) {
            HashMap eventData = FAdsUtils.buildInitParams(activity, flag, params);
            // state is "ok_cache" when no config id was given; otherwise it is "part_downloaded"
            // if FAdsUtils.protectionFailed is set, else "ok_downloaded".
            eventData.put("state", isCacheFlag ? "ok_cache" : (FAdsUtils.protectionFailed.get()) ? "part_downloaded" : "ok_downloaded");
            listener.FAdsEvent("ad_initialized", eventData, EventLevel.DEFAULT.getValue());
        } else {
            log.Logger.writer.write("Important error, listener is null.");
        }

        thirdparty.FacebookSetup.facebook.init(params);
        try {
            applyLogLevel();
            if (initialized) {
                AppLovinSdkWrapper.ops.setVerboseLogging(activity, isTestModeEnabled());
            }

        } catch (Exception exception) {
            log.Logger.writer.write("setLogInternal error %s ", exception.getLocalizedMessage());
        }

        initializeMediation(activity, buildUnitIds(activity));
    }

    /**
     * The DelayTimer is started only while initialized is still false.
     */
    private void initializeMediation(Activity activity, List adUnitIds) {
        initInProgress = true;
        applyScreenWidth(activity);
        if (!initialized) {
            getDelayTimer(activity).start();
        }
        AppLovinSdkWrapper.ops.initialize(activity, listener, new SdkInitCallback(this, activity), params.getSdkKey(), params.getInitSettings(), adUnitIds, isTestModeEnabled());
    }

    /**
     * A network SDK missing at runtime surfaces as NoClassDefFoundError. Every Throwable is logged
     * rather than rethrown, so log setup cannot stop init.
     */
    private void applyLogLevel() {
        try {
            if (params.isDebugMode()) {
                UnityAds.setDebugMode(true);
                IronSourceLoggerManager.getLogger().setDebugLevel(0);

                InneractiveAdManager.setLogLevel(0);
                if (initialized) {
                    AppLovinSdkWrapper.ops.setVerboseLogging(getActivityOrNull(), true);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                UnityAds.setDebugMode(false);
                IronSourceLoggerManager.getLogger().setDebugLevel(4);

                InneractiveAdManager.setLogLevel(7);
                if (initialized) {
                    AppLovinSdkWrapper.ops.setVerboseLogging(getActivityOrNull(), false);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }

        } catch (NoClassDefFoundError throwable) {
            log.Logger.writer.write("setLogInternal: NoClassDefFoundError onError: %s ", throwable.getLocalizedMessage());
        } catch (Throwable throwable) {
            log.Logger.writer.write("setLogInternal: onError: %s ", throwable.getLocalizedMessage());
        }
    }

    public boolean isTestModeEnabled() {
        return params != null && params.isDebugMode();
    }

    /**
     * Compares class names, so a new instance of the same activity class counts as the same.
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
     * Needs enabled and a non-null activity. Order: network listener, consent, modules, CCPA,
     * third-party init, SDK settings, data collection, then banner, interstitial and rewarded.
     */
    private void initFullFlow(Activity activity) {
        if (!enabled) {
            log.Logger.writer.write("FAds disabled");
            return;
        }

        if (activity == null) {
            log.Logger.writer.write("FAds inititlaization error: activity is null");
            return;
        }

        registerAdListener(activity);
        applyConsentToSdk(activity);

        getModuleSet(activity);

        // CCPA stays applied once either params or the stored preference says so; nothing here
        // clears it.
        params.setCcpaApply(params.isCcpaApply() || FAdsUtils.getBoolean(activity, "ccpa_apply"));

        AmazonInitializer.initializeAmazon(activity, params);

        thirdparty.OpenWrapSetup.openWrap.init(getParamsPackage().getOpenWrapConfig(), getParamsPackage().isDebugMode());

        AppLovinSdkWrapper.ops.applySettings(activity, params.getSdkSettings());

        tracking.DataCollector.collector.collect(activity, params, getTouchConfig(params));

        initBannerIfEnabled(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerPlacementExtra);
        if (interstitialEnabled) {
            initInterstitial(activity);
        }
        if (rewardedEnabled) {
            initRewardedInternal(activity, this::loadRewardedIfIdle);
        }
    }

    /**
     * run is always initRewarded, which assigns rewardedAd in every branch, so the dereference
     * after it holds. In the foreground, loading is enabled only while the manager itself is
     * enabled, and then the post-init task runs.
     */
    private void runBoth(Task run, Task run2) {
        run.invoke();
        if (AppVisibility.isForeground()) {
            rewardedAd.setCanLoad(enabled);
        }

        run2.invoke();
    }

    /**
     * Requires init and a non-empty rewarded ad unit. An existing instance is kept and given the
     * new params. The exception is when the cascade flag is on and the instance is not a
     * CascadeRewarded; then it is torn down and rebuilt.
     */
    private void initRewardedInternal(Activity activity, Task running) {
        if (!isInitialized()) {
            log.Logger.writer.write("rewarded can't be init. module didn't init");
            return;
        }

        if (params.getRewardedAdUnit().isEmpty()) {
            log.Logger.writer.write("rewarded can't be init. adUnit is empty");
            return;
        }

        boolean shouldInit = rewardedAd == null;
        if (rewardedAd != null) {
            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_REWARDED_CASCADE_WF) && !(rewardedAd instanceof CascadeRewarded)) {
                shouldInit = true;
            } else {
                rewardedAd.updateParams(params);
            }
        }

        if (!shouldInit) {
            return;
        }


        // The old instance is stopped and destroyed before its replacement is built.
        unsubscribeRewarded();

        Task initRun = () -> initRewarded(activity);

        Task allInitRun = () -> runBoth(initRun, running);

        // With DELAY_START_AFTER_INITIALIZATION_REWARDED on, the build and the post-init task wait
        // for rewardedStartDelay on the DelayTimer under the "rewarded" tag.
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.DELAY_START_AFTER_INITIALIZATION_REWARDED)) {
            getDelayTimer(activity).schedule(() -> runRewardedInit(allInitRun), params.getRewardedStartDelay(), "rewarded");
        } else {
            allInitRun.invoke();
        }
    }


    /**
     * Same rules as initRewardedInternal, with the cascade check against CascadeInterstitial.
     */
    private void initInterstitial(Activity activity) {
        if (!isInitialized()) {
            log.Logger.writer.write("interstitial can't be init. module didn't init");
            return;
        }

        if (TextUtils.isEmpty(params.getInterstitialAdUnit())) {
            log.Logger.writer.write("interstitial can't be init. adUnit is empty");
            return;
        }

        boolean shouldInit = interstitialAd == null;

        if (interstitialAd != null) {
            if ((getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_INTERSTITIAL_CASCADE_WF) && !(interstitialAd instanceof CascadeInterstitial))) {
                shouldInit = true;
            } else {
                interstitialAd.updateParams(params);
            }
        }

        // The segmentation helper is reset whenever ECMP is off, even when no rebuild follows.
        if (!getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)) {
            getSegmentationHelper(activity).reset();
        }

        if (!shouldInit) {
            return;
        }

        unsubscribeInterstitial();

        Task initRun = () -> showInterstitialInternal(activity);

        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL)) {
            getDelayTimer(activity).schedule(() -> runInterstitialInit(initRun), params.getInterstitialStartDelay(), "interstitial");
        } else {
            initRun.invoke();
        }
    }

    /**
     * Despite its name this only creates the interstitial. With post-bid on, creation waits for
     * the DalvaVelInitializer callback.
     */
    private void showInterstitialInternal(Activity activity) {
        log.Logger.writer.write("interstitial init called");
        Task initRun = () -> createInterstitial(activity);
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            dalvavel.DalvaVelInitializer.start(activity, getParamsPackage(), () -> runDalvaVelInterstitialInit(initRun));
        } else {
            initRun.invoke();
        }
    }


    /**
     * Implementation order: extra WF, then cascade, then default. The fail and auto-show actions
     * are attached after construction and only when their flags are on.
     */
    private void initRewarded(Activity activity) {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.REWARDED_EXTRA_WF)) {
            log.Logger.writer.write("rewardedExtra init called");
            rewardedAd = new ExtraWaterfallRewarded(activity,
                    params,
                    listener,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    getTouchConfig(params),
                    getValueFormatter(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getErrorReporter());
        } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_REWARDED_CASCADE_WF)) {
            log.Logger.writer.write("rewardedCascadeWF init called");
            rewardedAd = new CascadeRewarded(activity,
                    params,
                    listener,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    getTouchConfig(params),
                    getValueFormatter(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getErrorReporter());
        } else {
            log.Logger.writer.write("rewarded init called");
            rewardedAd = new DefaultRewarded(activity,
                    params,
                    listener,
                    getModuleSet(activity),
                    getAdRequestHandler(),
                    getImpressionTracker(),
                    getTouchConfig(params),
                    getValueFormatter(),
                    new WaterfallContext(activity, getTouchConfig(getParamsPackage()), getParamsPackage()),
                    getAdEventsTracker(params),
                    getBreakTracker(),
                    getErrorReporter());
        }

        if (getTouchConfig(params).isEnabled(features.Feature.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            rewardedAd.setFailAction(() -> onRewardedFailInterstitial(activity));
        }

        if (getTouchConfig(params).isEnabled(features.Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
            rewardedAd.setAutoShowAction(() -> onRewardedFailShow());
        }
    }

    /**
     * If an earlier getCurrentAdState promised LOADED through an interstitial, the flag is
     * consumed here and the interstitial is shown in place of the rewarded, marked as replacing
     * it. The flag is cleared even if the interstitial then refuses to show. canInter is only
     * logged.
     */
    public void showRewarded(String placement, String customData) {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED) && pendingRewardedShow.get()) {
            pendingRewardedShow.set(false);
            boolean canInter = canShowInterstitialFallback();
            log.Logger.writer.write("rewardedShow, feature SHOW_INTER_WHEN_REWARDED_NEEDED is on. %s", canInter);
            if (interstitialAd != null) {
                interstitialAd.setReplacingRewarded(true);
            }
            showInterstitial(placement, customData);
        } else {
            // A plain rewarded show needs a loaded ad. Placement and custom data are stored before
            // the check for an ad already on screen, and nothing is shown while either full-screen
            // ad is presenting.
            if (rewardedAd != null) {
                if (rewardedAd.isLoaded()) {
                    rewardedAd.setPlacement(placement);
                    rewardedAd.setCustomData(customData);
                    if (rewardedAd.isShowing() || isInterstitialShowing()) {
                        log.Logger.writer.write("error: rewarded or interstitial show already called ");
                    } else {
                        // The order matters: mark the show, hide the banner for the duration,
                        // register the close handling, then show. The close handler rebuilds the
                        // rewarded and restores the banner.
                        rewardedAd.setShowCalled(true);
                        resetBannerPauseMode();
                        clearRewardedCallbacks();
                        rewardedAd.show(placement, customData);
                    }
                }
            }
        }
    }

    /**
     * Shows only when the ad is loaded, the app is in the foreground, the interstitial is not
     * already showing and no rewarded is presenting. On every refusal replacingRewarded is
     * cleared, so the flag does not carry over to a later standalone show.
     */
    public void showInterstitial(String placement, String customData) {
        if (interstitialAd != null && interstitialAd.isLoaded() && AppVisibility.isForeground()) {
            if (!interstitialAd.isShowing() && !isRewardedPresented()) {
                interstitialAd.setPlacement(placement);
                interstitialAd.setCustomData(placement);
                interstitialAd.setShowCalled(true);
                resetBannerPauseMode();
                clearInterstitialCallbacks();
                interstitialAd.show();
            } else {
                log.Logger.writer.write("error: interstitial or rewarded show already called ");
                if (interstitialAd != null) {
                    interstitialAd.setReplacingRewarded(false);
                }
            }
        } else {
            if (interstitialAd != null) {
                interstitialAd.setReplacingRewarded(false);
            }
        }
    }

    /**
     * Fail action for the rewarded. It runs only if an interstitial can stand in. In that case it
     * sends an ad_sdk_data event tagged rewardedOnFailShow and shows the interstitial with the
     * rewarded's placement and custom data.
     */
    private Unit onRewardedFailInterstitial(Activity activity) {
        if (canShowInterstitialFallback()) {
            if (listener != null) {
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("connection", ConnectionUtils.getConnectionType(activity, false));
                FAdsUtils.addCommonParams(eventData);
                eventData.put("event", "rewardedOnFailShow");
                listener.FAdsEvent("ad_sdk_data", eventData, EventLevel.DEFAULT.getValue());
            }
            String placement = rewardedAd != null ? rewardedAd.getPlacement() : "";
            String extra = rewardedAd != null ? rewardedAd.getCustomData() : "";
            showInterstitial(placement, extra);
        } else {
            log.Logger.writer.write("IS_SHOW_INTER_REWARDED_ON_FAIL is false: " + canShowInterstitial(""));
        }
        return Unit.INSTANCE;
    }

    /**
     * This re-checks state through getCurrentAdState before showing. Because that call can set
     * pendingRewardedShow, this path can end up showing an interstitial instead of the rewarded.
     */
    private Unit onRewardedFailShow() {
        if (getCurrentAdState() == ReadyState.LOADED) {
            String placement = rewardedAd != null ? rewardedAd.getPlacement() : "";
            String extra = rewardedAd != null ? rewardedAd.getCustomData() : "";
            showRewarded(placement, extra);
        }
        return Unit.INSTANCE;
    }

    private network.NetworkMonitor getNetworkMonitor(Activity activity) {
        if (networkMonitor == null) {
            networkMonitor = network.NetworkMonitor.factory.create(activity, getTaskScheduler(activity));
        }
        return networkMonitor;
    }

    private tracking.EventsTracker getEventsTracker(FAdsParams params) {
        if (eventsTracker == null) {
            eventsTracker = new tracking.DefaultEventsTracker(listener, getTouchConfig(params), params);
        }
        return eventsTracker;
    }

    private tracking.AdEventsTracker getAdEventsTracker(FAdsParams params) {
        if (adEventsTracker == null) {
            adEventsTracker = new tracking.DefaultAdEventsTracker(listener, getTouchConfig(params), params);
        }
        return adEventsTracker;
    }

    /**
     * Rebuilt after close. Without an activity the rewarded stays null until the next init. Errors
     * are logged because this runs from a close callback.
     */
    private void restartRewarded() {
        try {
            Activity activity = getActivityOrNull();
            unsubscribeRewarded();

            if (activity != null) {
                log.Logger.writer.write("rewarded restartRewarded");
                initRewardedInternal(activity, this::loadRewarded);
            }

        } catch (Exception ex) {
            log.Logger.writer.write("rewarded restartRewarded error: %s ", ex.getLocalizedMessage());
        }
    }

    private void restartInterstitial() {
        try {
            Activity activity = getActivityOrNull();
            unsubscribeInterstitial();
            if (activity != null) {
                log.Logger.writer.write("interstitial restartInterstitial");
                initInterstitial(activity);
            }

        } catch (Throwable ex) {
            log.Logger.writer.write("interstitial restartInterstitial error: %s ", ex.getLocalizedMessage());
        }
    }

    private void hideBanner() {
        if (bannerAd != null) {
            bannerAd.setBannerVisibility(View.GONE);
        }
    }

    private boolean isInterstitialShowing() {
        if (interstitialAd != null) {
            return interstitialAd.isShowing();
        }
        return false;
    }

    public boolean isStarted() {
        return initialized;
    }

    /**
     * Stops full-screen loading and pauses the banner; onResumeActivity restores both.
     * activityPaused keeps delayed banner tasks from unhiding the banner meanwhile.
     */
    public void pauseAds() {
        activityPaused.set(true);
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (interstitialAd != null) {
            interstitialAd.setCanLoad(false);
        }
        if (rewardedAd != null) {
            rewardedAd.setCanLoad(false);
        }
    }

    public void notifyActivityChanged() {
        if (interstitialAd != null) {
            interstitialAd.onActivityChanged();
        }
        if (rewardedAd != null) {
            rewardedAd.onActivityChanged();
        }
    }

    /**
     * Pushes the listener, which may be null, to existing ads and modules; objects created later
     * receive it at construction.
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

    public void setCustomData(String customdata) {
        if (params != null) {
            params.setCustomData(customdata);
        }
    }

    public void setTrackingEvent(String event, String eventName) {
        tracking.EventSender.sender.setEvent(event, eventName);
    }

    public void setLoggingEnabled(boolean flag) {
        tracking.EventSender.sender.setLoggingEnabled(flag);
    }

    /**
     * Called before a full-screen show and after its close. The banner is paused and hidden at
     * once. After 3500 ms on the main thread it is unpaused if the app is in the foreground and
     * the activity is not paused. The container becomes visible again only if no full-screen ad is
     * showing and a show was requested.
     */
    private void resetBannerPauseMode() {
        if (bannerEnabled) {
            if (bannerAd != null) {
                bannerAd.setCustomPause(true);
                bannerAd.setContainerVisibility(View.GONE);
            }

            getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bannerEnabled && bannerAd != null && AppVisibility.isForeground() && !isInterstitialShowing()
                            && !isRewardedPresented() && !activityPaused.get()) {
                        bannerAd.setCustomPause(false);
                        if (bannerShown) {
                            bannerAd.setContainerVisibility(View.VISIBLE);
                        }
                    } else if (bannerEnabled && bannerAd != null && AppVisibility.isForeground() && !activityPaused.get()) {
                        bannerAd.setCustomPause(false);
                        log.Logger.writer.write("banner reset custom pause mode ");
                    } else {
                        log.Logger.writer.write("banner can't reset custom pause mode %s: ", activityPaused.get());
                    }
                }
            }, 3500L);
        }
    }

    /**
     * The stored preference is sticky: true is persisted, and false never clears a stored true.
     * Example: stored true and flag false still give params true.
     */
    public void setCcpaApply(Activity activity, boolean flag) {
        boolean ccpa = false;
        if (activity != null) {
            ccpa = FAdsUtils.getBoolean(activity, "ccpa_apply");
            if (flag) {
                FAdsUtils.putBoolean(activity, "ccpa_apply", true);
            }
        }

        params.setCcpaApply(flag || ccpa);
    }

    /**
     * Acts only while the view is detached. The size is recomputed unless adaptive banners are
     * fully enabled and a size already exists, so the non-adaptive path recalculates on every
     * attach. The view is placed bottom and centred horizontally.
     */
    private void addBannerFrameLayout(Activity activity) {
        try {
            ViewGroup layout = (ViewGroup) bannerView.getParent();
            if (layout == null) {

                boolean maxSizeBanner = getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
                if (getParamsPackage().getBannerSize() == null || !maxSizeBanner) {
                    computeBannerHeight(activity, maxSizeBanner);
                }
                int widthNew = computeBannerWidth(activity, params.getBannerSize().getWidthPx(), maxSizeBanner);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthNew, params.getBannerSize().getHeightPx());
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                bannerView.setLayoutParams(layoutParams);

                activity.addContentView(bannerView, layoutParams);
                log.Logger.writer.write("banner addFrameLayout ok: %s , %s , %s ", layoutParams.bottomMargin, layoutParams.width, layoutParams.height);
            }
        } catch (Exception e) {
            log.Logger.writer.write("banner addFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Width rule: a screen from 600 to 727 dp wide, or an adaptive banner, gets MATCH_PARENT. For
     * example, 650 dp gives MATCH_PARENT, while 400 dp keeps the passed pixel width.
     */
    private int computeBannerWidth(Activity activity, int widthNew, boolean maxSizeBanner) {
        int width = FAdsUtils.getScreenWidthDp(activity);
        if ((width >= 600 && width < 728) || maxSizeBanner) {
            widthNew = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        return widthNew;
    }

    /**
     * Side effect: stores the created size in params. The returned dp height is not used by the
     * callers here.
     */
    private int computeBannerHeight(Activity activity, boolean maxSizeBanner) {
        bannermodel.BannerSize fAdsBannerParams = AppLovinSdkWrapper.ops.createBannerSize(activity, isTablet(activity), maxSizeBanner);
        params.setBannerSize(fAdsBannerParams);
        return fAdsBannerParams.getHeightDp();
    }

    private void hideBannerView() {
        try {
            if (bannerView != null && bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
        } catch (Exception exception) {
            log.Logger.writer.write("banner removeFrameLayout error: %s ", exception.getLocalizedMessage());
        }
    }

    /**
     * Needs init and a non-empty banner ad unit. The view is built once, tagged
     * main_banner_container, and attached. The ad is then either built per flag or reconciled with
     * the new params, and it loads either at once or after bannerStartDelay.
     */
    private void initBannerInternal(Activity activity) {
        if (!isInitialized()) {
            log.Logger.writer.write("banner can't be init. module didn't init");
            return;
        }

        if (params.getBannerAdUnit().isEmpty()) {
            log.Logger.writer.write("banner can't be init. adUnit is empty");
            return;
        }

        log.Logger.writer.write("banner init called");
        //*** layout
        if (bannerView == null) {
            log.Logger.writer.write("create layout");
            bannerView = new FAdsCustomBannerViewGroup(activity, getTouchConfig(getParamsPackage()));
            bannerView.setTag("main_banner_container");
            bannerView.setUpFAdsBackgroundTimeTrackingUseCase(getAdEventsTracker(params));
            bannerView.setUpFAdsBannerViewClickHandlerUseCase(getEventsTracker(params));
            bannerView.setUpExpandedUseCase(getBannerMetrics());
        }

        addBannerFrameLayout(activity);

        if (bannerAd == null) {
            log.Logger.writer.write("create banner");
            // Clears any child views a destroyed banner left in a reused container before the new
            // banner takes it over.
            bannerView.removeAllViews();

            // The first matching flag wins: cascade floor, extra WF, two-view timer, single-view
            // timer, default.
            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_BANNER_CASCADE_FLOOR)) {
                bannerAd = new bannerimpl.CascadeFloorBanner(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getAdRequestHandler(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage()));
            } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BANNER_EXTRA_WF)) {
                bannerAd = new bannerimpl.ExtraWaterfallBanner(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getAdRequestHandler(),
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
            } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                bannerAd = new bannerimpl.TwoViewsTimerBanner(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getAdRequestHandler(),
                        getImpressionTracker(),
                        getTouchConfig(params),
                        getTimeConfig(params),
                        getAdEventsTracker(params),
                        getBannerMetrics(),
                        getBreakTracker(),
                        getRevenueTracker(activity),
                        getErrorReporter(),
                        getEventsTracker(getParamsPackage()));
            } else if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                bannerAd = new bannerimpl.SingleViewTimerBanner(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getAdRequestHandler(),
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
                bannerAd = new bannerimpl.DefaultBanner(activity,
                        bannerView,
                        params,
                        getModuleSet(activity),
                        getTaskScheduler(activity),
                        getAdRequestHandler(),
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

            bannerAd.setListener(listener);
            bannerAd.setEnabled(bannerEnabled);
        } else {

            bannerAd.setListener(listener);
            bannerAd.setEnabled(bannerEnabled);

            // This is a tri-state result. Here only TRUE forces recreation; shouldRecreateBanner
            // treats null, with BANNER_EXTRA_WF on, as a reason to recreate.
            Boolean result = bannerAd.isBannerExtraChanged(getParamsPackage().getBannerExtraModels());
            if (result != null && result) {
                log.Logger.writer.write("recreate the banner in case new Banner Extra Model");
                recreateBanner(activity);
            } else {
                bannermodel.BannerManualDelaysModel newManualModel = getParamsPackage().getBannerManualDelays();
                bannermodel.BannerManualDelaysModel currentManualModel = bannerAd.getManualDelaysModel();

                // The models are compared by reference, and then only two flags decide. A null
                // model counts as having both flags off. Example: current null and new one with
                // rotation on leads to recreation.
                if (newManualModel != currentManualModel) {

                    boolean isRotationEnabledChanged = false;
                    boolean isLoadingSequenceChanged = false;

                    isRotationEnabledChanged = (newManualModel != null && newManualModel.isRotationEnabled()) != (currentManualModel != null && currentManualModel.isRotationEnabled());
                    isLoadingSequenceChanged = (newManualModel != null && newManualModel.isLoadingSequenceEnabled()) != (currentManualModel != null && currentManualModel.isLoadingSequenceEnabled());

                    if (isRotationEnabledChanged || isLoadingSequenceChanged) {
                        log.Logger.writer.write("recreate the banner in case new FAdsBannerManualDelaysModel");
                        recreateBanner(activity);
                    } else {
                        recreateBannerIfNeeded(activity, bannerAd);
                    }
                } else {
                    recreateBannerIfNeeded(activity, bannerAd);
                }
            }
        }
        setupBannerTouchBlocking(bannerAd);
        Task loadRun = () -> loadBannerInternal();

        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.DELAY_START_AFTER_INITIALIZATION_BANNER)) {
            getDelayTimer(activity).schedule(() -> runBannerInit(loadRun), params.getBannerStartDelay(), "banner");
        } else {
            loadRun.invoke();
        }
    }

    private void loadBannerInternal() {
        if (bannerAd != null) {
            bannerAd.load();
        } else {
            log.Logger.writer.write("banner, FAdsFunctionalInterfaces error: null");
        }
    }

    /**
     * Recreation touches views, so it is posted to the main thread.
     */
    private void applyAdaptiveBanner(Activity activity) {
        getTaskScheduler(activity).postToMain(new Function0() {
            @Override
            public Unit invoke() {
                try {
                    recreateBanner(activity);
                } catch (Throwable exception) {
                    log.Logger.writer.write("applyAdaptiveBanner error: %s ", exception.getLocalizedMessage());
                }
                return Unit.INSTANCE;
            }
        });
    }

    private int applyScreenWidth(Activity activity) {
        int width = FAdsUtils.getScreenWidthDp(activity);
        getParamsPackage().setScreenWidth(width);
        return width;
    }

    private boolean shouldRecreateBanner() {
        return bannerAd != null
                && bannerAd.isBannerExtraChanged(getParamsPackage().getBannerExtraModels()) == null
                && getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BANNER_EXTRA_WF);
    }

    /**
     * Requires bannerView to be set. Size blocking either protects every network, dropping the
     * observer, or follows the observed per-network value. With the flag off, protection is
     * disabled. Zone blocking feeds rectangles and a reporting callback, and everything is cleared
     * when the flag is off.
     */
    private void setupBannerTouchBlocking(bannerad.BannerAd banner) {
        if (banner != null) {
            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BLOCK_BANNER_TOUCH_SIZE)) {
                if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK)) {
                    banner.observeClickBlocking(null);
                    banner.enableClickProtection();
                    log.Logger.writer.write("[Click blocking] Protection enabled for all networks");
                } else {
                    // The current value returned by observeClickBlocking is applied at once, and
                    // later changes arrive through the callback. The value is unboxed, so it must
                    // not be null.
                    applyClickBlocking(banner, banner.observeClickBlocking(blocked -> applyClickBlocking(banner, (Boolean) blocked)));
                }
            } else {
                banner.disableClickProtection();
            }
            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                banner.observeBlockedNetwork(blockedNetwork -> setBlockedNetwork((String) blockedNetwork));
                bannerView.setUpListOfBlockedRectangleCoordinates(getParamsPackage().getBlockedTouchRects());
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

    private void applyClickBlocking(bannerad.BannerAd bannerX, Boolean blockClick) {
        setClickProtection(bannerX, blockClick.booleanValue());
    }

    private void setClickProtection(bannerad.BannerAd banner, boolean protect) {
        if (protect) {
            log.Logger.writer.write("[Click blocking] Protection enabled");
            banner.enableClickProtection();
        } else {
            log.Logger.writer.write("[Click blocking] Protection disabled");
            banner.disableClickProtection();
        }
    }

    /**
     * With IS_CLICK_TREATMENT_FOR_BANNER on, the expected unit is the one the revenue tracker
     * resolves from the configured unit, so a change there also forces recreation. Ad-unit changes
     * only count while the banner is enabled.
     */
    private void recreateBannerIfNeeded(Activity activity, bannerad.BannerAd banner) {
        String placement = params.getBannerAdUnit();
        String adUnit = getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_CLICK_TREATMENT_FOR_BANNER)
                ? getRevenueTracker(activity).resolveAdUnit(params.getBannerAdUnit()) : placement;
        if (bannerEnabled && banner.isAdUnitChanged(adUnit)) {
            log.Logger.writer.write("recreate the banner in case new FAdsParams");
            recreateBanner(activity);
        } else if (shouldRecreateBanner()) {
            log.Logger.writer.write("recreate the banner in case  Banner Extra Model enabled");
            recreateBanner(activity);
        }
    }

    private void setBlockedNetwork(String blockedNetwork) {
        bannerView.setUpBlockedNetwork(blockedNetwork);
    }

    private Unit applyBannerSizeUnit() {
        applyBannerSize();
        if (bannerAd != null) {
            bannerAd.applySize();
        }
        return Unit.INSTANCE;
    }

    /**
     * Applies only a staged size that differs beyond the tolerance. It relies on the
     * FrameLayout.LayoutParams set in addBannerFrameLayout.
     */
    private void applyBannerSize() {
        if (params.getNewBannerSize() != null && isSizeDifferent(getParamsPackage().getBannerSize(), params.getNewBannerSize())) {
            getParamsPackage().setBannerSize(params.getNewBannerSize());
            if (bannerView != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                layoutParams.width = params.getNewBannerSize().getWidthPx();
                layoutParams.height = params.getNewBannerSize().getHeightPx();
                bannerView.setLayoutParams(layoutParams);
                log.Logger.writer.write("Banner_portrait_landscape, applyFAdsBannerSize w=%d h=%d", params.getNewBannerSize().getWidthDp(), params.getNewBannerSize().getHeightDp());
            }
        }
    }

    private void showBannerIfNeeded(Activity activity, String placement, String extra) {
        if (bannerShown) {
            showBanner(activity, placement, extra);
        }
        log.Logger.writer.write("FAds showBannerIfNeed: %s ", bannerShown);
    }

    private void initBannerInternalSafe(Activity activity, String placement, boolean recreate) {
        initSdkReport(activity, placement, recreate);
    }

    /**
     * Posts the init report to the main handler once the config is ready.
     */
    private void postInitReport(Activity activity, String source, boolean isCached) {
        FAdsUtils.runOnHandler(getMainHandler(), () -> initBannerInternalSafe(activity, source, isCached));
    }

    /**
     * Entry point. A null or empty configId falls back to the default config id, and the init
     * event then reports state "ok_cache". The config loader's callback posts initSdkReport on the
     * main handler.
     */
    public void initialize(Activity activity, String configId, String configVersion, String initSource) {
        boolean useDefaultConfig = configId == null || configId.isEmpty();
        currentActivity = activity;
        String resolvedConfigId = useDefaultConfig ? FAdsUtils.getDefaultConfigId(activity) : configId;
        // consentGranted is seeded only once, on the first initialize.
        if (consentGranted == null) {
            setConsentGranted(Boolean.valueOf(AppLovinSdkWrapper.ops.isTablet(activity)));
        }
        registerAdListener(activity);
        showBannerView(activity);
        Task reportRun = () -> postInitReport(activity, initSource, useDefaultConfig);
        FAdsUtils.loadConfig(activity, this.params, resolvedConfigId, configVersion, initSource, listener, reportRun);
        FAdsParams params = this.params;
        if (params == null) {
            log.Logger.writer.write("Default config file not found");
            return;
        }
        // An invalid config is only logged; init still continues through the loader callback.
        if (!params.isValid()) {
            log.Logger.writer.write("Default config file corrupted");
        }
    }

    /**
     * The request is recorded before any check. A show asked for before init is therefore replayed
     * by initFullFlow through showBannerIfNeeded. Preparation runs only once a listener is set,
     * and the pixel position is reported only while the view is attached.
     */
    public void showBanner(Activity activity, String placement, String extra) {
        bannerShown = true;
        bannerPlacement = placement;
        bannerPlacementExtra = extra;
        if (!isInitialized()) {
            log.Logger.writer.write("banner can't be added. module didn't init");
            return;
        }

        if (!bannerEnabled && !bannerShown) {
            log.Logger.writer.write("banner can't be added. module disabled");
            return;
        }

        if (params.getBannerAdUnit().isEmpty()) {
            log.Logger.writer.write("banner can't be added. adUnit is empty");
            return;
        }


        log.Logger.writer.write("banner show called");
        if (listener != null) {
            prepareBanner(activity);
            if (bannerAd != null && params.getBannerSize() != null) {
                int x = params.getBannerSize().getWidthPx();
                int y = params.getBannerSize().getHeightPx();
                if (bannerView != null && bannerView.getParent() != null) {
                    listener.FAdsBannerPosition(bannerView, x, y);
                }
            }
        }
    }

    /**
     * Clears the request first, even before init, so later resume or init paths do not bring the
     * banner back.
     */
    public void hideBannerPublic() {
        bannerShown = false;
        if (!isInitialized()) {
            return;
        }

        log.Logger.writer.write("banner hide called");
        hideBanner();
    }

    /**
     * Resets initialized and sets destroyed, so a later use must go through initialize again.
     * Scheduled tasks are cancelled before the scheduler is dropped. Collaborators nulled here are
     * rebuilt from scratch on next use, while the others are kept.
     */
    public void onDestroy(Activity activity) {
        try {
            if (interstitialAd != null) {
                interstitialAd.setCanLoad(false);
                interstitialAd.destroy();
            }
            interstitialAd = null;
        } catch (Exception e) {
            log.Logger.writer.write("onDestroy error: %s ", e.getLocalizedMessage());
        }

        try {
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            bannerAd = null;
        } catch (Exception e) {
            log.Logger.writer.write("onDestroy error: %s ", e.getLocalizedMessage());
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
            log.Logger.writer.write("onDestroy error: %s ", e.getLocalizedMessage());
        }


        setListener(null);
        GlobalListenerHolder.setListener((GlobalListenerHolder.Listener) null);

        keyValueStore = null;

        impressionRevenueModule = null;
        ltvModule = null;
        sessionModule = null;

        if (connectionCheck != null) {
            connectionCheck.cancelAll();
        }

        connectionCheck = null;

        AppExecutors.getInstance().shutdownBackground();

        initialized = false;

        adListenerCallbacks = null;
        ConnectionUtils.resetConnectivityManager();
        // The next getTouchConfig builds a fresh config from params.
        touchConfig = null;
        impressionTracker = null;
        AdEventTracker.reset();
        destroyed = true;
        service.ServiceLocator.locator.clear();
        log.Logger.writer.write("FAds destroyed");
    }

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Debug mode is sticky in params: false does not clear an existing true. The logger, however,
     * follows the flag directly.
     */
    public final void setTestModeFlag(boolean flag) {
        params.setDebugMode(flag || params.isDebugMode());

        log.Logger.writer.setEnabled(flag);

        applyLogLevel();
    }

    /**
     * Updates the shared consent state, the SDK and the fads_grant_consent preference, then
     * re-syncs consent.
     */
    public void setConsent(Activity activity, boolean isConsentGranted) {
        log.Logger.writer.write("FAds, grantConsent invoked, isConsentGranted: %s ", isConsentGranted);
        if (isConsentGranted) {
            consentState.grant();
            AppLovinSdkWrapper.ops.grantConsent(activity);
            FAdsUtils.putBoolean(activity, "fads_grant_consent", true);
        } else {
            consentState.revoke();
            AppLovinSdkWrapper.ops.revokeConsent(activity);
            FAdsUtils.putBoolean(activity, "fads_grant_consent", false);
        }
        applyConsentToSdk(activity);
    }

    /**
     * Enabling acts only on a false-to-true change, so a repeated true does nothing. Disabling
     * always tears the ad down, even when it was already disabled. The interstitial and banner
     * setters follow the same rule.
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

    public void setInterstitialEnabled(Activity activity, boolean enable) {
        if (!interstitialEnabled && enable) {
            interstitialEnabled = enable;
            initInterstitial(activity);
        } else if (!enable) {
            interstitialEnabled = enable;
            unsubscribeInterstitial();
        }
    }

    public void setBannerEnabled(Activity activity, boolean enable) {
        if (!bannerEnabled && enable) {
            bannerEnabled = enable;
            initBannerInternal(activity);
        } else if (!enable) {
            bannerEnabled = enable;
            unsubscribeBanner();
        }
    }

    public void setParamValues(String params, String... values) {
        if (this.params != null) {
            this.params.setValues(params, values);
        }
    }

    public int resizeBanner(Activity activity, double v) {
        return updateBannerSize(activity, v);
    }

    /**
     * The order is fixed: compute or stage the new size, set landscape, apply the client width,
     * push the size to the view on the main thread, recreate on an adaptive mismatch, then return
     * a dp height.
     */
    private int updateBannerSize(Activity activity, double v) {
        boolean isAdaptiveBanner = bannerAd != null && bannerAd.isAdaptive();
        features.FeatureConfig config = getTouchConfig(getParamsPackage());
        features.Feature adaptiveFromConfig = features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG;
        boolean adaptiveEnabled = config.isEnabled(adaptiveFromConfig);
        if (getParamsPackage().getBannerSize() == null) {
            computeBannerHeight(activity, adaptiveEnabled);
        } else {
            bannermodel.BannerSize fAdsBannerParams = AppLovinSdkWrapper.ops.createBannerSize(activity, isTablet(activity), getTouchConfig(getParamsPackage()).isEnabled(adaptiveFromConfig));
            params.setNewBannerSize(fAdsBannerParams);
            if (fAdsBannerParams != null) {
                log.Logger.writer.write("Banner_portrait_landscape, setNewFAdsBannerSize w=%d h=%d landscape=%s", fAdsBannerParams.getWidthDp(), fAdsBannerParams.getHeightDp(), FAdsUtils.isLandscape(activity));
            }
        }

        if (FAdsUtils.isLandscape(activity)) {
            params.setLandscape(true);
        } else {
            params.setLandscape(false);
        }

        // The client width is applied only when it is positive, not ignored by config, and no
        // wider than the screen. applyScreenWidth also updates params. Example: on a 411 dp
        // screen, v=320 sets 320 dp plus its px value, and v=500 is ignored.
        if (v > 0 && !getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BANNER_IGNORE_CLIENT_WIDTH) && v <= applyScreenWidth(activity)) {

            bannermodel.BannerSize bannerSize = params.getNewBannerSize() != null ? params.getNewBannerSize() : getParamsPackage().getBannerSize();
            if (bannerSize != null) {
                bannerSize.setWidthPx(AppLovinSdkWrapper.ops.dpToPx(activity, (int) v));
                bannerSize.setWidthDp((int) v);
            }
        }

        if (bannerAd != null && params.getNewBannerSize() != null) {
            getTaskScheduler(activity).postToMain(this::applyBannerSizeUnit);
        }

        // If the current banner's adaptive state differs from config, the size is copied over and
        // the banner is rebuilt on the main thread.
        if (isAdaptiveBanner != adaptiveEnabled) {
            getParamsPackage().setBannerSize(params.getNewBannerSize() != null ? params.getNewBannerSize() : getParamsPackage().getBannerSize());
            applyAdaptiveBanner(activity);
        }

        bannermodel.BannerSize bannerSize = params.getNewBannerSize();

        // Returns the new height only when it differs beyond the 2 dp tolerance; otherwise it
        // returns the current height. The current size is non-null here because
        // computeBannerHeight sets it in the first branch.
        return bannerSize != null && isSizeDifferent(getParamsPackage().getBannerSize(), bannerSize) ?
                bannerSize.getHeightDp() : getParamsPackage().getBannerSize().getHeightDp();
    }

    /**
     * Sizes are compared in dp. Both sizes present: 320x50 against 322x52 counts as the same,
     * while 320x50 against 320x53 counts as different. If any dimension is below 1, the sizes
     * always count as different. If one side is null, they count as different; two nulls count as
     * the same.
     */
    private boolean isSizeDifferent(bannermodel.BannerSize current, bannermodel.BannerSize updated) {
        if (current != null && updated != null) {
            int currentWidth = current.getWidthDp();
            int currentHeight = current.getHeightDp();
            int updatedWidth = updated.getWidthDp();
            int updatedHeight = updated.getHeightDp();
            // Example for the 2 dp tolerance: a width change of 2 dp returns false, and a width
            // change of 3 dp returns true.
            if (currentWidth >= 1 && currentHeight >= 1 && updatedWidth >= 1 && updatedHeight >= 1) {
                // sizes within 2dp are treated as equal
                return Math.abs(currentWidth - updatedWidth) > 2 || Math.abs(currentHeight - updatedHeight) > 2;
            }
            return true;
        }
        return current != updated;
    }

    private synchronized FAdsParams getParamsPackage() {
        return params;
    }

    /**
     * Falls back to a known activity. setCcpaApply skips the preference when the activity is still
     * null.
     */
    public void setCcpaFlags(Activity activity, boolean isCcpaApply, boolean isOptOut) {
        log.Logger.writer.write("FAds setCCPA isApply: %s , isOptOut: %s ", isCcpaApply, isOptOut);
        consentState.setCcpaApply(isCcpaApply);
        consentState.setCcpaOptOut(isOptOut);
        params.setCcpaOptOut(isOptOut);
        if (activity == null) {
            activity = getActivityOrNull();
        }
        setCcpaApply(activity, isCcpaApply);
        AppLovinSdkWrapper.ops.setCcpa(activity, isCcpaApply, isOptOut);
    }

    public synchronized void setConsentGranted(Boolean flag) {
        consentGranted = flag;
        if (params != null) {
            params.setConsentGranted(flag);
        }
    }

    /**
     * Negative values are dropped, and zero is stored.
     */
    public void setHeightValue(Activity activity, int heightValue) {
        if (heightValue >= 0) {
            getValueHolderSource().setValue(heightValue);
        }
    }

    public void setInitTimeout(int time) {
        if (params != null) {
            params.setInitTimeout(time);
        }

    }


    public void setUserId(String userId) {
        if (params != null) {
            params.setUserId(userId);
        }
    }

    /**
     * Requires a rewarded instance to exist as well, even when this is used as the interstitial's
     * own fail action. The interstitial must be loaded, and neither ad may be showing.
     */
    private boolean canShowInterstitialFallback() {
        return interstitialAd != null && rewardedAd != null
                && interstitialAd.isLoaded() && !interstitialAd.isShowing() && !rewardedAd.isShowing();
    }

    /**
     * Re-shows the banner 500 ms later through the view's queue and re-checks the pause flag at
     * run time, since the activity can pause within that delay. Loading for full-screen ads is
     * allowed again, subject to connectivity when that feature is on.
     */
    public void onResumeActivity(Activity activity) {
        activityPaused.set(false);
        if (rewardedAd != null) {
            rewardedAd.onResume(activity);
        }

        if (enabled) {

            if (bannerView != null) {
                bannerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerAd != null && !activityPaused.get()) {
                            bannerAd.setShown(bannerShown);
                            showBannerIfNeeded(activity, bannerPlacement, bannerPlacementExtra);
                        } else {
                            log.Logger.writer.write("postDelayed, isMainActivityPaused: %s ", activityPaused.get());
                        }
                    }
                }, 500L);
            }

            if (interstitialAd != null) {
                interstitialAd.setCanLoad(checkConnectionForStart(true));
                interstitialAd.resume();
            }
            if (rewardedAd != null) {
                rewardedAd.setCanLoad(checkConnectionForStart(true));
                rewardedAd.resume();
            }
        }


    }

    private void registerAdListener(Activity activity) {

        network.NetworkMonitor monitor = getNetworkMonitor(activity);
        monitor.addListener(activity, adListenerCallbacks);
        monitor.register(activity);
    }

    private void unregisterAdListener(Activity activity) {
        network.NetworkMonitor monitor = getNetworkMonitor(activity);
        monitor.removeListener(adListenerCallbacks);
        monitor.unregister(activity);
    }

    /**
     * Registers the close action: notify the ad, rebuild it unless post-bid is on, and restore the
     * banner.
     */
    private void clearInterstitialCallbacks() {
        if (interstitialAd != null) {
            interstitialAd.registerCloseAction("interstitial", interstitialAd.getPlacement(), new VoidAction() {
                @Override
                public void invoke() {
                    if (interstitialAd != null) {
                        interstitialAd.onClosed();

                        if (!getTouchConfig(getParamsPackage()).isEnabled(features.Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
                            restartInterstitial();
                        }
                        resetBannerPauseMode();
                    }
                }
            });
        }
    }

    private void clearRewardedCallbacks() {
        if (rewardedAd != null) {
            rewardedAd.registerCloseAction("rewarded", rewardedAd.getPlacement(), new VoidAction() {
                @Override
                public void invoke() {
                    if (rewardedAd != null) {
                        rewardedAd.onClosed();
                        restartRewarded();
                        resetBannerPauseMode();
                    }
                }
            });
        }
    }

    /**
     * Going through hideBannerPublic also forgets the show request, so re-enabling does not show
     * the banner until showBanner is called again.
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
            log.Logger.writer.write("bannerUnsubscribe ");
        } catch (Exception e) {
            log.Logger.writer.write("bannerUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    private void unsubscribeInterstitial() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }

            interstitialAd = null;
            log.Logger.writer.write("interstitialUnsubscribe ");
        } catch (Exception e) {
            log.Logger.writer.write("interstitialUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    private void unsubscribeRewarded() {
        try {
            if (rewardedAd != null) {
                rewardedAd.setCanLoad(false);
                rewardedAd.destroy();
            }
            rewardedAd = null;
            log.Logger.writer.write("rewardedUnsubscribe ");
        } catch (Exception e) {
            log.Logger.writer.write("rewardedUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * 0 is View.VISIBLE. Nothing is changed while the banner is paused. The shown flag always
     * mirrors the last show or hide request.
     */
    private void tryToShowBannerAfterPause(bannerad.BannerAd bAd) {
        log.Logger.writer.write("tryToShowBannerAfterPause, isBannerPause: %s ", bAd.isPaused());
        if (!bAd.isPaused()) {
            boolean isShown = true;
            log.Logger.writer.write("tryToShowBannerAfterPause isPossibleShowBanner: %s ", isShown);
            if (!bAd.isNeedOnScreen()) {
                log.Logger.writer.write("tryToShowBannerAfterPause isNeedOnScreen: %s ", false);
                bAd.setBannerVisibility(0);
            } else {
                if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_BANNER_CASCADE_FLOOR)) {
                    bAd.setBannerVisibility(0);
                    log.Logger.writer.write("tryToShowBannerAfterPause in case IS_BANNER_CASCADE_FLOOR on, isNeedOnScreen: %s ", isShown);
                }
            }
            bAd.setShown(bannerShown);
        } else {
            log.Logger.writer.write("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Built from the params passed on the first call; every caller passes the same final params
     * instance. It is synchronized so that concurrent first calls do not build two configs.
     */
    private synchronized features.FeatureConfig getTouchConfig(FAdsParams params) {
        if (touchConfig == null) {
            touchConfig = new features.DefaultFeatureConfig(params);
        }
        return touchConfig;
    }

    private formatting.ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new formatting.DefaultValueFormatter(params);
        }
        return valueFormatter;
    }

    private KeyValueStore getKeyValueStore(Activity activity) {
        if (keyValueStore == null) {
            keyValueStore = new PrefsKeyValueStore(activity);
        }
        return keyValueStore;
    }

    private tracking.ValueHolder getValueHolderSource() {
        if (valueHolder == null) {
            valueHolder = new tracking.DefaultValueHolder();
        }
        return valueHolder;
    }

    private boolean hasFloorOptimizationOrFlag() {
        return params.isAdUnitListRequired() || getTouchConfig(params).isEnabled(features.Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION);
    }

    /**
     * Returns null unless an ad-unit list is required or floor optimization is on. The core units
     * are added unfiltered, so empty strings and duplicates can appear; extra-model and segment
     * units skip empty strings.
     */
    private ArrayList buildUnitIds(Activity activity) {
        ArrayList result = null;

        if (hasFloorOptimizationOrFlag()) {
            result = new ArrayList();
            result.add(params.getBannerAdUnit());
            result.add(params.getInterstitialAdUnit());
            result.add(params.getNativeAdUnit());
            result.add(params.getMrecAdUnit());
            result.add(params.getRewardedAdUnit());
            result.add(params.getAppOpenAdUnit());

            if (params.getExtraAdUnits() != null) {
                result.add(params.getExtraAdUnits().getBannerAdUnit());
                result.add(params.getExtraAdUnits().getInterstitialAdUnit());
                result.add(params.getExtraAdUnits().getRewardedAdUnit());
            }

            if (params.getFallbackAdUnit() != null) {
                result.add(params.getFallbackAdUnit().getAdUnit());
            }

            if (getTouchConfig(params).isEnabled(features.Feature.BANNER_EXTRA_WF)) {
                addBannerUnitIds(result);
            }

            if (isAdUnitSegmentationEnabled()) {
                addViewUnitIds(result);
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_BANNER_CASCADE_FLOOR) && params.getBannerCascadeFloor() != null) {
                for (bannermodel.BannerFloor adsBannerFloorModel : params.getBannerCascadeFloor().getFloors()) {
                    result.add(adsBannerFloorModel.getAdUnit());
                }
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_REWARDED_CASCADE_WF) && params.getRewardedCascade() != null) {
                for (cascade.CascadeItem adsCascadeRewardedModel : params.getRewardedCascade().getItems()) {
                    result.add(adsCascadeRewardedModel.getAdUnit());
                }
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)) {
                result.addAll(getSegmentationHelper(activity).getAdUnits());
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.IS_INTERSTITIAL_CASCADE_WF) && params.getInterstitialCascade() != null) {
                for (cascade.CascadeItem adsCascadeRewardedModel : params.getInterstitialCascade().getItems()) {
                    result.add(adsCascadeRewardedModel.getAdUnit());
                }
            }

            if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION) && params.getBannerManualDelays() != null && params.getBannerManualDelays().getAdUnitRotation() != null) {
                for (bannermodel.BannerAdUnitInfo adsBannerAdUnitInfo : params.getBannerManualDelays().getAdUnitRotation().getAdUnits()) {
                    result.add(adsBannerAdUnitInfo.getAdUnit());
                }
            }

        }
        return result;
    }

    private void addBannerUnitIds(ArrayList result) {
        CopyOnWriteArrayList<bannermodel.BannerExtraModel> extraModels = params.getBannerExtraModels();
        if (extraModels != null) {
            for (bannermodel.BannerExtraModel extraModel : extraModels) {
                if (!extraModel.getAdUnit().isEmpty()) {
                    result.add(extraModel.getAdUnit());
                }
            }
        }
    }

    /**
     * getSegmentationByAdUnit must be non-null whenever any per-format segmentation flag is on.
     */
    private void addViewUnitIds(ArrayList result) {
        segmentation.AdUnitSegmentation adUnitSegmentation = params.getSegmentationByAdUnit();
        CopyOnWriteArrayList<segmentation.Segment> bannerSegments = adUnitSegmentation.getBannerSegments();
        if (bannerSegments != null && !bannerSegments.isEmpty()) {
            for (segmentation.Segment segment : bannerSegments) {
                if (!segment.getAdUnit().isEmpty()) {
                    result.add(segment.getAdUnit());
                }
            }
        }
        CopyOnWriteArrayList<segmentation.Segment> interstitialSegments = adUnitSegmentation.getInterstitialSegments();
        if (interstitialSegments != null && !interstitialSegments.isEmpty()) {
            for (segmentation.Segment segment : interstitialSegments) {
                if (!segment.getAdUnit().isEmpty()) {
                    result.add(segment.getAdUnit());
                }
            }
        }
        CopyOnWriteArrayList<segmentation.Segment> rewardedSegments = adUnitSegmentation.getRewardedSegments();
        if (rewardedSegments != null && !rewardedSegments.isEmpty()) {
            for (segmentation.Segment segment : rewardedSegments) {
                if (!segment.getAdUnit().isEmpty()) {
                    result.add(segment.getAdUnit());
                }
            }
        }
    }

    /**
     * initialized is set first because every format init checks it. Without a listener it returns
     * with initialized true but no formats built. The message tracker and lifecycle callbacks are
     * created only once.
     */
    private void initializeSdk(Activity activity) {

        initInProgress = false;
        initialized = true;

        cancelPreInitDelayed(activity);

        if (listener == null) {
            log.Logger.writer.write("FAds initilization error: listener is null. Use setListener before initialization");
            return;
        }
        if (messageTracker == null) {
            messageTracker = new messages.MessageTracker();
            messageTracker.setListener(listener);
            AppLovinSdkWrapper.ops.setMessageTracker(activity, messageTracker);
        }
        log.Logger.writer.write("FAds initialized, canCollectPersonalInformation: %s ", consentState.canCollectPersonalInformation());
        log.Logger.writer.write("FAds ccpaOptOut: %s ", consentState.isCcpaOptOut());
        log.Logger.writer.write("FAds isConsentAgree: %s ", consentState.isConsentAgree());
        log.Logger.writer.write("Is consent granted: %s ", consentState.isConsentAgree());

        AdEventTracker.init(listener, params);

        registerLifecycleCallbacks(activity);

        FAdsUtils.onInitialized(activity);

        if (isInitialized()) {
            initFullFlow(activity);
        } else {
            log.Logger.writer.write("waiting for ApplovinMAX initialization...");
        }

        // The host is told about init after format setup has started, not after the ads have
        // loaded.
        listener.FAdsMaxInitialized();

        if (params.isExitReasonReportEnabled()) {
            ExitReasonReporter.reportExitReasons(activity, getTaskScheduler(activity), listener);
        }

        scheduleRewardedLoad(activity);
    }

    /**
     * Applies the deferred SDK setting after params' deferred delay on the task scheduler.
     */
    private void scheduleRewardedLoad(Activity activity) {
        if (activity != null && params != null) {
            getTaskScheduler(activity).postDelayed(new Function0() {
                @Override
                public Unit invoke() {
                    AppLovinSdkWrapper.ops.applyDeferredSettings(activity, getParamsPackage().getDeferredConfigKey(), getParamsPackage().getDeferredConfigValue());
                    return Unit.INSTANCE;
                }
            }, params.getDeferredConfigDelay());
        }
    }

    /**
     * Without the feature the passed value is returned unchanged; with it, the connection must
     * also be up.
     */
    private synchronized boolean checkConnectionForStart(boolean result) {
        if (getTouchConfig(getParamsPackage()).isEnabled(features.Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            result = ConnectionUtils.isConnected() && result;
        }
        return result;
    }

    private boolean isInitialized() {
        return initialized;
    }


    /**
     * Registered once until onDestroy clears the field. activityCount starts at 1 because the
     * activity passed in was created before registration. When the count drops to 0, the whole
     * manager is torn down.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null) {
            return;
        }

        if (lifecycleCallbacks != null) {
            return;
        }

        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            private int activityCount = 1;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (!isUnityMaxDebuggerActivity(activity)) {
                    activityCount++;
                    log.Logger.writer.write("activity created: %s ", activity.getClass().getName());
                    registerAdListener(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (!isUnityMaxDebuggerActivity(activity)) {
                    activityCount--;
                    log.Logger.writer.write("activity destroyed: %s ", activity.getClass().getName());
                    log.Logger.writer.write("activity count: %s ", activityCount);
                    if (activityCount <= 0) {
                        unregisterAdListener(activity);
                        onDestroy(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (!isUnityMaxDebuggerActivity(activity)) {
                    log.Logger.writer.write("activity paused: %s ", activity.getClass().getName());

                    // Only the activity the ads are bound to pauses them; other activities are
                    // ignored.
                    if (activity.equals(getActivityOrNull())) {
                        pauseAds();
                        getNetworkMonitor(activity).unregister(activity);
                        applyConsentToSdk(activity);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Stop tracking runs for every activity, debugger included, while resume tracking
                // needs the same activity class. getActivityOrNull can pass null here.
                getAdEventsTracker(params).onBackground();
                getRevenueTracker(getActivityOrNull()).onStop();

                if (!isUnityMaxDebuggerActivity(activity)) {
                    log.Logger.writer.write("activity stopped: %s ", activity.getClass().getName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

                if (!isUnityMaxDebuggerActivity(activity)) {
                    log.Logger.writer.write("activity started: %s ", activity.getClass().getName());
                    // Starting a different activity notifies the ads and applies the
                    // ActivityInterceptor rules.
                    if (!activity.equals(getActivityOrNull())) {
                        notifyActivityChanged();
                        ActivityInterceptor.INSTANCE.check(activity, getParamsPackage().getActivityRules(), getTouchConfig(getParamsPackage()));
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isSameActivityClass(activity)) {
                    getAdEventsTracker(params).onForeground();
                    getRevenueTracker(getActivityOrNull()).onResume();
                }


                if (!isUnityMaxDebuggerActivity(activity)) {
                    log.Logger.writer.write("activity resumed:%s ", activity.getClass().getName());
                    // Resuming the bound activity restores loading, the network monitor and
                    // consent.
                    if (activity.equals(getActivityOrNull())) {
                        onResumeActivity(activity);
                        getNetworkMonitor(activity).register(activity);
                        applyConsentToSdk(activity);
                    }
                }
            }

            @Override
            public void onActivityPreStopped(Activity activity) {

            }

        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * A null activity is ignored; consent is synced with false here, while showBannerView passes
     * true.
     */
    private void applyConsentToSdk(Activity activity) {
        if (activity != null) {
            FAdsUtils.syncConsent(activity, getTaskScheduler(activity), false);
        }
    }


}
