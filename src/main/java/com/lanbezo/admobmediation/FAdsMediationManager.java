/*
 * Coordinates ad mediation for an Android app: it applies a config string, or a config file read
 * when none is given, to one shared FAdsParams, starts the network SDKs and AdMob, then builds and
 * drives banner, interstitial and rewarded controllers. Startup runs initializeAds, a handler
 * post, initSdkWithAdUnits, startInit, an optional BidMachine step, initMediationSdk, the AdMob
 * callback, onAdMobStatus, initSdk and then startModules. Reporters, the feature provider, the
 * time tracker and the task runner are created lazily, cached in fields and shared by every
 * controller, and onDestroy drops them. An application-wide lifecycle callback pauses and resumes
 * ads for the tracked activity and tears everything down when its activity count reaches zero.
 */
package com.lanbezo.admobmediation;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.lanbezo.admobmediation.featureprovider.AdsFeature;
import com.lanbezo.admobmediation.reporting.FAdsLtvReporter;
import com.lanbezo.admobmediation.reporting.FAdsAdjustUserReporting;
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting;
import com.lanbezo.admobmediation.reporting.FAdsCompositeReporting;
import com.lanbezo.admobmediation.reporting.FAdsLtv2Reporter;
import com.lanbezo.admobmediation.reporting.FAdsUserReporting;
import com.lanbezo.admobmediation.rewarded.RewardedAdFacade;
import com.lanbezo.admobmediation.rewarded.RewardedAdFacadeAlt;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

/**
 * Package-private. Most state lives in plain fields without locking; only getParams,
 * createFeatureProvider, setListener and setTablet are synchronized.
 */
class FAdsMediationManager {

    /**
     * Delay in milliseconds that resumeAds waits before it resumes and re-shows the banner.
     */
    private static final int DEFAULT_DELAY_MS = 500;
    /**
     * Null until initInterstitial builds a delegate; cleanupInterstitial, restartInterstitial and
     * onDestroy set it back to null.
     */
    private com.lanbezo.admobmediation.interstitial.InterstitialController interstitial;
    @Nullable
    private com.lanbezo.admobmediation.rewarded.RewardedController rewarded;
    /**
     * Placement values from the last showBanner call, kept so that resumeAds, recreateBanner and
     * startModules can show the banner again with the same placement.
     */
    @Nullable
    private String bannerSubPlacement;

    @Nullable
    private String bannerPlacement;
    /**
     * Module switches set by setInterstitialEnabled and setRewardedEnabled and read by
     * startModules and the state queries.
     */
    private boolean interstitialEnabled = false;
    private boolean rewardedEnabled = false;
    /**
     * Three-valued: null means unset. initializeAds fills it from device detection, and
     * isTabletScreen treats null as false.
     */
    private Boolean tabletMode;

    // layout root view for mainBanner
    private FAdsCustomBannerViewGroup bannerContainer;
    private com.lanbezo.admobmediation.banner.BannerController banner;

    /**
     * A non-null value means the callbacks are registered; registerLifecycleCallbacks uses this to
     * avoid registering twice, and onDestroy clears it after unregistering.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private FAdsAdmobMediationListener listener;
    /**
     * Set by markInitialized inside initSdk and cleared by onDestroy. Most of the init and show
     * paths check it through isInitialized or isSdkReady.
     */
    private boolean initialized = false;
    /**
     * Read by startModules, resumeAds, initInterstitial and initRewarded; when false, modules are
     * not started and resumeAds stops after updating the rewarded activity.
     */
    private boolean adsEnabled = true;
    /**
     * Assigned only at the end of onDestroy and exposed through isDestroyed.
     */
    private boolean destroyed;
    /**
     * Process-wide consent singleton, shared with every other user of
     * FAdsPersonalManager.INSTANCE.
     */
    private final FAdsPersonalManager consent = FAdsPersonalManager.INSTANCE;
    /**
     * The one params object handed to every controller, reporter and helper built here, so later
     * setters (banner size, CCPA, delays) change what all of them read.
     */
    private final FAdsParams params = new FAdsParams();
    @Nullable
    private FAdsSystemStorage adsSession = null;

    /**
     * Set to true by startInit and back to false by markInitialized.
     */
    private boolean initializing = false;
    /**
     * Lets initSdk run once per startup, whether the custom timeout fires first or the AdMob
     * callback arrives first; startInit sets it and whichever path runs initSdk clears it.
     */
    private boolean customTimeoutPending = false;

    /**
     * Created lazily by getHandler on the main looper.
     */
    private Handler handler;
    /**
     * bannerEnabled is the module switch; bannerShown records whether the caller currently wants
     * the banner visible, and showBanner and hideBanner update it even before initialization.
     */
    private boolean bannerEnabled = false;
    private boolean bannerShown = false;

    /**
     * Chosen in initInterstitial from the feature provider; it picks which delegate class is
     * built.
     */
    public enum InterstitialLoadMode {
        ADMOB_PRELOADING,
        DEFAULT,
    }

    /**
     * Chosen the same way in initRewarded to pick between the two rewarded facades.
     */
    public enum RewardedLoadMode {
        ADMOB_PRELOADING,
        DEFAULT,
    }

    public FAdsMediationManager() {
    }

