/*
 * Requests Amazon bids for banner, interstitial and rewarded ads and hands each result to a
 * per-format callback on the main thread. initializeAmazonParams first copies the Amazon slot
 * UUIDs, app key, test flag and interstitial video flag from the FAdsParams bidder maps into its
 * Amazon params. Each load method then stores the caller's callback, initializes AdRegistration if
 * the SDK reports it is not initialized, and starts a DTBAdRequest unless one for that format is
 * already pending. Three static AtomicBoolean flags track pending requests per format, and three
 * static callback fields hold the latest caller for each format. A callback receives
 * BID_KEY_AMAZON_RESPONSE with a DTBAdResponse, BID_KEY_AMAZON_ERROR with an AdError, or (null,
 * null) when no request could be started.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdkUtils;
import com.almedex.applovinmax.logs.LogManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public final class  AmazonNetwork {

    /**
     * Name of the Amazon entry in each format's bidder map; the next four constants are keys
     * inside that entry's params map.
     */
    final static String NAME_NETWORK_AMAZON = "amazon";
    final static String NAME_NETWORK_APP_KEY = "appKey";
    final static String NAME_NETWORK_INTER_STATIC = "isStatic";
    final static String NAME_NETWORK_SLOT = "slotUUID";
    final static String NAME_NETWORK_IS_TEST = "isTest";

    /**
     * Passed as the first callback argument so the receiver knows whether the second argument is a
     * DTBAdResponse or an AdError.
     */
    final static String BID_KEY_AMAZON_RESPONSE = "amazon_ad_response";
    final static String BID_KEY_AMAZON_ERROR = "amazon_ad_error";

    /**
     * One flag per format, set just before a request starts and cleared in both SDK callbacks and
     * on setup failure; while it is true, further load calls for that format only log and send
     * nothing.
     */
    private static final AtomicBoolean isAmazonBannerLoading = new AtomicBoolean(false);
    private static final AtomicBoolean isAmazonInterLoading = new AtomicBoolean(false);
    private static final AtomicBoolean isAmazonRewardedLoading = new AtomicBoolean(false);

    /**
     * Latest callback per format, replaced on every load call and nulled by the reset methods.
     * Because a skipped load still replaces it, a pending result goes to the newest caller, and
     * the invoke helpers read it only when the posted task runs.
     */
    @Nullable
    private static FunctionBiddingCallback globalFunctionCallbackBanner = null;
    @Nullable
    private static FunctionBiddingCallback globalFunctionCallbackInter = null;
    @Nullable
    private static FunctionBiddingCallback globalFunctionCallbackRewarded = null;


    protected AmazonNetwork() {
    }


    /**
     * Registers with Amazon only when the app key is non-empty, then sets MAX as the mediating
     * network, allows MRAID 1.0 to 3.0 under the custom policy, and applies the logging and
     * test-mode flags from the params.
     */
    public static void initializeAmazon(Activity activity, FAdsParams fadsConfigParams) {
        try {
            if (!TextUtils.isEmpty(fadsConfigParams.fadsAmazonParams.getAmazonAppKey())) {
                AdRegistration.getInstance(fadsConfigParams.fadsAmazonParams.getAmazonAppKey(), activity);
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
                AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                AdRegistration.enableLogging(fadsConfigParams.isLog());
                AdRegistration.enableTesting(fadsConfigParams.fadsAmazonParams.isTestMode());

                LogManager.Companion.writeLogs("Amazon initializeAmazon isConsentStatusUnknown: %s", AdRegistration.isConsentStatusUnknown());
            } else {
                LogManager.Companion.writeLogs("Amazon initializeAmazon is empty: appKey");
            }
        } catch (NoClassDefFoundError e) {
            // Thrown when the Amazon SDK classes are absent at runtime; catching it lets the app
            // run without Amazon bids.
            LogManager.Companion.writeLogs("Amazon Banner NoClassDefFoundError onError: %s", e.getLocalizedMessage());
        } catch (Exception e) {
            LogManager.Companion.writeLogs("Amazon  Banner onError: %s", e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized so two threads cannot interleave writes to the shared Amazon params. Any
     * failure, such as a non-numeric flag, is logged and skips the remaining settings.
     */
    public static synchronized void initializeAmazonParams(FAdsParams fadsConfigParams) {
        try {
            // These start as empty maps, not null. If no format lists Amazon, the app key is left
            // unchanged, and test mode and video are both set to false.
            HashMap amazonParams = new HashMap<String, String>();
            HashMap interAmazonParams = new HashMap<String, String>();
            if (fadsConfigParams.getBannerBidders().containsKey(NAME_NETWORK_AMAZON)) {

                amazonParams = fadsConfigParams.getBannerBidders().get(NAME_NETWORK_AMAZON);
                String bannerSlotUID = extractSlotUUID(fadsConfigParams.getBannerBidders());
                fadsConfigParams.fadsAmazonParams.setBannerSlotUid(bannerSlotUID);
            }
            if (fadsConfigParams.getInterstitialBidders().containsKey(NAME_NETWORK_AMAZON)) {
                // Formats are read in the order banner, interstitial, rewarded, and each
                // overwrites amazonParams, so the app key and test flag come from the last format
                // that lists Amazon.
                amazonParams = fadsConfigParams.getInterstitialBidders().get(NAME_NETWORK_AMAZON);
                interAmazonParams = fadsConfigParams.getInterstitialBidders().get(NAME_NETWORK_AMAZON);
                String interstitialSlotUID = extractSlotUUID(fadsConfigParams.getInterstitialBidders());
                fadsConfigParams.fadsAmazonParams.setInterSlotUid(interstitialSlotUID);
            }
            if (fadsConfigParams.getRewardedBidders().containsKey(NAME_NETWORK_AMAZON)) {
                amazonParams = fadsConfigParams.getRewardedBidders().get(NAME_NETWORK_AMAZON);
                String rewardedSlotUID = extractSlotUUID(fadsConfigParams.getRewardedBidders());
                fadsConfigParams.fadsAmazonParams.setRewardedSlotUid(rewardedSlotUID);
            }
            if (amazonParams != null) {
                if (amazonParams.containsKey(NAME_NETWORK_APP_KEY)) {
                    fadsConfigParams.fadsAmazonParams.setAppKey((String) amazonParams.get(NAME_NETWORK_APP_KEY));
                }
                if (amazonParams.containsKey(NAME_NETWORK_IS_TEST)) {
                    // "1" turns test mode on and any other number turns it off. A non-numeric
                    // value throws here, so the isStatic step below is skipped.
                    int intTest = Integer.parseInt((String) amazonParams.get(NAME_NETWORK_IS_TEST));
                    fadsConfigParams.fadsAmazonParams.setTestMode(intTest == 1);
                } else {
                    fadsConfigParams.fadsAmazonParams.setTestMode(false);
                }
                if (interAmazonParams != null) {
                    if (interAmazonParams.containsKey(NAME_NETWORK_INTER_STATIC)) {
                        // "0" selects a video interstitial; "1", any other number, or a missing
                        // key selects the static size. With banner-only config the map stays empty
                        // and video becomes false.
                        int isInterVideo = Integer.parseInt((String) interAmazonParams.get(NAME_NETWORK_INTER_STATIC));
                        fadsConfigParams.fadsAmazonParams.setVideo(isInterVideo == 0);
                    } else {
                        fadsConfigParams.fadsAmazonParams.setVideo(false);
                    }
                }
            }
        } catch (Throwable ex) {
            LogManager.Companion.writeLogs("Amazon  initializeAmazonParams onError: %s", ex.getLocalizedMessage());
        }

    }


    /**
     * Returns "" when there is no Amazon entry or its map is null, and null when the entry lacks
     * slotUUID. The load methods test with TextUtils.isEmpty, which treats both the same way.
     */
    private static String extractSlotUUID(HashMap<String, HashMap<String, String>> data) {
        String slotUID = "";
        if (data.containsKey(NAME_NETWORK_AMAZON)) {
            HashMap<String, String> amazonParam = data.get(NAME_NETWORK_AMAZON);

            if (amazonParam != null) {
                slotUID = amazonParam.get(NAME_NETWORK_SLOT);
            }
        }
        return slotUID;
    }


    /**
     * The callback is stored before any check, so an empty slot or a setup failure is reported to
     * this caller as (null, null). Tablets request the MAX leader size and phones the banner size;
     * that width and height are sent with the slot UUID.
     */
    public static void amazonBannerLoad(Activity activity, FunctionBiddingCallback callback,
                                        FAdsParams params) {
        globalFunctionCallbackBanner = callback;

        if (!TextUtils.isEmpty(params.fadsAmazonParams.getAmazonBannerSlotUidKey())) {
            if (!isAdRegistrationInitialized()) {
                initializeAmazon(activity, params);
            }
            if (!isAmazonBannerLoading.get()) {
                // Set before the request is built. The catch below clears it, so a setup failure
                // does not block later loads.
                isAmazonBannerLoading.set(true);
                try {
                    String slotUUID = params.fadsAmazonParams.getAmazonBannerSlotUidKey();
                    final MaxAdFormat format = AppLovinSdkUtils.isTablet(activity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;

                    AppLovinSdkUtils.Size size = format.getSize();
                    DTBAdSize dtbSize = new DTBAdSize(size.getWidth(), size.getHeight(), slotUUID);
                    DTBAdRequest adRequest = new DTBAdRequest();
                    adRequest.setSizes(dtbSize);
                    LogManager.Companion.writeLogs("banner amazon DTBAdSize: %s", dtbSize.toString());
                    LogManager.Companion.writeLogs("banner amazon try to loadAd");
                    adRequest.loadAd(new DTBAdCallback() {
                        @Override
                        public void onFailure(@NonNull AdError e) {
                            LogManager.Companion.writeLogs("banner amazon request onFailure: %s", e.getMessage());
                            invokeBannerCallback(BID_KEY_AMAZON_ERROR, e);
                            isAmazonBannerLoading.set(false);
                        }

                        @Override
                        public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                            printAmazonData("banner", dtbAdResponse, params);
                            invokeBannerCallback(BID_KEY_AMAZON_RESPONSE, dtbAdResponse);
                            isAmazonBannerLoading.set(false);
                        }
                    });
                } catch (NoClassDefFoundError | Exception error) {
                    LogManager.Companion.writeLogs("Amazon Banner onError: %s", error.getLocalizedMessage());
                    isAmazonBannerLoading.set(false);
                    invokeBannerCallback(null, null);
                }
            } else {
                LogManager.Companion.writeLogs("banner amazon is loading...");
            }
        } else {
            LogManager.Companion.writeLogs("banner amazon request failed - amazonBannerSlotUUID is empty");
            invokeBannerCallback(null, null);
        }

    }


    /**
     * Same flow as the banner load. Exceptions raised while setting up or starting the request are
     * logged, the loading flag is cleared and the callback receives (null, null).
     */
    static void amazonInterLoad(Activity activity, FunctionBiddingCallback callback, FAdsParams params) {

        // Unlike the banner path, an empty slot reports (null, null) without logging.
        globalFunctionCallbackInter = callback;
        if (!TextUtils.isEmpty(params.fadsAmazonParams.getAmazonInterSlotUidKey())) {
            try {

                if (!isAdRegistrationInitialized()) {
                    initializeAmazon(activity, params);
                }
                if (!isAmazonInterLoading.get()) {
                    internalAmazonInterLoad(params);
                } else {
                    LogManager.Companion.writeLogs("Interstitial amazon is loading...");
                }

            } catch (NoClassDefFoundError error) {
                LogManager.Companion.writeLogs("Amazon Interstitial NoClassDefFoundError onError: %s ", error.getLocalizedMessage());
                isAmazonInterLoading.set(false);
                invokeInterCallback(null, null);
            } catch (Exception ex) {
                LogManager.Companion.writeLogs("Amazon Interstitial onError: %s", ex.getLocalizedMessage());
                isAmazonInterLoading.set(false);
                invokeInterCallback(null, null);
            }
        } else {
            invokeInterCallback(null, null);
        }
    }

    /**
     * Sets the flag and then builds the request. An exception from building or starting it
     * propagates to amazonInterLoad, whose catch clears the flag and reports (null, null).
     */
    private static void internalAmazonInterLoad(FAdsParams params) {
        LogManager.Companion.writeLogs("interstitial amazon try to loadAd.");
        isAmazonInterLoading.set(true);
        DTBAdRequest adRequest = new DTBAdRequest();
        // The video flag set by initializeAmazonParams selects a 320x480 video size; otherwise the
        // SDK's interstitial display size is used.
        if (params.fadsAmazonParams.isVideo()) {
            adRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, params.fadsAmazonParams.getAmazonInterSlotUidKey()));
        } else {
            adRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(params.fadsAmazonParams.getAmazonInterSlotUidKey()));
        }
        adRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError e) {
                LogManager.Companion.writeLogs("interstitial amazon request onFailure: %s", e.getMessage());
                invokeInterCallback(BID_KEY_AMAZON_ERROR, e);
                isAmazonInterLoading.set(false);

            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                printAmazonData("interstitial", dtbAdResponse, params);
                invokeInterCallback(BID_KEY_AMAZON_RESPONSE, dtbAdResponse);
                isAmazonInterLoading.set(false);
            }
        });

    }


    /**
     * Mirrors amazonInterLoad for rewarded ads, with the same flag, catch and empty-slot handling.
     */
    static void amazonRewardedLoad(Activity activity, FunctionBiddingCallback callback, FAdsParams params) {

        globalFunctionCallbackRewarded = callback;

        if (!TextUtils.isEmpty(params.fadsAmazonParams.getAmazonRewardedSlotUidKey())) {
            try {

                if (!isAdRegistrationInitialized()) {
                    initializeAmazon(activity, params);
                }
                if (!isAmazonRewardedLoading.get()) {
                    internalAmazonRewardedLoad(params);
                } else {
                    LogManager.Companion.writeLogs("Rewarded amazon is loading...");
                }

            } catch (NoClassDefFoundError error) {
                LogManager.Companion.writeLogs("Amazon Rewarded NoClassDefFoundError onError: %s", error.getLocalizedMessage());
                isAmazonRewardedLoading.set(false);
                invokeRewardedCallback(null, null);
            } catch (Exception ex) {
                LogManager.Companion.writeLogs("Amazon Rewarded onError: %s", ex.getLocalizedMessage());
                isAmazonRewardedLoading.set(false);
                invokeRewardedCallback(null, null);
            }
        } else {
            invokeRewardedCallback(null, null);
        }
    }

    private static void internalAmazonRewardedLoad(FAdsParams params) {
        LogManager.Companion.writeLogs("rewarded amazon try to loadAd.");
        isAmazonRewardedLoading.set(true);
        DTBAdRequest adRequest = new DTBAdRequest();
        // Rewarded requests use a 320x480 video size and have no display alternative.
        adRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, params.fadsAmazonParams.getAmazonRewardedSlotUidKey()));
        adRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError e) {
                LogManager.Companion.writeLogs("rewarded amazon request onFailure: %s", e.getMessage());
                invokeRewardedCallback(BID_KEY_AMAZON_ERROR, e);
                isAmazonRewardedLoading.set(false);

            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                printAmazonData("rewarded", dtbAdResponse, params);
                invokeRewardedCallback(BID_KEY_AMAZON_RESPONSE, dtbAdResponse);
                isAmazonRewardedLoading.set(false);
            }
        });

    }


    public static boolean getIsBannerLoading() {
        return isAmazonBannerLoading.get();
    }

    /**
     * Clears only the stored callback and leaves the loading flag alone. A pending request still
     * finishes and clears the flag, but its result finds no callback and is dropped.
     */
    public static void resetBannerLoading() {
        globalFunctionCallbackBanner = null;
    }

    public static boolean getIsAmazonInterLoading() {
        return isAmazonInterLoading.get();
    }

    public static void resetInterLoading() {
        globalFunctionCallbackInter = null;
    }


    public static void resetRewardedLoading() {
        globalFunctionCallbackRewarded = null;
    }


    /**
     * Posts to the main thread through FadsTasksManager. The callback field is read when the task
     * runs, not when it is posted, so a reset or a newer load in between changes who receives the
     * result.
     */
    private static void invokeBannerCallback(String key, Object result) {
        FadsTasksManager.getInstance().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (globalFunctionCallbackBanner != null) {
                    globalFunctionCallbackBanner.invoke(key, result);
                }
            }
        });
    }

    private static void invokeInterCallback(String key, Object result) {
        FadsTasksManager.getInstance().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (globalFunctionCallbackInter != null) {
                    globalFunctionCallbackInter.invoke(key, result);
                }
            }
        });
    }


    private static void invokeRewardedCallback(String key, Object result) {
        FadsTasksManager.getInstance().executeOnMainThread(() -> {
            // Copied to a local so the reference that passed the null check is the one invoked,
            // even if the field changes in between.
            FunctionBiddingCallback callback = globalFunctionCallbackRewarded;
            if (callback != null) {
                callback.invoke(key, result);
            }
        });
    }

    /**
     * Returns false if the SDK classes are missing or the call throws. Load methods then call
     * initializeAmazon, which handles those same errors.
     */
    private static boolean isAdRegistrationInitialized() {
        boolean isInitialized = false;
        try {
            isInitialized = AdRegistration.isInitialized();
        } catch (NoClassDefFoundError error) {
            LogManager.Companion.writeLogs("Amazon isAdRegistrationInitialized NoClassDefFoundError onError: %s", error.getLocalizedMessage());
        } catch (Exception ex) {
            LogManager.Companion.writeLogs("Amazon  isAdRegistrationInitialized onError: %s", ex.getLocalizedMessage());
        }
        return isInitialized;
    }

    /**
     * Logs the response's rendering map only when logging is enabled. Every Throwable is caught
     * because onSuccess calls this before delivering the result, so a logging failure cannot stop
     * the callback.
     */
    private static void printAmazonData(@NonNull String adType, @NonNull DTBAdResponse dtbAdResponse, FAdsParams params) {
        try {
            if (dtbAdResponse != null && params != null && params.isLog()) {
                LogManager.Companion.writeLogs("amazon request onSuccess: %s %s ", adType, dtbAdResponse.getRenderingMap());
            }
        } catch (Throwable ex) {
            LogManager.Companion.writeLogs("Amazon  printAmazonData onError: %s", ex.getLocalizedMessage());
        }
    }
}
