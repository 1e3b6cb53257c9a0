package com.lanbezo.applovinmax;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adformat.FAdsFormatOptions;
import banner.FAdsBannerAdUnitParser;
import banner.FAdsBannerBlockParser;
import banner.FAdsBannerOptionsParser;
import consent.FAdsConsent;
import expiration.ManualExpiration;
import extensions.FAdsConfigExtensions;
import loader.FAdsConfigLoader;
import logging.FAdsLog;
import segment.SegmentRange;
import settings.FAdsAdsSectionParser;
import settings.FAdsExtraSettingsParser;
import settings.FAdsGeneralSettingsParser;
import settings.FAdsInterstitialOptionsParser;
import settings.FAdsInterstitialSettingsParser;
import settings.FAdsNetworkNames;
import settings.FAdsRewardedOptionsParser;
import settings.FAdsRewardedSettingsParser;
import settings.FAdsSelectiveInitParser;
import waterfall.AdUnitFloor;
import waterfall.EcpmSegmentation;
import waterfall.FloorOptimization;
import webview.FAdsWebView;

/**
 * Static helpers that turn the JSON ad config into an FAdsConfig and read or write the
 * "fads_storage" preferences. The preferences handle, the init-params map and the launch counter
 * are shared by every call.
 */
public abstract class FAdsConfigUtils {
    protected static String mediationVersion = "v3";
    /**
     * Cap used by truncateToMax and by the JSON error message in loadAdConfig. It is public and
     * mutable and is read at call time, so a change affects later calls only.
     */
    public static int maxStringLength = 100;
    private static SharedPreferences sharedPrefs;
    /**
     * One shared map. buildInitParams clears and refills it and returns this same instance, so any
     * caller holding a reference sees later loads overwrite it.
     */
    private static final HashMap initParams = new HashMap<>();
    private static final ActivityKeyProvider deviceIdProvider = InstallIdProvider.INSTANCE;
    /**
     * Bumped once per loadAdConfig before buildInitParams runs, so only the first load in the
     * process reports "type" as "launch".
     */
    private static final AtomicInteger launchCount = new AtomicInteger();
    /**
     * Reset to false at the start of every loadAdConfig and set whenever an ad unit is refused by
     * isAdUnitAllowed. Read it after a load to learn whether anything was dropped. A refused unit
     * inside "seg" does not set it; that whole segmentation becomes null instead.
     */
    public static final AtomicBoolean protectionFailed = new AtomicBoolean(false);
    /**
     * Both braces are optional, so a bare 8-4-4-4-12 hex id matches as well as a braced one.
     */
    private static final Pattern uuidPattern = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");

    /**
     * A null config gives an empty map. Otherwise the result is unmodifiable and built from a
     * copy, so later edits to the config's list do not show through it.
     */
    public static Map buildContentUrlParams(FAdsConfig config) {
        if (config == null) {
            return Collections.emptyMap();
        }
        String contentUrl = config.getContentUrl();
        List neighbouringUrls = config.getNeighbouringContentUrls();
        ArrayList neighbouringCopy = null;
        String trimmedUrl;
        // A blank or whitespace-only URL becomes null rather than "". "  a  " becomes "a".
        if (contentUrl != null && !contentUrl.trim().isEmpty()) {
            trimmedUrl = contentUrl.trim();
        } else {
            trimmedUrl = null;
        }
        if (neighbouringUrls != null && !neighbouringUrls.isEmpty()) {
            neighbouringCopy = new ArrayList<>(neighbouringUrls);
        }
        // Both keys are put even when their values are null, so callers must handle null values
        // rather than missing keys.
        Map map = new HashMap<>();
        map.put("google_content_url", trimmedUrl);
        map.put("google_neighbouring_content_url_strings", neighbouringCopy);
        // When both a content URL and neighbours exist, only the content URL is sent. The
        // neighbours key survives only when there is no usable content URL.
        if (trimmedUrl != null && neighbouringCopy != null) {
            map.remove("google_neighbouring_content_url_strings");
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * A missing settings object or key gives false, and only an exact 1 gives true. A non-numeric
     * value throws JSONException to the caller.
     */
    private static void parseAnrDetector(JSONObject settingsConfig, FAdsConfig config) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isAnrDetector")) {
            config.setAnrDetector(settingsConfig.getInt("isAnrDetector") == 1);
        } else {
            config.setAnrDetector(false);
        }
    }

