/*
 * Turns the ad config JSON into settings on an FAdsParams, and supplies the static helpers that
 * the mediation layer shares: preference reads and writes, event parameters, revenue text, screen
 * and orientation checks, and reading and encoding the config file. applyAdConfig is the main
 * path. It bumps launchCount, refills the shared eventParams through initParams, picks the ad
 * block out of the JSON, then fills adConfig section by section. It marks adConfig initialised
 * only if nothing threw. The static preferences field is bound on first use to whichever Activity
 * arrives first, while the Common helpers use the default shared preferences, so the two groups
 * never see each other's keys.
 */
package com.lanbezo.admobmediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lanbezo.admobmediation.networks.bidmachine.BidMachineAdapter;
import com.google.android.gms.ads.AdValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers for the v4 mediation layer: parsing the ad config JSON into FAdsParams, reading
 * and writing preferences, building event parameters and formatting revenue. All state here is
 * static and shared by every caller.
 */
public final class FAdsUtils {
    /**
     * Name of the private preferences file that every store and read helper opens, except the
     * Common ones.
     */
    private static final String PREFS_NAME = "fads_storage_v4";
    /**
     * Value written under "mediation" by initParams and putMediation.
     */
    private static final String MEDIATION_NAME = "v4";
    /**
     * Cap on the JSON error text that applyAdConfig puts into the "state" event parameter; longer
     * text is cut to its first 100 characters.
     */
    private static final int MAX_LOG_LENGTH = 100;
    public static final double ZERO_DOUBLE = 0D;
    public static final long ZERO_LONG = 0L;
    /**
     * The config id that parseConfigId stores when the root JSON lacks configIdInternal or its
     * value cannot be read.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static final String UNKNOWN_VALUE = "unknown";
    /**
     * Tag used by log, logWithParams and logIfDebug; logValues takes its own tag instead.
     */
    private static final String LOG_TAG = "AdMob[F]";
    /**
     * Lazily bound to the first Activity passed to any store/read helper and reused from then on.
     */
    private static SharedPreferences preferences;
    /**
     * File name that readConfigFile looks up first in the app's files directory and then among the
     * assets, and that clearConfigCache deletes from the files directory only.
     */
    private static final String CONFIG_FILE_NAME = "FAdsConfigV4";
    /**
     * What readInt returns for a missing key or a failed read.
     */
    public static final int DEFAULT_INT = -1;
    /**
     * One map shared by all callers. initParams clears and refills it and returns it by reference,
     * and the applyAdConfig error paths overwrite its state and config_id before sending it. A
     * caller holding the returned map therefore sees those later changes.
     */
    private static final HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Source of the "udgid" event parameter, read through getScreenName with the activity passed
     * to initParams.
     */
    private static final com.lanbezo.admobmediation.ActivityScreenNamer udgidProvider = com.lanbezo.admobmediation.ConnectionCheckHandler.INSTANCE;
    public static final String CONFIG_ID_KEY = "configIdInternal";
    /**
     * Counts applyAdConfig calls in this process; initParams reports type "launch" only while the
     * count equals 1.
     */
    private static final AtomicInteger launchCount = new AtomicInteger();
    /**
     * Created once by getConsentManager and reused for every later consent check.
     */
    private static sdk.ConsentState consentManager;

    /**
     * Logs unconditionally, unlike logIfDebug and logWithParams, which log only in test mode.
     */
    public static void log(String s) {
        Log.d(LOG_TAG, s);
    }

    /**
     * Copies settings.testDevices, string by string and in order, into adConfig through
     * setPlacementOrder. A missing settings block or key stores null. A malformed array or item is
     * only logged and leaves the earlier value in place.
     */
    private static void applyTestDevices(@NonNull FAdsParams adConfig, @Nullable JSONObject settings) throws JSONException {
        if (settings != null && settings.has("testDevices")) {
            try {
                JSONArray testDevices = settings.getJSONArray("testDevices");
                CopyOnWriteArrayList<String> testDevice = new CopyOnWriteArrayList<>();
                for (int i = 0; i < testDevices.length(); i++) {
                    testDevice.add(testDevices.getString(i));
                }
                adConfig.setPlacementOrder(testDevice);
            } catch (Exception e) {
                logIfDebug("error parsing extractTestIDsDevice: " + e.getMessage());
            }
        } else {
            adConfig.setPlacementOrder(null);
        }
    }

    /**
     * Only in test mode; the params map is appended only when it is non-null and has entries.
     */
    public static void logWithParams(String s, HashMap<String, String> params) {
        if (!FAdsAdmob.getFAdsInstance().isTestMode())
            return;
        if (params != null && params.size() > 0) {
            Log.d(LOG_TAG, s + ". with params:\n" + params);
        } else {
            Log.d(LOG_TAG, s);
        }
    }

    /**
     * Passes the interstitial's settings block to parseFailToPlayAndShowAlt. When the block is
     * absent, or reading it throws, the parser is called with null instead, so adConfig still gets
     * whatever that parser sets for a missing block.
     */
    private static void parseInterstitialSettings(@NonNull FAdsParams adConfig, @NonNull JSONObject obj) {
        try {
            if (obj.has("settings")) {
                JSONObject settings = obj.getJSONObject("settings");
                c.TestFlagsParser.Companion.parseFailToPlayAndShowAlt(settings, adConfig);
            } else {
                c.TestFlagsParser.Companion.parseFailToPlayAndShowAlt(null, adConfig);
            }
        } catch (Throwable e) {
            c.TestFlagsParser.Companion.parseFailToPlayAndShowAlt(null, adConfig);
            logIfDebug("error parsing parseInterstitialSettingsBlock: " + e.getMessage());
        }
    }

    public static void logIfDebug(String s) {
        if (FAdsAdmob.getFAdsInstance().isTestMode())
            Log.d(LOG_TAG, s);
    }

    /**
     * Removes the key from the default shared preferences, the store used by storeCommonString and
     * storeCommonInt, not from the private store that removeKey uses.
     */
    public static void removeCommonKey(@NonNull Activity activity, String key) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            logIfDebug("removeCommonKey " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes the key from the private store, binding the static preferences to this activity if
     * no earlier call did; failures are only logged.
     */
    public static void removeKey(@NonNull Activity activity, String key) {
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            preferences.edit().remove(key).apply();
        } catch (Exception e) {
            logIfDebug("removeKey error " + e.getLocalizedMessage());
        }
    }

