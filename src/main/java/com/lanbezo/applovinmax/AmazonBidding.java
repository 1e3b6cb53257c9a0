/*
 * Runs Amazon header-bidding requests for banner, interstitial and rewarded ads and reports each
 * outcome to a listener kept for that format. initializeAmazonParams copies slot ids, the app key
 * and the test and video flags from the bidder maps into FAdsParams. The load methods then read
 * those values and set up AdRegistration when it reports it is not initialized. Each issues a
 * DTBAdRequest only while that format's in-flight flag is clear. Results and failures are handed
 * to AppExecutors, and the task delivers them to whichever listener is stored when it runs. All
 * state is static, so every caller shares one flag and one listener per format.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.text.TextUtils;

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

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

public abstract class AmazonBidding {
    /**
     * One flag per format marks a request in flight. It is set just before the request is made and
     * cleared in both DTBAdCallback branches. For interstitial and rewarded it is also cleared
     * when a load throws. While it is set, a further load call only logs.
     */
    private static final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    private static final AtomicBoolean interstitialLoading = new AtomicBoolean(false);
    private static final AtomicBoolean rewardedLoading = new AtomicBoolean(false);
    /**
     * Each load call replaces its listener before it checks the flag, even when the request is
     * skipped because one is already in flight. So the in-flight result is delivered to the newest
     * caller.
     */
    private static AuctionCallback bannerListener = null;
    private static AuctionCallback interstitialListener = null;
    private static AuctionCallback rewardedListener = null;
    /**
     * Every DTBAdRequest built here shares this network info, which marks the request as made for
     * the MAX mediation network.
     */
    private static final DTBAdNetworkInfo amazonNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);

    public static boolean isBannerLoading() {
        return bannerLoading.get();
    }

    /**
     * Needs the interstitial slot id that initializeAmazonParams stores. With an empty slot id,
     * and in both catch branches, it posts a (null, null) result, so the listener still receives a
     * single answer.
     */
    public static void loadInterstitial(final Activity activity, final AuctionCallback auctionCallback, FAdsParams adsSettings) {
        interstitialListener = auctionCallback;

        if (!TextUtils.isEmpty(adsSettings.getFadsAmazonParams().getAmazonInterSlotUidKey())) {

            try {
                // Initialization happens lazily on the first load of any format. If
                // initializeAmazon only logs because the app key is empty, the request below is
                // still attempted.
                if (!isAdRegistrationInitialized()) {
                    initializeAmazon(activity, adsSettings);
                }
                if (!interstitialLoading.get()) {
                    requestInterstitial(adsSettings);
                } else {
                    Logger.Default.printLog("Interstitial amazon is loading...");
                }
            } catch (NoClassDefFoundError e) {
                Logger.Default.printLog("Amazon Interstitial NoClassDefFoundError onError: %s ", e.getLocalizedMessage());
                interstitialLoading.set(false);
                postInterstitialEvent(null, null);
            } catch (Exception e) {
                Logger.Default.printLog("Amazon Interstitial onError: %s", e.getLocalizedMessage());
                interstitialLoading.set(false);
                postInterstitialEvent(null, null);
            }

        } else {
            postInterstitialEvent(null, null);
        }
    }

    /**
     * Clearing the flag lets the next load start a new request even if the previous one never
     * called back. A late callback still clears the flag again and posts to whatever listener is
     * current, which may be null.
     */
    public static void resetBanner() {
        bannerListener = null;
        bannerLoading.set(false);
    }

    public static void resetInterstitial() {
        interstitialListener = null;
        interstitialLoading.set(false);
    }

    /**
     * Returns the shared flag object itself, so a caller can read or change the in-flight state
     * directly.
     */
    public static AtomicBoolean getBannerLoading() {
        return bannerLoading;
    }

    public static AtomicBoolean getInterstitialLoading() {
        return interstitialLoading;
    }

    public static AuctionCallback getBannerListener() {
        return bannerListener;
    }

    public static AuctionCallback getInterstitialListener() {
        return interstitialListener;
    }

    /**
     * Only logs the response's rendering map, and only when logging is enabled in the settings.
     */
    public static void onAmazonResponse(String tagName, DTBAdResponse body, FAdsParams adsSettings) {
        logAmazonResponse(tagName, body, adsSettings);
    }

    public static void sendBannerEvent(String key, Object value) {
        postBannerEvent(key, value);
    }

    public static void sendInterstitialEvent(String key, Object value) {
        postInterstitialEvent(key, value);
    }

    public static void sendRewardedEvent(String key, Object value) {
        postRewardedEvent(key, value);
    }

    /**
     * The sections are read in the order banner, interstitial, rewarded, and each section that has
     * an amazon entry overwrites amazonParams. So appKey and isTest come from the last such
     * section. For example, if banner and rewarded both list amazon, the rewarded values are used.
     * Any failure, such as a non-numeric isTest, is caught and logged, and the values already set
     * are kept.
     */
    public synchronized static void initializeAmazonParams(FAdsParams adsSettings) {
        try {
            HashMap amazonParams = new HashMap();

            HashMap amazonInterstitialParams = new HashMap();

            if (adsSettings.getBannerBidders().containsKey("amazon")) {
                amazonParams = (HashMap) adsSettings.getBannerBidders().get("amazon");
                adsSettings.getFadsAmazonParams().setBannerSlotUid(getSlotUuid(adsSettings.getBannerBidders()));
            }
            if (adsSettings.getInterstitialBidders().containsKey("amazon")) {
                amazonParams = (HashMap) adsSettings.getInterstitialBidders().get("amazon");
                amazonInterstitialParams = (HashMap) adsSettings.getInterstitialBidders().get("amazon");
                adsSettings.getFadsAmazonParams().setInterSlotUid(getSlotUuid(adsSettings.getInterstitialBidders()));
            }
            if (adsSettings.getRewardedBidders().containsKey("amazon")) {
                amazonParams = (HashMap) adsSettings.getRewardedBidders().get("amazon");
                adsSettings.getFadsAmazonParams().setRewardedSlotUid(getSlotUuid(adsSettings.getRewardedBidders()));
            }

            if (amazonParams != null) {
                if (amazonParams.containsKey("appKey")) {
                    adsSettings.getFadsAmazonParams().setAppKey((String) amazonParams.get("appKey"));
                }
                // isTest is stored as a string. Only a value that parses to 1 turns test mode on,
                // and any other number turns it off.
                if (amazonParams.containsKey("isTest")) {
                    adsSettings.getFadsAmazonParams().setTestMode(Integer.parseInt((String) amazonParams.get("isTest")) == 1);
                } else {
                    adsSettings.getFadsAmazonParams().setTestMode(false);
                }

                // isStatic is read only from the interstitial amazon entry. A value of 0 means
                // video and any other number means static. With no interstitial amazon entry the
                // map stays empty, so video is turned off.
                if (amazonInterstitialParams != null) {
                    if (amazonInterstitialParams.containsKey("isStatic")) {
                        adsSettings.getFadsAmazonParams().setVideo(Integer.parseInt((String) amazonInterstitialParams.get("isStatic")) == 0);
                    } else {
                        adsSettings.getFadsAmazonParams().setVideo(false);
                    }
                }

            }

        } catch (Throwable e) {
            Logger.Default.printLog("Amazon  initializeAmazonParams onError: %s", e.getLocalizedMessage());
        }
    }

    public static void resetRewarded() {
        rewardedListener = null;
        rewardedLoading.set(false);
    }

    /**
     * Follows the same flow as loadInterstitial, but keyed on the rewarded slot id and using the
     * rewarded flag and listener.
     */
    public static void loadRewarded(final Activity activity, final AuctionCallback auctionCallback, final FAdsParams adsSettings) {
        rewardedListener = auctionCallback;

        if (!TextUtils.isEmpty(adsSettings.getFadsAmazonParams().getAmazonRewardedSlotUidKey())) {
            try {
                if (!isAdRegistrationInitialized()) {
                    initializeAmazon(activity, adsSettings);
                }
                if (!rewardedLoading.get()) {
                    requestRewarded(adsSettings);
                } else {
                    Logger.Default.printLog("Rewarded amazon is loading...");
                }
            } catch (NoClassDefFoundError e) {
                Logger.Default.printLog("Amazon Rewarded NoClassDefFoundError onError: %s", e.getLocalizedMessage());
                rewardedLoading.set(false);
                postRewardedEvent(null, null);
            } catch (Exception e) {
                Logger.Default.printLog("Amazon Rewarded onError: %s", e.getLocalizedMessage());
                rewardedLoading.set(false);
                postRewardedEvent(null, null);
            }
        } else {
            postRewardedEvent(null, null);
        }
    }

    /**
     * The listener is read once into a local, so a reset between the null check and the call
     * cannot make it null mid-use.
     */
    private static void dispatchRewardedEvent(String key, Object value) {
        AuctionCallback listener = rewardedListener;
        if (listener != null) {
            listener.onResult(key, value);
        }
    }

    /**
     * The flag is set before the request so that a load arriving meanwhile is skipped. Each
     * callback posts its event first and then clears the flag.
     */
    private static void requestInterstitial(final FAdsParams adsSettings) {
        Logger.Default.printLog("interstitial amazon try to loadAd.");
        interstitialLoading.set(true);

        DTBAdRequest adRequester = new DTBAdRequest(amazonNetworkInfo);


        // When the video flag is on, this requests a 320x480 video size for the slot. Otherwise it
        // uses the SDK's interstitial size type.
        if (adsSettings.getFadsAmazonParams().isVideo()) {
            adRequester.setSizes(new DTBAdSize.DTBVideo(320, 480, adsSettings.getFadsAmazonParams().getAmazonInterSlotUidKey()));
        } else {
            adRequester.setSizes(new DTBAdSize.DTBInterstitialAdSize(adsSettings.getFadsAmazonParams().getAmazonInterSlotUidKey()));
        }

        adRequester.loadAd(new DTBAdCallback() {
            public void onFailure(AdError adError) {
                Logger.Default.printLog("interstitial amazon request onFailure: %s", adError.getMessage());
                // Errors and responses reach the listener under separate keys, amazon_ad_error and
                // amazon_ad_response, with the SDK object as the value.
                AmazonBidding.sendInterstitialEvent("amazon_ad_error", adError);
                interstitialLoading.set(false);
            }

            public void onSuccess(DTBAdResponse dtbAdResponse) {
                AmazonBidding.onAmazonResponse("interstitial", dtbAdResponse, adsSettings);
                AmazonBidding.sendInterstitialEvent("amazon_ad_response", dtbAdResponse);
                interstitialLoading.set(false);
            }

        });
    }

    private static void requestRewarded(final FAdsParams adsSettings) {
        Logger.Default.printLog("rewarded amazon try to loadAd.");
        rewardedLoading.set(true);

        DTBAdRequest adRequester = new DTBAdRequest(amazonNetworkInfo);


        // Rewarded always requests a 320x480 video size and does not look at the video flag.
        adRequester.setSizes(new DTBAdSize.DTBVideo(320, 480, adsSettings.getFadsAmazonParams().getAmazonRewardedSlotUidKey()));
        adRequester.loadAd(new DTBAdCallback() {
            public void onFailure(AdError adError) {
                Logger.Default.printLog("rewarded amazon request onFailure: %s", adError.getMessage());
                AmazonBidding.sendRewardedEvent("amazon_ad_error", adError);
                rewardedLoading.set(false);
            }

            public void onSuccess(DTBAdResponse dtbAdResponse) {
                AmazonBidding.onAmazonResponse("rewarded", dtbAdResponse, adsSettings);
                AmazonBidding.sendRewardedEvent("amazon_ad_response", dtbAdResponse);
                rewardedLoading.set(false);
            }
        });
    }

    private static void postRewardedEvent(String key, Object value) {
        AppExecutors.getInstance().execute(() -> dispatchRewardedEvent(key, value));
    }

    /**
     * The listener is looked up when the task runs, not when the task is posted.
     */
    private static void postInterstitialEvent(String key, Object value) {
        AppExecutors.getInstance().execute(new Runnable() {
            public void run() {
                AuctionCallback listener = getInterstitialListener();
                if (listener != null) {
                    listener.onResult(key, value);
                }
            }
        });
    }

    /**
     * Returns false when the SDK classes are missing or the check throws, which sends the caller
     * into initializeAmazon.
     */
    private static boolean isAdRegistrationInitialized() {

        try {
            return AdRegistration.isInitialized();
        } catch (NoClassDefFoundError e) {
            Logger.Default.printLog("Amazon isAdRegistrationInitialized NoClassDefFoundError onError: %s", e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.Default.printLog("Amazon  isAdRegistrationInitialized onError: %s", e.getLocalizedMessage());
        }
        return false;

    }

    /**
     * If an amazon entry exists, returns its slotUUID value, which is null when that key is
     * absent. Returns an empty string only when there is no amazon entry or the entry maps to
     * null.
     */
    private static String getSlotUuid(HashMap bidders) {
        if (bidders.containsKey("amazon")) {
            HashMap amazonParams = (HashMap) bidders.get("amazon");
            if (amazonParams != null) {
                return (String) amazonParams.get("slotUUID");
            }
        }

        return "";
    }

    /**
     * Needs the app key, so initializeAmazonParams must have run first. An empty key only logs and
     * leaves AdRegistration uninitialized, so the next load tries again.
     */
    public static void initializeAmazon(Activity activity, FAdsParams adsSettings) {

        try {
            if (!TextUtils.isEmpty(adsSettings.getFadsAmazonParams().getAmazonAppKey())) {

                AdRegistration.getInstance(adsSettings.getFadsAmazonParams().getAmazonAppKey(), activity);
                // Runs only after getInstance. Logging follows the settings' log flag and testing
                // follows the parsed isTest value.
                AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                AdRegistration.enableLogging(adsSettings.isLog());
                AdRegistration.enableTesting(adsSettings.getFadsAmazonParams().isTestMode());

                Logger.Default.printLog("Amazon initializeAmazon isConsentStatusUnknown: %s", AdRegistration.isConsentStatusUnknown());

            } else {
                Logger.Default.printLog("Amazon initializeAmazon is empty: appKey");
            }
        } catch (NoClassDefFoundError e) {
            Logger.Default.printLog("Amazon Banner NoClassDefFoundError onError: %s", e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.Default.printLog("Amazon  Banner onError: %s", e.getLocalizedMessage());
        }

    }

    /**
     * With an empty banner slot id it logs and posts (null, null). Otherwise it builds a single ad
     * size from the MAX format that suits the device.
     */
    public static void loadBanner(final Activity activity, final AuctionCallback auctionCallback, final FAdsParams adsSettings) {
        bannerListener = auctionCallback;

        if (!TextUtils.isEmpty(adsSettings.getFadsAmazonParams().getAmazonBannerSlotUidKey())) {

            if (!isAdRegistrationInitialized()) {
                initializeAmazon(activity, adsSettings);
            }

            if (!bannerLoading.get()) {
                bannerLoading.set(true);


                String slotId = adsSettings.getFadsAmazonParams().getAmazonBannerSlotUidKey();

                // Tablets use the MAX LEADER format and other devices use BANNER. The request
                // takes its width and height from the size that format reports.
                MaxAdFormat amazonMaxAdFormat = AppLovinSdkUtils.isTablet(activity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;

                DTBAdSize[] dtbAdSizes = new DTBAdSize[1];
                dtbAdSizes[0] = new DTBAdSize(amazonMaxAdFormat.getSize().getWidth(), amazonMaxAdFormat.getSize().getHeight(), slotId);


                DTBAdRequest adRequester = new DTBAdRequest(amazonNetworkInfo);


                adRequester.setSizes(dtbAdSizes);
                Logger.Default.printLog("banner amazon DTBAdSize: %s", dtbAdSizes[0].toString());
                Logger.Default.printLog("banner amazon try to loadAd");
                adRequester.loadAd(new DTBAdCallback() {
                    public void onFailure(AdError adError) {
                        Logger.Default.printLog("banner amazon request onFailure: %s", adError.getMessage());
                        AmazonBidding.sendBannerEvent("amazon_ad_error", adError);
                        bannerLoading.set(false);
                    }

                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        AmazonBidding.onAmazonResponse("banner", dtbAdResponse, adsSettings);
                        AmazonBidding.sendBannerEvent("amazon_ad_response", dtbAdResponse);
                        bannerLoading.set(false);
                    }

                });
            } else {
                Logger.Default.printLog("banner amazon is loading...");
            }
        } else {
            Logger.Default.printLog("banner amazon request failed - amazonBannerSlotUUID is empty");
            postBannerEvent(null, null);
        }

    }

    private static void postBannerEvent(String key, Object value) {
        AppExecutors.getInstance().execute(new Runnable() {
            public void run() {
                AuctionCallback listener = getBannerListener();
                if (listener != null) {
                    listener.onResult(key, value);
                }
            }
        });
    }

    /**
     * Returns without logging when the response is null, the settings are null or logging is off.
     * Anything thrown while reading the rendering map is caught, so the success callback still
     * goes on to post its event.
     */
    private static void logAmazonResponse(final String tagName, final DTBAdResponse body, final FAdsParams adsSettings) {
        try {
            if (body == null) {
                return;
            }

            if (adsSettings == null) {
                return;
            }

            if (!adsSettings.isLog()) {
                return;
            }

            Logger.Default.printLog("amazon request onSuccess: %s %s ", tagName, body.getRenderingMap());
        } catch (Throwable e) {
            Logger.Default.printLog("Amazon  printAmazonData onError: %s", e.getLocalizedMessage());
        }


    }
}