    /**
     * Same rule as parseAnrDetector: false unless the value is exactly 1.
     */
    private static void parseAnrWatcherDisable(JSONObject settingsConfig, FAdsConfig config) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isAnrDetectorWatcherDisable")) {
            config.setAnrDetectorWatcherDisabled(settingsConfig.getInt("isAnrDetectorWatcherDisable") == 1);
        } else {
            config.setAnrDetectorWatcherDisabled(false);
        }
    }

    /**
     * The default is muted. A null settings object or a missing key gives true, and only a present
     * value other than 1 unmutes; 0 and 2 both give false.
     */
    private static void parseAudioMuted(JSONObject settingsConfig, FAdsConfig config) throws JSONException {
        config.setAudioMuted(settingsConfig == null || !settingsConfig.has("isAudioMuted")
                || settingsConfig.getInt("isAudioMuted") == 1);
    }

    private static void parseEventAdLoadFailureInfo(JSONObject settingsConfig, FAdsConfig config) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isEventAdLoadFailureInfo")) {
            config.setEventAdLoadFailureInfo(settingsConfig.getInt("isEventAdLoadFailureInfo") == 1);
        } else {
            config.setEventAdLoadFailureInfo(false);
        }
    }

    /**
     * The flag is inverted: 1 disables mapping, and any other value or a missing key enables it.
     */
    private static void parseMapNetworkNames(FAdsConfig config, JSONObject settingsConfig) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isDisableMapNetworkNames")) {
            config.setMapNetworkNamesEnabled(settingsConfig.getInt("isDisableMapNetworkNames") != 1);
        } else {
            config.setMapNetworkNamesEnabled(true);
        }
        // A missing list replaces any earlier map with an empty one. A list that fails as a whole
        // is logged and skips setMapNetworkNames, so the earlier map stays.
        if (settingsConfig != null && settingsConfig.has("mapNetworkNames")) {
            try {
                JSONArray namesArray = settingsConfig.getJSONArray("mapNetworkNames");
                HashMap networkNames = new HashMap<>(namesArray.length());
                for (int i = 0; i < namesArray.length(); i++) {
                    String fromName = null;
                    String toName = null;
                    // The catch is per entry, so one malformed entry is skipped without losing the
                    // rest.
                    try {
                        fromName = namesArray.getJSONObject(i).getString("fromName");
                        toName = namesArray.getJSONObject(i).getString("toName");
                    } catch (Exception e) {
                        FAdsLog.INSTANCE.write("error parsing extractMapNetworkNames. Skip one param: %s ", e.getMessage());
                    }
                    // Entries with an empty or missing name on either side are dropped. For a
                    // repeated fromName, the later entry wins.
                    if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(toName)) {
                        networkNames.put(fromName, toName);
                    }
                }
                config.setMapNetworkNames(networkNames);
            } catch (Exception e) {
                FAdsLog.INSTANCE.write("error parsing extractMapNetworkNames: %s ", e.getMessage());
            }
        } else {
            config.setMapNetworkNames(new HashMap());
        }
    }

    private static void parseSelectiveInitBlock(FAdsConfig config, JSONObject adsConfig) {
        FAdsSelectiveInitParser.INSTANCE.parse(config, adsConfig);
    }

    /**
     * Nothing here catches, so a malformed rewardedExtra throws JSONException into loadAdConfig.
     * That ends the whole load on its error path.
     */
    private static void parseRewardedExtra(FAdsConfig config, JSONObject adsConfig) throws JSONException {
        // A refused ad unit keeps the previous value and raises protectionFailed. A missing key
        // also leaves the previous ad unit untouched.
        if (adsConfig.has("rewardedExtraAdUnit")) {
            String adUnit = adsConfig.getString("rewardedExtraAdUnit");
            if (FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                config.setRewardedExtraAdUnit(adUnit);
            } else {
                FAdsLog.INSTANCE.write("[Protection of selective init]: rewardedExtraAdUnit failed to get set from config.");
                protectionFailed.set(true);
            }
        }
        if (adsConfig.has("rewardedExtra")) {
            JSONObject extraConfig = adsConfig.getJSONObject("rewardedExtra");
            // Inside "settings", a missing key leaves that flag's earlier value in place. Both
            // flags reset only when "settings" itself is missing.
            if (extraConfig.has("settings")) {
                JSONObject extraSettings = extraConfig.getJSONObject("settings");
                if (extraSettings.has("isSkipRealPriceForExtraCompare")) {
                    config.setRewardedExtraSkipRealPriceCompare(extraSettings.getInt("isSkipRealPriceForExtraCompare") == 1);
                }
                if (extraSettings.has("isLaunchOnStart")) {
                    config.setRewardedExtraLaunchOnStart(extraSettings.getInt("isLaunchOnStart") == 1);
                }
            } else {
                config.setRewardedExtraSkipRealPriceCompare(false);
                config.setRewardedExtraLaunchOnStart(false);
            }
            if (extraConfig.has("isSequentialDisabled")) {
                config.setRewardedExtraSequentialDisabled(extraConfig.getInt("isSequentialDisabled") == 1);
            } else {
                config.setRewardedExtraSequentialDisabled(false);
            }
            // Null when the block has no valid manualExpiration entries.
            config.setRewardedExtraManualExpiration(parseManualExpiration(extraConfig));
        } else {
            config.setRewardedExtraSkipRealPriceCompare(false);
            config.setRewardedExtraSequentialDisabled(false);
            config.setRewardedExtraLaunchOnStart(false);
            // Null clears any earlier per-network expirations.
            config.setRewardedExtraManualExpiration((CopyOnWriteArrayList) null);
        }
    }

    /**
     * The three parsers always run together and in this order. On any failure they are rerun with
     * null so all three fall back to their defaults, not to a half-parsed state.
     */
    private static void parseInterstitialSettingsBlock(FAdsConfig config, JSONObject interstitialConfig) throws JSONException {
        try {
            if (interstitialConfig.has("settings")) {
                JSONObject settingsConfig = interstitialConfig.getJSONObject("settings");
                FAdsFormatSettingsParser.INSTANCE.parseInterstitial(settingsConfig, config);
                FAdsInterstitialSettingsParser.INSTANCE.parseSettings(settingsConfig, config);
                FAdsInterstitialOptionsParser.INSTANCE.parse(settingsConfig, config);
            } else {
                FAdsFormatSettingsParser.INSTANCE.parseInterstitial(null, config);
                FAdsInterstitialSettingsParser.INSTANCE.parseSettings(null, config);
                FAdsInterstitialOptionsParser.INSTANCE.parse(null, config);
            }
        } catch (Throwable e) {
            FAdsFormatSettingsParser.INSTANCE.parseInterstitial(null, config);
            FAdsInterstitialSettingsParser.INSTANCE.parseSettings(null, config);
            FAdsInterstitialOptionsParser.INSTANCE.parse(null, config);
            FAdsLog.INSTANCE.write("error parsing parseInterstitialSettingsBlock: %s ", e.getMessage());
        }
    }

    /**
     * Same shape as the interstitial block. A failure reruns all three parsers with null to
     * restore defaults.
     */
    private static void parseRewardedSettingsBlock(FAdsConfig config, JSONObject rewardedConfig) throws JSONException {
        try {
            if (rewardedConfig.has("settings")) {
                JSONObject settingsConfig = rewardedConfig.getJSONObject("settings");
                FAdsFormatSettingsParser.INSTANCE.parseRewarded(settingsConfig, config);
                FAdsRewardedSettingsParser.INSTANCE.parse(settingsConfig, config);
                FAdsRewardedOptionsParser.INSTANCE.parse(settingsConfig, config);
            } else {
                FAdsFormatSettingsParser.INSTANCE.parseRewarded(null, config);
                FAdsRewardedSettingsParser.INSTANCE.parse(null, config);
                FAdsRewardedOptionsParser.INSTANCE.parse(null, config);
            }
        } catch (Throwable e) {
            FAdsFormatSettingsParser.INSTANCE.parseRewarded(null, config);
            FAdsRewardedSettingsParser.INSTANCE.parse(null, config);
            FAdsRewardedOptionsParser.INSTANCE.parse(null, config);
            FAdsLog.INSTANCE.write("error parsing parseRewardedSettingsBlock: %s ", e.getMessage());
        }
    }

    /**
     * Defaults are countLastImpr 10, floorCoeff 1.0, noFillThreshold 2 and ecpmThresholdMultiplier
     * 1.3, and a value of zero or less falls back to its default. With
     * {"countLastImpr":0,"floorCoeffArray":[1.2,-1,"x"]} the result is countLastImpr 10 and coeffs
     * [1.2]. A missing block sets a default EcpmSegmentation; an exception is only logged and
     * keeps the earlier one.
     */
    private static void parseInterstitialECPMSegmentation(FAdsConfig config, JSONObject adsConfig) {
        try {
            if (adsConfig.has("interstitialECPMSegmentation")) {
                JSONObject segmentation = adsConfig.getJSONObject("interstitialECPMSegmentation");
                int countLastImpr = segmentation.optInt("countLastImpr", 10);
                if (countLastImpr <= 0) {
                    countLastImpr = 10;
                }
                double floorCoeff = segmentation.optDouble("floorCoeff", 1.0);
                if (floorCoeff <= 0.0) {
                    floorCoeff = 1.0;
                }
                List<Double> floorCoeffs = new ArrayList<>();
                JSONArray floorCoeffArray = segmentation.optJSONArray("floorCoeffArray");
                if (floorCoeffArray != null) {
                    for (int i = 0; i < floorCoeffArray.length(); i++) {
                        // Non-numeric items read as 0.0 and are dropped along with non-positive
                        // ones.
                        double coeff = floorCoeffArray.optDouble(i, 0.0);
                        if (coeff > 0.0) {
                            floorCoeffs.add(Double.valueOf(coeff));
                        }
                    }
                }
                int noFillThreshold = segmentation.optInt("noFillThreshold", 2);
                if (noFillThreshold <= 0) {
                    noFillThreshold = 2;
                }
                double thresholdMultiplier = segmentation.optDouble("ecpmThresholdMultiplier", 1.3);
                if (thresholdMultiplier <= 0.0) {
                    thresholdMultiplier = 1.3;
                }
                CopyOnWriteArrayList<AdUnitFloor> adUnitFloors = new CopyOnWriteArrayList<>();
                if (segmentation.has("adUnits")) {
                    JSONArray adUnits = segmentation.getJSONArray("adUnits");
                    for (int i = 0; i < adUnits.length(); i++) {
                        JSONObject adUnitConfig = adUnits.optJSONObject(i);
                        if (adUnitConfig != null) {
                            String adUnit = adUnitConfig.optString("adUnit", "").trim();
                            double floor = adUnitConfig.optDouble("floor", 0.0);
                            // An entry is kept only with a non-empty trimmed ad unit and a floor
                            // above 0.
                            if (!adUnit.isEmpty() && floor > 0.0) {
                                adUnitFloors.add(new AdUnitFloor(adUnit, floor));
                            }
                        }
                    }
                }
                config.setInterstitialEcpmSegmentation(new EcpmSegmentation(countLastImpr, floorCoeff, floorCoeffs,
                        noFillThreshold, thresholdMultiplier, adUnitFloors));
            } else {
                config.setInterstitialEcpmSegmentation(new EcpmSegmentation());
            }
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("error parsing interstitialECPMSegmentation: %s", e.getMessage());
        }
    }

    /**
     * Unlike parseRewardedExtra, every error here is caught and logged, and missing keys inside
     * "settings" reset to false. A missing interstitialExtra resets the flags but leaves the extra
     * ad unit as it was.
     */
    private static void parseInterstitialExtraWF(FAdsConfig config, JSONObject adsConfig) {
        try {
            if (adsConfig.has("interstitialExtraAdUnit")) {
                String adUnit = adsConfig.getString("interstitialExtraAdUnit");
                if (FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                    config.setInterstitialExtraAdUnit(adUnit);
                } else {
                    FAdsLog.INSTANCE.write("[Protection of selective init]: interstitialExtraAdUnit failed to get set from config.");
                    protectionFailed.set(true);
                }
            }
            if (adsConfig.has("interstitialExtra")) {
                JSONObject extraConfig = adsConfig.getJSONObject("interstitialExtra");
                if (extraConfig.has("settings")) {
                    JSONObject extraSettings = extraConfig.getJSONObject("settings");
                    if (extraSettings.has("isSkipRealPriceForExtraCompare")) {
                        config.setInterstitialExtraSkipRealPriceCompare(extraSettings.getInt("isSkipRealPriceForExtraCompare") == 1);
                    } else {
                        config.setInterstitialExtraSkipRealPriceCompare(false);
                    }
                    if (extraSettings.has("isLaunchOnStart")) {
                        config.setInterstitialExtraLaunchOnStart(extraSettings.getInt("isLaunchOnStart") == 1);
                    } else {
                        config.setInterstitialExtraLaunchOnStart(false);
                    }
                } else {
                    config.setInterstitialExtraSkipRealPriceCompare(false);
                    config.setInterstitialExtraLaunchOnStart(false);
                }
                if (extraConfig.has("isSequentialDisabled")) {
                    config.setInterstitialExtraSequentialDisabled(extraConfig.getInt("isSequentialDisabled") == 1);
                } else {
                    config.setInterstitialExtraSequentialDisabled(false);
                }
                config.setInterstitialExtraManualExpiration(parseManualExpiration(extraConfig));
            } else {
                config.setInterstitialExtraSkipRealPriceCompare(false);
                config.setInterstitialExtraLaunchOnStart(false);
                config.setInterstitialExtraSequentialDisabled(false);
                config.setInterstitialExtraManualExpiration((CopyOnWriteArrayList) null);
            }
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("error parsing extractInterstitialExtraWF: " + e.getMessage());
        }
    }

    /**
     * The fast settings parser is passed null when "settings" is missing so it applies its own
     * defaults. Errors are logged and parsing continues.
     */
    private static void parseInterstitialFastWF(FAdsConfig config, JSONObject adsConfig) {
        try {
            if (adsConfig.has("interstitialFastAdUnit")) {
                String adUnit = adsConfig.getString("interstitialFastAdUnit");
                if (FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                    config.setInterstitialFastAdUnit(adUnit);
                } else {
                    FAdsLog.INSTANCE.write("[Protection of selective init]: interstitialFastAdUnit failed to get set from config.");
                    protectionFailed.set(true);
                }
            }
            if (adsConfig.has("interstitialFast")) {
                JSONObject fastConfig = adsConfig.getJSONObject("interstitialFast");
                if (fastConfig.has("settings")) {
                    JSONObject fastSettings = fastConfig.getJSONObject("settings");
                    if (fastSettings.has("isSkipRealPriceForExtraCompare")) {
                        config.setInterstitialFastSkipRealPriceCompare(fastSettings.getInt("isSkipRealPriceForExtraCompare") == 1);
                    } else {
                        config.setInterstitialFastSkipRealPriceCompare(false);
                    }
                    FAdsInterstitialSettingsParser.INSTANCE.parseFastSettings(fastSettings, config);
                } else {
                    config.setInterstitialFastSkipRealPriceCompare(false);
                    FAdsInterstitialSettingsParser.INSTANCE.parseFastSettings(null, config);
                }
                if (fastConfig.has("isSequentialDisabled")) {
                    config.setInterstitialFastSequentialDisabled(fastConfig.getInt("isSequentialDisabled") == 1);
                } else {
                    config.setInterstitialFastSequentialDisabled(false);
                }
                config.setInterstitialFastManualExpiration(parseManualExpiration(fastConfig));
            } else {
                config.setInterstitialFastSkipRealPriceCompare(false);
                config.setInterstitialFastSequentialDisabled(false);
                config.setInterstitialFastManualExpiration((CopyOnWriteArrayList) null);
            }
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("error parsing extractInterstitialFastWF: %s", e.getMessage());
        }
    }

    /**
     * All three ad units are required. adUnitLow falls back to the top-level "interstitialAdUnit"
     * read from the JSON, not from the config. {"adUnitHigh":"h","adUnitMedium":"m"} with
     * interstitialAdUnit "i" gives (h, m, i, retry 3).
     */
    private static void parseInterstitialFloorOptimization(FAdsConfig config, JSONObject adsConfig) {
        try {
            // When the block is missing, the earlier floor optimization is kept rather than
            // cleared.
            if (adsConfig.has("interstitialFloorOptimization")) {
                JSONObject floorConfig = adsConfig.getJSONObject("interstitialFloorOptimization");
                String adUnitHigh = floorConfig.optString("adUnitHigh", "");
                String adUnitMedium = floorConfig.optString("adUnitMedium", "");
                String adUnitLow = floorConfig.optString("adUnitLow", adsConfig.optString("interstitialAdUnit", ""));
                int retry = floorConfig.optInt("retry", 3);
                if (!adUnitHigh.isEmpty() && !adUnitMedium.isEmpty() && !adUnitLow.isEmpty()) {
                    FAdsTools.Operations ops = FAdsTools.ops;
                    // One refused unit drops the whole optimization, keeps the earlier value and
                    // raises protectionFailed.
                    if (ops.isAdUnitAllowed(adUnitHigh) && ops.isAdUnitAllowed(adUnitMedium) && ops.isAdUnitAllowed(adUnitLow)) {
                        config.setInterstitialFloorOptimization(new FloorOptimization(adUnitHigh, adUnitMedium, adUnitLow, retry));
                    } else {
                        FAdsLog.INSTANCE.write("[Protection of selective init]: interstitialFloorOptimization failed to get set from config.");
                        protectionFailed.set(true);
                    }
                } else {
                    // Any empty unit clears the optimization.
                    config.setInterstitialFloorOptimization((FloorOptimization) null);
                }
            }
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("error parsing interstitialFloorOptimization: %s", e.getMessage());
        }
    }

    /**
     * True when either the string or the list is non-empty. A null or "" string with a null or
     * empty list gives false.
     */
    public static boolean hasAnyValue(String value, List values) {
        return value != null && !value.isEmpty() || values != null && !values.isEmpty();
    }

    public static void postToHandler(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Parses configJson into config and returns the same instance. Only the success path marks the
     * config loaded and calls callback. A parse error fires an "ad_initialized" error event to
     * listener instead and returns config without either.
     */
    public static FAdsConfig loadAdConfig(Activity activity, FAdsConfig config, String configJson, String configKey,
            String abGroupName, FAdsApplovinMaxListener listener, FAdsConfigCallback callback) {
        protectionFailed.set(false);
        try {
            String key;
            // Top-level key of the ad block, "ads" when none is given.
            if (configKey != null && !configKey.isEmpty()) {
                key = configKey;
            } else {
                key = "ads";
            }
            // The thread name is logged only when logging is already on.
            String threadName = config.isLogEnabled() ? Thread.currentThread().getName() : "";
            FAdsLog.Writer log = FAdsLog.INSTANCE;
            log.write("v3 ad key: %s, threadName: %s ", key, threadName);
            log.write("v3 ad config: %s ", configJson);
            // Must run before buildInitParams, which reads launchCount to choose "launch" or
            // "normal".
            launchCount.incrementAndGet();
            // Filled before parsing so that the error paths below can reuse these params in their
            // event.
            buildInitParams(activity, abGroupName, config);
            JSONObject root = new JSONObject(configJson);
            // A missing or non-object key throws JSONException and takes the error path.
            JSONObject adsConfig = root.getJSONObject(key);
            String configId = parseConfigIdInternal(root, config);
            log.write("v3 ad hash config: %s ", configId);
            config.setLandscape(isLandscape(activity));
            // An optional second "ads" level under the key is unwrapped.
            if (adsConfig.has("ads")) {
                adsConfig = adsConfig.getJSONObject("ads");
            }
            if (adsConfig != null) {
                // A tablet uses "tablet" when present. Otherwise "phone" is used when present,
                // even on a tablet, and failing both the block itself is used.
                if (config.isTablet() && adsConfig.has("tablet")) {
                    adsConfig = adsConfig.getJSONObject("tablet");
                } else if (adsConfig.has("phone")) {
                    adsConfig = adsConfig.getJSONObject("phone");
                }
                log.write("Ad Config: \n %s ", adsConfig);
                if (adsConfig.has("log")) {
                    // OR-ed with the current value, so the config can turn logging on but never
                    // off.
                    config.setLogEnabled(config.isLogEnabled() || adsConfig.getInt("log") == 1);
                    log.setEnabled(config.isLogEnabled());
                }
                if (adsConfig.has("banner")) {
                    JSONObject bannerConfig = adsConfig.getJSONObject("banner");
                    if (bannerConfig.has("delayLongWaterfall")) {
                        config.setBannerDelayLongWaterfall((float) bannerConfig.getDouble("delayLongWaterfall"));
                    } else {
                        config.setBannerDelayLongWaterfall(0.0F);
                    }
                    if (bannerConfig.has("delayLongRequest")) {
                        config.setBannerDelayLongRequest((float) bannerConfig.getDouble("delayLongRequest"));
                    } else {
                        config.setBannerDelayLongRequest(0.0F);
                    }
                    // Values are seconds. Numbers and numeric strings are both accepted. Any bad
                    // item keeps the earlier delays, since the setter is skipped.
                    if (bannerConfig.has("waterfallsDelays")) {
                        try {
                            JSONArray delaysArray = bannerConfig.getJSONArray("waterfallsDelays");
                            long[] delays = new long[delaysArray.length()];
                            for (int i = 0; i < delaysArray.length(); i++) {
                                // The fraction is cut before scaling: 1.5 becomes 1 and then 1000
                                // ms, not 1500.
                                delays[i] = Double.valueOf(String.valueOf(delaysArray.get(i))).longValue() * 1000L;
                            }
                            config.setBannerWaterfallsDelays(delays);
                        } catch (Exception e) {
                            FAdsLog.INSTANCE.write("error parsing waterfallsDelays/banner: %s ", e.getMessage());
                        }
                    } else {
                        config.setBannerWaterfallsDelays((long[]) null);
                    }
                    config.setBannerSegments(parseSegmentedWaterfall(bannerConfig));
                    config.setBannerFormatOptions(FAdsFormatOptions.Companion.parse(bannerConfig));
                    FAdsBannerBlockParser.parser.parse(activity, config, bannerConfig);
                }
                // Runs on the whole ads block, whether or not a "banner" block exists.
                FAdsBannerOptionsParser.companion.parse(config, adsConfig);
                if (adsConfig.has("interstitial")) {
                    JSONObject interstitialConfig = adsConfig.getJSONObject("interstitial");
                    // Settings are parsed before the delays and segments that follow.
                    parseInterstitialSettingsBlock(config, interstitialConfig);
                    if (interstitialConfig.has("delayLongWaterfall")) {
                        config.setInterstitialDelayLongWaterfall((float) interstitialConfig.getDouble("delayLongWaterfall"));
                    } else {
                        config.setInterstitialDelayLongWaterfall(0.0F);
                    }
                    if (interstitialConfig.has("delayLongRequest")) {
                        config.setInterstitialDelayLongRequest((float) interstitialConfig.getDouble("delayLongRequest"));
                    } else {
                        config.setInterstitialDelayLongRequest(0.0F);
                    }
                    if (interstitialConfig.has("waterfallsDelays")) {
                        try {
                            JSONArray delaysArray = interstitialConfig.getJSONArray("waterfallsDelays");
                            long[] delays = new long[delaysArray.length()];
                            for (int i = 0; i < delaysArray.length(); i++) {
                                // Same truncation as banner: 2.9 s gives 2000 ms.
                                delays[i] = Double.valueOf(String.valueOf(delaysArray.get(i))).longValue() * 1000L;
                            }
                            config.setInterstitialWaterfallsDelays(delays);
                        } catch (Exception e) {
                            FAdsLog.INSTANCE.write("error parsing waterfallsDelays/interstitial: %s ", e.getMessage());
                        }
                    } else {
                        config.setInterstitialWaterfallsDelays((long[]) null);
                    }
                    config.setInterstitialSegments(parseSegmentedWaterfall(interstitialConfig));
                    config.setInterstitialFormatOptions(FAdsFormatOptions.Companion.parse(interstitialConfig));
                    config.setInterstitialManualExpiration(parseManualExpiration(interstitialConfig));
                }
                if (adsConfig.has("rewarded")) {
                    JSONObject rewardedConfig = adsConfig.getJSONObject("rewarded");
                    parseRewardedSettingsBlock(config, rewardedConfig);
                    if (rewardedConfig.has("delayLongWaterfall")) {
                        config.setRewardedDelayLongWaterfall((float) rewardedConfig.getDouble("delayLongWaterfall"));
                    } else {
                        config.setRewardedDelayLongWaterfall(0.0F);
                    }
                    if (rewardedConfig.has("delayLongRequest")) {
                        config.setRewardedDelayLongRequest((float) rewardedConfig.getDouble("delayLongRequest"));
                    } else {
                        config.setRewardedDelayLongRequest(0.0F);
                    }
                    if (rewardedConfig.has("waterfallsDelays")) {
                        try {
                            JSONArray delaysArray = rewardedConfig.getJSONArray("waterfallsDelays");
                            long[] delays = new long[delaysArray.length()];
                            for (int i = 0; i < delaysArray.length(); i++) {
                                // Same truncation as banner: 2.9 s gives 2000 ms.
                                delays[i] = Double.valueOf(String.valueOf(delaysArray.get(i))).longValue() * 1000L;
                            }
                            config.setRewardedWaterfallsDelays(delays);
                        } catch (Exception e) {
                            FAdsLog.INSTANCE.write("error parsing waterfallsDelays/rewarded: %s ", e.getMessage());
                        }
                    } else {
                        config.setRewardedWaterfallsDelays((long[]) null);
                    }
                    config.setRewardedSegments(parseSegmentedWaterfall(rewardedConfig));
                    config.setRewardedFormatOptions(FAdsFormatOptions.Companion.parse(rewardedConfig));
                    config.setRewardedManualExpiration(parseManualExpiration(rewardedConfig));
                }
                // Every key read here needs the same default in the else branch below; keep the
                // two in sync.
                if (adsConfig.has("settings")) {
                    JSONObject settingsConfig = adsConfig.getJSONObject("settings");
                    if (settingsConfig.has("isEventRevenuePaidBanner")) {
                        config.setEventRevenuePaidBanner(settingsConfig.getInt("isEventRevenuePaidBanner") == 1);
                    } else {
                        config.setEventRevenuePaidBanner(false);
                    }
                    if (settingsConfig.has("isEventRevenuePaidInterstitial")) {
                        config.setEventRevenuePaidInterstitial(settingsConfig.getInt("isEventRevenuePaidInterstitial") == 1);
                    } else {
                        config.setEventRevenuePaidInterstitial(false);
                    }
                    if (settingsConfig.has("isEventRevenuePaidRewarded")) {
                        config.setEventRevenuePaidRewarded(settingsConfig.getInt("isEventRevenuePaidRewarded") == 1);
                    } else {
                        config.setEventRevenuePaidRewarded(false);
                    }
                    if (settingsConfig.has("isEventAssert")) {
                        config.setEventAssert(settingsConfig.getInt("isEventAssert") == 1);
                    } else {
                        config.setEventAssert(false);
                    }
                    if (settingsConfig.has("isShouldRewardFallback")) {
                        config.setShouldRewardFallback(settingsConfig.getInt("isShouldRewardFallback") == 1);
                    } else {
                        config.setShouldRewardFallback(false);
                    }
                    if (settingsConfig.has("isSelectiveInitEnabled")) {
                        config.setSelectiveInitEnabled(settingsConfig.getInt("isSelectiveInitEnabled") == 1);
                    } else {
                        config.setSelectiveInitEnabled(false);
                    }
                    // -1 when absent.
                    if (settingsConfig.has("adImpressionDays")) {
                        config.setAdImpressionDays(settingsConfig.getInt("adImpressionDays"));
                    } else {
                        config.setAdImpressionDays(-1);
                    }
                    if (settingsConfig.has("testModeNetworkIs")) {
                        config.setTestModeNetwork(settingsConfig.getString("testModeNetworkIs"));
                    } else {
                        config.setTestModeNetwork("");
                    }
                    if (settingsConfig.has("pauseBeforeShowDebugger")) {
                        // Seconds to ms in int arithmetic: 5 gives 5000. The default is 20000.
                        config.setPauseBeforeShowDebugger(settingsConfig.getInt("pauseBeforeShowDebugger") * 1000);
                    } else {
                        config.setPauseBeforeShowDebugger(20000);
                    }
                    // Changed only when present and never reset, so an earlier value survives a
                    // config without it.
                    if (settingsConfig.has("isBannerAdaptive")) {
                        config.setBannerAdaptive(settingsConfig.getInt("isBannerAdaptive") == 1);
                    }
                    if (settingsConfig.has("blockBannerTouchesRightSize")) {
                        // Cast truncates: 12.9 gives 12.
                        config.setBlockBannerTouchesRightSize((int) settingsConfig.getDouble("blockBannerTouchesRightSize"));
                    } else {
                        config.setBlockBannerTouchesRightSize(0);
                    }
                    if (settingsConfig.has("blockBannerTouchesLeftSize")) {
                        config.setBlockBannerTouchesLeftSize((int) settingsConfig.getDouble("blockBannerTouchesLeftSize"));
                    } else {
                        config.setBlockBannerTouchesLeftSize(0);
                    }
                    if (settingsConfig.has("blockBannerTouchesTopSize")) {
                        config.setBlockBannerTouchesTopSize((int) settingsConfig.getDouble("blockBannerTouchesTopSize"));
                    } else {
                        config.setBlockBannerTouchesTopSize(0);
                    }
                    if (settingsConfig.has("blockBannerTouchesBottomSize")) {
                        config.setBlockBannerTouchesBottomSize((int) settingsConfig.getDouble("blockBannerTouchesBottomSize"));
                    } else {
                        config.setBlockBannerTouchesBottomSize(0);
                    }
                    if (settingsConfig.has("isNeedPaintOverBordersForBlockedBannerTouchesSize")) {
                        config.setPaintOverBordersForBlockedBannerTouches(
                                settingsConfig.getInt("isNeedPaintOverBordersForBlockedBannerTouchesSize") == 1);
                    } else {
                        config.setPaintOverBordersForBlockedBannerTouches(false);
                    }
                    if (settingsConfig.has("isBlockBannerTouchesAllNetworks")) {
                        config.setBlockBannerTouchesAllNetworks(settingsConfig.getInt("isBlockBannerTouchesAllNetworks") == 1);
                    } else {
                        config.setBlockBannerTouchesAllNetworks(false);
                    }
                    if (settingsConfig.has("isNeedCheckConnection")) {
                        config.setNeedCheckConnection(settingsConfig.getInt("isNeedCheckConnection") == 1);
                    } else {
                        config.setNeedCheckConnection(false);
                    }
                    if (settingsConfig.has("isImmediatelyEvents")) {
                        config.setImmediatelyEvents(settingsConfig.getInt("isImmediatelyEvents") == 1);
                    } else {
                        config.setImmediatelyEvents(false);
                    }
                    if (settingsConfig.has("isEnabledImmediatelyAdjust")) {
                        config.setImmediatelyAdjustEnabled(settingsConfig.getInt("isEnabledImmediatelyAdjust") == 1);
                    } else {
                        // Defaults to true, unlike most flags here.
                        config.setImmediatelyAdjustEnabled(true);
                    }
                    if (settingsConfig.has("isClickResumeTimeHandler")) {
                        config.setClickResumeTimeHandler(settingsConfig.getInt("isClickResumeTimeHandler") == 1);
                    } else {
                        config.setClickResumeTimeHandler(false);
                    }
                    if (settingsConfig.has("isEventBannerExpanded")) {
                        config.setEventBannerExpanded(settingsConfig.getInt("isEventBannerExpanded") == 1);
                    } else {
                        config.setEventBannerExpanded(false);
                    }
                    if (settingsConfig.has("isEventRequestStarted")) {
                        config.setEventRequestStarted(settingsConfig.getInt("isEventRequestStarted") == 1);
                    } else {
                        config.setEventRequestStarted(false);
                    }
                    parseMapNetworkNames(config, settingsConfig);
                    if (settingsConfig.has("appStoreUrl")) {
                        config.setAppStoreUrl(settingsConfig.getString("appStoreUrl"));
                    } else {
                        config.setAppStoreUrl("");
                    }
                    if (settingsConfig.has("interstitialReportingThreshold")) {
                        config.setInterstitialReportingThreshold(settingsConfig.getDouble("interstitialReportingThreshold"));
                    } else {
                        // -1.0 when absent.
                        config.setInterstitialReportingThreshold(-1.0);
                    }
                    if (settingsConfig.has("isEventExpiredReloaded")) {
                        config.setEventExpiredReloaded(settingsConfig.getInt("isEventExpiredReloaded") == 1);
                    } else {
                        config.setEventExpiredReloaded(false);
                    }
                    if (settingsConfig.has("isExpiredChangeShowEvent")) {
                        config.setExpiredChangeShowEvent(settingsConfig.getInt("isExpiredChangeShowEvent") == 1);
                    } else {
                        config.setExpiredChangeShowEvent(false);
                    }
                    if (settingsConfig.has("isBannerViewClickEnabled")) {
                        config.setBannerViewClickEnabled(settingsConfig.getInt("isBannerViewClickEnabled") == 1);
                    } else {
                        config.setBannerViewClickEnabled(false);
                    }
                    if (settingsConfig.has("isDisableAdContentUrl")) {
                        // Inverted flag with a different test from isDisableMapNetworkNames. Here
                        // only 0 enables, so a value of 2 disables the content URL while the same
                        // 2 would leave map network names enabled.
                        config.setAdContentUrlEnabled(settingsConfig.getInt("isDisableAdContentUrl") == 0);
                    } else {
                        config.setAdContentUrlEnabled(true);
                    }
                    if (settingsConfig.has("pfy003")) {
                        config.setRemoteToggle(settingsConfig.getInt("pfy003") == 1);
                    } else {
                        config.setRemoteToggle(false);
                    }
                    if (settingsConfig.has("vqx566")) {
                        config.setRemoteSwitch(settingsConfig.getInt("vqx566") == 1);
                    } else {
                        config.setRemoteSwitch(false);
                    }
                    // These helpers apply their own defaults when passed null, which the else
                    // branch relies on.
                    parseAudioMuted(settingsConfig, config);
                    parseAnrDetector(settingsConfig, config);
                    parseEventAdLoadFailureInfo(settingsConfig, config);
                    parseAnrWatcherDisable(settingsConfig, config);
                    FAdsGeneralSettingsParser.INSTANCE.parse(settingsConfig, config);
                } else {
                    config.setEventRevenuePaidBanner(false);
                    config.setEventRevenuePaidInterstitial(false);
                    config.setEventRevenuePaidRewarded(false);
                    config.setEventAssert(false);
                    config.setShouldRewardFallback(false);
                    config.setSelectiveInitEnabled(false);
                    config.setAdImpressionDays(-1);
                    config.setAdContentUrlEnabled(true);
                    config.setTestModeNetwork("");
                    config.setNeedCheckConnection(false);
                    config.setImmediatelyEvents(false);
                    config.setImmediatelyAdjustEnabled(true);
                    config.setPauseBeforeShowDebugger(20000);
                    parseMapNetworkNames(config, null);
                    config.setPaintOverBordersForBlockedBannerTouches(false);
                    config.setBlockBannerTouchesAllNetworks(false);
                    config.setBlockBannerTouchesRightSize(0);
                    config.setBlockBannerTouchesLeftSize(0);
                    config.setBlockBannerTouchesTopSize(0);
                    config.setBlockBannerTouchesBottomSize(0);
                    config.setClickResumeTimeHandler(false);
                    config.setEventBannerExpanded(false);
                    config.setEventRequestStarted(false);
                    config.setAppStoreUrl("");
                    config.setInterstitialReportingThreshold(-1.0);
                    config.setEventExpiredReloaded(false);
                    config.setExpiredChangeShowEvent(false);
                    config.setBannerViewClickEnabled(false);
                    parseAudioMuted(null, config);
                    parseAnrDetector(null, config);
                    parseEventAdLoadFailureInfo(null, config);
                    parseAnrWatcherDisable(null, config);
                    FAdsGeneralSettingsParser.INSTANCE.parse(null, config);
                    config.setRemoteToggle(false);
                    config.setRemoteSwitch(false);
                }
                if (adsConfig.has("bannerDelayLoad")) {
                    // Seconds to ms on the double, so 2.5 gives 2500, unlike waterfallsDelays. The
                    // default is 5000.
                    config.setBannerDelayLoad((long) (adsConfig.getDouble("bannerDelayLoad") * 1000.0));
                } else {
                    config.setBannerDelayLoad(5000L);
                }
                if (adsConfig.has("bannerTimeShow")) {
                    // Seconds to ms; 15000 when absent.
                    config.setBannerTimeShow((long) (adsConfig.getDouble("bannerTimeShow") * 1000.0));
                } else {
                    config.setBannerTimeShow(15000L);
                }
                if (adsConfig.has("bannerTimeShowExt")) {
                    config.setBannerTimeShowExt(adsConfig.getInt("bannerTimeShowExt") == 1);
                } else {
                    config.setBannerTimeShowExt(false);
                }
                if (adsConfig.has("delayInterstitialInterstitial")) {
                    // Seconds to ms; 1000 when absent.
                    config.setDelayInterstitialInterstitial((long) (adsConfig.getDouble("delayInterstitialInterstitial") * 1000.0));
                } else {
                    config.setDelayInterstitialInterstitial(1000L);
                }
                config.setAdsSectionSettings(FAdsAdsSectionParser.INSTANCE.parse(adsConfig));
                if (adsConfig.has("delayRewardedInterstitial")) {
                    config.setDelayRewardedInterstitial((long) (adsConfig.getDouble("delayRewardedInterstitial") * 1000.0));
                } else {
                    config.setDelayRewardedInterstitial(1000L);
                }
                if (adsConfig.has("bannerAdUnit")) {
                    // A refused ad unit keeps the previous value and raises protectionFailed. A
                    // missing key leaves it unchanged.
                    String adUnit = adsConfig.getString("bannerAdUnit");
                    if (FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                        config.setBannerAdUnit(adUnit);
                    } else {
                        FAdsLog.INSTANCE.write("[Protection of selective init]: bannerAdUnit failed to get set from config.");
                        protectionFailed.set(true);
                    }
                }
                // Runs after bannerAdUnit has been applied.
                FAdsBannerAdUnitParser.INSTANCE.parse(config, adsConfig);
                if (adsConfig.has("interstitialAdUnit")) {
                    String adUnit = adsConfig.getString("interstitialAdUnit");
                    if (FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                        config.setInterstitialAdUnit(adUnit);
                    } else {
                        FAdsLog.INSTANCE.write("[Protection of selective init]: interstitialAdUnit failed to get set from config.");
                        protectionFailed.set(true);
                    }
                }
                // Each of these helpers catches and logs its own errors, so one bad block does not
                // stop the rest.
                parseInterstitialFloorOptimization(config, adsConfig);
                parseInterstitialECPMSegmentation(config, adsConfig);
                parseInterstitialExtraWF(config, adsConfig);
                parseInterstitialFastWF(config, adsConfig);
                parseAdSettingsExtra(config, adsConfig);
                if (adsConfig.has("rewardedAdUnit")) {
                    String adUnit = adsConfig.getString("rewardedAdUnit");
                    if (FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                        config.setRewardedAdUnit(adUnit);
                    } else {
                        FAdsLog.INSTANCE.write("[Protection of selective init]: rewardedAdUnit failed to get set from config.");
                        protectionFailed.set(true);
                    }
                }
                parseSelectiveInitBlock(config, adsConfig);
                // Can throw JSONException, which ends the load on the error path.
                parseRewardedExtra(config, adsConfig);
                if (adsConfig.has("isCreativeDebuggerEnabled")) {
                    config.setCreativeDebuggerEnabled(adsConfig.getInt("isCreativeDebuggerEnabled") == 1);
                } else {
                    // Creative debugger defaults to on when absent.
                    config.setCreativeDebuggerEnabled(true);
                }
                if (adsConfig.has("isShowMediationDebugger")) {
                    config.setShowMediationDebugger(adsConfig.getInt("isShowMediationDebugger") == 1);
                } else {
                    config.setShowMediationDebugger(false);
                }
                if (adsConfig.has("isSingleBannerView")) {
                    config.setSingleBannerView(adsConfig.getInt("isSingleBannerView") == 1);
                } else {
                    // A single banner view is the default when absent.
                    config.setSingleBannerView(true);
                }
                // Amazon parse failures are isolated so the rest of the load still completes.
                try {
                    FAdsAmazonConfig.applyConfig(config, adsConfig);
                    FAdsAmazonParams.initializeAmazonParams(config);
                } catch (Exception e) {
                    FAdsLog.INSTANCE.write("error parsing AMAZON: %s ", e.getMessage());
                }
                // Started only after every field above is set.
                FAdsConfigLoader.INSTANCE.loadConfigAsync(config);
                // A bad rule list is logged and skipped, and the load continues.
                if (adsConfig.has("filter_events")) {
                    try {
                        FAdsEventFilter.parseRules(adsConfig.getJSONArray("filter_events"));
                    } catch (Exception e) {
                        FAdsLog.INSTANCE.write("error parsing filter_events: %s ", e.getMessage());
                    }
                }
            }
            // Gets the ads block after the "ads" and tablet/phone selection, plus the untouched
            // root.
            FAdsConfigExtensions.INSTANCE.apply(adsConfig, root, config);
            config.setConfigLoaded(true);
            callback.invoke();
            return config;
        } catch (JSONException e) {
            String message;
            // Swaps the raw config text out of the message so the event does not carry it. An
            // empty configJson is excluded because replacing "" would insert "json" between every
            // character.
            if (e.getMessage() != null && e.getMessage().contains(configJson) && !configJson.isEmpty()) {
                message = e.getMessage().replace(configJson, "json");
            } else {
                message = e.getMessage();
            }
            FAdsLog.INSTANCE.write("error parsing file: %s ", message);
            int length = message.length();
            int maxLength = FAdsConfigUtils.maxStringLength;
            // A 150-character message is cut to its first 100, then lower-cased with the English
            // locale.
            String shortMessage = length > maxLength ? message.substring(0, maxLength) : message;
            // Reuses the shared map filled by buildInitParams in this same call and overwrites
            // "state" and "config_id".
            HashMap params = FAdsConfigUtils.initParams;
            params.put("state", "error_json_parse_" + shortMessage.toLowerCase(Locale.ENGLISH));
            params.put("config_id", "errorParseJson");
            if (listener != null) {
                listener.FAdsEvent("ad_initialized", params, FAdsEventMode.DEFAULT.getValue());
            }
            return config;
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("error parsing file: %s ", e.getMessage());
            HashMap params = FAdsConfigUtils.initParams;
            params.put("state", "error_json_parse_global");
            params.put("config_id", "errorParseJson");
            if (listener != null) {
                listener.FAdsEvent("ad_initialized", params, FAdsEventMode.DEFAULT.getValue());
            }
            return config;
        }
    }

    /**
     * Reads "seg":{"fl":[...],"au":[...]} and needs exactly one more floor than ad units. With fl
     * [10,5,1] and au [A,B], A is built from 5 and 10, and B from 1 and 5.
     */
    private static CopyOnWriteArrayList parseSegmentedWaterfall(JSONObject blockConfig) {
        // A missing "seg" returns null, which clears earlier segments.
        if (blockConfig.has("seg")) {
            try {
                JSONObject segConfig = blockConfig.getJSONObject("seg");
                ArrayList<String> adUnits = new ArrayList<>();
                ArrayList<Double> floors = new ArrayList<>();
                if (segConfig.has("fl")) {
                    JSONArray floorsArray = segConfig.getJSONArray("fl");
                    for (int i = 0; i < floorsArray.length(); i++) {
                        floors.add(Double.valueOf(floorsArray.getDouble(i)));
                    }
                }
                if (segConfig.has("au")) {
                    JSONArray adUnitsArray = segConfig.getJSONArray("au");
                    for (int i = 0; i < adUnitsArray.length(); i++) {
                        String adUnit = adUnitsArray.getString(i);
                        // One refused ad unit discards the whole segmentation.
                        if (!FAdsTools.ops.isAdUnitAllowed(adUnit)) {
                            return null;
                        }
                        adUnits.add(adUnit);
                    }
                }
                CopyOnWriteArrayList segments = null;
                // One floor and no ad units gives a valid empty list. Empty "fl" and "au" gives
                // null.
                if (isSegmentSizeValid(floors, adUnits)) {
                    segments = new CopyOnWriteArrayList<>();
                    // Each ad unit is bounded by two neighbouring floors.
                    for (int i = 0; i < adUnits.size(); i++) {
                        segments.add(new SegmentRange(floors.get(i + 1).doubleValue(), floors.get(i).doubleValue(),
                                adUnits.get(i)));
                    }
                } else {
                    FAdsLog.INSTANCE.write("[Segmentation WF by adUnit] error parsing: array size comparison condition is not met");
                }
                return segments;
            } catch (Exception e) {
                FAdsLog.INSTANCE.write("[Segmentation WF by adUnit] error parsing: %s ", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * The preferences are opened lazily with mode 0 on the first helper call. apply() writes
     * asynchronously.
     */
    public static void removeKey(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            sharedPrefs.edit().remove(key).apply();
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("removeKey error %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Returns false for a null activity, on any error and for a square window.
     */
    public static boolean isLandscape(Activity activity) {
        boolean landscape = false;
        if (activity == null) {
            return false;
        }
        // WindowMetrics exists only from API 30, so the window bounds are used there.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                WindowManager windowManager = activity.getWindowManager();
                if (windowManager == null) {
                    return false;
                }
                WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
                if (windowMetrics == null) {
                    return false;
                }
                Rect bounds = windowMetrics.getBounds();
                if (bounds.width() > bounds.height()) {
                    landscape = true;
                }
            } catch (Exception e) {
            }
            return landscape;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        return configuration != null && configuration.orientation == 2;
    }

    public static void initPreferences(Activity activity) {
        if (sharedPrefs == null) {
            sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
        }
    }

    /**
     * "" comes back both for a missing key and on error. Use hasKey to tell a stored "" apart.
     */
    public static String readString(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            return sharedPrefs.getString(key, "");
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("readStringx error %s ", e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Prefers the cached copy in internal storage, then the bundled asset. Lines are joined
     * without separators, so line breaks are dropped. A read failure passes the partial or empty
     * text on to decryptConfig.
     */
    public static String readConfigFile(Context context) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream stream;
            try {
                stream = context.openFileInput("FAdsConfigV3");
            } catch (Exception e) {
                // No cached copy; fall back to the bundled asset.
                stream = context.getAssets().open("FAdsConfigV3");
            }
            if (stream == null) {
                return "";
            }
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return decryptConfig(context, builder.toString());
    }

    /**
     * False for a missing key and on error.
     */
    public static boolean readBool(Activity activity, String key) {
        boolean value = false;
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            value = sharedPrefs.getBoolean(key, false);
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("readBool error %s ", e.getLocalizedMessage());
        }
        return value;
    }

    public static int getScreenWidthDp(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Truncated: 1080 px at density 2.625 gives 411 dp.
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    private static void parseAdSettingsExtra(FAdsConfig config, JSONObject adsConfig) {
        FAdsExtraSettingsParser.INSTANCE.parse(config, adsConfig);
    }

    /**
     * Keeps entries that have a non-empty "network" and an "expiredInMinutes" other than -1, so 0
     * is kept. [{"network":"x","expiredInMinutes":30},{"network":""}] gives one entry. Returns
     * null when none are valid, and on any error, so one malformed entry discards them all.
     */
    private static CopyOnWriteArrayList parseManualExpiration(JSONObject blockConfig) {
        try {
            if (blockConfig.has("manualExpiration")) {
                JSONArray expirationArray = blockConfig.getJSONArray("manualExpiration");
                CopyOnWriteArrayList expirations = new CopyOnWriteArrayList<>();
                for (int i = 0; i < expirationArray.length(); i++) {
                    JSONObject expirationConfig = expirationArray.getJSONObject(i);
                    String network;
                    if (expirationConfig.has("network")) {
                        network = expirationConfig.getString("network");
                    } else {
                        network = "";
                    }
                    double expiredInMinutes;
                    if (expirationConfig.has("expiredInMinutes")) {
                        expiredInMinutes = expirationConfig.getDouble("expiredInMinutes");
                    } else {
                        expiredInMinutes = -1.0;
                    }
                    if (!network.equals("") && expiredInMinutes != -1.0) {
                        expirations.add(new ManualExpiration(network, FAdsDurations.fromMinutes(expiredInMinutes)));
                    }
                }
                if (!expirations.isEmpty()) {
                    return expirations;
                }
            }
            return null;
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("error parsing parseManualExpirationBlock: %s ", e.getMessage());
            return null;
        }
    }

    /**
     * A missing key gives "unknown", while an explicit JSON null gives null. Numbers come back as
     * text.
     */
    private static String parseConfigIdInternal(JSONObject root, FAdsConfig config) {
        String configId;
        if (root.has("configIdInternal")) {
            try {
                if (!root.isNull("configIdInternal")) {
                    configId = root.getString("configIdInternal");
                } else {
                    configId = null;
                }
            } catch (JSONException e) {
                FAdsLog.INSTANCE.write("error parsing hash config: %s ", e.getMessage());
                configId = "unknown";
            }
        } else {
            configId = "unknown";
        }
        config.setConfigIdInternal(configId);
        return configId;
    }

    private static boolean isSegmentSizeValid(List floors, List adUnits) {
        // 3 floors with 2 ad units passes; 2 with 2 fails.
        return floors.size() > adUnits.size() && floors.size() - adUnits.size() == 1;
    }

    /**
     * Clears and refills the shared map and returns that instance. If a step throws, the keys put
     * before it stay, and the rest are missing.
     */
    public static HashMap buildInitParams(Activity activity, String abGroupName, FAdsConfig config) {
        try {
            HashMap params = FAdsConfigUtils.initParams;
            params.clear();
            params.put("mediation", mediationVersion);
            params.put("user_id", config.getUserId());
            params.put("sdk_version", "1.9.7");
            params.put("ab_group_name", abGroupName);
            params.put("udgid", deviceIdProvider.provideKey(activity));
            params.put("connection", FAdsConnection.getConnectionType(activity, false));
            // Cut to maxStringLength characters.
            params.put("webview", truncateToMax(FAdsWebView.getWebViewVersion(activity)));
            params.put("consent_state", getConsentState(activity));
            // "launch" only when exactly one load has run.
            params.put("type", FAdsConfigUtils.launchCount.get() == 1 ? "launch" : "normal");
            params.put("config_id", config.getConfigId());
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("Ad Config initParams error: %s ", e.getLocalizedMessage());
        }
        return FAdsConfigUtils.initParams;
    }

    /**
     * Text starting with '{' is taken as plain JSON and returned as is, but leading whitespace
     * sends it to the decoder. Otherwise the package name is the key, and any failure gives "".
     */
    public static String decryptConfig(Context context, String configText) {
        if (configText != null && !configText.isEmpty() && configText.charAt(0) == '{') {
            return configText;
        }
        String decoded = "";
        try {
            decoded = ConfigDecoder.decodeWithKey(configText, context.getPackageName());
        } catch (Exception e) {
        }
        return decoded;
    }

    /**
     * apply() writes asynchronously.
     */
    public static void storeBool(Activity activity, String key, boolean value) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("storeBool error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * False on error as well as for a missing key.
     */
    public static boolean hasKey(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            return sharedPrefs.contains(key);
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("checkIfFlagExistOnDisk error %s ", e.getLocalizedMessage());
            return false;
        }
    }

    public static void storeString(Activity activity, String key, String value) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("storeString error %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Removing the cached file makes readConfigFile fall back to the bundled asset. Returns false
     * when the file is absent, is a directory, cannot be deleted or an error occurs.
     */
    public static boolean clearConfigCache(Context context) {
        try {
            File file = new File(context.getFilesDir(), "FAdsConfigV3");
            if (file.exists() && !file.isDirectory()) {
                boolean deleted = file.delete();
                if (deleted) {
                    FAdsLog.INSTANCE.write("cache cleared");
                }
                return deleted;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static int toPixels(Context context, int dp) {
        return FAdsTools.ops.convertDpToPx(context, dp);
    }

    /**
     * Synchronized on the class. A null network becomes "unknown".
     */
    public static synchronized String sendImpressionData(FAdsApplovinMaxListener listener, double value, String adUnitId,
            String network) {
        String revenue = "0";
        if (network == null) {
            network = "unknown";
        }
        try {
            // A zero, negative or NaN value gives "0". BigDecimal avoids exponent form: 0.0012
            // gives "0.0012" and 1.0E-5 gives "0.000010".
            if (value > 0.0) {
                revenue = BigDecimal.valueOf(value).toString();
            } else {
                revenue = "0";
            }
            FAdsLog.INSTANCE.write("imp list: sendImpressionData revenue= %s ", revenue);
        } catch (Exception e) {
            FAdsLog.INSTANCE.write("imp list: Error, impression data adUnitId= %s %s %s %s %s", adUnitId, ":\n", revenue,
                    ":\n", e.getLocalizedMessage());
            revenue = "0";
        }
        if (listener != null) {
            // A zero revenue from any network except APPLOVIN_DIRECTSOLD, compared without case,
            // fires "ads_error".
            if (revenue.equals("0") && !network.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
                HashMap<String, String> params = new HashMap<>();
                try {
                    putMediation(params);
                    params.put("revenue", revenue);
                    params.put("value", String.valueOf(value));
                    params.put("network", FAdsNetworkNames.INSTANCE.map(network));
                } catch (Exception e) {
                    FAdsLog.INSTANCE.write("App_assert error %s ", e.getLocalizedMessage());
                }
                // Put outside the try, so it is added even if the fields above fail.
                params.put("error", "error parsing revenue value");
                listener.FAdsEvent("ads_error", params, FAdsEventMode.DEFAULT.getValue());
            }
            return revenue;
        }
        return revenue;
    }

    /**
     * Null passes through. A 150-character value becomes its first 100.
     */
    public static String truncateToMax(String value) {
        if (value != null) {
            int length = value.length();
            int maxLength = FAdsConfigUtils.maxStringLength;
            if (length > maxLength) {
                value = value.substring(0, maxLength);
            }
        }
        return value;
    }

    /**
     * Does nothing without both a handler and a context. The non-immediate 50 ms pause runs on the
     * handler's thread, and errors are only logged.
     */
    public static void runConnectionCheck(Context context, ConnectionCheckHandler handler, boolean immediate) {
        if (handler != null && context != null) {
            handler.post(new Function0() {
                @Override
                public Unit invoke() {
                    try {
                        if (!immediate) {
                            Thread.sleep(50L);
                        }
                        FAdsConnection.updateConnectionType(context);
                    } catch (Throwable e) {
                        FAdsLog.INSTANCE.write("updateTypeOfConnection error: %s ", e.getLocalizedMessage());
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Skips null and "", but whitespace-only values are added.
     */
    public static void putIfNotEmpty(Map map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    public static int[] splitArgb(int color) {
        // Returns [a, r, g, b]. ~0xffffff masks the alpha byte, and >>> keeps it positive:
        // 0x80FF0000 gives [128, 255, 0, 0].
        return new int[]{(~0xffffff & color) >>> 24, (0xff0000 & color) >> 16, (0xff00 & color) >> 8, color & 0xff};
    }

    /**
     * "unknown" unless consent is determined, and also on any error.
     */
    private static String getConsentState(Activity activity) {
        String state = "unknown";
        try {
            FAdsConsent consent = FAdsConsent.locator.get(activity);
            if (consent.getConsentSource().isDetermined()) {
                state = consent.getConsentSource().isGranted() ? "granted" : "notGranted";
            }
        } catch (Throwable e) {
            FAdsLog.INSTANCE.write("getFadsConsentState error: %s ", e.getLocalizedMessage());
        }
        return state;
    }

    public static synchronized void putMediation(Map map) {
        if (map != null) {
            map.put("mediation", mediationVersion);
        }
    }

    /**
     * Uses the key "USER_ID", unlike "user_id" in the init params. Null and blank ids are skipped.
     */
    public static synchronized void putUserId(Map map, FAdsConfig config) {
        if (map != null && config != null) {
            String userId = config.getUserId();
            if (userId != null && !userId.isBlank()) {
                map.put("USER_ID", userId);
            }
        }
    }

    public abstract static class ConfigDecoder {
        // Base64-decodes the input, then XORs it with the key bytes.
        public static String decodeWithKey(String encoded, String key) {
            byte[] bytes;
            try {
                bytes = encoded.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = encoded.getBytes();
            }
            byte[] decoded;
            try {
                // Flag 0 is Base64.DEFAULT. Input that is not valid Base64 turns into an empty
                // byte array.
                decoded = Base64.decode(bytes, 0);
            } catch (Exception e) {
                e.printStackTrace();
                decoded = new byte[0];
            }
            try {
                // Result bytes are turned into text with the platform default charset.
                return new String(xorBytes(decoded, key.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * The key repeats over the data, and the output is as long as the data. 5 data bytes with
         * a 3-byte key use key bytes 0, 1, 2, 0, 1.
         */
        private static byte[] xorBytes(byte[] data, byte[] key) {
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                result[i] = (byte) (data[i] ^ key[i % key.length]);
            }
            return result;
        }
    }
}