    /**
     * Same pattern as parseInterstitialSettings, applied to the rewarded block through
     * parseFailToPlayAndShow.
     */
    private static void parseRewardedSettings(@NonNull FAdsParams adConfig, @NonNull JSONObject obj) {
        try {
            if (obj.has("settings")) {
                JSONObject settings = obj.getJSONObject("settings");
                c.TestFlagsParser.Companion.parseFailToPlayAndShow(settings, adConfig);
            } else {
                c.TestFlagsParser.Companion.parseFailToPlayAndShow(null, adConfig);
            }
        } catch (Throwable e) {
            c.TestFlagsParser.Companion.parseFailToPlayAndShow(null, adConfig);
            logIfDebug("error parsing parseRewardedSettingsBlock: " + e.getMessage());
        }
    }

    /**
     * True when either the string or the list has content; for example ("", ["x"]) gives true, and
     * (null, []) gives false.
     */
    public static boolean hasAnyValue(@Nullable String value, @Nullable List<String> placementOrder) {
        return (value != null && !value.isEmpty()) || (placementOrder != null && !placementOrder.isEmpty());
    }

    /**
     * Logs both delays under the caller's own tag, and only in test mode.
     */
    public static void logValues(String TAG, String text, float loadingDelay, float loadingDelayFallBack) {
        if (FAdsAdmob.getFAdsInstance().isTestMode()) {
            Log.d(TAG, text + " : " + loadingDelay + " : " + loadingDelayFallBack);
        }
    }

