/*
 * Acts as the static entry point that a host app, or a Unity plugin, calls to configure and drive
 * ad mediation, and forwards nearly every public call to the module held in fAdsVersionModule.
 * Initialization runs in stages: preferences are prepared synchronously, then the main thread
 * records the first activity and a process lifecycle observer, then a background task reads the
 * cached and bundled configs and a strategy chooses which config to apply. The chosen config is
 * written to file, and back on the main thread its adsab block selects the V3 or V4 module and the
 * matching SDK is started. Shared static state covers the active module, the AB group name, the
 * delegate that receives events, and the consent and banner flags. SDK callbacks come back through
 * fAdsApplovinMaxListener and reach the host only while a delegate is set.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lanbezo.admobmediation.FAdsAdmob;
import com.lanbezo.applovinmax.FAdsApplovinMax;
import com.lanbezo.applovinmax.FAdsApplovinMaxListener;
import com.lanbezo.fadscontroler.analytics.FAdsProxyAnalytics;
import com.lanbezo.fadscontroler.tcfconsent.core.FAdsTCFEventsStatusTracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps the class from being instantiated.
 */
public final class FadsProxy {
    /**
     * Level passed with the ad_sdk_data event that sendEventAbGroupName sends.
     */
    private static final int DEFAULT_EVENT_LEVEL = 2;
    /**
     * Module number meaning no mediation has been chosen yet. isNoActiveMediation compares the
     * active module's getVersion() against it, and sendEventAbGroupName reports it as v3.
     */
    private static final int DEFAULT_MODULE_STATE = 0;
    /**
     * Every forwarding call reads this field at call time, so the same public method reaches a
     * different module once changeVersion swaps it.
     */
    private static Version fAdsVersionModule = new DefaultVersion();
    /**
     * One-shot gate for applyProxyStrategy: 0 lets the first call through, and that call sets it
     * to 1. Nothing shown resets it, so later config applications skip reparsing.
     */
    private static final AtomicInteger fAdsVersionDefaultModule = new AtomicInteger(DEFAULT_MODULE_STATE);
    /**
     * Set by FAdsProxyGrantConsent. checkIsConsentGranted also counts consent as granted when
     * storage reports it.
     */
    private static final AtomicBoolean isConsentCompleted = new AtomicBoolean(false);
    /**
     * Receiver of every event relayed through safeCallSDK; while it is null those events are
     * dropped without error.
     */
    private static @Nullable FadsProxyDelegate fadsProxyDelegate = null;


    /**
     * Overwritten by setUpProxyFieldsFromConfig and
     * setUpV3VersionInCaseConfigContainsUnSupportedMediation; null or empty is reported as
     * "default" by prepareAbGroupNameForEvent.
     */
    private static @Nullable String abGroupName = ""; // to parse and write in event ad_sdk_data, empty string as default value

    /**
     * Weak so a finished activity can be collected; every reader must handle get() returning null.
     */
    private static @Nullable WeakReference<Activity> activityWeak = null;

    /**
     * True only when FAdsProxySetBannerPosition received position 1; passed to the delegate with
     * every banner position callback.
     */
    private static final AtomicBoolean bannerOnTop = new AtomicBoolean(false);

    private static @Nullable String fAdsProxySetUserId = null;

    /**
     * Created once by registerLifecycleListener; once it is non-null, no second observer is added.
     */
    private static @Nullable LifecycleObserver lifecycleCallback;

    /**
     * Holds the forced CCPA opt-out choice so that getFadsProxyCcpaOptOut can report it to other
     * classes.
     */
    private static AtomicBoolean fadsProxyCcpaOptOut = new AtomicBoolean(false);

    /**
     * Guards FAdsProxyFailConfig against running twice. It is set there and cleared only in
     * changeVersion, so a second fallback call is skipped until a module has been selected.
     */
    private static final AtomicBoolean isFallbackConfigProcessing = new AtomicBoolean(false);

    private FadsProxy() {
    }

    /**
     * One-argument callback, used both for delegate calls and for the preferences-ready signal.
     */
    public interface SafeCallFunction<T> {
        void run(T t);
    }

    /**
     * Two-argument callback through which FadsProxyStorage.writeConfigToFile reports back;
     * initialization uses the two values as the parsed config fields and the config id.
     */
    public interface SafeCallFunctionDouble<T, S> {
        void run(T t, S s);
    }

    /**
     * Result comes from the active module, so it can change once a config selects V3 or V4.
     */
    public static int FAdsApplyBannerHeight(Activity activity, double widthInDp) {
        return fAdsVersionModule.getBannerHeight(activity, widthInDp);
    }

    public static String FAdsGetWebViewVersion(Activity activity) {
        return FAdsProxyDeviceModuleKt.getWebViewVersionName(activity);
    }

    public static int FAdsEnableAdvancedBanner(Activity activity, boolean flag) {
        return 0;
    }

    public static boolean FAdsIsBannerAdaptive() {
        return fAdsVersionModule.isBannerAdaptive();
    }

    public static double FAdsLTVRevenue(Activity activity) {
        return fAdsVersionModule.getLtvRevenue(activity);
    }

    public static void FAdsProxyBannerHide() {
        fAdsVersionModule.hideBanner();
    }

    public static void FAdsProxyBannerShow(Activity activity, String placementKey, String sourcePlacementId) {
        fAdsVersionModule.showBanner(activity, placementKey, sourcePlacementId);
    }

    /**
     * Only stores the flag locally and does not tell the active module; FAdsProxySetCCPA does
     * both.
     */
    public static void FAdsProxyCcpaOptOut(boolean optOut) {
        fadsProxyCcpaOptOut.set(optOut);
    }

