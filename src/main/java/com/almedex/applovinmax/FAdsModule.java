/*
 * Keeps one ad module's state and drives banner, interstitial and rewarded ads on top of the
 * AppLovin MAX SDK through FadsApplovinNetwork. initConfig loads the config JSON into the shared
 * FAdsParams. onParamsInitialized then runs on the UI thread and startSdkInit begins the SDK
 * start, passing an optional list of ad units. completeInitialization sets the initialized flag,
 * registers activity lifecycle callbacks and creates each format that the set*Active methods
 * enabled. The lifecycle callbacks pause and resume the ads as the bound activity changes, and
 * call destroy when the last activity goes. Flags such as bannerEnabled, bannerShowRequested and
 * initialized, plus lazily built use cases in nullable fields, are shared by all paths; the
 * feature flags read from params choose each adapter implementation.
 */
package com.almedex.applovinmax;

import com.almedex.admobmediation.FadsCommonKeys;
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

import androidx.annotation.NonNull;

import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper;
import com.almedex.applovinmax.banner.BannerAPI;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel;
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.banner.data.FAdsBannerSize;
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase;
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCaseImpl;
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase;
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCaseImpl;
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsBannerCTRPAdUnitEvaluator;
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase;
import com.almedex.applovinmax.banner.presentation.FAdsBanner;
import com.almedex.applovinmax.banner.presentation.FAdsBannerWFAdapterImpl;
import com.almedex.applovinmax.banner.presentation.FAdsCustomBannerViewGroup;
import com.almedex.applovinmax.banner.presentation.FAdsPrecacheMultipleBanner;
import com.almedex.applovinmax.banner.presentation.FAdsPrecacheSingleBanner;
import com.almedex.applovinmax.feature.reporting.FadsUserAdjustReporting;
import com.almedex.applovinmax.feature.reporting.FadsUserLtv2Reporting;
import com.almedex.applovinmax.feature.reporting.FadsUserLtvReporting;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommon;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI;
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider;
import com.almedex.applovinmax.featureprovider.FeatureFlagProviderImpl;
import com.almedex.applovinmax.featureprovider.FeatureFlags;
import com.almedex.applovinmax.logs.LogManager;
import com.almedex.applovinmax.networks.PubmaticNetworks;
import com.almedex.applovinmax.networks.applovin.FAdsAppLovinCommunicatorSubscriber;
import com.almedex.applovinmax.networks.bidmachine.BidMachineNetwork;
import com.almedex.applovinmax.segmentation.byadunit.FadsWaterfallSegmentationByAdUnit;
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams;
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnit;
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI;
import com.almedex.applovinmax.system.ConnectivityProvider;
import com.almedex.applovinmax.system.FAdsDateTimeManager;
import com.almedex.applovinmax.system.FAdsDateTimeManagerImpl;
import com.almedex.applovinmax.system.FAdsSystemClockImpl;
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCaseImpl;
import com.almedex.applovinmax.usecases.FAdsCountDaysFromInstallUseCase;
import com.almedex.applovinmax.usecases.FAdsCountDaysFromInstallUseCaseImpl;
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCaseImpl;
import com.almedex.applovinmax.usecases.FAdsEventImmediatelyUseCase;
import com.almedex.applovinmax.usecases.FAdsInterstitialPlacementsDelaysUseCase;
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCase;
import com.almedex.applovinmax.usecases.FAdsInterstitialReportingThresholdUseCaseImpl;
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase;
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCaseImpl;
import com.almedex.applovinmax.usecases.FAdsSequentialCachingUseCase;
import com.almedex.applovinmax.usecases.FAdsWaterFallsInitializationUseCase;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the state of the ads module and drives the banner, interstitial and rewarded ads.
 */
class FAdsModule {

    /**
     * Receives SDK events and callbacks. setListener pushes a new value into every adapter and
     * reporter that already exists; adapters built later take whichever value is current when
     * their constructor runs.
     */
    FAdsApplovinMaxListener listener;
    @Nullable
    private BannerAPI banner;
    @Nullable
    private FAdsAdInterstitialAdapter interstitialAdapter;
    @Nullable
    FAdsAdRewardedAdapter rewardedAdapter;
    /**
     * The view group that holds the banner views. addBannerFrameLayout adds it to the activity
     * content. It is cleared together with banner in recreateBanner, destroyBanner and destroy, so
     * the next createBanner builds a new container.
     */
    private FAdsCustomBannerViewGroup bannerContainer;
    private Handler mainHandler;
    /**
     * A non-null value means the callbacks are already registered on the Application.
     * registerLifecycleCallbacks uses this to skip a second registration, and destroy unregisters
     * and clears it.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
    /**
     * A null value means tablet mode is still unknown. initConfig fills it from the detected value
     * only in that case, so a value passed to setTablet before initConfig is kept.
     */
    @Nullable
    private Boolean isTablet;
    /**
     * Gates initAllInternalThings and onResumeAds, and is the value passed to setActive when
     * createInterstitial and initRewarded activate adapters.
     */
    private boolean sdkEnabled = true;
    @NonNull
    private final FAdsParams params = new FAdsParams();
    /**
     * Built lazily by getSystemStorage from the first activity given. Shared by the LTV, LTV2,
     * Adjust and threshold reporters, and cleared by destroy.
     */
    @Nullable
    private FadsSystemStorage systemStorage = null;
    /**
     * Changed only by setBannerActive. createBanner runs from that method, from
     * createBannerIfEnabled during init and from the recreate paths. showBanner stops early while
     * this is false.
     */
    private boolean bannerEnabled = false;
    /**
     * Records that the host asked for the banner. It stays true even when showBanner returns early
     * before init or while the banner is disabled, so showBannerIfNeeded can replay the request on
     * resume, after init and after a recreate. Only hideBannerInternal clears it.
     */
    private boolean bannerShowRequested = false;
    /**
     * Changed only by setInterstitialActive. initAllInternalThings creates the interstitial when
     * this is true, and getInterstitialState reports NOT_ENABLED while it is false.
     */
    private boolean interstitialEnabled = false;
    private boolean rewardedEnabled = false;
    /**
     * Set to true when startSdkInit begins the SDK start, and back to false at the top of
     * completeInitialization.
     */
    private boolean initStarted = false;
    /**
     * True from completeInitialization until destroy. isInitialized() reads it, and every create,
     * show and state method checks that first.
     */
    boolean initialized = false;
    /**
     * Set once by destroy and never cleared here; isDestroyed() reports it.
     */
    private boolean destroyed;
    /**
     * The shared consent and CCPA state object. setConsent and setCcpa write to it, and
     * completeInitialization logs its values.
     */
    private final FAdsPersonalManagerAPI personalManager = FAdsPersonalManager.INSTANCE;
    @Nullable
    private FadsUserLtvReporting ltvReporting = null;
    @Nullable
    private FadsUserLtv2Reporting ltv2Reporting = null;
    @Nullable
    private FadsUserAdjustReporting adjustReporting = null;
    @Nullable
    private FadsUserReportingCommonAPI userReportingCommon = null;
    @Nullable
    private FadsTaskExecutor taskExecutor = null;
    @Nullable
    private FAdsDateTimeManager dateTimeManager;
    @Nullable
    private FAdsRevenueResolverUseCase revenueResolver = null;
    @Nullable
    private FAdsCustomAdImpressionUseCase impressionUseCase = null;
    @Nullable
    private FAdsCountDaysFromInstallUseCase daysFromInstallUseCase = null;
    @Nullable
    private FAdsSegmentationWfUseCaseByAdUnitAPI segmentationUseCase = null;
    @Nullable
    private FeatureFlagProvider featureFlagProvider = null;
    @Nullable
    private ConnectivityProvider connectivityProvider = null;
    @Nullable
    private FAdsAppLovinCommunicatorSubscriber communicatorSubscriber = null;
    @Nullable
    private FAdsWaterFallsInitializationUseCase waterfallInitUseCase = null;
    @Nullable
    private FAdsBannerPrecacheTimeUseCase precacheTimeUseCase = null;
    @Nullable
    private FAdsBackgroundTimeTrackingUseCase backgroundTimeUseCase = null;
    @Nullable
    private FAdsPrepareParamsForEventUseCase prepareParamsUseCase = null;
    @Nullable
    private FAdsBannerExpandedUseCase bannerExpandedUseCase = null;
    @Nullable
    private FAdsInterstitialReportingThresholdUseCase reportingThresholdUseCase = null;
    private FAdsInterstitialPlacementsDelaysUseCase placementsDelaysUseCase = null;
    @Nullable
    private FAdsMibeFenWrapper mibeFenWrapper;
    @Nullable
    private FAdsJaldaVikProtectionUseCase ctrProtectionUseCase = null;
    /**
     * The fallback getCurrentActivity returns when no adapter holds an activity. initConfig sets
     * it and destroy clears it.
     */
    @Nullable
    private Activity lastActivity = null;

    /**
     * The tag from the last showBanner call. showBannerIfNeeded reuses it, together with
     * bannerPlacement, when it replays the show after a resume, after init or after a recreate.
     */
    @Nullable
    protected String bannerAnalyticsTag;
    @Nullable
    private String bannerPlacement;

    /**
     * On every network state change, this refreshes the stored connection type and checks again
     * whether the interstitial and rewarded adapters should be active. unsubscribeConnectivity
     * removes it, and destroy then sets the field to null.
     */
    @Nullable
    private ConnectivityProvider.ConnectivityStateListener connectivityListener = new ConnectivityProvider.ConnectivityStateListener() {
        @Override
        public void onStateChange(@NonNull ConnectivityProvider.NetworkState state) {
            updateConnectionType(getCurrentActivity());
            checkConnectionBeforeInterstitial();
            checkConnectionBeforeRewarded();
        }
    };

    /**
     * Marks the module as initialized and starts the enabled ad formats.
     *
     * @param activity Activity in which module is initialized.
     */
    final void completeInitialization(final Activity activity) {
        // initialized is set before any other step so that the isInitialized() guards in
        // initAllInternalThings and in the create methods pass. The delayed startup check runs
        // before the listener check, so it is scheduled even when the method returns early below.
        initStarted = false;
        initialized = true;
        runDelayedStartCheck(activity);
        // Without a listener, the method stops here. The communicator subscription, lifecycle
        // callbacks, storage init and format creation are all skipped, and FAdsMaxInitialized is
        // never reported for this run.
        if (listener == null) {
            String message = "FAds initilization error: listener is null. Use setListener before initialization";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_APPLOVIN_MAX, "mp_er_listener");
            return;
        }

        // The communicator subscriber is created only once. A later setListener() passes the new
        // listener to it.
        if (communicatorSubscriber == null) {
            communicatorSubscriber = new FAdsAppLovinCommunicatorSubscriber();
            communicatorSubscriber.setListener(listener);
            FadsApplovinNetwork.Companion.subscribeOnApplovinCommunicator(activity, communicatorSubscriber);
        }

        FAdsLogger.storeLog(FAdsState.INITIALIZATION_APPLOVIN_MAX, "1");
        LogManager.Companion.writeLogs("FAds initialized, canCollectPersonalInformation: %s ",
                personalManager.canCollectPersonalInformation());
        LogManager.Companion.writeLogs("FAds ccpaOptOut: %s ", personalManager.ccpaOptOut());
        LogManager.Companion.writeLogs("FAds isConsentAgree: %s ", personalManager.isConsentAgree());
        LogManager.Companion.writeLogs("Is consent granted: %s ", personalManager.isConsentAgree());
        // Gives the waterfall event sender the current listener and the shared params. destroy
        // undoes this through FadsWaterFallEventSenderUseCase.clear().
        FadsWaterFallEventSenderUseCase.initListener(listener, params);
        // Only the first call registers the callbacks. Later calls find activityLifecycleCallbacks
        // set and return, so a repeated completeInitialization does not register twice.
        registerLifecycleCallbacks(activity);
        FAdsUtils.initPersistanceStorage(activity);
        if (isInitialized()) {
            // Creates banner, interstitial and rewarded objects for the formats that were already
            // enabled through setBannerActive, setInterstitialActive or setRewardedActive.
            initAllInternalThings(activity);
        } else {
            LogManager.Companion.writeLogs("waiting for ApplovinMAX initialization...");
            FAdsLogger.storeLog(FAdsState.WAITING_CONSENT, "waiting");
        }

        // Reported after the format objects have been requested. Some of them may still be waiting
        // behind their start delay at this point.
        listener.FAdsMaxInitialized();
        // The event assert check runs only when the config asks for it, and it uses the shared
        // task executor and the current listener.
        if (params.isEventAssert()) {
            FAdsEventAssertChecker.check(activity, getTaskExecutor(activity), listener);
        }