    /**
     * A null activity counts as portrait.
     */
    public static boolean isLandscape(@Nullable Activity activity) {
        if (activity == null)
            return false;
        boolean isLandscape = false;
        // On API 30 and up the window's current bounds decide, so a 2400x1080 window counts as
        // landscape and a square one does not. A null window manager or metrics, or any exception,
        // leaves the result false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowManager windowManager = activity.getWindowManager();
                if (windowManager == null) {
                    return false;
                }
                WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                if (metrics == null) {
                    return false;
                }
                Rect bounds = metrics.getBounds();
                isLandscape = bounds.width() > bounds.height();
            } catch (Exception ignored) {
            }
        } else {
            // Older versions go by the resource configuration's orientation flag; a null
            // configuration gives false.
            Configuration configuration = activity.getResources().getConfiguration();
            isLandscape = (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        return isLandscape;
    }

    /**
     * Parses JSON array text into strings by wrapping it as the value of a key inside an object,
     * because the tokenizer is read as an object. For example ["a",2] gives {"a","2"}, since
     * getString turns non-string items into text. Malformed input or a non-array value gives an
     * empty array, never null.
     */
    @NonNull
    public static String[] parseStringArray(String s) {
        final String string = "{key:" + s + "}";
        String[] ret = null;
        JSONObject json = null;
        try {
            json = (JSONObject) new JSONTokener(string).nextValue();
            JSONArray ar = json.getJSONArray("key");
            final int n = ar.length();
            ret = new String[n];
            for (int i = 0; i < n; ++i) {
                ret[i] = ar.getString(i);
            }
        } catch (JSONException e) {
        }

        if (ret == null)
            ret = new String[]{};

        return ret;
    }

    /**
     * Posts the runnable to the given handler without a null check on either argument.
     */
    public static void postToHandler(Handler mainLoop, Runnable runnable) {
        mainLoop.post(runnable);
    }

    /**
     * Fills the given adConfig in place and returns that same object. adKey names the top-level
     * block to read, and "ads" is used when it is null or empty. A JSON failure sends an
     * "ad_initialized" event built on eventParams and returns adConfig without marking it
     * initialised. Setters that already ran before the failure stay applied.
     */
    @NonNull
    public static FAdsParams applyAdConfig(
            @NonNull Activity activity, @NonNull FAdsParams adConfig,
            @NonNull String adsConfig,
            String adKey,
            String abGroup,
            FAdsAdmobMediationListener mediationListener
    ) {
        try {
            final String key = adKey == null || adKey.isEmpty() ? "ads" : adKey;

            com.lanbezo.admobmediation.FAdsUtils.logIfDebug("v4 ad key: " + key);
            com.lanbezo.admobmediation.FAdsUtils.logIfDebug("v4 ad config: " + adsConfig);
            // Counted before initParams so that the first call in a process reports type "launch".
            launchCount.incrementAndGet();
            // Refills the shared eventParams. parseConfigId runs after this, so the config_id that
            // initParams records is the debug name adConfig held before this call.
            com.lanbezo.admobmediation.FAdsUtils.initParams(activity, abGroup, adConfig);
            JSONObject adObj = null;
            // Throws JSONException for text that is not a JSON object or that lacks the key block;
            // both cases end in the JSON error path below.
            final JSONObject json = new JSONObject(adsConfig);
            adObj = json.getJSONObject(key);
            // Stores the root's configIdInternal on adConfig as its debug name, and logs it in
            // test mode.
            com.lanbezo.admobmediation.FAdsUtils.logIfDebug("v4 ad hash config: " + parseConfigId(json, adConfig));
            // The orientation at the moment the config is applied is stored through
            // setLandscapeMode.
            adConfig.setLandscapeMode(isLandscape(activity));
            // A block may hold its settings one level further down under another "ads" key; with
            // the default key, {"ads":{"ads":{...}}} reaches the inner object.
            if (adObj.has("ads")) {
                adObj = adObj.getJSONObject("ads");
            }
            if (adObj != null) {
                // the tablet or phone block, when present, replaces the whole block
                if (adConfig.isTablet() && adObj.has("tablet")) {
                    adObj = adObj.getJSONObject("tablet");
                } else if (adObj.has("phone")) {
                    // A tablet whose block has no "tablet" key falls through to "phone" when that
                    // key exists, so the phone block then serves both.
                    adObj = adObj.getJSONObject("phone");
                }

                com.lanbezo.admobmediation.FAdsUtils.logIfDebug("Ad Config: \n" + adObj);
                {
                    if (adObj.has("log")) {
                        final boolean previous = adConfig.isLogEnabled();
                        // Logging can only be switched on here: an earlier true is kept, so
                        // "log":0 never turns it off.
                        adConfig.setLogEnabled(previous || (adObj.getInt("log") == 1));
                    }

                    if (adObj.has("banner")) {
                        final JSONObject banner = adObj.getJSONObject("banner");
                        // The two long-delay values are stored as given, as floats, with 0 when
                        // absent; only waterfallsDelays is converted to milliseconds.
                        if (banner.has("delayLongWaterfall")) {
                            adConfig.setBannerLongWaterfall((float) banner.getDouble("delayLongWaterfall"));
                        } else {
                            adConfig.setBannerLongWaterfall(0);
                        }

                        if (banner.has("delayLongRequest")) {
                            adConfig.setBannerLongRequest((float) banner.getDouble("delayLongRequest"));
                        } else {
                            adConfig.setBannerLongRequest(0);
                        }

                        if (banner.has("waterfallsDelays")) {
                            try {
                                JSONArray dArray = banner.getJSONArray("waterfallsDelays");
                                long[] times = new long[dArray.length()];


                                for (int i = 0; i < dArray.length(); i++) {
                                    // Each delay is read as text and then parsed, so both 2 and
                                    // "2" work, and it is converted from seconds to milliseconds
                                    // with truncation; [1.5, 3] gives {1500, 3000}. An unparseable
                                    // item is only logged, and the setter is skipped, so the
                                    // earlier times stay.
                                    times[i] = (long) (Double.valueOf(String.valueOf(dArray.get(i))).doubleValue() * 1000);
                                }
                                adConfig.setBannerRefreshTimes(times);
                            } catch (Exception e) {
                                logIfDebug("error parsing waterfallsDelays/banner: " + e.getMessage());
                            }

                        } else {
                            final long[] times = null;
                            // An absent key clears any times set by an earlier apply.
                            adConfig.setBannerRefreshTimes(times);
                        }
                        // The rest of the banner block goes to FAdsBannerSettingsParser after the
                        // delays are stored.
                        FAdsBannerSettingsParser.Parser.parse(activity, adConfig, banner);
                    }

                    if (adObj.has("interstitial")) {
                        final JSONObject interstitial = adObj.getJSONObject("interstitial");

                        // The interstitial's settings block is parsed before its delays, following
                        // the same pattern as the banner.
                        parseInterstitialSettings(adConfig, interstitial);
                        if (interstitial.has("delayLongWaterfall")) {
                            adConfig.setInterstitialLongWaterfall((float) interstitial.getDouble("delayLongWaterfall"));
                        } else {
                            adConfig.setInterstitialLongWaterfall(0);
                        }

                        if (interstitial.has("delayLongRequest")) {
                            adConfig.setInterstitialLongRequest((float) interstitial.getDouble("delayLongRequest"));
                        } else {
                            adConfig.setInterstitialLongRequest(0);
                        }
                        if (interstitial.has("waterfallsDelays")) {
                            try {
                                JSONArray dArray = interstitial.getJSONArray("waterfallsDelays");

                                long[] times = new long[dArray.length()];


                                for (int i = 0; i < dArray.length(); i++) {
                                    // Same seconds-to-milliseconds conversion and failure handling
                                    // as the banner delays.
                                    times[i] = (long) (Double.valueOf(String.valueOf(dArray.get(i))).doubleValue() * 1000);
                                }
                                adConfig.setInterstitialRefreshTimes(times);
                            } catch (Exception e) {
                                logIfDebug("error parsing waterfallsDelays/interstitial: " + e.getMessage());
                            }

                        } else {
                            final long[] times = null;
                            adConfig.setInterstitialRefreshTimes(times);
                        }
                    }
                    // Preloading for interstitial and rewarded is read from the same format
                    // blocks; a missing block leaves the earlier preloading value on adConfig.
                    c.PreloadingConfigReader reader = c.PreloadingConfigReader.INSTANCE;
                    if (adObj.has("interstitial")) {
                        adConfig.setInterstitialAd(reader.readPreloading(adObj.getJSONObject("interstitial"), "Interstitial"));
                    }
                    if (adObj.has("rewarded")) {
                        adConfig.setRewardedAd(reader.readPreloading(adObj.getJSONObject("rewarded"), "Rewarded"));
                    }

                    if (adObj.has("rewarded")) {
                        final JSONObject rewarded = adObj.getJSONObject("rewarded");

                        // The rewarded block follows the interstitial pattern: settings first,
                        // then the two long delays, then waterfallsDelays.
                        parseRewardedSettings(adConfig, rewarded);
                        if (rewarded.has("delayLongWaterfall")) {
                            adConfig.setRewardedLongWaterfall((float) rewarded.getDouble("delayLongWaterfall"));
                        } else {
                            adConfig.setRewardedLongWaterfall(0);
                        }
                        if (rewarded.has("delayLongRequest")) {
                            adConfig.setRewardedLongRequest((float) rewarded.getDouble("delayLongRequest"));
                        } else {
                            adConfig.setRewardedLongRequest(0);
                        }
                        if (rewarded.has("waterfallsDelays")) {
                            try {
                                JSONArray dArray = rewarded.getJSONArray("waterfallsDelays");

                                long[] times = new long[dArray.length()];


                                for (int i = 0; i < dArray.length(); i++) {
                                    // Same seconds-to-milliseconds conversion and failure handling
                                    // as the banner delays.
                                    times[i] = (long) (Double.valueOf(String.valueOf(dArray.get(i))).doubleValue() * 1000);
                                }
                                adConfig.setRewardedRefreshTimes(times);
                            } catch (Exception e) {
                                logIfDebug("error parsing waterfallsDelays/rewarded: " + e.getMessage());
                            }
                        } else {
                            final long[] times = null;
                            adConfig.setRewardedRefreshTimes(times);
                        }
                    }

                    if (adObj.has("settings")) {
                        final JSONObject settings = adObj.getJSONObject("settings");
                        // Flags in settings are integers where only 1 means true; 0 or any other
                        // number means false, and getInt throws for text that is not a number.
                        if (settings.has("isShouldRewardFallback")) {
                            final int flag = settings.getInt("isShouldRewardFallback");
                            final boolean isRewardFallback = flag == 1;
                            adConfig.setShouldRewardFallback(isRewardFallback);
                        } else {
                            adConfig.setShouldRewardFallback(false);
                        }

                        if (settings.has("isShouldDisableConsentInitSDK")) {
                            final int flag = settings.getInt("isShouldDisableConsentInitSDK");
                            final boolean isShouldDisableConsentInitSdk = flag == 1;
                            adConfig.setShouldDisableConsentInitSdk(isShouldDisableConsentInitSdk);
                        } else {
                            adConfig.setShouldDisableConsentInitSdk(false);
                        }

                        if (settings.has("isEventAssert")) {
                            final int flag = settings.getInt("isEventAssert");
                            final boolean isEventAssert = flag == 1;
                            adConfig.setEventAssert(isEventAssert);
                        } else {
                            adConfig.setEventAssert(false);
                        }

                        // No else branch here, so when the key is absent the adaptive setting
                        // keeps its earlier value.
                        if (settings.has("isBannerAdaptive")) {
                            final int flag = settings.getInt("isBannerAdaptive");
                            final boolean isBannerAdaptive = flag == 1;
                            adConfig.setAdaptiveBannerEnabled(isBannerAdaptive);
                        }

                        // The blockBannerTouches* sizes are truncated to int and stored through
                        // the setters of the same names, for example 12.9 becomes 12.
                        if (settings.has("blockBannerTouchesRightSize")) {
                            adConfig.setBlockBannerTouchesRightSize((int) settings.getDouble("blockBannerTouchesRightSize"));
                        } else {
                            adConfig.setBlockBannerTouchesRightSize(0);
                        }

                        if (settings.has("blockBannerTouchesLeftSize")) {
                            adConfig.setBlockBannerTouchesLeftSize((int) settings.getDouble("blockBannerTouchesLeftSize"));
                        } else {
                            adConfig.setBlockBannerTouchesLeftSize(0);
                        }
                        if (settings.has("blockBannerTouchesTopSize")) {
                            adConfig.setBlockBannerTouchesTopSize((int) settings.getDouble("blockBannerTouchesTopSize"));
                        } else {
                            adConfig.setBlockBannerTouchesTopSize(0);
                        }

                        if (settings.has("blockBannerTouchesBottomSize")) {
                            adConfig.setBlockBannerTouchesBottomSize((int) settings.getDouble("blockBannerTouchesBottomSize"));
                        } else {
                            adConfig.setBlockBannerTouchesBottomSize(0);
                        }
                        if (settings.has("isNeedPaintOverBordersForBlockedBannerTouchesSize")) {
                            final int flag = settings.getInt("isNeedPaintOverBordersForBlockedBannerTouchesSize");
                            final boolean isPaintOverBorders = flag == 1;
                            adConfig.setPaintOverBlockedTouchBorders(isPaintOverBorders);
                        } else {
                            adConfig.setPaintOverBlockedTouchBorders(false);
                        }
                        if (settings.has("isBlockBannerTouchesAllNetworks")) {
                            final int flag = settings.getInt("isBlockBannerTouchesAllNetworks");
                            final boolean isAllNetworks = flag == 1;
                            adConfig.setBlockBannerTouchesAllNetworks(isAllNetworks);
                        } else {
                            adConfig.setBlockBannerTouchesAllNetworks(false);
                        }
                        if (settings.has("isImmediatelyEvents")) {
                            final int flag = settings.getInt("isImmediatelyEvents");
                            final boolean isImmediatelyEvents = flag == 1;
                            adConfig.setImmediatelyEvents(isImmediatelyEvents);
                        } else {
                            adConfig.setImmediatelyEvents(false);
                        }

                        // Defaults to true when absent, unlike most flags in this block.
                        if (settings.has("isEnabledImmediatelyAdjust")) {
                            final boolean isEnabledImmediatelyAdjust = settings.getInt("isEnabledImmediatelyAdjust") == 1;
                            adConfig.setImmediatelyAdjustEnabled(isEnabledImmediatelyAdjust);
                        } else {
                            adConfig.setImmediatelyAdjustEnabled(true);
                        }

                        if (settings.has("isClickResumeTimeHandler")) {
                            final boolean isClickResumeTimeHandler = settings.getInt("isClickResumeTimeHandler") == 1;
                            adConfig.setClickResumeTimeHandler(isClickResumeTimeHandler);
                        } else {
                            adConfig.setClickResumeTimeHandler(false);
                        }

                        // Stored as given, with -1 when absent.
                        if (settings.has("interstitialReportingThreshold")) {
                            adConfig.setInterstitialReportingThreshold(settings.getDouble("interstitialReportingThreshold"));
                        } else {
                            adConfig.setInterstitialReportingThreshold(-1D);
                        }

                        if (settings.has("customTimeoutInitTime")) {
                            // Seconds converted to milliseconds: 2.5 gives 2500. The 7000 default
                            // is seven seconds.
                            adConfig.setRequestTimeout((long) (settings.getDouble("customTimeoutInitTime") * 1000));
                        } else {
                            adConfig.setRequestTimeout(7 * 1000L);
                        }

                        if (settings.has("isEventTimeoutInit")) {
                            // Defaults to true when absent.
                            adConfig.setEventTimeoutInit(settings.getInt("isEventTimeoutInit") == 1);
                        } else {
                            adConfig.setEventTimeoutInit(true);
                        }

                        if (settings.has("appStoreUrl")) {
                            // Empty text when absent.
                            adConfig.setPubmaticAppStoreUrl(settings.getString("appStoreUrl"));
                        } else {
                            adConfig.setPubmaticAppStoreUrl("");
                        }

                        // Each of these three helpers handles its own missing keys and falls back
                        // to its own defaults.
                        applyTestDevices(adConfig, settings);
                        parseMapNetworkNames(adConfig, settings);
                        c.EdgeToEdgeParser.Companion.parseSupportedPackages(settings, adConfig);

                        if (settings.has("isDisableAdContentUrl")) {
                            final int flag = settings.getInt("isDisableAdContentUrl");
                            // The flag is inverted: only 0 enables content URLs, and any other
                            // value, such as 1, makes getContentUrlParams return an empty map.
                            final boolean isEnabledAdContentUrl = flag == 0; //0 - active by default
                            adConfig.setAdContentUrlEnabled(isEnabledAdContentUrl);
                        } else {
                            adConfig.setAdContentUrlEnabled(true);
                        }

                        // The flag under "pfy003" goes to setAdsEnabled and the one under "vqx566"
                        // to setSdkInitialized; both treat only 1 as true and default to false.
                        if (settings.has("pfy003")) {
                            final boolean isAdsEnabled = settings.getInt("pfy003") == 1;
                            adConfig.setAdsEnabled(isAdsEnabled);
                        } else {
                            adConfig.setAdsEnabled(false);
                        }

                        if (settings.has("vqx566")) {
                            final boolean isSdkInitialized = settings.getInt("vqx566") == 1;
                            adConfig.setSdkInitialized(isSdkInitialized);
                        } else {
                            adConfig.setSdkInitialized(false);
                        }

                    } else {
                        // Without a settings block, only the values set here get defaults. The
                        // adaptive banner flag, the blockBannerTouches sizes and flags, and the
                        // paint-over-borders flag keep what an earlier apply set.
                        adConfig.setEventAssert(false);
                        adConfig.setShouldRewardFallback(false);
                        adConfig.setImmediatelyEvents(false);
                        adConfig.setImmediatelyAdjustEnabled(true);
                        adConfig.setShouldDisableConsentInitSdk(false);
                        adConfig.setAdContentUrlEnabled(true);

                        parseMapNetworkNames(adConfig, null);
                        applyTestDevices(adConfig, null);

                        adConfig.setClickResumeTimeHandler(false);
                        adConfig.setInterstitialReportingThreshold(-1D);
                        adConfig.setRequestTimeout(7 * 1000L);
                        adConfig.setEventTimeoutInit(true);
                        adConfig.setPubmaticAppStoreUrl("");

                        c.EdgeToEdgeParser.Companion.parseSupportedPackages(null, adConfig);

                        adConfig.setAdsEnabled(false);
                        adConfig.setSdkInitialized(false);
                    }


                    if (adObj.has("bannerDelayLoad")) {
                        // Top-level timings are read in seconds and stored in milliseconds:
                        // bannerDelayLoad 2 gives 2000, with 5000 when absent, and bannerTimeShow
                        // defaults to 15000.
                        adConfig.setBannerDelayLoad((long) (adObj.getDouble("bannerDelayLoad") * 1000));
                    } else {
                        adConfig.setBannerDelayLoad(5_000L);
                    }
                    if (adObj.has("bannerTimeShow")) {
                        adConfig.setBannerShowTime((long) (adObj.getDouble("bannerTimeShow") * 1000));
                    } else {
                        adConfig.setBannerShowTime(15_000L);
                    }
                    if (adObj.has("bannerTimeShowExt")) {
                        // Only 1 turns the extended show time on; it defaults to off.
                        final int flag = adObj.getInt("bannerTimeShowExt");
                        final boolean isShowTimeExt = flag == 1;
                        adConfig.setBannerShowTimeExt(isShowTimeExt);
                    } else {
                        adConfig.setBannerShowTimeExt(false);
                    }

                    if (adObj.has("delayInterstitialInterstitial")) {
                        // Both inter-ad delays are in seconds and default to 1000 ms each; 0.5
                        // gives 500.
                        adConfig.setDelayInterstitial((long) (adObj.getDouble("delayInterstitialInterstitial") * 1000));
                    } else {
                        adConfig.setDelayInterstitial(1000L);
                    }

                    if (adObj.has("delayRewardedInterstitial")) {
                        adConfig.setDelayRewarded((long) (adObj.getDouble("delayRewardedInterstitial") * 1000));
                    } else {
                        adConfig.setDelayRewarded(1000L);
                    }

                    // Ad units are set only when present, so a missing key keeps the earlier unit.
                    if (adObj.has("bannerAdUnit")) {
                        adConfig.setAdUnitBanner(adObj.getString("bannerAdUnit"));
                    }
                    if (adObj.has("interstitialAdUnit")) {
                        adConfig.setAdUnitInterstitial(adObj.getString("interstitialAdUnit"));
                    }
                    if (adObj.has("rewardedAdUnit")) {
                        adConfig.setAdUnitRewarded(adObj.getString("rewardedAdUnit"));
                    }

                    // It defaults to true when absent.
                    if (adObj.has("isSingleBannerView")) {
                        // Only 1 gives true, so an explicit 0 or any other number turns the single
                        // view off.
                        final boolean isSingleBannerView = adObj.getInt("isSingleBannerView") == 1;
                        adConfig.setSingleBannerView(isSingleBannerView);
                    } else {
                        adConfig.setSingleBannerView(true);
                    }

                    // Header bidding is read from the same chosen block after all the settings
                    // above.
                    HeaderBiddingParser.parseHeaderBidding(adConfig, adObj);
                }

                try {
                    // BidMachine reads the adConfig filled above, so it must run after those
                    // settings; its failures are only logged and do not stop the apply.
                    BidMachineAdapter.INSTANCE.configureParams(adConfig);
                } catch (Exception e) {
                    logIfDebug("error parsing BidMachine: " + e.getMessage());
                }

                try {
                    if (adObj.has("filter_events")) {
                        // Deny rules come from the block's filter_events array; a parse failure is
                        // only logged.
                        FAdsDenyRules.parseDenyRules(adObj.getJSONArray("filter_events"));
                    }
                } catch (Exception e) {
                    logIfDebug("error parsing filter_events: " + e.getMessage());
                }

            }

            // Reporting parameters get both the chosen block and the whole root JSON.
            com.lanbezo.admobmediation.reporting.FAdsReportingParams.Companion.applyParams(adObj, json, adConfig);

            // Reached only when nothing above threw; both catches below skip it.
            adConfig.setInit(true);
        } catch (JSONException e) {
            String message;
            // The exception text can quote the config itself. Replacing it with "json" keeps the
            // config out of the event, so a message containing the config text reads "json" in its
            // place.
            if (e.getMessage() != null && e.getMessage().contains(adsConfig) && !adsConfig.isEmpty()) {
                message = e.getMessage().replace(adsConfig, "json");
            } else {
                message = e.getMessage();
            }
            logIfDebug("error parsing file: " + message);
            // The message is cut to its first 100 characters and then lowercased with the English
            // locale to build the state value.
            if (message != null && message.length() > MAX_LOG_LENGTH)
                message = message.substring(0, MAX_LOG_LENGTH);
            FAdsUtils.eventParams.put("state", "error_json_parse_" + message.toLowerCase(Locale.ENGLISH));
            FAdsUtils.eventParams.put("config_id", "errorParseJson");
            if (mediationListener != null) {
                // The event carries the shared eventParams, so it includes the values initParams
                // put there at the start of this call.
                mediationListener.FAdsEvent("ad_initialized", FAdsUtils.eventParams, LogLevel.DEFAULT.getLevel());
            }

        } catch (Throwable e) {
            // Any failure other than a JSON one gets the fixed state "error_json_parse_global".
            logIfDebug("error parsing file: " + e.getMessage());
            FAdsUtils.eventParams.put("state", "error_json_parse_global");
            FAdsUtils.eventParams.put("config_id", "errorParseJson");
            if (mediationListener != null) {
                mediationListener.FAdsEvent("ad_initialized", FAdsUtils.eventParams, LogLevel.DEFAULT.getLevel());
            }
        }
        return adConfig;
    }

    /**
     * Binds the private store only when no helper has bound it yet; later calls with another
     * activity change nothing.
     */
    public static void initPreferences(@NonNull Activity mainInstance) {
        if (preferences == null) {
            preferences = mainInstance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    @NonNull
    public static String readConfigFile(@NonNull final Context context)  {
        StringBuilder returnString = new StringBuilder();
        InputStream input;
        BufferedReader reader = null;
        try {
            try {
                input = context.openFileInput(CONFIG_FILE_NAME);
            } catch (Exception e) {
                input = context.getAssets().open(CONFIG_FILE_NAME);
            }
            if (input != null) {
                reader = new BufferedReader(new InputStreamReader(input));
                String line = "";
                // Line breaks are dropped, so the JSON must not rely on them.
                while ((line = reader.readLine()) != null) {
                    returnString.append(line);
                }
            } else {
                return "";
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
        return decryptConfig(context, returnString.toString());
    }

    /**
     * Returns empty text when the key is missing or the read fails.
     */
    public static String readString(@NonNull final Activity activity, String key) {
        String value = "";
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            value = preferences.getString(key, "");
        } catch (Exception e) {
            logIfDebug("readStringx error " + e.getLocalizedMessage());
        }

        return value;
    }

    /**
     * Returns DEFAULT_INT (-1) when the key is missing or the read fails, so a stored -1 cannot be
     * told apart from no value.
     */
    public static int readInt(@NonNull final Activity activity, String key) {
        int value = DEFAULT_INT;
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            value = preferences.getInt(key, DEFAULT_INT);
        } catch (Exception e) {
            logIfDebug("readInt error " + e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Pixel width divided by density and truncated: 1080 px at density 2.625 gives 411.
     */
    public static int getScreenWidthDp(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float dpWidth = outMetrics.widthPixels / density;
        return (int) dpWidth;
    }

    /**
     * apply() writes asynchronously; failures are only logged.
     */
    public static void storeInt(@NonNull Activity activity, String key, int value) {
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor storage = preferences.edit();
            storage.putInt(key, value);
            storage.apply();
        } catch (Exception e) {
            logIfDebug("storeInt error " + e.getLocalizedMessage());
        }
    }

    /**
     * Same binding and asynchronous write as storeInt.
     */
    public static void storeString(@NonNull Activity activity, String key, String value) {
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor storage = preferences.edit();
            storage.putString(key, value);
            storage.apply();
        } catch (Exception e) {
            logIfDebug("storeString error " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns false when the key is missing or the read fails.
     */
    public static boolean readBool(@NonNull final Activity activity, String key) {
        boolean value = false;
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            value = preferences.getBoolean(key, false);
        } catch (Exception e) {
            logIfDebug("readBool error " + e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Hex groups of 8-4-4-4-12 in either case; the leading and trailing braces are each optional
     * on their own.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");

    /**
     * Null gives false.
     */
    public static boolean isUuid(String s) {
        if (s == null)
            return false;
        else
            return UUID_PATTERN.matcher(s).matches();
    }

    @NonNull
    private static sdk.ConsentState getConsentManager(@NonNull final Activity activity) {
        if (consentManager == null) {
            // Built from the application context, so the stored manager does not hold the
            // activity.
            consentManager = new e.ConsentPreferences(activity.getApplicationContext());
        }
        return consentManager;
    }

    @NonNull
    public static HashMap<String, String> initParams(@NonNull final Activity activity, @Nullable String abGroup, @NonNull final FAdsParams adConfig) {
        try {
            eventParams.clear();
            eventParams.put("mediation", MEDIATION_NAME);
            eventParams.put("user_id", adConfig.userId);
            eventParams.put("sdk_version", "1.3.3");
            eventParams.put("ab_group_name", abGroup);
            eventParams.put("udgid", udgidProvider.getScreenName(activity));
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("webview", truncate(com.lanbezo.admobmediation.system.WebViewInfo.INSTANCE.getWebViewVersion(activity)));
            eventParams.put("consent_state", getConsentState(activity));
            // launchCount is bumped by applyAdConfig before this runs, so its first call in a
            // process gives "launch" and every later one gives "normal".
            eventParams.put("type", (launchCount.get() == 1) ? "launch" : "normal");
            eventParams.put("config_id", adConfig.getAdUnitDebugName());
        } catch (Exception e) {
            logIfDebug("Ad Config initParams error: " + e.getLocalizedMessage());
        }
        return eventParams;
    }


    /**
     * Name mapping is on unless isDisableMapNetworkNames is 1. The mapping pairs are read
     * separately, and an absent key stores an empty map.
     */
    private static void parseMapNetworkNames(@NonNull FAdsParams adConfig, @Nullable JSONObject settings) throws JSONException {
        if (settings != null && settings.has("isDisableMapNetworkNames")) {
            final int flag = settings.getInt("isDisableMapNetworkNames");
            final boolean isDisableMapNetworkNames = flag == 1;
            adConfig.setMappingNetworkNames(!isDisableMapNetworkNames);
        } else {
            adConfig.setMappingNetworkNames(true);
        }

        if (settings != null && settings.has("mapNetworkNames")) {
            try {
                JSONArray mapNetworkNames = settings.getJSONArray("mapNetworkNames");
                HashMap<String, String> mapNames = new HashMap<>(mapNetworkNames.length());
                // For example [{"fromName":"a","toName":"b"},{"fromName":"c"}] gives {a=b}: the
                // second entry lacks toName and is skipped.
                for (int i = 0; i < mapNetworkNames.length(); i++) {
                    String fromName = null;
                    String toName = null;
                    try {
                        fromName = mapNetworkNames.getJSONObject(i).getString("fromName");
                        toName = mapNetworkNames.getJSONObject(i).getString("toName");
                    } catch (Exception e) {
                        logIfDebug("error parsing extractMapNetworkNames. Skip one param:" + e.getMessage());
                    }
                    if (TextUtils.isEmpty(fromName) || TextUtils.isEmpty(toName)) {
                        //skip empty params!
                        continue;
                    }
                    // A repeated fromName keeps the last pair read.
                    mapNames.put(fromName, toName);
                }
                adConfig.setNetworkNamesMapping(mapNames);
            } catch (Exception e) {
                logIfDebug("error parsing extractMapNetworkNames: " + e.getMessage());
            }
        } else {
            HashMap<String, String> networkNames = new HashMap<>();
            adConfig.setNetworkNamesMapping(networkNames);
        }
    }

    /**
     * Returns and stores the root's configIdInternal. A JSON null is stored as null, and an
     * unreadable value or a missing key is stored as UNKNOWN_VALUE.
     */
    private static String parseConfigId(@NonNull final JSONObject json, @NonNull final FAdsParams adConfig) {
        String configId = null;

        if (json.has(CONFIG_ID_KEY)) {
            try {
                if (!json.isNull(CONFIG_ID_KEY)) {
                    configId = json.getString(CONFIG_ID_KEY);
                }
            } catch (JSONException e) {
                logIfDebug("error parsing hash config: " + e.getMessage());
                configId = UNKNOWN_VALUE;
            }
        } else {
            configId = UNKNOWN_VALUE;
        }
        adConfig.setAdUnitDebugName(configId);

        return configId;
    }

    @NonNull
    private static Map<String, String> jsonToMap(@NonNull final JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            value = unwrapJson(value);
            map.put(key, String.valueOf(value));
        }
        return map;
    }

    /**
     * Recurses through nested objects and arrays, turning JSON null into Java null.
     */
    private static Object unwrapJson(Object o) throws JSONException {
        if (o == JSONObject.NULL) {
            return null;
        } else if (o instanceof JSONObject) {
            return jsonToMap((JSONObject) o);
        } else if (o instanceof JSONArray) {
            return jsonArrayToList((JSONArray) o);
        } else {
            return o;
        }
    }

    /**
     * Unwraps each item in order, so nested arrays become nested lists.
     */
    private static List jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); ++i) {
            final Object o = jsonArray.get(i);
            list.add(unwrapJson(o));
        }
        return list;
    }

    @NonNull
    public static String decryptConfig(@NonNull final Context context, @Nullable String value) {
        boolean startsWithCurlyBracket = value != null && !value.isEmpty() && value.charAt(0) == '{';
        if (startsWithCurlyBracket) {
            return value;
        } else {
            String decryptedValue = "";
            try {
                decryptedValue = XorBase64Codec.decode(value, context.getPackageName());
            } catch (Exception e) {
                // an unreadable config yields an empty string
            }
            return decryptedValue;
        }
    }

    /**
     * Same binding and asynchronous write as storeInt; the parameter name has no effect on which
     * key is written.
     */
    public static void storeBool(@NonNull Activity activity, String key, boolean isFirstInstall) {
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor storage = preferences.edit();
            storage.putBoolean(key, isFirstInstall);
            storage.apply();
        } catch (Exception e) {
            logIfDebug("storeBool error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns false when the check fails, the same as for a missing key.
     */
    public static boolean hasKey(@NonNull Activity activity, String key) {
        try {
            if (preferences == null)
                preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return preferences.contains(key);
        } catch (Exception e) {
            logIfDebug("checkIfFlagExistOnDisk error " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Writes to the default shared preferences, not the private store.
     */
    public static void storeCommonString(@NonNull final Activity activity, String key, String value) {
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception exp) {
            logIfDebug("putString " + exp.getLocalizedMessage());
        }
    }

    /**
     * Writes to the default shared preferences, not the private store.
     */
    public static void storeCommonInt(@NonNull Activity activity, String key, int value) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            logIfDebug("storeCommonInt " + e.getLocalizedMessage());
        }
    }

    /**
     * Deletes only the copy in the files directory; the bundled asset is untouched. Returns false
     * when the file is missing, is a directory, or cannot be deleted.
     */
    public static boolean clearConfigCache(@NonNull final Context context) {
        try {
            File cache = new File(context.getFilesDir(), CONFIG_FILE_NAME);
            if (cache.exists() && !cache.isDirectory()) {
                boolean isCleaned = cache.delete();
                if (isCleaned) {
                    logIfDebug("cache cleared");
                }
                return isCleaned;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Truncates the scaled value: 50 dp at density 2.0 gives 100 px, and 3 dp at 1.5 gives 4.
     */
    public static int dpToPx(@NonNull final Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Micros in one currency unit, 1,000,000.
     */
    static final Double MICROS_PER_UNIT = 1000 * 1000D;

    /**
     * Synchronized on the class and returns the revenue as text. A null adValue gives "0" without
     * sending any event.
     */
    synchronized
    public static String sendImpressionData(FAdsAdmobMediationListener mediationListener, final AdValue adValue, String adUnitId, String networkName) {
        String revenue = "0";
        if (adValue == null) {
            logIfDebug("imp list: impression data not available for adUnitId= " + adUnitId);
            return revenue;
        }
        try {
            if (adValue.getValueMicros() > 0) {
                // 1,500,000 micros gives 1.5, and the text is "1.5". BigDecimal.valueOf uses the
                // double's shortest decimal text, so 2,000,000 gives "2.0".
                double micros = adValue.getValueMicros() / MICROS_PER_UNIT;
                revenue = BigDecimal.valueOf(micros).toString();
            } else {
                revenue = "0";
            }
            logIfDebug("imp list: sendImpressionData revenue= " + revenue);
        } catch (Exception e) {
            logIfDebug("imp list: Error, impression data adUnitId= " + adUnitId + ":\n" + revenue + ":\n" + e.getLocalizedMessage());
            revenue = "0";
        }
        if (mediationListener != null) {
            // Zero revenue, whether from a non-positive value or a failed conversion, sends
            // "ads_error" with revenue "0". The event also carries the raw value in units, the
            // mapped network name when one is given, and an error text.
            if (revenue.equals("0")) {
                final HashMap<String, String> params = new HashMap<>();
                try {
                    com.lanbezo.admobmediation.FAdsUtils.putMediation(params);
                    params.put("revenue", revenue);
                    params.put("value", String.valueOf(adValue.getValueMicros() / MICROS_PER_UNIT));
                } catch (Exception e) {
                    logIfDebug("App_assert error " + e.getLocalizedMessage());
                }

                if (networkName != null) {
                    try {
                        final String network = c.AdapterNameMapper.INSTANCE.getNetworkName(networkName);
                        params.put("network", network);
                    } catch (Exception e) {
                        logIfDebug("App_assert error network " + e.getLocalizedMessage());
                    }
                }
                params.put("error", "error parsing revenue value");

                mediationListener.FAdsEvent("ads_error", params, LogLevel.DEFAULT.getLevel());
            }
        }
        return revenue;
    }

    /**
     * Null stays null; text of 150 characters keeps its first 100.
     */
    public static String truncate(final String str) {
        final int limit = 100;
        return str != null && str.length() > limit ? str.substring(0, limit) : str;
    }

    public static void updateConnectionTypeAsync(@NonNull final Context context, @Nullable final FAdsTaskRunner executor, final boolean shouldUpdateOnMainThread) {
        // Nothing runs when the executor or context is null; otherwise the update runs through the
        // executor.
        if (executor == null || context == null)
            return;
        executor.runImmediately(() -> updateConnectionType(shouldUpdateOnMainThread, context));
    }

    @NonNull
    private static kotlin.Unit updateConnectionType(boolean shouldUpdateOnMainThread, @NonNull Context context) {
        try {
            if (!shouldUpdateOnMainThread) {
                // Off the main thread it waits 50 ms before refreshing the connection name; any
                // failure, including an interrupt, is only logged.
                Thread.sleep(50);
            }
            FAdsConnectivity.updateConnectionName(context);
        } catch (Throwable e) {
            logIfDebug("updateTypeOfConnection error: " + e.getLocalizedMessage());
        }
        return kotlin.Unit.INSTANCE;
    }

    static String GRANT_CONSENT_KEY = "fads_grant_consent";

    /**
     * Null or empty values are skipped, so an existing entry under that key is kept.
     */
    public static void putIfNotEmpty(@NonNull Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * A null value is skipped.
     */
    public static void putLong(@NonNull Map<String, String> map, String key, @Nullable Long value) {
        if (value != null) {
            map.put(key, Long.toString(value));
        }
    }

    /**
     * For example 0x80FF0000 gives {128, 255, 0, 0}.
     */
    public static int[] colorToArgb(int color) {
        // Unsigned shift, so alpha stays in 0..255; a signed shift would turn an alpha of 128 or
        // more negative.
        int alpha = (color & 0xFF000000) >>> 24;
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = (color & 0x000000FF);
        return new int[]{alpha, red, green, blue};
    }

    @NonNull
    private static String getConsentState(@NonNull final Activity activity) {
        String consentState = "unknown";
        try {
            if (getConsentManager(activity).hasConsentRecord()) {
                consentState = getConsentManager(activity).isConsentGranted() ? "granted" : "notGranted";
            }
        } catch (Throwable error) {
            logIfDebug("getFadsConsentState error: " + error.getLocalizedMessage());
        }
        return consentState;
    }

    @NonNull
    public static Map<String, Object> getContentUrlParams(@Nullable FAdsParams adConfig) {
        if (adConfig != null && adConfig.isAdContentUrlEnabled()) {
            String contentUrl = adConfig.getContentUrl();
            List<String> ccs = adConfig.getNeighboringContentUrls();
            String validContentUrl = (contentUrl == null || contentUrl.trim().isEmpty()) ? null : contentUrl.trim();
            List<String> validCcs = (ccs == null || ccs.isEmpty()) ? null : new ArrayList<>(ccs);

            Map<String, Object> params = new HashMap<>();
            params.put("google_content_url", validContentUrl);
            params.put("google_neighbouring_content_url_strings", validCcs != null ? Collections.unmodifiableList(validCcs) : null);
            if (validContentUrl != null && validCcs != null) {
                params.remove("google_neighbouring_content_url_strings");
            }
            return Collections.unmodifiableMap(params);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Synchronized on the class like putUserId and sendImpressionData; a null map is ignored.
     */
    public synchronized static void putMediation(@NonNull Map<String, String> map) {
        if (map != null) {
            map.put("mediation", MEDIATION_NAME);
        }
    }

    /**
     * A blank user id is skipped. The key is "USER_ID", which differs from the "user_id" key that
     * initParams uses.
     */
    public synchronized static void putUserId(@NonNull Map<String, String> map, @Nullable FAdsParams adConfig) {
        if (map != null && adConfig != null) {
            String userId = adConfig.getUserId();
            if (userId != null && !userId.isBlank()) {
                map.put("USER_ID", userId);
            }
        }
    }

    /**
     * Encoding XORs the bytes with a repeating secret and then applies Base64; decoding applies
     * the same two steps in reverse order.
     */
    public static class XorBase64Codec {
        /**
         * The secret repeats over the input: with 5 input bytes and a 2-byte secret, the secret
         * indexes run 0,1,0,1,0.
         */
        private static byte[] xor(final byte[] input, final byte[] secret) {
            final byte[] output = new byte[input.length];
            int spos = 0;
            for (int pos = 0; pos < input.length; ++pos) {
                output[pos] = (byte) (input[pos] ^ secret[spos]);
                ++spos;
                if (spos >= secret.length) {
                    spos = 0;
                }
            }
            return output;
        }

        /**
         * Reads the value as UTF-8 and applies Base64.DEFAULT, which wraps long output into lines
         * and ends it with a newline; any failure gives empty text.
         */
        public static String encode(String value, String secret) {
            byte[] s = value.getBytes(StandardCharsets.UTF_8);
            try {
                byte[] out = XorBase64Codec.xor(s, secret.getBytes());
                return new String(Base64.encode(out, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Base64.DEFAULT decoding ignores line breaks. If decoding fails, the byte array stays
         * empty and the result is empty text; the XORed bytes are read with the platform charset.
         */
        public static String decode(String value, String secret) {
            byte[] s;
            try {
                s = value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // fall back to the platform charset
                s = value.getBytes();
            }
            byte[] b = new byte[0];
            try {
                b = Base64.decode(s, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                return new String(XorBase64Codec.xor(b, secret.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