    public static void FAdsProxyEnableBanner(Activity activity, boolean flag) {
        fAdsVersionModule.enableBanner(activity, flag);
    }

    public static void FAdsProxyEnableCustomAdRevenueReporting(boolean enabled) {
        fAdsVersionModule.setBannerFlag(enabled);
    }

    public static void FAdsProxyEnableCustomNetworkAdRevenueReporting(boolean enabled) {
        fAdsVersionModule.setInterstitialFlag(enabled);
    }

    public static void FAdsProxyEnableInterstitial(Activity activity, boolean flag) {
        fAdsVersionModule.enableInterstitial(activity, flag);
    }

    public static void FAdsProxyEnableRewarded(Activity activity, boolean flag) {
        fAdsVersionModule.enableRewarded(activity, flag);
    }

    /**
     * Fallback entry for when the external config could not be obtained. It does work only while
     * no mediation module is active, and synchronized serializes it with FAdsProxyInitializeConfig
     * on the same class monitor, though the posted work runs later outside that lock.
     */
    public static synchronized void FAdsProxyFailConfig(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Claims the in-progress flag; changeVersion releases it when a module is chosen.
        if (!isFallbackConfigProcessing.compareAndSet(false, true)) {
            FadsProxyLogs.Companion.log("FAdsProxyFailConfig skipped: already processing...%s", isNoActiveMediation());
            return;
        }

        if (isNoActiveMediation()) {
            // initSharedPreferences runs this callback synchronously, so storage is ready before
            // the main-thread work is posted.
            initSharedPreferences(activity, (Boolean value) -> {
                ProxyTasksManager.getInstance(activity).postToMainThread(() -> {
                    // Only the first activity is kept. Later calls do not replace it while it
                    // is still alive.
                    if (activityWeak == null || activityWeak.get() == null) {
                        activityWeak = new WeakReference<>(activity);
                    }
                    registerLifecycleListener(activity);
                    findUnityClassAndInitialize(activity);
                    // File reading runs off the main thread. The callback's first value, tagged
                    // cached, is tried first; when it is empty, the second value, tagged
                    // defaultInternal, goes through initializeStrategyInCaseFailConfig instead.
                    ProxyTasksManager.getInstance(activity).execute(() -> FadsProxyStorage.readConfigFromFile(activity, (defaultConfig, configFromAPI) -> {
                        String readConfigFromAPI = addHashBlockIfItIsNotInTheConfig(defaultConfig, "cached");
                        String readDefaultConfig = addHashBlockIfItIsNotInTheConfig(configFromAPI, "defaultInternal");

                        if (!TextUtils.isEmpty(readConfigFromAPI)) {
                            initialization(activity, readConfigFromAPI, null, "coldLaunchStoredFailedExtern", null);
                        } else {
                            initializeStrategyInCaseFailConfig(activity, readDefaultConfig);
                        }
                    }));
                });
            });
        }
        // Logged on every call that passes the null check, including calls skipped because a
        // mediation is already active.
        FadsProxyLogs.Companion.log("Invoked FAdsProxyFailConfig: " + isNoActiveMediation());
    }

    public static String FAdsProxyGetConnectionType(Activity activity) {
        return fAdsVersionModule.getConnectionName(activity);
    }

    public static String FAdsProxyGetLogStackTrace() {
        return fAdsVersionModule.getLogStackTrace();
    }

    /**
     * Stores the choice before forwarding, so checkIsConsentGranted sees it when a module is
     * initialized later.
     */
    public static void FAdsProxyGrantConsent(Activity activity, boolean flag) {
        isConsentCompleted.set(flag);
        fAdsVersionModule.grantConsent(activity, flag);
    }

    /**
     * Main entry point, where the client supplies a config and its ids. It follows the same
     * staging as FAdsProxyFailConfig (preferences, then main thread for the activity and
     * lifecycle, then a background read), but has no in-progress guard. synchronized covers only
     * the scheduling, not the posted work.
     */
    public static synchronized void FAdsProxyInitializeConfig(final Activity activity, final @Nullable String config, final @Nullable String configAdUnitId, final @Nullable String reserveAdUnitId) {
        if (activity == null) {
            return;
        }
        initSharedPreferences(activity, (Boolean value) -> {
            ProxyTasksManager.getInstance(activity).postToMainThread(() -> {
                // The first live activity is kept; a later call replaces it only after the earlier
                // one has been collected.
                if (activityWeak == null || activityWeak.get() == null) {
                    activityWeak = new WeakReference<>(activity);
                }
                registerLifecycleListener(activity);
                findUnityClassAndInitialize(activity);
                ProxyTasksManager.getInstance(activity).execute(() -> FadsProxyStorage.readConfigFromFile(activity, (defaultConfig, configFromAPI) -> {
                    try {
                        // The cached config is tagged configIdInternal cached, and the client
                        // config is tagged with reserveAdUnitId, or JSON null when that id is
                        // null, unless either already carries the key.
                        String readConfigFromAPI = addHashBlockIfItIsNotInTheConfig(defaultConfig, "cached");
                        String newConfig = addHashBlockIfItIsNotInTheConfig(config, reserveAdUnitId);

                        // A non-empty client config goes through the version and AB group
                        // comparison. Otherwise the cached copy is used, or, when nothing is
                        // cached, only the initialized callback fires.
                        if (!TextUtils.isEmpty(newConfig)) {
                            findStrategyForInitializationMediation(activity, newConfig, readConfigFromAPI, configAdUnitId, reserveAdUnitId);
                        } else {
                            strategyInCaseEmptyConfigFromClient(activity, readConfigFromAPI, reserveAdUnitId);
                        }

                        // Runs once a strategy has been scheduled, not once the module finished
                        // starting, because the strategies post their work asynchronously.
                        FadsProxyStorage.migrateLegacyConsent();
                    } catch (Throwable initError) {
                        Log.e("Proxy_android", "FAdsProxyInitializeConfig error: " + initError.getLocalizedMessage());
                    }
                }));
            });
        });
    }