        // Schedules the debugger and test mode setup on the UI thread, after the pause that params
        // configure.
        enableTestModeDelayed(activity);
    }

    /**
     * Called by the interstitial fail-to-show timer unless the post-bid flag is on. The adapter is
     * destroyed first so that createInterstitial finds the field null and builds a new one. If no
     * activity is known, the interstitial stays destroyed until createInterstitial runs again. It
     * catches Throwable, so even an Error raised during the rebuild is only logged.
     */
    private void restartInterstitial() {
        try {
            final Activity activity = getCurrentActivity();
            destroyInterstitial();
            if (activity != null) {
                LogManager.Companion.writeLogs("interstitial restartInterstitial");
                createInterstitial(activity);
            }
        } catch (Throwable e) {
            LogManager.Companion.writeLogs("interstitial restartInterstitial error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Called by the rewarded fail-to-show timer. It destroys the adapter and builds a new one,
     * passing loadRewarded as the after-init action so the new adapter starts loading at once,
     * provided rewarded is still enabled.
     */
    private void restartRewarded() {
        try {
            final Activity activity = getCurrentActivity();
            destroyRewarded();
            if (activity != null) {
                LogManager.Companion.writeLogs("rewarded restartRewarded");
                initRewarded(activity, this::loadRewarded);
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("rewarded restartRewarded error: %s ", e.getLocalizedMessage());
        }
    }

    //region Lifecycle
    private void registerLifecycleCallbacks(final Activity activity) {
        // Registers once, on the Application, so the callbacks see every activity of the app and
        // not only the one passed here.
        if (activity == null) {
            return;
        }
        if (activityLifecycleCallbacks != null) {
            return;
        }

        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // Starts at 1 to count the activity passed in, which already existed before
            // registration. Created activities add one and destroyed ones subtract one; debugger
            // activities are skipped both ways. Example: start activity plus one more opened gives
            // 2; destroying both gives 0, and the module is then destroyed.
            private int activityCount = 1;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if (isMaxDebuggerActivity(activity)) {
                    return;
                }
                activityCount++;
                LogManager.Companion.writeLogs("activity created: %s ", activity.getClass().getName());
                // Each new activity adds the shared connectivity listener again and subscribes to
                // network state for that activity.
                addConnectivityListener(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (isMaxDebuggerActivity(activity)) {
                    return;
                }
                LogManager.Companion.writeLogs("activity started: %s ", activity.getClass().getName());
                // When an activity other than the bound one starts, the pending fail-to-show
                // timers of both fullscreen adapters are cancelled. Their callbacks, which restart
                // the adapters, then never fire.
                if (!activity.equals(getCurrentActivity())) {
                    cancelFailTimers();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Matches by class name and runs before the debugger filter. Background time
                // tracking and the CTR protection use case record the return to the app when an
                // activity of the current class resumes.
                if (isSameActivity(activity)) {
                    getBackgroundTimeUseCase(params).returnToTheApp();
                    getCtrProtectionUseCase(getCurrentActivity()).returnToTheApp();
                }

                if (isMaxDebuggerActivity(activity)) {
                    return;
                }
                LogManager.Companion.writeLogs("activity resumed:%s ", activity.getClass().getName());
                // Matches by object identity. Only the activity the ads are bound to resumes the
                // ads and subscribes to network state.
                if (activity.equals(getCurrentActivity())) {
                    onResumeAds(activity);
                    getConnectivityProvider(activity).subscribeOnNetworkState(activity);
                    updateConnectionType(activity);
                }
            }

            @Override
            public void onActivityPreStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isMaxDebuggerActivity(activity)) {
                    return;
                }
                LogManager.Companion.writeLogs("activity paused: %s ", activity.getClass().getName());
                // Only the bound activity pauses the ads and drops its network state subscription.
                // Pauses of other activities, such as one opened over it, leave the ads running.
                if (activity.equals(getCurrentActivity())) {
                    pauseAds();
                    getConnectivityProvider(activity).unSubscribeNetworkState(activity);
                    updateConnectionType(activity);
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {

                // Runs for every stopped activity, debugger ones included, before any filter. The
                // matching returnToTheApp happens only on the resume of an activity of the current
                // class.
                getBackgroundTimeUseCase(params).leaveTheApp();
                getCtrProtectionUseCase(getCurrentActivity()).leaveTheApp();


                if (isMaxDebuggerActivity(activity)) {
                    return;
                }
                LogManager.Companion.writeLogs("activity stopped: %s ", activity.getClass().getName());
                onActivityStoppedCheck(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isMaxDebuggerActivity(activity)) {
                    return;
                }
                activityCount--;
                LogManager.Companion.writeLogs("activity destroyed: %s ", activity.getClass().getName());
                LogManager.Companion.writeLogs("activity count: %s ", activityCount);
                // An activity that is being recreated, for example on rotation, does not destroy
                // the module even at count 0. Its new instance is created again and raises the
                // count.
                if (activityCount <= 0 && !activity.isChangingConfigurations()) {
                    unsubscribeConnectivity(activity);
                    destroy(activity);
                }
            }

        };
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }
    //endregion


    private boolean isMaxDebuggerActivity(Activity activity) {
        // Matches by simple class name, so any activity whose simple name contains "MaxDebugger"
        // is ignored by the counting and ad handling above.
        String className = activity.getClass().getSimpleName();
        return className.contains("MaxDebugger");
    }

    private boolean isSameActivity(Activity activity) {
        // Compares class names, so a new instance of the same activity class counts as the same.
        // If either activity is null, the result is false.
        if (activity == null || getCurrentActivity() == null) {
            return false;
        }
        String nameNew = activity.getClass().getName();
        String nameCurr = getCurrentActivity().getClass().getName();
        return nameNew.equals(nameCurr);
    }

    /**
     * Compares canonical names. getCanonicalName returns null for anonymous and local classes, and
     * such an activity never counts as the same here.
     */
    private boolean isSameCanonicalActivity(@Nullable Activity activity) {
        String nameNew = "";
        if (activity != null) {
            nameNew = activity.getClass().getCanonicalName();
        }
        if (nameNew == null || getCurrentActivity() == null) {
            return false;
        }
        String nameCurr = getCurrentActivity().getClass().getCanonicalName();
        return nameNew.equals(nameCurr);
    }

    // Reports the end of a fullscreen ad when another activity than the current one stops.
    private void onActivityStoppedCheck(Activity activity) {
        // Fires FAdsEndedFullscreen whenever a stopped activity's canonical class differs from the
        // current one. The helper calls it only when a listener is set.
        if (!isSameCanonicalActivity(activity)) {
            FAdsNullabilityExtensionKt.objectNotNull(listener, FAdsApplovinMaxListener::FAdsEndedFullscreen);
        }
    }

    /**
     * Pauses the banner and deactivates the interstitial and rewarded ads.
     */
    protected void pauseAds() {
        // Each part is checked for null, because any format may be disabled or not yet created.
        // onResumeAds reverses these steps.
        if (banner != null) {
            banner.onPause();
        }
        if (interstitialAdapter != null) {
            interstitialAdapter.setActive(false);
        }
        if (rewardedAdapter != null) {
            rewardedAdapter.setActive(false);
        }
    }

    /**
     * Resumes the ads after {@link #pauseAds()}.
     *
     * @param activity an activity that needs to be resumed
     */
    protected void onResumeAds(Activity activity) {
        // The rewarded adapter gets the resumed activity before the sdkEnabled check, so it is
        // updated even when the rest of the resume is skipped.
        if (rewardedAdapter != null) {
            rewardedAdapter.setActivity(activity);
        }
        if (!sdkEnabled) {
            return;
        }
        if (banner != null) {
            // banner.onResume is told whether a show was requested. showBannerIfNeeded then
            // replays showBanner with the last placement and tag, which also moves the container
            // to this activity if needed.
            banner.onResume(bannerShowRequested);
            showBannerIfNeeded(activity, bannerPlacement, bannerAnalyticsTag);
        }
        if (interstitialAdapter != null) {
            // An adapter becomes active again only if the connection check passes, which matters
            // only when CHECK_CONNECTION_BEFORE_WF_START is on. The protection for a missing
            // closed callback is re-enabled on each resume.
            interstitialAdapter.setActive(isRewardedConnectionReady(true));
            interstitialAdapter.enableProtectionInCaseClosedStateNotReceived();
        }
        if (rewardedAdapter != null) {
            rewardedAdapter.setActive(isRewardedConnectionReady(true));
            rewardedAdapter.enableProtectionInCaseClosedStateNotReceived();
        }
    }


    protected void setUserId(@Nullable String userID) {
        if (params != null) {
            // Stored in the shared params; startSdkInit passes params.getUserIdFromClient() to the
            // SDK start.
            params.fadsSetUserId(userID);
        }
    }

    protected void setTestDeviceAdvertisingId(@Nullable String advertisingId) {
        // Stored in params; startSdkInit passes params.getTestDeviceAdvertisingId() to the SDK
        // start, so this must be set before initialization to have an effect there.
        if (params != null) {
            params.setUpTestDeviceAdvertisingId(advertisingId);
        }
    }


    protected boolean isLogEnabled() {
        return params != null && params.isLog();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The interstitial, banner and unregister steps each have their own try block, so a failure in
     * one still lets the rest of the teardown run. Afterwards initialized is false, so every
     * create, show and state method rejects calls until a new init completes.
     */
    protected void destroy(Activity activity) {

        try {
            if (interstitialAdapter != null) {
                interstitialAdapter.setActive(false);
                interstitialAdapter.destroy();
            }
            interstitialAdapter = null;
        } catch (Exception e) {
            LogManager.Companion.writeLogs("onDestroy error: %s ", e.getLocalizedMessage());
        }
        try {
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
        } catch (Exception e) {
            LogManager.Companion.writeLogs("onDestroy error: %s ", e.getLocalizedMessage());
        }
        // Runs before bannerContainer is cleared, because it needs the container to reach its
        // parent view.
        removeBannerFrameLayout();
        bannerContainer = null;
        lastActivity = null;
        try {
            if (activityLifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                activityLifecycleCallbacks = null;
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("onDestroy error: %s ", e.getLocalizedMessage());
        }
        // Pushes null to the adapters and reporters that still exist. The communicator subscriber
        // keeps its last listener, because setListener only forwards non-null values to it.
        setListener(null);
        destroyRewarded();
        FAdsWaterfall.setEventListener(null);
        systemStorage = null;
        ltvReporting = null;
        ltv2Reporting = null;
        adjustReporting = null;
        if (taskExecutor != null) {
            // Stops all tasks before dropping the executor. The next getTaskExecutor call builds a
            // new executor around the activity it is given.
            taskExecutor.stopAll();
        }
        taskExecutor = null;
        FadsTasksManager.getInstance().stopBackgroundThread();
        initialized = false;
        connectivityListener = null;
        FAdsConnectivity.clearConnectivityManager();
        // Cleared so the next getFeatureFlagProvider call builds a provider from params again.
        featureFlagProvider = null;
        impressionUseCase = null;
        FadsWaterFallEventSenderUseCase.clear();
        destroyed = true;
        LogManager.Companion.writeLogs("FAds destroyed");
    }

    /**
     * Applies the user's GDPR consent decision.
     */
    protected void setConsent(Activity activity, final boolean isConsentApproved) {
        // Both branches update the personal manager, the AppLovin network consent and the stored
        // "fads_grant_consent" flag, so all three agree. The connection type is refreshed
        // afterwards.
        LogManager.Companion.writeLogs("FAds, grantConsent invoked, isConsentGranted: %s ", isConsentApproved);
        if (isConsentApproved) {
            personalManager.grantConsent();
            FadsApplovinNetwork.Companion.grantConsent(activity);
            FAdsUtils.storeBool(activity, "fads_grant_consent", true);
            FAdsLogger.storeLog(FAdsState.CONSENT_GRANTED, "1");
        } else {
            personalManager.removeConsent();
            FadsApplovinNetwork.Companion.removeConsent(activity);
            FAdsUtils.storeBool(activity, "fads_grant_consent", false);
            FAdsLogger.storeLog(FAdsState.CONSENT_GRANTED, "no_mp");
        }
        updateConnectionType(activity);
    }

    protected void setCcpa(Activity activity, final boolean isApplies, final boolean optOut) {

        // The applies and opt-out values reach the personal manager and params before the activity
        // fallback. So even if no activity can be found, params and the personal manager still
        // hold the new values.
        LogManager.Companion.writeLogs("FAds setCCPA isApply: %s , isOptOut: %s ", isApplies, optOut);
        personalManager.setCcpaApplies(isApplies);
        personalManager.setCcpaOptOut(optOut);
        params.setCcpaOptOut(optOut);
        if (activity == null) {
            activity = getCurrentActivity();
        }
        // With a null activity, storeCcpaApply skips the stored flag but still updates params, and
        // setCCPA is given null.
        storeCcpaApply(activity, isApplies);
        FadsApplovinNetwork.Companion.setCCPA(activity, isApplies, optOut);
    }

    //region Ltv2
    protected double getLtv2UserValue(Activity activity) {
        // Builds the LTV2 reporter on first use with this activity's executor and storage, then
        // returns its current user value.
        return getLtv2Reporting(activity).getLTV2UserValue();
    }
    //endregion

    protected String getEventsJson() {
        // Returns the module's event log, that is the entries written through FAdsLogger.storeLog,
        // as JSON.
        return FAdsLogger.toJSON();
    }

    //region Common
    protected Handler getMainHandler() {
        // Created on first use and bound to the main looper. Both the config continuation in
        // initConfig and the delayed banner unpause post to it.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private void enableTestModeDelayed(Activity activity) {
        if (activity == null || params == null) {
            return;
        }
        // Runs on the UI thread after params.getMediationTimeOutPauseBeforeShowDebugger(). The
        // debugger flags are read from params when the task runs, not when it is scheduled, so
        // config loaded in between is used.
        getTaskExecutor(activity).runOnUiThread(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                FadsApplovinNetwork.Companion.enableTestMode(activity,
                        getParams().getCreativeDebuggerEnabled(),
                        getParams().isShowMediationDebugger());
                return Unit.INSTANCE;
            }
        }, params.getMediationTimeOutPauseBeforeShowDebugger());

    }

    protected final void setLogEnabled(boolean isLogEnable) {
        // The params log flag and LogManager both follow the value passed here.
        params.setLog(isLogEnable);
        LogManager.Companion.isLogEnabled(isLogEnable);
        // Passes the new setting on to the bundled third-party SDK loggers and, once initialized,
        // to the AppLovin verbose log.
        applyLogLevel();
    }

    protected final boolean isTablet(Activity activity) {
        // True when either the detected value or a value forced through setTablet(true) says
        // tablet. setTablet(false) cannot override a detected tablet.
        return FadsApplovinNetwork.Companion.isTablet(activity) || (isTablet != null && isTablet);
    }

    private int getAdaptiveBannerHeight(Activity activity) {
        boolean isAdaptive = false;
        if (banner != null) {
            isAdaptive = banner.isBannerAdaptive();
        }
        // If the existing banner's adaptive mode differs from the config flag, the size is
        // recomputed and the banner is recreated on the UI thread. With no banner, nothing is
        // recreated.
        final boolean isBannerAdaptiveFromConfig = getFeatureFlagProvider(
                getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

        // With no size stored yet, one is computed from the config's adaptive flag so that the
        // height returned below is defined.
        if (getParams().getfAdsBannerSize() == null) {
            calculateBannerSize(activity, isBannerAdaptiveFromConfig);
        }

        // Example: the banner was built non-adaptive and the config flag now says adaptive. A new
        // size is computed and stored, the client adaptive flag is set, and a rebuild of the
        // banner is posted to the UI thread.
        if (banner != null && isAdaptive != isBannerAdaptiveFromConfig) {
            FAdsBannerSize size = FadsApplovinNetwork.Companion.calculateBannerSize(activity,
                    isTablet(activity),
                    getFeatureFlagProvider(getParams()).isFeatureEnabled(
                            FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)
            );
            getParams().setFAdsBannerSize(size);
            getParams().setIsFAdsEnableAdaptiveBannerFromClient(true);
            applyAdaptiveBanner(activity);
        }
        // The dp height of the size now held in params. It can be the new size while the posted
        // rebuild has not run yet.
        return getParams().getfAdsBannerSize().getBannerHeightDp();
    }


    protected int getBannerHeight(Activity activity) {
        return getAdaptiveBannerHeight(activity);
    }

    protected boolean isAdaptiveBannerEnabled() {
        final boolean adaptiveBannerFromConfig = getFeatureFlagProvider(
                getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        final boolean adaptiveBannerFromUser = getFeatureFlagProvider(
                getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);

        // All three must hold: a banner exists, the user flag is on and the config flag is on.
        return banner != null && adaptiveBannerFromUser && adaptiveBannerFromConfig;
    }

    private void updateConnectionType(@Nullable Activity activity) {
        if (activity != null) {
            // Passes false as the last argument; updateConnectionTypeForInit passes true, and this
            // is the only difference between them.
            FAdsUtils.updateTypeOfConnection(activity, getTaskExecutor(activity), false);
        }
    }

    private void updateConnectionTypeForInit(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateTypeOfConnection(activity, getTaskExecutor(activity), true);
        }
    }
    //endregion

    //region LifeCycle methods helper
    protected void setDaysFromInstall(Activity activity, int daysFromInstall) {
        // Negative values are ignored, so the use case keeps its previous day count.
        if (daysFromInstall >= 0) {
            getDaysFromInstallUseCase().setDays(daysFromInstall);
        }
    }

    protected void storeCcpaApply(Activity activity, boolean isCcpaApply) {
        boolean ccpaApplyFlagIsAlreadySet = false;
        if (activity != null) {
            // Reads the stored flag before writing it, so a true value stored in an earlier
            // session is seen here.
            ccpaApplyFlagIsAlreadySet = FAdsUtils.readBool(activity, "ccpa_apply");
            if (isCcpaApply) {
                FAdsUtils.storeBool(activity, "ccpa_apply", true);
            }
        }
        // The stored flag is ORed in, so once true has been stored, a later false call still
        // leaves params true. Example: setCcpa(true) stores true; a later setCcpa(false) reads
        // true, so params stays true.
        params.setCcpaApply(isCcpaApply || ccpaApplyFlagIsAlreadySet);
    }

    @Nullable
    private Activity getCurrentActivity() {
        // Order of preference: banner, then interstitial, then rewarded activity, then
        // lastActivity. Each adapter getter is called twice, once for the check and once for the
        // return.
        if (banner != null && banner.getCurrentActivity() != null) {
            return banner.getCurrentActivity();
        }
        if (interstitialAdapter != null && interstitialAdapter.getCurrentActivity() != null) {
            return interstitialAdapter.getCurrentActivity();
        }
        if (rewardedAdapter != null && rewardedAdapter.getCurrentActivity() != null) {
            return rewardedAdapter.getCurrentActivity();
        }
        return lastActivity;
    }

    protected boolean isInitializedState() {
        return initialized;
    }

    private synchronized boolean isRewardedConnectionReady(boolean sdkEnabledResult) {
        // Returns the argument unchanged unless CHECK_CONNECTION_BEFORE_WF_START is on; then it is
        // ANDed with the connection state. Example: flag on, offline, input true gives false. It
        // is synchronized on the module, like getParams and getFeatureFlagProvider.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START)) {
            sdkEnabledResult = FAdsConnectivity.isNetworkStateConnected() && sdkEnabledResult;
        }
        return sdkEnabledResult;
    }

    private void unsubscribeConnectivity(Activity activity) {
        ConnectivityProvider connectivityProvider = getConnectivityProvider(activity);
        // Removes the listener before unsubscribing this activity, so no state change reaches it
        // during teardown.
        connectivityProvider.removeListener(connectivityListener);
        connectivityProvider.unSubscribeNetworkState(activity);
    }
    //endregion

    protected void cancelFailTimers() {
        // Both timers are cancelled when another activity starts. The restart callbacks armed in
        // showInterstitial and showRewarded then do not run.
        if (interstitialAdapter != null) {
            interstitialAdapter.cancelTimerFailToShow();
        }
        if (rewardedAdapter != null) {
            rewardedAdapter.cancelTimerFailToShow();
        }
    }

    private void startInterstitialFailTimer() {
        if (interstitialAdapter != null) {
            // Arms a timer tagged "inter". If it fires, the adapter is told the show failed.
            // Unless the post-bid flag is on, the adapter is then destroyed and rebuilt, and the
            // banner pause is restarted so the banner comes back after the delay.
            interstitialAdapter.startTimerFailToShow("inter", new FunctionCallback() {
                @Override
                public void invoke() {
                    // The adapter may have been destroyed between arming and firing, so the field
                    // is checked again inside the callback.
                    if (interstitialAdapter != null) {
                        interstitialAdapter.onFailToShowInvoked();
                        if (!getFeatureFlagProvider(getParams()).isFeatureEnabled(
                                FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL
                        )) {
                            restartInterstitial();
                        }
                        resetBannerCustomPause();
                    }
                }
            });
        }
    }

    private void startRewardedFailTimer() {
        if (rewardedAdapter != null) {
            // Same pattern for rewarded with the tag "rewarded". After a failed show, the adapter
            // is always rebuilt, with no feature flag exception.
            rewardedAdapter.startTimerFailToShow("rewarded", new FunctionCallback() {
                @Override
                public void invoke() {
                    if (rewardedAdapter != null) {
                        rewardedAdapter.onFailToShowInvoked();
                        restartRewarded();
                        resetBannerCustomPause();
                    }
                }
            });
        }
    }

    //region Adjust
    protected void setAdjustInitialized(boolean isInitialized) {
        // Forwards to the static state of FAdsEventImmediatelyUseCase, so the value holds across
        // module instances.
        FAdsEventImmediatelyUseCase.Companion.setAdjustInitialized(isInitialized);
    }

    protected void setAdjustEventToken(String token, String eventName) {
        FAdsEventImmediatelyUseCase.Companion.setAdjustEventToken(token, eventName);
    }
    //endregion

    private void checkConnectionBeforeRewarded() {
        // Acts only when the flag is on and the rewarded adapter exists. A loaded or presenting ad
        // keeps its active state, so a connection drop does not deactivate an ad that is ready or
        // showing.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(
                FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START
        ) && rewardedAdapter != null) {
            int rewardedState = getRewardedState();
            if (rewardedState != FadsCommonKeys.READY_STATE_LOADED
                    && rewardedState != FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED) {
                rewardedAdapter.setActive(FAdsConnectivity.isNetworkStateConnected());
            }
        }
    }

    private void checkConnectionBeforeInterstitial() {
        if (!getFeatureFlagProvider(
                getParams()).isFeatureEnabled(
                FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START
        )) {
            return;
        }
        if (interstitialAdapter != null) {
            // Calls getInterstitialState with the adapter's own placement. That call also writes
            // its usual log entries, so each connectivity change adds one entry to the event log.
            int interstitialState = getInterstitialState(interstitialAdapter.getPlacement());
            if (interstitialState != FadsCommonKeys.READY_STATE_LOADED
                    && interstitialState != FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED) {
                interstitialAdapter.setActive(FAdsConnectivity.isNetworkStateConnected());
            }
        }
    }

    //region Setter/Getters helper
    final synchronized FAdsParams getParams() {
        // Synchronized on the module. The field is final and never null, so callers always get the
        // same params object.
        return params;
    }

    protected synchronized void setTablet(Boolean tablet) {
        // Writes both the module field, which isTablet(activity) reads, and params, so later
        // banner size work in params sees the same value.
        this.isTablet = tablet;
        if (params != null) {
            params.setTablet(tablet);
        }
    }

    protected void applyBannerBackground(int color) {
        if (params != null) {
            // Stored in params only; the banner implementations receive params when they are
            // built.
            params.fadsApplyBannerBackground(color);
        }
    }

    //endregion

    //region Rewarded state
    protected int getRewardedState() {
        // The checks run in a fixed order: init, adapter present, rewarded enabled, ad unit set,
        // then load and show combinations. Each early exit returns READY_STATE_NOT_ENABLED and
        // writes its own log entry.
        if (!isInitialized()) {
            String message = "rewarded can't be shown. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "fads_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        if (rewardedAdapter == null) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "need");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "rwrd_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        if (!rewardedEnabled) {
            LogManager.Companion.writeLogs("rewarded can't be shown. module disabled");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "fads_disabled");

            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        if (params.getAdUnitRewarded().isEmpty()) {
            LogManager.Companion.writeLogs("rewarded can't be shown. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "no_adunit");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        // Not loaded and no show in progress gives NOT_CACHED.
        if (!rewardedAdapter.isRewardedLoaded() && !rewardedAdapter.isShowCalled()) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "1");
            LogManager.Companion.writeLogs("rewarded READY_STATE_NOT_CACHED");
            return FadsCommonKeys.READY_STATE_NOT_CACHED;
        }
        // Any show in progress gives SOMETHING_PRESENTED, whether or not the adapter still reports
        // loaded.
        if (rewardedAdapter.isRewardedLoaded() && rewardedAdapter.isShowCalled()) {
            LogManager.Companion.writeLogs("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }
        if (!rewardedAdapter.isRewardedLoaded() && rewardedAdapter.isShowCalled()) {
            LogManager.Companion.writeLogs("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }

        // A loaded rewarded is still reported as presenting while an interstitial show is in
        // progress, so the host does not start both.
        if (interstitialEnabled
                && interstitialAdapter != null
                && rewardedAdapter.isRewardedLoaded()
                && interstitialAdapter.isShowCalled()) {
            LogManager.Companion.writeLogs(
                    "rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED"
            );
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }
        // Example: rewarded loaded, no rewarded show and no interstitial show in progress gives
        // READY_STATE_LOADED.
        if (rewardedAdapter.isRewardedLoaded()) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "1");
            LogManager.Companion.writeLogs("rewarded READY_STATE_LOADED");
            return FadsCommonKeys.READY_STATE_LOADED;
        }
        return FadsCommonKeys.READY_STATE_NOT_ENABLED;
    }

    private boolean isRewardedShowCalled() {
        // A missing adapter counts as no show in progress, so an interstitial may be shown.
        if (rewardedAdapter == null) {
            return false;
        }
        return rewardedAdapter.isShowCalled();
    }

    protected void setRewardedActive(Activity activity, boolean enabled) {
        // Only a change from disabled to enabled creates the adapter and starts a load; enabling
        // twice does nothing the second time. Disabling always destroys the adapter, even when it
        // was already disabled.
        if (!rewardedEnabled && enabled) {
            rewardedEnabled = enabled;
            initRewarded(activity, this::loadRewarded);
        } else if (!enabled) {
            rewardedEnabled = enabled;
            destroyRewarded();
        }
    }

    protected void showRewarded(@Nullable String placement, @Nullable String tag) {
        // Shows only a loaded ad, and refuses while either fullscreen format has a show in
        // progress, so at most one fullscreen ad is on screen.
        if (rewardedAdapter != null && rewardedAdapter.isRewardedLoaded()) {
            if (rewardedAdapter.isShowCalled() || isInterstitialShowCalled()) {
                LogManager.Companion.writeLogs("error: rewarded or interstitial show already called ");
                return;
            }
            // The show flag is set before the ad is shown, so getRewardedState and
            // getInterstitialState report SOMETHING_PRESENTED during the show. The banner is then
            // hidden and the fail timer armed.
            rewardedAdapter.isShowCalled(true);
            resetBannerCustomPause();
            startRewardedFailTimer();
            rewardedAdapter.showRewarded(placement, tag);
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "1");
        } else {
            // A missing adapter or an ad that is not loaded only logs "0". Nothing is retried
            // here.
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "0");
        }
    }
    //endregion


    //region getInterstitialState helper methods
    protected void setInterstitialActive(Activity activity, boolean enabled) {
        // Same rules as setRewardedActive: only a change from disabled to enabled creates the
        // adapter, and disabling always destroys it.
        if (!interstitialEnabled && enabled) {
            interstitialEnabled = enabled;
            createInterstitial(activity);
        } else if (!enabled) {
            interstitialEnabled = enabled;
            destroyInterstitial();
        }
    }

    private boolean isInterstitialShowCalled() {
        // A missing adapter counts as no show in progress, so a rewarded ad may be shown.
        if (interstitialAdapter == null) {
            return false;
        }
        return interstitialAdapter.isShowCalled();
    }


    protected int getInterstitialState(@Nullable String placement) {
        // A monotonic timestamp in milliseconds. The adapters' interstitial and rewarded
        // timestamps are compared against it below, and messageMap only collects values for the
        // log lines.
        final long timeStamp = SystemClock.elapsedRealtime();
        HashMap<String, String> messageMap = new HashMap<>();
        if (!isInitialized()) {
            String message = "interstitial can't be shown. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "fads_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        if (interstitialAdapter == null) {
            String message = "interstitial can't be shown. interstitial didn't initialize";
            LogManager.Companion.writeLogs(message);
            if (getCurrentActivity() != null) {
                String connection = FAdsConnectivity.getConnectionName(getCurrentActivity(), false);
                messageMap.put("connection", connection);
            }
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        if (!interstitialEnabled) {
            String message = "interstitial can't be shown. module disabled";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "fads_disabled");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }
        if (params.getAdUnitInterstitial().isEmpty()) {
            String message = "interstitial can't be show. adUnit is empty";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "no_adunit");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        // The placement delay use case gets the requested and current placements, both timestamps,
        // the global delay, whether no show is in progress and the per-placement delay models. It
        // decides whether the delay blocks this request.
        if (getPlacementsDelaysUseCase().checkIsInterstitialPlacementBlockedByDelay(
                placement,
                interstitialAdapter.getPlacement(),
                timeStamp,
                interstitialAdapter.getTimeStampInterstitial(),
                params.getDelayInterstitial(),
                !interstitialAdapter.isShowCalled(),
                params.getListOfFAdsInterstitialPlacementsDelaysModels()
        )) {
            // Example: now 125000 ms, last interstitial at 95000 ms gives (125000 - 95000) / 1000
            // = 30, logged as "30".
            long timeFromLastInterstitial = (timeStamp - interstitialAdapter
                    .getTimeStampInterstitial()) / 1000; //in seconds
            messageMap.put("time", timeFromLastInterstitial + "");
            LogManager.Companion.writeLogs(
                    "interstitial skip by inter delay %s ",
                    messageMap);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_skip_int");
            return FadsCommonKeys.READY_STATE_SKIP_BY_DELAY;
        }
        // While the rewarded ad has not reported closed, the interstitial is skipped whatever the
        // elapsed time.
        if (rewardedAdapter != null && !rewardedAdapter.isRewardedClosed()) {
            long timeFromLastRewarded = (timeStamp - rewardedAdapter.getTimeStampRewarded()) / 1000; //in seconds
            messageMap.put("time", timeFromLastRewarded + "");
            LogManager.Companion.writeLogs(
                    "interstitial skip by rewarded delay %s ",
                    messageMap);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_skip_rwrd");
            return FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY;
        }
        // After the rewarded ad has closed, the interstitial is skipped while less than
        // params.getDelayRewarded() has passed, compared directly with the millisecond difference.
        // Example: delay 20000, rewarded at 100000, now 110000 gives 10000 < 20000, so skipped and
        // logged as 10 s.
        if (rewardedAdapter != null && (timeStamp - rewardedAdapter.getTimeStampRewarded()) < params.getDelayRewarded()) {
            long timeFromLastRewarded = (timeStamp - rewardedAdapter.getTimeStampRewarded()) / 1000; //in seconds
            messageMap.put("time", timeFromLastRewarded + "");
            LogManager.Companion.writeLogs("interstitial skip by rewarded delay %s ", messageMap);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_skip_rwrd");
            return FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY;
        }
        // Not loaded and no show in progress gives NOT_CACHED; the connection name is added to the
        // log map when an activity is known.
        if (!interstitialAdapter.isLoaded() && !interstitialAdapter.isShowCalled()) {
            if (getCurrentActivity() != null) {
                String connection = FAdsConnectivity.getConnectionName(getCurrentActivity(), false);
                messageMap.put("connection", connection);
            }
            LogManager.Companion.writeLogs("interstitial state READY_STATE_NOT_CACHED");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "needed");
            return FadsCommonKeys.READY_STATE_NOT_CACHED;
        }
        if (!interstitialAdapter.isLoaded() && interstitialAdapter.isShowCalled()) {
            LogManager.Companion.writeLogs("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }
        // A loaded interstitial is reported as presenting while a rewarded show is in progress,
        // the mirror of the check in getRewardedState.
        if (rewardedEnabled
                && rewardedAdapter != null
                && interstitialAdapter.isLoaded()
                && rewardedAdapter.isShowCalled()) {
            LogManager.Companion.writeLogs(
                    "interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }
        if (interstitialAdapter.isLoaded()) {
            LogManager.Companion.writeLogs("interstitial state READY_STATE_LOADED");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "1");
            return FadsCommonKeys.READY_STATE_LOADED;
        }
        return FadsCommonKeys.READY_STATE_NOT_CACHED;
    }
    //endregion

    //region Segmentation by ad unit
    private void addSegmentationAdUnits(ArrayList<String> adUnitList) {
        // Adds every non-empty ad unit from the banner, interstitial and rewarded segmentation
        // lists, in that order, and does not drop duplicates. Inside each loop, the loop variable
        // named params shadows the module field.
        FadsWaterfallSegmentationByAdUnit segmentationByAdUnit = params.getFadsSegmentationByAdUnit();
        final CopyOnWriteArrayList<SegmentationByAdUnitParams> banner = segmentationByAdUnit.getBanner();
        if (banner != null && !banner.isEmpty()) {
            for (SegmentationByAdUnitParams params : banner) {
                if (!params.getAdUnit().isEmpty()) {
                    adUnitList.add(params.getAdUnit());
                }
            }
        }

        final CopyOnWriteArrayList<SegmentationByAdUnitParams> interstitial = segmentationByAdUnit.getInterstitial();
        if (interstitial != null && !interstitial.isEmpty()) {
            for (SegmentationByAdUnitParams params : interstitial) {
                if (!params.getAdUnit().isEmpty()) {
                    adUnitList.add(params.getAdUnit());
                }
            }
        }
        final CopyOnWriteArrayList<SegmentationByAdUnitParams> rewarded = segmentationByAdUnit.getRewarded();
        if (rewarded != null && !rewarded.isEmpty()) {
            for (SegmentationByAdUnitParams params : rewarded) {
                if (!params.getAdUnit().isEmpty()) {
                    adUnitList.add(params.getAdUnit());
                }
            }
        }
    }
    //endregion

    //region Lazy field getters and set helper

    protected final synchronized void setListener(FAdsApplovinMaxListener listener) {
        // Synchronized so that a swap of the listener and its pushes to the adapters and reporters
        // run as one step. The communicator subscriber only gets a non-null value.
        this.listener = listener;
        if (interstitialAdapter != null) {
            interstitialAdapter.setListener(listener);
        }
        if (banner != null) {
            banner.setListener(listener);
        }
        if (rewardedAdapter != null) {
            rewardedAdapter.setListener(listener);
        }
        if (ltvReporting != null) {
            ltvReporting.setUpListener(listener);
        }
        if (ltv2Reporting != null) {
            ltv2Reporting.setUpListener(listener);
        }
        if (adjustReporting != null) {
            adjustReporting.setUpListener(listener);
        }
        if (communicatorSubscriber != null && listener != null) {
            communicatorSubscriber.setListener(listener);
        }
    }
    //endregion

    //region Banner
    private void hideBanner() {
        if (banner != null) {
            // Changes only the visibility. bannerShowRequested is left alone here;
            // hideBannerInternal clears it.
            banner.setVisibility(View.GONE);
        }
    }

    private void showBannerIfNeeded(Activity activity, String placement, String tag) {
        // Replays showBanner only when the host asked for the banner and has not hidden it since,
        // and always logs the flag.
        if (bannerShowRequested) {
            showBanner(
                    activity,
                    placement,
                    tag
            );
        }
        LogManager.Companion.writeLogs(
                "FAds showBannerIfNeed: %s ",
                bannerShowRequested);
    }

    private void attachBannerToActivity(Activity activity) {
        // Creates the banner when either the banner or the container is missing. createBanner may
        // return early, before init or with an empty ad unit, leaving both null, and the later
        // null checks then skip the rest.
        if (banner == null || bannerContainer == null) {
            createBanner(activity);
        }
        // A container that exists but has no parent, for example after removeBannerFrameLayout, is
        // added to this activity again.
        if (bannerContainer != null && bannerContainer.getParent() == null) {
            addBannerFrameLayout(activity);
        }
        if (banner != null) {
            // When the banner moves to another activity, the container is re-added through
            // addBannerFrameLayout(), after the container is detached from the old activity.
            if ((banner.getCurrentActivity() != null)
                    && (!banner.getCurrentActivity().equals(activity))) {
                removeBannerFrameLayout();
                addBannerFrameLayout(activity);
            }
            // The banner is bound to this activity after any move, and then asked to show unless
            // it is in custom pause.
            banner.setCurrentActivity(activity);
            tryToShowBannerAfterPause(banner);
        }
    }

    private void tryToShowBannerAfterPause(@NonNull BannerAPI banner) {
        LogManager.Companion.writeLogs(
                "tryToShowBannerAfterPause, isBannerPause: %s ",
                banner.isBannerInPause()
        );
        // While a custom pause is on, nothing is done here; the delayed runnable posted by
        // resetBannerCustomPause later clears the pause and restores visibility.
        if (!banner.isBannerInPause()) {

            LogManager.Companion.writeLogs(
                    "tryToShowBannerAfterPause isPossibleShowBanner: %s ",
                    true
            );
            // Visibility is forced to VISIBLE only when the banner reports it is not needed on
            // screen. banner.onResume is then told whether a show is wanted.
            if (!banner.isNeedOnScreen()) {
                LogManager.Companion.writeLogs(
                        "tryToShowBannerAfterPause isNeedOnScreen: %s ",
                        false);
                banner.setVisibility(View.VISIBLE);
            }
            banner.onResume(bannerShowRequested);
        } else {
            LogManager.Companion.writeLogs(
                    "try to bannerShowInternal after pause ");
        }
    }

    private void applyAdaptiveBanner(Activity activity) {
        // The rebuild is posted to the UI thread because it detaches and attaches views. It
        // catches Throwable, so a failing rebuild is only logged and leaves the banner state as
        // far as it got.
        getTaskExecutor(activity).runOnUiThread(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    recreateBanner(activity);
                } catch (Throwable e) {
                    LogManager.Companion.writeLogs("applyAdaptiveBanner error: %s ", e.getLocalizedMessage());
                }
                return Unit.INSTANCE;
            }
        });
    }

    protected void showBanner(Activity activity,
                              @Nullable String placement,
                              @Nullable String tag
    ) {
        // The request, placement and tag are stored before any check, so a call made before init
        // or while the ad unit is empty is replayed later by showBannerIfNeeded.
        bannerShowRequested = true;
        bannerPlacement = placement;
        bannerAnalyticsTag = tag;
        if (!isInitialized()) {
            String message = "banner can't be added. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "fads_not_init");
            return;
        }

        // The call stops here while the banner format is disabled; the request stays recorded.
        if (!bannerEnabled) {
            String message = "banner can't be added. module disabled";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "fads_disabled");
            return;
        }

        if (params.getAdUnitBanner().isEmpty()) {
            String message = "banner can't be added. adUnit is empty";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "no_adunit");
            return;
        }
        LogManager.Companion.writeLogs("banner show called");

        // Attaching needs a listener. Without one, nothing is attached and an entry with the tag
        // "acitity_null" is stored.
        if (listener != null) {
            attachBannerToActivity(activity);
            if (banner != null && params.getfAdsBannerSize() != null) {
                banner.setPlacement(placement);
                banner.setAnalyticsTag(tag);

                // Pixel size from the size stored in params. It is reported only when the
                // container is attached, so the host can position the container it receives.
                int bannerWidth = params.getfAdsBannerSize().getBannerWidthPx();
                int bannerHeight = params.getfAdsBannerSize().getBannerHeightPx();

                if ((bannerContainer != null) && (bannerContainer.getParent() != null)) {
                    listener.FAdsBannerPosition(
                            bannerContainer,
                            bannerWidth,
                            bannerHeight
                    );
                }

                FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "1");
            }
        } else {
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "acitity_null");
        }
    }

    protected void hideBannerInternal() {
        // The request is cleared even before init, so a later init does not show a banner the host
        // has hidden.
        bannerShowRequested = false;
        if (!isInitialized()) {
            return;
        }
        LogManager.Companion.writeLogs("banner hide called");
        hideBanner();
    }

    private void addBannerFrameLayout(Activity activity) {
        try {
            if (bannerContainer.getParent() == null) {
                // Adaptive layout is used only when both the user flag and the config flag are on.
                boolean isUseAdaptive = getFeatureFlagProvider(
                        getParams()).isFeatureEnabled(
                        FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER
                ) && getFeatureFlagProvider(
                        getParams()).isFeatureEnabled(
                        FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
                // The size is recomputed when none is stored or when the layout is not adaptive.
                // With adaptive layout, an existing size is kept, for example the one
                // getAdaptiveBannerHeight stored before its rebuild.
                if (getParams().getfAdsBannerSize() == null || !isUseAdaptive) {
                    calculateBannerSize(
                            activity,
                            isUseAdaptive);
                }
                int widthBanner = getBannerWidthForLayout(activity,
                        params.getfAdsBannerSize().getBannerWidthPx(), isUseAdaptive);


                FrameLayout.LayoutParams frameLayoutParams = new
                        FrameLayout.LayoutParams(
                        widthBanner,
                        params.getfAdsBannerSize().getBannerHeightPx()
                );
                // The container sits at the bottom, centered horizontally, and addContentView
                // places it over the activity's existing content.
                frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                bannerContainer.setLayoutParams(frameLayoutParams);

                activity.addContentView(bannerContainer, frameLayoutParams);
                LogManager.Companion.writeLogs(
                        "banner addFrameLayout ok: %s , %s , %s ",
                        frameLayoutParams.bottomMargin,
                        frameLayoutParams.width,
                        frameLayoutParams.height);
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("banner addFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    private int getBannerWidthForLayout(Activity activity, int bannerWidth, boolean useAdaptive) {
        final float widthScreenDp = FAdsUtils.getWidthScreenDp(activity);
        // Example: a screen 650 dp wide falls in [600, 728), so the container gets MATCH_PARENT.
        // At 400 dp or 800 dp without adaptive, it keeps the pixel width from the stored size.
        // With adaptive on, it is always MATCH_PARENT.
        if (widthScreenDp >= 600.0F
                && widthScreenDp < 728.0F
                || useAdaptive) {
            bannerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return bannerWidth;
    }

    private int calculateBannerSize(Activity activity, boolean isAdaptive) {
        // Stores the new size in params, where showBanner, addBannerFrameLayout and
        // getAdaptiveBannerHeight read it, and returns its dp height.
        FAdsBannerSize size = FadsApplovinNetwork.Companion.calculateBannerSize(activity, isTablet(activity), isAdaptive);
        params.setFAdsBannerSize(size);
        return size.getBannerHeightDp();
    }

    private void removeBannerFrameLayout() {
        try {
            // Detaches the container from whatever parent holds it. The parent is cast to
            // ViewGroup, and any failure is only logged.
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("banner removeFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    protected void setBannerActive(Activity activity, boolean enabled) {
        // Only a change from disabled to enabled creates the banner. Disabling always destroys it
        // and also clears the show request, through hideBannerInternal.
        if (!bannerEnabled && enabled) {
            bannerEnabled = enabled;
            createBanner(activity);
        } else if (!enabled) {
            bannerEnabled = enabled;
            destroyBanner();
        }
    }

    private void recreateBannerIfParamsChanged(Activity activity, @NonNull BannerAPI banner) {
        // With click treatment on, the ad unit compared is the one chosen by the CTR protection
        // use case, which falls back to the configured banner ad unit. So a switch to the CTR ad
        // unit also rebuilds the banner.
        String adUnit = params.getAdUnitBanner();
        if (getFeatureFlagProvider(
                getParams()
        ).isFeatureEnabled(
                FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER
        )) {
            adUnit = getCtrProtectionUseCase(activity).getCTRAdUnitOrDefault(params.getAdUnitBanner());
        }
        // A changed ad unit causes a rebuild first. Otherwise the banner is rebuilt when the extra
        // waterfall check below asks for it.
        if (bannerEnabled && banner.isBannerAdUnitChanged(adUnit)) {
            LogManager.Companion.writeLogs("recreate the banner in case new FAdsParams");
            recreateBanner(activity);
        } else if (isBannerExtraWFUpdateNeeded()) {
            LogManager.Companion.writeLogs("recreate the banner in case  Banner Extra Model enabled");
            recreateBanner(activity);
        }
    }

    private void setBannerBlockingProtection(@NonNull BannerAPI api, boolean isNeedBannerTouchProtection) {
        // The banner calls this again each time its network wants the touch protection changed,
        // through the listener registered in applyBannerTouchProtection.
        if (isNeedBannerTouchProtection) {
            LogManager.Companion.writeLogs("[Click blocking] Protection enabled");
            api.enableBannerProtectionToAvoidMisClicks();
        } else {
            LogManager.Companion.writeLogs("[Click blocking] Protection disabled");
            api.disableBannerProtectionToAvoidMisClicks();
        }
    }

    private void applyBannerTouchProtection(@Nullable BannerAPI api) {
        if (api == null) {
            return;
        }
        // With BLOCK_BANNER_TOUCH_SIZE on, touch protection is either on for every network, or it
        // follows the per-network listener, starting from the value the banner returns when the
        // listener is registered. With the flag off, protection is switched off.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_SIZE)) {
            if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK)) {
                api.listenerNeedChangeStateProtection(null);
                api.enableBannerProtectionToAvoidMisClicks();
                LogManager.Companion.writeLogs("[Click blocking] Protection enabled for all networks");
            } else {
                boolean firstUpdate = api.listenerNeedChangeStateProtection(
                        isNeedBannerTouchProtection -> setBannerBlockingProtection(api, isNeedBannerTouchProtection));
                setBannerBlockingProtection(api, firstUpdate);
            }
        } else {
            api.disableBannerProtectionToAvoidMisClicks();
        }
        // Zone blocking tells the container which network is displaying, gives it the blocked
        // zones from params and reports each click in a blocked zone as an event. With the flag
        // off, all three hooks are cleared.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_BY_ZONE)) {
            api.listenerOnAdDisplayNetwork(network -> bannerContainer.setUpBlockedNetwork(network));
            bannerContainer.setUpListOfBlockedRectangleCoordinates(getParams().getFAdsBannerBlockedZonesHolders());
            bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String blockedZone) {
                    if (api != null) {
                        api.invokedBlockedZoneClickedEvent("block_banner_touch_rects", "identity", blockedZone);
                    }
                    return Unit.INSTANCE;
                }
            });
        } else {
            api.listenerOnAdDisplayNetwork(null);
            bannerContainer.setUpListOfBlockedRectangleCoordinates(null);
            bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(null);
        }
    }

    private void createBannerIfEnabled(Activity activity) {
        // Called during init. Nothing is built while the banner is disabled or no activity is
        // known.
        if (bannerEnabled && activity != null) {
            LogManager.Companion.writeLogs("FAds initilization banner, flag bannerEnabled: %s", bannerEnabled);
            createBanner(activity);
        }
    }

    private void createBanner(Activity activity) {
        // Both exits below write log entries and build nothing, so a later setBannerActive or init
        // call can still create the banner.
        if (!isInitialized()) {
            String message = "banner can't be init. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "fads_not_init");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "no_consent");
            return;
        }
        if (params.getAdUnitBanner().isEmpty()) {
            String message = "banner can't be init. adUnit is empty";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "no_adunit");
            return;
        }
        String message = "banner init called";
        LogManager.Companion.writeLogs(message);
        // The container is built only once per banner lifecycle. The background time tracking and
        // expanded use cases are attached to it here.
        if (bannerContainer == null) {
            LogManager.Companion.writeLogs("create layout");
            bannerContainer = new FAdsCustomBannerViewGroup(activity, getFeatureFlagProvider(getParams()));
            bannerContainer.setTag("main_banner_container");
            bannerContainer.setUpFAdsBackgroundTimeTrackingUseCase(getBackgroundTimeUseCase(params));
            bannerContainer.setUpExpandedUseCase(getBannerExpandedUseCase());
        }

        // Attaches the container before the banner is built, so the new banner is placed in a
        // container that is already on screen.
        addBannerFrameLayout(activity);
        if (banner == null) {
            LogManager.Companion.writeLogs("create banner");
            // Clears any views left in a reused container before a new banner fills it.
            bannerContainer.removeAllViews();
            // The flags are checked in order of priority: BANNER_EXTRA_WF, then the two-views
            // timer refresh, then the single-view timer refresh, then the default FAdsBanner. All
            // four take the same dependencies.
            if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF)) {
                banner = new FAdsBannerWFAdapterImpl(activity,
                        bannerContainer,
                        params,
                        getUserReportingCommon(activity),
                        getTaskExecutor(activity),
                        getRevenueResolver(),
                        getCustomAdImpressionUseCase(),
                        getFeatureFlagProvider(params),
                        getPrecacheTimeUseCase(params),
                        getBackgroundTimeUseCase(params),
                        getBannerExpandedUseCase(),
                        getPrepareParamsUseCase(),
                        getCtrProtectionUseCase(activity),
                        getMibeFenWrapper());
            } else if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                banner = new FAdsPrecacheMultipleBanner(activity,
                        bannerContainer,
                        params,
                        getUserReportingCommon(activity),
                        getTaskExecutor(activity),
                        getRevenueResolver(),
                        getCustomAdImpressionUseCase(),
                        getFeatureFlagProvider(params),
                        getPrecacheTimeUseCase(params),
                        getBackgroundTimeUseCase(params),
                        getBannerExpandedUseCase(),
                        getPrepareParamsUseCase(),
                        getCtrProtectionUseCase(activity),
                        getMibeFenWrapper());
            } else if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                banner = new FAdsPrecacheSingleBanner(activity,
                        bannerContainer,
                        params,
                        getUserReportingCommon(activity),
                        getTaskExecutor(activity),
                        getRevenueResolver(),
                        getCustomAdImpressionUseCase(),
                        getFeatureFlagProvider(params),
                        getPrecacheTimeUseCase(params),
                        getBackgroundTimeUseCase(params),
                        getBannerExpandedUseCase(),
                        getPrepareParamsUseCase(),
                        getCtrProtectionUseCase(activity),
                        getMibeFenWrapper());
            } else {
                banner = new FAdsBanner(activity,
                        bannerContainer, params,
                        getUserReportingCommon(activity),
                        getTaskExecutor(activity),
                        getRevenueResolver(),
                        getCustomAdImpressionUseCase(),
                        getFeatureFlagProvider(params),
                        getPrecacheTimeUseCase(params),
                        getBackgroundTimeUseCase(params),
                        getBannerExpandedUseCase(),
                        getPrepareParamsUseCase(),
                        getCtrProtectionUseCase(activity),
                        getMibeFenWrapper());
            }

            banner.setListener(listener);
            banner.setActive(bannerEnabled);
            // A newly built banner resets the client adaptive flag that getAdaptiveBannerHeight
            // set before asking for a rebuild.
            getParams().setIsFAdsEnableAdaptiveBannerFromClient(false);
        } else {
            // An existing banner gets the current listener and enabled state. The code then
            // decides whether to rebuild it: first for new extra waterfall params, then for a
            // changed manual delay model, and finally for a changed ad unit.
            banner.setListener(listener);
            banner.setActive(bannerEnabled);

            final Boolean bannerWFExtraParamsUpdated = banner.isBannerWFExtraParamsUpdated(
                    getParams().getArrayOfFAdsBannerExtraModel());

            if (bannerWFExtraParamsUpdated != null && bannerWFExtraParamsUpdated) {
                LogManager.Companion.writeLogs("recreate the banner in case new Banner Extra Model");
                recreateBanner(activity);
            } else {
                /*
                Check if the FAdsBannerManualDelaysModel has been changed
                 */
                final FAdsBannerManualDelaysModel newFAdsBannerManualDelaysModel = getParams().getFAdsBannerManualDelaysModel();
                final FAdsBannerManualDelaysModel oldManualDelaysModel = banner.getCurrentFAdsBannerManualDelaysModel();
                // The models are compared by reference. The same object skips straight to the ad
                // unit check.
                if (newFAdsBannerManualDelaysModel == oldManualDelaysModel) {
                    recreateBannerIfParamsChanged(activity, banner);
                } else {
                    // A null model counts as off on both sides. Example: old null, new with isOn
                    // false and isDoubleViews false gives no change, so only the ad unit check
                    // follows; new with isOn true forces a rebuild.
                    final boolean isOnChanged = (newFAdsBannerManualDelaysModel != null && newFAdsBannerManualDelaysModel.isOn())
                            != (oldManualDelaysModel != null && oldManualDelaysModel.isOn());
                    final boolean isDoubleViewsChanged = (newFAdsBannerManualDelaysModel != null && newFAdsBannerManualDelaysModel.isDoubleViews())
                            != (oldManualDelaysModel != null && oldManualDelaysModel.isDoubleViews());
                    if (isOnChanged || isDoubleViewsChanged) {
                        LogManager.Companion.writeLogs("recreate the banner in case new FAdsBannerManualDelaysModel");
                        recreateBanner(activity);
                    } else {
                        recreateBannerIfParamsChanged(activity, banner);
                    }
                }
            }
        }

        applyBannerTouchProtection(banner);
        FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "1");
        // Reads the banner field when it runs, so a deferred load uses whichever banner exists at
        // that time and logs if there is none.
        FAdsFunctionalInterfaces.ActionFunction loadBannerAdFunction = () -> {
            if (banner != null) {
                banner.load();
            } else {
                LogManager.Companion.writeLogs("banner, FAdsFunctionalInterfaces error: null");
            }
        };
        // With the delay flag on, the load waits until the waterfall init use case allows the
        // "banner" action after the configured delay. Otherwise it starts at once.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.DELAY_START_AFTER_INITIALIZATION_BANNER)) {
            getWaterfallInitUseCase(activity).
                    checkIsAllowInvokeActionAfterFAdsInitialized(
                            () -> {
                                loadBannerAdFunction.invoke();
                                return Unit.INSTANCE;
                            },
                            params.getDelayStartAfterInitializationBanner(),
                            "banner");

        } else {
            loadBannerAdFunction.invoke();
        }
    }

    private void recreateBanner(Activity activity) {
        LogManager.Companion.writeLogs("recreateBannerInCaseFAdsParamsUpdated");
        // Detaches the container and clears both fields before createBanner, so createBanner
        // builds a new container and banner. The last show request is then replayed.
        removeBannerFrameLayout();
        if (banner != null) {
            banner.destroy();
        }
        banner = null;
        bannerContainer = null;
        createBanner(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerAnalyticsTag);
    }

    private void destroyBanner() {
        try {
            // Clears the show request first, so enabling the banner again later does not show it
            // until the host calls showBanner.
            hideBannerInternal();
            removeBannerFrameLayout();
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
            bannerContainer = null;
            LogManager.Companion.writeLogs("bannerUnsubscribe ");
        } catch (Exception e) {
            LogManager.Companion.writeLogs("bannerUnsubscribe %s ", e.getLocalizedMessage());
        }
    }
    //endregion

    //region Interstitial
    private void createInterstitial(Activity activity) {
        if (!isInitialized()) {
            String message = "interstitial can't be init. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "no_consent");
            return;
        }
        // An adapter for the same ad unit is only reactivated, using the connection check, and
        // given the current params.
        if (interstitialAdapter != null && interstitialAdapter.getAdUnit().equals(params.getAdUnitInterstitial())) {
            String message = "interstitial already initialized";
            LogManager.Companion.writeLogs(message);
            interstitialAdapter.setActive(isRewardedConnectionReady(sdkEnabled));
            interstitialAdapter.setFadsParamsUpdated(params);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "int_already_init");
            return;
        }
        // An adapter for a different ad unit also only receives the params. It is not rebuilt
        // here; restartInterstitial and setInterstitialActive destroy it first when a new adapter
        // is needed.
        if (interstitialAdapter != null) {
            interstitialAdapter.setFadsParamsUpdated(params);
            return;
        }
        if (!isInitialized()) {
            String message = "interstitial can't be init. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "fads_not_init");
            return;
        }
        if (TextUtils.isEmpty(params.getAdUnitInterstitial())) {
            String message = "interstitial can't be init. adUnit is empty";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "no_adunit");
            return;
        }

        // The adapter is built inside this function so the start delay below can defer its
        // creation. Until then, interstitialAdapter stays null.
        FAdsFunctionalInterfaces.ActionFunction initIntFunction = () -> {
            String message = "interstitial init called";
            LogManager.Companion.writeLogs(message);


            FAdsFunctionalInterfaces.ActionFunction initIntFAdsWaterfallRunner = () -> {
                // The flags are checked in order of priority: INTERSTITIAL_FAST_WF,
                // INTERSTITIAL_EXTRA_WF, IS_INTERSTITIAL_FLOOR_OPTIMIZATION,
                // MEDIATION_POST_BID_INTERSTITIAL, then the default MAX adapter. The floor
                // optimization adapter gets the listener only through its constructor.
                if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.INTERSTITIAL_FAST_WF)) {
                    interstitialAdapter = new FAdsAdInterstitialFastWFAdapterImpl(activity,
                            getParams(),
                            listener,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getFeatureFlagProvider(getParams()),
                            getTaskExecutor(activity),
                            getSegmentationUseCase(),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getReportingThresholdUseCase(activity),
                            getMibeFenWrapper());

                    interstitialAdapter.setListener(listener);
                } else if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.INTERSTITIAL_EXTRA_WF)) {
                    interstitialAdapter = new FAdsAdInterstitialExtraWFAdapterImpl(activity,
                            getParams(),
                            listener,
                            null,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getFeatureFlagProvider(getParams()),
                            getTaskExecutor(activity),
                            getSegmentationUseCase(),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getReportingThresholdUseCase(activity),
                            getMibeFenWrapper());

                    interstitialAdapter.setListener(listener);
                } else if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
                    // Interstitial floor optimization feature
                    interstitialAdapter = new FAdsAdInterstitialFloorOptimizationAdapterImpl(activity,
                            getParams(),
                            listener,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getFeatureFlagProvider(getParams()),
                            getSegmentationUseCase(),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getReportingThresholdUseCase(activity));
                } else if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
                    interstitialAdapter = new FAdsAdInterstitialDalvaVelAdapterImpl(activity,
                            getParams(),
                            listener,
                            null,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getFeatureFlagProvider(getParams()),
                            getTaskExecutor(activity),
                            getSegmentationUseCase(),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getReportingThresholdUseCase(activity),
                            getMibeFenWrapper()
                    );

                    interstitialAdapter.setListener(listener);
                } else {
                    interstitialAdapter = new FAdsAdInterstitialMaxAdapterImpl(activity,
                            getParams(),
                            listener,
                            null,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getFeatureFlagProvider(getParams()),
                            getSegmentationUseCase(),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getReportingThresholdUseCase(activity),
                            getMibeFenWrapper());

                    interstitialAdapter.setListener(listener);
                }
            };


            // With post-bid on, the BidMachine SDK is started first and the adapter is built in
            // its callback, so the adapter field is set only after that callback runs.
            if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL)) {
                BidMachineNetwork.initializeSdk(activity, getParams(), () -> {
                    initIntFAdsWaterfallRunner.invoke();
                    return Unit.INSTANCE;
                });
            } else {
                initIntFAdsWaterfallRunner.invoke();
            }

            // Logged when the init function runs, which can be before a post-bid adapter actually
            // exists.
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "1");
        };

        // With the delay flag on, the whole init function waits until the waterfall init use case
        // allows the "interstitial" action after the configured delay.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL)) {
            getWaterfallInitUseCase(activity)
                    .checkIsAllowInvokeActionAfterFAdsInitialized(() -> {
                                initIntFunction.invoke();
                                return Unit.INSTANCE;
                            }, params.getDelayStartAfterInitializationInterstitial(),
                            "interstitial");

        } else {
            initIntFunction.invoke();
        }
    }

    private void destroyInterstitial() {
        try {
            if (interstitialAdapter != null) {
                interstitialAdapter.destroy();
            }
            // The field is cleared even if destroy threw, as long as the exception happened inside
            // the adapter call, so the next createInterstitial builds a new adapter.
            interstitialAdapter = null;
            LogManager.Companion.writeLogs("interstitialUnsubscribe ");
        } catch (Exception e) {
            LogManager.Companion.writeLogs("interstitialUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    protected void showInterstitial(@Nullable String placement,
                                    @Nullable String tag) {
        // Showing also needs the app to be in the foreground. Otherwise only "0" is logged and the
        // ad stays loaded.
        if (interstitialAdapter != null && interstitialAdapter.isLoaded() && SystemDeviceManager.isAppInForegroundMode()) {
            if (interstitialAdapter.isShowCalled() || isRewardedShowCalled()) {
                LogManager.Companion.writeLogs("error: interstitial or rewarded show already called ");
                return;
            }
            // The show flag is set first, then the banner is hidden, the placement and tag
            // recorded and the fail timer armed, and only then is the ad shown.
            interstitialAdapter.isShowCalled(true);
            resetBannerCustomPause();
            interstitialAdapter.setPlacement(placement);
            interstitialAdapter.setAnalyticsTag(tag);
            startInterstitialFailTimer();
            interstitialAdapter.showAd();
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "1");
        } else {
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "0");
        }
    }
    //endregion


    //region Rewarded
    private void initRewarded(Activity activity, @NonNull FAdsFunctionalInterfaces.ActionFunction actionWhenInitRewarded) {
        // Both guards below test the same flag; only the log tag written differs between them.
        if (!isInitialized()) {
            String message = "rewarded can't be init. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "fads_not_init");
            return;
        }
        if (!isInitialized()) {
            String message = "rewarded can't be init. module didn't init";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "no_consent");
            return;
        }

        if (params.getAdUnitRewarded().isEmpty()) {
            String message = "rewarded can't be init. adUnit is empty";
            LogManager.Companion.writeLogs(message);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "no_adunit");
            return;
        }
        // An existing adapter only receives the current params. The action passed in is not run,
        // so no new load starts on this path.
        if (rewardedAdapter != null) {
            rewardedAdapter.setFadsParamsUpdated(params);
        } else {
            FAdsFunctionalInterfaces.ActionFunction initRewardedAdapter = () -> {
                // REWARDED_EXTRA_WF selects the extra waterfall adapter; otherwise the default MAX
                // rewarded adapter is built. Both take the same dependencies.
                if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.REWARDED_EXTRA_WF)) {
                    String message = "rewardedExtra init called";
                    LogManager.Companion.writeLogs(message);

                    rewardedAdapter = new FAdsAdRewardedExtraWFMaxAdapterImpl(activity,
                            params,
                            listener,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            getFeatureFlagProvider(params),
                            getSegmentationUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getMibeFenWrapper());
                } else {
                    String message = "rewarded init called";
                    LogManager.Companion.writeLogs(message);

                    rewardedAdapter = new FAdsAdRewardedMaxAdapterImpl(activity,
                            params,
                            listener,
                            getUserReportingCommon(activity),
                            getRevenueResolver(),
                            getCustomAdImpressionUseCase(),
                            getFeatureFlagProvider(params),
                            getSegmentationUseCase(),
                            new FadsFailToShowUseCase(activity),
                            getBackgroundTimeUseCase(params),
                            getPrepareParamsUseCase(),
                            getMibeFenWrapper());
                }
                // With IS_SHOW_INTER_REWARDED_ON_FAIL on, the rewarded adapter gets a trigger that
                // can show an interstitial through this module.
                if (getFeatureFlagProvider(params).isFeatureEnabled(FeatureFlags.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
                    rewardedAdapter.setFunctionTriggerToShowInterstitial(
                            new FAdsInterstitialOnRewardedFailTrigger(this, activity));
                }
            };
            // With the delay flag on, creation, activation and the after-init action all wait
            // until the "rewarded" action is allowed. The adapter is activated only when the app
            // is in the foreground at that moment.
            if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.DELAY_START_AFTER_INITIALIZATION_REWARDED)) {
                getWaterfallInitUseCase(activity).
                        checkIsAllowInvokeActionAfterFAdsInitialized(
                                () -> {
                                    initRewardedAdapter.invoke();
                                    if (SystemDeviceManager.isAppInForegroundMode()) {
                                        rewardedAdapter.setActive(sdkEnabled);
                                    }
                                    actionWhenInitRewarded.invoke();
                                    return Unit.INSTANCE;
                                },
                                params.getDelayStartAfterInitializationRewarded(),
                                "rewarded");
            } else {
                initRewardedAdapter.invoke();
                if (SystemDeviceManager.isAppInForegroundMode()) {
                    rewardedAdapter.setActive(sdkEnabled);
                }
                actionWhenInitRewarded.invoke();
            }
        }
        // Logged on every path past the ad unit check, including when creation is still deferred
        // or the adapter already existed.
        FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "1");
    }

    private void loadRewarded() {
        // Loads only while rewarded is enabled and an adapter exists, so a deferred action that
        // runs after a disable does nothing.
        if (rewardedEnabled && rewardedAdapter != null) {
            String message = "rewarded load called";
            LogManager.Companion.writeLogs(message);
            rewardedAdapter.loadRewarded();
        }
    }

    private void destroyRewarded() {
        try {
            if (rewardedAdapter != null) {
                rewardedAdapter.setActive(false);
                rewardedAdapter.destroy();
            }
            // Like destroyInterstitial, the adapter is deactivated before it is destroyed, and the
            // field is cleared so the next initRewarded builds a new one.
            rewardedAdapter = null;
            LogManager.Companion.writeLogs("rewardedUnsubscribe ");
        } catch (Exception e) {
            LogManager.Companion.writeLogs("rewardedUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    // Hides the banner while a fullscreen ad is shown and brings it back after a delay.
    private void resetBannerCustomPause() {
        // Nothing happens while the banner is disabled. Each call posts its own runnable, so calls
        // made in quick succession each restore the banner 3500 ms after their own call.
        if (!bannerEnabled) {
            return;
        }
        if (banner != null) {
            banner.setCustomPause(true);
            banner.setVisibilityInternal(View.GONE);
        }
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no fullscreen show is in progress and the app is in the foreground, the pause
                // is cleared, and the banner is made visible if the host still wants it.
                if (bannerEnabled
                        && banner != null
                        && SystemDeviceManager.isAppInForegroundMode()
                        && !isInterstitialShowCalled() && !isRewardedShowCalled()) {
                    banner.setCustomPause(false);
                    if (bannerShowRequested) {
                        banner.setVisibilityInternal(View.VISIBLE);
                    }
                } else if (bannerEnabled && banner != null && SystemDeviceManager.isAppInForegroundMode()) {
                    banner.setCustomPause(false);
                    LogManager.Companion.writeLogs("banner reset custom pause mode ");
                } else {
                    LogManager.Companion.writeLogs("banner can't reset custom pause mode ");
                }
            }
        }, 3500L);

    }


    //endregion

    //region Init Flow Methods

    private void initAllInternalThings(Activity activity) {
        // Each early exit leaves the formats uncreated. A later set*Active call can still create
        // them once initialized is true.
        if (!sdkEnabled) {
            LogManager.Companion.writeLogs("FAds disabled");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_THIRDPARTY, "fads_disabled");
            return;
        }
        if (activity == null) {
            LogManager.Companion.writeLogs("FAds inititlaization error: activity is null");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_THIRDPARTY, "activity_null");
            return;
        }
        addConnectivityListener(activity);
        updateConnectionType(activity);
        // Builds the reporting chain early: common reporting creates the LTV, LTV2 and Adjust
        // reporters, and with them the storage and executor.
        getUserReportingCommon(activity);
        // Merges the stored CCPA flag into params, so a true value stored in an earlier session
        // applies before any network is started.
        params.setCcpaApply(params.isCcpaApply() || FAdsUtils.readBool(activity, "ccpa_apply"));
        // Starts the AmazonNetwork and PubmaticNetworks integrations and the network test option,
        // then applies the sequential caching ad units before any format is created.
        AmazonNetwork.initializeAmazon(activity, params);
        PubmaticNetworks.Companion.init(getParams().getPubmaticAppStoreUrl(), getParams().isLog());
        FadsApplovinNetwork.Companion.setUpTestNetworkOption(activity, params.getTestModeNetworkIs());
        FAdsSequentialCachingUseCase.Companion.setUpSequentialCachingAdUnits(activity, params,
                getFeatureFlagProvider(params));
        // The banner is built and the pending show replayed before the interstitial and rewarded
        // adapters are created.
        createBannerIfEnabled(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerAnalyticsTag);
        if (interstitialEnabled) {
            createInterstitial(activity);
        }
        if (rewardedEnabled) {
            initRewarded(activity, () -> {
                // The rewarded load starts only if the new adapter has neither started nor
                // finished a load, so no second load is started.
                if (rewardedAdapter != null && !rewardedAdapter.isRewardedStartLoad()
                        && !rewardedAdapter.isRewardedLoaded()) {
                    LogManager.Companion.writeLogs("rewarded load called from initAllInternalThings");
                    loadRewarded();
                }
            });
        }
    }

    /**
     * Loads the config (from the given json or from the cached file) and continues the initialization.
     *
     * @param activity
     * @param configJson        configs in the form of plain text json
     * @param fallbackConfig    configs in the form of plain text json
     * @param appLovinSdkKeyStr sdk key passed to the params initialization
     */
    void initConfig(Activity activity, String configJson,
                 String fallbackConfig,
                 String appLovinSdkKeyStr) {
        // A null or empty configJson means the cached config file is read. This flag also marks
        // the ad_initialized event as "ok_cache" and the log entry as "cache".
        boolean isAlreadyInitialized = configJson == null || configJson.isEmpty();
        String json;
        lastActivity = activity;

        if (isAlreadyInitialized) {
            json = FAdsUtils.readFromFile(activity);
        } else {
            json = configJson;
        }

        // Detects tablet mode only when setTablet has not been called, so a host-forced value is
        // kept.
        if (isTablet == null) {
            setTablet(FadsApplovinNetwork.Companion.isTablet(activity));
        }
        // Connectivity is subscribed and the connection type stored before the params are parsed,
        // using the init variant of the update.
        addConnectivityListener(activity);
        updateConnectionTypeForInit(activity);

        // The continuation is posted to the UI thread through the main handler.
        // FAdsUtils.initParams receives it as its action after the SDK init step.
        FAdsFunctionalInterfaces.ActionFunction actionAfterInitSdk = () -> FAdsUtils.runOnUiThread(getMainHandler(),
                () -> onParamsInitialized(activity, appLovinSdkKeyStr, isAlreadyInitialized));
        FAdsUtils.initParams(activity, params, json, fallbackConfig, appLovinSdkKeyStr, listener, actionAfterInitSdk);
        if (params == null) {
            LogManager.Companion.writeLogs("Default config file not found");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_CONFIG, "defconf_not_found");
            return;
        } else if (!params.isInit()) {
            LogManager.Companion.writeLogs("Default config file corrupted");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_CONFIG, "defconf_corrupted");
            return;
        }
        FAdsLogger.storeLog(FAdsState.INITIALIZATION_CONFIG, isAlreadyInitialized ? "cache" : "remote");

    }


    private void onParamsInitialized(final Activity activity, String appLovinSdkKeyStr, boolean isAlreadyInitialized) {
        String message = "FAds Module version: %s";
        LogManager.Companion.writeLogs(message, "1.7.1");
        LogManager.Companion.writeLogs("FAdsApplovinMax version: %s", FAdsApplovinMax.FADS_VERSION);

        // Logs the first non-empty ad unit in the order banner, interstitial, rewarded. Only when
        // all three are empty is an entry stored in the event log.
        if (!params.getAdUnitBanner().isEmpty()) {
            String adUnitBannerMessage = "adUnit for banner was selected as init adUnit";
            LogManager.Companion.writeLogs(adUnitBannerMessage);
        } else if (!params.getAdUnitInterstitial().isEmpty()) {
            String adUnitInterstitialMessage = "adUnit for interstitial was selected as init adUnit";
            LogManager.Companion.writeLogs(adUnitInterstitialMessage);
        } else if (!params.getAdUnitRewarded().isEmpty()) {
            String adUnitRewardedMessage = "adUnit for rewarded was selected as init adUnit";
            LogManager.Companion.writeLogs(adUnitRewardedMessage);
        } else {
            String allAdUnitsEmptyMessage = "All adUnits are empty!!! ";
            LogManager.Companion.writeLogs(allAdUnitsEmptyMessage);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_APPLOVIN_MAX, "all_empty_adunit");
        }
        if (listener != null) {
            final HashMap<String, String> map = FAdsUtils.createParamsForAdInitializedEvent(
                    activity,
                    appLovinSdkKeyStr,
                    params
            );
            // "ok_cache" for the cached path. Otherwise "part_downloaded" when FAdsUtils marked
            // the config as partly used, else "ok_downloaded".
            map.put("state", isAlreadyInitialized ? "ok_cache" :
                    (FAdsUtils.isPartialUsageConfig.get() ? "part_downloaded" : "ok_downloaded"));
            listener.FAdsEvent("ad_initialized", map, EventLevel.DEFAULT.level());
        } else {
            String listenerNullMessage = "Important error, listener is null.";
            LogManager.Companion.writeLogs(listenerNullMessage);
        }
        try {
            // The Facebook AdSettings data processing options follow the CCPA opt-out flag in
            // params. NoClassDefFoundError is caught separately, so an app built without that SDK
            // only logs.
            if (params.isCcpaOptOut()) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
        } catch (NoClassDefFoundError e) {
            LogManager.Companion.writeLogs("Facebook NoClassDefFoundError onError: %s ", e.getLocalizedMessage());
        } catch (Exception e) {
            LogManager.Companion.writeLogs("AdSettings setDataProcessingOptions error %s ", e.getLocalizedMessage());
        }
        try {
            applyLogLevel();
            // Verbose SDK logging is switched only after init; before that, applyLogLevel sets
            // just the other SDKs.
            if (isInitialized()) {
                FadsApplovinNetwork.Companion.enableVerboseLogs(activity, isLogEnabled());
            }
        } catch (Exception e) {
            String setLogInternalOnError = "setLogInternal error %s ";
            LogManager.Companion.writeLogs(setLogInternalOnError, e.getLocalizedMessage());
        }

        // MibeFen is initialized before the MAX SDK init starts, so it is ready when the first
        // adapters are created.
        if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.IS_APP_HARBR)) {
            getMibeFenWrapper().initialize(activity, listener, getParams());
        }
        // The ad unit list is null unless selective init is on, and FadsApplovinNetwork.initialize
        // receives it either way.
        startSdkInit(activity, buildAdUnitList());
    }

    @Nullable
    private ArrayList<String> buildAdUnitList() {
        // Stays null when selective init is off. The six primary ad units are added even when
        // empty, while the extra and segmentation helpers skip empty ones.
        ArrayList<String> allAdUnits = null;
        if (isSelectiveInitEnabled()) {
            allAdUnits = new ArrayList<>();
            allAdUnits.add(params.getAdUnitBanner());
            allAdUnits.add(params.getAdUnitInterstitial());
            allAdUnits.add(params.getAdUnitInterstitialExtra());
            allAdUnits.add(params.getAdUnitInterstitialFastWF());
            allAdUnits.add(params.getAdUnitRewarded());
            allAdUnits.add(params.getAdUnitRewardedExtra());

            // The floor optimization high, medium and main ad units are added only when that model
            // exists in params.
            if (params.getfAdsInterstitialFloorOptimizationModel() != null) {
                allAdUnits.add(params.getfAdsInterstitialFloorOptimizationModel().getAdUnitHigh());
                allAdUnits.add(params.getfAdsInterstitialFloorOptimizationModel().getAdUnitMedium());
                allAdUnits.add(params.getfAdsInterstitialFloorOptimizationModel().getAdUnitMain());
            }

            if (params.getFAdsClickTreatmentModel() != null) {
                allAdUnits.add(params.getFAdsClickTreatmentModel().getAdUnit());
            }

            if (getFeatureFlagProvider(params).isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF)) {
                addBannerExtraAdUnits(allAdUnits);
            }

            if (isSegmentationByAdUnitEnabled()) {
                addSegmentationAdUnits(allAdUnits);
            }
        }
        return allAdUnits;
    }

    private void addBannerExtraAdUnits(ArrayList<String> adUnits) {
        // A missing list adds nothing. Otherwise every non-empty ad unit is appended in list
        // order; the loop variable shadows the params field.
        final CopyOnWriteArrayList<FAdsBannerExtraWFModel> bannerExtraModels = params.getArrayOfFAdsBannerExtraModel();
        if (bannerExtraModels == null) {
            return;
        }
        for (FAdsBannerExtraWFModel params : bannerExtraModels) {
            if (!params.getAdUnit().isEmpty()) {
                adUnits.add(params.getAdUnit());
            }
        }
    }

    private boolean isSelectiveInitEnabled() {
        // IS_INTERSTITIAL_FLOOR_OPTIMIZATION turns selective init on even when the config flag is
        // off.
        return params.getIsSelectiveInitEnabled() ||
                getFeatureFlagProvider(params).isFeatureEnabled(
                        FeatureFlags.IS_INTERSTITIAL_FLOOR_OPTIMIZATION
                );
    }

    private boolean isSegmentationByAdUnitEnabled() {
        // Any one of the three segmentation-by-ad-unit flags is enough for the segmentation ad
        // units to be added.
        return getFeatureFlagProvider(params).isFeatureEnabled(
                FeatureFlags.SEGMENTATION_BY_ADUNIT_BANNER
        )
                || getFeatureFlagProvider(params).isFeatureEnabled(
                FeatureFlags.SEGMENTATION_BY_ADUNIT_INTERSTITIAL
        )
                || getFeatureFlagProvider(params).isFeatureEnabled(
                FeatureFlags.SEGMENTATION_BY_ADUNIT_REWARDED);
    }


    private void runDelayedStartCheck(final Activity activity) {
        // When the startup task is needed, it runs on the UI thread 3000 ms later, through the
        // shared executor.
        boolean runInitialization = FAdsStartupTask.isNeeded(activity);
        if (runInitialization) {
            FadsTaskExecutor taskExecutor = getTaskExecutor(activity);
            taskExecutor.runOnUiThread(() -> {
                        FAdsStartupTask.run(activity);
                        return Unit.INSTANCE;
                    },
                    3000L);
        }
    }

    private void startSdkInit(Activity activity, @Nullable List<String> adUnitsSelectiveInit) {
        initStarted = true;
        // The waterfall start time is recorded only before the first successful init, so the
        // delayed format starts measure from the first SDK start.
        if (!initialized) {
            getWaterfallInitUseCase(activity).setStartTimeFAdsInit();
        }

        // FAdsSdkInitializationCallback receives this module and the activity; the listener, user
        // id, test device id, selective ad units and log flag come from the current state.
        FadsApplovinNetwork.Companion.initialize(activity,
                listener,
                new FAdsSdkInitializationCallback(this, activity),
                params.getUserIdFromClient(),
                params.getTestDeviceAdvertisingId(),
                adUnitsSelectiveInit,
                isLogEnabled()
        );
    }

    private void addConnectivityListener(Activity activity) {
        ConnectivityProvider connectivityProvider = getConnectivityProvider(activity);
        // Called from initConfig, initAllInternalThings and each created activity, each time with
        // the one shared listener object.
        connectivityProvider.addListener(activity, connectivityListener);
        connectivityProvider.subscribeOnNetworkState(activity);
    }


    //endregion

    //region Utils
    private FadsSystemStorage getSystemStorage(Activity activity) {
        if (systemStorage == null) {
            // Built once from the first activity given, and reused for all later activities until
            // destroy clears it.
            systemStorage = new FadsSystemStorageImpl(activity);
        }
        return systemStorage;
    }

    final FadsTaskExecutor getTaskExecutor(Activity activity) {
        if (taskExecutor == null) {
            // The executor holds only a weak reference to the first activity given. Later calls
            // with other activities reuse it until destroy clears the field.
            final WeakReference<Activity> activityWeakReference = new WeakReference<>(
                    activity);
            taskExecutor = new FadsTaskExecutorImpl(activityWeakReference);
        }
        return taskExecutor;
    }

    private FadsUserLtvReporting getLtvReporting(@NonNull Activity activity) {
        if (ltvReporting == null) {
            // Each reporter is built once with the shared executor, storage and params, and gets
            // the listener current at that time; setListener updates it later.
            ltvReporting = new FadsUserLtvReporting(getTaskExecutor(activity), getSystemStorage(activity), params);
            ltvReporting.setUpListener(listener);
        }
        return ltvReporting;
    }

    private FadsUserLtv2Reporting getLtv2Reporting(@NonNull Activity activity) {
        if (ltv2Reporting == null) {
            ltv2Reporting = new FadsUserLtv2Reporting(getTaskExecutor(activity), getSystemStorage(activity), params);
            ltv2Reporting.setUpListener(listener);
        }
        return ltv2Reporting;
    }

    private FadsUserAdjustReporting getAdjustReporting(@NonNull Activity activity) {
        if (adjustReporting == null) {
            // The Adjust reporter also gets the days-from-install use case, the same instance that
            // setDaysFromInstall updates.
            adjustReporting = new FadsUserAdjustReporting(getTaskExecutor(activity), getSystemStorage(activity),
                    getDaysFromInstallUseCase(), params);
            adjustReporting.setUpListener(listener);
        }
        return adjustReporting;
    }

    private FadsUserReportingCommonAPI getUserReportingCommon(@NonNull Activity activity) {
        if (userReportingCommon == null) {
            // Building common reporting builds all three reporters, and the listener is set on the
            // result.
            userReportingCommon = new FadsUserReportingCommon(getLtvReporting(activity), getLtv2Reporting(activity),
                    getAdjustReporting(activity)).setUpListener(listener);
        }
        return userReportingCommon;
    }

    private void applyLogLevel() {
        try {
            // Both branches set the Unity, ironSource, Inneractive and InMobi loggers from the
            // params flag, and the AppLovin verbose flag only once initialized.
            // NoClassDefFoundError is caught separately for SDKs missing at runtime.
            if (params.isLog()) {
                UnityAds.setDebugMode(true);
                IronSourceLoggerManager.getLogger()
                        .setDebugLevel(0);
                InneractiveAdManager.setLogLevel(0);
                if (isInitialized()) {
                    FadsApplovinNetwork.Companion.enableVerboseLogs(
                            getCurrentActivity(),
                            true);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);

            } else {
                UnityAds.setDebugMode(false);
                IronSourceLoggerManager.getLogger()
                        .setDebugLevel(4);
                InneractiveAdManager.setLogLevel(7);
                if (isInitialized()) {
                    FadsApplovinNetwork.Companion.enableVerboseLogs(
                            getCurrentActivity(),
                            false);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);

            }
        } catch (NoClassDefFoundError ee) {
            LogManager.Companion.writeLogs(
                    "setLogInternal: NoClassDefFoundError onError: %s ",
                    ee.getLocalizedMessage());
        } catch (Throwable e) {
            LogManager.Companion.writeLogs(
                    "setLogInternal: onError: %s ",
                    e.getLocalizedMessage()
            );
        }
    }

    synchronized FeatureFlagProvider getFeatureFlagProvider(@NonNull FAdsParams params) {
        // Built from the first params passed; later calls return that provider whatever argument
        // they pass. Every caller here passes the module's params.
        if (featureFlagProvider == null) {
            featureFlagProvider = new FeatureFlagProviderImpl(params);
        }
        return featureFlagProvider;
    }

    private ConnectivityProvider getConnectivityProvider(Activity activity) {
        if (connectivityProvider == null) {
            // Created once, with the first activity and the shared executor, and reused for every
            // later subscribe and unsubscribe.
            connectivityProvider = ConnectivityProvider.Companion.createConnectionProvider(
                    activity, getTaskExecutor(activity));
        }
        return connectivityProvider;
    }

    private FAdsSegmentationWfUseCaseByAdUnitAPI getSegmentationUseCase() {
        if (segmentationUseCase == null) {
            // Shared by all interstitial and rewarded adapters, so they read the same segmentation
            // state.
            segmentationUseCase = new FAdsSegmentationWfUseCaseByAdUnit(params);
        }
        return segmentationUseCase;
    }

    //endregion

    //region Getters for interfaces

    boolean isInitialized() {
        return initialized;
    }

    private FAdsRevenueResolverUseCase getRevenueResolver() {
        if (revenueResolver == null) {
            // Shared by all banner, interstitial and rewarded implementations, and built on the
            // current feature flag provider.
            revenueResolver = new FAdsRevenueResolverUseCaseImpl(getFeatureFlagProvider(getParams()));
        }
        return revenueResolver;
    }

    private FAdsCountDaysFromInstallUseCase getDaysFromInstallUseCase() {
        if (daysFromInstallUseCase == null) {
            // Shared by the impression use case and the Adjust reporter, so setDaysFromInstall
            // affects both.
            daysFromInstallUseCase = new FAdsCountDaysFromInstallUseCaseImpl();
        }
        return daysFromInstallUseCase;
    }

    private FAdsCustomAdImpressionUseCase getCustomAdImpressionUseCase() {
        if (impressionUseCase == null) {
            impressionUseCase = new FAdsCustomAdImpressionUseCaseImpl(getDaysFromInstallUseCase());
        }
        return impressionUseCase;
    }

    final FAdsWaterFallsInitializationUseCase getWaterfallInitUseCase(Activity activity) {
        if (waterfallInitUseCase == null) {
            // Holds the start time recorded by startSdkInit and defers the banner, interstitial
            // and rewarded starts relative to it.
            waterfallInitUseCase = new FAdsWaterFallsInitializationUseCase(getTaskExecutor(activity),
                    getDateTimeManager());
        }
        return waterfallInitUseCase;
    }

    private FAdsDateTimeManager getDateTimeManager() {
        if (dateTimeManager == null) {
            // Shared by the waterfall init use case and the CTR protection objects, so both read
            // time from the same system clock wrapper.
            dateTimeManager = new FAdsDateTimeManagerImpl(
                    new FAdsSystemClockImpl());
        }
        return dateTimeManager;
    }

    private FAdsBannerPrecacheTimeUseCase getPrecacheTimeUseCase(FAdsParams params) {
        if (precacheTimeUseCase == null) {
            // Built once from the params passed at first use; later arguments are ignored.
            precacheTimeUseCase = new FAdsBannerPrecacheTimeUseCaseImpl(params);
        }
        return precacheTimeUseCase;
    }

    private FAdsBackgroundTimeTrackingUseCase getBackgroundTimeUseCase(FAdsParams params) {
        if (backgroundTimeUseCase == null) {
            // Keeps the listener present at creation. setListener does not update this use case.
            backgroundTimeUseCase = new FAdsBackgroundTimeTrackingUseCaseImpl(listener, getFeatureFlagProvider(params), params);
        }
        return backgroundTimeUseCase;
    }

    private boolean isBannerExtraWFUpdateNeeded() {
        // True only when a banner exists, it returns null for the current extra models, and
        // BANNER_EXTRA_WF is on.
        return banner != null
                && banner.isBannerWFExtraParamsUpdated(
                getParams().getArrayOfFAdsBannerExtraModel()) == null
                && getFeatureFlagProvider(
                getParams()
        ).isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF);
    }

    private FAdsMibeFenWrapper getMibeFenWrapper() {
        if (mibeFenWrapper == null) {
            // Shared by all adapters, and initialized in onParamsInitialized when IS_APP_HARBR is
            // on, before the SDK start.
            mibeFenWrapper = new FAdsMibeFenWrapper(getFeatureFlagProvider(getParams()), getParams());
        }
        return mibeFenWrapper;
    }

    private FAdsBannerExpandedUseCase getBannerExpandedUseCase() {
        if (bannerExpandedUseCase == null) {
            bannerExpandedUseCase = new FAdsBannerExpandedUseCaseImpl(getFeatureFlagProvider(getParams()), getParams());
        }
        return bannerExpandedUseCase;
    }

    private FAdsPrepareParamsForEventUseCase getPrepareParamsUseCase() {
        if (prepareParamsUseCase == null) {
            prepareParamsUseCase = new FAdsPrepareParamsForEventUseCaseImpl();
        }
        return prepareParamsUseCase;
    }

    private FAdsInterstitialReportingThresholdUseCase getReportingThresholdUseCase(Activity activity) {
        if (reportingThresholdUseCase == null) {
            // Keeps the listener present at creation, and uses the shared storage built from the
            // activity given first.
            reportingThresholdUseCase = new FAdsInterstitialReportingThresholdUseCaseImpl(
                    getFeatureFlagProvider(getParams()),
                    getParams(),
                    getSystemStorage(activity),
                    listener);
        }

        return reportingThresholdUseCase;
    }

    private FAdsInterstitialPlacementsDelaysUseCase getPlacementsDelaysUseCase() {
        if (placementsDelaysUseCase == null) {
            // Stateless construction with no dependencies; getInterstitialState builds it lazily
            // on its first call.
            placementsDelaysUseCase = new FAdsInterstitialPlacementsDelaysUseCase();
        }
        return placementsDelaysUseCase;
    }


    final FAdsJaldaVikProtectionUseCase getCtrProtectionUseCase(Activity activity) {
        if (ctrProtectionUseCase == null) {
            // One storage instance is shared by the ad unit evaluator and the use case, so both
            // read and write the same CTR data. The activity used is the one passed on the first
            // call.
            final FAdsCTRProtectionStorageImpl ctrProtectionStorage = new FAdsCTRProtectionStorageImpl(
                    activity);
            final FAdsBannerCTRPAdUnitEvaluator adUnitEvaluator = new FAdsBannerCTRPAdUnitEvaluator(
                    getParams(),
                    getFeatureFlagProvider(getParams()),
                    ctrProtectionStorage,
                    getDateTimeManager()
            );
            ctrProtectionUseCase = new FAdsJaldaVikProtectionUseCase(adUnitEvaluator,
                    getParams(),
                    getFeatureFlagProvider(getParams()),
                    getTaskExecutor(activity),
                    ctrProtectionStorage,
                    getDateTimeManager());
        }

        return ctrProtectionUseCase;
    }

    //endregion

}
