/*
 * Parses a JSON ad configuration into an FAdsParams and keeps helpers for the "fads_storage"
 * preferences, the cached config file, screen geometry and event parameter maps. loadAdConfig is
 * the entry point: it resets protectionFailed, counts the call, rebuilds the shared initParams
 * map, narrows the JSON to one block, then passes sub-blocks to private parse helpers and external
 * mappers that all write onto the same FAdsParams. Ad unit ids are stored only when
 * isAdUnitAllowed accepts them; a refusal is logged and raises protectionFailed. readConfigFile
 * feeds its text through decryptConfig before it reaches the parser.
 */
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

import com.almedex.applovinmax.AmazonNetwork;
import com.almedex.applovinmax.BiddersConfigMapper;
import com.almedex.applovinmax.FAdsFailToPlayShowMapper;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraMapper;
import com.almedex.applovinmax.banner.data.FAdsBannerMapper;
import com.almedex.applovinmax.delaywfinitialization.FAdsWFDelayInitializationMapper;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingMapper;
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialFloorOptimizationModel;
import com.almedex.applovinmax.mappers.FAdsInterstitialMapper;
import com.almedex.applovinmax.mappers.FAdsInterstitialPlacementsDelaysMapper;
import com.almedex.applovinmax.mappers.FAdsRewardedMapper;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import dalvavel.DalvaVelInitializer;
import com.almedex.applovinmax.usecases.expired.NetworkExpired;
import banner.FAdsBannerCascadeFloorMapper;
import banner.FAdsBannerDynamicDelaysMapper;
import mapper.InterstitialCascadeMapper;
import mapper.InterstitialFailToShowMapper;
import mapper.RewardedCascadeMapper;
import mapper.RewardedFailToShowMapper;
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams;
import locator.ServiceLocator;
import logging.DebugLog;
import models.AdUnitSegmentByECPMModel;
import models.FAdsInterstitialECPMSegmentationModel;
import sdk.ConsentState;
import settings.FAdsGeneralSettingsParser;
import mapper.EdgeToEdgeController;
import system.WebViewInfo;


/**
 * Static helpers that turn the JSON ad config into an FAdsParams and read or write the
 * "fads_storage" preferences. The preferences handle, the init-params map and the launch counter
 * are shared by every call.
 */
public abstract class FAdsConfigUtils {
    /**
     * Sent as the "mediation" value both by buildInitParams and by putMediation, so changing it
     * changes every event that carries that key.
     */
    protected static String mediationVersion = "v3";
    /**
     * Length cap shared by truncateToMax and by the JSON error message in loadAdConfig; it is
     * public and not final, so a change made elsewhere affects both at once.
     */
    public static int maxStringLength = 100;
    /**
     * Created lazily by whichever preference helper runs first, from the Activity passed to that
     * call; later calls reuse it and ignore the Activity they receive.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * One map reused by every load: buildInitParams clears and refills it, and the loadAdConfig
     * error paths add "state" and "config_id" to it before passing it to the listener. Any caller
     * holding the returned map sees these later changes.
     */
    private static final HashMap initParams = new HashMap<>();
    /**
     * Supplies the "udgid" value in buildInitParams.
     */
    private static final ActivityKeyProvider deviceIdProvider = InstallIdProvider.INSTANCE;
    /**
     * Raised once per loadAdConfig call just before buildInitParams runs, so the first load
     * reports type "launch" and every later one "normal". A direct buildInitParams call before any
     * load sees 0 and reports "normal".
     */
    private static final AtomicInteger launchCount = new AtomicInteger();
    /**
     * Reset to false at the start of every loadAdConfig and set to true whenever a configured ad
     * unit id is refused; parsing continues after a refusal, so the flag is the only sign left
     * once the load returns.
     */
    public static final AtomicBoolean protectionFailed = new AtomicBoolean(false);
    /**
     * Matches a hyphenated hex id in 8-4-4-4-12 groups, in either letter case; the opening and
     * closing braces are each optional on their own.
     */
    private static final Pattern uuidPattern = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");

    /**
     * Builds the content URL extras from config: a blank content URL becomes null and the
     * neighbour list is copied. Example: content " a " with neighbours [b] gives only
     * {"google_content_url":"a"}; content null with an empty list gives both keys mapped to null.
     * A null config yields an empty map; every other result is unmodifiable.
     */
    public static Map<String, Object> buildContentUrlParams(FAdsParams config) {
        if (config == null) {
            return Collections.emptyMap();
        }
        String contentUrl = config.getContentUrl();
        List neighbouringUrls = config.getNeighbouringContentUrls();
        ArrayList neighbouringCopy = null;
        String trimmedUrl;
        // A whitespace-only URL counts as absent, so the value sent is either null or a trimmed
        // non-empty string.
        if (contentUrl != null && !contentUrl.trim().isEmpty()) {
            trimmedUrl = contentUrl.trim();
        } else {
            trimmedUrl = null;
        }
        if (neighbouringUrls != null && !neighbouringUrls.isEmpty()) {
            // The copy keeps later changes to the config's list from reaching the returned map; an
            // empty list is sent as null rather than as an empty list.
            neighbouringCopy = new ArrayList<>(neighbouringUrls);
        }
        Map map = new HashMap<>();
        map.put("google_content_url", trimmedUrl);
        map.put("google_neighbouring_content_url_strings", neighbouringCopy);
        // When both values are present the neighbouring list is dropped, so it only goes out when
        // there is no content URL.
        if (trimmedUrl != null && neighbouringCopy != null) {
            map.remove("google_neighbouring_content_url_strings");
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Only an integer value of exactly 1 enables the detector; 0, any other number, a missing key
     * or a null settings object disables it. A non-numeric value makes getInt throw, and the
     * JSONException reaches the JSON error path in loadAdConfig.
     */
    private static void parseAnrDetector(JSONObject settingsConfig, FAdsParams config) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isAnrDetector")) {
            config.setAnrDetector(settingsConfig.getInt("isAnrDetector") == 1);
        } else {
            config.setAnrDetector(false);
        }
    }

