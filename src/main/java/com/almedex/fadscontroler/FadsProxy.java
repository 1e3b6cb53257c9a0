/*
 * Static facade that forwards the host's ad calls to one mediation module at a time, held in
 * fAdsVersionModule, which stays a DefaultVersion until a config selects a module.
 * FAdsProxyInitializeConfig and FAdsProxyFailConfig prepare shared preferences, keep the first
 * activity, register one process lifecycle observer, then read the stored and bundled default
 * configs on a background thread. They choose which config to run by comparing its mediation
 * version and A/B group against the running module and the values saved by FadsProxyStorage. The
 * chosen config is written to file, then on the main thread its fields are parsed once per process
 * and the matching module (FAdsAdmob, FAdsApplovinMax or FadsKitWrapper) is initialized, with the
 * V3 module as the fallback. Module callbacks come back through fAdsApplovinMaxListener and reach
 * the host only while a FadsProxyDelegate is set.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.almedex.admobmediation.FAdsAdmob;
import com.almedex.applovinmax.FAdsApplovinMax;
import com.almedex.applovinmax.FAdsApplovinMaxListener;
import com.almedex.fadscontroler.analytics.FAdsProxyAnalytics;
import com.almedex.fadscontroler.tcfconsent.core.FAdsTCFEventsStatusTracker;
import com.almedex.fadskit.sdk.api.FadsKitWrapper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the private constructor blocks instances, so all state below is
 * shared by the whole process.
 */
@SuppressWarnings("WeakerAccess")
public final class FadsProxy {

    /**
     * A module version of 0 means no mediation module has been chosen yet; isNoActiveMediation and
     * sendEventAbGroupName compare getVersion() against it.
     */
    private static final int DEFAULT_MODULE_STATE = 0; //default state, nothing has been initialized.
    /**
     * One-shot flag that applyProxyStrategy moves from 0 to 1, so config fields are parsed and the
     * module is replaced only on the first initialization in the process.
     */
    private static final AtomicInteger fAdsVersionDefaultModule = new AtomicInteger(DEFAULT_MODULE_STATE);
    /**
     * Level passed with the ad_sdk_data event built in sendEventAbGroupName.
     */
    private static final int DEFAULT_EVENT_LEVEL = 2;
    /**
     * Set by FAdsProxyGrantConsent; together with the stored user grant it decides the consent
     * value given to a module during its initialization.
     */
    private static final AtomicBoolean isConsentCompleted = new AtomicBoolean(false);
    @Nullable
    private static FadsProxyDelegate fadsProxyDelegate = null;
    @Nullable
    private static String abGroupName = "";
    @Nullable
    private static WeakReference<Activity> activityWeak = null;
    @Nullable
    private static LifecycleObserver lifecycleCallback;

    private FadsProxy() { }

    /**
     * True if consent was granted in this process or FadsProxyStorage reports an earlier grant by
     * the user.
     */
    private static boolean checkIsConsentGranted() {
        return isConsentCompleted.get() || isNeedAutoGrantConsent();
    }

    /**
     * Get Banner Location: true - TOP/false - BOTTOM
     */
    public static boolean isBannerOnTop() {
        return bannerOnTop.get();
    }

    @Nullable
    public static WeakReference<Activity> activityWeakReference() {
        // Null until an init call has stored an activity on the main thread.
        return activityWeak;
    }

    /**
     * Looks up the current WebView package through the Kotlin device helper; no module is
     * involved.
     */
    public static String FAdsGetWebViewVersion(Activity activity) {
        return FAdsProxyDeviceModuleKt.getCurrentWebViewPackage(activity);
    }

    /**
     * Resolves the delegate and shared preferences first, so the A/B test values can be stored
     * even when called before any init.
     */
    public static void FAdsProxySetABTests(Activity activity, String proxyABTest, String proxyABName) {
        findUnityClassAndInitialize(activity);
        initSharedPreferences(activity, null);
        // Needs both the delegate and the A/B test helper; otherwise the values are only reported
        // in the error log.
        if (fadsProxyDelegate != null && fadsProxyABTests != null) {
            fadsProxyABTests.fAdsSetABTests(fadsProxyDelegate, FadsProxyStorage.getFAdABTestsSharedPreference(),
                    proxyABTest, proxyABName);
        } else {
            Log.e("Proxy_android", "Important Error in FAdsProxySetABTests, fadsProxyDelegate is null");
        }
    }

    /**
     * Every ad call forwards here, so calls made before initialization reach the DefaultVersion;
     * changeVersion swaps it under the class lock.
     */
    private static Version fAdsVersionModule = new DefaultVersion();

    /**
     * Written by FAdsProxySetBannerPosition and read when banner position callbacks are forwarded
     * to the delegate.
     */
    private static final AtomicBoolean bannerOnTop = new AtomicBoolean(false);
    /**
     * Prefixes the module number with "v", so a module reporting 0 gives "v0".
     */
    public static String FAdsVersion() {
        return "v" + fAdsVersionModule.getVersion();
    }

    public static void FAdsSetBannerBackground(int color) {
        fAdsVersionModule.fadsApplyBannerBackground(color);
    }
    /**
     * _@Returns - actual banner height.
     */
    public static int FAdsApplyBannerHeight(Activity activity) {
        return fAdsVersionModule.fAdsApplyBannerHeight(activity);
    }

    public static boolean FAdsIsBannerAdaptive() {
        return fAdsVersionModule.fAdsIsBannerAdaptive();
    }