    /**
     * Rebuilds the rewarded controller. The activity is read before destroyRewarded because
     * findCurrentActivity also looks at the rewarded controller, and once that is null the
     * activity could no longer be found.
     */
    private void restartRewarded() {
        try {
            final Activity activity = findCurrentActivity();

            destroyRewarded();

            // With no activity the rewarded field stays null until setRewardedEnabled or
            // startModules builds it again.
            if (activity != null) {
                FAdsUtils.logIfDebug("rewarded restartRewarded");
                initRewarded(activity);
                loadRewarded();
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("rewarded restartRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Nullable
    private com.lanbezo.admobmediation.system.ConnectivityProvider systemManager;
    @Nullable
    private f.CustomTimeoutInitUseCase initState;

    /**
     * Atomic because delayed runnables (the banner resume in resumeAds and resetBannerPause after
     * 3500 ms) read it after pauseAds or resumeAds may have changed it.
     */
    private final AtomicBoolean mainActivityPaused = new AtomicBoolean(false);

    /**
     * Runs on every connectivity state change and refreshes the connection type for the current
     * activity. applyBannerThemeOff ignores a null activity, so nothing happens when no controller
     * holds one.
     */
    @Nullable
    private com.lanbezo.admobmediation.system.ConnectivityProvider.NetworkStateListener systemCallback =
            new com.lanbezo.admobmediation.system.ConnectivityProvider.NetworkStateListener() {

                @Override
                public void onNetworkStateChanged(@NonNull com.lanbezo.admobmediation.system.ConnectivityProvider.NetworkState s) {
                    stopBannerTracking(FAdsMediationManager.this, getCurrentActivity(FAdsMediationManager.this));
                }
            };

    /**
     * Destroys the interstitial delegate and drops it; exceptions are only logged so that
     * disabling or restarting goes on.
     */
    private void cleanupInterstitial() {
        try {
            if (this.interstitial != null) {
                this.interstitial.destroy();
            }

            this.interstitial = null;
            FAdsUtils.logIfDebug("interstitialUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logIfDebug("interstitialUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * Branches in order: the SDK is not ready, so log; an existing delegate with the same ad unit
     * only has its enabled state synced to adsEnabled; an existing delegate with a different ad
     * unit is reconfigured in place with setConfig; an empty ad unit logs; otherwise a new
     * delegate is built.
     */
    private void initInterstitial(Activity activity) {
        if (!isSdkReady()) {
            FAdsUtils.logIfDebug("interstitial can't be init, AdMobSdk is not Initialized");
        } else if (this.interstitial != null && this.interstitial.getAdUnitId().equals(params.getAdUnitInterstitialValue())) {
            FAdsUtils.logIfDebug("interstitial already initialized");
            this.interstitial.setEnabled(adsEnabled);
        } else if (this.interstitial != null) {
            this.interstitial.setConfig(params);
        } else if (!this.isInitialized()) {
            FAdsUtils.logIfDebug("interstitial can't be init. module didn't init");
        } else if (TextUtils.isEmpty(params.getAdUnitInterstitialValue())) {
            FAdsUtils.logIfDebug("interstitial can't be init. adUnit is empty");
        } else {
            FAdsUtils.logIfDebug("interstitial init called");

            InterstitialLoadMode mode;

            // The preloading delegate is picked when the feature provider reports
            // INTERSTITIAL_ADMOB_PRELOADING through isBlocked; any other result builds the default
            // delegate.
            if (createFeatureProvider(getParams()).isBlocked(AdsFeature.INTERSTITIAL_ADMOB_PRELOADING)) {
                mode = InterstitialLoadMode.ADMOB_PRELOADING;
            } else {
                mode = InterstitialLoadMode.DEFAULT;
            }

            switch (mode) {
                case ADMOB_PRELOADING:
                    this.interstitial = new com.lanbezo.admobmediation.interstitial.InterstitialAdPreloadDelegate(
                            activity,
                            this.params,
                            this.listener,
                            getReporterComposite(activity),
                            createFeatureProvider(params),
                            getTimeTracker(params),
                            getNetworkRequest(activity),
                            getEventParamsProvider(),
                            new FAdsFailToShowTimer(activity)
                    );

                    // Only this branch sets the enabled state at construction, from
                    // interstitialEnabled.
                    this.interstitial.setEnabled(this.interstitialEnabled);
                    break;
                case DEFAULT:
                default:
                    this.interstitial = new com.lanbezo.admobmediation.interstitial.InterstitialAdDelegate(
                            activity,
                            params,
                            listener,
                            getReporterComposite(activity),
                            createFeatureProvider(params),
                            getTimeTracker(params),
                            getNetworkRequest(activity),
                            getEventParamsProvider(),
                            new FAdsFailToShowTimer(activity)
                    );
                    break;
            }
        }

    }

    @Nullable
    private usecase.FAdsCountDaysFromInstallUseCase daysFromInstallUseCase;

    /**
     * The runner is built once around a weak reference to the first activity passed in; later
     * calls with other activities get the same runner until onDestroy clears the field.
     */
    private FAdsTaskRunner getActivityHolder(Activity activity) {
        if (activityHolder == null) {
            activityHolder = new ThreadManagerImpl(new WeakReference<>(activity));
        }
        return activityHolder;
    }

    /**
     * Lazily builds the connectivity provider with the first activity and the shared task runner;
     * later calls reuse it whatever activity they pass.
     */
    private com.lanbezo.admobmediation.system.ConnectivityProvider getSystemManager(Activity activity) {
        if (systemManager == null) {
            systemManager = com.lanbezo.admobmediation.system.ConnectivityProvider.ConnectivityProviderFactory.create(
                    activity,
                    getActivityHolder(activity)
            );
        }
        return systemManager;
    }

    /**
     * The listener is attached when the reporter is created; setListener updates it later, and
     * onDestroy drops the reporter.
     */
    private FAdsAdjustUserReporting getImpressionReporter(@NonNull Activity activity) {
        if (this.impressionReporter == null) {

            impressionReporter = new FAdsAdjustUserReporting(
                    getActivityHolder(activity),
                    getFadsInterface(activity),
                    params
            );

            this.impressionReporter.setListener(this.listener);
        }

        return this.impressionReporter;
    }

    private com.lanbezo.admobmediation.networks.utils.VersionPrinter getNetworkUtils() {
        if (this.networkUtils == null) {
            this.networkUtils = new com.lanbezo.admobmediation.networks.utils.AdapterVersionReporter();
        }
        return this.networkUtils;
    }

    /**
     * Catching NoClassDefFoundError lets initialization go on when the OpenWrap classes are absent
     * from the app.
     */
    private void initPubmatic() {
        try {
            d.OpenWrapHelper.OpenWrapInitializer.initOpenWrapSafely(
                    getParams().getPubmaticAppStoreUrl(),
                    getParams().isLogEnabled()
            );
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logIfDebug("Pubmatic NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.logIfDebug("Pubmatic initializeSdk error " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs the body of startup once AdMob has answered or the custom timeout has fired;
     * retryInitAfterTimeout and onAdMobStatus use customTimeoutPending so it does not run twice
     * per startup.
     */
    private void initSdk(Activity activity) {
        FAdsUtils.logIfDebug("FAds Module version: 1.3.3");
        FAdsUtils.logIfDebug("FAds AdMob version: " + MobileAds.getVersion());

        if (getParams().isLogEnabled()) {
            getNetworkUtils().print();
        }

        // Must come before startModules: the controller init methods check isSdkReady and
        // isInitialized and would only log without this.
        markInitialized();
        scheduleDelayedInit(activity);

        try {
            logSdkVersions();
        } catch (Exception e) {
            FAdsUtils.logIfDebug("setLogInternal error " + e.getLocalizedMessage());
        }

        // With no listener, the manager is still marked initialized, but lifecycle callbacks,
        // modules and the initialized callback are skipped until a later init.
        if (listener == null) {
            FAdsUtils.logIfDebug("FAds initialization error: listener is null. Use setListener before initialization");
            return;
        }

        FAdsUtils.logIfDebug("FAds initialized, canCollectPersonalInformation: " + consent.canShow());
        FAdsUtils.logIfDebug("FAds ccpaOptOut: " + consent.isSuppressed());
        FAdsUtils.logIfDebug("FAds isConsentAgree: " + consent.getLastResult());
        FAdsUtils.logIfDebug("Is consent granted: " + consent.getLastResult());
        WaterfallTimingReporter.install(listener, params);

        // Registers once per manager; it does nothing if callbacks are already registered or the
        // activity is null.
        registerLifecycleCallbacks(activity);
        FAdsUtils.initPreferences(activity);

        // isSdkReady returns the flag that markInitialized has just set.
        if (isSdkReady()) {
            startModules(activity);
        } else {
            FAdsUtils.logIfDebug("waiting for AdMobSdk initialization...");
        }

        // The listener hears about initialization only after startModules has built the enabled
        // controllers.
        listener.FAdsAdMobInitialized();

        if (params.isEventAssert()) {
            FAdsApplicationExitInfo.reportAppExitInfo(activity, getActivityHolder(activity), this.listener);
        }

        // Opens the AdMob ad inspector 5 seconds later when the feature provider allows it.
        scheduleAdInspector(activity);
    }

    /**
     * Returns Unit so it can be posted as a Kotlin lambda from getBannerHeight. The size is
     * applied to the container first, then the controller re-lays itself out.
     */
    private kotlin.Unit applyBannerLayout() {
        applyBannerSize();
        final com.lanbezo.admobmediation.banner.BannerController b = this.banner;
        if (b != null) {
            b.refreshLayout();
        }
        return Unit.INSTANCE;
    }

    /**
     * Callback for the custom init timeout; it starts the SDK only if the AdMob callback has not
     * already done so, then clears the flag so the callback path will skip.
     */
    private void retryInitAfterTimeout(Activity activity) {
        if (this.customTimeoutPending) {
            FAdsUtils.logIfDebug("[FAdsCustomTimeoutInitUseCase] protection activated, custom timeout");
            this.initSdk(activity);
            this.customTimeoutPending = false;
        }
    }

    @Nullable
    private com.lanbezo.admobmediation.reporting.FAdsRevenueReporting reporterComposite;

    /**
     * Built once and shared by every controller. The array holds the LTV reporter, the LTV2
     * reporter and the impression reporter, each created or reused through its own getter.
     */
    private com.lanbezo.admobmediation.reporting.FAdsRevenueReporting getReporterComposite(@NonNull Activity activity) {
        if (this.reporterComposite == null) {

            final FAdsUserReporting[] reporters = new FAdsUserReporting[]{
                    getEventReporter(activity),
                    getDefaultReporter(activity),
                    getImpressionReporter(activity),
            };

            this.reporterComposite = new FAdsCompositeReporting(reporters).setListener(listener);
        }

        return this.reporterComposite;
    }

    /**
     * Scheduled by scheduleDelayedInit to clear the PreInitCancel mark 3 seconds after init.
     */
    private static kotlin.Unit onInitTimeout(Activity activity) {
        PreInitCancel.clearCancel(activity);
        return Unit.INSTANCE;
    }

    /**
     * Cached after the first call; its feature provider, params, storage and listener are captured
     * at creation and stay with it.
     */
    private f.InterstitialReportingThreshold getNetworkRequest(Activity activity) {
        if (this.networkRequest == null) {
            this.networkRequest = new f.FAdsInterstitialReportingThreshold(
                    createFeatureProvider(getParams()),
                    getParams(),
                    getFadsInterface(activity),
                    listener
            );
        }
        return this.networkRequest;
    }

    /**
     * Cached; onDestroy drops it so a new startup builds a fresh one with the listener current at
     * that time.
     */
    private f.CustomTimeoutInitUseCase getInitState(Activity activity) {
        if (this.initState == null) {
            this.initState = new f.FAdsCustomTimeoutInitUseCase(
                    listener,
                    createFeatureProvider(getParams()),
                    getParams(),
                    getActivityHolder(activity)
            );
        }
        return this.initState;
    }

    /**
     * Static bridges that the anonymous callbacks below use to reach this manager's private
     * members.
     */
    public static com.lanbezo.admobmediation.banner.BannerController getBanner(FAdsMediationManager manager) { return manager.banner; }
    public static com.lanbezo.admobmediation.system.ConnectivityProvider getSystemManagerOf(FAdsMediationManager manager, Activity activity) { return manager.getSystemManager(activity); }
    public static f.BackgroundTimeTracker getTimeTrackerOf(FAdsMediationManager manager, FAdsParams params) { return manager.getTimeTracker(params); }
    public static void registerSystemCallback(FAdsMediationManager manager, Activity activity) { manager.registerSystemListener(activity); }
    public static AtomicBoolean getPausedFlag(FAdsMediationManager manager) { return manager.mainActivityPaused; }
    public static FAdsParams getParamsOf(FAdsMediationManager manager) { return manager.params; }
    public static String getBannerPlacement(FAdsMediationManager manager) { return manager.bannerPlacement; }
    public static String getBannerSubPlacement(FAdsMediationManager manager) { return manager.bannerSubPlacement; }
    public static void showBannerWithPlacement(FAdsMediationManager manager, Activity activity, String placement, String subPlacement) { manager.showBannerIfNeeded(activity, placement, subPlacement); }
    public static void onActivityDestroyedInternal(FAdsMediationManager manager, Activity activity) { manager.unregisterSystem(activity); }
    public static Activity getCurrentActivity(FAdsMediationManager manager) { return manager.findCurrentActivity(); }
    public static com.lanbezo.admobmediation.featureprovider.FeatureChecker getFeatureProvider(FAdsMediationManager manager, FAdsParams params) { return manager.createFeatureProvider(params); }
    public static FAdsParams getParamsFrom(FAdsMediationManager manager) { return manager.getParams(); }
    /**
     * Forwards to applyBannerThemeOff, which refreshes the connection type with a false flag.
     */
    public static void stopBannerTracking(FAdsMediationManager manager, Activity activity) { manager.applyBannerThemeOff(activity); }

    private kotlin.Unit runInspector(Activity activity) {
        showInspector(activity);
        return Unit.INSTANCE;
    }

    /**
     * Same pattern as restartRewarded: the activity is captured before cleanup, because
     * findCurrentActivity also reads it from the interstitial delegate.
     */
    private void restartInterstitial() {
        try {
            final Activity activity = findCurrentActivity();

            cleanupInterstitial();

            if (activity != null) {
                FAdsUtils.logIfDebug("interstitial restartInterstitial");
                initInterstitial(activity);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("interstitial restartInterstitial error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Registers one application-wide callback set, so it sees every activity, not only the one
     * passed in.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null || lifecycleCallbacks != null) {
            return;
        }

        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // Starts at 1 to count the activity passed to initSdk, which was created before this
            // registration and so never reaches onActivityCreated. Example: the init activity plus
            // one more created gives 2; destroying both gives 0 and the teardown runs.
            private int activityCount = 1;

            @Override
            public void onActivityStarted(Activity act) {
                // A start by any activity other than the tracked one cancels pending full-screen
                // state and applies edge-to-edge setup to it.
                if (!act.equals(getCurrentActivity(FAdsMediationManager.this))) {
                    cancelProtection();
                    FAdsEdgeToEdgeController.INSTANCE.setupEdgeToEdge(act, getParams().getBannerBidderNames(), getFeatureProvider(FAdsMediationManager.this, getParams()));
                }
                FAdsUtils.logIfDebug("activity started: " + act.getClass().getName() + ", current: " + getCurrentActivity(FAdsMediationManager.this));
            }


            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
                FAdsUtils.logIfDebug("activity created: " + activity.getClass().getName());
                // Each newly created activity is added to the connectivity provider's listeners.
                registerSystemCallback(FAdsMediationManager.this, activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
                FAdsUtils.logIfDebug("activity destroyed: " + activity.getClass().getName());
                FAdsUtils.logIfDebug("activity count: " + activityCount);
                // At zero the connectivity listener is removed first; onDestroy then unregisters
                // these same callbacks, so no further events arrive.
                if (activityCount <= 0) {
                    onActivityDestroyedInternal(FAdsMediationManager.this, activity);
                    FAdsMediationManager.this.onDestroy(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                FAdsUtils.logIfDebug("activity resumed: " + activity.getClass().getName());

                // The background time tracker is told about every resume, whichever activity it
                // is.
                getTimeTrackerOf(FAdsMediationManager.this, getParamsOf(FAdsMediationManager.this)).onAppResumed();

                // Only the tracked activity resumes ads and re-subscribes to connectivity; other
                // activities leave ad state alone.
                if (activity.equals(getCurrentActivity(FAdsMediationManager.this))) {
                    resumeAds(activity);
                    getSystemManagerOf(FAdsMediationManager.this, activity).subscribe(activity);
                    stopBannerTracking(FAdsMediationManager.this, activity);
                }

                // Activities whose class name starts with "com.ironsource.sdk" are not passed to
                // the consent updater.
                if (!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                    d.IronSourceConsentUpdater.INSTANCE.onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                FAdsUtils.logIfDebug("activity paused: " + activity.getClass().getName());

                // Mirrors onActivityResumed: only the tracked activity pauses ads and unsubscribes
                // from connectivity.
                if (activity.equals(getCurrentActivity(FAdsMediationManager.this))) {
                    pauseAds();
                    getSystemManagerOf(FAdsMediationManager.this, activity).unsubscribe(
                            activity);
                    stopBannerTracking(FAdsMediationManager.this, activity);
                }

                if (!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                    d.IronSourceConsentUpdater.INSTANCE.onPause(activity);
                }
            }

            @Override
            public void onActivityPreStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPostResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityPostPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                FAdsUtils.logIfDebug("activity stopped: " + activity.getClass().getName());

                // Every stopped activity reports to the time tracker, so the next resume can be
                // measured against it.
                getTimeTrackerOf(FAdsMediationManager.this, getParamsOf(FAdsMediationManager.this)).recordClickResume();
            }
        };
        // Registered on the Application; onDestroy must unregister through an activity's
        // getApplication, which it does.
        activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    // Init MediationSDK
    private void initMediationSdk(Activity activity) {
        // The timeout is scheduled before AdMob init starts, so retryInitAfterTimeout can still
        // run initSdk if the AdMob callback is slow or never comes.
        getInitState(activity).scheduleCustomTimeout(() -> retryInitAfterTimeout(activity));
        d.AdMobHelper.INSTANCE.initializeSdk(
                activity,
                listener,
                getParams(),
                status -> onAdMobInitialized(activity, status)
        );
    }

    /**
     * Returns rewarded.isLoaded(), or false when no rewarded controller exists.
     */
    private boolean isRewardedShowing() {
        if (rewarded == null) {
            return false;
        } else {
            return rewarded.isLoaded();
        }
    }

    /**
     * Same value as isInitialized; both names are used by the controller init paths.
     */
    private boolean isSdkReady() {
        return isInitialized();
    }

    /**
     * Runs when a full-screen ad is triggered: the banner is paused and hidden at once, and 3500
     * ms later resetBannerPause decides whether to lift the pause and show it again.
     */
    private void scheduleBannerReset() {
        if (bannerEnabled) {
            if (banner != null) {
                banner.setCustomPause(true);
                banner.setVisibility(View.GONE);
            }
            getHandler().postDelayed(() -> FAdsMediationManager.this.resetBannerPause(), 3500L);
        }
    }

    private synchronized FAdsParams getParams() {
        return params;
    }

    /**
     * Builds the enabled modules after initialization. The reporter composite is built before any
     * controller so all of them get the same instance.
     */
    private void startModules(Activity activity) {
        if (!adsEnabled) {
            FAdsUtils.logIfDebug("FAds disabled");
        } else if (activity == null) {
            FAdsUtils.logIfDebug("FAds initialization error: activity is null");
        } else {
            this.registerSystemListener(activity);
            this.applyBannerThemeOff(activity);
            this.getReporterComposite(activity);

            // The CCPA flag is sticky: a stored "ccpa_apply" of true keeps it on even when params
            // says false.
            params.setCcpaApply(params.isCcpaApply() || FAdsUtils.readBool(activity, "ccpa_apply"));

            initBannerIfEnabled(activity);
            // Replays a showBanner request that arrived before the SDK was ready.
            showBannerIfNeeded(activity, bannerPlacement, bannerSubPlacement);

            if (interstitialEnabled) {
                initInterstitial(activity);
            }

            if (rewardedEnabled) {
                initRewarded(activity);
                // Loading is skipped when the controller reports failed or showing.
                if (rewarded != null && !rewarded.isFailed() && !rewarded.isShowing()) {
                    FAdsUtils.logIfDebug("rewarded load called from initAllInternalThings");
                    loadRewarded();
                }
            }
        }
    }

    /**
     * Completion callback for BidMachine init; only then does AdMob init start.
     */
    private kotlin.Unit onBidMachineReady(Activity activity) {
        initMediationSdk(activity);
        return Unit.INSTANCE;
    }

    /**
     * When PreInitCancel is marked for the activity, onInitTimeout clears the mark through the
     * runner's low-priority queue after 3000 ms.
     */
    private void scheduleDelayedInit(Activity activity) {
        if (PreInitCancel.isCancelled(activity)) {
            getActivityHolder(activity).scheduleLowPriorityDelayed(() -> onInitTimeout(activity), 3000L);
        }
    }

    /**
     * Makes sure the banner exists, its container is attached and the controller is bound to this
     * activity. When the controller belongs to another activity, the container is moved out of
     * that activity's content view into this one before rebinding.
     */
    private void attachBanner(Activity activity) {
        if (banner == null || bannerContainer == null) {
            loadBanner(activity);
        }

        if (bannerContainer != null && bannerContainer.getParent() == null) {
            addBannerToLayout(activity);
        }

        if (banner != null) {
            if (banner.getActivity() == null || banner.getActivity().equals(activity)) {
                banner.setActivity(activity);
                tryShowBannerAfterPause(banner);
            } else {
                removeBannerView();
                addBannerToLayout(activity);
                banner.setActivity(activity);
                tryShowBannerAfterPause(banner);
            }
        }
    }

    /**
     * Despite the name, this sets debug or logging mode on each network consent updater from
     * isTestMode. Throwable is caught so a network missing from the classpath does not stop
     * startup.
     */
    private void logSdkVersions() {
        try {
            d.UnityConsentUpdater.INSTANCE.setDebugMode(isTestMode());
            d.IronSourceConsentUpdater.INSTANCE.setLogEnabled(isTestMode());
            d.FyberConsentUpdater.INSTANCE.setLogEnabled(isTestMode());
            d.OguryConsentUpdater.INSTANCE.setLogEnabled(isTestMode());
            d.InMobiConsentUpdater.INSTANCE.setLogEnabled(isTestMode());
            d.ApplovinConsentUpdater.INSTANCE.enableLogging(findCurrentActivity(), isTestMode());
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logIfDebug("setLogInternal: NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("setLogInternal: onError: " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates or refreshes the banner. The container is created once, tagged and attached; the
     * controller class depends on feature checks: BANNER_TWO_VIEWS_TIMER_REFRESH gives
     * PrecacheBannerController, otherwise BANNER_SINGLE_VIEW_TIMER_REFRESH gives
     * FAdsPrecacheSingleBanner, otherwise FAdsBannerController.
     */
    private void loadBanner(Activity activity) {
        if (!isSdkReady()) {
            FAdsUtils.logIfDebug("banner can't be init, AdMobSdk is not Initialized");
        } else if (params.getAdUnitBanner().isEmpty()) {
            FAdsUtils.logIfDebug("banner can't be init. adUnit is empty");
        } else {
            FAdsUtils.logIfDebug("banner init called");
            if (bannerContainer == null) {
                FAdsUtils.logIfDebug("create layout");
                bannerContainer = new FAdsCustomBannerViewGroup(activity, createFeatureProvider(getParams()));
                bannerContainer.setTag("main_banner_container");
                bannerContainer.setUpFAdsBackgroundTimeTrackingUseCase(getTimeTracker(params));
            }

            // Does nothing if the container already has a parent.
            addBannerToLayout(activity);

            if (banner == null) {
                FAdsUtils.logIfDebug("create banner");
                // Clears any views left in a reused container before a new controller fills it.
                bannerContainer.removeAllViews();

                if (createFeatureProvider(getParams()).isBlocked(AdsFeature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                    banner = new com.lanbezo.admobmediation.banner.PrecacheBannerController(
                            activity,
                            bannerContainer,
                            params,
                            getReporterComposite(activity),
                            getActivityHolder(activity),
                            getEventParamsProvider(),
                            createFeatureProvider(params),
                            getTimeTracker(params),
                            getBannerSizeHelper(params)
                    );
                } else {
                    if (createFeatureProvider(getParams()).isBlocked(AdsFeature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                        banner = new com.lanbezo.admobmediation.banner.FAdsPrecacheSingleBanner(
                                activity,
                                bannerContainer,
                                params,
                                getReporterComposite(activity),
                                getActivityHolder(activity),
                                getEventParamsProvider(),
                                createFeatureProvider(params),
                                getTimeTracker(params),
                                getBannerSizeHelper(params)
                        );
                    } else {
                        banner = new com.lanbezo.admobmediation.banner.FAdsBannerController(
                                activity,
                                bannerContainer,
                                params,
                                getReporterComposite(activity),
                                getActivityHolder(activity),
                                getEventParamsProvider(),
                                createFeatureProvider(params),
                                getTimeTracker(params),
                                getBannerSizeHelper(params)
                        );
                    }
                }

                banner.setAdListener(listener);
                banner.setActiveLoad(bannerEnabled);
                // A freshly built banner starts with fallback off; getBannerHeight turns it on
                // when it schedules an adaptive rebuild.
                getParams().setBannerFallbackEnabled(false);
            } else {
                banner.setAdListener(listener);
                banner.setActiveLoad(bannerEnabled);

                com.lanbezo.admobmediation.banner.FAdsBannerManualDelaysModel newDelaysModel = this.getParams().getBannerAd();
                com.lanbezo.admobmediation.banner.FAdsBannerManualDelaysModel currentDelaysModel = this.banner.getDelaysModel();
                // The delays models are compared by reference, so a new object is checked field by
                // field and the banner is rebuilt only when isOn or isDoubleViews changed.
                // Example: current on with one view, new on with double views, so it is rebuilt; a
                // new object with the same two flags keeps the banner.
                if (newDelaysModel != currentDelaysModel) {

                    final boolean activeLoadNew = newDelaysModel != null && newDelaysModel.isOn();
                    final boolean activeLoadCurrent = currentDelaysModel != null && currentDelaysModel.isOn();

                    final boolean activeLoadFlagChanged = activeLoadNew != activeLoadCurrent;


                    final boolean doubleViewsNew = newDelaysModel != null && newDelaysModel.isDoubleViews();
                    final boolean doubleViewsCurrent = currentDelaysModel != null && currentDelaysModel.isDoubleViews();

                    final boolean doubleViewsFlagChanged = doubleViewsNew != doubleViewsCurrent;

                    final boolean shouldRecreateBanner = activeLoadFlagChanged || doubleViewsFlagChanged;

                    if (shouldRecreateBanner) {
                        FAdsUtils.logIfDebug("recreate the banner in case new FAdsBannerManualDelaysModel");
                        recreateBanner(activity);
                    }
                } else {
                    // Same delays model object: rebuild only when the banner ad unit in params
                    // changed.
                    recreateBannerIfNeeded(activity, banner);
                }
            }

            // After a rebuild, banner points to the new controller built by the nested loadBanner
            // call.
            if (banner != null) {
                applyBannerTouchBlocking(banner);

                // Zone blocking: the banner reports blocked rectangle names to the container, and
                // the container's callback reports a blocked tap back through the current banner.
                if (createFeatureProvider(getParams()).isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                    banner.setBlockedZoneListener(rectName -> FAdsMediationManager.this.setBlockedNetwork(rectName));

                    bannerContainer.setUpListOfBlockedRectangleCoordinates(getParams().getBannerAdUnits());
                    bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(
                            new Function1<String, Unit>() {
                                @Override
                                public Unit invoke(String rectName) {
                                    final com.lanbezo.admobmediation.banner.BannerController bannerTouch = getBanner(FAdsMediationManager.this);
                                    if (bannerTouch != null) {
                                        bannerTouch.reportBlockedTouch("block_banner_touch_rects", "identity", rectName);
                                    }
                                    return Unit.INSTANCE;
                                }
                            });
                } else {
                    // The feature is off, so the listener, the rectangle list and the tap callback
                    // are all cleared, and no blocking from an earlier config stays.
                    banner.setBlockedZoneListener(null);
                    bannerContainer.setUpListOfBlockedRectangleCoordinates(null);
                    bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(null);
                }

                banner.start();
            } else {
                FAdsUtils.logIfDebug("Load banner error. Reason: banner == null");
            }

        }
    }

    private void setBlockedNetwork(String rectName) {
        bannerContainer.setUpBlockedNetwork(rectName);
    }

    /**
     * When the custom pause from scheduleBannerReset is active, nothing happens here;
     * resetBannerPause lifts the pause later. Otherwise the banner is made visible if it is not
     * already meant to be on screen, then resumed.
     */
    private void tryShowBannerAfterPause(com.lanbezo.admobmediation.banner.BannerController banner) {
        FAdsUtils.logIfDebug("tryToShowBannerAfterPause, isBannerPause: " + banner.isCustomPaused());
        if (!banner.isCustomPaused()) {
            FAdsUtils.logIfDebug("tryToShowBannerAfterPause isPossibleShowBanner: true");
            if (!banner.isNeedOnScreen()) {
                FAdsUtils.logIfDebug("tryToShowBannerAfterPause isNeedOnScreen: false");
                banner.setVisibilityState(View.VISIBLE);
            }
            banner.onResume();
        } else {
            FAdsUtils.logIfDebug("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Called when an activity other than the tracked one starts; it clears interstitial state and
     * resets the rewarded controller.
     */
    public void cancelProtection() {
        if (interstitial != null) {
            interstitial.clear();
            FAdsUtils.logIfDebug("cancelProtectionInCaseNothingFullAdShown");
        }

        if (rewarded != null) {
            rewarded.reset();
        }
    }

    /**
     * Full rebuild: the container is detached and dropped as well, so loadBanner makes a new
     * container and controller, and showBannerIfNeeded shows it again only if bannerShown is still
     * set.
     */
    private void recreateBanner(Activity activity) {
        FAdsUtils.logIfDebug("recreate banner");
        removeBannerView();
        if (banner != null) {
            banner.destroy();
        }
        banner = null;
        bannerContainer = null;
        loadBanner(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerSubPlacement);
    }

    /**
     * Compares the current ad unit from params with the one the controller was built for.
     */
    private void recreateBannerIfNeeded(Activity activity, @NonNull com.lanbezo.admobmediation.banner.BannerController banner) {
        if (bannerEnabled) {
            String newAdUnit = params.getAdUnitBanner();
            final boolean changedAdUnit = banner.isAdUnitChanged(newAdUnit);
            if (changedAdUnit) {
                FAdsUtils.logIfDebug("recreate the banner in case new FAdsParams");
                recreateBanner(activity);
            }
        }
    }

    /**
     * With BLOCK_BANNER_TOUCH_SIZE on, either every network's touches are blocked with no
     * listener, or a listener toggles blocking per network. setTouchBlockListener returns the
     * starting state, which is applied at once. With the feature off, blocking is turned off.
     */
    private void applyBannerTouchBlocking(@Nullable com.lanbezo.admobmediation.banner.BannerController banner) {
        if (banner != null) {
            if (createFeatureProvider(getParams()).isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_SIZE)) {
                if (createFeatureProvider(getParams()).isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK)) {
                    banner.setTouchBlockListener(null);
                    banner.enableTouchBlocking();
                    FAdsUtils.logIfDebug("[Click blocking] Protection enabled for all networks");
                } else {
                    setTouchBlocking(banner, banner.setTouchBlockListener(isBlocked -> setTouchBlocking(banner, isBlocked)));
                }
            } else {
                banner.disableTouchBlocking();
            }
        }
    }

    private void hideBannerView() {
        if (banner != null) {
            banner.setVisibilityState(View.GONE);
        }
    }

    /**
     * Detaches the container from whatever ViewGroup holds it; the container object itself is
     * kept.
     */
    private void removeBannerView() {
        try {
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("banner removeFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    /**
     * hideBanner also clears bannerShown, so after setBannerEnabled(false) the banner comes back
     * only through another explicit showBanner.
     */
    private void destroyBanner() {
        try {
            hideBanner();
            removeBannerView();
            bannerContainer = null;
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
            FAdsUtils.logIfDebug("bannerUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logIfDebug("bannerUnsubscribe " + e.getLocalizedMessage());
        }
    }

    private void setTouchBlocking(@NonNull com.lanbezo.admobmediation.banner.BannerController banner, boolean isBlocked) {
        if (isBlocked) {
            FAdsUtils.logIfDebug("[Click blocking] Protection enabled");
            banner.enableTouchBlocking();
        } else {
            FAdsUtils.logIfDebug("[Click blocking] Protection disabled");
            banner.disableTouchBlocking();
        }
    }

    /**
     * The controller is disabled before being destroyed, then dropped even if it was already null.
     */
    private void destroyRewarded() {
        try {
            if (rewarded != null) {
                rewarded.setEnabled(false);
                rewarded.destroy();
            }
            this.rewarded = null;
            FAdsUtils.logIfDebug("rewardedUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logIfDebug("rewardedUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * Clears the paused flag first so the delayed banner runnable sees the resumed state. The
     * rewarded activity is updated even when ads are disabled.
     */
    public void resumeAds(Activity activity) {
        mainActivityPaused.set(false);

        if (this.rewarded != null) {
            this.rewarded.setActivity(activity);
        }

        if (!adsEnabled) {
            return;
        }

        if (bannerContainer != null) {
            // After DEFAULT_DELAY_MS the runnable checks the banner and the paused flag again,
            // because the activity may have paused or the banner may have been destroyed in
            // between.
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FAdsMediationManager.getBanner(FAdsMediationManager.this) == null || getPausedFlag(FAdsMediationManager.this).get()) {
                        FAdsUtils.logIfDebug("postDelayed, isMainActivityPaused: " + getPausedFlag(FAdsMediationManager.this).get());
                        return;
                    }
                    FAdsMediationManager.getBanner(FAdsMediationManager.this).onResume();
                    showBannerWithPlacement(FAdsMediationManager.this, activity, getBannerPlacement(FAdsMediationManager.this), getBannerSubPlacement(FAdsMediationManager.this));
                }
            }, DEFAULT_DELAY_MS);
        }

        // Interstitial and rewarded are re-enabled and asked to preload, which undoes pauseAds.
        if (interstitial != null) {
            interstitial.setEnabled(true);
            interstitial.preload();
        }

        if (rewarded != null) {
            rewarded.setEnabled(true);
            rewarded.preload();
        }
    }

    /**
     * Adds the shared network callback for this activity and starts the subscription;
     * unregisterSystem undoes both.
     */
    private void registerSystemListener(Activity activity) {
        com.lanbezo.admobmediation.system.ConnectivityProvider systemManager = getSystemManager(activity);
        systemManager.addListener(activity, systemCallback);
        systemManager.subscribe(activity);
    }

    private void unregisterSystem(Activity activity) {
        com.lanbezo.admobmediation.system.ConnectivityProvider systemManager = getSystemManager(activity);
        systemManager.removeListener(systemCallback);
        systemManager.unsubscribe(activity);
    }

    /**
     * Tears down in order: ad controllers, banner views, lifecycle callbacks, then listeners and
     * cached helpers. Process-wide state (waterfall listener, background executor, connectivity
     * manager, timing reporter) is reset too. params, the enabled flags, bannerShown, tabletMode
     * and some caches (networkRequest, daysFromInstallUseCase, bannerSize, handler) are left as
     * they are.
     */
    public void onDestroy(Activity activity) {
        try {
            if (interstitial != null) {
                this.interstitial.setEnabled(false);
                this.interstitial.destroy();
            }
            this.interstitial = null;
        } catch (Exception e) {
            FAdsUtils.logIfDebug("onDestroy mInterstitial error: " + e.getLocalizedMessage());
        }

        destroyRewarded();

        try {
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
        } catch (Exception e) {
            FAdsUtils.logIfDebug("onDestroy banner error: " + e.getLocalizedMessage());
        }

        removeBannerView();
        bannerContainer = null;

        try {
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("onDestroy lifecycleCallback error: " + e.getLocalizedMessage());
        }

        // clean links
        setListener(null);
        FAdsWaterfall.setEventListener(null);
        adsSession = null;
        adEventReporter = null;
        revenueReporter = null;
        impressionReporter = null;
        reporterComposite = null;
        // The task runner is flushed before it is dropped, so queued work is handled before the
        // reference goes.
        if (activityHolder != null) activityHolder.flush();
        activityHolder = null;
        // Shuts down the background pool of the shared FAdsExecutors instance.
        FAdsExecutors.getInstance().shutdownBackground();
        // After this, isInitialized is false, so show and state calls back off until initSdk runs
        // again.
        initialized = false;
        if (systemManager != null) systemManager.removeListener(systemCallback);
        systemManager = null;
        initState = null;
        timeTracker = null;
        FAdsConnectivity.clearConnectivityManager();

        this.featureProvider = null;
        this.eventParamsProvider = null;

        WaterfallTimingReporter.reset();

        destroyed = true;
        FAdsUtils.logIfDebug("FAds destroyed");
    }

    @Nullable
    private com.lanbezo.admobmediation.featureprovider.FeatureChecker featureProvider;

    /**
     * The params argument matters only on the first call; every later call returns the cached
     * provider whatever it is given. The lock makes concurrent first calls build one provider.
     */
    private synchronized com.lanbezo.admobmediation.featureprovider.FeatureChecker createFeatureProvider(@NonNull FAdsParams params) {
        if (this.featureProvider == null) {
            this.featureProvider = new com.lanbezo.admobmediation.featureprovider.DefaultFeatureProvider(params);
        }

        return this.featureProvider;
    }

    @Nullable
    private f.EventParamsProvider eventParamsProvider;

    /**
     * Cached, and uses the days-from-install use case, so setDayFromInstall changes the values it
     * reports.
     */
    private f.EventParamsProvider getEventParamsProvider() {
        if (eventParamsProvider == null) {
            eventParamsProvider = new f.FAdsEventParamsProvider(
                    createFeatureProvider(getParams()),
                    getParams(),
                    getDaysFromInstallUseCase()
            );
        }
        return eventParamsProvider;
    }

    @Nullable
    private f.BackgroundTimeTracker timeTracker;

    /**
     * The listener is captured when this is created; setListener does not update it, but onDestroy
     * drops it so the next startup builds a new one.
     */
    private f.BackgroundTimeTracker getTimeTracker(FAdsParams params) {
        if (this.timeTracker == null) {
            this.timeTracker = new f.BackgroundTimeTracker2(
                    listener,
                    createFeatureProvider(params),
                    params
            );
        }
        return timeTracker;
    }

    private usecase.FAdsCountDaysFromInstallUseCase getDaysFromInstallUseCase() {
        if (daysFromInstallUseCase == null) {
            daysFromInstallUseCase = new usecase.FAdsCountDaysFromInstallUseCaseImpl();
        }
        return daysFromInstallUseCase;
    }

    /**
     * Acts only on changes: enabling while already enabled does nothing, and disabling always
     * clears the delegate. Example: false then true builds it; true then true does nothing; any
     * call with false destroys it.
     */
    public void setInterstitialEnabled(Activity activity, boolean enabled) {
        boolean state = enabled && !interstitialEnabled;
        if (state) {
            interstitialEnabled = enabled;

            initInterstitial(activity);
        } else if (!enabled) {
            interstitialEnabled = enabled;
            cleanupInterstitial();
        }
    }

    /**
     * Calls load on the delegate with the placement "interstitial" and a callback that runs
     * onInterstitialClosed.
     */
    private void registerInterstitialCallback() {
        if (this.interstitial != null) {
            this.interstitial.load("interstitial", () -> onInterstitialClosed());
        }
    }

    /**
     * Same switch logic as setInterstitialEnabled; when rewarded is switched on it is also loaded
     * at once.
     */
    public void setRewardedEnabled(Activity activity, boolean enabled) {
        boolean state = enabled && !rewardedEnabled;
        if (state) {
            rewardedEnabled = enabled;

            initRewarded(activity);
            loadRewarded();
        } else if (!enabled) {
            rewardedEnabled = enabled;
            destroyRewarded();
        }
    }

    /**
     * Placement callback: shows the rewarded ad, then rebuilds the controller for the next ad and
     * schedules the banner reset.
     */
    private void onRewardedAction() {
        if (this.rewarded != null) {
            this.rewarded.show();

            this.restartRewarded();
            this.scheduleBannerReset();
        }
    }

    private void registerRewardedCallback() {
        if (this.rewarded != null) {
            this.rewarded.setPlacementListener("rewarded", () -> this.onRewardedAction());
        }
    }

    public void markInitialized() {
        initializing = false;
        initialized = true;
    }

    /**
     * Compares canonical class names, not instances, so a new instance of the same activity class
     * counts as current. An activity whose class has no canonical name gives false.
     */
    private boolean isCurrentActivity(@Nullable Activity a) {
        final String clName = a != null ? a.getClass().getCanonicalName() : "";

        if (clName == null) {
            return false;
        } else if (findCurrentActivity() == null) {
            return false;
        }

        return clName.equals(findCurrentActivity().getClass().getCanonicalName());
    }

    /**
     * The ad unit must be present. An existing controller is reconfigured in place, so a change of
     * mode applies only after the controller has been destroyed and built again.
     */
    private void initRewarded(Activity activity) {
        if (!this.isInitialized()) {
            FAdsUtils.logIfDebug("rewarded can't be init. module didn't init");
            return;
        }
        if (!isSdkReady()) {
            FAdsUtils.logIfDebug("rewarded can't be init, AdMobSdk is not Initialized");
            return;
        }

        if (TextUtils.isEmpty(params.getAdUnitRewarded())) {
            FAdsUtils.logIfDebug("rewarded can't be init. adUnit is empty");
            return;
        }

        RewardedLoadMode mode;

        // The AdMob preloading facade is chosen when the feature provider reports
        // REWARDED_ADMOB_PRELOADING through isBlocked.
        if (createFeatureProvider(getParams()).isBlocked(AdsFeature.REWARDED_ADMOB_PRELOADING)) {
            mode = RewardedLoadMode.ADMOB_PRELOADING;
        } else {
            mode = RewardedLoadMode.DEFAULT;
        }

        if (this.rewarded != null) {
            this.rewarded.setConfig(params);
        } else {
            switch (mode) {
                case ADMOB_PRELOADING:
                    FAdsUtils.logIfDebug("rewarded adMob preloading init called");
                    this.rewarded = new RewardedAdFacadeAlt(
                            activity,
                            params,
                            listener,
                            getReporterComposite(activity),
                            createFeatureProvider(params),
                            getTimeTracker(params),
                            getEventParamsProvider(),
                            new FAdsFailToShowTimer(activity)
                    );
                    break;
                case DEFAULT:
                default:
                    FAdsUtils.logIfDebug("rewarded init called");
                    this.rewarded = new RewardedAdFacade(
                            activity,
                            params,
                            listener,
                            getReporterComposite(activity),
                            createFeatureProvider(params),
                            getTimeTracker(params),
                            getEventParamsProvider(),
                            new FAdsFailToShowTimer(activity)
                    );
                    break;
            }
        }

        // While the app is in the background the enabled state is left alone; resumeAds enables
        // the controller later.
        if (ConfigProvider.isAppInForeground()) {
            rewarded.setEnabled(adsEnabled);
        }
    }

    /**
     * Despite the name, this calls clear() on the rewarded controller, and only when the module is
     * enabled.
     */
    private void loadRewarded() {
        if (rewardedEnabled) {
            if (rewarded != null) {
                FAdsUtils.logIfDebug("rewarded load called");
                rewarded.clear();
            }
        }
    }

    /**
     * Storage is built from the first activity passed in and shared by all reporters until
     * onDestroy drops it.
     */
    private FAdsSystemStorage getFadsInterface(@NonNull Activity activity) {
        if (this.adsSession == null) {
            this.adsSession = new PreferencesStorage(activity);
        }
        return this.adsSession;
    }

    @Nullable
    private FAdsLtvReporter adEventReporter;

    private FAdsLtvReporter getEventReporter(@NonNull Activity activity) {
        if (this.adEventReporter == null) {
            this.adEventReporter = new FAdsLtvReporter(
                    getActivityHolder(activity),
                    getFadsInterface(activity),
                    params
            );
            this.adEventReporter.setListener(this.listener);
        }
        return this.adEventReporter;
    }

    @Nullable
    private FAdsLtv2Reporter revenueReporter;

    private FAdsLtv2Reporter getDefaultReporter(@NonNull Activity activity) {
        if (this.revenueReporter == null) {
            this.revenueReporter = new FAdsLtv2Reporter(
                    getActivityHolder(activity),
                    getFadsInterface(activity),
                    params
            );
            this.revenueReporter.setListener(this.listener);
        }
        return this.revenueReporter;
    }

    @Nullable
    private FAdsAdjustUserReporting impressionReporter;

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return this.handler;
    }

    /**
     * Creates the LTV2 reporter if needed, so it needs an activity even before initialization.
     */
    public double getRevenue(Activity activity) {
        return getDefaultReporter(activity).getCurrentRevenue();
    }

    /**
     * Posted from getBannerHeight; Throwable is caught so a failed rebuild only logs.
     */
    private kotlin.Unit applyAdaptiveBanner(Activity activity) {
        try {
            recreateBanner(activity);
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("applyAdaptiveBanner error: " + e.getLocalizedMessage());
        }
        return Unit.INSTANCE;
    }

    /**
     * Three cases. When the banner can show and neither full-screen ad is active, the pause is
     * lifted and the banner shown if bannerShown. When a full-screen ad is still active, the pause
     * is lifted but the banner stays hidden. In every other case, only a log.
     */
    private void resetBannerPause() {
        if (bannerEnabled && banner != null && ConfigProvider.isAppInForeground() && !isInterstitialShowing() && !isRewardedShowing() && mainActivityPaused.get() == false) {
            banner.setCustomPause(false);
            if (bannerShown) {
                banner.setVisibility(View.VISIBLE);
            }
        } else if (bannerEnabled && banner != null && ConfigProvider.isAppInForeground() && mainActivityPaused.get() == false) {
            banner.setCustomPause(false);
            FAdsUtils.logIfDebug("banner reset custom pause mode ");
        } else {
            FAdsUtils.logIfDebug("banner can't reset custom pause mode " + mainActivityPaused.get());
        }
    }

    /**
     * Sets the paused flag first so delayed resume work stops. The banner is paused and the
     * full-screen controllers are disabled but not destroyed.
     */
    public void pauseAds() {
        mainActivityPaused.set(true);
        if (banner != null) {
            banner.onPause();
        }

        if (interstitial != null) {
            interstitial.setEnabled(false);
        }
        if (rewarded != null) {
            rewarded.setEnabled(false);
        }
    }

    /**
     * Test mode has no flag of its own; it is the log setting in params.
     */
    public boolean isTestMode() {
        return this.params.isLogEnabled();
    }

    /**
     * Returns true when the sizes differ: exactly one null, any side below 1, or a width or height
     * gap above 2. Both null gives false. Example: 320x50 against 321x52 gives false; 320x50
     * against 320x53 gives true.
     */
    private boolean isSameBannerSize(@Nullable AdSize size1, @Nullable AdSize size2) {
        if (size1 == null || size2 == null) {
            return size1 != size2;
        }

        final int w1 = size1.getWidth();
        final int h1 = size1.getHeight();
        final int w2 = size2.getWidth();
        final int h2 = size2.getHeight();

        if (w1 < 1 || h1 < 1 || w2 < 1 || h2 < 1) {
            return true;
        }

        final int diffW = Math.abs(w1 - w2);
        final int diffH = Math.abs(h1 - h2);

        return diffW > 2 || diffH > 2;
    }

    /**
     * Raises the adaptive height to the banner's current ad size height when the computed one is
     * smaller, and converts the max height to pixels through dpToPx. Example: computed 50, current
     * 60, so height 60 and max height dpToPx(60).
     */
    private void clampBannerHeight(Activity activity, @Nullable AdSize adaptiveSize) {
        if (adaptiveSize == null) {
            return;
        }
        if (banner == null) {
            return;
        }
        int getAdSizeH = banner.getAdSizeHeight();
        if (getAdSizeH < 1) {
            return;
        }
        int calculatedH = adaptiveSize.getHeight();
        if (calculatedH >= getAdSizeH) {
            return;
        }

        FAdsUtils.logIfDebug("Banner_portrait_landscape, clampBannerHeight calculatedH=" + calculatedH + " getAdSizeH=" + getAdSizeH);
        adaptiveSize.setHeight(getAdSizeH);
        adaptiveSize.setMaxHeight(FAdsUtils.dpToPx(activity, getAdSizeH));
    }

    /**
     * Adopts the adaptive size only when isSameBannerSize reports a difference. The cast needs the
     * container's layout params to be FrameLayout.LayoutParams, which addBannerToLayout sets.
     */
    private void applyBannerSize() {
        if (params.getAdaptiveBannerSize() != null) {
            if (isSameBannerSize(getParams().getBannerSize(), params.getAdaptiveBannerSize())) {
                getParams().setBannerSize(params.getAdaptiveBannerSize());
                if (bannerContainer != null) {
                    final ViewGroup.LayoutParams lp = bannerContainer.getLayoutParams();
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.width = params.getAdaptiveBannerSize().getMaxWidth();
                    flp.height = params.getAdaptiveBannerSize().getMaxHeight();
                    bannerContainer.setLayoutParams(flp);
                    FAdsUtils.logIfDebug("Banner_portrait_landscape, applyFAdsBannerSize w=" + params.getAdaptiveBannerSize().getWidth() + " h=" + params.getAdaptiveBannerSize().getHeight());
                }
            }
        }
    }

    @Nullable
    private com.lanbezo.admobmediation.networks.utils.VersionPrinter networkUtils;

    @Nullable
    private f.InterstitialReportingThreshold networkRequest;

    /**
     * Both this and applyBannerThemeOff refresh the connection type asynchronously; they differ
     * only in the boolean passed, true here and false there.
     */
    private void applyBannerThemeOn(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateConnectionTypeAsync(activity, getActivityHolder(activity), true);
        }
    }

    private void applyBannerThemeOff(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateConnectionTypeAsync(activity, getActivityHolder(activity), false);
        }
    }

    /**
     * Logs the ad units, applies the RDP opt-out, reports "ad_initialized" and sets the Audience
     * Network data options, all before startInit; empty ad units are logged but do not stop
     * startup.
     */
    private void initSdkWithAdUnits(Activity activity, String abGroup, boolean isReadFromDefaultFile) {
        FAdsUtils.logIfDebug("Try to initialize with adUnits:\n"
                + "banner: " + params.getAdUnitBanner() + "\n"
                + "interstitial: " + params.getAdUnitInterstitialValue() + "\n"
                + "rewarded: " + params.getAdUnitRewarded());

        if (TextUtils.isEmpty(params.getAdUnitBanner()) &&
                TextUtils.isEmpty(params.getAdUnitInterstitialValue()) &&
                TextUtils.isEmpty(params.getAdUnitRewarded())) {
            FAdsUtils.logIfDebug("All adUnits are empty!!! ");
        }
        d.AdMobHelper.INSTANCE.applyRdpOptOut(activity, params);

        // Send log event OK
        if (listener != null) {
            HashMap<String, String> initData = FAdsUtils.initParams(activity, abGroup, params);
            // "ok_cache" marks a config read from the bundled file, "ok_downloaded" one passed in
            // by the caller.
            initData.put("state", isReadFromDefaultFile ? "ok_cache" : "ok_downloaded");
            listener.FAdsEvent("ad_initialized", initData, LogLevel.DEFAULT.getLevel());
        } else {
            FAdsUtils.log("Important error, listener is null.");
        }

        try {
            // With CCPA opt-out, "LDU" is set with the two zero arguments; otherwise an empty
            // options array clears it. NoClassDefFoundError is caught so the app may leave out the
            // Audience Network SDK.
            if (params.isCcpaOptOut()) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logIfDebug("Facebook NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.logIfDebug("AdSettings setDataProcessingOptions error " + e.getLocalizedMessage());
        }

        startInit(activity);
    }

    /**
     * Records the screen width, sets initializing and customTimeoutPending, starts OpenWrap, then
     * starts AdMob either directly or after the BidMachine init callback.
     */
    private void startInit(Activity activity) {
        FAdsUtils.logIfDebug("FAds initializing...");

        updateScreenWidth(activity);
        initializing = true;
        customTimeoutPending = true;

        initPubmatic();

        // When IS_BID_MACHINE_ENABLE is reported through isBlocked, AdMob init waits for
        // BidMachine to call back onBidMachineReady.
        if (createFeatureProvider(params).isBlocked(AdsFeature.IS_BID_MACHINE_ENABLE)) {
            com.lanbezo.admobmediation.networks.bidmachine.BidMachineAdapter.INSTANCE.initialize(
                    activity,
                    getParams(),
                    createFeatureProvider(getParams()),
                    () -> onBidMachineReady(activity)
            );
        } else {
            initMediationSdk(activity);
        }
    }

    /**
     * AdMob completion callback; it hands the status to onAdMobStatus through the task runner's
     * postToMain.
     */
    private kotlin.Unit onAdMobInitialized(Activity activity, InitializationStatus status) {
        getActivityHolder(activity).postToMain(() -> onAdMobStatus(activity, status));

        return Unit.INSTANCE;
    }

    /**
     * With the custom timeout on, initSdk runs only if the timeout has not already run it; with it
     * off, initSdk runs every time. Either way the status goes on to the init use case.
     */
    private kotlin.Unit onAdMobStatus(Activity activity, InitializationStatus status) {
        if (getInitState(activity).isCustomTimeoutEnabled()) {
            if (customTimeoutPending) {
                initSdk(activity);
                customTimeoutPending = false;
            }
        } else {
            initSdk(activity);
        }

        getInitState(activity).onInitializationStatus(status);

        return Unit.INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The screen width in dp is stored through setScreenWidthDp and also returned to the caller.
     */
    private int updateScreenWidth(@NonNull Activity activity) {
        int width = FAdsUtils.getScreenWidthDp(activity);
        getParams().setScreenWidthDp(width);

        return width;
    }

    /**
     * CCPA stays on once set: true is stored but false is never stored, and the result is the
     * argument OR the stored flag. Example: stored true, argument false, so apply stays true. A
     * null activity uses only the argument.
     */
    public void updateCcpa(Activity activity, boolean isCcpaApply) {
        boolean isApplyCcpa = false;
        if (activity != null) {
            isApplyCcpa = FAdsUtils.readBool(activity, "ccpa_apply");
            if (isCcpaApply) {
                FAdsUtils.storeBool(activity, "ccpa_apply", true);
            }
        }
        params.setCcpaApply(isCcpaApply || isApplyCcpa);
    }

    /**
     * Can only turn logging on: false leaves the current log setting. The network log modes are
     * then refreshed.
     */
    public void setTestMode(boolean testMode) {
        params.setLogEnabled(testMode || params.isLogEnabled());

        logSdkVersions();

    }

    /**
     * Passes the listener on to the controllers and reporters that exist now. The time tracker,
     * the reporter composite, the rewarded controller and the init use case keep the listener they
     * were built with.
     */
    public final synchronized void setListener(FAdsAdmobMediationListener listener) {
        this.listener = listener;
        if (interstitial != null) {
            interstitial.setListener(listener);
        }
        if (banner != null) {
            banner.setAdListener(listener);
        }
        if (adEventReporter != null) {
            adEventReporter.setListener(listener);
        }
        if (revenueReporter != null) {
            revenueReporter.setListener(listener);
        }
        if (impressionReporter != null) {
            impressionReporter.setListener(listener);
        }
    }

    public void putAdjustToken(String eventName, final String adjustToken) {
        f.FAdsAdjustEvents.AdjustEvents.putAdjustToken(eventName, adjustToken);
    }

    /**
     * Returns FAdsAdTypes constants as state codes. INTERSTITIAL_TYPE: not initialized, no
     * controller, disabled or empty ad unit. NATIVE_TYPE: neither showing nor loaded. BANNER_TYPE:
     * loaded, or showing while the interstitial is loading. UNKNOWN_TYPE: showing but not loaded.
     */
    public int getRewardedState() {
        if (!this.isInitialized()) {
            FAdsUtils.logIfDebug("rewarded can't be shown. module didn't init");
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        if (rewarded == null) {
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        if (!rewardedEnabled) {
            FAdsUtils.logIfDebug("rewarded can't be shown. module disabled");
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        if (TextUtils.isEmpty(params.getAdUnitRewarded())) {
            FAdsUtils.logIfDebug("rewarded can't be shown. adUnit is empty");
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        // From here on the controller exists and is enabled with an ad unit; the checks below go
        // through the isShowing and isLoaded combinations.
        if (!rewarded.isShowing() && !rewarded.isLoaded()) {
            FAdsUtils.logIfDebug("rewarded READY_STATE_NOT_CACHED");
            return FAdsAdTypes.NATIVE_TYPE;
        }

        if (rewarded.isShowing() && rewarded.isLoaded()) {
            FAdsUtils.logIfDebug("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FAdsAdTypes.BANNER_TYPE;
        }

        if (!rewarded.isShowing() && rewarded.isLoaded()) {
            FAdsUtils.logIfDebug("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FAdsAdTypes.BANNER_TYPE;
        }

        if (interstitialEnabled && interstitial != null && rewarded.isShowing() && interstitial.isLoading()) {
            FAdsUtils.logIfDebug("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
            return FAdsAdTypes.BANNER_TYPE;
        }

        if (rewarded.isShowing()) {
            FAdsUtils.logIfDebug("rewarded READY_STATE_LOADED");
            return FAdsAdTypes.UNKNOWN_TYPE;
        }

        return FAdsAdTypes.INTERSTITIAL_TYPE;
    }

    /**
     * Returns 0 when the configured color is 0 or converting it throws.
     */
    @ColorInt
    private int getAdaptiveBgColor() {
        int adaptiveBGColor = 0;

        try {
            int bgColor = params.getBannerBackgroundColor();
            int[] argb = FAdsUtils.colorToArgb(bgColor);
            // A color of 0 keeps a transparent background. Any other value is turned into
            // ARGB parts by colorToArgb.
            if (bgColor != 0) {
                adaptiveBGColor = Color.argb(argb[0], argb[1], argb[2], argb[3]);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("banner getAdaptiveBGColor error: " + e.getLocalizedMessage());
        }

        return adaptiveBGColor;
    }

    /**
     * Same value as isInitialized.
     */
    public boolean isReady() {
        return this.isInitialized();
    }

    /**
     * Reports interstitial.isLoading(); resetBannerPause, showRewarded and getRewardedState treat
     * that as a full-screen ad in progress.
     */
    private boolean isInterstitialShowing() {
        return interstitial == null ? false : interstitial.isLoading();
    }

    /**
     * Looks at banner, then interstitial, then rewarded, and returns the first non-null activity;
     * null when none is bound. Several restart and state paths rely on this lookup.
     */
    private Activity findCurrentActivity() {
        if (banner != null && banner.getActivity() != null) {
            return banner.getActivity();
        }
        if (interstitial != null && interstitial.getActivity() != null) {
            return interstitial.getActivity();
        }
        if (rewarded != null && rewarded.getActivity() != null) {
            return rewarded.getActivity();
        }
        return null;
    }

    /**
     * Consent goes to the network SDKs unless the feature provider reports
     * SHOULD_DISABLE_CONSENT_INIT_SDK through isBlocked.
     */
    private void passConsentToSdks(Activity activity, final FAdsPersonalManager consent) {
        if (!createFeatureProvider(params).isBlocked(AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK)) {
            if (activity != null) {
                d.ConsentApplier.INSTANCE.applyConsentToAll(activity, consent);

                FAdsUtils.logIfDebug("Pass consent to third party SDKs: isConsentAgree - " + consent.getLastResult() + ", ccpaOptOut - " + consent.isSuppressed());
            }
        }
    }

    /**
     * Seconds to milliseconds, cut off toward zero. Example: 1.5 gives 1500; 0.0004 gives 0.
     */
    public void setBannerDelays(float interDelay, float rewDelay) {
        params.setDelayInterstitial((long) (interDelay * 1000));
        params.setDelayRewarded((long) (rewDelay * 1000));
    }

    /**
     * Interstitial callback: shows it, then rebuilds the delegate for the next ad and schedules
     * the banner reset.
     */
    private void onInterstitialClosed() {
        if (interstitial != null) {
            interstitial.show();

            this.restartInterstitial();
            this.scheduleBannerReset();
        }
    }

    // determine banner size
    private void loadBannerSize(Activity activity, boolean isAdaptive) {
        // Recomputes the size from tablet detection and the adaptive flag, and replaces any
        // earlier banner size in params.
        AdSize w = d.AdMobHelper.INSTANCE.createBannerParams(activity, isTabletScreen(activity), isAdaptive);
        params.setBannerSize(w);
    }

    /**
     * A tablet device always counts. Other devices count only when tabletMode is TRUE; null
     * counts as not a tablet.
     */
    public final boolean isTabletScreen(@NonNull Activity activity) {
        // isTablet from the helper decides first; a phone counts as a tablet only when tabletMode
        // is TRUE.
        if (!d.AdMobHelper.INSTANCE.isTablet(activity)) {
            final Boolean tablet = this.tabletMode;
            if (tablet == null || !tablet) {
                return false;
            }
        }
        return true;
    }

    public void setContentUrl(@Nullable String contentUrl, @Nullable String... neighboringContentUrls) {
        if (params != null) {
            params.setContentUrl(contentUrl, neighboringContentUrls);
        }
    }

    public void setUserId(@Nullable String userId) {
        params.setUserId(userId);
    }

    /**
     * Updates the shared consent result, passes it on to the networks and saves it under
     * GRANT_CONSENT_KEY.
     */
    public void setConsentGranted(Activity activity, boolean granted) {
        if (granted) {
            consent.setResultTrue();
            FAdsUtils.logIfDebug("Consent granted, invoked from api");
        } else {
            consent.setResultFalse();
            FAdsUtils.logIfDebug("Consent granted, invoked from api: false");
        }

        passConsentToSdks(activity, consent);
        FAdsUtils.storeBool(activity, FAdsUtils.GRANT_CONSENT_KEY, granted);
        FAdsUtils.logIfDebug("Consent granted, saved info in storage");
    }

    /**
     * With a null activity the tracked one is used; if that is null too, the RDP step is skipped
     * and updateCcpa uses only the flag.
     */
    public void setCcpa(Activity activity, boolean isApplyCCPA, boolean isCcpaOptOut) {
        FAdsUtils.logIfDebug("FAds setCCPA isApply, isOptOut: " + isApplyCCPA + ", " + isCcpaOptOut);
        consent.setActive(isApplyCCPA);
        consent.setSuppressed(isCcpaOptOut);
        params.setCcpaOptOut(isCcpaOptOut);

        final Activity act = activity != null ? activity : findCurrentActivity();
        if (act != null) {
            d.AdMobHelper.INSTANCE.applyRdpOptOut(act, params);
        }

        updateCcpa(act, isApplyCCPA);
    }

    public void setBannerBackgroundColor(int bgColor) {
        if (params != null) {
            params.setBannerBackgroundColor(bgColor);
        }
    }

    /**
     * Keeps the manager's copy and the params copy in step.
     */
    public synchronized void setTablet(Boolean isTablet) {
        tabletMode = isTablet;
        params.setTablet(isTablet);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * A non-empty config from the caller wins; otherwise the bundled file is read and marked as
     * cached. When applyAdConfig leaves params not initialized, startup stops here; otherwise the
     * rest is posted to the main handler.
     */
    public void initializeAds(Activity activity, String configFromManager, String adKey, String abGroup) {
        String configApp;
        boolean isReadFromDefaultFile = false;

        if (configFromManager != null && !configFromManager.isEmpty()) {
            configApp = configFromManager;
        } else {
            configApp = FAdsUtils.readConfigFile(activity);
            isReadFromDefaultFile = true;
        }

        // When no tablet mode has been set, the isTablet result becomes the default.
        // setTablet also passes it on to the params.
        if (tabletMode == null) {
            // If tablet mode is not set, then you need to set the default
            setTablet(d.AdMobHelper.INSTANCE.isTablet(activity));
        }

        // Connectivity tracking starts before the config is applied, so it runs even when the
        // config is rejected.
        registerSystemListener(activity);
        applyBannerThemeOn(activity);

        FAdsUtils.applyAdConfig(activity, params, configApp, adKey, abGroup, listener);
        if (!params.isInit()) {
            FAdsUtils.log("Default config file corrupted");
            return;
        }

        final boolean isFromDefaultFile = isReadFromDefaultFile;
        FAdsUtils.postToHandler(getHandler(), () -> initAds(activity, abGroup, isFromDefaultFile));
    }

    private void initAds(Activity activity, String abGroup, boolean isReadFromDefaultFile) {
        initSdkWithAdUnits(activity, abGroup, isReadFromDefaultFile);
    }

    /**
     * Loads the banner only when the module is on and an activity exists.
     */
    private void initBannerIfEnabled(Activity activity) {
        if (bannerEnabled) {
            FAdsUtils.logIfDebug("FAds initialization banner, flag bannerEnabled: " + bannerEnabled + " activity: " + activity);
            if (activity != null) {
                loadBanner(activity);
            }
        }
    }

    /**
     * Negative days are ignored; 0 is passed through.
     */
    public void setDayFromInstall(int dayFromInstall) {
        if (dayFromInstall >= 0) {
            getDaysFromInstallUseCase().setCount(dayFromInstall);
        }
    }

    /**
     * Computes and stores the banner size: a base size when none exists, otherwise a fresh
     * adaptive size with its height clamped. A positive client width no wider than the screen is
     * applied in dp, with max width in pixels. Example: width 300 on a 360 dp screen gives width
     * 300; width 400 is ignored.
     */
    public int getBannerHeight(Activity activity, double width) {
        final boolean isBannerLoaded = banner != null && banner.isReadyToShow();

        final boolean isBannerDisableReCreate = createFeatureProvider(getParams()).isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

        if (getParams().getBannerSize() == null) {
            loadBannerSize(activity, isBannerDisableReCreate);
        } else {
            final AdSize adaptiveBannerSize = d.AdMobHelper.INSTANCE.createBannerParams(activity, isTabletScreen(activity), createFeatureProvider(getParams()).isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG));
            clampBannerHeight(activity, adaptiveBannerSize);
            params.setAdaptiveBannerSize(adaptiveBannerSize);
            if (adaptiveBannerSize != null) {
                FAdsUtils.logIfDebug("Banner_portrait_landscape, setNewFAdsBannerSize w=" + adaptiveBannerSize.getWidth() + " h=" + adaptiveBannerSize.getHeight() + " landscape=" + FAdsUtils.isLandscape(activity));
            }
        }
        boolean isLandscape = FAdsUtils.isLandscape(activity);
        params.setLandscapeMode(isLandscape);

        // Apply the client width when it fits on the screen
        if (width > 0 && !createFeatureProvider(getParams()).isBlocked(AdsFeature.BANNER_IGNORE_CLIENT_WIDTH)) {
            final int widthScreen = updateScreenWidth(activity);

            if (width <= widthScreen) {
                AdSize bannerSize = null;
                if (params.getAdaptiveBannerSize() != null) {
                    bannerSize = params.getAdaptiveBannerSize();
                } else if (getParams().getBannerSize() != null) {
                    bannerSize = getParams().getBannerSize();
                }

                if (bannerSize != null) {
                    bannerSize.setMaxWidth(FAdsUtils.dpToPx(activity, (int) width));
                    bannerSize.setWidth((int) width);
                }
            }
        }

        // A layout refresh is posted to apply the new adaptive size to an existing banner.
        if (banner != null && params.getAdaptiveBannerSize() != null) {
            getActivityHolder(activity).postToMain(() -> applyBannerLayout());
        }

        // A rebuild is scheduled when the banner's ready state differs from the
        // adaptive-from-config flag. Example: banner ready and flag off, so the size is replaced,
        // fallback turned on and the banner rebuilt; not ready with the flag off does nothing.
        if (isBannerLoaded != isBannerDisableReCreate) {
            getParams().setBannerSize(params.getAdaptiveBannerSize() == null ? getParams().getBannerSize() : params.getAdaptiveBannerSize());
            getParams().setBannerFallbackEnabled(true);

            scheduleAdaptiveBanner(activity);
        }
        AdSize bannerSize = params.getAdaptiveBannerSize();
        // The adaptive height is returned when isSameBannerSize reports it differs from the stored
        // size; otherwise the stored banner size's height.
        if (bannerSize != null && isSameBannerSize(getParams().getBannerSize(), bannerSize)) {
            return bannerSize.getHeight();
        } else {
            return getParams().getBannerSize().getHeight();
        }
    }

    /**
     * Posted through the task runner so the rebuild runs after the current call returns.
     */
    private void scheduleAdaptiveBanner(Activity activity) {
        getActivityHolder(activity).postToMain(() -> applyAdaptiveBanner(activity));
    }

    /**
     * True only with a banner and both the user and config adaptive features reported through
     * isBlocked.
     */
    public boolean isAdaptiveBannerEnabled() {
        return banner != null && createFeatureProvider(getParams()).isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && createFeatureProvider(getParams()).isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
    }

    /**
     * The request is saved before any check, so showBannerIfNeeded can replay it after init or a
     * rebuild. Nothing is attached without a listener.
     */
    public void showBanner(Activity activity, @Nullable String placement, @Nullable String subPlacement) {
        bannerShown = true;
        bannerPlacement = placement;
        bannerSubPlacement = subPlacement;
        if (!this.isInitialized()) {
            FAdsUtils.logIfDebug("banner can't be added. module didn't init");
            return;
        }
        if (!bannerEnabled) {
            FAdsUtils.logIfDebug("banner can't be added. module disabled");
            return;
        }
        if (params.getAdUnitBanner().isEmpty()) {
            FAdsUtils.logIfDebug("banner can't be added. adUnit is empty");
            return;
        }
        FAdsUtils.logIfDebug("banner show called");
        if (listener != null) {
            attachBanner(activity);

            if (banner != null && params.getBannerSize() != null) {
                banner.setPlacement(placement);
                banner.setSubPlacement(subPlacement);

                // The size's max width and height go to FAdsBannerPosition; getBannerHeight and
                // clampBannerHeight fill these values through dpToPx.
                final int widthInDP = params.getBannerSize().getMaxWidth();
                final int heightInDP = params.getBannerSize().getMaxHeight();

                if (bannerContainer != null && bannerContainer.getParent() != null) {
                    listener.FAdsBannerPosition(bannerContainer, widthInDP, heightInDP);
                }
            }
        }
    }

    /**
     * Used when recovering: it shows the banner only if the last request was a show and not a
     * hide.
     */
    private void showBannerIfNeeded(Activity activity, String placement, String subPlacement) {
        if (bannerShown) {
            showBanner(activity, placement, subPlacement);
        }

        FAdsUtils.logIfDebug("FAds showBannerIfNeed: " + bannerShown);
    }

    /**
     * bannerShown is cleared even before init, so a banner shown later by startModules stays
     * hidden.
     */
    public void hideBanner() {
        bannerShown = false;
        if (!this.isInitialized()) {
            return;
        }
        FAdsUtils.logIfDebug("banner hide called");
        hideBannerView();
    }

    /**
     * Runs only for a detached container. The size is recomputed when missing or when the adaptive
     * features are off; the container sits bottom-center, with the configured color for adaptive
     * banners and a transparent one otherwise.
     */
    private void addBannerToLayout(Activity activity) {
        try {
            if (bannerContainer.getParent() == null) {
                final boolean isAdaptiveBanner = createFeatureProvider(getParams()).isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && createFeatureProvider(getParams()).isBlocked(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

                if (getParams().getBannerSize() == null || !isAdaptiveBanner) {
                    loadBannerSize(activity, isAdaptiveBanner);
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(params.getBannerSize().getMaxWidth(), params.getBannerSize().getMaxHeight());
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                bannerContainer.setLayoutParams(layoutParams);

                if (isAdaptiveBanner) {
                    bannerContainer.setBackgroundColor(getAdaptiveBgColor());
                } else {
                    bannerContainer.setBackgroundColor(0x00000000);
                }

                activity.addContentView(bannerContainer, layoutParams);
                FAdsUtils.logIfDebug("banner addFrameLayout ok: " + layoutParams.bottomMargin + "; " + layoutParams.width + "; " + layoutParams.height);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("banner addFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Acts only when rewarded.isShowing() is true, and refuses when rewarded is loaded or an
     * interstitial is loading. It then marks loading, hides the banner, registers the placement
     * callback and calls load with the placements.
     */
    public void showRewarded(@Nullable String placement, @Nullable String subPlacement) {
        if (rewarded != null && rewarded.isShowing()) {
            if (rewarded.isLoaded() || isInterstitialShowing()) {
                FAdsUtils.logIfDebug("error: rewarded or interstitial show already called ");
                return;
            }

            rewarded.setLoading(true);
            this.scheduleBannerReset();
            registerRewardedCallback();
            rewarded.load(placement, subPlacement);
        }
    }

    /**
     * Needs a ready delegate and the app in the foreground. The adUnit argument replaces the
     * delegate's ad unit, and load then registers onInterstitialClosed before reset is called.
     */
    public void showInterstitial(@Nullable String placement, @Nullable String adUnit) {
        if (interstitial != null && interstitial.isReady() && ConfigProvider.isAppInForeground()) {

            if (interstitial.isLoading() || isRewardedShowing()) {
                FAdsUtils.logIfDebug("error: interstitial or rewarded show already called ");
                return;
            }

            interstitial.setLoading(true);
            this.scheduleBannerReset();
            interstitial.setPlacement(placement);
            interstitial.setAdUnitId(adUnit);

            registerInterstitialCallback();
            interstitial.reset();
        }
    }

    @Nullable
    private com.lanbezo.admobmediation.banner.FAdsBannerPrecacheTimeUseCase bannerSize;

    /**
     * Cached on first call; the params passed later are ignored.
     */
    private com.lanbezo.admobmediation.banner.FAdsBannerPrecacheTimeUseCase getBannerSizeHelper(FAdsParams params) {
        if (bannerSize == null) {
            bannerSize = new com.lanbezo.admobmediation.banner.FAdsBannerPrecacheTimeUseCaseImpl(params);
        }
        return bannerSize;
    }

    /**
     * Returns state codes: INTERSTITIAL_TYPE when it cannot show, REWARDED_VIDEO_TYPE inside the
     * interstitial delay, REWARDED_INTERSTITIAL_TYPE when rewarded is not ready or inside the
     * rewarded delay, then NATIVE_TYPE, BANNER_TYPE or UNKNOWN_TYPE by loading and ready state.
     */
    public int getInterstitialState() {
        long timeCurrent = SystemClock.elapsedRealtime();
        long delay;
        HashMap<String, String> map = new HashMap<>();

        if (!this.isInitialized()) {
            FAdsUtils.logIfDebug("interstitial can't be shown. module didn't init");
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        if (interstitial == null) {
            FAdsUtils.logIfDebug("interstitial can't be shown. interstitial didn't initialize");
            if (findCurrentActivity() != null) {
                map.put("connection", FAdsConnectivity.getConnectionName(findCurrentActivity(), false));
            }
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        if (!interstitialEnabled) {
            FAdsUtils.logIfDebug("interstitial can't be shown. module disabled");
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }
        if (TextUtils.isEmpty(params.getAdUnitInterstitialValue())) {
            FAdsUtils.logIfDebug("interstitial can't be show. adUnit is empty");
            return FAdsAdTypes.INTERSTITIAL_TYPE;
        }

        // Example: delay interstitial 30000 ms, last load 10 s ago and not loading gives
        // REWARDED_VIDEO_TYPE with time "10".
        delay = timeCurrent - interstitial.getLoadTime();
        if ((delay < this.params.getDelayInterstitial()) && !interstitial.isLoading()) {
            map.put("time", "" + (timeCurrent - interstitial.getLoadTime()) / 1000);
            FAdsUtils.logWithParams("interstitial skip by inter delay", map);
            return FAdsAdTypes.REWARDED_VIDEO_TYPE;
        }

        if (rewarded != null && !rewarded.isReady()) {
            map.put("time", "" + (timeCurrent - rewarded.getLoadTime()) / 1000);
            FAdsUtils.logWithParams("interstitial skip by rewarded delay", map);
            return FAdsAdTypes.REWARDED_INTERSTITIAL_TYPE;
        }

        // With no rewarded controller the rewarded delay is not checked.
        delay = timeCurrent - (rewarded != null ? rewarded.getLoadTime() : 0L);
        if (rewarded != null && delay < this.params.getDelayRewarded()) {
            map.put("time", "" + delay / 1000);
            FAdsUtils.logWithParams("interstitial skip by rewarded delay", map);
            return FAdsAdTypes.REWARDED_INTERSTITIAL_TYPE;
        }

        if (!interstitial.isReady() && !interstitial.isLoading()) {
            if (findCurrentActivity() != null) {
                map.put("connection", FAdsConnectivity.getConnectionName(findCurrentActivity(), false));
            }
            FAdsUtils.logIfDebug("interstitial state READY_STATE_NOT_CACHED");
            return FAdsAdTypes.NATIVE_TYPE;
        }

        if (!interstitial.isReady() && interstitial.isLoading()) {
            FAdsUtils.logIfDebug("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return FAdsAdTypes.BANNER_TYPE;
        }

        // A ready interstitial is still held back while a rewarded ad is loaded.
        if (rewardedEnabled && rewarded != null && interstitial.isReady() && rewarded.isLoaded()) {
            FAdsUtils.logIfDebug("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return FAdsAdTypes.BANNER_TYPE;
        }

        if (interstitial.isReady()) {
            FAdsUtils.logIfDebug("interstitial state READY_STATE_LOADED");
            return FAdsAdTypes.UNKNOWN_TYPE;
        }
        return FAdsAdTypes.NATIVE_TYPE;
    }

    /**
     * Same switch logic as the other modules: disabling always destroys the banner and clears
     * bannerShown through hideBanner.
     */
    public void setBannerEnabled(Activity activity, boolean enabled) {
        boolean state = enabled && !bannerEnabled;
        if (state) {
            bannerEnabled = enabled;

            loadBanner(activity);
        } else if (!enabled) {
            bannerEnabled = enabled;

            destroyBanner();
        }
    }

    public void setAdjustInitialized(boolean isAdjustInitialized) {
        f.FAdsAdjustEvents.AdjustEvents.setAdjustReady(isAdjustInitialized);
    }

    /**
     * The feature provider gates the inspector, which opens through the low-priority runner after
     * 5000 ms.
     */
    private void scheduleAdInspector(Activity activity) {
        if ((activity != null) &&
                (createFeatureProvider(getParams()).isBlocked(AdsFeature.IS_AD_INSPECTOR_ENABLED))) {
            getActivityHolder(activity).scheduleLowPriorityDelayed(() -> runInspector(activity), 5_000L);
        }
    }

    public void showInspector(Activity activity) {
        d.AdMobHelper.INSTANCE.openAdInspector(activity);
    }

    /**
     * Shared task runner built by getActivityHolder; onDestroy flushes it and sets it to null.
     */
    @Nullable
    private FAdsTaskRunner activityHolder;
}