    /**
     * Same rule as parseAnrDetector: 1 disables the watcher, and anything else or a missing key
     * leaves it enabled by storing false.
     */
    private static void parseAnrWatcherDisable(JSONObject settingsConfig, FAdsParams config) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isAnrDetectorWatcherDisable")) {
            config.setAnrDetectorWatcherDisabled(settingsConfig.getInt("isAnrDetectorWatcherDisable") == 1);
        } else {
            config.setAnrDetectorWatcherDisabled(false);
        }
    }

    /**
     * Defaults to muted: the result is true for a null settings object, a missing key or a value
     * of 1, and false only when the key holds some other number. Example: {"isAudioMuted":0} gives
     * false.
     */
    private static void parseAudioMuted(JSONObject settingsConfig, FAdsParams config) throws JSONException {
        config.setUpIsAudioMuted(settingsConfig == null || !settingsConfig.has("isAudioMuted")
                || settingsConfig.getInt("isAudioMuted") == 1);
    }

    /**
     * 1 enables the load failure info event; a missing key or null settings stores false.
     */
    private static void parseEventAdLoadFailureInfo(JSONObject settingsConfig, FAdsParams config) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isEventAdLoadFailureInfo")) {
            config.setEventAdLoadFailureInfo(settingsConfig.getInt("isEventAdLoadFailureInfo") == 1);
        } else {
            config.setEventAdLoadFailureInfo(false);
        }
    }

    /**
     * Inverted switch: "isDisableMapNetworkNames" equal to 1 turns mapping off, and a missing key
     * leaves mapping on. The "mapNetworkNames" array becomes a fromName-to-toName map; a later
     * entry with the same fromName overwrites the earlier one. Example:
     * [{"fromName":"a","toName":"b"},{"fromName":"a","toName":"c"}] stores a→c.
     */
    private static void parseMapNetworkNames(FAdsParams config, JSONObject settingsConfig) throws JSONException {
        if (settingsConfig != null && settingsConfig.has("isDisableMapNetworkNames")) {
            config.setUpIsMappingNetworkNames(settingsConfig.getInt("isDisableMapNetworkNames") != 1);
        } else {
            config.setUpIsMappingNetworkNames(true);
        }
        if (settingsConfig != null && settingsConfig.has("mapNetworkNames")) {
            try {
                JSONArray namesArray = settingsConfig.getJSONArray("mapNetworkNames");
                // Sized to the array length as a capacity hint only; entries that are skipped
                // leave it with fewer pairs.
                HashMap networkNames = new HashMap<>(namesArray.length());
                for (int i = 0; i < namesArray.length(); i++) {
                    String fromName = null;
                    String toName = null;
                    try {
                        fromName = namesArray.getJSONObject(i).getString("fromName");
                        toName = namesArray.getJSONObject(i).getString("toName");
                    } catch (Exception e) {
                        DebugLog.Companion.writeLog("error parsing extractMapNetworkNames. Skip one param: %s ", e.getMessage());
                    }
                    if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(toName)) {
                        // Both names must be non-empty; pairs with a missing or empty side never
                        // enter the map.
                        networkNames.put(fromName, toName);
                    }
                }
                config.setMapNetworkNames(networkNames);
            } catch (Exception e) {
                // If the array itself cannot be read, setMapNetworkNames is not called and the map
                // from an earlier load stays in place.
                DebugLog.Companion.writeLog("error parsing extractMapNetworkNames: %s ", e.getMessage());
            }
        } else {
            // A missing array clears any earlier map by storing an empty one, not null.
            config.setMapNetworkNames(new HashMap());
        }
    }

    /**
     * Only forwards to RewardedCascadeMapper. loadAdConfig calls it after rewardedAdUnit has been
     * stored and before parseRewardedExtra.
     */
    private static void parseSelectiveInitBlock(FAdsParams config, JSONObject adsConfig) {
        RewardedCascadeMapper.Companion.applyRewardedCascade(config, adsConfig);
    }

    /**
     * Not wrapped in a try, so a JSONException here reaches loadAdConfig's JSON error path and
     * stops every step after it, including setInit and the callback. When "settings" exists but
     * lacks one of its keys, that flag keeps its earlier value; only a missing "settings" or a
     * missing block resets both flags to false.
     */
    private static void parseRewardedExtra(FAdsParams config, JSONObject adsConfig) throws JSONException {
        if (adsConfig.has("rewardedExtraAdUnit")) {
            String adUnit = adsConfig.getString("rewardedExtraAdUnit");
            // A refused id leaves the earlier rewarded extra ad unit in place and only raises
            // protectionFailed; the block settings below are still applied.
            if (AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                config.setAdUnitRewardedExtra(adUnit);
            } else {
                DebugLog.Companion.writeLog("[Protection of selective init]: rewardedExtraAdUnit failed to get set from config.");
                protectionFailed.set(true);
            }
        }
        if (adsConfig.has("rewardedExtra")) {
            JSONObject extraConfig = adsConfig.getJSONObject("rewardedExtra");
            if (extraConfig.has("settings")) {
                JSONObject extraSettings = extraConfig.getJSONObject("settings");
                if (extraSettings.has("isSkipRealPriceForExtraCompare")) {
                    config.setUPIsNeedSkipRealPriceForRewardedExtraCompare(extraSettings.getInt("isSkipRealPriceForExtraCompare") == 1);
                }
                if (extraSettings.has("isLaunchOnStart")) {
                    config.setUPIsLaunchOnStartRewardedExtraWF(extraSettings.getInt("isLaunchOnStart") == 1);
                }
            } else {
                config.setUPIsNeedSkipRealPriceForRewardedExtraCompare(false);
                config.setUPIsLaunchOnStartRewardedExtraWF(false);
            }
            if (extraConfig.has("isSequentialDisabled")) {
                // The value is passed as read: "isSequentialDisabled" equal to 1 gives true, and a
                // missing key gives false.
                config.isSequentialLoadingRewardedExtraWF(extraConfig.getInt("isSequentialDisabled") == 1);
            } else {
                config.isSequentialLoadingRewardedExtraWF(false);
            }
            // Stores null when the block has no valid "manualExpiration" entries, the same as when
            // the block is absent.
            config.setUpArrayOfNetworkExpiredRewardedExtra(parseManualExpiration(extraConfig));
        } else {
            config.setUPIsNeedSkipRealPriceForRewardedExtraCompare(false);
            config.isSequentialLoadingRewardedExtraWF(false);
            config.setUPIsLaunchOnStartRewardedExtraWF(false);
            config.setUpArrayOfNetworkExpiredRewardedExtra((CopyOnWriteArrayList) null);
        }
    }

    /**
     * All three interstitial mappers run with the "settings" object, or with null when it is
     * absent. If any of them throws, all three run again with null, so values a mapper had already
     * applied are overwritten by its null-input handling instead of being left half updated.
     */
    private static void parseInterstitialSettingsBlock(FAdsParams config, JSONObject interstitialConfig) throws JSONException {
        try {
            if (interstitialConfig.has("settings")) {
                JSONObject settingsConfig = interstitialConfig.getJSONObject("settings");
                FAdsFailToPlayShowMapper.Companion.mapInterstitial(settingsConfig, config);
                FAdsInterstitialMapper.Companion.mapInterstitialSettings(settingsConfig, config);
                InterstitialFailToShowMapper.Companion.applyFailToShow(settingsConfig, config);
            } else {
                // Passing null lets each mapper apply its own handling for a missing block,
                // keeping the three mappers in step with the error path below.
                FAdsFailToPlayShowMapper.Companion.mapInterstitial(null, config);
                FAdsInterstitialMapper.Companion.mapInterstitialSettings(null, config);
                InterstitialFailToShowMapper.Companion.applyFailToShow(null, config);
            }
        } catch (Throwable e) {
            FAdsFailToPlayShowMapper.Companion.mapInterstitial(null, config);
            FAdsInterstitialMapper.Companion.mapInterstitialSettings(null, config);
            InterstitialFailToShowMapper.Companion.applyFailToShow(null, config);
            DebugLog.Companion.writeLog("error parsing parseInterstitialSettingsBlock: %s ", e.getMessage());
        }
    }

    /**
     * Rewarded counterpart of parseInterstitialSettingsBlock, with the same three-step order and
     * the same rerun with null when any mapper throws.
     */
    private static void parseRewardedSettingsBlock(FAdsParams config, JSONObject rewardedConfig) throws JSONException {
        try {
            if (rewardedConfig.has("settings")) {
                JSONObject settingsConfig = rewardedConfig.getJSONObject("settings");
                FAdsFailToPlayShowMapper.Companion.mapRewarded(settingsConfig, config);
                FAdsRewardedMapper.Companion.mapRewardedSettings(settingsConfig, config);
                RewardedFailToShowMapper.Companion.applyFailToShow(settingsConfig, config);
            } else {
                FAdsFailToPlayShowMapper.Companion.mapRewarded(null, config);
                FAdsRewardedMapper.Companion.mapRewardedSettings(null, config);
                RewardedFailToShowMapper.Companion.applyFailToShow(null, config);
            }
        } catch (Throwable e) {
            FAdsFailToPlayShowMapper.Companion.mapRewarded(null, config);
            FAdsRewardedMapper.Companion.mapRewardedSettings(null, config);
            RewardedFailToShowMapper.Companion.applyFailToShow(null, config);
            DebugLog.Companion.writeLog("error parsing parseRewardedSettingsBlock: %s ", e.getMessage());
        }
    }

    /**
     * Defaults are countLastImpr 10, floorCoeff 1.0, noFillThreshold 2 and ecpmThresholdMultiplier
     * 1.3, and a value of zero or less falls back to its default. With
     * {"countLastImpr":0,"floorCoeffArray":[1.2,-1,"x"]} the result is countLastImpr 10 and coeffs
     * [1.2]. A missing block sets a default FAdsInterstitialECPMSegmentationModel; an exception is only logged and
     * keeps the earlier one.
     */
    private static void parseInterstitialECPMSegmentation(FAdsParams config, JSONObject adsConfig) {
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
                        // optDouble yields 0.0 for a non-numeric element, so strings and
                        // non-positive numbers are dropped and only positive coefficients remain,
                        // in their original order.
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
                CopyOnWriteArrayList<AdUnitSegmentByECPMModel> adUnitFloors = new CopyOnWriteArrayList<>();
                // An "adUnits" value that is not an array makes getJSONArray throw; the outer
                // catch then only logs, so the model from an earlier load is kept.
                if (segmentation.has("adUnits")) {
                    JSONArray adUnits = segmentation.getJSONArray("adUnits");
                    for (int i = 0; i < adUnits.length(); i++) {
                        JSONObject adUnitConfig = adUnits.optJSONObject(i);
                        if (adUnitConfig != null) {
                            // Entries need a non-blank trimmed id and a positive floor; any other
                            // entry, including one that is not an object, is dropped without a
                            // log.
                            String adUnit = adUnitConfig.optString("adUnit", "").trim();
                            double floor = adUnitConfig.optDouble("floor", 0.0);
                            if (!adUnit.isEmpty() && floor > 0.0) {
                                adUnitFloors.add(new AdUnitSegmentByECPMModel(adUnit, floor));
                            }
                        }
                    }
                }
                // The model is built only after every field has been checked, so a failure above
                // never stores a half-filled model.
                config.setInterstitialEcpmSegmentation(new FAdsInterstitialECPMSegmentationModel(countLastImpr, floorCoeff, floorCoeffs,
                        noFillThreshold, thresholdMultiplier, adUnitFloors));
            } else {
                // The no-argument model is stored when the block is absent, so segmentation from
                // an earlier load does not survive.
                config.setInterstitialEcpmSegmentation(new FAdsInterstitialECPMSegmentationModel());
            }
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("error parsing interstitialECPMSegmentation: %s", e.getMessage());
        }
    }

    /**
     * Unlike parseRewardedExtra, every step is inside a try, so a bad value is logged and the load
     * continues; fields set before the failure keep their new values and the rest keep their old
     * ones.
     */
    private static void parseInterstitialExtraWF(FAdsParams config, JSONObject adsConfig) {
        try {
            if (adsConfig.has("interstitialExtraAdUnit")) {
                String adUnit = adsConfig.getString("interstitialExtraAdUnit");
                // A refused id keeps the earlier interstitial extra ad unit and raises
                // protectionFailed; the settings below are parsed regardless.
                if (AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                    config.setAdUnitInterstitialExtra(adUnit);
                } else {
                    DebugLog.Companion.writeLog("[Protection of selective init]: interstitialExtraAdUnit failed to get set from config.");
                    protectionFailed.set(true);
                }
            }
            if (adsConfig.has("interstitialExtra")) {
                JSONObject extraConfig = adsConfig.getJSONObject("interstitialExtra");
                if (extraConfig.has("settings")) {
                    JSONObject extraSettings = extraConfig.getJSONObject("settings");
                    // Here each missing settings key resets its flag to false, so an interstitial
                    // extra block never keeps a flag from an earlier load.
                    if (extraSettings.has("isSkipRealPriceForExtraCompare")) {
                        config.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(extraSettings.getInt("isSkipRealPriceForExtraCompare") == 1);
                    } else {
                        config.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(false);
                    }
                    if (extraSettings.has("isLaunchOnStart")) {
                        config.setUPIsLaunchOnStartInterstitialExtraWF(extraSettings.getInt("isLaunchOnStart") == 1);
                    } else {
                        config.setUPIsLaunchOnStartInterstitialExtraWF(false);
                    }
                } else {
                    config.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(false);
                    config.setUPIsLaunchOnStartInterstitialExtraWF(false);
                }
                if (extraConfig.has("isSequentialDisabled")) {
                    config.isSequentialLoadingInterExtraWF(extraConfig.getInt("isSequentialDisabled") == 1);
                } else {
                    config.isSequentialLoadingInterExtraWF(false);
                }
                // Null when the block has no usable "manualExpiration" entries.
                config.setUpArrayOfNetworkExpiredInterstitialExtra(parseManualExpiration(extraConfig));
            } else {
                config.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(false);
                config.setUPIsLaunchOnStartInterstitialExtraWF(false);
                config.isSequentialLoadingInterExtraWF(false);
                config.setUpArrayOfNetworkExpiredInterstitialExtra((CopyOnWriteArrayList) null);
            }
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("error parsing extractInterstitialExtraWF: " + e.getMessage());
        }
    }

    /**
     * When "interstitialFast" is absent, mapInterstitialFastSettings is not called and its fields
     * keep their earlier values; only the compare flag, the sequential flag and the expiration
     * list are reset. Failures are logged and loading continues.
     */
    private static void parseInterstitialFastWF(FAdsParams config, JSONObject adsConfig) {
        try {
            if (adsConfig.has("interstitialFastAdUnit")) {
                String adUnit = adsConfig.getString("interstitialFastAdUnit");
                if (AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                    config.setupAdUnitInterstitialFast(adUnit);
                } else {
                    DebugLog.Companion.writeLog("[Protection of selective init]: interstitialFastAdUnit failed to get set from config.");
                    protectionFailed.set(true);
                }
            }
            if (adsConfig.has("interstitialFast")) {
                JSONObject fastConfig = adsConfig.getJSONObject("interstitialFast");
                if (fastConfig.has("settings")) {
                    JSONObject fastSettings = fastConfig.getJSONObject("settings");
                    // The fast block reads the same "isSkipRealPriceForExtraCompare" key name as
                    // the extra blocks.
                    if (fastSettings.has("isSkipRealPriceForExtraCompare")) {
                        config.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(fastSettings.getInt("isSkipRealPriceForExtraCompare") == 1);
                    } else {
                        config.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(false);
                    }
                    FAdsInterstitialMapper.Companion.mapInterstitialFastSettings(fastSettings, config);
                } else {
                    config.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(false);
                    FAdsInterstitialMapper.Companion.mapInterstitialFastSettings(null, config);
                }
                if (fastConfig.has("isSequentialDisabled")) {
                    // As with the extra blocks, "isSequentialDisabled" equal to 1 is passed
                    // straight through as true.
                    config.isSequentialLoadingInterFastWF(fastConfig.getInt("isSequentialDisabled") == 1);
                } else {
                    config.isSequentialLoadingInterFastWF(false);
                }
                config.setUpArrayOfNetworkExpiredInterstitialFast(parseManualExpiration(fastConfig));
            } else {
                config.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(false);
                config.isSequentialLoadingInterFastWF(false);
                config.setUpArrayOfNetworkExpiredInterstitialFast((CopyOnWriteArrayList) null);
            }
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("error parsing extractInterstitialFastWF: %s", e.getMessage());
        }
    }

    /**
     * The low ad unit falls back to the top-level "interstitialAdUnit" read straight from the
     * JSON, and retry defaults to 3. Example: {"adUnitHigh":"h","adUnitMedium":"m"} with
     * interstitialAdUnit "l" builds a model (h, m, l, 3) if all three are allowed. When the block
     * is absent nothing is changed.
     */
    private static void parseInterstitialFloorOptimization(FAdsParams config, JSONObject adsConfig) {
        try {
            if (adsConfig.has("interstitialFloorOptimization")) {
                JSONObject floorConfig = adsConfig.getJSONObject("interstitialFloorOptimization");
                String adUnitHigh = floorConfig.optString("adUnitHigh", "");
                String adUnitMedium = floorConfig.optString("adUnitMedium", "");
                String adUnitLow = floorConfig.optString("adUnitLow", adsConfig.optString("interstitialAdUnit", ""));
                int retry = floorConfig.optInt("retry", 3);
                // Any empty id clears the model; every id allowed stores a new one.
                if (!adUnitHigh.isEmpty() && !adUnitMedium.isEmpty() && !adUnitLow.isEmpty()) {
                    AppLovinSdkWrapper.Companion ops = AppLovinSdkWrapper.Companion;
                    if (ops.isAdUnitAllowed(adUnitHigh) && ops.isAdUnitAllowed(adUnitMedium) && ops.isAdUnitAllowed(adUnitLow)) {
                        config.setFAdsInterstitialFloorOptimizationModel(new FAdsInterstitialFloorOptimizationModel(adUnitHigh, adUnitMedium, adUnitLow, retry));
                    } else {
                        // A refusal keeps the earlier model rather than clearing it, and raises
                        // protectionFailed.
                        DebugLog.Companion.writeLog("[Protection of selective init]: interstitialFloorOptimization failed to get set from config.");
                        protectionFailed.set(true);
                    }
                } else {
                    config.setFAdsInterstitialFloorOptimizationModel((FAdsInterstitialFloorOptimizationModel) null);
                }
            }
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("error parsing interstitialFloorOptimization: %s", e.getMessage());
        }
    }

    /**
     * Because && binds tighter than ||, this is true when the string is non-empty or the list is
     * non-empty. Example: ("", [x]) gives true and (null, null) gives false.
     */
    public static boolean hasAnyValue(String value, List values) {
        return value != null && !value.isEmpty() || values != null && !values.isEmpty();
    }

    /**
     * The runnable runs later on the handler's thread, never inline on the caller's.
     */
    public static void postToHandler(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Returns the same config it was given. On success setInit(true) is called and the callback
     * runs; on any failure neither happens, an "ad_initialized" error event goes to the listener
     * when one is given, and the config keeps whatever the steps before the failure wrote.
     */
    public static FAdsParams loadAdConfig(Activity activity, FAdsParams config, String configJson, String configKey,
            String abGroupName, FAdsApplovinMaxListener listener, Function0<Unit> callback) {
        protectionFailed.set(false);
        try {
            String key;
            // A null or empty key falls back to "ads" as the top-level member to read.
            if (configKey != null && !configKey.isEmpty()) {
                key = configKey;
            } else {
                key = "ads";
            }
            // The thread name is looked up only when logging is already on; otherwise an empty
            // string is logged.
            String threadName = config.isLog() ? Thread.currentThread().getName() : "";
                        DebugLog.Companion.writeLog("v3 ad key: %s, threadName: %s ", key, threadName);
            DebugLog.Companion.writeLog("v3 ad config: %s ", configJson);
            // Counting before buildInitParams is what lets the first call report type "launch".
            launchCount.incrementAndGet();
            // Runs before parseConfigIdInternal, so the "config_id" it records is the hash left
            // from the previous load (or the initial value), not the one this JSON is about to
            // set.
            buildInitParams(activity, abGroupName, config);
            JSONObject root = new JSONObject(configJson);
            // A missing top-level key throws here, which takes the JSON error path and reports the
            // exception text as the state.
            JSONObject adsConfig = root.getJSONObject(key);
            String configId = parseConfigIdInternal(root, config);
            DebugLog.Companion.writeLog("v3 ad hash config: %s ", configId);
            config.setLandscape(isLandscape(activity));
            // A nested "ads" member replaces the selected block before the device-type choice
            // below.
            if (adsConfig.has("ads")) {
                adsConfig = adsConfig.getJSONObject("ads");
            }
            if (adsConfig != null) {
                // "tablet" is used only on a tablet that has such a block; every other case uses
                // "phone" when present. Example: a tablet config with only "phone" uses the phone
                // block, and a config with neither stays on the block itself.
                if (config.isTablet() && adsConfig.has("tablet")) {
                    adsConfig = adsConfig.getJSONObject("tablet");
                } else if (adsConfig.has("phone")) {
                    adsConfig = adsConfig.getJSONObject("phone");
                }
                DebugLog.Companion.writeLog("Ad Config: \n %s ", adsConfig);
                if (adsConfig.has("log")) {
                    // Config can only turn logging on: once isLog is true, "log":0 leaves it on.
                    config.setLog(config.isLog() || adsConfig.getInt("log") == 1);
                    DebugLog.Companion.setEnabled(config.isLog());
                }
                if (adsConfig.has("banner")) {
                    JSONObject bannerConfig = adsConfig.getJSONObject("banner");
                    if (bannerConfig.has("delayLongWaterfall")) {
                        // The two delayLong values are stored as read, cast to float, while
                        // waterfallsDelays below is multiplied by 1000.
                        config.setBannerLongWaterfall((float) bannerConfig.getDouble("delayLongWaterfall"));
                    } else {
                        config.setBannerLongWaterfall(0.0F);
                    }
                    if (bannerConfig.has("delayLongRequest")) {
                        config.setBannerLongRequest((float) bannerConfig.getDouble("delayLongRequest"));
                    } else {
                        config.setBannerLongRequest(0.0F);
                    }
                    if (bannerConfig.has("waterfallsDelays")) {
                        try {
                            // Entries go through String.valueOf and Double.valueOf, so numbers and
                            // numeric strings both work. One unparsable entry aborts the whole
                            // array: the error is logged and the earlier delays stay in place.
                            JSONArray delaysArray = bannerConfig.getJSONArray("waterfallsDelays");
                            long[] delays = new long[delaysArray.length()];
                            for (int i = 0; i < delaysArray.length(); i++) {
                                // Scaled before the fraction is cut: 1.5 becomes 1500 ms.
                                delays[i] = (long) (Double.valueOf(String.valueOf(delaysArray.get(i))) * 1000D);
                            }
                            config.setBannerRequestDelay(delays);
                        } catch (Exception e) {
                            DebugLog.Companion.writeLog("error parsing waterfallsDelays/banner: %s ", e.getMessage());
                        }
                    } else {
                        // A missing array stores null rather than an empty array.
                        config.setBannerRequestDelay((long[]) null);
                    }
                    // Null when there is no valid "seg" block; see parseSegmentedWaterfall for the
                    // size rule.
                    config.setFadsBannerSegmentationByAdUnit(parseSegmentedWaterfall(bannerConfig));
                    config.setDelayStartAfterInitializationBanner(FAdsWFDelayInitializationMapper.Companion.parsingData(bannerConfig));
                    FAdsBannerMapper.Companion.parseBanner(activity, config, bannerConfig);
                    FAdsBannerDynamicDelaysMapper.Companion.parseDynamicDelays(config, bannerConfig.optJSONObject("manualDelays"));
                }
                // Runs whether or not a "banner" block exists, reading from the whole selected
                // block.
                FAdsBannerExtraMapper.Companion.parse(config, adsConfig);
                if (adsConfig.has("interstitial")) {
                    JSONObject interstitialConfig = adsConfig.getJSONObject("interstitial");
                    // Runs first so its mappers see a fresh state before the delays and
                    // segmentation for the same block are stored.
                    parseInterstitialSettingsBlock(config, interstitialConfig);
                    if (interstitialConfig.has("delayLongWaterfall")) {
                        config.setInterstitialLongWaterfall((float) interstitialConfig.getDouble("delayLongWaterfall"));
                    } else {
                        config.setInterstitialLongWaterfall(0.0F);
                    }
                    if (interstitialConfig.has("delayLongRequest")) {
                        config.setInterstitialLongRequest((float) interstitialConfig.getDouble("delayLongRequest"));
                    } else {
                        config.setInterstitialLongRequest(0.0F);
                    }
                    // Same conversion as the banner delays: 0.25 becomes 250 ms, and one bad entry
                    // keeps the earlier array.
                    if (interstitialConfig.has("waterfallsDelays")) {
                        try {
                            JSONArray delaysArray = interstitialConfig.getJSONArray("waterfallsDelays");
                            long[] delays = new long[delaysArray.length()];
                            for (int i = 0; i < delaysArray.length(); i++) {
                                delays[i] = (long) (Double.valueOf(String.valueOf(delaysArray.get(i))) * 1000D);
                            }
                            config.setInterstitialRequestDelay(delays);
                        } catch (Exception e) {
                            DebugLog.Companion.writeLog("error parsing waterfallsDelays/interstitial: %s ", e.getMessage());
                        }
                    } else {
                        config.setInterstitialRequestDelay((long[]) null);
                    }
                    config.setFadsInterSegmentationByAdUnit(parseSegmentedWaterfall(interstitialConfig));
                    config.setDelayStartAfterInitializationInterstitial(FAdsWFDelayInitializationMapper.Companion.parsingData(interstitialConfig));
                    // Null when no valid manual expiration entries are present.
                    config.setUpArrayOfNetworkExpiredInterstitial(parseManualExpiration(interstitialConfig));
                }
                if (adsConfig.has("rewarded")) {
                    JSONObject rewardedConfig = adsConfig.getJSONObject("rewarded");
                    parseRewardedSettingsBlock(config, rewardedConfig);
                    if (rewardedConfig.has("delayLongWaterfall")) {
                        config.setRewardedLongWaterfall((float) rewardedConfig.getDouble("delayLongWaterfall"));
                    } else {
                        config.setRewardedLongWaterfall(0.0F);
                    }
                    if (rewardedConfig.has("delayLongRequest")) {
                        config.setRewardedLongRequest((float) rewardedConfig.getDouble("delayLongRequest"));
                    } else {
                        config.setRewardedLongRequest(0.0F);
                    }
                    // Same conversion and failure rule as the banner and interstitial delays.
                    if (rewardedConfig.has("waterfallsDelays")) {
                        try {
                            JSONArray delaysArray = rewardedConfig.getJSONArray("waterfallsDelays");
                            long[] delays = new long[delaysArray.length()];
                            for (int i = 0; i < delaysArray.length(); i++) {
                                delays[i] = (long) (Double.valueOf(String.valueOf(delaysArray.get(i))) * 1000D);
                            }
                            config.setRewardedRequestDelay(delays);
                        } catch (Exception e) {
                            DebugLog.Companion.writeLog("error parsing waterfallsDelays/rewarded: %s ", e.getMessage());
                        }
                    } else {
                        config.setRewardedRequestDelay((long[]) null);
                    }
                    config.setFadsRwSegmentationByAdUnit(parseSegmentedWaterfall(rewardedConfig));
                    config.setDelayStartAfterInitializationRewarded(FAdsWFDelayInitializationMapper.Companion.parsingData(rewardedConfig));
                    config.setUpArrayOfNetworkExpiredRewarded(parseManualExpiration(rewardedConfig));
                }
                // Every flag in this branch is reset in the else branch below, except
                // isBannerAdaptive, which keeps its earlier value when the key or the whole
                // "settings" block is missing.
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
                        config.setIsSelectiveInitEnabled(settingsConfig.getInt("isSelectiveInitEnabled") == 1);
                    } else {
                        config.setIsSelectiveInitEnabled(false);
                    }
                    if (settingsConfig.has("adImpressionDays")) {
                        // -1 is stored when the key is missing, here and in the else branch.
                        config.setAdImpressionDays(settingsConfig.getInt("adImpressionDays"));
                    } else {
                        config.setAdImpressionDays(-1);
                    }
                    if (settingsConfig.has("testModeNetworkIs")) {
                        config.setUpTestModeNetworkIs(settingsConfig.getString("testModeNetworkIs"));
                    } else {
                        config.setUpTestModeNetworkIs("");
                    }
                    if (settingsConfig.has("pauseBeforeShowDebugger")) {
                        // Configured in whole seconds and stored multiplied by 1000: 15 becomes
                        // 15000. The default of 20000 matches 20 seconds.
                        config.setUpMediationTimeOutPauseBeforeShowDebugger(settingsConfig.getInt("pauseBeforeShowDebugger") * 1000);
                    } else {
                        config.setUpMediationTimeOutPauseBeforeShowDebugger(20000);
                    }
                    if (settingsConfig.has("isBannerAdaptive")) {
                        config.setFAdsEnableAdaptiveBanner(settingsConfig.getInt("isBannerAdaptive") == 1);
                    }
                    if (settingsConfig.has("blockBannerTouchesRightSize")) {
                        // The sizes are read as doubles and truncated toward zero: 12.9 becomes
                        // 12.
                        config.setUpBlockBannerTouchesRightSize((int) settingsConfig.getDouble("blockBannerTouchesRightSize"));
                    } else {
                        config.setUpBlockBannerTouchesRightSize(0);
                    }
                    if (settingsConfig.has("blockBannerTouchesLeftSize")) {
                        config.setUpBlockBannerTouchesLeftSize((int) settingsConfig.getDouble("blockBannerTouchesLeftSize"));
                    } else {
                        config.setUpBlockBannerTouchesLeftSize(0);
                    }
                    if (settingsConfig.has("blockBannerTouchesTopSize")) {
                        config.setUpBlockBannerTouchesTopSize((int) settingsConfig.getDouble("blockBannerTouchesTopSize"));
                    } else {
                        config.setUpBlockBannerTouchesTopSize(0);
                    }
                    if (settingsConfig.has("blockBannerTouchesBottomSize")) {
                        config.setUpBlockBannerTouchesBottomSize((int) settingsConfig.getDouble("blockBannerTouchesBottomSize"));
                    } else {
                        config.setUpBlockBannerTouchesBottomSize(0);
                    }
                    if (settingsConfig.has("isNeedPaintOverBordersForBlockedBannerTouchesSize")) {
                        config.isNeedPaintOverBordersForBlockedBannerTouchesSize(
                                settingsConfig.getInt("isNeedPaintOverBordersForBlockedBannerTouchesSize") == 1);
                    } else {
                        config.isNeedPaintOverBordersForBlockedBannerTouchesSize(false);
                    }
                    if (settingsConfig.has("isBlockBannerTouchesAllNetworks")) {
                        config.isNeedEnabledBlockBannerTouchForAllNetwork(settingsConfig.getInt("isBlockBannerTouchesAllNetworks") == 1);
                    } else {
                        config.isNeedEnabledBlockBannerTouchForAllNetwork(false);
                    }
                    if (settingsConfig.has("isNeedCheckConnection")) {
                        config.setUpIsNeedCheckConnectionBeforeStartWF(settingsConfig.getInt("isNeedCheckConnection") == 1);
                    } else {
                        config.setUpIsNeedCheckConnectionBeforeStartWF(false);
                    }
                    if (settingsConfig.has("isImmediatelyEvents")) {
                        config.setUpIsImmediatelyEvents(settingsConfig.getInt("isImmediatelyEvents") == 1);
                    } else {
                        config.setUpIsImmediatelyEvents(false);
                    }
                    if (settingsConfig.has("isEnabledImmediatelyAdjust")) {
                        config.setUpIsImmediatelyAdjustEvents(settingsConfig.getInt("isEnabledImmediatelyAdjust") == 1);
                    } else {
                        // Defaults to true, unlike most event flags here, both when the key is
                        // missing and when "settings" is absent.
                        config.setUpIsImmediatelyAdjustEvents(true);
                    }
                    if (settingsConfig.has("isClickResumeTimeHandler")) {
                        config.setUpIsClickResumeTimeHandler(settingsConfig.getInt("isClickResumeTimeHandler") == 1);
                    } else {
                        config.setUpIsClickResumeTimeHandler(false);
                    }
                    if (settingsConfig.has("isEventBannerExpanded")) {
                        config.setUpIsEventBannerExpanded(settingsConfig.getInt("isEventBannerExpanded") == 1);
                    } else {
                        config.setUpIsEventBannerExpanded(false);
                    }
                    if (settingsConfig.has("isEventRequestStarted")) {
                        config.setUpIsEventRequestStarted(settingsConfig.getInt("isEventRequestStarted") == 1);
                    } else {
                        config.setUpIsEventRequestStarted(false);
                    }
                    // Called with the settings object here and with null in the else branch, so
                    // the mapping always defaults to on with an empty map.
                    parseMapNetworkNames(config, settingsConfig);
                    if (settingsConfig.has("appStoreUrl")) {
                        config.setPubmaticAppStoreUrl(settingsConfig.getString("appStoreUrl"));
                    } else {
                        config.setPubmaticAppStoreUrl("");
                    }
                    if (settingsConfig.has("interstitialReportingThreshold")) {
                        config.setInterstitialReportingThreshold(settingsConfig.getDouble("interstitialReportingThreshold"));
                    } else {
                        config.setInterstitialReportingThreshold(-1.0);
                    }
                    if (settingsConfig.has("isEventExpiredReloaded")) {
                        config.setUpIsEventExpiredAdEnabled(settingsConfig.getInt("isEventExpiredReloaded") == 1);
                    } else {
                        config.setUpIsEventExpiredAdEnabled(false);
                    }
                    if (settingsConfig.has("isExpiredChangeShowEvent")) {
                        config.setUpIsExpiredChangeShowEvent(settingsConfig.getInt("isExpiredChangeShowEvent") == 1);
                    } else {
                        config.setUpIsExpiredChangeShowEvent(false);
                    }
                    if (settingsConfig.has("isBannerViewClickEnabled")) {
                        config.setBannerViewClickEnabled(settingsConfig.getInt("isBannerViewClickEnabled") == 1);
                    } else {
                        config.setBannerViewClickEnabled(false);
                    }
                    if (settingsConfig.has("isDisableAdContentUrl")) {
                        // Inverted: 0 enables content URLs and any other number disables them; a
                        // missing key enables them.
                        config.setAdContentUrlEnabled(settingsConfig.getInt("isDisableAdContentUrl") == 0);
                    } else {
                        config.setAdContentUrlEnabled(true);
                    }
                    // "pfy003" and "vqx566" follow the usual 1-means-true rule and default to
                    // false in both branches.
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
                    parseAudioMuted(settingsConfig, config);
                    parseAnrDetector(settingsConfig, config);
                    parseEventAdLoadFailureInfo(settingsConfig, config);
                    parseAnrWatcherDisable(settingsConfig, config);
                    // These two run last so they see every flag set above; the else branch calls
                    // both with null.
                    FAdsGeneralSettingsParser.INSTANCE.parse(settingsConfig, config);
                    EdgeToEdgeController.Companion.applyEdgeToEdge(settingsConfig, config);
                } else {
                    // Mirrors the defaults of the branch above so that no value from an earlier
                    // load survives when "settings" is absent.
                    config.setEventRevenuePaidBanner(false);
                    config.setEventRevenuePaidInterstitial(false);
                    config.setEventRevenuePaidRewarded(false);
                    config.setEventAssert(false);
                    config.setShouldRewardFallback(false);
                    config.setIsSelectiveInitEnabled(false);
                    config.setAdImpressionDays(-1);
                    config.setAdContentUrlEnabled(true);
                    config.setUpTestModeNetworkIs("");
                    config.setUpIsNeedCheckConnectionBeforeStartWF(false);
                    config.setUpIsImmediatelyEvents(false);
                    config.setUpIsImmediatelyAdjustEvents(true);
                    config.setUpMediationTimeOutPauseBeforeShowDebugger(20000);
                    parseMapNetworkNames(config, null);
                    config.isNeedPaintOverBordersForBlockedBannerTouchesSize(false);
                    config.isNeedEnabledBlockBannerTouchForAllNetwork(false);
                    config.setUpBlockBannerTouchesRightSize(0);
                    config.setUpBlockBannerTouchesLeftSize(0);
                    config.setUpBlockBannerTouchesTopSize(0);
                    config.setUpBlockBannerTouchesBottomSize(0);
                    config.setUpIsClickResumeTimeHandler(false);
                    config.setUpIsEventBannerExpanded(false);
                    config.setUpIsEventRequestStarted(false);
                    config.setPubmaticAppStoreUrl("");
                    config.setInterstitialReportingThreshold(-1.0);
                    config.setUpIsEventExpiredAdEnabled(false);
                    config.setUpIsExpiredChangeShowEvent(false);
                    config.setBannerViewClickEnabled(false);
                    parseAudioMuted(null, config);
                    parseAnrDetector(null, config);
                    parseEventAdLoadFailureInfo(null, config);
                    parseAnrWatcherDisable(null, config);
                    FAdsGeneralSettingsParser.INSTANCE.parse(null, config);
                    EdgeToEdgeController.Companion.applyEdgeToEdge(null, config);
                    config.setRemoteToggle(false);
                    config.setRemoteSwitch(false);
                }
                if (adsConfig.has("bannerDelayLoad")) {
                    // Seconds to milliseconds, truncated: 2.5 becomes 2500. The default 5000
                    // matches 5 seconds.
                    config.setBannerDelayLoad((long) (adsConfig.getDouble("bannerDelayLoad") * 1000.0));
                } else {
                    config.setBannerDelayLoad(5000L);
                }
                if (adsConfig.has("bannerTimeShow")) {
                    config.setBannerShowTime((long) (adsConfig.getDouble("bannerTimeShow") * 1000.0));
                } else {
                    // Default show time of 15000 ms when "bannerTimeShow" is missing.
                    config.setBannerShowTime(15000L);
                }
                if (adsConfig.has("bannerTimeShowExt")) {
                    config.setBannerShowTimeExt(adsConfig.getInt("bannerTimeShowExt") == 1);
                } else {
                    config.setBannerShowTimeExt(false);
                }
                if (adsConfig.has("delayInterstitialInterstitial")) {
                    config.setDelayInterstitial((long) (adsConfig.getDouble("delayInterstitialInterstitial") * 1000.0));
                } else {
                    // Both inter-ad delays default to 1000 ms and are configured in seconds like
                    // the banner values.
                    config.setDelayInterstitial(1000L);
                }
                // Reads its own keys from the selected block; the result replaces any earlier
                // placement delays.
                config.setPlacementsDelayInterstitial(FAdsInterstitialPlacementsDelaysMapper.Companion.mapInterstitialPlacementBlockedByDelay(adsConfig));
                if (adsConfig.has("delayRewardedInterstitial")) {
                    config.setDelayRewarded((long) (adsConfig.getDouble("delayRewardedInterstitial") * 1000.0));
                } else {
                    config.setDelayRewarded(1000L);
                }
                if (adsConfig.has("bannerAdUnit")) {
                    String adUnit = adsConfig.getString("bannerAdUnit");
                    // A refused banner id keeps the earlier one and raises protectionFailed; the
                    // load goes on with the next step.
                    if (AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                        config.setAdUnitBanner(adUnit);
                    } else {
                        DebugLog.Companion.writeLog("[Protection of selective init]: bannerAdUnit failed to get set from config.");
                        protectionFailed.set(true);
                    }
                }
                // Runs after the banner ad unit is stored and before the interstitial ad unit.
                FAdsBannerCascadeFloorMapper.mapper.parseBannersCascade(config, adsConfig);
                if (adsConfig.has("interstitialAdUnit")) {
                    String adUnit = adsConfig.getString("interstitialAdUnit");
                    if (AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                        config.setAdUnitInterstitial(adUnit);
                    } else {
                        DebugLog.Companion.writeLog("[Protection of selective init]: interstitialAdUnit failed to get set from config.");
                        protectionFailed.set(true);
                    }
                }
                // The four interstitial helpers run after interstitialAdUnit is stored; the floor
                // optimization fallback reads that id from the JSON, not from config.
                parseInterstitialFloorOptimization(config, adsConfig);
                parseInterstitialECPMSegmentation(config, adsConfig);
                parseInterstitialExtraWF(config, adsConfig);
                parseInterstitialFastWF(config, adsConfig);
                parseAdSettingsExtra(config, adsConfig);
                if (adsConfig.has("rewardedAdUnit")) {
                    String adUnit = adsConfig.getString("rewardedAdUnit");
                    if (AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                        config.setAdUnitRewarded(adUnit);
                    } else {
                        DebugLog.Companion.writeLog("[Protection of selective init]: rewardedAdUnit failed to get set from config.");
                        protectionFailed.set(true);
                    }
                }
                // Runs after the rewarded ad unit is stored; parseRewardedExtra follows and can
                // abort the load with a JSONException.
                parseSelectiveInitBlock(config, adsConfig);
                parseRewardedExtra(config, adsConfig);
                if (adsConfig.has("isCreativeDebuggerEnabled")) {
                    config.setCreativeDebuggerEnabled(adsConfig.getInt("isCreativeDebuggerEnabled") == 1);
                } else {
                    // Creative debugger and single banner view default to on when their keys are
                    // missing; the mediation debugger defaults to off.
                    config.setCreativeDebuggerEnabled(true);
                }
                if (adsConfig.has("isShowMediationDebugger")) {
                    config.setShowMediationDebugger(adsConfig.getInt("isShowMediationDebugger") == 1);
                } else {
                    config.setShowMediationDebugger(false);
                }
                if (adsConfig.has("isSingleBannerView")) {
                    config.setSingleViewBanner(adsConfig.getInt("isSingleBannerView") == 1);
                } else {
                    config.setSingleViewBanner(true);
                }
                try {
                    // Both steps share one try, so a failure in the bidder mapping also skips the
                    // network initializer after it, and only a log line remains.
                    BiddersConfigMapper.transform(config, adsConfig);
                    AmazonNetwork.initializeAmazonParams(config);
                } catch (Exception e) {
                    DebugLog.Companion.writeLog("error parsing AMAZON: %s ", e.getMessage());
                }
                // Receives the config after ad units and bidders are set, but before user
                // reporting is mapped and before setInit.
                DalvaVelInitializer.INSTANCE.loadConfigAsync(config);
                if (adsConfig.has("filter_events")) {
                    try {
                        // Rule errors are logged and do not stop the load.
                        FAdsEventFilter.parseRules(adsConfig.getJSONArray("filter_events"));
                    } catch (Exception e) {
                        DebugLog.Companion.writeLog("error parsing filter_events: %s ", e.getMessage());
                    }
                }
            }
            // Receives both the selected block and the root object, so it can read keys outside
            // the selected block.
            FadsUserReportingMapper.Companion.map(adsConfig, root, config);
            config.setInit(true);
            callback.invoke();
            return config;
        } catch (JSONException e) {
            String message;
            // The whole JSON text is replaced with "json" when it appears inside the message,
            // keeping the config itself out of the event; an empty config string is left as is.
            if (e.getMessage() != null && e.getMessage().contains(configJson) && !configJson.isEmpty()) {
                message = e.getMessage().replace(configJson, "json");
            } else {
                message = e.getMessage();
            }
            DebugLog.Companion.writeLog("error parsing file: %s ", message);
            int length = message.length();
            int maxLength = FAdsConfigUtils.maxStringLength;
            // Example: with maxStringLength 100, a 150-character message keeps its first 100
            // characters, then is lower-cased with an English locale and prefixed with
            // "error_json_parse_".
            String shortMessage = length > maxLength ? message.substring(0, maxLength) : message;
            // Writes into the shared map that buildInitParams filled earlier in this call, so the
            // error event carries the usual init keys plus "state" and "config_id".
            HashMap params = FAdsConfigUtils.initParams;
            params.put("state", "error_json_parse_" + shortMessage.toLowerCase(Locale.ENGLISH));
            params.put("config_id", "errorParseJson");
            if (listener != null) {
                listener.FAdsEvent("ad_initialized", params, FAdsEventPriority.DEFAULT.getValue());
            }
            return config;
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("error parsing file: %s ", e.getMessage());
            HashMap params = FAdsConfigUtils.initParams;
            params.put("state", "error_json_parse_global");
            params.put("config_id", "errorParseJson");
            if (listener != null) {
                listener.FAdsEvent("ad_initialized", params, FAdsEventPriority.DEFAULT.getValue());
            }
            return config;
        }
    }

    /**
     * Reads floors from "fl" and ad unit ids from "au"; there must be exactly one more floor than
     * ad units. Ad unit i receives floors[i+1] then floors[i]. Example: fl [5,3,1], au [A,B] gives
     * (3.0, 5.0, A) and (1.0, 3.0, B). A missing "seg" or any parse error returns null.
     */
    private static CopyOnWriteArrayList parseSegmentedWaterfall(JSONObject blockConfig) {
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
                        // One refused ad unit discards the whole segmentation by returning null;
                        // unlike the top-level ad units, protectionFailed is not raised here.
                        if (!AppLovinSdkWrapper.Companion.isAdUnitAllowed(adUnit)) {
                            return null;
                        }
                        adUnits.add(adUnit);
                    }
                }
                CopyOnWriteArrayList segments = null;
                // A size mismatch logs and returns null.
                if (isSegmentSizeValid(floors, adUnits)) {
                    segments = new CopyOnWriteArrayList<>();
                    // Each ad unit is bounded by two neighbouring floors.
                    for (int i = 0; i < adUnits.size(); i++) {
                        segments.add(new SegmentationByAdUnitParams(floors.get(i + 1).doubleValue(), floors.get(i).doubleValue(),
                                adUnits.get(i)));
                    }
                } else {
                    DebugLog.Companion.writeLog("[Segmentation WF by adUnit] error parsing: array size comparison condition is not met");
                }
                return segments;
            } catch (Exception e) {
                DebugLog.Companion.writeLog("[Segmentation WF by adUnit] error parsing: %s ", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * apply() writes to disk in the background; the in-memory value is gone once this returns.
     * Errors are logged and ignored.
     */
    public static void removeKey(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            sharedPrefs.edit().remove(key).apply();
        } catch (Exception e) {
            DebugLog.Companion.writeLog("removeKey error %s ", e.getLocalizedMessage());
        }
    }

    /**
     * On API 30 and later the current window bounds decide, and a square window counts as
     * portrait; earlier versions compare the configuration orientation with 2, the landscape
     * constant. A null Activity, a null window manager or metrics, or an exception all yield
     * false.
     */
    public static boolean isLandscape(Activity activity) {
        boolean landscape = false;
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
        // Only the value 2 counts; undefined or square orientations report portrait.
        return configuration != null && configuration.orientation == 2;
    }

    /**
     * Mode 0 is private mode. Only the first call's Activity is used; later calls do nothing once
     * the handle exists.
     */
    public static void initPreferences(Activity activity) {
        if (sharedPrefs == null) {
            sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
        }
    }

    /**
     * Returns "" both for a missing key and for a read error, so absence and an empty value look
     * the same; hasKey tells them apart.
     */
    public static String readString(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            return sharedPrefs.getString(key, "");
        } catch (Exception e) {
            DebugLog.Companion.writeLog("readStringx error %s ", e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Prefers the copy in internal storage named "FAdsConfigV3" and falls back to the bundled
     * asset of the same name. Lines are joined without separators, which suits both JSON and
     * Base64 text. A read error keeps what was read so far, and the text is always passed through
     * decryptConfig.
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
            // If both opens fail, the outer catch leaves the builder empty, and that empty text
            // still goes through decryptConfig.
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
            // The reader is closed in finally so the file handle is released even when reading
            // fails partway; a close error is ignored.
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
     * Missing keys and read errors both yield false.
     */
    public static boolean readBool(Activity activity, String key) {
        boolean value = false;
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            value = sharedPrefs.getBoolean(key, false);
        } catch (Exception e) {
            DebugLog.Companion.writeLog("readBool error %s ", e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Pixel width divided by density, truncated: 1080 px at density 2.75 gives 392.7, returned as
     * 392.
     */
    public static int getScreenWidthDp(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    /**
     * Only forwards to InterstitialCascadeMapper; loadAdConfig calls it after the fast waterfall
     * block.
     */
    private static void parseAdSettingsExtra(FAdsParams config, JSONObject adsConfig) {
        InterstitialCascadeMapper.Companion.applyInterstitialCascade(config, adsConfig);
    }

    /**
     * Each entry needs a non-empty "network" and an "expiredInMinutes" value other than exactly
     * -1.0; other entries are skipped. Example:
     * [{"network":"X","expiredInMinutes":30},{"network":""}] keeps one entry. An empty result, a
     * missing array or any exception returns null, never an empty list.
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
                        // Minutes are converted to milliseconds by FAdsTimeUtils before being
                        // stored in NetworkExpired.
                        expirations.add(new NetworkExpired(network, FAdsTimeUtils.minutesToMillis(expiredInMinutes)));
                    }
                }
                if (!expirations.isEmpty()) {
                    return expirations;
                }
            }
            return null;
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("error parsing parseManualExpirationBlock: %s ", e.getMessage());
            return null;
        }
    }

    /**
     * A missing key and a read error both give "unknown"; an explicit JSON null gives null. The
     * result is stored on config and also returned for the log line.
     */
    private static String parseConfigIdInternal(JSONObject root, FAdsParams config) {
        String configId;
        if (root.has("configIdInternal")) {
            try {
                if (!root.isNull("configIdInternal")) {
                    configId = root.getString("configIdInternal");
                } else {
                    configId = null;
                }
            } catch (JSONException e) {
                DebugLog.Companion.writeLog("error parsing hash config: %s ", e.getMessage());
                configId = "unknown";
            }
        } else {
            configId = "unknown";
        }
        config.setHashConfig(configId);
        return configId;
    }

    /**
     * The first check is implied by the second; together they require floors = ad units + 1.
     * Example: one floor and no ad units passes, and parseSegmentedWaterfall then returns an empty
     * list instead of null.
     */
    private static boolean isSegmentSizeValid(List floors, List adUnits) {
        return floors.size() > adUnits.size() && floors.size() - adUnits.size() == 1;
    }

    /**
     * Clears and refills the shared map on every call, so "state" and other keys from an earlier
     * error event are removed. If any lookup throws, the keys written before it stay, the rest are
     * missing, and the partial map is still returned.
     */
    public static HashMap buildInitParams(Activity activity, String abGroupName, FAdsParams config) {
        try {
            HashMap params = FAdsConfigUtils.initParams;
            params.clear();
            params.put("mediation", mediationVersion);
            params.put("user_id", config.getUserId());
            params.put("sdk_version", "1.9.7");
            params.put("ab_group_name", abGroupName);
            params.put("udgid", deviceIdProvider.provideKey(activity));
            params.put("connection", NetworkState.getConnectionType(activity, false));
            // The WebView version is cut to maxStringLength characters.
            params.put("webview", truncateToMax(WebViewInfo.Companion.getWebViewVersion(activity)));
            params.put("consent_state", getConsentState(activity));
            // launchCount is read, not raised, here; only loadAdConfig raises it.
            params.put("type", FAdsConfigUtils.launchCount.get() == 1 ? "launch" : "normal");
            params.put("config_id", config.getHashConfig());
        } catch (Exception e) {
            DebugLog.Companion.writeLog("Ad Config initParams error: %s ", e.getLocalizedMessage());
        }
        return FAdsConfigUtils.initParams;
    }

    /**
     * Text whose first character is '{' is treated as plain JSON and returned unchanged; anything
     * else is decoded with the package name as key. Null input, empty input and decode failures
     * all end as an empty string.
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
     * apply() commits asynchronously; readBool sees the new value immediately through the same
     * handle.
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
            DebugLog.Companion.writeLog("storeBool error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Distinguishes a stored empty or false value from a missing key; errors report false.
     */
    public static boolean hasKey(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            return sharedPrefs.contains(key);
        } catch (Exception e) {
            DebugLog.Companion.writeLog("checkIfFlagExistOnDisk error %s ", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Same write path as storeBool: the handle is created on first use and the write is applied
     * asynchronously.
     */
    public static void storeString(Activity activity, String key, String value) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences("fads_storage", 0);
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            DebugLog.Companion.writeLog("storeString error %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Deletes only the cached copy in internal storage; the bundled asset stays, so readConfigFile
     * falls back to it afterwards. Returns false when the file is missing, is a directory, or
     * cannot be deleted.
     */
    public static boolean clearConfigCache(Context context) {
        try {
            File file = new File(context.getFilesDir(), "FAdsConfigV3");
            if (file.exists() && !file.isDirectory()) {
                boolean deleted = file.delete();
                if (deleted) {
                    DebugLog.Companion.writeLog("cache cleared");
                }
                return deleted;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only forwards to the SDK wrapper's conversion.
     */
    public static int toPixels(Context context, int dp) {
        return AppLovinSdkWrapper.Companion.convertDpToPx(context, dp);
    }

    /**
     * Converts revenue to plain decimal text: 1.0E-4 becomes "0.00010", avoiding scientific
     * notation. Zero, negative and NaN values give "0". When the result is "0" and the network is
     * not "APPLOVIN_DIRECTSOLD" (any case), an "ads_error" event is sent; the revenue text is
     * returned whether or not a listener exists. Synchronized on the class.
     */
    public static synchronized String sendImpressionData(FAdsApplovinMaxListener listener, double value, String adUnitId,
            String network) {
        String revenue = "0";
        if (network == null) {
            // A null network becomes "unknown", so the comparison and the remap below never see
            // null.
            network = "unknown";
        }
        try {
            if (value > 0.0) {
                revenue = BigDecimal.valueOf(value).toString();
            } else {
                revenue = "0";
            }
            DebugLog.Companion.writeLog("imp list: sendImpressionData revenue= %s ", revenue);
        } catch (Exception e) {
            DebugLog.Companion.writeLog("imp list: Error, impression data adUnitId= %s %s %s %s %s", adUnitId, ":\n", revenue,
                    ":\n", e.getLocalizedMessage());
            revenue = "0";
        }
        if (listener != null) {
            // A zero revenue from the excluded network is treated as expected and sends no event.
            if (revenue.equals("0") && !network.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
                HashMap<String, String> params = new HashMap<>();
                try {
                    putMediation(params);
                    params.put("revenue", revenue);
                    params.put("value", String.valueOf(value));
                    params.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
                } catch (Exception e) {
                    DebugLog.Companion.writeLog("App_assert error %s ", e.getLocalizedMessage());
                }
                // Added outside the try so the event always carries "error", even if building the
                // other parameters failed.
                params.put("error", "error parsing revenue value");
                listener.FAdsEvent("ads_error", params, FAdsEventPriority.DEFAULT.getValue());
            }
            return revenue;
        }
        return revenue;
    }

    /**
     * Example: with maxStringLength 100, a 120-character string keeps its first 100 characters;
     * null and shorter strings come back unchanged.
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
     * Posts the update as a task to the scheduler; when immediate is false the task first sleeps
     * 50 ms on the scheduler's thread. A null context or scheduler posts nothing, and errors
     * inside the task are only logged.
     */
    public static void runConnectionCheck(Context context, TaskScheduler handler, boolean immediate) {
        if (handler != null && context != null) {
            handler.post(new Function0() {
                @Override
                public Unit invoke() {
                    try {
                        if (!immediate) {
                            Thread.sleep(50L);
                        }
                        NetworkState.updateConnectionType(context);
                    } catch (Throwable e) {
                        DebugLog.Companion.writeLog("updateTypeOfConnection error: %s ", e.getLocalizedMessage());
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Null and empty strings are skipped; whitespace-only values are still stored.
     */
    public static void putIfNotEmpty(Map map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * ~0xffffff masks the top byte and the unsigned shift keeps alpha in 0..255 instead of going
     * negative. Example: 0x80FF4020 gives [128, 255, 64, 32].
     */
    public static int[] splitArgb(int color) {
        return new int[]{(~0xffffff & color) >>> 24, (0xff0000 & color) >> 16, (0xff00 & color) >> 8, color & 0xff};
    }

    /**
     * "unknown" unless a consent record exists, then "granted" or "notGranted"; any error keeps
     * "unknown".
     */
    private static String getConsentState(Activity activity) {
        String state = "unknown";
        try {
            ConsentState consent = ServiceLocator.Companion.getInstance(activity).getConsentState();
            if (consent.hasConsentRecord()) {
                state = consent.isConsentGranted() ? "granted" : "notGranted";
            }
        } catch (Throwable e) {
            DebugLog.Companion.writeLog("getFadsConsentState error: %s ", e.getLocalizedMessage());
        }
        return state;
    }

    /**
     * Synchronized on the class, like putUserId and sendImpressionData; a null map is ignored.
     */
    public static synchronized void putMediation(Map map) {
        if (map != null) {
            map.put("mediation", mediationVersion);
        }
    }

    /**
     * Writes the upper-case key "USER_ID", unlike the "user_id" key in initParams; null or blank
     * ids add nothing.
     */
    public static synchronized void putUserId(Map map, FAdsParams config) {
        if (map != null && config != null) {
            String userId = config.getUserId();
            if (userId != null && !userId.isBlank()) {
                map.put("USER_ID", userId);
            }
        }
    }

    /**
     * Stateless decoder used by decryptConfig, which supplies the package name as the key.
     */
    public abstract static class ConfigDecoder {
        // Base64-decodes the input, then XORs it with the key bytes.
        public static String decodeWithKey(String encoded, String key) {
            byte[] bytes;
            try {
                // UTF-8 bytes are used when available, with the platform default charset as
                // fallback.
                bytes = encoded.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = encoded.getBytes();
            }
            byte[] decoded;
            try {
                // Flag 0 is Base64.DEFAULT; malformed input is logged and becomes an empty array,
                // which decodes to an empty string.
                decoded = Base64.decode(bytes, 0);
            } catch (Exception e) {
                e.printStackTrace();
                decoded = new byte[0];
            }
            try {
                // The key and the result both use the platform default charset; any failure is
                // printed and yields an empty string.
                return new String(xorBytes(decoded, key.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * The key repeats cyclically: with a 3-byte key, data byte 4 is combined with key byte 1.
         * Applying the same key twice returns the original bytes.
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