    public static void FAdsProxySetBannerPosition(int position, float screenPercentage) {
        // Only position 1 means top; any other value, for example 0, places the banner at the
        // bottom.
        boolean isTopBannerPosition = (position == 1);
        bannerOnTop.set(isTopBannerPosition);
        // The screen percentage goes to FadsProxyUnityPlugin as the banner offset.
        setBannerOffset(screenPercentage);
    }

    public static void FAdsProxyEnableCustomAdRevenueReporting(boolean isEnable) {
        fAdsVersionModule.fAdsProxyEnableCustomAdRevenueReporting(isEnable);
    }

    public static void FAdsProxyEnableCustomNetworkAdRevenueReporting(boolean isEnable) {
        fAdsVersionModule.fAdsProxyEnableCustomNetworkAdRevenueReporting(isEnable);
    }

    public static void FAdsProxySetLog(boolean enableLogs) {
        // The module gets the flag at call time, while storage and FadsProxyLogs keep it for later
        // reads.
        fAdsVersionModule.fAdsProxySetLog(enableLogs);
        FadsProxyStorage.setLog(enableLogs);
        FadsProxyLogs.Companion.isLogEnabled(enableLogs);
    }

    public static boolean FAdsProxyIsInit() {
        return fAdsVersionModule.fadsSDKIsInit();
    }

    public static String FAdsProxyGetLogStackTrace() {
        return fAdsVersionModule.fAdsProxyGetLogStackTrace();
    }

    @Nullable
    private static String fAdsProxySetUserId = null;

    @Nullable
    private static String getFAdsProxySetUserId() {
        return fAdsProxySetUserId;
    }

    public static String FAdsProxyGetConnectionType(Activity activity) {
        return fAdsVersionModule.fAdsProxyGetConnectionType(activity);
    }

    public static void FAdsProxySetIsTablet(boolean isTablet) {
        fAdsVersionModule.fAdsProxySetIsTablet(isTablet);
    }

    public static void FAdsProxySetCCPA(Activity activity, boolean isCcpaApplied, boolean optInCCPA) {
        fAdsVersionModule.fAdsProxySetCCPA(activity, isCcpaApplied, optInCCPA);
    }

    public static void FAdsProxySetDayFromInstall(Activity activity, int daysFromInstall) {
        fAdsVersionModule.fAdsProxySetDayFromInstall(activity, daysFromInstall);
    }
    public static double FAdsLTVRevenue(Activity activity) {
        return fAdsVersionModule.getLTVRevenue(activity);
    }

    public static void FAdsSetAdjustInitialized(boolean isInitialized) {
        fAdsVersionModule.setAdjustInitialized(isInitialized);
    }

    public static void FAdsSetAdjustEventToken(String token, String appToken ) {
        fAdsVersionModule.setAdjustEventToken(token, appToken);
    }

    /**
     * Synchronization only covers scheduling: the real work runs later on the main and background
     * threads, so two calls can still overlap there. A null activity returns without any work or
     * callback.
     */
    public static synchronized void FAdsProxyInitializeConfig(final Activity activity,
                                                              @Nullable final String config,
                                                              @Nullable final String jsonKey,
                                                              final String defaultKey) {
        if (activity == null) return;
        // initSharedPreferences runs this callback at once on the calling thread, always with
        // true.
        initSharedPreferences(activity, (isFirstLaunching) -> {
            ProxyTasksManager.getInstance(activity).executeOnMainThread(() -> {
                // Only the first activity is kept. Later activities do not replace it while the
                // referenced activity is still alive.
                if (activityWeak == null || activityWeak.get() == null) {
                    activityWeak = new WeakReference<>(activity);
                }
                // Both steps run on the main thread before the config is read, so the lifecycle
                // observer and the delegate exist before a module is started.
                registerLifecycleListener(activity);
                findUnityClassAndInitialize(activity);
                ProxyTasksManager.getInstance(activity).executeOnBackgroundThread(() -> {
                    // The storage callback supplies the stored config and the bundled default
                    // config; only the stored one is used on this path.
                    FadsProxyStorage.readFromFile(activity, ((storedConfig, defaultConfig) -> {
                        try {
                            // Configs without configIdInternal are tagged with "cached" here and
                            // with defaultKey below, so the source of a config travels with it.
                            String storedProxyConfig = addHashBlockIfItIsNotInTheConfig(storedConfig, "cached");
                            String proxyConfigFromPlugin = addHashBlockIfItIsNotInTheConfig(config, defaultKey);
                            // A non-empty config from the caller is weighed against the stored
                            // one; an empty one falls back to the stored config alone.
                            if (!TextUtils.isEmpty(proxyConfigFromPlugin)) {
                                findStrategyForInitializationMediation(activity, proxyConfigFromPlugin, storedProxyConfig, jsonKey);
                            } else {
                                strategyInCaseEmptyConfigFromClient(activity, storedProxyConfig);
                            }
                            // Runs once a strategy is chosen; the chosen initialization itself
                            // continues asynchronously after this.
                            FadsProxyStorage.clearConsentValues();
                        } catch (Throwable t) {
                            // Any failure while choosing, including invalid JSON in the mapper, is
                            // only logged and no module is started.
                            Log.e("Proxy_android", "FAdsProxyInitializeConfig error: " + t.getLocalizedMessage());
                        }
                    }));
                });
            });
        });
    }

