/*
 * Runs an ad mediation layer for an Android app: it loads a config into one shared FAdsParams,
 * starts several third-party ad networks and then the AdMob SDK, and after the SDK reports back it
 * builds the banner, interstitial and rewarded wrappers that are enabled. The path through the
 * code is init, then initializeSdks on the main thread, then startSdkInit, initAdMob, and initSdk
 * from the AdMob or timeout callback, and finally initAllInternal. Activity lifecycle callbacks
 * registered on the Application pause and resume ads, track connectivity and background time, and
 * tear everything down when the tracked activity count reaches zero. Reporting objects, use cases,
 * the task executor and the feature flag provider are created lazily on first use and shared by
 * all wrappers. setListener must run before init, because initSdk stops early without a listener
 * and most helpers capture the listener when they are built.
 */
package com.almedex.admobmediation;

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

import com.almedex.admobmediation.banner.BannerAPI;
import com.almedex.admobmediation.banner.AdBannerManager;
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider;
import com.almedex.admobmediation.featureprovider.FeatureFlagProviderImpl;
import com.almedex.admobmediation.featureprovider.FeatureFlags;
import com.almedex.admobmediation.networks.AmazonNetwork;
import com.almedex.admobmediation.networks.ApplovinNetwork;
import com.almedex.admobmediation.networks.FadsAdMobNetwork;
import com.almedex.admobmediation.networks.FyberNetwork;
import com.almedex.admobmediation.networks.InmobiNetwork;
import com.almedex.admobmediation.networks.IronSourceNetwork;
import com.almedex.admobmediation.networks.Networks;
import com.almedex.admobmediation.networks.OguryNetwork;
import com.almedex.admobmediation.networks.PubmaticNetwork;
import com.almedex.admobmediation.networks.UnityNetwork;
import com.almedex.admobmediation.networks.bidmachine.BidMachineNetwork;
import com.almedex.admobmediation.networks.utils.FAdsPrintAdapterVersionUseCase;
import com.almedex.admobmediation.networks.utils.FAdsPrintAdapterVersionUseCaseImpl;
import com.almedex.admobmediation.reporting.FadsUserAdjustReporting;
import com.almedex.admobmediation.reporting.FadsUserLtv2Reporting;
import com.almedex.admobmediation.reporting.FadsUserLtvReporting;
import com.almedex.admobmediation.reporting.FadsUserReportingCommon;
import com.almedex.admobmediation.reporting.FadsUserReportingCommonAPI;
import com.almedex.admobmediation.system.ConnectivityProvider;
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCase;
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCaseImpl;
import com.almedex.admobmediation.usecases.FAdsCountDaysFromInstallUseCase;
import com.almedex.admobmediation.usecases.FAdsCountDaysFromInstallUseCaseImpl;
import com.almedex.admobmediation.usecases.FAdsCustomAdImpressionUseCase;
import com.almedex.admobmediation.usecases.FAdsCustomAdImpressionUseCaseImpl;
import com.almedex.admobmediation.usecases.FAdsCustomTimeoutInitUseCase;
import com.almedex.admobmediation.usecases.FAdsCustomTimeoutInitUseCaseImpl;
import com.almedex.admobmediation.usecases.FAdsEventImmediatelyUseCase;
import com.almedex.admobmediation.usecases.FAdsInterstitialReportingThresholdUseCase;
import com.almedex.admobmediation.usecases.FAdsInterstitialReportingThresholdUseCaseImpl;
import com.almedex.applovinmax.FadsTasksManager;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

/**
 * Only setListener, setTablet, getParams and getFeatureFlagProvider are synchronized. Every other
 * member is reached from activity lifecycle callbacks, which Android runs on the main thread, or
 * from work posted to the main handler or task executor.
 */
class FAdsMediationManager {
    /**
     * Created on first use by getMainHandler and bound to the main looper, so posted banner resets
     * run on the UI thread.
     */
    private Handler mainHandler;
    /**
     * The view group added to the activity's content view. It is set to null by recreateBanner,
     * unsubscribeBanner and onDestroy, so the next initBanner builds a new one.
     */
    private FAdsCustomBannerViewGroup bannerContainer;
    /**
     * Stays null until initInterstitial creates it, and returns to null after
     * unsubscribeInterstitial or onDestroy. Every access checks for null first.
     */
    @Nullable
    private FAdsV4Interstitial interstitial;
    /**
     * Stays null until initRewarded creates it. Through getCurrentActivity it is also the last
     * source of the current activity.
     */
    @Nullable
    private FAdsV4Rewarded rewarded;
    /**
     * A non-null value means the callbacks are registered. registerLifecycleCallbacks returns
     * early in that case, so they are registered at most once until onDestroy clears them.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private FAdsAdmobMediationListener listener;
    /**
     * Set by markInitialized inside initSdk and cleared by onDestroy. Most init, show and
     * ready-state methods return early while it is false.
     */
    private boolean initialized = false;
    /**
     * Set to true only at the end of onDestroy, and nothing here sets it back to false.
     */
    private boolean destroyed;
    /**
     * The placement last passed to showBanner, kept so that resumeAds, initAllInternal and
     * recreateBanner can show the banner again with the same value.
     */
    @Nullable
    private String bannerPlacement;
    @Nullable
    private String bannerAnalyticsTag;
    /**
     * Boxed on purpose: null means no tablet decision has been made yet, and init fills it from
     * device detection only while it is still null.
     */
    private Boolean tablet;
    private final FAdsPersonalManagerAPI personalManager = FAdsPersonalManager.INSTANCE;
    private BannerAPI banner;
    /**
     * Master switch read by resumeAds and initAllInternal, and passed to setActive on the
     * interstitial and rewarded wrappers.
     */
    private boolean enabled = true;
    /**
     * One instance is handed to every wrapper, reporter and use case built here, and the setters
     * below write to it directly.
     */
    private final FAdsParams params = new FAdsParams();
    @Nullable
    private FadsSystemStorage systemStorage = null;
    /**
     * The three enabled flags change only through setBannerEnabled, setInterstitialEnabled and
     * setRewardedEnabled. Each enable acts only on a false-to-true change.
     */
    private boolean bannerEnabled = false;
    /**
     * Records that the caller wants the banner shown. It stays true even when showBanner returns
     * early, so showBannerIfNeeded can show it later.
     */
    private boolean bannerShown = false;
    private boolean interstitialEnabled = false;
    private boolean rewardedEnabled = false;
    /**
     * Set by startSdkInit and cleared by markInitialized.
     */
    private boolean sdkInitializing = false;
    /**
     * Set by startSdkInit. When the custom timeout feature is on, both callbacks in initAdMob
     * check it and clear it after calling initSdk, so only the first callback to reach it runs
     * initSdk.
     */
    private boolean timeoutProtection = false;

    /**
     * Built lazily by getLtvReporting, and cleared by onDestroy after setListener(null) has
     * already detached it.
     */
    @Nullable
    private FadsUserLtvReporting rewardedLtvReporting = null;
    @Nullable
    private FadsUserLtv2Reporting ltv2Reporting = null;
    @Nullable
    private FadsUserAdjustReporting adjustReporting = null;
    @Nullable
    private FadsUserReportingCommonAPI commonReporting = null;
    /**
     * Built on the first getTaskExecutor call and tied to that call's activity. Later calls reuse
     * it whatever activity they pass, until onDestroy stops it and sets it to null.
     */
    @Nullable
    private FadsTaskExecutor taskExecutor = null;

    /**
     * Built from whatever params the first caller passes. On later calls the argument is ignored.
     */
    @Nullable
    private FeatureFlagProvider featureFlagProvider = null;
    @Nullable
    private FAdsCustomAdImpressionUseCase customImpressionUseCase = null;
    @Nullable
    private FAdsCountDaysFromInstallUseCase daysFromInstallUseCase = null;
    @Nullable
    private FAdsBackgroundTimeTrackingUseCase backgroundTimeUseCase = null;
    @Nullable
    private FAdsInterstitialReportingThresholdUseCase interstitialThresholdUseCase = null;
    @Nullable
    private FAdsPrintAdapterVersionUseCase printAdapterVersionUseCase = null;
    @Nullable
    private ConnectivityProvider connectivityProvider = null;
    @Nullable
    private FAdsCustomTimeoutInitUseCase customTimeoutUseCase = null;
    /**
     * Refreshes the connection type, without the save flag, for whichever activity
     * getCurrentActivity returns at each network change. onDestroy sets this field to null.
     */
    @Nullable
    private ConnectivityProvider.ConnectivityStateListener connectivityListener =
            new ConnectivityProvider.ConnectivityStateListener() {
                @Override
                public void onStateChange(@androidx.annotation.NonNull ConnectivityProvider.NetworkState state) {
                    updateConnectionType(getCurrentActivity());
                }
            };