    public static int FAdsProxyInterstitialReadyState(String sourceAdUnitKey) {
        return fAdsVersionModule.getInterstitialReadyStatus(sourceAdUnitKey);
    }

    public static void FAdsProxyInterstitialShow(String placementKey, String sourcePlacementId) {
        fAdsVersionModule.showInterstitial(placementKey, sourcePlacementId);
    }

    public static boolean FAdsProxyIsInit() {
        return fAdsVersionModule.isInit();
    }

    public static boolean FAdsProxyIsTablet(Activity activity) {
        return fAdsVersionModule.isTablet(activity);
    }

    public static int FAdsProxyRewardedReadyState() {
        return fAdsVersionModule.getRewardedReadyStatus();
    }

    public static void FAdsProxyRewardedShow(String placementKey, String sourcePlacementId) {
        fAdsVersionModule.showRewarded(placementKey, sourcePlacementId);
    }

    /**
     * Ensures the Unity delegate and the preferences exist first, because processABTest needs both
     * the delegate and the AB-test preferences.
     */
    public static void FAdsProxySetABTests(Activity activity, String configKey, String configValue) {
        findUnityClassAndInitialize(activity);
        initSharedPreferences(activity, null);

        if (fadsProxyDelegate != null && fadsProxyABTests != null) {
            fadsProxyABTests.processABTest(
                    fadsProxyDelegate,
                    FadsProxyStorage.getAbTestPrefsApi(),
                    configKey,
                    configValue
            );
        } else {
            Log.e("Proxy_android", "Important Error in FAdsProxySetABTests, fadsProxyDelegate is null");
        }
    }

    public static void FAdsProxySetBannerPosition(int position, float yAxis) {
        // Only position 1 means top; every other value means bottom. The offset goes to the Unity
        // plugin, not to the active module.
        bannerOnTop.set(position == 1);
        setBannerOffset(yAxis);
    }

    public static void FAdsProxySetCCPA(Activity activity, boolean isCcpaApplicable, boolean enableForcedOptOut) {
        //store ccpa functionality
        FAdsProxyCcpaOptOut(enableForcedOptOut);
        fAdsVersionModule.setCcpa(activity, isCcpaApplicable, enableForcedOptOut);
    }

    public static void FAdsProxySetDayFromInstall(Activity activity, int daysCount) {
        fAdsVersionModule.setDayFromInstall(activity, daysCount);
    }

    /**
     * safeCallSDK reads the field on each call, so relayed events use the new delegate at once.
     * The active module receives it only when intFAdsDelegates runs during module initialization.
     */
    public static void FAdsProxySetDelegate(FadsProxyDelegate delegate) {
        fadsProxyDelegate = delegate;
    }

    public static void FAdsProxySetIsTablet(boolean isTablet) {
        fAdsVersionModule.setTablet(isTablet);
    }

    /**
     * Switches logging in the module, the storage and the proxy log together, so the three stay in
     * step.
     */
    public static void FAdsProxySetLog(boolean flag) {
        fAdsVersionModule.setLog(flag);
        FadsProxyStorage.setLoggingEnabled(flag);
        FadsProxyLogs.Companion.setEnabled(flag);
    }

    public static void FAdsProxySetUserId(String userId) {
        fAdsVersionModule.setUserId(userId);
        fAdsProxySetUserId = userId;
    }

    public static String FAdsProxyVersion() {
        return "1.16.7";
    }

    public static void FAdsSetAdContent(@Nullable String contentUrl, @Nullable String... neighboringContentUrls) {
        fAdsVersionModule.setAdContent(contentUrl, neighboringContentUrls);
    }

    public static void FAdsSetAdjustEventToken(String eventName, String eventToken) {
        fAdsVersionModule.setAdjustEventToken(eventName, eventToken);
    }

    public static void FAdsSetAdjustInitialized(boolean isInitialized) {
        fAdsVersionModule.setAdjustInitialized(isInitialized);
    }

    public static void FAdsSetBannerBackground(int colorHex) {
        fAdsVersionModule.setBannerBackground(colorHex);
    }

    /**
     * Before any module is selected, this reports the default module's number.
     */
    public static String FAdsVersion() {
        return "v" + fAdsVersionModule.getVersion();
    }

    public static @Nullable WeakReference<Activity> activityWeakReference() {
        return activityWeak;
    }

    /**
     * Only the first call in the process proceeds past the fAdsVersionDefaultModule gate. It
     * switches to V3 as a baseline, lets the config's adsab block override the version and AB
     * group, and then sends ad_sdk_data with the resulting values. JSON errors from the config are
     * thrown to initialization.
     */
    private static void applyProxyStrategy(@Nullable String fields, @Nullable String sourceKey, @Nullable String config, @Nullable String initType, @Nullable String clientConfig) throws Throwable {

        // Later applications skip reparsing, so the version and AB group from the first applied
        // config stay in effect for setUpProxyStrategyMode.
        if (fAdsVersionDefaultModule.get() != 0) {
            return;
        }

        fAdsVersionDefaultModule.set(1);
        // V3 is the baseline, which setUpProxyFieldsFromConfig may replace. The switch also clears
        // isFallbackConfigProcessing.
        changeVersion(new V3Version());
        setUpProxyFieldsFromConfig(fields, sourceKey);
        // Sent after parsing so that the event carries the parsed AB group and module number.
        sendEventAbGroupName(config, initType, clientConfig);
    }

