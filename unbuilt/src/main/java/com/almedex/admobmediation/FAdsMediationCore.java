/*
 * Coordinates banner, interstitial and rewarded ads on top of the Google Mobile Ads SDK for one
 * host Activity, from configuration parsing through SDK start-up, format setup, showing and
 * teardown. Control runs initFAds, then a posted initAdUnits, then initAdMobSdk, which starts the
 * SDK and also schedules a custom timeout; the SDK callback or the timeout then runs initSdk,
 * which sets the initialized flag, registers lifecycle callbacks and calls initNetworks to build
 * each format whose enable flag is set. Every manager and reporter receives the same AdsConfig and
 * the lazily built scheduler, feature provider and use cases held here, so changes to adConfig
 * reach them by reference. Activity lifecycle callbacks pause and resume the formats and call
 * destroy when the counted activities reach zero. The show methods check each other's presenting
 * state, so an interstitial and a rewarded ad are not started together through this class.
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
import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag;
import com.almedex.admobmediation.featureprovider.FeatureProvider;
import com.almedex.admobmediation.featureprovider.ParamsFeatureProvider;
import com.almedex.admobmediation.networks.AdColonyNetwork;
import com.almedex.admobmediation.networks.AdMobNetwork;
import com.almedex.admobmediation.networks.AmazonNetwork;
import com.almedex.admobmediation.networks.AppLovinPrivacy;
import com.almedex.admobmediation.networks.ApplovinNetwork;
import com.almedex.admobmediation.networks.FacebookNetwork;
import com.almedex.admobmediation.networks.DraraTixNetwork;
import com.almedex.admobmediation.networks.IronSourceNetwork;
import com.almedex.admobmediation.networks.PubnativeNetwork;
import com.almedex.admobmediation.networks.ThirdPartyPrivacy;
import com.almedex.admobmediation.system.ConnectivityProvider;
import com.almedex.admobmediation.usecases.AnalyticsSink;
import com.almedex.admobmediation.usecases.BackgroundTimeTracker;
import com.almedex.admobmediation.usecases.DayCounter;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

/**
 * All flags, managers and lazily built helpers live in instance fields, so enable flags and
 * consent set before initialization only take effect when the same instance later runs initFAds.
 */
class FAdsMediationCore {

    /**
     * Built on first use and bound to the main looper; initFAds posts the ad-unit setup through it
     * and delayBannerReset posts the delayed banner reset through it.
     */
    private Handler mainHandler;

    /**
     * Lazy and unsynchronized: the first caller creates the Handler and every later call returns
     * that same instance.
     */
    protected Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Returns the same flag as isModuleInitialized, which markInitStarted sets during initSdk and
     * destroy clears.
     */
    protected boolean isModuleReady() {
        return isModuleInitialized();
    }

    /**
     * Set true by markInitStarted inside initSdk and false by destroy; isAdMobInitialized and
     * isModuleInitialized both read it, so it gates every format initializer and ready-state
     * query.
     */
    private boolean initialized = false;
    /**
     * Read by resumeAds, initNetworks, initRewarded and initInterstitial; when false, resumeAds
     * stops after the rewarded onResume call and initNetworks returns before building any format.
     */
    private boolean enabled = true;
    /**
     * Handed to each manager and reporter when it is created; setListener pushes a replacement
     * into the ones that already exist.
     */
    private FAdsAdmobMediationListener listener;

    private InterstitialManager interstitialAd;
    private com.almedex.admobmediation.banner.BannerAds bannerAd;
    private RewardedAdManager rewardedAd;
    /**
     * bannerPlacement and bannerLocation keep the arguments of the last showBanner call so
     * resumeAds, initNetworks and recreateBanner can repeat that request through
     * showBannerIfNeeded.
     */
    private String bannerPlacement;
    private String bannerLocation;
    /**
     * The banner view group, added to the activity's content by addBannerToLayout; recreateBanner,
     * unsubscribeBanner and destroy detach it and set it to null so the next initBanner builds a
     * fresh one.
     */
    private FAdsCustomBannerViewGroup bannerContainer;
    private boolean destroyed;
    /**
     * The shared consent holder; setCcpa and setConsentGranted change it in place and initSdk only
     * logs its flags.
     */
    private final ConsentSettings consentSettings = ConsentSettingsHolder.settings;
    /**
     * The one config object given by reference to every manager, reporter and use case;
     * parseAdConfig and the setters here mutate it in place rather than replacing it.
     */
    private final AdsConfig adConfig = new AdsConfig();

    @Nullable
    private BannerSizeHelper bannerSizeHelper = null;
    /**
     * Enable flags record what the caller asked for even before the SDK is up, so initNetworks can
     * build exactly those formats later; bannerRequested is set by showBanner and cleared by
     * disableBannerShow.
     */
    private boolean bannerEnabled = false;
    private boolean bannerRequested = false;
    private boolean interstitialEnabled = false;
    private boolean rewardedEnabled = false;
    private boolean initInProgress = false;
    /**
     * Raised by initAdMobSdk and lowered after initSdk runs from either the custom timeout or the
     * SDK callback, so with the timeout use case enabled only the first of the two starts initSdk.
     */
    private boolean pendingInit = false;
    /**
     * Stays null until setConsentStatus is called; initFAds seeds it from AdMobNetwork.isTablet
     * only when it is still null, so an explicit earlier call is kept.
     */
    private Boolean consentStatus;

    /**
     * Sets initialized to true, which is the flag isAdMobInitialized reads, so every step after
     * this call in initSdk sees the module as ready.
     */
    protected void markInitStarted() {
        initInProgress = false;
        initialized = true;
    }

    protected boolean isModuleInitialized() {
        return initialized;
    }

    /**
     * The three format reporters are built lazily by their getters and combined into reporter;
     * destroy sets these three to null so the next getter call builds new ones.
     */
    @Nullable
    private com.almedex.admobmediation.reporting.InterstitialReporter interstitialReporter = null;
    @Nullable
    private com.almedex.admobmediation.reporting.LtvTwoReporter rewardedReporter = null;
    @Nullable
    private com.almedex.admobmediation.reporting.AdjustReporter bannerReporter = null;
    @Nullable
    private com.almedex.admobmediation.reporting.AdReporter reporter = null;
    /**
     * A single scheduler holding a weak reference to the activity passed on its first creation;
     * later activities do not replace it until destroy stops it and sets it to null.
     */
    @Nullable
    private MainThreadScheduler initTimeoutTimer = null;
    /**
     * Built from adConfig on first access and then shared; destroy sets it to null so the next
     * call rebuilds it from the same config object.
     */
    @Nullable
    private FeatureProvider featureProvider = null;
    @Nullable
    private com.almedex.admobmediation.usecases.ConsentCheckUseCase initUseCase = null;
    /**
     * DayCounter used by the consent-check use case and the banner reporter; setConsentType writes
     * its day value.
     */
    @Nullable
    private DayCounter adInitUseCase = null;
    /**
     * BackgroundTimeTracker that the lifecycle callbacks feed: onEventOne on every resume and
     * onEventThree on every stop, of any activity.
     */
    @Nullable
    private AnalyticsSink bannerUseCase = null;
    @Nullable
    private com.almedex.admobmediation.usecases.AdaptiveBannerUseCase adaptiveBannerUseCase = null;
    /**
     * Connectivity provider created once by getSystemHandler and reused for every activity that
     * registers.
     */
    @Nullable
    private ConnectivityProvider systemLifecycleHandler = null;
    @Nullable
    private com.almedex.admobmediation.usecases.SdkInitUseCase sdkInitUseCase = null;

    /**
     * Reads the persisted ccpa_apply value before writing, and writes only true, so once applied
     * it stays applied across launches; adConfig gets the OR of the two. Example: stored true and
     * setChange false gives true; a null activity skips storage and uses setChange alone.
     */
    protected void applyCcpa(@Nullable Activity activity, boolean setChange) {
        boolean currentVal = false;
        if (activity != null) {
            currentVal = FAdsUtils.readBool(activity, "ccpa_apply");
            if (setChange) FAdsUtils.storeBool(activity, "ccpa_apply", true);
        }
        adConfig.setCcpaApply(setChange || currentVal);
    }