    /**
     * Returns the banner height in dp and may rebuild the banner as a side effect. Example: no
     * banner exists yet (counted as non-adaptive) and the config flag is on, so the size is
     * recomputed as adaptive, the client-adaptive flag is set and a banner recreation is posted.
     */
    private int calculateBannerHeight(final Activity activity) {
        // A null banner counts as non-adaptive, so with the config flag on this method can post a
        // banner build even before any banner exists.
        boolean isAdaptive = banner != null && banner.isBannerAdaptive();

        boolean isAdaptiveBannerFromConfig = getFeatureFlagProvider(getParams())
                .isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        // First call only: compute and store a size so the return line always has one.
        if (getParams().getFAdsBannerSize() == null) {
            calculateBannerSize(activity, isAdaptiveBannerFromConfig);
        }
        // When the banner's mode and the config flag disagree, the stored size is replaced with
        // one computed from the config flag, and the banner is rebuilt asynchronously to match.
        if (isAdaptive != isAdaptiveBannerFromConfig) {
            FAdsBannerSize bannerSize = FadsAdMobNetwork.INSTANCE.calculateBannerSize(activity, isTabletLayout(activity),
                    getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG));
            getParams().setFAdsBannerSize(bannerSize);
            // A freshly created banner manager in initBanner resets this flag to false. It
            // therefore stays true only until the posted recreation builds a new manager.
            getParams().setIsFAdsEnableAdaptiveBannerFromClient(true);
            applyAdaptiveBanner(activity);
        }