    /**
     * Synchronized on the class like the two init entry points, so swapping the module and
     * releasing the fallback flag cannot interleave with their start.
     */
    private static synchronized void changeVersion(Version fAdsVersionModule) {
        FadsProxy.fAdsVersionModule = fAdsVersionModule;
        isFallbackConfigProcessing.set(false);
    }

    /**
     * Consent counts as granted if this session granted it or storage reports it, so consent
     * stored by an earlier session is pushed again when a module starts.
     */
    private static boolean checkIsConsentGranted() {
        return isConsentCompleted.get() || isNeedAutoGrantConsent();
    }

    /**
     * Writing runs on the background executor. Storage invokes finish, and callers that need the
     * main thread post back themselves.
     */
    private static void fadsProxyWriteConfigToFile(Activity activity, String config, String clientConfigId, SafeCallFunctionDouble<String, String> finish) {
        ProxyTasksManager.getInstance(activity).execute(new Runnable() {
            @Override
            public void run() {
                FadsProxyStorage.writeConfigToFile(activity, config, clientConfigId, finish);
            }
        });
    }

    /**
     * Decides what to do with a client config by comparing its version and AB group with what is
     * running, then with what is stored. No module active and forced: record and apply. No module
     * active and not forced: the no-force case decides. Module active with equal version and
     * group: apply again as hotApply. Module active, different values and forced: only store for
     * the next launch. Otherwise nothing happens.
     */
    private static void findStrategyForInitializationMediation(Activity activity, String config, String cachedConfig, String configAdUnitId, @Nullable String reserveAdUnitId) throws Throwable {
        int version = FadsProxyConfigMapper.Companion.getVersion(config);
        String abGroupName = FadsProxyConfigMapper.Companion.getAbGroupName(config);
        boolean forceReset = FadsProxyConfigMapper.Companion.isForced(config);

        if (isNoActiveMediation()) { // do initialization with strategy
            if (forceReset) {
                // store new values into the module
                initializeWithRecordKeys(activity, config, configAdUnitId, version, abGroupName, "coldForceLaunchExtern", reserveAdUnitId);
            } else {
                // try to find cached values or store new
                findStrategyForInitializationMediationNoForceCase(activity, config, cachedConfig, configAdUnitId, reserveAdUnitId);
            }
        } else {
            // Example: the running module reports 3, the in-memory group is B, and the config says
            // 3 and B, so the config is applied again now. With version 4 instead, control falls
            // through to the forced check.
            if (isNeedInitInCaseAdsAbValuesEqualsToWorkingValues(version, abGroupName)) {
                initializeWithRecordKeys(activity, config, configAdUnitId, version, abGroupName, "hotApply", reserveAdUnitId);
            } else {
                if (forceReset) {
                    // store the config for a later launch
                    storeProxyConfigAndADSABValues(activity, config, configAdUnitId, version, abGroupName);
                } else {
                    Log.d("Proxy_android", "findStrategyForInitializationMediation + \"no action required\"");
                }
            }
        }
    }

    /**
     * Cold launch without force. When a cached config exists, the client config is applied only if
     * its version and group equal those recorded in storage, and otherwise the cached config wins.
     * With nothing cached, the client config is recorded and applied.
     */
    private static void findStrategyForInitializationMediationNoForceCase(Activity activity, String config, String cachedConfig, String configAdUnitId, @Nullable String reserveAdUnitId) throws Throwable {
        if (!TextUtils.isEmpty(cachedConfig)) {
            boolean hasAbGroup = isNeedInitInCaseAdsAbValuesEqualsToStoredValues(
                    FadsProxyConfigMapper.Companion.getVersion(config),
                    FadsProxyConfigMapper.Companion.getAbGroupName(config));
            // Example: storage holds version 4, group A. A client config with 4 and A is applied;
            // one with 3 and A falls back to the cached config.
            if (hasAbGroup) {
                initialization(activity, config, configAdUnitId, "coldLaunchExternSame", reserveAdUnitId);
            } else {
                initialization(activity, cachedConfig, null, "coldLaunchStored", reserveAdUnitId);
            }
        } else {
            int version = FadsProxyConfigMapper.Companion.getVersion(config);
            String abGroupName = FadsProxyConfigMapper.Companion.getAbGroupName(config);
            initializeWithRecordKeys(activity, config, configAdUnitId, version, abGroupName, "coldLaunchExternNoStored", reserveAdUnitId);
        }
    }

    /**
     * Acts only when the Unity player class is present. It installs the Unity delegate unless one
     * is already set, then initializes the Unity plugin. Both init entry points and
     * FAdsProxySetABTests call it.
     */
    public static void findUnityClassAndInitialize(Activity activity) {
        if (FadsProxyUnityPlugin.isUnityPlayerClassExist()) {
            if (fadsProxyDelegate == null) FAdsProxySetDelegate(FadsProxyUnityPlugin.getFadsProxyDelegateForUnityPlugin());
            FadsProxyUnityPlugin.FAdsUnityInitialize(activity);
        }
    }

    private static @Nullable String getFAdsProxySetUserId() {
        return fAdsProxySetUserId;
    }

    public static boolean getFadsProxyCcpaOptOut() {
        return fadsProxyCcpaOptOut.get();
    }

    /**
     * The callback is invoked synchronously with true once preferences are initialized; passing
     * null only initializes.
     */
    private static void initSharedPreferences(Activity activity, @Nullable SafeCallFunction<Boolean> finish) {
        FadsProxyStorage.initPreferences(activity);
        if (finish != null) {
            finish.run(true);
        }
    }

