/*
 * Turns a JSON ad configuration into an FAdsV4Config and supplies the storage, logging, file and
 * conversion helpers that the mediation layer around it uses. initAdConfig is the main path: it
 * counts the call, refills the shared eventParams map through initParams, picks the ad block by
 * key and device form, and then fills the config section by section, handing banner, reporting,
 * header-bidding and filter parsing to other parsers. Config text comes from readConfigFile, which
 * reads the cached internal file before the bundled asset and passes plain JSON through
 * decryptConfig unchanged. The private preference file and the consent storage are opened lazily
 * from the first Activity that reaches them and reused after that. The static eventParams map is
 * shared: initParams clears it, and the error paths of initAdConfig add to it before handing it to
 * the listener.
 */
package com.almedex.admobmediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import adsettings.AdSourceResolver;
import adsettings.AdUnitSettingsParser;

import com.almedex.admobmediation.networks.AmazonConfigurator;
import com.almedex.admobmediation.networks.bidmachine.BidMachineParser;
import com.almedex.admobmediation.reporting.ReportingSettingsParser;
import com.almedex.admobmediation.storage.FAdsV4Storage;
import com.almedex.admobmediation.storage.FAdsV4StorageImpl;
import com.google.android.gms.ads.AdValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static state, so every caller in the process shares the same preferences handle,
 * counter and event map.
 */
public final class FAdsV4Utils {
    /**
     * Used by every logging helper here except logValues, which takes its tag from the caller.
     */
    private static final String LOG_TAG = "AdMob[F]";
    private static final String MEDIATION_VERSION = "v4";
    /**
     * Caps the JSON error text that initAdConfig puts into the "state" event parameter.
     */
    private static final int MAX_ERROR_LENGTH = 100;
    /**
     * Matches five hex groups of 8-4-4-4-12 characters joined by hyphens, with each surrounding
     * brace optional on its own, so "{" + id, id + "}" and a bare id all match.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");
    /**
     * The same name is used for the cached file in internal storage and for the bundled asset,
     * which is why clearConfigCache only removes the cache and leaves the asset as a fallback.
     */
    private static final String CONFIG_FILE_NAME = "FAdsConfigV4";
    /**
     * Top-level key that parseConfigId reads from the whole config document, not from the selected
     * ad block.
     */
    public static final String CONFIG_ID_KEY = "configIdInternal";
    private static final String PREFS_NAME = "fads_storage_v4";
    /**
     * One shared map: initParams clears and refills it, and the error paths of initAdConfig add
     * "state" and "config_id" and pass this same instance to the listener, so a listener that
     * keeps it will see it change on the next initParams call.
     */
    private static final HashMap<String, String> eventParams = new HashMap<>();
    private static final DeviceIdProvider deviceIdProvider = DeviceIdProviders.defaultProvider;
    /**
     * Incremented once for each initAdConfig call; initParams reports type "launch" only while it
     * equals 1, so only the first parse in the process counts as a launch.
     */
    private static final AtomicInteger launchCounter = new AtomicInteger();
    public static final long ZERO_LONG = 0L;
    public static final double ZERO_DOUBLE = 0.0;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static final String UNKNOWN_VALUE = "unknown";

    /**
     * Created by getStorage on first use and reused afterwards.
     */
    private static FAdsV4Storage storageInstance;
    /**
     * Opened from whichever Activity first reaches one of the private-preference helpers; later
     * calls reuse it and ignore their own activity argument.
     */
    private static SharedPreferences sharedPrefs;

    /**
     * Divisor from AdValue micros to currency units: 1500000 micros gives 1.5.
     */
    static final Double MICROS_PER_UNIT = 1000000.0;