        // Never null here: either it was non-null already or one of the branches above stored a
        // size.
        return getParams().getFAdsBannerSize().getBannerHeightDp();
    }

    /**
     * Posts the rebuild to the UI thread through the task executor. Any throwable is logged and
     * swallowed, so a failed rebuild leaves the caller's returned height unchanged.
     */
    private void applyAdaptiveBanner(final Activity activity) {
        getTaskExecutor(activity).runOnUiThread(() -> {
            try {
                recreateBanner(activity);
            } catch (Throwable e) {
                FAdsUtils.writeLogs("applyAdaptiveBanner error: " + e.getLocalizedMessage());
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Overwrites any previously stored banner size in params. Both the adaptive path and the
     * fixed-size path go through here.
     */
    private void calculateBannerSize(Activity activity, boolean isAdaptiveBannerFromClient) {
        FAdsBannerSize bannerSize = FadsAdMobNetwork.INSTANCE.calculateBannerSize(activity, isTabletLayout(activity), isAdaptiveBannerFromClient);
        params.setFAdsBannerSize(bannerSize);
    }

    /**
     * Returns true if the device check reports a tablet or the override is true. A false override
     * cannot force phone layout on a device detected as a tablet.
     */
    protected final boolean isTabletLayout(@androidx.annotation.NonNull Activity activity) {
        boolean isTablet = FadsAdMobNetwork.INSTANCE.isTablet(activity);
        return isTablet || (tablet != null && tablet);
    }

    private FAdsPrintAdapterVersionUseCase getPrintAdapterVersionUseCase() {
        if (printAdapterVersionUseCase == null) {
            printAdapterVersionUseCase = new FAdsPrintAdapterVersionUseCaseImpl();
        }
        return printAdapterVersionUseCase;
    }

    /**
     * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. Without it, a
     * network library missing from the app's classpath would crash initialization instead of being
     * logged.
     */
    private void initPubmatic() {
        try {
            PubmaticNetwork.Companion.init(getParams().getPubmaticAppStoreUrl(),
                    getParams().isLog());
        } catch (NoClassDefFoundError pubmaticError) {
            FAdsUtils.writeLogs("Pubmatic NoClassDefFoundError onError: " +
                    pubmaticError.getLocalizedMessage());
        } catch (Exception pubmaticError) {
            FAdsUtils.writeLogs("Pubmatic initializeSdk error " + pubmaticError.getLocalizedMessage());
        }
    }

    /**
     * Only pauses. The interstitial and rewarded wrappers are marked inactive but not destroyed,
     * so resumeAds can reactivate them.
     */
    protected void pauseAds() {
        if (banner != null) {
            banner.onPause();
        }

        if (interstitial != null) {
            interstitial.setActive(false);
        }

        if (rewarded != null) {
            rewarded.setActive(false);
        }
    }

    /**
     * The rewarded wrapper gets the new activity before the enabled check, so it never holds a
     * stale activity even while ads are disabled.
     */
    protected void resumeAds(Activity activity) {
        if (rewarded != null) {
            rewarded.setActivity(activity);
        }
        if (!enabled) {
            return;
        }
        if (banner != null) {
            // Resuming the banner is followed by a reshow that uses the stored placement and tag,
            // and it does nothing unless bannerShown is true.
            banner.onResume();
            showBannerIfNeeded(activity, bannerPlacement, bannerAnalyticsTag);
        }
        if (interstitial != null) {
            interstitial.setActive(true);
            // Every resume asks the interstitial to load. This is also the first load request for
            // a newly created interstitial, because initInterstitial does not request one.
            interstitial.loadAd();
        }
        if (rewarded != null) {
            rewarded.setActive(true);
            rewarded.retryLoad();
        }
    }

    /**
     * Passes false as the last argument. updateConnectionTypeAndSave is the same call with true,
     * and only init uses that variant.
     */
    private void updateConnectionType(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateTypeOfConnection(activity, getTaskExecutor(activity),
                    false);
        }
    }

    private void updateConnectionTypeAndSave(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateTypeOfConnection(activity, getTaskExecutor(activity),
                    true);
        }
    }

    /**
     * Prepares the banner for the given activity: builds it if missing, attaches the container if
     * it is detached, and moves the container when the banner was last bound to a different
     * activity.
     */
    private void refreshBannerOnResume(final Activity activity) {
        if (banner == null || bannerContainer == null) {
            initBanner(activity);
        }

        // The container can be detached after removeBannerFrameLayout or after it was created
        // without being attached.
        if (bannerContainer != null && bannerContainer.getParent() == null) {
            addBannerFrameLayout(activity);
        }

        if (banner != null) {
            // When the activity has changed, the container is taken out of the old activity's view
            // tree before being added to the new content view, because a view cannot have two
            // parents.
            if (banner.getCurrentActivity() != null
                    && !banner.getCurrentActivity().equals(activity)) {
                removeBannerFrameLayout();
                addBannerFrameLayout(activity);
            }
            banner.setCurrentActivity(activity);
            tryShowBannerAfterPause(banner);
        }
    }

    /**
     * Pushes the listener to wrappers and reporters that already exist. Objects created later
     * receive whichever listener is current when they are constructed.
     */
    protected synchronized final void setListener(FAdsAdmobMediationListener listener) {
        this.listener = listener;

        if (interstitial != null) {
            interstitial.setMediationListener(listener);
        }

        if (banner != null) {
            banner.setListener(listener);
        }

        if (rewardedLtvReporting != null) {
            rewardedLtvReporting.setUpListener(listener);
        }

        if (ltv2Reporting != null) {
            ltv2Reporting.setUpListener(listener);
        }

        if (adjustReporting != null) {
            adjustReporting.setUpListener(listener);
        }
    }

    private void hideBannerView() {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Created on first use and cached. onDestroy does not reset it.
     */
    protected Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Can compute the banner size and post a banner recreation; see calculateBannerHeight.
     */
    protected int getBannerHeight(final Activity activity) {
        return calculateBannerHeight(activity);
    }

    // Pauses the banner while a fullscreen ad is shown and restores it after a delay.
    private void scheduleBannerPauseReset() {
        // Does nothing while the banner is disabled, so no delayed reset is posted either.
        if (bannerEnabled) {
            if (banner != null) {
                // The custom pause plus GONE keeps the banner from showing or refreshing over the
                // fullscreen ad.
                banner.setCustomPause(true);
                banner.setVisibilityInternal(View.GONE);
            }
            // The check runs 3.5 s later. In the foreground with no fullscreen ad showing, the
            // banner is unpaused and made visible again if it was wanted. In the foreground while
            // an ad is still showing, it is unpaused but stays hidden. In the background, or if
            // the banner is disabled or gone, only a log line is written and the pause stays.
            getMainHandler().postDelayed(() -> {
                if (bannerEnabled && banner != null &&
                        SystemDeviceManager.isAppInForegroundMode() &&
                        !isInterstitialShowing() && !isRewardedShowing()) {
                    banner.setCustomPause(false);
                    // bannerShown guards the restore, so a banner the caller hid during the ad
                    // stays hidden.
                    if (bannerShown) {
                        banner.setVisibilityInternal(View.VISIBLE);
                    }
                } else if (bannerEnabled && banner != null &&
                        SystemDeviceManager.isAppInForegroundMode()) {
                    banner.setCustomPause(false);
                    FAdsUtils.writeLogs("banner reset custom pause mode ");
                } else {
                    FAdsUtils.writeLogs("banner can't reset custom pause mode ");
                }
            }, 3500L);
        }
    }

    /**
     * Called once the AdMob SDK has reported back, or from the custom timeout. It finishes module
     * setup and builds the ad objects.
     */
    private void initSdk(final Activity activity) {
        FAdsUtils.writeLogs("FAds Module version: 1.1.9");
        FAdsUtils.writeLogs("FAds AdMob version: " + MobileAds.getVersion());
        if (getParams().isLog()) {
            getPrintAdapterVersionUseCase().printLog();
        }
        // Must run before initAllInternal, because the init methods it calls return early while
        // isInitialized is false. Note that the module counts as initialized even when the
        // listener check below returns early.
        markInitialized();

        scheduleInitialCheck(activity);

        try {
            setNetworksLogEnabled();
        } catch (Exception logExc) {
            FAdsUtils.writeLogs("setLogInternal error " + logExc.getLocalizedMessage());
        }

        // Without a listener, setup stops here: no lifecycle callbacks, no ad objects and no
        // FAdsAdMobInitialized call, although initialized is already true.
        if (listener == null) {
            FAdsUtils.writeLogs("FAds initialization error: listener is null. Use setListener before initialization");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_ADMOB, "am_er_listener");
            return;
        }

        FAdsLogger.storeLog(FAdsState.INITIALIZATION_ADMOB, "1");
        FAdsUtils.writeLogs("FAds initialized, canCollectPersonalInformation: " + personalManager.canCollectPersonalInformation());
        FAdsUtils.writeLogs("FAds ccpaOptOut: " + personalManager.ccpaOptOut());
        FAdsUtils.writeLogs("FAds isConsentAgree: " + personalManager.isConsentAgree());
        FAdsUtils.writeLogs("Is consent granted: " + personalManager.isConsentAgree());
        FadsWaterFallEventSenderUseCase.initListener(listener, params);
        // Lifecycle callbacks are registered here instead of in init, so pause, resume and
        // teardown handling start only after the SDK has reported back.
        registerLifecycleCallbacks(activity);
        FAdsUtils.initPersistentStorage(activity);

        if (isModuleInitialized()) {
            initAllInternal(activity);
        } else {
            FAdsUtils.writeLogs("waiting for AdMobSdk initialization...");
            FAdsLogger.storeLog(FAdsState.WAITING_CONSENT, "waiting");
        }

        // The listener hears about initialization only after the banner, interstitial and rewarded
        // objects have been set up.
        listener.FAdsAdMobInitialized();

        // Exit info is reported only when the config's event-assert option is on.
        if (params.isEventAssert()) {
            FAdsApplicationExitInfo.reportExitInfo(activity, getTaskExecutor(activity), listener);
        }

        scheduleAdInspector(activity);
    }

    private boolean isModuleInitialized() {
        return isInitialized();
    }

    /**
     * When a pre-init cancel mark is present, it is cleared through the task executor with 3000L
     * passed alongside the task.
     */
    private void scheduleInitialCheck(final Activity activity) {
        if (PreInitCancel.isCancelPreInit(activity)) {
            getTaskExecutor(activity).runOnUiThread(() -> {
                PreInitCancel.clearCancelPreInit(activity);
                return Unit.INSTANCE;
            }, 3000L);
        }
    }

    /**
     * The ad inspector is opened only when its feature flag is on, through the task executor with
     * 5000L passed alongside the task.
     */
    private void scheduleAdInspector(final Activity activity) {
        if (activity != null && getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.IS_AD_INSPECTOR_ENABLED)) {
            getTaskExecutor(activity).runOnUiThread(() -> {
                showAdInspector(activity);
                return Unit.INSTANCE;
            }, 5000L);
        }
    }

    /**
     * Set-up order: connectivity and connection type, then the common reporter (which also builds
     * the three underlying reporters), then the CCPA merge, the banner, the interstitial and the
     * rewarded ad.
     */
    private void initAllInternal(final Activity activity) {
        if (!enabled) {
            FAdsUtils.writeLogs("FAds disabled");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_THIRDPARTY, "fads_disabled");
            return;
        }

        if (activity == null) {
            FAdsUtils.writeLogs("FAds initialization error: activity is null");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_THIRDPARTY, "activity_null");
            return;
        }

        subscribeConnectivity(activity);
        updateConnectionType(activity);
        getCommonReporting(activity);

        // The OR makes the CCPA apply flag sticky. For example, params false with a stored true
        // gives true, and nothing here turns it back to false.
        params.setCcpaApply(params.isCcpaApply() || FAdsUtils.readBool(activity, "ccpa_apply"));

        FAdsLogger.storeLog(FAdsState.INITIALIZATION_THIRDPARTY, "1");
        initBannerIfNeeded(activity);
        // Replays a showBanner call that arrived before initialization, using the stored placement
        // and tag.
        showBannerIfNeeded(activity, bannerPlacement, bannerAnalyticsTag);

        if (interstitialEnabled) {
            initInterstitial(activity);
        }

        if (rewardedEnabled) {
            initRewarded(activity);
            // A load is requested only when nothing is loading and nothing is cached, so a wrapper
            // reused through setPendingParams is not asked to load twice.
            if (rewarded != null && !rewarded.isLoading() && !rewarded.isRewardedLoaded()) {
                FAdsUtils.writeLogs("rewarded load called from initAllInternalThings");
                loadRewarded();
            }
        }
    }

    private void initBannerIfNeeded(final Activity activity) {
        if (bannerEnabled) {
            FAdsUtils.writeLogs("FAds initialization banner, flag bannerEnabled: " + bannerEnabled +
                    " activity: " + activity);
            if (activity != null) {
                initBanner(activity);
            }
        }
    }

    /**
     * Builds or refreshes the banner. Missing SDK initialization or an empty banner ad unit stops
     * it before any view is created.
     */
    private void initBanner(final Activity activity) {
        if (!isModuleInitialized()) {
            FAdsUtils.writeLogs("banner can't be init, AdMobSdk is not Initialized");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "no_consent");
            return;
        }

        if (params.getAdUnitBanner().isEmpty()) {
            FAdsUtils.writeLogs("banner can't be init. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "no_adunit");
            return;
        }

        FAdsUtils.writeLogs("banner init called");

        // The container is created once and reused across refreshes. Only recreateBanner,
        // unsubscribeBanner and onDestroy set it to null.
        if (bannerContainer == null) {
            FAdsUtils.writeLogs("create layout");
            bannerContainer = new FAdsCustomBannerViewGroup(activity);
            bannerContainer.setTag("main_banner_container");
            bannerContainer.setUpFAdsBackgroundTimeTrackingUseCase(getBackgroundTimeUseCase(params));
        }

        // Runs before the banner manager is built so the container is already attached. It does
        // nothing when the container already has a parent.
        addBannerFrameLayout(activity);

        if (banner == null) {
            FAdsUtils.writeLogs("create banner");
            // Clears any child views left in the container before a new manager is attached to it.
            bannerContainer.removeAllViews();

            banner = new AdBannerManager(activity, bannerContainer, params,
                    getCommonReporting(activity),
                    getTaskExecutor(activity),
                    getCustomImpressionUseCase(),
                    getFeatureFlagProvider(params),
                    getBackgroundTimeUseCase(params));

            banner.setListener(listener);
            banner.setActive(bannerEnabled);
            getParams().setIsFAdsEnableAdaptiveBannerFromClient(false);
        } else {
            banner.setListener(listener);
            banner.setActive(bannerEnabled);

            if (bannerEnabled) {
                // A changed ad unit forces a full rebuild through recreateBanner. Any other change
                // just hands the current params to the existing manager.
                if (banner.isBannerAdUnitChanged(params.getAdUnitBanner())) {
                    FAdsUtils.writeLogs("recreate the banner in case new FAdsParams");
                    recreateBanner(activity);
                } else {
                    banner.setFadsParamsUpdated(params);
                }
            }
        }
        if (banner != null) {
            // With the feature on, the container learns which network is displaying the ad and
            // which zones are blocked, and reports blocked touches through the callback below.
            if (getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                banner.listenerOnAdDisplayNetwork(network -> bannerContainer.setUpBlockedNetwork(network));
                bannerContainer.setUpListOfBlockedRectangleCoordinates(
                        getParams().getFAdsBannerBlockedZonesHolders()
                );
                bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(
                        new Function1<String, Unit>() {
                            @Override
                            public Unit invoke(String blockedZone) {
                                // The banner may have been destroyed between set-up and the click,
                                // so the field is checked again at call time.
                                if (banner != null) {
                                    banner.invokedBlockedZoneClickedEvent("block_banner_touch_rects",
                                            "identity",
                                            blockedZone);
                                }
                                return Unit.INSTANCE;
                            }
                        }
                );
            } else {
                // With the feature off, all three hooks are cleared so a reused container keeps no
                // zones or callbacks from an earlier configuration.
                banner.listenerOnAdDisplayNetwork(null);
                bannerContainer.setUpListOfBlockedRectangleCoordinates(null);
                bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(null);
            }
            banner.load();
        } else {
            FAdsUtils.writeLogs("Load banner error. Reason: banner == null");
        }

        FAdsLogger.storeLog(FAdsState.INITIALIZATION_BANNER, "1");
    }

    /**
     * Detaches, destroys and sets both the container and the manager to null so initBanner builds
     * fresh ones. The banner is then shown again if the caller wanted it.
     */
    private void recreateBanner(Activity activity) {
        FAdsUtils.writeLogs("recreate banner");
        removeBannerFrameLayout();
        if (banner != null) {
            banner.destroy();
        }
        banner = null;
        bannerContainer = null;
        initBanner(activity);
        showBannerIfNeeded(activity, bannerPlacement, bannerAnalyticsTag);
    }

    /**
     * The show intent is cleared even before initialization, so a pending showBanner is not
     * replayed later by showBannerIfNeeded.
     */
    protected void hideBanner() {
        bannerShown = false;
        if (!isInitialized()) {
            return;
        }
        FAdsUtils.writeLogs("banner hide called");
        hideBannerView();
    }

    /**
     * Enabling acts only on a false-to-true change: a second enable call does nothing. Disabling
     * always tears the banner down, even if it was already disabled.
     */
    protected void setBannerEnabled(final Activity activity, boolean enable) {
        if (!bannerEnabled && enable) {
            bannerEnabled = enable;
            initBanner(activity);
        } else if (!enable) {
            bannerEnabled = enable;
            unsubscribeBanner();
        }
    }

    protected boolean isModuleReady() {
        return isInitialized();
    }

    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Clears the in-progress flag and sets the initialized flag together. onDestroy is the only
     * place that resets initialized.
     */
    protected void markInitialized() {
        sdkInitializing = false;
        initialized = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The counter starts at 1 because the activity passed in was created before registration.
     * Example: init from A (1), B created (2), B destroyed (1), A destroyed (0), which triggers a
     * full teardown.
     */
    private void registerLifecycleCallbacks(final Activity activity) {
        if (activity == null) return;

        if (lifecycleCallbacks != null) return;

        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            private int activityCount = 1;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
                FAdsUtils.writeLogs("activity created: " + activity.getClass().getName());
                subscribeConnectivity(activity);
            }

            @Override
            public void onActivityPostResumed(@androidx.annotation.NonNull Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Any started activity other than the one ads are bound to, including when no ad
                // object exists yet (current activity null), cancels the interstitial show
                // protection and the rewarded task.
                if (!activity.equals(getCurrentActivity())) {
                    onAppForegrounded();
                }

                FAdsUtils.writeLogs("activity started: " + activity.getClass().getName());

            }

            @Override
            public void onActivityPreStopped(@androidx.annotation.NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                FAdsUtils.writeLogs("activity stopped: " + activity.getClass().getName());
                // Every stop marks leaving the app and every resume marks a return, whatever the
                // activity is, so background time covers switches between activities too.
                getBackgroundTimeUseCase(params).leaveTheApp();
                // Fires FAdsEndedFullscreen when the stopped activity's class differs from the
                // current ad activity's class, or when there is no current activity.
                notifyAdEndedIfNeeded(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
                FAdsUtils.writeLogs("activity destroyed: " + activity.getClass().getName());
                FAdsUtils.writeLogs("activity count: " + activityCount);
                if (activityCount <= 0) {
                    stopConnectivityTracking(activity);
                    onDestroy(activity);
                }
            }

            @Override
            public void onActivityPostPaused(@androidx.annotation.NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                FAdsUtils.writeLogs("activity paused: " + activity.getClass().getName());
                // Only the activity the ads are bound to pauses ads and drops its network
                // subscription. Pausing any other activity leaves ads running.
                if (activity.equals(getCurrentActivity())) {
                    pauseAds();
                    getConnectivityProvider(activity).unSubscribeNetworkState(activity);
                    updateConnectionType(activity);
                }

                // IronSource pause and resume are forwarded for every activity except those whose
                // class name starts with that SDK's package prefix.
                if (!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                    IronSourceNetwork.INSTANCE.onPause(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                FAdsUtils.writeLogs("activity resumed: " + activity.getClass().getName());
                getBackgroundTimeUseCase(params).returnToTheApp();

                if (activity.equals(getCurrentActivity())) {
                    resumeAds(activity);
                    getConnectivityProvider(activity).subscribeOnNetworkState(activity);
                    updateConnectionType(activity);
                }

                if (!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                    IronSourceNetwork.INSTANCE.onResume(activity);
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Full teardown. Each ad wrapper is destroyed inside its own try, so one failure does not stop
     * the remaining cleanup. Afterwards initialized is false and destroyed is true.
     */
    protected void onDestroy(Activity activity) {
        try {
            if (interstitial != null) {
                interstitial.setActive(false);
                interstitial.destroy();
            }
            interstitial = null;
        } catch (Exception e) {
            FAdsUtils.writeLogs("onDestroy mInterstitial error: " + e.getLocalizedMessage());
        }
        unsubscribeRewarded();
        try {
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
        } catch (Exception e) {
            FAdsUtils.writeLogs("onDestroy banner error: " + e.getLocalizedMessage());
        }
        removeBannerFrameLayout();
        bannerContainer = null;
        try {
            if (lifecycleCallbacks != null) {
                // Unregisters through the given activity's Application, which is the same object
                // the callbacks were registered on.
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("onDestroy lifecycleCallback error: " + e.getLocalizedMessage());
        }
        // Runs before the reporter fields are set to null, so the existing reporters are detached
        // from the old listener before the references are dropped.
        setListener(null);
        FAdsWaterfall.setEventListener(null);
        systemStorage = null;
        rewardedLtvReporting = null;
        ltv2Reporting = null;
        adjustReporting = null;
        // The executor is stopped before it is dropped. The next getTaskExecutor call builds a new
        // one tied to whatever activity it is passed.
        if (taskExecutor != null) {
            taskExecutor.stopAll();
        }
        taskExecutor = null;
        FadsTasksManager.getInstance().stopBackgroundThread();
        initialized = false;
        connectivityListener = null;
        FAdsConnectivity.clearConnectivityManager();
        featureFlagProvider = null;
        customImpressionUseCase = null;
        FadsWaterFallEventSenderUseCase.clear();
        destroyed = true;
        FAdsUtils.writeLogs("FAds destroyed");
    }

    /**
     * The OR makes logging sticky: once it is on, setLogEnabled(false) leaves it on, while the
     * network loggers are refreshed either way.
     */
    protected void setLogEnabled(boolean enable) {
        params.setLog(enable || params.isLog());
        setNetworksLogEnabled();
    }

    /**
     * One try covers all networks, so a missing class stops the loop at that network. For example,
     * if the Fyber class is absent, Ogury, Inmobi and AppLovin keep their previous log settings.
     */
    private void setNetworksLogEnabled() {
        try {
            UnityNetwork.INSTANCE.logEnable(isLogEnabled());
            IronSourceNetwork.INSTANCE.setVerboseLogging(isLogEnabled());
            FyberNetwork.INSTANCE.logEnable(isLogEnabled());
            OguryNetwork.INSTANCE.logEnable(isLogEnabled());
            InmobiNetwork.INSTANCE.logEnable(isLogEnabled());
            ApplovinNetwork.INSTANCE.logEnable(getCurrentActivity(), isLogEnabled());
        } catch (NoClassDefFoundError setLog) {
            FAdsUtils.writeLogs("setLogInternal: NoClassDefFoundError onError: " + setLog.getLocalizedMessage());
        } catch (Throwable setLog) {
            FAdsUtils.writeLogs("setLogInternal: onError: " + setLog.getLocalizedMessage());
        }
    }

    protected boolean isLogEnabled() {
        return params.isLog();
    }

    /**
     * True only when a banner exists and both the user flag and the config flag are on.
     */
    protected boolean isAdaptiveBannerEnabled() {
        boolean isAdaptiveBannerFromConfig = getFeatureFlagProvider(getParams())
                .isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        boolean isAdaptiveBannerFromUser = getFeatureFlagProvider(getParams())
                .isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);

        return banner != null && isAdaptiveBannerFromUser && isAdaptiveBannerFromConfig;
    }

    protected void setInterstitialEnabled(final Activity activity, boolean enable) {
        // Same pattern as setBannerEnabled: a repeated enable does nothing, and disable always
        // destroys the wrapper.
        if (!interstitialEnabled && enable) {
            interstitialEnabled = enable;
            initInterstitial(activity);
        } else if (!enable) {
            interstitialEnabled = enable;
            unsubscribeInterstitial();
        }
    }

    protected void setRewardedEnabled(final Activity activity, boolean enable) {
        // Enabling also requests a load, which loadRewarded skips if initRewarded could not create
        // the wrapper.
        if (!rewardedEnabled && enable) {
            rewardedEnabled = enable;
            initRewarded(activity);
            loadRewarded();
        } else if (!enable) {
            rewardedEnabled = enable;
            unsubscribeRewarded();
        }
    }

    /**
     * Show-called counts as showing until the wrapper is rebuilt or its flag is reset, which
     * blocks the other fullscreen format.
     */
    private boolean isInterstitialShowing() {
        return interstitial != null && interstitial.isShowCalled();
    }

    private boolean isRewardedShowing() {
        return rewarded != null && rewarded.isShowCalled();
    }

    protected void onAppForegrounded() {
        if (interstitial != null) {
            interstitial.cancelShowProtection();
        }
        if (rewarded != null) {
            rewarded.cancelTask();
        }
    }

    /**
     * @return the params, synchronized access
     */
    private synchronized FAdsParams getParams() {
        return params;
    }

    /**
     * Priority order is banner, then interstitial, then rewarded. The result is null before any ad
     * object exists, so every activity-equality check in the lifecycle callbacks fails until then.
     */
    private Activity getCurrentActivity() {
        if (banner != null && banner.getCurrentActivity() != null) {
            return banner.getCurrentActivity();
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
     * Compares by class name through isSameActivity, so a stopped activity of the same class as
     * the ad activity does not fire the ended event.
     */
    private void notifyAdEndedIfNeeded(Activity activity) {
        if (!isSameActivity(activity)) {
            FadsCollectionExtensionsKt.objectNotNull(listener, FAdsAdmobMediationListener::FAdsEndedFullscreen);
        }
    }

    /**
     * The provider is bound to the first activity that reaches getConnectivityProvider. Later
     * activities add the same listener through that provider.
     */
    private void subscribeConnectivity(final Activity activity) {
        ConnectivityProvider provider = getConnectivityProvider(activity);
        provider.addListener(activity, connectivityListener);
        provider.subscribeOnNetworkState(activity);
    }

    private void stopConnectivityTracking(Activity activity) {
        ConnectivityProvider provider = getConnectivityProvider(activity);
        provider.removeListener(connectivityListener);
        provider.unSubscribeNetworkState(activity);
    }

    /**
     * Uses the passed config text when it is non-empty, and otherwise reads the cached file. For
     * example, null or "" leads to the cached file and the "cache" log state.
     */
    protected void init(final Activity activity, String fileData,
                        String configUrl, String source) {
        boolean readDefault = fileData == null || fileData.isEmpty();
        String json = readDefault ? FAdsUtils.readFromFile(activity) : fileData;

        // The tablet flag is filled from device detection only if setTablet was not called before
        // init.
        if (tablet == null) {
            setTablet(FadsAdMobNetwork.INSTANCE.isTablet(activity));
        }

        subscribeConnectivity(activity);
        updateConnectionTypeAndSave(activity);
        // Connectivity is subscribed and the connection type saved before params are parsed.
        // initParams receives the current listener, so setListener must already have been called.
        FAdsUtils.initParams(activity, params, json, configUrl, source, listener);

        if (!params.isInit()) { //do not initialize in case default config is corrupted
            FAdsUtils.writeLogsForce("Default config file corrupted");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_CONFIG,
                    "defconf_corrupted");
            return;
        }

        if (readDefault) {
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_CONFIG, "cache");
        } else {
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_CONFIG, "remote");
        }

        boolean finalReadDefault = readDefault;
        // SDK start-up is moved to the main handler. Everything from here to initSdk runs after
        // init has returned.
        FAdsUtils.runOnUiThread(getMainHandler(),
                () -> initializeSdks(activity, source, finalReadDefault));
    }

    /**
     * A rewarded ad is shown only if it is loaded and neither fullscreen format is mid-show.
     * Logging "0" marks the not-loaded case.
     */
    protected void showRewarded(@Nullable final String placement, @Nullable final String actionName) {
        if (rewarded == null || !rewarded.isRewardedLoaded()) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "0");
            return;
        }

        if (rewarded.isShowCalled() || isInterstitialShowing()) {
            FAdsUtils.writeLogs("error: rewarded or interstitial show already called ");
            return;
        }

        // Show-called is set and the banner paused before showAd, so ready-state queries during
        // the show report it as presented.
        rewarded.setShowCalled(true);
        scheduleBannerPauseReset();
        // The queued task destroys and rebuilds the rewarded wrapper, requests a new load and
        // pauses the banner again. When it runs is decided by the wrapper.
        rewarded.enqueueTask(() -> {
            restartRewarded();
            scheduleBannerPauseReset();
        });

        rewarded.showAd(placement, actionName);
        FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "1");
    }

    /**
     * A null activity falls back to the current ad activity. If neither exists, the AdMob update
     * is skipped but the CCPA flags are still stored in params.
     */
    protected void setCcpa(Activity activity, boolean isApply, boolean isOptOut) {
        FAdsUtils.writeLogs("FAds setCCPA isApply, isOptOut: " + isApply + ", " + isOptOut);
        personalManager.setCcpaApplies(isApply);
        personalManager.setCcpaOptOut(isOptOut);
        params.setCcpaOptOut(isOptOut);

        activity = activity == null ? getCurrentActivity() : activity;

        if (activity != null) {
            FadsAdMobNetwork.INSTANCE.updateCCPA(activity, params);
        }

        applyCcpa(activity, isApply);
    }

    /**
     * The stored flag is written only as true and is never cleared. For example, applying true
     * once and later false still leaves params true, while a null activity uses isApply alone.
     */
    protected void applyCcpa(Activity activity, boolean isApply) {
        boolean isCcApplySaved = false;
        if (activity != null) {
            isCcApplySaved = FAdsUtils.readBool(activity, "ccpa_apply");
            if (isApply) {
                FAdsUtils.storeBool(activity, "ccpa_apply", true);
            }
        }
        params.setCcpaApply(isApply || isCcApplySaved);
    }

    /**
     * Updates the consent manager, forwards consent to networks, then saves the choice. Both
     * branches log under the CONSENT_GRANTED state with different values.
     */
    protected void setConsentGranted(final Activity activity, boolean consentGranted) {
        if (consentGranted) {
            personalManager.grantConsent();
            FAdsUtils.writeLogs("Consent granted, invoked from api");
            FAdsLogger.storeLog(FAdsState.CONSENT_GRANTED, "1");
        } else {
            personalManager.removeConsent();
            FAdsUtils.writeLogs("Consent granted, invoked from api: false");
            FAdsLogger.storeLog(FAdsState.CONSENT_GRANTED, "no_am");
        }

        passConsentToNetworks(activity, personalManager);

        FAdsUtils.storeBool(activity, FAdsUtils.CONSENT_GRANTED, consentGranted);
        FAdsUtils.writeLogs("Consent granted, saved info in storage");
    }

    private void passConsentToNetworks(Activity activity, FAdsPersonalManagerAPI personalManager) {
        // Forwarding is skipped when the disable-consent flag is on or when no activity is given.
        if (!getFeatureFlagProvider(params).isFeatureEnabled(FeatureFlags.SHOULD_DISABLE_CONSENT_INIT_SDK) && activity != null) {
            Networks.INSTANCE.setConsentAndCCPAForAllNetworks(activity, personalManager);
            FAdsUtils.writeLogs("Pass consent to third party SDKs: isConsentAgree - " + personalManager.isConsentAgree()
                    + ", ccpaOptOut - " + personalManager.ccpaOptOut());
        }
    }

    protected void setAdjustEventToken(String adjustKey, String token) {
        FAdsEventImmediatelyUseCase.Companion.setAdjustEventToken(adjustKey, token);
    }

    /**
     * Negative day counts are ignored, and zero is accepted.
     */
    protected void setDaysFromInstall(int installDays) {
        if (installDays >= 0) {
            getDaysFromInstallUseCase().setDays(installDays);
        }
    }

    protected void setAdjustInitialized(boolean initialized) {
        FAdsEventImmediatelyUseCase.Companion.setAdjustInitialized(initialized);
    }

    /**
     * Stored both in the field, which isTabletLayout reads, and in params for the wrappers.
     */
    protected synchronized void setTablet(Boolean isTablet) {
        this.tablet = isTablet;
        params.setTablet(isTablet);
    }

    protected void setBannerBackground(int color) {
        if (params != null) {
            params.fadsApplyBannerBackground(color);
        }
    }

    protected void setUserId(@Nullable String userId) {
        params.fadsSetUserId(userId);
    }

    /**
     * Checks run in order and the first match wins. For the loaded and show-called pairs,
     * not-loaded and not-shown gives NOT_CACHED, and either pair with show called gives
     * SOMETHING_PRESENTED. Loaded and not shown gives SOMETHING_PRESENTED while an interstitial
     * show is in progress, otherwise LOADED.
     */
    protected int getRewardedReadyState() {

        if (!isInitialized()) {
            FAdsUtils.writeLogs("rewarded can't be shown. module didn't init");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "fads_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (rewarded == null) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "need");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "rwrd_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (!rewardedEnabled) {
            FAdsUtils.writeLogs("rewarded can't be shown. module disabled");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "fads_disabled");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (TextUtils.isEmpty(params.getAdUnitRewarded())) {
            FAdsUtils.writeLogs("rewarded can't be shown. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "no_adunit");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (!rewarded.isRewardedLoaded() && !rewarded.isShowCalled()) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "1");
            FAdsUtils.writeLogs("rewarded READY_STATE_NOT_CACHED");
            return FadsCommonKeys.READY_STATE_NOT_CACHED;
        } else if (rewarded.isRewardedLoaded() && rewarded.isShowCalled()) {
            FAdsUtils.writeLogs("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (!rewarded.isRewardedLoaded() && rewarded.isShowCalled()) {
            FAdsUtils.writeLogs("rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (interstitialEnabled && interstitial != null && rewarded.isRewardedLoaded() && interstitial.isShowCalled()) {
            FAdsUtils.writeLogs("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }

        if (rewarded.isRewardedLoaded()) {
            FAdsLogger.storeLog(FAdsState.SHOW_REWARDED, "1");
            FAdsUtils.writeLogs("rewarded READY_STATE_LOADED");
            return FadsCommonKeys.READY_STATE_LOADED;
        }

        return FadsCommonKeys.READY_STATE_NOT_ENABLED;
    }

    /**
     * Requires a loaded interstitial and the app in the foreground. It refuses while either
     * fullscreen format is mid-show, and logs "0" for the first failure only.
     */
    protected void showInterstitial(@Nullable String placement, @Nullable String actionName) {
        if (interstitial == null || !interstitial.isLoaded()
                || !SystemDeviceManager.isAppInForegroundMode()) {
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "0");
            return;
        }

        if (interstitial.isShowCalled() || isRewardedShowing()) {
            FAdsUtils.writeLogs("error: interstitial or rewarded show already called ");
            return;
        }

        interstitial.setShowCalled(true);
        scheduleBannerPauseReset();

        interstitial.setPlacement(placement);
        interstitial.setTag(actionName);
        // After the show, the protection callback destroys and rebuilds the interstitial and
        // pauses the banner again. onAppForegrounded can cancel it first.
        interstitial.setShowProtectionCallback(() -> {
            restartInterstitial();
            scheduleBannerPauseReset();
        });

        interstitial.showAd();
        FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "1");

    }

    /**
     * Check order: module, wrapper, enabled, ad unit, interstitial delay, rewarded still open,
     * rewarded delay, then load state. The data map only adds detail to the skip logs.
     */
    protected int getInterstitialReadyState() {
        long currentTime = SystemClock.elapsedRealtime();

        HashMap<String, String> data = new HashMap<>();
        if (!isInitialized()) {
            FAdsUtils.writeLogs("interstitial can't be shown. module didn't init");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "fads_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (interstitial == null) {
            FAdsUtils.writeLogs("interstitial can't be shown. " +
                    "interstitial didn't initialize");

            if (getCurrentActivity() != null) {
                data.put("connection",
                        FAdsConnectivity.getConnectionName(getCurrentActivity(), false));
            }

            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_not_init");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (!interstitialEnabled) {
            FAdsUtils.writeLogs("interstitial can't be shown. module disabled");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "fads_disabled");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        if (TextUtils.isEmpty(params.getAdUnitInterstitial())) {
            FAdsUtils.writeLogs("interstitial can't be show. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "no_adunit");
            return FadsCommonKeys.READY_STATE_NOT_ENABLED;
        }

        // Example: with a 30 s interstitial delay and the last show 12 s ago, and no show in
        // progress, it returns SKIP_BY_DELAY and logs time 12. While a show is in progress the
        // delay is ignored and the checks below decide.
        if ((currentTime - interstitial.getLastShownTime()) < params.getDelayInterstitial() &&
                !interstitial.isShowCalled()) {
            data.put("time", "" + (currentTime - interstitial.getLastShownTime()) / 1000);
            FAdsUtils.writeLogs("interstitial skip by inter delay", data);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_skip_int");
            return FadsCommonKeys.READY_STATE_SKIP_BY_DELAY;
        }

        // An unclosed rewarded ad blocks interstitials regardless of elapsed time, and the logged
        // time counts from its last event.
        if (rewarded != null && !rewarded.isClosed()) {
            data.put("time", "" + (currentTime - rewarded.getLastEventTime()) / 1000);
            FAdsUtils.writeLogs("interstitial skip by rewarded delay", data);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_skip_rwrd");
            return FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY;
        }

        // Example: with a 10 s rewarded delay and the last rewarded event 4 s ago, it returns
        // SKIP_BY_REWARDED_DELAY with time 4.
        if (rewarded != null &&
                (currentTime - rewarded.getLastEventTime()) < params.getDelayRewarded()) {
            data.put("time", "" + (currentTime - rewarded.getLastEventTime()) / 1000);
            FAdsUtils.writeLogs("interstitial skip by rewarded delay", data);
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "int_skip_rwrd");
            return FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY;
        }

        if (!interstitial.isLoaded() && !interstitial.isShowCalled()) {

            if (getCurrentActivity() != null) {
                data.put("connection",
                        FAdsConnectivity.getConnectionName(getCurrentActivity(), false));
            }

            FAdsUtils.writeLogs("interstitial state READY_STATE_NOT_CACHED");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "needed");
            return FadsCommonKeys.READY_STATE_NOT_CACHED;
        } else if (!interstitial.isLoaded() && interstitial.isShowCalled()) {
            FAdsUtils.writeLogs("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        } else if (rewardedEnabled && rewarded != null && interstitial.isLoaded() && rewarded.isShowCalled()) {
            FAdsUtils.writeLogs("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return FadsCommonKeys.READY_STATE_SOMETHING_PRESENTED;
        }

        if (interstitial.isLoaded()) {
            FAdsUtils.writeLogs("interstitial state READY_STATE_LOADED");
            FAdsLogger.storeLog(FAdsState.SHOW_INTERSTITIAL, "1");
            return FadsCommonKeys.READY_STATE_LOADED;
        }

        return FadsCommonKeys.READY_STATE_NOT_CACHED;
    }

    /**
     * Converts seconds to milliseconds and truncates. For example, 2.5 becomes 2500 and 0.0005
     * becomes 0, which turns the delay off.
     */
    protected void setDelays(float interstitial, float rewarded) {
        params.setDelayInterstitial((long) (interstitial * 1000));
        params.setDelayRewarded((long) (rewarded * 1000));
    }

    /**
     * Two instances of the same class count as the same. A null argument maps to an empty name,
     * which matches no canonical name, and a class without a canonical name also gives false.
     */
    private boolean isSameActivity(@Nullable Activity anotherActivity) {

        String activityName = anotherActivity != null ? anotherActivity.getClass().getCanonicalName() : "";

        if (activityName != null && getCurrentActivity() != null) {
            return activityName.equals(getCurrentActivity().getClass().getCanonicalName());
        }

        return false;
    }

    /**
     * May build the LTV2 reporter on the spot, bound to the shared executor and storage.
     */
    protected double getUserLtv(final Activity activity) {
        return getLtv2Reporting(activity).getLTV2UserValue();
    }

    private FAdsBackgroundTimeTrackingUseCase getBackgroundTimeUseCase(FAdsParams params) {
        if (backgroundTimeUseCase == null) {
            // Built once with the listener and params current at that moment. Later setListener
            // calls do not reach it.
            backgroundTimeUseCase = new FAdsBackgroundTimeTrackingUseCaseImpl(listener,
                    getFeatureFlagProvider(params),
                    params);
        }
        return backgroundTimeUseCase;
    }

    /**
     * If an interstitial with the same ad unit exists, it is only reactivated. One with a
     * different unit gets the new params as pending. Otherwise a new wrapper is built, and no load
     * is requested here.
     */
    private void initInterstitial(final Activity activity) {
        if (!isModuleInitialized()) {
            FAdsUtils.writeLogs("interstitial can't be init, AdMobSdk is not Initialized");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "no_consent");
            return;
        }

        if (interstitial != null && interstitial.getAdUnitId().equals(params.getAdUnitInterstitial())) {
            FAdsUtils.writeLogs("interstitial already initialized");
            interstitial.setActive(enabled);
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "int_already_init");
            return;
        }

        if (interstitial != null) {
            interstitial.setPendingParams(params);
            return;
        }

        if (!isInitialized()) {
            FAdsUtils.writeLogs("interstitial can't be init. module didn't init");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "fads_not_init");
            return;
        }

        if (TextUtils.isEmpty(params.getAdUnitInterstitial())) {
            FAdsUtils.writeLogs("interstitial can't be init. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "no_adunit");
            return;
        }

        FAdsUtils.writeLogs("interstitial init called");
        interstitial = new FAdsV4Interstitial(activity, params, listener,
                getCommonReporting(activity),
                getCustomImpressionUseCase(),
                getFeatureFlagProvider(params),
                getBackgroundTimeUseCase(params),
                getInterstitialThresholdUseCase(activity));

        FAdsLogger.storeLog(FAdsState.INITIALIZATION_INTERSTITIAL, "1");
    }

    /**
     * An existing wrapper always gets the params as pending, even when the ad unit is unchanged.
     * It is activated only while the app is in the foreground.
     */
    private void initRewarded(final Activity activity) {
        if (!isInitialized()) {
            FAdsUtils.writeLogs("rewarded can't be init. module didn't init");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "fads_not_init");
            return;
        }

        if (!isModuleInitialized()) {
            FAdsUtils.writeLogs("rewarded can't be init, AdMobSdk is not Initialized");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "no_consent");
            return;
        }

        if (TextUtils.isEmpty(params.getAdUnitRewarded())) {
            FAdsUtils.writeLogs("rewarded can't be init. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "no_adunit");
            return;
        }

        if (rewarded != null) {
            rewarded.setPendingParams(params);
        } else {
            FAdsUtils.writeLogs("rewarded init called");
            rewarded = new FAdsV4Rewarded(activity, params, listener,
                    getCommonReporting(activity),
                    getCustomImpressionUseCase(),
                    getFeatureFlagProvider(params),
                    getBackgroundTimeUseCase(params));
        }

        if (SystemDeviceManager.isAppInForegroundMode()) {
            rewarded.setActive(enabled);
        }

        FAdsLogger.storeLog(FAdsState.INITIALIZATION_REWARDED, "1");
    }

    private void loadRewarded() {
        if (!rewardedEnabled || rewarded == null) {
            return;
        }

        FAdsUtils.writeLogs("rewarded load called");
        rewarded.retryLoad();
    }

    /**
     * The activity is captured before unsubscribing, because getCurrentActivity can fall back to
     * the rewarded wrapper that is about to be destroyed and set to null.
     */
    private void restartRewarded() {
        try {
            final Activity activity = getCurrentActivity();
            unsubscribeRewarded();
            if (activity != null) {
                FAdsUtils.writeLogs("rewarded restartRewarded");
                initRewarded(activity);
                loadRewarded();
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("rewarded restartRewarded error: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Same capture-first order as restartRewarded. The rebuilt interstitial loads on the next
     * resumeAds.
     */
    private void restartInterstitial() {
        try {
            final Activity activity = getCurrentActivity();
            unsubscribeInterstitial();
            if (activity != null) {
                FAdsUtils.writeLogs("interstitial restartInterstitial");
                initInterstitial(activity);
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("interstitial restartInterstitial error: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * The field is set to null so the next initRewarded builds a new wrapper instead of passing
     * pending params.
     */
    private void unsubscribeRewarded() {
        try {
            if (rewarded != null) {
                rewarded.setActive(false);
                rewarded.destroy();
            }
            rewarded = null;
            FAdsUtils.writeLogs("rewardedUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.writeLogs("rewardedUnsubscribe " + e.getLocalizedMessage());
        }
    }

    private void unsubscribeInterstitial() {
        try {
            if (interstitial != null) {
                interstitial.destroy();
            }

            interstitial = null;
            FAdsUtils.writeLogs("interstitialUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.writeLogs("interstitialUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * hideBanner clears bannerShown, so after re-enabling, the banner stays hidden until
     * showBanner is called again.
     */
    private void unsubscribeBanner() {
        try {
            hideBanner();
            removeBannerFrameLayout();
            bannerContainer = null;
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
            FAdsUtils.writeLogs("bannerUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.writeLogs("bannerUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * Replays the last showBanner request only when the caller still wants the banner. The log
     * records the flag either way.
     */
    private void showBannerIfNeeded(final Activity activity,
                                    final String placement, final String actionName) {
        if (bannerShown) {
            showBanner(activity, placement, actionName);
        }
        FAdsUtils.writeLogs("FAds showBannerIfNeed: " + bannerShown);
    }

    /**
     * The intent, placement and tag are recorded before any check, so a call made before init or
     * before enabling is replayed by showBannerIfNeeded later.
     */
    protected void showBanner(final Activity activity,
                              @Nullable final String placement,
                              @Nullable final String actionName) {
        bannerShown = true;
        bannerPlacement = placement;
        bannerAnalyticsTag = actionName;

        if (!isModuleInitialized()) {
            FAdsUtils.writeLogs("banner can't be added. module didn't init");
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "fads_not_init");
            return;
        }

        if (!bannerEnabled) {
            FAdsUtils.writeLogs("banner can't be added. module disabled");
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "fads_disabled");
            return;
        }

        if (params.getAdUnitBanner().isEmpty()) {
            FAdsUtils.writeLogs("banner can't be added. adUnit is empty");
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "no_adunit");
            return;
        }

        FAdsUtils.writeLogs("banner show called");

        // With no listener the banner is neither refreshed nor positioned, since the position
        // callback has nowhere to go.
        if (listener != null) {
            refreshBannerOnResume(activity);

            if (banner != null && params.getFAdsBannerSize() != null) {

                banner.setPlacement(placement);
                banner.setAnalyticsTag(actionName);

                int width = params.getFAdsBannerSize().getBannerWidthPx();
                int height = params.getFAdsBannerSize().getBannerHeightPx();

                // Reports pixel width and height for positioning, and only when the container is
                // attached to a view tree.
                if (bannerContainer != null && bannerContainer.getParent() != null) {
                    listener.FAdsBannerPosition(bannerContainer, width, height);
                }

                FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "1");
            }
        } else {
            FAdsLogger.storeLog(FAdsState.SHOW_BANNER, "listener null");
        }
    }

    /**
     * Assumes the parent is a ViewGroup. Any failure is logged, and the container reference is
     * kept for the caller to clear.
     */
    private void removeBannerFrameLayout() {
        try {
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner removeFrameLayout error: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when the container is already attached. An adaptive size already stored is
     * kept; otherwise the size is recomputed. A null container fails here, and the error is caught
     * and logged.
     */
    private void addBannerFrameLayout(Activity activity) {
        try {
            if (bannerContainer.getParent() == null) {
                boolean isAdaptiveBannerFromUser = getFeatureFlagProvider(getParams())
                        .isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
                boolean isAdaptiveBanner = isAdaptiveBannerFromUser &&
                        getFeatureFlagProvider(getParams()).isFeatureEnabled(FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

                if (getParams().getFAdsBannerSize() == null || !isAdaptiveBanner) {
                    calculateBannerSize(activity, isAdaptiveBanner);
                }

                FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                        params.getFAdsBannerSize().getBannerWidthPx(),
                        params.getFAdsBannerSize().getBannerHeightPx()
                );
                // The container is pinned to the bottom centre of the content view with the
                // computed pixel size.
                bannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                bannerContainer.setLayoutParams(bannerParams);

                // Only adaptive banners take the configured background colour. Fixed-size banners
                // always stay transparent.
                int bgColor = Color.TRANSPARENT;
                if (isAdaptiveBanner) {
                    bgColor = getAdaptiveBackgroundColor();
                }

                bannerContainer.setBackgroundColor(bgColor);
                activity.addContentView(bannerContainer, bannerParams);

                FAdsUtils.writeLogs("banner addFrameLayout ok: " +
                        bannerParams.bottomMargin + "; " +
                        bannerParams.width + "; " +
                        bannerParams.height
                );
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner addFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a colour from the stored value through getARGBFromHex, passing its four entries to
     * Color.argb as alpha, red, green and blue. A stored value of 0 or any failure gives
     * transparent.
     */
    private @ColorInt
    int getAdaptiveBackgroundColor() {
        int color = Color.TRANSPARENT;
        try {
            int fadsApplyBannerBackground = params.getFadsApplyBannerBackground();
            int[] arr = FAdsUtils.getARGBFromHex(fadsApplyBannerBackground);
            if (fadsApplyBannerBackground != 0) {
                color = Color.argb(arr[0], arr[1], arr[2], arr[3]);
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner getAdaptiveBGColor error: " + e.getLocalizedMessage());
        }
        return color;
    }

    /**
     * A banner under custom pause is left alone, so the reset in scheduleBannerPauseReset decides
     * when it returns.
     */
    private void tryShowBannerAfterPause(BannerAPI banner) {
        FAdsUtils.writeLogs("tryToShowBannerAfterPause, isBannerPause: "
                + banner.isBannerInPause());
        if (!banner.isBannerInPause()) {
            FAdsUtils.writeLogs("tryToShowBannerAfterPause isPossibleShowBanner: true");
            if (!banner.isNeedOnScreen()) {
                FAdsUtils.writeLogs("tryToShowBannerAfterPause isNeedOnScreen: false");
                banner.setVisibility(View.VISIBLE);
            }
            banner.onResume();
        } else {
            FAdsUtils.writeLogs("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Each reporter getter builds its object once, with the current listener, and later calls
     * return the cached one.
     */
    private FadsUserLtvReporting getLtvReporting(@androidx.annotation.NonNull Activity activity) {
        if (rewardedLtvReporting == null) {
            rewardedLtvReporting = new FadsUserLtvReporting(getTaskExecutor(activity),
                    getSystemStorage(activity), params);
            rewardedLtvReporting.setUpListener(listener);
        }

        return rewardedLtvReporting;
    }

    private FadsUserLtv2Reporting getLtv2Reporting(@androidx.annotation.NonNull Activity activity) {
        if (ltv2Reporting == null) {
            ltv2Reporting = new FadsUserLtv2Reporting(getTaskExecutor(activity),
                    getSystemStorage(activity), params);
            ltv2Reporting.setUpListener(listener);
        }
        return ltv2Reporting;
    }

    private FadsUserAdjustReporting getAdjustReporting(@androidx.annotation.NonNull Activity activity) {
        if (adjustReporting == null) {
            adjustReporting = new FadsUserAdjustReporting(getTaskExecutor(activity),
                    getSystemStorage(activity),
                    getDaysFromInstallUseCase(), params);
            adjustReporting.setUpListener(listener);
        }
        return adjustReporting;
    }

    /**
     * Building the common reporter builds all three underlying reporters at the same time.
     */
    private FadsUserReportingCommonAPI getCommonReporting(@androidx.annotation.NonNull Activity activity) {
        if (commonReporting == null) {
            commonReporting = new FadsUserReportingCommon(getLtvReporting(activity),
                    getLtv2Reporting(activity), getAdjustReporting(activity))
                    .setUpListener(listener);
        }
        return commonReporting;
    }

    /**
     * The activity is held through a WeakReference, so the cached executor does not keep that
     * activity from being garbage-collected.
     */
    private FadsTaskExecutor getTaskExecutor(Activity activity) {
        if (taskExecutor == null) {
            taskExecutor = new FadsTaskExecutorImpl(new WeakReference<>(activity));
        }
        return taskExecutor;
    }

    private FAdsCustomAdImpressionUseCase getCustomImpressionUseCase() {
        if (customImpressionUseCase == null) {
            customImpressionUseCase = new FAdsCustomAdImpressionUseCaseImpl(getDaysFromInstallUseCase());
        }
        return customImpressionUseCase;
    }

    private FAdsCountDaysFromInstallUseCase getDaysFromInstallUseCase() {
        if (daysFromInstallUseCase == null) {
            daysFromInstallUseCase =
                    new FAdsCountDaysFromInstallUseCaseImpl();
        }
        return daysFromInstallUseCase;
    }

    /**
     * Synchronized so two threads cannot each build their own provider on first access.
     */
    private synchronized FeatureFlagProvider getFeatureFlagProvider(@androidx.annotation.NonNull FAdsParams params) {
        if (featureFlagProvider == null) {
            featureFlagProvider = new FeatureFlagProviderImpl(params);
        }
        return featureFlagProvider;
    }

    /**
     * Registers the custom timeout callback, then starts AdMob initialization, whose completion
     * callback moves to the UI thread. The status is passed to the timeout use case after any
     * initSdk call.
     */
    private void initAdMob(final Activity activity) {
        getCustomTimeoutUseCase(activity).invoke(() -> {
            if (timeoutProtection) {
                FAdsUtils.writeLogs("[FAdsCustomTimeoutInitUseCase] protection activated, custom timeout");
                initSdk(activity);
                timeoutProtection = false;
            }
        });
        FadsAdMobNetwork.INSTANCE.initialize(activity, listener, getParams(), status -> {
            getTaskExecutor(activity).runOnUiThread(() -> {
                // With the timeout feature on, the protection flag ensures only the first of the
                // timeout and the completion callback calls initSdk. With it off, completion
                // always calls initSdk.
                if (getCustomTimeoutUseCase(activity).featureTimeoutEnable()) {
                    if (timeoutProtection) {
                        initSdk(activity);
                        timeoutProtection = false;
                    }
                } else {
                    initSdk(activity);
                }
                getCustomTimeoutUseCase(activity).adMobInitCallback(status);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs on the main handler after the config is parsed. Empty ad units for all formats are
     * logged but do not stop start-up.
     */
    private void initializeSdks(final Activity activity, String source, boolean readDefault) {
        FAdsUtils.writeLogs("Try to initialize with adUnits:\n" +
                "banner: " + params.getAdUnitBanner() + "\n" +
                "interstitial: " + params.getAdUnitInterstitial() + "\n" +
                "rewarded: " + params.getAdUnitRewarded());

        if (TextUtils.isEmpty(params.getAdUnitBanner()) && TextUtils.isEmpty(params.getAdUnitInterstitial())
                && TextUtils.isEmpty(params.getAdUnitRewarded())) {
            FAdsUtils.writeLogs("All adUnits are empty!!! ");
            FAdsLogger.storeLog(FAdsState.INITIALIZATION_ADMOB, "all_adunits_empty");
        }

        FadsAdMobNetwork.INSTANCE.updateCCPA(activity, params);        //pass CCPA params to ad mob

        if (listener != null) {
            HashMap<String, String> data =
                    FAdsUtils.createParamsForAdInitializedEvent(activity, source, params);
            // The state value tells whether the config came from the cached file or from the text
            // passed to init.
            data.put("state", readDefault ? "ok_cache" : "ok_downloaded");
            listener.FAdsEvent("ad_initialized",
                    data, EventLevel.DEFAULT.level());
        } else {
            FAdsUtils.writeLogsForce("Important error, listener is null.");
        }

        try {
            // Opting out passes a one-entry data-processing list with two zero arguments;
            // otherwise an empty list is passed. A missing library is caught like the other
            // networks.
            if (params.isCcpaOptOut()) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
        } catch (NoClassDefFoundError error) {
            FAdsUtils.writeLogs("Facebook NoClassDefFoundError onError: " + error.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("AdSettings setDataProcessingOptions error " + e.getLocalizedMessage());
        }

        startSdkInit(activity);
    }

    protected void showAdInspector(Activity activity) {
        FadsAdMobNetwork.INSTANCE.showInspector(activity);
    }

    /**
     * Amazon and Pubmatic are started synchronously first. When the BidMachine flag is on, AdMob
     * starts only from BidMachine's completion callback.
     */
    private void startSdkInit(Activity activity) {
        FAdsUtils.writeLogs("FAds initializing...");
        sdkInitializing = true;
        timeoutProtection = true;
        initAmazon(activity);
        initPubmatic();
        if (getFeatureFlagProvider(params).isFeatureEnabled(FeatureFlags.IS_BID_MACHINE_ENABLE)) {
            BidMachineNetwork.INSTANCE.initializeSdk(activity, getParams(), getFeatureFlagProvider(getParams()), () -> {
                initAdMob(activity);
                return Unit.INSTANCE;
            });
        } else {
            initAdMob(activity);
        }
    }

    /**
     * Built once with the listener current at that time, and shared by every interstitial wrapper
     * created later.
     */
    private FAdsInterstitialReportingThresholdUseCase getInterstitialThresholdUseCase(Activity activity) {
        if (interstitialThresholdUseCase == null) {
            interstitialThresholdUseCase =
                    new FAdsInterstitialReportingThresholdUseCaseImpl(
                            getFeatureFlagProvider(getParams()),
                            getParams(),
                            getSystemStorage(activity),
                            listener
                    );
        }
        return interstitialThresholdUseCase;
    }

    private FadsSystemStorage getSystemStorage(@androidx.annotation.NonNull Activity activity) {
        if (systemStorage == null) {
            systemStorage = new FadsSystemStorageImpl(activity);
        }
        return systemStorage;
    }

    private void initAmazon(Activity activity) {
        try {
            AmazonNetwork.INSTANCE.initialize(activity, params);
        } catch (NoClassDefFoundError amazonError) {
            FAdsUtils.writeLogs("Amazon NoClassDefFoundError onError: " +
                    amazonError.getLocalizedMessage());
        } catch (Exception amazonError) {
            FAdsUtils.writeLogs("Amazon initializeSdk error " + amazonError.getLocalizedMessage());
        }
    }

    /**
     * Bound to the first activity and the shared executor, and never rebuilt, including after
     * onDestroy.
     */
    private ConnectivityProvider getConnectivityProvider(Activity activity) {
        if (connectivityProvider == null) {
            connectivityProvider = ConnectivityProvider.Companion.
                    createConnectionProvider(activity, getTaskExecutor(activity));
        }
        return connectivityProvider;
    }

    /**
     * Built once with the listener current at that time. Both the timeout callback and the AdMob
     * completion path use this one instance.
     */
    private FAdsCustomTimeoutInitUseCase getCustomTimeoutUseCase(Activity activity) {
        if (customTimeoutUseCase == null) {
            customTimeoutUseCase = new FAdsCustomTimeoutInitUseCaseImpl(listener,
                    getFeatureFlagProvider(getParams()), getParams(), getTaskExecutor(activity));
        }
        return customTimeoutUseCase;
    }

    protected String getLogJson() {
        return FAdsLogger.toJSON();
    }

}