    /**
     * Common apply path: the config is written to file in the background, then on the main thread
     * the fields returned by storage drive applyProxyStrategy and module setup. The outer try
     * covers only scheduling; failures during apply are caught and logged by the inner try.
     */
    private static void initialization(Activity activity, @Nullable String config, @Nullable String adUnitId, @Nullable String initType, @Nullable String clientConfigId) {
        try {
            fadsProxyWriteConfigToFile(activity, config, adUnitId, (String fields, String id) -> ProxyTasksManager.getInstance(activity).postToMainThread(() -> {
                try {
                    // The id returned by storage becomes config_id in ad_sdk_data, and adUnitId is
                    // the JSON key that the fields are looked up under.
                    applyProxyStrategy(fields, adUnitId, id, initType, clientConfigId);
                    // Runs even when applyProxyStrategy returned early, so a later config still
                    // starts the SDK with the module chosen earlier.
                    setUpAdConfigIntoModule(activity, fields, adUnitId);
                } catch (Throwable initModulesError) {
                    Log.e("Proxy_android", "initialize: " + initModulesError.getLocalizedMessage());
                }
            }));
        } catch (Throwable error) {
            Log.e("Proxy_android", "fadsProxyWriteConfigToFile error: " + error.getLocalizedMessage());
        }

    }

    /**
     * Order matters: TCF tracking starts, the delegate is handed to the module, consent is pushed
     * before the SDK initializes, and only then is the initialized callback sent to the delegate.
     */
    private static void initializeFadsAdMobV4Module(Activity activity, String config, String adUnitId) {
        trackTCFConsentStatusObtained(activity, config, adUnitId);

        intFAdsDelegates();
        FAdsProxyGrantConsent(activity, checkIsConsentGranted());
        FAdsAdmob.initializeConfig(activity, config, adUnitId, prepareAbGroupNameForEvent(abGroupName));
        sendFakeCMPCallback();
    }

    /**
     * Same order as the V4 path. Callers pass null config and id to start the SDK without a config
     * when the chosen module is unsupported or the config names another mediation.
     */
    private static void initializeFadsApplovinMaxV3Module(Activity activity, @Nullable String config, @Nullable String adUnitId) {
        trackTCFConsentStatusObtained(activity, config, adUnitId);

        intFAdsDelegates();
        FAdsProxyGrantConsent(activity, checkIsConsentGranted());
        FAdsApplovinMax.initializeConfig(activity, config, adUnitId, prepareAbGroupNameForEvent(abGroupName));
        sendFakeCMPCallback();
    }

    /**
     * Last resort when no cached config exists: the bundled default is recorded as the stored
     * mediation and then applied. Errors while reading its version or group are logged, and
     * nothing is applied.
     */
    private static void initializeStrategyInCaseFailConfig(Activity activity, String defaultConfig) {
        if (!TextUtils.isEmpty(defaultConfig)) {
            try {
                int version = FadsProxyConfigMapper.Companion.getVersion(defaultConfig);
                String abGroup = FadsProxyConfigMapper.Companion.getAbGroupName(defaultConfig);
                initializeWithRecordKeys(activity, defaultConfig, null, version, abGroup, "coldLaunchInternalFailedExtern", null);
            } catch (Throwable initModulesError) {
                Log.d("Proxy_android", "saveMediation keys, error: " + initModulesError.getLocalizedMessage());
            }
        } else {
            Log.d("Proxy_android", "defaultConfig is not empty");
        }
    }

    /**
     * Recording before applying means the next cold launch compares a client config against these
     * values in findStrategyForInitializationMediationNoForceCase.
     */
    private static void initializeWithRecordKeys(Activity activity, String config, String adUnitId, int version, String abGroup, @Nullable String initType, @Nullable String clientConfigId) {
        FadsProxyStorage.setMediationVersion(version);
        FadsProxyStorage.setMediationAbGroup(abGroup);
        initialization(activity, config, adUnitId, initType, clientConfigId);
    }

    private static void intFAdsDelegates() {
        fAdsVersionModule.setDelegate(fadsProxyDelegate);
    }

    public static boolean isBannerOnTop() {
        return bannerOnTop.get();
    }

    /**
     * A stored 0 is treated as no mediation version ever recorded.
     */
    private static boolean isEmptyMediationVersionInStorage() {
        return FadsProxyStorage.getMediationVersion() == 0;
    }

    private static boolean isNeedAutoGrantConsent() {
        return FadsProxyStorage.isConsentGranted();
    }

    /**
     * Both must match: version 3 against a stored 4, with the same group A, returns false.
     */
    private static boolean isNeedInitInCaseAdsAbValuesEqualsToStoredValues(int version, String abGroupName) {
        return FadsProxyStorage.getMediationVersion() == version &&
                FadsProxyStorage.getMediationAbGroup().equals(abGroupName);
    }

    /**
     * Compares against the module actually running and the in-memory group; a null in-memory group
     * never matches.
     */
    private static boolean isNeedInitInCaseAdsAbValuesEqualsToWorkingValues(int version, String abGroupName) {
        return fAdsVersionModule.getVersion() == version &&
                FadsProxy.abGroupName != null &&
                FadsProxy.abGroupName.equals(abGroupName);
    }

    /**
     * True while the active module reports DEFAULT_MODULE_STATE, which is 0.
     */
    private static boolean isNoActiveMediation() {
        return fAdsVersionModule.getVersion() == DEFAULT_MODULE_STATE;
    }

    public static WeakReference getActivityWeak() {
        return activityWeak;
    }

    public static AtomicBoolean getBannerOnTop() {
        return bannerOnTop;
    }

    public static FadsProxyABTests getFadsProxyABTests() {
        return fadsProxyABTests;
    }

    public static FadsProxyDelegate getFadsProxyDelegate() {
        return fadsProxyDelegate;
    }

