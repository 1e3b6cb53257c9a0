/*
 * Drives banner, interstitial and rewarded ads on top of the MAX SDK for a host app. Startup runs
 * initSdk, which parses the remote or cached config. It then posts logInitialization to the main
 * handler, which starts the SDK. The SDK's completion (MaxInitFinishedAction) calls initialize,
 * which registers activity lifecycle callbacks and, through initAllInternalThings, builds the
 * banner, interstitial and rewarded controllers chosen by feature flags. The controllers share
 * lazily built collaborators cached in fields (task runner, loader set, feature flags, time and
 * visibility models), most built with the first activity passed in. Lifecycle and network
 * callbacks pause, resume and re-activate the controllers for the tracked current activity. Show
 * requests made before the module is ready are recorded and replayed once controllers exist.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.almedex.applovinmax.banner.presentation.FAdsCustomBannerViewGroup;
import com.almedex.applovinmax.bannercontroller.FAdsBannerController;
import com.almedex.applovinmax.bannerimpl.FAdsBannerDefault;
import com.almedex.applovinmax.bannerimpl.FAdsBannerExtraWaterfall;
import com.almedex.applovinmax.bannerimpl.FAdsBannerSingleViewTimerRefresh;
import com.almedex.applovinmax.bannerimpl.FAdsBannerTwoViewsTimerRefresh;
import com.almedex.applovinmax.bannermodel.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.bannermodel.FAdsBannerSizeModel;
import com.almedex.applovinmax.bannerusecase.FAdsBannerDelayModel;
import com.almedex.applovinmax.bannerusecase.FAdsBannerDelayModelImpl;
import com.almedex.applovinmax.bannerusecase.FAdsExpandedUseCase;
import com.almedex.applovinmax.bannerusecase.FAdsExpandedUseCaseImpl;
import com.almedex.applovinmax.debug.FAdsLogSettings;
import com.almedex.applovinmax.feature.FAdsFeature;
import com.almedex.applovinmax.feature.FAdsFeatureFlags;
import com.almedex.applovinmax.feature.FAdsFeatureFlagsImpl;
import com.almedex.applovinmax.loader.FAdsMaxBannerLoader;
import com.almedex.applovinmax.loader.FAdsMaxInterstitialLoader;
import com.almedex.applovinmax.loader.FAdsMaxLoaderSet;
import com.almedex.applovinmax.loader.FAdsMaxLoaderSetImpl;
import com.almedex.applovinmax.loader.FAdsMaxRewardedLoader;
import com.almedex.applovinmax.logging.FAdsLogger;
import com.almedex.applovinmax.model.FAdsBannerVisibilityModel;
import com.almedex.applovinmax.model.FAdsBannerVisibilityModelImpl;
import com.almedex.applovinmax.model.FAdsRewardedBlockingModel;
import com.almedex.applovinmax.model.FAdsRewardedBlockingModelImpl;
import com.almedex.applovinmax.dalvavel.FAdsDalvaVelInitializer;
import com.almedex.applovinmax.proxy.FAdsListenerProxy;
import com.almedex.applovinmax.system.FAdsNetworkObserver;
import com.almedex.applovinmax.system.FAdsTaskQueue;
import com.almedex.applovinmax.system.FAdsTaskScheduler;
import com.almedex.applovinmax.usecase.FAdsAdInfoProvider;
import com.almedex.applovinmax.usecase.FAdsAdInfoProviderImpl;
import com.almedex.applovinmax.usecase.FAdsAdTimeModel;
import com.almedex.applovinmax.usecase.FAdsAdTimeModelImpl;
import com.almedex.applovinmax.usecase.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.applovinmax.usecase.FAdsBackgroundTimeTrackingUseCaseImpl;
import com.almedex.applovinmax.usecase.FAdsDelayExecutor;
import com.almedex.applovinmax.usecase.FAdsExtraSettings;
import com.almedex.applovinmax.usecase.FAdsFullscreenAdHelper;
import com.almedex.applovinmax.usecase.FAdsFullscreenAdHelperImpl;
import com.almedex.applovinmax.usecase.FAdsInterstitialDelayChecker;
import com.almedex.applovinmax.usecase.FAdsMediationSettings;
import com.almedex.applovinmax.usecase.FAdsTimeTrackingInterceptor;
import com.almedex.applovinmax.usecase.FAdsTimeTrackingInterceptorImpl;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

class FAdsManager {

    /**
     * Tags passed to the delayed executor's runDelayed when the start of each ad type is deferred
     * by a DELAY_START_AFTER_INITIALIZATION flag.
     */
    private static final String TAG_LOAD_BANNER = "banner";
    private static final String TAG_LOAD_INTERSTITIAL = "interstitial";
    private static final String TAG_LOAD_REWARDED = "rewarded";

    /**
     * Master switch: when false, initAllInternalThings stops early, resumeBannerAndAds only hands
     * the activity to the rewarded controller, and interstitial and rewarded activation follow it.
     */
    private boolean enabled = true;
    @NonNull
    private final FAdsConfig config = new FAdsConfig();
    @Nullable
    private FAdsActivityProvider activityProvider = null;

    /**
     * Per-type switches changed by setBannerEnabled, setInterstitialEnabled and
     * setRewardedEnabled; initAllInternalThings only builds the types switched on here.
     */
    private boolean bannerEnabled = false;
    /**
     * True from a showBanner call until disableBanner; showBannerIfNeeded uses it to replay the
     * request after initialization, resume or banner recreation.
     */
    private boolean bannerShown = false;
    private boolean interstitialEnabled = false;
    private boolean rewardedEnabled = false;
    private boolean destroyed;
    /**
     * Set when SDK initialization starts in initRewardedLoader and cleared again at the start of
     * initialize.
     */
    private boolean initInProgress = false;
    /**
     * Package-private so MaxInitFinishedAction can read it; true from the start of initialize
     * until onDestroy.
     */
    boolean initialized = false;
    private Handler handler;
    private final FAdsPrivacyState consentManager = FAdsPrivacy.INSTANCE;

    /**
     * Container view for the banner, attached to the activity content by addBannerFrameLayout;
     * recreated by initBanner after recreateBanner, unsubscribeBanner or onDestroy set it to null.
     */
    private FAdsCustomBannerViewGroup bannerLayout;

    @Nullable
    private FAdsMaxBannerLoader maxBannerLoader = null;
    @Nullable
    private FAdsMaxInterstitialLoader maxInterstitialLoader = null;
    @Nullable
    private FAdsMaxRewardedLoader maxRewardedLoader = null;
    @Nullable
    private FAdsMaxLoaderSet maxLoaderSet = null;
    /**
     * Task runner built by getTaskExecutor around a weak reference to the first activity.
     */
    @Nullable
    private FAdsTaskRunner activityHolder = null;
    @Nullable
    private FAdsInterstitial interstitialController;
    @Nullable
    private FAdsBannerController bannerController;
    @Nullable
    private FAdsRewarded rewardedController;
    @Nullable
    private FAdsAdPauseController adPauseController = null;
    @Nullable
    private FAdsTimeTrackingInterceptor timeTrackingInterceptor = null;
    @Nullable
    private FAdsAdInfoProvider adInfoProvider = null;
    @Nullable
    private FAdsBannerVisibilityModel bannerInitializer = null;
    @Nullable
    private FAdsRewardedBlockingModel rewardedBlocking = null;
    @Nullable
    private FAdsFeatureFlags configFlags = null;
    @Nullable
    private FAdsNetworkObserver lifecycleDelegate = null;
    @Nullable
    private FAdsListenerProxy listenerProxy = null;
    @Nullable
    private FAdsDelayExecutor delayExecutor = null;
    @Nullable
    private FAdsBannerDelayModel bannerDelayModel = null;
    @Nullable
    private FAdsBackgroundTimeTrackingUseCase interstitialTimeModel = null;
    @Nullable
    private FAdsAdTimeModel rewardedTimeModel = null;
    @Nullable
    private FAdsExpandedUseCase bannerDisplayModel = null;
    @Nullable
    private FAdsFullscreenAdHelper fullscreenAdHelper = null;
    private FAdsInterstitialDelayChecker ccpaHelper = null;
    /**
     * Placements from the last showBanner call, reused when the banner is shown again after
     * resume, init or recreation.
     */
    @Nullable
    protected String bannerPlacementSecondary;
    @Nullable
    private String bannerPlacement;

    /**
     * Non-null means the application-wide callbacks are registered; registerLifecycleCallbacks
     * uses it to register only once.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private FAdsApplovinMaxListener listener;
    /**
     * Null until initSdk copies the SDK's consent state or setConsentGrantedState is called;
     * isConsentGranted treats null as not granted.
     */
    @Nullable
    private Boolean consentGranted;
    /**
     * Activity handed to initSdk; the last fallback of getCurrentActivity, cleared by onDestroy.
     */
    @Nullable
    private Activity currentActivity = null;

    @Nullable
    private FAdsNetworkObserver.Listener adLoadCallback = new FAdsNetworkObserver.Listener() {
        @Override
        public void onNetworkStateChanged(@NonNull FAdsNetworkObserver.NetworkState params) {
            hideBannerIfNeeded(getCurrentActivity());
            checkConnectionAndReload();
            checkRewardedConnection();
        }
    };

    /**
     * Detaches the banner container from whatever parent holds it; errors are only logged so the
     * teardown sequences calling this keep going.
     */
    private void removeBannerView() {
        try {
            if (bannerLayout != null && bannerLayout.getParent() != null) {
                ((ViewGroup) bannerLayout.getParent()).removeView(bannerLayout);
            }
        } catch (Exception error) {
            FAdsLogger.Companion.log("banner removeFrameLayout error: %s ", error.getLocalizedMessage());
        }
    }

    private void restartInterstitial() {
        try {
            // Read before unsubscribeInterstitial, because getCurrentActivity may take the
            // activity from the interstitial controller that is about to be nulled.
            final Activity currentActivity = getCurrentActivity();
            unsubscribeInterstitial();
            if (currentActivity != null) {
                FAdsLogger.Companion.log("interstitial restartInterstitial");
                // The field is null now, so initInterstitial builds a fresh controller instead of
                // only updating config.
                initInterstitial(currentActivity);
            }

        } catch (Throwable e) {
            FAdsLogger.Companion.log("interstitial restartInterstitial error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Reached from MaxInitFinishedAction once the SDK finished starting. It needs a listener set
     * before initialization; without one it only tracks mp_er_listener and stops before any ad is
     * built.
     */
    final void initialize(Activity activity) {
        initInProgress = false;
        // Set first so the isInitialized guards in initBanner, initInterstitial and initRewarded,
        // reached through initAllInternalThings below, pass.
        initialized = true;
        scheduleInitTimeout(activity);
        if (listener == null) {
            FAdsLogger.Companion.log("FAds initilization error: listener is null. Use setListener before initialization");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_APPLOVIN_MAX, "mp_er_listener");
            return;
        }
        // The proxy is created and handed to the SDK once per manager; a later initialize keeps
        // the listener the proxy received first.
        if (listenerProxy == null) {
            listenerProxy = new FAdsListenerProxy();
            listenerProxy.setListener(listener);
            FAdsMaxSdk.Companion.setListenerProxy(activity, listenerProxy);
        }

        FAdsStepTracker.track(FAdsStep.INITIALIZATION_APPLOVIN_MAX, "1");
        FAdsLogger.Companion.log("FAds initialized, canCollectPersonalInformation: %s ", consentManager.canCollectPersonalInformation());
        FAdsLogger.Companion.log("FAds ccpaOptOut: %s ", consentManager.isCcpaOptOut());
        FAdsLogger.Companion.log("FAds isConsentAgree: %s ", consentManager.isConsentAgree());
        FAdsLogger.Companion.log("Is consent granted: %s ", consentManager.isConsentAgree());
        // Lifecycle callbacks are registered before any ad controller is built;
        // registerLifecycleCallbacks ignores repeat calls.
        FAdsListenerRegistry.register(listener, config);
        registerLifecycleCallbacks(activity);
        FAdsUtils.prepare(activity);
        if (isInitialized()) {
            initAllInternalThings(activity);
        } else {
            FAdsLogger.Companion.log("waiting for ApplovinMAX initialization...");
            FAdsStepTracker.track(FAdsStep.WAITING_CONSENT, "waiting");
        }
        // Called after initAllInternalThings returns, when ad starts deferred by delayed-start
        // flags may still be pending.
        listener.FAdsMaxInitialized();
        if (config.isPostInitTaskEnabled()) {
            FAdsPostInitTask.start(activity, getTaskExecutor(activity), listener);
        }
        // Schedules the delayed SDK option last, after the ads have been set up.
        scheduleSdkTimeout(activity);
    }

    /**
     * Does nothing when rewarded is switched off or no controller exists, for example after
     * initRewarded stopped on an empty ad unit.
     */
    private void loadRewardedIfNeeded() {
        if (!rewardedEnabled || rewardedController == null) return;
        FAdsLogger.Companion.log("rewarded load called");
        rewardedController.load();
    }

    /**
     * Switches debug logging of the Unity Ads, ironSource, Inneractive and InMobi libraries on or
     * off from config.isLogEnabled(). MAX verbose logging is only touched once initialized. A
     * NoClassDefFoundError from a library missing at runtime is logged, and any later call in the
     * block is skipped.
     */
    private void applyLogLevel() {
        try {
            if (config.isLogEnabled()) {
                UnityAds.setDebugMode(true);
                IronSourceLoggerManager.getLogger().setDebugLevel(0);
                InneractiveAdManager.setLogLevel(0);
                if (initialized) {
                    FAdsMaxSdk.Companion.setVerboseLogging(getCurrentActivity(), true);
                }

                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                UnityAds.setDebugMode(false);
                IronSourceLoggerManager.getLogger().setDebugLevel(4);
                InneractiveAdManager.setLogLevel(7);
                if (initialized) {
                    FAdsMaxSdk.Companion.setVerboseLogging(getCurrentActivity(), false);
                }

                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }
        } catch (NoClassDefFoundError error) {
            FAdsLogger.Companion.log("setLogInternal: NoClassDefFoundError onError: %s ", error.getLocalizedMessage());
        } catch (Throwable error) {
            FAdsLogger.Companion.log("setLogInternal: onError: %s ", error.getLocalizedMessage());
        }
    }

    /**
     * Adds adLoadCallback for this activity to the shared network observer and starts observing.
     * Called from initSdk, from initAllInternalThings and for every created activity.
     */
    private void attachActivityCallbacks(Activity activity) {
        FAdsNetworkObserver callbacksDelegate = getLifecycleDelegate(activity);
        callbacksDelegate.addListener(activity, adLoadCallback);
        callbacksDelegate.start(activity);
    }

    /**
     * Registers one set of application-wide activity callbacks; a null activity or an earlier
     * registration makes this a no-op. Resume and pause only act on the activity
     * getCurrentActivity reports, while start, stop and destroy react to any activity.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null) return;
        if (lifecycleCallbacks != null) return;
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // Starts at 1 so the activity that registers the callbacks counts as alive; each later
            // create adds one and each destroy removes one, MaxDebugger activities excluded.
            private int activityCount = 1;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isMaxDebuggerActivity(activity)) return;
                activityCount++;
                FAdsLogger.Companion.log("activity created: %s ", activity.getClass().getName());
                // Every new activity gets the network listener, so connectivity changes are seen
                // whichever activity is on screen.
                attachActivityCallbacks(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (isMaxDebuggerActivity(activity)) return;
                FAdsLogger.Companion.log("activity started: %s ", activity.getClass().getName());
                // Starting an activity other than the tracked one notifies interstitial and
                // rewarded through onPauseAds; the tracked activity starting does nothing here.
                if (!activity.equals(getCurrentActivity())) {
                    onPauseAds();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Foreground tracking runs before the debugger filter, so debugger activities
                // count for it too.
                getInterstitialTracker(config).onForeground();
                if (isMaxDebuggerActivity(activity)) return;
                FAdsLogger.Companion.log("activity resumed:%s ", activity.getClass().getName());
                // Only the tracked activity resumes ads, restarts the network observer and
                // re-applies display settings.
                if (!activity.equals(getCurrentActivity())) return;
                resumeBannerAndAds(activity);
                getLifecycleDelegate(activity).start(activity);
                hideBannerIfNeeded(activity);
            }

            @Override
            public void onActivityPreStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isMaxDebuggerActivity(activity)) return;
                FAdsLogger.Companion.log("activity paused: %s ", activity.getClass().getName());
                // Pausing another activity is ignored; pausing the tracked one pauses all
                // controllers and stops network observation.
                if (!activity.equals(getCurrentActivity())) return;
                pauseAds();
                getLifecycleDelegate(activity).stop(activity);
                hideBannerIfNeeded(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Background tracking runs before the debugger filter, mirroring
                // onActivityResumed.
                getInterstitialTracker(config).onBackground();
                if (isMaxDebuggerActivity(activity)) return;
                FAdsLogger.Companion.log("activity stopped: %s ", activity.getClass().getName());
                handleActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isMaxDebuggerActivity(activity)) return;
                activityCount--;
                FAdsLogger.Companion.log("activity destroyed: %s ", activity.getClass().getName());
                FAdsLogger.Companion.log("activity count: %s ", activityCount);
                // At zero the network listener is removed first, because onDestroy later sets
                // adLoadCallback to null and removeListener needs the same object.
                if (activityCount <= 0) {
                    unregisterRewardedCallbacks(activity);
                    onDestroy(activity);
                }
            }
        };
        // Registered on the Application, so the callbacks keep firing for later activities after
        // the registering one is gone.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Runs FAdsStartupCheck on the task runner 3000 after initialize, and only when
     * FAdsStartupCheck.isNeeded says so for this activity.
     */
    private void scheduleInitTimeout(Activity activity) {
        if (FAdsStartupCheck.isNeeded(activity)) {
            getTaskExecutor(activity).runDelayed(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    FAdsStartupCheck.run(activity);
                    return Unit.INSTANCE;
                }
            }, 3000L);
        }
    }

    /**
     * Applies the config's delayed SDK option after config.getDelayedSdkOptionDelay(); option and
     * value are read from the config when the code runs, not when it is scheduled.
     */
    private void scheduleSdkTimeout(Activity activity) {
        if (activity == null || config == null) return;
        getTaskExecutor(activity).runDelayed(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                FAdsMaxSdk.Companion.applyDelayedSdkOption((Context) activity, getConfig().getDelayedSdkOption(), getConfig().getDelayedSdkOptionValue());
                return Unit.INSTANCE;
            }
        }, config.getDelayedSdkOptionDelay());
    }

    /**
     * Banner teardown used when the banner is switched off. disableBanner clears bannerShown, so
     * re-enabling does not show the banner until showBanner is called again. Controller and layout
     * are nulled so initBanner builds new ones.
     */
    private void unsubscribeBanner() {
        try {
            disableBanner();
            removeBannerView();
            if (bannerController != null) {
                bannerController.destroy();
            }
            bannerController = null;
            bannerLayout = null;
            FAdsLogger.Companion.log("bannerUnsubscribe ");
        } catch (Exception e) {
            FAdsLogger.Companion.log("bannerUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Destroys and forgets the interstitial controller; exceptions are logged so callers such as
     * restartInterstitial continue.
     */
    private void unsubscribeInterstitial() {
        try {
            if (interstitialController != null) {
                interstitialController.destroy();
            }
            interstitialController = null;
            FAdsLogger.Companion.log("interstitialUnsubscribe ");
        } catch (Exception e) {
            FAdsLogger.Companion.log("interstitialUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Deactivates the rewarded controller before destroying it, then forgets it; exceptions are
     * logged.
     */
    private void unsubscribeRewarded() {
        try {
            if (rewardedController != null) {
                rewardedController.setActive(false);
                rewardedController.destroy();
            }
            rewardedController = null;
            FAdsLogger.Companion.log("rewardedUnsubscribe ");
        } catch (Exception e) {
            FAdsLogger.Companion.log("rewardedUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Hides and pauses the banner around a fullscreen ad, then re-checks 3500 ms later on the main
     * thread. Called before a show and again from the close callbacks, so each call schedules its
     * own check.
     */
    private void resetBannerPauseMode() {
        if (bannerEnabled) {
            if (bannerController != null) {
                bannerController.setCustomPause(true);
                bannerController.setContainerVisibility(View.GONE);
            }
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: interstitial closed, app in foreground, nothing showing: pause
                    // lifted and container shown again if bannerShown. A rewarded still showing:
                    // pause lifted but the container stays GONE. App in background: banner stays
                    // paused.
                    if (bannerEnabled &&
                            bannerController != null && FAdsAppState.isInForeground()
                            && !isRewardedSetupPending()
                            && !isRewardedShowing()) {
                        bannerController.setCustomPause(false);
                        if (bannerShown) {
                            bannerController.setContainerVisibility(View.VISIBLE);
                        }
                    } else if (bannerEnabled &&
                            bannerController != null
                            && FAdsAppState.isInForeground()) {
                        bannerController.setCustomPause(false);
                        FAdsLogger.Companion.log("banner reset custom pause mode ");
                    } else {
                        FAdsLogger.Companion.log("banner can't reset custom pause mode ");
                    }
                }
            }, 3500L);
        }
    }

    /**
     * Returns null when the ad-unit-list option is off; otherwise the six configured ad units in a
     * fixed order (banner first, rewarded fifth), empty strings included. The result goes to the
     * SDK initialize call in initRewardedLoader.
     */
    @Nullable
    private ArrayList<String> buildAdUnitList() {
        ArrayList<String> adUnits = null;
        if (config.isAdUnitListEnabled()) {
            adUnits = new ArrayList<>(7);
            adUnits.add(config.getBannerAdUnit());
            adUnits.add(config.getInterstitialAdUnit());
            adUnits.add(config.getThirdAdUnit());
            adUnits.add(config.getFourthAdUnit());
            adUnits.add(config.getRewardedAdUnit());
            adUnits.add(config.getSixthAdUnit());

        }
        return adUnits;
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Reports whether the interstitial controller is showing, false without one; paired with
     * isRewardedShowing to tell whether any fullscreen ad is on screen.
     */
    private boolean isRewardedSetupPending() {
        if (interstitialController == null) return false;
        return interstitialController.isShowing();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    protected boolean isInitializedFlag() {
        return initialized;
    }

    protected boolean isDebugLogEnabled() {
        return config != null && config.isLogEnabled();
    }

    /**
     * Maps the rewarded state to an FAdsAdState code without showing anything. REWARDED means not
     * initialized, no controller, disabled or no ad unit. INTERSTITIAL means the rewarded is
     * showing, or it is loaded while an enabled interstitial shows. UNKNOWN means loaded with
     * nothing showing, and BANNER means neither loaded nor showing. Example: loaded, interstitial
     * idle → UNKNOWN.
     */
    protected int getRewardedState() {
        if (!isInitialized()) {
            FAdsLogger.Companion.log("rewarded can't be shown. module didn't init");
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "fads_not_init");
            return FAdsAdState.REWARDED;
        }
        if (rewardedController == null) {
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "need");
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "rwrd_not_init");
            return FAdsAdState.REWARDED;
        }
        if (!rewardedEnabled) {
            FAdsLogger.Companion.log("rewarded can't be shown. module disabled");
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "fads_disabled");
            return FAdsAdState.REWARDED;
        }
        if (config.getRewardedAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("rewarded can't be shown. adUnit is empty");
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "no_adunit");
            return FAdsAdState.REWARDED;
        }
        // The loaded and showing flags are checked in order: any showing state wins over loaded.
        if (rewardedController.isLoaded() || rewardedController.isShowing()) {
            if (rewardedController.isLoaded() && rewardedController.isShowing()) {
                FAdsLogger.Companion.log("rewarded READY_STATE_SOMETHING_PRESENTED");
                return FAdsAdState.INTERSTITIAL;
            } else if (!rewardedController.isLoaded() && rewardedController.isShowing()) {
                FAdsLogger.Companion.log("rewarded READY_STATE_SOMETHING_PRESENTED");
                return FAdsAdState.INTERSTITIAL;
            } else if (interstitialEnabled && interstitialController != null && rewardedController.isLoaded() && interstitialController.isShowing()) {
                FAdsLogger.Companion.log("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
                return FAdsAdState.INTERSTITIAL;
            } else if (rewardedController.isLoaded()) {
                FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "1");
                FAdsLogger.Companion.log("rewarded READY_STATE_LOADED");
                return FAdsAdState.UNKNOWN;
            }
        } else {
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "1");
            FAdsLogger.Companion.log("rewarded READY_STATE_NOT_CACHED");
            return FAdsAdState.BANNER;
        }
        return FAdsAdState.REWARDED;
    }

    final synchronized FAdsConfig getConfig() {
        return config;
    }

    /**
     * Built once with the first activity's task runner and provider and the listener current then;
     * setListener updates it later and onDestroy drops it.
     */
    private FAdsMaxInterstitialLoader getMaxInterstitialLoader(@NonNull Activity activity) {
        if (maxInterstitialLoader == null) {
            maxInterstitialLoader = new FAdsMaxInterstitialLoader(getTaskExecutor(activity), getActivityProvider(activity), config);
            maxInterstitialLoader.setListener(listener);
        }
        return maxInterstitialLoader;
    }

    /**
     * Same as the interstitial loader, plus the shared ad info provider.
     */
    private FAdsMaxRewardedLoader getMaxRewardedLoader(@NonNull Activity activity) {
        if (maxRewardedLoader == null) {
            maxRewardedLoader = new FAdsMaxRewardedLoader(getTaskExecutor(activity), getActivityProvider(activity), getAdInfoProvider(), config);
            maxRewardedLoader.setListener(listener);
        }
        return maxRewardedLoader;
    }

    /**
     * Lazily built pause controller over the feature flags, shared by every banner, interstitial
     * and rewarded controller; onDestroy keeps it.
     */
    private FAdsAdPauseController getDalvaVelHelper() {
        if (adPauseController == null) {
            adPauseController = new FAdsAdPauseControllerImpl(getInterstitialDelayModel(getConfig()));
        }
        return adPauseController;
    }

    /**
     * Returns the banner loader (FAdsMaxBannerLoader), built once like the other loaders and
     * dropped by onDestroy.
     */
    private FAdsMaxBannerLoader getInterstitialLoader(@NonNull Activity activity) {
        if (maxBannerLoader == null) {
            maxBannerLoader = new FAdsMaxBannerLoader(getTaskExecutor(activity), getActivityProvider(activity), config);
            maxBannerLoader.setListener(listener);
        }
        return maxBannerLoader;
    }

    /**
     * Returns the shared loader set over the banner, interstitial and rewarded loaders, creating
     * missing loaders first. The listener is attached once at creation. setListener updates the
     * three loaders but not the set, and onDestroy leaves the set in place.
     */
    private FAdsMaxLoaderSet getInterstitialController(@NonNull Activity activity) {
        if (maxLoaderSet == null) {
            maxLoaderSet = new FAdsMaxLoaderSetImpl(
                    getInterstitialLoader(activity),
                    getMaxInterstitialLoader(activity),
                    getMaxRewardedLoader(activity)
            ).withListener(listener);
        }
        return maxLoaderSet;
    }

    /**
     * Creates or updates the banner controller and starts it. Requires initialization and a
     * non-empty banner ad unit; otherwise it only tracks the reason. An existing controller is
     * kept unless its extra model, manual delays or ad unit call for recreateBanner, which clears
     * the fields and re-enters this method.
     */
    private void initBanner(final Activity activity) {
        if (!isInitialized()) {
            FAdsLogger.Companion.log("banner can't be init. module didn't init");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_BANNER, "fads_not_init");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_BANNER, "no_consent");
            return;
        }
        if (config.getBannerAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("banner can't be init. adUnit is empty");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_BANNER, "no_adunit");
            return;
        }

        FAdsLogger.Companion.log("banner init called");
        // The container is built once and survives controller updates until recreateBanner,
        // unsubscribeBanner or onDestroy clears it.
        if (bannerLayout == null) {
            FAdsLogger.Companion.log("create layout");
            bannerLayout = new FAdsCustomBannerViewGroup(activity, getInterstitialDelayModel(getConfig()));
            bannerLayout.setTag("main_banner_container");
            bannerLayout.setUpFAdsBackgroundTimeTrackingUseCase(getInterstitialTracker(config));
            bannerLayout.setUpExpandedUseCase(getBannerExpandedModel());
        }
        // Adds the container to the activity only when it has no parent yet, computing the banner
        // size if needed.
        addBannerFrameLayout(activity);
        if (bannerController == null) {
            FAdsLogger.Companion.log("create banner");
            // Cleared so a newly created controller starts with an empty container.
            bannerLayout.removeAllViews();
            // The first enabled flag in this order decides: extra waterfall, two-view timer
            // refresh, single-view timer refresh, default. All four take the same collaborators.
            if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BANNER_EXTRA_WF)) {
                bannerController = new FAdsBannerExtraWaterfall(
                        activity,
                        bannerLayout,
                        config,
                        getInterstitialController(activity),
                        getTaskExecutor(activity),
                        getDalvaVelHelper(),
                        getRewardedInterceptor(),
                        getInterstitialDelayModel(config),
                        getBannerVisibilityModel(activity),
                        getBannerTracker(config),
                        getInterstitialTracker(config),
                        getBannerExpandedModel(),
                        getRewardedAdaptor()
                );
            } else if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                bannerController = new FAdsBannerTwoViewsTimerRefresh(
                        activity,
                        bannerLayout,
                        config,
                        getInterstitialController(activity),
                        getTaskExecutor(activity),
                        getDalvaVelHelper(),
                        getRewardedInterceptor(),
                        getInterstitialDelayModel(config),
                        getBannerVisibilityModel(activity),
                        getBannerTracker(config),
                        getInterstitialTracker(config),
                        getBannerExpandedModel(),
                        getRewardedAdaptor()
                );
            } else if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                bannerController = new FAdsBannerSingleViewTimerRefresh(
                        activity,
                        bannerLayout,
                        config,
                        getInterstitialController(activity),
                        getTaskExecutor(activity),
                        getDalvaVelHelper(),
                        getRewardedInterceptor(),
                        getInterstitialDelayModel(config),
                        getBannerVisibilityModel(activity),
                        getBannerTracker(config),
                        getInterstitialTracker(config),
                        getBannerExpandedModel(), getRewardedAdaptor()
                );
            } else {
                bannerController = new FAdsBannerDefault(
                        activity,
                        bannerLayout,
                        config,
                        getInterstitialController(activity),
                        getTaskExecutor(activity),
                        getDalvaVelHelper(),
                        getRewardedInterceptor(),
                        getInterstitialDelayModel(config),
                        getBannerVisibilityModel(activity),
                        getBannerTracker(config),
                        getInterstitialTracker(config),
                        getBannerExpandedModel(), getRewardedAdaptor()
                );
            }
            bannerController.setListener(listener);
            bannerController.setEnabled(bannerEnabled);
            // Auto-load is switched off for a fresh controller; updateAdaptiveBanner switches it
            // on again when it replaces the banner size.
            getConfig().setAutoLoad(false);
        } else {
            bannerController.setListener(listener);
            bannerController.setEnabled(bannerEnabled);
            // Null or false means the extra model needs no rebuild; only true recreates the banner
            // here.
            final Boolean isFAdsParamsUpdated = bannerController.updateBannerExtraModel(getConfig().getBannerExtraModel());
            if (isFAdsParamsUpdated != null && isFAdsParamsUpdated) {
                FAdsLogger.Companion.log("recreate the banner in case new Banner Extra Model");
                recreateBanner(activity);
            } else {
                FAdsBannerManualDelaysModel newDelays = getConfig().getBannerManualDelays();
                FAdsBannerManualDelaysModel oldDelays = bannerController.getManualDelays();
                // Delays are compared by reference, so an equal but new object still enters this
                // branch. Recreation happens only when swipe or timer activity flips. Example: old
                // null, new with swipe active → true vs false → recreate; both timer-active but
                // different objects → refreshBannerIfNeeded only.
                if (newDelays != oldDelays) {

                    final boolean isNewSwipeActive = newDelays != null && newDelays.isSwipeActive();
                    final boolean isOldSwipeActive = oldDelays != null && oldDelays.isSwipeActive();
                    final boolean isNewTimerActive = newDelays != null && newDelays.isTimerActive();
                    final boolean isOldTimerActive = oldDelays != null && oldDelays.isTimerActive();

                    final boolean isNeedRecreateWF = isNewSwipeActive != isOldSwipeActive
                            || isNewTimerActive != isOldTimerActive;
                    if (isNeedRecreateWF) {
                        FAdsLogger.Companion.log("recreate the banner in case new FAdsBannerManualDelaysModel");
                        recreateBanner(activity);
                    } else {
                        refreshBannerIfNeeded(activity, bannerController);
                    }
                } else {
                    refreshBannerIfNeeded(activity, bannerController);
                }
            }
        }
        // Applied to whatever controller the field holds now, which after a nested recreateBanner
        // is the new one.
        applyBannerTouchBlocking(bannerController);
        FAdsStepTracker.track(FAdsStep.INITIALIZATION_BANNER, "1");
        // Reads bannerController when it runs, so a deferred start uses the controller current at
        // that time and only logs if it has been cleared.
        FAdsAction loadBanner = new FAdsAction() {
            @Override
            public void invoke() {
                if (bannerController != null) bannerController.start();
                else FAdsLogger.Companion.log("banner, FAdsFunctionalInterfaces error: null");
            }
        };
        // With the flag on, the start waits config.getBannerStartDelay() on the delayed executor
        // under TAG_LOAD_BANNER.
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.DELAY_START_AFTER_INITIALIZATION_BANNER)) {
            getDelayedExecutor(activity).runDelayed(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    loadBanner.invoke();
                    return Unit.INSTANCE;
                }
            }, config.getBannerStartDelay(), TAG_LOAD_BANNER);
        } else {
            loadBanner.invoke();
        }
    }

    /**
     * Builds the interstitial controller. An existing controller for the same ad unit is only
     * re-activated and given the config. One for another ad unit only receives the new config and
     * is not replaced. A new controller is created inside clBlock, possibly after a configured
     * delay.
     */
    private void initInterstitial(final Activity activity) {
        if (!isInitialized()) {
            FAdsLogger.Companion.log("interstitial can't be init. module didn't init");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_INTERSTITIAL, "no_consent");
            return;
        }
        if (interstitialController != null && interstitialController.getAdUnit().equals(config.getInterstitialAdUnit())) {
            FAdsLogger.Companion.log("interstitial already initialized");
            // Activation follows enabled and, with the connection-check flag on, connectivity as
            // well.
            interstitialController.setActive(checkConnectionState(enabled));
            interstitialController.updateConfig(config);
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_INTERSTITIAL, "int_already_init");
            return;
        }

        if (interstitialController != null) {
            interstitialController.updateConfig(config);
            return;
        }

        if (!isInitialized()) {
            FAdsLogger.Companion.log("interstitial can't be init. module didn't init");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_INTERSTITIAL, "fads_not_init");
            return;
        }
        if (TextUtils.isEmpty(config.getInterstitialAdUnit())) {
            FAdsLogger.Companion.log("interstitial can't be init. adUnit is empty");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_INTERSTITIAL, "no_adunit");
            return;
        }

        // Creation is wrapped so it can run now or later through the delayed executor with the
        // same steps.
        FAdsAction clBlock = new FAdsAction() {
            @Override
            public void invoke() {
                FAdsLogger.Companion.log("interstitial init called");

                FAdsAction loadInterstitial = new FAdsAction() {
                    @Override
                    public void invoke() {
                        // The first enabled flag wins: fast waterfall, extra waterfall, post-bid,
                        // default. The default variant is the only one built without the task
                        // runner.
                        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.INTERSTITIAL_FAST_WF)) {
                            interstitialController = new FAdsInterstitialFastWaterfall(
                                    activity,
                                    getConfig(),
                                    listener,
                                    getInterstitialController(activity),
                                    getDalvaVelHelper(),
                                    getRewardedInterceptor(),
                                    new FAdsActivityWrapper(activity),
                                    getInterstitialDelayModel(getConfig()),
                                    getTaskExecutor(activity),
                                    getBannerVisibilityModel(activity),
                                    getRewardedBlockingModel(),
                                    getInterstitialTracker(config),
                                    getRewardedAdaptor(),
                                    getRewardedBlockingTracker(activity)
                            );
                            interstitialController.setListener(listener);
                        } else if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.INTERSTITIAL_EXTRA_WF)) {
                            interstitialController = new FAdsInterstitialExtraWaterfall(
                                    activity,
                                    getConfig(),
                                    listener,
                                    null,
                                    getInterstitialController(activity),
                                    getDalvaVelHelper(),
                                    getRewardedInterceptor(),
                                    new FAdsActivityWrapper(activity),
                                    getInterstitialDelayModel(getConfig()),
                                    getTaskExecutor(activity),
                                    getBannerVisibilityModel(activity),
                                    getRewardedBlockingModel(),
                                    getInterstitialTracker(config),
                                    getRewardedAdaptor(),
                                    getRewardedBlockingTracker(activity)
                            );
                            interstitialController.setListener(listener);
                        } else if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_POST_BID_INTERSTITIAL)) {
                            interstitialController = new FAdsInterstitialDalvaVel(
                                    activity,
                                    getConfig(),
                                    listener,
                                    null,
                                    getInterstitialController(activity),
                                    getDalvaVelHelper(),
                                    getRewardedInterceptor(),
                                    new FAdsActivityWrapper(activity),
                                    getInterstitialDelayModel(getConfig()),
                                    getTaskExecutor(activity),
                                    getBannerVisibilityModel(activity),
                                    getRewardedBlockingModel(),
                                    getInterstitialTracker(config),
                                    getRewardedAdaptor(),
                                    getRewardedBlockingTracker(activity)
                            );
                            interstitialController.setListener(listener);
                        } else {
                            interstitialController = new FAdsInterstitialDefault(
                                    activity,
                                    getConfig(),
                                    listener,
                                    null,
                                    getInterstitialController(activity),
                                    getDalvaVelHelper(),
                                    getRewardedInterceptor(),
                                    new FAdsActivityWrapper(activity),
                                    getInterstitialDelayModel(getConfig()),
                                    getBannerVisibilityModel(activity),
                                    getRewardedBlockingModel(),
                                    getInterstitialTracker(config),
                                    getRewardedAdaptor(),
                                    getRewardedBlockingTracker(activity)
                            );
                            interstitialController.setListener(listener);
                        }
                    }
                };
                // With the post-bid flag the DalvaVel initializer runs first and the controller is
                // only created from its completion callback. Until then interstitialController
                // stays null and showInterstitial reports the interstitial as not initialized.
                if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_POST_BID_INTERSTITIAL)) {
                    FAdsDalvaVelInitializer.initialize(activity, getConfig(), new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            loadInterstitial.invoke();
                            return Unit.INSTANCE;
                        }
                    });
                } else {
                    loadInterstitial.invoke();
                }

                // Tracked as soon as clBlock runs, even while controller creation still waits for
                // the DalvaVel callback.
                FAdsStepTracker.track(FAdsStep.INITIALIZATION_INTERSTITIAL, "1");
            }
        };

        // With the flag on, creation waits config.getInterstitialStartDelay() under
        // TAG_LOAD_INTERSTITIAL.
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL)) {
            getDelayedExecutor(activity).runDelayed(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    clBlock.invoke();
                    return Unit.INSTANCE;
                }
            }, config.getInterstitialStartDelay(), TAG_LOAD_INTERSTITIAL);
        } else {
            clBlock.invoke();
        }
    }

    /**
     * Applies display settings with the flag true, whereas hideBannerIfNeeded passes false; a null
     * activity is skipped.
     */
    private void applyDefaultConfig(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.applyDisplaySettings(activity, getTaskExecutor(activity), true);
        }
    }

    /**
     * Returns the step tracker's report string.
     */
    protected String getPlacementName() {
        return FAdsStepTracker.getReport();
    }

    /**
     * Registers the close callback under the key "inter" just before each show. On close the
     * controller is told first. A fresh controller is built unless the post-bid flag is on, and
     * the banner pause is then reset.
     */
    private void subscribeInterstitial() {
        if (interstitialController != null) {
            interstitialController.setCloseCallback("inter", new FAdsCloseCallback() {
                @Override
                public void invoke() {
                    if (interstitialController != null) {
                        interstitialController.onClosed();
                        if (!getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_POST_BID_INTERSTITIAL)) {
                            restartInterstitial();
                        }
                        resetBannerPauseMode();
                    }
                }
            });
        }
    }

    /**
     * One network observer per manager, created with the first activity's task runner; onDestroy
     * does not clear it, so a later initialization reuses it.
     */
    private FAdsNetworkObserver getLifecycleDelegate(Activity activity) {
        if (lifecycleDelegate == null) {
            lifecycleDelegate = FAdsNetworkObserver.Companion.create(activity, getTaskExecutor(activity));
        }
        return lifecycleDelegate;
    }

    /**
     * Resolves the tracked activity from the banner controller, then the interstitial, then the
     * rewarded. It falls back to the activity stored by initSdk, so it is null only when none of
     * them holds one.
     */
    @Nullable
    private Activity getCurrentActivity() {
        if (bannerController != null && bannerController.getActivity() != null) {
            return bannerController.getActivity();
        }
        if (interstitialController != null && interstitialController.getActivity() != null) {
            return interstitialController.getActivity();
        }
        if (rewardedController != null && rewardedController.getActivity() != null) {
            return rewardedController.getActivity();
        }
        return currentActivity;
    }

    /**
     * Single ad info provider shared by the rewarded loader, the time-tracking interceptor and
     * setBannerPosition.
     */
    private FAdsAdInfoProvider getAdInfoProvider() {
        if (adInfoProvider == null) {
            adInfoProvider = new FAdsAdInfoProviderImpl();
        }
        return adInfoProvider;
    }

    /**
     * Time-tracking interceptor over the shared ad info provider; onDestroy clears it so the next
     * controllers get a new one.
     */
    private FAdsTimeTrackingInterceptor getRewardedInterceptor() {
        if (timeTrackingInterceptor == null) {
            timeTrackingInterceptor = new FAdsTimeTrackingInterceptorImpl(getAdInfoProvider());
        }
        return timeTrackingInterceptor;
    }

    /**
     * Wraps the task runner in a scheduler over a task queue. initRewardedLoader calls holdTasks
     * on it before the SDK starts, and MaxInitFinishedAction calls releaseTasks when the SDK is
     * ready. It is built once and not cleared by onDestroy.
     */
    final FAdsDelayExecutor getDelayedExecutor(Activity activity) {
        if (delayExecutor == null) {
            delayExecutor = new FAdsDelayExecutor(getTaskExecutor(activity), new FAdsTaskScheduler(new FAdsTaskQueue()));
        }
        return delayExecutor;
    }

    /**
     * Activity provider built with the first activity passed in; onDestroy clears it so the next
     * caller's activity is used.
     */
    private FAdsActivityProvider getActivityProvider(Activity activity) {
        if (activityProvider == null) {
            activityProvider = new FAdsActivityProviderImpl(activity);
        }
        return activityProvider;
    }

    /**
     * Runner bound through a WeakReference to the first activity, so it does not keep that
     * activity alive. Later activities are ignored until onDestroy releases and clears it.
     */
    final FAdsTaskRunner getTaskExecutor(Activity activity) {
        if (activityHolder == null) {
            activityHolder = new FAdsActivityTaskRunner(new WeakReference<>(activity));
        }
        return activityHolder;
    }

    /**
     * Pauses the banner and deactivates interstitial and rewarded; resumeBannerAndAds undoes this
     * for the tracked activity.
     */
    protected void pauseAds() {
        if (bannerController != null) bannerController.pause();
        if (interstitialController != null) interstitialController.setActive(false);
        if (rewardedController != null) rewardedController.setActive(false);
    }

    /**
     * The config log flag only ever turns on: status || current. The logger follows status
     * directly. Example: true, then false → logger off, but config stays true, so applyLogLevel
     * keeps the network libraries in debug mode.
     */
    protected final void setDebugLogging(boolean status) {
        config.setLogEnabled(status || config.isLogEnabled());
        FAdsLogger.Companion.setEnabled(status);
        applyLogLevel();
    }

    /**
     * Updates the shared privacy state, the SDK and the persisted "fads_grant_consent" flag
     * together. It does not touch consentGranted, which isConsentGranted only consults after
     * asking the SDK.
     */
    protected void grantConsent(final Activity activity, boolean isConsentGranted) {
        FAdsLogger.Companion.log("FAds, grantConsent invoked, isConsentGranted: %s ", isConsentGranted);
        if (isConsentGranted) {
            consentManager.grantConsent();
            FAdsMaxSdk.Companion.grantConsent(activity);
            FAdsUtils.saveFlag(activity, "fads_grant_consent", true);
            FAdsStepTracker.track(FAdsStep.CONSENT_GRANTED, "1");
        } else {
            consentManager.revokeConsent();
            FAdsMaxSdk.Companion.revokeConsent(activity);
            FAdsUtils.saveFlag(activity, "fads_grant_consent", false);
            FAdsStepTracker.track(FAdsStep.CONSENT_GRANTED, "no_mp");
        }
        // Display settings are re-applied after every consent change.
        hideBannerIfNeeded(activity);
    }

    /**
     * Creates the interstitial loader on first use if needed, then returns its revenue.
     */
    protected double getMaxInterstitialRevenue(Activity activity) {
        return getMaxInterstitialLoader(activity).getRevenue();
    }

    /**
     * Only acts with the connection-check flag on. showInterstitial here only computes a state
     * code and tracks steps; nothing is shown.
     */
    private void checkConnectionAndReload() {
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START)) {
            if (interstitialController != null) {
                int cachedAd = showInterstitial(interstitialController.getPlacement());
                // Only a loaded or currently presented interstitial keeps its state.
                if (cachedAd != FAdsAdState.UNKNOWN && cachedAd != FAdsAdState.INTERSTITIAL) {
                    interstitialController.setActive(FAdsConnection.isConnected());
                }
            }
        }
    }

    /**
     * Banner delay model over the config, built once and shared by every banner controller.
     */
    private FAdsBannerDelayModel getBannerTracker(FAdsConfig config) {
        if (bannerDelayModel == null) {
            bannerDelayModel = new FAdsBannerDelayModelImpl(config);
        }
        return bannerDelayModel;
    }


    /**
     * Matches any activity whose simple class name contains "MaxDebugger"; the lifecycle callbacks
     * skip such activities for most work.
     */
    private boolean isMaxDebuggerActivity(Activity activity) {
        return activity.getClass().getSimpleName().contains("MaxDebugger");
    }

    /**
     * The rewarded controller gets the resumed activity even when ads are disabled; everything
     * else needs enabled. The banner resumes with the stored bannerShown and placements.
     * Interstitial and rewarded are activated subject to connectivity and then told they resumed.
     */
    protected void resumeBannerAndAds(Activity activity) {
        if (rewardedController != null) {
            rewardedController.setActivity(activity);
        }
        if (!enabled) return;

        if (bannerController != null) {
            bannerController.resume(bannerShown);
            showBannerIfNeeded(activity, bannerPlacement, bannerPlacementSecondary);
        }
        if (interstitialController != null) {
            interstitialController.setActive(checkConnectionState(true));
            interstitialController.onResumed();
        }
        if (rewardedController != null) {
            rewardedController.setActive(checkConnectionState(true));
            rewardedController.onResumed();
        }
    }

    /**
     * Skips quietly when the banner is switched off or no activity is given.
     */
    private void initBannerIfEnabled(Activity activity) {
        if (!bannerEnabled || activity == null) return;
        FAdsLogger.Companion.log("FAds initilization banner, flag bannerEnabled: %s", bannerEnabled);
        initBanner(activity);
    }

    /**
     * Compares canonical class names, not instances, so two instances of one activity class match.
     * A null activity, or an activity class without a canonical name (anonymous or local), gives
     * false.
     */
    private boolean isCurrentActivity(@Nullable Activity activity) {
        final String activityName = activity != null ? activity.getClass().getCanonicalName() : "";

        if (activityName == null) {
            return false;
        } else {
            if (getCurrentActivity() != null) {
                return activityName.equals(getCurrentActivity().getClass().getCanonicalName());
            } else {
                return false;
            }
        }
    }

    /**
     * Pushes the listener to the existing controllers and loaders. The loader set, the fullscreen
     * helper and the background tracker keep the listener they were built with. onDestroy calls
     * this with null.
     */
    protected final synchronized void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
        if (interstitialController != null) {
            interstitialController.setListener(listener);
        }
        if (bannerController != null) {
            bannerController.setListener(listener);
        }
        if (rewardedController != null) {
            rewardedController.setListener(listener);
        }
        if (maxBannerLoader != null) {
            maxBannerLoader.setListener(listener);
        }
        if (maxInterstitialLoader != null) {
            maxInterstitialLoader.setListener(listener);
        }
        if (maxRewardedLoader != null) {
            maxRewardedLoader.setListener(listener);
        }
    }

    /**
     * Feature flags built once from the config and cleared by onDestroy; the argument only matters
     * on the first call after that. Every flag check in this class goes through here.
     */
    private synchronized FAdsFeatureFlags getInterstitialDelayModel(@NonNull FAdsConfig config) {
        if (configFlags == null) {
            configFlags = new FAdsFeatureFlagsImpl(config);
        }
        return configFlags;
    }

    /**
     * Aligns the banner with the adaptive flag. Without a banner size it is computed first. When
     * the controller's adaptive state differs from the flag, the size is recomputed, auto-load
     * switched on and the banner recreated on the task runner. Example: no controller (false) and
     * flag on (true) → recreate. Returns the height in dp.
     */
    private int updateAdaptiveBanner(Activity activity) {
        boolean bannerHealthState = bannerController != null && bannerController.isAdaptive();
        boolean isAdaptiveEnabledFromFlags = getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        if (getConfig().getBannerSize() == null) {
            updateBannerLayout(activity, isAdaptiveEnabledFromFlags);
        }
        if (bannerHealthState != isAdaptiveEnabledFromFlags) {
            FAdsBannerSizeModel bannerSettings = FAdsMaxSdk.Companion.getBannerSize(activity, isConsentGranted(activity), getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG));
            getConfig().setBannerSize(bannerSettings);
            getConfig().setAutoLoad(true);
            applyAdaptiveBanner(activity);
        }
        return getConfig().getBannerSize().getHeightDp();
    }

    /**
     * Fullscreen helper built once with the feature flags, config, first activity's provider and
     * the listener current at creation.
     */
    private FAdsFullscreenAdHelper getRewardedBlockingTracker(Activity activity) {
        if (fullscreenAdHelper == null) {
            fullscreenAdHelper = new FAdsFullscreenAdHelperImpl(
                    getInterstitialDelayModel(getConfig()),
                    getConfig(),
                    getActivityProvider(activity),
                    listener
            );
        }
        return fullscreenAdHelper;
    }

    /**
     * Lazily built delay checker that showInterstitial asks whether to skip a show.
     */
    private FAdsInterstitialDelayChecker getCcpaHelper() {
        if (ccpaHelper == null) {
            ccpaHelper = new FAdsInterstitialDelayChecker();
        }
        return ccpaHelper;
    }

    /**
     * Rewarded blocking model over the config, shared by every interstitial and rewarded
     * controller.
     */
    private FAdsRewardedBlockingModel getRewardedBlockingModel() {
        if (rewardedBlocking == null) {
            rewardedBlocking = new FAdsRewardedBlockingModelImpl(config);
        }
        return rewardedBlocking;
    }

    /**
     * A paused banner is left alone. Otherwise it is made visible if not on screen and resumed
     * with the stored bannerShown; the two local booleans only feed log lines.
     */
    private void tryShowBannerAfterPause(FAdsBannerController bannerController) {
        FAdsLogger.Companion.log("tryToShowBannerAfterPause, isBannerPause: %s ", bannerController.isPaused());
        if (!bannerController.isPaused()) {
            final boolean isPossibleShowBanner = true;
            FAdsLogger.Companion.log("tryToShowBannerAfterPause isPossibleShowBanner: %s ", isPossibleShowBanner);
            if (!bannerController.isOnScreen()) {
                final boolean isNeedOnScreen = false;
                FAdsLogger.Companion.log("tryToShowBannerAfterPause isNeedOnScreen: %s ", isNeedOnScreen);
                bannerController.setBannerVisibility(View.VISIBLE);
            }
            bannerController.resume(bannerShown);
        } else {
            FAdsLogger.Companion.log("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Visibility model built with the first activity; also receives positions from
     * setBannerPosition.
     */
    private FAdsBannerVisibilityModel getBannerVisibilityModel(Activity activity) {
        if (bannerInitializer == null) {
            bannerInitializer = new FAdsBannerVisibilityModelImpl(activity, config);
        }
        return bannerInitializer;
    }

    /**
     * Ad time model shared by every controller type.
     */
    private FAdsAdTimeModel getRewardedAdaptor() {
        if (rewardedTimeModel == null) {
            rewardedTimeModel = new FAdsAdTimeModelImpl();
        }
        return rewardedTimeModel;
    }

    /**
     * Applies display settings with the flag false; a null activity is skipped.
     */
    private void hideBannerIfNeeded(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.applyDisplaySettings(activity, getTaskExecutor(activity), false);
        }
    }

    /**
     * Expanded-banner use case over the feature flags and config, shared by the banner layout and
     * controllers.
     */
    private FAdsExpandedUseCase getBannerExpandedModel() {
        if (bannerDisplayModel == null) {
            bannerDisplayModel = new FAdsExpandedUseCaseImpl(getInterstitialDelayModel(getConfig()), getConfig());
        }
        return bannerDisplayModel;
    }

    /**
     * Applies SDK-wide settings, then builds the ad types switched on. Stops early, only tracking
     * the reason, when disabled or given no activity.
     */
    private void initAllInternalThings(Activity activity) {
        if (!enabled) {
            FAdsLogger.Companion.log("FAds disabled");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_THIRDPARTY, "fads_disabled");
            return;
        }
        if (activity == null) {
            FAdsLogger.Companion.log("FAds inititlaization error: activity is null");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_THIRDPARTY, "activity_null");
            return;
        }
        attachActivityCallbacks(activity);
        hideBannerIfNeeded(activity);
        // Builds the loader set and its three loaders before any controller asks for them.
        getInterstitialController(activity);
        // CCPA stays applied once either the config or the persisted "ccpa_apply" flag says so.
        config.setCcpaApplied(config.isCcpaApplied() || FAdsUtils.readFlag(activity, "ccpa_apply"));
        FAdsAdapterSettings.apply(activity, config);
        FAdsLogSettings.Companion.apply(getConfig().getLogSettings(), getConfig().isLogEnabled());
        FAdsMaxSdk.Companion.applyTargetingData(activity, config.getTargetingData());
        FAdsMediationSettings.Companion.apply(activity, config, getInterstitialDelayModel(config));
        // Banner init is followed by a replay of any showBanner call made before initialization,
        // which had returned early but stored the request.
        initBannerIfEnabled(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerPlacementSecondary);
        if (interstitialEnabled) {
            initInterstitial(activity);
        }
        if (rewardedEnabled) {
            // Loads only when the controller is neither loading nor loaded. When a controller
            // already exists, initRewarded only updates its config and does not run this action.
            initRewarded(activity, new FAdsAction() {
                @Override
                public void invoke() {
                    if (rewardedController != null) {
                        if (!rewardedController.isLoading() && !rewardedController.isLoaded()) {
                            FAdsLogger.Companion.log("rewarded load called from initAllInternalThings");
                            loadRewardedIfNeeded();
                        }
                    }
                }
            });
        }
    }

    /**
     * Tears down banner, interstitial and rewarded, unregisters lifecycle callbacks and clears cached
     * helpers. The manager is left marked destroyed and not initialized. Each teardown step is
     * wrapped separately so one failure does not skip the rest.
     */
    protected void onDestroy(Activity activity) {
        try {
            if (interstitialController != null) {
                interstitialController.setActive(false);
                interstitialController.destroy();
            }
            interstitialController = null;
        } catch (Exception e) {
            FAdsLogger.Companion.log("onDestroy error: %s ", e.getLocalizedMessage());
        }
        // Rewarded teardown has its own try block inside unsubscribeRewarded.
        unsubscribeRewarded();
        try {
            if (bannerController != null) bannerController.destroy();
            bannerController = null;
        } catch (Exception e) {
            FAdsLogger.Companion.log("onDestroy error: %s ", e.getLocalizedMessage());
        }
        removeBannerView();
        bannerLayout = null;
        currentActivity = null;
        try {
            if (lifecycleCallbacks != null) {
                // The activity is only used to reach the Application that the callbacks were
                // registered on.
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            FAdsLogger.Companion.log("onDestroy error: %s ", e.getLocalizedMessage());
        }

        // Runs after the controllers are nulled, so only the loaders still present receive the
        // null listener before they are dropped below.
        setListener(null);
        FAdsGlobalCallbacks.setCallback((FAdsGlobalCallbacks.Callback) null);
        activityProvider = null;
        maxBannerLoader = null;
        maxInterstitialLoader = null;
        maxRewardedLoader = null;
        // The runner is released before being dropped, so the next getTaskExecutor call builds one
        // for a new activity.
        if (activityHolder != null) {
            activityHolder.release();
        }
        activityHolder = null;
        FAdsSession.getInstance().clear();
        // With initialized false, every init and show method rejects calls until the SDK path runs
        // initialize again.
        initialized = false;
        // Nulled after the lifecycle path removed it, so later attachActivityCallbacks calls
        // register null.
        adLoadCallback = null;
        FAdsConnection.reset();
        configFlags = null;
        timeTrackingInterceptor = null;
        FAdsListenerRegistry.clear();
        destroyed = true;
        FAdsLogger.Companion.log("FAds destroyed");
    }

    /**
     * Lazily created handler on the main looper, used for the banner pause re-check and for
     * posting logInitialization.
     */
    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Removes adLoadCallback from the shared network observer and stops observing for this
     * activity.
     */
    private void unregisterRewardedCallbacks(Activity activity) {
        FAdsNetworkObserver lifecycleDelegate = getLifecycleDelegate(activity);
        lifecycleDelegate.removeListener(adLoadCallback);
        lifecycleDelegate.stop(activity);
    }

    /**
     * Ensures a banner exists and sits in the activity before showing. A missing controller or
     * layout is built by initBanner, and a detached layout is re-added. For a different activity,
     * addBannerFrameLayout is called too, but it only adds when the layout has no parent.
     */
    private void checkBannerState(final Activity activity) {
        if (bannerController == null || bannerLayout == null) {
            initBanner(activity);
        }
        if (bannerLayout != null && bannerLayout.getParent() == null) {
            addBannerFrameLayout(activity);
        }
        if (bannerController != null) {
            if (bannerController.getActivity() != null && !bannerController.getActivity().equals(activity)) {
                addBannerFrameLayout(activity);
            }
            bannerController.setActivity(activity);
            tryShowBannerAfterPause(bannerController);
        }
    }

    /**
     * True when a banner controller exists, its extra-model update reports null, and the extra
     * waterfall flag is on; refreshBannerIfNeeded recreates the banner in that case.
     */
    private boolean isBannerExtraWaterfallActive() {
        return bannerController != null
                && bannerController.updateBannerExtraModel(getConfig().getBannerExtraModel()) == null
                && getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BANNER_EXTRA_WF);
    }

    /**
     * Registers the rewarded close callback under "rewarded" just before each show. On close it
     * always rebuilds the rewarded controller through restartRewarded, then resets the banner
     * pause.
     */
    private void subscribeRewarded() {
        if (rewardedController != null) {
            rewardedController.setCloseCallback("rewarded", new FAdsCloseCallback() {
                @Override
                public void invoke() {
                    if (rewardedController != null) {
                        rewardedController.onClosed();
                        restartRewarded();
                        resetBannerPauseMode();
                    }
                }
            });
        }
    }

    /**
     * CCPA application is sticky: only true is persisted, and the stored flag is OR-ed in.
     * Example: an earlier true saved, now false → config stays applied. With a null activity only
     * isApply counts.
     */
    protected void setCcpaState(Activity activity, boolean isApply) {
        boolean isNeedApply = false;
        if (activity != null) {
            isNeedApply = FAdsUtils.readFlag(activity, "ccpa_apply");
            if (isApply) {
                FAdsUtils.saveFlag(activity, "ccpa_apply", true);
            }
        }
        config.setCcpaApplied(isApply || isNeedApply);
    }

    /**
     * Enabling builds and loads the rewarded only on a switch from off to on; a second enable is
     * ignored. Disabling always tears the controller down.
     */
    protected void setRewardedEnabled(final Activity activity, boolean status) {
        if (!rewardedEnabled && status) {
            rewardedEnabled = status;
            initRewarded(activity, new FAdsAction() {
                @Override
                public void invoke() {
                    loadRewardedIfNeeded();
                }
            });
        } else if (!status) {
            rewardedEnabled = status;
            unsubscribeRewarded();
        }
    }

    /**
     * Returns the banner height in dp from updateAdaptiveBanner, which may recreate the banner as
     * a side effect.
     */
    protected int getConfigCount(Activity activity) {
        return updateAdaptiveBanner(activity);
    }

    /**
     * True only with a banner controller and both adaptive flags (from config and from user) on.
     */
    protected boolean isAdaptiveBannerEnabled() {
        boolean isFromFlagsEnabled = getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        boolean isManualCodeEnabled = getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        return (bannerController != null && isManualCodeEnabled && isFromFlagsEnabled);
    }

    /**
     * Hides the banner view but leaves bannerShown unchanged.
     */
    private void hideBanner() {
        if (bannerController != null) bannerController.setBannerVisibility(View.GONE);
    }

    /**
     * Stopping an activity of another class than the tracked one reports FAdsEndedFullscreen to
     * the listener.
     */
    private void handleActivityStopped(Activity activity) {
        if (!isCurrentActivity(activity)) {
            FAdsListenerUtils.notifyListener(listener, FAdsApplovinMaxListener::FAdsEndedFullscreen);
        }
    }

    /**
     * Same pattern as setRewardedEnabled: only an off-to-on switch builds the banner, and
     * disabling always tears it down and clears the show request.
     */
    protected void setBannerEnabled(Activity activity, boolean flag) {
        if (!bannerEnabled && flag) {
            bannerEnabled = flag;
            initBanner(activity);
        } else if (!flag) {
            bannerEnabled = flag;
            unsubscribeBanner();
        }
    }

    /**
     * Runs on the main handler after initSdk accepted the config. It logs versions and which ad
     * unit is used first, then emits "ad_initialized" to the listener. Next it sets data
     * processing options and log levels. SDK initialization starts last, through
     * initRewardedLoader.
     */
    private void logInitialization(Activity activity, String id, boolean isLoaded) {
        FAdsLogger.Companion.log("FAds Module version: %s", "1.6.8.1");
        FAdsLogger.Companion.log("FAdsApplovinMax version: %s", FAdsApplovinMax.FADS_VERSION);
        if (!config.getBannerAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("adUnit for banner was selected as init adUnit");
        } else if (!config.getInterstitialAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("adUnit for interstitial was selected as init adUnit");
        } else if (!config.getRewardedAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("adUnit for rewarded was selected as init adUnit");
        } else {
            FAdsLogger.Companion.log("All adUnits are empty!!! ");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_APPLOVIN_MAX, "all_empty_adunit");
        }

        if (listener != null) {
            // id is the md5 passed to initSdk.
            final HashMap<String, String> eventMap = FAdsUtils.getEventParams(activity, id, config);
            // ok_cache when initSdk fell back to the cached config, ok_downloaded when JSON was
            // passed in.
            eventMap.put("state", isLoaded ? "ok_cache" : "ok_downloaded");
            listener.FAdsEvent("ad_initialized",
                    eventMap,
                    FAdsEventPriority.DEFAULT.getPriority());
        } else {
            FAdsLogger.Companion.log("Important error, listener is null.");
        }
        try {
            // With limited data use on, the LDU option is passed with fixed values; otherwise an
            // empty option list is set.
            if (config.isLimitedDataUseEnabled()) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
        } catch (NoClassDefFoundError e) {
            FAdsLogger.Companion.log("Facebook NoClassDefFoundError onError: %s ", e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsLogger.Companion.log("AdSettings setDataProcessingOptions error %s ", e.getLocalizedMessage());
        }
        try {
            applyLogLevel();
            if (initialized) {
                FAdsMaxSdk.Companion.setVerboseLogging(activity, isDebugLogEnabled());
            }
        } catch (Exception e) {
            FAdsLogger.Companion.log("setLogInternal error %s ", e.getLocalizedMessage());
        }
        // Started only after the event, options and log levels are set; the ad unit list may be
        // null.
        initRewardedLoader(activity, buildAdUnitList());
    }

    /**
     * Removes and destroys the current banner, then builds a new one through initBanner. Any
     * earlier show request is replayed with the stored placements.
     */
    private void recreateBanner(Activity activity) {
        FAdsLogger.Companion.log("recreateBannerInCaseFAdsParamsUpdated");
        removeBannerView();
        if (bannerController != null) {
            bannerController.destroy();
        }
        bannerController = null;
        bannerLayout = null;
        initBanner(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerPlacementSecondary);
    }

    /**
     * Same pattern as setBannerEnabled, for the interstitial.
     */
    protected void setInterstitialEnabled(Activity activity, boolean status) {
        if (!interstitialEnabled && status) {
            interstitialEnabled = status;
            initInterstitial(activity);
        } else if (!status) {
            interstitialEnabled = status;
            unsubscribeInterstitial();
        }
    }

    /**
     * Shows the rewarded, not just sets placements. It needs a loaded controller and nothing
     * fullscreen on screen. The banner pause and close callback are set up before show so the
     * close path can undo them.
     */
    protected void setRewardedPlacement(@Nullable String placement, @Nullable String placementSecondary) {
        if (rewardedController != null && rewardedController.isLoaded()) {
            if (rewardedController.isShowing() || isRewardedSetupPending()) {
                FAdsLogger.Companion.log("error: rewarded or interstitial show already called ");
                return;
            }
            rewardedController.setShowRequested(true);
            resetBannerPauseMode();
            subscribeRewarded();
            rewardedController.show(placement, placementSecondary);
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "1");
        } else {
            FAdsStepTracker.track(FAdsStep.SHOW_REWARDED, "0");
        }
    }

    /**
     * Computes an FAdsAdState code for the interstitial without showing anything. REWARDED means
     * not ready at all. MREC means skipped by the interstitial delay, and NATIVE means skipped
     * because of the rewarded. The remaining codes mirror getRewardedState: BANNER not cached,
     * INTERSTITIAL something showing, UNKNOWN loaded.
     */
    protected int showInterstitial(@Nullable String interPlacement) {
        long now = SystemClock.elapsedRealtime();
        HashMap<String, String> params = new HashMap<>();
        if (!isInitialized()) {
            FAdsLogger.Companion.log("interstitial can't be shown. module didn't init");
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "fads_not_init");
            return FAdsAdState.REWARDED;
        }
        if (interstitialController == null) {
            FAdsLogger.Companion.log("interstitial can't be shown. interstitial didn't initialize");
            if (getCurrentActivity() != null) {
                params.put("connection", FAdsConnection.getConnectionType(getCurrentActivity(), false));
            }
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "int_not_init");
            return FAdsAdState.REWARDED;
        }
        if (!interstitialEnabled) {
            FAdsLogger.Companion.log("interstitial can't be shown. module disabled");
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "fads_disabled");
            return FAdsAdState.REWARDED;
        }
        if (config.getInterstitialAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("interstitial can't be show. adUnit is empty");
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "no_adunit");
            return FAdsAdState.REWARDED;
        }
        // The checker gets both placements, the current time, last show time, configured delay and
        // whether the interstitial is free to show; true means skip.
        if (!getCcpaHelper().shouldSkip(interPlacement,
                interstitialController.getPlacement(),
                now,
                interstitialController.getLastShowTime(),
                config.getInterstitialDelay(),
                !interstitialController.isShowing(),
                config.getInterstitialDelaySettings()
        )) {
            if (rewardedController == null || rewardedController.isInterstitialAllowed()) {
                // Elapsed times use SystemClock.elapsedRealtime milliseconds. Example: rewarded
                // last shown at 100000, now 130000, delay 60000 → 30000 < 60000 → NATIVE, logged
                // time "30".
                if (rewardedController != null && now - rewardedController.getLastShowTime() < config.getRewardedToInterstitialDelay()) {
                    params.put("time", (now - rewardedController.getLastShowTime()) / 1000 + "");
                    FAdsLogger.Companion.log("interstitial skip by rewarded delay %s ", params);
                    FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "int_skip_rwrd");
                    return FAdsAdState.NATIVE;
                }
                if (!interstitialController.isLoaded() && !interstitialController.isShowing()) {
                    if (getCurrentActivity() != null) {
                        params.put("connection", FAdsConnection.getConnectionType(getCurrentActivity(), false));
                    }

                    FAdsLogger.Companion.log("interstitial state READY_STATE_NOT_CACHED");
                    FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "needed");
                    return FAdsAdState.BANNER;
                } else if (!interstitialController.isLoaded() && interstitialController.isShowing()) {
                    FAdsLogger.Companion.log("interstitial state READY_STATE_SOMETHING_PRESENTED");
                    return FAdsAdState.INTERSTITIAL;
                } else if (rewardedEnabled && rewardedController != null && interstitialController.isLoaded() && rewardedController.isShowing()) {
                    FAdsLogger.Companion.log("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
                    return FAdsAdState.INTERSTITIAL;
                } else if (interstitialController.isLoaded()) {
                    FAdsLogger.Companion.log("interstitial state READY_STATE_LOADED");
                    FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "1");
                    return FAdsAdState.UNKNOWN;
                }
                return FAdsAdState.BANNER;
            } else {
                params.put("time", (now - rewardedController.getLastShowTime()) / 1000 + "");
                FAdsLogger.Companion.log("interstitial skip by rewarded delay %s ", params);
                FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "int_skip_rwrd");
                return FAdsAdState.NATIVE;
            }
        } else {
            params.put("time", (now - interstitialController.getLastShowTime()) / 1000 + "");
            FAdsLogger.Companion.log("interstitial skip by inter delay %s ", params);
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "int_skip_int");
            return FAdsAdState.MREC;
        }
    }

    /**
     * Stores the user identifier on the shared config.
     */
    protected void setUserIdentifier(@Nullable String userIdentifier) {
        if (config != null) config.setUserIdentifier(userIdentifier);
    }

    /**
     * Replays showBanner with the stored placements only if a show was requested.
     */
    private void showBannerIfNeeded(Activity activity, String placement, String placementSecondary) {
        if (bannerShown) showBanner(activity, placement, placementSecondary);
        FAdsLogger.Companion.log("FAds showBannerIfNeed: %s ", bannerShown);
    }

    /**
     * Posts the recreation to the task runner instead of running it inline; a failure is logged.
     */
    private void applyAdaptiveBanner(final Activity activity) {
        getTaskExecutor(activity).post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    recreateBanner(activity);
                } catch (Throwable error) {
                    FAdsLogger.Companion.log("applyAdaptiveBanner error: %s ", error.getLocalizedMessage());
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Only changes the extra settings flag, unlike setDebugLogging.
     */
    protected void setVerboseLogging(boolean flag) {
        FAdsExtraSettings.Companion.setVerbose(flag);
    }

    /**
     * The activity is read before unsubscribeRewarded nulls the controller getCurrentActivity may
     * take it from.
     */
    private void restartRewarded() {
        try {
            final Activity currentActivity = getCurrentActivity();
            unsubscribeRewarded();
            if (currentActivity != null) {
                FAdsLogger.Companion.log("rewarded restartRewarded");
                initRewarded(currentActivity, new FAdsAction() {
                    @Override
                    public void invoke() {
                        loadRewardedIfNeeded();
                    }
                });
            }

        } catch (Exception e) {
            FAdsLogger.Companion.log("rewarded restartRewarded error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * The SDK's stored consent wins; otherwise the local state counts, with null read as not
     * granted.
     */
    protected final boolean isConsentGranted(Activity activity) {
        if (FAdsMaxSdk.Companion.hasUserConsent(activity)) return true;
        return consentGranted != null && consentGranted;
    }

    /**
     * False without a rewarded controller.
     */
    private boolean isRewardedShowing() {
        if (rewardedController == null) return false;
        return rewardedController.isShowing();
    }

    /**
     * Starts SDK initialization with MaxInitCallback as its completion. On a first start delayed
     * tasks are held, and MaxInitFinishedAction releases them.
     */
    private void initRewardedLoader(final Activity activity, @Nullable List<String> adUnits) {
        initInProgress = true;
        if (!initialized) getDelayedExecutor(activity).holdTasks();
        FAdsMaxSdk.Companion.initialize(activity, listener, new MaxInitCallback(activity), config.getInitSettings(), config.getInitParameters(), adUnits, isDebugLogEnabled());
    }

    /**
     * Only with the connection-check flag. A rewarded that is loaded or showing (UNKNOWN or
     * INTERSTITIAL) keeps its state; otherwise it loads only while connected.
     */
    private void checkRewardedConnection() {
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START)) {
            if (rewardedController != null
                    && (getRewardedState() != FAdsAdState.UNKNOWN
                    && getRewardedState() != FAdsAdState.INTERSTITIAL)
            ) {
                rewardedController.setActive(FAdsConnection.isConnected());
            }
        }
    }

    /**
     * Background time tracking built once with the listener, flags and config current at creation;
     * shared by the banner layout and all controllers.
     */
    private FAdsBackgroundTimeTrackingUseCase getInterstitialTracker(FAdsConfig config) {
        if (interstitialTimeModel == null) {
            interstitialTimeModel = new FAdsBackgroundTimeTrackingUseCaseImpl(listener, getInterstitialDelayModel(config), config);
        }
        return interstitialTimeModel;
    }

    /** Callback handed to the MAX SDK initialization. */
    class MaxInitCallback implements FAdsAction {

        final Activity activity;
        /**
         * Exposes the outer manager to MaxInitFinishedAction, which lives in its own class.
         */
        final FAdsManager manager = FAdsManager.this;

        MaxInitCallback(final Activity activity) {
            this.activity = activity;
        }

        /**
         * Hands off to MaxInitFinishedAction, which finishes initialization on the manager.
         */
        @Override
        public void invoke() {
            new MaxInitFinishedAction(this).invoke();
        }
    }

    /**
     * First step of startup. It stores the activity, resolves the config JSON and sets up network
     * callbacks and display settings. It then parses the config into the shared object and, when
     * valid, posts logInitialization, which starts the SDK.
     */
    void initSdk(Activity activity, String json, String version, String md5) {
        // Null or empty json means the cached config is used; the same flag later picks "cache" or
        // "remote" and ok_cache or ok_downloaded.
        boolean takenFromCache = (json == null || json.isEmpty());
        currentActivity = activity;
        json = takenFromCache ? FAdsUtils.getCachedConfig((Context) activity) : json;
        // Consent is copied from the SDK only the first time; a value set earlier through
        // setConsentGrantedState is kept.
        if (consentGranted == null) {
            setConsentGrantedState(FAdsMaxSdk.Companion.hasUserConsent(activity));
        }
        attachActivityCallbacks(activity);
        applyDefaultConfig(activity);
        // Parsing fills the existing config object; an invalid result stops startup before the SDK
        // is touched.
        FAdsUtils.parseConfig(activity, config, json, version, md5, listener);
        if (config == null) {
            FAdsLogger.Companion.log("Default config file not found");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_CONFIG, "defconf_not_found");
            return;
        }
        if (!config.isValid()) {
            FAdsLogger.Companion.log("Default config file corrupted");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_CONFIG, "defconf_corrupted");
            return;
        }
        FAdsStepTracker.track(FAdsStep.INITIALIZATION_CONFIG, takenFromCache ? "cache" : "remote");
        // Posted to the main handler, so SDK initialization starts after initSdk returns.
        FAdsUtils.post(getHandler(), new Runnable() {
            @Override
            public void run() {
                logInitialization(activity, md5, takenFromCache);
            }
        });
    }

    /**
     * Notifies interstitial and rewarded that another activity started; the banner is not touched.
     */
    protected void onPauseAds() {
        if (interstitialController != null) interstitialController.onOtherActivityStarted();
        if (rewardedController != null) rewardedController.onOtherActivityStarted();
    }

    protected void setMediationInfo(String networkName, String networkVersion) {
        FAdsExtraSettings.Companion.setMediationInfo(networkName, networkVersion);
    }

    /**
     * An ad unit change recreates the banner when it is enabled. Otherwise an active extra
     * waterfall also recreates it; else nothing changes.
     */
    private void refreshBannerIfNeeded(Activity activity, @NonNull FAdsBannerController bannerController) {
        if (bannerEnabled && bannerController.isAdUnitChanged(config.getBannerAdUnit())) {
            FAdsLogger.Companion.log("recreate the banner in case new FAdsParams");
            recreateBanner(activity);
        } else if (isBannerExtraWaterfallActive()) {
            FAdsLogger.Companion.log("recreate the banner in case  Banner Extra Model enabled");
            recreateBanner(activity);
        }
    }

    /**
     * Configures banner touch blocking from flags. With size blocking on, either all networks are
     * blocked, or a callback decides per network. With zone blocking on, the layout gets the
     * blocked rectangles and reports blocked clicks. Each switched-off mode is cleared.
     */
    private void applyBannerTouchBlocking(@Nullable final FAdsBannerController bannerController) {
        if (bannerController == null) return;
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BLOCK_BANNER_TOUCH_SIZE)) {
            if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK)) {
                bannerController.setClickProtectionCallback((FAdsValueCallback<Boolean>) null);
                bannerController.enableClickProtection();
                FAdsLogger.Companion.log("[Click blocking] Protection enabled for all networks");
            } else {
                // The value returned when registering the callback decides protection now; later
                // callback invocations switch it on or off.
                setClickBlockingProtection(bannerController, bannerController
                        .setClickProtectionCallback(new FAdsValueCallback<Boolean>() {
                            @Override
                            public void invoke(Boolean isGranted) {
                                setClickBlockingProtection(bannerController, isGranted);
                            }
                        }
                ));
            }
        } else {
            bannerController.disableClickProtection();
        }
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE)) {
            bannerController.setBlockedNetworkCallback(new FAdsValueCallback<String>() {
                @Override
                public void invoke(String network) {
                    // Reads the bannerLayout field when the callback fires.
                    bannerLayout.setUpBlockedNetwork(network);
                }
            });
            bannerLayout.setUpListOfBlockedRectangleCoordinates(getConfig().getBlockedBannerRects());
            bannerLayout.setUpCallbackToDeterminateIfClickIsBlocked(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String network) {
                    if (bannerController != null) {
                        // Each blocked click is tracked with the network name.
                        bannerController.trackEvent("block_banner_touch_rects", "identity", network);
                    }
                    return Unit.INSTANCE;
                }
            });
        } else {
            bannerController.setBlockedNetworkCallback((FAdsValueCallback<String>) null);
            bannerLayout.setUpListOfBlockedRectangleCoordinates(null);
            bannerLayout.setUpCallbackToDeterminateIfClickIsBlocked(null);
        }
    }

    /**
     * Switches click protection on the given controller and logs the choice.
     */
    private void setClickBlockingProtection(@NonNull FAdsBannerController bannerController, boolean isGranted) {
        if (isGranted) {
            FAdsLogger.Companion.log("[Click blocking] Protection enabled");
            bannerController.enableClickProtection();
        } else {
            FAdsLogger.Companion.log("[Click blocking] Protection disabled");
            bannerController.disableClickProtection();
        }
    }

    /**
     * Records the request and placements before any guard, so a call made before initialization or
     * enabling is replayed later by showBannerIfNeeded. The actual show also needs a listener.
     */
    protected void showBanner(final Activity activity, @Nullable String placement, @Nullable String placementSecondary) {
        bannerShown = true;
        bannerPlacement = placement;
        bannerPlacementSecondary = placementSecondary;
        if (!isInitialized()) {
            FAdsLogger.Companion.log("banner can't be added. module didn't init");
            FAdsStepTracker.track(FAdsStep.SHOW_BANNER, "fads_not_init");
            return;
        }

        if (!bannerEnabled) {
            FAdsLogger.Companion.log("banner can't be added. module disabled");
            FAdsStepTracker.track(FAdsStep.SHOW_BANNER, "fads_disabled");
            return;
        }
        if (config.getBannerAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("banner can't be added. adUnit is empty");
            FAdsStepTracker.track(FAdsStep.SHOW_BANNER, "no_adunit");
            return;
        }
        FAdsLogger.Companion.log("banner show called");
        if (listener != null) {
            checkBannerState(activity);
            if (bannerController != null && config.getBannerSize() != null) {
                bannerController.setPlacement(placement);
                bannerController.setCustomData(placementSecondary);
                // The listener receives the banner size's width and height, and only when the
                // container is attached to a parent.
                int gravity = config.getBannerSize().getWidth();
                int bannerLayoutMode = config.getBannerSize().getHeight();
                if (bannerLayout != null && bannerLayout.getParent() != null) {
                    listener.FAdsBannerPosition(bannerLayout, gravity, bannerLayoutMode);
                }
                FAdsStepTracker.track(FAdsStep.SHOW_BANNER, "1");
            }
        } else {
            FAdsStepTracker.track(FAdsStep.SHOW_BANNER, "acitity_null");
        }
    }

    /**
     * Clears the show request even before initialization, so a later init does not show the
     * banner.
     */
    protected void disableBanner() {
        bannerShown = false;
        if (!isInitialized()) return;
        FAdsLogger.Companion.log("banner hide called");
        hideBanner();
    }

    /**
     * Actually shows the interstitial: needs a loaded controller, the app in foreground and
     * nothing fullscreen showing. Banner pause, placement, custom data and the close callback are
     * set up before show.
     */
    protected void showInterstitialAd(@Nullable final String inter, @Nullable final String transactionId) {
        if (interstitialController != null && interstitialController.isLoaded() && FAdsAppState.isInForeground()) {
            if (interstitialController.isShowing() || isRewardedShowing()) {
                FAdsLogger.Companion.log("error: interstitial or rewarded show already called ");
                return;
            }
            interstitialController.setShowRequested(true);
            resetBannerPauseMode();
            interstitialController.setPlacement(inter);
            interstitialController.setCustomData(transactionId);
            subscribeInterstitial();
            interstitialController.show();
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "1");
        } else {
            FAdsStepTracker.track(FAdsStep.SHOW_INTERSTITIAL, "0");
        }
    }

    /**
     * Builds the rewarded controller or refreshes the config of the existing one. On creation,
     * loadedBlock runs right after construction, possibly delayed together with it. Tracking "1"
     * happens even when construction is deferred.
     */
    private void initRewarded(final Activity activity, @NonNull final FAdsAction loadedBlock) {
        if (!isInitialized()) {
            FAdsLogger.Companion.log("rewarded can't be init. module didn't init");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_REWARDED, "fads_not_init");
            return;
        }
        if (!isInitialized()) {
            FAdsLogger.Companion.log("rewarded can't be init. module didn't init");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_REWARDED, "no_consent");
            return;
        }
        if (config.getRewardedAdUnit().isEmpty()) {
            FAdsLogger.Companion.log("rewarded can't be init. adUnit is empty");
            FAdsStepTracker.track(FAdsStep.INITIALIZATION_REWARDED, "no_adunit");
            return;
        }
        // An existing controller only gets the new config; loadedBlock is not run on this path.
        if (rewardedController != null) {
            rewardedController.updateConfig(config);
        } else {
            final FAdsAction block = new FAdsAction() {
                @Override
                public void invoke() {
                    // The extra waterfall flag picks the extra variant; otherwise the default is
                    // built.
                    if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.REWARDED_EXTRA_WF)) {
                        FAdsLogger.Companion.log("rewardedExtra init called");
                        rewardedController = new FAdsRewardedExtraWaterfall(
                                activity,
                                config,
                                listener,
                                getInterstitialController(activity),
                                getDalvaVelHelper(),
                                getRewardedInterceptor(),
                                getInterstitialDelayModel(config),
                                getBannerVisibilityModel(activity),
                                getRewardedBlockingModel(),
                                new FAdsActivityWrapper(activity),
                                getInterstitialTracker(config),
                                getRewardedAdaptor()

                        );
                    } else {
                        FAdsLogger.Companion.log("rewarded init called");
                        rewardedController =
                                new FAdsRewardedDefault(activity, config, listener,
                                        getInterstitialController(activity),
                                        getDalvaVelHelper(),
                                        getRewardedInterceptor(),
                                        getInterstitialDelayModel(config),
                                        getBannerVisibilityModel(activity),
                                        getRewardedBlockingModel(),
                                        new FAdsActivityWrapper(activity),
                                        getInterstitialTracker(config),
                                        getRewardedAdaptor()
                                );
                    }
                }
            };
            if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.DELAY_START_AFTER_INITIALIZATION_REWARDED)) {
                getDelayedExecutor(activity).runDelayed(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        block.invoke();
                        // Activated only in foreground; otherwise resumeBannerAndAds activates it
                        // on the next resume.
                        if (FAdsAppState.isInForeground()) {
                            rewardedController.setActive(enabled);
                        }
                        loadedBlock.invoke();
                        return Unit.INSTANCE;
                    }
                }, config.getRewardedStartDelay(), TAG_LOAD_REWARDED);
            } else {
                block.invoke();
                if (FAdsAppState.isInForeground()) {
                    rewardedController.setActive(enabled);
                }
                loadedBlock.invoke();
            }
        }
        FAdsStepTracker.track(FAdsStep.INITIALIZATION_REWARDED, "1");
    }

    /**
     * Synchronized setter that also mirrors the value into the config.
     */
    protected synchronized void setConsentGrantedState(Boolean isConsentGranted) {
        this.consentGranted = isConsentGranted;
        if (config != null) config.setConsentGranted(isConsentGranted);
    }

    /**
     * Stores the retry count on the shared config.
     */
    protected void setRetryCount(int retryCount) {
        if (config != null) config.setRetryCount(retryCount);
    }

    /**
     * Attaches the container at the bottom, centred horizontally, only when it has no parent. The
     * size is recomputed when missing or when the adaptive flags are not both on. Errors, such as
     * a null container, are logged.
     */
    private void addBannerFrameLayout(final Activity activity) {
        try {
            if (bannerLayout.getParent() == null) {
                boolean isSdkFlagEnabled = getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                        && getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
                if (getConfig().getBannerSize() == null || !isSdkFlagEnabled) {
                    updateBannerLayout(activity, isSdkFlagEnabled);
                }
                int bannerWidth = calculateBannerWidth(activity, config.getBannerSize().getWidth(), isSdkFlagEnabled);
                FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(bannerWidth, config.getBannerSize().getHeight());
                bannerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                bannerLayout.setLayoutParams(bannerLayoutParams);
                activity.addContentView(bannerLayout, bannerLayoutParams);
                FAdsLogger.Companion.log("banner addFrameLayout ok: %s , %s , %s ", bannerLayoutParams.bottomMargin, bannerLayoutParams.width, bannerLayoutParams.height);
            }
        } catch (Exception e) {
            FAdsLogger.Companion.log("banner addFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Screen width in dp within [600, 728), or adaptive mode, gives MATCH_PARENT; otherwise the
     * size's width. Example: 640 dp → MATCH_PARENT; 411 dp or 800 dp without adaptive → the
     * configured width.
     */
    private int calculateBannerWidth(Activity activity, int width, boolean isSdkFlagEnabled) {
        float deviceWidthPixels = FAdsUtils.getScreenWidthDp(activity);
        if ((deviceWidthPixels >= 600 && deviceWidthPixels < 728) || isSdkFlagEnabled) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            return width;
        }
    }

    /**
     * Updates the privacy state, config, persisted flag and SDK together, falling back to the
     * tracked activity when none is given.
     */
    protected void setCcpaConsent(Activity activity, boolean isApply, boolean isOptOut) {
        FAdsLogger.Companion.log("FAds setCCPA isApply: %s , isOptOut: %s ", isApply, isOptOut);
        consentManager.setCcpaApply(isApply);
        consentManager.setCcpaOptOut(isOptOut);
        config.setCcpaOptOut(isOptOut);
        final Activity currentActivity = activity == null ? getCurrentActivity() : activity;
        setCcpaState(currentActivity, isApply);
        FAdsMaxSdk.Companion.setCcpa(currentActivity, isApply, isOptOut);
    }

    /**
     * Asks the SDK for the banner size given consent and adaptive mode, stores it in the config
     * and returns its height in dp.
     */
    private int updateBannerLayout(Activity activity, boolean isAdaptiveEnabled) {
        FAdsBannerSizeModel bannerSettings = FAdsMaxSdk.Companion.getBannerSize(activity, isConsentGranted(activity), isAdaptiveEnabled);
        config.setBannerSize(bannerSettings);
        return bannerSettings.getHeightDp();
    }

    /**
     * Negative margins are ignored; valid ones reach both the visibility model and the ad info
     * provider.
     */
    protected void setBannerPosition(Activity activity, int topMargin) {
        if (topMargin < 0) return;
        getBannerVisibilityModel(activity).setPosition(topMargin);
        getAdInfoProvider().setPosition(topMargin);
    }

    /**
     * Stores the extra data on the shared config.
     */
    protected void setExtraData(String extraData) {
        if (config != null) config.setExtraData(extraData);
    }

    /**
     * With the connection-check flag, state is kept only while connected: flag on and offline →
     * false whatever state was; flag off → state unchanged.
     */
    private synchronized boolean checkConnectionState(boolean state) {
        if (getInterstitialDelayModel(getConfig()).isEnabled(FAdsFeature.CHECK_CONNECTION_BEFORE_WF_START)) {
            return (FAdsConnection.isConnected() && state);
        } else {
            return state;
        }
    }
}
