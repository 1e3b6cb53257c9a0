/*
 * Static helpers for an ad mediation layer. initParams parses a JSON mediation configuration into
 * an FAdsParams object: it picks the ad-key block, then an optional nested ads block, then a
 * tablet or phone variant, and fills banner, interstitial, rewarded and general settings, using
 * defaults where keys are absent. The configuration text comes from readFromFile, which prefers an
 * internal file over a bundled asset. That text passes through decodeString, which accepts plain
 * JSON or Base64 text run through XorCipher with the package name as key. One static
 * SharedPreferences handle, opened lazily by whichever read or store call comes first, backs the
 * key-value helpers, while the common variants use the default preferences instead. A single
 * static map is filled by createParamsForAdInitializedEvent and reused for the error events that
 * initParams reports through the listener.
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

import com.almedex.admobmediation.mappers.FAdsFailToPlayShowMapper;
import com.almedex.admobmediation.mappers.NetworkParamValueMapper;
import com.almedex.admobmediation.networks.AmazonNetwork;
import com.almedex.admobmediation.networks.bidmachine.BidMachineNetwork;
import com.almedex.admobmediation.reporting.FadsUserReportingMapper;
import com.almedex.admobmediation.storage.SharedStorage;
import com.almedex.admobmediation.storage.SharedStorageAPI;
import com.almedex.admobmediation.system.FAdsDeviceModuleKt;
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
import java.util.regex.Pattern;

import kotlin.Unit;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no instance state; every member is static, and the static fields below are shared by all
 * callers in the process.
 */
public final class FAdsUtils {

  /**
   * Divisor from the micro-unit values AdValue reports to whole currency units, so 2,500,000
   * micros gives 2.5.
   */
  static final Double ADMOB_REVENUE_MICRO_UNITS = 1e6;
  public static final double DEFAULT_EMPTY_DOUBLE = 0d;
  public static final long DEFAULT_EMPTY_LONG = 0;
  /**
   * Key read at the top level of the mediation JSON, outside the ad-key block, by extractConfigId.
   */
  public static final String CONFIG_ID_KEY = "configIdInternal";
  /**
   * Stored as the config hash when the configuration has no configIdInternal key or that key
   * cannot be read as a string.
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static final String CONFIG_ID_VALUE_NOT_AVAILABLE = "unknown";
  static String CONSENT_GRANTED = "fads_grant_consent";
  /**
   * Accepts the 8-4-4-4-12 hex grouping in either case, with an optional leading brace and an
   * optional trailing brace that are matched independently of each other.
   */
  private static final Pattern UUID_REGEX_PATTERN =
      Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");
  private static final String TAG = "AdMob[F]";
  private static final String VERSION_MEDIATION = "v4";
  private static final String FILE_CONFIG = "FAdsConfigV4";
  private static final String SHARED_STORAGE = "fads_storage_v4";
  /**
   * Length cap applied by getMaxAllowedStringForFirebase.
   */
  private static final int MAX_LENGTH_PARAMS = 100;
  /**
   * Cached handle to the fads_storage_v4 preferences; the first helper that needs it opens it from
   * whatever Activity it was given, and later calls reuse it.
   */
  private static SharedPreferences prefs;
  private static SharedStorageAPI sharedStorageAPI;
  /**
   * Shared parameter map: createParamsForAdInitializedEvent clears, refills and returns this same
   * object, and initParams later adds state and config_id to it when reporting a failed parse, so
   * any caller holding the returned reference sees those writes.
   */
  private static final HashMap<String, String> map = new HashMap<>();
  private static final UserManagerAPI userManager = UserManager.INSTANCE;
  /**
   * Counts initParams calls in this process; the event is labelled launch only while the count is
   * exactly 1, so the first initialization reports launch and every later one reports normal.
   */
  private static final AtomicInteger isFirstLaunchInitialization = new AtomicInteger();