    /**
     * Null and empty both become "default", as happens before any config with a group has been
     * parsed.
     */
    private static String prepareAbGroupNameForEvent(@Nullable String abGroupName) {
        return TextUtils.isEmpty(abGroupName) ? "default" : abGroupName;
    }

    /**
     * Public wrapper used by the listener below; the function is skipped entirely when no delegate
     * is set.
     */
    public static void runSafeCall(SafeCallFunction<FadsProxyDelegate> function) {
        safeCallSDK(function);
    }

    public static void triggerFakeCmpCallback() {
        sendFakeCMPCallback();
    }

    /**
     * Adds a single observer to the process lifecycle; once lifecycleCallback is set, later calls
     * return early.
     */
    private static void registerLifecycleListener(final Activity activity) {
        if (activity == null) {
            return;
        }

        if (lifecycleCallback != null) {
            return;
        }

        lifecycleCallback = new LifecycleEventObserver() {
            // The counter lives inside the observer and rises on each ON_CREATE and falls on each
            // ON_DESTROY; cleanup runs when it drops to zero or below.
            public int countOfActivity = 0;

            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                switch (event) {
                    case ON_CREATE:
                        countOfActivity++;
                        break;
                    case ON_DESTROY:
                        countOfActivity--;
                        if (countOfActivity <= 0) {
                            // Tears down the Unity plugin, the task manager and the cached
                            // analytics instance together.
                            FadsProxyUnityPlugin.destroy();
                            // The singleton itself, so that the observer holds no activity.
                            if (ProxyTasksManager.instance != null) ProxyTasksManager.instance.shutdown();
                            FAdsProxyAnalytics.Companion.clearFirebaseAnalytics();
                            Log.d("Proxy_android", "onActivityDestroyed");
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        try {
            // LifecycleRegistry expects addObserver on the main thread, and both callers reach
            // here from posted main-thread work.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleCallback);
        } catch (Throwable error) {
            Log.e("Proxy_android", "registerLifecycleCallbacks error: " + error.getLocalizedMessage());
        }

    }

    /**
     * Reads the field once per call; a null delegate turns the call into a no-op.
     */
    private static void safeCallSDK(SafeCallFunction<FadsProxyDelegate> obj) {
        if (fadsProxyDelegate != null) {
            obj.run(fadsProxyDelegate);
        }
    }

    /**
     * Builds the ad_sdk_data payload: config_id is the id from storage and configSource is the
     * init type, such as coldLaunchStored. client_config_id is added only when it differs from
     * config_id, with null treated as empty on both sides. Example: config_id cached with a null
     * client id adds client_config_id "", while both null adds nothing.
     */
    private static void sendEventAbGroupName(@Nullable String config, @Nullable String configId, @Nullable String clientConfigId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ab_group_name", prepareAbGroupNameForEvent(abGroupName));
        map.put("config_id", config);
        map.put("consent_state", FadsProxyStorage.getGlobalConsentState());
        map.put("event", "ad_initializing");
        // Reports v3 when the module number is 0; otherwise v followed by the number, e.g. v4.
        map.put("mediation", fAdsVersionModule.getVersion() == DEFAULT_MODULE_STATE ? "v3" : "v" + fAdsVersionModule.getVersion());

        if (configId != null) {
            map.put("configSource", configId);
        }

        if (!(config == null ? "" : config).equals(clientConfigId != null ? clientConfigId : "")) {
            map.put("client_config_id", clientConfigId == null ? "" : clientConfigId);
        }
        safeCallSDK((FadsProxyDelegate fadsProxyDelegate) -> fadsProxyDelegate.FAdsEvent("ad_sdk_data", FadsProxyObjectExtensionsKt.buildEventParams("ad_sdk_data", map, true), DEFAULT_EVENT_LEVEL));
    }

    /**
     * Tells the delegate that initialization finished, whether or not an SDK was started;
     * strategyInCaseEmptyConfigFromClient relies on it when no config exists.
     */
    private static void sendFakeCMPCallback() {
        safeCallSDK(FadsProxyDelegate::FAdsInitialized);
    }

    private static void setBannerOffset(float yAxis) {
        FadsProxyUnityPlugin.setBannerOffset(yAxis);
    }

    private static void setUpAbGroupName(String abGroupName) {
        FadsProxy.abGroupName = abGroupName;
    }

    /**
     * Resumes pending AB tests with no feature name, then marks the first launch, so the launch
     * flag is set before the SDK starts.
     */
    private static void setUpAdConfigIntoModule(final Activity activity, @Nullable String config, @Nullable String configAdUnitId) {
        if (fadsProxyDelegate != null && fadsProxyABTests != null) {
            fadsProxyABTests.resumeABTest(
                    null,
                    fadsProxyDelegate,
                    FadsProxyStorage.getAbTestPrefsApi()
            );
        } else {
            Log.e("Proxy_android", "Important Error in invokeABTestFeatureEngaged, fadsProxyDelegate is null");
        }

        // mark first launch as executed
        FadsProxyStorage.markFirstLaunch();

        // initialize the module with params
        setUpProxyStrategyMode(activity, config, configAdUnitId);
    }

    /**
     * Reads AB group and module number from the config. It may first descend into the block keyed
     * by sourceKey, or ads when none is given, then reads its adsab block, then android.adsab.
     * Later matches overwrite earlier ones, so android values win and ab_group_name wins over
     * abGroupName. Each version found calls setUpVersion, so the last one decides: adsab 3 with
     * android.adsab 4 ends on V4 when supported.
     */
    private static void setUpProxyFieldsFromConfig(String fields, @Nullable String sourceKey) throws Throwable {
        // don't need to parse ABAdsInfo if empty
        if (TextUtils.isEmpty(fields)) { return; }

        // parse top DP and set abGroup + mediation version
        JSONObject dp = new JSONObject(fields);
        String sourceName = sourceKey;
        if (sourceKey == null || sourceKey.isEmpty()) {
            sourceName = "ads";
        }
        // When that key is absent, the top-level object is searched instead.
        if (dp.has(sourceName)) {
            dp = dp.getJSONObject(sourceName);
        }
        // parse adsab block from DP
        if (dp.has("adsab")) {
            JSONObject abAdsInfo = dp.getJSONObject("adsab");
            if (abAdsInfo.has("abGroupName")) {
                setUpAbGroupName(abAdsInfo.getString("abGroupName"));
            }
            if (abAdsInfo.has("ab_group_name")) {
                setUpAbGroupName(abAdsInfo.getString("ab_group_name"));
            }
            if (abAdsInfo.has("version")) {
                // getInt throws JSONException for a non-numeric value, which propagates up to the
                // catch in initialization.
                setUpVersion(abAdsInfo.getInt("version"));
            }
        }
        // try to parse platform "android" json block
        if (dp.has("android")) {
            JSONObject androidBlock = dp.getJSONObject("android");
            // verify the AB information and set up Value if it exists
            if (androidBlock.has("adsab")) {
                JSONObject abAdsInfo = androidBlock.getJSONObject("adsab");
                if (abAdsInfo.has("ab_group_name")) {
                    setUpAbGroupName(abAdsInfo.getString("ab_group_name"));
                }
                if (abAdsInfo.has("version")) {
                    setUpVersion(abAdsInfo.getInt("version"));
                }
            }
        }
    }

    /**
     * Starts the SDK that matches the module chosen earlier. Number 3 also checks that the config
     * itself says 3; number 4 needs V4 support; any other number starts the V3 path without a
     * config.
     */
    private static void setUpProxyStrategyMode(Activity activity, @Nullable String config, @Nullable String configAdUnitId) {
        switch (fAdsVersionModule.getVersion()) {
            case 3:
                tryToInitializeV3WithMediationVersionCheck(activity, config, configAdUnitId);
                break;
            case 4:
                if (FadsProxyMediationSupport.isV4Supported()) {
                    initializeFadsAdMobV4Module(activity, config, configAdUnitId);
                } else {
                    initializeFadsApplovinMaxV3Module(activity, null, null);
                }
                break;
            default:
                initializeFadsApplovinMaxV3Module(activity, null, null);
                break;
        }
    }

    /**
     * Falls back to V3 and clears the AB group, so later events report "default".
     */
    private static void setUpV3VersionInCaseConfigContainsUnSupportedMediation() {
        changeVersion(new V3Version());
        setUpAbGroupName("");
    }

    /**
     * Example: 4 on a build without V4 support, or any number other than 3 or 4, ends on V3 with
     * an empty group.
     */
    private static void setUpVersion(int version) {
        switch (version) {
            case 3:
                changeVersion(new V3Version());
                break;
            case 4:
                if (FadsProxyMediationSupport.isV4Supported()) {
                    changeVersion(new V4Version());
                } else {
                    setUpV3VersionInCaseConfigContainsUnSupportedMediation();
                }
                break;
            default:
                setUpV3VersionInCaseConfigContainsUnSupportedMediation();
                break;
        }
    }

    /**
     * Records the keys and writes the file without applying it; the running module is untouched.
     */
    private static void storeProxyConfigAndADSABValues(Activity activity, String config, String adUnitId, int version, String abGroupName) {
        // storing mediation version and AB group
        FadsProxyStorage.setMediationVersion(version);
        FadsProxyStorage.setMediationAbGroup(abGroupName);

        // save config to file
        try {
            // The write runs on the background executor, so this catch sees only failures to
            // schedule it.
            fadsProxyWriteConfigToFile(activity, config, adUnitId, (String confFile, String param) -> Log.d("Proxy_android", "Config saved successfully"));
        } catch (Throwable error) {
            Log.e("Proxy_android", "Error writing config to internal storage: " + error.getLocalizedMessage());
        }
    }

    /**
     * Handles an empty client config. With a cached config, its version and group are recorded
     * first when storage has none, and it is applied either way. With nothing cached, only the
     * initialized callback is posted.
     */
    private static void strategyInCaseEmptyConfigFromClient(Activity activity, @Nullable String cachedConfig, @Nullable String adUnitId) throws Throwable {
        if (!TextUtils.isEmpty(cachedConfig)) {
            if (isEmptyMediationVersionInStorage()) {
                int version = FadsProxyConfigMapper.Companion.getVersion(cachedConfig);
                String abGroup = FadsProxyConfigMapper.Companion.getAbGroupName(cachedConfig);
                initializeWithRecordKeys(activity, cachedConfig, null, version, abGroup, "coldLaunchStoredWrongExtern", adUnitId);
            } else {
                initialization(activity, cachedConfig, null, "coldLaunchStoredMediationCached", adUnitId);
            }
        } else {
            ProxyTasksManager.getInstance(activity).postToMainThread(new Runnable() {
                @Override
                public void run() {
                    triggerFakeCmpCallback();
                }
            });
        }

    }

    private static void trackTCFConsentStatusObtained(Activity activity, String config, String adUnitId) {
        FAdsTCFEventsStatusTracker.Companion.runTcfTrackingTask(activity, FadsProxyStorage.getProxyPrefsApi(), config, adUnitId);
    }

    /**
     * Unless the config's own version is 3, the SDK starts without a config; errors while reading
     * the version are logged.
     */
    private static void tryToInitializeV3WithMediationVersionCheck(Activity activity, @Nullable String config, @Nullable String adUnitId) {
        try {
            if (FadsProxyConfigMapper.Companion.getVersion(config) == 3) {
                initializeFadsApplovinMaxV3Module(activity, config, adUnitId);
            } else {
                Log.e("Proxy_android", "Error, an attempt to initialize the module with the config from another mediation");
                initializeFadsApplovinMaxV3Module(activity, null, null);
            }
        } catch (Throwable error) {
            Log.e("Proxy_android", "initializeFadsApplovinMaxV3Module error: " + error.getLocalizedMessage());
        }
    }

    /**
     * Assigned once by the static block below when the class loads; both AB-test paths skip their
     * work while it is null.
     */
    private static @Nullable FadsProxyABTests fadsProxyABTests;

    static {
        if (fadsProxyABTests == null) {
            fadsProxyABTests = new FadsProxyABTests();
        }
    }

    /**
     * Adds configIdInternal to a JSON config and keeps an existing one. Empty input is returned
     * unchanged, and text that fails to parse is returned as given after logging. Example: {"a":1}
     * with token cached becomes {"a":1,"configIdInternal":"cached"}; a null token stores JSON
     * null.
     */
    private static String addHashBlockIfItIsNotInTheConfig(String conf, @Nullable String token) {
        String configData = conf;
        if (!TextUtils.isEmpty(conf)) {
            try {
                JSONObject extractedIdObject = new JSONObject(conf);

                if (!extractedIdObject.has("configIdInternal")) {
                    extractedIdObject.put("configIdInternal", (token != null ? token : JSONObject.NULL));
                }
                configData = extractedIdObject.toString();
            } catch (JSONException error) {
                Log.e("Proxy_android", "check " + token + " config hash failed: " + error.getLocalizedMessage());
            }
        }

        return configData;
    }

    /**
     * Relays SDK callbacks to the host. Most go through runSafeCall and are dropped without a
     * delegate, while the immediate event calls bypass the delegate and log directly to analytics.
     */
    protected static FAdsApplovinMaxListener fAdsApplovinMaxListener = new FAdsApplovinMaxListener() {
        @Override
        public void FAdsABTestFeatureEngaged(String name, boolean isABTest) {
            // Resumes the AB test for the named feature, the same call setUpAdConfigIntoModule
            // makes without a name.
            if (getFadsProxyDelegate() != null && getFadsProxyABTests() != null) {
                getFadsProxyABTests()
                        .resumeABTest(
                                name,
                                getFadsProxyDelegate(),
                                FadsProxyStorage.getAbTestPrefsApi()
                        );
            } else {
                FadsProxyLogs.Companion.log("FadsProxyABTests Important Error in FAdsABTestFeatureEngaged, fadsProxyDelegate is null");
            }
        }

        @Override
        public void FAdsABTestStateChanged(String avgGroup) {
        }

        @Override
        public void FAdsABTestStateReceived(String abgroup) {
        }

        @Override
        public void FAdsAdjustReporting(double revenue, String currency, String impressionId, String reportingData) {
            runSafeCall((FadsProxyDelegate value) -> value.FAdsAdjustReporting(revenue, currency, impressionId, reportingData));
        }

        @Override
        public void FAdsBannerPosition(View bannerView, int areaHeight, int statusBarHeight) {
            // Adds the stored top-or-bottom flag, which the SDK callback does not carry.
            runSafeCall(proxyDelegate -> proxyDelegate.FAdsBannerPosition(bannerView, areaHeight, statusBarHeight, getBannerOnTop().get()));
        }

        @Override
        public void FAdsEndedFullscreen() {
            runSafeCall(FadsProxyDelegate::FAdsEndedFullscreen);
        }


        @Override
        public void FAdsEvent(String name, HashMap params, int level) {
            // buildEventParams is called with false here, unlike sendEventAbGroupName and
            // FAdsEventImmediately, which pass true.
            runSafeCall(proxyDelegate -> proxyDelegate.FAdsEvent(name, FadsProxyObjectExtensionsKt.buildEventParams(name, params, false), level));
        }

        @Override
        public void FAdsEventImmediately(String name, HashMap params, int level) {
            // Analytics is initialized from the stored activity on every call before logging; the
            // lifecycle cleanup clears it again.
            FAdsProxyAnalytics.Companion.initFirebaseAnalytics(getActivityWeak());
            FAdsProxyAnalytics.Companion.logFirebaseEvent(name, FadsProxyObjectExtensionsKt.buildEventParams(name, params, true));
        }

        @Override
        public void FAdsEventImmediatelyAdjust(String name, HashMap params, int level) {
            // Sent straight to analytics with the raw params, without the delegate or
            // buildEventParams.
            FAdsProxyAnalytics.Companion.logAdjustEvent(name, params);
        }

        @Override
        public void FAdsInterstitialReportingOverThreshold() {
            runSafeCall(FadsProxyDelegate::FAdsInterstitialReportingOverThreshold);
        }

        @Override
        public void FAdsOnImpressionRevenue(int adType, String revenue) {
            runSafeCall(proxyDelegate -> proxyDelegate.FAdsOnImpressionRevenue(adType, revenue));
        }

        @Override
        public void FAdsOnUpdateLTVRevenue(double ltvRevenue) {
            runSafeCall(proxyDelegate -> proxyDelegate.FAdsOnUpdateLTVRevenue(ltvRevenue));
        }

        @Override
        public void FAdsShouldReward() {
            runSafeCall(FadsProxyDelegate::FAdsShouldReward);
        }

        @Override
        public void FAdsStartedFullscreen() {
            runSafeCall(FadsProxyDelegate::FAdsStartedFullscreen);
        }

        @Override
        public void FAdsMaxInitialized() { }
    };
}
