/*
 * Fetches Amazon banner bids and turns them into keyword strings for other ad requests.
 * initializeAmazonParams copies the "amazon" banner bidder settings into FAdsParams, and the slot
 * setters copy the slot UUID. initializeAmazon registers the SDK with the app key.
 * amazonBannerLoad then requests a bid, throttled by limitRequest, and passes the keywords to a
 * callback. All state is static and shared: the last request time, the loading flag, the current
 * callback, the last keywords and the key-value dictionary that getAmazonPriceKeywords reads.
 */
package com.almedex.fads;

import android.app.Activity;
import android.text.TextUtils;

import com.almedex.admobmediation.FAdsBannerSize;
import com.almedex.applovinmax.FadsTasksManager;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AmazonNetwork {
    public static final String NAME_NETWORK_AMAZON = "amazon";
    public static final String NAME_NETWORK_APP_KEY = "appKey";
    public static final String NAME_NETWORK_SLOT = "slotUUID";
    public static final String NAME_NETWORK_LIMIT_REQUEST = "limitRequest";
    public static final String NAME_NETWORK_IS_TEST = "isTest";
    public static final String NAME_NETWORK_INTER_STATIC = "isStatic";
    /**
     * Null after a failed request and the response keywords after a successful one; a success
     * without a response leaves it as it was.
     */
    private static volatile String amazonKeywords = "";
    /**
     * Epoch milliseconds of the last request that passed the throttle; skipped loads do not move
     * it.
     */
    private static long PREV_LOAD_TIME = 0;
    private static final HashMap<String, String> map = new HashMap<>();
    /**
     * Filled from a background thread after each success and read by getAmazonPriceKeywords, hence
     * the concurrent map.
     */
    private static final ConcurrentHashMap<String, List<String>> kvpDictionary = new ConcurrentHashMap<>();
    /**
     * Set just before a request is sent and cleared on failure, on success or on a throttled skip.
     */
    private static final AtomicBoolean isAmazonLoading = new AtomicBoolean(false);
    /**
     * Callback of the most recent amazonBannerLoad. Each response goes to its own load's callback,
     * and after resetLoading a pending response invokes nothing.
     */
    private static FunctionBiddingCallback globalFunctionCallback = null;

    public static boolean checkIsAmazonLoading() {
        return isAmazonLoading.get();
    }

    /**
     * Only detaches the callback; a request already sent still runs and still clears the loading
     * flag when it ends.
     */
    public static void resetLoading() {
        globalFunctionCallback = null;
    }

    protected AmazonNetwork() {
    }

    /**
     * Returns the first "amznp" value. After a success it stays null until the background task has
     * filled the dictionary, and an empty list or any other exception is logged and also gives
     * null.
     */
    public synchronized static String getAmazonPriceKeywords() {
        try {
            if (kvpDictionary.containsKey("amznp")) {
                List<String> amznp = kvpDictionary.get("amznp");
                return amznp.get(0);
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("Amazon  getAmazonPriceKeywords onError: " + e.getLocalizedMessage() + " \n" + kvpDictionary);
        }
        return null;
    }

    public static void initializeAmazonParams(FAds.FAdsParams fAdsParams) {
        try {
            HashMap<String, String> mapKeys = fAdsParams.getBannerBidders().get(NAME_NETWORK_AMAZON);
            if (mapKeys != null) {
                if (mapKeys.containsKey(NAME_NETWORK_APP_KEY)) {
                    fAdsParams.setAmazonAppKey(mapKeys.get(NAME_NETWORK_APP_KEY));
                }
                if (mapKeys.containsKey(NAME_NETWORK_LIMIT_REQUEST)) {
                    // limitRequest is given in seconds and stored in milliseconds, so "30" becomes
                    // 30000.
                    fAdsParams.setAmazonLimitRequest(Long.parseLong(mapKeys.get(NAME_NETWORK_LIMIT_REQUEST)) * 1000);
                }
                // Only "1" turns these flags on. A value that fails to parse aborts the remaining
                // keys, so a bad limitRequest leaves isTest and isStatic unset.
                if (mapKeys.containsKey(NAME_NETWORK_IS_TEST)) {
                    fAdsParams.setAmazonTest(Integer.parseInt(mapKeys.get(NAME_NETWORK_IS_TEST)) == 1);
                }
                if (mapKeys.containsKey(NAME_NETWORK_INTER_STATIC)) {
                    fAdsParams.setAmazonIsStatic(Integer.parseInt(mapKeys.get(NAME_NETWORK_INTER_STATIC)) == 1);
                }
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("Amazon  initializeAmazonParams onError: " + e.getLocalizedMessage());
        }
    }

    public static void setAmazonBannerSlotUUID(FAds.FAdsParams fAdsParams, HashMap<String, HashMap<String, String>> allParams) {
        // Without an "amazon" entry the stored slot is left unchanged; with one but no slotUUID
        // key it becomes null.
        if (allParams.containsKey(NAME_NETWORK_AMAZON)) {
            HashMap<String, String> params = allParams.get(NAME_NETWORK_AMAZON);
            if (params != null) {
                fAdsParams.setAmazonBannerSlotUUID(params.get(NAME_NETWORK_SLOT));
                FAdsUtils.writeLogs("Amazon setAmazonBannerSlotUUID: " + fAdsParams.getAmazonBannerSlotUUID());
            }
        }
    }

    public static void setAmazonInterstitialSlotUUID(FAds.FAdsParams fAdsParams, HashMap<String, HashMap<String, String>> allParams) {
        // Reads the same slotUUID key as the banner setter.
        if (allParams.containsKey(NAME_NETWORK_AMAZON)) {
            HashMap<String, String> params = allParams.get(NAME_NETWORK_AMAZON);
            if (params != null) {
                fAdsParams.setAmazonInterstitialSlotUUID(params.get(NAME_NETWORK_SLOT));
                FAdsUtils.writeLogs("Amazon setAmazonInterstitialSlotUUID: " + fAdsParams.getAmazonInterstitialSlotUUID());
            }
        }
    }

    public static void initializeAmazon(Activity activity, FAds.FAdsParams fAdsParams, boolean isCcpaApply) {
        try {
            // With an empty app key only a log line is written and the SDK is not registered.
            if (!TextUtils.isEmpty(fAdsParams.getAmazonAppKey())) {
                AdRegistration.getInstance(fAdsParams.getAmazonAppKey(), activity);
                AdRegistration.enableLogging(fAdsParams.isLog());
                AdRegistration.enableTesting(fAdsParams.isAmazonTest());
                AdRegistration.useGeoLocation(true);
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
                FAdsUtils.writeLogs("Amazon initializeAmazon isConsentStatusUnknown: " + AdRegistration.isConsentStatusUnknown());
            } else {
                FAdsUtils.writeLogs("Amazon initializeAmazon is empty: " + fAdsParams.getAmazonAppKey());
            }
        } catch (NoClassDefFoundError ncfe) {
            FAdsUtils.writeLogs("Amazon Banner NoClassDefFoundError onError: " + ncfe.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("Amazon  Banner onError: " + e.getLocalizedMessage());
        }
    }

    public static void amazonBannerLoad(FunctionBiddingCallback uiCallback, FAds.FAdsParams fAdsParams) {
        String slotUUID = fAdsParams.getAmazonBannerSlotUUID();
        if (!TextUtils.isEmpty(slotUUID)) {
            // Stored before the throttle check so the skip path below can invoke it, and so
            // resetLoading can later silence this load's response.
            globalFunctionCallback = uiCallback;
            final FunctionBiddingCallback loadCallback = uiCallback;

            long currentTime = System.currentTimeMillis();
            // With a limit of 30000 ms and the last request at 100000, a call at 120000 is 20000
            // apart and is skipped with a null result; a call at 130000 goes ahead.
            if ((currentTime - PREV_LOAD_TIME) < fAdsParams.getAmazonLimitRequest()) {
                FAdsUtils.writeLogs("banner amazon loading skipped by timing. ", null);
                isAmazonLoading.set(false);
                if (globalFunctionCallback != null) {
                    globalFunctionCallback.invoke(null);
                }
                return;
            }
            // Stamped before the size check, so the throttle window starts even when no request
            // follows.
            PREV_LOAD_TIME = currentTime;

            FAdsUtils.writeLogs("banner amazon requested", null);

            JSONObject pubSettings = new JSONObject();
            // A failure here is only logged; the request still goes out with whatever settings
            // were put.
            try {
                // The privacy value depends on whether CCPA applies and, if it does, on the
                // opt-out choice.
                if (fAdsParams.isCcpaApply()) {
                    if (fAdsParams.isCcpaOptOut()) {
                        pubSettings.put("aps_privacy", "1YY");
                    } else {
                        pubSettings.put("aps_privacy", "1YN");
                    }
                } else {
                    pubSettings.put("aps_privacy", "1--");
                }
            } catch (Exception e) {
                FAdsUtils.writeLogs("banner amazon request error: " + e.getLocalizedMessage());
            }
            FAdsBannerSize size = fAdsParams.getfAdsBannerSize();
            // Only a non-null banner size sends a request; without one, this method invokes no
            // callback.
            if (size != null) {
                isAmazonLoading.set(true);
                DTBAdSize dtbAdSize = new DTBAdSize(size.getBannerWidthDp(), size.getBannerHeightDp(), slotUUID);
                dtbAdSize.setPubSettings(pubSettings);
                DTBAdRequest dtbAdLoader = new DTBAdRequest();
                dtbAdLoader.setSizes(dtbAdSize);
                // A response may arrive after a later load has started. Each response invokes its
                // own loadCallback, and only while some callback is still registered.
                dtbAdLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        isAmazonLoading.set(false);
                        // Failure passes null and clears the keywords but leaves kvpDictionary as
                        // it was, so getAmazonPriceKeywords can still return the previous price.
                        String result = null;
                        setAmazonKeywords(result);
                        if (adError != null) {
                            FAdsUtils.writeLogs("banner amazon request failed: " + adError.getMessage(), map);
                        } else {
                            FAdsUtils.writeLogs("banner amazon request failed", map);
                        }
                        if (globalFunctionCallback != null) {
                            loadCallback.invoke(result);
                        }
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        isAmazonLoading.set(false);
                        // A success without a response passes an empty string, not null, and
                        // changes neither the keywords nor the dictionary.
                        String result = "";
                        if (dtbAdResponse != null) {
                            result = dtbAdResponse.getMoPubKeywords();
                            // Cleared before refilling so prices from an older response are not
                            // mixed in.
                            kvpDictionary.clear();
                            setAmazonKeywords(result);
                            setUpKvpDictionary(dtbAdResponse);
                            FAdsUtils.writeLogs("banner amazon request success. Keywords: " + result, map);
                        } else {
                            FAdsUtils.writeLogs("banner amazon request success but without keywords", map);
                        }
                        if (globalFunctionCallback != null) {
                            loadCallback.invoke(result);
                        }
                    }
                });
            }


        } else {
            // An empty slot answers at once with null, without touching the throttle time or the
            // loading flag.
            FAdsUtils.writeLogs("banner amazon request failed - amazonBannerSlotUUID is empty", map);
            globalFunctionCallback = uiCallback;
            if (globalFunctionCallback != null) {
                globalFunctionCallback.invoke(null);
            }
        }
    }

    /**
     * Reads the response's key-value dictionary through reflection on a background thread and
     * merges it into kvpDictionary. A result that is null or not a map throws inside the task and
     * is only logged.
     */
    private static void setUpKvpDictionary(final DTBAdResponse dtbAdResponse) {
        try {
            FadsTasksManager.getInstance().executeOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object obj = new FadsReflection.MethodBuilder(dtbAdResponse, "getKvpDictionary")
                                .setAccessible()
                                .execute();
                        Map<String, List<String>> info = (Map<String, List<String>>) obj;
                        kvpDictionary.putAll(info);

                        FAdsUtils.writeLogs("banner amazon kvpDictionary setup: " + obj);

                    } catch (Exception e) {
                        FAdsUtils.writeLogs("FadsReflection banner amazon kvpDictionary executeOnBackgroundThread error: " + e.getLocalizedMessage());
                    }
                }
            });
        } catch (Exception e) {
            FAdsUtils.writeLogs("FadsReflection banner amazon kvpDictionary error: " + e.getLocalizedMessage());
        }
    }

    private static synchronized void setAmazonKeywords(String amazonKeywords) {
        AmazonNetwork.amazonKeywords = amazonKeywords;
    }

    private synchronized static String getAmazonKeywords() {
        return amazonKeywords;
    }
}
