/*
 * Requests Amazon header-bidding ads for banner, interstitial and rewarded slots and hands each
 * result to a per-format listener. initializeAmazonParams first copies the slot UUIDs, app key,
 * test flag and video flag into in.amazonSettings. Each load method then checks its slot UUID,
 * initializes AdRegistration when needed through initializeAmazon, and sends one DTBAdRequest
 * guarded by a per-format AtomicBoolean. Results go through FAdsDispatcher as an
 * "amazon_ad_response" or "amazon_ad_error" event, or as (null, null) when no request is made. All
 * state is static, so every caller shares one listener and one loading flag per format.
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

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public final class FAdsAmazonLoader {

    /**
     * Set before a request and cleared in both callbacks, or when the request throws synchronously.
     * While set, further load calls for that format only log and send nothing.
     */
    private static final AtomicBoolean interstitialLoading = new AtomicBoolean(false);
    /**
     * Same role as interstitialLoading, for rewarded requests.
     */
    private static final AtomicBoolean rewardedLoading = new AtomicBoolean(false);
    /**
     * Replaced on every loadInterstitial call and read only when a dispatched event runs, so
     * whichever listener is set at that moment receives the result, not necessarily the one passed
     * with the request.
     */
    @Nullable
    private static AmazonEventListener interstitialListener = null;
    @Nullable
    private static AmazonEventListener rewardedListener = null;

    /**
     * Package-level entry to the private banner dispatch; it forwards both arguments unchanged,
     * the first as the event name and the second as its data.
     */
    static void postBannerEvent(final String adError, final Object adResponse) {
        dispatchBannerEvent(adError, adResponse);
    }

    /**
     * Lets callers see whether a banner request is in flight; while it is true, loadBanner only
     * logs and sends nothing.
     */
    public static boolean isBannerLoading() {
        return bannerLoading.get();
    }

    /**
     * The listener field is read when the posted task runs, not when it is posted, so an event is
     * dropped if clearRewardedListener ran in between.
     */
    private static void dispatchRewardedEvent(String event, Object data) {
        FAdsDispatcher.getInstance()
                .dispatch(() -> {
                    if (rewardedListener != null) {
                        rewardedListener.onEvent(event, data);
                    }
                });
    }

    /**
     * After clearing, banner events, including those of a request already in flight, reach no
     * listener until loadBanner sets a new one.
     */
    public static void clearBannerListener() {
        bannerListener = null;
    }

    public static void clearInterstitialListener() {
        interstitialListener = null;
    }

    public static void clearRewardedListener() {
        rewardedListener = null;
    }

    /**
     * Banner counterpart of interstitialLoading; loadBanner sets and clears it directly rather
     * than through a helper.
     */
    private static final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    @Nullable
    private static AmazonEventListener bannerListener = null;


    private static void dispatchBannerEvent(String event, Object data) {
        FAdsDispatcher.getInstance().dispatch(new Runnable() {
            @Override
            public void run() {
                if (bannerListener != null) {
                    bannerListener.onEvent(event, data);
                }
            }
        });
    }

    private static void dispatchInterstitialEvent(String event, Object data) {
        FAdsDispatcher.getInstance().dispatch(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener != null) {
                    interstitialListener.onEvent(event, data);
                }
            }
        });
    }

    /**
     * Returns false both when the SDK reports it is not initialized and when its classes are
     * missing or the check throws, so callers then try initializeAmazon, which catches the same
     * errors.
     */
    private static boolean isAdRegistrationInitialized() {
        boolean isAdRegistrationInitialized = false;
        try {
            isAdRegistrationInitialized = AdRegistration.isInitialized();
        } catch (NoClassDefFoundError error) {
            logging.FAdsLogger.instance.log("Amazon isAdRegistrationInitialized NoClassDefFoundError onError: %s",
                    error.getLocalizedMessage());
        } catch (Exception ex) {
            logging.FAdsLogger.instance.log("Amazon  isAdRegistrationInitialized onError: %s", ex.getLocalizedMessage());
        }
        return isAdRegistrationInitialized;
    }

    /**
     * The listener is replaced even when no request follows. Tablets get the LEADER format and
     * other devices BANNER, and the DTBAdSize takes its width and height from that MaxAdFormat's
     * size.
     */
    public static void loadBanner(Activity activity, final AmazonEventListener listener, final FAdsInvariables in) {
        bannerListener = listener;
        // An empty or null slot UUID sends no request and reports (null, null), so the caller
        // still hears back.
        if (!TextUtils.isEmpty(in.amazonSettings.getBannerSlotUuid())) {
            if (!isAdRegistrationInitialized()) {
                // initializeAmazon only logs when the app key is empty, and the request below is
                // still sent in that case.
                initializeAmazon(activity, in);
            }
            if (!bannerLoading.get()) {
                bannerLoading.set(true);
                final String slotUUID = in.amazonSettings.getBannerSlotUuid();
                final MaxAdFormat adFormat = AppLovinSdkUtils.isTablet(activity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
                final AppLovinSdkUtils.Size adSize = adFormat.getSize();
                final DTBAdSize dtbAdSize = new DTBAdSize(adSize.getWidth(), adSize.getHeight(), slotUUID);
                final DTBAdRequest adLoader = new DTBAdRequest();
                adLoader.setSizes(dtbAdSize);
                logging.FAdsLogger.instance.log("banner amazon DTBAdSize: %s", dtbAdSize.toString());
                logging.FAdsLogger.instance.log("banner amazon try to loadAd");
                // Each callback posts the result first and clears the flag after it, so the flag
                // stays set until the result has been handed to the dispatcher.
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {

                        logging.FAdsLogger.instance.log("banner amazon request onFailure: %s", adError.getMessage());
                        postBannerEvent("amazon_ad_error", adError);
                        bannerLoading.set(false);
                    }

                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        printAmazonData("banner", dtbAdResponse, in);
                        postBannerEvent("amazon_ad_response", dtbAdResponse);
                        bannerLoading.set(false);
                    }
                });
            } else {
                logging.FAdsLogger.instance.log("banner amazon is loading...");
            }
        } else {
            logging.FAdsLogger.instance.log("banner amazon request failed - amazonBannerSlotUUID is empty");
            dispatchBannerEvent(null, null);
        }
    }

    /**
     * Errors thrown synchronously are caught and logged, the loading flag is cleared and
     * (null, null) is dispatched.
     */
    static void loadInterstitial(Activity activity, final AmazonEventListener listener, FAdsInvariables in) {
        // The listener is set before the slot check so that the (null, null) reports below reach
        // it.
        interstitialListener = listener;
        if (!TextUtils.isEmpty(in.amazonSettings.getInterstitialSlotUuid())) {
            try {
                if (!isAdRegistrationInitialized()) {
                    initializeAmazon(activity, in);
                }
                if (!interstitialLoading.get()) {
                    // loadInterstitialAd sets the loading flag itself before building the request.
                    loadInterstitialAd(in);
                } else {
                    logging.FAdsLogger.instance.log("Interstitial amazon is loading...");
                }
            } catch (NoClassDefFoundError error) {
                logging.FAdsLogger.instance.log("Amazon Interstitial NoClassDefFoundError onError: %s ",
                        error.getLocalizedMessage());
                interstitialLoading.set(false);
                dispatchInterstitialEvent(null, null);
            } catch (Exception ex) {
                logging.FAdsLogger.instance.log("Amazon Interstitial onError: %s", ex.getLocalizedMessage());
                interstitialLoading.set(false);
                dispatchInterstitialEvent(null, null);
            }
        } else {
            // No interstitial slot UUID: report (null, null) without touching the SDK.
            dispatchInterstitialEvent(null, null);
        }
    }

    /**
     * Mirrors loadInterstitial for the rewarded slot, with the same empty-slot and exception
     * handling.
     */
    static void loadRewarded(Activity activity, final AmazonEventListener listener, FAdsInvariables in) {
        rewardedListener = listener;
        if (!TextUtils.isEmpty(in.amazonSettings.getRewardedSlotUuid())) {
            try {
                if (!isAdRegistrationInitialized()) {
                    initializeAmazon(activity, in);
                }
                if (!rewardedLoading.get()) {
                    loadRewardedAd(in);
                } else {
                    logging.FAdsLogger.instance.log("Rewarded amazon is loading...");
                }
            } catch (NoClassDefFoundError error) {
                logging.FAdsLogger.instance.log("Amazon Rewarded NoClassDefFoundError onError: %s", error.getLocalizedMessage());
                rewardedLoading.set(false);
                dispatchRewardedEvent(null, null);
            } catch (Exception ex) {
                logging.FAdsLogger.instance.log("Amazon Rewarded onError: %s", ex.getLocalizedMessage());
                rewardedLoading.set(false);
                dispatchRewardedEvent(null, null);
            }
        } else {
            dispatchRewardedEvent(null, null);
        }
    }

    /**
     * Fills in.amazonSettings from the "amazon" entry of each format's settings map, which
     * applyBiddingConfig builds from bidders named "amazon". The load methods depend on this
     * having run, because they read slot UUIDs and the app key only from amazonSettings. Static
     * synchronized, so two calls of it cannot run at once.
     */
    static synchronized void initializeAmazonParams(FAdsInvariables in) {
        try {
            HashMap<String, String> bannerData = new HashMap<>();
            HashMap<String, String> interstitialData = new HashMap<>();
            if (in.getBannerSettings().containsKey("amazon")) {
                bannerData = in.getBannerSettings().get("amazon");
                in.amazonSettings.setBannerSlotUuid(getSlotUuid(in.getBannerSettings()));
            }
            if (in.getInterstitialSettings().containsKey("amazon")) {
                bannerData = in.getInterstitialSettings().get("amazon");
                interstitialData = in.getInterstitialSettings().get("amazon");
                in.amazonSettings.setInterstitialSlotUuid(getSlotUuid(in.getInterstitialSettings()));
            }
            if (in.getRewardedSettings().containsKey("amazon")) {
                bannerData = in.getRewardedSettings().get("amazon");
                in.amazonSettings.setRewardedSlotUuid(getSlotUuid(in.getRewardedSettings()));
            }
            if (bannerData != null) {
                if (bannerData.containsKey("appKey")) {
                    in.amazonSettings.setAppKey(bannerData.get("appKey"));
                }
                // isTest arrives as a string such as "1", and only 1 enables test mode. A
                // non-numeric value throws NumberFormatException, which is caught below, and the
                // settings after it are then not written.
                if (bannerData.containsKey("isTest")) {
                    in.amazonSettings.setTest(Integer.parseInt(bannerData.get("isTest")) == 1);
                } else {
                    in.amazonSettings.setTest(false);
                }
                if (interstitialData != null) {
                    // An isStatic of 0 selects the DTBVideo request size in loadInterstitialAd;
                    // any other number, or a missing key, selects the standard interstitial size.
                    if (interstitialData.containsKey("isStatic")) {
                        in.amazonSettings.setInterstitialVideo(Integer.parseInt(interstitialData.get("isStatic")) == 0);
                    } else {
                        in.amazonSettings.setInterstitialVideo(false);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any lookup or parse failure is logged and swallowed, so settings written before it
            // stay and the rest are skipped.
            logging.FAdsLogger.instance.log("Amazon  initializeAmazonParams onError: %s", ex.getLocalizedMessage());
        }
    }

    /**
     * Sets the flag before sending, so repeated loadRewarded calls are ignored until a callback
     * clears it; the request always uses the DTBVideo size with the rewarded slot UUID.
     */
    private static void loadRewardedAd(final FAdsInvariables in) {
        logging.FAdsLogger.instance.log("rewarded amazon try to loadAd.");
        rewardedLoading.set(true);
        final DTBAdRequest rewardaAdLoader = new DTBAdRequest();
        rewardaAdLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, in.amazonSettings.getRewardedSlotUuid()));
        rewardaAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                logging.FAdsLogger.instance.log("rewarded amazon request onFailure: %s", adError.getMessage());
                dispatchRewardedEvent("amazon_ad_error", adError);
                rewardedLoading.set(false);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                printAmazonData("rewarded", dtbAdResponse, in);
                dispatchRewardedEvent("amazon_ad_response", dtbAdResponse);
                rewardedLoading.set(false);
            }
        });
    }

    /**
     * The size type depends on isInterstitialVideo, which initializeAmazonParams sets from the
     * isStatic parameter.
     */
    private static void loadInterstitialAd(final FAdsInvariables in) {
        logging.FAdsLogger.instance.log("interstitial amazon try to loadAd.");
        interstitialLoading.set(true);
        final DTBAdRequest interstitialAdLoader = new DTBAdRequest();
        if (in.amazonSettings.isInterstitialVideo()) {
            interstitialAdLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, in.amazonSettings.getInterstitialSlotUuid()));
        } else {
            interstitialAdLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(in.amazonSettings.getInterstitialSlotUuid()));
        }
        interstitialAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                logging.FAdsLogger.instance.log("interstitial amazon request onFailure: %s", adError.getMessage());
                dispatchInterstitialEvent("amazon_ad_error", adError);
                interstitialLoading.set(false);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                printAmazonData("interstitial", dtbAdResponse, in);
                dispatchInterstitialEvent("amazon_ad_response", dtbAdResponse);
                interstitialLoading.set(false);
            }
        });
    }

    /**
     * Returns the slotUUID of the "amazon" entry, "" when that entry is absent or null, and null
     * when it has no slotUUID key; the loaders treat both "" and null as empty through
     * TextUtils.isEmpty.
     */
    private static String getSlotUuid(HashMap<String, HashMap<String, String>> banner) {
        if (banner.containsKey("amazon")) {
            HashMap<String, String> data = banner.get("amazon");
            if (data != null) {
                return data.get("slotUUID");
            }
        }
        return "";
    }

    /**
     * Logs the response's rendering map only when logging is enabled; any throwable from reading
     * it is logged, so the success callback still posts its event.
     */
    private static void printAmazonData(@NonNull final String type, @NonNull DTBAdResponse adResponse, FAdsInvariables in) {
        try {
            if (adResponse != null && in != null && in.isLog()) {
                logging.FAdsLogger.instance.log("amazon request onSuccess: %s %s ",
                        type,
                        adResponse.getRenderingMap());
            }
        } catch (Throwable throwable) {
            logging.FAdsLogger.instance.log("Amazon  printAmazonData onError: %s", throwable.getLocalizedMessage());
        }
    }


    /**
     * Registers the SDK with the app key and reports MAX as the mediating network. It also
     * declares MRAID 1.0 to 3.0 support with a custom policy and applies the log and test flags
     * from in. An empty app key skips all of this.
     */
    static void initializeAmazon(final Activity context, FAdsInvariables in) {
        try {
            if (!TextUtils.isEmpty(in.amazonSettings.getAppKey())) {
                AdRegistration.getInstance(in.amazonSettings.getAppKey(), context);
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
                AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                AdRegistration.enableLogging(in.isLog());
                AdRegistration.enableTesting(in.amazonSettings.isTest());
                logging.FAdsLogger.instance.log("Amazon initializeAmazon isConsentStatusUnknown: %s",
                        AdRegistration.isConsentStatusUnknown());
            } else {
                logging.FAdsLogger.instance.log("Amazon initializeAmazon is empty: appKey");
            }
        } catch (NoClassDefFoundError error) {
            // A missing SDK class is logged and ignored so the app keeps running, and the calling
            // load method still goes on to its request.
            logging.FAdsLogger.instance.log("Amazon Banner NoClassDefFoundError onError: %s", error.getLocalizedMessage());
        } catch (Exception ex) {
            logging.FAdsLogger.instance.log("Amazon  Banner onError: %s", ex.getLocalizedMessage());
        }
    }

}
