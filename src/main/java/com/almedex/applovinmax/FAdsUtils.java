/*
 * Parses the JSON ad configuration into an FAdsParams object, and also holds helpers for
 * SharedPreferences storage, event parameter maps, screen units, colors and reading the stored
 * config file. initParams is the main path. It builds the shared "ad_initialized" parameter map,
 * selects the block for the ad key and device type, then fills params section by section through
 * the private extract and parse helpers and the external mappers. Only on success does it mark
 * params initialized and run the callback. The static event map, the launch counter, the
 * isPartialUsageConfig flag and the lazily opened preferences are shared by every call.
 * readFromFile loads the config text from internal storage or assets and passes it through
 * decodeString, which returns plain JSON unchanged and otherwise applies a Base64 and XOR step
 * keyed by the package name.
 */
package com.almedex.applovinmax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.almedex.applovinmax.mibefen.data.FAdsAppHabrMapper;
import com.almedex.applovinmax.banner.data.FAdsBannerExtraMapper;
import com.almedex.applovinmax.banner.data.FAdsBannerMapper;
import com.almedex.applovinmax.cmp.injection.FAdsApplovinMaxServiceLocator;
import com.almedex.applovinmax.delaywfinitialization.FAdsWFDelayInitializationMapper;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingMapper;
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialFloorOptimizationModel;
import com.almedex.applovinmax.logs.LogManager;
import com.almedex.applovinmax.mappers.FAdsInterstitialMapper;
import com.almedex.applovinmax.mappers.FAdsInterstitialPlacementsDelaysMapper;
import com.almedex.applovinmax.mappers.FAdsRewardedMapper;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import com.almedex.applovinmax.networks.bidmachine.BidMachineNetwork;
import com.almedex.applovinmax.segmentation.byadunit.SegmentationByAdUnitParams;
import com.almedex.applovinmax.system.FAdsDeviceModuleKt;
import com.almedex.applovinmax.usecases.expired.NetworkExpired;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All members are static, so the class serves as a namespace of helpers; the annotation marks it
 * public only for tests.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class FAdsUtils {

    /**
     * Thin wrapper so package code can log through LogManager with printf-style arguments.
     */
    static void writeLogs(String message, Object... args) {
        LogManager.Companion.writeLogs(message, args);
    }

    /**
     * Name used both for the config file in app-internal storage and for the bundled asset
     * fallback read in readFromFile; clearCache deletes only the internal copy.
     */
    private static final String FILE_CONFIG = "FAdsConfigV3";
    /**
     * Accepts the 8-4-4-4-12 hexadecimal UUID layout in either letter case, with an optional
     * opening brace and an optional closing brace checked independently;
     * "123e4567-e89b-12d3-a456-426614174000" matches, while the same text without dashes does not.
     */
    private static final Pattern UUID_REGEX_PATTERN = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");
    public static final double DEFAULT_PARAM_VALUE_DOUBLE = -1d;
    public static final String DEFAULT_PARAM_VALUE_STR = "";
    public static final long DEFAULT_EMPTY_LONG = 0L;
    public static final double DEFAULT_EMPTY_DOUBLE = 0.0d;
    /**
     * Returned by readInt when a key is missing or reading fails.
     */
    public static final int DEFAULT_PARAM_VALUE = -1;
    /**
     * Top-level key of the config JSON whose value extractConfigId stores as the hash config.
     */
    public static final String CONFIG_ID_KEY = "configIdInternal";
    /**
     * Fallback config id used when the top-level configIdInternal key is absent or its value
     * cannot be read.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static final String CONFIG_ID_VALUE_NOT_AVAILABLE = "unknown";
    /**
     * Sent as the "mediation" event parameter by createParamsForAdInitializedEvent and
     * setMediationVersionV3; it is not final, so a change here alters every later event.
     */
    protected static String VERSION_MEDIATION = "v3";
    /**
     * Opened lazily from the first Activity passed to any storage helper and then reused; every
     * accessor repeats the null check, so none of them depends on initPersistanceStorage having
     * run first.
     */
    private static SharedPreferences prefs;
    /**
     * Single shared parameter map for the "ad_initialized" event.
     * createParamsForAdInitializedEvent clears and refills it, and the error paths of initParams
     * add "state" and "config_id" to the same instance before firing the event, so a listener that
     * keeps the reference sees it change on the next initialization.
     */
    private static final HashMap<String, String> map = new HashMap<>();
    private static final UserManagerAPI userManager = UserManager.INSTANCE;
    /**
     * Counts calls to initParams; it is incremented before the event map is built, so the first
     * call sees 1 and reports type "launch" and every later call reports "normal".
     */
    private static final AtomicInteger isFirstLaunchInitialization = new AtomicInteger();
    /**
     * Reset to false at the start of each initParams and set to true whenever a configured ad unit
     * is rejected by isPossibleUseAdUnit, so callers can tell that only part of the config was
     * applied.
     */
    public static final AtomicBoolean isPartialUsageConfig = new AtomicBoolean(false);
    /**
     * Character limit for event parameter values: the JSON error text in initParams and the
     * WebView version via getMaxAllowedStringForFirebase are cut to this length.
     */
    protected static int MAX_LENGTH_PARAMS = 100;

    // =============================================================================================
    // ========================================Work with json=======================================
    // =============================================================================================

    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        // Converts one JSON object to a flat string map. Each value goes through fromJson and then
        // String.valueOf, so nested objects and arrays end up as their Map or List text and JSON
        // null becomes the string "null"; {"a":{"b":1}} gives a -> "{b=1}".
        Map<String, String> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            String value = String.valueOf(fromJson(object.get(key)));
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts a JSON array element by element through fromJson, keeping nested maps and lists as
     * objects; only toMap flattens values to text.
     */
    private static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * Recursion point shared by toMap and toList: JSONObject.NULL becomes Java null, objects and
     * arrays recurse, and numbers, strings and booleans are returned as they are.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    /**
     * Always writes a value into params: "unknown" when the key is absent or reading it throws,
     * null when the key holds JSON null, otherwise the string itself. The same value is returned
     * for logging.
     */
    private static String extractConfigId(@NonNull JSONObject jsonConfig, @NonNull FAdsParams params) {
        String hashConfig = CONFIG_ID_VALUE_NOT_AVAILABLE;
        if (jsonConfig.has(CONFIG_ID_KEY)) {
            try {
                hashConfig = jsonConfig.isNull(CONFIG_ID_KEY) ? null : jsonConfig.getString(CONFIG_ID_KEY);
            } catch (JSONException error) {
                LogManager.Companion.writeLogs("error parsing hash config: %s ", error.getMessage());
            }
        }
        params.setHashConfig(hashConfig);
        return hashConfig;
    }

    /**
     * Fills params from the raw config text and returns the same params instance. Any
     * JSONException or other Throwable aborts the parse, skips setInit and the callback, and sends
     * "ad_initialized" with an error state instead. Most sections reset their values to defaults
     * when their keys are absent, so a repeated call does not keep settings from an earlier
     * config.
     */
    public static FAdsParams initParams(
            Activity activity,
            FAdsParams params,
            String config,
            String adKey,
            String ABGroup,
            FAdsApplovinMaxListener listener,
            final FAdsFunctionalInterfaces.ActionFunction function) {
        // Cleared first so the flag describes only this config; the ad unit checks below may set
        // it again.
        isPartialUsageConfig.set(false);
        // A null or empty ad key falls back to "ads", the top-level key the config block is read
        // from.
        if (adKey == null || adKey.isEmpty()) adKey = "ads";
        final String finalAdKey = adKey;
        try {
            // The thread name is looked up only when params logging is already on; otherwise an
            // empty string is logged.
            final String threadName = params.isLog() ? Thread.currentThread().getName() : "";
            LogManager.Companion.writeLogs("v3 ad key: %s, threadName: %s ", finalAdKey, threadName);
            LogManager.Companion.writeLogs("v3 ad config: %s ", config);
            // Must run before createParamsForAdInitializedEvent, which reads the counter to choose
            // between "launch" and "normal".
            isFirstLaunchInitialization.incrementAndGet();
            // Builds the shared event map before parsing, so the error branches below add their
            // state fields to an already filled map even when parsing fails on the next line.
            createParamsForAdInitializedEvent(activity, ABGroup, params);
            // A missing block for the ad key makes getJSONObject throw, which lands in the
            // JSONException branch and reports the error event instead of initializing.
            JSONObject configJson = new JSONObject(config);
            JSONObject json = configJson.getJSONObject(finalAdKey);
            // Reads the id from the top-level object, not from the selected block, and stores it
            // in params.
            String hashConfig = extractConfigId(configJson, params);
            LogManager.Companion.writeLogs("v3 ad hash config: %s ", hashConfig);
            // Supports configs where the ad key wraps a further "ads" object; the inner one is
            // used when present.
            if (json.has("ads")) {
                json = json.getJSONObject("ads");
            }
            if (json != null) {
                // A tablet uses "tablet" if it exists, otherwise "phone" if it exists. When
                // neither exists the current block is used directly, so a config without a device
                // split also works.
                if (params.isTablet() && json.has("tablet")) {
                    json = json.getJSONObject("tablet");
                } else if (json.has("phone")) {
                    json = json.getJSONObject("phone");
                }
                LogManager.Companion.writeLogs("Ad Config: \n %s ", json);
                if (json.has("log")) {
                    // ORed with the current value: the config can switch logging on, but logging
                    // already enabled in params stays on even when the config says 0.
                    params.setLog(params.isLog() || json.getInt("log") == 1);

                    LogManager.Companion.isLogEnabled(params.isLog());
                }
                // Wrapped separately so a malformed loggingState value loses only this setting
                // instead of aborting the whole parse.
                try {
                    if (json.has("loggingState")) {
                        boolean isNeedLog = json.getInt("loggingState") == 1;
                        FAdsLogger.setNeedStateLog(isNeedLog);
                    }
                } catch (Exception e) {
                    LogManager.Companion.writeLogs("loggingState error: %s ", e.getLocalizedMessage());
                }
                if (json.has("banner")) {
                    JSONObject banner = json.getJSONObject("banner");
                    // Values are seconds as floats; when absent the delay is set to 0, so a value
                    // from an earlier config is not kept.
                    if (banner.has("delayLongWaterfall")) {
                        params.setBannerLongWaterfall((float) banner.getDouble("delayLongWaterfall"));
                    } else {
                        params.setBannerLongWaterfall(0);
                    }
                    if (banner.has("delayLongRequest")) {
                        params.setBannerLongRequest((float) banner.getDouble("delayLongRequest"));
                    } else {
                        params.setBannerLongRequest(0);
                    }
                    // Each entry is read as text and parsed as a double, so numbers and numeric
                    // strings both work, and seconds become milliseconds: [0.5, "2"] gives {500,
                    // 2000}. A bad entry skips the setter and only logs, leaving the earlier value
                    // in params.
                    if (banner.has("waterfallsDelays")) {
                        try {
                            JSONArray temp = banner.getJSONArray("waterfallsDelays");
                            long[] delays = new long[temp.length()];
                            for (int x = 0; x < temp.length(); x++) {
                                String strValue = String.valueOf(temp.get(x));
                                delays[x] = (long) (Double.valueOf(strValue) * 1000D);
                            }
                            params.setBannerRequestDelay(delays);
                        } catch (Exception e) {
                            LogManager.Companion.writeLogs("error parsing waterfallsDelays/banner: %s ", e.getMessage());
                        }
                    } else {
                        params.setBannerRequestDelay(null);
                    }
                    // Null when the block has no usable "seg" section; see
                    // parseSegmentationByAdUnit.
                    params.setFadsBannerSegmentationByAdUnit(parseSegmentationByAdUnit(banner));
                    params.setDelayStartAfterInitializationBanner(
                            FAdsWFDelayInitializationMapper.Companion.parsingData(banner)
                    );
                    FAdsBannerMapper.Companion.parseBanner(activity, params, banner);
                }
                // Reads from the device block itself rather than from "banner", so it runs whether
                // or not a banner section exists.
                FAdsBannerExtraMapper.Companion.parse(params, json);
                if (json.has("interstitial")) {
                    JSONObject interstitial = json.getJSONObject("interstitial");
                    // Runs first in the interstitial section and catches its own errors, calling
                    // the mappers with null after a failure so the rest of the section is still
                    // parsed.
                    parseInterstitialSettingsBlock(params, interstitial);
                    if (interstitial.has("delayLongWaterfall")) {
                        params.setInterstitialLongWaterfall(
                                (float) interstitial.getDouble("delayLongWaterfall")
                        );
                    } else {
                        params.setInterstitialLongWaterfall(0);
                    }
                    if (interstitial.has("delayLongRequest")) {
                        params.setInterstitialLongRequest(
                                (float) interstitial.getDouble("delayLongRequest")
                        );
                    } else {
                        params.setInterstitialLongRequest(0);
                    }
                    // Same seconds-to-milliseconds conversion as for banner: [1, 1.5] becomes
                    // {1000, 1500}.
                    if (interstitial.has("waterfallsDelays")) {
                        try {
                            JSONArray temp = interstitial.getJSONArray("waterfallsDelays");
                            long[] delays = new long[temp.length()];
                            for (int x = 0; x < temp.length(); x++) {
                                String strValue = String.valueOf(temp.get(x));
                                delays[x] = (long) (Double.valueOf(strValue) * 1000D);
                            }
                            params.setInterstitialRequestDelay(delays);
                        } catch (Exception e) {
                            LogManager.Companion.writeLogs("error parsing waterfallsDelays/interstitial: %s ", e.getMessage());
                        }
                    } else {
                        params.setInterstitialRequestDelay(null);
                    }
                    params.setFadsInterSegmentationByAdUnit(parseSegmentationByAdUnit(interstitial));
                    params.setDelayStartAfterInitializationInterstitial(FAdsWFDelayInitializationMapper.Companion.parsingData(interstitial));
                    // Null when the block has no usable manualExpiration entries.
                    params.setUpArrayOfNetworkExpiredInterstitial(parseManualExpirationBlock(interstitial));
                }
                if (json.has("rewarded")) {
                    JSONObject rewarded = json.getJSONObject("rewarded");
                    parseRewardedSettingsBlock(params, rewarded);
                    if (rewarded.has("delayLongWaterfall")) {
                        params.setRewardedLongWaterfall((float) rewarded.getDouble("delayLongWaterfall"));
                    } else {
                        params.setRewardedLongWaterfall(0);
                    }
                    if (rewarded.has("delayLongRequest")) {
                        params.setRewardedLongRequest((float) rewarded.getDouble("delayLongRequest"));
                    } else {
                        params.setRewardedLongRequest(0);
                    }
                    // Same conversion as for the other two ad types: [3] becomes {3000}.
                    if (rewarded.has("waterfallsDelays")) {
                        try {
                            JSONArray temp = rewarded.getJSONArray("waterfallsDelays");
                            long[] delays = new long[temp.length()];
                            for (int x = 0; x < temp.length(); x++) {
                                String strValue = String.valueOf(temp.get(x));
                                delays[x] = (long) (Double.valueOf(strValue) * 1000D);
                            }
                            params.setRewardedRequestDelay(delays);
                        } catch (Exception e) {
                            LogManager.Companion.writeLogs("error parsing waterfallsDelays/rewarded: %s ", e.getMessage());
                        }
                    } else {
                        params.setRewardedRequestDelay(null);
                    }
                    params.setFadsRwSegmentationByAdUnit(parseSegmentationByAdUnit(rewarded));
                    params.setDelayStartAfterInitializationRewarded(
                            FAdsWFDelayInitializationMapper.Companion.parsingData(rewarded)
                    );
                    params.setUpArrayOfNetworkExpiredRewarded(parseManualExpirationBlock(rewarded));
                }
                // Flags in this section use the integer convention 1 = on, any other number = off.
                // A missing key resets the flag to its default, which is false except where a
                // branch below sets true.
                if (json.has("settings")) {
                    JSONObject settings = json.getJSONObject("settings");
                    if (settings.has("isEventRevenuePaidBanner")) {
                        boolean isEventRevenuePaidBanner = settings.getInt("isEventRevenuePaidBanner") == 1;
                        params.setEventRevenuePaidBanner(isEventRevenuePaidBanner);
                    } else {
                        params.setEventRevenuePaidBanner(false);
                    }

                    if (settings.has("isEventRevenuePaidInterstitial")) {
                        boolean isEventRevenuePaidInterstitial = settings.getInt("isEventRevenuePaidInterstitial") == 1;
                        params.setEventRevenuePaidInterstitial(isEventRevenuePaidInterstitial);
                    } else {
                        params.setEventRevenuePaidInterstitial(false);
                    }

                    if (settings.has("isEventRevenuePaidRewarded")) {
                        boolean isEventRevenuePaidRewarded = settings.getInt("isEventRevenuePaidRewarded") == 1;
                        params.setEventRevenuePaidRewarded(isEventRevenuePaidRewarded);
                    } else {
                        params.setEventRevenuePaidRewarded(false);
                    }

                    if (settings.has("isEventAssert")) {
                        params.setEventAssert(settings.getInt("isEventAssert") == 1);
                    } else {
                        params.setEventAssert(false);
                    }

                    if (settings.has("isShouldRewardFallback")) {
                        boolean shouldRewardFallback = settings.getInt("isShouldRewardFallback") == 1;
                        params.setShouldRewardFallback(shouldRewardFallback);
                    } else {
                        params.setShouldRewardFallback(false);
                    }
                    if (settings.has("isSelectiveInitEnabled")) {
                        boolean isSelectiveInitEnabled = settings.getInt("isSelectiveInitEnabled") == 1;
                        params.setIsSelectiveInitEnabled(isSelectiveInitEnabled);
                    } else {
                        params.setIsSelectiveInitEnabled(false);
                    }

                    // Unlike most flags here, this one defaults to true when the key is absent.
                    if (settings.has("isCustomAdImpressionEnabled")) {
                        boolean isCustomAdImpressionEnabled = settings.getInt("isCustomAdImpressionEnabled") == 1;
                        params.setIsCustomAdImpressionEnabled(isCustomAdImpressionEnabled);
                    } else {
                        params.setIsCustomAdImpressionEnabled(true);
                    }
                    // Passed through unchanged; an empty string when absent.
                    if (settings.has("testModeNetworkIs")) {
                        params.setUpTestModeNetworkIs(settings.getString("testModeNetworkIs"));
                    } else {
                        params.setUpTestModeNetworkIs("");
                    }
                    if (settings.has("pauseBeforeShowDebugger")) {
                        // Seconds in the config, milliseconds in params: 3 becomes 3000. The
                        // debugger pause constant is used when the key is missing.
                        params.setUpMediationTimeOutPauseBeforeShowDebugger(settings.getInt("pauseBeforeShowDebugger") * 1000);
                    } else {
                        params.setUpMediationTimeOutPauseBeforeShowDebugger(FadsApplovinNetworkKt.MEDIATION_DEBUGGER_PAUSE);
                    }
                    // There is no else branch: when the key is missing, the adaptive-banner
                    // setting keeps whatever value params already had, unlike the neighbouring
                    // settings.
                    if (settings.has("isBannerAdaptive")) {
                        params.setFAdsEnableAdaptiveBanner(settings.getInt("isBannerAdaptive") == 1);
                    }
                    if (settings.has("blockBannerTouchesRightSize")) {
                        // Sizes may be fractional in the config but are truncated toward zero, so
                        // 12.9 becomes 12; each side defaults to 0.
                        params.setUpBlockBannerTouchesRightSize((int) settings.getDouble("blockBannerTouchesRightSize"));
                    } else {
                        params.setUpBlockBannerTouchesRightSize(0);
                    }
                    if (settings.has("blockBannerTouchesLeftSize")) {
                        params.setUpBlockBannerTouchesLeftSize((int) settings.getDouble("blockBannerTouchesLeftSize"));
                    } else {
                        params.setUpBlockBannerTouchesLeftSize(0);
                    }
                    if (settings.has("blockBannerTouchesTopSize")) {
                        params.setUpBlockBannerTouchesTopSize((int) settings.getDouble("blockBannerTouchesTopSize"));
                    } else {
                        params.setUpBlockBannerTouchesTopSize(0);
                    }
                    if (settings.has("blockBannerTouchesBottomSize")) {
                        params.setUpBlockBannerTouchesBottomSize((int) settings.getDouble("blockBannerTouchesBottomSize"));
                    } else {
                        params.setUpBlockBannerTouchesBottomSize(0);
                    }
                    if (settings.has("isNeedPaintOverBordersForBlockedBannerTouchesSize")) {
                        params.isNeedPaintOverBordersForBlockedBannerTouchesSize(settings.getInt("isNeedPaintOverBordersForBlockedBannerTouchesSize") == 1);
                    } else {
                        params.isNeedPaintOverBordersForBlockedBannerTouchesSize(false);
                    }
                    if (settings.has("isBlockBannerTouchesAllNetworks")) {
                        params.isNeedEnabledBlockBannerTouchForAllNetwork(settings.getInt("isBlockBannerTouchesAllNetworks") == 1);
                    } else {
                        params.isNeedEnabledBlockBannerTouchForAllNetwork(false);
                    }
                    if (settings.has("isNeedCheckConnection")) {
                        params.setUpIsNeedCheckConnectionBeforeStartWF(settings.getInt("isNeedCheckConnection") == 1);
                    } else {
                        params.setUpIsNeedCheckConnectionBeforeStartWF(false);
                    }
                    if (settings.has("isImmediatelyEvents")) {
                        params.setUpIsImmediatelyEvents(settings.getInt("isImmediatelyEvents") == 1);
                    } else {
                        params.setUpIsImmediatelyEvents(false);
                    }
                    // Defaults to true when missing, matching the branch used when the whole
                    // settings section is absent.
                    if (settings.has("isEnabledImmediatelyAdjust")) {
                        params.setUpIsImmediatelyAdjustEvents(settings.getInt("isEnabledImmediatelyAdjust") == 1);
                    } else {
                        params.setUpIsImmediatelyAdjustEvents(true);
                    }
                    if (settings.has("isClickResumeTimeHandler")) {
                        params.setUpIsClickResumeTimeHandler(settings.getInt("isClickResumeTimeHandler") == 1);
                    } else {
                        params.setUpIsClickResumeTimeHandler(false);
                    }
                    if (settings.has("isEventBannerExpanded")) {
                        params.setUpIsEventBannerExpanded(settings.getInt("isEventBannerExpanded") == 1);
                    } else {
                        params.setUpIsEventBannerExpanded(false);
                    }
                    if (settings.has("isEventRequestStarted")) {
                        params.setUpIsEventRequestStarted(settings.getInt("isEventRequestStarted") == 1);
                    } else {
                        params.setUpIsEventRequestStarted(false);
                    }

                    // Reads both the mapping switch and the name table from this section; without
                    // a settings section it is called with null to reset both.
                    extractMapNetworkNames(params, settings);

                    if (settings.has("appStoreUrl")) {
                        params.setUpPubmaticAppStoreUrl(settings.getString("appStoreUrl"));
                    } else {
                        params.setUpPubmaticAppStoreUrl("");
                    }
                    // -1 marks the threshold as not configured.
                    if (settings.has("interstitialReportingThreshold")) {
                        params.setInterstitialReportingThreshold(settings.getDouble("interstitialReportingThreshold"));
                    } else {
                        params.setInterstitialReportingThreshold(-1d);
                    }
                    if (settings.has("isEventExpiredReloaded")) {
                        params.setUpIsEventExpiredAdEnabled(settings.getInt("isEventExpiredReloaded") == 1);
                    } else {
                        params.setUpIsEventExpiredAdEnabled(false);
                    }
                    if (settings.has("isExpiredChangeShowEvent")) {
                        params.setUpIsExpiredChangeShowEvent(settings.getInt("isExpiredChangeShowEvent") == 1);
                    } else {
                        params.setUpIsExpiredChangeShowEvent(false);
                    }
                    // Audio stays muted unless the config sets isAudioMuted to a value other than
                    // 1.
                    setUpAudioMutedBasedOnConfig(settings, params);
                } else {
                    // Without a settings section, every setting of that section is reset to the
                    // same default its key-missing branch uses, including true for custom
                    // impressions and immediate adjust events; isBannerAdaptive is the one setting
                    // left as is.
                    params.setEventRevenuePaidBanner(false);
                    params.setEventRevenuePaidInterstitial(false);
                    params.setEventRevenuePaidRewarded(false);
                    params.setEventAssert(false);
                    params.setShouldRewardFallback(false);
                    params.setIsSelectiveInitEnabled(false);
                    params.setIsCustomAdImpressionEnabled(true);
                    params.setUpTestModeNetworkIs("");
                    params.setUpIsNeedCheckConnectionBeforeStartWF(false);
                    params.setUpIsImmediatelyEvents(false);
                    params.setUpIsImmediatelyAdjustEvents(true);
                    params.setUpMediationTimeOutPauseBeforeShowDebugger(FadsApplovinNetworkKt.MEDIATION_DEBUGGER_PAUSE);
                    extractMapNetworkNames(params, null);

                    params.isNeedPaintOverBordersForBlockedBannerTouchesSize(false);
                    params.isNeedEnabledBlockBannerTouchForAllNetwork(false);
                    params.setUpBlockBannerTouchesRightSize(0);
                    params.setUpBlockBannerTouchesLeftSize(0);
                    params.setUpBlockBannerTouchesTopSize(0);
                    params.setUpBlockBannerTouchesBottomSize(0);

                    params.setUpIsClickResumeTimeHandler(false);
                    params.setUpIsEventBannerExpanded(false);
                    params.setUpIsEventRequestStarted(false);
                    params.setUpPubmaticAppStoreUrl("");
                    params.setInterstitialReportingThreshold(-1d);
                    params.setUpIsEventExpiredAdEnabled(false);
                    params.setUpIsExpiredChangeShowEvent(false);
                    setUpAudioMutedBasedOnConfig(null, params);
                }
                if (json.has("bannerDelayLoad")) {
                    // Seconds to milliseconds with truncation: 2.5 gives 2500 and 0.0005 gives 0.
                    // Defaults come from FAdsParams constants.
                    params.setBannerDelayLoad((long) (json.getDouble("bannerDelayLoad") * 1000));
                } else {
                    params.setBannerDelayLoad(FAdsParams.BANNER_DELAY_LOAD_DEFAULT);
                }
                if (json.has("bannerTimeShow")) {
                    params.setBannerShowTime((long) (json.getDouble("bannerTimeShow") * 1000));
                } else {
                    params.setBannerShowTime(FAdsParams.BANNER_SHOW_TIME_DEFAULT);
                }
                if (json.has("bannerTimeShowExt")) {
                    // Integer flag, true only for exactly 1.
                    params.setBannerShowTimeExt(json.getInt("bannerTimeShowExt") == 1);
                } else {
                    params.setBannerShowTimeExt(false);
                }
                if (json.has("delayInterstitialInterstitial")) {
                    // Delay between interstitials, given in seconds and stored in milliseconds;
                    // 1000 ms when absent.
                    params.setDelayInterstitial((long) (json.getDouble("delayInterstitialInterstitial") * 1000));
                } else {
                    params.setDelayInterstitial(1000);
                }
                // The mapper reads per-placement delays from the same device block.
                params.setPlacementsDelayInterstitial(
                        FAdsInterstitialPlacementsDelaysMapper.Companion.mapInterstitialPlacementBlockedByDelay(json)
                );

                // Same seconds-to-milliseconds conversion as the interstitial delay, with the same
                // 1000 ms default.
                if (json.has("delayRewardedInterstitial")) {
                    params.setDelayRewarded((long) (json.getDouble("delayRewardedInterstitial") * 1000));
                } else {
                    params.setDelayRewarded(1000);
                }
                // Each ad unit is checked with isPossibleUseAdUnit before it is stored. A rejected
                // id is not stored at all, so params keeps its previous unit, and
                // isPartialUsageConfig is raised.
                if (json.has("bannerAdUnit")) {
                    final String bannerAdUnitId = json.getString("bannerAdUnit");
                    if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(bannerAdUnitId)) {
                        params.setAdUnitBanner(bannerAdUnitId);
                    } else {
                        LogManager.Companion.writeLogs("[Protection of selective init]: bannerAdUnit failed to get set from config.");
                        isPartialUsageConfig.set(true);
                    }
                }
                if (json.has("interstitialAdUnit")) {
                    final String interstitialAdUnitId = json.getString("interstitialAdUnit");
                    if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(interstitialAdUnitId)) {
                        params.setAdUnitInterstitial(interstitialAdUnitId);
                    } else {
                        LogManager.Companion.writeLogs("[Protection of selective init]: interstitialAdUnit failed to get set from config.");
                        isPartialUsageConfig.set(true);
                    }
                }

                // Each of these three helpers reads its own keys from the device block and catches
                // its own errors, so a bad sub-block loses only that feature.
                extractInterstitialFloorOptimization(params, json);
                extractInterstitialExtraWF(params, json);
                extractInterstitialFastWF(params, json);

                if (json.has("rewardedAdUnit")) {
                    final String rewardedAdUnitId = json.getString("rewardedAdUnit");
                    if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(rewardedAdUnitId)) {
                        params.setAdUnitRewarded(rewardedAdUnitId);
                    } else {
                        LogManager.Companion.writeLogs("[Protection of selective init]: rewardedAdUnit failed to get set from config.");
                        isPartialUsageConfig.set(true);
                    }
                }
                // Unlike the interstitial helpers, this one has no catch of its own, so a
                // malformed rewardedExtra section propagates to the outer handler and the whole
                // initialization reports a parse error.
                extractRewardedExtraWF(params, json);

                // Defaults to on when the key is absent.
                if (json.has("isCreativeDebuggerEnabled")) {
                    boolean isCreativeDebuggerEnabled = json.getInt("isCreativeDebuggerEnabled") == 1;
                    params.setCreativeDebuggerEnabled(isCreativeDebuggerEnabled);
                } else {
                    params.setCreativeDebuggerEnabled(true);
                }

                if (json.has("isShowMediationDebugger")) {
                    boolean isShowMediationDebugger = json.getInt("isShowMediationDebugger") == 1;
                    params.setShowMediationDebugger(isShowMediationDebugger);
                } else {
                    params.setShowMediationDebugger(false);
                }

                // Defaults to a single banner view when the key is absent.
                if (json.has("isSingleBannerView")) {
                    boolean isSingleViewBanner = json.getInt("isSingleBannerView") == 1;
                    params.setSingleViewBanner(isSingleViewBanner);
                } else {
                    params.setSingleViewBanner(true);
                }
                // Shares one try block with the bidder mapping, so if transform throws, the Amazon
                // setup is skipped as well; neither error stops the rest of the parse.
                try {
                    BiddersConfigMapper.transform(params, json);
                    AmazonNetwork.initializeAmazonParams(params);
                } catch (Exception error) {
                    LogManager.Companion.writeLogs("error parsing AMAZON: %s ", error.getMessage());
                }
                // Reads from params rather than json, and runs after the bidder mapping has
                // written into params.
                BidMachineNetwork.INSTANCE.extractParamsFromConfig(params);

                // Rules are handed to FAdsEventFilter; a malformed array is logged and the parse
                // continues.
                if (json.has("filter_events")) {
                    try {
                        JSONArray rules = json.getJSONArray("filter_events");
                        FAdsEventFilter.parseRules(rules);
                    } catch (Exception error) {
                        LogManager.Companion.writeLogs("error parsing filter_events: %s ", error.getMessage());
                    }
                }
            }
            // These mappers run after the block checks. The reporting mapper also receives the
            // top-level config, while the other sees only the selected block.
            FadsUserReportingMapper.Companion.map(json, configJson, params);
            FAdsAppHabrMapper.Companion.map(json, params);
            // Reached only when nothing above threw, so the init flag and the callback together
            // signal a complete parse; on any error neither happens.
            params.setInit(true);
            function.invoke();

        } catch (JSONException error) {
            // Replaces the raw config text in the error message with "json" when the config is
            // non-empty and appears in the message, so the event does not carry the full config.
            String errorMessage = error.getMessage() != null && error.getMessage().contains(config) && !config.isEmpty() ? error.getMessage().replace(config, "json") : error.getMessage();
            LogManager.Companion.writeLogs("error parsing file: %s ", errorMessage);
            // Cut to MAX_LENGTH_PARAMS (100) characters and lower-cased: a 250-character message
            // keeps its first 100, giving a state of up to 117 characters with the
            // "error_json_parse_" prefix.
            errorMessage = errorMessage.length() > MAX_LENGTH_PARAMS ? errorMessage.substring(0, MAX_LENGTH_PARAMS) : errorMessage;
            map.put("state", "error_json_parse_" + errorMessage.toLowerCase(Locale.ENGLISH));
            // Both error branches report the same marker config id instead of one read from the
            // config.
            map.put("config_id", "errorParseJson");
            if (listener != null)
                listener.FAdsEvent("ad_initialized", map, EventLevel.DEFAULT.level());
        } catch (Throwable throwable) {
            // Any other failure, such as a runtime exception from a mapper, gets the fixed state
            // "error_json_parse_global" with no message text.
            LogManager.Companion.writeLogs("error parsing file: %s ", throwable.getMessage());
            map.put("state", "error_json_parse_global");
            map.put("config_id", "errorParseJson");
            if (listener != null)
                listener.FAdsEvent("ad_initialized", map, EventLevel.DEFAULT.level());
        }

        return params;
    }

    /**
     * True only when floorList has exactly one more element than adUnitsList: sizes 3 and 2 pass,
     * while 2 and 2 or 4 and 2 fail. The first condition is implied by the second.
     */
    private static boolean isArrayGreaterAnotherArrayByOne(
            @NonNull List floorList,
            @NonNull List adUnitsList
    ) {
        return floorList.size() > adUnitsList.size()
                && (floorList.size() - adUnitsList.size()) == 1;
    }

    /**
     * Reads the optional extra interstitial ad unit and its "interstitialExtra" block. The body
     * catches every Throwable and only logs, so the declared JSONException never reaches
     * initParams; a failure part way leaves whatever was already set.
     */
    private static void extractInterstitialExtraWF(FAdsParams params, JSONObject json)
            throws JSONException {
        try {
            if (json.has("interstitialExtraAdUnit")) {
                final String interstitialAdUnitId = json.getString("interstitialExtraAdUnit");
                if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(interstitialAdUnitId)) {
                    params.setupAdUnitInterstitialExtra(interstitialAdUnitId);
                } else {
                    LogManager.Companion.writeLogs("[Protection of selective init]: interstitialExtraAdUnit failed to get set from config.");
                    isPartialUsageConfig.set(true);
                }
            }

            // When the block is missing, all its settings are reset, including a null expiration
            // list. When only "settings" is missing, its two flags are reset and the other keys
            // are still read.
            if (json.has("interstitialExtra")) {
                JSONObject interstitialExtra = json.getJSONObject("interstitialExtra");
                if (interstitialExtra.has("settings")) {
                    JSONObject settings = interstitialExtra.getJSONObject("settings");

                    if (settings.has("isSkipRealPriceForExtraCompare")) {
                        boolean isNeedSkipRealPriceForInterstitialExtraCompare = settings.getInt("isSkipRealPriceForExtraCompare") == 1;
                        params.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(
                                isNeedSkipRealPriceForInterstitialExtraCompare
                        );
                    } else {
                        params.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(false);
                    }

                    if (settings.has("isLaunchOnStart")) {
                        boolean isLaunchOnStartInterstitialExtraWF = settings.getInt("isLaunchOnStart") == 1;
                        params.setUPIsLaunchOnStartInterstitialExtraWF(
                                isLaunchOnStartInterstitialExtraWF
                        );
                    } else {
                        params.setUPIsLaunchOnStartInterstitialExtraWF(false);
                    }
                } else {
                    params.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(false);
                    params.setUPIsLaunchOnStartInterstitialExtraWF(false);
                }

                // The value of isSequentialDisabled is passed unchanged to
                // isSequentialLoadingInterExtraWF: 1 gives true, any other value or a missing key
                // gives false.
                if (interstitialExtra.has("isSequentialDisabled")) {
                    boolean isSequentialInterExtraWF = interstitialExtra.getInt("isSequentialDisabled") == 1;
                    params.isSequentialLoadingInterExtraWF(isSequentialInterExtraWF);
                } else {
                    params.isSequentialLoadingInterExtraWF(false);
                }

                params.setUpArrayOfNetworkExpiredInterstitialExtra(parseManualExpirationBlock(interstitialExtra));
            } else {
                params.setUPIsNeedSkipRealPriceForInterstitialExtraCompare(false);
                params.setUPIsLaunchOnStartInterstitialExtraWF(false);
                params.isSequentialLoadingInterExtraWF(false);
                params.setUpArrayOfNetworkExpiredInterstitialExtra(null);
            }
        } catch (Throwable e) {
            LogManager.Companion.writeLogs("error parsing extractInterstitialExtraWF: " + e.getMessage());
        }
    }

    /**
     * Needs three ad units, for high, medium and low floors; adUnitLow falls back to the block's
     * interstitialAdUnit and retry falls back to 3. If any unit is empty, the model is cleared to
     * null. If all are present but one fails isPossibleUseAdUnit, the model is left as it was and
     * isPartialUsageConfig is raised. When the block is absent nothing changes.
     */
    private static void extractInterstitialFloorOptimization(FAdsParams params, JSONObject json) {
        try {
            if (json.has("interstitialFloorOptimization")) {
                final JSONObject floorOptimizationBlock = json.getJSONObject("interstitialFloorOptimization");
                final String adUnitHigh = floorOptimizationBlock.optString("adUnitHigh", "");
                final String adUnitMedium = floorOptimizationBlock.optString("adUnitMedium", "");
                final String adUnitLow = floorOptimizationBlock.optString(
                        "adUnitLow",
                        json.optString("interstitialAdUnit", "")
                );
                final int retry = floorOptimizationBlock.optInt("retry", 3);
                // With only adUnitHigh and adUnitMedium given and interstitialAdUnit "X" at block
                // level, the low unit becomes "X" and the model can still be built.
                if (adUnitHigh.isEmpty() || adUnitMedium.isEmpty() || adUnitLow.isEmpty()) {
                    params.setFAdsInterstitialFloorOptimizationModel(null);
                } else {
                    if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(adUnitHigh)
                            && FadsApplovinNetwork.Companion.isPossibleUseAdUnit(adUnitMedium)
                            && FadsApplovinNetwork.Companion.isPossibleUseAdUnit(adUnitLow)
                    ) {
                        params.setFAdsInterstitialFloorOptimizationModel(
                                new FAdsInterstitialFloorOptimizationModel(
                                        adUnitHigh,
                                        adUnitMedium,
                                        adUnitLow,
                                        retry
                                )
                        );
                    } else {
                        LogManager.Companion.writeLogs("[Protection of selective init]: interstitialFloorOptimization failed to get set from config.");
                        isPartialUsageConfig.set(true);
                    }
                }
            }
        } catch (Throwable e) {
            LogManager.Companion.writeLogs("error parsing interstitialFloorOptimization: %s", e.getMessage());
        }
    }

    /**
     * Follows the extra-waterfall parsing for the fast interstitial: ad unit check,
     * skip-real-price flag, fast settings mapper, sequential flag and expiration list. Every
     * Throwable is caught and logged.
     */
    private static void extractInterstitialFastWF(FAdsParams params, JSONObject json) {
        try {
            if (json.has("interstitialFastAdUnit")) {
                final String interstitialAdUnitId = json.getString("interstitialFastAdUnit");
                if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(interstitialAdUnitId)) {
                    params.setupAdUnitInterstitialFast(interstitialAdUnitId);
                } else {
                    LogManager.Companion.writeLogs("[Protection of selective init]: interstitialFastAdUnit failed to get set from config.");
                    isPartialUsageConfig.set(true);
                }
            }
            if (json.has("interstitialFast")) {
                JSONObject fastInterObj = json.getJSONObject("interstitialFast");
                if (fastInterObj.has("settings")) {
                    JSONObject settings = fastInterObj.getJSONObject("settings");
                    if (settings.has("isSkipRealPriceForExtraCompare")) {
                        boolean isNeedSkip = (settings.getInt("isSkipRealPriceForExtraCompare") == 1);
                        params.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(isNeedSkip);
                    } else {
                        params.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(false);
                    }

                    FAdsInterstitialMapper.Companion.mapInterstitialFastSettings(
                            settings,
                            params
                    );
                } else {
                    // Without a settings object the mapper is still called, with null, so its
                    // missing-settings handling runs on every parse that has the block.
                    params.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(false);
                    FAdsInterstitialMapper.Companion.mapInterstitialFastSettings(
                            null,
                            params
                    );
                }

                if (fastInterObj.has("isSequentialDisabled")) {
                    boolean isSequentialInterFastWF = fastInterObj.getInt("isSequentialDisabled") == 1;
                    params.isSequentialLoadingInterFastWF(isSequentialInterFastWF);
                } else {
                    params.isSequentialLoadingInterFastWF(false);
                }

                params.setUpArrayOfNetworkExpiredInterstitialFast(
                        parseManualExpirationBlock(fastInterObj)
                );
            } else {
                // Without an "interstitialFast" block the mapper is not called at all; only the
                // skip flag, sequential flag and expiration list are reset.
                params.setUPIsNeedSkipRealPriceForInterstitialFastWFCompare(false);
                params.isSequentialLoadingInterFastWF(false);
                params.setUpArrayOfNetworkExpiredInterstitialFast(null);
            }
        } catch (Throwable e) {
            LogManager.Companion.writeLogs("error parsing extractInterstitialFastWF: %s", e.getMessage());
        }
    }

    /**
     * Same shape as the interstitial extra parser, but with no try block of its own, so a
     * JSONException here propagates to initParams. Inside a present "settings" object, a missing
     * key leaves the previous value rather than resetting it.
     */
    private static void extractRewardedExtraWF(FAdsParams params, JSONObject json)
            throws JSONException {

        if (json.has("rewardedExtraAdUnit")) {
            final String rewardedAdUnitId = json.getString("rewardedExtraAdUnit");
            if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(rewardedAdUnitId)) {
                params.setupAdUnitRewardedExtra(rewardedAdUnitId);
            } else {
                LogManager.Companion.writeLogs("[Protection of selective init]: rewardedExtraAdUnit failed to get set from config.");
                isPartialUsageConfig.set(true);
            }
        }

        // For {"rewardedExtra":{"isSequentialDisabled":1}} there is no settings object, so both
        // settings flags reset to false, the sequential value becomes true and the expiration list
        // becomes null.
        if (json.has("rewardedExtra")) {
            final JSONObject rewardedExtra = json.getJSONObject("rewardedExtra");

            if (rewardedExtra.has("settings")) {
                final JSONObject settings = rewardedExtra.getJSONObject("settings");
                if (settings.has("isSkipRealPriceForExtraCompare")) {
                    boolean isNeedSkipRealPriceForRewardedExtraCompare = settings.getInt("isSkipRealPriceForExtraCompare") == 1;
                    params.setUPIsNeedSkipRealPriceForRewardedExtraCompare(isNeedSkipRealPriceForRewardedExtraCompare);
                }

                if (settings.has("isLaunchOnStart")) {
                    boolean isLaunchOnStartRewardedExtraWF = settings.getInt("isLaunchOnStart") == 1;
                    params.setUPIsLaunchOnStartRewardedExtraWF(isLaunchOnStartRewardedExtraWF);
                }
            } else {
                params.setUPIsNeedSkipRealPriceForRewardedExtraCompare(false);
                params.setUPIsLaunchOnStartRewardedExtraWF(false);
            }

            if (rewardedExtra.has("isSequentialDisabled")) {
                boolean isSequentialRewardedExtra = rewardedExtra.getInt("isSequentialDisabled") == 1;
                params.isSequentialLoadingRewardedExtraWF(isSequentialRewardedExtra);
            } else {
                params.isSequentialLoadingRewardedExtraWF(false);
            }

            params.setUpArrayOfNetworkExpiredRewardedExtra(parseManualExpirationBlock(rewardedExtra));
        } else {
            params.setUPIsNeedSkipRealPriceForRewardedExtraCompare(false);
            params.isSequentialLoadingRewardedExtraWF(false);
            params.setUPIsLaunchOnStartRewardedExtraWF(false);
            params.setUpArrayOfNetworkExpiredRewardedExtra(null);
        }
    }

    /**
     * Mapping is on unless isDisableMapNetworkNames is exactly 1. The name table comes from an
     * array of objects with fromName and toName: [{"fromName":"A","toName":"B"}] gives {A=B}.
     * Entries missing either name or holding an empty one are skipped, a later entry with the same
     * fromName overwrites an earlier one, and a missing key or null settings gives an empty map.
     */
    private static void extractMapNetworkNames(
            @NonNull FAdsParams params,
            @Nullable JSONObject settings
    ) throws JSONException {
        if (settings != null && settings.has("isDisableMapNetworkNames")) {
            params.setUpIsMappingNetworkNames(settings.getInt("isDisableMapNetworkNames") != 1);
        } else {
            params.setUpIsMappingNetworkNames(true);
        }
        if (settings != null && settings.has("mapNetworkNames")) {
            try {
                JSONArray validValuesList = settings.getJSONArray("mapNetworkNames");
                // Sized to the number of entries, an upper bound because bad entries are dropped.
                HashMap<String, String> networkMap = new HashMap<>(validValuesList.length());
                String fromName = null, toName;
                for (int currentIndexNetworkName = 0; currentIndexNetworkName < validValuesList.length(); currentIndexNetworkName++) {
                    try {
                        fromName = validValuesList.getJSONObject(currentIndexNetworkName).getString("fromName");
                        toName = validValuesList.getJSONObject(currentIndexNetworkName).getString("toName");
                    } catch (Exception error) {
                        LogManager.Companion.writeLogs("error parsing extractMapNetworkNames. Skip one param: %s ", error.getMessage());
                        // Setting toName to null makes the check below skip this entry.
                        toName = null;
                    }
                    if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(toName)) {
                        networkMap.put(fromName, toName);
                    }
                }
                // Reached only when the array itself was readable; if getJSONArray throws, the
                // previous map in params stays.
                params.setMapNetworkNames(networkMap);
            } catch (Exception error) {
                LogManager.Companion.writeLogs("error parsing extractMapNetworkNames: %s ", error.getMessage());
            }
        } else {
            params.setMapNetworkNames(new HashMap<>());
        }
    }

    /**
     * Parses the "seg" object, whose "fl" array holds floors and "au" array holds ad units, into
     * one entry per ad unit. Returns null when "seg" is missing, any ad unit is rejected by
     * isPossibleUseAdUnit, the sizes do not fit, or parsing throws.
     */
    @Nullable
    private static CopyOnWriteArrayList<SegmentationByAdUnitParams> parseSegmentationByAdUnit(JSONObject block) {
        if (block.has("seg")) {
            try {
                JSONObject segmentationByAdUnit = block.getJSONObject("seg");
                List<String> adUnitsList = new ArrayList<>();
                List<Double> floorList = new ArrayList<>();

                if (segmentationByAdUnit.has("fl")) {
                    JSONArray floorJsonArr = segmentationByAdUnit.getJSONArray("fl");
                    for (int i = 0; i < floorJsonArr.length(); i++) {
                        floorList.add(floorJsonArr.getDouble(i));
                    }
                }
                // One unusable ad unit discards the whole segmentation, not just that entry.
                if (segmentationByAdUnit.has("au")) {
                    JSONArray adUnitJsonArr = segmentationByAdUnit.getJSONArray("au");
                    for (int i = 0; i < adUnitJsonArr.length(); i++) {
                        final String adUnit = adUnitJsonArr.getString(i);
                        if (FadsApplovinNetwork.Companion.isPossibleUseAdUnit(adUnit)) {
                            adUnitsList.add(adUnit);
                        } else {
                            return null;
                        }
                    }
                }

                // Needs n+1 floors for n ad units, because ad unit i takes floor i+1 as the first
                // value and floor i as the second. Example: fl [3.0, 2.0, 1.0] and au ["A","B"]
                // give (2.0, 3.0, "A") and (1.0, 2.0, "B").
                if (isArrayGreaterAnotherArrayByOne(floorList, adUnitsList)) {
                    // Copy-on-write, so a reader iterating the list works on a snapshot unaffected
                    // by later writes.
                    CopyOnWriteArrayList<SegmentationByAdUnitParams> segmentation = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < adUnitsList.size(); i++) {
                        segmentation.add(
                                new SegmentationByAdUnitParams(
                                        floorList.get(i + 1),
                                        floorList.get(i),
                                        adUnitsList.get(i)
                                )
                        );
                    }
                    return segmentation;
                } else {
                    LogManager.Companion.writeLogs(
                            "[Segmentation WF by adUnit] error parsing: array size comparison condition is not met"
                    );
                }
            } catch (Exception error) {
                LogManager.Companion.writeLogs("[Segmentation WF by adUnit] error parsing: %s ", error.getMessage());
            }
        }

        return null;
    }

    /**
     * Passes the interstitial "settings" object to two mappers, or null when it is missing. If
     * either mapper throws, both are called again with null, so both always receive the
     * missing-settings call after a failure; the error is only logged.
     */
    private static void parseInterstitialSettingsBlock(
            @NonNull FAdsParams params,
            @NonNull JSONObject interBlock
    ) {
        try {
            if (interBlock.has("settings")) {
                JSONObject settings = interBlock.getJSONObject("settings");
                FAdsFailToPlayShowMapper.Companion.mapInterstitial(
                        settings,
                        params
                );
                FAdsInterstitialMapper.Companion.mapInterstitialSettings(
                        settings,
                        params
                );
            } else {
                FAdsFailToPlayShowMapper.Companion.mapInterstitial(null, params);
                FAdsInterstitialMapper.Companion.mapInterstitialSettings(null, params);
            }

        } catch (Throwable error) {
            FAdsFailToPlayShowMapper.Companion.mapInterstitial(null, params);
            FAdsInterstitialMapper.Companion.mapInterstitialSettings(null, params);
            LogManager.Companion.writeLogs("error parsing parseInterstitialSettingsBlock: %s ", error.getMessage());
        }
    }

    /**
     * Same pattern as parseInterstitialSettingsBlock, for the rewarded fail-to-show and rewarded
     * settings mappers.
     */
    private static void parseRewardedSettingsBlock(
            @NonNull FAdsParams params,
            @NonNull JSONObject rewardedBlock
    ) {
        try {
            if (rewardedBlock.has("settings")) {
                JSONObject settings = rewardedBlock.getJSONObject("settings");
                FAdsFailToPlayShowMapper.Companion.mapRewarded(
                        settings,
                        params
                );
                FAdsRewardedMapper.Companion.mapRewardedSettings(
                        settings,
                        params
                );
            } else {
                FAdsFailToPlayShowMapper.Companion.mapRewarded(null, params);
                FAdsRewardedMapper.Companion.mapRewardedSettings(null, params);
            }
        } catch (Throwable error) {
            FAdsFailToPlayShowMapper.Companion.mapRewarded(null, params);
            FAdsRewardedMapper.Companion.mapRewardedSettings(null, params);
            LogManager.Companion.writeLogs("error parsing parseRewardedSettingsBlock: %s ", error.getMessage());
        }
    }

    /**
     * Builds per-network expiration times from "manualExpiration", an array of objects with
     * "network" and "expiredInMinutes". Minutes are converted by convertMinToMs. An empty result
     * or any error returns null rather than an empty list, which drops entries already collected.
     */
    @Nullable
    private static CopyOnWriteArrayList<NetworkExpired> parseManualExpirationBlock(
            @NonNull JSONObject adTypeBlock) {
        try {
            if (adTypeBlock.has("manualExpiration")) {
                final JSONArray manualExpiration = adTypeBlock.getJSONArray("manualExpiration");
                final CopyOnWriteArrayList<NetworkExpired> expiration = new CopyOnWriteArrayList<>();

                for (int i = 0; i < manualExpiration.length(); i++) {
                    final JSONObject innerNetworkExpiration = manualExpiration.getJSONObject(i);
                    final String networkName = innerNetworkExpiration.has("network")
                            ? innerNetworkExpiration.getString("network") : "";

                    final double expirationInMinutes = innerNetworkExpiration.has("expiredInMinutes")
                            ? innerNetworkExpiration.getDouble("expiredInMinutes") : -1d;
                    // Entries without a network name or without minutes are skipped, and exactly
                    // -1 counts as missing:
                    // [{"network":"X","expiredInMinutes":30},{"expiredInMinutes":10}] keeps only
                    // X.
                    if (!networkName.equals("") && expirationInMinutes != -1d) {
                        expiration.add(
                                new NetworkExpired(
                                        networkName,
                                        FAdsPrimitiveValueExtensionsKt.convertMinToMs(expirationInMinutes)
                                )
                        );
                    }
                }

                // Returning null for an empty list makes "no valid rules" look the same to callers
                // as "no block".
                if (!expiration.isEmpty()) {
                    return expiration;
                }
            }
        } catch (Throwable error) {
            LogManager.Companion.writeLogs("error parsing parseManualExpirationBlock: %s ", error.getMessage());
        }

        return null;
    }

    /**
     * When the key is present, only 1 keeps audio muted; 0 or any other number unmutes it.
     */
    private static void setUpAudioMutedBasedOnConfig(
            @Nullable JSONObject settings,
            @NonNull FAdsParams params
    ) throws JSONException {
        if (settings == null || !settings.has("isAudioMuted")) {
            // by default isAudioMuted is enabled always
            params.setUpIsAudioMuted(true);
            return;
        }
        params.setUpIsAudioMuted(settings.getInt("isAudioMuted") == 1);
    }

    /**
     * Null-safe wrapper around the UUID pattern: null returns false instead of reaching the
     * matcher.
     */
    public static boolean isValidUUID(String str) {
        if (str == null)
            return false;
        return UUID_REGEX_PATTERN.matcher(str).matches();
    }

    /**
     * Opens the preferences once; later calls and the other storage helpers reuse the same object,
     * even when given a different Activity.
     */
    protected static void initPersistanceStorage(final Activity activity) {
        if (prefs == null) {
            prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
        }
    }

    /**
     * Writes through apply, so the value is visible in memory at once while the disk write happens
     * asynchronously; an error is logged and the write is dropped.
     */
    protected static void storeString(final Activity activity, String tag, String value) {
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(tag, value);
            editor.apply();
        } catch (Exception e) {
            LogManager.Companion.writeLogs("storeString error %s ", e.getLocalizedMessage());
        }
    }

    @SuppressLint("VisibleForTests")
    protected static String readString(Activity activity, final String tag) {
        // Returns "" both for a missing key and when reading fails, so callers cannot tell these
        // cases apart.
        String value = "";
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            value = prefs.getString(tag, "");
        } catch (Exception e) {
            LogManager.Companion.writeLogs("readStringx error %s ", e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Same lazy-open and apply pattern as storeString, for a boolean.
     */
    protected static void storeBool(final Activity activity, String tag, boolean value) {
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(tag, value);
            editor.apply();
        } catch (Exception e) {
            LogManager.Companion.writeLogs("storeBool error: %s ", e.getLocalizedMessage());
        }
    }

    @SuppressLint("VisibleForTests")
    protected static boolean readBool(final Activity activity, final String tag) {
        // False both when the flag was never stored and when reading fails; checkIfFlagExistOnDisk
        // separates a stored false from a missing key.
        boolean value = false;
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            value = prefs.getBoolean(tag, false);
        } catch (Exception e) {
            LogManager.Companion.writeLogs("readBool error %s ", e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Stores an int under tag with the same lazy-open and apply pattern as the other writers.
     */
    protected static void storeInt(final Activity activity, String tag, int score) {
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(tag, score);
            editor.apply();
        } catch (Exception e) {
            LogManager.Companion.writeLogs("storeInt error %s ", e.getLocalizedMessage());
        }
    }

    protected static int readInt(final Activity activity, final String tag) {
        // DEFAULT_PARAM_VALUE and the getInt default are both -1, so a missing key, a read error
        // and a stored -1 all return -1.
        int value = DEFAULT_PARAM_VALUE;
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            value = prefs.getInt(tag, -1);
        } catch (Exception e) {
            LogManager.Companion.writeLogs("readInt error %s ", e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Removes the key through apply; removing a key that is not stored leaves the preferences
     * unchanged.
     */
    protected static void removeKey(final Activity activity, String key) {

        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            prefs.edit().remove(key).apply();
        } catch (Exception e) {
            LogManager.Companion.writeLogs("removeKey error %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Reports whether any value is stored under tag, whatever its type or value.
     */
    protected static boolean checkIfFlagExistOnDisk(Activity activity, String tag) {
        boolean value = false;
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
            }
            value = prefs.contains(tag);
        } catch (Exception e) {
            LogManager.Companion.writeLogs("checkIfFlagExistOnDisk error %s ", e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Reports "granted" or "notGranted" only when a consent decision is stored on disk; otherwise,
     * or if the service locator or repository throws, it reports "unknown".
     */
    private static String getFadsGlobalConsentState(@NonNull Activity activity) {
        String fadsConsentState = "unknown";
        try {
            FAdsApplovinMaxServiceLocator serviceLocator =
                    FAdsApplovinMaxServiceLocator.Companion.instance(activity);
            if (serviceLocator.cmpManagerRepository().isAnyConsentExistsOnDisk()) {
                fadsConsentState = serviceLocator.cmpManagerRepository().isConsentGrantedByUser()
                        ? "granted"
                        : "notGranted";
            }
        } catch (Throwable error) {
            LogManager.Companion.writeLogs(
                    "getFadsConsentState error: %s ",
                    error.getLocalizedMessage()
            );
        }
        return fadsConsentState;
    }

    /**
     * Screen width in dp with the fraction dropped but returned as a float: 1080 px at density
     * 2.75 gives 392.7 dp, returned as 392.0.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public static float getWidthScreenDp(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) dpWidth;
    }

    /**
     * Delegates to FadsApplovinNetwork so both names share one conversion.
     */
    public static int dpToPx(Context context, int dp) {
        return FadsApplovinNetwork.Companion.convertDpToPx(context, dp);
    }

    /**
     * Splits a packed 32-bit ARGB int into four 0-255 channels; the unsigned shift keeps alpha
     * non-negative. Example: 0x80FF0010 gives {128, 255, 0, 16}.
     */
    public static int[] getARGBFromHex(final int rgb) {
        final int a = (rgb & 0xFF000000) >>> 24;
        final int r = (rgb & 0xFF0000) >> 16;
        final int g = (rgb & 0xFF00) >> 8;
        final int b = (rgb & 0xFF);
        return new int[]{a, r, g, b};
    }

    /**
     * Adds the pair only when the value is non-null and non-empty, so a blank value neither adds a
     * parameter nor replaces an existing one.
     */
    public static void prepareEvent(Map<String, String> params, String paramKey, String paramValue) {
        if (!TextUtils.isEmpty(paramValue)) {
            params.put(paramKey, paramValue);
        }
    }

    /**
     * Synchronized on the class; the null check covers callers that pass null despite the
     * annotation.
     */
    public static synchronized void setMediationVersionV3(@NonNull Map<String, String> params) {
        if (params == null)
            return;
        params.put("mediation", VERSION_MEDIATION);
    }

    /**
     * Fills the shared map with the base fields of the "ad_initialized" event and returns that
     * same instance, not a copy. config_id is taken from params as it stands, and initParams calls
     * this before extractConfigId. An exception stops the filling and keeps the fields added so
     * far.
     */
    static HashMap<String, String> createParamsForAdInitializedEvent(Activity activity, @Nullable String ab_group_name, FAdsParams params) {
        try {
            map.clear();
            map.put("mediation", VERSION_MEDIATION);
            map.put("user_id", params.getUserIdFromClient());
            map.put("sdk_version", "1.7.1");
            map.put("ab_group_name", ab_group_name);
            map.put("udgid", userManager.getUdgid(activity));
            map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            // The WebView version is cut to MAX_LENGTH_PARAMS characters before it is stored.
            map.put("webview", getMaxAllowedStringForFirebase(FAdsDeviceModuleKt.getCurrentWebViewVersion(activity)));
            map.put("consent_state", getFadsGlobalConsentState(activity));
            // Reads the counter incremented by initParams: exactly 1 means the first
            // initialization in this process.
            map.put("type", isFirstLaunchInitialization.get() == 1 ? "launch" : "normal");
            map.put("config_id", params.getHashConfig());
        } catch (Exception error) {
            LogManager.Companion.writeLogs("Ad Config initParams error: %s ", error.getLocalizedMessage());
        }
        return map;
    }

    /**
     * Returns str cut to MAX_LENGTH_PARAMS characters; null and shorter strings pass through. A
     * 150-character string comes back as its first 100 characters.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String getMaxAllowedStringForFirebase(String str) {
        if (str != null && str.length() > MAX_LENGTH_PARAMS) {
            str = str.substring(0, MAX_LENGTH_PARAMS);
        }

        return str;
    }

    /**
     * Deletes only the config file in app-internal storage, after which readFromFile falls back to
     * the bundled asset. Returns true only if the file existed and was deleted; exceptions are
     * swallowed and give false.
     */
    static boolean clearCache(Context context) {
        boolean result = false;
        try {
            File file = new File(context.getFilesDir(), FILE_CONFIG);
            boolean exists = file.exists() && !file.isDirectory();
            if (exists) {
                result = file.delete();
                if (result) {
                    LogManager.Companion.writeLogs("cache cleared");
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Refreshes the stored connection name on the executor's background thread, after a 50 ms
     * pause unless skipDelay is set. A null context or executor makes the call do nothing, and
     * errors are only logged.
     */
    static void updateTypeOfConnection(final Context context, FadsTaskExecutor executor, final boolean skipDelay) {
        if (executor == null || context == null) return;
        executor.runOnBackgroundThread(
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            if (!skipDelay)
                                Thread.sleep(50);
                            FAdsConnectivity.updateConnectionName(context);
                        } catch (Throwable error) {
                            LogManager.Companion.writeLogs("updateTypeOfConnection error: %s ", error.getLocalizedMessage());
                        }
                        return Unit.INSTANCE;
                    }
                }
        );
    }

    /**
     * Converts revenue to a string: positive values use BigDecimal.valueOf, and anything else,
     * including 0, negatives and NaN, becomes "0". When a listener exists and the result is "0"
     * for any network other than APPLOVIN_DIRECTSOLD (compared ignoring case), an "ads_error"
     * event is sent with the raw value and the remapped network name. The returned string does not
     * depend on the listener.
     */
    public static synchronized String sendImpressionData(FAdsApplovinMaxListener listener, final double revenueValue, final @Nullable String adUnitId, @Nullable String network) {
        String revenue = "0";

        // A null network becomes "unknown", so the comparison and remapping below never see null.
        if (network == null)
            network = "unknown";
        try {
            if (revenueValue > 0) {
                revenue = BigDecimal.valueOf(revenueValue).toString();
            } else {
                revenue = "0";
            }
            LogManager.Companion.writeLogs("imp list: sendImpressionData revenue= %s ", revenue);

        } catch (Exception error) {
            LogManager.Companion.writeLogs("imp list: Error, impression data adUnitId= %s %s %s %s %s", adUnitId, ":\n", revenue, ":\n", error.getLocalizedMessage());
            revenue = "0";
        }
        // Without a listener the revenue string is still returned, but no error event is sent.
        if (listener == null) return revenue;

        if (revenue.equals("0") && !network.equalsIgnoreCase("APPLOVIN_DIRECTSOLD")) {
            HashMap<String, String> revenueDataParams = new HashMap<>();
            try {
                FAdsUtils.setMediationVersionV3(revenueDataParams);
                revenueDataParams.put("revenue", revenue);
                revenueDataParams.put("value", String.valueOf(revenueValue));
                revenueDataParams.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(network));
            } catch (Exception error) {
                LogManager.Companion.writeLogs("App_assert error %s ", error.getLocalizedMessage());
            }
            // Put outside the try, so the error text is present even if building the other fields
            // failed.
            revenueDataParams.put("error", "error parsing revenue value");
            listener.FAdsEvent("ads_error", revenueDataParams, EventLevel.DEFAULT.level());
        }
        return revenue;
    }

    /**
     * Content starting with '{' is taken as plain JSON and returned unchanged. Anything else goes
     * through decodeBase64Xor keyed by the package name; if that throws, including for null
     * content, the result is "".
     */
    static String decodeString(Context context, String content) {
        String stringDecoded = "";
        if (content != null && !content.isEmpty() && content.charAt(0) == '{') {
            return content;
        }
        try {
            stringDecoded = FAdsif.decodeBase64Xor(content, context.getPackageName());
        } catch (Exception ignored) {
        }
        return stringDecoded;
    }

    /**
     * Tries the config file in internal storage first and falls back to the asset of the same name
     * if opening it throws. Lines are joined without their line breaks, a read error keeps what
     * was read so far, and the text then passes through decodeString.
     */
    static String readFromFile(Context context) {

        StringBuilder ret = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream;
            try {
                inputStream = context.openFileInput(FILE_CONFIG);
            } catch (Exception e) {
                inputStream = context.getAssets().open(FILE_CONFIG);
            }

            if (inputStream == null) {
                return "";
            }
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString;

            while ((receiveString = bufferedReader.readLine()) != null) {
                ret.append(receiveString);
            }
        } catch (Exception ignored) {

        } finally {
            // Closing the reader also closes the underlying stream; close errors are ignored.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        return decodeString(context, ret.toString());
    }

    /**
     * Base64 decoding followed by a repeating-key XOR, used by decodeString.
     */
    static class FAdsif {
        /**
         * Decodes base64Encoded with Base64.DEFAULT and XORs the bytes with those of pref. A
         * Base64 failure becomes an empty array, so the result is "" rather than an exception; the
         * text is built with the platform default charset.
         */
        static String decodeBase64Xor(String base64Encoded, String pref) {
            byte[] byteData;
            try {

                byteData = base64Encoded.getBytes("UTF-8");
            } catch (Exception e) {
                byteData = base64Encoded.getBytes();
            }
            byte[] decodedData;
            try {
                decodedData = Base64.decode(byteData, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                decodedData = new byte[0];
            }
            try {
                return new String(xorBytes(decodedData, pref.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Key bytes repeat: output byte i uses key byte i modulo the key length, so with a 3-byte
         * key, index 4 uses key index 1. The output has the same length as the source.
         */
        private static byte[] xorBytes(byte[] source, byte[] xorVal) {
            byte[] output = new byte[source.length];
            for (int i = 0; i < source.length; i++) {
                output[i] = (byte)(source[i] ^ xorVal[i % xorVal.length]);
            }
            return output;
        }
    }

    /**
     * Parses JSON array text into a String array by wrapping it as the value of an unquoted key,
     * which the org.json tokener accepts. ["a","b"] gives {"a","b"}, non-string elements are
     * converted by getString, and a JSONException gives an empty array.
     */
    static String[] jsonArrayToStringArray(String json) {
        final String jsonString = "{key:" + json + "}";
        try {
            JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
            JSONArray jArray = jObject.getJSONArray("key");
            String[] outputStrArr = new String[jArray.length()];
            for (int i = 0; i < jArray.length(); i++) {
                outputStrArr[i] = jArray.getString(i);
            }
            return outputStrArr;
        } catch (JSONException ignored) {
        }
        return new String[0];
    }

    /**
     * Posts rather than running directly, so the runnable always runs later on the handler's
     * thread, even when this is called from that thread.
     */
    static void runOnUiThread(Handler handlerMain, Runnable runnable) {
        handlerMain.post(runnable);
    }
}