    /**
     * Инициализация Ads.
     *
     * @param activity текущая активити
     * @param config   параметры fAdsParams
     */
    protected void initFAds(Activity activity, String config, String sdk, String adUnits) {
        // A null or empty config falls back to the cached config file, and the same flag later
        // reports the source as cache or remote.
        boolean loadFromCache = config == null || config.isEmpty();
        String fAdsParams = loadFromCache ? FAdsUtils.readConfigFile(activity) : config;
        // Seeds consent from the tablet check only on first use, so an explicit setConsentStatus
        // call made before initFAds takes precedence.
        if (consentStatus == null)
            setConsentStatus(AdMobNetwork.INSTANCE.isTablet(activity));

        // Connectivity monitoring and the connection update run before parsing, so reports have a
        // connection state even when the config turns out to be unusable.
        registerSystemCallbacks(activity);
        registerActivityEvents(activity);

        // Fills adConfig in place from the chosen JSON, the sdk string and the ad units; its
        // result is read only through adConfig.isInit below.
        FAdsUtils.parseAdConfig(activity, adConfig, fAdsParams, sdk, adUnits, listener);

        // On a failed parse nothing further runs: the SDK is not started, initialized stays false,
        // and every later show or init call reports the module as not initialized.
        if (!adConfig.isInit()) {
            FAdsUtils.logAlways("Default config file corrupted");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_CONFIG, "defconf_corrupted");
            return;
        } else {
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_CONFIG, loadFromCache ? "cache" : "remote");
        }

        // Posting to the main handler defers ad-unit setup and SDK start to a later loop pass, so
        // initFAds returns before any SDK work begins.
        FAdsUtils.postRunnable(getMainHandler(), () -> initAdUnitsDeferred(activity, adUnits, loadFromCache));

    }

    /**
     * Параметры рекламы CCPA
     *
     * @param activity текущая активити
     * @param apply    применен ли CCPA
     * @param optOut   отказ от использования данных
     */
    protected void setCcpa(@Nullable Activity activity, boolean apply, boolean optOut) {
        // apply goes to the TCF flag and optOut to the consent-given flag of the shared holder,
        // and optOut also to adConfig so initAdUnits can choose the data-processing options.
        FAdsUtils.logDebug("FAds setCCPA isApply, isOptOut: " + apply + ", " + optOut);
        consentSettings.setTcfEnabled(apply);
        consentSettings.setConsentGiven(optOut);
        adConfig.setCcpaOptOut(optOut);
        // Without an explicit activity the one held by a format manager is used; if none exists,
        // the RDP update is skipped while the CCPA flag is still stored and applied.
        if (activity == null) activity = getCurrentActivity();
        if (activity != null)
            AdMobNetwork.INSTANCE.updateRdpConsent(activity, adConfig);
        applyCcpa(activity, apply);
    }

    @ColorInt
    private int getAdaptiveBgColor() {
        // Zero is returned when the config colour is 0 or anything throws, and addBannerToLayout
        // uses the result as the container background. Color.argb takes alpha, red, green, blue,
        // so splitArgb's array is read in that order.
        int bgColor = 0;
        try {
            int bgColorVal = adConfig.getBgColor();
            int[] rgb = FAdsUtils.splitArgb(bgColorVal);
            if (bgColorVal != 0)
                bgColor = Color.argb(rgb[0],rgb[1],rgb[2],rgb[3]);
        } catch (Exception e) {
            FAdsUtils.logDebug("banner getAdaptiveBGColor error: " + e.getLocalizedMessage());
        }
        return bgColor;
    }

    /**
     * Delegates to getAdaptiveBannerHeight, which may replace the stored banner size and schedule
     * a banner rebuild as a side effect.
     */
    protected int getBannerHeight(Activity activity) {
        return getAdaptiveBannerHeight(activity);
    }

    /**
     * Приостановка работы инициализированных рекламных форматов
     */
    protected void pauseAds() {
        // Called when an activity other than the current one starts: only the interstitial's show
        // timeout is cancelled and the rewarded is paused, and the banner is left as it is.
        if (interstitialAd != null)
            interstitialAd.cancelShowTimeout();
        if (rewardedAd != null)
            rewardedAd.pause();
    }

    /**
     * Деактивация работы инициализированных рекламных форматов
     */
    protected void pauseAllAds() {
        // Called when the current activity pauses; interstitial and rewarded are marked inactive
        // and resumeAds later reactivates them.
        if (bannerAd != null)
            bannerAd.hasFailedToLoad();
        if (interstitialAd != null)
            interstitialAd.setActive(false);
        if (rewardedAd != null)
            rewardedAd.setActive(false);
    }

    /**
     * Активация работы инициализированных рекламных форматов если они были деактивированы или приостановлены
     *
     * @param activity Activity
     */
    protected void resumeAds(Activity activity) {
        // The rewarded onResume runs even when the module is disabled; everything after the
        // enabled check is skipped in that case.
        if (rewardedAd != null)
            rewardedAd.onResume(activity);
        if (!enabled) return;
        if (bannerAd != null) {
            bannerAd.resume2();
            // Replays the last showBanner request only if bannerRequested is still set, so a
            // banner hidden by disableBannerShow stays hidden after resume.
            showBannerIfNeeded(activity, bannerLocation, bannerPlacement);
        }
        if (interstitialAd != null) {
            interstitialAd.setActive(true);
            interstitialAd.enableProtection();
        }
        if (rewardedAd != null) {
            rewardedAd.setActive(true);
            rewardedAd.resumeLoad();
        }
    }

    /**
     * Returns the shared instance itself, so callers mutate the same object the managers hold.
     */
    private synchronized AdsConfig getAdConfig() {
        return adConfig;
    }

    protected String getSdkName() {
        return FAdsStatusTracker.getName();
    }

    /**
     * Enabling acts only on a false-to-true change, so repeated enable calls do nothing; disabling
     * always tears down the manager even when already disabled. Before initialization initRewarded
     * returns early, but the flag stays set and initNetworks builds the format later.
     */
    protected void setRewardedEnabled(Activity activity, boolean enable) {
        if (!rewardedEnabled && enable) {
            rewardedEnabled = enable;
            initRewarded(activity);
            loadRewardedIfNeeded();
        } else if (!enable) {
            rewardedEnabled = enable;
            unsubscribeRewarded();
        }
    }

    /**
     * Same transition rule as the rewarded setter; no load is started here because the
     * interstitial manager is not asked to load by this class.
     */
    protected void setInterstitialEnabled(Activity activity, boolean enable) {
        if (!interstitialEnabled && enable) {
            interstitialEnabled = enable;
            initInterstitial(activity);
        } else if (!enable) {
            interstitialEnabled = enable;
            unsubscribeInterstitial();
        }
    }

    /**
     * Same transition rule; disabling goes through unsubscribeBanner, which also clears
     * bannerRequested, so a later enable does not show the banner until showBanner is called
     * again.
     */
    protected void setBannerEnabled(Activity activity, boolean enable) {
        if (!bannerEnabled && enable) {
            bannerEnabled = enable;
            initBanner(activity);
        } else if (!enable) {
            bannerEnabled = enable;
            unsubscribeBanner();
        }
    }

    /**
     * Converts seconds to milliseconds with truncation: 1.5f becomes 1500 ms and 0.0015f becomes 1
     * ms.
     */
    protected void setAdDelays(float bannerDelay, float interstitialDelay) {
        adConfig.setBannerDelayLoad((long) (bannerDelay * 1000));
        adConfig.setDelayInterstitial((long) (interstitialDelay * 1000));
    }

    protected void reinitAdapters(boolean deferred) {
        // The deferred flag is forced on whenever adConfig's log flag is set, then adapters are
        // reconfigured with the current flags.
        adConfig.setDeferredInit(deferred || adConfig.isLogEnabled());
        initNetworkAdapters();
    }

    /**
     * Each network's flag comes from canRequestPersonalized. All calls share one try, so a missing
     * optional network library (NoClassDefFoundError) ends the sequence at that network, leaving
     * later ones unconfigured, without reaching the caller.
     */
    private void initNetworkAdapters() {
        try {
            FacebookNetwork.INSTANCE.setLogEnabled(canRequestPersonalized());
            IronSourceNetwork.INSTANCE.setLogEnabled(canRequestPersonalized());
            AdColonyNetwork.INSTANCE.setLogEnabled(canRequestPersonalized());
            ApplovinNetwork.INSTANCE.setLogEnabled(canRequestPersonalized());
            PubnativeNetwork.INSTANCE.setPubnativeLogEnabled(canRequestPersonalized());
            DraraTixNetwork.INSTANCE.setLogEnabled(canRequestPersonalized());
            AppLovinPrivacy.INSTANCE.setLogEnabled(getCurrentActivity(), canRequestPersonalized());
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logDebug("setLogInternal: NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Throwable t) {
            FAdsUtils.logDebug("setLogInternal: onError: " + t.getLocalizedMessage());
        }
    }

    protected void setMediationId(@Nullable String id) {
        adConfig.setMediationId(id);
    }

    /**
     * Each step has its own try so a failure in one manager does not stop the rest of teardown;
     * clearing initialized makes later show and ready-state calls return NONE, and nulling the
     * providers and use cases makes any restart rebuild them from adConfig.
     */
    protected void destroy(Activity activity) {
        try {
            if (interstitialAd != null) {
                interstitialAd.setActive(false);
                interstitialAd.destroy();
            }
            interstitialAd = null;
        } catch (Exception e) {
            FAdsUtils.logDebug("onDestroy mInterstitial error: " + e.getLocalizedMessage());
        }
        // unsubscribeRewarded deactivates and destroys the rewarded manager and clears the field.
        unsubscribeRewarded();
        try {
            if (bannerAd != null) bannerAd.load();
            bannerAd = null;
        } catch (Exception e) {
            FAdsUtils.logDebug("onDestroy banner error: " + e.getLocalizedMessage());
        }
        removeBannerView();
        bannerContainer = null;
        try {
            // Needs a non-null activity to reach the Application; with a null one the exception is
            // caught, logged, and the callbacks stay registered.
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            FAdsUtils.logDebug("onDestroy lifecycleCallback error: " + e.getLocalizedMessage());
        }
        setListener(null);
        FAdsWaterfall.setEventListener(null);
        bannerSizeHelper = null;
        interstitialReporter = null;
        rewardedReporter = null;
        bannerReporter = null;
        // Stops every task on the shared scheduler before dropping it, so delayed runnables such
        // as the pre-init timeout do not fire after teardown.
        if (initTimeoutTimer != null) initTimeoutTimer.stopAll();
        initTimeoutTimer = null;
        TaskRegistry.getInstance().cancelAll();
        initialized = false;
        systemEventListener = null;
        FAdsConnectivity.clearConnectivityManager();
        featureProvider = null;
        initUseCase = null;
        FAdsWaterfallReporter.release();
        destroyed = true;
        FAdsUtils.logDebug("FAds destroyed");
    }

    boolean isDestroyed() {
        return destroyed;
    }

    protected void setConsentType(int value) {
        // Negative values are ignored; zero and above are written to the day counter used by the
        // consent check and banner reporter.
        if (value >= 0) getAdInitUseCase().setDays(value);
    }

    /**
     * All three must hold: a banner manager exists and both the config and the user feature flags
     * are on.
     */
    protected boolean isAdaptiveBannerEnabled() {
        final boolean fromConfig = getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        final boolean fromUser = getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        return bannerAd != null && fromUser && fromConfig;
    }

    /**
     * Synchronized with setConsentStatus and getAdConfig. Managers and reporters created later
     * read the listener field at construction, so a listener set before initFAds reaches all of
     * them.
     */
    protected final synchronized void setListener(FAdsAdmobMediationListener eventListener) {
        listener = eventListener;
        if (interstitialAd != null) interstitialAd.setListener(eventListener);
        if (bannerAd != null) bannerAd.setListener(eventListener);
        if (interstitialReporter != null) interstitialReporter.replaceListener(eventListener);
        if (rewardedReporter != null) rewardedReporter.replaceListener(eventListener);
        if (bannerReporter != null) bannerReporter.replaceListener(eventListener);
    }

    /**
     * Null is accepted and stored in both places; canShowAds treats null as no consent.
     */
    protected synchronized void setConsentStatus(Boolean status) {
        consentStatus = status;
        adConfig.setConsentStatus(status);
    }

    /**
     * Tablets pass regardless of consent; otherwise consentStatus must be exactly TRUE, so null
     * and FALSE both return false.
     */
    protected final boolean canShowAds(@NonNull Activity activity) {
        return AdMobNetwork.INSTANCE.isTablet(activity) || (consentStatus != null && consentStatus);
    }

    /**
     * Derived solely from adConfig's log flag; initNetworkAdapters passes this value to every
     * network adapter.
     */
    protected boolean canRequestPersonalized() {
        return adConfig.isLogEnabled();
    }

    protected void openAdInspector(Activity activity) {
        // The close callback is a static no-op, so an inspector error is dropped without being
        // logged.
        MobileAds.openAdInspector(activity, FAdsMediationCore::onAdInspectorClosed);
    }

    private static void onAdInspectorClosed(AdInspectorError error) {
        // Error will be non-null if ad inspector closed due to an error.
    }

    /**
     * Updates the shared holder, records status "1" or "no_am", forwards consent to third-party
     * SDKs unless a feature flag blocks it, and finally persists the value under
     * CONSENT_GRANTED_KEY.
     */
    protected void setConsentGranted(Activity activity, boolean granted) {
        if (granted) {
            consentSettings.grantConsent();
            FAdsUtils.logDebug("Consent granted, invoked from api");
            FAdsStatusTracker.setStatus(FAdsStatusType.CONSENT_GRANTED, "1");
        } else {
            consentSettings.revokeConsent();
            FAdsUtils.logDebug("Consent granted, invoked from api: false");
            FAdsStatusTracker.setStatus(FAdsStatusType.CONSENT_GRANTED, "no_am");
        }
        passConsentToThirdParty(activity, consentSettings);
        FAdsUtils.storeBool(activity, FAdsUtils.CONSENT_GRANTED_KEY, granted);
        FAdsUtils.logDebug("Consent granted, saved info in storage");
    }

    /**
     * Показ баннера. Показывает реакламу только если listener активити установлен
     *
     * @param activity текущая активность
     * @param location предпочтительное размещение
     * @param placement название placement
     */
    protected void showBanner(Activity activity, @Nullable String location, @Nullable String placement) {
        // The request is recorded before any check, so a call that fails because the SDK is not
        // ready is repeated by showBannerIfNeeded once resumeAds, initNetworks or recreateBanner
        // runs.
        bannerRequested = true;
        bannerLocation = location;
        bannerPlacement = placement;
        if (!isAdMobInitialized()) {
            FAdsUtils.logDebug("banner can't be added. module didn't init");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_BANNER, "fads_not_init");
            return;
        }
        if (!bannerEnabled) {
            FAdsUtils.logDebug("banner can't be added. module disabled");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_BANNER, "fads_disabled");
            return;
        }
        if (adConfig.getAdUnitBanner().isEmpty()) {
            FAdsUtils.logDebug("banner can't be added. adUnit is empty");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_BANNER, "no_adunit");
            return;
        }
        FAdsUtils.logDebug("banner show called");
        if (listener != null) {
            // May create the banner and container; if the manager is still missing or no size is
            // known, it returns without updating the show status.
            ensureBannerShown(activity);
            if (bannerAd == null || adConfig.getBannerSize() == null) return;
            bannerAd.setAdUnitId(location);
            bannerAd.setPlacement2(placement);
            int width = adConfig.getBannerSize().getWidth();
            int height = adConfig.getBannerSize().getHeight();
            // The listener is told the banner's position and size only when the container is
            // actually attached to a parent.
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                listener.FAdsBannerPosition(bannerContainer, width, height);
            }
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_BANNER, "1");
        } else {
            // bannerRequested stays true here, so the banner appears on the next replay once a
            // listener is set.
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_BANNER, "listener null");
        }
    }

    /**
     * Returns the first matching state, checked in this order: not initialized, no manager,
     * disabled, no ad unit, interstitial delay, rewarded still open, rewarded delay, not loaded,
     * show already called, rewarded presenting, loaded. elapsedRealtime is monotonic, so the delay
     * maths is unaffected by wall-clock changes.
     */
    protected int getInterstitialReadyState() {
        long realTime = SystemClock.elapsedRealtime();
        HashMap<String, String> map = new HashMap<>();

        if (!isModuleInitialized()) {
            FAdsUtils.logDebug("interstitial can't be shown. module didn't init");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "fads_not_init");
            return ReadyState.READY_STATE_NONE;
        }

        if (interstitialAd == null) {
            FAdsUtils.logDebug("interstitial can't be shown. interstitial didn't initialize");
            if (getCurrentActivity() != null)
                map.put("connection", FAdsConnectivity.getConnectionName(getCurrentActivity(), false));
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "int_not_init");
            return ReadyState.READY_STATE_NONE;
        }

        if (!interstitialEnabled) {
            FAdsUtils.logDebug("interstitial can't be shown. module disabled");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "fads_disabled");
            return ReadyState.READY_STATE_NONE;
        }

        if (TextUtils.isEmpty(adConfig.getAdUnitInterstitial())) {
            FAdsUtils.logDebug("interstitial can't be show. adUnit is empty");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "no_adunit");
            return ReadyState.READY_STATE_NONE;
        }

        // Example: last interstitial at 100000 ms, now 130000 ms, delay 45000 ms gives 30000 <
        // 45000, so INTER_SKIP_INTER_DELAY with time 30 s. A show already called bypasses this
        // check so a presenting ad falls through to SOMETHING_PRESENTED.
        if ((realTime - interstitialAd.getLastShownTime() < adConfig.getDelayInterstitial()) && !interstitialAd.isShowCalled2()) {
            map.put("time", "" + (realTime - interstitialAd.getLastShownTime()) / 1000);
            FAdsUtils.logWithParams("interstitial skip by inter delay", map);
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "int_skip_int");
            return ReadyState.INTER_SKIP_INTER_DELAY;
        }

        // An open rewarded ad blocks the interstitial whatever its timing, and the same skip state
        // is reported as for the rewarded delay below.
        if (rewardedAd != null && !rewardedAd.isClosed()) {
            map.put("time", "" + (realTime - rewardedAd.getLastShownTime()) / 1000);
            FAdsUtils.logWithParams("interstitial skip by rewarded delay", map);
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "int_skip_rwrd");
            return ReadyState.INTER_SKIP_REWARDED_DELAY;
        }

        // Same shape as the interstitial delay, measured from the rewarded's last show against the
        // rewarded delay in adConfig.
        if (rewardedAd != null && (realTime - rewardedAd.getLastShownTime() < adConfig.getDelayRewarded())) {
            map.put("time", "" + (realTime - rewardedAd.getLastShownTime()) / 1000);
            FAdsUtils.logWithParams("interstitial skip by rewarded delay", map);
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "int_skip_rwrd");
            return ReadyState.INTER_SKIP_REWARDED_DELAY;
        }

        if (!interstitialAd.isLoaded() && !interstitialAd.isShowCalled2()) {
            if (getCurrentActivity() != null)
                map.put("connection", FAdsConnectivity.getConnectionName(getCurrentActivity(), false));
            FAdsUtils.logDebug("interstitial state READY_STATE_NOT_CACHED");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "needed");
            return ReadyState.READY_STATE_NOT_CACHED;
        }

        // A started show counts as presenting even though the ad is no longer loaded.
        if (!interstitialAd.isLoaded() && interstitialAd.isShowCalled2()) {
            FAdsUtils.logDebug("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        if (rewardedEnabled && rewardedAd != null && interstitialAd.isLoaded() && rewardedAd.isPresenting()) {
            FAdsUtils.logDebug("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        if (interstitialAd.isLoaded()) {
            FAdsUtils.logDebug("interstitial state READY_STATE_LOADED");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "1");
            return ReadyState.READY_STATE_LOADED;
        }
        return ReadyState.READY_STATE_NOT_CACHED;
    }

    /**
     * Checks only loaded state, foreground and concurrent shows; delay rules live in
     * getInterstitialReadyState, so callers that need them must consult it first.
     */
    protected void showInterstitial(@Nullable String placement, @Nullable String tag) {
        if (interstitialAd == null || !interstitialAd.isLoaded() || !ForegroundChecker.isAppInForeground()) {
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "0");
            return;
        }
        if (interstitialAd.isShowCalled2() || isRewardedPresenting()) {
            FAdsUtils.logDebug("error: interstitial or rewarded show already called ");
            return;
        }

        // The show flag is raised before showAd so a rewarded show or a ready-state query made
        // during presentation already sees the interstitial as presenting.
        interstitialAd.setShowCalled(true);
        // Makes the banner visible2 with refresh 8 during the full-screen ad and schedules
        // resetBannerPauseMode 3.5 s later.
        delayBannerReset();
        interstitialAd.setPlacement(placement);
        interstitialAd.setTag(tag);

        // restartInterstitialAndBanner destroys this manager, builds a new one for the current
        // activity and schedules another banner reset.
        interstitialAd.enqueueShow(this::restartInterstitialAndBanner);
        interstitialAd.showAd();
        FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_INTERSTITIAL, "1");
    }

    protected double getRewardedEcpm(Activity activity) {
        // Reads the user revenue from the rewarded reporter, creating the reporter and its helpers
        // for this activity if none exists yet.
        return getRewardedReporter(activity).getUserRevenue();
    }

    /**
     * Checks in order: not initialized, no manager, disabled, no ad unit, not loaded and not
     * presenting, presenting, interstitial show already called, loaded. Unlike the interstitial,
     * no time delay applies to rewarded.
     */
    protected int getRewardedReadyState() {
        if (!isModuleInitialized()) {
            FAdsUtils.logDebug("rewarded can't be shown. module didn't init");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "fads_not_init");
            return ReadyState.READY_STATE_NONE;
        }

        if (rewardedAd == null) {
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "need");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "rwrd_not_init");
            return ReadyState.READY_STATE_NONE;
        }

        if (!rewardedEnabled) {
            FAdsUtils.logDebug("rewarded can't be shown. module disabled");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "fads_disabled");
            return ReadyState.READY_STATE_NONE;
        }

        if (TextUtils.isEmpty(adConfig.getAdUnitRewarded())) {
            FAdsUtils.logDebug("rewarded can't be shown. adUnit is empty");
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "no_adunit");
            return ReadyState.READY_STATE_NONE;
        }

        // Neither loaded nor presenting means a load is still needed; the status is still recorded
        // as "1" here.
        if (!rewardedAd.isLoaded() && !rewardedAd.isPresenting()) {
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "1");
            FAdsUtils.logDebug("rewarded READY_STATE_NOT_CACHED");
            return ReadyState.READY_STATE_NOT_CACHED;
        }

        if (rewardedAd.isLoaded() && rewardedAd.isPresenting()) {
            FAdsUtils.logDebug("rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }

        if (!rewardedAd.isLoaded() && rewardedAd.isPresenting()) {
            FAdsUtils.logDebug("rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }

        // A loaded rewarded is reported as blocked while an interstitial show has been called.
        if (interstitialEnabled && interstitialAd != null && rewardedAd.isLoaded() && interstitialAd.isShowCalled2()) {
            FAdsUtils.logDebug("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }

        if (rewardedAd.isLoaded()) {
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "1");
            FAdsUtils.logDebug("rewarded READY_STATE_LOADED");
            return ReadyState.READY_STATE_LOADED;
        }

        return ReadyState.READY_STATE_NONE;
    }

    /**
     * Unlike showInterstitial, no foreground check is made before showing.
     */
    protected void showRewarded(@Nullable String placement, @Nullable String tag) {
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "0");
            return;
        }

        if (rewardedAd.isPresenting() || isInterstitialPresenting()) {
            FAdsUtils.logDebug("error: rewarded or interstitial show already called ");
            return;
        }

        // Raised before showAd so isRewardedPresenting and the interstitial checks block a
        // parallel interstitial show.
        rewardedAd.setShowCalled(true);
        delayBannerReset();
        // restartRewardedAndBanner destroys this manager, builds and loads a new one, then
        // schedules another banner reset.
        rewardedAd.enqueueShow(this::restartRewardedAndBanner);
        rewardedAd.setPlacementTag(placement, tag);
        rewardedAd.showAd();
        FAdsStatusTracker.setStatus(FAdsStatusType.SHOW_REWARDED, "1");
    }

    protected void disableBannerShow() {
        // Cleared before the init check, so resume replays stop even when called before the module
        // is up.
        bannerRequested = false;
        if (!isModuleInitialized()) return;
        FAdsUtils.logDebug("banner hide called");
        hideBanner();
    }

    protected void setMaxLoadAttempts(int max) {
        if (adConfig != null) adConfig.setMaxLoadAttempts(max);
    }

    /**
     * Only runs when the container has no parent; any exception, including a missing container, is
     * logged and leaves the banner unattached.
     */
    private void addBannerToLayout(Activity activity) {
        try {
            if (bannerContainer.getParent() == null) {
                // Adaptive mode needs both the user and config flags.
                boolean isAdaptive = getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) &&
                        getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
                // A non-adaptive banner recomputes its size on every attach, while an adaptive one
                // keeps the size already stored unless none exists.
                if (getAdConfig().getBannerSize() == null || !isAdaptive) {
                    loadAdSizeConfig(activity, isAdaptive);
                }
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adConfig.getBannerSize().getWidth(), adConfig.getBannerSize().getHeight());
                // Bottom-centre gravity with addContentView overlays the banner on top of the
                // activity's existing content rather than inserting it into the app's layout.
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                bannerContainer.setLayoutParams(params);
                // Only adaptive banners get the configured background; otherwise 0 leaves the
                // container transparent.
                bannerContainer.setBackgroundColor(isAdaptive ? getAdaptiveBgColor() : 0);
                activity.addContentView(bannerContainer, params);
                FAdsUtils.logDebug("banner addFrameLayout ok: " + params.bottomMargin + "; " + params.width + "; " + params.height);
            }
        } catch (Exception e) {
            FAdsUtils.logDebug("banner addFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    private void loadAdSizeConfig(Activity activity, boolean isAdaptive) {
        // Получаем размер баннера
        BannerSize bannerSize = AdMobNetwork.INSTANCE.getBannerSize(activity, canShowAds(activity), isAdaptive);
        adConfig.setBannerSize(bannerSize);
    }

    /**
     * Builds the banner when either the manager or the container is missing, attaches the
     * container, then binds the manager to the given activity and lifts a pause.
     */
    private void ensureBannerShown(Activity activity) {
        if (bannerAd == null || bannerContainer == null) initBanner(activity);

        if (bannerContainer != null && bannerContainer.getParent() == null) {
            addBannerToLayout(activity);
        }

        if (bannerAd != null) {
            // resolveAdSize is used in this class as the banner's current activity; when it
            // differs from activity another attach is attempted, which does nothing if the
            // container already has a parent.
            if (bannerAd.resolveAdSize() != null && !bannerAd.resolveAdSize().equals(activity)) {
                addBannerToLayout(activity);
            }
            bannerAd.attach(activity); // актуализируем активити
            tryShowBannerAfterPause(bannerAd);
        }
    }

    /**
     * When isShown2 is false the banner is made visible unless destroyed and resume2 is called;
     * otherwise nothing changes.
     */
    private void tryShowBannerAfterPause(com.almedex.admobmediation.banner.BannerAds banner) {
        FAdsUtils.logDebug("tryToShowBannerAfterPause, isBannerPause: " + banner.isShown2());
        if (!banner.isShown2()) {
            FAdsUtils.logDebug("tryToShowBannerAfterPause isPossibleShowBanner: true");
            if (!banner.isDestroyed()) {
                FAdsUtils.logDebug("tryToShowBannerAfterPause isNeedOnScreen: false");
                banner.setPosition(View.VISIBLE);
            }
            banner.resume2();
        } else {
            FAdsUtils.logDebug("try to bannerShowInternal after pause ");
        }
    }

    private void hideBanner() {
        if (bannerAd != null) bannerAd.setPosition(View.GONE);
    }

    private void removeBannerView() {
        try {
            // The container is removed from whatever parent holds it, which addBannerToLayout set
            // to the activity's content.
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
        } catch (Exception e) {
            FAdsUtils.logDebug("banner removeFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    private DayCounter getAdInitUseCase() {
        if (adInitUseCase == null) adInitUseCase = new com.almedex.admobmediation.usecases.DefaultDayCounter();
        return adInitUseCase;
    }

    /**
     * Built once over the shared day counter and passed to every format manager created
     * afterwards.
     */
    private com.almedex.admobmediation.usecases.ConsentCheckUseCase getConsentCheckUseCase() {
        if (initUseCase == null)
            initUseCase = new com.almedex.admobmediation.usecases.DefaultConsentCheckUseCase(getAdInitUseCase());
        return initUseCase;
    }

    /**
     * Built once with the listener, feature provider, config and scheduler present at that moment;
     * later listener changes do not reach it.
     */
    private com.almedex.admobmediation.usecases.SdkInitUseCase getSdkInitUseCase(Activity activity) {
        if (sdkInitUseCase == null)
            sdkInitUseCase = new com.almedex.admobmediation.usecases.CustomTimeoutInitUseCase(listener, getFeatureProvider(getAdConfig()), getAdConfig(), getTimeoutHandler(activity));
        return sdkInitUseCase;
    }

    private void showBannerIfNeeded(Activity activity, String location, String placement) {
        // Repeats the stored location and placement only when a banner was requested and not
        // hidden since.
        if (bannerRequested) showBanner(activity, location, placement);
        FAdsUtils.logDebug("FAds showBannerIfNeed: " + bannerRequested);
    }

    /**
     * Reached from initSdk after markInitStarted, so the initialized guards in the format
     * initializers pass; it refreshes connectivity, builds the composite reporter and then creates
     * each enabled format.
     */
    private void initNetworks(Activity activity) {
        if (!enabled) {
            FAdsUtils.logDebug("FAds disabled");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_THIRDPARTY, "fads_disabled");
            return;
        }
        if (activity == null) {
            FAdsUtils.logDebug("FAds initialization error: activity is null");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_THIRDPARTY, "activity_null");
            return;
        }
        registerSystemCallbacks(activity);
        setActivityForReports(activity);
        getReporter(activity);

        // Merges the persisted ccpa_apply value into adConfig so a flag stored in an earlier
        // session applies to the managers built below.
        adConfig.setCcpaApply(adConfig.isCcpaApply() || FAdsUtils.readBool(activity, "ccpa_apply"));

        FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_THIRDPARTY, "1");

        initBannerIfEnabled(activity);
        // The banner replay comes right after banner setup so a showBanner call made before the
        // SDK was ready is honoured now.
        showBannerIfNeeded(activity, bannerLocation, bannerPlacement);

        if (interstitialEnabled) initInterstitial(activity);

        if (rewardedEnabled) {
            initRewarded(activity);
            // A load is requested only when the manager is neither loading nor loaded, so an
            // existing ad or request is not repeated.
            if (rewardedAd != null && !rewardedAd.isLoading() && !rewardedAd.isLoaded()) {
                FAdsUtils.logDebug("rewarded load called from initAllInternalThings");
                loadRewardedIfNeeded();
            }
        }
    }

    private void initBannerIfEnabled(Activity activity) {
        if (bannerEnabled) {
            FAdsUtils.logDebug("FAds initialization banner, flag bannerEnabled: " + bannerEnabled + " activity: " + activity);
            if (activity != null) initBanner(activity);
        }
    }

    /**
     * Guards run before any view is built; the container is created once per lifetime and reused
     * until something sets it to null.
     */
    private void initBanner(Activity activity) {
        if (!isAdMobInitialized()) {
            FAdsUtils.logDebug("banner can't be init, AdMobSdk is not Initialized");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_BANNER, "no_consent");
            return;
        }
        if (adConfig.getAdUnitBanner().isEmpty()) {
            FAdsUtils.logDebug("banner can't be init. adUnit is empty");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_BANNER, "no_adunit");
            return;
        }
        FAdsUtils.logDebug("banner init called");
        if (bannerContainer == null) {
            FAdsUtils.logDebug("create layout");
            bannerContainer = new FAdsCustomBannerViewGroup(activity);
            bannerContainer.setTag("main_banner_container");
            // The container and the managers share the same BackgroundTimeTracker instance.
            bannerContainer.setUpFAdsBackgroundTimeTrackingUseCase(getInitUseCase(adConfig));
        }
        addBannerToLayout(activity);
        if (bannerAd == null) {
            FAdsUtils.logDebug("create banner");
            // The container is cleared before a new manager is built inside it.
            bannerContainer.removeAllViews();
            bannerAd = new com.almedex.admobmediation.banner.AdBannerManager(activity,
                    bannerContainer,
                    adConfig,
                    getReporter(activity),
                    getTimeoutHandler(activity),
                    getConsentCheckUseCase(),
                    getFeatureProvider(adConfig),
                    getInitUseCase(adConfig));
            bannerAd.setListener(listener);
            bannerAd.setAutoRefresh2(bannerEnabled);
            getAdConfig().setAdaptiveLoaded(false);
        } else {
            bannerAd.setListener(listener);
            bannerAd.setAutoRefresh2(bannerEnabled);
            if (bannerEnabled) {
                // When isEnabled holds for the current ad unit, the whole banner is rebuilt:
                // recreateBanner sets bannerAd to null and calls initBanner again, which then
                // takes the create branch, so the recursion goes only one level deep; otherwise
                // the existing manager gets the updated config.
                if (bannerAd.isEnabled(adConfig.getAdUnitBanner())) {
                    FAdsUtils.logDebug("recreate the banner in case new FAdsParams");
                    recreateBanner(activity);
                } else {
                    bannerAd.setParams(adConfig);
                }
            }
        }
        if (bannerAd != null) {
            // With the feature on, the container receives the blocked rectangles from the banner
            // adapters and a callback that reports each blocked network through configure; with it
            // off, all three hooks are cleared. After a rebuild this runs once inside
            // recreateBanner and again here.
            if (getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                bannerAd.setBlockedNetworkListener(this::blockBannerTouch);
                bannerContainer.setUpListOfBlockedRectangleCoordinates(getAdConfig().getBannerAdapters());
                bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String networkName) {
                        if (bannerAd != null)
                            bannerAd.configure("block_banner_touch_rects", "identity", networkName);
                        return Unit.INSTANCE;
                    }
                });
            } else {
                bannerAd.setBlockedNetworkListener(null);
                bannerContainer.setUpListOfBlockedRectangleCoordinates(null);
                bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(null);
            }
            bannerAd.destroy2();
        } else {
            FAdsUtils.logDebug("Load banner error. Reason: banner == null");
        }
        FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_BANNER, "1");
    }

    private void blockBannerTouch(String networkName) {
        // Called by the banner manager with a network name; the container uses it to pick which
        // blocked rectangles apply.
        bannerContainer.setUpBlockedNetwork(networkName);
    }

    private void initAdUnitsDeferred(Activity activity, String adUnits, boolean isFromCache) {
        // Runs on the main handler after initFAds returns.
        initAdUnits(activity, adUnits, isFromCache);
    }

    private void initAdUnits(Activity activity, String adUnits, boolean isFromCache) {
        FAdsUtils.logDebug("Try to initialize with adUnits:\nbanner: " + adConfig.getAdUnitBanner() +
                "\ninterstitial: " + adConfig.getAdUnitInterstitial() +
                "\nrewarded: " + adConfig.getAdUnitRewarded());

        // Empty ad units for all three formats are only reported; SDK start-up continues and each
        // format initializer later stops at its own empty-unit check.
        if (TextUtils.isEmpty(adConfig.getAdUnitBanner()) && TextUtils.isEmpty(adConfig.getAdUnitInterstitial()) && TextUtils.isEmpty(adConfig.getAdUnitRewarded())) {
            FAdsUtils.logDebug("All adUnits are empty!!! ");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_ADMOB, "all_adunits_empty");
        }

        // RDP consent is pushed to the SDK before initialization so the first requests already
        // carry it.
        AdMobNetwork.INSTANCE.updateRdpConsent(activity, adConfig);

        if(listener != null) {
            HashMap<String, String> map = FAdsUtils.buildInitParams(activity, adUnits, adConfig);
            map.put("state", isFromCache ? "ok_cache" : "ok_downloaded");
            // The listener gets the init parameters with state ok_cache or ok_downloaded, matching
            // where initFAds took the config from.
            listener.FAdsEvent("ad_initialized", map, LogLevel2.DEFAULT.getLevel());
        }
        else {
            FAdsUtils.logAlways("Important error, listener is null.");
        }

        try {
            // Opt-out sends the "LDU" option with the numeric arguments shown; otherwise an empty
            // option list is set. A missing library or any error here is logged and does not stop
            // SDK start-up.
            if (adConfig.isCcpaOptOut()) {
                AdSettings.setDataProcessingOptions(
                        new String[]{"LDU"}, 1, 1000
                );
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logDebug("Facebook NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Exception ex) {
            FAdsUtils.logDebug("AdSettings setDataProcessingOptions error " + ex.getLocalizedMessage());
        }
        initAdMobSdk(activity);
    }

    /**
     * The first two guards read the same initialized flag; an existing manager keeps its instance
     * and only receives the updated config.
     */
    private void initRewarded(Activity activity) {
        if (!isModuleInitialized()) {
            FAdsUtils.logDebug("rewarded can't be init. module didn't init");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_REWARDED, "fads_not_init");
            return;
        }
        if (!isAdMobInitialized()) {
            FAdsUtils.logDebug("rewarded can't be init, AdMobSdk is not Initialized");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_REWARDED, "no_consent");
            return;
        }
        if (TextUtils.isEmpty(adConfig.getAdUnitRewarded())) {
            FAdsUtils.logDebug("rewarded can't be init. adUnit is empty");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_REWARDED, "no_adunit");
            return;
        }

        if (rewardedAd != null) {
            rewardedAd.updateParams(adConfig);
        } else {
            FAdsUtils.logDebug("rewarded init called");
            rewardedAd = new RewardedAdManager(activity, adConfig, listener, getReporter(activity), getConsentCheckUseCase(), getFeatureProvider(adConfig), getInitUseCase(adConfig));
        }
        // Activation follows the enabled flag only while the app is in the foreground; in the
        // background the manager is left as it is until resumeAds.
        if (ForegroundChecker.isAppInForeground()) rewardedAd.setActive(enabled);
        FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_REWARDED, "1");
    }

    /**
     * Built once with the banner size helper of the first activity seen and shared with the
     * interstitial manager.
     */
    private com.almedex.admobmediation.usecases.AdaptiveBannerUseCase getAdaptiveBannerUseCase(Activity activity) {
        if (adaptiveBannerUseCase == null) {
            adaptiveBannerUseCase = new com.almedex.admobmediation.usecases.DefaultAdaptiveBannerUseCase(getFeatureProvider(getAdConfig()), getAdConfig(), getBannerSizeHelper(activity), listener);
        }
        return adaptiveBannerUseCase;
    }

    private void initInterstitial(Activity activity) {
        if (!isAdMobInitialized()) {
            FAdsUtils.logDebug("interstitial can't be init, AdMobSdk is not Initialized");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_INTERSTITIAL, "no_consent");
            return;
        }

        // Same ad unit: the manager is only reactivated. Different ad unit: the existing manager
        // receives the new config and is kept, and no new instance is built.
        if (interstitialAd != null && interstitialAd.getAdUnitId().equals(adConfig.getAdUnitInterstitial())) {
            FAdsUtils.logDebug("interstitial already initialized");
            interstitialAd.setActive(enabled);
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_INTERSTITIAL, "int_already_init");
            return;
        } else if (interstitialAd != null) {
            interstitialAd.setParamsUpdated(adConfig);
            return;
        }

        // Reaching this check means no manager exists yet; it rereads the same flag as the first
        // guard.
        if (!isModuleInitialized()) {
            FAdsUtils.logDebug("interstitial can't be init. module didn't init");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_INTERSTITIAL, "fads_not_init");
            return;
        }
        if (TextUtils.isEmpty(adConfig.getAdUnitInterstitial())) {
            FAdsUtils.logDebug("interstitial can't be init. adUnit is empty");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_INTERSTITIAL, "no_adunit");
            return;
        }
        FAdsUtils.logDebug("interstitial init called");
        interstitialAd = new InterstitialManager(activity, adConfig, listener, getReporter(activity), getConsentCheckUseCase(), getFeatureProvider(adConfig), getInitUseCase(adConfig), getAdaptiveBannerUseCase(activity));
        FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_INTERSTITIAL, "1");
    }

    /**
     * Runs 3.5 s after delayBannerReset. With no full-screen ad presenting, visible2 is cleared
     * and a requested banner's refresh interval is set to 0; while one is still presenting only
     * visible2 is cleared.
     */
    private void resetBannerPauseMode() {
        if (bannerEnabled && bannerAd != null && ForegroundChecker.isAppInForeground() && !(isInterstitialPresenting() || isRewardedPresenting())) {
            bannerAd.setVisible2(false);
            if (bannerRequested) bannerAd.setRefreshInterval(0);
        } else if (bannerEnabled && bannerAd != null && ForegroundChecker.isAppInForeground()) {
            bannerAd.setVisible2(false);
            FAdsUtils.logDebug("banner reset custom pause mode ");
        } else {
            FAdsUtils.logDebug("banner can't reset custom pause mode ");
        }
    }

    private void restartInterstitialAndBanner() {
        restartInterstitial();
        delayBannerReset();
    }

    /**
     * The activity is read before unsubscribing because getCurrentActivity may take it from the
     * interstitial manager that unsubscribeInterstitial discards.
     */
    private void restartInterstitial() {
        try {
            Activity activity = getCurrentActivity();
            unsubscribeInterstitial();
            if (activity != null) {
                FAdsUtils.logDebug("interstitial restartInterstitial");
                initInterstitial(activity);
            }
        } catch (Exception e) {
            FAdsUtils.logDebug("interstitial restartInterstitial error: " + e.getLocalizedMessage());
        }
    }

    private void unsubscribeInterstitial() {
        try {
            if (interstitialAd != null) interstitialAd.destroy();
            interstitialAd = null;
            FAdsUtils.logDebug("interstitialUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logDebug("interstitialUnsubscribe " + e.getLocalizedMessage());
        }
    }

    private void restartRewardedAndBanner() {
        restartRewarded();
        delayBannerReset();
    }

    /**
     * Same ordering reason as restartInterstitial, followed by a load so the next rewarded is
     * ready.
     */
    private void restartRewarded() {
        try {
            Activity activity = getCurrentActivity();
            unsubscribeRewarded();
            if (activity != null) {
                FAdsUtils.logDebug("rewarded restartRewarded");
                initRewarded(activity);
                loadRewardedIfNeeded();
            }
        } catch (Exception e) {
            FAdsUtils.logDebug("rewarded restartRewarded error: " + e.getLocalizedMessage());
        }
    }

    private void unsubscribeRewarded() {
        try {
            if (rewardedAd != null) {
                rewardedAd.setActive(false);
                rewardedAd.destroy();
            }
            rewardedAd = null;
            FAdsUtils.logDebug("rewardedUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logDebug("rewardedUnsubscribe " + e.getLocalizedMessage());
        }
    }

    private void unsubscribeBanner() {
        try {

            // disableBannerShow clears bannerRequested and hides the banner before the view and
            // manager are released.
            disableBannerShow();

            removeBannerView();

            bannerContainer = null;
            if (bannerAd != null) bannerAd.load();
            bannerAd = null;

            FAdsUtils.logDebug("bannerUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logDebug("bannerUnsubscribe " + e.getLocalizedMessage());
        }
    }

    private void loadRewardedIfNeeded() {
        // Does nothing while disabled or before the manager exists.
        if (!rewardedEnabled || rewardedAd == null) return;
        FAdsUtils.logDebug("rewarded load called");
        rewardedAd.loadAd();
    }

    /**
     * The show-called flag stands for presenting, so an interstitial counts as presenting from the
     * show call until its manager is rebuilt.
     */
    private boolean isInterstitialPresenting() {
        if (interstitialAd == null) return false;
        return interstitialAd.isShowCalled2();
    }

    private boolean isRewardedPresenting() {
        if (rewardedAd == null) return false;
        return rewardedAd.isPresenting();
    }

    /**
     * The view is detached before the fields are nulled so the old container does not stay on
     * screen; initBanner then builds a fresh container and manager and the last request is
     * replayed.
     */
    private void recreateBanner(Activity activity) {
        FAdsUtils.logDebug("recreate banner");
        removeBannerView();
        if (bannerAd != null) bannerAd.load();
        bannerAd = null;
        bannerContainer = null;
        initBanner(activity);
        showBannerIfNeeded(activity, bannerLocation, bannerPlacement);
    }

    /**
     * Built once from the three format reporters and the listener current at that time; each
     * format manager receives this composite.
     */
    private com.almedex.admobmediation.reporting.AdReporter getReporter(@NonNull Activity activity) {
        if (reporter == null) {
            reporter = new com.almedex.admobmediation.reporting.CompositeAdReporter(getInterstitialReporter(activity), getRewardedReporter(activity), getBannerReporter(activity)).withListener(listener);
        }
        return reporter;
    }

    private com.almedex.admobmediation.reporting.InterstitialReporter getInterstitialReporter(@NonNull Activity activity) {
        if (interstitialReporter == null) {
            // The interstitial, rewarded and banner reporters share the scheduler and banner size
            // helper of the first activity passed.
            interstitialReporter = new com.almedex.admobmediation.reporting.InterstitialReporter(getTimeoutHandler(activity), getBannerSizeHelper(activity), adConfig);
            interstitialReporter.replaceListener(listener);
        }
        return interstitialReporter;
    }

    private com.almedex.admobmediation.reporting.LtvTwoReporter getRewardedReporter(@NonNull Activity activity) {
        if (rewardedReporter == null) {
            rewardedReporter = new com.almedex.admobmediation.reporting.LtvTwoReporter(getTimeoutHandler(activity), getBannerSizeHelper(activity), adConfig);
            rewardedReporter.replaceListener(listener);
        }
        return rewardedReporter;
    }

    private com.almedex.admobmediation.reporting.AdjustReporter getBannerReporter(@NonNull Activity activity) {
        if (bannerReporter == null) {
            bannerReporter = new com.almedex.admobmediation.reporting.AdjustReporter(getTimeoutHandler(activity), getBannerSizeHelper(activity), getAdInitUseCase(), adConfig);
            bannerReporter.replaceListener(listener);
        }
        return bannerReporter;
    }

    private BannerSizeHelper getBannerSizeHelper(@NonNull Activity activity) {
        // Bound to the first activity seen and kept until destroy clears it.
        if (bannerSizeHelper == null) bannerSizeHelper = new ActivityBannerSizeHelper(activity);
        return bannerSizeHelper;
    }

    /**
     * Keeps only a weak reference, so it does not hold the activity alive; the first caller's
     * activity is used for the scheduler's whole lifetime.
     */
    private MainThreadScheduler getTimeoutHandler(Activity activity) {
        if (initTimeoutTimer == null)
            initTimeoutTimer = new ActivityMainThreadScheduler(new WeakReference<>(activity));
        return initTimeoutTimer;
    }

    /**
     * Prefers the banner's activity, then the interstitial's, then the rewarded's, and returns
     * null when no manager holds one.
     */
    private Activity getCurrentActivity() {
        if (bannerAd != null && bannerAd.resolveAdSize() != null) return bannerAd.resolveAdSize();
        if (interstitialAd != null && interstitialAd.getActivity() != null)
            return interstitialAd.getActivity();
        if (rewardedAd != null && rewardedAd.getActivity() != null) return rewardedAd.getActivity();
        return null;
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Registered at most once per lifetime; destroy unregisters it and clears the field so a later
     * initSdk can register again.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null) return;
        if (lifecycleCallbacks != null) return;

        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // Starts at 1 to count the activity already running when the callbacks are registered,
            // whose own creation happened earlier. Example: 1, a second activity is created giving
            // 2, it is destroyed giving 1, the first is destroyed giving 0 and destroy runs.
            private int activityCount = 1;

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                activityCount++;
                FAdsUtils.logDebug("activity created: " + activity.getClass().getName());
                // Every new activity joins the shared connectivity provider.
                registerSystemCallbacks(activity);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                FAdsUtils.logDebug("activity stopped: " + activity.getClass().getName());
                getInitUseCase(adConfig).onEventThree();
                // notifyFullscreenEnded fires only when the stopped activity's class differs from
                // the current one's.
                notifyFullscreenEnded(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Starting any activity other than the current one pauses interstitial and
                // rewarded.
                if(!activity.equals(getCurrentActivity())) {
                    pauseAds();
                }
                FAdsUtils.logDebug("activity started: " + activity.getClass().getName());
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                FAdsUtils.logDebug("activity resumed: " + activity.getClass().getName());
                getInitUseCase(adConfig).onEventOne();
                // Only the activity the managers hold resumes ads and connectivity monitoring; the
                // use-case event fires for every activity.
                if(activity.equals(getCurrentActivity())) {
                    resumeAds(activity);
                    getSystemHandler(activity).startMonitoring(activity);
                    setActivityForReports(activity);
                }
                // Activities whose class name starts with com.ironsource.sdk are excluded from the
                // IronSource onResume forwarding; onPause below uses the same rule.
                if(!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                    IronSourceNetwork.INSTANCE.onResume(activity);
                }
            }

            @Override
            public void onActivityPostResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                FAdsUtils.logDebug("activity paused: " + activity.getClass().getName());
                // Pausing the current activity deactivates all formats and stops connectivity
                // monitoring until it resumes.
                if(activity.equals(getCurrentActivity())) {
                    pauseAllAds();
                    getSystemHandler(activity).stopMonitoring(activity);
                    setActivityForReports(activity);
                }
                if(!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                    IronSourceNetwork.INSTANCE.onPause(activity);
                }
            }

            @Override
            public void onActivityPostPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPreStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activityCount--;
                FAdsUtils.logDebug("activity destroyed: " + activity.getClass().getName());
                FAdsUtils.logDebug("activity count: " + activityCount);
                // At zero or below, the connectivity listener is removed and the whole module is
                // torn down with this activity.
                if (activityCount <= 0) {
                    detachActivityListener(activity);
                    destroy(activity);
                }
            }
        };

        activity.getApplication()
                .registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void detachActivityListener(Activity activity) {
        ConnectivityProvider systemHandler = getSystemHandler(activity);
        // Removes the shared listener before stopping monitoring.
        systemHandler.removeListener(systemEventListener);
        systemHandler.stopMonitoring(activity);
    }

    private void registerActivityEvents(@Nullable Activity activity) {
        if(activity != null) {
            // Runs the connection update with true, while setActivityForReports makes the same
            // call with false.
            FAdsUtils.runConnectionUpdate(activity, getTimeoutHandler(activity), true);
        }
    }

    private void setActivityForReports(@Nullable Activity activity) {
        if (activity != null)
            FAdsUtils.runConnectionUpdate(activity, getTimeoutHandler(activity),false);
    }

    /**
     * markInitStarted runs first so the initialized flag is already set for the code below; a
     * missing listener returns after that, leaving the module initialized with no formats built.
     */
    private void initSdk(Activity activity) {
        FAdsUtils.logDebug("FAds Module version: 1.0.8");
        FAdsUtils.logDebug("FAds AdMob version: " + MobileAds.getVersion());

        markInitStarted();
        // Schedules the clearing of the cancel-pre-init flag 3 s later, and only when that flag is
        // set.
        startInitTimeout(activity);

        try {
            initNetworkAdapters();
        } catch (Exception e) {
            FAdsUtils.logDebug("setLogInternal error " + e.getLocalizedMessage());
        }

        if (listener == null) {
            FAdsUtils.logDebug("FAds initialization error: listener is null. Use setListener before initialization");
            FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_ADMOB, "am_er_listener");
            return;
        }
        FAdsStatusTracker.setStatus(FAdsStatusType.INITIALIZATION_ADMOB, "1");

        FAdsUtils.logDebug("FAds initialized, canCollectPersonalInformation: "
                + consentSettings.needsConsent());
        FAdsUtils.logDebug("FAds ccpaOptOut: " + consentSettings.isConsentGiven());
        FAdsUtils.logDebug("FAds isConsentAgree: " + consentSettings.getConsentFlag());
        FAdsUtils.logDebug("Is consent granted: " + consentSettings.getConsentFlag());

        FAdsWaterfallReporter.init(listener, adConfig);
        // Lifecycle callbacks and prefs are set up before initNetworks, so the managers it builds
        // are covered by pause and resume from the start.
        registerLifecycleCallbacks(activity);

        FAdsUtils.initPrefs(activity);
        // markInitStarted above has set the flag this checks, so initNetworks runs whenever
        // initSdk gets this far.
        if (isAdMobInitialized()) {
            initNetworks(activity);
        } else {
            FAdsUtils.logDebug("waiting for AdMobSdk initialization...");
            FAdsStatusTracker.setStatus(FAdsStatusType.WAITING_CONSENT, "waiting");
        }

        // Sent whether or not the formats were built.
        listener.FAdsAdMobInitialized();

        if (adConfig.isExitInfoEnabled()) {
            ExitInfoReporter.reportExitInfo(activity, getTimeoutHandler(activity), listener);
        }
    }

    private boolean isAdMobInitialized() {
        return isModuleInitialized();
    }

    private void initAdMobSdk(Activity activity) {
        FAdsUtils.logDebug("FAds initializing...");
        // pendingInit lets initSdk run once between the custom timeout and the SDK callback.
        initInProgress = true;
        pendingInit = true;

        initAmazonSdk(activity);

        // The custom timeout is scheduled before the SDK starts, so it can run initSdk even when
        // the SDK callback is slow or never comes.
        getSdkInitUseCase(activity).scheduleInit(() -> FAdsMediationCore.this.onCustomTimeout(activity));
        AdMobNetwork.INSTANCE.initialize(activity, listener,
                initializationStatus -> FAdsMediationCore.this.onAdMobInitDeferred(activity, initializationStatus));
    }

    private void onCustomTimeout(Activity activity) {
        // Acts only while initialization is still pending; pendingInit is cleared after initSdk
        // returns.
        if (pendingInit) {
            FAdsUtils.logDebug("[FAdsCustomTimeoutInitUseCase] protection activated, custom timeout");
            initSdk(activity);
            pendingInit = false;
        }
    }

    private void initAmazonSdk(Activity activity) {
        // A missing Amazon library or any error is logged and does not stop AdMob initialization.
        try {
            AmazonNetwork.INSTANCE.initialize(activity, adConfig);
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logDebug("Amazon NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Exception ex) {
            FAdsUtils.logDebug("Amazon initializeSdk error " + ex.getLocalizedMessage());
        }
    }

    private Unit onAdMobInitDeferred(Activity activity, InitializationStatus initializationStatus) {
        // Moves the SDK completion onto the main thread through the scheduler before any state is
        // touched.
        getTimeoutHandler(activity).runOnMainThread(() -> FAdsMediationCore.this.onAdMobInitStatus(activity, initializationStatus));
        return Unit.INSTANCE;
    }

    private Unit onAdMobInitStatus(Activity activity, InitializationStatus initializationStatus) {
        // With the timeout use case enabled, initSdk runs only if the timeout has not run it
        // already; with it disabled, every callback runs initSdk. The status is forwarded to the
        // use case in both cases.
        if(getSdkInitUseCase(activity).isEnabled()) {
            if (pendingInit) {
                initSdk(activity);
                pendingInit = false;
            }
        } else {
            initSdk(activity);
        }
        getSdkInitUseCase(activity).onInitStatus(initializationStatus);
        return Unit.INSTANCE;
    }

    /**
     * Acts only while banner is enabled: visible2 true with refresh 8 for the full-screen show,
     * then a reset 3.5 s later. Each call posts a further reset, so a show followed by its restart
     * callback schedules two.
     */
    private void delayBannerReset() {
        if (bannerEnabled) {
            if (bannerAd != null) {
                bannerAd.setVisible2(true);
                bannerAd.setRefreshInterval(8);
            }
            getMainHandler().postDelayed(FAdsMediationCore.this::resetBannerPauseMode, 3500L);
        }
    }

    private void passConsentToThirdParty(final Activity activity, final ConsentSettings consentSettings) {
        // Skipped when the feature flag disables consent-driven SDK init, and when activity is
        // null.
        if (!getFeatureProvider(adConfig).isEnabled(AdsFeatureFlag.SHOULD_DISABLE_CONSENT_INIT_SDK)) {
            if (activity != null) {
                ThirdPartyPrivacy.INSTANCE.updatePrivacy(activity, consentSettings);
                FAdsUtils.logDebug("Pass consent to third party SDKs: isConsentAgree - " +
                        consentSettings.getConsentFlag() + ", ccpaOptOut - " +
                        consentSettings.isConsentGiven());
            }
        }
    }

    /**
     * Returns the shared BackgroundTimeTracker; the config argument matters only on the first
     * call, which builds it.
     */
    private AnalyticsSink getInitUseCase(final AdsConfig adConfig) {
        if (bannerUseCase == null) {
            bannerUseCase = new BackgroundTimeTracker(listener, getFeatureProvider(adConfig), adConfig);
        }
        return bannerUseCase;
    }

    /**
     * Synchronized; the argument is used only on first creation and every later caller gets that
     * same provider.
     */
    private synchronized FeatureProvider getFeatureProvider(@NonNull final AdsConfig adConfig) {
        if (featureProvider == null) {
            featureProvider = new ParamsFeatureProvider(adConfig);
        }
        return featureProvider;
    }

    /**
     * Compares the banner's adaptive mode with the config flag. Example: banner non-adaptive and
     * config flag on, so a new adaptive size is stored and a rebuild is scheduled; equal values
     * keep the current size. With no banner, a false current mode means a config flag of true
     * still triggers the rebuild.
     */
    private int getAdaptiveBannerHeight(Activity activity) {
        boolean wasAdaptiveAdSize = bannerAd != null && bannerAd.adaptiveAdSize();
        boolean isAdaptiveFromConfig = getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        // A missing size is computed first so the height below never reads a null size.
        if (getAdConfig().getBannerSize() == null) loadAdSizeConfig(activity, isAdaptiveFromConfig);
        if (wasAdaptiveAdSize != isAdaptiveFromConfig) {
            BannerSize bannerSize = AdMobNetwork.INSTANCE.getBannerSize(activity,
                    canShowAds(activity), getFeatureProvider(getAdConfig()).isEnabled(AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG));
            getAdConfig().setBannerSize(bannerSize);
            getAdConfig().setAdaptiveLoaded(true);
            scheduleAdaptiveBanner(activity);
        }
        return getAdConfig().getBannerSize().getHeightInPixels();
    }

    private void scheduleAdaptiveBanner(Activity activity) {
        // recreateBanner runs on the main thread through the scheduler rather than inside the
        // height query.
        getTimeoutHandler(activity).runOnMainThread(() -> FAdsMediationCore.this.applyAdaptiveBanner(activity));
    }

    private Unit applyAdaptiveBanner(Activity activity) {
        try {
            // Any Throwable from the rebuild is logged so a failed rebuild does not reach the
            // scheduler.
            recreateBanner(activity);
        } catch (Throwable th) {
            FAdsUtils.logDebug("applyAdaptiveBanner error: " + th.getLocalizedMessage());
        }
        return Unit.INSTANCE;
    }

    /**
     * Static because it touches only the stored cancel-pre-init flag of the activity.
     */
    private static Unit onInitTimeout(Activity activity) {
        PreInitFlags.clearCancelPreInit(activity);
        return Unit.INSTANCE;
    }

    private void startInitTimeout(Activity activity) {
        if (PreInitFlags.isCancelPreInit(activity)) {
            getTimeoutHandler(activity).runOnMainThreadDelayed(() -> FAdsMediationCore.onInitTimeout(activity), 3000L);
        }
    }

    /**
     * On any network state change reports are refreshed for the current activity; a null activity
     * is skipped by setActivityForReports.
     */
    @Nullable
    private ConnectivityProvider.ConnectivityListener systemEventListener = new ConnectivityProvider.ConnectivityListener() {
        @Override
        public void onStateChanged(@NonNull ConnectivityProvider.NetworkState state) {
            setActivityForReports(getCurrentActivity());
        }
    };

    /**
     * Called from initFAds, initNetworks and every onActivityCreated, each time adding the shared
     * listener for the given activity and starting monitoring.
     */
    private void registerSystemCallbacks(Activity activity) {
        ConnectivityProvider systemHandler = getSystemHandler(activity);
        systemHandler.addListener(activity, systemEventListener);
        systemHandler.startMonitoring(activity);
    }

    /**
     * Created once with the first activity and the shared scheduler, then reused for every
     * activity.
     */
    private ConnectivityProvider getSystemHandler(Activity activity) {
        if (systemLifecycleHandler == null) {
            systemLifecycleHandler = ConnectivityProvider.FACTORY.startMonitoring(activity, getTimeoutHandler(activity));
        }
        return systemLifecycleHandler;
    }

    private void notifyFullscreenEnded(Activity activity) {
        if (!isSameActivity(activity)) {
            ListenerNotifier.notifyIfNotNull(listener, FAdsAdmobMediationListener::FAdsEndedFullscreen);
        }
    }

    /**
     * Compares canonical class names, not instances; a null activity, a class with no canonical
     * name, or no current activity all give false, so notifyFullscreenEnded then fires.
     */
    private boolean isSameActivity(@Nullable Activity activity) {
        String canonicalName = activity != null ? activity.getClass().getCanonicalName() : "";
        return canonicalName != null && getCurrentActivity() != null
                && canonicalName.equals(getCurrentActivity().getClass().getCanonicalName());
    }
}