  /**
   * Tells an absent key apart from one stored with a default-looking value, which readBool,
   * readInt and readString cannot do; returns false on any error.
   */
  static boolean checkIfFlagExistOnDisk(Activity activity, String key) {
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      return prefs.contains(key);
    } catch (Exception e) {
      FAdsUtils.writeLogs("checkIfFlagExistOnDisk error " + e.getLocalizedMessage());
    }
    return false;
  }

  /**
   * Deletes only the saved config in the app's files directory; the bundled asset is untouched, so
   * readFromFile then falls back to the asset copy. Returns false when there is no file, when the
   * path is a directory, or when deletion fails.
   */
  static boolean clearCache(Context context) {
    try {
      File file = new File(context.getFilesDir(), FILE_CONFIG);
      if (file.exists() && !file.isDirectory()) {
        boolean isCleared = file.delete();
        if (isCleared) {
          FAdsUtils.writeLogs("cache cleared");
        }
        return isCleared;
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Clearing the shared map first keeps keys such as state, left by an earlier failed parse, out
   * of this event. An exception stops filling partway through and keeps the keys already written.
   */
  static HashMap<String, String> createParamsForAdInitializedEvent(
      final Activity activity,
      final @Nullable String abGroupName,
      final FAdsParams params
  ) {
    try {
      map.clear();
      map.put("mediation", VERSION_MEDIATION);
      map.put("user_id", params.userId);
      map.put("sdk_version", "1.1.9");
      map.put("ab_group_name", abGroupName);
      map.put("udgid", userManager.getUdgid(activity));
      map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
      map.put(
          "webview",
          getMaxAllowedStringForFirebase(
              FAdsDeviceModuleKt.getCurrentWebViewVersion(activity)
          )
      );
      map.put(
          "consent_state",
          getFadsGlobalConsentState(activity)
      );
      // initParams increments the counter before calling this method, so its first call sees 1.
      map.put(
          "type",
          (isFirstLaunchInitialization.get() == 1) ? "launch" : "normal");
      map.put("config_id", params.getHashConfig());
    } catch (Exception e) {
      writeLogs("Ad Config initParams error: " + e.getLocalizedMessage());
    }
    return map;
  }

  /**
   * Text whose first character is an opening brace is treated as plain JSON and returned as is;
   * anything else is Base64-decoded and XORed with the package name. A null input skips the plain
   * branch, and the exception XorCipher.decrypt then throws is swallowed, so the method returns
   * its initial empty value.
   */
  static String decodeString(Context context, final String cipherText) {
    String data = "";
    boolean isPlainText;
    try {
      isPlainText = (cipherText != null && !cipherText.isEmpty() && cipherText.charAt(0) == '{');
    } catch (Exception ignored) {
      isPlainText = false;
    }
    if (isPlainText) {
      data = cipherText;
    } else {
      try {
        data = XorCipher.decrypt(cipherText, context.getPackageName());
      } catch (Exception ignored) {
      }
    }
    return data;
  }

  /**
   * Multiplies by the display density and truncates, so 16 dp at density 2.625 gives 42 px.
   */
  static public int dpToPx(Context context, int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp, context.getResources().getDisplayMetrics());
  }

  /**
   * A value of 1 for isDisableMapNetworkNames turns mapping off; any other integer, or an absent
   * key, turns it on. A non-integer flag throws JSONException out to initParams, which then
   * reports a parse error.
   */
  private static void extractMapNetworkNames(
      FAdsParams params,
      @Nullable JSONObject settingsObj) throws JSONException {
    if (settingsObj != null && settingsObj.has("isDisableMapNetworkNames")) {
      params.setUpIsMappingNetworkNames(settingsObj.getInt("isDisableMapNetworkNames") != 1);
    } else {
      params.setUpIsMappingNetworkNames(true);
    }

    if (settingsObj != null && settingsObj.has("mapNetworkNames")) {
      try {
        JSONArray mapNetworkNamesJson = settingsObj.getJSONArray("mapNetworkNames");
        // A later entry with the same fromName replaces an earlier one.
        HashMap<String, String> mapNetworks = new HashMap<>(mapNetworkNamesJson.length());
        for (int i = 0; i < mapNetworkNamesJson.length(); i++) {
          String keyFromArray = null;
          String valueFromArray;
          valueFromArray = null;
          try {
            keyFromArray = mapNetworkNamesJson.getJSONObject(i).getString("fromName");
            valueFromArray = mapNetworkNamesJson.getJSONObject(i).getString("toName");
          } catch (Exception ex) {
            writeLogs("error parsing extractMapNetworkNames. Skip one param:"
                + ex.getMessage());
          }
          // Entries with a missing or empty name are dropped one by one instead of aborting the
          // whole list.
          if (!TextUtils.isEmpty(keyFromArray) && !TextUtils.isEmpty(valueFromArray)) {
            mapNetworks.put(keyFromArray, valueFromArray);
          }
        }

        // Reached only when the array itself parsed; if getJSONArray fails, params keeps its
        // previous mapping.
        params.setMapNetworkNames(mapNetworks);
      } catch (Exception e) {
        writeLogs("error parsing extractMapNetworkNames: " + e.getMessage());
      }
    } else {
      // With no settings or no mapNetworkNames key, the mapping is reset to empty rather than kept
      // from an earlier config.
      params.setMapNetworkNames(new HashMap<>());
    }
  }

  /**
   * Copies the testDevices strings onto params; an absent key or null settings clears the list to
   * null, while a parse failure leaves the earlier list in place.
   */
  private static void extractTestIDsDevice(
      FAdsParams params, @Nullable JSONObject settingsObj) throws JSONException {
    if (settingsObj != null && settingsObj.has("testDevices")) {
      try {
        JSONArray testDeviceIdsJson = settingsObj.getJSONArray("testDevices");
        CopyOnWriteArrayList<String> testDeviceIds = new CopyOnWriteArrayList<>();
        for (int i = 0; i < testDeviceIdsJson.length(); i++) {
          testDeviceIds.add(testDeviceIdsJson.getString(i));
        }
        params.setUpListTestDevicesIDs(testDeviceIds);
      } catch (Exception e) {
        writeLogs("error parsing extractTestIDsDevice: " + e.getMessage());
      }
    } else {
      params.setUpListTestDevicesIDs(null);
    }
  }

  /**
   * Recursive conversion: JSONObject.NULL becomes null, objects go through toMap, arrays go
   * through toList, and other values pass through unchanged.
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
   * Keeps the first MAX_LENGTH_PARAMS characters, so a 130-character WebView version is cut to
   * 100; null and shorter strings come back unchanged.
   */
  public static String getMaxAllowedStringForFirebase(@Nullable String value) {
    if (value != null && value.length() > MAX_LENGTH_PARAMS) {
      value = value.substring(0, MAX_LENGTH_PARAMS);
    }
    return value;
  }

  /**
   * Creates one SharedStorage from the first Activity passed and reuses it on every later call.
   */
  private static SharedStorageAPI getSharedStorage(Activity activity) {
    if (sharedStorageAPI == null) {
      sharedStorageAPI = new SharedStorage(activity);
    }
    return sharedStorageAPI;
  }

  /**
   * Divides the default display's pixel width by its density and truncates: 1080 px at density
   * 2.625 gives 411 dp.
   */
  public static int getWidthScreenDp(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();

    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);

    float scale = displayMetrics.density;
    return (int) (displayMetrics.widthPixels / scale);
  }

  /**
   * Fills params from adParams and returns the same object. A null or empty adKey becomes ads.
   * setInit(true) is reached only when the whole parse succeeds; a JSONException or any other
   * Throwable is logged and reported as an ad_initialized event carrying a state value, and params
   * may be left partly filled.
   */
  public static FAdsParams initParams(Activity activity, FAdsParams params, String adParams,
                               String adKey, String abGroupName,
                               FAdsAdmobMediationListener listener
  ) {
    if (adKey == null || adKey.isEmpty()) {
      adKey = "ads";
    }
    try {
      writeLogs("v4 ad key: " + adKey);
      writeLogs("v4 ad config: " + adParams);
      // Must run before createParamsForAdInitializedEvent so that call sees this initialization's
      // count.
      isFirstLaunchInitialization.incrementAndGet();

      createParamsForAdInitializedEvent(activity, abGroupName, params);
      JSONObject mediationConfiguration = new JSONObject(adParams);
      // Throws JSONException when the ad-key block is missing, which sends control to the
      // parse-error event below.
      JSONObject configObj = mediationConfiguration.getJSONObject(adKey);
      String configId = extractConfigId(mediationConfiguration, params);
      writeLogs("v4 ad hash config: " + configId);
      // An ads object nested inside the ad-key block takes over; otherwise the block itself holds
      // the settings.
      if (configObj.has("ads")) {
        configObj = configObj.getJSONObject("ads");
      }

      if (configObj != null) {
        // A tablet uses the tablet block when it exists; otherwise any device uses the phone block
        // when it exists, and with neither the current block is used directly.
        if (params.isTablet() && configObj.has("tablet")) {
          configObj = configObj.getJSONObject("tablet");
        } else if (configObj.has("phone")) {
          configObj = configObj.getJSONObject("phone");
        }
        writeLogs("Ad Config: \n" + configObj);
        if (configObj.has("log")) {
          // Combined by OR with the current flag, so the config can turn logging on but cannot
          // turn it off once params.isLog() is already true.
          params.setLog(params.isLog() || (configObj.getInt("log") == 1));
        }

        try {
          if (configObj.has("loggingState")) {
            FAdsLogger.setNeedStateLog((configObj.getInt("loggingState") == 1));
          }
        } catch (
            Exception ex
        ) {
          writeLogs("loggingState error: " + ex.getLocalizedMessage());
        }

        if (configObj.has("banner")) {
          // delayLongWaterfall and delayLongRequest are stored as floats without scaling, while
          // waterfallsDelays is multiplied by 1000. An absent key resets its field to 0 or null
          // rather than keeping an earlier config's value.
          JSONObject bannerSettings = configObj.getJSONObject("banner");
          if (bannerSettings.has("delayLongWaterfall")) {
            params.setBannerLongWaterfall((float) bannerSettings.getDouble("delayLongWaterfall"));
          } else {
            params.setBannerLongWaterfall(0f);
          }
          if (bannerSettings.has("delayLongRequest")) {
            params.setBannerLongRequest((float) bannerSettings.getDouble("delayLongRequest"));
          } else {
            params.setBannerLongRequest(0f);
          }
          if (bannerSettings.has("waterfallsDelays")) {
            try {
              JSONArray delaysJson = bannerSettings.getJSONArray("waterfallsDelays");
              long[] delaysRequest = new long[delaysJson.length()];
              for (int i = 0; i < delaysJson.length(); i++) {
                // The value is scaled to milliseconds before truncation, so 2.5 becomes 2500 ms.
                // If any element fails to parse, the delay set from an earlier call stays in
                // place.
                delaysRequest[i] = (long) (Double.valueOf(String.valueOf(delaysJson.get(i))) * 1000D);
              }
              params.setBannerRequestDelay(delaysRequest);
            } catch (Exception e) {
              writeLogs("error parsing waterfallsDelays/banner: " + e.getMessage());
            }
          } else {
            params.setBannerRequestDelay(null);
          }

          // Runs after the delay fields above are set and reads its own keys from the same banner
          // block.
          FAdsBannerMapper.Companion.parseBannerSettingsBlock(
              activity, params, bannerSettings
          );
        }
        if (configObj.has("interstitial")) {
          JSONObject interstitialSettings = configObj.getJSONObject("interstitial");

          // Fail-to-show settings are mapped before the delay fields.
          // parseInterstitialSettingsBlock catches its own errors, so a bad nested settings block
          // does not abort initParams.
          parseInterstitialSettingsBlock(params, interstitialSettings);

          if (interstitialSettings.has("delayLongWaterfall")) {
            params.setInterstitialLongWaterfall(
                (float) interstitialSettings.getDouble("delayLongWaterfall"));
          } else {
            params.setInterstitialLongWaterfall(0f);
          }

          if (interstitialSettings.has("delayLongRequest")) {
            params.setInterstitialLongRequest(
                (float) interstitialSettings.getDouble("delayLongRequest"));
          } else {
            params.setInterstitialLongRequest(0f);
          }
          if (interstitialSettings.has("waterfallsDelays")) {
            try {
              JSONArray delaysJson = interstitialSettings.getJSONArray("waterfallsDelays");
              long[] delaysRequest = new long[delaysJson.length()];
              for (int i = 0; i < delaysJson.length(); i++) {
                // String.valueOf followed by Double.valueOf accepts both JSON numbers and numeric
                // strings, so 1.5 and the text 1.5 both give 1500 ms. A non-numeric entry throws,
                // and the whole array is then skipped.
                delaysRequest[i] = (long) (Double.valueOf(String.valueOf(delaysJson.get(i))) * 1000D);
              }
              params.setInterstitialRequestDelay(delaysRequest);
            } catch (Exception e) {
              writeLogs("error parsing waterfallsDelays/interstitial: " + e.getMessage());
            }
          } else {
            params.setInterstitialRequestDelay(null);
          }
        }
        if (configObj.has("rewarded")) {
          JSONObject rewardedSettings = configObj.getJSONObject("rewarded");
          // Maps the rewarded fail-to-show settings first, with the same error containment as the
          // interstitial block.
          parseRewardedSettingsBlock(params, rewardedSettings);

          if (rewardedSettings.has("delayLongWaterfall")) {
            params.setRewardedLongWaterfall(
                (float) rewardedSettings.getDouble("delayLongWaterfall"));
          } else {
            params.setRewardedLongWaterfall(0f);
          }

          if (rewardedSettings.has("delayLongRequest")) {
            params.setRewardedLongRequest(
                (float) rewardedSettings.getDouble("delayLongRequest"));
          } else {
            params.setRewardedLongRequest(0f);
          }

          if (rewardedSettings.has("waterfallsDelays")) {
            try {
              JSONArray delaysJson = rewardedSettings.getJSONArray("waterfallsDelays");
              long[] delaysRequest = new long[delaysJson.length()];
              for (int i = 0; i < delaysJson.length(); i++) {
                delaysRequest[i] = (long) (Double.valueOf(String.valueOf(delaysJson.get(i))) * 1000D);
              }
              params.setRewardedRequestDelay(delaysRequest);
            } catch (Exception e) {
              writeLogs("error parsing waterfallsDelays/rewarded: " + e.getMessage());
            }
          } else {
            params.setRewardedRequestDelay(null);
          }
        }
        if (configObj.has("settings")) {
          JSONObject settingsObj = configObj.getJSONObject("settings");
          // Each flag below is true only for the integer 1; a non-integer value throws
          // JSONException and aborts the parse. The defaults for absent keys must match the else
          // branch for a missing settings block.
          if (settingsObj.has("isShouldRewardFallback")) {
            params.setShouldRewardFallback(
                settingsObj.getInt("isShouldRewardFallback") == 1);
          } else {
            params.setShouldRewardFallback(false);
          }
          if (settingsObj.has("isShouldDisableConsentInitSDK")) {
            params.setShouldDisableConsentInitSDK(
                settingsObj.getInt("isShouldDisableConsentInitSDK") == 1);
          } else {
            params.setShouldDisableConsentInitSDK(false);
          }

          if (settingsObj.has("isEventAssert")) {
            params.setEventAssert(settingsObj.getInt("isEventAssert") == 1);
          } else {
            params.setEventAssert(false);
          }

          if (settingsObj.has("isCustomAdImpressionEnabled")) {
            params.setIsCustomAdImpressionEnabled(
                settingsObj.getInt("isCustomAdImpressionEnabled") == 1);
          } else {
            // Custom ad impressions default to enabled, unlike most flags in this block.
            params.setIsCustomAdImpressionEnabled(true);
          }

          // Has no default: when the key is absent, the adaptive-banner setting keeps whatever
          // params already held, both here and when the settings block is missing entirely.
          if (settingsObj.has("isBannerAdaptive")) {
            params.setFAdsEnableAdaptiveBanner(settingsObj.getInt("isBannerAdaptive") == 1);
          }

          if (settingsObj.has("isImmediatelyEvents")) {
            params.setUpIsImmediatelyEvents(settingsObj.getInt("isImmediatelyEvents") == 1);
          } else {
            params.setUpIsImmediatelyEvents(false);
          }

          if (settingsObj.has("isEnabledImmediatelyAdjust")) {
            params.setUpIsImmediatelyAdjustEvents(
                settingsObj.getInt("isEnabledImmediatelyAdjust") == 1);
          } else {
            params.setUpIsImmediatelyAdjustEvents(true);
          }

          if (settingsObj.has("isClickResumeTimeHandler")) {
            params.setUpIsClickResumeTimeHandler(
                settingsObj.getInt("isClickResumeTimeHandler") == 1);
          } else {
            params.setUpIsClickResumeTimeHandler(false);
          }

          if (settingsObj.has("interstitialReportingThreshold")) {
            params.setInterstitialReportingThreshold(
                settingsObj.getDouble("interstitialReportingThreshold"));
          } else {
            params.setInterstitialReportingThreshold(-1);
          }

          if (settingsObj.has("customTimeoutInitTime")) {
            // Seconds in the config become milliseconds, so 3.5 gives 3500; the 7000 ms default
            // matches the missing-settings branch.
            params.setUpCustomTimeoutInitTime(
                (long) (settingsObj.getDouble("customTimeoutInitTime") * 1000D));
          } else {
            params.setUpCustomTimeoutInitTime(7000);
          }

          if (settingsObj.has("isEventTimeoutInit")) {
            params.setUpIsEventTimeoutInit(
                settingsObj.getInt("isEventTimeoutInit") == 1);
          } else {
            params.setUpIsEventTimeoutInit(true);
          }

          if (settingsObj.has("appStoreUrl")) {
            params.setUpPubmaticAppStoreUrl(
                settingsObj.getString("appStoreUrl")
            );
          } else {
            params.setUpPubmaticAppStoreUrl("");
          }

          // Both helpers get the settings object here and null in the else branch, which resets
          // their values instead of keeping the previous config's.
          extractTestIDsDevice(params, settingsObj);
          extractMapNetworkNames(params, settingsObj);
        } else {
          // Applies the same defaults as the absent-key cases above, so a config without a
          // settings block does not inherit values from an earlier parse.
          params.setEventAssert(false);
          params.setShouldRewardFallback(false);
          params.setIsCustomAdImpressionEnabled(true);
          params.setUpIsImmediatelyEvents(false);

          params.setUpIsImmediatelyAdjustEvents(true);
          params.setShouldDisableConsentInitSDK(false);
          extractMapNetworkNames(params, null);
          extractTestIDsDevice(params, null);
          params.setUpIsClickResumeTimeHandler(false);
          params.setInterstitialReportingThreshold(-1);
          params.setUpCustomTimeoutInitTime(7000);
          params.setUpIsEventTimeoutInit(true);
          params.setUpPubmaticAppStoreUrl("");
        }
        // Seconds in the config are stored as milliseconds with a 5000 ms default, so 2.25 becomes
        // 2250.
        if (configObj.has("bannerDelayLoad")) {
          params.setBannerDelayLoad(
              (long) (configObj.getDouble("bannerDelayLoad") * 1000D));
        } else {
          params.setBannerDelayLoad(5000);
        }

        if (configObj.has("bannerTimeShow")) {
          params.setBannerShowTime(
              (long) (configObj.getDouble("bannerTimeShow") * 1000D));
        } else {
          params.setBannerShowTime(15000);
        }

        if (configObj.has("bannerTimeShowExt")) {
          params.setBannerShowTimeExt(
              configObj.getInt("bannerTimeShowExt") == 1);
        } else {
          params.setBannerShowTimeExt(false);
        }

        // delayInterstitialInterstitial and delayRewardedInterstitial follow the same
        // seconds-to-milliseconds rule, each with a 1000 ms default.
        if (configObj.has("delayInterstitialInterstitial")) {
          params.setDelayInterstitial(
              (long) (configObj.getDouble("delayInterstitialInterstitial") * 1000D));
        } else {
          params.setDelayInterstitial(1000L);
        }
        if (configObj.has("delayRewardedInterstitial")) {
          params.setDelayRewarded(
              (long) (configObj.getDouble("delayRewardedInterstitial") * 1000D));
        } else {
          params.setDelayRewarded(1000L);
        }

        // Ad unit IDs are overwritten only when present, so an earlier value survives a config
        // that omits them.
        if (configObj.has("bannerAdUnit")) {
          params.setAdUnitBanner(configObj.getString("bannerAdUnit"));
        }
        if (configObj.has("interstitialAdUnit")) {
          params.setAdUnitInterstitial(configObj.getString("interstitialAdUnit"));
        }
        if (configObj.has("rewardedAdUnit")) {
          params.setAdUnitRewarded(configObj.getString("rewardedAdUnit"));
        }

        if (configObj.has("isSingleBannerView")) {
          params.setSingleViewBanner(configObj.getInt("isSingleBannerView") == 1);
        } else {
          params.setSingleViewBanner(false);
        }

        // ConfigMapper.transform and the AmazonNetwork setup share one try, so a failure in
        // transform also skips that setup; BidMachineNetwork setup has its own try and still runs.
        try {
          ConfigMapper.transform(params, configObj);
          AmazonNetwork.INSTANCE.initAmazonParams(params);
        } catch (Exception ex) {
          writeLogs("error parsing AMAZON: " + ex.getMessage());
        }
        try {
          BidMachineNetwork.INSTANCE.initBidMachineParams(params);
        } catch (Exception ex) {
          writeLogs("error parsing BidMachine: " + ex.getMessage());
        }
        try {
          // Deny rules are parsed only when filter_events is present; when the key is absent, this
          // method leaves rules parsed earlier as they are.
          if (configObj.has("filter_events")) {
            JSONArray filterEvents = configObj.getJSONArray("filter_events");
            FAdsServiceDenyRules.parseRules(filterEvents);
          }
        } catch (Exception ex) {
          writeLogs("error parsing filter_events: " + ex.getMessage());
        }
        // Sits outside any local try, so an exception here falls through to the outer handlers and
        // prevents setInit(true).
        FadsUserReportingMapper.Companion.map(configObj, mediationConfiguration, params);
      }
      // Reached only when no exception escaped the parse above.
      params.setInit(true);
    } catch (JSONException e) {
      String errInitEvent;
      String error = "error_json_parse_";
      // When the message contains the whole config text, that text is replaced by the word json.
      // The message is then cut to 100 characters, lower-cased and prefixed, so a message of No
      // value for ads becomes the state error_json_parse_no value for ads.
      if (e.getMessage() != null && e.getMessage().contains(adParams) && !adParams.isEmpty()) {
        errInitEvent = e.getMessage().replace(adParams, "json");
      } else {
        errInitEvent = e.getMessage();
      }
      writeLogs("error parsing file: " + errInitEvent);
      if (errInitEvent.length() > 100) {
        errInitEvent = errInitEvent.substring(0, 100);
      }
      error += errInitEvent.toLowerCase(Locale.ENGLISH);
      // Written into the shared map that createParamsForAdInitializedEvent filled earlier in this
      // call, with config_id overridden to errorParseJson.
      map.put("state", error);
      map.put(
          "config_id",
          "errorParseJson"
      );
      if (listener != null) {
        listener.FAdsEvent("ad_initialized", map, EventLevel.DEFAULT.level());
      }
    } catch (Throwable e) {
      writeLogs("error parsing file: " + e.getMessage());
      // Any other Throwable, including runtime errors from the mappers, reports a fixed global
      // state instead of its message.
      map.put("state", "error_json_parse_global");
      map.put("config_id", "errorParseJson");
      if (listener != null) {
        listener.FAdsEvent("ad_initialized", map, EventLevel.DEFAULT.level());
      }
    }
    return params;
  }

  /**
   * Opens the shared preferences up front; the read and store helpers would otherwise do this
   * lazily on first use.
   */
  static void initPersistentStorage(Activity activity) {
    if (prefs == null) {
      prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
    }
  }

  /**
   * Null returns false instead of throwing; 123e4567-e89b-12d3-a456-426614174000 matches, and so
   * does the same value wrapped in braces.
   */
  public static boolean isValidUUID(String uuid) {
    if (uuid == null) {
      return false;
    }

    return UUID_REGEX_PATTERN.matcher(uuid).matches();
  }

  /**
   * Wraps the input as the value of an unquoted key, which JSONTokener tolerates, so the text is
   * parsed as an object holding the array. Input that is not a JSON array, including null, yields
   * an empty array instead of an exception.
   */
  static String[] jsonArrayToStringArray(final String adIds) {
    String jsonArray = "{key:" + adIds + "}";
    String[] strArray;
    try {
      JSONObject jsonObject = (JSONObject) new JSONTokener(jsonArray).nextValue();
      JSONArray jsonItems = jsonObject.getJSONArray("key");
      strArray = new String[jsonItems.length()];
      for (int i = 0; i < strArray.length; i++) {
        strArray[i] = jsonItems.getString(i);
      }
    } catch (JSONException e) {
      strArray = new String[]{};
    }
    return strArray;
  }

  /**
   * Passes the nested settings object, or null when the interstitial block has none, to the
   * fail-to-show mapper. On any Throwable the mapper is called again with null so that params
   * still receives a mapping.
   */
  private static void parseInterstitialSettingsBlock(FAdsParams params,
                                                     JSONObject interstitialSettings) {
    try {
      JSONObject enhanced = null;
      if (interstitialSettings.has("settings")) {
        JSONObject settingsObj = interstitialSettings.getJSONObject("settings");
        enhanced = settingsObj;
      }
      FAdsFailToPlayShowMapper.Companion.mapInterstitial(enhanced, params);
    } catch (Throwable t) {
      FAdsFailToPlayShowMapper.Companion.mapInterstitial(null, params);
      writeLogs("error parsing parseInterstitialSettingsBlock: " + t.getMessage());
    }
  }

  /**
   * Same contract as the interstitial variant, applied to the rewarded block.
   */
  private static void parseRewardedSettingsBlock(FAdsParams params,
                                                 JSONObject rewardedSettings) {
    try {
      JSONObject enhanced = null;
      if (rewardedSettings.has("settings")) {
        JSONObject settingsObj = rewardedSettings.getJSONObject("settings");
        enhanced = settingsObj;
      }
      FAdsFailToPlayShowMapper.Companion.mapRewarded(enhanced, params);
    } catch (Throwable t) {
      FAdsFailToPlayShowMapper.Companion.mapRewarded(null, params);
      writeLogs("error parsing parseRewardedSettingsBlock: " + t.getMessage());
    }
  }

  /**
   * Skips null and empty strings, so the event map never receives a key with a blank value.
   */
  public static void prepareEvent(Map<String, String> params, String key,
                                  String value) {
    if (!TextUtils.isEmpty(value)) {
      params.put(key, value);
    }
  }

  /**
   * Writes the decimal text of a non-null Long; null leaves the map unchanged.
   */
  public static void putLongIfNotNull(Map<String, String> map, String key, @Nullable Long value) {
    if (value != null) {
      map.put(key, Long.toString(value));
    }
  }

  /**
   * Returns false for a missing key, a key stored with another type, or any error, so a missing
   * flag and a stored false look the same; checkIfFlagExistOnDisk tells them apart.
   */
  static boolean readBool(Activity activity, String key) {
    boolean res = false;
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      res = prefs.getBoolean(key, false);
    } catch (Exception e) {
      FAdsUtils.writeLogs("readBool error " + e.getLocalizedMessage());
    }
    return res;
  }

  /**
   * Prefers the config saved in the app's files directory and falls back to the bundled asset of
   * the same name when that file cannot be opened. Lines are joined without separators, which
   * keeps JSON or Base64 content intact. A read error keeps whatever was appended so far, and the
   * text read is passed through decodeString.
   */
  static String readFromFile(Context context) {
    StringBuilder ret = new StringBuilder();
    InputStream inputStream = null;
    try {
      try {
        inputStream = context.openFileInput(FILE_CONFIG);
      } catch (Exception ex) {
        inputStream = context.getAssets().open(FILE_CONFIG);
      }

      if (inputStream == null) {
        return "";
      }
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      String receiveString;

      while ((receiveString = bufferedReader.readLine()) != null) {
        ret.append(receiveString);
      }
    } catch (Exception ignored) {
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignored) {
        }
      }
    }
    return decodeString(context, ret.toString());
  }

  /**
   * Returns -1 for a missing key, a non-int value or any error.
   */
  static int readInt(Activity activity, String key) {
    int res = -1;
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      res = prefs.getInt(key, -1);
    } catch (Exception e) {
      FAdsUtils.writeLogs("readInt error " + e.getLocalizedMessage());
    }
    return res;
  }

  /**
   * Returns an empty string for a missing key or any error.
   */
  static String readString(Activity activity, String key) {
    String s = "";
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      s = prefs.getString(key, "");
    } catch (Exception e) {
      FAdsUtils.writeLogs("readStringx error " + e.getLocalizedMessage());
    }
    return s;
  }

  /**
   * Works on the app's default preferences, a different store from the fads_storage_v4 file used
   * by removeKey and the other non-common helpers, so keys do not cross between the two sets.
   */
  public static void removeCommonKey(Activity activity, String key) {
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(key);
      editor.apply();
    } catch (Exception e) {
      FAdsUtils.writeLogs("removeCommonKey " + e.getLocalizedMessage());
    }
  }

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so a
   * read through the same cached prefs sees the removal immediately.
   */
  static void removeKey(Activity activity, String key) {
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      prefs.edit().remove(key).apply();
    } catch (Exception e) {
      FAdsUtils.writeLogs("removeKey error " + e.getLocalizedMessage());
    }
  }

  /**
   * Posts to the handler's looper; the runnable runs on the UI thread only if the handler was
   * created for the main looper.
   */
  static void runOnUiThread(Handler handler, java.lang.Runnable r) {
    handler.post(r);
  }

  /**
   * Synchronized on the class; stamps the mediation version key into the given event map.
   */
  public static synchronized void setMediationVersionV4(@NonNull Map<String, String> map) {
    if (map != null) {
      map.put("mediation", VERSION_MEDIATION);
    }
  }

  /**
   * The in-memory value is visible to readBool right away, while apply() writes it to disk in the
   * background.
   */
  static void storeBool(Activity activity, String key, boolean value) {
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(key, value);
      editor.apply();
    } catch (Exception e) {
      FAdsUtils.writeLogs("storeBool error: " + e.getLocalizedMessage());
    }
  }

  /**
   * Default-preferences counterpart of storeInt; readInt does not see values written here.
   */
  public static void storeCommonInt(Activity activity, String key, int value) {
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(key, value);
      editor.apply();
    } catch (Exception e) {
      FAdsUtils.writeLogs("storeCommonInt " + e.getLocalizedMessage());
    }
  }

  static void storeCommonString(Activity activity, String key, String value) {
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      editor.apply();
    } catch (Exception ex) {
      FAdsUtils.writeLogs("putString " + ex.getLocalizedMessage());
    }
  }

  static void storeInt(Activity activity, String key, int value) {
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(key, value);
      editor.apply();
    } catch (Exception e) {
      FAdsUtils.writeLogs("storeInt error " + e.getLocalizedMessage());
    }
  }

  static void storeString(Activity activity, String key, String value) {
    try {
      if (prefs == null) {
        prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      editor.apply();
    } catch (Exception e) {
      FAdsUtils.writeLogs("storeString error " + e.getLocalizedMessage());
    }
  }

  /**
   * Each element goes through fromJson, so a nested array becomes a nested list and a nested
   * object becomes a string map.
   */
  private static List toList(JSONArray array) throws JSONException {
    List list = new ArrayList();
    for (int i = 0; i < array.length(); i++) {
      list.add(fromJson(array.get(i)));
    }
    return list;
  }

  /**
   * Every value is flattened with String.valueOf, so a nested object with b equal to 1 is stored
   * as the text {b=1}, an array as [1, 2], and JSON null as the text null.
   */
  private static Map<String, String> toMap(JSONObject object) throws JSONException {
    Map<String, String> map = new HashMap();
    Iterator keys = object.keys();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      String element = String.valueOf(fromJson(object.get(key)));
      map.put(key, element);
    }
    return map;
  }

  /**
   * Refreshes the connection name on the executor's background thread. With sleep set to false the
   * task first waits 50 ms; with true it refreshes at once. A null context or executor makes the
   * call do nothing.
   */
  static void updateTypeOfConnection(Context context,
                                     FadsTaskExecutor fadsTaskExecutor, boolean sleep) {
    if (fadsTaskExecutor == null || context == null) return;
    fadsTaskExecutor.runOnBackgroundThread(() -> {
      try {
        if (!sleep) {
          Thread.sleep(50);
        }
        FAdsConnectivity.updateConnectionName(context);
      } catch (Throwable t) {
        writeLogs("updateTypeOfConnection error: " + t.getLocalizedMessage());
      }
      // The executor takes a Kotlin function, so the lambda returns Unit.
      return Unit.INSTANCE;
    });
  }


  /**
   * Prints only when the FAdsAdmob instance has logging enabled; writeLogsForce prints without
   * that check.
   */
  public static void writeLogs(String text) {
    if (FAdsAdmob.getFAdsInstance().isLogEnabled()) {
      Log.d(TAG, text);
    }
  }

  static void writeLogsForce(String text) {
    Log.d(TAG, text);
  }


  /**
   * Returns the unknown marker when configIdInternal is absent or unreadable, and null when it is
   * an explicit JSON null; whatever it returns is also stored on params as the config hash.
   */
  private static String extractConfigId(
      JSONObject mediationConfiguration, FAdsParams params) {
    String configId = CONFIG_ID_VALUE_NOT_AVAILABLE;
    if (mediationConfiguration.has(CONFIG_ID_KEY)) {
      try {
        configId = mediationConfiguration.isNull(CONFIG_ID_KEY)
            ? null : mediationConfiguration.getString(CONFIG_ID_KEY);
      } catch (JSONException e) {
        writeLogs("error parsing hash config: " + e.getMessage());
      }
    }
    params.setHashConfig(configId);
    return configId;
  }

  /**
   * Reports unknown until a consent decision exists on disk, then granted or notGranted from
   * SharedStorage; any error keeps unknown.
   */
  private static String getFadsGlobalConsentState(final Activity activity) {
    String consent = "unknown";
    try {
      if (getSharedStorage(activity).isAnyConsentExistsOnDisk()) {
        consent = getSharedStorage(activity).isConsentGrantedByUser()
            ? "granted" : "notGranted";
      }
    } catch (Throwable t) {
      writeLogs("getFadsConsentState error: " + t.getLocalizedMessage());
    }
    return consent;

  }

  /**
   * Long overload of prepareEvent with the same behaviour as putLongIfNotNull.
   */
  public static void prepareEvent(Map<String, String> params, String key,
                                  @Nullable Long value) {
    if (value != null) {
      params.put(key, Long.toString(value));
    }
  }

  /**
   * The params map is appended to the message only when it is non-empty.
   */
  public static void writeLogs(String text, HashMap<String, String> params) {
    if (!FAdsAdmob.getFAdsInstance().isLogEnabled()) return;
    if (params != null && params.size() > 0) {
      Log.d(TAG, text + ". with params:\n" + params);
    } else {
      Log.d(TAG, text);
    }
  }

  /**
   * Converts AdValue micros to a decimal string, so 1,500 micros becomes 0.0015. Zero, negative or
   * failing values give 0, and null data returns 0 without sending any event.
   */
  public static synchronized String sendImpressionDataAdMob(
      FAdsAdmobMediationListener fadsListener,
      AdValue impressionData,
      String unitId,
      String adapterClassName
  ) {
    String result = "0";

    if (impressionData == null) {
      writeLogs("imp list: impression data not available for adUnitId= " + unitId);
      return result;
    }

    try {
      if (impressionData.getValueMicros() > 0) {
        BigDecimal revenue = BigDecimal.valueOf(
            impressionData.getValueMicros() / ADMOB_REVENUE_MICRO_UNITS);

        result = revenue.toString();
      } else {
        result = "0";
      }
      writeLogs("imp list: sendImpressionData revenue= " + result);

    } catch (Exception e) {
      writeLogs("imp list: Error, impression data adUnitId= " + unitId
          + ":\n" + result + ":\n" + e.getLocalizedMessage());
      result = "0";
    }

    // Any result of 0 triggers an ads_error event, including a genuine zero value; the value key
    // holds the raw division, for example -0.5 for -500,000 micros.
    if (fadsListener != null && result.equals("0")) {
      HashMap<String, String> mapError = new HashMap<>();
      try {
        setMediationVersionV4(mapError);
        mapError.put("revenue", result);
        mapError.put("value", String.valueOf(
            impressionData.getValueMicros() / ADMOB_REVENUE_MICRO_UNITS));
      } catch (Exception e) {
        writeLogs("App_assert error " + e.getLocalizedMessage());
      }
      if (adapterClassName != null) {
        try {
          mapError.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(adapterClassName));
        } catch (Exception e) {
          writeLogs("App_assert error network " + e.getLocalizedMessage());
        }
      }
      mapError.put("error", "error parsing revenue value");
      fadsListener.FAdsEvent("ads_error", mapError, EventLevel.DEFAULT.level());
    }
    return result;
  }

  public static void writeLogs(String tag, String text, float x, float y) {
    if (FAdsAdmob.getFAdsInstance().isLogEnabled()) {
      Log.d(tag, text + " : " + x + " : " + y);
    }
  }

  /**
   * Splits a packed 32-bit color: 0x80FF8000 gives alpha 128, red 255, green 128 and blue 0. The
   * unsigned shift keeps alpha positive when the top bit is set.
   */
  static int[] getARGBFromHex(int hex) {
    int A = (hex & 0xFF000000) >>> 24;
    int R = (hex & 0x00FF0000) >> 16;
    int G = (hex & 0x0000FF00) >> 8;
    int B = (hex & 0x000000FF);
    return new int[]{A, R, G, B};
  }

  /**
   * XOR with a repeating key, wrapped in Base64; because XOR is its own inverse, decrypt undoes
   * encrypt when given the same key.
   */
  static class XorCipher {
    // ENCRYPTION
    static String encrypt(String data, String key) {

      // UTF-8 bytes are XORed with the key's bytes and Base64-encoded with flag 0, the default
      // mode; any failure returns an empty string.
      byte[] text = data.getBytes(StandardCharsets.UTF_8);
      try {
        byte[] encryptedData = xorBytes(text, key.getBytes());
        String encryptedString = new String(Base64.encode(encryptedData, 0));
        return encryptedString;
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }
    }

    /**
     * Reverses encrypt by decoding the UTF-8 text from Base64 and then XORing it with the key. If
     * Base64 decoding fails, the data stays empty and the result is an empty string.
     */
    static String decrypt(String text, String key) {
      byte[] data = {};
      byte[] encryptedData;
      try {
        encryptedData = text.getBytes(StandardCharsets.UTF_8);
      } catch (Exception ex) {
        encryptedData = text.getBytes();
      }
      try {
        data = Base64.decode(encryptedData, 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        return new String(xorBytes(data, key.getBytes()));
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }
    }

    /**
     * The output has the length of a, and byte i is XORed with key byte i modulo the key length,
     * so with a 3-byte key index 3 reuses key index 0. An empty key throws ArithmeticException,
     * which both callers catch and turn into an empty string.
     */
    private static byte[] xorBytes(byte[] a, byte[] b) {
      byte[] result = new byte[a.length];
      for (int i = 0; i < a.length; i++) {
        result[i] = (byte) (a[i] ^ b[i % b.length]);
      }
      return result;
    }
  }
}