    /**
     * Removes the key from the private PREFS_NAME file, not from the default preferences that
     * removeCommonKey edits; failures are only logged.
     */
    static void removeSharedPref(Activity activity, String key) {
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sharedPrefs.edit().remove(key).apply();
        } catch (Exception ex) {
            logDebug("removeKey error " + ex.getLocalizedMessage());
        }
    }

    /**
     * A null or empty map logs the title alone, so callers can pass null without a check.
     */
    public static void logDebugParams(String title, HashMap<String, String> mapParams) {
        if (!FAdsAdmob.getFAdsInstance().isLogEnabled()) return;
        if (mapParams != null && mapParams.size() > 0)
            Log.d(LOG_TAG, title + ". with params:\n" + mapParams);
        else
            Log.d(LOG_TAG, title);
    }

    /**
     * Hands the "settings" object to AdUnitSettingsParser, or null when it is absent or when
     * reading or parsing it throws; in the failing case the parser is called a second time with
     * null so it can fall back to its defaults.
     */
    private static void parseInterstitialSettings(FAdsV4Config config, JSONObject interstitialBlock) {
        try {
            if (interstitialBlock.has("settings")) {
                JSONObject adMobSettings = interstitialBlock.getJSONObject("settings");
                AdUnitSettingsParser.instance.parseInterstitial(adMobSettings, config);
            } else {
                AdUnitSettingsParser.instance.parseInterstitial(null, config);
            }
        } catch (Throwable ex) {
            AdUnitSettingsParser.instance.parseInterstitial(null, config);
            logDebug("error parsing parseInterstitialSettingsBlock: " + ex.getMessage());
        }
    }

    /**
     * A null settings object or a missing key sets the test devices to null; otherwise each entry
     * is copied as a string into a CopyOnWriteArrayList, and a bad entry drops the whole list
     * while leaving the config's earlier value in place.
     */
    private static void extractTestDevices(FAdsV4Config config, @Nullable JSONObject settings) throws JSONException {
        if (settings == null || !settings.has("testDevices")) {
            config.setTestDevices(null);
        } else {
            try {
                JSONArray testDevices = settings.getJSONArray("testDevices");
                CopyOnWriteArrayList<String> devices = new CopyOnWriteArrayList();
                for (int i = 0; i < testDevices.length(); i++) {
                    String id = testDevices.getString(i);
                    devices.add(id);
                }
                config.setTestDevices(devices);
            } catch (Exception ex) {
                logDebug("error parsing extractTestIDsDevice: " + ex.getMessage());
            }
        }
    }

    /**
     * Output depends on the log flag of the FAdsAdmob instance, so it must exist before this is
     * called; logRaw below ignores that flag.
     */
    public static void logDebug(String msg) {
        if (FAdsAdmob.getFAdsInstance().isLogEnabled()) Log.d(LOG_TAG, msg);
    }

    static void logRaw(String msg) {
        Log.d(LOG_TAG, msg);
    }

    /**
     * Edits the app's default preferences, a different store from the PREFS_NAME file used by the
     * private helpers.
     */
    public static void removeCommonKey(Activity activity, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception ex) {
            logDebug("removeCommonKey " + ex.getLocalizedMessage());
        }
    }

    /**
     * Same flow as parseInterstitialSettings, for the rewarded block: null is passed when settings
     * are absent or fail, and a failure retries with null.
     */
    private static void parseRewardedSettings(FAdsV4Config config, JSONObject rewardTypeAdBlock) {
        try {
            if (rewardTypeAdBlock.has("settings")) {
                JSONObject adMobSettings = rewardTypeAdBlock.getJSONObject("settings");
                AdUnitSettingsParser.instance.parseRewarded(adMobSettings, config);
            } else {
                AdUnitSettingsParser.instance.parseRewarded(null, config);
            }
        } catch (Throwable ex) {
            AdUnitSettingsParser.instance.parseRewarded(null, config);
            logDebug("error parsing parseRewardedSettingsBlock: " + ex.getMessage());
        }
    }

    /**
     * Writes under the caller's tag, and only while the FAdsAdmob instance has logging turned on.
     */
    public static void logValues(String tag, String msg, float zoomLevel, float widthDp) {
        if (FAdsAdmob.getFAdsInstance().isLogEnabled()) {
            Log.d(tag, msg + " : " + zoomLevel + " : " + widthDp);
        }
    }

    /**
     * Posts without a null check, so the caller must pass a live handler.
     */
    static void postOnHandler(Handler handler, Runnable r) {
        handler.post(r);
    }

    /**
     * Fills config in place and returns that same instance on every path, including errors, so
     * callers can use the result unconditionally; only a run that finishes without an uncaught
     * exception marks it as parsed.
     */
    public static FAdsV4Config initAdConfig(Activity activity, FAdsV4Config config, String jsonData, String adKey, String abGroupName, FAdsAdmobMediationListener mediationListener) {
        // A null or empty key falls back to the top-level "ads" block.
        String key = (adKey == null || adKey.isEmpty()) ? "ads" : adKey;
        try {
            logDebug("v4 ad key: " + key);
            logDebug("v4 ad config: " + jsonData);
            // Counts before initParams runs, so the first call sees 1 and is tagged as a launch.
            launchCounter.incrementAndGet();
            initParams(activity, abGroupName, config);
            // Malformed text or a missing key block throws JSONException here, which the first
            // catch turns into a parse error event.
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONObject adParamsJson = jsonObject.getJSONObject(key);
            // Reads the config id from the whole document before the ad block is narrowed down.
            String configHash = parseConfigId(jsonObject, config);
            logDebug("v4 ad hash config: " + configHash);
            // Accepts an extra "ads" wrapper, so with key "ads" both {"ads":{...}} and
            // {"ads":{"ads":{...}}} lead to the same block.
            if (adParamsJson.has("ads"))
                adParamsJson = adParamsJson.getJSONObject("ads");

            if (adParamsJson != null) {
                // The tablet block is used only when the device is a tablet and one exists;
                // otherwise a "phone" block is used if present, and if neither exists the block
                // stays as it is.
                if (config.isTablet() && adParamsJson.has("tablet")) {
                    adParamsJson = adParamsJson.getJSONObject("tablet");
                } else if (adParamsJson.has("phone")) {
                    adParamsJson = adParamsJson.getJSONObject("phone");
                }
                logDebug("Ad Config: \n" + adParamsJson);

                // A forced log flag wins over the config: "log":0 still enables logging when
                // isLogForced is true.
                if (adParamsJson.has("log"))
                    config.setLogEnabled(config.isLogForced() || adParamsJson.getInt("log") == 1);

                // Has its own try so a bad loggingState value is logged without stopping the rest
                // of the parse.
                try {
                    if (adParamsJson.has("loggingState"))
                        FAdsV4LoggingState.setEnabled(adParamsJson.getInt("loggingState") == 1);
                } catch (Exception err) {
                    logDebug("loggingState error: " + err.getLocalizedMessage());
                }

                // BANNER config
                if (adParamsJson.has("banner")) {
                    JSONObject bannerObject = adParamsJson.getJSONObject("banner");
                    // Both long-delay values are stored as given, with no millisecond conversion,
                    // and default to 0 when missing.
                    if (bannerObject.has("delayLongWaterfall"))
                        config.setBannerDelayLongWaterfall((float) bannerObject.getDouble("delayLongWaterfall"));
                    else
                        config.setBannerDelayLongWaterfall(0f);
                    if (bannerObject.has("delayLongRequest"))
                        config.setBannerDelayLongRequest((float) bannerObject.getDouble("delayLongRequest"));
                    else
                        config.setBannerDelayLongRequest(0f);

                    // Each entry is read as text and then as a double, so numbers and numeric
                    // strings both work; a non-numeric entry throws, which discards the whole
                    // array and keeps the config's earlier value.
                    if (bannerObject.has("waterfallsDelays")) {
                        try {
                            JSONArray array = bannerObject.getJSONArray("waterfallsDelays");
                            long[] arr = new long[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                final String value = String.valueOf(array.get(i));
                                // The fraction is cut before scaling, so 2.7 becomes 2 and then
                                // 2000 ms rather than 2700.
                                final long valueMillis = Double.valueOf(value).longValue() * 1000L;
                                arr[i] = valueMillis;
                            }
                            config.setBannerWaterfallsDelays(arr);
                        } catch (Exception ex) {
                            logDebug("error parsing waterfallsDelays/banner: " + ex.getMessage());
                        }
                    } else
                        config.setBannerWaterfallsDelays(null);

                    // Runs after the delays are set, so the banner parser sees this call's values.
                    FAdsV4BannerParser.parser.parse(activity, config, bannerObject);
                }

                // INTERSTITIAL config
                if (adParamsJson.has("interstitial")) {
                    JSONObject interstitialObject = adParamsJson.getJSONObject("interstitial");
                    // Unit settings are parsed before the delays, the same order the rewarded
                    // block uses.
                    parseInterstitialSettings(config, interstitialObject);
                    if (interstitialObject.has("delayLongWaterfall"))
                        config.setInterstitialDelayLongWaterfall((float) interstitialObject.getDouble("delayLongWaterfall"));
                    else
                        config.setInterstitialDelayLongWaterfall(0f);
                    if (interstitialObject.has("delayLongRequest"))
                        config.setInterstitialDelayLongRequest((float) interstitialObject.getDouble("delayLongRequest"));
                    else
                        config.setInterstitialDelayLongRequest(0f);

                    // Same seconds-to-milliseconds conversion as the banner: [1, 2.5] becomes
                    // [1000, 2000].
                    if (interstitialObject.has("waterfallsDelays")) {
                        try {
                            JSONArray array = interstitialObject.getJSONArray("waterfallsDelays");
                            long[] arr = new long[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                final String value = String.valueOf(array.get(i));
                                final long valueMillis = Double.valueOf(value).longValue() * 1000L;
                                arr[i] = valueMillis;
                            }
                            config.setInterstitialWaterfallsDelays(arr);
                        } catch (Exception ex) {
                            logDebug("error parsing waterfallsDelays/interstitial: " + ex.getMessage());
                        }
                    } else
                        config.setInterstitialWaterfallsDelays(null);
                }

                // REWARDED config
                if (adParamsJson.has("rewarded")) {
                    JSONObject rewardedObject = adParamsJson.getJSONObject("rewarded");
                    // Rewarded unit settings first, then the delay fields, as for interstitials.
                    parseRewardedSettings(config, rewardedObject);
                    if (rewardedObject.has("delayLongWaterfall"))
                        config.setRewardedDelayLongWaterfall((float) rewardedObject.getDouble("delayLongWaterfall"));
                    else
                        config.setRewardedDelayLongWaterfall(0f);
                    if (rewardedObject.has("delayLongRequest"))
                        config.setRewardedDelayLongRequest((float) rewardedObject.getDouble("delayLongRequest"));
                    else
                        config.setRewardedDelayLongRequest(0f);

                    // Same conversion and failure handling as the other two waterfall arrays.
                    if (rewardedObject.has("waterfallsDelays")) {
                        try {
                            JSONArray array = rewardedObject.getJSONArray("waterfallsDelays");
                            long[] arr = new long[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                final String value = String.valueOf(array.get(i));
                                final long valueMillis = Double.valueOf(value).longValue() * 1000L;
                                arr[i] = valueMillis;
                            }
                            config.setRewardedWaterfallsDelays(arr);
                        } catch (Exception ex) {
                            logDebug("error parsing waterfallsDelays/rewarded: " + ex.getMessage());
                        }
                    } else
                        config.setRewardedWaterfallsDelays(null);
                }

                // Integer flags count as true only when equal to 1; the else branch writes the
                // same defaults, so parsing again without a settings block does not keep values
                // from an earlier parse.
                if (adParamsJson.has("settings")) {
                    JSONObject settings = adParamsJson.getJSONObject("settings");

                    if (settings.has("isShouldRewardFallback"))
                        config.setShouldRewardFallback(settings.getInt("isShouldRewardFallback") == 1);
                    else
                        config.setShouldRewardFallback(false);

                    if (settings.has("isShouldDisableConsentInitSDK"))
                        config.setShouldDisableConsentInitSdk(settings.getInt("isShouldDisableConsentInitSDK") == 1);
                    else
                        config.setShouldDisableConsentInitSdk(false);

                    if (settings.has("isEventAssert"))
                        config.setEventAssert(settings.getInt("isEventAssert") == 1);
                    else
                        config.setEventAssert(false);

                    // The one flag here that defaults to true when missing.
                    if (settings.has("isCustomAdImpressionEnabled"))
                        config.setCustomAdImpressionEnabled(settings.getInt("isCustomAdImpressionEnabled") == 1);
                    else
                        config.setCustomAdImpressionEnabled(true);

                    // Has no default in either branch, so when the key is absent the config keeps
                    // whatever value it held before.
                    if (settings.has("isBannerAdaptive"))
                        config.setBannerAdaptive(settings.getInt("isBannerAdaptive") == 1);

                    if (settings.has("isImmediatelyEvents"))
                        config.setImmediatelyEvents(settings.getInt("isImmediatelyEvents") == 1);
                    else
                        config.setImmediatelyEvents(false);

                    if (settings.has("isEnabledImmediatelyAdjust"))
                        config.setEnabledImmediatelyAdjust(settings.getInt("isEnabledImmediatelyAdjust") == 1);
                    else
                        config.setEnabledImmediatelyAdjust(false);

                    if (settings.has("isClickResumeTimeHandler"))
                        config.setClickResumeTimeHandler(settings.getInt("isClickResumeTimeHandler") == 1);
                    else
                        config.setClickResumeTimeHandler(false);

                    // -1 marks the threshold as unset when the key is missing.
                    if (settings.has("interstitialReportingThreshold"))
                        config.setInterstitialReportingThreshold(settings.getDouble("interstitialReportingThreshold"));
                    else
                        config.setInterstitialReportingThreshold(-1d);

                    // Seconds to milliseconds with the fraction kept, since the multiply happens
                    // before the cast: 2.5 becomes 2500; the default is 7000 ms.
                    if (settings.has("customTimeoutInitTime"))
                        config.setCustomTimeoutInitTime((long) (settings.getDouble("customTimeoutInitTime") * 1000));
                    else
                        config.setCustomTimeoutInitTime(7000);


                    // Defaults to true when missing, like the custom impression flag.
                    if (settings.has("isEventTimeoutInit"))
                        config.setEventTimeoutInit(settings.getInt("isEventTimeoutInit") == 1);
                    else
                        config.setEventTimeoutInit(true);

                    // These helpers also handle a null settings object, which the else branch
                    // below relies on.
                    extractTestDevices(config, settings);
                    parseMapNetworkNames(config, settings);
                } else {
                    // Mirrors the defaults of the branch above except isBannerAdaptive, which
                    // neither branch sets when it is absent.
                    config.setEventAssert(false);
                    config.setShouldRewardFallback(false);
                    config.setCustomAdImpressionEnabled(true);
                    config.setImmediatelyEvents(false);
                    config.setEnabledImmediatelyAdjust(false);
                    config.setShouldDisableConsentInitSdk(false);
                    parseMapNetworkNames(config, null);
                    extractTestDevices(config, null);
                    config.setClickResumeTimeHandler(false);
                    config.setInterstitialReportingThreshold(-1d);
                    config.setCustomTimeoutInitTime(7000);
                    config.setEventTimeoutInit(true);
                }

                // Seconds to milliseconds, defaulting to 5000 ms.
                if (adParamsJson.has("bannerDelayLoad"))
                    config.setBannerDelayLoad((long) (adParamsJson.getDouble("bannerDelayLoad") * 1000));
                else
                    config.setBannerDelayLoad(5000);

                // Seconds to milliseconds, defaulting to 15000 ms.
                if (adParamsJson.has("bannerTimeShow"))
                    config.setBannerTimeShow((long) (adParamsJson.getDouble("bannerTimeShow") * 1000));
                else
                    config.setBannerTimeShow(15000);

                if (adParamsJson.has("bannerTimeShowExt"))
                    config.setBannerTimeShowExt(adParamsJson.getInt("bannerTimeShowExt") == 1);
                else
                    config.setBannerTimeShowExt(false);

                // Gap between two interstitials, in seconds converted to milliseconds, defaulting
                // to 1000 ms; the rewarded-to-interstitial gap below uses the same rule.
                if (adParamsJson.has("delayInterstitialInterstitial"))
                    config.setDelayInterstitialInterstitial((long) (adParamsJson.getDouble("delayInterstitialInterstitial") * 1000));
                else
                    config.setDelayInterstitialInterstitial(1000);

                if (adParamsJson.has("delayRewardedInterstitial"))
                    config.setDelayRewardedInterstitial((long) (adParamsJson.getDouble("delayRewardedInterstitial") * 1000));
                else
                    config.setDelayRewardedInterstitial(1000);

                // Ad unit ids are only overwritten when present, so missing keys keep the ids
                // already in the config.
                if (adParamsJson.has("bannerAdUnit")) {
                    config.setBannerAdUnit(adParamsJson.getString("bannerAdUnit"));
                }
                if (adParamsJson.has("interstitialAdUnit")) {
                    config.setInterstitialAdUnit(adParamsJson.getString("interstitialAdUnit"));
                }
                if (adParamsJson.has("rewardedAdUnit")) {
                    config.setRewardedAdUnit(adParamsJson.getString("rewardedAdUnit"));
                }
                if (adParamsJson.has("isSingleBannerView")) {
                    config.setSingleBannerView(adParamsJson.getInt("isSingleBannerView") == 1);
                } else {
                    config.setSingleBannerView(false);
                }

                // Both steps share one try: if HeaderBiddingParser throws, AmazonConfigurator is
                // skipped for this parse.
                try {
                    HeaderBiddingParser.parseBanner(config, adParamsJson);
                    AmazonConfigurator.instance.configure(config);
                } catch (Exception ex) {
                    logDebug("error parsing AMAZON: " + ex.getMessage());
                }

                try {
                    // Runs after the fields above are set, since it reads from config rather than
                    // from the JSON.
                    BidMachineParser.instance.parse(config);
                } catch (Exception ex) {
                    logDebug("error parsing BidMachine: " + ex.getMessage());
                }

                // Rules are handed to FAdsV4EventFilter as a JSON array; a parse failure is logged
                // and leaves the filter as the rule parser left it.
                if (adParamsJson.has("filter_events")) {
                    try {
                        FAdsV4EventFilter.parseRules(adParamsJson.getJSONArray("filter_events"));
                    } catch (Exception ex) {
                        logDebug("error parsing filter_events: " + ex.getMessage());
                    }
                }
            }

            // Receives both the selected ad block and the whole document; reaching setConfigParsed
            // means nothing above threw past its own catch.
            ReportingSettingsParser.instance.parse(adParamsJson, jsonObject, config);
            config.setConfigParsed(true);
        } catch (JSONException err) {
            // The message is the source of the "state" value built below.
            String jsonError = err.getMessage();
            // the raw config text in the message is replaced with "json"
            if (jsonError != null && jsonError.contains(jsonData) && !jsonData.isEmpty())
                jsonError = jsonError.replace(jsonData, "json");
            // Logged before the cut, so the debug log keeps the full message.
            logDebug("error parsing file: " + jsonError);
            // Cut to 100 characters and lowercased, so a message beginning "Value abc" becomes a
            // state that begins "error_json_parse_value abc".
            if (jsonError.length() > MAX_ERROR_LENGTH)
                jsonError = jsonError.substring(0, MAX_ERROR_LENGTH);
            eventParams.put("state", "error_json_parse_" + jsonError.toLowerCase(Locale.ENGLISH));
            // Overrides the config_id that initParams set, marking the event as a parse failure.
            eventParams.put("config_id", "errorParseJson");
            if (mediationListener != null)
                mediationListener.FAdsEvent("ad_initialized", eventParams, LogLevel2.DEFAULT.getValue());
            return config;
        } catch (Throwable err) {
            logDebug("error parsing file: " + err.getMessage());
            eventParams.put("state", "error_json_parse_global");
            eventParams.put("config_id", "errorParseJson");
            if (mediationListener != null)
                mediationListener.FAdsEvent("ad_initialized", eventParams, LogLevel2.DEFAULT.getValue());
            return config;
        }
        return config;
    }

    /**
     * Wraps the text as the value of an unquoted key so that JSONTokener, which accepts unquoted
     * names, parses it: "[\"a\",\"b\"]" gives {"a", "b"}, while malformed text or a non-array
     * value gives an empty array.
     */
    static String[] parseStringArray(String strArr) {
        String json = "{key:" + strArr + "}";
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject object = (JSONObject) tokener.nextValue();
            JSONArray array = object.getJSONArray("key");
            String[] retArr = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                String name = array.getString(i);
                retArr[i] = name;
            }
            return retArr;
        } catch (JSONException ex) {
            return new String[]{};
        }
    }

    /**
     * Opens the private preference file ahead of the lazy helpers; it does nothing once the handle
     * exists.
     */
    static void initPrefs(Activity activity) {
        if (sharedPrefs == null)
            sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" both for a missing key and after an error, so callers cannot tell the two apart.
     */
    static String readString(Activity activity, String key) {
        String val = "";
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            val = sharedPrefs.getString(key, "");
        } catch (Exception ex) {
            logDebug("readStringx error " + ex.getLocalizedMessage());
        }
        return val;
    }

    /**
     * Reads the internal cached file first and the bundled asset only when that fails to open;
     * with neither it returns "" without calling decryptConfig.
     */
    static String readConfigFile(Context context) {
        BufferedReader reader = null;
        StringBuilder buf = new StringBuilder();
        try {
            InputStream file = null;
            try {
                file = context.openFileInput(CONFIG_FILE_NAME);
            } catch (Exception ignored) {
                try {
                    file = context.getAssets().open(CONFIG_FILE_NAME);
                } catch (Exception ignored2) {
                }
            }
            if (file == null)
                return "";
            // Uses the reader's default charset, unlike the UTF-8 handling in XorCipher.
            reader = new BufferedReader(new InputStreamReader(file));
            String line;
            // Lines are joined without separators, which suits JSON and also removes the line
            // breaks Base64.DEFAULT inserts; a read error keeps the text read so far.
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
        } catch (Exception ignored) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Plain JSON passes through unchanged; anything else is treated as the encoded form.
        return decryptConfig(context, buf.toString());
    }

    /**
     * Pixel width divided by density and truncated: 1080 px at density 2.625 gives 411 dp.
     */
    public static int getScreenWidthDp(Activity activity) {
        Display mdisp = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        mdisp.getMetrics(mdispMetrics);
        int width = (int) (mdispMetrics.widthPixels / mdispMetrics.density);
        return width;
    }

    /**
     * Writes asynchronously with apply(); errors are only logged.
     */
    static void storeInt(Activity activity, String key, int val) {
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(key, val);
            editor.apply();
        } catch (Exception ex) {
            logDebug("storeInt error " + ex.getLocalizedMessage());
        }
    }

    /**
     * Same lazy open and asynchronous write as storeInt.
     */
    static void storeString(Activity activity, String key, String val) {
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(key, val);
            editor.apply();
        } catch (Exception ex) {
            logDebug("storeString error " + ex.getLocalizedMessage());
        }
    }

    /**
     * Returns false for a missing key and after an error; checkFlagExists tells a stored false
     * from an absent one.
     */
    static boolean readBool(Activity activity, String key) {
        boolean ret = false;
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            ret = sharedPrefs.getBoolean(key, false);
        } catch (Exception ex) {
            logDebug("readBool error " + ex.getLocalizedMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Null input returns false instead of reaching the matcher.
     */
    public static boolean isUuid(String input) {
        if (input == null) {
            return false;
        } else {
            Matcher matcher = UUID_PATTERN.matcher(input);
            return matcher.matches();
        }
    }

    /**
     * The activity is used only on the first call; after that the cached storage is returned.
     */
    private static FAdsV4Storage getStorage(Activity activity) {
        if (storageInstance == null)
            storageInstance = new FAdsV4StorageImpl(activity);
        return storageInstance;
    }

    /**
     * Clears and refills the shared map and returns that same instance; if a step throws, the
     * entries added before it stay and the rest are missing.
     */
    static HashMap<String, String> initParams(Activity activity, @Nullable String groupName, FAdsV4Config config) {
        try {
            eventParams.clear();
            eventParams.put("mediation", MEDIATION_VERSION);
            eventParams.put("user_id", config.userId);
            eventParams.put("sdk_version", "1.1.6.1");
            eventParams.put("ab_group_name", groupName);
            eventParams.put("udgid", deviceIdProvider.getDeviceId(activity));
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("webview", truncate100(com.almedex.admobmediation.system.FAdsV4WebViewInfo.getWebViewVersion(activity)));
            eventParams.put("consent_state", getConsentState(activity));

            // Reads the counter that initAdConfig has already incremented for this call.
            String type = launchCounter.get() == 1 ? "launch" : "normal";
            eventParams.put("type", type);
            // The config_id value comes from the config's test device id; initAdConfig replaces it
            // on parse errors.
            eventParams.put("config_id", config.getTestDeviceId());
        } catch (Exception err) {
            logDebug("Ad Config initParams error: " + err.getLocalizedMessage());
        }
        return eventParams;
    }

    /**
     * The flag is inverted: isDisableMapNetworkNames of 1 turns mapping off, and any other value
     * or a missing key turns it on.
     */
    private static void parseMapNetworkNames(FAdsV4Config config, @Nullable JSONObject settings) throws JSONException {
        if (settings != null && settings.has("isDisableMapNetworkNames")) {
            config.setMapNetworkNamesEnabled(settings.getInt("isDisableMapNetworkNames") != 1);
        } else {
            config.setMapNetworkNamesEnabled(true);
        }
        // Entries are objects with fromName and toName; entries where either is missing or empty
        // are skipped one by one, a repeated fromName keeps the last mapping, and a non-array
        // value leaves the earlier map in place.
        if (settings == null || !settings.has("mapNetworkNames")) {
            config.setMapNetworkNames(new HashMap<>());
        } else {
            try {
                JSONArray mapNetworkNames = settings.getJSONArray("mapNetworkNames");
                final HashMap<String, String> networkNamesMap = new HashMap<>(mapNetworkNames.length());
                for (int i = 0; i < mapNetworkNames.length(); i++) {
                    String fromName = null;
                    String toName = null;
                    try {
                        fromName = mapNetworkNames.getJSONObject(i).getString("fromName");
                        toName = mapNetworkNames.getJSONObject(i).getString("toName");
                    } catch (Exception ex) {
                        logDebug("error parsing extractMapNetworkNames. Skip one param:" + ex.getMessage());
                    }
                    if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(toName))
                        networkNamesMap.put(fromName, toName);
                }
                config.setMapNetworkNames(networkNamesMap);
            } catch (Exception ex) {
                logDebug("error parsing extractMapNetworkNames: " + ex.getMessage());
            }
        }
    }

    /**
     * Gives "unknown" when the key is absent or cannot be read, and null when the key is present
     * but explicitly JSON null; the same value is stored on the config and returned.
     */
    private static String parseConfigId(JSONObject jsonConfig, FAdsV4Config config) {
        String configHash = UNKNOWN_VALUE;
        if (jsonConfig.has(CONFIG_ID_KEY)) {
            try {
                if (!jsonConfig.isNull(CONFIG_ID_KEY)) {
                    configHash = jsonConfig.getString(CONFIG_ID_KEY);
                } else {
                    configHash = null;
                }
            } catch (JSONException ex) {
                logDebug("error parsing hash config: " + ex.getMessage());
            }
        }
        config.setConfigId(configHash);
        return configHash;
    }

    /**
     * Flattens an object into string values: nested objects and arrays are stringified after
     * conversion, and JSON null becomes the text "null" because String.valueOf gets a null Object.
     */
    private static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> retMap = new HashMap<String, String>();

        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            Object wrappedValue = unwrapJson(value);
            String jsonValue = String.valueOf(wrappedValue);
            retMap.put(key, jsonValue);
        }
        return retMap;
    }

    /**
     * Recurses through jsonToMap and jsonArrayToList so nested structures convert at every depth.
     */
    private static Object unwrapJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray) value);
        }
        return value;
    }

    /**
     * Keeps element order; nested values are converted but, unlike in jsonToMap, not stringified.
     */
    private static List jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> myList = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            Object wrappedValue = unwrapJson(value);
            myList.add(wrappedValue);
        }
        return myList;
    }

    /**
     * Text whose first character is '{' is taken as plain JSON and returned as is; anything else
     * goes to decodeXor keyed by the package name, and any failure, including null input, gives
     * "".
     */
    static String decryptConfig(Context context, String data) {
        String decrypted = "";
        if (data != null && !data.isEmpty() && data.charAt(0) == '{')
            return data;
        try {
            decrypted = XorCipher.decodeXor(data, context.getPackageName());
        } catch (Exception e) {
        }
        return decrypted;
    }

    /**
     * Same lazy open and asynchronous write as the other private-preference writers.
     */
    static void storeBool(Activity activity, String key, boolean val) {
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(key, val);
            editor.apply();
        } catch (Exception ex) {
            logDebug("storeBool error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Distinguishes a key that was never written from one holding a default-looking value such as
     * false.
     */
    static boolean checkFlagExists(Activity activity, String key) {
        boolean flagExist = false;
        try {
            if (sharedPrefs == null)
                sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            flagExist = sharedPrefs.contains(key);
        } catch (Exception ex) {
            logDebug("checkIfFlagExistOnDisk error " + ex.getLocalizedMessage());
        }
        return flagExist;
    }

    // region COMMON PREFS
    static void putCommonString(Activity activity, String key, String val) {
        // Writes to the default preferences rather than the PREFS_NAME file.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, val);
            editor.apply();
        } catch (Exception ex) {
            logDebug("putString " + ex.getLocalizedMessage());
        }
    }

    /**
     * Default-preferences counterpart of storeInt; errors are only logged.
     */
    public static void storeCommonInt(Activity activity, String key, int val) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, val);
            editor.apply();
        } catch (Exception ex) {
            logDebug("storeCommonInt " + ex.getLocalizedMessage());
        }
    }

    /**
     * Deletes only the cached internal file, so the next readConfigFile falls back to the bundled
     * asset; it returns false when there was no file or deletion failed.
     */
    static boolean clearConfigCache(Context context) {
        boolean deleted = false;
        try {
            File f = new File(context.getFilesDir(), CONFIG_FILE_NAME);
            if (f.exists() && !f.isDirectory()) {
                deleted = f.delete();
                if (deleted)
                    logDebug("cache cleared");
            }
        } catch (Exception ignored) {
        }
        return deleted;
    }

    // Base64-wrapped XOR with the bytes of the given key string
    static class XorCipher {
        /**
         * Base64 decoding comes first and the XOR second; invalid Base64 becomes an empty array
         * and so yields "", and the result is built with the platform's default charset.
         */
        static String decodeXor(String data, String appPackageName) {
            String value = "";
            byte[] mdData;
            byte[] mdKey;
            try {
                mdData = data.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                mdData = data.getBytes();
            }
            try {
                mdData = Base64.decode(mdData, Base64.DEFAULT);
            } catch (Exception ex) {
                mdData = new byte[]{};
                ex.printStackTrace();
            }
            try {
                mdKey = appPackageName.getBytes();
                value = new String(xorBytes(mdData, mdKey));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return value;
        }

        /**
         * Reverses decodeXor: XOR with the key bytes first, then Base64 with the DEFAULT flag,
         * whose line breaks readConfigFile removes when it reads the file back.
         */
        static String encodeXor(String data, String appPackageName) {
            String value = "";
            byte[] mdData = data.getBytes(StandardCharsets.UTF_8);
            byte[] mdKey;
            try {
                mdKey = appPackageName.getBytes();
                mdData = xorBytes(mdData, mdKey);
                value = new String(Base64.encode(mdData, Base64.DEFAULT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return value;
        }

        /**
         * The key repeats over the data: with a 3-byte key, data byte 4 uses key byte 1; applying
         * it twice with the same key restores the input.
         */
        private static byte[] xorBytes(byte[] mdData, byte[] key) {
            byte[] encodedBytes = new byte[mdData.length];
            for (int i = 0; i < mdData.length; i++) {
                encodedBytes[i] = (byte) (mdData[i] ^ key[i % key.length]);
            }
            return encodedBytes;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by display density and truncates: 50 dp at density 3 gives 150 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts micros to currency text: 1234 micros becomes "0.001234"; a null AdValue returns "0"
     * at once without any event.
     */
    public synchronized static String sendImpressionData(FAdsAdmobMediationListener mediationListener, AdValue adValue, String adUnitId, String abTestGroup) {
        String revenue = "0";
        if (adValue == null) {
            logDebug("imp list: impression data not available for adUnitId= " + adUnitId);
            return revenue;
        }

        try {
            // Zero or negative micros give "0", which is also the result when the conversion
            // throws.
            if (adValue.getValueMicros() > 0)
                revenue = BigDecimal.valueOf(adValue.getValueMicros() / MICROS_PER_UNIT).toString();
            else
                revenue = "0";
            logDebug("imp list: sendImpressionData revenue= " + revenue);
        } catch (Exception ex) {
            logDebug("imp list: Error, impression data adUnitId= " + adUnitId + ":\n" + revenue + ":\n" + ex.getLocalizedMessage());
            revenue = "0";
        }

        // A "0" result, whether from a zero, negative or failed value, sends an "ads_error" event
        // carrying the raw value for comparison when a listener is present.
        if (mediationListener != null && (revenue.equals("0"))) {
            HashMap<String, String> paramsMap = new HashMap<>();
            try {
                addMediationTag(paramsMap);
                paramsMap.put("revenue", revenue);
                paramsMap.put("value", String.valueOf(adValue.getValueMicros() / MICROS_PER_UNIT));
            } catch (Exception ex) {
                logDebug("App_assert error " + ex.getLocalizedMessage());
            }

            if (abTestGroup != null) {
                try {
                    // The abTestGroup argument is what gets mapped as the network name here.
                    paramsMap.put("network", AdSourceResolver.instance.mapNetworkName(abTestGroup));
                } catch (Exception ex) {
                    logDebug("App_assert error network " + ex.getLocalizedMessage());
                }
            }

            // Added outside the try blocks, so the event is sent even if building the other fields
            // failed.
            paramsMap.put("error", "error parsing revenue value");
            mediationListener.FAdsEvent("ads_error", paramsMap, LogLevel2.DEFAULT.getValue());
        }
        return revenue;
    }

    /**
     * Null passes through unchanged; longer strings keep their first 100 characters.
     */
    public static String truncate100(String str) {
        if (str != null && str.length() > 100) {
            str = str.substring(0, 100);
        }
        return str;
    }

    /**
     * Does nothing without a runner and a context; otherwise it refreshes the connection name off
     * the calling thread, waiting 50 ms first unless isImmediately is set.
     */
    static void updateConnectionType(Context context, FAdsV4TaskRunner keeper, boolean isImmediately) {
        if (keeper == null || context == null) return;
        keeper.runInBackground(() -> {
            try {
                if (!isImmediately)
                    Thread.sleep(50);
                FAdsConnectivity.updateConnectionName(context);
            } catch (Throwable ex) {
                logDebug("updateTypeOfConnection error: " + ex.getLocalizedMessage());
            }
            // The task runner expects a Kotlin function, so the lambda returns Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * Skips both null and "" values, leaving any existing entry for the key untouched.
     */
    public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Only a null value is skipped; zero is written as "0".
     */
    public static void putLongIfNotNull(Map<String, String> map, String key, @Nullable Long value) {
        if (value != null) {
            map.put(key, Long.toString(value));
        }
    }

    /**
     * Gives "granted", "notGranted" or "unknown"; "unknown" covers both no stored consent state
     * and any storage error.
     */
    private static String getConsentState(Activity activity) {
        String consentState = UNKNOWN_VALUE;
        try {
            consentState = getStorage(activity).hasConsentState()
                    ? (
                    getStorage(activity).isConsentGranted()
                            ? "granted"
                            : "notGranted"
            )
                    : UNKNOWN_VALUE;
        } catch (Throwable ex) {
            logDebug("getFadsConsentState error: " + ex.getLocalizedMessage());
        }
        return consentState;
    }

    static String CONSENT_GRANT_KEY = "fads_grant_consent";

    /**
     * A null map is ignored despite the NonNull annotation.
     */
    public static synchronized void addMediationTag(@NonNull Map<String, String> map) {
        if (map != null) map.put("mediation", MEDIATION_VERSION);
    }

    /**
     * Splits a packed color into alpha, red, green and blue: 0x80FF0010 gives [128, 255, 0, 16];
     * the unsigned shift keeps alpha non-negative when the top bit is set.
     */
    static int[] toArgbComponents(int color) {
        final int a = (color & 0xff000000) >>> 24;
        final int r = (color & 0x00ff0000) >> 16;
        final int g = (color & 0x0000ff00) >> 8;
        final int b = (color & 0x000000ff);
        return new int[]{a, r, g, b};
    }
}