    /**
     * Parses the config and adds configIdInternal only when missing, using JSON null when hash is
     * null. Example: {"ads":{}} with "cached" becomes {"ads":{},"configIdInternal":"cached"}. An
     * empty or null config, or one that fails to parse, is returned unchanged.
     */
    private static String addHashBlockIfItIsNotInTheConfig(@Nullable String config, @Nullable String hash) {
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject mConfig = new JSONObject(config);
                if (!mConfig.has("configIdInternal")) {
                    mConfig.put("configIdInternal", (hash != null) ? hash : JSONObject.NULL);
                }
                config = mConfig.toString();
            } catch (JSONException error) {
                Log.e("Proxy_android", "check " + hash + " config hash failed: " + error.getLocalizedMessage());
            }
        }
        return config;
    }

    /**
     * With no stored mediation version (0), the version and group are read from the stored config
     * and saved before initialization; otherwise the stored config runs directly. With no stored
     * config no module starts and the delegate only gets FAdsInitialized.
     */
    private static void strategyInCaseEmptyConfigFromClient(Activity activity, @Nullable String storedProxyConfig) throws Throwable {
        if (!TextUtils.isEmpty(storedProxyConfig)) {
            if (isEmptyMediationVersionInStorage()) {
                initializeWithRecordKeys(activity,
                        storedProxyConfig,
                        null,
                        FadsProxyConfigMapper.Companion.getVersionFromConfig(storedProxyConfig),
                        FadsProxyConfigMapper.Companion.getAbGroupFromConfig(storedProxyConfig));
            } else {
                initialization(activity, storedProxyConfig, null);
            }
        } else {
            sendFakeCMPCallback();
        }
    }

    /**
     * Chooses how a caller config is used, based on whether a module is already running, whether
     * the config forces a change, and whether its version and A/B group match the running or
     * stored values.
     */
    private static void findStrategyForInitializationMediation(Activity activity, String config, String storedProxyConfig, String jsonKey) throws Throwable {
        int mediationVersionFromConfig = FadsProxyConfigMapper.Companion.getVersionFromConfig(config);
        String abGroupNameFromConfig = FadsProxyConfigMapper.Companion.getAbGroupFromConfig(config);
        boolean isForcedMediationVersionChange = FadsProxyConfigMapper.Companion.isConfigMustBeChangedForced(config);
        // Nothing runs yet: a forced config is recorded and started at once, otherwise the stored
        // values decide in the no-force case.
        if (isNoActiveMediation()) {
            if (isForcedMediationVersionChange) {
                initializeWithRecordKeys(activity, config, jsonKey, mediationVersionFromConfig, abGroupNameFromConfig);
            } else {
                //"is not forced logic"
                findStrategyForInitializationMediationNoForceCase(activity, config, storedProxyConfig, jsonKey);
            }
        } else {
            // The running module matches the config's version and group; since applyProxyStrategy
            // acts only once, this initializes the same module again with the new config.
            if (isNeedInitInCaseAdsAbValuesEqualsToWorkingValues(mediationVersionFromConfig, abGroupNameFromConfig)) {
                initializeWithRecordKeys(activity, config, jsonKey, mediationVersionFromConfig, abGroupNameFromConfig);
            } else {
                // A forced change while another module runs is only saved with its keys and
                // config, for the stored-config path of a later init; an unforced one is ignored.
                if (isForcedMediationVersionChange) {
                    storeProxyConfigAndADSABValues(activity, config, jsonKey, mediationVersionFromConfig, abGroupNameFromConfig);
                } else {
                    Log.d("Proxy_android", "findStrategyForInitializationMediation + \"no action required\"");
                }
            }
        }
    }

    /**
     * A stored config whose saved version and group match the new config lets the new config run.
     * Otherwise the stored config runs and the new one is neither written nor recorded. With no
     * stored config the new one is recorded and started.
     */
    private static void findStrategyForInitializationMediationNoForceCase(Activity activity, String config, String storedProxyConfig, String jsonKey) throws Throwable {
        if (!TextUtils.isEmpty(storedProxyConfig)) {
            int mediationVersionFromConfig = FadsProxyConfigMapper.Companion.getVersionFromConfig(config);
            String abGroupNameFromConfig = FadsProxyConfigMapper.Companion.getAbGroupFromConfig(config);
            if (isNeedInitInCaseAdsAbValuesEqualsToStoredValues(mediationVersionFromConfig, abGroupNameFromConfig)) {
                initialization(activity, config, jsonKey);
            } else {
                initialization(activity, storedProxyConfig, null);
            }
        } else {
            initializeWithRecordKeys(activity, config, jsonKey,
                    FadsProxyConfigMapper.Companion.getVersionFromConfig(config),
                    FadsProxyConfigMapper.Companion.getAbGroupFromConfig(config));
        }
    }

    /**
     * False when abGroupName is null, even if the versions match.
     */
    private static boolean isNeedInitInCaseAdsAbValuesEqualsToWorkingValues(int mediationVersionFromConfig, String abGroupNameFromConfig) {
        return (fAdsVersionModule.getVersion() == mediationVersionFromConfig
                && abGroupName != null && abGroupName.equals(abGroupNameFromConfig));
    }

    private static boolean isEmptyMediationVersionInStorage() {
        // Storage returns 0 when no mediation version has been saved.
        return FadsProxyStorage.getMediationVersion() == 0;
    }

    private static boolean isNoActiveMediation() {
        return fAdsVersionModule.getVersion() == DEFAULT_MODULE_STATE;
    }

    private static boolean isNeedInitInCaseAdsAbValuesEqualsToStoredValues(int mediationVersionFromConfig, String abGroupNameFromConfig) {
        return (FadsProxyStorage.getMediationVersion() == mediationVersionFromConfig
                && FadsProxyStorage.getMediationAbGroup().equals(abGroupNameFromConfig));
    }

    /**
     * Synchronized on the class, the same lock as the synchronized public init methods.
     */
    private static synchronized void changeVersion(Version mVersion) {
        fAdsVersionModule = mVersion;
    }

    private static void setBannerOffset(float offset) {
        FadsProxyUnityPlugin.setBannerOffset(offset);
    }

    /**
     * Saves the version and A/B group before the config is written and started, so later launches
     * compare against these values.
     */
    private static void initializeWithRecordKeys(Activity activity, String config, String jsonKey, int mediationVersionFromConfig, String abGroupNameFromConfig) {
        //save mediation version and ABGroupName local
        FadsProxyStorage.saveMediationVersion(mediationVersionFromConfig);
        FadsProxyStorage.saveMediationABGroup(abGroupNameFromConfig);
        //start initialization
        initialization(activity, config, jsonKey);
    }

    /**
     * Records the keys and writes the config without starting any module; the result is only
     * logged.
     */
    private static void storeProxyConfigAndADSABValues(Activity activity, String config, String jsonKey, int mediationVersionFromConfig, String abGroupNameFromConfig) {
        //store ads and abgroupName
        FadsProxyStorage.saveMediationVersion(mediationVersionFromConfig);
        FadsProxyStorage.saveMediationABGroup(abGroupNameFromConfig);
        try {
            fadsProxyWriteConfigToFile(activity, config, jsonKey, (successWriteConfig, configGroupId) -> {
                Log.d("Proxy_android", "Config saved successfully");
            });
        } catch (Throwable t) {
            Log.e("Proxy_android", "Error writing config to internal storage: " + t.getLocalizedMessage());
        }
    }

    /**
     * Tells the delegate that initialization finished; used after every module start and when no
     * config exists at all.
     */
    private static void sendFakeCMPCallback() {
        safeCallSDK(FadsProxyDelegate::FAdsInitialized);
    }

    /**
     * Acts only while no module is running: the stored config is preferred, otherwise the bundled
     * default config, tagged "defaultInternal", is recorded and started. The log line is written
     * in every case, with the state at that point.
     */
    public static synchronized void FAdsProxyFailConfig(final Activity activity) {
        if (activity == null) return;
        if (isNoActiveMediation()) {
            initSharedPreferences(activity, (isFirstLaunching) -> {
                ProxyTasksManager.getInstance(activity).executeOnMainThread(() -> {
                    if (activityWeak == null || activityWeak.get() == null) {
                        activityWeak = new WeakReference<>(activity);
                    }
                    registerLifecycleListener(activity);
                    findUnityClassAndInitialize(activity);
                    ProxyTasksManager.getInstance(activity).executeOnBackgroundThread(() -> {
                        FadsProxyStorage.readFromFile(activity, ((storedConfig, defaultConfig) -> {
                            String storedProxyConfig = addHashBlockIfItIsNotInTheConfig(storedConfig, "cached");
                            String defaultInternalConfig = addHashBlockIfItIsNotInTheConfig(defaultConfig,"defaultInternal");
                            if (!TextUtils.isEmpty(storedProxyConfig)) {
                                initialization(activity, storedProxyConfig, null);
                            } else {
                                initializeStrategyInCaseFailConfig(activity, defaultInternalConfig);
                            }
                        }));
                    });
                });
            });
        }
        FadsProxyLogs.Companion.writeLogs("Invoked FAdsProxyFailConfig: " + isNoActiveMediation());
    }

    /**
     * Reads version and group from the default config, records them and starts it; mapper failures
     * are logged and nothing starts. An empty default config only logs.
     */
    private static void initializeStrategyInCaseFailConfig(Activity activity, String defaultConfig) {
        if (!TextUtils.isEmpty(defaultConfig)) {
            try {
                //save mediation version and ABGroupName local
                int mediationVersionFromConfig = FadsProxyConfigMapper.Companion.getVersionFromConfig(defaultConfig);
                String abGroupNameFromConfig = FadsProxyConfigMapper.Companion.getAbGroupFromConfig(defaultConfig);
                initializeWithRecordKeys(activity, defaultConfig, null, mediationVersionFromConfig, abGroupNameFromConfig);
            } catch (Throwable throwable) {
                Log.d("Proxy_android", "saveMediation keys, error: " + throwable.getLocalizedMessage());
            }
        } else {
            Log.d("Proxy_android", "defaultConfig is not empty");
        }
    }

    public static void findUnityClassAndInitialize(Activity activity) {
        //Only when running inside a Unity player.
        if (FadsProxyUnityPlugin.isUnityPlayerClassExist()) {
            FAdsProxySetDelegate(FadsProxyUnityPlugin.getFadsProxyDelegateForUnityPlugin());
            FadsProxyUnityPlugin.FAdsUnityInitialize(activity);
        }
    }

    /**
     * Keeps the flag for checkIsConsentGranted and forwards it to the module active at call time.
     */
    public static void FAdsProxyGrantConsent(Activity activity, boolean status) {
        isConsentCompleted.set(status);
        fAdsVersionModule.fAdsProxyGrantConsent(activity, status);
    }

    public static void FAdsProxyEnableBanner(Activity activity, boolean isEnable) {
        fAdsVersionModule.fAdsProxyEnableBanner(activity, isEnable);
    }

    public static void FAdsProxyBannerShow(Activity activity, String revenue, String posName) {
        fAdsVersionModule.fAdsProxyBannerShow(activity, revenue, posName);
    }

    public static void FAdsProxyBannerHide() {
        fAdsVersionModule.fAdsProxyBannerHide();
    }

    public static int FAdsEnableAdvancedBanner (Activity activity, boolean isEnable) {
        return 0;
    }

    public static void FAdsProxyEnableInterstitial(Activity activity, boolean isEnable) {
        fAdsVersionModule.fAdsProxyEnableInterstitial(activity, isEnable);
    }

    public static int FAdsProxyInterstitialReadyState(String posName) {
        int status = fAdsVersionModule.fAdsProxyInterstitialReadyState(posName);
        return status;
    }

    public static void FAdsProxyInterstitialShow(String posName, String revenue) {
        fAdsVersionModule.fAdsProxyInterstitialShow(posName, revenue);
    }

    public static void FAdsProxyEnableRewarded(Activity activity, boolean isEnable) {
        fAdsVersionModule.fAdsProxyEnableRewarded(activity, isEnable);
    }

    public static int FAdsProxyRewardedReadyState() {
        return fAdsVersionModule.fAdsProxyRewardedReadyState();
    }

    public static void FAdsProxyRewardedShow(String posName, String revenue) {
        fAdsVersionModule.fAdsProxyRewardedShow(posName, revenue);
    }

    public static void FAdsKitSetURLs(String api, String stat) {
        // Any Throwable from the wrapper is logged so the caller never sees it.
        try {
            FadsKitWrapper.FAdsKitSetURLs(api, stat);
        } catch (Throwable t) {
            Log.e("Proxy_android", "FAdsKitSetURLs error: " + t.getLocalizedMessage());
        }
    }

    /**
     * The module receives the id and the static copy keeps it.
     */
    public static void FAdsProxySetUserId(String userId) {
        fAdsVersionModule.fAdsProxySetUserId(userId);
        FadsProxy.fAdsProxySetUserId = userId;
    }


    public static void FAdsProxySetDelegate(FadsProxyDelegate delegate) {
        FadsProxy.fadsProxyDelegate = delegate;
    }

    public static boolean FAdsProxyIsTablet(Activity activity) {
        return fAdsVersionModule.fAdsProxyIsTablet(activity);
    }
    /**
     * With no delegate the call is dropped, not queued, so callbacks before FAdsProxySetDelegate
     * are lost.
     */
    private static void safeCallSDK(final SafeCallFunction<FadsProxyDelegate> callback) {
        if (fadsProxyDelegate != null) {
            callback.run(fadsProxyDelegate);
        }
    }

    /**
     * Hands the current delegate, possibly null, to the module active at call time.
     */
    private static void intFAdsDelegates() {
        fAdsVersionModule.intFAdsDelegates(fadsProxyDelegate);
    }

    private static void setUpAbGroupName(final String abGroupName) {
        FadsProxy.abGroupName = abGroupName;
    }

    /**
     * Maps a config version to a module object. An unsupported or unknown version falls back to
     * V3Version and clears the A/B group. Example: ADMOB_MEDIATION while isV4mediationSupport() is
     * false gives V3Version and abGroupName "".
     */
    private static void setUpVersion(int version) {
        switch (version) {
            case FadsProxyValuesKt.FADS_KIT_MEDIATION: {
                if (FadsProxyMediationSupport.isV2mediationSupport()) {
                    changeVersion(new V2Version());
                } else {
                    setUpV3VersionInCaseConfigContainsUnSupportedMediation();
                }
                break;
            }
            case FadsProxyValuesKt.MAX_MEDIATION: {
                changeVersion(new V3Version());
                break;
            }
            case FadsProxyValuesKt.ADMOB_MEDIATION: {
                if (FadsProxyMediationSupport.isV4mediationSupport()) {
                    changeVersion(new V4Version());
                } else {
                    setUpV3VersionInCaseConfigContainsUnSupportedMediation();
                }
                break;
            }
            default: {
                setUpV3VersionInCaseConfigContainsUnSupportedMediation();
            }
        }
    }

    /**
     * Clearing the group makes events and module init report "default" for a config this build
     * cannot run.
     */
    private static void setUpV3VersionInCaseConfigContainsUnSupportedMediation() {
        changeVersion(new V3Version());
        setUpAbGroupName("");
    }

    private static void fadsProxyWriteConfigToFile(final Activity activity,
                                       final String stringConfig,
                                       final String jsonKey,
                                       FadsProxy.SafeCallFunctionDouble<String, String> call) {
        // The write runs on a background thread; the callback gets the config and group id that
        // FadsProxyStorage.writeToFile passes on.
        ProxyTasksManager.getInstance(activity).executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                FadsProxyStorage.writeToFile(activity, stringConfig, jsonKey, call);
            }
        });
    }

    /**
     * Reads from the section named by jsonKey (default "ads") if present, else from the root. Keys
     * are applied in order, so ab_group_name overrides abGroupName and android.adsab overrides
     * adsab. Example: adsab.version A with android.adsab.version B calls setUpVersion(A) then
     * setUpVersion(B), and B wins.
     */
    private static void setUpProxyFieldsFromConfig(final String patchedProxyConfig, @Nullable String jsonKey) throws Throwable {
        // An empty config leaves the V3Version set by applyProxyStrategy and the empty group.
        if (TextUtils.isEmpty(patchedProxyConfig)) return;
        JSONObject mConfig = new JSONObject(patchedProxyConfig);
        if (jsonKey == null || jsonKey.isEmpty()) jsonKey = "ads";
        if (mConfig.has(jsonKey)) {
            mConfig = mConfig.getJSONObject(jsonKey);
        }
        if (mConfig.has("adsab")) {
            JSONObject adsAbConfig = mConfig.getJSONObject("adsab");
            if (adsAbConfig.has("abGroupName")) {
                setUpAbGroupName(adsAbConfig.getString("abGroupName"));
            }
            if (adsAbConfig.has("ab_group_name")) {
                setUpAbGroupName(adsAbConfig.getString("ab_group_name"));
            }
            if (adsAbConfig.has("version")) {
                setUpVersion(adsAbConfig.getInt("version"));
            }
        }
        if (mConfig.has("android")) {
            JSONObject androidConfig = mConfig.getJSONObject("android");
            if (androidConfig.has("adsab")) {
                JSONObject androidAdsAbConfig = androidConfig.getJSONObject("adsab");
                if (androidAdsAbConfig.has("ab_group_name")) {
                    setUpAbGroupName(androidAdsAbConfig.getString("ab_group_name"));
                }
                if (androidAdsAbConfig.has("version")) {
                    setUpVersion(androidAdsAbConfig.getInt("version"));
                }
            }
        }
    }

    /**
     * The config is written first; only then, on the main thread, are its fields applied and the
     * module started. Errors at either stage are logged and no module starts.
     */
    private static void initialization(final Activity activity, final @Nullable String stringConfig, final @Nullable String jsonKey) {
        try {
            fadsProxyWriteConfigToFile(activity, stringConfig, jsonKey, (actualConfig, configGroupId) -> {
                ProxyTasksManager.getInstance(activity).executeOnMainThread(() -> {
                    try {
                        // Uses the config handed back by the write callback, not stringConfig, as
                        // the input for parsing and module setup.
                        applyProxyStrategy(actualConfig, jsonKey, configGroupId);
                        setUpAdConfigIntoModule(activity, actualConfig, jsonKey);
                    } catch (Throwable ignored) {
                        Log.e("Proxy_android", "initialize: "+ignored.getLocalizedMessage());
                    }
                });
            });
        } catch (Throwable throwable) {
            Log.e("Proxy_android", "fadsProxyWriteConfigToFile error: "+throwable.getLocalizedMessage());
        }
    }

    private static void setUpAdConfigIntoModule(Activity activity, @Nullable String proxyConfig, @Nullable String jsonKey) {

        //invokeABTestFeatureEngaged if need
        if (fadsProxyDelegate != null && fadsProxyABTests != null) {
            // Passing null as the feature name reports the stored A/B test state without a new
            // engaged feature.
            fadsProxyABTests.invokeABTestFeatureEngaged(null, fadsProxyDelegate, FadsProxyStorage.getFAdABTestsSharedPreference());
        } else {
            Log.e("Proxy_android", "Important Error in invokeABTestFeatureEngaged, fadsProxyDelegate is null");
        }
        // The first-launch state is saved before the module starts.
        FadsProxyStorage.saveStateIsFirstLaunch();
        setUpProxyStrategyMode(activity, proxyConfig, jsonKey);
    }

    /**
     * On the first call only, V3Version is set as a baseline, the config may replace it, and the
     * ad_sdk_data event is sent with the resulting version and group. Later calls keep the running
     * module.
     */
    private static void applyProxyStrategy(@Nullable String actualConfig, @Nullable String jsonKey, @Nullable String configGroupId) throws Throwable {
        if (fAdsVersionDefaultModule.get() == DEFAULT_MODULE_STATE) {
            fAdsVersionDefaultModule.set(1);
            changeVersion(new V3Version());
            setUpProxyFieldsFromConfig(actualConfig, jsonKey);
            sendEventAbGroupName(configGroupId);
        }
    }

    /**
     * Starts the module matching the current version; unsupported or unknown versions start the V3
     * module without config or key.
     */
    private static void setUpProxyStrategyMode(Activity activity, @Nullable String proxyConfig, @Nullable String jsonKey) {
        switch (fAdsVersionModule.getVersion()) {
            case FadsProxyValuesKt.FADS_KIT_MEDIATION: {
                if (FadsProxyMediationSupport.isV2mediationSupport()) {
                    initializeFadsKitV2Module(activity, proxyConfig, jsonKey);
                } else {
                    initializeFadsApplovinMaxV3Module(activity, null, null);
                }
                break;
            }
            case FadsProxyValuesKt.MAX_MEDIATION: {
                tryToInitializeV3WithMediationVersionCheck(activity, proxyConfig, jsonKey);
                break;
            }
            case FadsProxyValuesKt.ADMOB_MEDIATION: {
                if (FadsProxyMediationSupport.isV4mediationSupport()) {
                    initializeFadsAdMobV4Module(activity, proxyConfig, jsonKey);
                } else {
                    initializeFadsApplovinMaxV3Module(activity, null, null);
                }
                break;
            }
            default: {
                initializeFadsApplovinMaxV3Module(activity, null, null);
            }
        }
    }

    /**
     * The V3 module gets the config only when the config itself names MAX_MEDIATION; a config for
     * another mediation, left on V3 by the fallback, starts V3 without config. A mapper failure is
     * logged and nothing starts.
     */
    private static void tryToInitializeV3WithMediationVersionCheck(Activity activity, @Nullable String proxyConfig, @Nullable String jsonKey) {
        try {
            int mediationVersionFromConfig = FadsProxyConfigMapper.Companion.getVersionFromConfig(proxyConfig);
            if (mediationVersionFromConfig == FadsProxyValuesKt.MAX_MEDIATION) {
                initializeFadsApplovinMaxV3Module(activity, proxyConfig, jsonKey);
            } else {
                Log.e("Proxy_android", "Error, an attempt to initialize the module with the config from another mediation");
                initializeFadsApplovinMaxV3Module(activity, null, null);
            }
        } catch (Throwable t) {
            Log.e("Proxy_android", "initializeFadsApplovinMaxV3Module error: " + t.getLocalizedMessage());
        }
    }


    /**
     * Each module start keeps this order: TCF tracking, delegates, consent, module init, then
     * FAdsInitialized, so the module has the delegate and consent state before it initializes.
     */
    private static void initializeFadsAdMobV4Module(Activity activity, String stringConfig, String jsonKey) {
        trackTCFConsentStatusObtained(activity, stringConfig, jsonKey);
        intFAdsDelegates();
        FAdsProxyGrantConsent(activity, checkIsConsentGranted());
        // The A/B group is passed as "default" when empty.
        FAdsAdmob.initializeConfig(activity, stringConfig, jsonKey, prepareAbGroupNameForEvent(abGroupName));
        sendFakeCMPCallback();
    }

    private static void initializeFadsApplovinMaxV3Module(Activity activity, @Nullable String proxyConfig, @Nullable String jsonKey) {
        trackTCFConsentStatusObtained(activity, proxyConfig, jsonKey);
        intFAdsDelegates();
        FAdsProxyGrantConsent(activity, checkIsConsentGranted());
        FAdsApplovinMax.initializeConfig(activity, proxyConfig, jsonKey, prepareAbGroupNameForEvent(abGroupName));
        sendFakeCMPCallback();
    }

    /**
     * A group named "default" is passed to FadsKitWrapper as an empty string; any other value,
     * including null, is passed as it is.
     */
    private static void initializeFadsKitV2Module(Activity activity, String stringConfig, String jsonKey) {
        trackTCFConsentStatusObtained(activity, stringConfig, jsonKey);
        intFAdsDelegates();
        FAdsProxyGrantConsent(activity, checkIsConsentGranted());
        if (abGroupName != null && abGroupName.equals("default")) {
            FadsKitWrapper.FAdsKitInitialize(activity, "");
        } else {
            FadsKitWrapper.FAdsKitInitialize(activity, abGroupName);
        }
        sendFakeCMPCallback();
    }

    private static void trackTCFConsentStatusObtained(Activity activity, String proxyConfig, String jsonKey) {
        // Hands the proxy shared preferences and the config to the TCF tracker.
        FAdsTCFEventsStatusTracker.Companion.trackTCFConsentStatusObtained(activity, FadsProxyStorage.getProxySharedPreference(), proxyConfig, jsonKey);
    }

    /**
     * Builds the ad_sdk_data event from the group, config id, stored consent state and module.
     * While no module is set, mediation reads "v3"; otherwise "v" plus the version.
     */
    private static void sendEventAbGroupName(@Nullable String configGroupId) {
        String paramsEventName = "ab_group_name";
        String paramsEventValue = "event";
        String paramsEventVersionModule = "mediation";
        String paramsEventConfigId = "config_id";
        String paramsEventConsentState = "consent_state";
        HashMap<String, String> params = new HashMap<>();
        params.put(paramsEventName, prepareAbGroupNameForEvent(abGroupName));
        params.put(paramsEventConfigId, configGroupId);
        params.put(paramsEventConsentState, FadsProxyStorage.getFadsGlobalConsentState());
        params.put(paramsEventValue, "ad_initializing");
        final String eventName = "ad_sdk_data";
        params.put(paramsEventVersionModule, (fAdsVersionModule.getVersion() == DEFAULT_MODULE_STATE) ? "v3" : "v" + fAdsVersionModule.getVersion());
        safeCallSDK(delegate -> delegate.FAdsEvent(eventName, FadsProxyObjectExtensionsKt.safeTransformMapEvents(eventName, params), DEFAULT_EVENT_LEVEL));
    }

    private static String prepareAbGroupNameForEvent(@Nullable String abGroupName) {
        // Null or empty becomes "default"; any other name is kept.
        return TextUtils.isEmpty(abGroupName) ? "default" : abGroupName;
    }

    private static boolean isNeedAutoGrantConsent(){
        //Checking whether we need to automatically grant consent (if consent is already granted by user).
        return FadsProxyStorage.isConsentGrantedByUser();
    }

    /**
     * Storage is initialized first, then the callback runs synchronously with true.
     */
    private static void initSharedPreferences(Activity activity, @Nullable FadsProxy.SafeCallFunction<Boolean> callFunction) {
        FadsProxyStorage.initSharedPreferences(activity);
        if (callFunction != null) {
            callFunction.run(true);
        }
    }

    /**
     * Registers one observer on the process lifecycle for the whole process. addObserver is called
     * from the main-thread block of both init paths, and a newly added observer is brought up to
     * the current state, so onCreate raises the count as soon as it is added.
     */
    private static void registerLifecycleListener(Activity activity) {
        if (activity == null) return;
        if (lifecycleCallback != null) return;
        final WeakReference<Activity> registeredActivity = new WeakReference<>(activity);
        lifecycleCallback = new DefaultLifecycleObserver() {
            // Counts the process lifecycle's creations not yet destroyed. Teardown in onDestroy
            // runs when none is left.
            int countOfActivity = 0;

            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                this.countOfActivity++;
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // Teardown order: plugin, the task manager for the saved or current activity, then
                // analytics.
                this.countOfActivity--;
                if (this.countOfActivity <= 0) {
                    FadsProxyUnityPlugin.destroy();
                    // Uses the activity captured at registration, or the current one, to look up
                    // the task manager.
                    Activity tasksActivity = registeredActivity.get();
                    // Falls back to activityWeak when the activity captured at registration is
                    // gone; with neither, the task manager is not destroyed.
                    if (tasksActivity == null && activityWeak != null) tasksActivity = activityWeak.get();
                    if (tasksActivity != null) ProxyTasksManager.getInstance(tasksActivity).destroy();
                    FAdsProxyAnalytics.Companion.destroy();
                    Log.d("Proxy_android", "onActivityDestroyed: ");
                }
            }
        };
        // A failure is only logged, and lifecycleCallback stays set, so registration is not
        // retried.
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleCallback);
        } catch (Throwable t) {
            Log.e("Proxy_android", "registerActivityLifecycleCallbacks error: " + t.getLocalizedMessage());
        }
    }

    /**
     * _@Return proxy Version.
     */
    public static String FAdsProxyVersion() {
        // Returns a fixed proxy version string that does not depend on the active module.
        return "1.14.8";
    }

    /**
     * Proxy functional callbacks.
     */
    public interface SafeCallFunction<T> {
        /**
         * Single-argument callback used for delegate calls and the first-launch flag of
         * initSharedPreferences.
         */
        void run(T object);
    }

    public interface SafeCallFunctionDouble<T, S> {
        /**
         * Two-argument callback used for config write results: the config and its group id.
         */
        void run(T object1, S object2);
    }

    @Nullable
    private static FadsProxyABTests fadsProxyABTests;
    static {
        // Creates the A/B test helper when the class loads, so the helper checks elsewhere pass as
        // long as no code sets the field to null.
        if (fadsProxyABTests == null) {
            fadsProxyABTests = new FadsProxyABTests();
        }
    }
    /**
     * Listener through which the modules report back; every forward goes through safeCallSDK or
     * the analytics helper, so events are dropped while no delegate is set.
     */
    public static FAdsApplovinMaxListener fAdsApplovinMaxListener = new FAdsApplovinMaxListener() {

        // A/B TEST mediation
        @Override
        public void FAdsABTestStateChanged(@NonNull String state) {
            //unused
        }

        @Override
        public void FAdsABTestStateReceived(@NonNull String state) {
            //unused
        }
        @Override
        public void FAdsMaxInitialized() {
        }

        @Override
        public void FAdsABTestFeatureEngaged(@NonNull String featureEngaged, boolean first) {
            // Forwards the engaged feature with the stored A/B test state; without a delegate the
            // problem is only written to the proxy logs.
            if (fadsProxyDelegate != null && fadsProxyABTests != null) {
                fadsProxyABTests.invokeABTestFeatureEngaged(featureEngaged, fadsProxyDelegate, FadsProxyStorage.getFAdABTestsSharedPreference());
            } else {
                FadsProxyLogs.Companion.writeLogs("FadsProxyABTests Important Error in FAdsABTestFeatureEngaged, fadsProxyDelegate is null");
            }
        }

        @Override
        public void FAdsBannerPosition(@NonNull View bannerView, int width, int height) {
            // Adds the banner side chosen through FAdsProxySetBannerPosition to the size reported
            // by the module.
            safeCallSDK(delegate -> delegate.FAdsBannerPosition(bannerView, width, height, bannerOnTop.get()));
        }

        //We return map event here
        @Override
        public void FAdsEvent(String eventName, HashMap<String, String> map, int level) {
            // The map is passed through safeTransformMapEvents before it reaches the delegate.
            safeCallSDK(delegate -> delegate.FAdsEvent(eventName, FadsProxyObjectExtensionsKt.safeTransformMapEvents(eventName, map), level));
        }

        @Override
        public void FAdsEventImmediately(String eventName, HashMap<String, String> map, int level) {
            // Analytics is initialized with the kept activity reference, which may be null, before
            // the event is logged.
            FAdsProxyAnalytics.Companion.initializeAnalytics(activityWeak);
            FAdsProxyAnalytics.Companion.firebaseLogEvent(eventName, FadsProxyObjectExtensionsKt.safeTransformMapEvents(eventName, map));
        }

        @Override
        public void FAdsEventImmediatelyAdjust(String eventName, HashMap<String, String> map, int level) {
            // Unlike the other event paths, the map goes to the adjust logger without
            // safeTransformMapEvents.
            FAdsProxyAnalytics.Companion.adjustLogEvent(eventName, map);
        }

        @Override
        public void FAdsShouldReward() {
            // Forwarded with no arguments; dropped when no delegate is set.
            safeCallSDK(FadsProxyDelegate::FAdsShouldReward);
        }
        @Override
        public void FAdsStartedFullscreen() {
            safeCallSDK(FadsProxyDelegate::FAdsStartedFullscreen);
        }
        @Override
        public void FAdsEndedFullscreen() {
            safeCallSDK(FadsProxyDelegate::FAdsEndedFullscreen);
        }

        @Override
        public void FAdsAdjustReporting(double value, String currency, String networkName, String impressionId) {
            safeCallSDK(delegate -> delegate.FAdsAdjustReporting(value, currency, networkName, impressionId));
        }

        @Override
        public void FAdsOnUpdateLTVRevenue(double revenue) {
            safeCallSDK(delegate -> delegate.FAdsOnUpdateLTVRevenue(revenue));
        }

        @Override
        public void FAdsInterstitialReportingOverThreshold() {
            safeCallSDK(FadsProxyDelegate::FAdsInterstitialReportingOverThreshold);
        }
    };

}
